package com.lordezo.song.remixmp3.deckscreen;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lannedor.layout.Bounds;
import com.lannedor.layout.Region;
import com.lannedor.scene.ImageNode;
import com.lannedor.scene.InputStage;
import com.lannedor.scene.Panel;
import com.lannedor.scene.PatchNode;
import com.lannedor.scene.TextNode;
import com.lannedor.tween.Tween;
import com.lannedor.tween.TweenCallback;

/**
 * Screen with four sliding panels and two hinges. faderB and faderD share the left hinge (dialA
 * moving against dialB). faderC and rightBottomPanel share the right hinge (dialC moving against
 * dialD). A hinge opens before a panel slides out and closes only once neither of its panels is
 * out.
 */
public class DeskScreen extends BaseScreen {
    Vector3 popupScale;

    Vector3 anchorPoint;
    Vector3 anchorOffset;
    Vector3 bounceC;
    public float frameTime = 1.0f / 60.0f;
    float elapsed = 0.0f;
    float pendingTime = 0;
    int frameCount = 0;
    boolean animating = false;

    Panel faderD;
    Panel faderC;
    Vector3 fxPosRight;
    Vector3 lidPosRight;
    Region padE;
    Panel faderB;

    Panel rightBottomPanel;

    Vector3 fxPosLeft;
    Vector3 leftTopHiddenPos;
    Region fxPanelRight;
    Region fxPanelLeft;
    Bounds meterCenter;
    Bounds leftBoundary;
    ImageNode dialD;
    ImageNode dialC;
    ImageNode dialB;
    ImageNode dialA;
    Region leftBottomMargin;
    Vector3 leftBottomShownPos;
    Vector3 leftBottomHiddenPos;
    Vector3 positionG;
    Vector3 positionH;
    private boolean rightTopHidden;
    private boolean leftTopHidden;
    private boolean leftBottomHidden;
    private boolean rightHingeOpen;
    private boolean autoScroll;

    InputStage stage;
    InputStage overlayStage;

    float dimAmount;

    /**
     * Turns successive drag positions into a running rotation value. update expects positions in
     * the same space as the pivot it is given.
     */
    public class DragInertia {
        Vector3 position = new Vector3();
        float accumulated = 0.0f;
        float delta = 0.0f;

        DragInertia(Vector3 initial) {
            position.set(initial);
        }

        // turns the movement since the last position into a rotation around (x, y)
        public void update(Vector3 currentPositionOfaDraggableObject, float x, float y) {

            float xTransNormalized = (currentPositionOfaDraggableObject.x - position.x);
            float yTransNormalized = (currentPositionOfaDraggableObject.y - position.y);
            delta = 0.0f;
            // The sign depends on which side of the pivot the previous position lies, not the new
            // one. Example: pivot (0, 0), previous (10, 5), current (12, 5): dx = 2, previous y 5
            // > 0, so delta = -0.8 and dy adds nothing. No movement leaves delta at 0.
            if (xTransNormalized != 0) {
                if (position.y > y)
                    delta -= xTransNormalized * 0.4f;
                else
                    delta += xTransNormalized * 0.4f;
            }
            if (yTransNormalized != 0) {
                if (position.x > x)
                    delta += yTransNormalized * 0.4f;
                else
                    delta -= yTransNormalized * 0.4f;
            }

            // Only x and y feed delta, but the whole vector is copied, so the next call measures
            // from here.
            accumulated += delta;
            position.set(currentPositionOfaDraggableObject);
        }
    }

    PatchNode footerBar;
    TextNode footerGlow;
    ImageNode footerLabel;

    boolean isArmed = false;
    private boolean dragYActive;
    private boolean dragXActive;
    private boolean dragZActive;
    private boolean glowOn;
    private boolean dragZoomActive;

    @Override
    public InputProcessor[] getInputProcessors() {
        // overlayStage is kept ahead of stage in this array, so anything walking it in order
        // reaches the overlay first.
        return new InputProcessor[]{overlayStage, stage};
    }

    private void showPanel(String text, boolean isPopUp, float x, float y, float z) {
        showPanelFaded(text, isPopUp, x, y, z, true);

    }

    /**
     * Shows or hides the footer popup at (x, y, z). With showLabel false, the label is placed and
     * scaled but made transparent.
     */
    private void showPanelFaded(String text, boolean isPopUp, float x, float y, float z, boolean showLabel) {

        if (isPopUp) {
            // A null text keeps the previous text and the bar width already computed for it.
            if (text != null) {
                footerGlow.setText(text);
                footerGlow.setOriginX(footerGlow.getWidth() / 2f);

                // The bar gets 40 units of padding on each side of the text. Example: text width
                // 120 gives bar width 200 and origin x 100.
                footerBar.setWidth(footerGlow.getWidth() + 40 * 2f);
                footerBar.setOriginX(footerBar.getWidth() / 2f);
            }

            footerBar.setPosition(x, y, z);
            // The label copies the bar's position, so the bar has to be placed first.
            footerLabel.setPosition(footerBar.getPosition());
            // One unit in front of the bar in z.
            footerGlow.setPosition(x, y, z + 1f);
            footerBar.setAlignment(2);
            footerLabel.setAlignment(2);
            footerGlow.setTextAlignment(2);

            footerBar.setScale(popupScale.x, popupScale.y, popupScale.z);
            footerLabel.setScale(popupScale.x, popupScale.y, popupScale.z);
            footerGlow.setScale(popupScale.x, popupScale.y, popupScale.z);

            footerLabel.setAlpha(showLabel ? 1f : 0f);
            footerBar.setVisible(true);

        } else {
            footerBar.setVisible(false);

        }
    }

    /**
     * Opens (whether = true) or closes the left hinge. Returns true only if tweens were queued.
     * Callers add dimAmount * 0.5 to their delay only in that case.
     */
    private boolean animateLeftHinge(boolean whether, float delay) {
        boolean animating = false;
        if (whether) {
            // autoScroll is the left hinge's open flag, so a second open while already open does
            // nothing.
            if (!autoScroll) {
                Tween.create(dialA, 19, dimAmount * 0.5f)
                        .from(225f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);
                // Snaps dialA 0.2 above dialB at once, while the first tween runs.
                dialA.setY(dialB.getY() + .10f + .10f);
                autoScroll = true;
                animating = true;
            }
        } else {
            // The hinge stays open while either left panel is still out. Callers clear their own
            // drag flag before calling.
            if (!dragXActive && !dragZActive) {
                autoScroll = false;
                // The close waits for delay, so it starts only after the panel's retract tweens.
                Tween.create(dialA, 19, dimAmount * 0.5f).setDelay(delay)
                        .from(90f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);

                Tween.create(dialA, 1, dimAmount * 0.5f).setDelay(delay)
                        .from(dialB.getY() - .10f).setEasing(Interpolation.pow5In)
                        .setManager(tweenManager);
                animating = true;
            }
        }
        return animating;
    }

    /**
     * Same as animateLeftHinge for dialC and dialD. rightHingeOpen is the open flag, and the close
     * is blocked by dragYActive or dragZoomActive.
     */
    private boolean animateRightHinge(boolean whether, float delay) {
        boolean animating = false;
        if (whether) {
            if (!rightHingeOpen) {
                // open
                Tween.create(dialC, 19, dimAmount * 0.5f)
                        .from(225f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);
                dialC.setY(dialD.getY() + .10f + .10f);
                rightHingeOpen = true;
                animating = true;
            }
        } else {
            if (!dragYActive && !dragZoomActive) {
                // close
                rightHingeOpen = false;
                Tween.create(dialC, 19, dimAmount * 0.5f).setDelay(delay)
                        .from(90f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);

                Tween.create(dialC, 1, dimAmount * 0.5f).setDelay(delay)
                        .from(dialD.getY() - .10f).setEasing(Interpolation.pow5In)
                        .setManager(tweenManager);
                animating = true;
            }
        }
        return animating;
    }

    /**
     * Slides faderB out (add = true) or back in. With the hinge, the timeline in dimAmount units
     * is: hinge 0.5 if it opened, slide 0.25, flip out 0.25, pull in 0.5. Hiding takes 0.5, then
     * 0.25, then 0.25, then the hinge close.
     */
    private void animateLeftTopPanel(boolean add) {

        if (add) {

            // Removes any tweens still running on the panel and the hinge, so reversing
            // mid-animation starts from where they are now.
            tweenManager.killTarget(faderB);
            tweenManager.killTarget(dialA);
            // Set before the hinge call, which reads it to decide whether the shared hinge can
            // close.
            dragXActive = true;
            leftTopHidden = false;

            float relay = 0.0f;
            float zOut = fxPosLeft.z;
            float zOpening = faderB.getZ();
            // One third of the way from the current z to the shown z. Example: current 0, target 9
            // gives zMid 3.
            float zMid = (zOut - faderB.getZ()) / 3f + zOpening;
            if (animateLeftHinge(true, relay))
                relay += dimAmount * 0.5f;

            float xLeftBound = leftBoundary.getTop() - fxPanelLeft.getHeight();

            Tween.create(faderB, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(xLeftBound)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(faderB, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(leftBoundary.getTop() - fxPanelLeft.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(faderB, 2, dimAmount * 0.25f).setDelay(relay)
                    .from(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(faderB, 3, dimAmount * 0.5f).setDelay(relay)
                    .from(fxPosLeft.x, fxPosLeft.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(faderB, 2, dimAmount * 0.5f).setDelay(relay)
                    .from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            // The panel accepts input only after the last show tween finishes.
                            faderB.setEnabled(true);

                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(faderB);
            tweenManager.killTarget(dialA);

            // Has to be false before animateLeftHinge(false, ...) below, or the hinge will not
            // close.
            dragXActive = false;

            float relay = 0.0f;
            float zOut = leftTopHiddenPos.z;
            // 66% of the way from the current z toward the hidden z. Example: current 0, target 9
            // gives 5.94.
            float zBlur = faderB.getZ() - (faderB.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(faderB, 3, dimAmount * 0.5f).setDelay(relay)
                    .from(leftTopHiddenPos.x, leftBoundary.getTop() - fxPanelLeft.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2)
                    .setManager(tweenManager);

            Tween.create(faderB, 2, dimAmount * 0.5f)
                    .setDelay(relay).from(zBlur)
                    .setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(faderB, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(leftBoundary.getTop() - fxPanelLeft.getHeight())
                    .setEasing(Interpolation.pow2In)
                    .setManager(tweenManager);

            Tween.create(faderB, 2, dimAmount * 0.25f).setDelay(relay)
                    .from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(faderB, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(leftTopHiddenPos.y)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager)
                    .setCallback(new TweenCallback() {

                        @Override
                        public void onComplete(Tween tween) {
                            // The hidden flag turns true only when the final tween completes.
                            // Showing again clears it immediately.
                            leftTopHidden = true;
                        }
                    });

            // The hinge close is delayed by the full 0.5 + 0.25 + 0.25 = 1.0 * dimAmount, so it
            // starts after the panel's retract tweens.
            animateLeftHinge(false, relay += dimAmount * 0.25f);
            // Disabled at once, while the panel is still moving.
            faderB.setEnabled(false);


        }
    }

    /**
     * Mirror of animateLeftTopPanel for faderC, using dialC, meterCenter, fxPanelRight and
     * dragYActive. The right hinge closes only if rightBottomPanel is also in.
     */
    private void animateRightTopPanel(boolean add) {

        if (add) {
            tweenManager.killTarget(faderC);
            tweenManager.killTarget(dialC);
            dragYActive = true;
            rightTopHidden = false;

            float relay = 0.0f;
            float zOut = fxPosRight.z;
            float zOpening = faderC.getZ();
            float zMid = (zOut - faderC.getZ()) / 3f + zOpening;
            if (animateRightHinge(true, relay))
                relay += dimAmount * 0.5f;

            float xRightBound = meterCenter.getTop() - fxPanelRight.getHeight();

            Tween.create(faderC, 1, dimAmount * 0.25f).setDelay(relay)
                    .from(xRightBound)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(faderC, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(meterCenter.getTop() - fxPanelRight.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(faderC, 2, dimAmount * 0.25f).setDelay(relay)
                    .from(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(faderC, 3, dimAmount * 0.5f).setDelay(relay)
                    .from(fxPosRight.x, fxPosRight.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(faderC, 2, dimAmount * 0.5f).setDelay(relay)
                    .from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            faderC.setEnabled(true);

                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(faderC);
            tweenManager.killTarget(dialC);
            // Has to be false before animateRightHinge(false, ...) below, or the hinge will not
            // close.
            dragYActive = false;

            float relay = 0.0f;
            float zOut = lidPosRight.z;
            float zBlur = faderC.getZ() - (faderC.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(faderC, 3, dimAmount * 0.5f).setDelay(relay)
                    .from(lidPosRight.x,
                            meterCenter.getTop() - fxPanelRight.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2).setManager(tweenManager);

            Tween.create(faderC, 2, dimAmount * 0.5f)
                    .setDelay(relay).from(zBlur)
                    .setEasing(Interpolation.pow3In).setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(faderC, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(meterCenter.getTop() - fxPanelRight.getHeight())
                    .setEasing(Interpolation.pow2In).setManager(tweenManager);

            Tween.create(faderC, 2, dimAmount * 0.25f).setDelay(relay)
                    .from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(faderC, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(lidPosRight.y)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager)
                    .setCallback(new TweenCallback() {

                        @Override
                        public void onComplete(Tween tween) {
                            rightTopHidden = true;
                        }
                    });

            animateRightHinge(false, relay += dimAmount * 0.25f);

            faderC.setEnabled(false);
        }
    }

    /**
     * Same sequence for faderD, using leftBottomMargin for the travel height. It kills dialA
     * tweens and shares the left hinge with faderB through dragZActive.
     */
    private void animateLeftBottomPanel(boolean add) {

        if (add) {
            tweenManager.killTarget(faderD);
            tweenManager.killTarget(dialA);
            dragZActive = true;
            leftBottomHidden = false;

            float relay = 0.0f;

            float zOut = leftBottomShownPos.z;
            float zOpening = faderD.getZ();
            float zMid = (zOut - faderD.getZ()) / 3f + zOpening;
            if (animateLeftHinge(true, relay))
                relay += dimAmount * 0.5f;

            float xRightBound = leftBoundary.getTop() - leftBottomMargin.getHeight();

            Tween.create(faderD, 1, dimAmount * 0.25f).setDelay(relay)
                    .from(xRightBound)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(faderD, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(leftBoundary.getTop() - leftBottomMargin.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(faderD, 2, dimAmount * 0.25f).setDelay(relay)
                    .from(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(faderD, 3, dimAmount * 0.5f).setDelay(relay)
                    .from(leftBottomShownPos.x, leftBottomShownPos.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(faderD, 2, dimAmount * 0.5f).setDelay(relay)
                    .from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            faderD.setEnabled(true);

                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(faderD);
            tweenManager.killTarget(dialA);
            // Has to be false before animateLeftHinge(false, ...) below, or the hinge will not
            // close.
            dragZActive = false;

            float relay = 0.0f;
            float zOut = leftBottomHiddenPos.z;
            float zBlur = faderD.getZ() - (faderD.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(faderD, 3, dimAmount * 0.5f).setDelay(relay)
                    .from(leftBottomHiddenPos.x,
                            leftBoundary.getTop() - leftBottomMargin.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2).setManager(tweenManager);

            Tween.create(faderD, 2, dimAmount * 0.5f)
                    .setDelay(relay).from(zBlur)
                    .setEasing(Interpolation.pow3In).setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(faderD, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(leftBoundary.getTop() - leftBottomMargin.getHeight())
                    .setEasing(Interpolation.pow2In).setManager(tweenManager);

            Tween.create(faderD, 2, dimAmount * 0.25f).setDelay(relay)
                    .from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(faderD, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(leftBottomHiddenPos.y)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager)
                    .setCallback(new TweenCallback() {

                        @Override
                        public void onComplete(Tween tween) {
                            leftBottomHidden = true;
                        }
                    });

            animateLeftHinge(false, relay += dimAmount * 0.25f);
            faderD.setEnabled(false);


        }
    }

    /**
     * Same sequence for rightBottomPanel on the right hinge, using padE for the travel height and
     * dragZoomActive as its out flag. glowOn acts as this panel's hidden flag.
     */
    private void animateRightBottomPanel(boolean add) {

        if (add) {
            tweenManager.killTarget(rightBottomPanel);
            tweenManager.killTarget(dialC);
            dragZoomActive = true;
            // Cleared as soon as showing starts. It is set back to true only when hiding
            // completes.
            glowOn = false;

            float relay = 0.0f;

            float zOut = positionH.z;
            float zOpening = rightBottomPanel.getZ();
            float zMid = (zOut - rightBottomPanel.getZ()) / 3f + zOpening;
            if (animateRightHinge(true, relay))
                relay += dimAmount * 0.5f;

            float xRightBound = meterCenter.getTop() - padE.getHeight();

            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay).from(xRightBound)
                    .setEasing(Interpolation.linear).setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .from(meterCenter.getTop() - padE.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(rightBottomPanel, 2, dimAmount * 0.25f)
                    .setDelay(relay).from(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(rightBottomPanel, 3, dimAmount * 0.5f)
                    .setDelay(relay).from(positionH.x, positionH.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(rightBottomPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            rightBottomPanel.setEnabled(true);
                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(rightBottomPanel);
            tweenManager.killTarget(dialC);
            // Has to be false before animateRightHinge(false, ...) below, or the hinge will not
            // close.
            dragZoomActive = false;

            float relay = 0.0f;
            float zOut = positionG.z;
            float zBlur = rightBottomPanel.getZ()
                    - (rightBottomPanel.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(rightBottomPanel, 3, dimAmount * 0.5f)
                    .setDelay(relay)
                    .from(positionG.x, meterCenter.getTop() - padE.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2).setManager(tweenManager);
            Tween.create(rightBottomPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).from(zBlur)
                    .setEasing(Interpolation.pow3In).setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay).from(meterCenter.getTop() - padE.getHeight())
                    .setEasing(Interpolation.pow2In).setManager(tweenManager);
            Tween.create(rightBottomPanel, 2, dimAmount * 0.25f)
                    .setDelay(relay).from(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay).from(positionG.y)
                    .setEasing(Interpolation.linear).setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {
                            // Reached only if the last hide tween runs to completion.
                            glowOn = true;


                        }
                    });

            animateRightHinge(false, relay += dimAmount * 0.25f);
            rightBottomPanel.setEnabled(false);
        }
    }
}
