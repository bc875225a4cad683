/*
 * Draws full-screen frames stored in textures, tinting each with an alpha and stretching it to the
 * current window size. render and renderOverlay each open and close the batch themselves, so they
 * must not be called while that batch is already drawing.
 */
package com.lannedor.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * A cross-fade over a fixed duration between frames drawn into textures: render blends the
 * outgoing and the incoming screen, renderOverlay lays one frame over the screen.
 */
public class ScreenTransition {
    private final float duration;

    public ScreenTransition(float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return this.duration;
    }

    /** Draws from, then to over it at alpha (0 shows only from, 1 only to). */
    public void render(Batch batch, Texture from, Texture to, float alpha) {
        batch.begin();
        // The outgoing frame is always opaque, so at alpha 0.25 the result is three quarters
        // outgoing and one quarter incoming.
        draw(batch, from, 1f);
        draw(batch, to, alpha);
        batch.end();
    }

    public void renderOverlay(Batch batch, Texture texture, float alpha) {
        batch.begin();
        draw(batch, texture, alpha);
        batch.end();
    }

    private void draw(Batch batch, Texture texture, float alpha) {
        batch.setColor(1f, 1f, 1f, alpha);
        // Frame buffer textures hold their rows bottom up, so they are drawn flipped.
        batch.draw(texture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0, 0,
                texture.getWidth(), texture.getHeight(), false, true);
        // The tint goes back to opaque white so later draws with the same batch are not faded.
        batch.setColor(1f, 1f, 1f, 1f);
    }
}
