/*
 * Draws a box as one instance of a shared five-face unit model, stretched to width x height x
 * depth by the world transform. Each face shows its own region, in a colour that is the group's
 * drawColor times the matching pad node's colour. The pad nodes are never drawn and only hold
 * colours. Both side faces share the side region, and children draw after the box.
 */
package com.lannedor.scene;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;

/**
 * A box of width x height x depth seen from the front: five pads, each with its own colour: 0 top,
 * 1 right, 2 bottom, 3 left, 4 front. Children sit in the box's space.
 */
public class PadGroup extends Group {
    private static Model box;

    private final Node[] pads = new Node[5];
    private final TextureRegion[] faces;
    private ModelInstance instance;
    private final Color tint = new Color();

    public PadGroup(TextureRegion front, TextureRegion bottom, TextureRegion side, TextureRegion top,
            float width, float height, float depth) {
        // The order matches the model's part and material indices: top, right, bottom, left,
        // front.
        this.faces = new TextureRegion[] {top, side, bottom, side, front};
        for (int i = 0; i < this.pads.length; i++) this.pads[i] = new Node();
        setSize(width, height);
        setDepth(depth);
    }

    /** A unit box of five faces (no back), one part and material per face, built once. */
    private static Model box() {
        // Built on first draw and shared by every PadGroup. Each ModelInstance gets its own copies
        // of the materials, so painting one box leaves the others as they are.
        if (box == null) {
            ModelBuilder builder = new ModelBuilder();
            builder.begin();
            // Each row holds the four corners (00, 10, 11, 01) of a face of the 0..1 cube,
            // followed by its normal. Row i becomes part and material i.
            float[][] faces = {
                    {0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 0},
                    {1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0},
                    {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0},
                    {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0},
                    {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1}};
            for (int i = 0; i < faces.length; i++) {
                float[] f = faces[i];
                MeshPartBuilder part = builder.part("pad" + i, GL20.GL_TRIANGLES, Sprite.ATTRIBUTES, new Material("pad" + i));
                part.rect(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14]);
            }
            box = builder.end();
        }
        return box;
    }

    public Node getPad(int index) {
        return this.pads[index];
    }

    @Override
    protected void draw(SceneBatch batch, Environment environment, Matrix4 world) {
        if (this.instance == null) this.instance = new ModelInstance(box());
        // Scaling stretches the unit box to the node's size, with depth along z.
        this.instance.transform.set(world).scale(this.width, this.height, this.depth);
        for (int i = 0; i < this.pads.length; i++) {
            TextureRegion face = this.faces[i];
            // tint is reused for every face, and paint copies it into each material's colour.
            Sprite.paint(this.instance.materials.get(i), face.getTexture(), face.getU(), face.getV(), face.getU2(), face.getV2(),
                    this.tint.set(this.drawColor).mul(this.pads[i].getColor()));
        }
        batch.render(this.instance, environment);
        // Children are drawn in the box's space after the box.
        super.draw(batch, environment, world);
    }
}
