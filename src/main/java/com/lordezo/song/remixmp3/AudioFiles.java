/*
 * Walks the external storage tree once, at construction, and records every folder that directly
 * holds a file with a known audio extension. scan() then reads only those folders, collecting
 * their audio files and comparing folder count and modification times against the stored last scan
 * to set changed. Hidden entries are skipped in both passes, and isAudioFile decides by extension
 * alone, without reading the file.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The audio files on the device's external storage. The constructor lists the folders that hold
 * audio files (hidden files and folders skipped); scan() lists their files and tells whether
 * anything changed since the last scan (AppGlobals.lastScanTime, folder count "lssc").
 */
public class AudioFiles {
    /**
     * Entries are lower case; names are lowered before the lookup, so "SONG.MP3" matches.
     */
    static final List<String> EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "oga", "flac", "wma", "opus", "mp4", "3gp", "amr", "mka");

    public final ArrayList<AudioFile> files = new ArrayList<>();
    public final List<Folder> folders = new ArrayList<>();
    public boolean changed;

    /**
     * The context and database are not used; only the storage walk runs.
     */
    public AudioFiles(Context context, PlaylistDatabase database) {
        addFolders(Environment.getExternalStorageDirectory());
    }

    private void addFolders(File dir) {
        File[] list = dir.listFiles();
        // listFiles returns null for a folder that can't be read or isn't a directory, which ends
        // this branch of the walk.
        if (list == null) {
            return;
        }
        boolean hasAudio = false;
        for (File file : list) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                addFolders(file);
            } else if (isAudioFile(file)) {
                hasAudio = true;
            }
        }
        // A folder is added after its subfolders were walked, so nested folders come before their
        // parents in the list.
        if (hasAudio) {
            this.folders.add(new Folder(dir));
        }
    }

    /** Fills files; changed when this is the first scan, the folder count differs, or a folder or file is newer than the last scan. */
    public void scan() {
        long lastScan = AppGlobals.lastScanTime;
        // The stored count defaults to -1, which never equals a list size, so a missing "lssc"
        // also marks the scan as changed, as does a lastScan of 0.
        this.changed = lastScan == 0 || AppGlobals.prefs.getInt("lssc", -1) != this.folders.size();
        for (Folder folder : this.folders) {
            File dir = new File(folder.path);
            // Each test is ORed in, so once changed is true it stays true for the rest of the
            // scan.
            this.changed |= dir.lastModified() > lastScan;
            File[] list = dir.listFiles();
            // Only files directly in the folder are read here, since subfolders that hold audio
            // are entries of their own.
            for (int i = 0; list != null && i < list.length; i++) {
                if (!list[i].isHidden() && !list[i].isDirectory() && isAudioFile(list[i])) {
                    AudioFile file = new AudioFile(list[i].getPath());
                    this.changed |= file.lastModified() > lastScan;
                    this.files.add(file);
                }
            }
        }
    }

    /** Audio by the name's extension. */
    public static boolean isAudioFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "a.b.Flac" gives "flac" and matches; "README" (no dot) and "track." (empty extension) do
        // not.
        return dot >= 0 && EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public static AudioFile fileFor(String path) {
        return new AudioFile(path);
    }

    public static class AudioFile extends File {
        public String path;
        public String fileName;
        /** Without the dot. */
        public String extension;
        public Folder folder;

        public AudioFile(String path) {
            super(path);
            this.path = getPath();
            this.fileName = getName();
            int dot = this.fileName.lastIndexOf('.');
            // Keeps the case the name has, unlike the lower-cased test in isAudioFile.
            this.extension = dot < 0 ? "" : this.fileName.substring(dot + 1);
            // The parent comes from the absolute path, so a relative path still gets its real
            // folder.
            this.folder = new Folder(getAbsoluteFile().getParentFile());
        }

        /** The file's name without its extension. */
        public String getBaseName() {
            int dot = this.fileName.lastIndexOf('.');
            return dot < 0 ? this.fileName : this.fileName.substring(0, dot);
        }
    }

    /** A folder holding audio files: its own name and its full path. */
    public static class Folder {
        public final String name;
        public final String path;

        Folder(File dir) {
            this.name = dir.getName();
            this.path = dir.getPath();
        }
    }
}
