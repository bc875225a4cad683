/*
 * A static rectangle hit test on raw coordinates. A zero width or height still matches points on
 * that edge line.
 */
package com.lannedor.geometry;

public class Geometry {
    /** True when (px, py) lies in the rectangle at (x, y) of the given size, edges included. */
    public static boolean containsPoint(float x, float y, float width, float height, float px, float py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }
}
