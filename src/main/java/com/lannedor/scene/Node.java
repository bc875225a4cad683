/*
 * Holds a scene node's placement, size, colour, flags and links, and builds its world matrix on
 * demand. computeTransform walks up the parent chain on every call, recomputing each ancestor's
 * transform and drawColor, so render always uses current values. The tween engine reads and writes
 * nodes through ACCESSOR by type number, and every constructor registers that accessor for its
 * concrete class. Subclasses draw by overriding draw, which render calls only while the node is
 * visible.
 */
package com.lannedor.scene;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.lannedor.tween.Tween;
import com.lannedor.tween.TweenAccessor;

/**
 * A node of a screen's scene: a box placed at (x, y, z) about its origin, tilted by rotation
 * degrees about the x axis (a hinge) and spun by angle + offset degrees about the z axis. Its drawn
 * colour is its own colour times its parent's. Touches reach it through the InputStage it is
 * registered with. Every node class is a tween target (see {@link #ACCESSOR} for the types).
 */
public class Node {
    /** Told of the touches on a node; point is in the node's parent space. */
    public interface TouchListener {
        boolean onTouch(Node node, Vector3 point, TouchEvent event);
    }

    /**
     * Tween types: -1 a free slot, 0 x, 1 y, 2 z, 3 xy, 4 xyz, 5 alpha, 7 height, 14 scale x and y,
     * 19 rotation.
     */
    public static final TweenAccessor<Node> ACCESSOR = new TweenAccessor<Node>() {
        @Override
        public int getValues(Node n, int type, float[] v) {
            switch (type) {
                // slot affects nothing else on the node, so a tween on it serves only as a running
                // value.
                case -1: v[0] = n.slot; return 1;
                case 0: v[0] = n.x; return 1;
                case 1: v[0] = n.y; return 1;
                case 2: v[0] = n.z; return 1;
                case 3: v[0] = n.x; v[1] = n.y; return 2;
                case 4: v[0] = n.x; v[1] = n.y; v[2] = n.z; return 3;
                case 5: v[0] = n.color.a; return 1;
                case 7: v[0] = n.height; return 1;
                case 14: v[0] = n.scaleX; v[1] = n.scaleY; return 2;
                case 19: v[0] = n.rotation; return 1;
                // An unknown type reads no values.
                default: return 0;
            }
        }

        @Override
        public void setValues(Node n, int type, float[] v) {
            switch (type) {
                case -1: n.slot = v[0]; break;
                // x and y go through the setters, so subclass overrides see tweened changes. z has
                // no setter and is written directly.
                case 0: n.setX(v[0]); break;
                case 1: n.setY(v[0]); break;
                case 2: n.z = v[0]; break;
                case 3: n.setPosition(v[0], v[1]); break;
                case 4: n.setPosition(v[0], v[1], v[2]); break;
                // Only the node's own alpha changes, but children fade with it because drawColor
                // multiplies down the chain.
                case 5: n.setAlpha(v[0]); break;
                case 7: n.setHeight(v[0]); break;
                // scaleZ is left unchanged.
                case 14: n.scaleX = v[0]; n.scaleY = v[1]; break;
                case 19: n.rotation = v[0]; break;
            }
        }
    };

    /**
     * The origin is an unscaled offset inside the box. The transform subtracts it last, so the
     * node scales and turns about that point.
     */
    protected float x, y, z, width, height, depth, originX, originY;
    /**
     * rotation, angle and offset are in degrees.
     */
    protected float scaleX = 1, scaleY = 1, scaleZ = 1, rotation, angle, offset, slot;
    protected final Color color = new Color(Color.WHITE);
    /**
     * active is stored for callers and is never read by the node itself.
     */
    protected boolean visible = true, enabled = true, active;
    protected int id;
    protected Object tag;
    protected Node parent;
    protected InputStage stage;
    protected TouchListener touchListener;
    /**
     * Overwritten on every computeTransform. InputStage reads a parent's copy right after locate
     * refreshes it.
     */
    protected final Matrix4 transform = new Matrix4();
    /**
     * Refreshed in computeTransform as the node's colour times the parent's drawColor.
     */
    protected final Color drawColor = new Color();

    public Node() {
        // The tween engine looks accessors up by exact class, so each node class registers itself.
        Tween.registerAccessor(getClass(), ACCESSOR);
    }

    public float getX() { return this.x; }
    public float getY() { return this.y; }
    public float getZ() { return this.z; }
    public void setX(float x) { this.x = x; }
    public void setY(float y) { this.y = y; }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public void setPosition(float x, float y, float z) {
        setPosition(x, y);
        this.z = z;
    }

    public void setPosition(Vector3 position) {
        setPosition(position.x, position.y, position.z);
    }

    public float getWidth() { return this.width; }
    public float getHeight() { return this.height; }
    public float getDepth() { return this.depth; }
    public void setWidth(float width) { this.width = width; }
    public void setHeight(float height) { this.height = height; }
    public void setDepth(float depth) { this.depth = depth; }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public float getOriginX() { return this.originX; }
    public float getOriginY() { return this.originY; }
    public void setOriginX(float originX) { this.originX = originX; }
    public void setOriginY(float originY) { this.originY = originY; }

    public void setOrigin(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
    }

    /** Places the origin by libGDX Align bits: top hangs the node from y, left starts it at x. */
    public void setAlignment(int align) {
        // For example, width 80 with Align.right gives originX 80, so x marks the right edge. With
        // neither left nor right set, originX is 40.
        this.originX = Align.isLeft(align) ? 0 : Align.isRight(align) ? this.width : this.width / 2;
        this.originY = Align.isBottom(align) ? 0 : Align.isTop(align) ? this.height : this.height / 2;
    }

    public void setScale(float scale) {
        // A uniform scale sets z as well.
        setScale(scale, scale, scale);
    }

    public void setScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public float getRotation() { return this.rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getAngle() { return this.angle; }
    public void setAngle(float angle) { this.angle = angle; }
    /** A spin added to the angle, for a node that starts turned. */
    public void setOffset(float offset) { this.offset = offset; }

    public Color getColor() { return this.color; }
    public void setColor(Color color) { this.color.set(color); }
    public void setAlpha(float alpha) { this.color.a = alpha; }

    public boolean isVisible() { return this.visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isEnabled() { return this.enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isActive() { return this.active; }
    public void setActive(boolean active) { this.active = active; }
    public int getId() { return this.id; }
    public void setId(int id) { this.id = id; }
    public Object getTag() { return this.tag; }
    public void setTag(Object tag) { this.tag = tag; }

    /** Edges and halves of the node's box in its parent space. */
    public float getTop() { return this.y - this.originY + this.height; }
    /**
     * getTop and centerY use the unscaled height: y 100, originY 20 and height 50 give top 130 and
     * centre 105. getInset is the origin's x offset.
     */
    public float getInset() { return this.originX; }
    public float centerY() { return this.y - this.originY + this.height / 2; }
    public float halfWidth() { return this.width / 2; }
    public float halfHeight() { return this.height / 2; }

    public void setTouchListener(TouchListener listener) { this.touchListener = listener; }
    public InputStage getStage() { return this.stage; }

    /** Whether the node and all its parents are shown and take touches. */
    boolean isTouchable() {
        // The whole parent chain is walked, so hiding or disabling a group stops touches on all of
        // its descendants.
        for (Node n = this; n != null; n = n.parent) if (!n.visible || !n.enabled) return false;
        return true;
    }

    /** The parent's world transform times this node's placement; also refreshes drawColor. */
    public Matrix4 computeTransform() {
        if (this.parent != null) {
            // Every ancestor is recomputed on each call, so the cost grows with depth.
            this.transform.set(this.parent.computeTransform());
            this.drawColor.set(this.parent.drawColor).mul(this.color);
        } else {
            this.transform.idt();
            this.drawColor.set(this.color);
        }
        // The steps move to the position, hinge about x, spin about z, scale, then shift by minus
        // the origin, so the origin lands at (x, y, z). For example, originX 10, scaleX 2 and x 50
        // put local x 10 at 50 and local x 0 at 30.
        return this.transform.translate(this.x, this.y, this.z).rotate(Vector3.X, this.rotation)
                .rotate(Vector3.Z, this.angle + this.offset).scale(this.scaleX, this.scaleY, this.scaleZ)
                .translate(-this.originX, -this.originY, 0);
    }

    public void update(float delta) {
    }

    public void render(SceneBatch batch, Environment environment) {
        // A hidden node skips computeTransform, so its transform and drawColor keep their last
        // values.
        if (this.visible) draw(batch, environment, computeTransform());
    }

    /** Draws the node with its world transform; a plain node draws nothing. */
    protected void draw(SceneBatch batch, Environment environment, Matrix4 world) {
    }
}
