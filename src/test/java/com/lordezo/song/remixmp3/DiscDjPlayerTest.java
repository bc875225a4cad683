/*
 * Drives the player service the way the launcher, the media button receiver and the exit dialog
 * do, through start commands and local broadcasts. Before each test a fresh database gets three
 * tracks: an 8 s click track at 120 bpm, a 3 s chord and an empty file, with tracks 1 and 2 queued
 * on deck 1. The service is created but not started. Decoding and analysis run on other threads,
 * so send idles the main looper after each command and waitFor polls while idling it.
 */
package com.lordezo.song.remixmp3;

import static com.lordezo.song.remixmp3.AppGlobals.ServiceActions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.lordezo.song.remixmp3.model.Caption;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The player service as the launcher, the media keys and the exit dialog reach it. */
@RunWith(RobolectricTestRunner.class)
public class DiscDjPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    ServiceController<DiscDjPlayer> service;
    DiscDjPlayer player;
    SQLiteDatabase db;

    @Before
    public void start() throws Exception {
        AppGlobals.applySettings(app);
        AppGlobals.prefs.edit().putInt("w", 320).commit();
        MediaScanner.scanThread = null;
        this.db = AppGlobals.database.getDatabase(true);
        // Tracks 1 and 2 queue on deck 1; track 1 is a 120 bpm click track.
        File[] files = {AnalysisServiceTest.wav(tmp.newFile(), 8, AnalysisServiceTest.clicks(120, 0.25)),
            AnalysisServiceTest.wav(tmp.newFile(), 3, AnalysisServiceTest.chord(261.63)), tmp.newFile()};
        for (int id = 1; id <= 3; id++) {
            this.db.execSQL("INSERT INTO audio (_id, _data, _display_name) VALUES (?, ?, ?)", new Object[] {id, files[id - 1].getPath(), "t" + id});
        }
        this.db.execSQL("INSERT INTO deck1 (play_order, audio_id) VALUES (0, 1), (1, 2)");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // The receiver keeps actions in arrival order, so the tests can check the order of the
        // title and play state broadcasts.
        for (String action : new String[] {SERVICE_CREATED, UPDATE_TITLE_ART_1, UPDATE_PAUSE_PLAY, REFRESH_NOW_PLAYING}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
        this.service = Robolectric.buildService(DiscDjPlayer.class).create();
        this.player = this.service.get();
    }

    @After
    public void stop() {
        this.service.destroy();
    }

    void send(String action, Object extra) {
        Intent intent = new Intent(action);
        // An Integer goes in as an int extra and an ArrayList as an int list, both under EXTRA_1;
        // null sends no extra.
        if (extra instanceof Integer) intent.putExtra(EXTRA_1, (Integer) extra);
        if (extra instanceof ArrayList) intent.putIntegerArrayListExtra(EXTRA_1, (ArrayList<Integer>) extra);
        this.service.withIntent(intent).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 s, every 10 ms, idling the main looper each time so posted results
        // land. It fails if the condition still doesn't hold.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    String queue() {
        return AppGlobalsTest.rows(this.db, "SELECT audio_id FROM deck1 ORDER BY play_order");
    }

    @Test
    public void commandsPlaySwitchAndStopTheDecks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(this.player, AppGlobals.player);
        assertSame(this.player, DiscDjPlayer.instance);
        // remove also drops the created broadcast, so the next check sees only what the commands
        // send.
        assertTrue(this.broadcasts.remove(SERVICE_CREATED));

        send(PLAY_PLAYORDER_DECK1, 1);
        // Play order 1 is the second deck1 row, which is track 2.
        assertEquals(2, this.player.leftDeck.trackId);
        assertTrue(this.player.isPlaying());
        assertEquals(Arrays.asList(UPDATE_TITLE_ART_1, UPDATE_PAUSE_PLAY), this.broadcasts);
        assertEquals(30 / 55f, (Float) this.player.controller.deckState.deck1Data, 1e-6);

        // The media button receiver sends its commands with the "DONT_STOP" prefix, and this one
        // pauses playback.
        send("DONT_STOP" + PLAY_PAUSE, null);
        assertFalse(this.player.isPlaying());
        send(PLAY_PAUSE_CUR, null);
        assertTrue(this.player.leftDeck.isPlaying());

        // Past the end of the queue the deck stays; repeating, it wraps to the first track.
        send(NEXT, null);
        assertEquals(2, this.player.leftDeck.trackId);
        send(REPEAT_DECK1, null);
        send(NEXT_DECK1, null);
        assertEquals(1, this.player.leftDeck.trackId);
        assertTrue(this.player.isPlaying());

        send(PLAY_NEXT, new ArrayList<>(Arrays.asList(3)));
        send(ADD_TO_QUEUE, new ArrayList<>(Arrays.asList(2)));
        // PLAY_NEXT puts 3 right after the current position 0, and ADD_TO_QUEUE puts 2 at the end.
        assertEquals("1;3;2;2;", queue());
        send(LOAD_DECK1, new ArrayList<>(Arrays.asList(1)));
        // LOAD_DECK1 adds another entry for track 1 and leaves the player stopped.
        assertEquals("1;1;3;2;2;", queue());
        assertFalse(this.player.isPlaying());
        // ADD_AND_PLAY appends 2 as the sixth entry, at position 5, and plays it.
        send(ADD_AND_PLAY, new ArrayList<>(Arrays.asList(2)));
        assertEquals(2, this.player.leftDeck.trackId);
        assertTrue(this.player.isPlaying());
        // Previous steps back to position 4, which also holds track 2.
        send(PREVIOUS_DECK1, null);
        assertEquals(2, this.player.leftDeck.trackId);
        // An entry before the current one leaves the queue: the current track keeps its place in it.
        send(REMOVE_FROM_QUEUE_DECK1, 0);
        assertEquals("1;3;2;2;2;", queue());
        // Position 4 becomes 3 because the removed entry came before it.
        assertEquals(3, this.player.positions[0]);
        send(SHUFFLE_DECK1, null);
        // After the shuffle, the current track still sits at the current position.
        assertEquals(2, (int) this.player.queues[0].get(this.player.positions[0]));

        send(RATING, 4);
        // The rating is written to the current track, 2.
        assertEquals("4;", AppGlobalsTest.rows(this.db, "SELECT rating FROM audio WHERE _id=2"));

        // A file that does not decode leaves the deck unloaded; the right deck has an empty queue.
        send(PLAY_PLAYORDER_DECK1, 0);
        // Track 3 is the empty file.
        send(LOAD, new ArrayList<>(Arrays.asList(3)));
        assertFalse(this.player.leftDeck.isLoaded());
        send(PLAY_PAUSE_DECK2, null);
        assertFalse(this.player.isPlaying());

        send(STOP_APP, null);
        assertTrue(shadowOf(this.player).isStoppedBySelf());
    }

    @Test
    public void newDeckTrackGetsItsBeatGridAndTheDeckMovesOnAtItsEnd() throws Exception {
        send(PLAY_PLAYORDER_DECK1, 0);
        // The grid comes from the click track: about 120 bpm and a first beat near 0.25 s, the
        // values clicks(120, 0.25) was built with.
        waitFor(() -> this.player.leftDeck.gridReady && !this.player.leftDeck.loading);
        assertEquals(120, this.player.leftDeck.bpm, 1);
        assertEquals(0.25, this.player.leftDeck.beatOffset, 0.02);
        Caption[] shown = (Caption[]) this.player.controller.deckState.getDeckInfo(0);
        assertEquals(String.format("%.1f BPM", this.player.leftDeck.bpm), shown[0].text);
        assertEquals("REPEAT OFF", shown[2].text);
        // Seeking to 7.5 s of the 8 s track lets it reach its end, where the deck moves on to the
        // next queued track and keeps playing.
        this.player.leftDeck.seekSeconds(7.5);
        waitFor(() -> this.player.leftDeck.trackId == 2);
        assertTrue(this.player.isPlaying());
    }

    @Test
    public void aTrackLoadedWhileTheScanAnalysesItGetsItsGridFromTheScan() throws Exception {
        // Waits for any earlier analysis to end, starts a new one, and waits until row 1's
        // detect_no has left 0, so track 1 is loaded while the scan works on it.
        waitFor(() -> AnalysisService.currentTask == null);
        this.player.analysis.start();
        waitFor(() -> !AppGlobalsTest.rows(this.db, "SELECT detect_no FROM audio WHERE _id=1").equals("0;"));
        send(LOAD_DECK1, new ArrayList<>(Arrays.asList(1)));
        waitFor(() -> AnalysisService.currentTask == null);
        // The deck takes its tempo from the scan and is no longer loading once the analysis task
        // is gone.
        assertEquals(120, this.player.leftDeck.bpm, 1);
        assertFalse(this.player.leftDeck.loading);
    }

    @Test
    public void outEndsARunningLoopAndAnEmptyLoopPadWithNoLoopSetStoresNothing() throws Exception {
        send(PLAY_PLAYORDER_DECK1, 0);
        // An empty cue on pad 0 with no loop set loads nothing, and the stored cues stay at four
        // -1.0 entries (rows adds the final semicolon).
        this.player.cue(0, new Object[] {0, 2});
        assertFalse(this.player.pads[0][0].isLoaded());
        assertEquals("-1.0;-1.0;-1.0;-1.0;;", AppGlobalsTest.rows(this.db, "SELECT cues FROM audio WHERE _id=1"));
        // After cue(0, true), the test waits until playback is 0.3 s past loopStartSeconds. The
        // first cue(0, false) then leaves the deck looping, and the second stops the loop.
        this.player.cue(0, true);
        waitFor(() -> this.player.leftDeck.getPositionSeconds() > this.player.leftDeck.loopStartSeconds + 0.3);
        this.player.cue(0, false);
        assertTrue(this.player.leftDeck.isLooping());
        this.player.cue(0, false);
        assertFalse(this.player.leftDeck.isLooping());
    }

    @Test
    public void mediaKeysAndUnpluggingReachTheService() throws Exception {
        // The receiver has to work with appContext cleared.
        AppGlobals.appContext = null;
        // The key codes are Android's PLAY 126, PAUSE 127, STOP 86, PLAY_PAUSE 85, NEXT 87,
        // PREVIOUS 88 and HEADSETHOOK 79. actions[i] is the command expected for keys[i] while
        // nothing plays, and null means no service start, which is what pause and stop send then.
        int[][] keys = {{126, 1}, {127, 0}, {86, 0}, {85, 1}, {87, 1}, {88, 1}, {79, 0}};
        String[] actions = {PLAY_PAUSE_CUR, null, null, PLAY_PAUSE_CUR, NEXT, PREVIOUS, PLAY_PAUSE_CUR};
        for (int i = 0; i < keys.length; i++) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keys[i][0]));
            new MyMediaButtonReceiver().onReceive(this.app, intent);
            Intent sent = shadowOf(this.app).getNextStartedService();
            assertEquals(actions[i] == null ? null : "DONT_STOP" + actions[i], sent == null ? null : sent.getAction());
        }
        new MyMediaButtonReceiver().onReceive(this.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 87)));
        // A key down event sends nothing; only key up does.
        assertNull(shadowOf(this.app).getNextStartedService());

        send(PLAY_PLAYORDER_DECK1, 0);
        for (int key : new int[] {126, 127, 86}) {
            new MyMediaButtonReceiver().onReceive(this.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        // Playing, 126 sends nothing and 127 and 86 pause; unplugging reaches the receiver the service registered.
        this.player.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) sent.add(intent.getAction());
        assertEquals(Collections.nCopies(3, "DONT_STOP" + PLAY_PAUSE), sent);
    }

    @Test
    public void aFinishedScanStartsTheAnalysisAndExitStopsThePlayer() {
        Intent scanned = new Intent(MEDIADB_UPDATED).putExtra(EXTRA_1, false);
        // A finished scan with EXTRA_1 false starts the analysis, and MEDIA_ANALYSER_STOP stops
        // it.
        LocalBroadcastManager.getInstance(this.app).sendBroadcast(scanned);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.player.analysis.isActive());
        send(MEDIA_ANALYSER_STOP, null);
        assertFalse(this.player.analysis.isActive());

        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        // Creating the launcher starts the service with ONLY_START, and confirming exit sends
        // STOP_APP and finishes the launcher.
        assertEquals(ONLY_START, shadowOf(this.app).getNextStartedService().getAction());
        new ExitAction(launcher).onConfirm();
        assertEquals(STOP_APP, shadowOf(this.app).getNextStartedService().getAction());
        assertTrue(launcher.isFinishing());
    }
}
