/*
 * Lets a Runnable carry the data its run() reads: withPayload stores it in payload and returns the
 * same object, so creating, loading and posting chain in one expression.
 */
package com.lordezo.song.remixmp3;

/** A Runnable that carries data for its run(), e.g. the views a posted guide step works on. */
public abstract class ArgRunnable implements Runnable {
    public Object payload;

    public ArgRunnable withPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    /** Two or more values are kept as the Object[] itself. */
    public ArgRunnable withPayload(Object... payload) {
        this.payload = payload;
        return this;
    }
}
