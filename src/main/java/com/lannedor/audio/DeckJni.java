/*
 * The mix thread calls process once per block, and each call picks one of two paths by mode. Mode
 * 0 uses lastL and lastR to join blocks. The key lock keeps its own history buffer and two
 * positions in it, readPos and prevPos. Each call leaves its last output frame in outL and outR,
 * which drain fades from. setMode, clearBuffers and drain set fresh, so the next process rebuilds
 * the history and the join point even when its block is marked continuous.
 */
package com.lannedor.audio;

/**
 * A deck's block processor. It turns the frames the mix thread read at the deck's rate into
 * exactly outFrames output frames. Mode 0 resamples them, so the pitch follows the rate. Any other
 * mode is the key lock: grains are read at normal speed while the read point moves on at the
 * rate; each grain starts where it best matches the end of the one before (within SEEK frames of
 * the read point) and they join with a short crossfade, so the pitch stays while the tempo
 * changes. The volume
 * scales the output. Both threads may call in, so the methods are synchronized.
 */
public class DeckJni {

    /**
     * Crossfade length in frames; the grain search also compares stretches of this many stereo
     * frames.
     */
    static final int FADE = 128;
    /**
     * How many frames either side of readPos a grain may start, giving 2 × SEEK + 1 candidates.
     */
    static final int SEEK = 128;

    int id;
    int outFrames;
    float volume = 1.0f;
    int mode = 0;

    /**
     * While true, the next process resets the join state whatever its continuous flag says.
     */
    boolean fresh = true;
    /**
     * Last input frame of the previous block, used by the resampler as frame -1.
     */
    float lastL, lastR;
    /**
     * Last output frame, kept for drain.
     */
    float outL, outR;

    /**
     * Interleaved stereo frames for the key lock; historyFrames of them are valid.
     */
    float[] history = new float[0];
    int historyFrames;
    /**
     * readPos follows the rate through the input; prevPos is the frame just after the last grain
     * ended, where the next crossfade reads the old grain's continuation.
     */
    int readPos, prevPos;

    public DeckJni(int id, int blockValues, int outFrames) {
        this.id = id;
        this.outFrames = outFrames;
    }

    /**
     * in holds inValues interleaved stereo values, and out must hold at least 2 × outFrames
     * values.
     */
    public synchronized void process(float[] in, int inValues, float[] out, boolean continuous, double rate) {

        int n = inValues / 2;

        if (!continuous || this.fresh) {
            this.fresh = false;
            // Seeding frame -1 with the block's first frame makes the first output start from real
            // input, not from a stale value.
            this.lastL = in[0];
            this.lastR = in[1];
            // The key lock starts a grain, a crossfade and its search behind, filled with silence.
            this.historyFrames = this.outFrames + FADE + 2 * SEEK;
            // Room for 2 × n more frames than the silent lead-in, zero-filled. With readPos at
            // SEEK, the first search window [0, 2 × SEEK] lies inside the array.
            this.history = new float[(this.historyFrames + 2 * n) * 2];
            this.readPos = SEEK;
            this.prevPos = SEEK;
        }

        if (this.mode == 0) {
            // Output frame j lies (j + 1) × n / outFrames - 1 input frames in, where -1 is the
            // last frame of the block before, so blocks join without a gap.
            double step = (double) n / this.outFrames;
            for (int j = 0; j < this.outFrames; j++) {
                double t = (j + 1) * step - 1.0;
                int i = (int) Math.floor(t);
                float f = (float) (t - i);
                // Clamped so that t = n - 1 (f = 0) never reads past the block.
                int k = Math.min(i + 1, n - 1);
                float aL = i < 0 ? this.lastL : in[2 * i];
                float aR = i < 0 ? this.lastR : in[2 * i + 1];
                out[2 * j] = (aL + (in[2 * k] - aL) * f) * this.volume;
                out[2 * j + 1] = (aR + (in[2 * k + 1] - aR) * f) * this.volume;
            }
            this.lastL = in[2 * n - 2];
            this.lastR = in[2 * n - 1];
        } else {
            // Grows the history before appending, leaving room for a further n frames.
            if ((this.historyFrames + n) * 2 > this.history.length) {
                this.history = java.util.Arrays.copyOf(this.history, (this.historyFrames + 2 * n) * 2);
            }
            System.arraycopy(in, 0, this.history, this.historyFrames * 2, n * 2);
            this.historyFrames += n;

            float[] h = this.history;
            int start = this.readPos;
            double best = Double.NEGATIVE_INFINITY;
            // Scores each candidate by the dot product of FADE frames at prevPos and at the
            // candidate. Because the comparison is strict, the earliest of equal scores wins.
            for (int at = this.readPos - SEEK; at <= this.readPos + SEEK; at++) {
                double match = 0;
                for (int j = 0; j < 2 * FADE; j++) {
                    match += h[2 * this.prevPos + j] * h[2 * at + j];
                }
                if (match > best) {
                    best = match;
                    start = at;
                }
            }
            // The first FADE frames blend linearly from the old grain's continuation into the new
            // one, with weight j / FADE.
            for (int j = 0; j < this.outFrames; j++) {
                float l = h[2 * (start + j)];
                float r = h[2 * (start + j) + 1];
                if (j < FADE) {
                    float w = (float) j / FADE;
                    l = h[2 * (this.prevPos + j)] * (1 - w) + l * w;
                    r = h[2 * (this.prevPos + j) + 1] * (1 - w) + r * w;
                }
                out[2 * j] = l * this.volume;
                out[2 * j + 1] = r * this.volume;
            }
            // The next block crossfades from exactly where this grain stopped.
            this.prevPos = start + this.outFrames;
            // The read point moves n input frames per block while the grain plays outFrames
            // frames, so the tempo follows n / outFrames but the pitch does not change.
            this.readPos += n;

            // Frames before both the next search window and prevPos are no longer read, so they
            // are shifted out and every position is moved down to match. For example, readPos 2000
            // and prevPos 1900 drop min(1872, 1900) = 1872 frames.
            int drop = Math.min(this.readPos - SEEK, this.prevPos);
            System.arraycopy(h, drop * 2, h, 0, (this.historyFrames - drop) * 2);
            this.historyFrames -= drop;
            this.readPos -= drop;
            this.prevPos -= drop;
        }

        this.outL = out[2 * this.outFrames - 2];
        this.outR = out[2 * this.outFrames - 1];
    }

    /**
     * Fades the last output frame to silence over the block, then outputs zeros.
     */
    public synchronized void drain(float[] out, int len) {
        // The weight (j + 1) / frames makes the last frame exactly zero: four frames get 0.75,
        // 0.5, 0.25 and 0.
        int frames = len / 2;
        for (int j = 0; j < frames; j++) {
            float w = 1.0f - (float) (j + 1) / frames;
            out[2 * j] = this.outL * w;
            out[2 * j + 1] = this.outR * w;
        }
        // Zeroed so that another drain outputs silence only.
        this.outL = 0;
        this.outR = 0;
        this.fresh = true;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
        // The next block starts the new mode from scratch.
        this.fresh = true;
    }

    public synchronized void clearBuffers() {
        this.fresh = true;
        this.outL = 0;
        this.outR = 0;
    }

    public synchronized void release() {
        this.history = new float[0];
        this.historyFrames = 0;
    }
}
