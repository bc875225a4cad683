/*
 * resize only sets size; the array is replaced only when n exceeds its length.
 */
package com.lannedor.audio;

/**
 * A growable block of interleaved samples: data holds at least size values. The mix thread
 * resizes it to each block's rate-scaled length.
 */
public class FrameBuffer {

    public float[] data;
    public int size;

    public FrameBuffer(int size, int capacity) {
        this.data = new float[Math.max(size, capacity)];
        this.size = size;
    }

    public void resize(int n) {
        if (n > this.data.length) {
            // The new array is zero-filled; earlier samples are not kept.
            this.data = new float[n];
        }
        this.size = n;
    }
}
