/*
 * Drives the launcher's hosted game under Robolectric. Each test builds the activity and starts a
 * FrameDriver that renders frames on a separate GL thread. Work reaches that thread by posting
 * tasks to the launcher's screen layer and waiting on a latch. TestScreen records what reaches it:
 * renders, lifecycle calls, and messages together with the thread they arrived on. It keeps these
 * in volatile or synchronized fields, because the GL thread writes them while the test thread
 * reads them. Tests follow a fixed order: set a screen on the GL thread, wait for frames, then
 * check; messages bound for the launcher appear in the log only after the main looper is idled.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.BaseScreen;
import com.lannedor.screen.Message;
import com.lannedor.screen.ScreenTransition;
import com.lannedor.screen.TransitionGame;
import com.lannedor.tween.Timeline;
import com.lannedor.tween.Tween;
import com.lordezo.song.remixmp3.host.FrameDriver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The game hosted in the launcher, its frames driven on the stand-in GL thread. */
@RunWith(RobolectricTestRunner.class)
public class RemixGameTest {
    /**
     * Every thread name a test records is compared with this, so frames and posted tasks must run
     * on a thread carrying exactly this name.
     */
    static final String GL_THREAD = "GLThread (stand-in)";

    ActivityController<AndroidLauncher> controller;
    AndroidLauncher launcher;
    /**
     * The launcher's screenHost, on which every screen in these tests is set.
     */
    RemixGame game;
    /**
     * Created only after setup has built the activity it renders for, and stopped last in stop.
     */
    FrameDriver frames;

    /**
     * Counts renders and records lifecycle flags and incoming messages, so the test thread can see
     * what the game did with the screen.
     */
    static class TestScreen extends BaseScreen {
        /**
         * Each entry is the message text plus the name of the delivering thread; it is
         * synchronized because the GL thread appends while the test thread reads.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final boolean ready;
        /**
         * Volatile so the test thread sees the values the GL thread writes.
         */
        volatile int renders;
        volatile boolean prepared, entered, hidden;
        /**
         * Payload of the last Message handled; the caption test reads it back as a Texture.
         */
        volatile Object data;

        TestScreen(TransitionGame game, boolean ready) {
            super(game);
            this.ready = ready;
        }

        @Override
        public boolean isReady() {
            return this.ready;
        }

        @Override
        public void render(float delta) {
            this.renders++;
            // Keeps BaseScreen's after-render step running on every counted frame.
            afterRender(delta);
        }

        @Override
        public boolean handleMessage(int what, Object arg) {
            // Returns what add returns, true for a list, so every message counts as handled.
            return this.seen.add(what + "=" + arg + " on " + Thread.currentThread().getName());
        }

        @Override
        public boolean handleMessage(Message msg) {
            this.data = msg.data;
            return this.seen.add(msg.type + " on " + Thread.currentThread().getName());
        }

        @Override
        public void prepare() {
            this.prepared = true;
        }

        @Override
        public void onEnter() {
            this.entered = true;
        }

        @Override
        public void hide() {
            this.hidden = true;
            // The flag is set first, and then the base class still does its own hide work.
            super.hide();
        }

        @Override
        public void load() {
        }

        @Override
        public InputProcessor[] getInputProcessors() {
            return null;
        }

        @Override
        public void release() {
        }
    }

    /**
     * Wraps a lambda in the ScreenLayer.Task type that the screen layers accept for posting.
     */
    static ScreenLayer.Task task(Runnable job) {
        return new ScreenLayer.Task() {
            @Override
            public void run() {
                job.run();
            }
        };
    }

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so screenHost and screenLayer
        // exist before they are read below.
        this.controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        this.launcher = this.controller.get();
        this.game = this.launcher.screenHost;
        this.frames = new FrameDriver(this.launcher, 5);
    }

    @After
    public void stop() throws Throwable {
        // Teardown runs in order: finish, then pause, stop and destroy through the controller,
        // then stop the frames.
        this.launcher.finish();
        this.controller.pause().stop().destroy();
        this.frames.stop();
    }

    /** Runs the job on the GL thread, through the launcher's task queue, and waits for it. */
    void onGlThread(Runnable job) throws InterruptedException {
        // The latch lets the test thread block until the posted task has actually run.
        CountDownLatch done = new CountDownLatch(1);
        // Posting to the launcher's screen layer is how the job gets to the thread that runs
        // frames.
        this.launcher.screenLayer.post(task(() -> {
            job.run();
            done.countDown();
        }));
        // Fails the test if the job has not run within 10 seconds, for example when no frames are
        // being driven.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    void awaitFrames(int count) throws InterruptedException {
        this.frames.awaitFrames(count);
    }

    @Test
    public void screensSwitchAtOnceOrThroughATransition() throws Exception {
        TestScreen first = new TestScreen(this.game, true);
        // The only screen that reports not ready; the test switches to it and then away from it.
        TestScreen loading = new TestScreen(this.game, false);
        TestScreen last = new TestScreen(this.game, true);
        List<Float> alphas = Collections.synchronizedList(new ArrayList<Float>());
        // A one-second transition that logs every alpha it is asked to draw, so the fade's
        // direction can be checked.
        ScreenTransition fade = new ScreenTransition(1f) {
            @Override
            public void render(Batch batch, Texture from, Texture to, float alpha) {
                alphas.add(alpha);
                super.render(batch, from, to, alpha);
            }
        };
        // An immediate switch: after one frame the new screen has been prepared, entered and
        // rendered.
        onGlThread(() -> this.game.setScreen(first));
        awaitFrames(1);
        assertTrue(first.prepared && first.entered && first.renders > 0);
        onGlThread(() -> this.game.setScreen(loading));
        awaitFrames(3);
        assertTrue(loading.prepared && loading.entered && first.hidden);
        assertSame(loading, this.game.getScreen());

        // With a transition, getScreen reports the new screen at once and it renders, but the old
        // one is not hidden and the new one not entered until the fade ends.
        onGlThread(() -> this.game.setScreen(last, fade));
        awaitFrames(2);
        assertSame(last, this.game.getScreen());
        assertFalse(loading.hidden || last.entered);
        assertTrue(last.renders > 0 && !alphas.isEmpty());
        // Waits up to 500 frames for the fade to finish, which is when the old screen gets hidden.
        for (int i = 0; i < 500 && !loading.hidden; i++) awaitFrames(1);
        assertTrue(loading.hidden && last.entered);
        List<Float> sorted = new ArrayList<>(alphas);
        Collections.sort(sorted);
        // Equality with a sorted copy proves the alphas never decreased from one frame to the
        // next.
        assertEquals(sorted, alphas);
        // The transition was never drawn with alpha 1, not even on its final frame.
        assertTrue(alphas.get(alphas.size() - 1) < 1f);
    }

    @Test
    public void tasksFromTheUiThreadRunOnTheGlThreadAndTweensAdvanceEachFrame() throws Exception {
        TestScreen screen = new TestScreen(this.game, true);
        // Gives the screen its own ScreenLayer so tasks can be posted to it as well as to the
        // launcher's.
        screen.screenLayer = new ScreenLayer();
        // A timeline with a single value, values[0], which the tween created below moves to 1.
        Timeline timeline = new Timeline(1);
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // Posted once to each layer, so exactly two thread names are expected.
        ScreenLayer.Task record = task(() -> ran.add(Thread.currentThread().getName()));
        onGlThread(() -> {
            this.game.setScreen(screen);
            Tween.create(timeline, -1, 1f).to(1f).setManager(screen.tweenManager);
            // Posted and removed in the same GL-thread task, before any frame runs it, so it must
            // never run; that is why "removed" is absent from the expected list.
            ScreenLayer.Task removed = task(() -> ran.add("removed"));
            screen.screenLayer.post(removed);
            screen.screenLayer.remove(removed);
            screen.screenLayer.post(record);
        });
        // Posted from the test thread, yet the thread name it records must still be GL_THREAD.
        this.launcher.screenLayer.post(record);
        awaitFrames(3);
        assertEquals(Arrays.asList(GL_THREAD, GL_THREAD), ran);
        // After three frames the tween is part way: past its start but not yet at 1.
        assertTrue(timeline.values[0] > 0f && timeline.values[0] < 1f);
        // Up to 500 more frames for the tween to land exactly on 1.
        for (int i = 0; i < 500 && timeline.values[0] < 1f; i++) awaitFrames(1);
        assertEquals(1f, timeline.values[0], 0f);
    }

    @Test
    public void messagesReachTheScreenOnTheGlThreadAndTheLauncherOnTheUiThread() throws Exception {
        TestScreen screen = new TestScreen(this.game, true);
        onGlThread(() -> this.game.setScreen(screen));
        // Sent through the static messenger from the test thread; it must arrive at the screen on
        // the GL thread.
        AndroidLauncher.messenger.send(new Message(45, "deck"));
        // The dispatcher's what and arg reach the two-argument handleMessage, giving the "65=1.5"
        // form.
        this.launcher.controller.getDispatcher().dispatch(65, 1.5);
        awaitFrames(2);
        assertEquals(Arrays.asList("45 on " + GL_THREAD, "65=1.5 on " + GL_THREAD), screen.seen);

        onGlThread(() -> {
            // Both are sent from the GL thread and are meant for the launcher.
            this.game.postMessage(new Message(30, new Object[] {10, 20, 0, 0}));
            this.game.audio.send(31, new Object[] {-3.0, 2, true});
        });
        // Nothing has been logged yet, because the main looper has not run since they were sent.
        assertEquals(Arrays.asList(), launcherLog());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("launcher message 30", "launcher command 31"), launcherLog());
    }

    @Test
    public void aCaptionBecomesATextureOfferedToTheScreen() throws Exception {
        TestScreen screen = new TestScreen(this.game, true);
        onGlThread(() -> this.game.setScreen(screen));
        this.launcher.showCaption("Deck A: a title");
        // The caption is drawn on the UI thread; 100 ms of main looper time lets it become a
        // texture and be sent on, arriving as the single message 23.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitFrames(2);
        assertEquals(Arrays.asList("23 on " + GL_THREAD), screen.seen);
        TextView text = this.launcher.textView;
        Texture texture = (Texture) screen.data;
        assertEquals(64, texture.getHeight());
        // Width keeps the view's aspect ratio with integer division: a 500 by 80 view gives 500 *
        // 64 / 80 = 400.
        assertEquals(text.getWidth() * 64 / text.getHeight(), texture.getWidth());
        // AppGlobals.textSizeRatio must equal the view's text size over its height, with no
        // tolerance.
        assertEquals(text.getTextSize() / text.getHeight(), AppGlobals.textSizeRatio, 0f);
    }

    /**
     * Log lines under RemixGame.TAG that start with "launcher", in the order logged;
     * TutorialAnimatorTest reuses this.
     */
    static List<String> launcherLog() {
        return ShadowLog.getLogsForTag(RemixGame.TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("launcher")).collect(Collectors.toList());
    }
}
