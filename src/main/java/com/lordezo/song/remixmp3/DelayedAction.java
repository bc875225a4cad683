/*
 * Holds an action to run later, with execute() left to subclasses, and a time, measured since
 * boot, until which the action counts as busy.
 */
package com.lordezo.song.remixmp3;

import android.os.SystemClock;

/** An action kept for later, e.g. in AndroidLauncher.delayedActions for the back key. */
public abstract class DelayedAction {
    /** Uptime in ms until which the action is still busy (its effect is running). */
    public long busyUntil;

    public abstract boolean execute();

    /** Marks the action busy for the given time. */
    public void delay(long ms) {
        // Uptime leaves out deep sleep, so busyUntil must be compared against
        // SystemClock.uptimeMillis, not wall-clock time.
        this.busyUntil = SystemClock.uptimeMillis() + ms;
    }
}
