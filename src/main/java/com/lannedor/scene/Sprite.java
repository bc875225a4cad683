/*
 * Draws a textured quad by pointing an instance of one shared unit quad at the sprite's texture
 * window and drawColor, scaled to its width and height. The constructor takes the region's
 * texture, UV bounds and pixel size, so later changes to U, U2, V and V2 move the shown window
 * without resizing the node. paint is shared with PadGroup. frame is stored but not read in draw.
 */
package com.lannedor.scene;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * A flat textured quad the size of its region, drawn through the model batch. The window U..U2,
 * V..V2 of the texture it shows can be moved, and frame is the index of the part shown.
 */
public class Sprite extends Node {
    /**
     * Position, normal and UV per vertex. PadGroup builds its faces with the same layout.
     */
    static final long ATTRIBUTES = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal
            | VertexAttributes.Usage.TextureCoordinates;
    private static Model quad;

    protected final Texture texture;
    protected float u, u2, v, v2;
    protected int frame;
    private ModelInstance instance;
    private final Vector3 position = new Vector3();

    public Sprite(TextureRegion region) {
        this.texture = region.getTexture();
        this.u = region.getU();
        this.u2 = region.getU2();
        this.v = region.getV();
        this.v2 = region.getV2();
        setSize(region.getRegionWidth(), region.getRegionHeight());
    }

    public Sprite(Texture texture) {
        this(new TextureRegion(texture));
    }

    /** A unit quad in the xy plane facing +z, built once on the GL thread. */
    static Model quad() {
        if (quad == null) {
            // Corners 00, 10, 11 and 01 of the unit square, with normal +z.
            quad = new ModelBuilder().createRect(0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1,
                    new Material(), ATTRIBUTES);
        }
        return quad;
    }

    /** Fills a material with a texture window, a colour and its alpha. */
    static void paint(Material material, Texture texture, float u, float v, float u2, float v2, Color color) {
        TextureAttribute t = (TextureAttribute) material.get(TextureAttribute.Diffuse);
        // The texture attribute is replaced only when the texture changes, and is otherwise
        // updated in place.
        if (t == null || t.textureDescription.texture != texture) {
            material.set(t = TextureAttribute.createDiffuse(texture));
        }
        t.offsetU = u;
        t.offsetV = v;
        // The window is an offset plus a scale over the quad's 0..1 UVs. For example, U 0.25 and
        // U2 0.5 give offset 0.25 and scale 0.25.
        t.scaleU = u2 - u;
        t.scaleV = v2 - v;
        ColorAttribute c = (ColorAttribute) material.get(ColorAttribute.Diffuse);
        if (c == null) material.set(c = ColorAttribute.createDiffuse(color));
        c.color.set(color);
        BlendingAttribute b = (BlendingAttribute) material.get(BlendingAttribute.Type);
        // Standard alpha blending, created once per material.
        if (b == null) material.set(b = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
        // Opacity follows the colour's alpha.
        b.opacity = color.a;
    }

    public float getU() { return this.u; }
    public float getU2() { return this.u2; }
    public float getV() { return this.v; }
    public float getV2() { return this.v2; }
    public void setU(float u) { this.u = u; }
    public void setU2(float u2) { this.u2 = u2; }
    public void setV(float v) { this.v = v; }
    public void setV2(float v2) { this.v2 = v2; }
    public int getFrame() { return this.frame; }
    public void setFrame(int frame) { this.frame = frame; }

    public Vector3 getPosition() {
        // Returns one reused vector, overwritten on every call.
        return this.position.set(this.x, this.y, this.z);
    }

    @Override
    protected void draw(SceneBatch batch, Environment environment, Matrix4 world) {
        if (this.instance == null) this.instance = new ModelInstance(quad());
        // The quad spans 0..1 on both axes, so the world transform is scaled to the sprite's size.
        this.instance.transform.set(world).scale(this.width, this.height, 1);
        // The quad's bottom edge has texture v 1, so the window runs V2 at the bottom to V at the top.
        paint(this.instance.materials.get(0), this.texture, this.u, this.v, this.u2, this.v2, this.drawColor);
        batch.render(this.instance, environment);
    }
}
