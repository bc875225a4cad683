package com.lannedor.audio;

/**
 * Per-deck effect signals the mixer adds to a deck's channel while that deck's flag is on. Each
 * output block holds blockSize interleaved stereo values.
 */
public class SoundFx {

    public boolean deck1Active = false;
    public boolean deck2Active = false;

    private float[][] outputs;

    public SoundFx(int blockSize) {
        this.outputs = new float[][]{new float[blockSize], new float[blockSize]};
    }

    public float[] getOutput(int deck) {
        return this.outputs[deck];
    }

    public void release() {
        this.deck1Active = false;
        this.deck2Active = false;
    }
}
