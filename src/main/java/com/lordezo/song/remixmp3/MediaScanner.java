/*
 * Builds and refreshes the app's song library database from the audio files on storage, on a
 * background ScanThread that startScanThread creates. The thread lets AudioFiles collect the
 * files. scanFilesWithOptions then compares each file with the audio table and gathers new rows,
 * changed rows and per-category song counts in in-memory tables, and writeScanResults applies them
 * in batched writes. The static fields phase and progress carry the current step for
 * describeProgress, and the static cancelled flag set by cancelScan is polled between files. A
 * scan that is not cancelled saves the scan time and mirrors the device playlists; a first scan
 * also moves two tracks to the front, fills the two deck tables and imports the legacy database.
 */
package com.lordezo.song.remixmp3;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lordezo.song.remixmp3.AudioFiles.AudioFile;
import com.lordezo.song.remixmp3.PlaylistDatabase.AlbumTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.ArtistTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.BatchWriter;
import com.lordezo.song.remixmp3.PlaylistDatabase.ComposerTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.FolderTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.GenreTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.PlaylistMapTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.PlaylistsTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.QueueTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.TableRow;
import com.lannedor.audio.TagEditor;
import com.lannedor.screen.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends AppGlobals, from which appContext, database, prefs, lastScanTime and helpers such as
 * hashString, getCurrentTime and parseKey are reached without qualification, since no other
 * declaration of them is visible here.
 */
public class MediaScanner extends AppGlobals {
    /**
     * The single scan thread kept by startScanThread; a new one replaces it only when this is null
     * or the old thread is no longer alive.
     */
    public static ScanThread scanThread;
    /**
     * Set by cancelScan and cleared by startScanThread. scanFilesWithOptions reads it only when
     * called with clearOnCancel, once per file and once before writing, and run reads it before
     * and after that call.
     */
    private static boolean cancelled = false;
    /**
     * True from the moment run finds more folders than the stored count until a scan finishes;
     * while it is true, cancelScan will not set the cancel flag, so such a scan cannot be stopped.
     */
    public static boolean rescanNeeded = false;
    /**
     * Scan step read by describeProgress: 0 collecting files, 1 comparing files with the database,
     * 2 checking stored songs for missing files, 3 about to write, 4 subtracting counts, 5
     * inserting, 6 done.
     */
    public static int phase = 0;
    /**
     * Items handled in the current phase; every change of phase resets it to 0, and the loops add
     * one per file or row handled.
     */
    public static int progress = 0;

    /**
     * Copies decks, playlists, playlist members, cues and ratings from the legacy database file
     * into newDb, turning each old audio id into the new one by hashing the file path of the old
     * audio row. The file is then closed and deleted. Each of the three sections has its own try,
     * so a failure ends only that section. Whether or not a legacy file exists, every file in the
     * temp directory is deleted at the end. run calls it only after the first scan has written the
     * songs table, which the cue and rating updates need.
     */
    private static void migrateLegacyDatabase(SQLiteDatabase newDb) {
        Cursor tempCursor = null;
        SQLiteDatabase oldDb = null;
        try {
            // Opened read-only. When the file is missing or cannot be opened, the exception is
            // swallowed, oldDb stays null and only the temp cleanup at the end runs.
            oldDb = SQLiteDatabase.openDatabase(appContext.getDatabasePath("DD_MediaStore1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception ignored) { }

        // Every migration section below runs only when a legacy file was opened.
        if (oldDb != null) {
            try {
                // Migrate Decks
                int lastColumn, d;
                String columnList, insertVals;
                BatchWriter writer;
                String tableInsert1 = "INSERT INTO " + PlaylistDatabase.deckOne.tableName;
                String tableInsert2 = "INSERT INTO " + PlaylistDatabase.deckTwo.tableName;
                // lastColumn is the index of the last column. The loop joins every column but the last with
                // commas, then the last one closes the list. For three columns this gives "
                // (x,y,z)" and " VALUES(?,?,?);", so the placeholder count always matches the
                // column count. The deck two insert reuses deck one's column list, so both deck
                // tables must keep the same columns in the same order.
                lastColumn = PlaylistDatabase.deckOne.columns.size() - 1;
                columnList = " (";
                insertVals = " VALUES(";
                for (d = 0; d < lastColumn; d++) {
                    columnList += PlaylistDatabase.deckOne.columns.get(d).name + ",";
                    insertVals += "?,";
                }
                columnList += PlaylistDatabase.deckOne.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                // Joins deck1 to audio on audio_id, so each deck entry gives its play order and
                // the file path behind it; ordering by play_order keeps the deck sequence.
                tempCursor = oldDb.query("deck1,audio", new String[] { "play_order", MediaStore.Audio.Media.DATA }, "deck1.audio_id=audio._id", null, null, null, "play_order");
                if (tempCursor.getCount() > 0) {
                    tempCursor.moveToFirst();
                    // The new deck is emptied only when the old one has entries, so an empty
                    // legacy deck leaves in place the deck the first scan has just filled.
                    newDb.delete("deck1", null, null);
                    // Rows are written between begin and commit, with step after each row; end
                    // runs in finally, so the batch is closed even when an insert throws.
                    writer = new BatchWriter(newDb);
                    writer.begin();
                    try {
                        for (d = 0; d < tempCursor.getCount(); d++) {
                            TableRow row = new TableRow(PlaylistDatabase.deckOne);
                            row.set(PlaylistDatabase.deckOne.playOrder, tempCursor.getInt(0));
                            // The new audio id is hashString of the file path, the same value
                            // copyTagsToRow gives a song, so the deck points at the row the scan
                            // inserted for that file.
                            row.set(PlaylistDatabase.deckOne.audioId, MediaScanner.hashString(tempCursor.getString(1)));
                            newDb.execSQL(tableInsert1 + columnList + insertVals, row.values);
                            writer.step();
                            tempCursor.moveToNext();
                        }
                        writer.commit();
                    } finally {
                        writer.end();
                    }
                }
                tempCursor.close();
                // Same copy for the second deck, reusing the column list and placeholders built
                // from deck one.
                tempCursor = oldDb.query("deck2,audio", new String[] { "play_order", MediaStore.Audio.Media.DATA }, "deck2.audio_id=audio._id", null, null, null, "play_order");
                if (tempCursor.getCount() > 0) {
                    tempCursor.moveToFirst();
                    newDb.delete("deck2", null, null);
                    writer = new BatchWriter(newDb);
                    writer.begin();
                    try {
                        for (d = 0; d < tempCursor.getCount(); d++) {
                            TableRow row = new TableRow(PlaylistDatabase.deckTwo);
                            row.set(PlaylistDatabase.deckTwo.playOrder, tempCursor.getInt(0));
                            row.set(PlaylistDatabase.deckTwo.audioId, MediaScanner.hashString(tempCursor.getString(1)));
                            newDb.execSQL(tableInsert2 + columnList + insertVals, row.values);
                            writer.step();
                            tempCursor.moveToNext();
                        }
                        writer.commit();
                    } finally {
                        writer.end();
                    }
                }
            } catch (Exception e) {
            } finally {
                // Closes whichever cursor was open when the deck section ended or failed, so the
                // playlist section starts with no cursor left open.
                if (tempCursor != null && !tempCursor.isClosed()) {
                    tempCursor.close();
                }
            }

            // Migrate PlayLists
            int lastColumn, d;
            // Parallel lists: position k holds an old playlist id and the hashed id that replaced
            // it, and the member copy below uses them to remap each member's playlist.
            ArrayList<Integer> oldIDs = new ArrayList<>();
            ArrayList<Integer> newIDs = new ArrayList<>();
            try {
                String insertSql, insertVals;
                BatchWriter writer;
                tempCursor = oldDb.query("playlists", new String[]{"playlist_id", "playlist", "insert_count"}, null, null, null, null, null);
                if (tempCursor.getCount() > 0) {
                    tempCursor.moveToFirst();
                    lastColumn = PlaylistDatabase.playlists.columns.size() - 1;
                    insertSql = "INSERT INTO " + PlaylistDatabase.playlists.tableName + " (";
                    insertVals = " VALUES(";
                    for (d = 0; d < lastColumn; d++) {
                        insertSql += PlaylistDatabase.playlists.columns.get(d).name + ",";
                        insertVals += "?,";
                    }
                    insertSql += PlaylistDatabase.playlists.columns.get(lastColumn).name + ")";
                    insertVals += "?);";
                    writer = new BatchWriter(newDb);
                    writer.begin();
                    try {
                        // Each playlist keeps its name and insert_count; only its id changes.
                        for (d = 0; d < tempCursor.getCount(); d++) {
                            TableRow row = new TableRow(PlaylistDatabase.playlists);
                            int oldId = tempCursor.getInt(0);
                            String name = tempCursor.getString(1);
                            // The new id is hashString of the playlist name, the same key
                            // syncPlaylists computes, so a later sync finds this row and compares
                            // its insert_count with the device.
                            int newId = MediaScanner.hashString(name);
                            oldIDs.add(oldId);
                            newIDs.add(newId);
                            row.set(PlaylistDatabase.playlists.id, newId);
                            row.set(PlaylistDatabase.playlists.name, name);
                            row.set(PlaylistDatabase.playlists.insertCount, tempCursor.getInt(2));
                            newDb.execSQL(insertSql + insertVals, row.values);
                            writer.step();
                            tempCursor.moveToNext();
                        }
                        writer.commit();
                    } finally {
                        writer.end();
                    }
                }
                tempCursor.close();
                // Member rows are joined to audio for the file path. No ordering is requested
                // because play_order is copied as stored.
                tempCursor = oldDb.query("playlists_map,audio", new String[]{"playlist_id", "play_order", MediaStore.Audio.Media.DATA}, "playlists_map.audio_id=audio._id", null, null, null, null);
                if (tempCursor.getCount() > 0) {
                    tempCursor.moveToFirst();
                    lastColumn = PlaylistDatabase.playlistMap.columns.size() - 1;
                    insertSql = "INSERT INTO " + PlaylistDatabase.playlistMap.tableName + " (";
                    insertVals = " VALUES(";
                    for (d = 0; d < lastColumn; d++) {
                        insertSql += PlaylistDatabase.playlistMap.columns.get(d).name + ",";
                        insertVals += "?,";
                    }
                    insertSql += PlaylistDatabase.playlistMap.columns.get(lastColumn).name + ")";
                    insertVals += "?);";
                    writer = new BatchWriter(newDb);
                    writer.begin();
                    try {
                        for (d = 0; d < tempCursor.getCount(); d++) {
                            TableRow row = new TableRow(PlaylistDatabase.playlistMap);
                            int oldId = tempCursor.getInt(0);
                            // indexOf is a linear search. A member whose old playlist id was not
                            // copied above gets -1 and is skipped, while the cursor still moves
                            // on.
                            int ind = oldIDs.indexOf(oldId);
                            if (ind >= 0) {
                                int newId = newIDs.get(ind);
                                row.set(PlaylistDatabase.playlistMap.playlistId, newId);
                                row.set(PlaylistDatabase.playlistMap.playOrder, tempCursor.getInt(1));
                                row.set(PlaylistDatabase.playlistMap.audioId, MediaScanner.hashString(tempCursor.getString(2)));
                                newDb.execSQL(insertSql + insertVals, row.values);
                                writer.step();
                            }
                            tempCursor.moveToNext();
                        }
                        writer.commit();
                    } finally {
                        writer.end();
                    }
                }
            } catch (Exception e) {
            } finally {
                if (tempCursor != null && !tempCursor.isClosed()) {
                    tempCursor.close();
                }
            }

            // Migrate Cues/Ratings
            try {
                // Only songs with cues or a rating are read, keyed by file path so they can be
                // matched to the new song ids.
                tempCursor = oldDb.query("audio", new String[]{ MediaStore.Audio.Media.DATA, "cues", "rating" }, "cues IS NOT NULL OR rating IS NOT NULL", null, null, null, null);
                if (tempCursor.getCount() > 0) {
                    tempCursor.moveToFirst();
                    BatchWriter writer = new BatchWriter(newDb);
                    writer.begin();
                    try {
                        for (int f=0;f < tempCursor.getCount();f++) {
                            int id = MediaScanner.hashString(tempCursor.getString(0));
                            String cues = tempCursor.getString(1);
                            int rating = tempCursor.getInt(2);
                            // A null or empty cue string leaves the stored cues as they are; the
                            // rating is always written.
                            boolean hasCues = (cues != null && cues.length() != 0);
                            // The cue text goes through sqlEscapeString because it is placed
                            // straight into the SQL; rating and id are ints. The UPDATE changes
                            // nothing when no song row carries the id hashed from that path.
                            newDb.execSQL("UPDATE " + PlaylistDatabase.songs.tableName + " SET rating=" + rating + (hasCues ? (",cues=" + DatabaseUtils.sqlEscapeString(cues)) : "") + " WHERE _id=" + id);
                            writer.step();
                            tempCursor.moveToNext();
                        }
                        writer.commit();
                    } finally {
                        writer.end();
                    }
                }
            } catch (Exception e) {
            } finally {
                if (tempCursor != null && !tempCursor.isClosed()) {
                    tempCursor.close();
                }
            }

            // Done
            try {
                // The legacy file is closed and then deleted, so a later call finds no file and
                // only clears the temp directory.
                oldDb.close();
            } catch (Exception e) {
            }
            try {
                appContext.deleteDatabase("DD_MediaStore1.db");
            } catch (Exception e) {
            }
        }
        try {
            // When the temp directory does not exist, listFiles returns null; the exception from
            // reading its length is caught and nothing is deleted.
            File[] files = new File(StoragePaths.tempDir).listFiles();
            for (int f=0;f < files.length;f++) {
                files[f].delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only sets the cancel flag: true when lastScanTime is non-zero and no rescan is pending,
     * false otherwise. A running scan stops at its next check, and startScanThread clears the flag
     * again.
     */
    public static void cancelScan() {
        if (lastScanTime != 0 && rescanNeeded == false) {
            cancelled = true;
        } else {
            cancelled = false;
        }
    }

    /**
     * Runs one scan: it collects files through AudioFiles, compares and writes them, then runs the
     * post-scan steps, and reports the result with a MEDIADB_UPDATED local broadcast. running and
     * files are public for callers that watch the thread.
     */
    public static class ScanThread extends Thread {
        public boolean running = true;
        public ArrayList<AudioFile> files = null;

        /**
         * Builds a status label from the static phase and progress. Phases 1, 2, 4 and 5 append
         * progress, so phase 4 with progress 37 gives "Updating 37". Any phase outside 0 to 6
         * shows "Working...".
         */
        public String describeProgress() {
            String ret;
            switch (phase) {
                case 0:
                    // files is null until run takes the scanner's list, so phase 0 shows
                    // "Working..." before that and the list size afterwards.
                    if (files != null) {
                        ret = files.size() + " Files";
                    } else {
                        ret = "Working...";
                    }
                    break;
                case 1:
                    ret = "Preparing " + progress;
                    break;
                case 2:
                    ret = "Detecting Junk " + progress;
                    break;
                case 3:
                    ret = "Removing Junk...";
                    break;
                case 4:
                    ret = "Updating " + progress;
                    break;
                case 5:
                    ret = "Inserting " + progress;
                    break;
                case 6:
                    ret = "Finishing...";
                    break;
                default:
                    ret = "Working...";
                    break;
            }
            return ret;
        }

        @Override
        public void run() {
            // Urgent audio priority on a first scan (lastScanTime 0), otherwise 12. Higher values
            // mean lower scheduling priority, so later scans yield to other work.
            if (lastScanTime == 0) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            } else {
                Process.setThreadPriority(12);
            }
            // Without a context or a database the thread ends at once and sends no broadcast.
            if (appContext != null && database != null) {
                long time = System.currentTimeMillis();
                System.out.println("MediaScan- STARTED at " + (time));
                // The scanner works on the shared database. Its files list is exposed here before
                // scan() runs, so describeProgress can show the list size during phase 0.
                AudioFiles scanner = new AudioFiles(appContext, database);
                files = scanner.files;
                // Cleared here, and set again below only when the folder count has grown since the
                // last scan.
                phase = 0;
                rescanNeeded = false;
                // The stored "lssc" folder count (1 when unset) is compared with the folders found
                // now. When there are more, the user interface is told before scanning with
                // EXTRA_1 true, rescanNeeded is set and the scan runs at urgent priority.
                if (prefs.getInt("lssc", 1) < scanner.folders.size()) {
                    // More folders than at the last scan: tell the user interface before scanning
                    Intent broadcast = new Intent(ServiceActions.MEDIADB_UPDATED);
                    broadcast.putExtra(ServiceActions.EXTRA_1, true);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                    rescanNeeded = true;
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                }
                // The code below reads scanner.changed after scan(). When it is false the database
                // is left untouched and only the finished broadcast is sent.
                scanner.scan();
                phase = 1;
                progress = 0;
                if (scanner.changed) {
                    SQLiteDatabase db = database.getDatabase(true);
                    int albumCount = 0;
                    // A cancel before this point skips all writing; albumCount stays 0, so the
                    // finished broadcast reports no new albums.
                    if (cancelled == false) {
                        // This call empties scanner.files. albumCount is the number of album rows built
                        // during the scan, counting both new albums and existing ones that gained
                        // songs.
                        albumCount = scanFilesWithOptions(db, scanner.files, true, true);
                        long finished = System.currentTimeMillis();
                        System.out.println("MediaScan- Media Finished " + (finished) + " in " + ((float) (finished - time) / 1000) + " sec");
                        // Checked again because scanFilesWithOptions returns 0 on cancel; a
                        // cancelled scan must not migrate, save the scan time or sync playlists.
                        if (cancelled == false) {
                            StoragePaths.ensureDirectories();
                            if (lastScanTime == 0) {
                                // Legacy data is imported only on the first scan, and only after
                                // the songs it refers to have been written.
                                migrateLegacyDatabase(db);
                            }
                            // Saved only for a scan that was not cancelled, together with the
                            // number of folders found.
                            saveScanTime(getCurrentTime(), scanner.folders.size());
                            rescanNeeded = false;
                            new AlbumArtExtractor().start();
                            // Priority drops to 15 for the playlist sync, lower than the 12 used
                            // for rescans.
                            Process.setThreadPriority(15);
                            syncPlaylists(db);
                        }
                    }
                    // EXTRA_2 tells receivers whether any album rows were written. EXTRA_1
                    // false marks the scan as finished, unlike the true sent before scanning.
                    if (albumCount > 0) {
                        // New albums were added
                        Intent broadcast = new Intent(ServiceActions.MEDIADB_UPDATED);
                        broadcast.putExtra(ServiceActions.EXTRA_1, false);
                        broadcast.putExtra(ServiceActions.EXTRA_2, true);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                    } else {
                        // No new albums
                        Intent broadcast = new Intent(ServiceActions.MEDIADB_UPDATED);
                        broadcast.putExtra(ServiceActions.EXTRA_1, false);
                        broadcast.putExtra(ServiceActions.EXTRA_2, false);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                    }
                    rescanNeeded = false;
                    running = false;
                } else {
                    // No changes found
                    Intent broadcast = new Intent(ServiceActions.MEDIADB_UPDATED);
                    broadcast.putExtra(ServiceActions.EXTRA_1, false);
                    broadcast.putExtra(ServiceActions.EXTRA_2, false);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * Clears any pending cancel even when a scan is already running, so a scan in progress will
     * not stop. A new thread starts only when none is alive.
     */
    public static void startScanThread() {
        cancelled = false;
        if (scanThread == null || !scanThread.isAlive()) {
            System.out.println("JAI SAI RAM");
            scanThread = new ScanThread();
            scanThread.start();
        }
    }

    /**
     * Mirrors the device's MediaStore playlists into the playlists and playlist map tables. A
     * playlist is rewritten only when it has no row yet or its stored insert_count differs from
     * its member count on the device. Its map rows are then replaced by the members that pass
     * isAudioFile, numbered from 0. Any exception ends the sync silently, and batches already
     * committed stay.
     */
    private static void syncPlaylists(SQLiteDatabase db) {
        try {
            ContentResolver resolver = appContext.getContentResolver();
            // Holds the device playlists with their MediaStore ids, which are needed to query each
            // playlist's members.
            PlaylistsTable playlists = new PlaylistsTable();
            // Load the device's playlists into memory
            Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id", "name"}, null, null, null);
            // A null cursor leaves this list empty, so nothing is compared or saved.
            if (c != null) {
                if (c.getCount() > 0) {
                    int idColumn = c.getColumnIndex("_id");
                    int nameColumn = c.getColumnIndex("name");
                    c.moveToFirst();
                    for (int f=0;f < c.getCount();f++) {
                        TableRow row = new TableRow(playlists);
                        row.set(playlists.id, c.getInt(idColumn));
                        row.set(playlists.name, c.getString(nameColumn));
                        playlists.addRow(row);
                        c.moveToNext();
                    }
                }
                c.close();
            }
            // Compare all playlists on the device to DB counterparts
            PlaylistsTable newPlaylists = new PlaylistsTable();
            PlaylistMapTable newMap = new PlaylistMapTable();
            for (int ind=0;ind < playlists.rows.size();ind++) {
                TableRow row = playlists.rows.get(ind);
                String name = row.getString(playlists.name);
                // Database rows are keyed by hashString of the playlist name, not by the device
                // id, so device playlists with equal names share one row.
                int playlistId = hashString(name);
                boolean newList = false;
                // -1 means not read yet; after the lookup it is 0 for a new list and the stored
                // insert_count otherwise.
                int dbCount = -1;
                c = db.query("playlists", new String[] {"insert_count"}, "playlist_id=" + playlistId, null, null, null, null);
                if (c == null) {
                    newList = true;
                    dbCount = 0;
                } else {
                    if (c.getCount() == 0) {
                        newList = true;
                        dbCount = 0;
                        c.close();
                    } else {
                        c.moveToFirst();
                        dbCount = c.getInt(0);
                        c.close();
                    }
                }
                // Members are read in play order, so the ord numbers assigned below follow the
                // order on the device.
                Cursor audio = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", row.getInt(playlists.id)), new String[] {"play_order", "audio_id", "_data"}, null, null, "play_order");
                if (audio != null) {
                    try {
                        int audioCount = audio.getCount();
                        // Example: a device list of 5 members, one of them not an audio file,
                        // stores insert_count 5 and map orders 0 to 3. The next sync sees 5
                        // members again and skips the list.
                        if (newList || (dbCount >= 0 && dbCount != audioCount)) {
                            row = new TableRow(newPlaylists);
                            row.set(newPlaylists.id, playlistId);
                            row.set(newPlaylists.name, name);
                            row.set(newPlaylists.insertCount, audioCount);
                            // isNew decides between INSERT and UPDATE when the rows are saved.
                            if (newList) {
                                row.isNew = true;
                            }
                            newPlaylists.addRow(row);
                            // Add/Update map
                            int pathColumn = audio.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
                            audio.moveToFirst();
                            // ord counts only accepted members, so skipped entries leave no gaps
                            // in play_order.
                            int ord = 0;
                            for (int f=0;f < audioCount;f++) {
                                if (AudioFiles.isAudioFile(AudioFiles.fileFor(audio.getString(pathColumn)))) {
                                    int id = hashString(audio.getString(pathColumn));
                                    row = new TableRow(newMap);
                                    row.set(newMap.playlistId, playlistId);
                                    row.set(newMap.playOrder, ord);
                                    row.set(newMap.audioId, id);
                                    newMap.addRow(row);
                                    ord++;
                                }
                                audio.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        audio.close();
                    }
                }
            }
            // Save Everything
            if (newPlaylists.count() > 0) {
                BatchWriter writer = new BatchWriter(db);
                int lastColumn = newPlaylists.columns.size() - 1;
                String insertSql = "INSERT INTO " + newPlaylists.tableName + " (";
                String insertVals = " VALUES(";
                for (int ind=0;ind < lastColumn;ind++) {
                    insertSql += newPlaylists.columns.get(ind).name + ",";
                    insertVals += "?,";
                }
                insertSql += newPlaylists.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                writer.begin();
                try {
                    for (int ind=0;ind < newPlaylists.rows.size();ind++) {
                        TableRow row = newPlaylists.rows.get(ind);
                        if (row.isNew == false) {
                            // Existing rows only get the new insert_count; the name cannot differ,
                            // because the id is derived from it.
                            db.execSQL("UPDATE " + row.table.tableName + " SET insert_count=" + row.getInt(newPlaylists.insertCount) + " WHERE playlist_id=" + row.getInt(newPlaylists.id));
                        } else {
                            db.execSQL(insertSql + insertVals, row.values);
                        }
                        System.out.println("Inserting playlists created:" + row.isNew + " " + row.getString(newPlaylists.name));
                        // The old map rows of each changed playlist are deleted here, before the
                        // second batch inserts the new members.
                        db.delete(newMap.tableName, "playlist_id=" + row.getInt(newPlaylists.id), null);
                        writer.step();
                    }
                    writer.commit();
                } catch (Exception e) {
                } finally {
                    writer.end();
                }
                // Second batch: all collected map rows, written with the same writer after the
                // first batch has ended.
                lastColumn = newMap.columns.size() - 1;
                insertSql = "INSERT INTO " + newMap.tableName + " (";
                insertVals = " VALUES(";
                for (int ind=0;ind < lastColumn;ind++) {
                    insertSql += newMap.columns.get(ind).name + ",";
                    insertVals += "?,";
                }
                insertSql += newMap.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                writer.begin();
                try {
                    for (int ind=0;ind < newMap.rows.size();ind++) {
                        TableRow row = newMap.rows.get(ind);
                        db.execSQL(insertSql + insertVals, row.values);
                        writer.step();
                    }
                    writer.commit();
                } catch (Exception e) {
                } finally {
                    writer.end();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Alternates the rows of files between the two deck tables, giving each pair the same play
     * order. Example: five files put rows 0, 2 and 4 into deck one at orders 0, 1 and 2, and rows
     * 1 and 3 into deck two at orders 0 and 1. pos counts pairs, so each deck gets at most 1000
     * rows. The deck tables are not emptied here before inserting.
     */
    private static void writeDeckTables(SQLiteDatabase db, QueueTable files) {
        // Update the decks database
        // Fill both decks alternately with up to 1000 songs
        int pos = 0;
        BatchWriter writer = new BatchWriter(db);
        String deckOneInsert = "INSERT INTO " + PlaylistDatabase.deckOne.tableName;
        String deckTwoInsert = "INSERT INTO " + PlaylistDatabase.deckTwo.tableName;
        int lastColumn = PlaylistDatabase.deckOne.columns.size() - 1;
        String columnList = " (";
        String insertVals = " VALUES(";
        for (int ind=0;ind < lastColumn;ind++) {
            columnList += PlaylistDatabase.deckOne.columns.get(ind).name + ",";
            insertVals += "?,";
        }
        columnList += PlaylistDatabase.deckOne.columns.get(lastColumn).name + ")";
        insertVals += "?);";
        writer.begin();
        int deckSize = 1000; // Deck size
        try {
            // The loop's own ind++ plus the one inside the body move two files per pass, one for
            // each deck, while pos moves once.
            for (int ind = 0; ind < files.rows.size() && pos < deckSize; ind++, pos++) {
                TableRow row = new TableRow(PlaylistDatabase.deckOne);
                row.set(PlaylistDatabase.deckOne.playOrder, pos);
                row.set(PlaylistDatabase.deckOne.audioId, files.rows.get(ind).getInt(files.id));
                db.execSQL(deckOneInsert + columnList + insertVals, row.values);
                writer.step();
                // Second deck
                ind++;
                // With an odd number of files the last one goes into deck one only.
                if (ind < files.rows.size() && pos < deckSize) {
                    row = new TableRow(PlaylistDatabase.deckTwo);
                    row.set(PlaylistDatabase.deckTwo.playOrder, pos);
                    row.set(PlaylistDatabase.deckTwo.audioId, files.rows.get(ind).getInt(files.id));
                    db.execSQL(deckTwoInsert + columnList + insertVals, row.values);
                    writer.step();
                }
            }
            writer.commit();
        } finally {
            writer.end();
        }
    }

    /**
     * Adds to newAlbumIds the hashString of every MediaStore album name that has album art,
     * skipping ids already in the list. The scan uses the list to mark album rows isNew and to
     * choose firstAlbumId for artists, folders, genres and composers. On an error the trace is
     * printed and the list keeps what was added so far.
     */
    private static void addAlbumIdsWithArt(ArrayList<Integer> newAlbumIds) {
        Cursor c = null;
        try {
            c = appContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM}, MediaStore.Audio.Albums.ALBUM_ART + " not null", null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int ind = 0; ind < c.getCount(); ind++) {
                        // Hashing the album name gives the same id that copyTagsToRow derives for
                        // an album read from tags with that name.
                        int id = hashString(c.getString(0));
                        if (newAlbumIds.contains(id) == false) {
                            newAlbumIds.add(id);
                        }
                        c.moveToNext();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The same scan without cancel support: clearOnCancel is false, so the cancelled flag is never
     * read.
     */
    public static int scanFiles(SQLiteDatabase db, ArrayList<AudioFiles.AudioFile> files, boolean removeMissing) {
        return scanFilesWithOptions(db, files, removeMissing, false);
    }

    /**
     * Takes files from the front of the list and sorts each one into new rows or changed rows for
     * the audio table, along with per-category count changes. On a rescan with removeMissing it
     * also counts stored songs whose files are gone. writeScanResults then applies everything, and
     * a first scan also reorders the new rows and fills the decks. Returns the number of album
     * rows gathered, or 0 when cancelled or when a lookup cursor is null; in that last case the
     * rest of the list is left in place.
     */
    public static int scanFilesWithOptions(SQLiteDatabase db, ArrayList<AudioFiles.AudioFile> files, boolean removeMissing, boolean clearOnCancel) {
        Cursor c = null;
        // newFiles and changedFiles hold audio rows to insert. The existing tables hold song
        // counts to subtract from each category, and the new tables hold counts to add.
        QueueTable newFiles = new QueueTable();
        QueueTable changedFiles = new QueueTable();
        ArrayList<Integer> removedFileIds = new ArrayList<>();
        AlbumTable existingAlbums = new AlbumTable();
        ArtistTable existingArtists = new ArtistTable();
        FolderTable existingFolders = new FolderTable();
        GenreTable existingGenres = new GenreTable();
        ComposerTable existingComposers = new ComposerTable();
        AlbumTable newAlbums = new AlbumTable();
        ArtistTable newArtists = new ArtistTable();
        FolderTable newFolders = new FolderTable();
        GenreTable newGenres = new GenreTable();
        ComposerTable newComposers = new ComposerTable();
        // Filled once, on the first file that needs its tags read, so MediaStore is not queried
        // when nothing has changed.
        ArrayList<Integer> newAlbumIds = new ArrayList<>();
        boolean isFirst = true;
        // The lookup selects every audio table column, so updateChangedFile can load a full stored
        // row from the cursor.
        String[] audioColumns = newFiles.columnNames();
        while (files.size() > 0) { // Files loop
            // On cancel the remaining files are dropped; nothing has been written yet, since all
            // writes happen in writeScanResults.
            if (clearOnCancel && cancelled) {
                files.clear();
                // Returning here also skips the missing-file check and all writes.
                return 0;
            }
            AudioFiles.AudioFile file = files.get(0);
            files.remove(0);
            progress++;
            // A song's id is hashString of its path, the same value copyTagsToRow writes, which is
            // how a stored row is found again on a later scan.
            int hash = hashString(file.path);
            c = db.query("audio", audioColumns, "_id=" + (hash), null, null, null, null);
            // A null cursor ends the scan with nothing written and the remaining files still in
            // the list.
            if (c == null) {
                return 0;
            }
            // An exception while handling one file skips only that file; the cursor is still
            // closed in finally.
            try {
                if (c.moveToFirst()) {
                    // Already in database: update it if the file has been modified since
                    int modifiedColumn = c.getColumnIndex("date_modified");
                    // A file that is not newer than its stored date_modified is left alone, so an
                    // unchanged library costs one lookup per file.
                    if (file.lastModified() > c.getLong(modifiedColumn)) {
                        if (isFirst) {
                            addAlbumIdsWithArt(newAlbumIds);
                            isFirst = false;
                        }
                        updateChangedFile(c, file, newAlbumIds, newFiles, changedFiles, existingAlbums, existingArtists, existingFolders, existingGenres, existingComposers, newAlbums, newArtists, newFolders, newGenres, newComposers);
                    }
                } else {
                    // New File / Not in database
                    if (file.exists()) {
                        if (isFirst) {
                            addAlbumIdsWithArt(newAlbumIds);
                            isFirst = false;
                        }
                        // hasRow keeps a path that is listed twice from being queued twice.
                        if (newFiles.hasRow(newFiles.id, hash) == false) {
                            insertNewFile(file, newAlbumIds, newFiles, newAlbums, newArtists, newFolders, newGenres, newComposers);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                c.close();
            }
        } // End Files loop
        System.out.println("MediaScan- Added all files for insertion");

        // Detect and remove stale files
        phase = 2;
        // Phase 2 progress counts the stored songs checked.
        progress = 0;

        // Removed files are looked for only on a rescan with removeMissing and mounted storage, so
        // an unmounted card does not make every stored song look deleted.
        if (removeMissing && lastScanTime > 0 && isStorageMounted()) {
            // Columns are read by position in this projection: 0 path, 1 id, 2 artist, 3 album, 4
            // folder, 5 genre, 6 composer. The check below logs when artist or album is not at
            // positions 2 and 3.
            c = db.query("audio", new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, "folder_id", "genre_id", "composer_id"}, null, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int total = c.getCount();
                        if (c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID) != 2 || c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID) != 3) {
                            Log.e("MediaScan-", "MediaScan- Column Index ERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\nERROR\n");
                        }
                        for (int i = 0; i < total; i++) {
                            progress++;
                            File f = new File(c.getString(0));
                            // Example: two missing songs of the same album leave that album's row
                            // in existingAlbums with numSongs 2, which writeScanResults subtracts.
                            if (f.exists() == false) {
                                // Each missing file adds one to the count of its artist, album,
                                // folder, genre and composer; writeScanResults subtracts these
                                // counts later.
                                removedFileIds.add(c.getInt(1));
                                // Existing Artist
                                int id = c.getInt(2);
                                TableRow row = existingArtists.findRow(existingArtists.id, id);
                                if (row == null) {
                                    row = new TableRow(existingArtists);
                                    row.set(existingArtists.id, id).set(existingArtists.numSongs, 1);
                                    existingArtists.addRow(row);
                                } else {
                                    row.set(existingArtists.numSongs, row.getInt(existingArtists.numSongs) + 1);
                                }
                                id = c.getInt(3);
                                row = existingAlbums.findRow(existingAlbums.id, id);
                                if (row == null) {
                                    row = new TableRow(existingAlbums);
                                    row.set(existingAlbums.id, id).set(existingAlbums.numSongs, 1);
                                    existingAlbums.addRow(row);
                                } else {
                                    row.set(existingAlbums.numSongs, row.getInt(existingAlbums.numSongs) + 1);
                                }
                                id = c.getInt(4);
                                row = existingFolders.findRow(existingFolders.id, id);
                                if (row == null) {
                                    row = new TableRow(existingFolders);
                                    row.set(existingFolders.id, id).set(existingFolders.numSongs, 1);
                                    existingFolders.addRow(row);
                                } else {
                                    row.set(existingFolders.numSongs, row.getInt(existingFolders.numSongs) + 1);
                                }
                                id = c.getInt(5);
                                row = existingGenres.findRow(existingGenres.id, id);
                                if (row == null) {
                                    row = new TableRow(existingGenres);
                                    row.set(existingGenres.id, id).set(existingGenres.numSongs, 1);
                                    existingGenres.addRow(row);
                                } else {
                                    row.set(existingGenres.numSongs, row.getInt(existingGenres.numSongs) + 1);
                                }
                                id = c.getInt(6);
                                row = existingComposers.findRow(existingComposers.id, id);
                                if (row == null) {
                                    row = new TableRow(existingComposers);
                                    row.set(existingComposers.id, id).set(existingComposers.numSongs, 1);
                                    existingComposers.addRow(row);
                                } else {
                                    row.set(existingComposers.numSongs, row.getInt(existingComposers.numSongs) + 1);
                                }
                            }
                            c.moveToNext();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    c.close();
                }
            }
        }
        // Closes the cursor if the branch above left it open.
        if (c != null && c.isClosed() == false) {
            c.close();
        }
        System.out.println("MediaScan- added all files for removal");
        // Last cancel check: once writeScanResults starts, the scan runs to the end.
        phase = 3;
        progress = 0;
        if (clearOnCancel && cancelled) {
            return 0;
        }
        // Commit changes to database
        writeScanResults(db, newFiles, changedFiles, removedFileIds, existingAlbums, existingArtists, existingFolders, existingGenres, existingComposers, newAlbums, newArtists, newFolders, newGenres, newComposers);
        // On a first scan, move two matching tracks to the front before filling the decks
        boolean appendOrderingNeeded = false;
        // Ordering and deck filling happen only on a first scan; a rescan returns right after
        // writing.
        if (lastScanTime == 0) {
            // Ordering operations
            /* 1. Order tracks by BPM */
            {
                // Candidates are row indexes into newFiles whose BPM is above 10 and duration
                // above 120.
                ArrayList<Integer> candidates = new ArrayList<>();
                for (int i = 0; i < newFiles.rows.size(); i++) {
                    if (newFiles.rows.get(i).getFloat(newFiles.bpm) > 10 && newFiles.rows.get(i).getInt(newFiles.duration) > 120) {
                        candidates.add(i);
                    }
                }
                // Check if 2 or more tracks to sort
                if (candidates.size() >= 2) {
                    ArrayList<Integer> sorted = new ArrayList<>();
                    // Order by BPM, smallest first
                    // Move the smallest BPM entry to the sorted list and remove it from the array
                    while (candidates.size() > 0) {
                        float closest = Float.MAX_VALUE;
                        int closestEntry = -1;
                        for (int i = 0; i < candidates.size(); i++) {
                            int pos = candidates.get(i);
                            float bpm = newFiles.rows.get(pos).getFloat(newFiles.bpm);
                            if (bpm < closest) {
                                closestEntry = i;
                                closest = bpm;
                            }
                        }
                        if (closestEntry > -1) {
                            sorted.add(candidates.get(closestEntry));
                            candidates.remove(closestEntry);
                        } else {
                            break;
                        }
                    }
                    // Find closest BPM together entries
                    int closestPair = -1;
                    float closest = Float.MAX_VALUE;
                    for (int i = 0; i < sorted.size() - 1; i++) {
                        float gap = newFiles.rows.get(sorted.get(i + 1)).getFloat(newFiles.bpm) - newFiles.rows.get(sorted.get(i)).getFloat(newFiles.bpm);
                        if (gap < closest) {
                            closestPair = i;
                            closest = gap;
                        }
                    }
                    // Verify the tracks are in a valid range (15 BPM)
                    if (closestPair > -1 && closest <= 15) {
                        int index1 = sorted.get(closestPair);
                        int index2 = sorted.get(closestPair + 1);
                        TableRow row1 = newFiles.rows.get(index1);
                        TableRow row2 = newFiles.rows.get(index2);
                        // The higher index is removed first, so the lower index still points at
                        // its row. Then row2 and row1 are each added at 0, leaving row1 first and
                        // row2 second.
                        if (index1 > index2) {
                            newFiles.rows.remove(index1);
                            newFiles.rows.remove(index2);
                        } else {
                            newFiles.rows.remove(index2);
                            newFiles.rows.remove(index1);
                        }
                        newFiles.rows.add(0, row2);
                        newFiles.rows.add(0, row1);
                    } else {
                        // No pair within 15 BPM, so the genre rule is tried next.
                        appendOrderingNeeded = true;
                    }
                } else {
                    appendOrderingNeeded = true;
                }
            }
            if (appendOrderingNeeded) {
                /* 2. Order tracks by Genre */
                String[] genreKeywords = new String[]{"house", "pop", "rock", "hip", "jazz", "blues", "country", "r&b", "rhythm", "latin", "edm", "electronic", "dance", "metal", "techno", "disco", "reggae", "soul", "unk"};
                outerloop:
                for (int i = 0; i < newGenres.count(); i++) {
                    // > 1 songs
                    TableRow row = newGenres.rows.get(i);
                    // Only a genre with more than one new song can supply a pair.
                    if (row.getInt(newGenres.numSongs) > 1) {
                        String genreName = row.getString(newGenres.name);
                        if (genreName != null) {
                            String lower = genreName.toLowerCase();
                            for (int f = 0; f < genreKeywords.length; f++) {
                                if (lower.contains(genreKeywords[f])) {
                                    int id = row.getInt(newGenres.id);
                                    int first = -1;
                                    int p;
                                    // Takes the first two songs of this genre with duration above
                                    // 120, moves them to the front and leaves every ordering rule.
                                    for (p = 0; p < newFiles.count(); p++) { // <<<< Access Loop
                                        // Search for first genre batch and second batch
                                        row = newFiles.rows.get(p);
                                        if (row.getInt(newFiles.genreId) == id && row.getInt(newFiles.duration) > 120) {
                                            if (first != -1) {
                                                TableRow row1 = newFiles.rows.get(first);
                                                TableRow row2 = newFiles.rows.get(p);
                                                if (first > p) {
                                                    newFiles.rows.remove(first);
                                                    newFiles.rows.remove(p);
                                                } else {
                                                    newFiles.rows.remove(p);
                                                    newFiles.rows.remove(first);
                                                }
                                                newFiles.rows.add(0, row2);
                                                newFiles.rows.add(0, row1);
                                                appendOrderingNeeded = false;
                                                break outerloop;
                                            } else {
                                                first = p;
                                            }
                                        }
                                    } // End access loop
                                    // After the first matching keyword no other keyword is tried
                                    // for this genre. If no pair was found, the next genre is
                                    // checked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Artist rule: the name must be longer than 4 characters, not "<unknown>", and must
            // not start with a or u in either case.
            if (appendOrderingNeeded) {
                /* 3. Order by artist, skipping names starting with 'a' or 'u' */
                outerloop:
                for (int i = 0; i < newArtists.count(); i++) {
                    // > 1 songs
                    TableRow row = newArtists.rows.get(i);
                    if (row.getInt(newArtists.numSongs) > 1) {
                        String artistname = row.getString(newArtists.name);
                        // > 4 chars
                        if (artistname != null && artistname.length() > 4) {
                            char f = artistname.charAt(0);
                            f = Character.toLowerCase(f);
                            if (artistname.equals("<unknown>") == false && f != 'a' && f != 'u') {
                                int id = row.getInt(newArtists.id);
                                int first = -1;
                                int p;
                                for (p = 0; p < newFiles.count(); p++) { // <<<< Access Loop
                                    // Search for first Artist batch and second batch
                                    row = newFiles.rows.get(p);
                                    if (row.getInt(newFiles.artistId) == id && row.getInt(newFiles.duration) > 120) {
                                        if (first != -1) {
                                            TableRow row1 = newFiles.rows.get(first);
                                            TableRow row2 = newFiles.rows.get(p);
                                            if (first > p) {
                                                newFiles.rows.remove(first);
                                                newFiles.rows.remove(p);
                                            } else {
                                                newFiles.rows.remove(p);
                                                newFiles.rows.remove(first);
                                            }
                                            newFiles.rows.add(0, row2);
                                            newFiles.rows.add(0, row1);
                                            appendOrderingNeeded = false;
                                            break outerloop;
                                        } else {
                                            first = p;
                                        }
                                    }
                                } // End access loop
                            }
                        }
                    }
                }
            }
            // Same search as the artist rule without the first-letter test; first is set to -2 on
            // success so the outer loop stops too.
            if (appendOrderingNeeded) {
                // Backup - order by any artist with a real name
                int first = -1;
                for (int i = 0; i < newArtists.count(); i++) {
                    // > 1 songs
                    TableRow row = newArtists.rows.get(i);
                    if (row.getInt(newArtists.numSongs) > 1) {
                        String artistname = row.getString(newArtists.name);
                        // > 4 chars
                        if (artistname != null && artistname.length() > 4) {
                            if (artistname.equals("<unknown>") == false) {
                                int id = row.getInt(newArtists.id);
                                first = -1;
                                int p;
                                for (p = 0; p < newFiles.count(); p++) { // <<<< Access Loop
                                    // Search for first Artist batch and second batch
                                    row = newFiles.rows.get(p);
                                    // > 2 minute song
                                    if (row.getInt(newFiles.artistId) == id && row.getInt(newFiles.duration) > 120) {
                                        if (first != -1) {
                                            TableRow row1 = newFiles.rows.get(first);
                                            TableRow row2 = newFiles.rows.get(p);
                                            if (first > p) {
                                                newFiles.rows.remove(first);
                                                newFiles.rows.remove(p);
                                            } else {
                                                newFiles.rows.remove(p);
                                                newFiles.rows.remove(first);
                                            }
                                            newFiles.rows.add(0, row2);
                                            newFiles.rows.add(0, row1);
                                            appendOrderingNeeded = false;
                                            first = -2;
                                            break;
                                        } else {
                                            first = p;
                                        }
                                    }
                                } // End access loop
                                if (first == -2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (appendOrderingNeeded) {
                /* 4. Order by any two songs whose file name does not start with "AUD" */
                int first = -1;
                for (int p = 0; p < newFiles.count(); p++) { // <<<< Access Loop
                    TableRow row = newFiles.rows.get(p);
                    // > 2 minute song
                    if (row.getInt(newFiles.duration) > 120) {
                        String fileName = row.getString(newFiles.fileName);
                        if (fileName.startsWith("AUD") == false) {
                            if (first != -1) {
                                TableRow row1 = newFiles.rows.get(first);
                                TableRow row2 = newFiles.rows.get(p);
                                if (first > p) {
                                    newFiles.rows.remove(first);
                                    newFiles.rows.remove(p);
                                } else {
                                    newFiles.rows.remove(p);
                                    newFiles.rows.remove(first);
                                }
                                newFiles.rows.add(0, row2);
                                newFiles.rows.add(0, row1);
                                break;
                            } else {
                                first = p;
                            }
                        }
                    }
                } // End access loop
            }
            // The decks are filled after the reordering, so the two moved rows become order 0 of
            // deck one and of deck two.
            writeDeckTables(db, newFiles);
        }
        return newAlbums.count();
    }

    /**
     * Applies the gathered changes in a fixed order: delete removed and changed songs, subtract
     * removed counts, insert categories or add to their counts, insert songs, then delete
     * categories whose numsongs fell below 1. Subtracting before adding keeps a category that both
     * lost and gained songs in one scan. Example: an album with numsongs 1 loses one song and
     * gains one; 1 - 1 = 0, then + 1 gives 1, so the final delete keeps it. changedFiles is
     * emptied and its rows end up in newFiles.
     */
    public static void writeScanResults(SQLiteDatabase db, QueueTable newFiles, QueueTable changedFiles, ArrayList<Integer> removedSongIds, AlbumTable existingAlbums, ArtistTable existingArtists, FolderTable existingFolders, GenreTable existingGenres, ComposerTable existingComposers, AlbumTable newAlbums, ArtistTable newArtists, FolderTable newFolders, GenreTable newGenres, ComposerTable newComposers) {
        // Save everything to database
        BatchWriter writer = new BatchWriter(db);
        // Changed files are removed and inserted again, so collect their ids with the removed ones
        int i, lastColumn;
        String sql, insertVals;
        TableRow row;
        // A changed song is deleted and inserted again rather than updated, so its id goes onto
        // the delete list and its row onto newFiles.
        for (i = 0; i < changedFiles.count(); i++) {
            row = changedFiles.rows.get(i);
            removedSongIds.add(row.getInt(changedFiles.id));
            // Update to database will replace the removed
            newFiles.addRow(row);
        }
        changedFiles.rows.clear();
        if (removedSongIds.size() > 0) {
            // Example: ids 7, 9 and 12 give the selection "_id IN(7,9,12)", and a single id 7
            // gives "_id IN(7)".
            sql = MediaStore.Audio.Media._ID + " IN(";
            int last = removedSongIds.size() - 1;
            for (i = 0; i < last; i++) {
                sql += String.valueOf(removedSongIds.get(i)) + ",";
            }
            sql += String.valueOf(removedSongIds.get(last)) + ")";
            // This delete runs on its own, before and outside the batch writer.
            db.delete(newFiles.tableName, sql, null);
        }
        // Phase 4 progress counts the category rows updated.
        phase = 4;
        progress = 0;
        // Subtract the removed songs from the album, artist, folder, genre and composer counts
        writer.begin();
        try {
            for (i = 0; i < existingAlbums.rows.size(); i++) {
                row = existingAlbums.rows.get(i);
                // numSongs in an existing row here is the number of songs leaving that category,
                // not a total.
                db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs-" + row.getInt(existingAlbums.numSongs) + " WHERE album_id=" + row.getInt(existingAlbums.id));
                writer.step();
                progress++;
            }
            for (i = 0; i < existingArtists.rows.size(); i++) {
                row = existingArtists.rows.get(i);
                db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs-" + row.getInt(existingArtists.numSongs) + " WHERE artist_id=" + row.getInt(existingArtists.id));
                writer.step();
                progress++;
            }
            for (i = 0; i < existingFolders.rows.size(); i++) {
                row = existingFolders.rows.get(i);
                db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs-" + row.getInt(existingFolders.numSongs) + " WHERE folder_id=" + row.getInt(existingFolders.id));
                writer.step();
                progress++;
            }
            for (i = 0; i < existingGenres.rows.size(); i++) {
                row = existingGenres.rows.get(i);
                db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs-" + row.getInt(existingGenres.numSongs) + " WHERE genre_id=" + row.getInt(existingGenres.id));
                writer.step();
                progress++;
            }
            for (i = 0; i < existingComposers.rows.size(); i++) {
                row = existingComposers.rows.get(i);
                db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs-" + row.getInt(existingComposers.numSongs) + " WHERE composer_id=" + row.getInt(existingComposers.id));
                writer.step();
                progress++;
            }
            writer.commit();
        } finally {
            writer.end();
        }

        // Phase 5 progress counts the category rows and songs written.
        phase = 5;
        progress = 0;

        // Commit the new categories, then the new files
        writer.begin();
        try {
            // Lists ids known to exist, either found by the count query or inserted in this pass;
            // it is cleared for each category table.
            ArrayList<Integer> committed = new ArrayList<>();
            Cursor c = null;
            if (newAlbums.count() > 0) {
                lastColumn = newAlbums.columns.size() - 1;
                sql = "INSERT INTO " + newAlbums.tableName + " (";
                insertVals = " VALUES(";
                for (i = 0; i < lastColumn; i++) {
                    sql += newAlbums.columns.get(i).name + ",";
                    insertVals += "?,";
                }
                sql += newAlbums.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                committed.clear();
                for (i = 0; i < newAlbums.rows.size(); i++) {
                    row = newAlbums.rows.get(i);
                    boolean update = false;
                    int id = row.getInt(newAlbums.id);
                    // check for memory in progress
                    if (committed.contains(id)) {
                        update = true;
                    } else {
                        // check whether the database already has it
                        c = db.query(newAlbums.tableName, new String[]{"count(*)"}, "album_id=" + id, null, null, null, null);
                        try {
                            // A count(*) query without grouping always yields one row, so
                            // getInt(0) tells whether the album is stored.
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                if (c.getInt(0) > 0) {
                                    update = true;
                                    committed.add(id);
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    if (update) {
                        // A stored album gets the new songs added to numsongs; its other columns
                        // keep their stored values.
                        db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs+" + row.getInt(newAlbums.numSongs) + " WHERE album_id=" + id);
                    } else {
                        db.execSQL(sql + insertVals, row.values);
                        committed.add(id);
                    }
                    writer.step();
                    progress++;
                }
            }
            // Artists, folders, genres and composers follow the same insert-or-add pattern, each
            // keyed by its own id column.
            if (newArtists.count() > 0) {
                lastColumn = newArtists.columns.size() - 1;
                sql = "INSERT INTO " + newArtists.tableName + " (";
                insertVals = " VALUES(";
                for (i = 0; i < lastColumn; i++) {
                    sql += newArtists.columns.get(i).name + ",";
                    insertVals += "?,";
                }
                sql += newArtists.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                committed.clear();
                for (i = 0; i < newArtists.rows.size(); i++) {
                    row = newArtists.rows.get(i);
                    boolean update = false;
                    int id = row.getInt(newArtists.id);
                    // check for memory in progress
                    if (committed.contains(id)) {
                        update = true;
                    } else {
                        // check whether the database already has it
                        c = db.query(newArtists.tableName, new String[]{"count(*)"}, "artist_id=" + id, null, null, null, null);
                        try {
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                if (c.getInt(0) > 0) {
                                    update = true;
                                    committed.add(id);
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    if (update) {
                        db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs+" + row.getInt(newArtists.numSongs) + " WHERE artist_id=" + id);
                    } else {
                        db.execSQL(sql + insertVals, row.values);
                        committed.add(id);
                    }
                    writer.step();
                    progress++;
                }
            }
            if (newFolders.count() > 0) {
                lastColumn = newFolders.columns.size() - 1;
                sql = "INSERT INTO " + newFolders.tableName + " (";
                insertVals = " VALUES(";
                for (i = 0; i < lastColumn; i++) {
                    sql += newFolders.columns.get(i).name + ",";
                    insertVals += "?,";
                }
                sql += newFolders.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                committed.clear();
                for (i = 0; i < newFolders.rows.size(); i++) {
                    row = newFolders.rows.get(i);
                    boolean update = false;
                    int id = row.getInt(newFolders.id);
                    // check for memory in progress
                    if (committed.contains(id)) {
                        update = true;
                    } else {
                        // check whether the database already has it
                        c = db.query(newFolders.tableName, new String[]{"count(*)"}, "folder_id=" + id, null, null, null, null);
                        try {
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                if (c.getInt(0) > 0) {
                                    update = true;
                                    committed.add(id);
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    if (update) {
                        db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs+" + row.getInt(newFolders.numSongs) + " WHERE folder_id=" + id);
                    } else {
                        db.execSQL(sql + insertVals, row.values);
                        committed.add(id);
                    }
                    writer.step();
                    progress++;
                }
            }
            if (newGenres.count() > 0) {
                lastColumn = newGenres.columns.size() - 1;
                sql = "INSERT INTO " + newGenres.tableName + " (";
                insertVals = " VALUES(";
                for (i = 0; i < lastColumn; i++) {
                    sql += newGenres.columns.get(i).name + ",";
                    insertVals += "?,";
                }
                sql += newGenres.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                committed.clear();
                for (i = 0; i < newGenres.rows.size(); i++) {
                    row = newGenres.rows.get(i);
                    boolean update = false;
                    int id = row.getInt(newGenres.id);
                    // check for memory in progress
                    if (committed.contains(id)) {
                        update = true;
                    } else {
                        // check whether the database already has it
                        c = db.query(newGenres.tableName, new String[]{"count(*)"}, "genre_id=" + id, null, null, null, null);
                        try {
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                if (c.getInt(0) > 0) {
                                    update = true;
                                    committed.add(id);
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    if (update) {
                        db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs+" + row.getInt(newGenres.numSongs) + " WHERE genre_id=" + id);
                    } else {
                        db.execSQL(sql + insertVals, row.values);
                        committed.add(id);
                    }
                    writer.step();
                    progress++;
                }
            }
            if (newComposers.count() > 0) {
                lastColumn = newComposers.columns.size() - 1;
                sql = "INSERT INTO " + newComposers.tableName + " (";
                insertVals = " VALUES(";
                for (i = 0; i < lastColumn; i++) {
                    sql += newComposers.columns.get(i).name + ",";
                    insertVals += "?,";
                }
                sql += newComposers.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                committed.clear();
                for (i = 0; i < newComposers.rows.size(); i++) {
                    row = newComposers.rows.get(i);
                    boolean update = false;
                    int id = row.getInt(newComposers.id);
                    // check for memory in progress
                    if (committed.contains(id)) {
                        update = true;
                    } else {
                        // check whether the database already has it
                        c = db.query(newComposers.tableName, new String[]{"count(*)"}, "composer_id=" + id, null, null, null, null);
                        try {
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                if (c.getInt(0) > 0) {
                                    update = true;
                                    committed.add(id);
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    if (update) {
                        db.execSQL("UPDATE " + row.table.tableName + " SET numsongs=numsongs+" + row.getInt(newComposers.numSongs) + " WHERE composer_id=" + id);
                    } else {
                        db.execSQL(sql + insertVals, row.values);
                        committed.add(id);
                    }
                    writer.step();
                    progress++;
                }
            }
            // Songs are inserted last, after the categories they count toward.
            if (newFiles.count() > 0) {
                lastColumn = newFiles.columns.size() - 1;
                sql = "INSERT INTO " + newFiles.tableName + " (";
                insertVals = " VALUES(";
                for (i = 0; i < lastColumn; i++) {
                    sql += newFiles.columns.get(i).name + ",";
                    insertVals += "?,";
                }
                sql += newFiles.columns.get(lastColumn).name + ")";
                insertVals += "?);";
                for (i = 0; i < newFiles.rows.size(); i++) {
                    db.execSQL(sql + insertVals, newFiles.rows.get(i).values);
                    writer.step();
                    progress++;
                }
            }
            writer.commit();
        } finally {
            writer.end();
        }
        try {
            // Categories whose count fell to 0 or below are deleted; errors in these deletes are
            // ignored.
            db.delete(existingAlbums.tableName, "numsongs<1", null);
            db.delete(existingArtists.tableName, "numsongs<1", null);
            db.delete(existingFolders.tableName, "numsongs<1", null);
            db.delete(existingGenres.tableName, "numsongs<1", null);
            db.delete(existingComposers.tableName, "numsongs<1", null);
        } catch (Exception e) {
        }
        // Phase 6 stays set until the next run sets phase 0.
        phase = 6;
        progress = 0;
    }

    /**
     * Builds a full audio row for a file that is not stored yet and adds it to newFiles. It also
     * creates or increments the album, artist and folder rows the song belongs to, plus its genre
     * and composer rows when those tags are present. Nothing is written to the database here.
     */
    private static void insertNewFile(AudioFiles.AudioFile file, ArrayList<Integer> newAlbumIds, QueueTable newFiles, AlbumTable newAlbums, ArtistTable newArtists, FolderTable newFolders, GenreTable newGenres, ComposerTable newComposers) {

        TableRow row = readTags(file);
        // Fields set only on insert: the deleted flag starts false, play count 0, and lastScanned
        // is the current time.
        row.set(newFiles.dateModified, file.lastModified());
        row.set(newFiles.isDeleted, false);
        row.set(newFiles.lastScanned, System.currentTimeMillis());
        row.set(newFiles.playCount, 0);
        // Runs after readTags because it hashes the album, artist, genre and composer just read
        // into the row.
        copyTagsToRow(file, row);

        // Create or update the album table
        int albumId = row.getInt(newFiles.albumId);
        TableRow existing = newAlbums.findRow(newAlbums.id, albumId);
        if (existing == null) {
            String name = row.getString(newFiles.album);
            existing = new TableRow(newAlbums);
            // A new album takes its artist from the first song seen; numSongs starts at 1 and each
            // later song adds one.
            existing.set(newAlbums.id, albumId).set(newAlbums.name, name).set(newAlbums.artistId, row.getInt(newFiles.artistId)).set(newAlbums.artistName, row.getString(newFiles.artist))
             .set(newAlbums.numSongs, 1).set(newAlbums.compilation, false);
            // isNew marks an album whose name MediaStore lists with album art.
            if (newAlbumIds.contains(albumId)) {
                existing.isNew = true;
            }
            newAlbums.addRow(existing);
        } else {
            existing.set(newAlbums.numSongs, existing.getInt(newAlbums.numSongs) + 1);
        }
        // The album's isNew, whether the row was just made or found, decides below whether this
        // album can become firstAlbumId.
        boolean isNew = existing.isNew;

        // Create or update the artist table
        int id = row.getInt(newFiles.artistId);
        existing = newArtists.findRow(newArtists.id, id);
        if (existing == null) {
            String name = row.getString(newFiles.artist);
            existing = new TableRow(newArtists);
            existing.set(newArtists.id, id).set(newArtists.name, name).set(newArtists.numSongs, 1).set(newArtists.hasArtwork, false);
            newArtists.addRow(existing);
        } else {
            existing.set(newArtists.numSongs, existing.getInt(newArtists.numSongs) + 1);
        }
        // firstAlbumId is set only while it is still 0 and the album is marked isNew, so the first
        // such album seen stays.
        if (existing.getInt(newArtists.firstAlbumId) == 0 && isNew) {
            existing.set(newArtists.firstAlbumId, albumId);
        }

        // Create or update the folders table
        id = row.getInt(newFiles.folderId);
        existing = newFolders.findRow(newFolders.id, id);
        if (existing == null) {
            String name = row.getString(newFiles.folder);
            // The folder row keeps the folder's full path; its id is hashString of that path, set
            // in copyTagsToRow.
            String path = file.folder.path;
            existing = new TableRow(newFolders);
            existing.set(newFolders.id, id).set(newFolders.name, name).set(newFolders.path, path).set(newFolders.numSongs, 1).set(newFolders.hasArtwork, false);
            newFolders.addRow(existing);
        } else {
            existing.set(newFolders.numSongs, existing.getInt(newFolders.numSongs) + 1);
        }
        if (existing.getInt(newFolders.firstAlbumId) == 0 && isNew) {
            existing.set(newFolders.firstAlbumId, albumId);
        }

        // Create or update the genres table
        id = row.getInt(newFiles.genreId);
        String name = row.getString(newFiles.genre);
        // Songs without a genre tag count toward no genre row; the composer below follows the same
        // rule.
        if (name != null) {
            existing = newGenres.findRow(newGenres.id, id);
            if (existing == null) {
                existing = new TableRow(newGenres);
                existing.set(newGenres.id, id).set(newGenres.name, name).set(newGenres.numSongs, 1).set(newGenres.hasArtwork, false);
                newGenres.addRow(existing);
            } else {
                existing.set(newGenres.numSongs, existing.getInt(newGenres.numSongs) + 1);
            }
            if (existing.getInt(newGenres.firstAlbumId) == 0 && isNew) {
                existing.set(newGenres.firstAlbumId, albumId);
            }
        }

        // Create or update the composers table
        id = row.getInt(newFiles.composerId);
        name = row.getString(newFiles.composer);
        if (name != null) {
            existing = newComposers.findRow(newComposers.id, id);
            if (existing == null) {
                existing = new TableRow(newComposers);
                existing.set(newComposers.id, id).set(newComposers.name, name).set(newComposers.numSongs, 1).set(newComposers.hasArtwork, false);
                newComposers.addRow(existing);
            } else {
                existing.set(newComposers.numSongs, existing.getInt(newComposers.numSongs) + 1);
            }
            if (existing.getInt(newComposers.firstAlbumId) == 0 && isNew) {
                existing.set(newComposers.firstAlbumId, albumId);
            }
        }

        // We will insert the new files all at once from memory after writing the lists in memory
        newFiles.addRow(row);
    }

    /**
     * Starts from the stored row loaded from the cursor and overwrites date modified, track
     * number, year, deleted flag, title, BPM and key with values from the tags; other stored
     * columns, such as play count and duration, keep their stored values. For artist, album, genre
     * and composer, a changed value counts the song out of the old id in the existing tables and
     * into the new id in the new tables. The result goes to changedFiles, which writeScanResults
     * turns into a delete and an insert.
     */
    private static void updateChangedFile(Cursor c, AudioFiles.AudioFile file, ArrayList<Integer> newAlbumIds, QueueTable newFiles, QueueTable changedFiles, AlbumTable existingAlbums, ArtistTable existingArtists, FolderTable existingFolders, GenreTable existingGenres, ComposerTable existingComposers, AlbumTable newAlbums, ArtistTable newArtists, FolderTable newFolders, GenreTable newGenres, ComposerTable newComposers) {
        // File has been modified since last update: reload its tags over the stored row
        TableRow row = readTags(file);
        TableRow existing = new TableRow(newFiles);
        newFiles.loadRow(existing, c);
        existing.set(newFiles.dateModified, file.lastModified());
        existing.set(newFiles.trackNumber, row.getInt(newFiles.trackNumber));
        existing.set(newFiles.year, row.getInt(newFiles.year));
        existing.set(newFiles.isDeleted, false);
        existing.set(newFiles.title, row.getString(newFiles.title));
        existing.set(newFiles.bpm, row.getFloat(newFiles.bpm));
        existing.set(newFiles.keyId, row.getInt(newFiles.keyId));

        // Data changed - find the new and old album or genre id
        String newName = row.getString(newFiles.album);
        int newAlbumId = hashString(newName);
        // True when MediaStore lists the new album name with album art; it gates firstAlbumId the
        // way isNew does in insertNewFile.
        boolean areNewObjects = newAlbumIds.contains(newAlbumId);

        TableRow entry;
        // Example: a song whose artist changes from X to Y adds 1 to X in existingArtists, later
        // subtracted, and 1 to Y in newArtists, later added.
        String existingName = existing.getString(newFiles.artist);
        String changedName = row.getString(newFiles.artist);
        // Check differences in artist ids
        if (StringUtils.equalsNullSafe(existingName, changedName) == false) {
            // Remove from count of old artist and create/add to category for new
            entry = existingArtists.findRow(existingArtists.id, existing.getInt(newFiles.artistId));
            if (entry == null) {
                entry = new TableRow(existingArtists);
                entry.set(existingArtists.id, existing.getInt(newFiles.artistId)).set(existingArtists.numSongs, 1);
                existingArtists.addRow(entry);
            } else {
                entry.set(existingArtists.numSongs, entry.getInt(existingArtists.numSongs) + 1);
            }
            // Change artist data in the track
            int newArtistId = hashString(changedName);
            // The song's artist name and id are replaced before the album step, which reads the
            // artist id for a new album row.
            existing.set(newFiles.artist, changedName);
            existing.set(newFiles.artistId, newArtistId);
            entry = newArtists.findRow(newArtists.id, newArtistId);
            if (entry == null) {
                entry = new TableRow(newArtists);
                entry.set(newArtists.id, newArtistId).set(newArtists.name, changedName).set(newArtists.numSongs, 1).set(newArtists.hasArtwork, false);
                newArtists.addRow(entry);
            } else {
                entry.set(newArtists.numSongs, entry.getInt(newArtists.numSongs) + 1);
            }
            if (entry.getInt(newArtists.firstAlbumId) == 0 && areNewObjects) {
                entry.set(newArtists.firstAlbumId, newAlbumId);
            }
        }
        // Check for album name changes (new Album)
        if (newName.equals(existing.getString(newFiles.album)) == false) {
            // Remove from existing and create/add to category for new
            entry = existingAlbums.findRow(existingAlbums.id, existing.getInt(newFiles.albumId));
            // Reached only when the album name from the tags differs from the stored one;
            // otherwise the song keeps its album id.
            if (entry == null) {
                entry = new TableRow(existingAlbums);
                entry.set(existingAlbums.id, existing.getInt(newFiles.albumId)).set(existingAlbums.numSongs, 1);
                existingAlbums.addRow(entry);
            } else {
                entry.set(existingAlbums.numSongs, entry.getInt(existingAlbums.numSongs) + 1);
            }
            // Copy album and update id
            existing.set(newFiles.album, newName);
            existing.set(newFiles.albumId, newAlbumId);
            entry = newAlbums.findRow(newAlbums.id, newAlbumId);
            if (entry == null) {
                TableRow album = new TableRow(newAlbums);
                // The new album's artist id is the song's id after the artist step, and its artist
                // name is the one read from the tags.
                album.set(newAlbums.id, newAlbumId).set(newAlbums.name, newName)
                 .set(newAlbums.artistId, existing.getInt(newFiles.artistId))
                 .set(newAlbums.artistName, changedName)
                 // Total Songs in album to this point
                 .set(newAlbums.numSongs, 1)
                 // Does album contain songs with more than one artist
                 .set(newAlbums.compilation, false);
                newAlbums.addRow(album);
            } else {
                // Update song count to reflect collection
                entry.set(newAlbums.numSongs, entry.getInt(newAlbums.numSongs) + 1);
            }
        }
        // Check differences in genre ids
        existingName = existing.getString(newFiles.genre);
        changedName = row.getString(newFiles.genre);
        if (StringUtils.equalsNullSafe(existingName, changedName) == false) {
            // Remove from count of old genre and create/add to category for new
            entry = existingGenres.findRow(existingGenres.id, existing.getInt(newFiles.genreId));
            if (entry == null) {
                entry = new TableRow(existingGenres);
                entry.set(existingGenres.id, existing.getInt(newFiles.genreId)).set(existingGenres.numSongs, 1);
                existingGenres.addRow(entry);
            } else {
                entry.set(existingGenres.numSongs, entry.getInt(existingGenres.numSongs) + 1);
            }
            // Change genre data in the track
            int newGenreId = hashString(changedName);
            existing.set(newFiles.genre, changedName);
            existing.set(newFiles.genreId, newGenreId);
            // A cleared genre tag only takes the song out of its old genre; no new genre row is
            // made.
            if (changedName != null) {
                entry = newGenres.findRow(newGenres.id, newGenreId);
                if (entry == null) {
                    entry = new TableRow(newGenres);
                    entry.set(newGenres.id, newGenreId).set(newGenres.name, changedName).set(newGenres.numSongs, 1).set(newGenres.hasArtwork, false);
                    newGenres.addRow(entry);
                } else {
                    entry.set(newGenres.numSongs, entry.getInt(newGenres.numSongs) + 1);
                }
                if (entry.getInt(newGenres.firstAlbumId) == 0 && areNewObjects) {
                    entry.set(newGenres.firstAlbumId, newAlbumId);
                }
            }
        }
        // Check differences in composer ids
        existingName = existing.getString(newFiles.composer);
        changedName = row.getString(newFiles.composer);
        if (StringUtils.equalsNullSafe(existingName, changedName) == false) {
            // Remove from count of old composer and create/add to category for new
            entry = existingComposers.findRow(existingComposers.id, existing.getInt(newFiles.composerId));
            if (entry == null) {
                entry = new TableRow(existingComposers);
                entry.set(existingComposers.id, existing.getInt(newFiles.composerId)).set(existingComposers.numSongs, 1);
                existingComposers.addRow(entry);
            } else {
                entry.set(existingComposers.numSongs, entry.getInt(existingComposers.numSongs) + 1);
            }
            // Change composer data in the track
            int newComposerId = hashString(changedName);
            existing.set(newFiles.composer, changedName);
            existing.set(newFiles.composerId, newComposerId);
            // A cleared composer tag only takes the song out of its old composer, like the genre
            // case above.
            if (changedName != null) {
                entry = newComposers.findRow(newComposers.id, newComposerId);
                if (entry == null) {
                    entry = new TableRow(newComposers);
                    entry.set(newComposers.id, newComposerId).set(newComposers.name, changedName).set(newComposers.numSongs, 1).set(newComposers.hasArtwork, false);
                    newComposers.addRow(entry);
                } else {
                    entry.set(newComposers.numSongs, entry.getInt(newComposers.numSongs) + 1);
                }
                if (entry.getInt(newComposers.firstAlbumId) == 0 && areNewObjects) {
                    entry.set(newComposers.firstAlbumId, newAlbumId);
                }
            }
        }
        // The updated row replaces the stored one when the changes are committed
        changedFiles.addRow(existing);
    }

    /**
     * Fills the folder name, path, file name and size from the file, and derives every id with
     * hashString: the song from its path, the folder from the folder path, and album, artist,
     * genre and composer from the names already in the row. It must run after those names are set,
     * or the ids are hashed from unset values.
     */
    private static void copyTagsToRow(AudioFiles.AudioFile file, TableRow row) {
        row.set(PlaylistDatabase.songs.folder, file.folder.name);
        row.set(PlaylistDatabase.songs.path, file.path);
        row.set(PlaylistDatabase.songs.fileName, file.fileName);
        row.set(PlaylistDatabase.songs.size, file.length());
        row.set(PlaylistDatabase.songs.folderId, hashString(file.folder.path));
        row.set(PlaylistDatabase.songs.id, hashString(file.path));
        row.set(PlaylistDatabase.songs.albumId, hashString(row.getString(PlaylistDatabase.songs.album)));
        row.set(PlaylistDatabase.songs.artistId, hashString(row.getString(PlaylistDatabase.songs.artist)));
        row.set(PlaylistDatabase.songs.genreId, hashString(row.getString(PlaylistDatabase.songs.genre)));
        row.set(PlaylistDatabase.songs.composerId, hashString(row.getString(PlaylistDatabase.songs.composer)));
    }

    /**
     * Fallbacks when a tag is missing: title from getBaseName, album from the folder name, artist
     * "<unknown>". Genre and composer stay unset.
     */
    private static TableRow readTags(AudioFiles.AudioFile file) {
        TableRow row = new TableRow(PlaylistDatabase.songs);
        TagEditor reader = new TagEditor(file.path, 0);
        String tag = reader.title();
        if (tag == null) {
            row.set(PlaylistDatabase.songs.title, file.getBaseName());
        } else {
            row.set(PlaylistDatabase.songs.title, tag);
        }
        tag = reader.album();
        if (tag == null) {
            row.set(PlaylistDatabase.songs.album, file.folder.name);
        } else {
            row.set(PlaylistDatabase.songs.album, tag);
        }
        tag = reader.artist();
        if (tag == null) {
            row.set(PlaylistDatabase.songs.artist, "<unknown>");
        } else {
            row.set(PlaylistDatabase.songs.artist, tag);
        }
        String genre;
        genre = reader.genre();
        if (genre != null) {
            row.set(PlaylistDatabase.songs.genre, genre);
        }
        tag = reader.composer();
        if (tag != null) {
            row.set(PlaylistDatabase.songs.composer, tag);
        }
        // Track number, year and duration are stored as the reader returns them, with no fallback.
        row.set(PlaylistDatabase.songs.trackNumber, reader.trackNumber());
        row.set(PlaylistDatabase.songs.year, reader.year());
        row.set(PlaylistDatabase.songs.duration, reader.duration());
        float bpm = reader.bpm();
        // A BPM of 1 or less is treated as missing. When a BPM is stored, bpmTime records the time
        // it was read.
        if (bpm > 1) {
            row.set(PlaylistDatabase.songs.bpm, bpm);
            row.set(PlaylistDatabase.songs.bpmTime, System.currentTimeMillis());
        }
        String key = reader.key();
        // keyId is always set, from parseKey applied to whatever key string the reader returns.
        int keyId = parseKey(key);
        row.set(PlaylistDatabase.songs.keyId, keyId);
        return row;
    }
}
