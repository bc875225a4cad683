/*
 * A box built by PadGroup with pads 0 to 3 tinted darker, carrying a value that update eases
 * toward the target set by setTarget. NaN marks the value and the target as not yet set, so until
 * setTarget is called, getValue follows the slider's own centre.
 */
package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.lannedor.scene.PadGroup;

/**
 * A slider: a box of size.x x size.y x size.z (sides shaded darker by shade) along which a value
 * runs in x. Given a target, the value eases there by ease of the distance left at each update.
 */
public class Slider extends PadGroup {
    private final float ease;
    private float value = Float.NaN, target = Float.NaN;

    public Slider(float ease, float shade, Vector3 size, TextureRegion front, TextureRegion bottom,
            TextureRegion side, TextureRegion top) {
        super(front, bottom, side, top, size.x, size.y, size.z);
        this.ease = ease;
        // Shade 0.25 sets pads 0 to 3 to an opaque grey of 0.75.
        Color sides = new Color(1 - shade, 1 - shade, 1 - shade, 1);
        for (int i = 0; i < 4; i++) getPad(i).setColor(sides);
    }

    public void setTarget(float target) {
        this.target = target;
    }

    /** The centre of the slider along x. */
    public float getPosition() {
        // Example: x 100, origin 20 and width 40 give 100 - 20 + 40 / 2 = 100.
        return getX() - getOriginX() + getWidth() / 2;
    }

    /** Where the value is now along x; the centre until a target is given. */
    public float getValue() {
        return Float.isNaN(this.value) ? getPosition() : this.value;
    }

    @Override
    public void update(float delta) {
        // Each update closes ease of the gap: going from 0 toward 100 with ease 0.2, the value
        // reads 20, then 36, then 48.8, and it nears the target without reaching it unless ease is
        // 1. The step counts calls, not time, so delta does not change the speed.
        if (!Float.isNaN(this.target)) this.value = getValue() + (this.target - getValue()) * this.ease;
        super.update(delta);
    }
}
