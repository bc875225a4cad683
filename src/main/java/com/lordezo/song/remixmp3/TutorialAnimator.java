/*
 * Runs a scripted tour of the DJ screen. A welcome panel offers start or cancel; after start, a
 * hand image moves from control to control while synthetic MotionEvents go to the real Views or to
 * launcher.glView, so each control actually reacts as it is labelled. The steps form one chain:
 * each step's last animation listener or delayed post calls the next, from showSkipButton through
 * sixteen counted steps to showPausePlayHint, and then showIntroOverlay shows a static map of
 * labelled controls with an exit button. Shared fields carry the state: handParams holds the
 * hand's committed position, each move computes its delta from it and writes the target back when
 * the move ends, stepIndex feeds the skip label, and disabled, set by the skip button, is checked
 * on entry by the later step methods, which then remove the guide views. Values used inside
 * listeners and runnables mostly travel through withPayload arrays, so the order they are read in
 * must match the order they were given.
 */
package com.lordezo.song.remixmp3;

import static com.lordezo.song.remixmp3.AppGlobals.audioEngine;
import static com.lordezo.song.remixmp3.AppGlobals.sessionState;
import static com.lordezo.song.remixmp3.AppGlobals.setBackgroundCompat;
import static com.lordezo.song.remixmp3.AppGlobals.waveHeight;
import static com.lordezo.song.remixmp3.AppGlobals.waveWidth;
import static com.lordezo.song.remixmp3.AppGlobals.zoomLevel;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;
import com.lannedor.screen.BaseScreen;
import java.util.Arrays;

public class TutorialAnimator {

    /**
     * Static, so every instance shares it. showGuide assigns it from AndroidLauncher.instance and
     * every other method reads it, so showGuide must run before anything else here. All views the
     * guide adds go into launcher.rootLayout, and all deferred work is posted to launcher.handler.
     */
    static AndroidLauncher launcher;

    /**
     * Built in showGuide with the cancel nine-patch as both its normal and pressed background. The
     * welcome panel's third tap dispatches a synthetic ACTION_UP to it.
     */
    DeckView cancelButton;
    /**
     * Pill-shaped button made in showSkipButton. updateStepText rewrites its label, and tapping it
     * hides it and sets disabled.
     */
    DeckView skipButton;
    ButtonSkin startButton;
    /**
     * Read once in showGuide and reused as the prefix of the skip button's "n/16" label.
     */
    String skipLabel;
    RelativeLayout welcomePanel;
    /**
     * Pixel text size shared by every hint bubble: 60 px times zoomLevel, set in showSkipButton.
     * With zoomLevel 1.5 the bubbles use 90 px text.
     */
    float textSize;
    /**
     * Text colour of all bubbles, set to black in showSkipButton.
     */
    int textColor;
    /**
     * Layout params of handView inside rootLayout, aligned top-left, so the margins are the hand
     * image's committed top-left corner. A TranslateAnimation only shifts drawing, so after each
     * move a listener writes the target into these margins, and the next step computes its delta
     * from them. If a step skipped that write, the next move would start from the old spot and
     * miss its target by the distance of the skipped move.
     */
    RelativeLayout.LayoutParams handParams;
    int anchorX;
    /**
     * Bubble padding. showSkipButton sets it to 70 px vertically and 140 px horizontally times
     * zoomLevel. showIntroOverlay lowers it to 20 and 30, which applies to every bubble built
     * after that.
     */
    int paddingY;
    int paddingX;
    /**
     * These two give the point of the hand image that is placed on a target: 4% of its height down
     * and 32% of its width across from the top-left. Every move subtracts them. With a 200 by 250
     * image, a target at (500, 300) gives margins (436, 290).
     */
    int offsetY;
    int offsetX;
    /**
     * Full-size layout holding the final overview, built in showIntroOverlay and removed by
     * closeOverlayAction.
     */
    RelativeLayout container;
    /**
     * Shared by two listeners. ACTION_UPs on the welcome panel count toward a cancel on the third;
     * showIntroOverlay resets the count to 0 before the overview counts toward an exit on the
     * second.
     */
    int tapCount = 0;
    /**
     * The hand image moved by every step. It is set to null only when the guide is cancelled from
     * the welcome panel.
     */
    ImageView handView = null;
    /**
     * Set by the skip button and cleared by showSkipButton. Steps read it only on entry, so the
     * running step finishes its animations, and the next step method removes skipButton, handView
     * and blockerLayer instead of going on.
     */
    boolean disabled;
    /**
     * Scratch buffer for Matrix.getValues, shared by every animation that reports its movement as
     * touch events. Each use reads MTRANS_X and MTRANS_Y in the same call that fills it, so no
     * value has to outlive one call.
     */
    float[] matrixValues = new float[9];
    /**
     * This bitmap and the five after it are loaded together in showGuide, only while touchBitmap
     * is still null, and then reused by every step: the press marker, the bubble background and
     * four arrows.
     */
    Bitmap arrowUpBitmap;
    Bitmap touchBitmap;
    Bitmap bubbleBitmap;
    Bitmap arrowDownBitmap;
    Bitmap arrowLeftBitmap;
    Bitmap arrowRightBitmap;
    /**
     * Number shown as "n/16" on the skip button. showSkipButton resets it to 0 and updateStepText
     * increments it before display.
     */
    int stepIndex;
    /**
     * The screen host's current screen, cast in showSkipButton. Its getControlBounds returns {x,
     * y, width, height} with y counted from the bottom, so each caller turns y into a top edge
     * with waveHeight - y - height before use.
     */
    DeskScreen deskScreen;
    /**
     * Fades and removes the overview. It is created at the end of showIntroOverlay and run by the
     * exit button.
     */
    DelayedAction closeOverlayAction;
    /**
     * Release ripple: the touch marker scales from 1 to this factor about its centre while fading
     * to 0, both over pulseDuration (250 ms).
     */
    float pulseScale = 2;
    /**
     * Gap between each synthetic ACTION_DOWN and its ACTION_UP, so the tapped control sees a 200
     * ms press.
     */
    int delayMs = 200;
    int pulseDuration = 250;
    /**
     * Subtracted from y in every event sent to launcher.glView. showSkipButton sets it to the top
     * bar's top margin. The hand and marker positions use the unshifted y.
     */
    int touchYOffset = 0;
    /**
     * Invisible full-size layer that swallows touches while the guide runs. The cancel path
     * removes it, as do a skipped run and the overview's close action.
     */
    LinearLayout blockerLayer;

    // Returns the main screen to its default state before the guide starts.
    private void resetMainScreen() {

        // Each synthetic event here sits at (0, 0) in the receiving view's own coordinates, its
        // top-left corner. When arrowPanel is showing, arrowButton gets a lone ACTION_UP.
        if (launcher.arrowPanel.getVisibility() == View.VISIBLE) {
            launcher.arrowButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // When the stored flag under "drl" is true, sideToggle gets an ACTION_UP. The default
        // false sends nothing.
        if (AppGlobals.prefs.getBoolean("drl", false)) {
            launcher.sideToggle.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }

        // The slide panel counts as open when more than half of its content shows. With content
        // 400 px wide, a left margin of -100 is above -200, so panelToggle gets a DOWN and then an
        // UP. A margin of -300 leaves it alone.
        int x = ((RelativeLayout.LayoutParams) launcher.slidePanel.getLayoutParams()).leftMargin;
        if (x > -launcher.slidePanelContent.getWidth() / 2.0f) {
            launcher.panelToggle.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0));
            launcher.panelToggle.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // menuButton gets an ACTION_UP unconditionally, unlike the guarded calls around it.
        launcher.menuButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                MotionEvent.ACTION_UP, 0, 0, 0));

        // When the "dm" flag is true, arrowPanel itself gets an ACTION_UP.
        if (AppGlobals.prefs.getBoolean("dm", false)) {
            launcher.arrowPanel.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }

        // The screen is read before the try. Inside it the calls run in order, and the first
        // exception ends the block silently, so every later call, such as the crossfader update,
        // is skipped.
        BaseScreen screen = launcher.screenHost.getScreen();
        try {
            // A deck is paused only if it reports playing, so a deck that is already stopped gets
            // no call.
            if (AppGlobals.mixer.deckA.player.isPlaying()) {
                AppGlobals.mixer.deckA.player.pause();
            }
            if (AppGlobals.mixer.deckB.player.isPlaying()) {
                AppGlobals.mixer.deckB.player.pause();
            }
            // Deck B's effect is switched off, and the screen is told through handle(93, false),
            // only when it was enabled.
            if (AppGlobals.mixer.deckB.player.effect.isEnabled()) {
                AppGlobals.mixer.deckB.player.effect.setEnabled(false);
                screen.handle(93, false);
            }

            // These two messages run on every reset after the pauses. screen.handle gets the
            // mixer's current crossfader value.
            launcher.handleMessage(9, new Object[]{0f, false});

            screen.handle(9, AppGlobals.mixer.crossfader);
        } catch (Exception e) {

        }
    }

    // Shows the welcome overlay with the start and cancel buttons.
    public void showGuide() {
        // Entry point of the guide. It stacks three views on rootLayout in this order:
        // blockerLayer, welcomePanel, then handView, so the hand draws above the dimmed panel.
        // Nothing more happens until the user touches start, cancel or the panel.
        launcher = AndroidLauncher.instance;
        Resources res = launcher.getResources();

        // Kept in a field for the skip button that showSkipButton creates later.
        skipLabel = res.getString(R.string.skip);

        // Button art comes from audioEngine.loadBitmap by asset name. The pressed variant's name
        // is the start name with an h added.
        Bitmap startBitmap = AppGlobals.audioEngine.loadBitmap("guidebtnstart", true);
        Bitmap startPressedBitmap = AppGlobals.audioEngine.loadBitmap("guidebtnstarth", true);
        Bitmap cancelBitmap = AppGlobals.audioEngine.loadBitmap("guidebtnbgcancel", true);

        // The cancel bitmap becomes a nine-patch stretched on both axes, so it grows around the
        // label and its padding.
        NinePatchDrawable cancelBackground = new NinePatchBuilder(res, cancelBitmap).setStretchX(1).setStretchY(1).build();

        welcomePanel = new RelativeLayout(launcher);
        // Alpha 180 of 255 dims the screen to about 70% black behind the welcome text.
        welcomePanel.setBackgroundColor(Color.argb(180, 0, 0, 0));

        // Sizes scale with zoomLevel. At zoomLevel 2 the cancel padding is 100 by 40 px, the title
        // text 130 px and the gaps between rows 60 px.
        final int padX = (int) (50 * AppGlobals.zoomLevel);
        final int padY = (int) (20 * AppGlobals.zoomLevel);

        startButton = new ButtonSkin(launcher, startBitmap, startPressedBitmap);
        cancelButton = new DeckView(launcher, res.getString(android.R.string.cancel), Color.rgb(180, 180, 180), Color.WHITE,
                new ButtonDrawable(cancelBackground), new ButtonDrawable(cancelBackground));
        cancelButton.setPadding(padX, padY, padX, padY);
        TextView txt = new TextView(launcher);
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setText(res.getString(R.string.welcometodiscdj) + "\n" + res.getString(R.string.startguide) + " (<50 sec)");

        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 65 * AppGlobals.zoomLevel);
        cancelButton.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * AppGlobals.zoomLevel);
        LinearLayout mainPan = new LinearLayout(launcher);
        mainPan.setOrientation(LinearLayout.VERTICAL);
        mainPan.setGravity(Gravity.CENTER);
        mainPan.addView(txt, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int mt = (int) (30 * AppGlobals.zoomLevel);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = mt;
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = mt;
        mainPan.addView(startButton, lp);
        mainPan.addView(cancelButton, lp2);
        // centerY, 38% of the wave height, is the shared anchor: the button column starts 30 px
        // times zoomLevel below it, and the hand's bottom edge sits on it. With waveHeight 720 and
        // zoomLevel 1, centerY is 273 and the column top is 303.
        int centerY = (int) (AppGlobals.waveHeight * 0.38f);
        RelativeLayout.LayoutParams lpLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpLL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpLL.topMargin = (int) (centerY + 30 * AppGlobals.zoomLevel);
        welcomePanel.addView(mainPan, lpLL);

        // Alpha 0 makes the layer invisible. It is there only to receive touches through the
        // listener set near the end of this method.
        blockerLayer = new LinearLayout(launcher);
        blockerLayer.setBackgroundColor(Color.argb(0, 255, 255, 255));
        // This is a transparent full-screen layer whose listener consumes every touch, so nothing
        // underneath reacts while the guide runs. It is added before welcomePanel so the dimmed
        // panel and the hand sit above it.
        launcher.rootLayout.addView(blockerLayer, AppGlobals.waveWidth, AppGlobals.waveHeight);

        // welcomePanel covers the whole wave area, so taps that miss the buttons reach its own
        // listener and count toward the triple-tap cancel.
        launcher.rootLayout.addView(welcomePanel, AppGlobals.waveWidth, AppGlobals.waveHeight);

        handView = new ImageView(launcher);

        Bitmap handBitmap = AppGlobals.audioEngine.loadBitmap("guide_handclick", true);
        handView.setImageBitmap(handBitmap);
        // The tip offsets come from the loaded bitmap's size, so a differently sized hand image
        // keeps the same relative tip point.
        offsetX = (int) Math.round(handBitmap.getWidth() * 0.32);
        offsetY = (int) Math.round(handBitmap.getHeight() * 0.04);

        // This one params object is kept in a field and changed by every later step.
        // ALIGN_PARENT_TOP and ALIGN_PARENT_LEFT make its margins an absolute top-left position.
        handParams = new RelativeLayout.LayoutParams(handBitmap.getWidth(), handBitmap.getHeight());
        handParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        handParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The hand starts centred horizontally with its bottom edge at centerY. With waveWidth
        // 1080, a 200 by 250 image and centerY 273, the margins are 440 and 23.
        handParams.leftMargin = (AppGlobals.waveWidth - handBitmap.getWidth()) / 2;
        handParams.topMargin = centerY - handBitmap.getHeight();

        launcher.rootLayout.addView(handView, handParams);

        // Loaded once per instance, with touchBitmap as the sign that the set is present, so a
        // repeated showGuide on the same object reuses all six.
        if (touchBitmap == null) {
            touchBitmap = AppGlobals.audioEngine.loadBitmap("guide_handclickround", true);
            bubbleBitmap = AppGlobals.audioEngine.loadBitmap("guidetextbg", true);
            arrowDownBitmap = AppGlobals.audioEngine.loadBitmap("guidearrowdown", true);
            arrowUpBitmap = AppGlobals.audioEngine.loadBitmap("guidearrowup", true);
            arrowRightBitmap = AppGlobals.audioEngine.loadBitmap("guidearrowright", true);
            arrowLeftBitmap = AppGlobals.audioEngine.loadBitmap("guidearrowleft", true);
            AppGlobals.sessionState.prepareButtonBitmaps(touchBitmap, bubbleBitmap, arrowDownBitmap, arrowUpBitmap, arrowRightBitmap, arrowLeftBitmap);
        }

        // The welcome bitmaps and the hand go through prepareButtonBitmaps on every call, unlike
        // the guarded set above.
        AppGlobals.sessionState.prepareButtonBitmaps(startBitmap, startPressedBitmap, cancelBitmap, handBitmap);

        // The panel fades in over 500 ms. Its listeners are set below in the same call, so touches
        // count even during the fade.
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(500);
        welcomePanel.startAnimation(anim);

        // Start button: DOWN and CANCEL only toggle the pressed look. An UP inside stores the "sg"
        // flag, resets the main screen and fades the panel out over 600 ms. Only after the fade
        // does a posted runnable remove the panel and call showSkipButton, which starts the step
        // chain.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startButton.setPress(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        startButton.setPress(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        // An UP outside the button's bounds only releases the pressed look, so
                        // sliding off the button drops the tap.
                        if (AppGlobals.isTouchInside(v, event)) {
                            SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                            editor.putBoolean("sg", true);
                            // commit writes the value before it returns, so the flag is stored
                            // before the guide does anything else.
                            editor.commit();
                            // The reset runs before the fade starts, so the screen changes while
                            // the panel is still covering it.
                            resetMainScreen();

                            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(600);
                            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The removal is posted instead of done inside the animation
                                    // callback, so showSkipButton builds its views on a later turn
                                    // of the handler.
                                    launcher.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            launcher.rootLayout.removeView(welcomePanel);
                                            showSkipButton();
                                        }
                                    });
                                }
                            });
                            welcomePanel.startAnimation(anim);
                            // Both listeners are dropped right after the fade starts, so taps
                            // during the 600 ms fade neither restart the guide nor add to the
                            // triple-tap count.
                            welcomePanel.setOnTouchListener(null);
                            startButton.setOnTouchListener(null);
                        }
                        // Runs for every UP, inside or not, so the pressed look is cleared
                        // whenever the finger lifts.
                        startButton.setPress(false);
                        break;
                }
                // Returning true for every action claims the whole gesture, so the UP comes back
                // to this listener after the DOWN.
                return true;
            }
        });
        // Cancel button: an UP inside stores the same "sg" flag as start and fades the panel out
        // over 500 ms. Then the panel, the hand and the blocker are removed and handView is
        // nulled. The main screen is not reset and no step runs.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelButton.setPress(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelButton.setPress(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppGlobals.isTouchInside(v, event)) {

                            SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                            editor.putBoolean("sg", true);
                            editor.commit();

                            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(500);
                            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    launcher.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // All three guide views go in one posted runnable, so
                                            // the touch blocker leaves together with the panel and
                                            // the screen responds again.
                                            launcher.rootLayout.removeView(welcomePanel);
                                            launcher.rootLayout.removeView(handView);
                                            launcher.rootLayout.removeView(blockerLayer);
                                            handView = null;
                                        }
                                    });
                                }
                            });
                            welcomePanel.startAnimation(anim);
                            welcomePanel.setOnTouchListener(null);
                            startButton.setOnTouchListener(null);
                        }
                        cancelButton.setPress(false);
                        break;
                }
                return true;
            }
        });
        // Returning true consumes every event, so touches that miss the guide's own views cannot
        // reach the screen below while blockerLayer is attached.
        blockerLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Three taps on the dimmed background cancel the guide.
        welcomePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts, so each full tap adds 1. The third tap, when tapCount
                // reaches 3, triggers the cancel.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tapCount++;
                    if (tapCount > 2) {
                        // The synthetic UP lies at (0, 0) in cancelButton's coordinates, so it
                        // cancels only if AppGlobals.isTouchInside counts that corner as inside.
                        // The panel's listener is cleared either way, so this fires once.
                        cancelButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        welcomePanel.setOnTouchListener(null);
                    }
                }
                return true;
            }
        });
    }

    // Sets each level from its own maximum minus the offset, kept within 0..30.
    private void resetLevels() {
        // One try covers both assignments, so an exception while setting the left level also
        // leaves the right level untouched.
        try {

            // Target is the level's own maximum minus 25 minus the mixer's gainOffset, then
            // clamped to 0..30. Max 60 with offset 0 gives 35, clamped to 30. Max 40 with offset 5
            // gives 10. Max 20 with offset 0 gives -5, clamped to 0.
            double p = DiscDjPlayer.instance.leftLevel.getMax() - 25 - AppGlobals.mixer.gainOffset;
            if (p > 30) {
                p = 30;
            }
            if (p < 0) {
                p = 0;
            }
            DiscDjPlayer.instance.leftLevel.set(p);

            // The right level repeats the same rule against its own maximum, so the two sides can
            // end at different values.
            p = DiscDjPlayer.instance.rightLevel.getMax() - 25 - AppGlobals.mixer.gainOffset;
            if (p > 30) {
                p = 30;
            }
            if (p < 0) {
                p = 0;
            }
            DiscDjPlayer.instance.rightLevel.set(p);

        } catch (Exception e) {

        }
    }

    // Translate animation that carries an object for its listeners.
    class TaggedTranslateAnimation extends TranslateAnimation {
        /**
         * Read by the applyTransformation overrides of anonymous subclasses, which get their
         * numbers here instead of from captured locals.
         */
        Object tag;

        /**
         * The four deltas are passed unchanged to TranslateAnimation, so drawing behaves exactly
         * like the plain class.
         */
        public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        /**
         * Java chooses this overload for a single argument of any object type, an int[] included,
         * because it applies without varargs. showCrossfaderHint relies on this and casts tag
         * straight back to int[].
         */
        public TaggedTranslateAnimation setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * With two or more arguments the array itself becomes tag, so readers cast tag to Object[]
         * and take the entries in call order, with ints boxed as Integer.
         */
        public TaggedTranslateAnimation setTag(Object... tags) {
            this.tag = tags;
            return this;
        }
    }

    /**
     * Starts the step phase once the welcome panel is gone. It resets the levels, fixes the bubble
     * style values, adds the skip button next to panelToggle showing 1/16, and launches the first
     * hand move. Because it clears disabled and stepIndex, each run starts fresh.
     */
    private void showSkipButton() {

        // The levels are set before any step runs, so every run of the demo starts from the same
        // level values.
        resetLevels();

        // zoomLevel scales these values: at 1.0 the bubbles get 140 by 70 px of padding and 60 px
        // text.
        paddingX = (int) (140 * AppGlobals.zoomLevel);
        paddingY = (int) (70 * AppGlobals.zoomLevel);
        anchorX = (int) (52 * AppGlobals.zoomLevel);
        textColor = Color.BLACK;
        textSize = 60 * AppGlobals.zoomLevel;

        // Read once here. Every event later sent to the GL view subtracts this value from y.
        touchYOffset = ((ViewGroup.MarginLayoutParams) launcher.topBar.getLayoutParams()).topMargin;

        // The cast requires that the screen host shows a DeskScreen at this point. Later steps
        // find GL-drawn targets through it.
        deskScreen = (DeskScreen) launcher.screenHost.getScreen();


        // stepIndex starts at 0 and updateStepText increments before showing it, so the first
        // label reads 1/16. A disabled flag left by an earlier skipped run is cleared.
        stepIndex = 0;
        disabled = false;

        // The button is a pill. With zoomLevel 1 the bitmap is 142 by 134 px with corner radius
        // 67, so both ends are half circles.
        int minHeight = (int) (134 * AppGlobals.zoomLevel);
        int cornerRadius = minHeight / 2;

        // The normal and pressed images differ only in fill colour. Both are built with
        // setStretchX only, so the button widens with its label while its height stays at
        // minHeight.
        Bitmap skipBitmap = BitmapFactoryHelper.createRoundedRect(minHeight + 8, minHeight, cornerRadius, Color.rgb(33, 150, 243), null, 0);
        AppGlobals.sessionState.prepareButtonBitmaps(skipBitmap);
        NinePatchDrawable skipBackground = new NinePatchBuilder(launcher.getResources(), skipBitmap).setStretchX(1).build();

        Bitmap skipPressedBitmap = BitmapFactoryHelper.createRoundedRect(minHeight + 8, minHeight, cornerRadius, Color.rgb(12, 141, 226), null, 0);
        AppGlobals.sessionState.prepareButtonBitmaps(skipPressedBitmap);
        NinePatchDrawable skipPressedBackground = new NinePatchBuilder(launcher.getResources(), skipPressedBitmap).setStretchX(1).build();

        // Horizontal padding equals the corner radius, so the label starts where the rounded end
        // stops.
        skipButton = new DeckView(launcher, skipLabel, Color.WHITE, Color.BLACK, new ButtonDrawable(skipBackground), new ButtonDrawable(skipPressedBackground));
        skipButton.setPadding(cornerRadius, 0, cornerRadius, 0);

        // Must run after skipButton exists. It also moves stepIndex to 1 for the first step.
        updateStepText();

        int centerY = minHeight / 2;
        View toggle = launcher.panelToggle;
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button is placed just right of panelToggle and centred on it vertically. A toggle
        // with top margin 100 and height 80, and minHeight 134, give a top margin of 100 + 40 - 67
        // = 73.
        lp2.leftMargin = toggle.getWidth();
        ViewGroup.MarginLayoutParams lpq = (ViewGroup.MarginLayoutParams) launcher.panelToggle.getLayoutParams();
        lp2.topMargin = lpq.topMargin + toggle.getHeight() / 2 - centerY;

        launcher.rootLayout.addView(skipButton, lp2);
        // Skip only flags the run: it hides the button and sets disabled, and the next step method
        // sees the flag and removes the guide views.
        skipButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        skipButton.setPress(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        skipButton.setPress(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppGlobals.isTouchInside(v, event)) {
                            skipButton.setVisibility(View.GONE);
                            disabled = true;
                        }
                        skipButton.setPress(false);
                        break;
                }
                return true;
            }
        });
        // Step 1 starts at once, while the skip button is already on screen.
        animateHandToButton();
    }

    /**
     * Advances stepIndex first, then writes skipLabel followed by "n/16". Each counted step calls
     * it once, right after its disabled check, so the calls from showSkipButton to
     * showPausePlayHint show 1/16 through 16/16.
     */
    private void updateStepText() {
        ++stepIndex;
        skipButton.label.setText(skipLabel + " " + stepIndex + "/16");
    }

    /**
     * Removes what a skipped run leaves behind: the skip button, the hand and the touch blocker.
     * Hints and markers already on screen stay until their own end listeners remove them after
     * their fades.
     */
    private void removeGuideViews() {
        launcher.rootLayout.removeView(skipButton);
        launcher.rootLayout.removeView(handView);
        launcher.rootLayout.removeView(blockerLayer);
    }

    /**
     * Used by the overview's close action. By then showIntroOverlay has already removed skipButton
     * and handView.
     */
    private void removeBlocker() {
        launcher.rootLayout.removeView(blockerLayer);
    }

    // Moves the hand onto the arrow button, taps it and shows the hint below it.
    private void animateHandToButton() {
        // Step 1 targets a live View, so its position comes from getLocationOnScreen and is used
        // directly as margins in rootLayout. Those agree only while rootLayout's top-left is the
        // screen's top-left.
        View view = launcher.arrowButton;
        int[] buttonPosition = new int[2];
        view.getLocationOnScreen(buttonPosition);
        // Centre of the button: at (860, 20) with size 80 by 80 it is (900, 60).
        int[] buttonCenter = new int[]{buttonPosition[0] + view.getWidth() / 2, buttonPosition[1] + view.getHeight() / 2};

        // A TranslateAnimation starts from the view's laid-out place, so the delta is the target
        // minus the tip offset minus the current margin. Centre (900, 60), offsets (64, 10) and
        // margins (440, 23) give dx 396 and dy 27.
        int dx = buttonCenter[0] - offsetX - handParams.leftMargin;
        int dy = buttonCenter[1] - offsetY - handParams.topMargin;
        TranslateAnimation animation = new TranslateAnimation(
                0, dx,
                0, dy);
        animation.setInterpolator(new Interpolators.AccelerateInterpolator());
        animation.setDuration(1000);
        // When the move ends, the posted runnable presses arrowButton, commits the hand to the
        // target and shows the marker. delayMs later it releases and plays the ripple, and the
        // ripple's end removes the marker and calls showDragHint.
        animation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        // The payload is (view, buttonCenter) from this listener's withPayload,
                        // passed through unchanged, and the casts follow that order.
                        Object[] args = (Object[]) payload;
                        final View view = (View) args[0];
                        final int[] destination = (int[]) args[1];
                        view.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));

                        // Writing the margins makes the end of the move the real layout position
                        // before the next step reads it. Without this the hand would snap back to
                        // where it started.
                        handParams.leftMargin = destination[0] - offsetX;
                        handParams.topMargin = destination[1] - offsetY;
                        handView.requestLayout();

                        // Touch marker centred on the tapped point: a 120 px marker on (900, 60)
                        // gets margins (840, 0).
                        final ImageView circlePop = new ImageView(launcher);
                        circlePop.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        plp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        plp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        plp.leftMargin = destination[0] - touchBitmap.getWidth() / 2;
                        plp.topMargin = destination[1] - touchBitmap.getHeight() / 2;

                        launcher.rootLayout.addView(circlePop, plp);

                        // The release comes delayMs (200 ms) after the press, so the button sees a
                        // held press.
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                Object[] args = (Object[]) payload;
                                final View view = (View) args[0];
                                final View circlePop = (View) args[1];
                                view.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, 0, 0, 0));
                                // The pivot is the marker's centre in its own coordinates, so the
                                // ripple grows evenly around the tap point.
                                ScaleAnimation pulse = new ScaleAnimation(
                                        1f, pulseScale,
                                        1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2
                                );
                                pulse.setDuration(pulseDuration);
                                pulse.setInterpolator(new Interpolators.DecelerateInterpolator());

                                AlphaAnimation fade = new AlphaAnimation(1, 0);
                                fade.setDuration(pulseDuration);
                                fade.setInterpolator(new Interpolators.DecelerateInterpolator());

                                // shareInterpolator false lets each child keep its own
                                // interpolator. Scale and fade run together for pulseDuration.
                                final AnimationSet pack = new AnimationSet(false);
                                pack.addAnimation(pulse);
                                pack.addAnimation(fade);
                                pack.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation1) {
                                        // Removing the marker and starting the next step happen in
                                        // one posted runnable, so step 2 begins only after the
                                        // ripple ends.
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View circlePop = (View) payload;
                                                launcher.rootLayout.removeView(circlePop);
                                                showDragHint();
                                            }
                                        }.withPayload(payload));
                                    }
                                }.withPayload(circlePop));
                                circlePop.startAnimation(pack);

                            }
                        }.withPayload(view, circlePop), delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(view, buttonCenter));
        // The hint below is built in this same call, so the arrow and text appear while the hand
        // is still moving.
        handView.startAnimation(animation);

        final ImageView hint = new ImageView(launcher);
        hint.setImageBitmap(arrowUpBitmap);

        TextView txt = new TextView(launcher);
        txt.setText(launcher.getResources().getString(R.string.click) + " " + launcher.getResources().getString(R.string.arrow));
        NinePatchDrawable bubbleBackground = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txt.setPadding(paddingX, paddingY, paddingX, paddingY);
        // measure(0, 0) passes a zero spec, which is MeasureSpec.UNSPECIFIED, so the measured
        // width is the text's natural width including padding. The placement below needs that
        // width before layout.
        txt.measure(0, 0);
        txt.setTextColor(textColor);

        AppGlobals.setBackgroundCompat(txt, bubbleBackground);

        RelativeLayout.LayoutParams lph = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lph.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lph.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The up arrow is centred under the button: button x 860, width 80 and an arrow 40 wide
        // give 880.
        lph.leftMargin = buttonPosition[0] + (view.getWidth() - arrowUpBitmap.getWidth()) / 2;
        lph.topMargin = buttonPosition[1] + view.getHeight();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The text goes under the arrow, centred on the button, and is then clamped to
        // 0..waveWidth - width. A 500 px bubble under a button at x 860 and 80 wide would start at
        // 650, past the limit of 580 on a 1080 px screen, so it moves to 580.
        lp.leftMargin = buttonPosition[0] + (view.getWidth() - txt.getMeasuredWidth()) / 2;
        lp.topMargin = buttonPosition[1] + view.getHeight() + arrowUpBitmap.getHeight();
        int maxX = AppGlobals.waveWidth - txt.getMeasuredWidth();
        if (lp.leftMargin > maxX) {
            lp.leftMargin = maxX;
        }
        if (lp.leftMargin < 0) {
            lp.leftMargin = 0;
        }
        // Hint views added after the hand would draw over it; bringToFront at the end restores the
        // order.
        launcher.rootLayout.addView(hint, lph);
        launcher.rootLayout.addView(txt, lp);
        // Text timeline: fade in from 0 to 1000 ms, fade out from 1500 to 2000 ms.
        AlphaAnimation a1 = new AlphaAnimation(0, 1);
        AlphaAnimation a2 = new AlphaAnimation(1, 0);
        a1.setDuration(1000);
        a2.setStartOffset(1500);
        a2.setDuration(500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(a1);
        animationSet.addAnimation(a2);

        txt.startAnimation(animationSet);

        // The arrow gets its own set with the same timing, since one Animation object holds the
        // timing of one run. Only this set has a listener, and it removes both the arrow and the
        // text at 2000 ms.
        final AlphaAnimation a1b = new AlphaAnimation(0, 1);
        AlphaAnimation a2b = new AlphaAnimation(1, 0);
        a1b.setDuration(1000);
        a2b.setStartOffset(1500);
        a2b.setDuration(500);
        final AnimationSet animationSetb = new AnimationSet(false);
        animationSetb.addAnimation(a1b);
        animationSetb.addAnimation(a2b);
        animationSetb.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] views = (Object[]) payload;
                        launcher.rootLayout.removeView((View) views[0]);
                        launcher.rootLayout.removeView((View) views[1]);
                    }
                }.withPayload(payload));
            }
        }.withPayload(hint, txt));
        hint.startAnimation(animationSetb);

        // Keeps the hand above the hint views just added.
        handView.bringToFront();
    }

    /**
     * Step 2: moves the hand to dragModeButton, taps it with synthetic events, shows a
     * hint bubble for 6 seconds and chains to playDragDemo. Each step checks disabled on entry, so
     * disabling stops the chain at the next step and clears the guide views.
     */
    private void showDragHint() {
        // A skipped run stops here, before any view is built or the counter moves.
        if(disabled) {
            removeGuideViews();
            return;
        }
        // The counter shows 2/16.
        updateStepText();

        final View view = launcher.dragModeButton;
        int[] windowPos = new int[2];
        view.getLocationOnScreen(windowPos);
        int[] coord = new int[] {windowPos[0] + view.getWidth()/2, windowPos[1] + view.getHeight()/2};

        // Same delta rule as step 1: the target minus the tip offset minus the margins committed
        // by the previous step.
        int x = coord[0] - offsetX - handParams.leftMargin;
        int y = coord[1] - offsetY - handParams.topMargin;

        // move cursor to the center of the view
        TranslateAnimation animation = new TranslateAnimation(0, x, 0, y);
        animation.setInterpolator(new Interpolators.AccelerateInterpolator());
        animation.setDuration(1000);
        animation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // As in step 1, the posted runnable presses, commits the margins, adds a marker
                // and schedules the release delayMs later. After the ripple it calls playDragDemo.
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] arr = (Object[])payload;
                        View v = (View) arr[0];
                        int[] coord = (int[]) arr[1];

                        // create fake touch events
                        v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));

                        // position the hand icon
                        handParams.leftMargin = coord[0] - offsetX;
                        handParams.topMargin = coord[1] - offsetY;
                        handView.requestLayout();

                        // create touch feedback
                        final ImageView touchView = new ImageView(launcher);
                        touchView.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.leftMargin = coord[0] - touchBitmap.getWidth()/2;
                        layoutParams.topMargin = coord[1] - touchBitmap.getHeight()/2;
                        launcher.rootLayout.addView(touchView, layoutParams);

                        // animate touch feedback
                        Runnable r = new ArgRunnable() {
                            @Override
                            public void run() {
                                Object[] arr = (Object[])payload;
                                View v = (View) arr[0];
                                View touchView = (View) arr[1];

                                // simulate touch up event
                                v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, 0, 0, 0));

                                // fade and scale out the touch feedback
                                ScaleAnimation scaleAnimation = new ScaleAnimation(1, pulseScale, 1, pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
                                scaleAnimation.setDuration(pulseDuration);
                                scaleAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                                alphaAnimation.setDuration(pulseDuration);
                                alphaAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AnimationSet animationSet = new AnimationSet(false);
                                animationSet.addAnimation(scaleAnimation);
                                animationSet.addAnimation(alphaAnimation);
                                // Removing the marker and calling playDragDemo share one posted
                                // runnable, so the drag demo begins only after the ripple ends.
                                animationSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchView = (View) payload;
                                                launcher.rootLayout.removeView(touchView);
                                                playDragDemo();
                                            }
                                        }.withPayload(payload));
                                    }
                                }.withPayload(touchView));
                                touchView.startAnimation(animationSet);
                            }
                        }.withPayload(v, touchView);

                        // r runs delayMs after the press. Its payload (v, touchView) holds the
                        // pressed view and the marker it releases.
                        launcher.handler.postDelayed(r, delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(view, coord));
        handView.startAnimation(animation);

        // present a hint to the user
        ImageView hintView = new ImageView(launcher);
        hintView.setImageBitmap(arrowUpBitmap);
        TextView hintText = new TextView(launcher);
        // The message is two string resources joined by a space.
        String message = launcher.getResources().getString(R.string.dragmode) + " " + launcher.getResources().getString(R.string.enabled);
        hintText.setText(message);
        NinePatchDrawable drawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        hintText.setPadding(paddingX, paddingY, paddingX, paddingY);
        // Measured without limits, so its natural width can centre and clamp it before layout.
        hintText.measure(0, 0);
        hintText.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(hintText, drawable);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The arrow is centred under dragModeButton, the bubble goes under the arrow, and the
        // bubble is clamped to the screen width.
        params.leftMargin = windowPos[0] + (view.getWidth() - arrowUpBitmap.getWidth())/2;
        params.topMargin = windowPos[1] + view.getHeight();

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = windowPos[0] + (view.getWidth() - hintText.getMeasuredWidth())/2;
        textParams.topMargin = windowPos[1] + view.getHeight() + arrowUpBitmap.getHeight();

        // Largest left margin that keeps the whole bubble on screen; the next two checks apply it,
        // then the floor of 0.
        int rightBound = AppGlobals.waveWidth - hintText.getMeasuredWidth();
        if(textParams.leftMargin > rightBound)
            textParams.leftMargin = rightBound;
        if(textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        launcher.rootLayout.addView(hintView, params);
        launcher.rootLayout.addView(hintText, textParams);

        // This hint lasts longer than step 1's: fade in from 0 to 1000 ms, fade out from 5500 to
        // 6000 ms, while the next steps run underneath it.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        alphaAnimation2.setStartOffset(5500);
        alphaAnimation2.setDuration(500);
        AnimationSet animationSet2 = new AnimationSet(false);
        animationSet2.addAnimation(alphaAnimation);
        animationSet2.addAnimation(alphaAnimation2);
        hintText.startAnimation(animationSet2);

        AlphaAnimation alphaAnimation3 = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimation4 = new AlphaAnimation(1, 0);
        alphaAnimation3.setDuration(1000);
        alphaAnimation4.setStartOffset(5500);
        alphaAnimation4.setDuration(500);
        AnimationSet animationSet3 = new AnimationSet(false);
        animationSet3.addAnimation(alphaAnimation3);
        animationSet3.addAnimation(alphaAnimation4);
        // The arrow's set carries the listener that removes both views; the text's set has the
        // same timing and no listener.
        animationSet3.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] arr = (Object[]) payload;
                        launcher.rootLayout.removeView((View)arr[0]);
                        launcher.rootLayout.removeView((View)arr[1]);
                    }
                }.withPayload(payload));
            }
        }.withPayload(hintView, hintText));
        hintView.startAnimation(animationSet3);
        handView.bringToFront();
    }

    /**
     * Step 3: moves the hand to the center of the wave area, drags through five timed
     * segments with synthetic DOWN, MOVE and UP events sent to dragArea, then calls
     * onDemoFinished.
     */
    private void playDragDemo() {
        // Skip check for step 3.
        if(disabled) {
            removeGuideViews();
            return;
        }
        // The counter shows 3/16.
        updateStepText();

        View view = launcher.dragArea;
        int[] windowPos = new int[2];
        view.getLocationOnScreen(windowPos);
        // The target is the centre of the wave area: (540, 360) for a 1080 by 720 area.
        int[] coord = new int[] {AppGlobals.waveWidth/2, AppGlobals.waveHeight/2};

        int x = coord[0] - offsetX - handParams.leftMargin;
        int y = coord[1] - offsetY - handParams.topMargin;

        // enable drawing cache
        handView.setDrawingCacheEnabled(true);

        // move cursor to the center
        TranslateAnimation animation = new TranslateAnimation(0, x, 0, y);
        // This move has no interpolator set, unlike the moves in steps 1 and 2.
        animation.setDuration(1000);
        animation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // After the move the margins are committed, then a second post builds the marker
                // and starts the drag, which queues that work behind the layout request.
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] arr = (Object[])payload;
                        View v = (View) arr[0];
                        int[] coord = (int[]) arr[1];

                        // position the hand icon
                        handParams.leftMargin = coord[0] - offsetX;
                        handParams.topMargin = coord[1] - offsetY;
                        handView.requestLayout();

                        // present an animated pointer to the user
                        launcher.handler.post(new ArgRunnable() {
                            @Override
                            public void run() {
                                // The payload is the same (view, coord) pair handed down from the
                                // listener.
                                Object[] arr = (Object[]) payload;
                                View v = (View) arr[0];
                                int[] coord = (int[]) arr[1];

                                final ImageView touchView = new ImageView(launcher);
                                touchView.setImageBitmap(touchBitmap);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.leftMargin = coord[0] - touchBitmap.getWidth() / 2;
                                layoutParams.topMargin = coord[1] - touchBitmap.getHeight() / 2;
                                // The marker is centred on the press point and later follows the
                                // hand through its own set of plain copies.
                                launcher.rootLayout.addView(touchView, layoutParams);

                                // simulate touch down event
                                launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_DOWN, 0, 0, 0));

                                // The drag moves by 20% of the wave area: xStep 216 and yStep 144
                                // for 1080 by 720.
                                int xStep = (int) (AppGlobals.waveWidth * 0.2);
                                int yStep = (int) (AppGlobals.waveHeight * 0.2);
                                Interpolators.AccelerateInterpolator interpolator = new Interpolators.AccelerateInterpolator();

                                // The five legs run in one AnimationSet, which composes every
                                // child on each frame; a child sits at its start value before its
                                // offset and at its end value after it. Each leg starts where the
                                // previous one ends, so legs not yet running cancel out: at 0 ms x
                                // is 216 - 216 and y is -144 + 144, both zero. The path goes right
                                // to 216, left to -216, diagonally to (0, -144), down to 144 and
                                // back to 0.
                                TranslateAnimation tA1 = new TranslateAnimation(0, xStep, 0, 0) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        // Each frame of this leg sends one ACTION_MOVE to dragArea
                                        // with the leg's own translation read from its matrix. A
                                        // frame with interpolated time 0, or one after the leg has
                                        // ended, sends nothing. Because of the cancelling start
                                        // values, this leg's translation equals the hand's total
                                        // offset from where the DOWN was sent.
                                        if (interpolatedTime > 0f && !hasEnded()) {
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    }
                                };
                                tA1.setInterpolator(interpolator);
                                tA1.setDuration(500);
                                // The b copy has the same values and timing but sends no events.
                                // It moves the marker, so only one MOVE stream reaches dragArea.
                                TranslateAnimation tA1b = new TranslateAnimation(0, xStep, 0, 0);
                                tA1b.setInterpolator(interpolator);
                                tA1b.setDuration(500);

                                // Second leg, 500 to 1500 ms: from +xStep to -xStep, twice the
                                // first leg's distance in twice its time.
                                TranslateAnimation tA2 = new TranslateAnimation(xStep, -xStep, 0, 0) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        if (interpolatedTime > 0f && !hasEnded()) {
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    }
                                };
                                tA2.setInterpolator(interpolator);
                                tA2.setStartOffset(500);
                                tA2.setDuration(1000);
                                TranslateAnimation tA2b = new TranslateAnimation(xStep, -xStep, 0, 0);
                                tA2b.setInterpolator(interpolator);
                                tA2b.setStartOffset(500);
                                tA2b.setDuration(1000);

                                // Third leg, 1500 to 2000 ms: x returns from -xStep to 0 while y
                                // rises to -yStep.
                                TranslateAnimation tA3 = new TranslateAnimation(-xStep, 0, 0, -yStep) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        if (interpolatedTime > 0f && !hasEnded()) {
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    }
                                };
                                tA3.setInterpolator(interpolator);
                                tA3.setStartOffset(1500);
                                tA3.setDuration(500);
                                TranslateAnimation tA3b = new TranslateAnimation(-xStep, 0, 0, -yStep);
                                tA3b.setInterpolator(interpolator);
                                tA3b.setStartOffset(1500);
                                tA3b.setDuration(500);

                                // Fourth leg, 2000 to 3000 ms: y goes from -yStep down to +yStep.
                                TranslateAnimation tA4 = new TranslateAnimation(0, 0, -yStep, yStep) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        if (interpolatedTime > 0f && !hasEnded()) {
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    }
                                };
                                tA4.setInterpolator(interpolator);
                                tA4.setStartOffset(2000);
                                tA4.setDuration(1000);
                                TranslateAnimation tA4b = new TranslateAnimation(0, 0, -yStep, yStep);
                                tA4b.setInterpolator(interpolator);
                                tA4b.setStartOffset(2000);
                                tA4b.setDuration(1000);

                                // Last leg, 3000 to 3500 ms: y returns to 0, so the path ends
                                // where it began.
                                TranslateAnimation tA5 = new TranslateAnimation(0, 0, yStep, 0) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        if (interpolatedTime > 0f && !hasEnded()) {
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    }
                                };
                                tA5.setInterpolator(interpolator);
                                tA5.setStartOffset(3000);
                                tA5.setDuration(500);
                                TranslateAnimation tA5b = new TranslateAnimation(0, 0, yStep, 0);
                                tA5b.setInterpolator(interpolator);
                                tA5b.setStartOffset(3000);
                                tA5b.setDuration(500);

                                // Only the last leg has a listener. Child animations report their
                                // end from the set's frames, so the release comes when the whole
                                // 3500 ms path is done.
                                tA5.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                Object[] arr = (Object[]) payload;
                                                View v = (View) arr[0];
                                                View touchView = (View) arr[1];

                                                // simulate touch up event
                                                v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                        MotionEvent.ACTION_UP, 0, 0, 0));

                                                // fade and scale out the touch feedback
                                                ScaleAnimation scaleAnimation = new ScaleAnimation(1, pulseScale, 1, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                                scaleAnimation.setDuration(pulseDuration);
                                                scaleAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                                                alphaAnimation.setDuration(pulseDuration);
                                                alphaAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                                AnimationSet animationSet = new AnimationSet(false);
                                                animationSet.addAnimation(scaleAnimation);
                                                animationSet.addAnimation(alphaAnimation);
                                                animationSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        launcher.handler.post(new ArgRunnable() {
                                                            @Override
                                                            public void run() {
                                                                View touchView = (View) payload;
                                                                launcher.rootLayout.removeView(touchView);
                                                            }
                                                        }.withPayload(payload));
                                                    }
                                                }.withPayload(touchView));
                                                touchView.startAnimation(animationSet);

                                                // Called right after the ripple starts rather than
                                                // at its end, so the next step begins while the
                                                // marker still fades; the marker's own listener
                                                // removes it.
                                                onDemoFinished();
                                            }
                                        }.withPayload(payload));
                                    }
                                }.withPayload(v, touchView));
                                // Both sets start in the same frame, so the hand and the marker
                                // stay together.
                                AnimationSet animationSet = new AnimationSet(false);
                                animationSet.addAnimation(tA1);
                                animationSet.addAnimation(tA2);
                                animationSet.addAnimation(tA3);
                                animationSet.addAnimation(tA4);
                                animationSet.addAnimation(tA5);
                                handView.startAnimation(animationSet);
                                // Plain copies, so the marker's path matches the hand's without
                                // sending a second stream of events.
                                AnimationSet animationSetB = new AnimationSet(false);
                                animationSetB.addAnimation(tA1b);
                                animationSetB.addAnimation(tA2b);
                                animationSetB.addAnimation(tA3b);
                                animationSetB.addAnimation(tA4b);
                                animationSetB.addAnimation(tA5b);
                                touchView.startAnimation(animationSetB);
                            }
                        }.withPayload(v, coord));
                    }
                }.withPayload(payload));
            }
        }.withPayload(view, coord));
        handView.startAnimation(animation);
    }

    // Links the drag demo to the rotate hint; it is no step of its own, so the counter stays.
    private void onDemoFinished() {
        showRotateHint();
    }

    /**
     * Step 4: moves the hand to rotateButton, presses and releases it with synthetic events, and
     * shows an arrow and a bubble under it for six seconds. The ripple's end listener calls
     * showCenterHint.
     */
    private void showRotateHint() {
        if (disabled) {
            removeGuideViews();
        } else {
            // The counter shows 4/16.
            updateStepText();

            View button = launcher.rotateButton;

            int[] src = new int[2];
            button.getLocationOnScreen(src);
            // Centre of the live button from its screen position; the hint below uses src, its
            // top-left.
            int[] center = { src[0] + button.getWidth() / 2, src[1] + button.getHeight() / 2 };

            // Delta from the margins that step 3 committed at the wave-area centre.
            int x1 = center[0] - offsetX - handParams.leftMargin;
            int y1 = center[1] - offsetY - handParams.topMargin;

            TranslateAnimation anim = new TranslateAnimation(0, x1, 0, y1);
            anim.setInterpolator(new Interpolators.AccelerateInterpolator());
            anim.setDuration(1000);

            // When the move ends, the posted runnable presses, commits the hand, adds a marker and
            // schedules the release with payload (button, img).
            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            // Arguments come back in the order given to withPayload(button, center), and
                            // the casts must follow that order.
                            View button = (View) ((Object[]) payload)[0];
                            int[] center = (int[]) ((Object[]) payload)[1];

                            button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));

                            // Here center is the button center passed through the payload. Setting
                            // the margins to center minus offset commits the end of the move to
                            // the layout; without it the pointer would jump back when the
                            // animation ends.
                            handParams.leftMargin = center[0] - offsetX;
                            handParams.topMargin = center[1] - offsetY;
                            handView.requestLayout();

                            // The marker is centred on the button centre and is removed by the
                            // ripple's end listener.
                            final ImageView img = new ImageView(launcher);
                            img.setImageBitmap(touchBitmap);

                            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rl.leftMargin = center[0] - touchBitmap.getWidth() / 2;
                            rl.topMargin = center[1] - touchBitmap.getHeight() / 2;

                            launcher.rootLayout.addView(img, rl);

                            // Release and ripple come delayMs after the press.
                            launcher.handler.postDelayed(new ArgRunnable() {
                                @Override
                                public void run() {
                                    View button = (View) ((Object[]) payload)[0];
                                    View img = (View) ((Object[]) payload)[1];

                                    button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                            MotionEvent.ACTION_UP, 0, 0, 0));

                                    ScaleAnimation pulse = new ScaleAnimation(1.0f, pulseScale, 1.0f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                    pulse.setDuration(pulseDuration);
                                    pulse.setInterpolator(new Interpolators.DecelerateInterpolator());

                                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                                    fade.setDuration(pulseDuration);
                                    fade.setInterpolator(new Interpolators.DecelerateInterpolator());

                                    AnimationSet animSet = new AnimationSet(false);
                                    animSet.addAnimation(pulse);
                                    animSet.addAnimation(fade);
                                    animSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            launcher.handler.post(new ArgRunnable() {
                                                @Override
                                                public void run() {
                                                    View img = (View) payload;
                                                    launcher.rootLayout.removeView(img);

                                                    // Step 5 starts only after the marker is gone.
                                                    showCenterHint();
                                                }
                                            }.withPayload(payload));
                                        }
                                    }.withPayload(img));
                                    img.startAnimation(animSet);
                                }
                            }.withPayload(button, img), delayMs);
                        }
                    }.withPayload(payload));
                }
            }.withPayload(button, center));
            // The hint is built while the hand is still on its way.
            handView.startAnimation(anim);

            ImageView img = new ImageView(launcher);
            img.setImageBitmap(arrowUpBitmap);

            // Bubble text, measured before placement so it can be centred and clamped.
            final TextView txtView = new TextView(launcher);
            txtView.setText(launcher.getResources().getString(R.string.rotatemode) + " " + launcher.getResources().getString(R.string.enabled));

            NinePatchDrawable bubbleBackground = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtView.setPadding(paddingX, paddingY, paddingX, paddingY);
            txtView.measure(0, 0);
            txtView.setTextColor(textColor);
            AppGlobals.setBackgroundCompat(txtView, bubbleBackground);

            RelativeLayout.LayoutParams img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The arrow goes under the button's centre and the bubble under the arrow.
            img_params.leftMargin = src[0] + (button.getWidth() - arrowUpBitmap.getWidth()) / 2;
            img_params.topMargin = src[1] + (button.getHeight());

            RelativeLayout.LayoutParams txt_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            txt_params.leftMargin = src[0] + (button.getWidth() - txtView.getMeasuredWidth()) / 2;
            txt_params.topMargin = src[1] + (button.getHeight()) + arrowUpBitmap.getHeight();

            // The clamp keeps the bubble inside 0..waveWidth - width.
            int lim = AppGlobals.waveWidth - txtView.getMeasuredWidth();
            if (txt_params.leftMargin > lim) txt_params.leftMargin = lim;
            if (txt_params.leftMargin < 0) txt_params.leftMargin = 0;

            launcher.rootLayout.addView(img, img_params);
            launcher.rootLayout.addView(txtView, txt_params);

            AlphaAnimation intro = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation outro = new AlphaAnimation(1.0f, 0.0f);

            intro.setDuration(1000);
            // Fade out from 5500 to 6000 ms, written as 5000 + 500. The arrow's set below uses the
            // same timing and removes both views.
            outro.setStartOffset(5000 + 500);
            outro.setDuration(500);

            final AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(intro);
            animSet.addAnimation(outro);

            txtView.startAnimation(animSet);

            AlphaAnimation intro2 = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation outro2 = new AlphaAnimation(1.0f, 0.0f);

            intro2.setDuration(1000);
            outro2.setStartOffset(5000 + 500);
            outro2.setDuration(500);

            final AnimationSet animSet2 = new AnimationSet(false);
            animSet2.addAnimation(intro2);
            animSet2.addAnimation(outro2);
            animSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            Object[] views = (Object[]) payload;

                            launcher.rootLayout.removeView((View) views[0]);
                            launcher.rootLayout.removeView((View) views[1]);
                        }
                    }.withPayload(payload));
                }
            }.withPayload(img, txtView));
            // Only the arrow's set removes views; it clears both at the 6000 ms mark.
            img.startAnimation(animSet2);

            handView.bringToFront();
        }
    }

    /**
     * Step 5: moves the hand onto the deck surface and drags it up, right, then across to the
     * left, sending MOVE events to deckSurface, with each leg started by the previous leg's end
     * listener. At the end the hand and marker are committed to the final point, the ripple plays
     * and showResetHint follows. This step shows no bubble.
     */
    private void showCenterHint() {
        if (disabled) {
            removeGuideViews();
        } else {
            // The counter shows 5/16.
            updateStepText();

            View src = launcher.deckSurface;

            int[] location1 = new int[2];
            src.getLocationOnScreen(location1);
            // The screen position read just above is overwritten. The target is the horizontal
            // centre, and below the vertical centre by 20% of the width: (540, 576) for 1080 by
            // 720.
            location1[0] = AppGlobals.waveWidth / 2;
            location1[1] = (AppGlobals.waveHeight / 2) + (int) (AppGlobals.waveWidth * 0.20);

            // Delta from the committed margins, as in every move.
            int x1 = location1[0] - offsetX - handParams.leftMargin;
            int y1 = location1[1] - offsetY - handParams.topMargin;

            // Same drawing-cache call that steps 3 and 8 make before their drags.
            handView.setDrawingCacheEnabled(true);
            // No interpolator on this move; the swipe legs below use accelerate.
            TranslateAnimation anim = new TranslateAnimation(0, x1, 0, y1);
            anim.setDuration(1000);
            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            View src = (View) ((Object[]) payload)[0];
                            int[] location1 = (int[]) ((Object[]) payload)[1];

                            // Commit the target before the swipe, so the swipe offsets are
                            // measured from here.
                            handParams.leftMargin = location1[0] - offsetX;
                            handParams.topMargin = location1[1] - offsetY;
                            handView.requestLayout();

                            // Second post: the marker and the swipe start on a later handler turn,
                            // after the margins above are committed.
                            launcher.handler.post(new ArgRunnable() {
                                @Override
                                public void run() {
                                    View src = (View) ((Object[]) payload)[0];
                                    int[] location = (int[]) ((Object[]) payload)[1];

                                    ImageView img = new ImageView(launcher);
                                    img.setImageBitmap(touchBitmap);
                                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                    rl.leftMargin = location[0] - touchBitmap.getWidth() / 2;
                                    rl.topMargin = location[1] - touchBitmap.getHeight() / 2;

                                    launcher.rootLayout.addView(img, rl);

                                    // The press goes to deckSurface at (0, 0) in its coordinates.
                                    // The MOVEs that follow carry offsets from that point.
                                    launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                            MotionEvent.ACTION_DOWN, 0, 0, 0));

                                    // The sweep is scaled by screen width. With waveWidth 1080,
                                    // sweep is {432, 270}: the pointer goes up 270 px, then right
                                    // to +432, then back across 864 px to -432, all at y = -270.
                                    int[] sweep = { (int) (AppGlobals.waveWidth * 0.4), (int) (AppGlobals.waveWidth * 0.25) };
                                    Interpolators.AccelerateInterpolator swipeUpInterpolator = new Interpolators.AccelerateInterpolator();

                                    // Each swipe step feeds the pointer's current offset to the deck as a move event
                                    final TranslateAnimation swipeUpAnim = new TranslateAnimation(0, 0, 0, -sweep[1]) {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            super.applyTransformation(interpolatedTime, t);
                                            // There is no guard here, unlike in the drag demo, so
                                            // every frame of this leg sends a MOVE, its first and
                                            // last included.
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    };
                                    swipeUpAnim.setInterpolator(swipeUpInterpolator);
                                    swipeUpAnim.setDuration(500);

                                    // A plain copy with the same values and timing moves the
                                    // marker beside the hand without sending events.
                                    TranslateAnimation swipeUpDummy = new TranslateAnimation(0, 0, 0, -sweep[1]);
                                    swipeUpDummy.setInterpolator(swipeUpInterpolator);
                                    swipeUpDummy.setDuration(500);

                                    // Each leg starts the next from its end listener and passes
                                    // the same payload (img, sweep) along.
                                    swipeUpAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Posted from the end callback, so the next leg starts
                                            // on a later handler turn, and startAnimation on
                                            // handView replaces the finished leg.
                                            launcher.handler.post(new ArgRunnable() {
                                                @Override
                                                public void run() {
                                                    View img = (View) ((Object[]) payload)[0];
                                                    int[] sweep = (int[]) ((Object[]) payload)[1];

                                                    // Starts where the up leg ended (y = -sweep[1]) so
                                                    // the pointer does not jump; only x changes, from 0
                                                    // to sweep[0].
                                                    final TranslateAnimation swipeRightAnim = new TranslateAnimation(0, sweep[0], -sweep[1], -sweep[1]) {
                                                        @Override
                                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                            super.applyTransformation(interpolatedTime, t);
                                                            t.getMatrix().getValues(matrixValues);

                                                            launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                                        }
                                                    };
                                                    Interpolators.AccelerateInterpolator swipeRightInterpolator = new Interpolators.AccelerateInterpolator();
                                                    swipeRightAnim.setInterpolator(swipeRightInterpolator);
                                                    // Right leg: 750 ms for sweep[0] px, 432 px at
                                                    // waveWidth 1080.
                                                    swipeRightAnim.setDuration(750);

                                                    // The marker's copy of the right leg, using the same
                                                    // interpolator object.
                                                    TranslateAnimation dummy = new TranslateAnimation(0, sweep[0], -sweep[1], -sweep[1]);
                                                    dummy.setInterpolator(swipeRightInterpolator);
                                                    dummy.setDuration(750);

                                                    swipeRightAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            // Same hand-off as before: the posted runnable
                                                            // builds the left leg from the payload (img, sweep).
                                                            launcher.handler.post(new ArgRunnable() {
                                                                @Override
                                                                public void run() {
                                                                    View img = (View) ((Object[]) payload)[0];
                                                                    int[] sweep = (int[]) ((Object[]) payload)[1];

                                                                    // Runs from +sweep[0] to -sweep[0], twice the
                                                                    // previous leg's distance over twice its time. With
                                                                    // sweep[0] = 432 that is 864 px in 1500 ms against
                                                                    // 432 px in 750 ms, the same average speed.
                                                                    final TranslateAnimation swipeLeftAnim = new TranslateAnimation(sweep[0], -sweep[0], -sweep[1], -sweep[1]) {
                                                                        @Override
                                                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                                            super.applyTransformation(interpolatedTime, t);
                                                                            t.getMatrix().getValues(matrixValues);
                                                                            launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                                                        }
                                                                    };
                                                                    Interpolators.AccelerateInterpolator swipeLeftInterpolator = new Interpolators.AccelerateInterpolator();
                                                                    swipeLeftAnim.setInterpolator(swipeLeftInterpolator);
                                                                    swipeLeftAnim.setDuration(1_500);

                                                                    TranslateAnimation dummy = new TranslateAnimation(sweep[0], -sweep[0], -sweep[1], -sweep[1]);
                                                                    dummy.setInterpolator(swipeLeftInterpolator);
                                                                    dummy.setDuration(1_500);

                                                                    swipeLeftAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {
                                                                            // The last hand-off releases the touch, commits the
                                                                            // final offset and plays the ripple.
                                                                            launcher.handler.post(new ArgRunnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    View img = (View) ((Object[]) payload)[0];
                                                                                    int[] sweep = (int[]) ((Object[]) payload)[1];

                                                                                    // The UP goes at the final offset (-sweep[0],
                                                                                    // -sweep[1]), the point the last MOVE reached.
                                                                                    launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                                                            MotionEvent.ACTION_UP, -sweep[0], -sweep[1], 0));

                                                                                    // A TranslateAnimation only shifts drawing.
                                                                                    // Subtracting sweep commits the final offset
                                                                                    // (-sweep[0], -sweep[1]) to the layout so the
                                                                                    // pointer and the marker stay there once their
                                                                                    // animations end.
                                                                                    handParams.leftMargin -= sweep[0];
                                                                                    handParams.topMargin -= sweep[1];
                                                                                    handView.requestLayout();
                                                                                    ((RelativeLayout.LayoutParams) img.getLayoutParams()).leftMargin -= sweep[0];
                                                                                    ((RelativeLayout.LayoutParams) img.getLayoutParams()).topMargin -= sweep[1];
                                                                                    img.requestLayout();

                                                                                    // Ripple at the final point; its end listener
                                                                                    // removes the marker and starts step 6.
                                                                                    ScaleAnimation pulse = new ScaleAnimation(1.0f, pulseScale, 1.0f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                                                                    pulse.setDuration(pulseDuration);
                                                                                    pulse.setInterpolator(new Interpolators.DecelerateInterpolator());

                                                                                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                                                                                    fade.setDuration(pulseDuration);
                                                                                    fade.setInterpolator(new Interpolators.DecelerateInterpolator());

                                                                                    AnimationSet animSet = new AnimationSet(false);
                                                                                    animSet.addAnimation(pulse);
                                                                                    animSet.addAnimation(fade);
                                                                                    animSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                                                        @Override
                                                                                        public void onAnimationEnd(Animation animation) {
                                                                                            launcher.handler.post(new ArgRunnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    View img = (View) payload;

                                                                                                    launcher.rootLayout.removeView(img);

                                                                                                    showResetHint();
                                                                                                }
                                                                                            }.withPayload(payload));
                                                                                        }
                                                                                    }.withPayload(img));
                                                                                    img.startAnimation(animSet);
                                                                                }
                                                                            }.withPayload(payload));
                                                                        }
                                                                    }.withPayload(payload));
                                                                    // Hand and marker start their legs together, and the
                                                                    // marker's copy has the same values, so they stay
                                                                    // aligned.
                                                                    handView.startAnimation(swipeLeftAnim);
                                                                    img.startAnimation(dummy);
                                                                }
                                                            }.withPayload(payload));
                                                        }
                                                    }.withPayload(payload));
                                                    handView.startAnimation(swipeRightAnim);
                                                    img.startAnimation(dummy);
                                                }
                                            }.withPayload(payload));
                                        }
                                    }.withPayload(img, sweep));
                                    // The up leg starts the chain. The whole swipe takes 500 + 750
                                    // + 1500 = 2750 ms.
                                    handView.startAnimation(swipeUpAnim);
                                    img.startAnimation(swipeUpDummy);
                                }
                            }.withPayload(src, location1));
                        }
                    }.withPayload(payload));
                }
            }.withPayload(src, location1));
            // This move starts everything in this method; all later work comes from its end
            // listener.
            handView.startAnimation(anim);
        }
    }

    /**
     * Step 6: taps resetButton and shows a right-pointing arrow and a bubble to its left. After
     * the release it waits 500 ms and calls animateToLockPosition, without waiting for the ripple
     * or for the three-second hint.
     */
    private void showResetHint() {
        if (disabled) {
            removeGuideViews();
        } else {
            // The counter shows 6/16.
            updateStepText();

            View button = launcher.resetButton;

            int[] src = new int[2];
            button.getLocationOnScreen(src);
            int[] center = { src[0] + button.getWidth() / 2, src[1] + button.getHeight() / 2 };

            // Delta from the margins that step 5 shifted by the sweep.
            int x1 = center[0] - offsetX - handParams.leftMargin;
            int y1 = center[1] - offsetY - handParams.topMargin;

            TranslateAnimation anim = new TranslateAnimation(0, x1, 0, y1);
            anim.setInterpolator(new Interpolators.AccelerateInterpolator());
            anim.setDuration(1000);

            // The posted runnable presses, commits the hand, adds the marker and schedules the
            // release with payload (button, img).
            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            View button = (View) ((Object[]) payload)[0];
                            int[] center = (int[]) ((Object[]) payload)[1];

                            button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));

                            handParams.leftMargin = center[0] - offsetX;
                            handParams.topMargin = center[1] - offsetY;
                            handView.requestLayout();

                            final ImageView img = new ImageView(launcher);
                            img.setImageBitmap(touchBitmap);

                            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rl.leftMargin = center[0] - touchBitmap.getWidth() / 2;
                            rl.topMargin = center[1] - touchBitmap.getHeight() / 2;

                            launcher.rootLayout.addView(img, rl);

                            launcher.handler.postDelayed(new ArgRunnable() {
                                @Override
                                public void run() {
                                    View button = (View) ((Object[]) payload)[0];
                                    View img = (View) ((Object[]) payload)[1];

                                    button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                            MotionEvent.ACTION_UP, 0, 0, 0));

                                    ScaleAnimation pulse = new ScaleAnimation(1.0f, pulseScale, 1.0f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                    pulse.setDuration(pulseDuration);
                                    pulse.setInterpolator(new Interpolators.DecelerateInterpolator());

                                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                                    fade.setDuration(pulseDuration);
                                    fade.setInterpolator(new Interpolators.DecelerateInterpolator());

                                    AnimationSet animSet = new AnimationSet(false);
                                    animSet.addAnimation(pulse);
                                    animSet.addAnimation(fade);
                                    // This ripple's end only removes the marker; the next step is
                                    // timed on its own below.
                                    animSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            launcher.handler.post(new ArgRunnable() {
                                                @Override
                                                public void run() {
                                                    View img = (View) payload;
                                                    launcher.rootLayout.removeView(img);
                                                }
                                            }.withPayload(payload));
                                        }
                                    }.withPayload(img));
                                    img.startAnimation(animSet);

                                    // Posted 500 ms after the release, so step 7 starts while the
                                    // ripple and this step's hint may still be on screen.
                                    launcher.handler.postDelayed(new ArgRunnable() {
                                        @Override
                                        public void run() {
                                            animateToLockPosition();
                                        }
                                    }, 500);
                                }
                            }.withPayload(button, img), delayMs);
                        }
                    }.withPayload(payload));
                }
            }.withPayload(button, center));
            // The hint is built while the hand travels.
            handView.startAnimation(anim);

            ImageView img = new ImageView(launcher);
            // The arrow points right at the button from its left side.
            img.setImageBitmap(arrowRightBitmap);

            final TextView txtView = new TextView(launcher);
            txtView.setText(launcher.getResources().getString(R.string.resetdjposition));

            NinePatchDrawable bubbleBackground = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();

            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtView.setPadding(paddingX, paddingY, paddingX, paddingY);
            txtView.measure(0, 0);
            txtView.setTextColor(textColor);
            AppGlobals.setBackgroundCompat(txtView, bubbleBackground);

            RelativeLayout.LayoutParams img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The arrow's right edge meets the button's left edge, centred vertically: a button at
            // (900, 200), 80 high, with a 40 by 40 arrow gives (860, 220).
            img_params.leftMargin = (src[0] - arrowRightBitmap.getWidth());
            img_params.topMargin = (src[1] + (button.getHeight() - arrowRightBitmap.getHeight()) / 2);

            RelativeLayout.LayoutParams txt_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The bubble ends where the arrow begins: a 400 px bubble with the values above gives
            // left 460.
            txt_params.leftMargin = (src[0] - arrowRightBitmap.getWidth() - txtView.getMeasuredWidth());
            txt_params.topMargin = (src[1] + (button.getHeight() - txtView.getMeasuredHeight()) / 2);

            // Only this hint clamps its top margin, so a bubble taller than the button near the
            // top edge starts at 0.
            if (txt_params.topMargin < 0) txt_params.topMargin = 0;

            // Then it is clamped horizontally like the others. A bubble pushed back to 0 on the
            // left may cover the arrow.
            int lim = AppGlobals.waveWidth - txtView.getMeasuredWidth();
            if (txt_params.leftMargin > lim) txt_params.leftMargin = lim;
            if (txt_params.leftMargin < 0) txt_params.leftMargin = 0;

            launcher.rootLayout.addView(img, img_params);
            launcher.rootLayout.addView(txtView, txt_params);

            AlphaAnimation intro = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation outro = new AlphaAnimation(1.0f, 0.0f);

            intro.setDuration(1000);
            // Shorter timing than steps 2 to 5: fade out from 2500 to 3000 ms.
            outro.setStartOffset(2500);
            outro.setDuration(500);

            final AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(intro);
            animSet.addAnimation(outro);

            txtView.startAnimation(animSet);

            AlphaAnimation intro2 = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation outro2 = new AlphaAnimation(1.0f, 0.0f);

            intro2.setDuration(1000);
            outro2.setStartOffset(2500);
            outro2.setDuration(500);

            final AnimationSet animSet2 = new AnimationSet(false);
            animSet2.addAnimation(intro2);
            animSet2.addAnimation(outro2);
            // As elsewhere, only the arrow's set removes both views, here at 3000 ms.
            animSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            Object[] views = (Object[]) payload;

                            launcher.rootLayout.removeView((View) views[0]);
                            launcher.rootLayout.removeView((View) views[1]);
                        }
                    }.withPayload(payload));
                }
            }.withPayload(img, txtView));
            img.startAnimation(animSet2);

            handView.bringToFront();
        }
    }

	/**
	 * Animate hand from one place to the next pressing down and release the lock button
	 */
	private void animateToLockPosition() {
		
		if (disabled) // Possible we were cancelled in the middle of animation
		{
			removeGuideViews();
		}
		else {

			// The counter shows 7/16.
			updateStepText();
			
			View button = launcher.lockButton;
			
			int[] loc = new int[2];
			button.getLocationOnScreen(loc);
			
			// Centre of lockButton, where the hand's tip is placed.
			int[] center = {loc[0] + button.getWidth() / 2, loc[1] + button.getHeight() / 2};

	        Interpolators.AccelerateInterpolator interp = new Interpolators.AccelerateInterpolator();
	        
	        // The hand starts from its current position, so the animation begins at 0
	        int dx = center[0] - offsetX - handParams.leftMargin;
	        // Delta from the margins that step 6 committed at resetButton.
	        int dy = center[1] - offsetY - handParams.topMargin;
	        
	        TranslateAnimation toLock = new TranslateAnimation(
	        		0, dx, 
	        		0, dy);
	        toLock.setInterpolator(interp);
	        toLock.setDuration(1000); 
	        
	        toLock.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
			        
					// The posted runnable presses lockButton, commits the hand at its centre,
					// shows the marker and releases delayMs later. The ripple's end calls
					// playDragRotateHint.
					launcher.handler.post(new ArgRunnable() {
						@Override
						public void run() {
							// Perform the lock

							Object[] args = (Object[])payload;
							View button = (View)args[0];
							int[] anchor = (int[])args[1];
							
							button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
									System.currentTimeMillis(), 
							        MotionEvent.ACTION_DOWN, 0, 0, 0));
							
							// Set position to new position
							handParams.leftMargin = anchor[0] - offsetX;
							// Committed before the marker is added, so the next step measures from
							// the lock button.
							handParams.topMargin = anchor[1] - offsetY;
					        handView.requestLayout();

							ImageView pulse = new ImageView(launcher);
					    	pulse.setImageBitmap(touchBitmap);
					    	RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
					    			RelativeLayout.LayoutParams.WRAP_CONTENT, 
					    			RelativeLayout.LayoutParams.WRAP_CONTENT);
					    	touchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					    	touchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					    	touchParams.leftMargin = anchor[0] - touchBitmap.getWidth() / 2;
					    	touchParams.topMargin = anchor[1] - touchBitmap.getHeight() / 2;
							launcher.rootLayout.addView(pulse, touchParams);
							
							// The release payload is (button, pulse), where pulse is the marker
							// ImageView, not an animation.
							launcher.handler.postDelayed(new ArgRunnable() {
					            @Override
					            public void run() {
					            	Object args[] = (Object[])payload;
					            	View button = (View)args[0];	
					            	View pulseView = (View)args[1];
					            	
					            	button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
											System.currentTimeMillis(), 
									        MotionEvent.ACTION_UP, 0, 0, 0));
		
					            	// Animate the pulse now
					            	ScaleAnimation pulse = new ScaleAnimation(
					            			1f, 
					            			pulseScale, 
					            			1f, 
					            			pulseScale,
					            			touchBitmap.getWidth() / 2, 
					            			touchBitmap.getHeight() / 2);
					            	pulse.setDuration(pulseDuration);
					            	pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
					            	
									// Alpha animation
									AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
									fadeOut.setDuration(pulseDuration);
									fadeOut.setInterpolator(new Interpolators.DecelerateInterpolator());
								    
								    AnimationSet fade = new AnimationSet(false);
								    fade.addAnimation(pulse);
								    fade.addAnimation(fadeOut);
								    // The next step waits for the ripple to end and the marker to
								    // be removed.
								    fade.setAnimationListener(new AnimationListeners.AnimationEndListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											launcher.handler.post(new ArgRunnable() {
												@Override
												public void run() {
													View pulseView = (View)payload;
													launcher.rootLayout.removeView(pulseView);
													// Proceed to the next hint
													playDragRotateHint();
												}
											}.withPayload(payload));
										}
									}.withPayload(pulseView));
					            	
								    pulseView.startAnimation(fade);
								}
					        }.withPayload(button, pulse), delayMs);
							
						}}.withPayload(payload));

				}
	        }.withPayload(button, center));
	        
	        // Start with this animation
	        handView.startAnimation(toLock);
	        
			// This hint uses the down-arrow image, placed under the button with the bubble under
			// it, as the layout code below works out.
			ImageView arrow = new ImageView(launcher);
			arrow.setImageBitmap(arrowDownBitmap);

			TextView hint = new TextView(launcher);
			hint.setText(launcher.getResources().getString(R.string.lockdjposition));

			// Create and set nine-patch background for text
			NinePatchDrawable bubbleBackground = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
					.setStretchX(1)
					.setStretchY(1)
					.build();

			// Same bubble style as the earlier steps: shared textSize, padding and colour,
			// measured before placement.
			hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			hint.setPadding(paddingX, paddingY, paddingX, paddingY);
			hint.measure(0, 0);
			hint.setTextColor(textColor);
			
			AppGlobals.setBackgroundCompat(hint, bubbleBackground);
			
	        RelativeLayout.LayoutParams arrowParms = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
	        		RelativeLayout.LayoutParams.WRAP_CONTENT);
	        arrowParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        arrowParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Arrow centered below the button
			arrowParms.leftMargin = loc[0] + (
					button.getWidth() - arrowDownBitmap.getWidth()) / 2;
			arrowParms.topMargin = loc[1] + 
					button.getHeight();

			RelativeLayout.LayoutParams textParms = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
	        		RelativeLayout.LayoutParams.WRAP_CONTENT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Text centered below the arrow
			textParms.leftMargin = loc[0] + (
					button.getWidth() - hint.getMeasuredWidth()) / 2;
			// The bubble top is below the button by the arrow's height.
			textParms.topMargin = loc[1] + 
					button.getHeight() +
					arrowDownBitmap.getHeight();
			
			// Keep the text on screen
			int maxWidth = AppGlobals.waveWidth - hint.getMeasuredWidth();
			
			if (textParms.leftMargin > maxWidth)
				textParms.leftMargin = maxWidth;
			
			if (textParms.leftMargin < 0)
				textParms.leftMargin = 0;			
			
	        // Add hint below button with arrow pointing to it
			launcher.rootLayout.addView(arrow, arrowParms);
			launcher.rootLayout.addView(hint, textParms);
	        
	        // Animate it
			AlphaAnimation on = new AlphaAnimation(0, 1);
			AlphaAnimation off = new AlphaAnimation(1, 0);
			
			on.setDuration(1000);

			// Fade out from 5500 to 6000 ms; the arrow's set removes both views at its end.
			off.setStartOffset(5500);
			off.setDuration(500);

		    AnimationSet s = new AnimationSet(false);
		    s.addAnimation(on);
		    s.addAnimation(off);
		    
		    hint.startAnimation(s);
		    
			// Alpha animation
			AlphaAnimation on2 = new AlphaAnimation(0, 1);
			AlphaAnimation off2 = new AlphaAnimation(1, 0);
			
			on2.setDuration(1000);

			off2.setStartOffset(5500);
			off2.setDuration(500);

			// Remove the arrow and hint once faded out
		    AnimationSet s2 = new AnimationSet(false);
		    s2.addAnimation(on2);
		    s2.addAnimation(off2);
		    // The removal listener sits on the arrow's set only, since both sets share the same
		    // timing.
		    s2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					launcher.handler.post(new ArgRunnable() {
						@Override
						public void run() {
							Object[] tags = (Object[])payload;
							launcher.rootLayout.removeView((View)tags[0]);
							launcher.rootLayout.removeView((View)tags[1]);
						}
					}.withPayload(payload));
				}
			}.withPayload(arrow, hint));

		    arrow.startAnimation(s2);
		    
		    handView.bringToFront();
		}
	}
	
	/**
	 *  Play the drag rotate animation: move the hand to the center of the screen, then drag it around
	 *  while sending touch events to the rotate button
	 */
	private void playDragRotateHint() {
		
		// Skip check for step 8.
		if (disabled)
		{
			removeGuideViews();
		}
		else {
			// The counter shows 8/16.
			updateStepText();
			
			View button = launcher.rotateButton;
			
			button.getLocationOnScreen(new int[2]);
			
			// The target is the wave-area centre, the same point as step 3's drag.
			int[] center = {AppGlobals.waveWidth / 2, AppGlobals.waveHeight / 2};
			
	        int dx = center[0] - offsetX - handParams.leftMargin;
	        int dy = center[1] - offsetY - handParams.topMargin;
			
			handView.setDrawingCacheEnabled(true);
	        
	        TranslateAnimation toCenter = new TranslateAnimation(
	        		0, dx, 
	        		0, dy);
	        // The move has no interpolator, as in step 3.
	        toCenter.setDuration(1000L); 
	        
	        // When the move ends, the posted runnable commits the centre, then a second post adds
	        // the marker and starts the drag.
	        toCenter.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					launcher.handler.post(new ArgRunnable() {
						@Override
						public void run() {
							// Set position to new position

							Object[] args = (Object[])payload;
							View button = (View)args[0];
							int[] center = (int[])args[1];

							// The centre becomes the hand's layout position before the drag.
							handParams.leftMargin = center[0] - offsetX;
							handParams.topMargin = center[1] - offsetY;
							
					        handView.requestLayout();
					    	
							// Posted again so the hand's new layout is applied first
							launcher.handler.post(new ArgRunnable() {
								@Override
								public void run() {

									Object[] args = (Object[])payload;
									View button = (View)args[0];
									int[] center = (int[])args[1];

									// The touch sprite that follows the hand
							    	ImageView pulse = new ImageView(launcher);
							    	pulse.setImageBitmap(touchBitmap);
							    	
									RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
									        RelativeLayout.LayoutParams.WRAP_CONTENT, 
									        RelativeLayout.LayoutParams.WRAP_CONTENT);
							        
									touchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									touchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
									
									touchParams.leftMargin = center[0] - touchBitmap.getWidth() / 2;
									touchParams.topMargin = center[1] - touchBitmap.getHeight() / 2;
									
									// The marker is added at the centre and is the view the sprite
									// set moves.
									launcher.rootLayout.addView(pulse, touchParams);
							        
									// The press goes to rotateButton at (0, 0), and the MOVEs
									// below carry the leg offsets relative to it, so rotateButton
									// sees a drag that starts at its own corner.
									launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
											System.currentTimeMillis(), 
									        MotionEvent.ACTION_DOWN, 0, 0, 0));
									
									// 20% of wave height and width
									int amplitudeX = (int)(AppGlobals.waveWidth * 0.2);
									int amplitudeY = (int)(AppGlobals.waveHeight * 0.2);
							        
							        Interpolators.AccelerateInterpolator interp = new Interpolators.AccelerateInterpolator();

							        // The hand animations also send move events to the rotate button
							        TranslateAnimation moveRight = new TranslateAnimation(
							        		0, amplitudeX, 
							        		0, 0) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    // Same composed-leg scheme as playDragDemo: each leg
						                    // starts at the previous leg's end, so this leg's
						                    // reported translation equals the hand's total offset.
						                    // Frames with interpolated time 0, or after the leg
						                    // has ended, send nothing.
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
						                    }
						                }
						            };
					                moveRight.setInterpolator(interp);
							        moveRight.setDuration(500);
							        
									// The sprite copies send nothing; they carry the marker along
									// the same path.
									TranslateAnimation moveRightSprite = new TranslateAnimation(
							        		0, amplitudeX, 
							        		0, 0);
							        moveRightSprite.setInterpolator(interp);
							        moveRightSprite.setDuration(500);
							        
							        // 500 to 1500 ms: from +amplitudeX to -amplitudeX.
							        TranslateAnimation moveLeft = new TranslateAnimation(
							        		amplitudeX, -amplitudeX, 
							        		0, 0) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
						                    }
						                }
						            };
							        moveLeft.setInterpolator(interp);
							        moveLeft.setStartOffset(500);
							        moveLeft.setDuration(1000);
						    
							        TranslateAnimation moveLeftSprite = new TranslateAnimation(
							        		amplitudeX, -amplitudeX, 
							        		0, 0);
							        moveLeftSprite.setInterpolator(interp);
							        moveLeftSprite.setStartOffset(500);
							        moveLeftSprite.setDuration(1000);

							        // 1500 to 2000 ms: back to x 0 while rising to -amplitudeY.
							        TranslateAnimation moveUp = new TranslateAnimation(
						                     -amplitudeX, 0, 
						                     0, -amplitudeY) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
						                    }
						                }
						            };
							        moveUp.setInterpolator(interp);
							        moveUp.setStartOffset(1500);
							        moveUp.setDuration(500);
							        
							        TranslateAnimation moveUpSprite = new TranslateAnimation(
					                     -amplitudeX, 0, 
					                     0, -amplitudeY);
							        moveUpSprite.setInterpolator(interp);
							        moveUpSprite.setStartOffset(1500);
							        moveUpSprite.setDuration(500);
							        
							        // 2000 to 3000 ms: from -amplitudeY down to +amplitudeY.
							        TranslateAnimation moveDown = new TranslateAnimation(
					                     0, 0, 
					                     -amplitudeY, amplitudeY) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
						                    }
						                }
						            };					                    
							        moveDown.setInterpolator(interp);
							        moveDown.setStartOffset(2000);
							        moveDown.setDuration(1000);

							        TranslateAnimation moveDownSprite = new TranslateAnimation(
					                     0, 0, 
					                     -amplitudeY, amplitudeY);
							        moveDownSprite.setInterpolator(interp);
							        moveDownSprite.setStartOffset(2000);
							        moveDownSprite.setDuration(1000);

							        // 3000 to 3500 ms: back to 0. Its listener ends the drag.
							        TranslateAnimation moveBack = new TranslateAnimation(
					                     0, 0, 
					                     amplitudeY, 0) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
						                    }
						                }
						            };
							        moveBack.setInterpolator(interp);
							        moveBack.setStartOffset(3000);
							        moveBack.setDuration(500);

							        TranslateAnimation moveBackSprite = new TranslateAnimation(
					                     0, 0, 
					                     amplitudeY, 0);
							        moveBackSprite.setInterpolator(interp);
							        moveBackSprite.setStartOffset(3000);
							        moveBackSprite.setDuration(500);
					                    
							        // Release the touch once the last move is done
							        moveBack.setAnimationListener(new AnimationListeners.AnimationEndListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											launcher.handler.post(new ArgRunnable() {
												@Override
												public void run() {
													// args[0] is rotateButton from withPayload(button,
													// pulse), so the UP goes there at (0, 0).
													Object[] args = (Object[])payload;
													View button = (View)args[0];
													View pulse = (View)args[1];
													
													// Up touch and get rid of the pulse
													button.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
													System.currentTimeMillis(), 
											        MotionEvent.ACTION_UP, 0, 0, 0));
													
													// Animate the pulse now
							            	ScaleAnimation pulse2 = new ScaleAnimation(
							            			1f, 
							            			pulseScale, 
							            			1f, 
							            			pulseScale, 
							            			touchBitmap.getWidth() / 2, 
							            			touchBitmap.getHeight() / 2);
							            	pulse2.setDuration(pulseDuration);
							            	pulse2.setInterpolator(new Interpolators.DecelerateInterpolator());
							            	
											// Alpha animation
											AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
											fadeOut.setDuration(pulseDuration);
											fadeOut.setInterpolator(new Interpolators.DecelerateInterpolator());
										    
										    AnimationSet fade = new AnimationSet(false);
										    fade.addAnimation(pulse2);
										    fade.addAnimation(fadeOut);
										    fade.setAnimationListener(new AnimationListeners.AnimationEndListener() {
												@Override
												public void onAnimationEnd(Animation animation) {
													launcher.handler.post(new ArgRunnable() {
														@Override
														public void run() {
															View pulseView = (View)payload;
															launcher.rootLayout.removeView(pulseView);
															// The next step runs once the ripple has finished
															// and the marker is removed.
															onDragRotateFinished();
														}
													}.withPayload(payload));
												}
											}.withPayload(pulse));
											
										    pulse.startAnimation(fade);						            	
												}
											}.withPayload(payload));
										}
					                }.withPayload(button, pulse));
							        
							        // These animations move the hand and send the real touch events
							        AnimationSet handSet = new AnimationSet(false);
								    handSet.addAnimation(moveRight);
								    handSet.addAnimation(moveLeft);
								    handSet.addAnimation(moveUp);
								    handSet.addAnimation(moveDown);
								    handSet.addAnimation(moveBack);
									handView.startAnimation(handSet);
									
							        // These animations only move the touch sprite
							        AnimationSet spriteSet = new AnimationSet(false);
								    spriteSet.addAnimation(moveRightSprite);
								    spriteSet.addAnimation(moveLeftSprite);
								    spriteSet.addAnimation(moveUpSprite);
								    spriteSet.addAnimation(moveDownSprite);
								    spriteSet.addAnimation(moveBackSprite);
									pulse.startAnimation(spriteSet);
								}
							}.withPayload(button, center));
							
						}
					}.withPayload(payload));
				}

	        }.withPayload(button, center));
	        
	        // Start with this animation then move to the circle swipe
	        handView.startAnimation(toCenter);

			// A single bubble with no arrow, centred horizontally at 20% of the wave height. A 600
			// px bubble on a 1080 by 720 area gets left 240 and top 144.
			TextView hint = new TextView(launcher);
			hint.setText(launcher.getResources().getString(R.string.dragrotatelocked));

			// Create and set nine-patch background for text
			NinePatchDrawable bubbleBackground = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
					.setStretchX(1)
					.setStretchY(1)
					.build();

			hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			hint.setPadding(paddingX, paddingY, paddingX, paddingY);
			hint.measure(0, 0);
			hint.setTextColor(textColor);
			
			AppGlobals.setBackgroundCompat(hint, bubbleBackground);

			RelativeLayout.LayoutParams textParms = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
	        		RelativeLayout.LayoutParams.WRAP_CONTENT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Centered horizontally, at 20% of the height
			textParms.leftMargin = (AppGlobals.waveWidth - hint.getMeasuredWidth()) / 2;
			textParms.topMargin = (int)(AppGlobals.waveHeight * 0.2);
			
			launcher.rootLayout.addView(hint, textParms);
	        
	        // Animate it
			AlphaAnimation on = new AlphaAnimation(0, 1);
			AlphaAnimation off = new AlphaAnimation(1, 0);
			
			on.setDuration(1000);

			// Fade in from 0 to 1000 ms, out from 5000 to 5500 ms; the bubble's own set removes
			// it.
			off.setStartOffset(5000);
			off.setDuration(500);

			// Remove the hint once faded out
		    AnimationSet s = new AnimationSet(false);
		    s.addAnimation(on);
		    s.addAnimation(off);
		    s.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					launcher.handler.post(new ArgRunnable() {
						@Override
						public void run() {
							launcher.rootLayout.removeView((View)payload);
						}
					}.withPayload(payload));
				}
			}.withPayload(hint));
		    hint.startAnimation(s);

		}
					
	}
	
	/**
	 * Links step 8 to step 9 and counts no step itself.
	 */
	private void onDragRotateFinished() {
		animatePauseButton();
	}


    ///////////////////////////////////////////
    ///////////////////////////////////////////
    ///////Play Button//////////////////
    ///////////////////////////////////////////
    ///////////////////////////////////////////
    private void animatePauseButton() {

        // Step 9 taps deck 1's GL-drawn play control. From here on, the targets come from
        // deskScreen.getControlBounds and the events go to launcher.glView at real coordinates.
        if (disabled) {
            removeGuideViews();
            return;
        }

        updateStepText();

        // The bounds are {x, y, width, height} with y counted from the bottom. The next line turns
        // y into the top edge measured from the top: waveHeight 720, y 100 and height 80 give 540.
        float[] pauseButtonRect = deskScreen.getControlBounds("pauseplay1");
        pauseButtonRect[1] = AppGlobals.waveHeight - pauseButtonRect[1] - pauseButtonRect[3];

        View glView = launcher.glView;

        final float pauseButtonPos[] = new float[]
                {pauseButtonRect[0], pauseButtonRect[1]};
        float pauseButtonSize[] = new float[]
                {pauseButtonRect[2], pauseButtonRect[3]};
        // Centre of the control: x 300 and width 120 with top 540 and height 80 give (360, 580).
        final int pauseButtonCenter[] = new int[]
                {(int) (pauseButtonPos[0] + pauseButtonSize[0] / 2),
                        (int) (pauseButtonPos[1] + pauseButtonSize[1] / 2)};

        // The delta is built in two steps with the usual result: the tip target minus the
        // committed margins.
        int targetx = pauseButtonCenter[0] - offsetX;
        int targety = pauseButtonCenter[1] - offsetY;
        targetx -= handParams.leftMargin;
        targety -= handParams.topMargin;
        TranslateAnimation handAnimation = new TranslateAnimation(0, targetx, 0, targety);
        handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
        handAnimation.setDuration(1000);
        handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Press at the centre: the GL view gets y minus touchYOffset, while the hand and
                // marker use the unshifted y.
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        // Index order must match the withPayload call at the end of this listener:
                        // the GL view first, press point second.
                        Object objectArray[] = (Object[]) payload;
                        // glView is the view that receives the synthetic touches.
                        final View glView = (View) objectArray[0];
                        final int[] pos = (int[]) objectArray[1];

                        ///
                        ///First touch event: Press
                        ///
                        glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, pos[0], pos[1] - touchYOffset, 0));
                        handParams.leftMargin = pos[0] - offsetX;
                        handParams.topMargin = pos[1] - offsetY;
                        handView.requestLayout();
                        // The marker sits on the unshifted point, where the hand's tip was just
                        // placed.
                        ImageView touchEffectImage = new ImageView(launcher);
                        touchEffectImage.setImageBitmap(touchBitmap);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        lp.leftMargin = pos[0] - touchBitmap.getWidth() / 2;
                        lp.topMargin = pos[1] - touchBitmap.getHeight() / 2;
                        launcher.rootLayout.addView(touchEffectImage, lp);

                        ///
                        ///After a short wait, release the touch and play the touch effect
                        ///
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                // The payload order is (glView, touchEffectImage, pos), as given
                                // to withPayload below.
                                Object objectArray[] = (Object[]) payload;
                                View glView = (View) objectArray[0];
                                View touchEffectImage = (View) objectArray[1];
                                int pos[] = (int[]) objectArray[2];

                                ///
                                ///Second touch event: Release
                                ///
                                glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, pos[0], pos[1] - touchYOffset, 0));

                                ScaleAnimation pulse = new ScaleAnimation(1f, pulseScale, 1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                pulse.setDuration(pulseDuration);
                                pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation transparency = new AlphaAnimation(1, 0);
                                transparency.setDuration(pulseDuration);
                                transparency.setInterpolator(new Interpolators.DecelerateInterpolator());

                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(pulse);
                                set.addAnimation(transparency);

                                set.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchEffectImage = (View) payload;
                                                launcher.rootLayout.removeView(touchEffectImage);
                                            }
                                        }.withPayload(payload));

                                    }
                                }.withPayload(touchEffectImage));
                                // The ripple's end only removes the marker; step 10 is timed on
                                // its own, 1500 ms after the release.
                                touchEffectImage.startAnimation(set);

                                //Play the effects button animation after the last wait
                                launcher.handler.postDelayed(new ArgRunnable() {
                                    @Override
                                    public void run() {
                                        animateFxButton();
                                    }
                                }, 1500);

                            }
                        }.withPayload(glView, touchEffectImage, pos), delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(glView, pauseButtonCenter));
        handView.startAnimation(handAnimation);

        /////Define the tap animation above the play button:
        ImageView arrowImage = new ImageView(launcher);
        arrowImage.setImageBitmap(arrowDownBitmap);
        TextView playTextView = new TextView(launcher);
        // The label is a string resource plus the literal " Deck 1".
        playTextView.setText(launcher.getResources().getString(R.string.play) + " Deck 1");
        NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
                .setStretchX(1)
                .setStretchY(1)
                .build();
        playTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        playTextView.setPadding(paddingX, paddingY, paddingX, paddingY);
        playTextView.measure(0, 0);
        playTextView.setTextColor(textColor);

        AppGlobals.setBackgroundCompat(playTextView, bubbleDrawable);

        RelativeLayout.LayoutParams arrowLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The down arrow sits directly above the control, centred: x 300, width 120 and an arrow
        // 40 wide give 340, and its top is 540 minus the arrow's height.
        arrowLayoutParamsUp.leftMargin =
                (int) (pauseButtonPos[0] + (pauseButtonSize[0] - arrowDownBitmap.getWidth()) / 2);
        arrowLayoutParamsUp.topMargin =
                (int) (pauseButtonPos[1] - arrowDownBitmap.getHeight());

        RelativeLayout.LayoutParams textLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textLayoutParamsUp.leftMargin =
                (int) (pauseButtonPos[0] + (pauseButtonSize[0] - playTextView.getMeasuredWidth()) / 2);
        // The bubble is stacked above the arrow: its top is the control's top minus the bubble's
        // height minus the arrow's height. Only the horizontal position is clamped.
        textLayoutParamsUp.topMargin =
                (int) (pauseButtonPos[1] - playTextView.getMeasuredHeight() - arrowDownBitmap.getHeight());

        int maxSize = AppGlobals.waveWidth - playTextView.getMeasuredWidth();
        if (textLayoutParamsUp.leftMargin > maxSize)
            textLayoutParamsUp.leftMargin = maxSize;
        if (textLayoutParamsUp.leftMargin < 0)
            textLayoutParamsUp.leftMargin = 0;
        launcher.rootLayout.addView(arrowImage, arrowLayoutParamsUp);
        launcher.rootLayout.addView(playTextView, textLayoutParamsUp);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimationOff = new AlphaAnimation(1, 0);

        alphaAnimation.setDuration(1000);
        // Fade out from 3000 to 3500 ms.
        alphaAnimationOff.setStartOffset(3000);
        alphaAnimationOff.setDuration(500);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(alphaAnimationOff);

        playTextView.startAnimation(animationSet);

        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimationOff2 = new AlphaAnimation(1, 0);

        alphaAnimation2.setDuration(1000);
        alphaAnimationOff2.setStartOffset(3000);
        alphaAnimationOff2.setDuration(500);

        AnimationSet animationSet2 = new AnimationSet(false);
        animationSet2.addAnimation(alphaAnimation2);
        animationSet2.addAnimation(alphaAnimationOff2);

        // The arrow's set removes both views; the next step does not depend on it.
        animationSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] objects = (Object[]) payload;
                        launcher.rootLayout.removeView((View) objects[0]);
                        launcher.rootLayout.removeView((View) objects[1]);
                    }
                }.withPayload(payload));
            }

        }.withPayload(arrowImage, playTextView));

        arrowImage.startAnimation(animationSet2);

        // Keeps the hand above the bubble and arrow just added.
        handView.bringToFront();


    }

    /**
     * Step 10. It taps the effects control and shows a hint to its right. Once that hint
     * fades, it hands off to animateFxClose.
     */
    private void animateFxButton() {

        // Skip check for step 10.
        if (disabled) {
            removeGuideViews();
            return;
        }

        updateStepText();

        // Bounds of the effects control, turned into a top-down y as in step 9.
        float[] fxButtonRect = deskScreen.getControlBounds("fx1");
        fxButtonRect[1] = AppGlobals.waveHeight - fxButtonRect[1] - fxButtonRect[3];

        View glView = launcher.glView;

        final float fxButtonPos[] = new float[]
                {fxButtonRect[0], fxButtonRect[1]};
        float fxButtonSize[] = new float[]
                {fxButtonRect[2], fxButtonRect[3]};
        // The tap point is not the centre but 32% across and 74% down: x 100, width 200, top 300
        // and height 100 give (164, 374).
        final int fxTapPoint[] = new int[]
                {(int) (fxButtonPos[0] + fxButtonSize[0] * 0.32d),
                        (int) (fxButtonPos[1] + fxButtonSize[1] * 0.74d)};

        int targetx = fxTapPoint[0] - offsetX;
        int targety = fxTapPoint[1] - offsetY;
        targetx -= handParams.leftMargin;
        targety -= handParams.topMargin;
        TranslateAnimation handAnimation = new TranslateAnimation(0, targetx, 0, targety);
        handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
        handAnimation.setDuration(1000);
        // Press, commit, marker and release follow step 9's pattern, but no next step is called
        // from here; the chain continues from the hint's end listener below.
        handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object objectArray[] = (Object[]) payload;
                        final View glView = (View) objectArray[0];
                        final int[] pos = (int[]) objectArray[1];

                        ///
                        ///First touch event: Press
                        ///
                        glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, pos[0], pos[1] - touchYOffset, 0));
                        // The hand is committed at the tap point, which animateFxClose measures
                        // from.
                        handParams.leftMargin = pos[0] - offsetX;
                        handParams.topMargin = pos[1] - offsetY;
                        handView.requestLayout();
                        ImageView touchEffectImage = new ImageView(launcher);
                        touchEffectImage.setImageBitmap(touchBitmap);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        lp.leftMargin = pos[0] - touchBitmap.getWidth() / 2;
                        lp.topMargin = pos[1] - touchBitmap.getHeight() / 2;
                        launcher.rootLayout.addView(touchEffectImage, lp);

                        ///
                        ///After a short wait, release the touch and play the touch effect
                        ///
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                Object objectArray[] = (Object[]) payload;
                                View glView = (View) objectArray[0];
                                View touchEffectImage = (View) objectArray[1];
                                int pos[] = (int[]) objectArray[2];

                                ///
                                ///Second touch event: Release
                                ///
                                glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, pos[0], pos[1] - touchYOffset, 0));

                                ScaleAnimation pulse = new ScaleAnimation(1f, pulseScale, 1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                pulse.setDuration(pulseDuration);
                                pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation transparency = new AlphaAnimation(1, 0);
                                transparency.setDuration(pulseDuration);
                                transparency.setInterpolator(new Interpolators.DecelerateInterpolator());

                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(pulse);
                                set.addAnimation(transparency);

                                set.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchEffectImage = (View) payload;
                                                launcher.rootLayout.removeView(touchEffectImage);
                                            }
                                        }.withPayload(payload));

                                    }
                                }.withPayload(touchEffectImage));
                                // The ripple's listener only removes the marker.
                                touchEffectImage.startAnimation(set);

                            }
                        }.withPayload(glView, touchEffectImage, pos), delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(glView, fxTapPoint));
        handView.startAnimation(handAnimation);

        /////Define the hint beside the effects button:
        ImageView arrowImage = new ImageView(launcher);
        // A left-pointing arrow beside the control, with the bubble to its right.
        arrowImage.setImageBitmap(arrowLeftBitmap);
        TextView textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.soundeffects));
        NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
                .setStretchX(1)
                .setStretchY(1)
                .build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);

        AppGlobals.setBackgroundCompat(textView, bubbleDrawable);

        RelativeLayout.LayoutParams arrowLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The arrow starts 60% across the control, inside its right part, centred vertically. The
        // bubble starts at the arrow's right edge.
        arrowLayoutParamsUp.leftMargin =
                (int) (fxButtonPos[0] + fxButtonSize[0] * 0.6d);
        arrowLayoutParamsUp.topMargin =
                (int) (fxButtonPos[1] + (fxButtonSize[1] - arrowLeftBitmap.getHeight()) / 2);

        RelativeLayout.LayoutParams textLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textLayoutParamsUp.leftMargin = arrowLayoutParamsUp.leftMargin + arrowLeftBitmap.getWidth();
        textLayoutParamsUp.topMargin =
                (int) (fxButtonPos[1] + (fxButtonSize[1] - textView.getMeasuredHeight()) / 2);

        // Clamped horizontally; the vertical position is not clamped.
        int maxSize = AppGlobals.waveWidth - textView.getMeasuredWidth();
        if (textLayoutParamsUp.leftMargin > maxSize)
            textLayoutParamsUp.leftMargin = maxSize;
        if (textLayoutParamsUp.leftMargin < 0)
            textLayoutParamsUp.leftMargin = 0;
        launcher.rootLayout.addView(arrowImage, arrowLayoutParamsUp);
        launcher.rootLayout.addView(textView, textLayoutParamsUp);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimationOff = new AlphaAnimation(1, 0);

        alphaAnimation.setDuration(1000);
        // Fade out from 3000 to 3500 ms.
        alphaAnimationOff.setStartOffset(3000);
        alphaAnimationOff.setDuration(500);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(alphaAnimationOff);

        textView.startAnimation(animationSet);

        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimationOff2 = new AlphaAnimation(1, 0);

        alphaAnimation2.setDuration(1000);
        alphaAnimationOff2.setStartOffset(3000);
        alphaAnimationOff2.setDuration(500);

        AnimationSet animationSet2 = new AnimationSet(false);
        animationSet2.addAnimation(alphaAnimation2);
        animationSet2.addAnimation(alphaAnimationOff2);

        animationSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] objects = (Object[]) payload;
                        launcher.rootLayout.removeView((View) objects[0]);
                        launcher.rootLayout.removeView((View) objects[1]);
                        // animateFxClose runs when this hint is removed, 3500 ms after it was
                        // added, normally after the 1000 ms move and the 200 ms press above have
                        // finished.
                        animateFxClose();
                    }
                }.withPayload(payload));
            }

        }.withPayload(arrowImage, textView));

        arrowImage.startAnimation(animationSet2);

        handView.bringToFront();


    }

    /**
     * Closes the effects panel, a tap that counts no step. It taps the close control and, when the
     * ripple ends, starts animateEqualizerHint. Its hand move takes 500 ms instead of 1000 ms.
     */
    private void animateFxClose() {

        // Skip check. This method does not call updateStepText.
        if (disabled) {
            removeGuideViews();
            return;
        }

        // The close control's bounds, turned into a top-down y.
        float[] closeButtonRect = deskScreen.getControlBounds("fxclose1");
        closeButtonRect[1] = AppGlobals.waveHeight - closeButtonRect[1] - closeButtonRect[3];

        View glView = launcher.glView;

        final float closeButtonPos[] = new float[]
                {closeButtonRect[0], closeButtonRect[1]};
        float closeButtonSize[] = new float[]
                {closeButtonRect[2], closeButtonRect[3]};
        // Centre of the close control, where the hand's tip goes.
        final int closeButtonCenter[] = new int[]
                {(int) (closeButtonPos[0] + closeButtonSize[0] / 2),
                        (int) (closeButtonPos[1] + closeButtonSize[1] / 2)};

        int targetx = closeButtonCenter[0] - offsetX;
        int targety = closeButtonCenter[1] - offsetY;
        targetx -= handParams.leftMargin;
        targety -= handParams.topMargin;
        TranslateAnimation handAnimation = new TranslateAnimation(0, targetx, 0, targety);
        handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
        // Half the usual travel time.
        handAnimation.setDuration(500);
        handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object objectArray[] = (Object[]) payload;
                        final View glView = (View) objectArray[0];
                        final int[] pos = (int[]) objectArray[1];

                        ///
                        ///First touch event: Press
                        ///
                        glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, pos[0], pos[1] - touchYOffset, 0));
                        // Committed here, so step 11's move starts from the close control.
                        handParams.leftMargin = pos[0] - offsetX;
                        handParams.topMargin = pos[1] - offsetY;
                        handView.requestLayout();
                        ImageView touchEffectImage = new ImageView(launcher);
                        touchEffectImage.setImageBitmap(touchBitmap);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        lp.leftMargin = pos[0] - touchBitmap.getWidth() / 2;
                        lp.topMargin = pos[1] - touchBitmap.getHeight() / 2;
                        launcher.rootLayout.addView(touchEffectImage, lp);

                        ///
                        ///After a short wait, release the touch and play the touch effect
                        ///
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                // Same order as the withPayload below: glView, marker, point.
                                Object objectArray[] = (Object[]) payload;
                                View glView = (View) objectArray[0];
                                View touchEffectImage = (View) objectArray[1];
                                int pos[] = (int[]) objectArray[2];

                                ///
                                ///Second touch event: Release
                                ///
                                glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, pos[0], pos[1] - touchYOffset, 0));

                                ScaleAnimation pulse = new ScaleAnimation(1f, pulseScale, 1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                pulse.setDuration(pulseDuration);
                                pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation transparency = new AlphaAnimation(1, 0);
                                transparency.setDuration(pulseDuration);
                                transparency.setInterpolator(new Interpolators.DecelerateInterpolator());

                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(pulse);
                                set.addAnimation(transparency);

                                set.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchEffectImage = (View) payload;
                                                launcher.rootLayout.removeView(touchEffectImage);
                                                // The next step starts once the ripple has ended and
                                                // the marker is removed.
                                                animateEqualizerHint();
                                            }
                                        }.withPayload(payload));

                                    }
                                }.withPayload(touchEffectImage));
                                touchEffectImage.startAnimation(set);

                            }
                        }.withPayload(glView, touchEffectImage, pos), delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(glView, closeButtonCenter));
        handView.startAnimation(handAnimation);
        handView.bringToFront();
    }

	/**
	 * Step 11: presses the three-band equalizer control, drags up by 20% of the height, then down
	 * to half the height and back, sending absolute MOVE positions to the GL view, and releases.
	 * After the ripple it sends two messages, and 500 ms after the release it calls
	 * animatePlayHint.
	 */
	private void animateEqualizerHint() {
		//Cancel animation if disabled
		if (disabled) {
			removeGuideViews();
			return;
		}
		// The counter shows 11/16.
		updateStepText();

		//This bound is a AABB with the origin at bottom left
		float[] bound = deskScreen.getControlBounds("3bandeq");
		bound[1] = AppGlobals.waveHeight - bound[1] - bound[3];

		View glView = launcher.glView;
		//1. First move to the control
		// destination is 20% into the control
		float[] pos = Arrays.copyOfRange(bound, 0, 2);
		float[] sub = Arrays.copyOfRange(bound, 2, 4);
		// The target lies 20% into the control from its top-left: x 100, width 50, top 200 and
		// height 300 give (110, 260).
		int[] destEndPoint = {(int)(pos[0] + sub[0]*0.2), (int)(pos[1]+sub[1]*0.2)};

		int deltaX = destEndPoint[0] - offsetX - handParams.leftMargin;
		int deltaY = destEndPoint[1] - offsetY - handParams.topMargin;
		TranslateAnimation moveToControl = new TranslateAnimation(0,deltaX,0,deltaY);
		moveToControl.setInterpolator(new Interpolators.AccelerateInterpolator());
		// A 750 ms move, shorter than in most steps.
		moveToControl.setDuration(750);
		moveToControl.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// State is passed through withPayload and setTag arrays, not captured locals. The index
				// order read here must match the withPayload call this listener was built with (glView,
				// destEndPoint), and the same holds for every nested step.
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View glView = (View)((Object[])payload)[0];
					int[] destEndPoint = (int[]) ((Object[])payload)[1];
					// The first payload entry is the GL view, so the DOWN goes there. Y is shifted by
					// touchYOffset, as in every event this class sends.
					glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, destEndPoint[0], destEndPoint[1] - touchYOffset, 0));
					handParams.leftMargin = destEndPoint[0]-offsetX;
					handParams.topMargin = destEndPoint[1]-offsetY;
					handView.requestLayout();

					// Show fingertip
					ImageView fingertip = new ImageView(launcher);
					// The fingertip marker is centred on the press point and follows the three
					// legs through plain copies.
					fingertip.setImageBitmap(touchBitmap);
					RelativeLayout.LayoutParams fingerLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					fingerLyt.leftMargin = destEndPoint[0] - (touchBitmap.getWidth()/2);
					fingerLyt.topMargin = destEndPoint[1] - (touchBitmap.getHeight()/2);
					launcher.rootLayout.addView(fingertip, fingerLyt);

					// A second post with payload (glView, fingertip, destEndPoint) starts the drag
					// after the margins above are committed.
					launcher.handler.post(new ArgRunnable() {@Override public void run() {
						View glView = (View)((Object[])payload)[0];
						View fingertip = (View)((Object[])payload)[1];
						int[] destEndPoint = (int[]) ((Object[])payload)[2];

						//2. Then linear move up by 20% of the height
						int jerkYOffset = (int) (AppGlobals.waveHeight * -0.2);
						// Unlike in the drag demo, each MOVE here carries an absolute position in
						// glView: x stays at the pressed point and y moves away from it by
						// jerkYOffset times the interpolated time, with the values taken from tag.
						// With waveHeight 720 the offset is -144, so y rises 144 px over 400 ms.
						TaggedTranslateAnimation moveUp = new TaggedTranslateAnimation(0, 0, 0, jerkYOffset){
							@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {
								super.applyTransformation(interpolatedTime, t);

								// tag is Object[]{destEndPoint, jerkYOffset}. The int arrives
								// boxed, and the cast unboxes it.
								Object[] args = (Object[])tag;
								int[] destEndPoint = (int[])args[0];
								int jerkYOffset = (int) args[1];
								launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, destEndPoint[0], destEndPoint[1]+jerkYOffset*interpolatedTime - touchYOffset, 0));
							}
						}.setTag(destEndPoint, jerkYOffset);
						TranslateAnimation fingerMoveUp = new TranslateAnimation(0,0,0,jerkYOffset);
						moveUp.setDuration(400);
						fingerMoveUp.setDuration(400);
						// Hand and fingertip start together. The listener is attached after
						// startAnimation; this works because the animation's frames, its end
						// included, come on later draw passes.
						handView.startAnimation(moveUp);
						fingertip.startAnimation(fingerMoveUp);
						moveUp.setAnimationListener(new AnimationListeners.AnimationEndListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								launcher.handler.post(new ArgRunnable() {@Override
								public void run() {
									// Payload order (fingertip, destEndPoint, jerkYOffset), from
									// the withPayload on this listener.
									View fingertip = (View)((Object[])payload)[0];
									int[] destEndPoint = (int[]) ((Object[])payload)[1];
									int jerkYOffset = (int) ((Object[])payload)[2];

									//3. Slowly drag down by half the height
									int finalHeight = (int)(AppGlobals.waveHeight * 0.5);
									// Starts at jerkYOffset, where the up leg stopped, and runs to
									// half the height in 1000 ms. With 720 the y offset goes from
									// -144 to 360, so each MOVE's y is the pressed y plus -144 +
									// 504 t.
									TaggedTranslateAnimation moveDown = new TaggedTranslateAnimation(0,0,jerkYOffset, finalHeight){
										@Override
										protected void applyTransformation(float interpolatedTime, Transformation t) {
											super.applyTransformation(interpolatedTime, t);

											Object[] args = (Object[])tag;
											int[] destEndPoint = (int[])args[0];
											int initYOffset = (Integer)args[1];
											int destYOffset = (Integer)args[2];

											launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, destEndPoint[0], destEndPoint[1]+initYOffset +(destYOffset - initYOffset)*interpolatedTime - touchYOffset, 0));
										}
									}.setTag(destEndPoint, jerkYOffset, finalHeight);
									// The fingertip's copy of the same path; it sends no events.
									TranslateAnimation fingerMoveDown = new TranslateAnimation(0,0,jerkYOffset, finalHeight);
									moveDown.setDuration(1000);
									fingerMoveDown.setDuration(1000);
									handView.startAnimation(moveDown);
									fingertip.startAnimation(fingerMoveDown);
									moveDown.setAnimationListener(new AnimationListeners.AnimationEndListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											launcher.handler.post(new ArgRunnable() {@Override
											public void run() {
												View fingertip = (View)((Object[])payload)[0];
												int[] destEndPoint = (int[]) ((Object[])payload)[1];
												int finalOffset = (int) ((Object[])payload)[2];

												//4. Move back to the origin
												int midHeight = 0;
												// Returns the offset from finalOffset to 0 over 600
												// ms. The MOVE's y is the pressed y plus finalOffset
												// times (1 - t), 360 down to 0 at height 720.
												TaggedTranslateAnimation moveBack = new TaggedTranslateAnimation(0,0,finalOffset, midHeight){
													@Override
													protected void applyTransformation(float interpolatedTime, Transformation t) {
														super.applyTransformation(interpolatedTime, t);

														Object[] args = (Object[])tag;
														int[] destEndPoint = (int[])args[0];
														int initYOffset = (Integer)args[1];
														launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, destEndPoint[0], destEndPoint[1]+initYOffset*(1-interpolatedTime) - touchYOffset, 0));
													}
												}.setTag(destEndPoint, finalOffset);
												TranslateAnimation fingerMoveBack = new TranslateAnimation(0,0,finalOffset, midHeight);
												moveBack.setDuration(600);
												fingerMoveBack.setDuration(600);
												handView.startAnimation(moveBack);
												fingertip.startAnimation(fingerMoveBack);
												// This listener runs its body inside the end
												// callback itself, without posting, and reads its
												// own payload (fingertip, destEndPoint,
												// finalOffset).
												moveBack.setAnimationListener(new AnimationListeners.AnimationEndListener() {
													@Override
													public void onAnimationEnd(Animation animation) {
														View fingertip = (View)((Object[])payload)[0];
														int[] destEndPoint = (int[]) ((Object[])payload)[1];
														int finalOffset = (int) ((Object[])payload)[2];
														//5. Release the touch at the origin
														MotionEvent e = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, destEndPoint[0], destEndPoint[1] - touchYOffset, 0);
														// The UP is sent at the original press point, where
														// the drag came back to.
														launcher.glView.dispatchTouchEvent(e);

														//6. Release the fingertip, remove fingertip view
														ScaleAnimation pulse = new ScaleAnimation(1,pulseScale,1,pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
														pulse.setDuration(pulseDuration);
														pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
														AlphaAnimation fade = new AlphaAnimation(1,0);
														fade.setDuration(pulseDuration);
														fade.setInterpolator(new Interpolators.DecelerateInterpolator());
														AnimationSet fadeAndPulse = new AnimationSet(false);
														fadeAndPulse.addAnimation(pulse);
														fadeAndPulse.addAnimation(fade);
														fadeAndPulse.setAnimationListener(new AnimationListeners.AnimationEndListener() {
															@Override
															public void onAnimationEnd(Animation animation) {
																launcher.handler.post(new ArgRunnable() {@Override
																public void run() {
																	View fingertip = (View)payload;
																	launcher.rootLayout.removeView(fingertip);

																	// Both message calls share one try, so an exception
																	// in the first skips the second; either is otherwise
																	// ignored, and the guide goes on.
																	try {
																		launcher.handleMessage(25, new Object[]{ 7, 0.0F, true });

																		deskScreen.handleMessage(25, new Object[]{ 7, AppGlobals.player.engine.mixer.decks.getValue(2) });
																	} catch (Exception e) {
																	}
																}
																}.withPayload(payload));
															}
														}.withPayload(fingertip));
														fingertip.startAnimation(fadeAndPulse);
														// Step 12 is scheduled 500 ms after the release, not
														// after the ripple or the hint.
														launcher.handler.postDelayed(new ArgRunnable() { @Override
														public void run() {
															animatePlayHint();
														}
														}, 500);
													}
												}.withPayload(fingertip, destEndPoint, finalOffset));
											}
											}.withPayload(payload));
										}
									}.withPayload(fingertip, destEndPoint, finalHeight));
								}
								}.withPayload(payload));
							}
						}.withPayload(fingertip, destEndPoint, jerkYOffset));
					}
					}.withPayload(glView, fingertip, destEndPoint));
				}
				}.withPayload(payload));
			}
		}.withPayload(glView, destEndPoint));

		//Start moving to the control
		handView.startAnimation(moveToControl);
		//Show arrow
		ImageView arrow = new ImageView(launcher);
		arrow.setImageBitmap(arrowLeftBitmap);
		//Build the text bubble
		TextView textBubble = new TextView(launcher);
		textBubble.setText(launcher.getResources().getString(R.string.threebandequalizer));
		NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
		textBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textBubble.setPadding(paddingX, paddingY, paddingX, paddingY);
		textBubble.measure(0, 0);
		textBubble.setTextColor(textColor);
		AppGlobals.setBackgroundCompat(textBubble, bubbleDrawable);

		RelativeLayout.LayoutParams arrowLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The arrow starts half an arrow width past the control's right edge and is centred
		// vertically: x 100, width 50 and a 40 px arrow give 170.
		arrowLyt.leftMargin = (int) (pos[0] + sub[0] + arrowLeftBitmap.getWidth() /2);
		arrowLyt.topMargin = (int) (pos[1] + (sub[1] - arrowLeftBitmap.getHeight())/2f);

		RelativeLayout.LayoutParams textLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The bubble begins at the arrow's right edge and is centred vertically on the control.
		textLyt.leftMargin = arrowLyt.leftMargin + arrowLeftBitmap.getWidth();
		textLyt.topMargin = (int) (pos[1] + (sub[1] - textBubble.getMeasuredHeight())/2f);
		//Avoid Text running off screen
		int maxX = AppGlobals.waveWidth-textBubble.getMeasuredWidth();
		if (textLyt.leftMargin > maxX) textLyt.leftMargin = maxX;
		if (textLyt.leftMargin < 0) textLyt.leftMargin = 0;
		launcher.rootLayout.addView(arrow, arrowLyt);
		launcher.rootLayout.addView(textBubble, textLyt);
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeIn.setDuration(750);
		// Fade in over 750 ms, fade out from 3750 to 4250 ms.
		fadeOut.setStartOffset(3750);
		fadeOut.setDuration(500);
		AnimationSet textAnim = new AnimationSet(false);
		textAnim.addAnimation(fadeIn);
		textAnim.addAnimation(fadeOut);
		textBubble.startAnimation(textAnim);

		AlphaAnimation fadeIn2 = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut2 = new AlphaAnimation(1, 0);
		fadeIn2.setDuration(750);
		fadeOut2.setStartOffset(3750);
		fadeOut2.setDuration(500);
		AnimationSet arrowAnim = new AnimationSet(false);
		arrowAnim.addAnimation(fadeIn2);
		arrowAnim.addAnimation(fadeOut2);
		// The arrow's set removes both views at 4250 ms; the chain does not wait for it.
		arrowAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View arrow = (View)((Object[])payload)[0];
					View text = (View)((Object[])payload)[1];
					launcher.rootLayout.removeView(arrow);
					launcher.rootLayout.removeView(text);
				}
				}.withPayload(payload));
			}
		}.withPayload(arrow, textBubble));
		arrow.startAnimation(arrowAnim);
		handView.bringToFront();
	}

	/**
	 * Step 12: taps deck 2's play control at its centre and labels it from above. 1500 ms after
	 * the release it calls showKeylockHint.
	 */
	private void animatePlayHint() {
		//Cancel animation if disabled
		if (disabled) {
			removeGuideViews();
			return;
		}
		// The counter shows 12/16.
		updateStepText();

		float[] bound = deskScreen.getControlBounds("pauseplay2");
		bound[1] = AppGlobals.waveHeight - bound[1] - bound[3];

		View glView = launcher.glView;
		//1. Move to the play button
		// destination is the center of the button
		float[] pos = Arrays.copyOfRange(bound, 0, 2);
		float[] sub = Arrays.copyOfRange(bound, 2, 4);
		// Centre of the control in top-down coordinates.
		int[] destEndPoint = {(int)(pos[0] + sub[0]/2f), (int)(pos[1]+sub[1]/2f)};

		// Delta from the margins committed by step 11's press.
		int deltaX = destEndPoint[0] - offsetX - handParams.leftMargin;
		int deltaY = destEndPoint[1] - offsetY - handParams.topMargin;
		TranslateAnimation moveToButton = new TranslateAnimation(0, deltaX, 0, deltaY);
		moveToButton.setInterpolator(new Interpolators.AccelerateInterpolator());
		moveToButton.setDuration(1000);
		moveToButton.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View glView = (View)((Object[])payload)[0];
					int[] destEndPoint = (int[]) ((Object[])payload)[1];
					// Press with y shifted by touchYOffset.
					glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, destEndPoint[0], destEndPoint[1] - touchYOffset, 0));
					handParams.leftMargin = destEndPoint[0]-offsetX;
					handParams.topMargin = destEndPoint[1]-offsetY;
					handView.requestLayout();

					// 2. Show fingertip
					final ImageView fingertip = new ImageView(launcher);
					fingertip.setImageBitmap(touchBitmap);
					RelativeLayout.LayoutParams fingerLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					fingerLyt.leftMargin = destEndPoint[0] - (touchBitmap.getWidth()/2);
					fingerLyt.topMargin = destEndPoint[1] - (touchBitmap.getHeight()/2);
					launcher.rootLayout.addView(fingertip, fingerLyt);

					// The release comes delayMs later with payload (glView, fingertip,
					// destEndPoint).
					launcher.handler.postDelayed(new ArgRunnable() {@Override
					public void run() {
						View glView = (View)((Object[])payload)[0];
						final View fingertip = (View)((Object[])payload)[1];
						int[] endPoint = (int[]) ((Object[])payload)[2];
						glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, endPoint[0], endPoint[1] - touchYOffset, 0));

						ScaleAnimation pulse = new ScaleAnimation(1,pulseScale,1,pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
						pulse.setDuration(pulseDuration);
						pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
						AlphaAnimation fade = new AlphaAnimation(1,0);
						fade.setDuration(pulseDuration);
						fade.setInterpolator(new Interpolators.DecelerateInterpolator());
						AnimationSet fadeAndPulse = new AnimationSet(false);
						fadeAndPulse.addAnimation(pulse);
						fadeAndPulse.addAnimation(fade);
						fadeAndPulse.setAnimationListener(new AnimationListeners.AnimationEndListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								launcher.handler.post(new ArgRunnable() {@Override
								public void run() {
									View fingertip = (View)payload;
									launcher.rootLayout.removeView(fingertip);
								}
								}.withPayload(payload));
							}
						}.withPayload(fingertip));
						fingertip.startAnimation(fadeAndPulse);

						// The next step runs on its own timer, independent of the ripple's
						// removal.
						launcher.handler.postDelayed(new ArgRunnable() { @Override
						public void run() {
							showKeylockHint();
						}
						}, 1500);
					}
					}.withPayload(glView, fingertip, destEndPoint), delayMs);

				}
				}.withPayload(payload));
			}
		}.withPayload(glView, destEndPoint));

		//Start moving to play button
		handView.startAnimation(moveToButton);
		//Show arrow
		ImageView arrow = new ImageView(launcher);
		arrow.setImageBitmap(arrowDownBitmap);
		TextView textBubble = new TextView(launcher);
		// A string resource plus the literal " Deck 2".
		textBubble.setText(launcher.getResources().getString(R.string.play) + " Deck 2");
		NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
		textBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textBubble.setPadding(paddingX, paddingY, paddingX, paddingY);
		textBubble.measure(0, 0);
		textBubble.setTextColor(textColor);
		AppGlobals.setBackgroundCompat(textBubble, bubbleDrawable);

		RelativeLayout.LayoutParams arrowLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The down arrow goes above the control and the bubble above the arrow; only x is clamped.
		arrowLyt.leftMargin = (int) (pos[0]+ (sub[0]-arrowDownBitmap.getWidth())/2f);
		arrowLyt.topMargin = (int) (pos[1] - arrowDownBitmap.getHeight());

		RelativeLayout.LayoutParams textLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textLyt.leftMargin = (int) (pos[0] + (sub[0]-textBubble.getMeasuredWidth())/2f);
		textLyt.topMargin = (int) (pos[1] - textBubble.getMeasuredHeight() - arrowDownBitmap.getHeight());
		int maxX = AppGlobals.waveWidth-textBubble.getMeasuredWidth();
		//Avoid Text running off screen
		if (textLyt.leftMargin > maxX) textLyt.leftMargin = maxX;
		if (textLyt.leftMargin < 0) textLyt.leftMargin = 0;
		launcher.rootLayout.addView(arrow, arrowLyt);
		launcher.rootLayout.addView(textBubble, textLyt);
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeIn.setDuration(1000);
		// Fade out from 3000 to 3500 ms.
		fadeOut.setStartOffset(3000);
		fadeOut.setDuration(500);
		AnimationSet textAnim = new AnimationSet(false);
		textAnim.addAnimation(fadeIn);
		textAnim.addAnimation(fadeOut);
		textBubble.startAnimation(textAnim);

		AlphaAnimation fadeIn2 = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut2 = new AlphaAnimation(1, 0);
		fadeIn2.setDuration(1000);
		fadeOut2.setStartOffset(3000);
		fadeOut2.setDuration(500);
		AnimationSet arrowAnim = new AnimationSet(false);
		arrowAnim.addAnimation(fadeIn2);
		arrowAnim.addAnimation(fadeOut2);
		arrowAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View arrow = (View)((Object[])payload)[0];
					View text = (View)((Object[])payload)[1];
					launcher.rootLayout.removeView(arrow);
					launcher.rootLayout.removeView(text);
				}
				}.withPayload(payload));
			}
		}.withPayload(arrow, textBubble));
		arrow.startAnimation(arrowAnim);
		handView.bringToFront();
	}

	/**
	 * Step 13: taps deck 2's keylock control at its centre and shows a fixed two-line English
	 * bubble above it. 1500 ms after the release it calls showSyncHint.
	 */
	private void showKeylockHint() {
		if(disabled) {
			removeGuideViews(); 
			return;
		}
		// The counter shows 13/16.
		updateStepText();
		
		float[] bounds = deskScreen.getControlBounds("keylock2");
		bounds[1] = AppGlobals.waveHeight-bounds[1]-bounds[3];
		
		View glView = launcher.glView;
		float[] pos = {bounds[0], bounds[1]};
		float[] size = {bounds[2], bounds[3]};
		// Centre of the control in top-down coordinates.
		int[] center1 = {(int)(pos[0]+size[0]/2f), (int)(pos[1]+size[1]/2f)};
		
		int targetX1 = center1[0]-offsetX-handParams.leftMargin;
		int targetY1 = center1[1]-offsetY-handParams.topMargin;
		TranslateAnimation handAnimation = new TranslateAnimation(0f, targetX1, 0f, targetY1);
		handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
		handAnimation.setDuration(1000);
		handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						// Argument order matches withPayload(glView, center1): the target view, then
						// the centre point.
						final View glView = (View)((Object[])payload)[0];
						final int[] center1 = (int[])((Object[])payload)[1];
						
						// simulate a finger press on the control once the hand arrives
						glView.dispatchTouchEvent(MotionEvent.obtain(
								System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 
								center1[0], center1[1]-touchYOffset, 0));
						
						// The hand is committed to the control's centre before the marker is
						// added.
						handParams.leftMargin = center1[0]-offsetX;
						handParams.topMargin = center1[1]-offsetY;
						handView.requestLayout();
						
						ImageView effectView = new ImageView(launcher);
						effectView.setImageBitmap(touchBitmap);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params1.leftMargin = center1[0]-touchBitmap.getWidth()/2;
						params1.topMargin = center1[1]-touchBitmap.getHeight()/2;
						launcher.rootLayout.addView(effectView, params1);
						
						launcher.handler.postDelayed(new ArgRunnable() {
							@Override
							public void run() {
								final View glView = (View)((Object[])payload)[0];
								final View effectView = (View)((Object[])payload)[1];
								final int[] center1 = (int[])((Object[])payload)[2];
								
								// The release goes at the same point as the press.
								glView.dispatchTouchEvent(MotionEvent.obtain(
										System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 
										center1[0], center1[1]-touchYOffset, 0));
								
								ScaleAnimation sa = new ScaleAnimation(1, pulseScale, 1, pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
								sa.setDuration(pulseDuration);
								sa.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AlphaAnimation aa1 = new AlphaAnimation(1f, 0f);
								aa1.setDuration(pulseDuration);
								aa1.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AnimationSet as1 = new AnimationSet(false);
								as1.addAnimation(sa);
								as1.addAnimation(aa1);
								as1.setAnimationListener(new AnimationListeners.AnimationEndListener() {
									@Override
									public void onAnimationEnd(Animation animation) {
										launcher.handler.post(new ArgRunnable() {
											@Override
											public void run() {
												View effectView = (View)payload;
												launcher.rootLayout.removeView(effectView);
											}
										}.withPayload(payload));
									}
								}.withPayload(effectView));
								
								effectView.startAnimation(as1);
								
								// The next step is timed from the release, 1500 ms later.
								launcher.handler.postDelayed(
										new ArgRunnable() {
											@Override
											public void run() {
												showSyncHint();
											}
										}, 1500L);
							}
						}.withPayload(glView, effectView, center1), delayMs);
					}
				}.withPayload(payload));
			}
		}.withPayload(glView, center1));
		handView.startAnimation(handAnimation);
		
		
		ImageView arrow1 = new ImageView(launcher);
		arrow1.setImageBitmap(arrowDownBitmap);
		
		TextView text1 = new TextView(launcher);
        // Literal text instead of a string resource; the newline makes the bubble two lines.
        text1.setText("Keylock / Master Tempo\nAvoid chipmunk sound");
        
        NinePatchBuilder ninePatchBuilder1 = new NinePatchBuilder(launcher.getResources(),bubbleBitmap).setStretchX(1).setStretchY(1);
        NinePatchDrawable ninePatch1 = ninePatchBuilder1.build();
        
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text1.setPadding(paddingX, paddingY, paddingX, paddingY);
		
        // MeasureSpec.UNSPECIFIED is 0, so this matches the measure(0, 0) calls elsewhere.
        text1.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        text1.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(text1, ninePatch1);
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.leftMargin = (int)(pos[0]+(size[0]-arrowDownBitmap.getWidth())/2f);
        params1.topMargin = (int)(pos[1]-arrowDownBitmap.getHeight());
        
        
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        params2.leftMargin = (int)(pos[0]+(size[0]-text1.getMeasuredWidth())/2f);
        // The bubble's top is above the arrow by the bubble's own height.
        params2.topMargin = (int)(pos[1]-text1.getMeasuredHeight()-arrowDownBitmap.getHeight());
        int w = AppGlobals.waveWidth-text1.getMeasuredWidth();

        // keep the bubble inside the screen horizontally
        if (params2.leftMargin>w)
        {
        	params2.leftMargin = w;
        }

        if (params2.leftMargin<0)
        {
        	params2.leftMargin = 0;
        }
        
        launcher.rootLayout.addView(arrow1, params1);
		launcher.rootLayout.addView(text1, params2);
		
		AlphaAnimation alphaIn1 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut1 = new AlphaAnimation(1f, 0f);
        
        alphaIn1.setDuration(1000);
        // Fade out from 3000 to 3500 ms; the arrow's set removes both views.
        alphaOut1.setStartOffset(3000);
        alphaOut1.setDuration(500);
        AnimationSet set1 = new AnimationSet(false);
 
        set1.addAnimation(alphaIn1);
        set1.addAnimation(alphaOut1);
        
        text1.startAnimation(set1);

        
		AlphaAnimation alphaIn2 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut2 = new AlphaAnimation(1f, 0f);
        
        alphaIn2.setDuration(1000);
        alphaOut2.setStartOffset(3000);
        alphaOut2.setDuration(500);
        AnimationSet set2 = new AnimationSet(false);
 
        set2.addAnimation(alphaIn2);
        set2.addAnimation(alphaOut2);
	    set2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						Object[] views = (Object[])payload;
						launcher.rootLayout.removeView((View)views[0]);
						launcher.rootLayout.removeView((View)views[1]);
					}
				}.withPayload(payload));
			}
		}.withPayload(arrow1, text1));
	    arrow1.startAnimation(set2);

	    handView.bringToFront();
	}
	
	/**
	 * Step 14: taps deck 2's sync control and labels it from above. 1250 ms after the release it
	 * calls showCrossfaderHint.
	 */
	private void showSyncHint() {
		if(disabled) {
			removeGuideViews(); 
			return;
		}
		// The counter shows 14/16.
		updateStepText();
		
		float[] bounds = deskScreen.getControlBounds("sync2");
		bounds[1] = AppGlobals.waveHeight-bounds[1]-bounds[3];
		
		View glView = launcher.glView;
		float[] pos = {bounds[0], bounds[1]};
		float[] size = {bounds[2], bounds[3]};
		// Centre of the control in top-down coordinates.
		int[] center1 = {(int)(pos[0]+size[0]/2f), (int)(pos[1]+size[1]/2f)};

		int targetX1 = center1[0]-offsetX-handParams.leftMargin;
		int targetY1 = center1[1]-offsetY-handParams.topMargin;
		TranslateAnimation handAnimation = new TranslateAnimation(0f, targetX1, 0f, targetY1);
		handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
		handAnimation.setDuration(1000);
		
		handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						final View glView = (View)((Object[])payload)[0];
						final int[] center1 = (int[])((Object[])payload)[1];
						
						// simulate a finger press on the control once the hand arrives
						glView.dispatchTouchEvent(MotionEvent.obtain(
								System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 
								center1[0], center1[1]-touchYOffset, 0));
						
						// The hand is committed here, and step 15 measures its move from this
						// point.
						handParams.leftMargin = center1[0]-offsetX;
						handParams.topMargin = center1[1]-offsetY;
						handView.requestLayout();
						
						ImageView effectView = new ImageView(launcher);
						effectView.setImageBitmap(touchBitmap);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params1.leftMargin = center1[0]-touchBitmap.getWidth()/2;
						params1.topMargin = center1[1]-touchBitmap.getHeight()/2;
						launcher.rootLayout.addView(effectView, params1);
						
						launcher.handler.postDelayed(new ArgRunnable() {
							@Override
							public void run() {
								final View glView = (View)((Object[])payload)[0];
								final View effectView = (View)((Object[])payload)[1];
								final int[] center1 = (int[])((Object[])payload)[2];
								
								glView.dispatchTouchEvent(MotionEvent.obtain(
										System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 
										center1[0], center1[1]-touchYOffset, 0));
								
								ScaleAnimation sa = new ScaleAnimation(1, pulseScale, 1, pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
								sa.setDuration(pulseDuration);
								sa.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AlphaAnimation aa1 = new AlphaAnimation(1f, 0f);
								aa1.setDuration(pulseDuration);
								aa1.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AnimationSet as1 = new AnimationSet(false);
								as1.addAnimation(sa);
								as1.addAnimation(aa1);
								as1.setAnimationListener(new AnimationListeners.AnimationEndListener() {
									@Override
									public void onAnimationEnd(Animation animation) {
										launcher.handler.post(new ArgRunnable() {
											@Override
											public void run() {
												View effectView = (View)payload;
												launcher.rootLayout.removeView(effectView);
											}
										}.withPayload(payload));
									}
								}.withPayload(effectView));
								
								effectView.startAnimation(as1);
								
								// A shorter gap than in steps 12 and 13: 1250 ms.
								launcher.handler.postDelayed(
										new ArgRunnable() {
											@Override
											public void run() {
												showCrossfaderHint();
											}
										}, 1250L);
							}
						}.withPayload(glView, effectView, center1), delayMs);
					}
				}.withPayload(payload));
			}
		}.withPayload(glView, center1));
		handView.startAnimation(handAnimation);
		
		
		ImageView arrow1 = new ImageView(launcher);
		arrow1.setImageBitmap(arrowDownBitmap);
		
		TextView text1 = new TextView(launcher);
        // Resource text, measured without limits before placement.
        text1.setText(launcher.getResources().getString(R.string.synctracks));
        
        NinePatchBuilder ninePatchBuilder1 = new NinePatchBuilder(launcher.getResources(),bubbleBitmap).setStretchX(1).setStretchY(1);
        NinePatchDrawable ninePatch1 = ninePatchBuilder1.build();
        
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text1.setPadding(paddingX, paddingY, paddingX, paddingY);
		
        text1.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        text1.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(text1, ninePatch1);
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.leftMargin = (int)(pos[0]+(size[0]-arrowDownBitmap.getWidth())/2f);
        params1.topMargin = (int)(pos[1]-arrowDownBitmap.getHeight());
        
        
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        // Centred over the control, above the arrow, then clamped horizontally.
        params2.leftMargin = (int)(pos[0]+(size[0]-text1.getMeasuredWidth())/2f);
        params2.topMargin = (int)(pos[1]-text1.getMeasuredHeight()-arrowDownBitmap.getHeight());
        int w = AppGlobals.waveWidth-text1.getMeasuredWidth();

        // keep the bubble inside the screen horizontally
        if (params2.leftMargin>w)
        {
        	params2.leftMargin = w;
        }

        if (params2.leftMargin<0)
        {
        	params2.leftMargin = 0;
        }
        
        launcher.rootLayout.addView(arrow1, params1);
		launcher.rootLayout.addView(text1, params2);
		
		AlphaAnimation alphaIn1 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut1 = new AlphaAnimation(1f, 0f);
        
        alphaIn1.setDuration(1000);
        // Fade out from 3000 to 3500 ms.
        alphaOut1.setStartOffset(3000);
        alphaOut1.setDuration(500);
        AnimationSet set1 = new AnimationSet(false);
 
        set1.addAnimation(alphaIn1);
        set1.addAnimation(alphaOut1);
        
        text1.startAnimation(set1);

        
		AlphaAnimation alphaIn2 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut2 = new AlphaAnimation(1f, 0f);
        
        alphaIn2.setDuration(1000);
        alphaOut2.setStartOffset(3000);
        alphaOut2.setDuration(500);
        AnimationSet set2 = new AnimationSet(false);
 
        set2.addAnimation(alphaIn2);
        set2.addAnimation(alphaOut2);
	    set2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						Object[] views = (Object[])payload;
						launcher.rootLayout.removeView((View)views[0]);
						launcher.rootLayout.removeView((View)views[1]);
					}
				}.withPayload(payload));
			}
		}.withPayload(arrow1, text1));
	    arrow1.startAnimation(set2);

	    handView.bringToFront();
	}

    // pause/play hint
    private void showPausePlayHint() {
        // Step 16, the last counted step: taps the "pauseplay" control at its centre, labels it
        // from above, and 1500 ms after the release calls showIntroOverlay.
        if (disabled) {
            removeGuideViews();
            return;
        }

        // The counter shows 16/16.
        updateStepText();
        float[] bounds = deskScreen.getControlBounds("pauseplay");
        bounds[1] = AppGlobals.waveHeight - bounds[1] - bounds[3];

        View v= launcher.glView;
        float[] pos = new float[] { bounds[0], bounds[1] };
        float[] size = new float[] { bounds[2], bounds[3] };
        // Centre of the control in top-down coordinates.
        int[] xy = new int[] { (int) (pos[0] + (size[0] / 2)), (int) (pos[1] + (size[1] / 2)) };
        // Delta from the margins that step 15 committed at the crossfader's end point.
        int targetXDelta = xy[0] - offsetX - handParams.leftMargin;
        int targetYDelta = xy[1] - offsetY - handParams.topMargin;
        TranslateAnimation anim = new TranslateAnimation(0, targetXDelta, 0, targetYDelta);
        anim.setInterpolator(new Interpolators.AccelerateInterpolator());
        anim.setDuration(1000);
        anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        // The cast order must match withPayload(v, xy) on the listener: the view first,
                        // then the point.
                        Object[] args = (Object[]) payload;
                        View v = (View) args[0];
                        int[] xy = (int[]) args[1];
                        v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_DOWN, xy[0], xy[1] - touchYOffset, 0));
                        handParams.leftMargin = xy[0] - offsetX;
                        handParams.topMargin = xy[1] - offsetY;
                        handView.requestLayout();
                        // Marker on the unshifted point, removed by its ripple's listener.
                        final ImageView ring = new ImageView(launcher);
                        ring.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ringParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        ringParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        ringParams.leftMargin = xy[0] - touchBitmap.getWidth() / 2;
                        ringParams.topMargin = xy[1] - touchBitmap.getHeight() / 2;
                        launcher.rootLayout.addView(ring, ringParams);
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                // The order must match withPayload(v, ring, xy).
                                final Object[] args = (Object[]) payload;
                                final View v = (View) args[0];
                                final View ring = (View) args[1];
                                final int[] xy = (int[]) args[2];
                                // up
                                v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                        System.currentTimeMillis(), MotionEvent.ACTION_UP, xy[0], xy[1] - touchYOffset, 0));
                                ScaleAnimation ringPulse = new ScaleAnimation(1f, pulseScale, 1f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                ringPulse.setDuration(pulseDuration);
                                ringPulse.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation fadeOut1 = new AlphaAnimation(1f, 0f);
                                fadeOut1.setDuration(pulseDuration);
                                fadeOut1.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AnimationSet s2 = new AnimationSet(false);
                                s2.addAnimation(ringPulse);
                                s2.addAnimation(fadeOut1);
                                s2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                final View ring = (View) payload;
                                                launcher.rootLayout.removeView(ring);
                                            }
                                        }.withPayload(payload));
                                    }
                                }.withPayload(ring));
                                ring.startAnimation(s2);
                                // The overview opens 1500 ms after the release, normally after the
                                // 250 ms ripple has ended.
                                launcher.handler.postDelayed(new ArgRunnable() {
                                    @Override
                                    public void run() {
                                        TutorialAnimator.this.showIntroOverlay();
                                    }
                                }, 1500);
                            }
                        }.withPayload(v, ring, xy), delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(v, xy));
        handView.startAnimation(anim);
        final ImageView arrowImg = new ImageView(launcher);
        arrowImg.setImageBitmap(arrowDownBitmap);
        final TextView arrowText = new TextView(launcher);
        arrowText.setText(launcher.getResources().getString(R.string.pausebothtracks));
        NinePatchDrawable drawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
        arrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        arrowText.setPadding(paddingX, paddingY, paddingX, paddingY);
        arrowText.measure(0, 0);
        arrowText.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(arrowText, drawable);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (pos[0] + (size[0] - arrowDownBitmap.getWidth()) / 2);
        arrowParams.topMargin = (int) (pos[1]  - arrowDownBitmap.getHeight());
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = (int) (pos[0] + (size[0] - arrowText.getMeasuredWidth()) / 2);
        textParams.topMargin = (int) (pos[1]  - arrowText.getMeasuredHeight() - arrowDownBitmap.getHeight());
        // The clamp keeps the bubble on screen horizontally.
        int rightX = (AppGlobals.waveWidth - arrowText.getMeasuredWidth());
        if (textParams.leftMargin > rightX) textParams.leftMargin = rightX;
        if (textParams.leftMargin < 0) textParams.leftMargin = 0;

        launcher.rootLayout.addView(arrowImg, arrowParams);
        launcher.rootLayout.addView(arrowText, textParams);

        AlphaAnimation arrowTextFadein = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation arrowTextFadeout = new AlphaAnimation(1.0f, 0.0f);
        arrowTextFadein.setDuration(1000);
        // Fade out from 3000 to 3500 ms.
        arrowTextFadeout.setStartOffset(3000);
        arrowTextFadeout.setDuration(500);
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(arrowTextFadein);
        as.addAnimation(arrowTextFadeout);
        arrowText.startAnimation(as);

        AlphaAnimation arrowBitmapFadein = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation arrowBitmapFadeout = new AlphaAnimation(1.0f, 0.0f);
        arrowBitmapFadein.setDuration(1000);
        arrowBitmapFadeout.setStartOffset(3000);
        arrowBitmapFadeout.setDuration(500);
        AnimationSet arrowAS = new AnimationSet(false);
        arrowAS.addAnimation(arrowBitmapFadein);
        arrowAS.addAnimation(arrowBitmapFadeout);
        arrowAS.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) payload;
                        View arrow = (View) args[0];
                        View arrowText = (View) args[1];
                        launcher.rootLayout.removeView(arrow);
                        launcher.rootLayout.removeView(arrowText);
                    }
                }.withPayload(payload));

            }
        }.withPayload(arrowImg, arrowText));
        arrowImg.startAnimation(arrowAS);

        handView.bringToFront();
    }

    /**
     * Step 15: presses the crossfader near its left end, slides to near its right end with MOVEs
     * to the GL view, releases there, and labels it from above. The hint's end listener, 4000 ms
     * after the start, calls showPausePlayHint.
     */
    private void showCrossfaderHint() {
        if (disabled) {
            removeGuideViews();
            return;
        }

        // The counter shows 15/16.
        updateStepText();
        float[] bounds = deskScreen.getControlBounds("crossfader");
        bounds[1] = AppGlobals.waveHeight - bounds[1] - bounds[3];

        View v= launcher.glView;
        float[] pos = new float[] { bounds[0], bounds[1] };
        float[] size = new float[] { bounds[2], bounds[3] };
        // xy holds three values: the start x at 5% of the width, the centre y, and the end x at
        // 95%. With x 200, width 400, top 600 and height 60, the start is 220, the end 580 and y
        // 630.
        int[] xy = new int[] { (int) (pos[0] + (size[0] * 0.05)), (int) (pos[1] + (size[1] / 2)), (int) (pos[0]  + (size[0] * 0.95))};
        // The hand goes to the start point.
        int targetXDelta = xy[0] - offsetX - handParams.leftMargin;
        int targetYDelta = xy[1] - offsetY - handParams.topMargin;
        TranslateAnimation anim = new TranslateAnimation(0, targetXDelta, 0, targetYDelta);
        anim.setInterpolator(new Interpolators.AccelerateInterpolator());
        anim.setDuration(1000);
        anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        final Object[] args = (Object[]) payload;
                        final View v = (View) args[0];
                        final int[] xy = (int[]) args[1];
                        // down
                        v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_DOWN, xy[0], xy[1] - touchYOffset, 0));
                        // The hand is committed to the start point.
                        handParams.leftMargin = xy[0] - offsetX;
                        handParams.topMargin = xy[1] - offsetY;
                        handView.requestLayout();
                        final ImageView ring = new ImageView(launcher);
                        ring.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ringParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        ringParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        ringParams.leftMargin = xy[0] - touchBitmap.getWidth() / 2;
                        ringParams.topMargin = xy[1] - touchBitmap.getHeight() / 2;
                        launcher.rootLayout.addView(ring, ringParams);
                        // The drag starts on the next handler turn with payload (v, ring, xy).
                        launcher.handler.post(new ArgRunnable() {
                            @Override
                            public void run() {
                                final Object[] args = (Object[]) payload;
                                final View v = (View) args[0];
                                final View ring = (View) args[1];
                                final int[] xy = (int[]) args[2];
                                // Each frame this dispatches an ACTION_MOVE to the GL view
                                // at the hand's current x, so the control sees a real drag from
                                // xy[0] to xy[2] while the hand slides. The number of moves
                                // follows the frame rate, not a fixed count.
                                TaggedTranslateAnimation dragAnim = new TaggedTranslateAnimation(0, xy[2] - xy[0], 0, 0) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        int[] l = (int[]) tag;
                                        // Absolute x from start to end by interpolated time:
                                        // halfway through, with 220 and 580, the MOVE is at x 400.
                                        float x = l[0] + ((l[2] - l[0]) * interpolatedTime);
                                        int y = l[1] - touchYOffset;
                                        launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                                System.currentTimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
                                    }
                                };
                                // setTag with a single int[] uses the Object overload, so tag is
                                // the int[] itself, matching the cast in applyTransformation.
                                dragAnim.setTag(xy);
                                // The marker's copy slides the same distance in the same 500 ms.
                                TranslateAnimation ringDragAnim = new TranslateAnimation(0, xy[2] - xy[0], 0, 0);
                                // A 500 ms drag. The listener below is attached after
                                // startAnimation, before the first frame.
                                dragAnim.setDuration(500);
                                ringDragAnim.setDuration(500);
                                handView.startAnimation(dragAnim);
                                ring.startAnimation(ringDragAnim);
                                dragAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                // ring is the touch circle from
                                                // withPayload(ring, xy), not the GL view. The
                                                // pulse and removal below act on that circle.
                                                final View ring = (View) ((Object[]) payload)[0];
                                                final int[] xy = (int[]) ((Object[]) payload)[1];
                                                // up
                                                launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                                        System.currentTimeMillis(), MotionEvent.ACTION_UP, xy[2], xy[1] - touchYOffset, 0));
                                                // The hand is committed to the end point, so the
                                                // next step's delta starts there.
                                                handParams.leftMargin = xy[2] - offsetX;
                                                handParams.topMargin = xy[1] - offsetY;
                                                handView.requestLayout();
                                                ScaleAnimation ringPulse = new ScaleAnimation(1f, pulseScale, 1f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                                ringPulse.setDuration(pulseDuration);
                                                ringPulse.setInterpolator(new Interpolators.DecelerateInterpolator());
                                                AlphaAnimation fadeOut2 = new AlphaAnimation(1f, 0f);
                                                fadeOut2.setDuration(pulseDuration);
                                                fadeOut2.setInterpolator(new Interpolators.DecelerateInterpolator());
                                                AnimationSet s2 = new AnimationSet(false);
                                                s2.addAnimation(ringPulse);
                                                s2.addAnimation(fadeOut2);
                                                s2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        launcher.handler.post(new ArgRunnable() {
                                                            @Override
                                                            public void run() {
                                                                final View ring = (View) payload;
                                                                launcher.rootLayout.removeView(ring);
                                                            }
                                                        }.withPayload(payload));
                                                    }
                                                }.withPayload(ring));

                                                // Ripple at the end point; the marker's listener
                                                // removes it. Nothing here starts the next step.
                                                ring.startAnimation(s2);
                                            }
                                        }.withPayload(payload));

                                    }
                                }.withPayload(ring, xy));
                            }
                        }.withPayload(v, ring, xy));
                    }
                }.withPayload(payload));
            }
        }.withPayload(v, xy));
        handView.startAnimation(anim);
        final ImageView arrowImg = new ImageView(launcher);
        arrowImg.setImageBitmap(arrowDownBitmap);
        final TextView arrowText = new TextView(launcher);
        arrowText.setText(launcher.getResources().getString(R.string.shiftcrossfader));
        NinePatchDrawable drawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).setStretchX(1).setStretchY(1).build();
        arrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        arrowText.setPadding(paddingX, paddingY, paddingX, paddingY);
        arrowText.measure(0, 0);
        arrowText.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(arrowText, drawable);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (pos[0] + (size[0] - arrowDownBitmap.getWidth()) / 2);
        arrowParams.topMargin = (int) (pos[1]  - arrowDownBitmap.getHeight());
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = (int) (pos[0] + (size[0] - arrowText.getMeasuredWidth()) / 2);
        textParams.topMargin = (int) (pos[1]  - arrowText.getMeasuredHeight() - arrowDownBitmap.getHeight());
        int rightX = (AppGlobals.waveWidth - arrowText.getMeasuredWidth());
        if (textParams.leftMargin > rightX) textParams.leftMargin = rightX;
        if (textParams.leftMargin < 0) textParams.leftMargin = 0;

        launcher.rootLayout.addView(arrowImg, arrowParams);
        launcher.rootLayout.addView(arrowText, textParams);

        AlphaAnimation arrowTextFadein = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation arrowTextFadeout = new AlphaAnimation(1.0f, 0.0f);
        arrowTextFadein.setDuration(1000);
        // A slightly longer hint: fade out from 3500 to 4000 ms.
        arrowTextFadeout.setStartOffset(3500);
        arrowTextFadeout.setDuration(500);
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(arrowTextFadein);
        as.addAnimation(arrowTextFadeout);
        arrowText.startAnimation(as);

        AlphaAnimation arrowBitmapFadein = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation arrowBitmapFadeout = new AlphaAnimation(1.0f, 0.0f);
        arrowBitmapFadein.setDuration(1000);
        arrowBitmapFadeout.setStartOffset(3500);
        arrowBitmapFadeout.setDuration(500);
        AnimationSet arrowAS = new AnimationSet(false);
        arrowAS.addAnimation(arrowBitmapFadein);
        arrowAS.addAnimation(arrowBitmapFadeout);
        arrowAS.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) payload;
                        View arrow = (View) args[0];
                        View arrowText = (View) args[1];
                        launcher.rootLayout.removeView(arrow);
                        launcher.rootLayout.removeView(arrowText);
                        // The next step starts when this hint is removed, normally after the drag
                        // has finished.
                        TutorialAnimator.this.showPausePlayHint();
                    }
                }.withPayload(payload));
            }
        }.withPayload(arrowImg, arrowText));
        arrowImg.startAnimation(arrowAS);

        handView.bringToFront();
    }

    /**
     * Final screen. It removes the skip button and the hand, then fills a full-size container with
     * arrow-and-bubble labels for ten controls and adds an exit button. Two labels use live Views
     * and eight use deskScreen bounds turned into a top-down y. closeOverlayAction, run by the
     * exit button or by a second tap on the container, fades the container out and removes it and
     * blockerLayer; the action is also registered in launcher.delayedActions.
     */
    private void showIntroOverlay() {
        // A skip pressed during step 16 ends the guide here instead of opening the overview.
        if (disabled) {
            removeGuideViews();
            return;
        }

        // The skip button and the hand are taken off the root before the overlay is added.
        launcher.rootLayout.removeView(skipButton);
        launcher.rootLayout.removeView(handView);

        // The container covers the wave area and is added without rules, so it sits at
        // rootLayout's top-left. blockerLayer stays until the close action removes it.
        container = new RelativeLayout(launcher);
        launcher.rootLayout.addView(container, waveWidth, waveHeight);

        // The container fades in over one second.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(1000L);
        container.startAnimation(alphaAnimation);
        int[] position = new int[2];
        float[] size = new float[2];
        Resources resources = launcher.getResources();

        // Overview bubbles use smaller padding, 30 by 20 px times zoomLevel; textSize and
        // textColor keep their step values.
        paddingX = (int) (30 * zoomLevel);
        paddingY = (int) (20 * zoomLevel);

        View guideControl;

        guideControl = launcher.menuButton;

        // Screen position of the menu button, used directly as margins inside the container.
        guideControl.getLocationOnScreen(position);
        size[0] = guideControl.getWidth();
        size[1] = guideControl.getHeight();

        ImageView arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowLeftBitmap);

        TextView textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.menu));
        NinePatchBuilder patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);

        NinePatchDrawable ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        RelativeLayout.LayoutParams textParams, arrowParams;

        // ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP make the margins act as absolute x/y offsets from
        // the container's top-left.
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The left arrow starts at the control's right edge, centred vertically, and the bubble
        // starts at the arrow's right edge. With x 0, width 100, height 100 and a 40 px tall
        // arrow, the arrow is at (100, 30).
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        // The bubble is centred vertically on the control.
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);

        int maxX = waveWidth - textView.getMeasuredWidth(); //largest left margin that keeps the bubble on screen

        // The right clamp runs first and the left clamp second. If the bubble is wider than
        // waveWidth, maxX is negative, the left clamp wins with 0, and the overflow falls off
        // the right edge.
        if (textParams.leftMargin > maxX) //too far right, right border cuts off
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0; // left border cuts off

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // The first two bubbles point at live Views and use their screen positions. The rest use
        // bounds from the deck screen.
        guideControl = launcher.recordButton;
        // position and size are reused for each label, and each block overwrites both before
        // computing.
        guideControl.getLocationOnScreen(position);

        size[0] = guideControl.getWidth();
        size[1] = guideControl.getHeight();
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowLeftBitmap);
        textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.startrecording));

        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);

        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);

        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // control bounds come bottom-up, flip them to top-down screen coordinates
        float[] bounds = deskScreen.getControlBounds("filter1");
        bounds[1] = waveHeight - bounds[1] - bounds[3];

        // Bounds are truncated to whole pixels for position, while size stays in floats.
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];

        size[0] = bounds[2];
        size[1] = bounds[3];

        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowRightBitmap);
        textView = new TextView(launcher);
        // Right gravity aligns both lines to the side that faces the arrow.
        textView.setGravity(Gravity.RIGHT);
        textView.setText("Low-Pass\nHigh-Pass Filter");
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);

        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);

        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The right-pointing arrow ends at the control's left edge; the bubble ends where the
        // arrow starts. Vertical centring uses arrowLeftBitmap's height here, as in the other
        // right-arrow labels.
        arrowParams.leftMargin = position[0] - arrowRightBitmap.getWidth();
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The bubble's left is the arrow's left minus its own width. The clamp then keeps it on
        // screen and may push it over the arrow near the left edge.
        textParams.leftMargin = arrowParams.leftMargin - textView.getMeasuredWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);

        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // Same layout as the filter label: right arrow, bubble to its left.
        bounds = deskScreen.getControlBounds("nowplaying");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowRightBitmap);
        textView = new TextView(launcher);
        textView.setText(R.string.nowplaying);
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = position[0] - arrowRightBitmap.getWidth();
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);
        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin - textView.getMeasuredWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);

        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // Left arrow with the bubble to its right, as for the menu button, but with a different
        // vertical rule below.
        bounds = deskScreen.getControlBounds("browse");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowLeftBitmap);
        textView = new TextView(launcher);
        textView.setText(resources.getString(R.string.browsers) + "\n" + resources.getString(R.string.folders) + ", " + resources.getString(R.string.albums) + "...");
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);

        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        // Here the bubble's top is 30% of its height above the control's centre, so it sits a
        // little lower than centred: centre y 400 and a 100 px bubble give top 370.
        textParams.topMargin = (int) ((position[1] + (size[1] / 2.0F)) - textView.getMeasuredHeight() * 0.3);
        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);
        // Up arrow under this control, with the bubble under the arrow.
        bounds = deskScreen.getControlBounds("equalizer");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowUpBitmap);
        textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.tenbandequalizer));
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The up arrow is centred horizontally under the control, and the text goes under the
        // arrow. Example: x 400, width 200, arrow 60 wide gives leftMargin 470.
        arrowParams.leftMargin = (int) (position[0] + (size[0] - arrowUpBitmap.getWidth()) / 2.0F);
        arrowParams.topMargin = (int) (position[1] + size[1]);
        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = (int) (position[0] + (size[0] - textView.getMeasuredWidth()) / 2.0F);
        textParams.topMargin = (int) (position[1] + size[1] + arrowUpBitmap.getHeight());
        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // Right arrow with a right-aligned bubble to its left.
        bounds = deskScreen.getControlBounds("precueing");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowRightBitmap);
        textView = new TextView(launcher);
        textView.setGravity(Gravity.RIGHT);
        // A literal prefix joined with a string resource.
        textView.setText("Pre-Cueing / " + resources.getString(R.string.splitaudio));
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = position[0] - arrowRightBitmap.getWidth();
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);
        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin - textView.getMeasuredWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);
        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // Left arrow with the bubble to its right, centred on the control.
        bounds = deskScreen.getControlBounds("fadetime");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowLeftBitmap);
        textView = new TextView(launcher);
        textView.setText("Auto Crossfade Time");
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) / 2.0F);
        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);
        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);
        // Up arrow under the control, bubble under the arrow.
        bounds = deskScreen.getControlBounds("shufflerepeat");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowUpBitmap);
        textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.repeat) + " / " + launcher.getResources().getString(R.string.shuffle));
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);

        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (position[0] + (size[0] - arrowUpBitmap.getWidth()) / 2.0F);
        arrowParams.topMargin = (int) (position[1] + size[1]);
        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = (int) (position[0] + (size[0] - textView.getMeasuredWidth()) / 2.0F);
        textParams.topMargin = (int) (position[1] + size[1] + arrowUpBitmap.getHeight());
        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // Left arrow placed near the bottom of the control, with the bubble centred on the arrow.
        bounds = deskScreen.getControlBounds("volume2");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowLeftBitmap);
        textView = new TextView(launcher);
        textView.setText("Deck Volume");
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        // The arrow's top is 95% of the way from the control's top to its bottom minus the arrow's
        // height: top 100, height 300 and a 40 px arrow give 347.
        arrowParams.topMargin = (int) (position[1] + (size[1] - arrowLeftBitmap.getHeight()) * 0.95);
        textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        // The bubble is centred vertically on the arrow rather than on the control.
        textParams.topMargin = arrowParams.topMargin + (arrowLeftBitmap.getHeight() - textView.getMeasuredHeight()) / 2;
        maxX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > maxX)
            textParams.leftMargin = maxX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // Exit button images are loaded on each call, and the normal and pressed bitmaps become
        // plain BitmapDrawables, not nine-patches.
        Bitmap exitBitmap = audioEngine.loadBitmap("guidebtnbgblue", true);
        Bitmap exitPressedBitmap = audioEngine.loadBitmap("guidebtnbgblueh", true);
        sessionState.prepareButtonBitmaps(exitBitmap, exitPressedBitmap);
        final BitmapDrawable exitBackground = new BitmapDrawable(resources, exitBitmap);
        final BitmapDrawable exitPressedBackground = new BitmapDrawable(resources, exitPressedBitmap);

        final DeckView exitButton = new DeckView(launcher, resources.getString(R.string.exit), Color.WHITE, Color.BLACK, new ButtonDrawable(exitBackground), new ButtonDrawable(exitPressedBackground));

        bounds = deskScreen.getControlBounds("shiftcenter");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The exit button is centred on the "shiftcenter" control using the bitmap's size: centre
        // (540, 500) with a 200 by 80 bitmap gives (440, 460). This params object reuses the
        // arrowParams variable.
        arrowParams.leftMargin = (int) (bounds[0] + bounds[2] / 2.0F - (exitBitmap.getWidth() / 2));
        arrowParams.topMargin = (int) (bounds[1] + bounds[3] / 2.0F - (exitBitmap.getHeight() / 2));
        container.addView(exitButton, arrowParams);

        // DOWN shows the pressed look and an UP inside runs the close action. UP falls through
        // into CANCEL, so either one releases the pressed look.
        exitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((DeckView) v).setPress(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppGlobals.isTouchInside(v, event)) {
                            // The action is taken off launcher.delayedActions before it runs, so
                            // it is not left queued to run a second time. The listener reads the
                            // closeOverlayAction field when the touch arrives, not when the listener is
                            // created. That is why assigning the field further down still works:
                            // no touch can reach this code before showIntroOverlay returns.
                            launcher.delayedActions.remove(closeOverlayAction);
                            closeOverlayAction.execute();
                        }
                        // release the pressed state as well
                    case MotionEvent.ACTION_CANCEL:
                        ((DeckView) v).setPress(false);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
        // Reset so that taps counted on the welcome panel do not count here.
        tapCount = 0;
        // the second tap anywhere on the overlay acts like a tap on the exit button
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    tapCount++;
                    if (tapCount > 1) {
                        // The synthetic ACTION_UP is at (0, 0) in the exit button's own
                        // coordinates, so it only dismisses the overlay if AppGlobals.isTouchInside
                        // counts that corner as inside. The listener is cleared right after, so
                        // this fires at most once.
                        exitButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        container.setOnTouchListener(null);
                    }
                }

                return true;
            }
        });

        // execute fades the container out over 500 ms, removes it and blockerLayer after the fade,
        // detaches the exit listener, calls delay(500L) and returns true.
        closeOverlayAction = new DelayedAction() {
            @Override
            public boolean execute() {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
                alphaAnimation.setDuration(500L);
                alphaAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        launcher.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted after the fade so the views are removed outside the
                                // animation callback. Removing blockerLayer ends the guide's touch
                                // blocking.
                                launcher.rootLayout.removeView(container);
                                removeBlocker();
                            }
                        });
                    }
                });

                container.startAnimation(alphaAnimation);
                // The exit listener is detached at once, so another tap during the fade cannot run
                // the action again.
                exitButton.setOnTouchListener(null);
                delay(500L);
                return true;
            }
        };

        // Registered with the launcher as well as tied to the exit button; the exit path takes it
        // off that list before executing it.
        launcher.delayedActions.add(closeOverlayAction);
    }
}
