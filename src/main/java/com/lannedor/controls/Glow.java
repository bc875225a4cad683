/*
 * A Sprite whose alpha is its intensity divided by fullIntensity, clamped to 0..1.
 */
package com.lannedor.controls;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.lannedor.scene.Sprite;

/** A glow whose opacity follows an intensity, full at fullIntensity. */
public class Glow extends Sprite {
    private final float fullIntensity;

    public Glow(TextureRegion region, float fullIntensity) {
        super(region);
        this.fullIntensity = fullIntensity;
    }

    public void setIntensity(float intensity) {
        // For example, intensity 3 with fullIntensity 4 gives alpha 0.75, and anything at 4 or
        // above stays at 1.
        setAlpha(Math.max(0, Math.min(intensity / this.fullIntensity, 1)));
    }
}
