/*
 * Handles libGDX touch callbacks. touchDown casts a camera ray into each registered node's plane,
 * keeps the nearest node whose box holds the hit, and remembers that node per pointer in held.
 * Drags and the up for that pointer go to the remembered node whatever lies under the finger.
 * update, run each frame, cancels holds on nodes that became hidden or disabled. Event types are 1
 * down, 2 drag, 3 up and 4 cancel. The point vector is shared across events, so a listener must
 * copy it to keep it.
 */
package com.lannedor.scene;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import java.util.ArrayList;

/**
 * Takes screen touches and hands them to the registered nodes: a touch down goes to the nearest
 * node under the finger (its box in its plane, seen through the camera), and the drags and the up
 * of that finger follow it. A node that is hidden or disabled while held gets a cancel (type 4).
 */
public class InputStage extends InputAdapter {
    private final Camera camera;
    private final ArrayList<Node> nodes = new ArrayList<Node>();
    /**
     * One slot per pointer. Pointers 20 and above are ignored.
     */
    private final Node[] held = new Node[20];
    private final Vector3 point = new Vector3();

    public InputStage(Camera camera) {
        this.camera = camera;
    }

    public void register(Node node) {
        this.nodes.add(node);
        node.stage = this;
    }

    /**
     * A node without a listener consumes nothing. Otherwise the result is the listener's answer.
     */
    public boolean dispatch(Node node, Vector3 point, TouchEvent event) {
        return node.touchListener != null && node.touchListener.onTouch(node, point, event);
    }

    /** Where the screen point meets the node's plane, in the node's parent space; false if nowhere. */
    boolean locate(Node node, int screenX, int screenY, Vector3 out) {
        // Copied because the camera hands back one reused ray, which mul would change.
        Ray ray = this.camera.getPickRay(screenX, screenY).cpy();
        // The inverse of the parent's world transform brings the ray into parent space, where the
        // node's plane is simply z = node.z.
        if (node.parent != null) ray.mul(new Matrix4(node.parent.computeTransform()).inv());
        // A ray parallel to the plane never meets it.
        if (ray.direction.z == 0) return false;
        float t = (node.z - ray.origin.z) / ray.direction.z;
        // A negative t means the plane lies behind the ray's origin.
        if (t < 0) return false;
        ray.getEndPoint(out, t);
        return true;
    }

    private boolean inside(Node node, Vector3 p) {
        // The box starts at the position minus the scaled origin. For example, x 100, originX 50,
        // scaleX 2 and width 100 span 0 to 200. Rotation and angle are not applied.
        float left = node.x - node.originX * node.scaleX, bottom = node.y - node.originY * node.scaleY;
        return p.x >= left && p.x <= left + node.width * node.scaleX && p.y >= bottom && p.y <= bottom + node.height * node.scaleY;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (pointer >= this.held.length) return false;
        Node hit = null;
        float nearest = Float.MAX_VALUE;
        Vector3 p = new Vector3();
        for (Node node : this.nodes) {
            if (node.isTouchable() && locate(node, screenX, screenY, p) && inside(node, p)) {
                // Nearness is measured in world space by taking the hit back through the parent's
                // transform, which locate just refreshed through computeTransform. A root node
                // uses identity.
                float distance = this.camera.position.dst(new Vector3(p).mul(node.parent != null ? node.parent.transform : new Matrix4()));
                if (distance < nearest) {
                    nearest = distance;
                    hit = node;
                    // p is reused for the next node, so the winning point is copied out.
                    this.point.set(p);
                }
            }
        }
        if (hit == null) return false;
        this.held[pointer] = hit;
        // The listener's answer is ignored: a hit always counts as handled.
        dispatch(hit, this.point, new TouchEvent(1, screenX, screenY));
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        Node node = pointer < this.held.length ? this.held[pointer] : null;
        // A drag whose ray misses the plane still counts as handled, but nothing is sent.
        if (node == null || !locate(node, screenX, screenY, this.point)) return node != null;
        dispatch(node, this.point, new TouchEvent(2, screenX, screenY));
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        Node node = pointer < this.held.length ? this.held[pointer] : null;
        if (node == null) return false;
        this.held[pointer] = null;
        // When the up ray misses the plane, the node's own position is sent as the point.
        if (!locate(node, screenX, screenY, this.point)) this.point.set(node.x, node.y, node.z);
        dispatch(node, this.point, new TouchEvent(3, screenX, screenY));
        return true;
    }

    /** Cancels the touches on nodes that stopped taking touches since they were pressed. */
    public void update(float delta) {
        for (int i = 0; i < this.held.length; i++) {
            Node node = this.held[i];
            if (node != null && !node.isTouchable()) {
                // The slot is cleared before the cancel, so the later touchUp for that pointer
                // finds nothing and returns false.
                this.held[i] = null;
                dispatch(node, this.point.set(node.x, node.y, node.z), new TouchEvent(4, 0, 0));
            }
        }
    }
}
