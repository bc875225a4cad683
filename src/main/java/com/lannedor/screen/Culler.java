/*
 * Tests a node for visibility by carrying its local box, from the origin to its width, height and
 * depth, into world space and checking it against the camera's frustum.
 */
package com.lannedor.screen;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.lannedor.scene.Node;

/** Tells whether a node's box can be seen by a camera. */
public class Culler {
    private final BoundingBox box = new BoundingBox();

    public boolean isInView(Camera camera, Node node) {
        Matrix4 world = node.computeTransform();
        this.box.set(new Vector3(0, 0, 0),
                new Vector3(node.getWidth(), node.getHeight(), node.getDepth()));
        // BoundingBox.mul transforms the corners and rebuilds an axis-aligned box around them, so
        // a rotated node is tested by the box that encloses it.
        this.box.mul(world);
        return camera.frustum.boundsInFrustum(this.box);
    }
}
