/*
 * Lays the text out once to give the label its size, then lays it out again at every draw to apply
 * the node's colour, its width and the chosen alignment. setText turns font pixels into world
 * units with textScale, and drawText undoes that by scaling the transform, so the font always
 * draws in its own pixels.
 */
package com.lannedor.scene;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Align;

/**
 * A line (or lines) of text in a bitmap font, textScale world units per font pixel. Its size is the
 * laid-out text's; the text is aligned within that width (libGDX Align bits).
 */
public class TextLabel extends Node {
    final BitmapFont font;
    final float textScale;
    /**
     * One layout object is reused by both setText and drawText, so the values read after setText
     * hold only until the next draw lays the text out again.
     */
    final GlyphLayout layout = new GlyphLayout();
    String text = "";
    int textAlignment = Align.left;

    public TextLabel(BitmapFont font, float textScale) {
        this.font = font;
        this.textScale = textScale;
    }

    public void setText(String text) {
        this.text = text;
        this.layout.setText(this.font, text);
        // The size is the natural layout times textScale: text 120 by 20 font pixels at textScale
        // 0.01 gives a node 1.2 by 0.2 world units.
        setSize(this.layout.width * this.textScale, this.layout.height * this.textScale);
    }

    public String getText() {
        return this.text;
    }

    public void setTextAlignment(int align) {
        // Only drawText reads the alignment, so the node's size stays as setText left it.
        this.textAlignment = align;
    }

    @Override
    protected void draw(SceneBatch batch, Environment environment, Matrix4 world) {
        batch.drawText(this, world);
    }

    /** Draws the text with the batch's sprite batch; world places the label's lower-left corner. */
    void drawText(SpriteBatch spriteBatch, Matrix4 world) {
        // Matrix4.scale changes world itself and returns it, so the sprite batch gets the node's
        // world matrix with one font pixel mapped to textScale units.
        spriteBatch.setTransformMatrix(world.scale(this.textScale, this.textScale, 1));
        // Only the horizontal part of the alignment is used; a value with neither the left nor the
        // right bit, such as top alone, centres the text.
        int halign = Align.isLeft(this.textAlignment) ? Align.left : Align.isRight(this.textAlignment) ? Align.right : Align.center;
        // The target width goes back into font pixels: a width of 1.2 at textScale 0.01 aligns the
        // text within 120 pixels, with wrapping off.
        this.layout.setText(this.font, this.text, this.drawColor, this.width / this.textScale, halign, false);
        // BitmapFont takes y as the top of the text, so the height in font pixels puts the first
        // line at the node's top edge.
        this.font.draw(spriteBatch, this.layout, 0, this.height / this.textScale);
    }
}
