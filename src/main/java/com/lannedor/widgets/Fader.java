/*
 * An indicator that turns a value into a level against its full height.
 */
package com.lannedor.widgets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.lannedor.ui.Indicator;

/** An effect's fader: a bar whose level shows a value from 0 to maxValue. */
public class Fader extends Indicator {
    private final float maxValue;

    public Fader(TextureRegion region, float maxValue) {
        super(region);
        this.maxValue = maxValue;
    }

    public void setValue(float value) {
        // The value is clamped to the range 0 to maxValue: with maxValue 10, a value of 5 shows
        // half the full height, 15 shows all of it and -2 shows none.
        setLevel(this.fullHeight * Math.max(0, Math.min(value / this.maxValue, 1)));
    }
}
