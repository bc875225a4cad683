/*
 * Tests the static helpers of AppGlobals under Robolectric: settings loaded from and saved to
 * preferences, the app's database tables, key and tempo parsing, playlist rows, song row round
 * trips, paired list helpers, menus, sharing and cached art. Most tests call applySettings first,
 * because it sets up the prefs and database the other helpers read. rows() flattens a query to
 * text so whole tables compare as one string.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lordezo.song.remixmp3.PlaylistDatabase.QueueTable;
import com.lordezo.song.remixmp3.PlaylistDatabase.TableRow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppGlobalsTest {
    final Application app = RuntimeEnvironment.getApplication();

    static ArrayList<Integer> ids(Integer... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Each cell is read as text, with cells joined by commas and each row ended by a semicolon, so
     * two one-column rows read "1;2;". A null cell appends "null".
     */
    static String rows(SQLiteDatabase db, String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
                }
            }
        }
        return out.toString();
    }

    @Test
    public void launcherStartLoadsSettingsAndPrefsAreSaved() throws InterruptedException {
        app.getSharedPreferences(AppGlobals.prefsName, 0).edit().putFloat("tr", 0.25F).putInt("mrt", 600)
            .putInt("npc", 2).putBoolean("if", true).commit();
        Robolectric.buildActivity(AndroidLauncher.class).setup();
        // Joining the scan thread the launcher started keeps that work from overlapping the
        // asserts.
        MediaScanner.scanThread.join();
        assertSame(app, AppGlobals.appContext);
        assertTrue(app.getDatabasePath(PlaylistDatabase.NAME).isFile());
        assertEquals(0.25F, PlaybackSettings.tempoRange, 0);
        assertEquals(600, AppGlobals.maxRecordSeconds);
        assertEquals(2, AppGlobals.nowPlayingClickAction);
        assertTrue(AppGlobals.fullscreen);
        assertTrue(new File(StoragePaths.waveformDir).isDirectory() && new File(StoragePaths.tempDir).isDirectory());
        long firstStart = AppGlobals.prefs.getLong("ist2", 0);
        // The first start is stored as 900000 ms before now, within 5 s.
        assertEquals(System.currentTimeMillis() - 900000L, firstStart, 5000);
        AppGlobals.prefs.edit().putLong("ist2", 5).commit();
        // A later applySettings keeps an existing "ist2" instead of writing it again.
        AppGlobals.applySettings(app);
        assertEquals(5, AppGlobals.prefs.getLong("ist2", 0));

        // saveScanTime and setBeatMode write prefs that applySettings reads back: lastScanTime
        // 1234, "lssc" 7 and "bt" 2.
        AppGlobals.saveScanTime(1234L, 7);
        AppGlobals.setBeatMode(2);
        AppGlobals.applySettings(app);
        assertEquals(1234L, AppGlobals.lastScanTime);
        assertEquals(7, AppGlobals.prefs.getInt("lssc", 0));
        assertEquals(2, AppGlobals.prefs.getInt("bt", 0));
        assertEquals(Arrays.asList("albums", "artists", "audio", "composers", "deck1", "deck2", "folders", "genres",
            "playlists", "playlists_map"), Arrays.asList(rows(AppGlobals.database.getDatabase(false),
            "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' ORDER BY name").split(";")));
    }

    @Test
    public void keysAndNumbers() {
        String[] keys = {"A", "Am", " bb", "Bbm", "Cb", "e#m", "8A", "1d", "12m", "8a", "H", "", null, "G#m major"};
        // Majors give 0 to 11 and minors the same number plus 12, for example A 0 and Am 12, Bb 1
        // and Bbm 13. Case and a leading space don't matter, and text after a key is ignored ("G#m
        // major" gives 23). Letter-number forms accept only some spellings ("8A" gives 12, "8a"
        // gives -1). Unknown, empty or null text gives -1.
        int[] expected = {0, 12, 1, 13, 2, 20, 12, 3, 17, -1, -1, -1, -1, 23};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], expected[i], AppGlobals.parseKey(keys[i]));
        }
        // Tempos are doubled or halved into a range: 60 doubles to 120 and 340 halves twice to 85,
        // while 0.5 comes back unchanged.
        assertEquals(120f, AppGlobals.normalizeBpm(60f), 0);
        assertEquals(85f, AppGlobals.normalizeBpm(340f), 0);
        assertEquals(0.5f, AppGlobals.normalizeBpm(0.5f), 0);
        // The hash starts at 0 and multiplies by 37 before adding each char, so "ab" is 'a'*37 +
        // 'b'.
        assertEquals('a' * 37 + 'b', AppGlobals.hashString("ab"));
        assertEquals("Disc0", AppGlobals.getDiscNameForKey(null));
        assertEquals("Disc" + AppGlobals.hashString("x"), AppGlobals.getDiscNameForKey("x"));
    }

    @Test
    public void playlistsGetRowsAfterTheExistingOnes() {
        AppGlobals.applySettings(app);
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        // The id is asked for before the playlist exists, and it is the id the playlist then gets.
        int id = AppGlobals.playlistIdOf("Party");
        assertTrue(AppGlobals.createPlaylist("Party", ids(11, 12)));
        assertEquals("Created New Playlist - Party", ShadowToast.getTextOfLatestToast());
        db.execSQL("UPDATE playlists SET insert_count=4");
        // Creating a name that exists returns false but still appends 13. It gets play order 2,
        // after the existing 0 and 1, regardless of insert_count 4.
        assertFalse(AppGlobals.createPlaylist("Party", ids(13)));
        // Appending 14 returns 3, the play order it gets. An empty list adds nothing and returns
        // 0, and an empty name creates nothing.
        assertEquals(3, AppGlobals.appendToPlaylist(ids(14), id));
        assertEquals(0, AppGlobals.appendToPlaylist(ids(), id));
        assertFalse(AppGlobals.createPlaylist("", ids(15)));
        // Only one playlists row exists, and its last column reads -1.
        assertEquals(id + ",Party,-1;", rows(db, "SELECT * FROM playlists"));
        assertEquals(id + ",0,11;" + id + ",1,12;" + id + ",2,13;" + id + ",3,14;",
            rows(db, "SELECT playlist_id,play_order,audio_id FROM playlists_map ORDER BY play_order"));
    }

    @Test
    public void songRowsKeepTheirTypesAndNewSongsWaitForAnalysis() {
        AppGlobals.applySettings(app);
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        QueueTable songs = PlaylistDatabase.songs;
        // dateModified 1L << 40 doesn't fit in an int, so the round trip shows whether the long
        // value survives.
        TableRow row = new TableRow(songs).set(songs.id, -5).set(songs.path, "/m/a.mp3").set(songs.isDeleted, false)
            .set(songs.dateModified, 1L << 40);
        String[] names = songs.columnNames();
        db.execSQL("INSERT INTO audio (" + String.join(",", names) + ") VALUES(" + "?,".repeat(names.length - 1) + "?)", row.values);
        // The new row waits for analysis: detect_no is at least 0 and below 1, and gain is 0.
        assertEquals("-5;", rows(db, "SELECT _id FROM audio WHERE detect_no>=0 AND detect_no<1 AND gain=0"));

        QueueTable loaded = new QueueTable();
        TableRow back = new TableRow(loaded);
        try (Cursor c = db.query("audio", names, null, null, null, null, null)) {
            c.moveToFirst();
            loaded.loadRow(back, c);
        }
        loaded.addRow(back);
        assertSame(back, loaded.findRow(loaded.id, -5));
        assertEquals(1L << 40, back.values[loaded.dateModified.index]);
        // The false flag reads back as 0, the unset title as null, and the unset year and bpm as
        // 0.
        assertEquals(0, back.getInt(loaded.isDeleted));
        assertNull(back.getString(loaded.title));
        assertEquals(0, back.getInt(loaded.year));
        assertEquals(0f, back.getFloat(loaded.bpm), 0);
    }

    @Test
    public void listsMenusAndShares() throws Exception {
        AppGlobals.applySettings(app);
        ArrayList<Integer> a = new ArrayList<>();
        ArrayList<String> b = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            a.add(i);
            b.add("s" + i);
        }
        ArrayList<Integer> before = new ArrayList<>(a);
        // A shuffle of 50 items almost never keeps their order, so a changed order is expected,
        // and both lists move together.
        AppGlobals.shuffleLists(a, b);
        assertNotEquals(before, a);
        ArrayList<Integer> shuffled = new ArrayList<>(a);
        // Sorting the reversed shuffle restores the original, so no item was lost or doubled, and
        // b still pairs "s" + i with each i.
        AppGlobals.reverseLists(a, b);
        Collections.reverse(shuffled);
        assertEquals(shuffled, a);
        Collections.sort(shuffled);
        assertEquals(before, shuffled);
        for (int i = 0; i < 50; i++) {
            assertEquals("s" + a.get(i), b.get(i));
        }

        // Entry i is the expected item count of menu type i; types 5, 8 and 19 build empty menus,
        // and labels and ids always have the same length.
        int[] sizes = {9, 15, 6, 14, 15, 0, 8, 9, 0, 9, 10, 10, 10, 10, 10, 9, 14, 3, 4, 0};
        for (int type = 0; type < sizes.length; type++) {
            AppGlobals.MenuBuilder menu = AppGlobals.MenuBuilder.buildMenu(type);
            assertEquals("type " + type, sizes[type], menu.labels.size());
            assertEquals(menu.labels.size(), menu.ids.size());
        }
        AppGlobals.MenuBuilder song = AppGlobals.MenuBuilder.buildMenu(4);
        assertEquals("Play - Add to Queue", song.labels.get(0));
        assertEquals(Integer.valueOf(R.string.removefromplaylist), song.ids.get(6));
        assertEquals(Arrays.asList("Play", "Load", "Show Options"), AppGlobals.MenuBuilder.buildMenu(17).labels);

        File one = new File(app.getFilesDir(), "one.mp3");
        File two = new File(app.getFilesDir(), "two.mp3");
        assertTrue(one.createNewFile() && two.createNewFile());
        // Track 1 is two.mp3 named b, track 2 is one.mp3 named a, and track 3 is a path with no
        // file.
        AppGlobals.database.getDatabase(true).execSQL("INSERT INTO audio (_id,_data,_display_name) VALUES(1,?,'b'),(2,?,'a'),"
            + "(3,'/m/gone.mp3','c')", new Object[] {two.getPath(), one.getPath()});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppGlobals.ShareHelper().shareByIds(activity, ids(1, 2, 3));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("audio/*", share.getType());
        // The existing files come back one before two, not in id order, and the missing file is
        // left out.
        assertEquals(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        new AppGlobals.ShareHelper().shareByIds(activity, ids(2));
        // A single file goes into EXTRA_STREAM as one Uri rather than a list, and a request with
        // no existing file starts nothing.
        assertEquals(Uri.fromFile(one), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        new AppGlobals.ShareHelper().shareByIds(activity, ids(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
    @Test
    public void artResumeAndPackages() {
        AppGlobals.applySettings(app);
        Bitmap art = AppGlobals.getDefaultDisc();
        // The default disc is 512 by 512, and a second call returns the same cached bitmap.
        assertArrayEquals(new int[] {512, 512}, new int[] {art.getWidth(), art.getHeight()});
        assertSame(art, AppGlobals.getDefaultDisc());
        assertFalse(AppGlobals.isResumeActive());
        // Resume counts as active once "rt" holds a future time and the settings are reloaded.
        AppGlobals.prefs.edit().putLong("rt", System.currentTimeMillis() + 60000).commit();
        AppGlobals.applySettings(app);
        assertTrue(AppGlobals.isResumeActive());
        assertTrue(AppGlobals.isPackageInstalled(app.getPackageName()));
        assertFalse(AppGlobals.isPackageInstalled("no.such.app"));
    }
}
