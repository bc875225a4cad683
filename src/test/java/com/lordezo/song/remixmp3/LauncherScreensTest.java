/*
 * Drives AndroidLauncher's screens under Robolectric and checks what each action starts, stores or
 * shows. start() builds a fresh launcher and then seeds the shared AppGlobals database with two
 * songs, a deck 2 queue and two folders. The tests press buttons, pick dialog items and tap list
 * rows, then read the recorded activities and services, the preferences, listLabels or database
 * rows. The idle, up, dialog and clickRow helpers supply the main-looper flushing and touch or
 * dialog access that those steps need. Some tests set static AppGlobals click actions or start a
 * DiscDjPlayer before acting, because the outcome depends on them.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

/** The launcher's own screens, each job through the launcher as it is started. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {
    AndroidLauncher launcher;
    ShadowApplication app;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its views exist and have
        // been measured by the time a test reads widths and margins.
        this.launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        this.app = shadowOf(RuntimeEnvironment.getApplication());
        // Startup may start services of its own; clearing them means getNextStartedService in a
        // test returns only what the test's own action started.
        this.app.clearStartedServices();
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        // Song 7's file path is stored, but the file is only created by the tests that need it on
        // disk.
        db.execSQL("INSERT INTO audio (_id, _data, title, album_id, folder_id) VALUES (7, ?, 'Song A', 3, 5)",
            new Object[] {new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3").getPath()});
        // Song 8 has no _data path, so it can be listed and queued but has no file behind it.
        db.execSQL("INSERT INTO audio (_id, title, album_id, folder_id) VALUES (8, 'Song B', 4, 6)");
        // Deck 2's second entry is a song a refresh removed from the library.
        db.execSQL("INSERT INTO deck2 (play_order, audio_id) VALUES (0, 8), (1, 99), (2, 7)");
        // Folder ids match the songs' folder_id values: folder "music" holds Song A and folder
        // "other" holds only Song B.
        db.execSQL("INSERT INTO folders (folder_id, folder) VALUES (5, 'music'), (6, 'other')");
    }

    /**
     * Runs everything queued on the main looper, so work the launcher posts (list reloads, dialog
     * handlers) is finished before a test asserts on it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The views tested with this react to the release alone, so a single ACTION_UP at 0,0 with no
     * ACTION_DOWN is enough for the assertions that follow.
     */
    static void up(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Each menu or confirmation opens a new dialog, so the latest one is always the dialog the
     * previous step just opened.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, so the
     * looper is flushed before the lookup and again afterwards for the click's posted work.
     */
    void clickRow(int position) {
        idle();
        this.launcher.listView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void panelsOpenCloseAndChangeSide() {
        up(this.launcher.arrowButton);
        assertEquals(View.VISIBLE, this.launcher.arrowPanel.getVisibility());
        up(this.launcher.arrowButton);
        assertEquals(View.GONE, this.launcher.arrowPanel.getVisibility());
        RelativeLayout.LayoutParams panel = (RelativeLayout.LayoutParams) this.launcher.slidePanel.getLayoutParams();
        // Closed, the panel is pushed left by its content's width, which leaves only the toggle on
        // screen.
        assertEquals(-this.launcher.slidePanelContent.getWidth(), panel.leftMargin);
        this.launcher.panelToggle.performClick();
        assertEquals(this.launcher.panelToggle.getWidth(), panel.leftMargin);
        up(this.launcher.sideToggle);
        assertTrue(AppGlobals.prefs.getBoolean("drl", false));
        int screen = this.launcher.getResources().getDisplayMetrics().widthPixels;
        // On the other side, the open panel ends at the screen's right edge, less the toggle's
        // width: a 320-pixel screen, a 40-pixel toggle and a 200-pixel panel would give a margin
        // of 80.
        assertEquals(screen - this.launcher.panelToggle.getWidth() - this.launcher.slidePanel.getWidth(), panel.leftMargin);
    }

    @Test
    public void menuOpensSettingsAndConfirmedExitStopsThePlayer() {
        // Menu items by position: 0 opens settings, 1 asks to refresh and 2 asks to exit. The main
        // menu is opened again before each item because picking an item closes it.
        this.launcher.menuButton.performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(SettingsActivity.class.getName(), this.app.getNextStartedActivity().getComponent().getClassName());
        this.launcher.menuButton.performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Refresh?", shadowOf(dialog()).getTitle());
        this.launcher.menuButton.performClick();
        shadowOf(dialog()).clickOnItem(2);
        // Only confirming the exit dialog sends STOP_APP and finishes the activity; the idle lets
        // the posted stop run first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AppGlobals.ServiceActions.STOP_APP, this.app.getNextStartedService().getAction());
        assertTrue(this.launcher.isFinishing());
    }

    @Test
    public void backRunsTheDelayedActionFirstThenAsksToExit() {
        // A one-element array serves as a mutable counter, since the anonymous class can only
        // capture effectively final locals.
        final int[] runs = {0};
        this.launcher.delayedActions.add(new DelayedAction() {
            @Override
            public boolean execute() {
                runs[0]++;
                return true;
            }
        });
        // Returning true makes the first back press spend itself on the delayed action, so no exit
        // dialog appears yet.
        this.launcher.onBackPressed();
        assertEquals(1, runs[0]);
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        this.launcher.onBackPressed();
        assertEquals("Exit?", shadowOf(dialog()).getTitle());
    }

    @Test
    public void playlistPickerCreatesANewPlaylistThenAppendsToIt() {
        this.launcher.showPlaylistMenu(new ArrayList<Integer>(Arrays.asList(7)));
        // Item 0 asks for a new playlist name; confirming it creates "Mix" holding song 7.
        shadowOf(dialog()).clickOnItem(0);
        this.launcher.playlistNameEdit.setText("Mix");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        this.launcher.showPlaylistMenu(new ArrayList<Integer>(Arrays.asList(8)));
        // Item 1 in the next menu is the playlist just created, so song 8 is appended after song 7
        // and ends up last by play_order.
        shadowOf(dialog()).clickOnItem(1);
        Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT m.audio_id FROM playlists p JOIN playlists_map m"
            + " ON m.playlist_id = p.playlist_id WHERE p.playlist = 'Mix' ORDER BY m.play_order", null);
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals(8, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void nowPlayingListsTheDeckQueuesAndPlaysATappedEntry() {
        this.launcher.findViewById(R.id.nowPlayingTab).performClick();
        // The deck entry for song 99 has no audio row, so it is left out; the rows are the two
        // deck headers, then Song B and Song A.
        assertEquals(Arrays.asList("Deck 1", "Deck 2", "Song B", "Song A"), this.launcher.listLabels);
        clickRow(3);
        Intent play = this.app.getNextStartedService();
        assertEquals(AppGlobals.ServiceActions.PLAY_PLAYORDER_DECK2, play.getAction());
        // Song A's stored play_order is 2, but the index sent is 1, because the missing song 99 is
        // not counted.
        assertEquals(1, play.getIntExtra(AppGlobals.ServiceActions.EXTRA_1, -1));
    }

    @Test
    public void browserListsFoldersThenTheirSongsAndPlaysATappedSong() {
        // With click action 3, a tap on a song plays it at once instead of opening a menu.
        AppGlobals.browserClickAction = 3;
        this.launcher.findViewById(R.id.foldersTab).performClick();
        assertEquals(Arrays.asList("music", "other"), this.launcher.listLabels);
        // Row 1 is folder "other", whose only song is Song B.
        clickRow(1);
        assertEquals(Arrays.asList("Song B"), this.launcher.listLabels);
        clickRow(0);
        Intent play = this.app.getNextStartedService();
        assertEquals(AppGlobals.ServiceActions.PLAY, play.getAction());
        assertEquals(Arrays.asList(8), play.getIntegerArrayListExtra(AppGlobals.ServiceActions.EXTRA_1));
    }

    @Test
    public void songMenuItemsRunTheirJobs() throws Exception {
        // Share and details work on the real file, so a.mp3 must exist for them.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3").createNewFile();
        ArrayList<Integer> songs = new ArrayList<Integer>(Arrays.asList(7));
        // The menu is built with the same type, 3, that showSongMenu is given, so an id's index in
        // menu.ids is the dialog item's position.
        AppGlobals.MenuBuilder menu = AppGlobals.MenuBuilder.buildMenu(3);
        this.launcher.showSongMenu(3, songs, -1, -1);
        shadowOf(dialog()).clickOnItem(menu.ids.indexOf(R.string.addtoqueue));
        assertEquals(AppGlobals.ServiceActions.ADD_TO_QUEUE, this.app.getNextStartedService().getAction());
        this.launcher.showSongMenu(3, songs, -1, -1);
        shadowOf(dialog()).clickOnItem(menu.ids.indexOf(R.string.share));
        assertEquals(Intent.ACTION_SEND, this.app.getNextStartedActivity().getAction());
        this.launcher.showSongMenu(3, songs, -1, -1);
        // The item with id -33030002 narrows the list to the chosen song and opens the slide
        // panel.
        shadowOf(dialog()).clickOnItem(menu.ids.indexOf(-33030002));
        assertEquals(Arrays.asList("Song A"), this.launcher.listLabels);
        assertTrue(this.launcher.panelOpen);
        this.launcher.showSongMenu(3, songs, -1, -1);
        shadowOf(dialog()).clickOnItem(menu.ids.indexOf(R.string.viewdetails));
        // The details dialog fills the rename box with the file's name without its extension, so
        // a.mp3 gives "a".
        assertEquals("a", this.launcher.renameEdit.getText().toString());
    }

    @Test
    public void removeFromQueueTakesTheTappedEntryOutOfItsDecksQueue() {
        // Robolectric only records started services, so the player is created here and the
        // recorded intent is handed to it by hand through startCommand.
        ServiceController<DiscDjPlayer> player = Robolectric.buildService(DiscDjPlayer.class).create();
        // With click action 2, a tap on a now-playing row opens the queue entry's menu, which is
        // built as type 1.
        AppGlobals.nowPlayingClickAction = 2;
        this.launcher.findViewById(R.id.nowPlayingTab).performClick();
        clickRow(3);
        shadowOf(dialog()).clickOnItem(AppGlobals.MenuBuilder.buildMenu(1).ids.indexOf(R.string.removefromqueue));
        player.withIntent(this.app.getNextStartedService()).startCommand(0, 0);
        idle();
        // Song A, the tapped row 3, is gone from the list once the player has handled the removal.
        assertEquals(Arrays.asList("Deck 1", "Deck 2", "Song B"), this.launcher.listLabels);
        player.destroy();
    }

    @Test
    public void useAsRingtoneSetsTheSongOrOpensThePermissionScreen() {
        ArrayList<Integer> songs = new ArrayList<Integer>(Arrays.asList(7));
        int item = AppGlobals.MenuBuilder.buildMenu(3).ids.indexOf(R.string.useasringtone);
        ShadowAppOpsManager appOps = shadowOf(this.launcher.getSystemService(AppOpsManager.class));
        // With WRITE_SETTINGS refused, choosing the ringtone item opens the system screen that
        // grants it instead of writing anything.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.launcher.getPackageName(), AppOpsManager.MODE_ERRORED);
        this.launcher.showSongMenu(3, songs, -1, -1);
        shadowOf(dialog()).clickOnItem(item);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, this.app.getNextStartedActivity().getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.launcher.getPackageName(), AppOpsManager.MODE_ALLOWED);
        this.launcher.showSongMenu(3, songs, -1, -1);
        shadowOf(dialog()).clickOnItem(item);
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3");
        // Once allowed, the ringtone setting holds the file's Uri and a toast names the song's
        // title.
        assertEquals(Uri.fromFile(song).toString(), Settings.System.getString(this.launcher.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Song A is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchLooksUpTheSongsArtistAndTitle() {
        AppGlobals.database.getDatabase(true).execSQL("UPDATE audio SET artist = 'Mixmaster' WHERE _id = 7");
        this.launcher.showSongMenu(3, new ArrayList<Integer>(Arrays.asList(7)), -1, -1);
        shadowOf(dialog()).clickOnItem(AppGlobals.MenuBuilder.buildMenu(3).ids.indexOf(R.string.search));
        Intent search = this.app.getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query joins the artist and the title with a space, in that order.
        assertEquals("Mixmaster Song A", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void recordButtonRecordsTheMixThenShowsTheNewFilesActions() throws Exception {
        ServiceController<DiscDjPlayer> player = Robolectric.buildService(DiscDjPlayer.class).create();
        // The "rf" preference is set before recording, so the recording follows that setting.
        AppGlobals.prefs.edit().putInt("rf", 1).commit();
        this.launcher.recordButton.performClick();
        assertTrue(this.launcher.recordButton.isActivated());
        // The short sleep lets the recording run long enough to write more than 44 bytes.
        Thread.sleep(300);
        this.launcher.recordButton.performClick();
        assertFalse(this.launcher.recordButton.isActivated());
        String path = DiscDjPlayer.instance.engine.recordPath;
        assertTrue(new File(path).length() > 44);
        // Stopping shows a menu for the new file with as many items as a type 3 song menu.
        assertEquals(AppGlobals.MenuBuilder.buildMenu(3).labels.size(), shadowOf(dialog()).getItems().length);
        // The recording is added to the library under the id that hashString gives for its path.
        assertEquals(1, DatabaseUtils.queryNumEntries(AppGlobals.database.getDatabase(false), "audio", "_id = ?",
            new String[] {String.valueOf(AppGlobals.hashString(path))}));
        player.destroy();
    }

    @Test
    public void fullscreenSettingHidesTheSystemBars() {
        // The "if" preference is written before a second launcher is built, because only a
        // launcher set up after the change applies it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppGlobals.prefsName, 0).edit().putBoolean("if", true).commit();
        AndroidLauncher fullscreen = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        int flags = fullscreen.getWindow().getDecorView().getSystemUiVisibility();
        // Only the hide-navigation bit is tested; the mask ignores any other flags that are set.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
