package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.lannedor.scene.PadGroup;

/**
 * A slider knob: a box of size.x x size.y x size.z whose sides are shaded darker by shade. Given a
 * target on its track (x), it eases there by ease of the distance left at each update.
 */
public class Slider extends PadGroup {
    private final float ease;
    private float target = Float.NaN;

    public Slider(float ease, float shade, Vector3 size, TextureRegion front, TextureRegion bottom,
            TextureRegion side, TextureRegion top) {
        super(front, bottom, side, top, size.x, size.y, size.z);
        this.ease = ease;
        Color sides = new Color(1 - shade, 1 - shade, 1 - shade, 1);
        for (int i = 0; i < 4; i++) getPad(i).setColor(sides);
    }

    public void setTarget(float target) {
        this.target = target;
    }

    /** Where the knob is now on its track. */
    public float getValue() {
        return getX();
    }

    /** Where the knob rests: its target, or where it stands when it has none. */
    public float getPosition() {
        return Float.isNaN(this.target) ? getX() : this.target;
    }

    @Override
    public void update(float delta) {
        if (!Float.isNaN(this.target)) setX(getX() + (this.target - getX()) * this.ease);
        super.update(delta);
    }
}
