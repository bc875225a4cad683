package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Drives the tutorial by animating a hand over real views and sending them synthetic touch events.
 * launcher is static and shared by every instance.
 */
public class TutorialAnimator {
    static AndroidLauncher launcher;
    int stepIndex;
    boolean disabled;

    float textSize;
    int paddingX, paddingY;
    int accentColor;
    int textColor;
    int offsetX, offsetY;

    DeckView bottomPanel;
    DeckView cancelButton;
    RelativeLayout container2;

    Bitmap touchBitmap;
    Bitmap hintBitmap;
    Bitmap bubbleBitmap;

    RelativeLayout.LayoutParams handParams;
    ImageView targetView = null;
    float[] matrixValues = new float[9];

    /**
     * First guide step: moves the hand to dragModeButton, taps it with synthetic events, shows a
     * hint bubble for 6 seconds and chains to playDragDemo. Each step checks disabled on entry, so
     * disabling stops the chain at the next step and clears the guide views.
     */
    private void showDragHint() {
        if(disabled) {
            removeGuideViews();
            return;
        }
        updateStepText();

        final View view = launcher.dragModeButton;
        int[] windowPos = new int[2];
        view.getLocationOnScreen(windowPos);
        int[] coord = new int[] {windowPos[0] + view.getWidth()/2, windowPos[1] + view.getHeight()/2};

        // Translation deltas are measured from where the hand is now. The hand sits offsetX,
        // offsetY away from the point it indicates, e.g. center 300, offsetX 20 and leftMargin 100
        // give a delta of 180.
        int x = coord[0] - offsetX - handParams.leftMargin;
        int y = coord[1] - offsetY - handParams.topMargin;

        // move cursor to the center of the view
        TranslateAnimation animation = new TranslateAnimation(0, x, 0, y);
        animation.setInterpolator(new Interpolators.AccelerateInterpolator());
        animation.setDuration(1000);
        animation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The follow-up runs as a posted message rather than inside the end callback, so
                // views are added and margins changed outside the animation pass.
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] arr = (Object[])arg;
                        View v = (View) arr[0];
                        int[] coord = (int[]) arr[1];

                        // create fake touch events
                        v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));

                        // position the hand icon
                        handParams.leftMargin = coord[0] - offsetX;
                        handParams.topMargin = coord[1] - offsetY;
                        targetView.requestLayout();

                        // create touch feedback
                        final ImageView touchView = new ImageView(launcher);
                        touchView.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // Centers the feedback bitmap on coord, e.g. coord 300 and width 60 give
                        // 270.
                        layoutParams.leftMargin = coord[0] - touchBitmap.getWidth()/2;
                        layoutParams.topMargin = coord[1] - touchBitmap.getHeight()/2;
                        launcher.rootLayout.addView(touchView, layoutParams);

                        // animate touch feedback
                        Runnable r = new ArgRunnable() {
                            @Override
                            public void run() {
                                Object[] arr = (Object[])arg;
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
                                animationSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                View touchView = (View) arg;
                                                launcher.rootLayout.removeView(touchView);
                                                // The demo step starts only after the pulse view is
                                                // gone, so the steps run in order: showDragHint,
                                                // playDragDemo, onDemoFinished.
                                                playDragDemo();
                                            }
                                        }.withArg(payload));
                                    }
                                }.withPayload(touchView));
                                touchView.startAnimation(animationSet);
                            }
                        }.withArg(v, touchView);

                        // The fake press is held for delayMs, 200 ms, between DOWN and UP.
                        launcher.handler.postDelayed(r, delayMs);
                    }
                }.withArg(payload));
            }
        }.withPayload(view, coord));
        targetView.startAnimation(animation);

        // present a hint to the user
        ImageView hintView = new ImageView(launcher);
        hintView.setImageBitmap(hintBitmap);
        TextView hintText = new TextView(launcher);
        // Reads as the drag mode label followed by the enabled label, joined by one space.
        String message = launcher.getResources().getString(R.string.dragmode) + " " + launcher.getResources().getString(R.string.enabled);
        hintText.setText(message);
        NinePatchDrawable drawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        hintText.setPadding(paddingX, paddingY, paddingX, paddingY);
        // Measuring with unspecified specs gives the natural size of the text plus padding. It
        // must come after setText, setTextSize and setPadding, because the measured width centers
        // and clamps the bubble below.
        hintText.measure(0, 0);
        hintText.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(hintText, drawable);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Centers the arrow under the button, e.g. left 400, width 100 and arrow 40 give 430.
        // Screen positions are used as margins, so this lines up only while rootLayout starts at
        // the screen origin.
        params.leftMargin = windowPos[0] + (view.getWidth() - hintBitmap.getWidth())/2;
        params.topMargin = windowPos[1] + view.getHeight();

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.leftMargin = windowPos[0] + (view.getWidth() - hintText.getMeasuredWidth())/2;
        // The bubble sits right below the arrow bitmap.
        textParams.topMargin = windowPos[1] + view.getHeight() + hintBitmap.getHeight();

        // Keeps the bubble between 0 and waveWidth minus its width. The left clamp runs last, so a
        // bubble wider than waveWidth makes rightBound negative and still ends at 0.
        int rightBound = AppGlobals.waveWidth - hintText.getMeasuredWidth();
        if(textParams.leftMargin > rightBound)
            textParams.leftMargin = rightBound;
        if(textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        launcher.rootLayout.addView(hintView, params);
        launcher.rootLayout.addView(hintText, textParams);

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
        // Only the arrow's set removes views, and it removes the bubble too. Both sets last 6000
        // ms (fade in 0 to 1000, fade out 5500 to 6000), so changing one timing without the other
        // cuts the bubble off mid-fade or shows it again at full alpha until removal.
        animationSet3.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] arr = (Object[]) arg;
                        launcher.rootLayout.removeView((View)arr[0]);
                        launcher.rootLayout.removeView((View)arr[1]);
                    }
                }.withArg(payload));
            }
        }.withPayload(hintView, hintText));
        hintView.startAnimation(animationSet3);
        // The hint views were just added on top; this keeps the hand drawn above them.
        targetView.bringToFront();
    }

    /**
     * Second guide step: moves the hand to the center of the wave area, drags through five timed
     * segments with synthetic DOWN, MOVE and UP events sent to dragArea, then calls
     * onDemoFinished.
     */
    private void playDragDemo() {
        if(disabled) {
            removeGuideViews();
            return;
        }
        updateStepText();

        View view = launcher.dragArea;
        int[] windowPos = new int[2];
        view.getLocationOnScreen(windowPos);
        // The target is the middle of the wave area, e.g. 1000 by 400 gives (500, 200).
        int[] coord = new int[] {AppGlobals.waveWidth/2, AppGlobals.waveHeight/2};

        int x = coord[0] - offsetX - handParams.leftMargin;
        int y = coord[1] - offsetY - handParams.topMargin;

        // enable drawing cache
        targetView.setDrawingCacheEnabled(true);

        // move cursor to the center
        TranslateAnimation animation = new TranslateAnimation(0, x, 0, y);
        animation.setDuration(1000);
        animation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] arr = (Object[])arg;
                        View v = (View) arr[0];
                        int[] coord = (int[]) arr[1];

                        // position the hand icon
                        handParams.leftMargin = coord[0] - offsetX;
                        handParams.topMargin = coord[1] - offsetY;
                        targetView.requestLayout();

                        // present an animated pointer to the user
                        launcher.handler.post(new ArgRunnable() {
                            @Override
                            public void run() {
                                Object[] arr = (Object[]) arg;
                                View v = (View) arr[0];
                                int[] coord = (int[]) arr[1];

                                final ImageView touchView = new ImageView(launcher);
                                touchView.setImageBitmap(touchBitmap);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.leftMargin = coord[0] - touchBitmap.getWidth() / 2;
                                layoutParams.topMargin = coord[1] - touchBitmap.getHeight() / 2;
                                launcher.rootLayout.addView(touchView, layoutParams);

                                // simulate touch down event
                                launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                        MotionEvent.ACTION_DOWN, 0, 0, 0));

                                // Each step is a fifth of the wave area, e.g. waveWidth 1000 gives
                                // xStep 200.
                                int xStep = (int) (AppGlobals.waveWidth * 0.2);
                                int yStep = (int) (AppGlobals.waveHeight * 0.2);
                                Interpolators.AccelerateInterpolator interpolator = new Interpolators.AccelerateInterpolator();

                                TranslateAnimation tA1 = new TranslateAnimation(0, xStep, 0, 0) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        // Only frames strictly after the segment starts and before
                                        // it ends send a MOVE, so a segment waiting out its start
                                        // offset or finishing adds no event. The matrix holds only
                                        // this segment's own translation, not the combined set,
                                        // and its x and y go out as event coordinates measured
                                        // from the DOWN sent at (0, 0).
                                        if (interpolatedTime > 0f && !hasEnded()) {
                                            // matrixValues is one buffer shared by all five
                                            // segments; it is read right after being filled, on
                                            // the thread that runs the animation.
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.dragArea.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 0));
                                        }
                                    }
                                };
                                tA1.setInterpolator(interpolator);
                                tA1.setDuration(500);
                                TranslateAnimation tA1b = new TranslateAnimation(0, xStep, 0, 0);
                                tA1b.setInterpolator(interpolator);
                                tA1b.setDuration(500);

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

                                // The end listener sits on tA5, the segment that ends last at 3500
                                // ms; it sends the UP that closes the drag opened by the DOWN.
                                tA5.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                Object[] arr = (Object[]) arg;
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
                                                                View touchView = (View) arg;
                                                                launcher.rootLayout.removeView(touchView);
                                                            }
                                                        }.withArg(payload));
                                                    }
                                                }.withPayload(touchView));
                                                touchView.startAnimation(animationSet);

                                                // Unlike showDragHint, the next step starts as soon
                                                // as the pulse begins, not after the pulse view is
                                                // removed.
                                                onDemoFinished();
                                            }
                                        }.withArg(payload));
                                    }
                                }.withPayload(v, touchView));
                                // Segments by start offset and duration: right 0 to 500 ms, right
                                // to left 500 to 1500, x back to 0 while y rises 1500 to 2000,
                                // down 2000 to 3000, back to 0 3000 to 3500. AnimationSet(false)
                                // keeps each segment's own interpolator.
                                AnimationSet animationSet = new AnimationSet(false);
                                animationSet.addAnimation(tA1);
                                animationSet.addAnimation(tA2);
                                animationSet.addAnimation(tA3);
                                animationSet.addAnimation(tA4);
                                animationSet.addAnimation(tA5);
                                targetView.startAnimation(animationSet);
                                // The b copies repeat each segment's deltas and timing on the
                                // touch feedback so it follows the hand. They send no events, so
                                // only the hand's set drives the drag, and each view gets its own
                                // Animation instances.
                                AnimationSet animationSetB = new AnimationSet(false);
                                animationSetB.addAnimation(tA1b);
                                animationSetB.addAnimation(tA2b);
                                animationSetB.addAnimation(tA3b);
                                animationSetB.addAnimation(tA4b);
                                animationSetB.addAnimation(tA5b);
                                touchView.startAnimation(animationSetB);
                            }
                        }.withArg(v, coord));
                    }
                }.withArg(payload));
            }
        }.withPayload(view, coord));
        targetView.startAnimation(animation);
    }

    /**
     * A single argument is stored as given; two or more arguments are stored as an Object[].
     */
    class TaggedTranslateAnimation extends TranslateAnimation {

        public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        Object tag;
        public TaggedTranslateAnimation setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public TaggedTranslateAnimation setTag(Object... tag) {
            this.tag = tag;
            return this;
        }
    }

    /**
     * Time in ms between the simulated DOWN and UP of the tap.
     */
    int delayMs = 200;
    /**
     * Length in ms of the fade and scale of each touch pulse.
     */
    int pulseDuration = 250;
    /**
     * End scale of a touch pulse; 2 doubles its size.
     */
    float pulseScale = 2f;
    int animationMode = 0;
}
