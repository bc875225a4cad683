/*
 * Its only method, release, does nothing.
 */
package com.lannedor.audio;

/**
 * Held by the engine from start to release; it keeps no state of its own.
 */
public class FFsmoother {

    public void release() {
    }
}
