/*
 * A Sprite whose origin is its centre, so setAngle turns it in place.
 */
package com.lannedor.controls;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.lannedor.scene.Sprite;

/** A deck's reel: a disc spun about its centre (its angle) as the track plays. */
public class Reel extends Sprite {
    public Reel(TextureRegion region) {
        super(region);
        setOrigin(getWidth() / 2, getHeight() / 2);
    }
}
