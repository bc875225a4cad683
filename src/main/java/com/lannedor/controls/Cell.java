/*
 * A PadGroup used as one grid cell. setFrameColor sets the colour of pads 0 to 3 (top, right,
 * bottom, left) and leaves the front pad 4 its own colour.
 */
package com.lannedor.controls;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.lannedor.scene.PadGroup;

/** A pad cell: a box whose frame is its four side pads. */
public class Cell extends PadGroup {
    public Cell(TextureRegion front, TextureRegion bottom, TextureRegion side, TextureRegion top,
            float width, float height, float depth) {
        super(front, bottom, side, top, width, height, depth);
    }

    public void setFrameColor(Color color) {
        for (int i = 0; i < 4; i++) getPad(i).setColor(color);
    }
}
