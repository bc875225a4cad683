/*
 * Turns an amount into dial and fader readings over a fixed range; nothing clamps the amount, so
 * values outside 0..1 go past the range.
 */
package com.lordezo.song.remixmp3.deckscreen;

/**
 * How an effect's amount (0..1) shows: the dial turns (max - min) degrees over the amount, and the
 * fader shows max less the dial's turn.
 */
public class FxCurve {
    private final float min, max;
    private float amount;

    public FxCurve(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getDialValue() {
        // Example: min 30, max 300 and amount 0.5 give a dial of (300 - 30) * 0.5 = 135 and a
        // fader of 300 - 135 = 165.
        return (this.max - this.min) * this.amount;
    }

    public float getFaderValue() {
        return this.max - getDialValue();
    }
}
