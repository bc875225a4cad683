package com.lordezo.song.remixmp3;

import static com.lordezo.song.remixmp3.AppUtils.audioEngine;
import static com.lordezo.song.remixmp3.AppUtils.sessionState;
import static com.lordezo.song.remixmp3.AppUtils.setBackgroundCompat;
import static com.lordezo.song.remixmp3.AppUtils.waveHeight;
import static com.lordezo.song.remixmp3.AppUtils.waveWidth;
import static com.lordezo.song.remixmp3.AppUtils.zoomLevel;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;

// Tutorial overlay: builds the labelled hint bubbles over the main controls
// and wires up the exit button and the dismissal touch handling.
public class TutorialAnimator {

    //Helper class for building tutorial
    class TaggedTranslateAnimation extends TranslateAnimation {
        /**
         * Holds either a single object or, when set through the varargs overload, an Object[].
         * Readers must check which one they got.
         */
        Object tag;

        public TaggedTranslateAnimation(float x, float x2, float y, float y2) {
            super(x, x2, y, y2);
        }

        ///Let animation save a tag
        public TaggedTranslateAnimation setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        //Let animation save a bunch of tags
        public TaggedTranslateAnimation setTag(Object... tag) {
            this.tag = tag;
            return this;
        }
    }

    /**
     * This is shared by every instance, so it must be set before showIntroOverlay runs.
     */
    static AndroidLauncher launcher;
    RelativeLayout container;
    RelativeLayout container2;
    DeskScreen atlas;
    boolean disabled;
    DeckView bottomPanel;
    int paddingX;
    int paddingY;
    Bitmap bubbleBitmap;
    Bitmap hintBitmap;
    Bitmap arrowBitmap;
    Bitmap arrowRightBitmap;
    Bitmap arrowLeftBitmap;
    float textSize;
    int textColor;
    ImageView targetView = null;
    float[] matrixValues = new float[9];
    int delayMs = 200;
    /**
     * This is the pending dismissal action. It is created at the end of showIntroOverlay, and the
     * exit button listener reads it.
     */
    DelayedAction anchorButton;
    /**
     * This counts taps on the overlay. The container's touch listener uses it to decide when to
     * dismiss.
     */
    int animationMode = 0;
    int anchorX;
    ButtonSkin skin;

    private void showIntroOverlay() {
        // While disabled, no overlay is built. The guide views are removed instead.
        if (disabled) {
            removeGuideViews();
            return;
        }

        // The bottom panel and target view are taken off the root before the overlay is added.
        launcher.rootLayout.removeView(bottomPanel);
        launcher.rootLayout.removeView(targetView);

        container = new RelativeLayout(launcher);
        // The container is waveWidth by waveHeight. That is the same width the bubbles are clamped
        // against, so clamping keeps them inside the container.
        launcher.rootLayout.addView(container, waveWidth, waveHeight);

        // The whole overlay fades in over one second.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(1000L);
        container.startAnimation(alphaAnimation);
        int[] position = new int[2];
        float[] size = new float[2];
        Resources resources = launcher.getResources();

        // Padding scales with zoomLevel. Example: zoomLevel 1.5 gives 45 px horizontal and 30 px
        // vertical.
        paddingX = (int) (30 * zoomLevel);
        paddingY = (int) (20 * zoomLevel);

        View guideControl;

        guideControl = launcher.menuButton;

        // Screen coordinates are used directly as margins. The bubble lines up only while the
        // container's top-left sits at the screen origin.
        guideControl.getLocationOnScreen(position);
        size[0] = guideControl.getWidth();
        size[1] = guideControl.getHeight();

        ImageView arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowLeftBitmap);

        TextView textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.menu));
        // Each bubble builds its own nine-patch drawable, so no drawable instance is shared
        // between views.
        NinePatchBuilder patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);

        NinePatchDrawable ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        // measure(0, 0) passes UNSPECIFIED for both axes, so the measured size is the natural wrap
        // size. It must come after the text size and padding are set, because both change the
        // result.
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        RelativeLayout.LayoutParams textParams, arrowParams;

        // -2 is WRAP_CONTENT. Rules 9 and 10 are ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP, so the
        // margins act as absolute x/y offsets from the container's top-left.
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        // The arrow goes just right of the control and is centred vertically. Example: control top
        // 200, height 100, arrow 40 high gives topMargin 230.
        arrowParams.topMargin = (int) (position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);

        int otherX = waveWidth - textView.getMeasuredWidth(); //largest left margin that keeps the bubble on screen

        // The right clamp runs first and the left clamp second. If the bubble is wider than
        // waveWidth, otherX is negative, the left clamp wins with 0, and the overflow falls off
        // the right edge.
        if (textParams.leftMargin > otherX) //too far right, right border cuts off
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0; // left border cuts off

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // The first two bubbles point at live Views and use their screen positions. The rest use
        // bounds from the atlas.
        guideControl = launcher.recordButton;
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

        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        arrowParams.topMargin = (int) (position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        textParams.topMargin = (int) (position[1] + (size[1] - textView.getMeasuredHeight()) / 2.0F);

        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        // control bounds come bottom-up, flip them to top-down screen coordinates
        float[] bounds = atlas.getControlBounds("filter1");
        bounds[1] = (float) waveHeight - bounds[1] - bounds[3];

        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];

        size[0] = bounds[2];
        size[1] = bounds[3];

        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowRightBitmap);
        textView = new TextView(launcher);
        // Right gravity keeps each line of text flush against the arrow side of a bubble placed
        // left of its control.
        textView.setGravity(Gravity.RIGHT);
        textView.setText("Low-Pass\nHigh-Pass Filter");
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);

        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);

        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        // For controls on the right, the right-pointing arrow sits left of the control and the
        // bubble further left again. Example: control x 800, arrow 40 wide, text 300 wide gives
        // arrow at 760 and text at 460.
        arrowParams.leftMargin = position[0] - arrowRightBitmap.getWidth();
        arrowParams.topMargin = (int) ((float) position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin - textView.getMeasuredWidth();
        textParams.topMargin = (int) ((float) position[1] + (size[1] - (float) textView.getMeasuredHeight()) / 2.0F);

        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        bounds = atlas.getControlBounds("nowplaying");
        // Same flip as for filter1. Example: waveHeight 1080, y 100, height 80 gives top 900.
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
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = position[0] - arrowRightBitmap.getWidth();
        arrowParams.topMargin = (int) ((float) position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);
        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin - textView.getMeasuredWidth();
        textParams.topMargin = (int) ((float) position[1] + (size[1] - (float) textView.getMeasuredHeight()) / 2.0F);

        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        bounds = atlas.getControlBounds("browse");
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

        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = (int) (position[0] + size[0]);
        arrowParams.topMargin = (int) (position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);

        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        // This bubble is not centred. Its top sits 30% of the text height above the control's
        // centre line. Example: centre 500, text height 100 gives top 470.
        textParams.topMargin = (int) ((double) (position[1] + (size[1] / 2.0F)) - (double) textView.getMeasuredHeight() * 0.3);
        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);
        bounds = atlas.getControlBounds("equalizer");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(hintBitmap);
        textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.tenbandequalizer));
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        // The hint bitmap is centred horizontally under the control, and the text goes under the
        // hint. Example: x 400, width 200, hint 60 wide gives leftMargin 470.
        arrowParams.leftMargin = (int) ((float) position[0] + (size[0] - (float) hintBitmap.getWidth()) / 2.0F);
        arrowParams.topMargin = (int) ((float) position[1] + size[1]);
        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = (int) ((float) position[0] + (size[0] - (float) textView.getMeasuredWidth()) / 2.0F);
        textParams.topMargin = (int) ((float) position[1] + size[1] + (float) hintBitmap.getHeight());
        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        bounds = atlas.getControlBounds("precueing");
        bounds[1] = (float) waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(arrowRightBitmap);
        textView = new TextView(launcher);
        textView.setGravity(Gravity.RIGHT);
        textView.setText("Pre-Cueing / " + resources.getString(R.string.splitaudio));
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = position[0] - arrowRightBitmap.getWidth();
        arrowParams.topMargin = (int) ((float) position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);
        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin - textView.getMeasuredWidth();
        textParams.topMargin = (int) ((float) position[1] + (size[1] - (float) textView.getMeasuredHeight()) / 2.0F);
        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        bounds = atlas.getControlBounds("fadetime");
        bounds[1] = (float) waveHeight - bounds[1] - bounds[3];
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
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = (int) ((float) position[0] + size[0]);
        arrowParams.topMargin = (int) ((float) position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) / 2.0F);
        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        textParams.topMargin = (int) ((float) position[1] + (size[1] - (float) textView.getMeasuredHeight()) / 2.0F);
        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);
        bounds = atlas.getControlBounds("shufflerepeat");
        bounds[1] = waveHeight - bounds[1] - bounds[3];
        position[0] = (int) bounds[0];
        position[1] = (int) bounds[1];
        size[0] = bounds[2];
        size[1] = bounds[3];
        arrow = new ImageView(launcher);
        arrow.setImageBitmap(hintBitmap);
        textView = new TextView(launcher);
        textView.setText(launcher.getResources().getString(R.string.repeat) + " / " + launcher.getResources().getString(R.string.shuffle));
        patchBuilder = new NinePatchBuilder(launcher.getResources(), bubbleBitmap);
        ninePatchDrawable = patchBuilder.setStretchX(1).setStretchY(1).build();

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.measure(0, 0);
        textView.setTextColor(textColor);
        setBackgroundCompat(textView, ninePatchDrawable);

        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = (int) ((float) position[0] + (size[0] - (float) hintBitmap.getWidth()) / 2.0F);
        arrowParams.topMargin = (int) ((float) position[1] + size[1]);
        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = (int) ((float) position[0] + (size[0] - (float) textView.getMeasuredWidth()) / 2.0F);
        textParams.topMargin = (int) ((float) position[1] + size[1] + (float) hintBitmap.getHeight());
        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        bounds = atlas.getControlBounds("volume2");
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
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        arrowParams.leftMargin = (int) ((float) position[0] + size[0]);
        // The arrow is placed 95% of the way down the free height, near the control's bottom.
        // Example: top 100, height 400, arrow 40 gives 100 + 342 = 442.
        arrowParams.topMargin = (int) ((double) position[1] + (size[1] - (float) arrowLeftBitmap.getHeight()) * 0.95);
        textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(9);
        textParams.addRule(10);
        textParams.leftMargin = arrowParams.leftMargin + arrowLeftBitmap.getWidth();
        // The text is centred on the arrow rather than on the control. Integer division halves the
        // height difference.
        textParams.topMargin = (int) ((float) arrowParams.topMargin + (arrowLeftBitmap.getHeight() - textView.getMeasuredHeight()) / 2);
        otherX = waveWidth - textView.getMeasuredWidth();
        if (textParams.leftMargin > otherX)
            textParams.leftMargin = otherX;

        if (textParams.leftMargin < 0)
            textParams.leftMargin = 0;

        container.addView(arrow, arrowParams);
        container.addView(textView, textParams);

        Bitmap b = audioEngine.loadBitmap("guidebtnbgblue", true);
        Bitmap b2 = audioEngine.loadBitmap("guidebtnbgblueh", true);
        sessionState.prepareButtonBitmaps(b, b2);
        final BitmapDrawable derp = new BitmapDrawable(resources, b);
        final BitmapDrawable derph = new BitmapDrawable(resources, b2);

        final DeckView exitButton = new DeckView(launcher, resources.getString(R.string.exit), Color.WHITE, Color.BLACK, new ButtonDrawable(derp), new ButtonDrawable(derph));

        bounds = atlas.getControlBounds("shiftcenter");
        bounds[1] = (float) waveHeight - bounds[1] - bounds[3];
        arrowParams = new RelativeLayout.LayoutParams(-2, -2);
        arrowParams.addRule(9);
        arrowParams.addRule(10);
        // The exit button is centred on the shiftcenter bounds using the normal bitmap's size.
        // Example: x 600, width 200, bitmap 120 wide gives leftMargin 640.
        arrowParams.leftMargin = (int) (bounds[0] + bounds[2] / 2.0F - (float) (b.getWidth() / 2));
        arrowParams.topMargin = (int) (bounds[1] + bounds[3] / 2.0F - (float) (b.getHeight() / 2));
        container.addView(exitButton, arrowParams);

        exitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((DeckView) v).setPress(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppUtils.isTouchInside(v, event)) {
                            // The action is taken off launcher.delayedActions before it runs, so
                            // it is not left queued to run a second time. The listener reads the
                            // anchorButton field when the touch arrives, not when the listener is
                            // created. That is why assigning the field further down still works:
                            // no touch can reach this code before showIntroOverlay returns.
                            launcher.delayedActions.remove(anchorButton);
                            anchorButton.execute();
                        }
                        // release the pressed state as well
                    case MotionEvent.ACTION_CANCEL:
                        ((DeckView) v).setPress(false);
                        break;
                    default:
                        break;
                }

                // Consuming ACTION_DOWN is required, otherwise the button never receives the
                // matching ACTION_UP or ACTION_CANCEL.
                return true;
            }
        });
        // The count is reset before the listener is installed, so every time the overlay is built
        // it again needs two taps.
        animationMode = 0;
        // the second tap anywhere on the overlay acts like a tap on the exit button
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // This counts finger-ups on the overlay. The first tap is ignored and the
                    // second one triggers the exit.
                    animationMode++;
                    if (animationMode > 1) {
                        // The synthetic ACTION_UP is at (0, 0) in the exit button's own
                        // coordinates, so it only dismisses the overlay if AppUtils.isTouchInside
                        // counts that corner as inside. The listener is cleared right after, so
                        // this fires at most once.
                        exitButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        container.setOnTouchListener(null);
                    }
                }

                // Returning true claims the whole gesture, so the container receives the
                // ACTION_UP. It also stops taps from reaching views beneath the overlay.
                return true;
            }
        });

        anchorButton = new DelayedAction() {
            @Override
            public boolean execute() {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
                alphaAnimation.setDuration(500L);
                alphaAnimation.setAnimationListener(new AnimationListeners.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted instead of done inline, so the container is not
                        // detached from its parent while its own animation callback is still
                        // running.
                        launcher.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                launcher.rootLayout.removeView(container);
                                removeBlocker();
                            }
                        });
                    }
                });

                container.startAnimation(alphaAnimation);
                // The exit listener is cleared as soon as the fade starts, so a tap during the
                // fade cannot start a second fade-out.
                exitButton.setOnTouchListener(null);
                // The 500 ms passed here equals the fade duration set above.
                delay(500L);
                return true;
            }
        };

        // The exit button takes this action back out of the list before running it.
        launcher.delayedActions.add(anchorButton);
    }
}
