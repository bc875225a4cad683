package com.lannedor.tween;

/**
 * Reads and writes the values a tween animates on one class of target. The tween type picks which
 * values (for example x, y or a rotation).
 */
public interface TweenAccessor<T> {
    /** Puts the target's current values into returnValues and returns how many there are. */
    int getValues(T target, int tweenType, float[] returnValues);

    /** Writes newValues to the target. */
    void setValues(T target, int tweenType, float[] newValues);
}
