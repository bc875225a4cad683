package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;

public class TutorialAnimator {

    boolean disabled;

    /**
     * Static, so every instance shares one launcher. It must be set before any step runs, since
     * every step posts to its handler and adds views to its rootLayout.
     */
    static AndroidLauncher launcher;

    RelativeLayout rootLayout;
    int animationMode = 0;
    ImageView targetView = null;

    DeskScreen atlas;
    int stepIndex;
    float pulseScale = 2f;
    int delayMs = 200;
    int pulseDuration = 250;
    int touchYOffset = 0;

    DeckView bottomPanel, cancelButton;

    RelativeLayout.LayoutParams handParams;
    Bitmap touchBitmap;
    Bitmap bubbleBitmap;
    Bitmap arrowBitmap;
    Bitmap hintBitmap;
    Bitmap arrowRightBitmap;
    Bitmap arrowLeftBitmap;
    int offsetX;
    int offsetY;
    int textColor;
    int paddingX;
    int paddingY;
    int anchorX;

    float textSize;

    /**
     * With one argument, Java picks setTag(Object), so the tag is stored as is. Two or more
     * arguments go through the varargs overload and are stored as an Object[].
     */
    class TaggedTranslateAnimation extends TranslateAnimation {
        Object tag;

        public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        public TaggedTranslateAnimation setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public TaggedTranslateAnimation setTag(Object... values) {
            this.tag = values;
            return this;
        }
    }

    ///////////////////////////////////////////
    ///////////////////////////////////////////
    ///////Play Button//////////////////
    ///////////////////////////////////////////
    ///////////////////////////////////////////
    private void animatePauseButton() {

        // Each step checks this on entry, so disabling mid-tutorial stops the chain at the next
        // step and clears the guide views.
        if (disabled) {
            removeGuideViews();
            return;
        }

        updateStepText();

        float[] pauseButtonRect = atlas.getControlBounds("pauseplay1");
        // getControlBounds is read as {x, y, width, height} with y measured upward from the
        // bottom. This flips it to a top edge measured from the top, as the margins below expect.
        // For example, waveHeight 1080, y 100 and height 80 give 900. Index 1 of the returned
        // array is overwritten in place.
        pauseButtonRect[1] = AppUtils.waveHeight - pauseButtonRect[1] - pauseButtonRect[3];

        View actualGrid = launcher.gridSize;

        final float pauseButtonPos[] = new float[]
                {pauseButtonRect[0], pauseButtonRect[1]};
        float pauseButtonSize[] = new float[]
                {pauseButtonRect[2], pauseButtonRect[3]};
        final int pauseButtonCenter[] = new int[]
                {(int) (pauseButtonPos[0] + pauseButtonSize[0] / 2),
                        (int) (pauseButtonPos[1] + pauseButtonSize[1] / 2)};

        // TranslateAnimation takes deltas from the hand's current layout position. The target is
        // where the hand's top-left must go so that its (offsetX, offsetY) point lands on the
        // button centre. For example, centre x 500, offsetX 40 and leftMargin 100 give a delta of
        // 360.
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
                // Posted rather than run inside onAnimationEnd, so the touch dispatch and view
                // changes happen outside the draw pass that ends the animation.
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        // Index order must match the withArgs call at the end of this listener:
                        // grid first, press point second.
                        Object objectArray[] = (Object[]) arg;
                        // This local targetView is the grid that receives the synthetic touches.
                        // It shadows the hand field of the same name, so the hand is reached
                        // through TutorialAnimator.this.targetView.
                        final View targetView = (View) objectArray[0];
                        final int[] pos = (int[]) objectArray[1];

                        ///
                        ///First touch event: Press
                        ///
                        targetView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, pos[0], pos[1] - touchYOffset, 0));
                        // The translate does not persist after it ends, so the hand would jump
                        // back. Moving the margins to the end point makes the move stick. The next
                        // step computes its deltas from these margins, so this must happen before
                        // that step starts.
                        handParams.leftMargin = pos[0] - offsetX;
                        handParams.topMargin = pos[1] - offsetY;
                        TutorialAnimator.this.targetView.requestLayout();
                        ImageView touchEffectImage = new ImageView(launcher);
                        touchEffectImage.setImageBitmap(touchBitmap);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        // Centres the touch ripple bitmap on the press point.
                        lp.leftMargin = pos[0] - touchBitmap.getWidth() / 2;
                        lp.topMargin = pos[1] - touchBitmap.getHeight() / 2;
                        launcher.rootLayout.addView(touchEffectImage, lp);

                        ///
                        ///After a short wait, release the touch and play the touch effect
                        ///
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                Object objectArray[] = (Object[]) arg;
                                View targetView = (View) objectArray[0];
                                View touchEffectImage = (View) objectArray[1];
                                int pos[] = (int[]) objectArray[2];

                                ///
                                ///Second touch event: Release
                                ///
                                targetView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, pos[0], pos[1] - touchYOffset, 0));

                                // The pivot is the bitmap centre, so the ripple grows around the
                                // press point. With pulseScale 2, it doubles in size while fading
                                // out over pulseDuration ms.
                                ScaleAnimation contractAnimation = new ScaleAnimation(1f, pulseScale, 1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                contractAnimation.setDuration(pulseDuration);
                                contractAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation transparency = new AlphaAnimation(1, 0);
                                transparency.setDuration(pulseDuration);
                                transparency.setInterpolator(new Interpolators.DecelerateInterpolator());

                                // false keeps each child's own decelerate interpolator instead of
                                // one shared by the set.
                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(contractAnimation);
                                set.addAnimation(transparency);

                                set.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchEffectImage = (View) arg;
                                                launcher.rootLayout.removeView(touchEffectImage);
                                            }
                                        }.withArg(arg));

                                    }
                                }.withArg(touchEffectImage));
                                touchEffectImage.startAnimation(set);

                                //Play the effects button animation after the last wait
                                launcher.handler.postDelayed(new ArgRunnable() {
                                    @Override
                                    public void run() {
                                        animateFxButton();
                                    }
                                }, 1500);

                            }
                        }.withArgs(targetView, touchEffectImage, pos), delayMs);
                    }
                }.withArg(arg));
            }
        }.withArgs(actualGrid, pauseButtonCenter));
        targetView.startAnimation(handAnimation);

        /////Define the tap animation above the play button:
        ImageView arrowImage = new ImageView(launcher);
        arrowImage.setImageBitmap(arrowBitmap);
        TextView playTextView = new TextView(launcher);
        playTextView.setText(launcher.getResources().getString(R.string.play) + " Deck 1");
        NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
                .setLeftSlice(1)
                .setTopSlice(1)
                .build();
        // The size is given in raw pixels, so textSize is not rescaled by the user's font scale.
        playTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        playTextView.setPadding(paddingX, paddingY, paddingX, paddingY);
        // Measuring with 0 (UNSPECIFIED) in both directions gives the text's natural size before
        // layout. The margins below need that size to centre and clamp the bubble.
        playTextView.measure(0, 0);
        playTextView.setTextColor(textColor);

        AppUtils.setBackgroundCompat(playTextView, bubbleDrawable);

        RelativeLayout.LayoutParams handLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        handLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        handLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        handLayoutParamsUp.leftMargin =
                (int) (pauseButtonPos[0] + (pauseButtonSize[0] - hintBitmap.getWidth()) / 2);
        handLayoutParamsUp.topMargin =
                (int) (pauseButtonPos[1] - arrowBitmap.getHeight());

        RelativeLayout.LayoutParams textLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textLayoutParamsUp.leftMargin =
                (int) (pauseButtonPos[0] + (pauseButtonSize[0] - playTextView.getMeasuredWidth()) / 2);
        // The bubble is stacked above the arrow, and the arrow sits above the button: top = button
        // top − text height − arrow height.
        textLayoutParamsUp.topMargin =
                (int) (pauseButtonPos[1] - playTextView.getMeasuredHeight() - arrowBitmap.getHeight());

        // Keeps the bubble inside the screen width. The lower clamp runs last, so when the text is
        // wider than waveWidth, maxSize is negative and the bubble pins to 0.
        int maxSize = AppUtils.waveWidth - playTextView.getMeasuredWidth();
        if (textLayoutParamsUp.leftMargin > maxSize)
            textLayoutParamsUp.leftMargin = maxSize;
        if (textLayoutParamsUp.leftMargin < 0)
            textLayoutParamsUp.leftMargin = 0;
        // The arrow is added before the text, so the bubble is drawn over the arrow where they
        // overlap.
        launcher.rootLayout.addView(arrowImage, handLayoutParamsUp);
        launcher.rootLayout.addView(playTextView, textLayoutParamsUp);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimationOff = new AlphaAnimation(1, 0);

        alphaAnimation.setDuration(1000);
        // Fade in over 1000 ms, hold, then fade out from 3000 ms to 3500 ms. Both hint views use
        // the same timing.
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

        // Only the arrow's set has a listener. Because the two sets share timing, it removes both
        // the arrow and the bubble once the fade-out ends.
        animationSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] objects = (Object[]) arg;
                        launcher.rootLayout.removeView((View) objects[0]);
                        launcher.rootLayout.removeView((View) objects[1]);
                    }
                }.withArg(arg));
            }

        }.withArgs(arrowImage, playTextView));

        arrowImage.startAnimation(animationSet2);

        // The hint views were added after the hand, so this keeps the hand drawn on top of them.
        targetView.bringToFront();


    }

    /**
     * Second step. It taps the effects control and shows a hint to its right. Once that hint
     * fades, it hands off to animateFxClose.
     */
    private void animateFxButton() {

        if (disabled) {
            removeGuideViews();
            return;
        }

        updateStepText();

        float[] pauseButtonRect = atlas.getControlBounds("fx1");
        pauseButtonRect[1] = AppUtils.waveHeight - pauseButtonRect[1] - pauseButtonRect[3];

        View actualGrid = launcher.gridSize;

        final float fxButtonPos[] = new float[]
                {pauseButtonRect[0], pauseButtonRect[1]};
        float fxButtonSize[] = new float[]
                {pauseButtonRect[2], pauseButtonRect[3]};
        // The tap point is not the centre but 32% across and 74% down the control. For example, x
        // 200 and width 100 give 232.
        final int fxButtonCenter[] = new int[]
                {(int) (fxButtonPos[0] + fxButtonSize[0] * 0.32d),
                        (int) (fxButtonPos[1] + fxButtonSize[1] * 0.74d)};

        int targetx = fxButtonCenter[0] - offsetX;
        int targety = fxButtonCenter[1] - offsetY;
        targetx -= handParams.leftMargin;
        targety -= handParams.topMargin;
        TranslateAnimation handAnimation = new TranslateAnimation(0, targetx, 0, targety);
        handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
        handAnimation.setDuration(1000);
        handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object objectArray[] = (Object[]) arg;
                        final View targetView = (View) objectArray[0];
                        final int[] pos = (int[]) objectArray[1];

                        ///
                        ///First touch event: Press
                        ///
                        targetView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, pos[0], pos[1] - touchYOffset, 0));
                        handParams.leftMargin = pos[0] - offsetX;
                        handParams.topMargin = pos[1] - offsetY;
                        TutorialAnimator.this.targetView.requestLayout();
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
                                Object objectArray[] = (Object[]) arg;
                                View targetView = (View) objectArray[0];
                                View touchEffectImage = (View) objectArray[1];
                                int pos[] = (int[]) objectArray[2];

                                ///
                                ///Second touch event: Release
                                ///
                                targetView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, pos[0], pos[1] - touchYOffset, 0));

                                ScaleAnimation contractAnimation = new ScaleAnimation(1f, pulseScale, 1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                contractAnimation.setDuration(pulseDuration);
                                contractAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation transparency = new AlphaAnimation(1, 0);
                                transparency.setDuration(pulseDuration);
                                transparency.setInterpolator(new Interpolators.DecelerateInterpolator());

                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(contractAnimation);
                                set.addAnimation(transparency);

                                set.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchEffectImage = (View) arg;
                                                launcher.rootLayout.removeView(touchEffectImage);
                                            }
                                        }.withArg(arg));

                                    }
                                }.withArg(touchEffectImage));
                                touchEffectImage.startAnimation(set);

                            }
                        }.withArgs(targetView, touchEffectImage, pos), delayMs);
                    }
                }.withArg(arg));
            }
        }.withArgs(actualGrid, fxButtonCenter));
        targetView.startAnimation(handAnimation);

        /////Define the hint beside the effects button:
        ImageView arrowImage = new ImageView(launcher);
        arrowImage.setImageBitmap(arrowLeftBitmap);
        TextView textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.soundeffects));
        NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
                .setLeftSlice(1)
                .setTopSlice(1)
                .build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);

        AppUtils.setBackgroundCompat(textView, bubbleDrawable);

        RelativeLayout.LayoutParams handLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        handLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        handLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The arrow starts 60% across the control and is centred vertically on it. The bubble
        // follows immediately to the right of the arrow.
        handLayoutParamsUp.leftMargin =
                (int) (fxButtonPos[0] + fxButtonSize[0] * 0.6d);
        handLayoutParamsUp.topMargin =
                (int) (fxButtonPos[1] + (fxButtonSize[1] - arrowLeftBitmap.getHeight()) / 2);

        RelativeLayout.LayoutParams textLayoutParamsUp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textLayoutParamsUp.leftMargin = handLayoutParamsUp.leftMargin + arrowLeftBitmap.getWidth();
        textLayoutParamsUp.topMargin =
                (int) (fxButtonPos[1] + (fxButtonSize[1] - textView.getMeasuredHeight()) / 2);

        int maxSize = AppUtils.waveWidth - textView.getMeasuredWidth();
        if (textLayoutParamsUp.leftMargin > maxSize)
            textLayoutParamsUp.leftMargin = maxSize;
        if (textLayoutParamsUp.leftMargin < 0)
            textLayoutParamsUp.leftMargin = 0;
        launcher.rootLayout.addView(arrowImage, handLayoutParamsUp);
        launcher.rootLayout.addView(textView, textLayoutParamsUp);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimationOff = new AlphaAnimation(1, 0);

        alphaAnimation.setDuration(1000);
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
                        Object[] objects = (Object[]) arg;
                        launcher.rootLayout.removeView((View) objects[0]);
                        launcher.rootLayout.removeView((View) objects[1]);
                        // The close step starts only after the hint is removed, about 3500 ms
                        // after this step began. By then the tap on the effects control has
                        // already been released.
                        animateFxClose();
                    }
                }.withArg(arg));
            }

        }.withArgs(arrowImage, textView));

        arrowImage.startAnimation(animationSet2);

        targetView.bringToFront();


    }

    /**
     * Third step. It taps the close control and, when the ripple ends, starts
     * animateEqualizerHint. Its hand move takes 500 ms instead of 1000 ms.
     */
    private void animateFxClose() {

        float[] pauseButtonRect = atlas.getControlBounds("fxclose1");
        pauseButtonRect[1] = AppUtils.waveHeight - pauseButtonRect[1] - pauseButtonRect[3];

        View actualGrid = launcher.gridSize;

        final float pauseButtonPos[] = new float[]
                {pauseButtonRect[0], pauseButtonRect[1]};
        float pauseButtonSize[] = new float[]
                {pauseButtonRect[2], pauseButtonRect[3]};
        final int pauseButtonCenter[] = new int[]
                {(int) (pauseButtonPos[0] + pauseButtonSize[0] / 2),
                        (int) (pauseButtonPos[1] + pauseButtonSize[1] / 2)};

        int targetx = pauseButtonCenter[0] - offsetX;
        int targety = pauseButtonCenter[1] - offsetY;
        targetx -= handParams.leftMargin;
        targety -= handParams.topMargin;
        TranslateAnimation handAnimation = new TranslateAnimation(0, targetx, 0, targety);
        handAnimation.setInterpolator(new Interpolators.AccelerateInterpolator());
        handAnimation.setDuration(500);
        handAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object objectArray[] = (Object[]) arg;
                        final View targetView = (View) objectArray[0];
                        final int[] pos = (int[]) objectArray[1];

                        ///
                        ///First touch event: Press
                        ///
                        targetView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, pos[0], pos[1] - touchYOffset, 0));
                        handParams.leftMargin = pos[0] - offsetX;
                        handParams.topMargin = pos[1] - offsetY;
                        TutorialAnimator.this.targetView.requestLayout();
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
                                Object objectArray[] = (Object[]) arg;
                                View targetView = (View) objectArray[0];
                                View touchEffectImage = (View) objectArray[1];
                                int pos[] = (int[]) objectArray[2];

                                ///
                                ///Second touch event: Release
                                ///
                                targetView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_UP, pos[0], pos[1] - touchYOffset, 0));

                                ScaleAnimation contractAnimation = new ScaleAnimation(1f, pulseScale, 1f, pulseScale,
                                        touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                contractAnimation.setDuration(pulseDuration);
                                contractAnimation.setInterpolator(new Interpolators.DecelerateInterpolator());
                                AlphaAnimation transparency = new AlphaAnimation(1, 0);
                                transparency.setDuration(pulseDuration);
                                transparency.setInterpolator(new Interpolators.DecelerateInterpolator());

                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(contractAnimation);
                                set.addAnimation(transparency);

                                set.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchEffectImage = (View) arg;
                                                launcher.rootLayout.removeView(touchEffectImage);
                                                // The next step waits for the ripple to finish and
                                                // be removed, so the touch effect never overlaps the
                                                // equalizer hint.
                                                animateEqualizerHint();
                                            }
                                        }.withArg(arg));

                                    }
                                }.withArg(touchEffectImage));
                                touchEffectImage.startAnimation(set);

                            }
                        }.withArgs(targetView, touchEffectImage, pos), delayMs);
                    }
                }.withArg(arg));
            }
        }.withArgs(actualGrid, pauseButtonCenter));
        targetView.startAnimation(handAnimation);
        // Keeps the hand above views added by earlier steps.
        targetView.bringToFront();
    }

}
