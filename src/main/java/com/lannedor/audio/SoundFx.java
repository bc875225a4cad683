/*
 * Produces, per deck, a stereo block of a sine tone for the mixer. setSound fixes a deck's pitch
 * and level, and each getOutput call refills that deck's buffer and carries the phase forward, so
 * blocks that follow each other join without a jump. release only clears the two flags and leaves
 * pitch, level and phase as they were.
 */
package com.lannedor.audio;

/**
 * Per-deck effect signals the mixer adds to a deck's channel while that deck's flag is on. Each
 * output block holds blockSize interleaved stereo values.
 * Placeholder sound: no file of the project holds the effects' sounds that the FX panel's 5x5 pad
 * picks, so each deck's effect is a plain sine tone instead, its pitch set by the pad's cell (a
 * semitone a cell up from 220 Hz) and its level by the deck's FX knob.
 */
public class SoundFx {

    public boolean deck1Active = false;
    public boolean deck2Active = false;

    private float[][] outputs;
    /** Each deck's tone: its pitch in Hz, its level (0 to 1) and the phase its next block starts at. */
    private final double[] pitch = {220, 220};
    private final float[] level = new float[2];
    private final double[] phase = new double[2];

    public SoundFx(int blockSize) {
        this.outputs = new float[][]{new float[blockSize], new float[blockSize]};
    }

    /** The deck's tone for the pad's cell at row and column (fractions 0 to 1 of its 5x5) and the FX knob's amount. */
    public void setSound(int deck, double row, double column, float amount) {
        // Row and column each map 0..1 onto 0..4, clamped so that 1.0 stays in the last cell. For
        // example, row 0.5 and column 0.9 give 2*5+4, which is cell 14.
        int cell = (int) Math.min(row * 5, 4) * 5 + (int) Math.min(column * 5, 4);
        // Cell 0 gives 220 Hz, cell 12 gives 440 Hz and cell 24, the last, gives 880 Hz.
        this.pitch[deck] = 220 * Math.pow(2, cell / 12.0);
        this.level[deck] = amount;
    }

    /** The deck's next block of its tone, at the engine's 44100 Hz. */
    public float[] getOutput(int deck) {
        // The same array comes back on every call, so a caller must use a block before asking for
        // that deck's next one.
        float[] out = this.outputs[deck];
        // Radians the phase advances per sample.
        double step = 2 * Math.PI * this.pitch[deck] / 44100;
        // An odd blockSize leaves the final unpaired slot as it was.
        for (int i = 0; i + 1 < out.length; i += 2) {
            // Left and right get the same value, a quarter of the deck's level at full swing.
            out[i] = out[i + 1] = (float) (0.25 * this.level[deck] * Math.sin(this.phase[deck]));
            // Wrapping keeps the phase small, so precision does not drift over long play.
            this.phase[deck] = (this.phase[deck] + step) % (2 * Math.PI);
        }
        return out;
    }

    public void release() {
        this.deck1Active = false;
        this.deck2Active = false;
    }
}
