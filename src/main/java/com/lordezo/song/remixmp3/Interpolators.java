/*
 * Gives this package its own names for the platform accelerate and decelerate interpolators; the
 * empty subclasses behave exactly as their parents built with no arguments.
 */
package com.lordezo.song.remixmp3;

/** The interpolators the guide's moves use: t*t and 1-(1-t)*(1-t). */
public class Interpolators {

    public static class AccelerateInterpolator extends android.view.animation.AccelerateInterpolator {
    }

    public static class DecelerateInterpolator extends android.view.animation.DecelerateInterpolator {
    }
}
