/*
 * Sprite whose pivot is its centre and whose angle setter maps a dial reading onto a sprite
 * rotation. Readings are taken clockwise from the 135-degree start.
 */
package com.lannedor.widgets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.lannedor.scene.Sprite;

/** An effect's dial pointer; its angle is measured clockwise from the dial's start at 135 degrees. */
public class Dial extends Sprite {
    public Dial(TextureRegion region) {
        super(region);
        // The origin is the centre so that turns happen in place.
        setOrigin(getWidth() / 2, getHeight() / 2);
    }

    @Override
    public void setAngle(float angle) {
        // A reading of 0 gives a sprite angle of 135, 90 gives 45 and 270 gives -135; a larger
        // reading means a smaller sprite angle.
        super.setAngle(135 - angle);
    }
}
