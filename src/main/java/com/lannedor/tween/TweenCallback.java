/*
 * One-method listener that receives the finished tween, so a single callback can serve several
 * tweens.
 */
package com.lannedor.tween;

/** Told when a tween finishes by itself (see {@link Tween#setCallback}). */
public interface TweenCallback {
    void onComplete(Tween tween);
}
