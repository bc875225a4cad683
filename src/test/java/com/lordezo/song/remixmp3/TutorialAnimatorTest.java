/*
 * Plays the first-run guide against a visible launcher. The choreographer is paused, so the UI
 * thread's clock moves only as run advances it, 16 ms at a time, while FrameDriver renders the
 * deck screen on the GL thread. run records each new label of the Skip pill in steps and, at each
 * change, waits 30 GL frames so the deck screen can handle what that step sent. Guide views are
 * rootLayout's children that have no id and are neither the GL view nor the text view. The tests
 * tap them with synthetic touch events and read back the deck screen's camera and FX panel state,
 * including one private field read through reflection.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordezo.song.remixmp3.deckscreen.DeskScreen;
import com.lordezo.song.remixmp3.host.FrameDriver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The first-run guide as the launcher starts it on a first start, the deck screen drawn on the stand-in GL thread. */
@RunWith(RobolectricTestRunner.class)
public class TutorialAnimatorTest {
    ActivityController<AndroidLauncher> controller;
    AndroidLauncher launcher;
    FrameDriver frames;
    /** The Skip pill's labels in the order shown. */
    final List<String> steps = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        // A UI frame every 16 ms of the looper's clock, so view animations take their time.
        ShadowChoreographer.setPaused(true);
        launch();
    }

    void launch() throws Exception {
        // visible() follows setup, so the guide's views sit in a shown window and can take
        // touches.
        this.controller = Robolectric.buildActivity(AndroidLauncher.class).setup().visible();
        this.launcher = this.controller.get();
        this.frames = new FrameDriver(this.launcher, 5);
        this.frames.awaitFrames(2);
        // Two GL frames first, then one second of UI time before any test taps.
        run(1000);
    }

    @After
    public void stop() throws Throwable {
        this.launcher.finish();
        this.controller.pause().stop().destroy();
        this.frames.stop();
    }

    /** Runs the UI for ms, a frame at a time; at each new step the GL thread catches up with what it was sent. */
    void run(long ms) throws InterruptedException {
        // Runs in 16 ms steps: run(1000) takes 63 of them, t = 0, 16, ..., 992.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            DeckView pill = find(DeckView.class, "/16");
            String label = pill == null ? null : pill.label.getText().toString();
            // A label counts as a new step only when it differs from the last one recorded, so a
            // label shown across many frames is recorded once.
            if (label != null && (this.steps.isEmpty() || !label.equals(this.steps.get(this.steps.size() - 1)))) {
                this.steps.add(label);
                // Each step gets a 30-frame wait for the GL thread.
                this.frames.awaitFrames(30);
            }
        }
    }

    /**
     * Advances 16 ms at a time and returns only once the step has been recorded.
     */
    void runUntil(String step) throws InterruptedException {
        while (!this.steps.contains(step)) run(16);
    }

    /** The first guide view (one the launcher did not lay out) of the type, a DeckView also by its label. */
    @SuppressWarnings("unchecked")
    <T extends View> T find(Class<T> type, String label) {
        // Searches each guide view depth first and returns the first match.
        for (View view : guideViews()) {
            View found = find(view, type, label);
            if (found != null) return (T) found;
        }
        return null;
    }

    static View find(View view, Class<?> type, String label) {
        // A label may be given only when type is DeckView, because the cast relies on it; a null
        // label matches any view of the type.
        if (type.isInstance(view) && (label == null || ((DeckView) view).label.getText().toString().contains(label))) return view;
        // Children are searched only in ViewGroups, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    List<View> guideViews() {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < this.launcher.rootLayout.getChildCount(); i++) {
            View view = this.launcher.rootLayout.getChildAt(i);
            // Guide views are recognised by having no id; the GL view and text view are excluded
            // even when they have none.
            if (view.getId() == View.NO_ID && view != this.launcher.glView && view != this.launcher.textView) views.add(view);
        }
        return views;
    }

    static void touch(View view, int action) {
        // A single pointer at (1, 1) in the view's own coordinates, with down time and event time
        // both now.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** The camera's anchor y and its turn about z (DeskScreen value 59). */
    float[] camera() {
        // Value 59 is comma-separated text; elements 1 and 5 are the two numbers returned.
        String[] values = ((String) this.launcher.controller.getScreen().getValue(59, null)).split(",");
        return new float[] {Float.parseFloat(values[1]), Float.parseFloat(values[5])};
    }

    boolean fxPanelOpen() throws Exception {
        // leftTopOut is private to DeskScreen, so it is read through reflection.
        Field open = DeskScreen.class.getDeclaredField("leftTopOut");
        open.setAccessible(true);
        return open.getBoolean(this.launcher.controller.getScreen());
    }

    @Test
    public void startRunsTheStepsWhoseTapsReachTheirControlsThenTheOverviewEndsOnBack() throws Exception {
        // The "sg" flag is false on a first start and is set as soon as Start is tapped.
        assertFalse(AppGlobals.prefs.getBoolean("sg", false));
        tap(find(ButtonSkin.class, null));
        assertTrue(AppGlobals.prefs.getBoolean("sg", false));
        runUntil("Skip 2/16");
        assertEquals(View.VISIBLE, this.launcher.arrowPanel.getVisibility());
        runUntil("Skip 3/16");
        assertTrue(AppGlobals.prefs.getBoolean("dm", false));
        // The drag demo moves the camera and brings it back; the rotate demo turns it.
        float moved = 0;
        // Sampled every 48 ms because the drag demo brings the camera back; keeping the largest
        // offset seen shows it moved more than 10.
        while (!this.steps.contains("Skip 5/16")) {
            run(48);
            moved = Math.max(moved, Math.abs(camera()[0]));
        }
        assertTrue(moved > 10);
        assertTrue(AppGlobals.prefs.getBoolean("rm", false));
        // The center swipe's touch marker pulses where the sweep ends, left of and above its start.
        int[] end = {AppGlobals.waveWidth / 2 - (int) (AppGlobals.waveWidth * 0.4), AppGlobals.waveHeight / 2 + (int) (AppGlobals.waveWidth * 0.2) - (int) (AppGlobals.waveWidth * 0.25)};
        boolean pulsedAtEnd = false;
        while (!this.steps.contains("Skip 6/16")) {
            run(16);
            for (View view : guideViews()) {
                if (!(view instanceof ImageView)) continue;
                Bitmap marker = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Margins place the marker's top-left corner, so half its bitmap size is added
                // before comparing its centre.
                pulsedAtEnd |= params.leftMargin + marker.getWidth() / 2 == end[0] && params.topMargin + marker.getHeight() / 2 == end[1];
            }
        }
        assertTrue(pulsedAtEnd);
        assertTrue(Math.abs(camera()[1]) > 5);
        runUntil("Skip 10/16");
        // By step 10 the turn is back to exactly 0.
        assertEquals(0f, camera()[1], 0f);
        assertTrue(AppGlobals.prefs.getBoolean("djl", false));
        boolean opened = false;
        while (!this.steps.contains("Skip 11/16")) {
            run(48);
            // The panel opens and closes during this step, so it is polled and any open reading is
            // kept.
            opened |= fxPanelOpen();
        }
        assertTrue(opened);
        runUntil("Skip 12/16");
        assertFalse(fxPanelOpen());
        while (find(DeckView.class, "Exit") == null) run(16);
        List<String> expected = new ArrayList<String>();
        // All 16 steps must have been recorded, in order, with none skipped.
        for (int i = 1; i <= 16; i++) expected.add("Skip " + i + "/16");
        assertEquals(expected, this.steps);
        // Commands from the deck screen: play deck 1, a 3-band EQ knob (25), play deck 2, key lock, sync, crossfader, play both.
        StringBuilder commands = new StringBuilder();
        for (String command : RemixGameTest.launcherLog()) {
            // Keeps the last word of each launcher log line and drops a repeat of the word just
            // kept, so a held control counts once.
            if (!commands.toString().endsWith("," + command.substring(command.lastIndexOf(' ') + 1))) {
                commands.append(',').append(command.substring(command.lastIndexOf(' ') + 1));
            }
        }
        // Only the tail has to match; other commands may come before it.
        assertTrue(commands.toString(), commands.toString().matches(".*,1,25,1,93,3,9,1"));
        // The back key ends the overview: it fades out and the blocker goes.
        this.launcher.onBackPressed();
        run(1500);
        assertEquals(new ArrayList<View>(), guideViews());
    }

    @Test
    public void skipAfterTheEffectsTapEndsTheGuideThere() throws Exception {
        tap(find(ButtonSkin.class, null));
        while (!fxPanelOpen()) run(48);
        assertEquals("Skip 10/16", this.steps.get(this.steps.size() - 1));
        // Tapping the pill is the skip.
        tap(find(DeckView.class, "/16"));
        // 4000 ms of UI time lets the guide finish fading out.
        run(4000);
        assertEquals(new ArrayList<View>(), guideViews());
        assertFalse(this.steps.contains("Skip 11/16"));
        // The step after the effects tap does not run: the panel it opened stays open.
        assertTrue(fxPanelOpen());
    }

    @Test
    public void threeTapsOnTheWelcomeCancelTheGuideForGood() throws Throwable {
        // Three ACTION_UP events, with no ACTION_DOWN, sent straight to the view two levels above
        // the Start button rather than to the button itself.
        for (int i = 0; i < 3; i++) touch((View) find(ButtonSkin.class, null).getParent().getParent(), MotionEvent.ACTION_UP);
        assertTrue(AppGlobals.prefs.getBoolean("sg", false));
        // A Start tap while the welcome fades out starts nothing.
        tap(find(ButtonSkin.class, null));
        run(1500);
        assertEquals(new ArrayList<View>(), guideViews());
        assertTrue(this.steps.isEmpty());
        // A full stop and relaunch shows the cancellation persisted: no guide views appear on the
        // next start.
        stop();
        launch();
        assertEquals(new ArrayList<View>(), guideViews());
    }
}
