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
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;

/**
 * Drives the scripted tutorial steps. It moves a hand image to a control, sends synthetic touch
 * events to launcher.controlsView, and shows a bubble with an arrow, then chains to the next step.
 */
public class TutorialAnimator {
    static AndroidLauncher launcher;
    DeskScreen atlas;

    RelativeLayout container2;

    RelativeLayout.LayoutParams handParams;

    DeckView bottomPanel;
    DeckView cancelButton;
    Bitmap touchBitmap;
    Bitmap bubbleBitmap;
    Bitmap arrowBitmap;

    Bitmap hintBitmap;
    float textSize;
    int textColor;
    int paddingX;
    int paddingY;
    int anchorX;

    int offsetX;
    int offsetY;

    int animationMode = 0;

    ImageView targetView = null;
    float pulseScale = 2f;
    int delayMs = 200;
    int pulseDuration = 250;
    int touchYOffset = 0;

    int stepIndex;

    boolean disabled;

    /**
     * A TranslateAnimation that carries an arbitrary tag, so overriding subclasses can read
     * per-run data without captured locals.
     */
    class TaggedTranslateAnimation extends TranslateAnimation {
        Object tag;

        public TaggedTranslateAnimation(float fromXDelta, float toXDelta,
                                        float fromYDelta, float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        public TaggedTranslateAnimation setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Varargs stores the array itself, so the tag is then an Object[].
         */
        public TaggedTranslateAnimation setTag(Object... tag) {
            this.tag = tag;
            return this;
        }
    }
    // pause/play hint
    private void showPausePlayHint() {
        // When disabled, the guide views are removed and the chain stops here, because no later
        // step is scheduled.
        if (disabled) {
            removeGuideViews();
            return;
        }

        updateStepText();
        float[] bounds = atlas.getControlBounds("pauseplay");
        // The control's y is flipped into top-down overlay coordinates. For example, with
        // waveHeight 1000, y 100 and height 50, the control's top edge is at 850.
        bounds[1] = AppUtils.waveHeight - bounds[1] - bounds[3];

        View v= launcher.controlsView;
        float[] ny = new float[] { bounds[0], bounds[1] };
        float[] nw = new float[] { bounds[2], bounds[3] };
        int[] xy = new int[] { (int) (ny[0] + (nw[0] / 2)), (int) (ny[1] + (nw[1] / 2)) };
        // The hand animates from its current margins, so the delta is measured from them. For
        // example, a target x of 300 with offsetX 20 and leftMargin 100 gives a move of 180.
        int targetXDelta = xy[0] - offsetX - handParams.leftMargin;
        int targetYDelta = xy[1] - offsetY - handParams.topMargin;
        TranslateAnimation anim = new TranslateAnimation(0, targetXDelta, 0, targetYDelta);
        anim.setInterpolator(new Interpolators.Accelerate());
        anim.setDuration(1000);
        anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        // The cast order must match setTag(v, xy) on the listener: the view first,
                        // then the point.
                        Object[] args = (Object[]) arg;
                        View v = (View) args[0];
                        int[] xy = (int[]) args[1];
                        // The synthetic press is aimed touchYOffset above the drawn point, while
                        // the hand and circle are placed at the unshifted point.
                        v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_DOWN, xy[0], xy[1] - touchYOffset, 0));
                        // A TranslateAnimation does not move the layout. Without moving the
                        // margins to the end point, the hand would snap back to its start when the
                        // animation ends.
                        handParams.leftMargin = xy[0] - offsetX;
                        handParams.topMargin = xy[1] - offsetY;
                        targetView.requestLayout();
                        final ImageView centered3 = new ImageView(launcher);
                        centered3.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams centered3Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        centered3Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        centered3Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        centered3Params.leftMargin = xy[0] - touchBitmap.getWidth() / 2;
                        centered3Params.topMargin = xy[1] - touchBitmap.getHeight() / 2;
                        launcher.overlayLayout.addView(centered3, centered3Params);
                        // The press is held for delayMs before the matching ACTION_UP is sent.
                        launcher.handler.postDelayed(new ArgRunnable() {
                            @Override
                            public void run() {
                                // The order must match setArg(v, centered3, xy).
                                final Object[] args = (Object[]) arg;
                                final View v = (View) args[0];
                                final View centered3 = (View) args[1];
                                final int[] xy = (int[]) args[2];
                                // up
                                v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                        System.currentTimeMillis(), MotionEvent.ACTION_UP, xy[0], xy[1] - touchYOffset, 0));
                                // The pivot is given in pixels at the bitmap's centre, so the
                                // circle grows in place to pulseScale times its size.
                                ScaleAnimation centered3Anim = new ScaleAnimation(1f, pulseScale, 1f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                centered3Anim.setDuration(pulseDuration);
                                centered3Anim.setInterpolator(new Interpolators.Decelerate());
                                AlphaAnimation fadeOut1 = new AlphaAnimation(1f, 0f);
                                fadeOut1.setDuration(pulseDuration);
                                fadeOut1.setInterpolator(new Interpolators.Decelerate());
                                // With false, the scale and the fade each keep their own
                                // decelerate interpolator.
                                AnimationSet s2 = new AnimationSet(false);
                                s2.addAnimation(centered3Anim);
                                s2.addAnimation(fadeOut1);
                                s2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The removal is posted instead of done inside the end
                                        // callback. That way the view is not removed from its
                                        // parent while the callback is still being delivered from
                                        // its own animation.
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                final View centered4 = (View) arg;
                                                launcher.overlayLayout.removeView(centered4);
                                            }
                                        }.setArg(tag));
                                    }
                                }.setTag(centered3));
                                centered3.startAnimation(s2);
                                // The next step starts 1500 ms after the release, whether or not
                                // the pulse has finished.
                                launcher.handler.postDelayed(new ArgRunnable() {
                                    @Override
                                    public void run() {
                                        TutorialAnimator.this.showIntroOverlay();
                                    }
                                }, 1500);
                            }
                        }.setArg(v, centered3, xy), delayMs);
                    }
                }.setArg(tag));
            }
        }.setTag(v, xy));
        targetView.startAnimation(anim);
        final ImageView arrowImg = new ImageView(launcher);
        arrowImg.setImageBitmap(arrowBitmap);
        final TextView arrowText = new TextView(launcher);
        arrowText.setText(launcher.getResources().getString(R.string.pausebothtracks));
        NinePatchDrawable drawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
        arrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        arrowText.setPadding(paddingX, paddingY, paddingX, paddingY);
        // measure(0, 0) asks for an unspecified size in both directions, so the measured width and
        // height are the text's natural size plus padding. These are used below to position and
        // clamp the bubble.
        arrowText.measure(0, 0);
        arrowText.setTextColor(textColor);
        AppUtils.setBackgroundCompat(arrowText, drawable);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (ny[0] + (nw[0] - hintBitmap.getWidth()) / 2);
        arrowParams.topMargin = (int) (ny[1]  - arrowBitmap.getHeight());
        RelativeLayout.LayoutParams hint3Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hint3Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        hint3Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        hint3Params.leftMargin = (int) (ny[0] + (nw[0] - arrowText.getMeasuredWidth()) / 2);
        // The bubble sits above the arrow, which sits directly above the control. With a top of
        // 850, an arrow 40 high and a bubble 60 high, the bubble's top is 750.
        hint3Params.topMargin = (int) (ny[1]  - arrowText.getMeasuredHeight() - arrowBitmap.getHeight());
        // The bubble is kept within waveWidth. The right clamp runs first, so a bubble wider than
        // the screen ends up at 0.
        int rightX = (AppUtils.waveWidth - arrowText.getMeasuredWidth());
        if (hint3Params.leftMargin > rightX) hint3Params.leftMargin = rightX;
        if (hint3Params.leftMargin < 0) hint3Params.leftMargin = 0;

        launcher.overlayLayout.addView(arrowImg, arrowParams);
        launcher.overlayLayout.addView(arrowText, hint3Params);

        AlphaAnimation arrowTextFadein = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation arrowTextFadeout = new AlphaAnimation(1.0f, 0.0f);
        arrowTextFadein.setDuration(1000);
        arrowTextFadeout.setStartOffset(3000);
        arrowTextFadeout.setDuration(500);
        // A set built with false keeps each child's own timing. The text fades in over 0 to 1000
        // ms, holds, then fades out over 3000 to 3500 ms.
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
        // Only the arrow's set has a listener. Because the text uses the same timings, this one
        // callback removes both views.
        arrowAS.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) arg;
                        View arrowBitmap = (View) args[0];
                        View arrowText = (View) args[1];
                        launcher.overlayLayout.removeView(arrowBitmap);
                        launcher.overlayLayout.removeView(arrowText);
                    }
                }.setArg(tag));

            }
        }.setTag(arrowImg, arrowText));
        arrowImg.startAnimation(arrowAS);

        // Raises the hand above views added to the same parent after it, such as the arrow and
        // bubble just added.
        targetView.bringToFront();
    }

    private void showCrossfaderHint() {
        // When disabled, the guide views are removed and the chain stops here, so the pause/play
        // hint never runs.
        if (disabled) {
            removeGuideViews();
            return;
        }

        updateStepText();
        float[] bounds = atlas.getControlBounds("crossfader");
        bounds[1] = AppUtils.waveHeight - bounds[1] - bounds[3];

        View v= launcher.controlsView;
        float[] ny = new float[] { bounds[0], bounds[1] };
        float[] nw = new float[] { bounds[2], bounds[3] };
        // The drag runs from 5% to 95% of the crossfader's width at mid height; xy[2] is the end
        // x. For example, x 100 and width 400 give 120 to 480.
        int[] xy = new int[] { (int) (ny[0] + (nw[0] * 0.05)), (int) (ny[1] + (nw[1] / 2)), (int) (ny[0]  + (nw[0] * 0.95))};
        int targetXDelta = xy[0] - offsetX - handParams.leftMargin;
        int targetYDelta = xy[1] - offsetY - handParams.topMargin;
        TranslateAnimation anim = new TranslateAnimation(0, targetXDelta, 0, targetYDelta);
        anim.setInterpolator(new Interpolators.Accelerate());
        anim.setDuration(1000);
        anim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                launcher.handler.post(new ArgRunnable() {
                    @Override
                    public void run() {
                        final Object[] args = (Object[]) arg;
                        final View v = (View) args[0];
                        final int[] xy = (int[]) args[1];
                        // down
                        v.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_DOWN, xy[0], xy[1] - touchYOffset, 0));
                        handParams.leftMargin = xy[0] - offsetX;
                        handParams.topMargin = xy[1] - offsetY;
                        targetView.requestLayout();
                        final ImageView centered2 = new ImageView(launcher);
                        centered2.setImageBitmap(touchBitmap);
                        RelativeLayout.LayoutParams centered2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        centered2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        centered2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        centered2Params.leftMargin = xy[0] - touchBitmap.getWidth() / 2;
                        centered2Params.topMargin = xy[1] - touchBitmap.getHeight() / 2;
                        launcher.overlayLayout.addView(centered2, centered2Params);
                        // This is posted rather than delayed, so the drag begins on the next
                        // message after ACTION_DOWN.
                        launcher.handler.post(new ArgRunnable() {
                            @Override
                            public void run() {
                                final Object[] args = (Object[]) arg;
                                final View v = (View) args[0];
                                final View centered2 = (View) args[1];
                                final int[] xy = (int[]) args[2];
                                // Each frame this dispatches an ACTION_MOVE to the controls view
                                // at the hand's current x, so the control sees a real drag from
                                // xy[0] to xy[2] while the hand slides. The number of moves
                                // follows the frame rate, not a fixed count.
                                TaggedTranslateAnimation hintAnim = new TaggedTranslateAnimation(0, xy[2] - xy[0], 0, 0) {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        int[] l = (int[]) tag;
                                        float x = l[0] + ((l[2] - l[0]) * interpolatedTime);
                                        int y = l[1] - touchYOffset;
                                        launcher.controlsView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                                System.currentTimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
                                    }
                                };
                                // An int[] is not an Object[], so this picks the single-argument
                                // setTag and the tag is the int[] itself, which is what the cast
                                // in applyTransformation expects.
                                hintAnim.setTag(xy);
                                // This is a plain copy of the hand's motion, so the touch circle
                                // slides with the hand over the same 500 ms.
                                TranslateAnimation hint2Anim = new TranslateAnimation(0, xy[2] - xy[0], 0, 0);
                                hintAnim.setDuration(500);
                                hint2Anim.setDuration(500);
                                targetView.startAnimation(hintAnim);
                                centered2.startAnimation(hint2Anim);
                                // The listener is attached after startAnimation. It still arrives
                                // in time because the animation only runs from the next draw.
                                hintAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        launcher.handler.post(new ArgRunnable() {
                                            @Override
                                            public void run() {
                                                // Here v is the touch circle (centered2) from
                                                // setTag(centered2, xy), not the controls view. The
                                                // pulse and removal below act on that circle.
                                                final View v = (View) ((Object[]) arg)[0];
                                                final int[] xy = (int[]) ((Object[]) arg)[1];
                                                // up
                                                launcher.controlsView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                                        System.currentTimeMillis(), MotionEvent.ACTION_UP, xy[2], xy[1] - touchYOffset, 0));
                                                // The hand is left at the drag's end point, because
                                                // the translate does not move its layout.
                                                handParams.leftMargin = xy[2] - offsetX;
                                                handParams.topMargin = xy[1] - offsetY;
                                                targetView.requestLayout();
                                                ScaleAnimation centered2Anim = new ScaleAnimation(1f, pulseScale, 1f, pulseScale, touchBitmap.getWidth() / 2, touchBitmap.getHeight() / 2);
                                                centered2Anim.setDuration(pulseDuration);
                                                centered2Anim.setInterpolator(new Interpolators.Decelerate());
                                                AlphaAnimation fadeOut2 = new AlphaAnimation(1f, 0f);
                                                fadeOut2.setDuration(pulseDuration);
                                                fadeOut2.setInterpolator(new Interpolators.Decelerate());
                                                AnimationSet s2 = new AnimationSet(false);
                                                s2.addAnimation(centered2Anim);
                                                s2.addAnimation(fadeOut2);
                                                s2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        launcher.handler.post(new ArgRunnable() {
                                                            @Override
                                                            public void run() {
                                                                final View centered3 = (View) arg;
                                                                launcher.overlayLayout.removeView(centered3);
                                                            }
                                                        }.setArg(tag));
                                                    }
                                                }.setTag(v));

                                                v.startAnimation(s2);
                                            }
                                        }.setArg(tag));

                                    }
                                }.setTag(centered2, xy));
                            }
                        }.setArg(v, centered2, xy));
                    }
                }.setArg(tag));
            }
        }.setTag(v, xy));
        targetView.startAnimation(anim);
        final ImageView arrowImg = new ImageView(launcher);
        arrowImg.setImageBitmap(arrowBitmap);
        final TextView arrowText = new TextView(launcher);
        arrowText.setText(launcher.getResources().getString(R.string.shiftcrossfader));
        NinePatchDrawable drawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
        arrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        arrowText.setPadding(paddingX, paddingY, paddingX, paddingY);
        arrowText.measure(0, 0);
        arrowText.setTextColor(textColor);
        AppUtils.setBackgroundCompat(arrowText, drawable);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.leftMargin = (int) (ny[0] + (nw[0] - hintBitmap.getWidth()) / 2);
        arrowParams.topMargin = (int) (ny[1]  - arrowBitmap.getHeight());
        RelativeLayout.LayoutParams arrow2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrow2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrow2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrow2Params.leftMargin = (int) (ny[0] + (nw[0] - arrowText.getMeasuredWidth()) / 2);
        arrow2Params.topMargin = (int) (ny[1]  - arrowText.getMeasuredHeight() - arrowBitmap.getHeight());
        int rightX = (AppUtils.waveWidth - arrowText.getMeasuredWidth());
        if (arrow2Params.leftMargin > rightX) arrow2Params.leftMargin = rightX;
        if (arrow2Params.leftMargin < 0) arrow2Params.leftMargin = 0;

        launcher.overlayLayout.addView(arrowImg, arrowParams);
        launcher.overlayLayout.addView(arrowText, arrow2Params);

        AlphaAnimation arrowTextFadein = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation arrowTextFadeout = new AlphaAnimation(1.0f, 0.0f);
        arrowTextFadein.setDuration(1000);
        // The fade-out starts at 3500 ms here, so this hint lasts 4000 ms in total, against 3500
        // ms for the pause/play hint.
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
                        Object[] args = (Object[]) arg;
                        View arrowBitmap = (View) args[0];
                        View arrowText = (View) args[1];
                        launcher.overlayLayout.removeView(arrowBitmap);
                        launcher.overlayLayout.removeView(arrowText);
                        // The crossfader hint ends by starting the pause/play hint, but only once
                        // its arrow and bubble have faded out and been removed.
                        TutorialAnimator.this.showPausePlayHint();
                    }
                }.setArg(tag));
            }
        }.setTag(arrowImg, arrowText));
        arrowImg.startAnimation(arrowAS);

        targetView.bringToFront();
    }
}
