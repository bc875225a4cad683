/*
 * Exercises the deck screen as the launcher shows it. The activity is set up, FrameDriver renders
 * frames on the GL thread, and the screen is taken from the launcher's controller once two frames
 * have run. Tests reach the screen through app-side messages, through jobs posted to the
 * controller's screen layer that run between frames, or through synthetic touches on the GL view.
 * Some tests also start the DiscDjPlayer service to watch its audio engine, database rows and the
 * PCM the device plays. Screen fields are read only inside onGlThread, while engine and log state
 * is read on the test thread after the main looper has been idled.
 */
package com.lordezo.song.remixmp3.deckscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.lannedor.audio.AudioEngine;
import com.lannedor.audio.AudioEngineTest;
import com.lannedor.audio.SoundEffectsJni;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.scene.Node;
import com.lannedor.scene.Sprite;
import com.lannedor.scene.TouchEvent;
import com.lannedor.screen.Message;
import com.lordezo.song.remixmp3.AndroidLauncher;
import com.lordezo.song.remixmp3.AppGlobals;
import com.lordezo.song.remixmp3.BitmapFactoryHelper;
import com.lordezo.song.remixmp3.DiscDjPlayer;
import com.lordezo.song.remixmp3.MediaScanner;
import com.lordezo.song.remixmp3.R;
import com.lordezo.song.remixmp3.RemixGame;
import com.lordezo.song.remixmp3.host.FrameDriver;
import com.lordezo.song.remixmp3.host.ShadowPacedAudioTrack;
import com.lordezo.song.remixmp3.model.Caption;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The deck screen as the launcher shows it, its frames driven on the stand-in GL thread. */
@RunWith(RobolectricTestRunner.class)
public class DeskScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<AndroidLauncher> controller;
    AndroidLauncher launcher;
    FrameDriver frames;
    /**
     * Cast from the controller's screen after two frames, so the first screen shown must be a
     * DeskScreen.
     */
    DeskScreen desk;
    /**
     * Set only by player(); stop destroys it when it is present.
     */
    ServiceController<DiscDjPlayer> player;

    @Before
    public void start() throws Exception {
        this.controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        this.launcher = this.controller.get();
        this.frames = new FrameDriver(this.launcher, 5);
        this.frames.awaitFrames(2);
        this.desk = (DeskScreen) this.launcher.controller.getScreen();
    }

    @After
    public void stop() throws Throwable {
        this.launcher.finish();
        this.controller.pause().stop().destroy();
        this.frames.stop();
        if (this.player != null) this.player.destroy();
    }

    /** The player service as Android starts it; its engine. */
    AudioEngine player() {
        // Created but not started; tests send intents later through withIntent and startCommand.
        this.player = Robolectric.buildService(DiscDjPlayer.class).create();
        return this.player.get().engine;
    }

    /** Runs the job on the GL thread between two frames; what it throws is thrown here. */
    void onGlThread(Runnable job) throws Throwable {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array carries the failure out of the task; countDown before await's return
        // makes the write visible to the test thread.
        Throwable[] failure = new Throwable[1];
        this.launcher.controller.screenLayer.post(new ScreenLayer.Task() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) throw failure[0];
    }

    @Test
    public void theAppsMessagesChangeTheNodesTheyName() throws Throwable {
        Caption[] captions = {new Caption("Artist Title", true, 1), new Caption("Album", false, 2), new Caption("Am", false, 3)};
        Message deck = new Message(45, captions);
        // data is set after construction, so the message carries the captions and the value 0.5.
        deck.data = 0.5f;
        AndroidLauncher.messenger.send(deck);
        AndroidLauncher.messenger.dispatch(65, 1.25);
        AndroidLauncher.messenger.dispatch(71, new Object[] {120f, false});
        AndroidLauncher.messenger.dispatch(13, 0.5f);
        // The Texture is built on the GL thread, where the GL calls run.
        onGlThread(() -> AndroidLauncher.messenger.send(new Message(23, new Texture(400, 64, Pixmap.Format.RGBA8888))));
        this.frames.awaitFrames(3);
        onGlThread(() -> {
            DeskScreen d = this.desk;
            // The caption's space becomes a line break.
            assertEquals("Artist\nTitle", d.leftCaptionLabels[0].getText());
            assertEquals(d.palette.accentOrange, d.leftIndicators[0].getColor());
            assertEquals(d.palette.brightYellow, d.leftIndicators[1].getColor());
            // The marker sits half way along the track less 16 at each end: a 232-high track puts
            // it 16 + 200 * 0.5 = 116 above the track's y.
            assertEquals(d.leftLevelTrack.getY() + 16 + (d.leftLevelTrack.getHeight() - 32) * 0.5f, d.leftLevelMarker.getY(), 1e-3f);
            assertEquals(d.levelSpan * 0.5f, d.leftLevelFill.getHeight(), 1e-3f);
            // Speed 1.25 is 0.75 up the pitch track's range: the marker a quarter of the way, the bend 0.75 long.
            float top = d.leftPitchTrack.getY() + d.sliderMargin, bottom = d.leftPitchTrack.getY() + d.leftPitchTrack.getHeight() - d.sliderMargin;
            assertEquals(top + (bottom - top) * 0.25f, d.leftPitchMarker.getY(), 1e-3f);
            assertEquals(d.bendTravel * 0.75f, d.leftBend.getHeight(), 1e-3f);
            // 120 bpm at speed 1.25 shows as 150.
            assertEquals("BPM:150", d.bpmLabelA.getText());
            // Same scheme as the level marker, with 13 at each end of the hub.
            assertEquals(d.hubLeft.getY() + 13 + (d.hubLeft.getHeight() - 26) * 0.5f, d.leftGainMarker.getY(), 1e-3f);
            // The wave starts 10 past the anchor's x less its inset, and takes the 400-pixel width
            // of the texture sent as message 23.
            assertEquals(d.bpmAnchorA.getX() - d.bpmAnchorA.getInset() + 10, d.leftWave.getX(), 1e-3f);
            assertEquals(400f, d.leftWave.getWidth(), 0f);
        });
        // A second default disc shows on the reels in place of the first; unloading frees it.
        Object[] shown = new Object[2];
        onGlThread(() -> {
            // Two messages in a row, so the reel must show the second texture, not the first.
            for (int i = 0; i < 2; i++) this.desk.handleMessage(new Message(25, new Texture(8, 8, Pixmap.Format.RGBA8888)));
            shown[0] = this.desk.leftDisc;
            shown[1] = this.desk.defaultDiscTexture;
            this.desk.release();
        });
        // Sprite's texture is private and is read through reflection; a handle of 0 on the last
        // default texture shows that release disposed it.
        Field texture = Sprite.class.getDeclaredField("texture");
        texture.setAccessible(true);
        assertEquals(shown[1], texture.get(shown[0]));
        assertEquals(0, ((Texture) shown[1]).getTextureObjectHandle());
    }

    @Test
    public void panelsAndTheEqualizerTweenToTheirPlaces() throws Throwable {
        onGlThread(() -> {
            DeskScreen d = this.desk;
            // The FX button opens the left panel; message 40 presses the equalizer button.
            d.stage.dispatch(d.fx1Button, new Vector3(), new TouchEvent(3, 0, 0));
            d.handleMessage(new Message(40));
            // 100 updates of 0.04 s is 4 s of tween time, and every tween must have ended by then.
            for (int i = 0; i < 100; i++) d.tweenManager.update(0.04f);
            // The panel must end at fxPosLeft within 0.001 on each axis.
            assertTrue(d.fxPosLeft.epsilonEquals(d.leftTopPanel.getX(), d.leftTopPanel.getY(), d.leftTopPanel.getZ(), 1e-3f));
            assertTrue(d.leftTopPanel.isEnabled());
            assertEquals(225f, d.leftHinge.getRotation(), 1e-3f);
            assertEquals(d.centerPanel.getY() + d.centerPanel.getHeight(), d.equalizerPanel.getY(), 1e-3f);
            assertTrue(d.equalizerPanel.getChild(0).isVisible() && d.equalizerShown);
            assertEquals(d.anchorPoint.y, Float.parseFloat(((String) d.getValue(59, null)).split(",")[1]), 0f);

            // The close button reverses it: hidden y, hinge at 90 and the panel disabled.
            d.stage.dispatch(d.fxCloseButton, new Vector3(), new TouchEvent(3, 0, 0));
            for (int i = 0; i < 100; i++) d.tweenManager.update(0.04f);
            assertEquals(d.leftTopHiddenPos.y, d.leftTopPanel.getY(), 1e-3f);
            assertEquals(90f, d.leftHinge.getRotation(), 1e-3f);
            assertTrue(!d.leftTopPanel.isEnabled());
        });
    }

    @Test
    public void controlBoundsCoverTheControlsOnScreen() throws Throwable {
        onGlThread(() -> {
            DeskScreen d = this.desk;
            // Every named control needs a positive width and height; bounds are x, y, width and
            // height in the same screen space that camera2 projects to.
            String[] names = {"pauseplay1", "pauseplay2", "pauseplay", "fx1", "fxclose1", "keylock2", "sync2", "crossfader", "filter1",
                    "3bandeq", "nowplaying", "browse", "equalizer", "precueing", "fadetime", "shufflerepeat", "volume2", "shiftcenter"};
            for (String name : names) {
                float[] b = d.getControlBounds(name);
                assertTrue(name, b[2] > 0 && b[3] > 0);
            }
            float[] eq = d.getControlBounds("3bandeq");
            // Both knobs, projected by camera2, must lie strictly inside the 3-band EQ bounds.
            for (Node knob : new Node[] {d.effectThree, d.effectSeven}) {
                Vector3 c = d.camera2.project(new Vector3(knob.getX(), knob.getY(), knob.getZ()));
                assertTrue(c.x > eq[0] && c.x < eq[0] + eq[2] && c.y > eq[1] && c.y < eq[1] + eq[3]);
            }
        });
    }

    @Test
    public void touchesReachTheControlsAndTheirCommandsThePlayer() throws Throwable {
        // The player service is running, so the crossfader's commands reach an engine.
        AudioEngine engine = player();
        float[] knob = new float[2];
        onGlThread(() -> {
            Vector3 p = this.desk.camera2.project(new Vector3(this.desk.crossfaderKnob.getX(), this.desk.crossfaderKnob.getY(), this.desk.crossfaderKnob.getZ()));
            knob[0] = p.x;
            // Projection counts y from the bottom while touches count from the top, hence the flip
            // with the view height.
            knob[1] = this.frames.graphics.getHeight() - p.y;
        });
        View view = this.frames.graphics.getView();
        long now = SystemClock.uptimeMillis();
        // Down on the knob, a 300 px move right, then up, each 20 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, knob[0], knob[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, knob[0] + 300, knob[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, knob[0] + 300, knob[1], 0));
        this.frames.awaitFrames(3);
        // Idling lets the launcher log the commands sent to it from the GL thread.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> commands = ShadowLog.getLogsForTag(RemixGame.class.getSimpleName()).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("launcher command")).collect(Collectors.toList());
        // At least three commands are logged, and every one of them is 9.
        assertTrue(commands.toString(), commands.size() >= 3 && commands.stream().allMatch(msg -> msg.equals("launcher command 9")));
        // The knob ends 361 past the crossfader's x less its origin, its right end.
        onGlThread(() -> assertEquals(this.desk.crossfader.getX() - this.desk.crossfader.getOriginX() + 361f, this.desk.crossfaderKnob.getX(), 1e-3f));
        // All the way right: deck 1 is faded out, deck 2 full.
        assertEquals(0f, engine.deck1.gainLeft, 0f);
        assertEquals(1f, engine.deck2.gainRight, 0f);
    }

    @Test
    public void anEqualizerDragChangesTheDecksBandGain() throws Throwable {
        AudioEngine engine = player();
        float[] bar = new float[2];
        onGlThread(() -> {
            DeskScreen d = this.desk;
            // Opens the equalizer and finishes its tweens, then updates camera2 so projection uses
            // the current view.
            d.handleMessage(new Message(40));
            for (int i = 0; i < 100; i++) d.tweenManager.update(0.04f);
            d.camera2.update();
            Node band = d.leftBandTracks[9];
            // The point 10 above the bar's foot is passed through the panel's transform before
            // projecting, because the bars are positioned inside the panel.
            Vector3 p = d.camera2.project(new Vector3(band.getX() + band.getWidth() / 2, band.getY() + 10f, band.getZ()).mul(d.equalizerPanel.computeTransform()));
            bar[0] = p.x;
            bar[1] = p.y;
        });
        // Deck 1's 16 kHz bar pressed at its foot, -12 dB: its high band drops by a third of that.
        swipe(bar[0], bar[1], 0, 0);
        // gains is private to SoundEffectsJni; element 2 must drop below -3, since a third of -12
        // dB is -4.
        Field gains = SoundEffectsJni.class.getDeclaredField("gains");
        gains.setAccessible(true);
        assertTrue(((float[]) gains.get(engine.deck1.soundEffects))[2] < -3f);
    }

    /** Waits, the UI thread running meanwhile, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper each time, then asserts so a
        // timeout fails the test.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A command to the player service, as the launcher and the media keys send them. */
    void send(String action, Integer... ids) {
        // The ids go under EXTRA_1 as an integer list, which is empty when none are given.
        this.player.withIntent(new Intent(action).putIntegerArrayListExtra(AppGlobals.ServiceActions.EXTRA_1, new ArrayList<>(Arrays.asList(ids))))
                .startCommand(0, 0);
    }

    @Test
    public void aLoadedTrackShowsItsBpmTitleDiscRepeatAndBeat() throws Throwable {
        AudioEngine engine = player();
        // Waits for the media scanner's thread to end before rows are written.
        MediaScanner.scanThread.join();
        // Two analysed tracks (120 and 128 bpm); the first one's album has a disc image.
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        for (int id = 1; id <= 2; id++) {
            // The 20 gives the 20-second duration checked below.
            File file = AudioEngineTest.wav(this.tmp.newFile(), 20, i -> 0.1 * Math.sin(i / 20.0), i -> 0);
            // Track 1 gets a title and 120 bpm; track 2 gets a null title and 128 bpm.
            db.execSQL("INSERT INTO audio (_id, _data, _display_name, title, album, tempo, detect_no, beat_start) VALUES (?, ?, ?, ?, ?, ?, 1, 0)",
                    new Object[] {id, file.getPath(), "t" + id, id == 1 ? "Song One" : null, "Album " + id, id == 1 ? 120 : 128});
        }
        // Only album 1's key gets an image file, so deck 2 keeps rightDiscTexture null and shows
        // the default disc.
        try (FileOutputStream out = new FileOutputStream(BitmapFactoryHelper.discPath + AppGlobals.getDiscNameForKey("Album 1"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        send(AppGlobals.ServiceActions.LOAD_DECK1, 1);
        send(AppGlobals.ServiceActions.LOAD_DECK2, 2);
        send(AppGlobals.ServiceActions.PLAY_PAUSE_DECK1);
        send(AppGlobals.ServiceActions.REPEAT_DECK1);
        DeskScreen d = this.desk;
        // A single repeat command leaves deck 1's repeat button on frame 2.
        waitFor(() -> "BPM:120".equals(d.bpmLabelA.getText()) && "BPM:128".equals(d.bpmLabelB.getText()) && d.leftWave != null
                && d.leftDiscTexture != null && d.rightDiscTexture == null && d.defaultDiscTexture != null && d.rightDisc != null && d.repeatButtonA.getFrame() == 2);
        assertEquals(20.0, d.durationA, 0.01);
        assertEquals(0, d.repeatButtonB.getFrame());
        // Playing, the strip shows the beat the deck is at, counted in eights (120 bpm: a beat each 0.5 s).
        waitFor(() -> engine.deck1.getPositionSeconds() > 1 && d.barStripA.getFrame() == (int) (engine.deck1.getPositionSeconds() / 0.5) % 8);
        // Deck 2 synced to deck 1 plays at 120 bpm.
        this.launcher.controller.audio.send(3, 1);
        waitFor(() -> "BPM:120".equals(d.bpmLabelB.getText()));
    }

    @Test
    public void theFxSoundFollowsThePadAndTheKnob() throws Throwable {
        player();
        // Deck 1's FX on, its knob half way: the pad's first cell, 220 Hz.
        this.launcher.controller.audio.send(81, null);
        this.launcher.controller.audio.send(25, new Object[] {11, 0.5f});
        // Waits until the engine reports deck 1's effect active before listening.
        waitFor(() -> this.player.get().engine.effects.deck1Active);
        short[] low = listen();
        // The top right cell, two octaves up, at full level.
        this.launcher.controller.audio.send(81, new Object[] {1.0, 1.0});
        this.launcher.controller.audio.send(25, new Object[] {11, 1f});
        // Idles so the launcher passes both commands on before the next capture.
        shadowOf(Looper.getMainLooper()).idle();
        short[] high = listen();
        // Peaks of 0.125 and 0.25 as fractions of full scale, within 0.01.
        assertEquals(0.125, peak(low), 0.01);
        assertEquals(0.25, peak(high), 0.01);
        // Rising crossings over 0.2 s give the pitch: 44 rises / 0.2 = 220 Hz, within 15.
        assertEquals(220, rises(low) / 0.2, 15);
        assertEquals(880, rises(high) / 0.2, 15);
    }

    /** The last 0.2 s the device played (left channel) after 0.4 s. */
    static short[] listen() throws InterruptedException {
        // Discards what was played so far, so only the next 400 ms is returned.
        ShadowPacedAudioTrack.takePlayed();
        Thread.sleep(400);
        short[] pcm = ShadowPacedAudioTrack.takePlayed();
        // 2 * 8820 interleaved shorts are 8820 stereo frames, the last 0.2 s at 44100 frames a
        // second.
        return Arrays.copyOfRange(pcm, pcm.length - 2 * 8820, pcm.length);
    }

    static double peak(short[] pcm) {
        double peak = 0;
        // Even indices are the left channel; 32767 counts as 1.0.
        for (int i = 0; i < pcm.length; i += 2) peak = Math.max(peak, Math.abs(pcm[i]) / 32767.0);
        return peak;
    }

    /** How often the wave crosses zero upwards. */
    static int rises(short[] pcm) {
        int rises = 0;
        // Counts a left sample below 0 followed by one at or above 0; a tone of f Hz gives about
        // 0.2f such rises in 0.2 s.
        for (int i = 2; i < pcm.length; i += 2) if (pcm[i - 2] < 0 && pcm[i] >= 0) rises++;
        return rises;
    }

    /** A finger on the GL view at (x, y) from the screen's bottom left, moved by (dx, dy) and lifted. */
    void swipe(float x, float y, float dx, float dy) throws InterruptedException {
        View view = this.frames.graphics.getView();
        // Callers give y from the bottom, but touch events count from the top, so a positive dy
        // lowers the touch y.
        float top = this.frames.graphics.getHeight() - y;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + dx, top - dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + dx, top - dy, 0));
        // Three frames let the GL thread handle the touches, then idling lets the UI thread run
        // what it was sent.
        this.frames.awaitFrames(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the node's centre. */
    void tap(Node node) throws Throwable {
        float[] at = new float[2];
        onGlThread(() -> {
            Vector3 p = this.desk.camera2.project(new Vector3(node.getX(), node.getY(), node.getZ()));
            at[0] = p.x;
            at[1] = p.y;
        });
        swipe(at[0], at[1], 0, 0);
    }

    @Test
    public void loopAndPadTouchesLoopTheDeckAndItsSongKeepsThePads() throws Throwable {
        while (MediaScanner.scanThread != null && MediaScanner.scanThread.isAlive()) Thread.sleep(10);
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        // An 8-second wav with the same sine on both channels.
        File song = AudioEngineTest.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav"), 8, i -> 0.3 * Math.sin(i / 20.0), i -> 0.3 * Math.sin(i / 20.0));
        db.execSQL("INSERT INTO audio (_id, _data, _display_name) VALUES (1, ?, 'song')", new Object[] {song.getPath()});
        // Play order 0 of deck1 is audio 1, which PLAY_PLAYORDER_DECK1 with extra 0 plays.
        db.execSQL("INSERT INTO deck1 (play_order, audio_id) VALUES (0, 1)");
        AudioEngine.Deck deck = player().deck1;
        Intent play = new Intent(AppGlobals.ServiceActions.PLAY_PLAYORDER_DECK1).putExtra(AppGlobals.ServiceActions.EXTRA_1, 0);
        this.player.withIntent(play).startCommand(0, 0);
        while (deck.getPositionSeconds() < 1.5) Thread.sleep(10);
        // IN, and OUT a moment later: the deck loops between them.
        tap(this.desk.leftInButton);
        // OUT is tapped 300 ms after IN, so the loop spans roughly that long.
        Thread.sleep(300);
        tap(this.desk.leftOutButton);
        assertTrue(deck.isLooping() && deck.loopEndSeconds > deck.loopStartSeconds);
        // Pad 1 stores the position; the track loaded again gets it back, and the pad jumps there.
        tap(this.desk.leftPadButtons[0]);
        // cues holds four values, each ending in ";"; the first is pad 1's and must lie inside the
        // loop.
        String cues = DatabaseUtils.stringForQuery(db, "SELECT cues FROM audio WHERE _id=1", null);
        double cue = Double.parseDouble(cues.split(";")[0]);
        assertTrue(cues, cue >= deck.loopStartSeconds && cue <= deck.loopEndSeconds);
        this.player.withIntent(play).startCommand(0, 0);
        // Loading the track again ends the loop and starts it before the cue.
        assertTrue(!deck.isLooping() && deck.getPositionSeconds() < cue);
        tap(this.desk.leftPadButtons[0]);
        // The pad jumps to the cue within 0.3 s.
        assertEquals(cue, deck.getPositionSeconds(), 0.3);
        onGlThread(() -> assertEquals(cue, this.desk.leftChannels[0].start, 0));
        onGlThread(() -> assertEquals(this.desk.palette.green, this.desk.leftPadButtons[0].faders.get(1).getColor()));
        // HOT, then the pad clears it and the pads are back in mode 0.
        tap(this.desk.leftHotButton);
        onGlThread(() -> assertEquals(1, this.desk.leftMode));
        tap(this.desk.leftPadButtons[0]);
        assertEquals("-1.0;-1.0;-1.0;-1.0;", DatabaseUtils.stringForQuery(db, "SELECT cues FROM audio WHERE _id=1", null));
        onGlThread(() -> assertEquals(0, this.desk.leftMode));
    }

    @Test
    public void aTapAtAControlsBoundsReachesThePlayer() throws Throwable {
        float[] b = new float[4];
        // Bounds share swipe's bottom-left origin, so their centre can be tapped directly.
        onGlThread(() -> System.arraycopy(this.desk.getControlBounds("pauseplay2"), 0, b, 0, 4));
        swipe(b[0] + b[2] / 2, b[1] + b[3] / 2, 0, 0);
        List<String> actions = new ArrayList<>();
        // Drains every started service intent; the deck 2 play/pause action must be among them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) actions.add(i.getAction());
        assertTrue(actions.toString(), actions.contains(AppGlobals.ServiceActions.PLAY_PAUSE_DECK2));
    }

    @Test
    public void theCameraButtonsSetHowDragsOnTheDeskMoveTheCamera() throws Throwable {
        float[] desk = new float[2];
        onGlThread(() -> {
            // A fixed desk point, projected so both drags start on it.
            Vector3 p = this.desk.camera2.project(new Vector3(-700f, -200f, -2f));
            desk[0] = p.x;
            desk[1] = p.y;
        });
        // With drag mode on, a 100 px drag right sets "dm" and moves anchorPoint.x below -10.
        this.launcher.findViewById(R.id.dragModeButton).performClick();
        this.frames.awaitFrames(2);
        swipe(desk[0], desk[1], 100, 0);
        assertTrue(AppGlobals.prefs.getBoolean("dm", false));
        onGlThread(() -> assertTrue(this.desk.anchorPoint.x < -10f));
        // With the lock on, the same drag leaves value 59 equal to the string stored under "djp".
        this.launcher.findViewById(R.id.lockButton).performClick();
        this.frames.awaitFrames(2);
        swipe(desk[0], desk[1], 100, 0);
        onGlThread(() -> assertEquals(this.desk.getValue(59, null), AppGlobals.prefs.getString("djp", "")));
    }
}
