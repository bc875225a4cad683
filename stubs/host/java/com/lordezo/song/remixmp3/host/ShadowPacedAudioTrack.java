/*
 * Stand-in for the device's audio output (android.media.AudioTrack), registered for every run in
 * robolectric.properties. Robolectric's own shadow takes 16-bit writes at once, so a mixer writing
 * to it would run thousands of times faster than real time. This one makes each write last as long
 * as its audio plays at the track's rate, as a full device buffer would, and keeps the PCM written
 * (the last minute of it) so a run can read what was played.
 */
package com.lordezo.song.remixmp3.host;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Every 16-bit write is copied into a buffer that takePlayed() empties and that holds at most 60 ×
 * 44100 × 2 shorts. The write then sleeps until its audio would have played. Unlike a real
 * AudioTrack, it also sleeps on a non-blocking write and always reports every short as written.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {

    private static short[] played = new short[0];
    private static int playedCount;

    @RealObject
    private AudioTrack track;

    private long deadline;

    /**
     * Hands out what was written since the last call, interleaved as written.
     */
    public static synchronized short[] takePlayed() {
        short[] out = Arrays.copyOf(played, playedCount);
        playedCount = 0;
        return out;
    }

    private static synchronized void keep(short[] data, int offset, int size) {
        int limit = 60 * 44100 * 2;
        if (playedCount + size > limit) {
            int drop = Math.min(playedCount, playedCount + size - limit);
            System.arraycopy(played, drop, played, 0, playedCount - drop);
            playedCount -= drop;
        }
        if (playedCount + size > played.length) {
            played = Arrays.copyOf(played, Math.max(playedCount + size, played.length * 2));
        }
        System.arraycopy(data, offset, played, playedCount, size);
        playedCount += size;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        keep(audioData, offsetInShorts, sizeInShorts);
        long now = System.nanoTime();
        // After a pause in writing (more than 50 ms behind), playback starts again from now.
        if (this.deadline < now - 50_000_000L) {
            this.deadline = now;
        }
        this.deadline += sizeInShorts * 1_000_000_000L / ((long) this.track.getChannelCount() * this.track.getSampleRate());
        long wait = this.deadline - now;
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sizeInShorts;
    }
}
