/*
 * Resolves and creates two working folders under the app's internal files folder and keeps their
 * paths in static strings ending in '/'. It also names new recordings by the time they start, in
 * the app's external music folder.
 */
package com.lordezo.song.remixmp3;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's working folders, under its private files folder. */
public class StoragePaths {
    public static String tempDir;
    public static String waveformDir;

    /**
     * Must run after AppGlobals.appContext is set and before tempDir or waveformDir is read; until
     * then both fields are null.
     */
    public static void ensureDirectories() {
        File base = AppGlobals.appContext.getFilesDir();
        tempDir = new File(base, "temp").getPath() + "/";
        waveformDir = new File(base, "waveforms").getPath() + "/";
        new File(tempDir).mkdirs();
        new File(waveformDir).mkdirs();
    }

    /** A new recording's path without its extension, in the app's music folder. */
    public static String getBasePath() {
        File dir = AppGlobals.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        // The local time to the millisecond keeps recordings from sharing a name unless two start
        // in the same millisecond; Locale.US keeps the digits ASCII.
        return new File(dir, "mix-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date())).getPath();
    }
}
