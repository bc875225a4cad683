/*
 * Timeline is a tween manager that also serves as a tween target. Its static block registers an
 * accessor for the class when the class is first used, and that accessor copies floats between a
 * tween's buffer and the public values array. Whatever uses the animated numbers reads them from
 * values.
 */
package com.lannedor.tween;

/**
 * Tweens advanced together, and a tween target of its own: a fixed number of float slots that a
 * tween of any type reads and writes, so its update callback can carry the values anywhere.
 */
public class Timeline extends TweenManager {
    static {
        Tween.registerAccessor(Timeline.class, new TweenAccessor<Timeline>() {
            @Override
            public int getValues(Timeline target, int tweenType, float[] returnValues) {
                // Only as many slots as both arrays hold are copied, so a short buffer gets the
                // first slots and never overruns.
                System.arraycopy(target.values, 0, returnValues, 0, Math.min(returnValues.length, target.values.length));
                // The count returned is always the full slot count, even when returnValues is
                // shorter.
                return target.values.length;
            }

            @Override
            public void setValues(Timeline target, int tweenType, float[] newValues) {
                // Extra new values beyond the slot count are ignored, and missing ones leave the
                // remaining slots unchanged.
                System.arraycopy(newValues, 0, target.values, 0, Math.min(newValues.length, target.values.length));
            }
        });
    }

    /**
     * The length is fixed at construction and is the number of values every tween on this timeline
     * animates.
     */
    public final float[] values;

    public Timeline(int slots) {
        this.values = new float[slots];
    }
}
