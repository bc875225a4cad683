package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lannedor.scene.ScreenLayer;
import com.lannedor.screen.ScreenCamera;
import com.lannedor.screen.ScreenColors;
import com.lannedor.tween.Tween;
import com.lannedor.ui.Label;
import com.lannedor.ui.Node;
import com.lannedor.ui.Pad;
import com.lannedor.ui.Sprite;
import com.lannedor.ui.Toggle;
import com.lannedor.widgets.Dial;
import com.lannedor.widgets.Effect;
import com.lannedor.widgets.Fader;
import com.lannedor.widgets.Meter;

public class DeskScreen extends BaseScreen
{
    ScreenCamera camera;
    Pad faderB;
    Pad faderC;
    Pad faderD;
    Sprite buttonC;
    Sprite buttonD;
    Sprite buttonE;
    Sprite buttonF;
    Sprite buttonG;
    Sprite buttonH;
    float cellSize;
    Label backdropLeft;
    Label backdropRight;
    Effect fxEnableLeft;
    Effect fxEnableRight;
    Pad rightBottomPanel;
    Vector3 fxPosLeft;
    Vector3 fxPosRight;
    Vector3 leftBottomShownPos;
    Vector3 positionH;
    Sprite fxGraphLeft;
    Sprite fxGraphRight;
    Sprite cellPosA;
    Sprite cellPosB;
    Label fadeTimeLabelA;
    Label fadeTimeLabelB;
    Label fadeTimeLabelC;
    Meter barA;
    Meter barB;
    Sprite hubLeft;
    Sprite hubRight;
    Sprite labelD;
    Sprite ledG;
    Sprite keyLockButton;
    Effect effectTwelve;
    Sprite[] cellsA;
    Sprite[] cellsB;
    Meter[] cellLabelsA;
    Meter[] cellLabelsB;
    Sprite meterRight;
    Effect effectThree;
    Effect effectFour;
    Effect effectSeven;
    Effect effectEight;
    Effect effectAux;
    Effect effectFive;
    Effect effectSix;
    Effect effectOne;
    Effect effectTwo;
    Effect effectNine;
    Effect effectTen;
    Effect effectEleven;
    Sprite controlH;
    Effect effectA;
    Effect effectB;
    Effect effectC;
    Effect effectD;
    Effect effectE;
    Effect effectF;
    Tween discPulseAnim;
    Toggle musicGrid;
    Sprite filterA;
    Palette palette;
    Effect eqGroupAux;
    Label dbLabelLeft;
    Label dbLabelRight;
    float spanC;
    float barScale;
    Node rootNode;
    int leftCueMode;
    int hoverIndex;
    double startTime;
    double endTime;
    float labelScale;
    boolean enabledA;
    boolean isLooping;
    boolean enabledB;
    boolean isVisible;
    double rangeStartA;
    double rangeEndA;
    double rangeStartB;
    double rangeEndB;
    float lastRotation;
    int count;
    Environment environment;
    ColorAttribute ambientAttribute;
    Vector3 anchorPoint;
    Vector3 anchorOffset;
    Vector3 bounceC;
    public float frameTime = 1.0F / 60.0F;
    float elapsed = 0.0F;
    float pendingTime = 0.0F;
    Vector3 scratchB = new Vector3();
    Vector3 offset = new Vector3();
    int frameCount = 0;
    boolean animating = false;
    boolean isPressed = false;
    boolean isArmed = false;
    int gridSize;
    int[] sampleCountsA;
    int[] sampleCountsB;
    boolean busyA;
    boolean busyB;
    private boolean dragXActive;
    private boolean dragYActive;
    private boolean dragZActive;
    private boolean dragZoomActive;
    private float gainA;
    private float gainB;
    double durationA;
    double durationB;
    float offsetX;
    float offsetY;
    boolean bpmUnknownA;
    boolean bpmUnknownB;
    Color colorB;
    float leftScale;
    float rightScale;
    float cameraFovMin;
    float cameraFovMax;
    ScreenLayer.Task callbackA;
    ScreenLayer.Task callbackB;
    ScreenLayer.Task callbackC;

    // Accumulates a rotation angle from successive drag positions around a center point.
    public class SpinTracker {
        Vector3 lastPosition = new Vector3();
        float angle = 0.0F;
        float delta = 0.0F;

        SpinTracker(Vector3 position) {
            lastPosition.set(position);
        }

        /**
         * The sign of each move depends on which side of the center the previous point was on.
         * With the previous point above centerY, moving right by 10 gives delta -4. Below centerY,
         * the same move gives +4. A vertical move of 10 right of centerX gives +4.
         */
        public void update(Vector3 position, float centerX, float centerY) {
            float dx = position.x - lastPosition.x;
            float dy = position.y - lastPosition.y;
            delta = 0.0F;
            if (dx != 0.0F) {
                if (lastPosition.y > centerY) {
                    delta -= dx * 0.4F;
                } else {
                    delta += dx * 0.4F;
                }
            }
            if (dy != 0.0F) {
                if (lastPosition.x > centerX) {
                    delta += dy * 0.4F;
                } else {
                    delta -= dy * 0.4F;
                }
            }
            angle += delta;
            // The new position becomes the reference for the next call, so each step is measured
            // from the previous call, not from the start.
            lastPosition.set(position);
        }
    }

    @Override
    public boolean handleMessage(int what, final Object msg) {
        switch (what) {
            case 9: {
                // The pending task is removed before posting, so only the latest payload waits in
                // the queue.
                taskQueue.remove(callbackC);
                taskQueue.post(callbackC.create(msg));
                return true;
            }
            case 10: {
                try {
                    // A null or non-Double payload is caught here, and the old duration is kept.
                    durationA = (Double) msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case 11: {
                try {
                    durationB = (Double) msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case 13: {
                gainA = (Float) msg;
                // Maps a gain of 0..1 onto the hub with a 13-unit margin at each end. For a hub at
                // y=100 with height 226, base is 113 and the span is 200, so gain 0.5 gives y=213.
                // Gain is not clamped, so values outside 0..1 place the bar outside the hub.
                float base = hubLeft.getY() + 13.0f;
                float y = base + (hubLeft.getY() +
                        hubLeft.getHeight() - 13.0f - base) * gainA;
                barA.setY(y);
                labelD.setHeight(barScale * gainA);
                return true;
            }
            case 14: {
                gainB = (Float) msg;
                float base = hubRight.getY() + 13.0f;
                float y = base + (hubRight.getY() +
                        hubRight.getHeight() - 13.0f - base) * gainB;
                barB.setY(y);
                meterRight.setHeight(barScale * gainB);
                return true;
            }
            case 15: {
                int index = (Integer) msg;
                filterA.setFrame(index);
                updateBarMarker(1);
                return true;
            }
            case 20: {
                int index = (Integer) msg;
                controlH.setFrame(index);
                updateBarMarker(2);
                return true;
            }
            case 25: {
                Object[] a = (Object[]) msg;
                // The payload alternates an Integer index and a Float amount, so its length must
                // be even. Indices outside 1..12 are skipped.
                for (int i = 0, n = a.length; i < n; i += 2) {
                    int index = (Integer) a[i];
                    float amount = (Float) a[i + 1];
                    Effect effect;
                    switch (index) {
                        case 1: effect = effectOne; break;
                        case 2: effect = effectTwo; break;
                        case 3: effect = effectThree; break;
                        case 4: effect = effectFour; break;
                        case 5: effect = effectFive; break;
                        case 6: effect = effectSix; break;
                        case 7: effect = effectSeven; break;
                        case 8: effect = effectEight; break;
                        case 9: effect = effectNine; break;
                        case 10: effect = effectTen; break;
                        case 11: effect = effectEleven; break;
                        case 12: effect = effectTwelve; break;
                        default: effect = null;
                    }
                    if (effect != null) {
                        Fader fader = (Fader) effect.attributes.get(3);
                        Dial dial = (Dial) effect.attributes.get(1);
                        FxCurve curve = (FxCurve) effect.getCurve();
                        // The curve takes the amount first, because the fader and dial values
                        // below are read back from it.
                        curve.setAmount(amount);
                        fader.setValue(curve.getFaderValue());
                        dial.setAngle(curve.getDialValue());
                    }
                }
                return true;
            }
            case 29: {
                float factor = (Float) msg;
                Fader fader = (Fader) effectAux.attributes.get(3);
                Dial dial = (Dial) effectAux.attributes.get(1);
                FxCurve curve = (FxCurve) effectAux.getCurve();
                // The angle is the given fraction of the range between the two fov limits. With
                // min 30, max 90 and factor 0.25, the dial gets 15 and the fader 75.
                float angle = (cameraFovMax - cameraFovMin) * factor;
                dial.setAngle(angle);
                curve.setAmount(factor);
                fader.setValue(cameraFovMax - angle);
                return true;
            }
            case 35: {
                Object[] a = (Object[]) msg;
                setLabelAsync(dbLabelLeft, (String) a[0], labelScale);
                double[] db = (double[]) a[1];
                for (int i = 0, n = db.length; i < n; i++) {
                    // Normalizes each value so endTime maps to 0 and startTime to 1. With endTime
                    // -60 and startTime 0, -15 gives 0.75. startTime must differ from endTime. db
                    // must not be longer than cellsA or cellLabelsA.
                    float s = (float) ((db[i] - endTime) / (startTime - endTime));
                    cellsA[i].setHeight(s * spanC);
                    // Set after the height, so the label sits on the cell's new top edge.
                    cellLabelsA[i].setY(cellsA[i].getY() + cellsA[i].getHeight());
                }
                // The group is switched on and animated only on its first update. Later updates
                // change only the cells and the label.
                if (!effectF.isActive()) {
                    effectF.setActive(true);
                    animateFaderTo(effectF, true);
                }
                return true;
            }
            case 36: {
                Object[] a = (Object[]) msg;
                setLabelAsync(dbLabelRight, (String) a[0], labelScale);
                double[] db = (double[]) a[1];
                for (int i = 0, n = db.length; i < n; i++) {
                    float s = (float) ((db[i] - endTime) / (startTime - endTime));
                    cellsB[i].setHeight(s * spanC);
                    cellLabelsB[i].setY(cellsB[i].getY() + cellsB[i].getHeight());
                }
                if (!eqGroupAux.isActive()) {
                    eqGroupAux.setActive(true);
                    animateFaderTo(eqGroupAux, true);
                }
                return true;
            }
            case 37: {
                return true;
            }
            case 38: {
                return true;
            }
            case 41: {
                Object[] a = (Object[]) msg;
                boolean enabled = (Boolean) a[0];
                isLooping = (Boolean) a[1];
                // The range values are read only when enabled, so a disabled payload may hold just
                // two entries. The old range is kept in that case.
                if (enabled) {
                    rangeStartA = (Double) a[2];
                    rangeEndA = (Double) a[3];
                }
                // The cue mode resets only when the enabled state actually changes, not on every
                // update.
                if (enabledA != enabled) {
                    leftCueMode = 0;
                }
                enabledA = enabled;
                effectA.setTint(palette.yellow);
                effectB.setTint(palette.yellow);
                return true;
            }
            case 42: {
                Object[] a = (Object[]) msg;
                boolean enabled = (Boolean) a[0];
                isVisible = (Boolean) a[1];
                // The same payload layout as code 41 applies. hoverIndex resets only on a state
                // change.
                if (enabled) {
                    rangeStartB = (Double) a[2];
                    rangeEndB = (Double) a[3];
                }
                if (enabledB != enabled) {
                    hoverIndex = 0;
                }
                enabledB = enabled;
                effectC.setTint(palette.yellow);
                effectD.setTint(palette.yellow);
                return true;
            }
            case 43: {
                // The change is posted rather than applied at once. payload is the msg handed to
                // create.
                taskQueue.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        leftScale = (Float) payload;
                        // Values strictly between 0 and 2 show their fraction, and the rest are
                        // truncated. 1.5 shows "1.5s", while 2.7 shows "2s" and -0.5 shows "0s".
                        if (leftScale > 0.0f && leftScale < 2.0f) {
                            fadeTimeLabelA.setText(leftScale + "s");
                        } else {
                            fadeTimeLabelA.setText((int) leftScale + "s");
                        }
                        // The origin is set after the text, because the width depends on the new
                        // text.
                        fadeTimeLabelA.setOriginX(fadeTimeLabelA.getWidth()/2);
                    }
                }.create(msg));
                return true;
            }
            case 44: {
                taskQueue.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        rightScale = (Float) payload;
                        if (rightScale > 0.0f && rightScale < 2.0f) {
                            fadeTimeLabelB.setText(rightScale + "s");
                        } else {
                            fadeTimeLabelB.setText((int) rightScale + "s");
                        }
                        fadeTimeLabelB.setOriginX(fadeTimeLabelB.getWidth()/2);
                    }
                }.create(msg));
                return true;
            }
            case 47: {
                effectE.setActive((Boolean) msg);
                animateFaderTo(effectE, false);
                return true;
            }
            case 55: {
                taskQueue.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        float f = (Float) payload;
                        fadeTimeLabelC.setText((int) f + "s");
                        fadeTimeLabelC.setOriginX(fadeTimeLabelC.getWidth()/2);
                    }
                }.create(msg));
                return true;
            }
            case 56: {
                animating = (Boolean) msg;
                return true;
            }
            case 57: {
                isPressed = (Boolean) msg;
                return true;
            }
            case 58: {
                tweenCamera(0.5f, new Vector3(0, 0, 0), new Vector3(0, 0, 0));
                return true;
            }
            case 59: {
                try {
                    if (msg != null) {
                        Object[] a = (Object[]) msg;
                        boolean animate = (Boolean) a[1];
                        // Expects six comma-separated floats. Fewer fields, bad numbers or wrong
                        // types fall into the catch, and the camera is left as it was.
                        String[] s = ((String) a[0]).split(",");
                        float[] f = {
                                Float.parseFloat(s[0]), Float.parseFloat(s[1]), Float.parseFloat(s[2]),
                                Float.parseFloat(s[3]), Float.parseFloat(s[4]), Float.parseFloat(s[5])
                        };
                        boolean reset = true;
                        for (float v : f) if (v != 0) {
                            reset = false;
                            break;
                        }
                        // Six zeros without the animate flag run the intro. Six zeros with the
                        // flag tween to the origin instead.
                        if (reset && !animate) animateCameraIntro();
                        else {
                            tweenCamera(0.5f, new Vector3(f[0], f[1], f[2]),
                                    new Vector3(f[3], f[4], f[5]));
                        }
                    }
                } catch (Exception e) {
                    // Malformed input is ignored.
                }
                return true;
            }
            case 61: {
                return true;
            }
            case 62: {
                musicGrid.setEnabled((Boolean) msg);
                return true;
            }
            case 63: {
                updateRepeatButton(1, (Integer) msg);
                return true;
            }
            case 64: {
                updateRepeatButton(2, (Integer) msg);
                return true;
            }
            case 65: {
                taskQueue.remove(callbackA);
                taskQueue.post(callbackA.create(msg));
                return true;
            }
            case 66: {
                taskQueue.remove(callbackB);
                taskQueue.post(callbackB.create(msg));
                return true;
            }
            case 71: {
                taskQueue.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) payload;
                        offsetX = (Float) args[0];
                        bpmUnknownA = (Boolean) args[1];
                        drawBpmLabel(0);
                    }
                }.create(msg));
                return true;
            }
            case 72: {
                taskQueue.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) payload;
                        offsetY = (Float) args[0];
                        bpmUnknownB = (Boolean) args[1];
                        drawBpmLabel(1);
                    }
                }.create(msg));
                return true;
            }
            case 79: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        // A pair of zeros means no position: the stored position is kept. The
                        // panel follows the new value only while its drag flag is set. Codes 80,
                        // 88 and 89 follow the same rule.
                        if (f[0] != 0 || f[1] != 0) {
                            fxPosLeft.x = f[0];
                            fxPosLeft.y = f[1];
                            if (dragXActive) faderB.setPosition(fxPosLeft.x, fxPosLeft.y);
                        }
                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 80: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        if (f[0] != 0 || f[1] != 0) {
                            fxPosRight.x = f[0];
                            fxPosRight.y = f[1];
                            if (dragYActive) faderC.setPosition(fxPosRight.x, fxPosRight.y);
                        }

                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 81: {
                taskQueue.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        Object[] a = (Object[]) payload;
                        // The payload holds the enabled flag, the backdrop text, then the row and
                        // column as fractions.
                        if ((Boolean) a[0]) {
                            fxEnableLeft.setActive(true);
                            animateFaderTo(fxEnableLeft, false);
                            tweenGroup.add(buttonG);
                            buttonG.setScale(1);
                            // Pulse the marker while the effect is on.
                            Tween.create(buttonG, 14, 0.25f).to(1, 1).from(0.75f, 0.75f)
                                    .setYoyo(true).setRepeatCount(-1).setEasing(Interpolation.pow2).addToTimeline(tweenGroup);
                        } else {
                            fxEnableLeft.setActive(false);
                            animateFaderTo(fxEnableLeft, false);
                            // busyA is cleared only when the effect turns off. Turning it on
                            // leaves busyA unchanged.
                            busyA = false;
                            tweenGroup.add(buttonG);
                            Tween.create(buttonG, 5, 0.5f).to(0).addToTimeline(tweenGroup);
                        }
                        backdropLeft.setText((String) a[1]);
                        // Multiplying by gridSize + 1 and clamping to gridSize makes 1.0 land in
                        // the last cell rather than one past it. With gridSize 4, 0.5 gives 2 and
                        // 1.0 gives 5, clamped to 4. Negative fractions are not clamped.
                        int row = (int) (((Double) a[2]) * (gridSize + 1));
                        int col = (int) (((Double) a[3]) * (gridSize + 1));
                        if (col > gridSize) col = gridSize;
                        if (row > gridSize) row = gridSize;
                        // Column comes first, then row.
                        sampleCountsA[0] = col;
                        sampleCountsA[1] = row;
                        // Adding half a cell centers the marker in its cell. The two guide buttons
                        // below then align with it on one axis each.
                        cellPosA.setPosition(fxGraphLeft.getX() + col * cellSize + cellSize/2, fxGraphLeft.getY() + row * cellSize + cellSize/2);
                        buttonC.setY(cellPosA.getY());
                        buttonE.setX(cellPosA.getX());
                        buttonG.setPosition(cellPosA.getX(), cellPosA.getY());
                    }
                }.create(msg));
                return true;
            }
            case 82: {
                taskQueue.post(new ScreenLayer.Task() {

                    @Override
                    public void run() {
                        // Mirrors code 81 for the right graph, using sampleCountsB and busyB.
                        Object[] a = (Object[]) payload;
                        if ((Boolean) a[0]) {
                            fxEnableRight.setActive(true);
                            animateFaderTo(fxEnableRight, false);
                            tweenGroup.add(buttonH);
                            buttonH.setScale(1);
                            // Pulse the marker while the effect is on.
                            Tween.create(buttonH, 14, 0.25f).to(1, 1).from(0.75f, 0.75f)
                                    .setYoyo(true).setRepeatCount(-1).setEasing(Interpolation.pow2).addToTimeline(tweenGroup);
                        } else {
                            fxEnableRight.setActive(false);
                            animateFaderTo(fxEnableRight, false);
                            busyB = false;
                            tweenGroup.add(buttonH);
                            Tween.create(buttonH, 5, 0.5f).to(0).addToTimeline(tweenGroup);
                        }
                        backdropRight.setText((String) a[1]);
                        int row = (int) (((Double) a[2]) * (gridSize + 1));
                        int col = (int) (((Double) a[3]) * (gridSize + 1));
                        if (col > gridSize) col = gridSize;
                        if (row > gridSize) row = gridSize;
                        sampleCountsB[0] = col;
                        sampleCountsB[1] = row;
                        cellPosB.setPosition(fxGraphRight.getX() + col * cellSize + cellSize/2, fxGraphRight.getY() + row * cellSize + cellSize/2);
                        buttonD.setY(cellPosB.getY());
                        buttonF.setX(cellPosB.getX());
                        buttonH.setPosition(cellPosB.getX(), cellPosB.getY());
                    }
                }.create(msg));
                return true;
            }
            case 88: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        if (f[0] != 0 || f[1] != 0) {
                            leftBottomShownPos.x = f[0];
                            leftBottomShownPos.y = f[1];
                            if (dragZActive) faderD.setPosition(leftBottomShownPos.x, leftBottomShownPos.y);
                        }
                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 89: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        if (f[0] != 0 || f[1] != 0) {
                            positionH.x = f[0];
                            positionH.y = f[1];
                            if (dragZoomActive) rightBottomPanel.setPosition(positionH.x, positionH.y);
                        }
                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 92: {
                ledG.setVisible((Boolean) msg);
                // The color follows the visibility just set, so a hidden LED also carries colorB.
                if(ledG.isVisible()){
                    ledG.setColor(palette.orange);
                } else{
                    ledG.setColor(colorB);
                }
                return true;
            }
            case 93: {
                keyLockButton.setVisible((Boolean) msg);
                // The same rule as code 92 applies: orange when shown, colorB when hidden.
                if(keyLockButton.isVisible()){
                    keyLockButton.setColor(palette.orange);
                } else{
                    keyLockButton.setColor(colorB);
                }
                return true;
            }
            default:
                return false;
        }
    }

    public static class Palette {
        /**
         * Field initializers run in order, so orange must stay above darkOrange, which reads it.
         */
        Color orange = Color.valueOf("FF5500");
        /**
         * Each channel of orange is lowered by 0.5. The libGDX Color constructor clamps to 0..1,
         * so a channel that would go negative ends at 0.
         */
        Color darkOrange = new Color(orange.r - 0.5f, orange.g - 0.5f, orange.b - 0.5f, 1);
        Color darkTeal = Color.valueOf("002222");
        Color red = Color.valueOf("FF0000");
        Color yellow = Color.valueOf("FFFF00");
        Color green = Color.valueOf("00FF00");
        Color darkGreen = Color.valueOf("006600");
        Color white = Color.valueOf("FFFFFF");
        Color translucentWhite = Color.valueOf("FFFFFF88");
        Color highlight = Color.valueOf("FF5500");
        Color onGreen = Color.valueOf("00FF00");
        Color offGreen = Color.valueOf("004400");
        Color onOrange = Color.valueOf("FF5500");
        Color offRed = Color.valueOf("440000");
        Color brightGreen = Color.GREEN;
        Color brightYellow = Color.YELLOW;
        Color cyan = ScreenColors.rgb(0, 204, 255);
        Color accentOrange = ScreenColors.rgb(255, 85, 0);
    }

}
