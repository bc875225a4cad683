/*
 * A static inclusive range check. When min exceeds max, nothing matches.
 */
package com.lannedor.math;

public class MathUtils {
    /** True when min <= value <= max. */
    public static boolean inRange(double value, double min, double max) {
        return value >= min && value <= max;
    }
}
