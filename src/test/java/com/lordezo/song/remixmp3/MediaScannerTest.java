/*
 * Tests the library scan by writing silent MP3 and WAV files, tagged through jaudiotagger, into a
 * temporary folder that Robolectric reports as mounted external storage. Each test fills
 * MediaStoreStandIn's static rows, installs it and starts the launcher, which starts
 * MediaScanner.scanThread. awaitScan then joins that thread and flushes the main looper before the
 * test reads the database, preferences and broadcasts. Rows are compared as text from
 * AppGlobalsTest.rows, which joins a row's columns with commas and ends each row with a semicolon.
 * Other tests refresh after the files change, rename a song through the edit dialog, and read tags
 * straight through TagEditor.
 */
package com.lordezo.song.remixmp3;

import static com.lordezo.song.remixmp3.AppGlobalsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lannedor.audio.TagEditor;
import com.lordezo.song.remixmp3.host.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    /**
     * java.util.logging keeps loggers only by weak reference, so this static field stops the
     * jaudiotagger logger, and the OFF level set on it, from being collected.
     */
    static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Each MEDIADB_UPDATED broadcast is recorded as its two boolean extras, written as
     * "EXTRA_1/EXTRA_2".
     */
    final List<String> broadcasts = new ArrayList<>();
    AndroidLauncher launcher;
    SQLiteDatabase db;

    @Before
    public void emptyMediaStore() {
        // The rows map is static and outlives a test, so it is emptied before each one.
        MediaStoreStandIn.rows.clear();
    }

    /** 8 kHz 8-bit mono silence. */
    static File wav(File dir, String name, int seconds) throws IOException {
        // At one byte per sample, n is also the data length: 121 seconds give 968000 bytes after
        // the 44-byte header.
        int n = seconds * 8000;
        byte[] b = new byte[44 + n];
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (44 + n − 8 = 36 + n). The fmt chunk gives 16
        // bytes of PCM format, mono at 8000 Hz, a byte rate of 8000, 1-byte blocks and 8 bits per
        // sample.
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        // Unsigned 8-bit samples are silent at their midpoint, 128.
        java.util.Arrays.fill(b, 44, b.length, (byte) 128);
        return write(new File(dir, name), b);
    }

    /** MPEG-2 layer III, 8 kbit/s, 16 kHz mono: 36-byte frames of silence, 36 ms each. */
    static File mp3(File dir, String name, int seconds) throws IOException {
        // The length is rounded down to whole frames: 121 seconds give 121000 / 36 = 3361 frames,
        // or 120996 bytes.
        byte[] b = new byte[seconds * 1000 / 36 * 36];
        for (int i = 0; i < b.length; i += 36) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xF3;
            b[i + 2] = (byte) 0x18;
            b[i + 3] = (byte) 0xC0;
        }
        return write(new File(dir, name), b);
    }

    static File write(File file, byte[] bytes) throws IOException {
        // Parent folders are created first, so callers can name files in folders that do not exist
        // yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Tags as pairs of field and text. */
    static File tag(File file, Object... fields) throws Exception {
        // Each call turns the logger off again, so jaudiotagger's reading and writing stay out of
        // the test output.
        TAGGER_LOG.setLevel(Level.OFF);
        org.jaudiotagger.audio.AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        // Arguments alternate between a FieldKey and its text; an odd count fails on fields[i +
        // 1].
        for (int i = 0; i < fields.length; i += 2) {
            tag.setField((FieldKey) fields[i], (String) fields[i + 1]);
        }
        // commit writes the changed tag back into the file, which later scans read.
        audio.commit();
        return file;
    }

    /** Music/one, two, slow (tagged, 121 s), Other/plain.wav (untagged), plus files the scan skips. */
    File music() throws Exception {
        File root = this.storage.getRoot();
        File music = new File(root, "Music");
        tag(mp3(music, "one.mp3", 121), FieldKey.TITLE, "One", FieldKey.ARTIST, "Mixmaster", FieldKey.ALBUM, "Club",
            FieldKey.GENRE, "Deep House", FieldKey.COMPOSER, "Comp", FieldKey.BPM, "124", FieldKey.KEY, "Am",
            FieldKey.YEAR, "1999-05-01", FieldKey.TRACK, "3");
        tag(mp3(music, "two.mp3", 121), FieldKey.ARTIST, "Mixmaster", FieldKey.ALBUM, "Club", FieldKey.GENRE, "Deep House",
            FieldKey.BPM, "128");
        tag(wav(music, "slow.wav", 121), FieldKey.ALBUM, "Club", FieldKey.BPM, "90");
        // The hidden folder's mp3 and the text file are not expected in the library, so a full
        // scan finds four songs.
        wav(new File(root, "Other"), "plain.wav", 1);
        mp3(new File(root, ".hidden"), "h.mp3", 1);
        write(new File(root, "Docs/notes.txt"), new byte[] {1});
        return music;
    }

    void startLauncher() throws Exception {
        // Storage must be in place and mounted before the launcher is built, because building it
        // starts the scan.
        ShadowEnvironment.setExternalStorageDirectory(this.storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn.install();
        // A scan left running by an earlier launcher is waited out, so two scans never overlap.
        if (MediaScanner.scanThread != null) {
            MediaScanner.scanThread.join();
        }
        // Resetting lastScanTime means the time left by an earlier test cannot decide which files
        // this scan treats as changed.
        AppGlobals.lastScanTime = 0;
        // The receiver is registered before the launcher starts, so the broadcasts from its first
        // scan are caught too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MediaScannerTest.this.broadcasts.add(intent.getBooleanExtra(AppGlobals.ServiceActions.EXTRA_1, false) + "/"
                    + intent.getBooleanExtra(AppGlobals.ServiceActions.EXTRA_2, false));
            }
        }, new IntentFilter(AppGlobals.ServiceActions.MEDIADB_UPDATED));
        this.launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        this.db = AppGlobals.database.getDatabase(true);
        awaitScan();
    }

    static void awaitScan() throws InterruptedException {
        // After the thread ends, the results it posted to the main looper, broadcast delivery
        // among them, are run so the test sees them.
        MediaScanner.scanThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String song(File file) {
        // Songs are keyed by hashString of their path, so a file with no row gives an empty
        // string.
        return rows(this.db, "SELECT title,album,artist,genre,composer,folder,duration,track,year,CAST(tempo AS INTEGER),key FROM audio WHERE _id="
            + AppGlobals.hashString(file.getPath()));
    }

    @Test
    public void launcherStartScansTheStorageIntoTheDatabase() throws Exception {
        File music = music();
        // The art file sits in a hidden folder, so the scan does not take it for a song.
        String art = write(new File(this.storage.getRoot(), ".art/club.png"), new byte[] {1}).getPath();
        String one = new File(music, "one.mp3").getPath();
        MediaStoreStandIn.rows.put("albums", List.of(Map.of("album", "Club", "album_art", art)));
        MediaStoreStandIn.rows.put("playlists", List.of(Map.of("_id", 7, "name", "Gym")));
        // The second member points at the art file, which is not a song, so only one.mp3 reaches
        // the synced playlist.
        MediaStoreStandIn.rows.put("members", List.of(Map.of("play_order", 0, "audio_id", 1, "_data", one),
            Map.of("play_order", 1, "audio_id", 2, "_data", art)));
        // This is the legacy database. Its cues, rating and playlist for two.mp3 must be carried
        // into the new database, and then the file is deleted.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DD_MediaStore1.db"), null);
        legacy.execSQL("CREATE TABLE audio (_id INTEGER, _data TEXT, cues TEXT, rating INTEGER)");
        legacy.execSQL("CREATE TABLE playlists (playlist_id INTEGER, playlist TEXT, insert_count INTEGER)");
        legacy.execSQL("CREATE TABLE playlists_map (playlist_id INTEGER, play_order INTEGER, audio_id INTEGER)");
        legacy.execSQL("INSERT INTO audio VALUES(5,?,'1.5',4)", new Object[] {new File(music, "two.mp3").getPath()});
        legacy.execSQL("INSERT INTO playlists VALUES(9,'Faves',1)");
        legacy.execSQL("INSERT INTO playlists_map VALUES(9,0,5)");
        legacy.close();
        startLauncher();

        assertEquals("[true/false, false/true]", this.broadcasts.toString());
        assertTrue(ShadowLog.getLogsForTag("AndroidLauncher").toString().contains("library reloaded"));
        int club = AppGlobals.hashString("Club");
        // The year is read from "1999-05-01" as 1999 and the tempo as 124; the folder column holds
        // the folder's name.
        assertEquals("One,Club,Mixmaster,Deep House,Comp,Music,121,3,1999,124,12;", song(new File(music, "one.mp3")));
        // An untagged title falls back to the file name without extension, and the artist to
        // "<unknown>". Missing track and year become 0, and a missing key becomes -1.
        assertEquals("slow,Club,<unknown>,null,null,Music,121,0,0,90,-1;", song(new File(music, "slow.wav")));
        // plain.wav has no album tag, so its album becomes its folder's name.
        assertEquals("plain,Other,<unknown>,null,null,Other,1,0,0,null,-1;", song(new File(this.storage.getRoot(), "Other/plain.wav")));
        assertEquals("Club,3;Other,1;", rows(this.db, "SELECT album,numsongs FROM albums ORDER BY album"));
        // Both "<unknown>" songs, slow and plain, report Club as their first album.
        assertEquals("<unknown>,2," + club + ";Mixmaster,2," + club + ";", rows(this.db, "SELECT artist,numsongs,first_album_id FROM artists ORDER BY artist"));
        assertEquals("Music,3;Other,1;", rows(this.db, "SELECT folder,numsongs FROM folders ORDER BY folder"));
        assertEquals("Deep House,2;", rows(this.db, "SELECT genre,numsongs FROM genres"));
        assertEquals("Comp,1;", rows(this.db, "SELECT composer,numsongs FROM composers"));
        // Closest tempos lead the decks: 124 on deck 1, 128 on deck 2.
        assertEquals("One,two,2,2;", rows(this.db, "SELECT (SELECT title FROM deck1 JOIN audio ON audio_id=_id WHERE play_order=0),"
            + "(SELECT title FROM deck2 JOIN audio ON audio_id=_id WHERE play_order=0),(SELECT count(*) FROM deck1),(SELECT count(*) FROM deck2)"));
        assertEquals(2, AppGlobals.prefs.getInt("lssc", 0));
        // The scan time is also saved under "lsft2", so it outlasts the process.
        assertEquals(AppGlobals.lastScanTime, AppGlobals.prefs.getLong("lsft2", 0));
        assertTrue(AppGlobals.lastScanTime > 0);
        // The legacy database is migrated and deleted; the device's playlist is synced without its picture.
        assertEquals("1.5,4;", rows(this.db, "SELECT cues,rating FROM audio WHERE rating IS NOT NULL"));
        assertEquals("Faves,1;Gym,2;", rows(this.db, "SELECT playlist,insert_count FROM playlists ORDER BY playlist"));
        assertEquals(AppGlobals.hashString("Faves") + ",0," + AppGlobals.hashString(new File(music, "two.mp3").getPath()) + ";"
            + AppGlobals.hashString("Gym") + ",0," + AppGlobals.hashString(one) + ";",
            rows(this.db, "SELECT * FROM playlists_map ORDER BY playlist_id=" + AppGlobals.hashString("Gym")));
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("DD_MediaStore1.db").exists());
        // The album's disc image is written in the background, so the test polls for up to 100 ×
        // 50 ms = 5 seconds.
        File disc = new File(BitmapFactoryHelper.discPath + AppGlobals.getDiscNameForKey("Club"));
        for (int i = 0; i < 100 && !disc.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(disc.exists());
    }

    @Test
    public void refreshUpdatesChangedFilesAndRemovesMissingOnes() throws Exception {
        File music = music();
        startLauncher();
        // The first refresh runs with nothing changed, so it only adds one broadcast.
        new RefreshAction(this.launcher).onConfirm();
        awaitScan();
        // Setting the modified time past lastScanTime makes the retagged file count as changed on
        // the next refresh.
        tag(new File(music, "two.mp3"), FieldKey.GENRE, "Techno").setLastModified(AppGlobals.lastScanTime + 1000);
        assertTrue(new File(this.storage.getRoot(), "Other/plain.wav").delete());
        new RefreshAction(this.launcher).onConfirm();
        awaitScan();

        assertEquals("[true/false, false/true, false/false, false/false]", this.broadcasts.toString());
        assertEquals("two,Techno;", rows(this.db, "SELECT title,genre FROM audio WHERE genre='Techno'"));
        assertEquals("3;", rows(this.db, "SELECT count(*) FROM audio"));
        // The retag moves two.mp3 from Deep House to Techno, and deleting plain.wav removes the
        // Other folder and album.
        assertEquals("Deep House,1;Techno,1;", rows(this.db, "SELECT genre,numsongs FROM genres ORDER BY genre"));
        assertEquals("Club,3;", rows(this.db, "SELECT album,numsongs FROM albums"));
        assertEquals("<unknown>,1;Mixmaster,2;", rows(this.db, "SELECT artist,numsongs FROM artists ORDER BY artist"));
        assertEquals("Music,3;", rows(this.db, "SELECT folder,numsongs FROM folders"));
        assertEquals(1, AppGlobals.prefs.getInt("lssc", 0));
    }

    @Test
    public void editDialogRenamesTheSongsFileWhichKeepsItsPlaceInItsDecksQueue() throws Exception {
        music();
        startLauncher();
        File plain = new File(this.storage.getRoot(), "Other/plain.wav");
        File mix = new File(plain.getParentFile(), "mix.wav");
        ServiceController<DiscDjPlayer> player = Robolectric.buildService(DiscDjPlayer.class).create();
        // A scan can put plain.wav in either deck, so the test finds which deck holds it and
        // where.
        int deck = player.get().queue(0).contains(AppGlobals.hashString(plain.getPath())) ? 0 : 1;
        int position = player.get().queue(deck).indexOf(AppGlobals.hashString(plain.getPath()));
        this.launcher.showEditDialog(new AudioFiles.AudioFile(plain.getPath()));
        assertEquals("plain", this.launcher.renameEdit.getText().toString());
        this.launcher.renameEdit.setText("mix");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Confirming the dialog renames the file on disk, and the song's row moves to the id of
        // the new path.
        assertTrue(mix.exists() && !plain.exists());
        assertEquals("mix,Other,<unknown>,null,null,Other,1,0,0,null,-1;", song(mix));
        assertEquals("", song(plain));
        assertEquals("Club,3;Other,1;", rows(this.db, "SELECT album,numsongs FROM albums ORDER BY album"));
        // The queue keeps the same position but now holds the new path's id.
        assertEquals(AppGlobals.hashString(mix.getPath()), (int) player.get().queue(deck).get(position));
        assertTrue(this.launcher.listLabels.contains("mix"));
        player.destroy();

        // An empty name renames nothing: the song is rescanned and the dialog closed.
        this.launcher.showEditDialog(new AudioFiles.AudioFile(mix.getPath()));
        this.launcher.renameEdit.setText("");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(mix.exists());
        // The renamed song is still in the library, so the count stays at four songs.
        assertEquals("4;", rows(this.db, "SELECT count(*) FROM audio"));
    }

    @Test
    public void tagsReadBlankAsNothingAndBadNumbersAsZero() throws Exception {
        File dir = this.storage.getRoot();
        // The tags are a blank title, a non-numeric BPM and a year with text before it.
        TagEditor tags = new TagEditor(tag(mp3(dir, "a.mp3", 2), FieldKey.TITLE, " ", FieldKey.BPM, "fast", FieldKey.YEAR, "c. 1999").getPath(), 0);
        assertNull(tags.title());
        assertEquals(0, tags.bpm(), 0);
        assertEquals(0, tags.year());
        // 2000 / 36 gives 55 frames, or 1980 ms, which the editor reports as 2 seconds.
        assertEquals(2, tags.duration());
        // One hundred zero bytes are no valid audio, yet reading them gives null and zero values
        // instead of throwing.
        TagEditor broken = new TagEditor(write(new File(dir, "b.mp3"), new byte[100]).getPath(), 0);
        assertNull(broken.artist());
        assertEquals(0, broken.duration());
    }
}
