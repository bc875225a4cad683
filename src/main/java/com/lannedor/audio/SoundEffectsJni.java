/*
 * setBandGain works out one biquad per band from its gain, normalised by the a0 term. process runs
 * the signal through the bands in order, each in direct form I. Per-channel history is kept in
 * states, so successive blocks join.
 */
package com.lannedor.audio;

/**
 * A deck's equaliser: the first band is a low shelf, the last a high shelf and those between are
 * peaks, at 250 Hz to 4 kHz spaced evenly on a log scale (250, 1000 and 4000 Hz for three bands).
 * Each band's gain is in dB; a band at 0 dB passes the signal untouched.
 */
public class SoundEffectsJni {

    int id;
    int sampleRate;
    int channels;
    float[] gains;
    double[][] coefs;
    double[][] states;

    public SoundEffectsJni(int id, int bands, int sampleRate, int channels) {
        this.id = id;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.gains = new float[bands];
        this.coefs = new double[bands][5];
        this.states = new double[bands][4 * channels];
    }

    public synchronized void setBandGain(int band, float db) {

        this.gains[band] = db;
        int last = this.gains.length - 1;
        // For example five bands put band 2 at 250 × 16^0.5 = 1000 Hz; a single band sits at 1000
        // Hz.
        double freq = 250.0 * (last > 0 ? Math.pow(16.0, (double) band / last) : 4.0);
        // The square root of the linear gain; 6 dB gives about 1.41.
        double a = Math.pow(10.0, db / 40.0);
        double w = 2.0 * Math.PI * freq / this.sampleRate;
        double cos = Math.cos(w);
        // Equals 2√a × α, with α = sin(w) / 2 × √2.
        double s = Math.sin(w) / 2.0 * Math.sqrt(2.0) * 2.0 * Math.sqrt(a);
        double[] c;

        if (band == 0 && last > 0) {
            c = new double[]{a * ((a + 1) - (a - 1) * cos + s), 2 * a * ((a - 1) - (a + 1) * cos), a * ((a + 1) - (a - 1) * cos - s),
                    (a + 1) + (a - 1) * cos + s, -2 * ((a - 1) + (a + 1) * cos), (a + 1) + (a - 1) * cos - s};
        } else if (band == last && last > 0) {
            c = new double[]{a * ((a + 1) + (a - 1) * cos + s), -2 * a * ((a - 1) + (a + 1) * cos), a * ((a + 1) + (a - 1) * cos - s),
                    (a + 1) - (a - 1) * cos + s, 2 * ((a - 1) - (a + 1) * cos), (a + 1) - (a - 1) * cos - s};
        } else {
            // The peak bands use Q 0.7.
            double alpha = Math.sin(w) / (2.0 * 0.7);
            c = new double[]{1 + alpha * a, -2 * cos, 1 - alpha * a, 1 + alpha / a, -2 * cos, 1 - alpha / a};
        }

        for (int i = 0; i < 5; i++) {
            // The result is b0, b1, b2, a1, a2 divided by a0. At 0 dB, a = 1 makes b equal a, so
            // the filter passes the signal unchanged.
            this.coefs[band][i] = c[i < 3 ? i : i + 1] / c[3];
        }
    }

    /**
     * Filters interleaved samples in place through every band whose gain is not 0 dB.
     */
    public synchronized void process(float[] samples, int length) {

        for (int b = 0; b < this.gains.length; b++) {

            if (this.gains[b] == 0.0f) {
                continue;
            }

            double[] c = this.coefs[b];
            double[] st = this.states[b];

            for (int i = 0; i < length; i++) {
                // Each channel keeps x1, x2, y1 and y2 at offset 4 × channel; samples are
                // interleaved, so the channel is i mod channels.
                int ch = 4 * (i % this.channels);
                double x = samples[i];
                double y = c[0] * x + c[1] * st[ch] + c[2] * st[ch + 1] - c[3] * st[ch + 2] - c[4] * st[ch + 3];
                st[ch + 1] = st[ch];
                st[ch] = x;
                st[ch + 3] = st[ch + 2];
                st[ch + 2] = y;
                samples[i] = (float) y;
            }
        }
    }

    public void release() {
    }
}
