package com.lordezo.song.remixmp3;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;
import com.lannedor.screen.BaseScreen;

public class TutorialAnimator {

    /**
     * This is set in showGuide. Every other method here relies on showGuide having run first.
     */
    static AndroidLauncher launcher;

    DeckView cancelButton;
    DeckView bottomPanel;
    ButtonSkin skin;
    String skipLabel;
    RelativeLayout container2;
    float textSize;
    int textColor;
    RelativeLayout.LayoutParams handParams;
    int anchorX;
    int paddingY;
    int paddingX;
    int offsetY;
    int offsetX;
    RelativeLayout container;
    int animationMode = 0;
    ImageView targetView = null;
    boolean disabled;
    float[] matrixValues = new float[9];
    Bitmap hintBitmap;
    Bitmap touchBitmap;
    Bitmap bubbleBitmap;
    Bitmap arrowBitmap;
    Bitmap arrowLeftBitmap;
    Bitmap arrowRightBitmap;
    int stepIndex;
    DeskScreen atlas;
    DelayedAction anchorButton;
    float pulseScale = 2;
    int delayMs = 200;
    int pulseDuration = 250;
    int touchYOffset = 0;
    LinearLayout blockerLayer;

    // Returns the main screen to its default state before the guide starts.
    private void dismissTouches() {

        if (launcher.arrowPanel.getVisibility() == View.VISIBLE) {
            // Synthetic taps drive the same listeners a user tap would, closing each open part of
            // the main screen.
            launcher.arrowButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }
        if (AppUtils.prefs.getBoolean("drl", false)) {
            launcher.sideToggle.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }

        int x = ((RelativeLayout.LayoutParams) launcher.slidePanel.getLayoutParams()).leftMargin;
        // The panel counts as open while more than half of its content is on screen. With 600 px
        // of content the limit is -300, so a margin of -100 triggers the toggle. DOWN and UP are
        // both sent because the toggle needs a full tap.
        if (x > -launcher.slidePanelContent.getWidth() / 2.0f) {
            launcher.panelToggle.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0));
            launcher.panelToggle.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }
        launcher.menuButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                MotionEvent.ACTION_UP, 0, 0, 0));

        if (AppUtils.prefs.getBoolean("dm", false)) {
            launcher.arrowPanel.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        }

        BaseScreen screen = launcher.screenHost.getScreen();
        // If any step throws, the rest of the reset is skipped and the guide still continues.
        try {
            if (AppUtils.mixer.deckA.player.isPlaying()) {
                AppUtils.mixer.deckA.player.pause();
            }
            if (AppUtils.mixer.deckB.player.isPlaying()) {
                AppUtils.mixer.deckB.player.pause();
            }
            if (AppUtils.mixer.deckB.player.effect.isEnabled()) {
                AppUtils.mixer.deckB.player.effect.setEnabled(false);
                screen.handle(93, false);
            }

            launcher.handle(9, new Object[]{0f, false});

            screen.handle(9, AppUtils.mixer.crossfader);
        } catch (Exception e) {

        }
    }

    // Shows the welcome overlay with the start and cancel buttons.
    public void showGuide() {
        launcher = AndroidLauncher.instance;
        Resources res = launcher.getResources();

        skipLabel = res.getString(R.string.skip);

        Bitmap strBmap = AppUtils.bitmapLoader.load("guidebtnstart", true);
        Bitmap strBmapHigh = AppUtils.bitmapLoader.load("guidebtnstarth", true);
        Bitmap canBmap = AppUtils.bitmapLoader.load("guidebtnbgcancel", true);

        NinePatchDrawable bg54 = new NinePatchBuilder(res, canBmap).stretchX(1).stretchY(1).build();

        container2 = new RelativeLayout(launcher);
        // Alpha 180 of 255 dims the main screen behind the welcome panel.
        container2.setBackgroundColor(Color.argb(180, 0, 0, 0));

        final int padX = (int) (50 * AppUtils.scale);
        final int padY = (int) (20 * AppUtils.scale);

        skin = new ButtonSkin(launcher, strBmap, strBmapHigh);
        cancelButton = new DeckView(launcher, res.getString(android.R.string.cancel), Color.rgb(180, 180, 180), Color.WHITE,
                new ButtonDrawable(bg54), new ButtonDrawable(bg54));
        cancelButton.setPadding(padX, padY, padX, padY);
        TextView txt = new TextView(launcher);
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setText(res.getString(R.string.welcometodiscdj) + "\n" + res.getString(R.string.startguide) + " (<50 sec)");

        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 65 * AppUtils.scale);
        cancelButton.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * AppUtils.scale);
        LinearLayout mainPan = new LinearLayout(launcher);
        mainPan.setOrientation(LinearLayout.VERTICAL);
        mainPan.setGravity(Gravity.CENTER);
        mainPan.addView(txt, -2, -2);
        int mt = (int) (30 * AppUtils.scale);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = mt;
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
        lp2.topMargin = mt;
        mainPan.addView(skin, lp);
        mainPan.addView(cancelButton, lp2);
        // The hand's bottom edge sits at 38% of the screen height, and the welcome panel starts
        // 30*scale below it. On a 1080 px tall screen centerY is 410.
        int centerY = (int) (AppUtils.screenHeight * 0.38f);
        RelativeLayout.LayoutParams lpLL = new RelativeLayout.LayoutParams(-2, -2);
        lpLL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpLL.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpLL.topMargin = (int) (centerY + 30 * AppUtils.scale);
        container2.addView(mainPan, lpLL);

        blockerLayer = new LinearLayout(launcher);
        blockerLayer.setBackgroundColor(Color.argb(0, 255, 255, 255));
        // This is a transparent full-screen layer whose listener consumes every touch, so nothing
        // underneath reacts while the guide runs. It is added before container2 so the dimmed
        // panel and the hand sit above it.
        launcher.rootLayout.addView(blockerLayer, AppUtils.screenWidth, AppUtils.screenHeight);

        launcher.rootLayout.addView(container2, AppUtils.screenWidth, AppUtils.screenHeight);

        targetView = new ImageView(launcher);

        Bitmap handBmap = AppUtils.bitmapLoader.load("guide_handclick", true);
        targetView.setImageBitmap(handBmap);
        // This is the fingertip point inside the hand bitmap, 32% across and 4% down. A 200x250
        // bitmap gives offsetX 64 and offsetY 10.
        offsetX = (int) Math.round(handBmap.getWidth() * 0.32);
        offsetY = (int) Math.round(handBmap.getHeight() * 0.04);

        handParams = new RelativeLayout.LayoutParams(handBmap.getWidth(), handBmap.getHeight());
        handParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        handParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The hand starts horizontally centered, with its bottom edge on centerY.
        handParams.leftMargin = (AppUtils.screenWidth - handBmap.getWidth()) / 2;
        handParams.topMargin = centerY - handBmap.getHeight();

        launcher.rootLayout.addView(targetView, handParams);

        // All six bitmaps are loaded together, so checking one shows whether the set exists. A
        // second showGuide on the same instance reuses them.
        if (touchBitmap == null) {
            touchBitmap = AppUtils.bitmapLoader.load("guide_handclickround", true);
            bubbleBitmap = AppUtils.bitmapLoader.load("guidetextbg", true);
            arrowBitmap = AppUtils.bitmapLoader.load("guidearrowdown", true);
            hintBitmap = AppUtils.bitmapLoader.load("guidearrowup", true);
            arrowRightBitmap = AppUtils.bitmapLoader.load("guidearrowright", true);
            arrowLeftBitmap = AppUtils.bitmapLoader.load("guidearrowleft", true);
            AppUtils.bitmapPool.add(touchBitmap, bubbleBitmap, arrowBitmap, hintBitmap, arrowRightBitmap, arrowLeftBitmap);
        }

        AppUtils.bitmapPool.add(strBmap, strBmapHigh, canBmap, handBmap);

        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(500);
        container2.startAnimation(anim);

        skin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        skin.setPress(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        skin.setPress(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppUtils.isInside(v, event)) {
                            SharedPreferences.Editor editor = AppUtils.prefs.edit();
                            editor.putBoolean("sg", true);
                            // commit() writes synchronously, so the flag is stored before the main
                            // screen is reset and the guide begins.
                            editor.commit();
                            dismissTouches();

                            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(600);
                            anim.setAnimationListener(new AnimationHelper.AnimationEnd() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // onAnimationEnd runs while the parent is drawing, so the view
                                    // changes are posted to run after the current pass.
                                    launcher.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            launcher.rootLayout.removeView(container2);
                                            showSkipButton();
                                        }
                                    });
                                }
                            });
                            container2.startAnimation(anim);
                            // Listeners are cleared once the fade starts, so taps during the 600
                            // ms fade cannot restart the guide or count toward the three-tap
                            // cancel.
                            container2.setOnTouchListener(null);
                            skin.setOnTouchListener(null);
                        }
                        skin.setPress(false);
                        break;
                }
                return true;
            }
        });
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
                        if (AppUtils.isInside(v, event)) {

                            SharedPreferences.Editor editor = AppUtils.prefs.edit();
                            editor.putBoolean("sg", true);
                            editor.commit();

                            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(500);
                            anim.setAnimationListener(new AnimationHelper.AnimationEnd() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    launcher.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            launcher.rootLayout.removeView(container2);
                                            // Cancelling removes every guide view, including the
                                            // blocker, so the main screen takes touches again.
                                            launcher.rootLayout.removeView(targetView);
                                            launcher.rootLayout.removeView(blockerLayer);
                                            targetView = null;
                                        }
                                    });
                                }
                            });
                            container2.startAnimation(anim);
                        }
                        cancelButton.setPress(false);
                        break;
                }
                return true;
            }
        });
        // Returning true swallows every event, including the DOWN, so views below never get a
        // gesture.
        blockerLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Three taps on the dimmed background cancel the guide.
        container2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // This counts ACTION_UP events on the dimmed background. The third one (count
                    // 3) sends a synthetic release to the cancel button and then detaches this
                    // listener, so it fires only once.
                    animationMode++;
                    if (animationMode > 2) {
                        cancelButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        container2.setOnTouchListener(null);
                    }
                }
                return true;
            }
        });
    }

    // Sets both levels from the left maximum minus the offset, kept within 0..30.
    private void resetLevels() {
        try {

            // This clamps to 0..30. A max of 70 with gainOffset 10 gives 35, which becomes 30. A
            // result below 0 becomes 0.
            double p = DiscDjPlayer.instance.leftLevel.getMax() - 25 - AppUtils.mixer.gainOffset;
            if (p > 30) {
                p = 30;
            }
            if (p < 0) {
                p = 0;
            }
            DiscDjPlayer.instance.leftLevel.set(p);

            p = DiscDjPlayer.instance.leftLevel.getMax() - 25 - AppUtils.mixer.gainOffset;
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
        Object tag;

        public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        public TaggedTranslateAnimation setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * A single argument resolves to setTag(Object). Only two or more arguments, or an explicit
         * array, land here, and then the array itself is stored.
         */
        public TaggedTranslateAnimation setTag(Object... tags) {
            this.tag = tags;
            return this;
        }
    }

    private void showSkipButton() {

        resetLevels();

        paddingX = (int) (140 * AppUtils.scale);
        paddingY = (int) (70 * AppUtils.scale);
        anchorX = (int) (52 * AppUtils.scale);
        textColor = Color.BLACK;
        textSize = 60 * AppUtils.scale;

        ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) launcher.topBar.getLayoutParams();
        touchYOffset = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;

        atlas = (DeskScreen) launcher.screenHost.getScreen();


        // stepIndex is reset to 0 because updateStepText increments before it displays, so the
        // first label reads 1/16.
        stepIndex = 0;
        disabled = false;

        int minHeight = (int) (134 * AppUtils.scale);
        int centerW = minHeight / 2;

        // The bitmap is 8 px wider than it is tall, with a corner radius of half the height, so
        // the ends are semicircles. At scale 1 that is 142x134 with radius 67.
        Bitmap bcBmap = BitmapFactoryHelper.createRoundedRect(minHeight + 8, minHeight, centerW, Color.rgb(33, 150, 243), null, 0);
        AppUtils.bitmapPool.add(bcBmap);
        NinePatchDrawable bg54 = new NinePatchBuilder(launcher.getResources(), bcBmap).stretchX(1).build();

        Bitmap bhBmap = BitmapFactoryHelper.createRoundedRect(minHeight + 8, minHeight, centerW, Color.rgb(12, 141, 226), null, 0);
        AppUtils.bitmapPool.add(bhBmap);
        NinePatchDrawable bgHigh = new NinePatchBuilder(launcher.getResources(), bhBmap).stretchX(1).build();

        bottomPanel = new DeckView(launcher, skipLabel, Color.WHITE, Color.BLACK, new ButtonDrawable(bg54), new ButtonDrawable(bgHigh));
        // Horizontal padding equal to the corner radius keeps the label off the rounded ends.
        // Vertical padding is zero, so the height comes from the background.
        bottomPanel.setPadding(centerW, 0, centerW, 0);

        updateStepText();

        int centerY = minHeight / 2;
        View flat = launcher.panelToggle;
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(-2, -2);
        // The button sits one toggle-width from the parent's left edge.
        lp2.leftMargin = flat.getWidth();
        ViewGroup.LayoutParams lpv = ((ViewGroup.LayoutParams) launcher.panelToggle.getLayoutParams());
        ViewGroup.MarginLayoutParams lpq = (ViewGroup.MarginLayoutParams) lpv;
        // This vertically centers the skip button on panelToggle. Top is the toggle top plus half
        // the toggle height, minus half of minHeight.
        lp2.topMargin = lpq.topMargin + flat.getHeight() / 2 - centerY;

        launcher.rootLayout.addView(bottomPanel, lp2);
        bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        bottomPanel.setPress(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        bottomPanel.setPress(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppUtils.isInside(v, event)) {
                            bottomPanel.setVisibility(View.GONE);
                            // Skipping only hides the button and raises the flag. The views stay
                            // attached until they are removed.
                            disabled = true;
                        }
                        bottomPanel.setPress(false);
                        break;
                }
                return true;
            }
        });
        animateHandToButton();
    }

    private void updateStepText() {
        // The counter is incremented before it is shown, so the label counts steps from 1 against
        // a fixed total of 16.
        ++stepIndex;
        bottomPanel.label.setText(skipLabel + " " + stepIndex + "/16");
    }

    private void removeGuideViews() {
        launcher.rootLayout.removeView(bottomPanel);
        launcher.rootLayout.removeView(targetView);
        launcher.rootLayout.removeView(blockerLayer);
    }

    private void removeBlocker() {
        launcher.rootLayout.removeView(blockerLayer);
    }

    // Moves the hand onto the arrow button, taps it and shows the hint below it.
    private void animateHandToButton() {
        View view = launcher.arrowButton;
        int[] buttonPosition = new int[2];
        view.getLocationOnScreen(buttonPosition);
        // This is the button center in screen coordinates, while handParams holds margins inside
        // rootLayout. The two agree only when rootLayout starts at the screen's top-left.
        int[] buttonCenter = new int[]{buttonPosition[0] + view.getWidth() / 2, buttonPosition[1] + view.getHeight() / 2};

        // TranslateAnimation deltas are relative to where the view is laid out, so the hand's
        // current margins are subtracted. For example, a button center of 500 with offsetX 64 and
        // leftMargin 300 gives dx 136.
        int dx = buttonCenter[0] - offsetX - handParams.leftMargin;
        int dy = buttonCenter[1] - offsetY - handParams.topMargin;
        TranslateAnimation animation = new TranslateAnimation(
                0, dx,
                0, dy);
        animation.setInterpolator(new Interpolators.Accelerate());
        animation.setDuration(1000);
        animation.setAnimationListener(new AnimationHelper.AnimationEnd() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) payload;
                        final View view = (View) args[0];
                        final int[] destination = (int[]) args[1];
                        view.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));

                        // The translation is dropped when the animation ends, so the margins are
                        // moved to the destination to keep the hand where it stopped. Subtracting
                        // the offsets puts the fingertip, not the bitmap corner, on the button
                        // center.
                        handParams.leftMargin = destination[0] - offsetX;
                        handParams.topMargin = destination[1] - offsetY;
                        targetView.requestLayout();

                        final ImageView circlePop = new ImageView(launcher);
                        circlePop.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(-2, -2);
                        plp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        plp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        plp.leftMargin = destination[0] - touchBitmap.getWidth() / 2;
                        plp.topMargin = destination[1] - touchBitmap.getHeight() / 2;

                        launcher.rootLayout.addView(circlePop, plp);

                        // The synthetic press is held for delayMs (200 ms by default) before the
                        // release. The ring pulse starts after that release.
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                Object[] args = (Object[]) payload;
                                final View view = (View) args[0];
                                final View hand = (View) args[1];
                                view.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, 0, 0, 0));
                                // The pivot is given in pixels relative to the ring view, so the
                                // ring grows to pulseScale times its size around its own center
                                // while it fades.
                                ScaleAnimation pulse = new ScaleAnimation(
                                        1f, pulseScale,
                                        1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2
                                );
                                pulse.setDuration(pulseDuration);
                                pulse.setInterpolator(new Interpolators.Decelerate());

                                AlphaAnimation fade = new AlphaAnimation(1, 0);
                                fade.setDuration(pulseDuration);
                                fade.setInterpolator(new Interpolators.Decelerate());

                                final AnimationSet pack = new AnimationSet(false);
                                pack.addAnimation(pulse);
                                pack.addAnimation(fade);
                                pack.setAnimationListener(new AnimationHelper.AnimationEnd() {
                                    @Override
                                    public void onAnimationEnd(Animation animation1) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                // The ring is removed only after its pulse ends, and
                                                // then the guide moves on to the next hint.
                                                View circlePop = (View) payload;
                                                launcher.rootLayout.removeView(circlePop);
                                                showDragHint();
                                            }
                                        }.withPayload(payload));
                                    }
                                }.withPayload(hand));
                                hand.startAnimation(pack);

                            }
                        }.withPayload(view, circlePop), delayMs);
                    }
                }.withPayload(payload));
            }
        }.withPayload(view, buttonCenter));
        targetView.startAnimation(animation);

        final ImageView hint = new ImageView(launcher);
        hint.setImageBitmap(hintBitmap);

        TextView txt = new TextView(launcher);
        txt.setText(launcher.getResources().getString(R.string.click) + " " + launcher.getResources().getString(R.string.arrow));
        NinePatchDrawable bg54 = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txt.setPadding(paddingX, paddingY, paddingX, paddingY);
        // measure(0, 0) asks for the natural size with no limits, so the bubble can be centered
        // and clamped before layout.
        txt.measure(0, 0);
        txt.setTextColor(textColor);

        AppUtils.setBackground(txt, bg54);

        RelativeLayout.LayoutParams lph = new RelativeLayout.LayoutParams(-2, -2);
        lph.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lph.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The arrow is centered under the button, and the bubble is placed directly below the
        // arrow.
        lph.leftMargin = buttonPosition[0] + (view.getWidth() - hintBitmap.getWidth()) / 2;
        lph.topMargin = buttonPosition[1] + view.getHeight();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.leftMargin = buttonPosition[0] + (view.getWidth() - txt.getMeasuredWidth()) / 2;
        lp.topMargin = buttonPosition[1] + view.getHeight() + hintBitmap.getHeight();
        // This keeps the bubble within the screen width. When the text is wider than the screen,
        // the left check runs last and pins it at 0.
        int maxX = AppUtils.screenWidth - txt.getMeasuredWidth();
        if (lp.leftMargin > maxX) {
            lp.leftMargin = maxX;
        }
        if (lp.leftMargin < 0) {
            lp.leftMargin = 0;
        }
        launcher.rootLayout.addView(hint, lph);
        launcher.rootLayout.addView(txt, lp);
        // Each child of the set keeps its own timing: fade in over 1 s, hold, then fade out from
        // 1.5 s to 2 s.
        AlphaAnimation a1 = new AlphaAnimation(0, 1);
        AlphaAnimation a2 = new AlphaAnimation(1, 0);
        a1.setDuration(1000);
        a2.setStartOffset(1500);
        a2.setDuration(500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(a1);
        animationSet.addAnimation(a2);

        txt.startAnimation(animationSet);

        final AlphaAnimation a1b = new AlphaAnimation(0, 1);
        AlphaAnimation a2b = new AlphaAnimation(1, 0);
        a1b.setDuration(1000);
        a2b.setStartOffset(1500);
        a2b.setDuration(500);
        final AnimationSet animationSetb = new AnimationSet(false);
        animationSetb.addAnimation(a1b);
        animationSetb.addAnimation(a2b);
        // Only the arrow's set has a listener. It removes both the arrow and the bubble, so the
        // bubble's lifetime depends on this set ending.
        animationSetb.setAnimationListener(new AnimationHelper.AnimationEnd() {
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

        // The hint and bubble were added after the hand, so the hand is raised to stay on top.
        targetView.bringToFront();
    }

}
