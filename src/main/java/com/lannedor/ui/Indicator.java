/*
 * A sprite that crops both its size and its texture coordinates to show part of a full bar.
 * setSize records the full size; setLevel and setLength then shrink the height or the width and
 * move one texture edge in proportion, so the visible part is never stretched.
 */
package com.lannedor.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.lannedor.scene.Sprite;

/**
 * A bar or marker of a given full size. Its level is the height shown and its length the width
 * shown, each cropping the texture in proportion (the bar grows from its bottom and from its left).
 */
public class Indicator extends Sprite {
    protected float fullWidth, fullHeight;
    /**
     * These are the texture's top and right coordinates at construction; every crop is measured
     * from them, not from the previous crop.
     */
    private float fullU2, fullV;

    public Indicator(TextureRegion region) {
        super(region);
        this.fullU2 = getU2();
        this.fullV = getV();
    }

    /** Sets the full size, which level and length are shown against. */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        this.fullWidth = width;
        this.fullHeight = height;
    }

    public void setLevel(float level) {
        setHeight(level);
        // v2 stays the bottom edge: a level of half the full height sets v halfway from v2 to the
        // full top. Levels above the full height are capped at the whole texture.
        setV(this.v2 + (this.fullV - this.v2) * Math.min(level / this.fullHeight, 1));
    }

    public void setLength(float length) {
        setWidth(length);
        // u stays the left edge: a length of a quarter of the full width moves u2 a quarter of the
        // way from u to the full right edge.
        setU2(this.u + (this.fullU2 - this.u) * Math.min(length / this.fullWidth, 1));
    }
}
