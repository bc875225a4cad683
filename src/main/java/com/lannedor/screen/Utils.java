/*
 * Stateless static helpers that the deck screen's building code calls on its nodes, vectors and
 * texture regions. None of them keeps state between calls.
 */
package com.lannedor.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.lannedor.scene.Node;
import com.lannedor.scene.TextLabel;

import java.util.Locale;

/** Helpers of the deck screen: colours, rotations, alignment, label fitting, number text, regions. */
public class Utils {
    public static Color rgb(int r, int g, int b) {
        // Each channel is divided by 255, so rgb(255, 128, 0) gives red 1, green about 0.502, blue
        // 0 and alpha 1.
        return new Color(r / 255f, g / 255f, b / 255f, 1f);
    }

    /**
     * Turns point about centre (the origin when null) by degrees.x about the x axis, then
     * degrees.y about y, then degrees.z about z. The point is changed and returned.
     */
    public static Vector3 orbit(Vector3 point, Vector3 centre, Vector3 degrees) {
        // Moving the centre to the origin first makes the rotations turn about centre; adding it
        // back afterwards returns the point to its place.
        if (centre != null) point.sub(centre);
        // The order matters: turning 90 degrees about x and then about y does not give the same
        // point as the reverse order.
        point.rotate(Vector3.X, degrees.x).rotate(Vector3.Y, degrees.y).rotate(Vector3.Z, degrees.z);
        if (centre != null) point.add(centre);
        return point;
    }

    /** Puts each node's origin at its centre across (centreX) and/or up (centreY). */
    public static void alignNodes(boolean centreX, boolean centreY, Node[] nodes) {
        for (Node node : nodes) {
            // Only the origin moves, not the node, so later rotation and scaling happen about the
            // new origin.
            if (centreX) node.setOriginX(node.getWidth() / 2);
            if (centreY) node.setOriginY(node.getHeight() / 2);
        }
    }

    /** Scales a label down so it is at most maxWidth wide. */
    public static void fitLabel(TextLabel label, float maxWidth) {
        // getWidth is the label's unscaled width from setText: a width of 200 with maxWidth 150
        // gives a scale of 0.75, while a narrower label is set back to scale 1.
        float scale = label.getWidth() > maxWidth ? maxWidth / label.getWidth() : 1f;
        label.setScale(scale, scale, 1f);
    }

    public static String format(double value, int decimals) {
        // Locale.US always gives a point as the decimal mark, so format(3.14159, 2) is "3.14"
        // whatever the device language.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** The region less the given pixels on each side. */
    public static TextureRegion insetRegion(TextureRegion region, int left, int top, int right, int bottom) {
        // The new region is relative to the given one: a 64 by 64 region inset by 4 on each side
        // becomes 56 by 56, starting 4 pixels in.
        return new TextureRegion(region, left, top, region.getRegionWidth() - left - right,
                region.getRegionHeight() - top - bottom);
    }

    public static TextureRegion shrinkRegion(TextureRegion region, int pixels) {
        return insetRegion(region, pixels, pixels, pixels, pixels);
    }
}
