/*
 * Stand-in for the track analyser of the audio SDK the app was built with, which cannot be had.
 * It measures for real from the 44100-Hz samples it is given (interleaved stereo or mono, told
 * apart by how many samples came for the seconds they cover): the tempo from the autocorrelation
 * of the onsets (spectral flux, which held notes do not raise), the first beat (ms) from the envelope's phase at that tempo, the key
 * (0-23 in AppGlobals.noteNames order, -1 unknown) by matching a chroma profile against major and
 * minor key profiles, the loudness (RMS in dB), the gain that brings it to -14 dB without
 * clipping, and a waveform of peaks in as many points as asked for. NaN means not measured.
 */
package com.lannedor.audio;

public class SuperpoweredAnalyser {

    static final int RATE = 44100;
    static final int HOP = 256;
    static final int FFT = 1024;
    static final int KEY_BLOCK = 8192;
    static final double[] MAJOR = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    static final double[] MINOR = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    int deck;
    double duration;
    float targetBpm;
    short[] waveform;

    double lastSeconds;
    long frames;
    double sumSquares;
    float peak;

    float[] envelope = new float[4096];
    int envelopeCount;
    float[] recent = new float[FFT];
    double[] lastSpectrum = new double[FFT / 2];
    int hopFill;

    float[] keyBlock = new float[KEY_BLOCK];
    int keyFill;
    double[] chroma = new double[12];

    float bpm = Float.NaN;
    float beatStart = Float.NaN;
    float gain = Float.NaN;
    float loudness = Float.NaN;
    int key = -1;

    public SuperpoweredAnalyser(int deck, double durationSeconds, float targetBpm, int points) {
        this.deck = deck;
        this.duration = durationSeconds;
        this.targetBpm = targetBpm;
        this.waveform = new short[Math.max(1, points)];
    }

    public void process(float[] samples, int length, double seconds) {

        double span = seconds - this.lastSeconds;
        this.lastSeconds = seconds;
        int channels = span > 0 && length / (span * RATE) > 1.5 ? 2 : 1;

        for (int i = 0; i + channels <= length; i += channels) {

            float v = channels == 2 ? (samples[i] + samples[i + 1]) * 0.5f : samples[i];
            int bucket = (int) Math.min(this.waveform.length - 1, this.frames * this.waveform.length / (this.duration * RATE));
            this.waveform[bucket] = (short) Math.max(this.waveform[bucket], Math.min(32767, Math.abs(v) * 32767));
            this.peak = Math.max(this.peak, Math.abs(v));
            this.sumSquares += v * v;
            this.frames++;

            this.recent[(int) (this.frames % FFT)] = v;
            if (++this.hopFill == HOP) {
                if (this.envelopeCount == this.envelope.length) {
                    this.envelope = java.util.Arrays.copyOf(this.envelope, this.envelopeCount * 2);
                }
                this.envelope[this.envelopeCount++] = (float) flux();
                this.hopFill = 0;
            }

            this.keyBlock[this.keyFill++] = v;
            if (this.keyFill == KEY_BLOCK) {
                addChroma();
                this.keyFill = 0;
            }
        }
    }

    public void finish() {

        if (this.frames == 0 || this.sumSquares == 0) {
            return;
        }
        this.loudness = (float) (10.0 * Math.log10(this.sumSquares / this.frames));
        this.gain = (float) Math.min(Math.pow(10.0, (-14.0 - this.loudness) / 20.0), 1.0 / this.peak);

        // Onsets less their mean.
        int n = this.envelopeCount;
        double[] onset = new double[n];
        double mean = 0;
        for (int i = 0; i < n; i++) {
            onset[i] = this.envelope[i];
            mean += onset[i] / n;
        }
        for (int i = 0; i < n; i++) {
            onset[i] -= mean;
        }

        // The strongest lag between 60 and 200 bpm, then the same peak four periods out for
        // precision.
        double hopsPerMinute = 60.0 * RATE / HOP;
        int minLag = (int) (hopsPerMinute / 200);
        int maxLag = (int) (hopsPerMinute / 60) + 1;
        int best = -1;
        for (int lag = minLag; lag <= maxLag && lag < n / 2; lag++) {
            if (best < 0 || correlation(onset, lag) > correlation(onset, best)) {
                best = lag;
            }
        }
        if (best < 0) {
            computeKey();
            return;
        }
        double period = best + peakOffset(onset, best);
        if (best * 4 + 1 < n / 2) {
            int far = best * 4;
            for (int lag = far - 3; lag <= far + 3; lag++) {
                if (correlation(onset, lag) > correlation(onset, far)) {
                    far = lag;
                }
            }
            period = (far + peakOffset(onset, far)) / 4.0;
        }

        double tempo = hopsPerMinute / period;
        while (tempo < 75) {
            tempo *= 2;
        }
        while (tempo >= 150) {
            tempo /= 2;
        }
        if (this.targetBpm > 0) {
            for (double other : new double[]{tempo * 2, tempo / 2}) {
                if (Math.abs(other - this.targetBpm) < Math.abs(tempo - this.targetBpm)) {
                    tempo = other;
                }
            }
        }
        this.bpm = (float) tempo;

        // The first beat: the phase whose beats gather the most onset.
        double beatHops = hopsPerMinute / tempo;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int phase = 0; phase < beatHops; phase++) {
            double score = 0;
            for (double at = phase; at < n; at += beatHops) {
                score += onset[(int) Math.round(at) < n ? (int) Math.round(at) : n - 1];
            }
            if (score > bestScore) {
                bestScore = score;
                this.beatStart = (float) (phase * HOP * 1000.0 / RATE);
            }
        }

        computeKey();
    }

    public float getBpm() {
        return this.bpm;
    }

    public float getBeatStart() {
        return this.beatStart;
    }

    public int getKey() {
        return this.key;
    }

    public float getGain() {
        return this.gain;
    }

    public float getLoudness() {
        return this.loudness;
    }

    public short[] getWaveform() {
        return this.waveform;
    }

    public void release() {
        this.envelope = new float[0];
        this.envelopeCount = 0;
    }

    /**
     * How much the log spectrum of the last FFT frames (Hann window) rose since the hop before.
     */
    private double flux() {
        double[] re = new double[FFT];
        double[] im = new double[FFT];
        for (int i = 0; i < FFT; i++) {
            re[i] = this.recent[(int) ((this.frames + i) % FFT)] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / FFT));
        }
        for (int i = 1, j = 0; i < FFT; i++) {
            int bit = FFT >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int len = 2; len <= FFT; len <<= 1) {
            double wr = Math.cos(-2 * Math.PI / len), wi = Math.sin(-2 * Math.PI / len);
            for (int i = 0; i < FFT; i += len) {
                double cr = 1, ci = 0;
                for (int k = i; k < i + len / 2; k++) {
                    double xr = re[k + len / 2] * cr - im[k + len / 2] * ci, xi = re[k + len / 2] * ci + im[k + len / 2] * cr;
                    re[k + len / 2] = re[k] - xr;
                    im[k + len / 2] = im[k] - xi;
                    re[k] += xr;
                    im[k] += xi;
                    double t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
        double rise = 0;
        for (int k = 1; k < FFT / 2; k++) {
            double level = Math.log1p(10 * Math.sqrt(re[k] * re[k] + im[k] * im[k]));
            rise += Math.max(0, level - this.lastSpectrum[k]);
            this.lastSpectrum[k] = level;
        }
        return rise;
    }

    private double correlation(double[] onset, int lag) {
        double sum = 0;
        for (int i = 0; i + lag < onset.length; i++) {
            sum += onset[i] * onset[i + lag];
        }
        return sum / (onset.length - lag);
    }

    private double peakOffset(double[] onset, int lag) {
        double a = correlation(onset, lag - 1);
        double b = correlation(onset, lag);
        double c = correlation(onset, lag + 1);
        double d = a - 2 * b + c;
        // Kept within half a lag: a lag at the window's edge may not be the peak, and a period that is
        // not positive would never fold into 75-150 bpm.
        return d < 0 ? Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / d)) : 0;
    }

    /**
     * Adds the block's strength at each note from C3 to B6 (Goertzel over a Hann window) to its
     * pitch class.
     */
    private void addChroma() {
        for (int midi = 48; midi < 96; midi++) {
            double coef = 2 * Math.cos(2 * Math.PI * 440.0 * Math.pow(2, (midi - 69) / 12.0) / RATE);
            double s1 = 0, s2 = 0;
            for (int i = 0; i < KEY_BLOCK; i++) {
                double s = this.keyBlock[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / KEY_BLOCK)) + coef * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            this.chroma[midi % 12] += Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coef * s1 * s2));
        }
    }

    /**
     * The key whose profile, turned to its tonic, correlates best with the chroma. noteNames
     * starts at A, so tonic pitch class t (C = 0) is index (t + 3) % 12, minor keys 12 later.
     */
    private void computeKey() {
        double bestScore = 0;
        for (int tonic = 0; tonic < 12; tonic++) {
            for (int minor = 0; minor < 2; minor++) {
                double[] profile = minor == 0 ? MAJOR : MINOR;
                double mc = 0, mp = 0;
                for (int i = 0; i < 12; i++) {
                    mc += this.chroma[(tonic + i) % 12] / 12;
                    mp += profile[i] / 12;
                }
                double cov = 0, vc = 0, vp = 0;
                for (int i = 0; i < 12; i++) {
                    double c = this.chroma[(tonic + i) % 12] - mc;
                    cov += c * (profile[i] - mp);
                    vc += c * c;
                    vp += (profile[i] - mp) * (profile[i] - mp);
                }
                double score = vc > 0 ? cov / Math.sqrt(vc * vp) : 0;
                if (score > bestScore) {
                    bestScore = score;
                    this.key = minor * 12 + (tonic + 3) % 12;
                }
            }
        }
    }
}
