/*
 * Keeps an ordered list of tweens, advances them together and removes each one whose update
 * reports that it is done. Tweens call the on methods to report what happens to them; each funnels
 * into onEvent with one of the constants below. A finish additionally reaches onComplete, so
 * subclasses that only care about completion override that alone.
 */
package com.lannedor.tween;

import java.util.ArrayList;

/**
 * Advances the tweens added to it at each update and drops those that have ended. The tweens report
 * their lifecycle here: every event reaches onEvent with its type, and a natural finish also reaches
 * onComplete. Subclasses override those two.
 */
public class TweenManager {
    /**
     * Event codes handed to onEvent; FINISH is the only one that is followed by onComplete.
     */
    public static final int START = 1, RESET = 2, KILL = 3, CYCLE_END = 4, REPEAT = 5, REPEAT_END = 6, FINISH = 7;

    private final ArrayList<Tween> tweens = new ArrayList<Tween>();

    public void add(Tween tween) {
        // A tween already in the list is not added again, so it is never advanced twice in one
        // update.
        if (!this.tweens.contains(tween)) this.tweens.add(tween);
    }

    /** Advances each tween; tweens added or killed by a callback take effect from the next update. */
    public void update(float delta) {
        // The loop walks a copy of the list, so callbacks that add or remove tweens do not disturb
        // it; a tween added during this update is first advanced on the next one.
        for (Tween tween : this.tweens.toArray(new Tween[0])) {
            // A tween whose update returns false is dropped and is not advanced again.
            if (!tween.update(delta)) this.tweens.remove(tween);
        }
    }

    /** Kills and drops every tween of the target (null matches none). */
    public void killTarget(Object target) {
        for (Tween tween : this.tweens.toArray(new Tween[0])) {
            // Targets are compared by identity, so an equal but distinct object does not match.
            if (tween.getTarget() == target) {
                // The tween is removed before it is killed, so the kill event it reports finds it
                // already gone from the list.
                this.tweens.remove(tween);
                tween.kill();
            }
        }
    }

    public void onStart(Tween tween) {
        onEvent(tween, START);
    }

    public void onReset(Tween tween) {
        onEvent(tween, RESET);
    }

    public void onKill(Tween tween) {
        onEvent(tween, KILL);
    }

    public void onCycleEnd(Tween tween) {
        onEvent(tween, CYCLE_END);
    }

    public void onRepeat(Tween tween, int count) {
        // The repeat count is not passed on; onEvent receives only the type.
        onEvent(tween, REPEAT);
    }

    public void onRepeatEnd(Tween tween, int count) {
        onEvent(tween, REPEAT_END);
    }

    public void onFinish(Tween tween) {
        onEvent(tween, FINISH);
        // onComplete follows the FINISH event, so both hooks see a natural finish in that order.
        onComplete(tween);
    }

    public void onEvent(Tween tween, int type) {
    }

    public void onComplete(Tween tween) {
    }
}
