package com.lordezo.song.remixmp3;

import java.io.File;

/** The app's working folders, under its private files folder. */
public class StoragePaths {
    public static String tempDir;
    public static String waveformDir;

    public static void ensureDirectories() {
        File base = AppGlobals.appContext.getFilesDir();
        tempDir = new File(base, "temp").getPath() + "/";
        waveformDir = new File(base, "waveforms").getPath() + "/";
        new File(tempDir).mkdirs();
        new File(waveformDir).mkdirs();
    }
}
