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
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Plays the on-screen tutorial: moves a pointer over the controls, simulates touches on them
 * and shows short hint bubbles next to them.
 */
public class TutorialAnimator {

    /**
     * Shared by all instances. Every step reads its views, handler and root layout from here.
     */
    static AndroidLauncher launcher;

    /**
     * A TranslateAnimation that also carries a tag object.
     */
    class TaggedTranslateAnimation extends TranslateAnimation {

        /**
         * Holds whatever was passed last. With the varargs overload the tag is the Object[]
         * itself.
         */
        Object tag;

        public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        /**
         * A single non-array argument selects this overload, so the tag is the object itself. Two
         * or more arguments go to the varargs overload.
         */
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
     * offsetX/offsetY is the pointer tip's position inside its image. handParams holds the
     * pointer's laid-out margins, which each step updates after its move.
     */
    int offsetX, offsetY, paddingY, paddingX, animationMode = 0;
    RelativeLayout.LayoutParams handParams;
    RelativeLayout container2;
    Bitmap hintBitmap, touchBitmap, arrowRightBitmap, bubbleBitmap;
    float textSize;
    DeckView bottomPanel, cancelButton;
    ImageView targetView = null;
    int textColor, anchorX, stepIndex;
    boolean disabled;
    /**
     * Scratch buffer shared by the swipe legs' applyTransformation. The legs are chained by end
     * listeners so only one runs at a time, and the one 9-float array is reused on every frame
     * instead of allocating.
     */
    float[] matrixValues = new float[9];
    float pulseScale = 2f;
    /**
     * delayMs is the gap between the simulated down and up. pulseDuration is how long the touch
     * marker grows and fades.
     */
    int delayMs = 200;
    int pulseDuration = 250;

    /**
     * Moves the pointer to the rotate button, taps it and shows a hint bubble below it. The step
     * ends by starting showCenterHint after the tap pulse.
     */
    private void showRotateHint() {
        // Each step checks disabled before doing anything, so turning the tutorial off takes
        // effect at the next step. A step that is already animating still runs to its end.
        if (disabled) {
            removeGuideViews();
        } else {
            updateStepText();

            View i = launcher.rotateButton;

            int[] src = new int[2];
            i.getLocationOnScreen(src);
            int[] center = { src[0] + i.getWidth() / 2, src[1] + i.getHeight() / 2 };

            // TranslateAnimation deltas are relative to the pointer's laid-out position, and
            // offsetX/offsetY is where its tip sits inside the image. Example: button center x
            // 500, offsetX 40 and leftMargin 100 give a 360 px move, after which the tip is at
            // 500.
            int x1 = center[0] - offsetX - handParams.leftMargin;
            int y1 = center[1] - offsetY - handParams.topMargin;

            TranslateAnimation anim = new TranslateAnimation(0, x1, 0, y1);
            anim.setInterpolator(new Interpolators.AccelerateInterpolator());
            anim.setDuration(1000);

            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted so the touch events and layout changes run after the animation
                    // callback returns, not inside it.
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            // Arguments come back in the order given to withArgs(i, center), and
                            // the casts must follow that order.
                            View i = (View) ((Object[]) args)[0];
                            int[] src = (int[]) ((Object[]) args)[1];

                            // Coordinates 0,0 are local to the button, at its top-left corner.
                            // This down and the up sent delayMs later form the down/up pair the
                            // button gets from a tap.
                            i.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));

                            // Here src holds the button center passed through args, not its
                            // top-left. Setting the margins to center minus offset commits the end
                            // of the move to the layout; without it the pointer would jump back
                            // when the animation ends.
                            handParams.leftMargin = src[0] - offsetX;
                            handParams.topMargin = src[1] - offsetY;
                            targetView.requestLayout();

                            final ImageView img = new ImageView(launcher);
                            img.setImageBitmap(touchBitmap);

                            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            // Centers the marker on the tap point. A 64 px bitmap at center x 500
                            // gets leftMargin 468.
                            rl.leftMargin = src[0] - touchBitmap.getWidth() / 2;
                            rl.topMargin = src[1] - touchBitmap.getHeight() / 2;

                            launcher.rootLayout.addView(img, rl);

                            launcher.handler.postDelayed(new ArgRunnable() {
                                @Override
                                public void run() {
                                    View i = (View) ((Object[]) args)[0];
                                    View img = (View) ((Object[]) args)[1];

                                    i.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                            MotionEvent.ACTION_UP, 0, 0, 0));

                                    // The pivot is given in pixels at the bitmap's center, so the
                                    // marker grows to pulseScale times its size around the tap
                                    // point while fading.
                                    ScaleAnimation pulse = new ScaleAnimation(1.0f, pulseScale, 1.0f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                    pulse.setDuration(pulseDuration);
                                    pulse.setInterpolator(new Interpolators.DecelerateInterpolator());

                                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                                    fade.setDuration(pulseDuration);
                                    fade.setInterpolator(new Interpolators.DecelerateInterpolator());

                                    // false keeps each child's own interpolator instead of one
                                    // shared by the set.
                                    AnimationSet animSet = new AnimationSet(false);
                                    animSet.addAnimation(pulse);
                                    animSet.addAnimation(fade);
                                    animSet.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            launcher.handler.post(new ArgRunnable() {
                                                @Override
                                                public void run() {
                                                    View img = (View) args;
                                                    launcher.rootLayout.removeView(img);

                                                    // The rotate step ends by starting the center swipe
                                                    // step. The chain runs rotate, center, reset, then
                                                    // animateToLockPosition.
                                                    showCenterHint();
                                                }
                                            }.withArgs(args));
                                        }
                                    }.withArgs(img));
                                    img.startAnimation(animSet);
                                }
                            }.withArgs(i, img), delayMs);
                        }
                    }.withArgs(args));
                }
            }.withArgs(i, center));
            targetView.startAnimation(anim);

            // The hint image and bubble are added while the pointer is still moving toward the
            // button.
            ImageView img = new ImageView(launcher);
            img.setImageBitmap(hintBitmap);

            final TextView txtView = new TextView(launcher);
            txtView.setText(launcher.getResources().getString(R.string.rotatemode) + " " + launcher.getResources().getString(R.string.enabled));

            NinePatchDrawable nineROne = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtView.setPadding(paddingX, paddingY, paddingX, paddingY);
            // Measuring with 0,0 leaves both directions unspecified and gives the bubble's natural
            // size before layout. That size is needed to center and clamp it.
            txtView.measure(0, 0);
            txtView.setTextColor(textColor);
            AppGlobals.setBackgroundCompat(txtView, nineROne);

            RelativeLayout.LayoutParams img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            img_params.leftMargin = src[0] + (i.getWidth() - hintBitmap.getWidth()) / 2;
            img_params.topMargin = src[1] + (i.getHeight());

            RelativeLayout.LayoutParams txt_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The bubble sits under the hint image, which sits under the button. Both are centered
            // horizontally on the button.
            txt_params.leftMargin = src[0] + (i.getWidth() - txtView.getMeasuredWidth()) / 2;
            txt_params.topMargin = src[1] + (i.getHeight()) + hintBitmap.getHeight();

            // Keeps the bubble inside the screen width. The < 0 check comes last, so a bubble
            // wider than waveWidth is pinned to the left edge. Example: waveWidth 1080 and width
            // 300 give a limit of 780.
            int lim = AppGlobals.waveWidth - txtView.getMeasuredWidth();
            if (txt_params.leftMargin > lim) txt_params.leftMargin = lim;
            if (txt_params.leftMargin < 0) txt_params.leftMargin = 0;

            launcher.rootLayout.addView(img, img_params);
            launcher.rootLayout.addView(txtView, txt_params);

            AlphaAnimation intro = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation outro = new AlphaAnimation(1.0f, 0.0f);

            // The hint fades in over the first second, then stays. It starts fading at 5500 ms and
            // is gone at 6000 ms.
            intro.setDuration(1000);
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
            // Only the image's set has a listener, and it removes both the image and the bubble.
            // The bubble's set uses the same timing, so the two disappear together.
            animSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            Object[] views = (Object[]) args;

                            launcher.rootLayout.removeView((View) views[0]);
                            launcher.rootLayout.removeView((View) views[1]);
                        }
                    }.withArgs(args));
                }
            }.withArgs(img, txtView));
            img.startAnimation(animSet2);

            // Draws the pointer above the hint views added just before.
            targetView.bringToFront();
        }
    }

    /**
     * Moves the pointer to a fixed point on the deck and performs a down, three move legs and an
     * up there, then starts showResetHint.
     */
    private void showCenterHint() {
        if (disabled) {
            removeGuideViews();
        } else {
            updateStepText();

            View src = launcher.deckSurface;

            int[] location1 = new int[2];
            src.getLocationOnScreen(location1);
            // The swipe start is a fixed point, not the measured location: centered horizontally
            // and 20% of the width below the vertical middle. On a 1080 x 1920 screen it is (540,
            // 1176).
            location1[0] = AppGlobals.waveWidth / 2;
            location1[1] = (AppGlobals.waveHeight / 2) + (int) (AppGlobals.waveWidth * 0.20);

            int x1 = location1[0] - offsetX - handParams.leftMargin;
            int y1 = location1[1] - offsetY - handParams.topMargin;

            targetView.setDrawingCacheEnabled(true);
            TranslateAnimation anim = new TranslateAnimation(0, x1, 0, y1);
            anim.setDuration(1000);
            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            View src = (View) ((Object[]) args)[0];
                            int[] location1 = (int[]) ((Object[]) args)[1];

                            // Commits the end of the move, so the swipe legs, whose deltas start
                            // at 0, begin from this point.
                            handParams.leftMargin = location1[0] - offsetX;
                            handParams.topMargin = location1[1] - offsetY;
                            targetView.requestLayout();

                            // Deferred to a later message, so the marker and the swipe start after
                            // the margin change has been requested.
                            launcher.handler.post(new ArgRunnable() {
                                @Override
                                public void run() {
                                    View src = (View) ((Object[]) args)[0];
                                    int[] location = (int[]) ((Object[]) args)[1];

                                    ImageView img = new ImageView(launcher);
                                    img.setImageBitmap(touchBitmap);
                                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                    rl.leftMargin = location[0] - touchBitmap.getWidth() / 2;
                                    rl.topMargin = location[1] - touchBitmap.getHeight() / 2;

                                    launcher.rootLayout.addView(img, rl);

                                    // The down is sent at 0,0; the move events and the final up
                                    // that follow are offsets from this point.
                                    launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                            MotionEvent.ACTION_DOWN, 0, 0, 0));

                                    // The sweep is scaled by screen width. With waveWidth 1080,
                                    // press is {432, 270}: the pointer goes up 270 px, then right
                                    // to +432, then back across 864 px to -432, all at y = -270.
                                    int[] press = { (int) (AppGlobals.waveWidth * 0.4), (int) (AppGlobals.waveWidth * 0.25) };
                                    Interpolators.AccelerateInterpolator swipeUpInterpolator = new Interpolators.AccelerateInterpolator();

                                    // Each swipe step feeds the pointer's current offset to the deck as a move event
                                    final TranslateAnimation swipeUpAnim = new TranslateAnimation(0, 0, 0, -press[1]) {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            super.applyTransformation(interpolatedTime, t);
                                            // Android's 3x3 matrix stores translation at indices 2
                                            // and 5, so each frame sends the pointer's current
                                            // offset from its start as the move position. The deck
                                            // receives the same path the pointer is drawn along,
                                            // measured from the down event at 0,0.
                                            t.getMatrix().getValues(matrixValues);
                                            launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                    MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
                                        }
                                    };
                                    // The dummy reuses this same interpolator instance, so both
                                    // views follow the same curve.
                                    swipeUpAnim.setInterpolator(swipeUpInterpolator);
                                    swipeUpAnim.setDuration(500);

                                    // Same path, interpolator instance and duration as
                                    // swipeUpAnim, but a plain TranslateAnimation. The touch
                                    // marker follows the pointer without sending a second set of
                                    // move events.
                                    TranslateAnimation swipeUpDummy = new TranslateAnimation(0, 0, 0, -press[1]);
                                    swipeUpDummy.setInterpolator(swipeUpInterpolator);
                                    swipeUpDummy.setDuration(500);

                                    // Each leg starts the next from its end listener and passes
                                    // the same args (img, press) along.
                                    swipeUpAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            launcher.handler.post(new ArgRunnable() {
                                                @Override
                                                public void run() {
                                                    View img = (View) ((Object[]) args)[0];
                                                    int[] press = (int[]) ((Object[]) args)[1];

                                                    // Starts where the up leg ended (y = -press[1]) so
                                                    // the pointer does not jump; only x changes, from 0
                                                    // to press[0].
                                                    final TranslateAnimation swipeLeftAnim = new TranslateAnimation(0, press[0], -press[1], -press[1]) {
                                                        @Override
                                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                            super.applyTransformation(interpolatedTime, t);
                                                            t.getMatrix().getValues(matrixValues);

                                                            launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                                    MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
                                                        }
                                                    };
                                                    Interpolators.AccelerateInterpolator swipeLeftInterpolator = new Interpolators.AccelerateInterpolator();
                                                    swipeLeftAnim.setInterpolator(swipeLeftInterpolator);
                                                    swipeLeftAnim.setDuration(750);

                                                    TranslateAnimation dummy = new TranslateAnimation(0, press[0], -press[1], -press[1]);
                                                    dummy.setInterpolator(swipeLeftInterpolator);
                                                    dummy.setDuration(750);

                                                    swipeLeftAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            launcher.handler.post(new ArgRunnable() {
                                                                @Override
                                                                public void run() {
                                                                    View img = (View) ((Object[]) args)[0];
                                                                    int[] press = (int[]) ((Object[]) args)[1];

                                                                    // Runs from +press[0] to -press[0], twice the
                                                                    // previous leg's distance over twice its time. With
                                                                    // press[0] = 432 that is 864 px in 1500 ms against
                                                                    // 432 px in 750 ms, the same average speed.
                                                                    final TranslateAnimation swipeRightAnim = new TranslateAnimation(press[0], -press[0], -press[1], -press[1]) {
                                                                        @Override
                                                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                                            super.applyTransformation(interpolatedTime, t);
                                                                            t.getMatrix().getValues(matrixValues);
                                                                            launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                                                    MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
                                                                        }
                                                                    };
                                                                    Interpolators.AccelerateInterpolator swipeRightInterpolator = new Interpolators.AccelerateInterpolator();
                                                                    swipeRightAnim.setInterpolator(swipeRightInterpolator);
                                                                    swipeRightAnim.setDuration(1_500);

                                                                    TranslateAnimation dummy = new TranslateAnimation(press[0], -press[0], -press[1], -press[1]);
                                                                    dummy.setInterpolator(swipeRightInterpolator);
                                                                    dummy.setDuration(1_500);

                                                                    swipeRightAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {
                                                                            launcher.handler.post(new ArgRunnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    View img = (View) ((Object[]) args)[0];
                                                                                    int[] press = (int[]) ((Object[]) args)[1];

                                                                                    // The up position equals the sweep's end point,
                                                                                    // matching the last move offset.
                                                                                    launcher.deckSurface.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                                                                            MotionEvent.ACTION_UP, -press[0], -press[1], 0));

                                                                                    // A TranslateAnimation only shifts drawing.
                                                                                    // Subtracting press commits the final offset
                                                                                    // (-press[0], -press[1]) to the layout so the
                                                                                    // pointer stays there once the animation ends.
                                                                                    handParams.leftMargin -= press[0];
                                                                                    handParams.topMargin -= press[1];
                                                                                    targetView.requestLayout();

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
                                                                                                    View img = (View) args;

                                                                                                    launcher.rootLayout.removeView(img);

                                                                                                    showResetHint();
                                                                                                }
                                                                                            }.withArgs(args));
                                                                                        }
                                                                                    }.withArgs(img));
                                                                                    img.startAnimation(animSet);
                                                                                }
                                                                            }.withArgs(args));
                                                                        }
                                                                    }.withArgs(args));
                                                                    targetView.startAnimation(swipeRightAnim);
                                                                    // The marker runs the matching dummy so it stays
                                                                    // under the pointer during this leg.
                                                                    img.startAnimation(dummy);
                                                                }
                                                            }.withArgs(args));
                                                        }
                                                    }.withArgs(args));
                                                    targetView.startAnimation(swipeLeftAnim);
                                                    img.startAnimation(dummy);
                                                }
                                            }.withArgs(args));
                                        }
                                    }.withArgs(img, press));
                                    targetView.startAnimation(swipeUpAnim);
                                    img.startAnimation(swipeUpDummy);
                                }
                            }.withArgs(src, location1));
                        }
                    }.withArgs(args));
                }
            }.withArgs(src, location1));
            targetView.startAnimation(anim);
        }
    }

    /**
     * Moves the pointer to the reset button, taps it and shows an arrow and a bubble to its left,
     * then calls animateToLockPosition.
     */
    private void showResetHint() {
        if (disabled) {
            removeGuideViews();
        } else {
            updateStepText();

            View i = launcher.resetButton;

            int[] src = new int[2];
            i.getLocationOnScreen(src);
            int[] center = { src[0] + i.getWidth() / 2, src[1] + i.getHeight() / 2 };

            // Same positioning rule as the rotate step: the delta runs from the laid-out pointer
            // to the button center, minus the tip offset.
            int x1 = center[0] - offsetX - handParams.leftMargin;
            int y1 = center[1] - offsetY - handParams.topMargin;

            TranslateAnimation anim = new TranslateAnimation(0, x1, 0, y1);
            anim.setInterpolator(new Interpolators.AccelerateInterpolator());
            anim.setDuration(1000);

            anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            View i = (View) ((Object[]) args)[0];
                            int[] src = (int[]) ((Object[]) args)[1];

                            i.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));

                            handParams.leftMargin = src[0] - offsetX;
                            handParams.topMargin = src[1] - offsetY;
                            targetView.requestLayout();

                            final ImageView img = new ImageView(launcher);
                            img.setImageBitmap(touchBitmap);

                            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rl.leftMargin = src[0] - touchBitmap.getWidth() / 2;
                            rl.topMargin = src[1] - touchBitmap.getHeight() / 2;

                            launcher.rootLayout.addView(img, rl);

                            launcher.handler.postDelayed(new ArgRunnable() {
                                @Override
                                public void run() {
                                    View i = (View) ((Object[]) args)[0];
                                    View img = (View) ((Object[]) args)[1];

                                    i.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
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
                                                    View img = (View) args;
                                                    launcher.rootLayout.removeView(img);
                                                }
                                            }.withArgs(args));
                                        }
                                    }.withArgs(img));
                                    img.startAnimation(animSet);

                                    // Starts 500 ms after the up event, independently of the 250
                                    // ms pulse.
                                    launcher.handler.postDelayed(new ArgRunnable() {
                                        @Override
                                        public void run() {
                                            animateToLockPosition();
                                        }
                                    }, 500);
                                }
                            }.withArgs(i, img), delayMs);
                        }
                    }.withArgs(args));
                }
            }.withArgs(i, center));
            targetView.startAnimation(anim);

            ImageView img = new ImageView(launcher);
            img.setImageBitmap(arrowRightBitmap);

            final TextView txtView = new TextView(launcher);
            txtView.setText(launcher.getResources().getString(R.string.resetdjposition));

            NinePatchDrawable nineROne = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();

            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtView.setPadding(paddingX, paddingY, paddingX, paddingY);
            txtView.measure(0, 0);
            txtView.setTextColor(textColor);
            AppGlobals.setBackgroundCompat(txtView, nineROne);

            RelativeLayout.LayoutParams img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            img_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The arrow sits directly left of the button, centered vertically on it, and the
            // bubble sits left of the arrow. Example: a button at x 900 with a 60 px arrow and a
            // 300 px bubble puts the arrow at 840 and the bubble at 540.
            img_params.leftMargin = (src[0] - arrowRightBitmap.getWidth());
            img_params.topMargin = (src[1] + (i.getHeight() - arrowRightBitmap.getHeight()) / 2);

            RelativeLayout.LayoutParams txt_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            txt_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            txt_params.leftMargin = (src[0] - arrowRightBitmap.getWidth() - txtView.getMeasuredWidth());
            txt_params.topMargin = (src[1] + (i.getHeight() - txtView.getMeasuredHeight()) / 2);

            // Only the top is clamped vertically. A bubble taller than the button near the top
            // edge would otherwise get a negative margin.
            if (txt_params.topMargin < 0) txt_params.topMargin = 0;

            int lim = AppGlobals.waveWidth - txtView.getMeasuredWidth();
            if (txt_params.leftMargin > lim) txt_params.leftMargin = lim;
            if (txt_params.leftMargin < 0) txt_params.leftMargin = 0;

            launcher.rootLayout.addView(img, img_params);
            launcher.rootLayout.addView(txtView, txt_params);

            AlphaAnimation intro = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation outro = new AlphaAnimation(1.0f, 0.0f);

            intro.setDuration(1000);
            // Fading starts at 2500 ms and is done at 3000 ms, half the rotate hint's time on
            // screen.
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
            animSet2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    launcher.handler.post(new ArgRunnable() {
                        @Override
                        public void run() {
                            Object[] views = (Object[]) args;

                            launcher.rootLayout.removeView((View) views[0]);
                            launcher.rootLayout.removeView((View) views[1]);
                        }
                    }.withArgs(args));
                }
            }.withArgs(img, txtView));
            img.startAnimation(animSet2);

            targetView.bringToFront();
        }
    }

}
