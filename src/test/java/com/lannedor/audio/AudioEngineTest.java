/*
 * Drives a real AudioEngine under Robolectric and checks the samples ShadowPacedAudioTrack reports
 * as played. The helpers write WAV files from per-sample functions, load and start a deck, wait
 * for a condition with a 10-second limit, and collect what was played over a given time. Played
 * audio is interleaved 16-bit stereo, so left samples sit at even indexes and right samples at odd
 * ones. Deck listener callbacks arrive through the main looper, so tests idle it before reading
 * events. Each test gets a fresh engine at 44100 Hz and releases it afterwards.
 */
package com.lannedor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lordezo.song.remixmp3.AppGlobals;
import com.lordezo.song.remixmp3.host.ShadowPacedAudioTrack;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntToDoubleFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The two-deck engine as the player service creates it, heard through the paced AudioTrack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    AudioEngine engine;
    final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        AppGlobals.applySettings(RuntimeEnvironment.getApplication());
        this.engine = new AudioEngine(44100, 0);
        for (AudioEngine.Deck deck : new AudioEngine.Deck[]{this.engine.deck1, this.engine.deck2}) {
            // Both decks share one listener that records only the event name, so events cannot
            // tell which deck reported.
            deck.setListener(new AudioEngine.Deck.DeckListener() {
                @Override
                public void onLoadFailed(AudioEngine.Deck deck) {
                    events.add("failed");
                }

                @Override
                public void onFinished(AudioEngine.Deck deck) {
                    events.add("finished");
                }
            });
        }
    }

    @After
    public void stop() {
        this.engine.release();
    }

    static IntToDoubleFunction tone(double hz, double amplitude) {
        // Sample i of a cosine at hz: at 44100 Hz, a 441 Hz tone repeats every 100 samples.
        return i -> amplitude * Math.cos(2 * Math.PI * hz * i / 44100);
    }

    static IntToDoubleFunction level(double value) {
        return i -> value;
    }

    /** A 16-bit stereo WAV at 44100 Hz. */
    File wav(double seconds, IntToDoubleFunction left, IntToDoubleFunction right) throws IOException {
        return wav(this.tmp.newFile(), seconds, left, right);
    }

    /** Writes a 16-bit stereo WAV at 44100 Hz into file. */
    public static File wav(File file, double seconds, IntToDoubleFunction left, IntToDoubleFunction right) throws IOException {
        // Seconds are cut to whole frames: 3 s gives 132300 frames.
        int frames = (int) (seconds * 44100);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so every header int and sample is byte-reversed
            // into the little-endian order WAV uses; frames * 4 counts the bytes of the two 16-bit
            // samples written per frame below.
            for (int v : new int[]{36 + frames * 4, 0x45564157, 0x20746d66, 16, 0x00020001, 44100, 44100 * 4, 0x00100004, 0x61746164, frames * 4}) {
                out.writeInt(Integer.reverseBytes(v));
            }
            for (int i = 0; i < frames; i++) {
                // Values are scaled by 32767 and rounded, so 0.5 becomes 16384; values beyond plus
                // or minus 1 would overflow the short cast.
                out.writeShort(Short.reverseBytes((short) Math.round(left.applyAsDouble(i) * 32767)));
                out.writeShort(Short.reverseBytes((short) Math.round(right.applyAsDouble(i) * 32767)));
            }
        }
        return file;
    }

    /** Loads and plays the file until it is heard. */
    static AudioEngine.Deck play(AudioEngine.Deck deck, File file) throws InterruptedException {
        deck.setSource(file.getPath());
        // load is asserted true, so a file that fails to load stops the test here.
        assertTrue(deck.load());
        deck.play();
        waitFor(() -> deck.getPositionSeconds() > 0);
        return deck;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s and then asserts, so a condition that never comes fails
        // the test instead of hanging it.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the device played during the next ms milliseconds. */
    static short[] listen(int ms) throws InterruptedException {
        // The first call throws away what was played before, so the returned samples cover only
        // the sleep.
        ShadowPacedAudioTrack.takePlayed();
        Thread.sleep(ms);
        return ShadowPacedAudioTrack.takePlayed();
    }

    static double peak(short[] pcm, int channel) {
        double peak = 0;
        // Reads only the second half of the capture, stepping by 2 from the channel's offset to
        // stay on one side.
        for (int i = pcm.length / 2 + channel; i < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs(pcm[i]) / 32767.0);
        }
        return peak;
    }

    static int firstSound(short[] pcm) {
        int i = 0;
        // Requires some non-zero left sample; the index returned is always even, which is a left
        // sample.
        while (pcm[i] == 0) {
            i += 2;
        }
        return i;
    }

    @Test
    public void loadsWavAndMp3AndPlaysThemAtRealSpeed() throws Exception {
        IntToDoubleFunction left = tone(300, 0.5), right = tone(700, 0.25);
        AudioEngine.Deck deck = this.engine.deck1;
        deck.setSource(wav(3, left, right).getPath());
        assertTrue(deck.load());
        // Exact, because the file holds exactly 3 * 44100 frames.
        assertEquals(3.0, deck.getDuration(), 1e-9);
        // Cleared before play, so pcm below holds everything played from the start, with
        // firstSound skipping the leading silence.
        ShadowPacedAudioTrack.takePlayed();
        deck.play();
        waitFor(() -> deck.getPositionSeconds() > 0.1);
        double position = deck.getPositionSeconds();
        long start = System.nanoTime();
        Thread.sleep(500);
        // The position must advance at wall-clock speed, the ratio within 0.15 of 1.
        assertEquals(1.0, (deck.getPositionSeconds() - position) / ((System.nanoTime() - start) / 1e9), 0.15);
        short[] pcm = ShadowPacedAudioTrack.takePlayed();
        // The first 20000 played frames must match the source from frame 0 to within 16-bit
        // rounding.
        for (int i = 0, at = firstSound(pcm); i < 20000; i++, at += 2) {
            assertEquals(left.applyAsDouble(i), pcm[at] / 32767.0, 1e-4);
            assertEquals(right.applyAsDouble(i), pcm[at + 1] / 32767.0, 1e-4);
        }
        deck.pause();

        File mp3 = this.tmp.newFile("t.mp3");
        FFAudioRecorder encoder = new FFAudioRecorder(9);
        // A positive result from start is taken as the encoder running.
        assertTrue(encoder.start(512, mp3.getPath(), 44100, 0, 192) > 0);
        float[] block = new float[2 * 44100];
        // One second of the left tone on both channels, interleaved left then right, in one block
        // of 88200 floats.
        for (int i = 0; i < 44100; i++) {
            block[2 * i] = block[2 * i + 1] = (float) left.applyAsDouble(i);
        }
        encoder.write(block);
        encoder.stop();
        AudioEngine.Deck other = play(this.engine.deck2, mp3);
        // The encoded file reports exactly the one second written.
        assertEquals(1.0, other.getDuration(), 1e-9);
        short[] heard = listen(400);
        // Both channels keep the tone's 0.5 peak through encoding, within 0.02.
        assertEquals(0.5, peak(heard, 0), 0.02);
        assertEquals(0.5, peak(heard, 1), 0.02);
        assertTrue(other.getPositionSeconds() > 0.3);

        deck.setSource(new File(this.tmp.getRoot(), "missing.mp3").getPath());
        // A missing file makes load return false and fires onLoadFailed, which is seen once the
        // main looper runs.
        assertFalse(deck.load());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failed]", this.events.toString());
    }

    @Test
    public void mixesBothDecksWithTheirGainsAndLimitsTheSum() throws Exception {
        play(this.engine.deck1, wav(3, level(0.3), level(0.1)));
        // Deck 2's left gain halves its left level of 0.2 to 0.1.
        play(this.engine.deck2, wav(3, level(0.2), level(-0.3))).gainLeft = 0.5f;
        short[] pcm = listen(300);
        // In the last frame, left is 0.3 + 0.5 * 0.2 = 0.4 and right is 0.1 - 0.3 = -0.2, with the
        // right gains left as they are.
        assertEquals(0.4, pcm[pcm.length - 2] / 32767.0, 1e-3);
        assertEquals(-0.2, pcm[pcm.length - 1] / 32767.0, 1e-3);
        // Each deck reaches 0.3 in one channel, deck 1 on the left and deck 2 on the right.
        assertEquals(0.3, this.engine.getAmplitudeDeck1(), 1e-3);
        assertEquals(0.3, this.engine.getAmplitudeDeck2(), 1e-3);

        // Left now sums to 3 * 0.3 + 0.1 = 1.0, and the peak must sit at 1.0 while right stays
        // within 0.03 of -0.2.
        this.engine.deck1.gainLeft = 3.0f;
        pcm = listen(100);
        assertEquals(1.0, peak(pcm, 0), 1e-3);
        assertEquals(-0.2 / 1.0, pcm[pcm.length - 1] / 32767.0 * 1.0, 0.03);
    }

    @Test
    public void seeksLoopsStopsAndFinishes() throws Exception {
        IntToDoubleFunction left = tone(300, 0.5);
        AudioEngine.Deck deck = play(this.engine.deck1, wav(3, left, left));
        Thread.sleep(100);
        // After the seek, the position must land in [2.0, 2.1).
        deck.seekSeconds(2.0);
        waitFor(() -> deck.getPositionSeconds() >= 2.0);
        assertTrue(deck.getPositionSeconds() < 2.1);

        // The position is past 1.5 when looping starts, yet every sample must lie within 1.0 to
        // 1.5, so the deck must jump into the loop at once; going below 1.1 and above 1.4 shows it
        // wraps.
        deck.loopStartSeconds = 1.0;
        deck.loopEndSeconds = 1.5;
        deck.setLooping(true);
        double min = 9, max = 0;
        for (int i = 0; i < 120; i++) {
            Thread.sleep(10);
            min = Math.min(min, deck.getPositionSeconds());
            max = Math.max(max, deck.getPositionSeconds());
        }
        assertTrue(min + " " + max, min >= 1.0 && min < 1.1 && max > 1.4 && max <= 1.5);
        deck.setLooping(false);

        // stop must halt playback and rewind to exactly 0.
        deck.stop();
        assertFalse(deck.isPlaying());
        assertEquals(0.0, deck.getPositionSeconds(), 0.0);
        // Discards what was captured while the deck was stopped.
        listen(100);
        deck.play();
        short[] pcm = listen(300);
        // Playback after stop must restart from frame 0 of the tone.
        for (int i = 0, at = firstSound(pcm); i < 2000; i++, at += 2) {
            assertEquals(left.applyAsDouble(i), pcm[at] / 32767.0, 1e-4);
        }

        // 0.05 s before the end; finishing must unload the deck and fire onFinished, which goes
        // through the main looper, hence the idle inside the wait.
        deck.seekSeconds(2.95);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !this.events.isEmpty();
        });
        assertFalse(deck.isLoaded());
        assertEquals("[finished]", this.events.toString());
    }

    @Test
    public void speedGlidesBackToOneAndSyncMatchesTempoAndBeats() throws Exception {
        AudioEngine.Deck deck1 = this.engine.deck1, deck2 = this.engine.deck2;
        play(deck1, wav(4, tone(300, 0.3), tone(300, 0.3)));
        deck1.setSpeed(1.08);
        // After resetSpeed the speed must fall back toward 1.0 gradually, not at once.
        this.engine.resetSpeed(0);
        waitFor(() -> deck1.speed < 1.075);
        double speed = deck1.speed, position = deck1.getPositionSeconds();
        Thread.sleep(500);
        // 0.0005 a block of 512 frames, each block moving the position on 512 frames × speed.
        double glide = (speed - deck1.speed) / (deck1.getPositionSeconds() - position);
        // Near speed 1.07, the expected glide per track second is 0.0005 * 44100 / 512 / 1.07,
        // about 0.040.
        assertEquals(0.0005 * 44100 / 512 / ((speed + deck1.speed) / 2), glide, 0.002);
        waitFor(() -> deck1.speed == 1.0);

        File track2 = wav(4, tone(500, 0.3), tone(500, 0.3));
        play(deck2, track2);
        // No deck has a beat grid yet, so sync must show the Sync Failed! toast, which appears
        // once the main looper idles.
        this.engine.sync(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sync Failed!", ShadowToast.getTextOfLatestToast());
        // Deck 1 beats every 60 / 120 = 0.5 s from 0, and deck 2 every 60 / 125 = 0.48 s from 100,
        // which the phase check below reads as 0.1 s.
        deck1.setBeatGrid(120, 0);
        deck2.setBeatGrid(125, 100);
        waitFor(() -> deck2.getPositionSeconds() > 0.2);
        deck1.seekSeconds(0.5);
        // Sync once deck 1 plays again from its new place (the decode thread refills it after the seek).
        waitFor(() -> deck1.getPositionSeconds() > 0.55);
        this.engine.sync(0);
        // Sync must set deck 1's speed to the tempo ratio 125 / 120, about 1.0417.
        assertEquals(125 / 120.0, deck1.speed, 1e-9);
        Thread.sleep(1500);
        // Both positions from one mix block: read again until deck 1 has not moved between the reads.
        double position1, position2;
        do {
            position1 = deck1.getPositionSeconds();
            position2 = deck2.getPositionSeconds();
        } while (position1 != deck1.getPositionSeconds());
        // Each deck's beat phase as a fraction of its beat; after 1.5 s the two must be within
        // 0.03 of a beat, with 0.99 and 0.01 counting as close across the wrap.
        double phase1 = position1 / 0.5, phase2 = (position2 - 0.1) / 0.48;
        double apart = Math.abs((phase1 - Math.floor(phase1)) - (phase2 - Math.floor(phase2)));
        assertTrue(apart + "", Math.min(apart, 1 - apart) < 0.03);
        // A new track drops the old one's grid.
        play(deck2, track2);
        assertEquals(0, deck2.bpm, 0);
    }

    @Test
    public void playsAtTheDeviceRate() throws Exception {
        this.engine.release();
        // The output runs at 48000 Hz while the file is at 44100 Hz.
        this.engine = new AudioEngine(48000, 0);
        play(this.engine.deck1, wav(3, tone(441, 0.5), tone(441, 0.5)));
        Thread.sleep(200);
        short[] pcm = listen(500);
        int crossings = 0;
        for (int i = pcm.length / 2; i + 2 < pcm.length; i += 2) {
            crossings += (pcm[i] < 0) != (pcm[i + 2] < 0) ? 1 : 0;
        }
        // A tone crosses zero twice per cycle, and pcm.length / 4 frames make up the second half:
        // 24000 frames at 48000 Hz is 0.5 s. The tone must come out at 441 Hz within 5 Hz, keeping
        // its pitch at the device rate.
        assertEquals(441, crossings / (pcm.length / 4 / 48000.0) / 2, 5);
    }

    @Test
    public void reversePlayKeepsLeftAndRight() throws Exception {
        AudioEngine.Deck deck = play(this.engine.deck1, wav(3, level(0.5), level(-0.25)));
        deck.seekSeconds(2.0);
        // With offset -2 the position must fall below 1.8 within 0.4 s while each channel keeps
        // its own constant level.
        deck.offset = -2;
        short[] pcm = listen(400);
        assertTrue(deck.getPositionSeconds() < 1.8);
        assertEquals(0.5, pcm[pcm.length - 2] / 32767.0, 1e-3);
        assertEquals(-0.25, pcm[pcm.length - 1] / 32767.0, 1e-3);
    }

    @Test
    public void recordsTheMixToWavAndM4a() throws Exception {
        play(this.engine.deck1, wav(3, tone(300, 0.5), tone(300, 0.5)));
        for (int format : new int[]{1, 0}) {
            // Format 1 must give a .wav file and format 0 an .m4a file; commit writes the
            // preferences at once, before startRecording reads them.
            AppGlobals.prefs.edit().putInt("rf", format).putInt("rbr", 128).commit();
            assertTrue(this.engine.startRecording());
            Thread.sleep(500);
            this.engine.stopRecording();
            assertTrue(this.engine.recordPath.endsWith(format == 1 ? ".wav" : ".m4a"));
            FFMediaExtractor file = new FFMediaExtractor(7, 1);
            file.setDataSource(this.engine.recordPath);
            // The WAV duration must match recordedSeconds to within 1e-6 s, the encoded file to
            // within 0.03 s.
            assertEquals(this.engine.recordedSeconds, file.getDurationSeconds(), format == 1 ? 1e-6 : 0.03);
            // The RMS of a sine is its amplitude over the square root of 2, so 0.5 gives about
            // 0.354 over all samples of both channels.
            double squares = 0;
            int values = 0;
            for (float[] chunk; (chunk = file.readStereo(0)) != null; values += chunk.length) {
                for (float v : chunk) {
                    squares += v * v;
                }
            }
            file.release();
            // A tone of amplitude 0.5 throughout.
            assertEquals(0.5 / Math.sqrt(2), Math.sqrt(squares / values), 0.01);
        }
    }

    @Test
    public void eqKeyLockAndPrecueShapeTheOutput() throws Exception {
        AudioEngine.Deck deck = play(this.engine.deck1, wav(3, tone(60, 0.5), tone(60, 0.5)));
        assertEquals(0.5, peak(listen(300), 0), 0.01);
        // Cutting band 0 by 24 must drop the 60 Hz tone's peak from 0.5 to below 0.1; the band is
        // then reset to 0 for the checks that follow.
        deck.soundEffects.setBandGain(0, -24);
        assertTrue(peak(listen(300), 0) < 0.1);
        deck.soundEffects.setBandGain(0, 0);

        deck = play(this.engine.deck1, wav(3, tone(441, 0.5), tone(441, 0.5)));
        deck.setSpeed(1.25);
        // At speed 1.25, mode 0 must raise the tone to 441 * 1.25, about 551 Hz, and mode 1 must
        // keep it at 441 Hz, each within 15 Hz.
        for (int mode : new int[]{0, 1}) {
            deck.deckJni.setMode(mode);
            short[] pcm = listen(500);
            int crossings = 0;
            for (int i = pcm.length / 2; i + 2 < pcm.length; i += 2) {
                crossings += (pcm[i] < 0) != (pcm[i + 2] < 0) ? 1 : 0;
            }
            assertEquals(mode == 0 ? 441 * 1.25 : 441, crossings / (pcm.length / 4 / 44100.0) / 2, 15);
        }

        play(this.engine.deck1, wav(3, level(0.4), level(0.4)));
        play(this.engine.deck2, wav(3, level(0.2), level(0.2)));
        this.engine.setPrecueOutputDeck2(true);
        // With deck 2 on the precue output, mode 1 must put 0.4 + 0.2 = 0.6 on the left and only
        // deck 2's 0.2 on the right; mode 2 swaps the sides.
        for (int mode : new int[]{1, 2}) {
            this.engine.setPrecueing(mode);
            short[] pcm = listen(200);
            assertEquals(mode == 1 ? 0.6 : 0.2, pcm[pcm.length - 2] / 32767.0, 1e-3);
            assertEquals(mode == 1 ? 0.2 : 0.6, pcm[pcm.length - 1] / 32767.0, 1e-3);
        }
    }

    @Test
    public void trackInfoAppliesTheStoredGridOrAnalysesTheTrack() throws Exception {
        // Clicks at 120 bpm from 0.25 s on.
        IntToDoubleFunction clicks = i -> (i - 11025 + 22050) % 22050 < 441 ? 0.8 * Math.sin(i * 0.2) : 0;
        File track = wav(6, clicks, clicks);
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        // Row 1 has a stored grid (tempo 128, detect_no 1, beat_start 250) and row 2 has none
        // (detect_no 0); both rows point at the same file.
        db.execSQL("INSERT INTO audio (_id, _data, tempo, detect_no, beat_start) VALUES (1, ?, 128, 1, 250), (2, ?, 0, 0, 0)",
                new Object[]{track.getPath(), track.getPath()});
        AppGlobals.prefs.edit().putInt("w", 200).commit();
        AudioEngine.Deck deck1 = this.engine.deck1, deck2 = this.engine.deck2;
        for (AudioEngine.Deck deck : new AudioEngine.Deck[]{deck1, deck2}) {
            deck.setSource(track.getPath());
            deck.load();
            // deckIndex + 1 ties deck 1 to row 1 and deck 2 to row 2, and is set before
            // startLoader reads it.
            deck.trackId = deck.deckIndex + 1;
            deck.startLoader();
        }
        waitFor(() -> deck1.gridReady && deck2.gridReady);
        // Deck 1 must take the stored grid as it is, 250 becoming 0.25 s, even though the clicks
        // run at 120 bpm; deck 2 must find 120 bpm and the 0.25 s offset from the audio.
        assertEquals(128, deck1.bpm, 0);
        assertEquals(0.25, deck1.beatOffset, 1e-9);
        assertEquals(120, deck2.bpm, 0.5);
        assertEquals(0.25, deck2.beatOffset, 0.01);
        // The analysis must be written back: row 2 now has detect_no 1 and a tempo within 0.5 of
        // 120.
        try (Cursor row = db.rawQuery("SELECT detect_no, tempo FROM audio WHERE _id = 2", null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
            assertEquals(120, row.getFloat(1), 0.5);
        }
    }
}
