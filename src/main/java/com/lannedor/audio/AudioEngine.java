/*
 * Runs a two-deck player: a decode thread keeps each deck's ChunkQueue filled with decoded chunks
 * around the play position, and a mix thread reads those chunks at each deck's rate. The mix
 * thread passes them through the deck processor and effects, then mixes, limits and resamples them
 * and writes 16-bit stereo to an AudioTrack. The decks, the two threads and the optional
 * RecordWriter share state through plain fields; each Deck's lock guards the current chunk and
 * cursor during seeks, and its busy flag tells reset when the decode thread has left it. A deck
 * needs a source and a successful load() before it plays: load wakes the decode thread, play sets
 * state 2, and reaching the silent end chunk finishes the deck and posts its listener callback on
 * the main thread. Recording copies each mixed block into a queue that a writer thread drains into
 * the recorder, and release() stops both threads before freeing the native parts.
 */
package com.lannedor.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.lordezo.song.remixmp3.AndroidLauncher;
import com.lordezo.song.remixmp3.AppGlobals;
import com.lordezo.song.remixmp3.AnalysisService;
import com.lordezo.song.remixmp3.StoragePaths;
import com.lannedor.math.MathUtils;

import java.io.IOException;
import java.util.ArrayList;

public class AudioEngine {

    /**
     * Set by each constructor call; Deck methods reach the engine through it to refresh the wake
     * lock and wake the decode thread, so the last engine created is the one they use.
     */
    static AudioEngine instance;

    /**
     * Shared by every engine and filled once by initPresets; null until the first engine is built
     * or initPresets is called.
     */
    public static PresetList presets;

    /**
     * Static so createWakeLock can replace it and release can free it; setWakeLock does nothing
     * while it is null, so no lock is held until createWakeLock runs.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Main-looper handler used to post toasts, listener callbacks and UI updates from the mix,
     * decode and writer threads.
     */
    private static Handler handler = new Handler(android.os.Looper.getMainLooper());

    //---------------------------------

    private static int sampleRate = 44100;
    /**
     * bufferValues counts the interleaved values of one mix block and chunkFrames its stereo
     * frames. The constructor rescales both together. They are static, so a new engine changes
     * them everywhere.
     */
    private static int bufferValues = 1024;
    private static int chunkFrames = 512;

    //---------------------------------

    public String recordPath;

    /**
     * Size in bytes given to the AudioTrack, from the platform minimum or from the frame-count
     * hint; the latency cap is computed from it.
     */
    int bufferBytes = 0;

    /**
     * Seconds of audio queued for recording since startRecording, advanced by chunkSeconds per
     * enqueued block and checked against AppGlobals.maxRecordSeconds.
     */
    public double recordedSeconds = 0;
    /**
     * Length of one recorded block: chunkFrames / sampleRate, so 512 / 44100 ≈ 0.0116 s at the
     * default rate.
     */
    double chunkSeconds = 0;

    /**
     * Loop flag of the mix and decode threads; release clears it and then joins both.
     */
    private boolean running = true;
    /**
     * Starts at 6 ms and is only lowered, to half the output buffer's length, when the buffer
     * holds less than 12 ms.
     */
    private int latencyMs = 6;

    // ----- RECORDING

    private boolean recording = false;
    /**
     * 0 sends float blocks to the recorder with an .m4a path, any other value sends 16-bit blocks
     * with a .wav path; read from preference "rf" on each startRecording and used by RecordWriter
     * to pick its queue.
     */
    private int recordFormat = 0;

    private RecordSlot[] recordSlots = new RecordSlot[2];

    /**
     * The writer thread of the current recording; it sets this back to null when its run ends.
     */
    RecordWriter recordWriter = null;

    /**
     * Streaming 16-bit stereo output; the mix thread's blocking write to it sets the pace of the
     * mix loop.
     */
    AudioTrack audioTrack;

    /**
     * Deck 1 has index 0 and deck 2 index 1 throughout: sync, resetSpeed, the extractors and the
     * effect outputs all use these indices.
     */
    public Deck deck1;
    public Deck deck2;

    FFsmoother smoother;

    FFAudioRecorder recorder;

    /**
     * Per-deck effect sends; when deck1Active or deck2Active is set, the mix thread adds that
     * deck's effect output and counts the deck as sounding.
     */
    public SoundFx effects;

    /** The app's mixer on this engine: the values of its decks' controls, read back by the guide (the launcher's DeskMixer). */
    public Mixer mixer;

    public abstract static class Mixer {
        public Decks decks;
    }

    public interface Decks {
        float getValue(int control);
    }

    /**
     * Runs MixTask; release joins it, and notifyMixer notifies on its monitor.
     */
    Thread mixThread;
    Thread decodeThread;
    /**
     * Kept so Deck.load can notify it and wake the decode thread from its 11 ms wait.
     */
    DecodeTask decodeTask;

    //------------------------------

    public AudioEngine(int sampleRateHint, int frameCountHint) {

        // Published first, since Deck.play, pause, stop, reset and load reach the engine through
        // AudioEngine.instance.
        instance = this;

        // Any rate above 21000 other than 44100 rescales the block, keeping about 11.6 ms per
        // block. 48000 gives chunkFrames round(48000 × 512 / 44100) = 557 and bufferValues 1114.
        // Rates at or below 21000 keep the 44100 defaults.
        if (sampleRateHint > 21000 && sampleRateHint != 44100) {
            sampleRate = sampleRateHint;
            chunkFrames = (int) Math.round(sampleRate * 512 / 44100.0);
            bufferValues = (chunkFrames * 2);
        } else {
            // The static fields are reset as well, so an engine built after a 48000 Hz one goes
            // back to 512-frame blocks.
            sampleRate = 44100;
            chunkFrames = 512;
            bufferValues = 1024;
        }

        // Platform minimum for this rate and format; kept only when no positive frame-count hint
        // is given.
        int minSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        );

        // A positive hint replaces the platform minimum at 4 bytes per 16-bit stereo frame, but
        // never below four mix blocks: at 512 frames, a hint of 256 gives 1024 bytes, which is
        // raised to 512 × 4 × 4 = 8192.
        if (frameCountHint > 0) {
            minSize = frameCountHint * 4;

            int minAllowed = chunkFrames * 4 * 4;

            if (minSize < minAllowed) {
                minSize = minAllowed;
            }
        }

        bufferBytes = minSize;

        // Built with the stream-type constructor in streaming mode, so the mix thread feeds it one
        // block at a time.
        audioTrack = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
            minSize,
            AudioTrack.MODE_STREAM
        );

        // Milliseconds of audio held by the output buffer (4 bytes per stereo frame)
        float bufferMs = bufferBytes * 1000.0F / (4.0F * sampleRate);

        // Example: 8192 bytes at 44100 Hz hold 8192 × 1000 / 176400 ≈ 46.4 ms, half is 23.2 ms, so
        // 6 ms stays; only a buffer under 12 ms lowers it, and a cap that truncates to 0 is
        // ignored.
        if (latencyMs > bufferMs / 2.0F) {
            int latencyCap = (int) (bufferMs / 2.0F);

            if (latencyCap > 0) {
                latencyMs = latencyCap;
            }
        }

        // Playback is started before the mix thread exists; its first writes fill the buffer.
        audioTrack.play();

        // Sizes the mix block at 1024 values (512 frames) in and chunkFrames frames out, so the
        // mixer resamples each 512-frame block to the output block length.
        initNative(1024, 512, bufferValues, chunkFrames, sampleRate);
        // Starts with the global precue mode; setPrecueing changes it later.
        setPrecueing(AppGlobals.precueMode);

        deck1 = new Deck(0);
        deck2 = new Deck(1);

        // Fills the shared preset list only if no earlier engine or caller did.
        initPresets();

        running = true;
        smoother = new FFsmoother();
        recorder = new FFAudioRecorder(0);
        effects = new SoundFx(1024);

        mixThread = new Thread(new MixTask());
        decodeThread = new Thread(decodeTask = new DecodeTask());

        // Both threads start here and loop until release clears running; the decode thread idles
        // while no deck is loaded.
        decodeThread.start();
        mixThread.start();
    }

    /**
     * Stops the threads before anything they use is freed: running is cleared, both threads are
     * joined, and only then are the AudioTrack, decks, effects and recorder released.
     * stopRecording runs before recorder.release so the writer drains and the recorder is stopped
     * first. An interrupted join only prints its trace and the release continues.
     */
    public void release() {

        running = false;

        try {
            if (mixThread.isAlive()) {
                mixThread.join();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            if (decodeThread.isAlive()) {
                decodeThread.join();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        audioTrack.release();

        smoother.release();

        deck1.release();
        deck2.release();

        effects.release();

        stopRecording();
        recorder.release();

        disposeNative();

        // The lock is not reference counted, so one release frees it however many times it was
        // acquired.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Reads the format and bitrate preferences, starts the recorder at the current output rate and
     * block length, and on success resets the counters and starts a RecordWriter. Returns false
     * when recorder.start returns 0 or less, leaving recording off.
     */
    public boolean startRecording() {

        boolean result;

        recordFormat = AppGlobals.prefs.getInt("rf", 0);
        // Bitrate preference "rbr", 160 when unset; passed to the recorder unchanged.
        int bitrate = AppGlobals.prefs.getInt("rbr", 160);

        // The extension follows the format: format 0 gets .m4a and any other value .wav.
        recordPath = StoragePaths.getBasePath() + (recordFormat == 0 ? ".m4a" : ".wav");

        int chunkSize = AudioEngine.chunkFrames;

        if (recorder.start(chunkSize, recordPath, sampleRate, recordFormat, bitrate) > 0) {

            recordedSeconds = 0;

            // Each enqueued block adds this much to recordedSeconds: 512 frames at 44100 Hz is
            // about 11.6 ms.
            chunkSeconds = (double) chunkSize / sampleRate;

            // Set before the writer starts; the mix thread enqueues blocks only while this is true
            // and a writer exists.
            recording = true;

            recordWriter = new RecordWriter();
            recordWriter.start();

            result = true;

        } else {
            result = false;
        }

        return result;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * recording is cleared first so the mix thread stops enqueueing; then the writer is joined,
     * which lets it drain its queues, and only after that is the recorder stopped. A second call
     * does nothing.
     */
    public void stopRecording() {

        if (recording) {

            recording = false;

            stopRecordThread();

            recorder.stop();
        }
    }

    /**
     * Starts a glide back to speed 1.0 that the mix thread performs: 0.0005 per block while the
     * deck plays, so 1.1 takes 200 blocks, about 2.3 s at 11.6 ms each; a deck that is not playing
     * snaps to 1.0 on the next pass.
     */
    public void resetSpeed(int deckIndex) {
        if (deckIndex == 0) {
            deck1.rateChanging = true;
        } else {
            deck2.rateChanging = true;
        }
    }

    // Matches the tempo and beat phase of the given deck to the other deck
    public void sync(int deckIndex) {

        // Needs a beat grid on both decks, otherwise a toast is posted and nothing changes. Any
        // glide in progress is stopped so it does not pull the new speed back to 1.0.
        if (deck1.bpm > 0.0F && deck2.bpm > 0.0F) {

            deck1.rateChanging = false;
            deck2.rateChanging = false;

            if (deckIndex == 0) {

                // The target is the other deck's played tempo; altBpm is that tempo doubled or
                // halved towards this deck's own tempo, so the deck can lock at half or double
                // time.
                double masterBpm = deck2.bpm * deck2.speed;
                double currentBpm = deck1.bpm * deck1.speed;
                double altBpm;

                if (masterBpm < deck1.bpm) {
                    altBpm = 2.0 * masterBpm;
                } else {
                    altBpm = masterBpm / 2.0;
                }

                double rate = masterBpm / deck1.bpm;
                double altRate = altBpm / deck1.bpm;

                // Picks the direct or the half/double ratio. Example: master 128, deck bpm 126 at
                // speed 1: alt is 64, rate 1.016, altRate 0.508; both are in range, diff is -2
                // against altDiff 62, so speed becomes 1.016. With deck bpm 70 and master 140, alt
                // is 70, rate 2.0 is out of range, so altRate 1.0 is taken.
                if (MathUtils.inRange(rate, 0.5, 1.5)) {
                    if (MathUtils.inRange(altRate, 0.5, 1.5)) {
                        double diff = currentBpm - masterBpm;
                        double altDiff = currentBpm - altBpm;

                        if (Math.abs(altDiff) < Math.abs(diff)) {
                            deck1.speed = altRate;
                        } else {
                            deck1.speed = rate;
                        }
                    } else {
                        deck1.speed = rate;
                    }
                } else {
                    deck1.speed = altRate;
                }

                // A last fold into 0.5 to 1.5 for an altRate taken out of range: 0.4 becomes 0.8
                // and 1.6 becomes 0.8.
                if (deck1.speed < 0.5) {
                    deck1.speed *= 2.0;
                } else if (deck1.speed > 1.5) {
                    deck1.speed /= 2.0;
                }

            } else {

                // Same choice with deck 1 as master and deck 2 adjusted.
                double masterBpm = deck1.bpm * deck1.speed;
                double currentBpm = deck2.bpm * deck2.speed;
                double altBpm;

                if (masterBpm < deck2.bpm) {
                    altBpm = 2.0 * masterBpm;
                } else {
                    altBpm = masterBpm / 2.0;
                }

                double rate = masterBpm / deck2.bpm;
                double altRate = altBpm / deck2.bpm;

                if (MathUtils.inRange(rate, 0.5, 1.5)) {
                    if (MathUtils.inRange(altRate, 0.5, 1.5)) {
                        double diff = currentBpm - masterBpm;
                        double altDiff = currentBpm - altBpm;

                        if (Math.abs(altDiff) < Math.abs(diff)) {
                            deck2.speed = altRate;
                        } else {
                            deck2.speed = rate;
                        }
                    } else {
                        deck2.speed = rate;
                    }
                } else {
                    deck2.speed = altRate;
                }

                if (deck2.speed < 0.5) {
                    deck2.speed *= 2.0;
                } else if (deck2.speed > 1.5) {
                    deck2.speed /= 2.0;
                }
            }

            // Phase alignment needs both beat periods; without them only the tempo match above
            // applies.
            if (deck1.beatPeriod > 0.0 && deck2.beatPeriod > 0.0) {

                double pos1 = deck1.positionSeconds;
                double pos2 = deck2.positionSeconds;

                // Grid beat at or before pos1, stepped forward to the first beat not before pos1.
                // Example: period 0.5, offset 0.1, pos 1.23: rel 1.13, 1.13 - 0.13 + 0.1 = 1.1,
                // which is before 1.23, so nextBeat1 becomes 1.6.
                double rel1 = pos1 - deck1.beatOffset;
                double nextBeat1 = rel1 - rel1 % deck1.beatPeriod + deck1.beatOffset;

                while (nextBeat1 < pos1) {
                    nextBeat1 = deck1.beatPeriod + nextBeat1;
                }

                double rel2 = pos2 - deck2.beatOffset;
                double nextBeat2 = rel2 - rel2 % deck2.beatPeriod + deck2.beatOffset;

                while (nextBeat2 < pos2) {
                    nextBeat2 += deck2.beatPeriod;
                }

                // Track seconds until each deck's next beat; in the example above gap1 is 1.6 -
                // 1.23 = 0.37.
                double gap1 = nextBeat1 - pos1;
                double gap2 = nextBeat2 - pos2;

                if (deckIndex == 0) {

                    // gap2 / deck2.speed is the wall time until deck 2's next beat; times
                    // deck1.speed it is the track time deck 1 covers in that wait. Seeking to
                    // nextBeat1 minus that span makes both next beats arrive together. Example:
                    // gap2 0.2 s, both speeds 1, nextBeat1 1.6: target 1.4.
                    double target = nextBeat1 - gap2 / deck2.speed * deck1.speed;
                    // A target before the track start, or more than a tenth of a beat behind the
                    // position, is moved one beat later. With period 0.5 and pos 1.23 the limit is
                    // 1.18: a target of 1.2 is kept but 1.1 becomes 1.6.
                    double seekTo = target < 0.0 || target < pos1 - deck1.beatPeriod * 0.1 ? target + deck1.beatPeriod : target;

                    // Takes deck 1's lock and sets seekPending, so the mix thread recomputes its
                    // cursor on the next block.
                    deck1.seekSeconds(seekTo);

                    // If only the master is playing, the synced deck starts too.
                    if (deck2.isPlaying() && !deck1.isPlaying()) {
                        deck1.play();
                    }

                } else {

                    double target = nextBeat2 - gap1 / deck1.speed * deck2.speed;
                    double seekTo = target < 0.0 || target < pos2 - deck2.beatPeriod * 0.1 ? target + deck2.beatPeriod : target;

                    deck2.seekSeconds(seekTo);

                    if (deck1.isPlaying() && !deck2.isPlaying()) {
                        deck2.play();
                    }
                }
            }

        } else {

            // Posted to the main looper, since a Toast must be shown from a thread with a looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppGlobals.appContext, "Sync Failed!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Called on each play, pause, stop, reset and finish, so the wake lock follows whether at
     * least one deck is in the playing state.
     */
    private void updatePowerLock() {
        if (!deck1.isPlaying() && !deck2.isPlaying()) {
            setWakeLock(false);
        } else {
            setWakeLock(true);
        }
    }

    /**
     * The mix thread runs at urgent-audio priority so its blocking writes keep the output fed.
     */
    private void setMixPriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    /**
     * Decode thread priority -8: above the default 0 but below the mix thread's urgent-audio
     * level.
     */
    private void setDecodePriority() {
        android.os.Process.setThreadPriority(-8);
    }

    /**
     * Loader threads run at background priority so beat-grid lookups yield to the audio threads.
     */
    private static void setBackgroundPriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    // Points the deck's current chunk at the chunk that contains its position
    public static void seekCurrentChunk(Deck deck) {

        ChunkQueue chunks = deck.chunks;

        // The fast path keeps current while the position still lies in [current.time,
        // current.next.time); the position and chunk times share the deck's position unit.
        if (chunks.current == null || !(deck.positionFrames >= chunks.current.time)
                || chunks.current.next == null || !(deck.positionFrames < chunks.current.next.time)) {

            AudioChunk chunk = chunks.head;

            if (chunk != null) {

                AudioChunk following;

                // Walks each adjacent pair from the head. Example: chunks at 0, 1024 and 2048 with
                // position 1500 select the chunk at 1024; a position of 2100, inside the tail
                // chunk, matches no pair and leaves current null, as does a position before the
                // head.
                for (AudioChunk after = chunk.next; after != null; after = following) {

                    if (deck.positionFrames >= chunk.time && deck.positionFrames < after.time) {
                        chunks.current = chunk;
                        return;
                    }

                    following = after.next;
                    chunk = after;
                }

                chunks.current = null;
                return;
            }

            // An empty queue also leaves current null; the mix thread then reads nothing for the
            // deck.
            chunks.current = null;
        }
    }

    /**
     * Clears the writer's running flag and waits for it to drain and exit. Called from
     * stopRecording, which runs on the mix thread when the length limit is hit; any exception is
     * swallowed.
     */
    public void stopRecordThread() {
        try {
            if (recordWriter != null && recordWriter.isAlive()) {
                recordWriter.running = false;
                try {
                    recordWriter.join();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Notifies on the mix Thread object's monitor after each chunk insertion; any exception is
     * ignored.
     */
    private void notifyMixer() {
        try {
            synchronized (mixThread) {
                mixThread.notify();
            }
        } catch (Exception ex) {}
    }

    private void noOp(int deck, int output) {

    }

    /**
     * Replaces the wake lock and carries its held state to the new one, so changing flags keeps a
     * lock that playback holds. The caller's flags are combined with ON_AFTER_RELEASE.
     */
    public void createWakeLock(Context context, int flags) {

        boolean wasHeld = false;

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wasHeld = true;
                wakeLock.release();
            }
            wakeLock = null;
        }

        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ON_AFTER_RELEASE | flags, "Virtual DJ Player");
        // Not reference counted, so acquire and release act as on and off, matching setWakeLock's
        // isHeld checks.
        wakeLock.setReferenceCounted(false);

        if (wasHeld) {
            wakeLock.acquire();
        }
    }

    /**
     * Acquires or releases only on a change, and does nothing before createWakeLock has run.
     */
    private void setWakeLock(boolean held) {
        if (wakeLock != null) {
            if (held && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!held && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Builds the ten-value band presets once; each value is a fraction of the list's 12.0 maximum,
     * so 0.4 means 4.8 and -0.36 means -4.32 at scale 1.
     */
    public static void initPresets() {

        if (presets == null) {

            // maxGain 12.0: getScaledBands multiplies each fraction by it.
            presets = new PresetList(12.0);

            presets.add("Flat", new double[]{
                           0.0, 0.0, 0.0, 0.0, 0.0,
                           0.0, 0.0, 0.0, 0.0, 0.0
            });
            presets.add("Classical", new double[]{
                           0, 0, 0, 0, 0,
                           0, -0.36, -0.36, -0.36, -0.48
            });
            presets.add("Club", new double[]{
                           0, 0, 0.4, 0.28, 0.28,
                           0.28, 0.16, 0, 0, 0
            });
            presets.add("Dance", new double[]{
                           0.48, 0.36, 0.12, 0, 0,
                           -0.28, -0.36, -0.36, 0, 0
            });
            presets.add("Full Bass", new double[]{
                           -0.4, 0.48, 0.48, 0.28, 0.08,
                           -0.2, -0.4, -0.515, -0.551, -0.551
            });
            presets.add("Full Bass & Treble", new double[]{
                           0.36, 0.28, 0, -0.36, -0.24,
                           0.08, 0.4, 0.551, 0.6, 0.6
            });
            presets.add("Full Treble", new double[]{
                           -0.48, -0.48, -0.48, -0.2, 0.12,
                           0.551, 0.800, 0.800, 0.800, 0.835
            });
            presets.add("Headphones", new double[]{
                           0.240, 0.551, 0.28, -0.160, -0.12,
                           0.080, 0.240, 0.480, 0.640, 0.720
            });
            presets.add("Large Hall", new double[]{
                           0.515, 0.515, 0.28, 0.28, 0,
                           -0.240, -0.240, -0.240, 0, 0
            });
            presets.add("Live", new double[]{
                           -0.240, 0, 0.2, 0.28, 0.28,
                           0.28, 0.2, 0.12, 0.12, 0.12
            });
            presets.add("Party", new double[]{
                           0.36, 0.36, 0, 0, 0,
                           0, 0, 0, 0.36, 0.36
            });
            presets.add("Pop", new double[]{
                           -0.080, 0.24, 0.36, 0.4, 0.28,
                           0, -0.12, -0.12, -0.08, -0.08
            });
            presets.add("Reggae", new double[]{
                           0, 0, 0, -0.28, 0,
                           0.32, 0.32, 0, 0, 0
            });
            // Rock at scale 1: 0.4 × 12 = 4.8 on the first band and 0.551 × 12 ≈ 6.6 on the last
            // three.
            presets.add("Rock", new double[]{
                           0.4, 0.240, -0.28, -0.4, -0.16,
                           0.2, 0.44, 0.551, 0.551, 0.551
            });
            presets.add("Ska", new double[]{
                           -0.12, -0.24, -0.2, 0, 0.2,
                           0.28, 0.44, 0.48, 0.551, 0.45
            });
            presets.add("Soft", new double[]{
                           0.24, 0.080, 0, -0.12, 0,
                           0.2, 0.4, 0.48, 0.551, 0.6
            });
            presets.add("Soft Rock", new double[]{
                           0.2, 0.2, 0.12, 0, -0.2,
                           -0.28, -0.16, 0, 0.12, 0.44
            });
            presets.add("Techno", new double[]{
                           0.4, 0.28, 0, -0.28, -0.24,
                           0, 0.4, 0.48, 0.48, 0.44
            });
        }
    }

    //-----------------------

    // The mixer's state: peaks, precue settings, the limiter's gain and the output resampler.

    private float amplitudeDeck1;
    private float amplitudeDeck2;
    /**
     * 0 mixes a stereo master; 1 and 2 split master and cue across the two channels, as traced in
     * processMixLimitConvert.
     */
    private int precueMode;
    private boolean precueDeck1;
    private boolean precueDeck2;
    /**
     * Scales the cue signal before it is blended with the master.
     */
    private float precueLevel = 1.0F;
    /**
     * 0 sends only the cued decks to the cue side, 1 only the master; values between blend
     * linearly.
     */
    private float precueMix = 0.0F;
    /**
     * Gain applied to every mixed frame: cut at once so a frame stays within ±1, then raised by
     * 0.0005 per frame up to 1. It carries over between blocks.
     */
    private float limiterGain = 1.0F;
    /**
     * One limited block of mixFrames stereo frames, the resampler's source.
     */
    private float[] mixBlock;
    private int mixFrames;
    private int outFrames;
    /**
     * Last frame of the previous limited block; the resampler interpolates from it into the first
     * output frames across the block boundary.
     */
    private float lastMixL;
    private float lastMixR;

    /**
     * Zeroes the first length values; used to silence a deck's raw buffer.
     */
    public static void clearArrayNative(float[] arr, int length) {
        java.util.Arrays.fill(arr, 0, length, 0.0F);
    }

    /**
     * Drops the mix block; release calls it last, after the mix thread has stopped.
     */
    void disposeNative() {
        mixBlock = null;
    }

    /**
     * Peak of deck 1's input over the last mixed block, 0 when the deck did not sound; written by
     * the mix thread.
     */
    public float getAmplitudeDeck1() {
        return amplitudeDeck1;
    }

    public float getAmplitudeDeck2() {
        return amplitudeDeck2;
    }

    public float getPrecueLevel() {
        return precueLevel;
    }

    public float getPrecueMix() {
        return precueMix;
    }

    public boolean getPrecueOutputDeck1() {
        return precueDeck1;
    }

    public boolean getPrecueOutputDeck2() {
        return precueDeck2;
    }

    /**
     * blockValues values (blockFrames stereo frames) come in per deck; chunkFrames frames at
     * sampleRate go out, bufferValues values.
     */
    void initNative(int blockValues, int blockFrames, int bufferValues, int chunkFrames, int sampleRate) {
        mixBlock = new float[blockValues];
        mixFrames = blockFrames;
        outFrames = chunkFrames;
    }

    /**
     * Mixes one block: each playing deck's samples plus its effect signal, times its left and
     * right gains, summed. In precue mode 1 the master (mono) goes left and the cue right, in mode
     * 2 the other way round; the cue is the decks with precue output on, times the precue level,
     * blended with the master by the precue mix. A limiter keeps the result within ±1 (it drops at
     * once and recovers over about 50 ms), then the block is resampled to the output rate and
     * written as floats and as 16-bit. Each deck's peak before its gains is kept for the meters.
     */
    void processMixLimitConvert(float[] deck1RawValues,
                                float[] deck2RawValues,
                                float[] convertTo,
                                short[] convertToPcm,
                                boolean chunkPlaying1,
                                boolean chunkPlaying2,
                                float gain1L,
                                float gain2L,
                                float gain1R,
                                float gain2R,
                                float[] fxDeck1,
                                float[] fxDeck2) {

        float peak1 = 0.0F;
        float peak2 = 0.0F;

        // Walks mixFrames stereo frames; the deck arrays, and the effect arrays when given, must
        // hold at least 2 × mixFrames values.
        for (int i = 0; i < mixFrames * 2; i += 2) {

            float l1 = 0.0F, r1 = 0.0F, l2 = 0.0F, r2 = 0.0F;

            // A deck not flagged playing adds 0 to both the mix and its peak, whatever its buffer
            // holds.
            if (chunkPlaying1) {
                l1 = deck1RawValues[i] + (fxDeck1 != null ? fxDeck1[i] : 0.0F);
                r1 = deck1RawValues[i + 1] + (fxDeck1 != null ? fxDeck1[i + 1] : 0.0F);
                peak1 = Math.max(peak1, Math.max(Math.abs(l1), Math.abs(r1)));
            }
            if (chunkPlaying2) {
                l2 = deck2RawValues[i] + (fxDeck2 != null ? fxDeck2[i] : 0.0F);
                r2 = deck2RawValues[i + 1] + (fxDeck2 != null ? fxDeck2[i + 1] : 0.0F);
                peak2 = Math.max(peak2, Math.max(Math.abs(l2), Math.abs(r2)));
            }

            // Gains are per side: gain1L only scales deck 1's left sample, so unequal left and
            // right gains pan the deck.
            float left = l1 * gain1L + l2 * gain2L;
            float right = r1 * gain1R + r2 * gain2R;

            // Example for mode 1 with precueMix 0.25, only deck 1 cued, level 1: left is the mono
            // master, right is 0.75 × deck 1's mono signal + 0.25 × master. Mode 2 swaps the
            // sides. The cue takes each deck before its gains, so a deck faded out of the master
            // can still be heard on the cue side.
            if (precueMode != 0) {
                float master = (left + right) * 0.5F;
                float cue = ((precueDeck1 ? (l1 + r1) * 0.5F : 0.0F) + (precueDeck2 ? (l2 + r2) * 0.5F : 0.0F)) * precueLevel;
                cue = cue * (1.0F - precueMix) + master * precueMix;
                left = precueMode == 1 ? master : cue;
                right = precueMode == 1 ? cue : master;
            }

            // Example: a frame at 2.0 with gain 1.0 sets the gain to 0.5 and comes out at exactly
            // 1.0; the gain then climbs 0.0005 per frame, so it takes 1000 frames, about two
            // blocks, to get back to 1.0 unless louder frames cut it again.
            float level = Math.max(Math.abs(left), Math.abs(right));

            if (level * limiterGain > 1.0F) {
                limiterGain = 1.0F / level;
            }

            mixBlock[i] = left * limiterGain;
            mixBlock[i + 1] = right * limiterGain;
            // Raised after the frame is written, so the frame that set the gain sits exactly at
            // full scale.
            limiterGain = Math.min(1.0F, limiterGain + 0.0005F);
        }

        amplitudeDeck1 = peak1;
        amplitudeDeck2 = peak2;

        // Output frame j lies (j + 1) × mixFrames / outFrames - 1 frames in, where -1 is the last
        // frame of the block before.
        double step = (double) mixFrames / outFrames;

        // Linear resampling from mixFrames to outFrames frames. At 44100 Hz the step is 1, t = j
        // and each output copies mix frame j. At 48000 Hz the step is 512 / 557 ≈ 0.919: output 0
        // has t ≈ -0.081, k = -1, f ≈ 0.919, blending the previous block's last frame with frame
        // 0, and output 556 lands on frame 511, the last.
        for (int j = 0; j < outFrames; j++) {
            double t = (j + 1) * step - 1.0;
            int k = (int) Math.floor(t);
            float f = (float) (t - k);
            // n is capped at the last frame so a t just under an integer cannot index past the
            // block.
            int n = Math.min(k + 1, mixFrames - 1);
            float aL = k < 0 ? lastMixL : mixBlock[2 * k];
            float aR = k < 0 ? lastMixR : mixBlock[2 * k + 1];
            convertTo[2 * j] = aL + (mixBlock[2 * n] - aL) * f;
            convertTo[2 * j + 1] = aR + (mixBlock[2 * n + 1] - aR) * f;
            // Interpolated values lie between two limited samples, so × 32767 stays within the
            // short range.
            convertToPcm[2 * j] = (short) Math.round(convertTo[2 * j] * 32767.0F);
            convertToPcm[2 * j + 1] = (short) Math.round(convertTo[2 * j + 1] * 32767.0F);
        }

        // Saved for the next call's first output frame; the first block after construction
        // interpolates from 0.
        lastMixL = mixBlock[2 * mixFrames - 2];
        lastMixR = mixBlock[2 * mixFrames - 1];
    }

    public void setPrecueLevel(float value) {
        precueLevel = value;
    }

    public void setPrecueMix(float value) {
        precueMix = value;
    }

    public void setPrecueOutputDeck1(boolean state) {
        precueDeck1 = state;
    }

    public void setPrecueOutputDeck2(boolean state) {
        precueDeck2 = state;
    }

    /**
     * Takes effect on the next mixed frame; 0 turns precue off.
     */
    public void setPrecueing(int mode) {
        precueMode = mode;
    }

    // ---------------------------------

    public static class PresetList {
        /**
         * Full-scale gain that the stored fractions are multiplied by.
         */
        double maxGain = 12.0;
        private ArrayList<String> names = new ArrayList<String>();
        private ArrayList<double[]> bands = new ArrayList<double[]>();

        public PresetList() {}

        public PresetList(double gain) {
            maxGain = gain;
        }

        /**
         * Names and band arrays stay in step at the same index; the array is stored as given, so a
         * later change to it shows in every scaled copy.
         */
        public void add(String name, double[] bandGains) {

            names.add(name);
            bands.add(bandGains);
        }

        public int size() {
            return names.size();
        }

        public String getName(int index) {
            return names.get(index);
        }

        /**
         * Bands at full scale: each fraction times maxGain.
         */
        public double[] getBands(int index) {
            return getScaledBands(index, 1.0);
        }

        /**
         * Returns a new array each call with fraction × maxGain × scale. Example: Rock's first
         * band 0.4 at scale 0.5 gives 0.4 × 12 × 0.5 = 2.4. An index outside 0 to size() - 1
         * throws from the list.
         */
        public double[] getScaledBands(int index, double scale) {

            double[] fractions = bands.get(index);
            double[] scaledBands = new double[fractions.length];

            for (int i = 0; i < fractions.length; i++) {
                scaledBands[i] = maxGain * scale * fractions[i];
            }

            return scaledBands;
        }
    }

    //---------------------

    class DecodeTask implements Runnable {

        /**
         * Loops over both decks keeping each ChunkQueue around the position: forward play wants
         * chunks from about loadSpan before to loadSpan after the position and trims those ending
         * more than totalSpan behind, and reverse play mirrors the trim. Each pass decodes at most
         * one run of chunks per deck or counts the deck idle, and the thread sleeps only when both
         * decks were idle or neither is loaded.
         */
        @Override
        public void run() {

            setDecodePriority();

            // Scratch list for backward decoding, reused across passes and cleared after each
            // prepend.
            ArrayList<AudioChunk> fwdQ = new ArrayList<AudioChunk>();

            while (running) {

                // Decks that needed no decoding and decks without a track
                int idleDecks = 0;
                int unloadedDecks = 0;

                for (int deckIndex = 0; deckIndex < 2; deckIndex++) {

                    Deck deck;

                    if (deckIndex == 0) {
                        deck = deck1;
                    } else {
                        deck = deck2;
                    }

                    // Direction and position are read once per pass; the mix thread may change
                    // them meanwhile, and the next pass catches up.
                    boolean reverse = deck.reverse;
                    double nowPos = deck.positionFrames;
                    ChunkQueue chunks = deck.chunks;

                    if (deck.isLoaded()) {

                        // busy stays true while this deck's queue is worked on; Deck.reset waits
                        // on it before clearing the queue.
                        deck.busy = true;

                        // Set by seeks to an undecoded position or by setScale; dropping the queue
                        // sends this pass down the seeked path.
                        if (deck.resyncPending) {
                            deck.resyncPending = false;
                            chunks.clear();
                        }

                        boolean loadNeeded;
                        boolean appendForward;
                        boolean seeked;

                        if (!reverse) {

                            // Numbers at 44100 Hz (loadSpan 110250, margin 24255, totalSpan
                            // 134505) with position 441000: chunks ending at or before 306495 are
                            // dropped, keepFrom is 330750 and loadEnd 551250.
                            double trimPos = nowPos - deck.totalSpan;
                            double keepFrom = nowPos - deck.loadSpan;

                            if (keepFrom < 0.0) {
                                keepFrom = 0.0;
                            }

                            double loadEnd = deck.loadSpan + nowPos;

                            boolean tailReady = false;
                            loadNeeded = false;

                            // Trims from the front; a chunk ends at time + duration, so only
                            // chunks wholly behind trimPos go.
                            while (chunks.head != null && chunks.head.time + chunks.head.duration <= trimPos) {
                                chunks.removeHead();
                            }

                            AudioChunk headChunk;
                            AudioChunk tailChunk;

                            if (chunks.head != null && chunks.tail != null) {

                                headChunk = chunks.head;
                                tailChunk = chunks.tail;

                                if (nowPos >= headChunk.time && nowPos <= tailChunk.time) {
                                    // Position is within the loaded chunks
                                    seeked = false;
                                } else if (nowPos > tailChunk.time && nowPos < tailChunk.time + deck.margin) {
                                    // Slightly past the tail, keep appending
                                    seeked = false;
                                } else {
                                    // Anywhere else the queued chunks cannot be played from: the
                                    // queue is emptied and decoding restarts at the position.
                                    chunks.clear();
                                    seeked = true;
                                }
                            } else {
                                seeked = true;
                                headChunk = null;
                                tailChunk = null;
                            }

                            if (!seeked) {

                                // Extends the tail while it starts before loadEnd and is not the
                                // silent end marker; the extractor is moved to the tail only when
                                // its sample time differs, so a sequential read goes on without a
                                // seek. Decoding then runs until a chunk at or past tail.time +
                                // margin arrives.
                                if (!(tailChunk.time >= loadEnd) && !tailChunk.silent) {

                                    if (deck.extractor.getSampleTime(0) != tailChunk.time) {
                                        deck.extractor.resumeAt((long) tailChunk.time, 0);
                                    }

                                    loadNeeded = true;
                                    nowPos = tailChunk.time + deck.margin;

                                } else {
                                    // The tail already reaches loadEnd or is the end marker.
                                    tailReady = true;
                                }

                            } else {

                                loadNeeded = true;

                                // Seeks the extractor a tenth of the margin before the position
                                // (clamped at 0), unless its sample time is such that the position
                                // lies in [seekStart + chunk duration, seekStart + margin);
                                // decoding then runs to position + margin.
                                double seekStart = deck.extractor.getSampleTime(0);

                                if (!(nowPos >= deck.extractor.getChunkDuration() + seekStart) || !(nowPos < seekStart + deck.margin)) {

                                    nowPos -= deck.margin * 0.1;

                                    if (nowPos < 0.0) {
                                        nowPos = 0.0;
                                    }

                                    deck.extractor.seekTo((long) nowPos, 0);
                                }

                                nowPos += deck.margin;
                            }

                            // With the tail ready, the gap behind is checked: if the head starts
                            // after keepFrom, decoding goes backwards from head.time - margin up
                            // to the head. Example with keepFrom 330750 and the head at 400000:
                            // the extractor seeks to 375745 in mode 1 and the chunks before 400000
                            // are prepended.
                            if (tailReady && headChunk.time > keepFrom) {
                                loadNeeded = true;
                                nowPos = headChunk.time;
                                deck.extractor.seekTo((long) (headChunk.time - deck.margin), 1);
                            }

                            // Forward appending unless only the backfill is needed.
                            appendForward = !tailReady;

                        } else {

                            // Reverse play: chunks starting at or beyond position + totalSpan are
                            // dropped from the tail, since play moves away from them.
                            double trimPos = nowPos + deck.totalSpan;
                            double keepFrom = nowPos - deck.loadSpan;

                            if (keepFrom < 0.0) {
                                keepFrom = 0.0;
                            }

                            double loadEnd = deck.loadSpan + nowPos;

                            loadNeeded = false;

                            while (chunks.tail != null && chunks.tail.time >= trimPos) {

                                chunks.removeTail();

                                // Remembered so that turning scale smoothing off later forces a
                                // resync.
                                if (deck.scaleSmoothing) {
                                    deck.scaleDeferred = true;
                                }
                            }

                            AudioChunk headChunk;
                            AudioChunk tailChunk;

                            if (chunks.head != null && chunks.tail != null) {

                                headChunk = chunks.head;
                                tailChunk = chunks.tail;

                                if (nowPos >= headChunk.time && nowPos <= tailChunk.time) {
                                    // Position is within the loaded chunks
                                    seeked = false;
                                } else if (nowPos < headChunk.time && nowPos > headChunk.time - deck.margin) {
                                    // Slightly before the head, keep prepending
                                    seeked = false;
                                } else {
                                    chunks.clear();
                                    seeked = true;
                                }

                            } else {
                                seeked = true;
                                headChunk = null;
                                tailChunk = null;
                            }

                            if (!seeked) {

                                // A head at or before keepFrom means nothing is missing behind the
                                // position, so only the forward end may need work; otherwise
                                // decoding goes backwards from head.time - margin to the head.
                                if (headChunk.time <= keepFrom) {
                                    appendForward = true;
                                } else {
                                    deck.extractor.seekTo((long) (headChunk.time - deck.margin), 1);
                                    loadNeeded = true;
                                    nowPos = headChunk.time;
                                    appendForward = false;
                                }

                            } else {

                                // After a jump, decoding goes backwards from position - margin up
                                // to the position, so the chunks a reverse read needs come first.
                                loadNeeded = true;
                                deck.extractor.seekTo((long) (nowPos - deck.margin), 1);
                                appendForward = false;
                            }

                            // A silent tail means the track's end is already queued.
                            if (appendForward && tailChunk.silent) {
                                appendForward = false;
                            }

                            // Reverse play still keeps a forward cushion: the tail is extended to
                            // loadEnd as in forward play.
                            if (appendForward && tailChunk.time < loadEnd) {

                                if (deck.extractor.getSampleTime(0) != tailChunk.time) {
                                    deck.extractor.resumeAt((long) tailChunk.time, 0);
                                }

                                loadNeeded = true;
                                nowPos = tailChunk.time + deck.margin;
                            }
                        }

                        if (loadNeeded) {

                            if (appendForward) {

                                // Consecutive null reads; five in a row end this pass's decoding,
                                // a real chunk resets the count, and the next pass tries again.
                                int nullReads = 0;
                                boolean firstChunk = true;
                                // Chunks taken from the extractor's pending queue after the last
                                // normal read; used to retime them when the next read does not
                                // move past them.
                                int pendingCount = 0;

                                while (true) {

                                    AudioChunk decodeChunk = new AudioChunk();
                                    float[] sampleData = deck.extractor.readSamples(0);

                                    // End of stream: an empty silent marker at totalFrames closes
                                    // the queue; insert moves it to the tail's end if totalFrames
                                    // is not past the tail, and the mix thread finishes the deck
                                    // on reaching it.
                                    if (deck.extractor.isEndOfStream()) {

                                        decodeChunk.time = deck.totalFrames;
                                        decodeChunk.silent = true;
                                        decodeChunk.duration = 0.0;
                                        chunks.insert(decodeChunk, true);
                                        notifyMixer();

                                        break;
                                    }

                                    if (sampleData == null) {

                                        if (++nullReads >= 5) {
                                            break;
                                        }

                                    } else {

                                        nullReads = 0;

                                        decodeChunk.samples = sampleData;
                                        decodeChunk.time = deck.extractor.getSampleTime(0);
                                        decodeChunk.duration = deck.extractor.getChunkDuration();
                                        decodeChunk.altSamples = deck.extractor.getAltSamples();

                                        // Spread the times of the previously drained chunks evenly
                                        // when they did not advance past this one
                                        if (pendingCount > 0) {

                                            try {

                                                // Walks back pendingCount chunks from the tail to a
                                                // base and spaces the chunks after it evenly up to
                                                // the new chunk's time, stopping before the tail.
                                                // Example: base at 1000, pendingCount 3, new chunk
                                                // at 1400: the step is 400 / 4 = 100, the two chunks
                                                // after the base become 1100 and 1200, and the tail
                                                // keeps its time. A walk past the head throws and is
                                                // ignored.
                                                AudioChunk baseChunk = chunks.tail;

                                                if (baseChunk.time >= decodeChunk.time) {

                                                    for (int i = 0; i < pendingCount; i++) {
                                                        baseChunk = baseChunk.prev;
                                                    }

                                                    pendingCount++;

                                                    double step = (decodeChunk.time - baseChunk.time) / pendingCount;
                                                    double stepNo = 1.0;

                                                    AudioChunk fixChunk = baseChunk.next;

                                                    while (fixChunk.next != null) {
                                                        fixChunk.time = baseChunk.time + step * stepNo;
                                                        fixChunk = fixChunk.next;
                                                        stepNo += 1.0;
                                                    }
                                                }

                                            } catch (Exception ex) {}
                                        }

                                        // Linked only if later than the tail; a chunk at or before
                                        // the tail's time is dropped, which also drops repeats.
                                        chunks.insert(decodeChunk, true);

                                        // After a seek the first decoded chunk can start past the
                                        // wanted position; the position moves up to it so the mix
                                        // thread starts inside decoded audio.
                                        if (firstChunk && seeked && !reverse && deck.positionFrames < decodeChunk.time) {
                                            deck.setPosition(decodeChunk.time);
                                        }

                                        firstChunk = false;

                                        notifyMixer();

                                        pendingCount = 0;

                                        // Some reads leave more decoded blocks behind; each is
                                        // queued right away with the extractor's current time.
                                        if (deck.extractor.hasPendingSamples()) {

                                            pendingCount = 0;

                                            while (true) {

                                                float[] pendingData = deck.extractor.readPendingSamples(0);

                                                if (pendingData == null) {
                                                    break;
                                                }

                                                decodeChunk = new AudioChunk();
                                                decodeChunk.samples = pendingData;
                                                decodeChunk.time = deck.extractor.getSampleTime(0);
                                                decodeChunk.duration = deck.extractor.getChunkDuration();
                                                decodeChunk.altSamples = deck.extractor.getAltSamples();

                                                chunks.insert(decodeChunk, true);

                                                pendingCount++;

                                                notifyMixer();
                                            }
                                        }

                                        // Stops once the last queued chunk reaches the target set
                                        // above, tail.time + margin or position + margin.
                                        if (decodeChunk.time >= nowPos) {
                                            break;
                                        }
                                    }
                                }

                            } else {

                                // Backward decoding: the extractor reads in mode 1 from the seek
                                // point, and chunks are collected in fwdQ until one reaches the
                                // target, then prepended.
                                int nullReads = 0;

                                while (true) {

                                    AudioChunk decodeChunk = new AudioChunk();
                                    float[] sampleData = deck.extractor.readSamples(1);

                                    // End of stream here also appends the silent end marker at the
                                    // tail.
                                    if (deck.extractor.isEndOfStream()) {

                                        decodeChunk.time = deck.totalFrames;
                                        decodeChunk.silent = true;
                                        decodeChunk.duration = 0.0;

                                        chunks.insert(decodeChunk, true);

                                        notifyMixer();

                                        break;
                                    }

                                    if (sampleData == null) {

                                        // Up to four null reads retry; the fifth falls through to
                                        // the break and keeps what was collected.
                                        if (++nullReads < 5) {
                                            continue;
                                        }

                                    } else {

                                        nullReads = 0;

                                        decodeChunk.samples = sampleData;
                                        decodeChunk.time = deck.extractor.getSampleTime(1);
                                        decodeChunk.duration = deck.extractor.getChunkDuration();
                                        decodeChunk.altSamples = deck.extractor.getAltSamples();

                                        fwdQ.add(decodeChunk);

                                        if (deck.extractor.hasPendingSamples()) {

                                            while (true) {

                                                float[] pendingData = deck.extractor.readPendingSamples(1);

                                                if (pendingData == null) {
                                                    break;
                                                }

                                                decodeChunk = new AudioChunk();
                                                decodeChunk.samples = pendingData;
                                                decodeChunk.time = deck.extractor.getSampleTime(1);
                                                decodeChunk.duration = deck.extractor.getChunkDuration();
                                                decodeChunk.altSamples = deck.extractor.getAltSamples();

                                                fwdQ.add(decodeChunk);
                                            }
                                        }

                                        // Keeps reading until the last collected chunk reaches the
                                        // target: the old head's time or the position.
                                        if (!(decodeChunk.time >= nowPos)) {
                                            continue;
                                        }
                                    }

                                    break;
                                }

                                // Prepend from the latest to the earliest chunk
                                for (int i = fwdQ.size() - 1; i >= 0; i--) {
                                    chunks.insert(fwdQ.get(i), false);
                                    notifyMixer();
                                }

                                fwdQ.clear();
                            }

                        } else {
                            idleDecks++;
                        }

                        // Released before the next deck or the wait.
                        deck.busy = false;

                    } else {
                        // A deck without a track needs no decoding either.
                        idleDecks++;
                        unloadedDecks++;
                    }
                }

                // The thread sleeps 11 ms (a deck's load wakes it) only when both decks needed no
                // decoding or neither has a track. Otherwise the next pass starts at once.
                if (idleDecks != 2 && unloadedDecks != 2) {
                    continue;
                }

                synchronized (this) {
                    try {
                        wait(11L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    // ------ MIX THREAD

    class MixTask implements Runnable {

        /**
         * Each pass builds one block: for each playing deck it reads samples from the chunk queue
         * at the deck's rate, runs them through the deck processor and effects, then mixes,
         * limits, resamples and writes the block to the AudioTrack and, when recording, to the
         * writer. Once nothing has sounded for a while it stops writing and polls every 5 ms.
         */
        @Override
        public void run() {

            setMixPriority();

            // mixRaw and mixPcm hold bufferValues interleaved values, so each write is
            // bufferValues / 2 stereo frames. At the defaults that is 1024 values, or 512 frames,
            // about 11.6 ms.
            float[] mixRaw = new float[AudioEngine.bufferValues];

            // Per-deck read buffers; each block resizes them to the number of values the deck's
            // rate needs.
            FrameBuffer deck1Transport = new FrameBuffer(1024, 4096);
            FrameBuffer deck2Transport = new FrameBuffer(1024, deck1Transport.data.length);

            // Processor output per deck, 1024 values (512 frames), which is the mixer's input
            // block.
            float[] deck1Raw = new float[1024];
            float[] deck2Raw = new float[1024];

            short[] mixPcm = new short[AudioEngine.bufferValues];

            // Per deck: Stopped is true when the previous block was not processed, Continuous
            // tells the processor the previous block was processed, and NeedsClear marks a raw
            // buffer still holding drained output.
            boolean deck1Stopped = true;

            // Blocks in a row with no deck sounding and no recording; held at 11 once reached.
            int silentMixCount = 0;

            boolean deck2NeedsClear = true;
            boolean deck1NeedsClear = true;

            boolean deck2Continuous = false;
            boolean deck1Continuous = false;

            boolean deck2Stopped = true;

            while (running) {

                // ---------------------  DECK 1

                Deck deck = deck1;
                ChunkQueue chunks = deck.chunks;

                boolean deck1Playing;

                if (deck.isLoaded()) {

                    if (deck.isPlaying()) {

                        // Set true only once a full read block is gathered or the end of the track
                        // is padded.
                        deck1Playing = false;

                        // Glide the speed back to 1.0
                        if (deck.rateChanging) {
                            // Steps 0.0005 per block towards 1.0 and clamps exactly to 1.0 when it
                            // crosses; the new speed is dispatched each step.
                            if (deck.speed > 1.0) {
                                deck.speed -= 0.0005;
                                if (deck.speed < 1.0) {
                                    deck.speed = 1.0;
                                    deck.rateChanging = false;
                                }
                            } else if (deck.speed < 1.0) {
                                deck.speed += 0.0005;
                                if (deck.speed > 1.0) {
                                    deck.speed = 1.0;
                                    deck.rateChanging = false;
                                }
                            } else {
                                deck.rateChanging = false;
                            }

                            try {
                                // Reports the speed to the controller under event 65 (66 for deck
                                // 2); failures, such as no launcher instance, are ignored.
                                AndroidLauncher.instance.controller.getDispatcher().dispatch(65, Double.valueOf(deck.speed));
                            } catch (Exception ex) {}
                        }

                        double rate;

                        if (deck.scaleSmoothing) {

                            // Moves 40% of the remaining gap each block, or jumps when the gap is
                            // outside ±2. Example: smoothed 1.0, target 1.5: 1.2, then 1.32, then
                            // 1.392.
                            if (MathUtils.inRange(deck.targetScale - deck.smoothedScale, -2.0, 2.0)) {
                                deck.smoothedScale += 0.4 * (deck.targetScale - deck.smoothedScale);
                            } else {
                                deck.smoothedScale = deck.targetScale;
                            }

                            rate = deck.speed * deck.smoothedScale;

                        } else {
                            rate = deck.speed;
                        }

                        // offset is added to the rate; a sum below 0 plays the deck backwards at
                        // its magnitude.
                        double readRate = rate + deck.offset;

                        if (readRate < 0.0) {
                            readRate = -readRate;
                            deck.reverse = true;
                        } else {
                            deck.reverse = false;
                        }

                        double allocStart = System.nanoTime();

                        // Pull enough interleaved samples for 512 output frames at the current
                        // rate: (int)(readRate × 512) stereo frames, doubled to floats. Rate 1.0
                        // gives 1024 values, 1.25 gives 1280 and 0.3 gives 306. Doubling keeps the
                        // size even, so left and right stay paired and the reverse loop's
                        // two-value steps end exactly on the size.
                        // The fraction left over is carried to the next block.
                        readRate += deck.rateCarry / 512.0;
                        // Example: readRate 1.001 gives 512.512, so 512 frames are read and 0.512
                        // carried; the next block adds 0.001, giving 513.024, so 513 frames are
                        // read and 0.024 carried.
                        deck.rateCarry = readRate * 512.0 - (int) (readRate * 512.0);
                        deck1Transport.resize((int) (readRate * 512.0) * 2);

                        double allocMs = (System.nanoTime() - allocStart) / 1E06;

                        if (allocMs > 1.0) {
                            Log.e("Frame:", "Alloc Time " + allocMs);
                        }

                        // Below 6 values, that is fewer than 3 stereo frames (readRate 0.005 gives
                        // 4), nothing is read this block and deck1Playing stays false, so the deck
                        // drains and then goes quiet.
                        if (deck1Transport.size >= 6) {

                            // The lock keeps a seek from moving the current chunk or cursor while
                            // the block is read.
                            synchronized (deck.lock) {

                                // Resolves the chunk for the position; with no match current is
                                // null and nothing is read, so the deck stays quiet until the
                                // decode thread fills the gap.
                                seekCurrentChunk(deck);

                                if (chunks.current != null) {

                                    int level = 0;

                                    try {

                                        if (!deck.reverse) {

                                            forward1:
                                            while (chunks.current != null) {

                                                // The silent end marker: what was read is padded
                                                // with zeros and played, the position is set to the
                                                // end and the deck finishes, which unloads it.
                                                if (chunks.current.silent) {

                                                    deck.cursor = 0;

                                                    if (level > 0) {
                                                        for (; level < deck1Transport.size; level++) {
                                                            deck1Transport.data[level] = 0.0F;
                                                        }
                                                        deck1Playing = true;
                                                    }

                                                    deck.setPosition(deck.totalFrames);
                                                    deck.finishPlayback();
                                                    break;
                                                }

                                                if (deck.seekPending) {
                                                    deck.seekPending = false;
                                                    // Recompute the read index from the new position
                                                    // inside this chunk, truncated to an even index so
                                                    // reading starts on a left sample. With valuesPerFrame
                                                    // 2 and a 445.41-frame difference, 890.82 / 2 = 445.41
                                                    // truncates to 445, giving index 890.
                                                    deck.cursor = (int) ((deck.positionFrames - chunks.current.time) * deck.valuesPerFrame / 2.0) * 2;
                                                }

                                                if (deck.cursor < 0) {
                                                    deck.cursor = 0;
                                                }

                                                // A cursor at or past the chunk's end skips to the
                                                // next chunk with the cursor back at 0.
                                                if (deck.cursor < chunks.current.samples.length) {

                                                    boolean last;

                                                    // Copies value by value; the block can end in the
                                                    // middle of a chunk, leaving the cursor there for
                                                    // the next block.
                                                    do {

                                                        last = false;

                                                        deck1Transport.data[level++] = chunks.current.samples[deck.cursor++];

                                                        if (deck.cursor >= chunks.current.samples.length) {
                                                            last = true;
                                                        }

                                                        if (level >= deck1Transport.size) {

                                                            deck1Playing = true;

                                                            // The position follows the cursor at blockScale per
                                                            // value. At 44100 Hz blockScale is 0.5, so a cursor
                                                            // of 890 puts the position 445 past the chunk start.
                                                            deck.setPosition(chunks.current.time + deck.cursor * deck.blockScale);

                                                            // The block ended exactly at the chunk's end; the
                                                            // position moves to the next chunk so the next block
                                                            // starts there at cursor 0.
                                                            if (last) {

                                                                deck.cursor = 0;

                                                                if (chunks.current.next != null && !chunks.current.next.silent) {
                                                                    deck.setPosition(chunks.current.next.time);
                                                                }

                                                                break forward1;
                                                            }

                                                            // Keep the position inside the current chunk
                                                            if (chunks.current.next != null && !chunks.current.next.silent
                                                                    && deck.positionFrames >= chunks.current.next.time) {
                                                                // Needed because the cursor still indexes this
                                                                // chunk: if the position crossed next.time,
                                                                // seekCurrentChunk would switch chunks on the next
                                                                // block and the cursor would point into the wrong
                                                                // one. 98% of the way keeps it just short.
                                                                deck.setPosition(chunks.current.time + (chunks.current.next.time - chunks.current.time) * 0.98);
                                                            }

                                                            break forward1;
                                                        }

                                                    } while (!last);

                                                    // The chunk ran out before the block filled, so
                                                    // reading continues from the start of the next
                                                    // chunk.
                                                    deck.cursor = 0;

                                                } else {
                                                    deck.cursor = 0;
                                                }

                                                // Running off the end (null) leaves the block short
                                                // and deck1Playing false.
                                                chunks.current = chunks.current.next;
                                            }

                                        } else {

                                            reverse1:
                                            while (chunks.current != null) {

                                                // Same even-index recompute as in forward play.
                                                if (deck.seekPending) {
                                                    deck.seekPending = false;
                                                    deck.cursor = (int) ((deck.positionFrames - chunks.current.time) * deck.valuesPerFrame / 2.0) * 2;
                                                }

                                                // The cursor must leave room for a pair; an
                                                // out-of-range cursor is pulled to the last pair,
                                                // and a spent one (below 1) restarts there.
                                                if (deck.cursor > chunks.current.samples.length - 2) {
                                                    deck.cursor = chunks.current.samples.length - 2;
                                                }

                                                if (deck.cursor < 1) {
                                                    deck.cursor = chunks.current.samples.length - 2;
                                                }

                                                boolean last;

                                                do {

                                                    last = false;

                                                    // Each step copies the pair at cursor and cursor+1
                                                    // and then moves back two, so one stereo frame is
                                                    // written per step.
                                                    deck1Transport.data[level++] = chunks.current.samples[deck.cursor];
                                                    deck1Transport.data[level++] = chunks.current.samples[deck.cursor + 1];

                                                    deck.cursor -= 2;

                                                    // Cursor -1 marks the chunk spent; if the block
                                                    // fills now, the position falls just before the
                                                    // chunk start, so seekCurrentChunk picks the earlier
                                                    // chunk on the next block.
                                                    if (deck.cursor < 1) {
                                                        deck.cursor = -1;
                                                        last = true;
                                                    }

                                                    if (level >= deck1Transport.size) {
                                                        deck1Playing = true;
                                                        deck.setPosition(chunks.current.time + deck.cursor * deck.blockScale);
                                                        break reverse1;
                                                    }

                                                } while (!last);

                                                // Moves to the earlier chunk; passing the head (prev
                                                // null) ends the read with the block short.
                                                chunks.current = chunks.current.prev;
                                            }
                                        }

                                    } catch (Exception ex) {
                                        // Any failure while copying, such as a chunk without
                                        // samples, drops this block's read.
                                        deck1Playing = false;
                                    }
                                }
                            }
                        }

                        // Loop bounds come from computeLoop as loopStartSeconds × sampleRate, and
                        // seekSeconds applies the same factor, so the jump lands on loopStart.
                        // loopEnd is exclusive.
                        if (deck.looping && (deck.positionFrames < deck.loopStart || deck.positionFrames >= deck.loopEnd)) {
                            deck.seekSeconds(deck.loopStartSeconds);
                        }

                    } else {

                        // A deck that is not playing skips the glide and snaps to 1.0.
                        if (deck.rateChanging) {
                            deck.speed = 1.0;
                            deck.rateChanging = false;

                            try {
                                AndroidLauncher.instance.controller.getDispatcher().dispatch(65, Double.valueOf(deck.speed));
                            } catch (Exception ex) {}
                        }

                        // Recomputes the cursor while the deck is not playing so play resumes at
                        // the seek point; with no current chunk the null access throws,
                        // seekPending stays set and the next pass tries again.
                        if (deck.seekPending) {
                            try {
                                seekCurrentChunk(deck);
                                deck.cursor = (int) ((deck.positionFrames - chunks.current.time) * deck.valuesPerFrame / 2.0) * 2;
                                deck.seekPending = false;
                            } catch (Exception ex) {}
                        }

                        noOp(0, -1);

                        deck1Playing = false;
                    }

                } else {
                    deck1Playing = false;
                }

                // ---------------------  DECK 2

                deck = deck2;
                // Deck 2 repeats deck 1's steps with its own buffer, flags and labels, and
                // dispatches its speed under event 66.
                chunks = deck.chunks;

                boolean deck2Playing;

                if (deck.isLoaded()) {

                    if (deck.isPlaying()) {

                        deck2Playing = false;

                        // Glide the speed back to 1.0
                        if (deck.rateChanging) {
                            if (deck.speed > 1.0) {
                                deck.speed -= 0.0005;
                                if (deck.speed < 1.0) {
                                    deck.speed = 1.0;
                                    deck.rateChanging = false;
                                }
                            } else if (deck.speed < 1.0) {
                                deck.speed += 0.0005;
                                if (deck.speed > 1.0) {
                                    deck.speed = 1.0;
                                    deck.rateChanging = false;
                                }
                            } else {
                                deck.rateChanging = false;
                            }

                            try {
                                AndroidLauncher.instance.controller.getDispatcher().dispatch(66, Double.valueOf(deck.speed));
                            } catch (Exception ex) {}
                        }

                        double rate;

                        if (deck.scaleSmoothing) {

                            if (MathUtils.inRange(deck.targetScale - deck.smoothedScale, -2.0, 2.0)) {
                                deck.smoothedScale += 0.4 * (deck.targetScale - deck.smoothedScale);
                            } else {
                                deck.smoothedScale = deck.targetScale;
                            }

                            rate = deck.speed * deck.smoothedScale;

                        } else {
                            rate = deck.speed;
                        }

                        double readRate = rate + deck.offset;

                        if (readRate < 0.0) {
                            readRate = -readRate;
                            deck.reverse = true;
                        } else {
                            deck.reverse = false;
                        }

                        readRate += deck.rateCarry / 512.0;
                        deck.rateCarry = readRate * 512.0 - (int) (readRate * 512.0);
                        deck2Transport.resize((int) (readRate * 512.0) * 2);

                        if (deck2Transport.size >= 6) {

                            synchronized (deck.lock) {

                                seekCurrentChunk(deck);

                                if (chunks.current != null) {

                                    int level = 0;

                                    try {

                                        if (!deck.reverse) {

                                            forward2:
                                            while (chunks.current != null) {

                                                if (chunks.current.silent) {

                                                    deck.cursor = 0;

                                                    if (level > 0) {
                                                        for (; level < deck2Transport.size; level++) {
                                                            deck2Transport.data[level] = 0.0F;
                                                        }
                                                        deck2Playing = true;
                                                    }

                                                    deck.setPosition(deck.totalFrames);
                                                    deck.finishPlayback();
                                                    break;
                                                }

                                                if (deck.seekPending) {
                                                    deck.seekPending = false;
                                                    deck.cursor = (int) ((deck.positionFrames - chunks.current.time) * deck.valuesPerFrame / 2.0) * 2;
                                                }

                                                if (deck.cursor < 0) {
                                                    deck.cursor = 0;
                                                }

                                                if (deck.cursor < chunks.current.samples.length) {

                                                    boolean last;

                                                    do {

                                                        last = false;

                                                        deck2Transport.data[level++] = chunks.current.samples[deck.cursor++];

                                                        if (deck.cursor >= chunks.current.samples.length) {
                                                            last = true;
                                                        }

                                                        if (level >= deck2Transport.size) {

                                                            deck2Playing = true;

                                                            deck.setPosition(chunks.current.time + deck.cursor * deck.blockScale);

                                                            if (last) {

                                                                deck.cursor = 0;

                                                                if (chunks.current.next != null && !chunks.current.next.silent) {
                                                                    deck.setPosition(chunks.current.next.time);
                                                                }

                                                                break forward2;
                                                            }

                                                            // Keep the position inside the current chunk
                                                            if (chunks.current.next != null && !chunks.current.next.silent
                                                                    && deck.positionFrames >= chunks.current.next.time) {
                                                                deck.setPosition(chunks.current.time + (chunks.current.next.time - chunks.current.time) * 0.98);
                                                            }

                                                            break forward2;
                                                        }

                                                    } while (!last);

                                                    deck.cursor = 0;

                                                } else {
                                                    deck.cursor = 0;
                                                }

                                                chunks.current = chunks.current.next;
                                            }

                                        } else {

                                            reverse2:
                                            while (chunks.current != null) {

                                                if (deck.seekPending) {
                                                    deck.seekPending = false;
                                                    deck.cursor = (int) ((deck.positionFrames - chunks.current.time) * deck.valuesPerFrame / 2.0) * 2;
                                                }

                                                if (deck.cursor > chunks.current.samples.length - 2) {
                                                    deck.cursor = chunks.current.samples.length - 2;
                                                }

                                                if (deck.cursor < 1) {
                                                    deck.cursor = chunks.current.samples.length - 2;
                                                }

                                                boolean last;

                                                do {

                                                    last = false;

                                                    deck2Transport.data[level++] = chunks.current.samples[deck.cursor];
                                                    deck2Transport.data[level++] = chunks.current.samples[deck.cursor + 1];

                                                    deck.cursor -= 2;

                                                    if (deck.cursor < 1) {
                                                        deck.cursor = -1;
                                                        last = true;
                                                    }

                                                    if (level >= deck2Transport.size) {
                                                        deck2Playing = true;
                                                        deck.setPosition(chunks.current.time + deck.cursor * deck.blockScale);
                                                        break reverse2;
                                                    }

                                                } while (!last);

                                                chunks.current = chunks.current.prev;
                                            }
                                        }

                                    } catch (Exception ex) {
                                        deck2Playing = false;
                                    }
                                }
                            }
                        }

                        if (deck.looping && (deck.positionFrames < deck.loopStart || deck.positionFrames >= deck.loopEnd)) {
                            deck.seekSeconds(deck.loopStartSeconds);
                        }

                    } else {

                        if (deck.rateChanging) {
                            deck.speed = 1.0;
                            deck.rateChanging = false;

                            try {
                                AndroidLauncher.instance.controller.getDispatcher().dispatch(66, Double.valueOf(deck.speed));
                            } catch (Exception ex) {}
                        }

                        if (deck.seekPending) {
                            try {
                                seekCurrentChunk(deck);
                                deck.cursor = (int) ((deck.positionFrames - chunks.current.time) * deck.valuesPerFrame / 2.0) * 2;
                                deck.seekPending = false;
                            } catch (Exception ex) {}
                        }

                        noOp(1, -1);

                        deck2Playing = false;
                    }

                } else {
                    deck2Playing = false;
                }

                // --------------------- DECK PROCESSING

                if (deck1Playing) {

                    // The processor takes the values read at this rate and fills the 1024 raw
                    // values; the rate passed is offset + speed, without the scale.
                    // deck1Continuous is false on the first processed block after a gap.
                    deck1.deckJni.process(deck1Transport.data, deck1Transport.size, deck1Raw, deck1Continuous, deck1.offset + deck1.speed);
                    deck1.soundEffects.process(deck1Raw, deck1Raw.length);

                    deck1Continuous = true;
                    deck1Stopped = false;

                } else {

                    // First silent block after playing: drain fills the raw buffer and the deck is
                    // mixed once more; the next silent block zeroes the buffer once.
                    if (!deck1Stopped) {
                        // Let the deck processor play out its remaining output
                        deck1.deckJni.drain(deck1Raw, deck1Raw.length);
                        deck1Playing = true;
                        deck1NeedsClear = true;
                    } else if (deck1NeedsClear) {
                        deck1NeedsClear = false;
                        clearArrayNative(deck1Raw, deck1Raw.length);
                    }

                    deck1Continuous = false;
                    deck1Stopped = true;
                }

                if (deck2Playing) {

                    deck2.deckJni.process(deck2Transport.data, deck2Transport.size, deck2Raw, deck2Continuous, deck2.offset + deck2.speed);
                    deck2.soundEffects.process(deck2Raw, deck2Raw.length);

                    deck2Continuous = true;
                    deck2Stopped = false;

                } else {

                    if (!deck2Stopped) {
                        // Let the deck processor play out its remaining output
                        deck2.deckJni.drain(deck2Raw, deck2Raw.length);
                        deck2Playing = true;
                        deck2NeedsClear = true;
                    } else if (deck2NeedsClear) {
                        deck2NeedsClear = false;
                        clearArrayNative(deck2Raw, deck2Raw.length);
                    }

                    deck2Continuous = false;
                    deck2Stopped = true;
                }

                float[] fxDeck1 = null;
                float[] fxDeck2 = null;

                // Effect output keeps a deck sounding: its raw buffer is zeroed if no deck audio
                // was made, and the deck is counted as playing so its effect signal gets mixed.
                if (effects.deck1Active) {

                    if (!deck1Playing) {
                        clearArrayNative(deck1Raw, deck1Raw.length);
                    }

                    fxDeck1 = effects.getOutput(0);
                    deck1Playing = true;
                }

                if (effects.deck2Active) {

                    if (!deck2Playing) {
                        clearArrayNative(deck2Raw, deck2Raw.length);
                    }

                    fxDeck2 = effects.getOutput(1);
                    deck2Playing = true;
                }

                if (!deck1Playing && !deck2Playing && !recording) {
                    silentMixCount++;
                } else {
                    silentMixCount = 0;
                }

                // Ten silent blocks are still mixed and written, which sends zeros plus any
                // drained tail; from the 11th the loop idles until a deck sounds or recording
                // starts.
                if (silentMixCount < 11) {

                    processMixLimitConvert(deck1Raw, deck2Raw, mixRaw, mixPcm, deck1Playing, deck2Playing, deck1.gainLeft,
                            deck2.gainLeft, deck1.gainRight, deck2.gainRight, fxDeck1, fxDeck2);

                    // Blocks until the track takes the whole block, which paces the loop to the
                    // output rate.
                    audioTrack.write(mixPcm, 0, mixPcm.length);

                    float amplitudeDeck1 = getAmplitudeDeck1();

                    if (amplitudeDeck1 > 1.0F) {
                        Log.e("Distortion", "Distortion Hai " + amplitudeDeck1);
                    }

                    // The writer copies both arrays, since they are reused for the next block.
                    if (recording && recordWriter != null) {
                        recordWriter.enqueue(mixPcm, mixRaw);
                    }

                } else {

                    // Nothing to output, idle
                    silentMixCount = 11;

                    // Waits 5 ms on the task's own monitor, then checks the decks again.
                    synchronized (this) {
                        try {
                            wait(5L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    //---------------------

    static class TrackInfoLoader extends Thread {

        /**
         * The deck's track id when the loader started; the analysis is requested for it.
         */
        int trackId;

        /**
         * Analysis results arrive here: begin marks the deck loading, and onFinished applies the
         * grid only when the analysis succeeded and the deck still holds the analysed track. Both
         * refresh the deck's display and ignore failures.
         */
        AnalysisService.AnalysisCallback callback = new AnalysisService.AnalysisCallback() {
                @Override
                public void begin() {
                    deck.loading = true;
                    try {
                        AndroidLauncher.refreshDeck(deck.deckIndex);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onFinished(boolean success, float bpm, float offsetMs, int detectedTrackId) {

                    // Only apply the result if the same track is still loaded
                    if (deck.trackId == detectedTrackId && success) {
                        deck.setBeatGrid(bpm, offsetMs);
                    }

                    deck.loading = false;

                    try {
                        AndroidLauncher.refreshDeck(deck.deckIndex);
                    } catch (Exception ex) {
                    }
                }
            };

        public boolean keepLoading = true;

        Deck deck;

        public TrackInfoLoader(Deck callbackDeck) {
            deck = callbackDeck;
        }

        /**
         * Runs once per loader: reads the track's row, applies a grid already detected, or hands
         * the file to AnalysisService when the track needs analysis.
         */
        @Override
        public void run() {

            Cursor cursor = null;

            String path = null;

            setBackgroundPriority();

            trackId = deck.trackId;

            // Column order matters: tempo is read at 2, key at 3, the modification time at 4, the
            // detection status at 5 and the beat start at 6.
            String[] fields = {"_id", "_data", "tempo", "key", "tempo_modified", "detect_no", "beat_start"};
            int key = -1;
            float tempo = 0;

            try {
                // Selects the row by id; trackId is an int, so the clause holds a plain number.
                cursor = AppGlobals.database.getDatabase(true).query("audio", fields, "_id=" + trackId, null, null, null, null);

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    tempo = cursor.getFloat(2);

                    if (!cursor.isNull(3)) {
                        key = cursor.getInt(3);
                    } else {
                        key = -1;
                    }

                    long modified = cursor.getLong(4);
                    int detect_no = cursor.getInt(5);

                    // Analyse tracks never detected, and retry failed ones after 15 minutes
                    if (detect_no >= 0 && detect_no < 1) {
                        // detect_no is an int, so this branch means exactly 0.
                        path = cursor.getString(1);
                    } else if (detect_no == -1 && modified < System.currentTimeMillis() - 900000L) {
                        path = cursor.getString(1);
                    } else if (detect_no == 1 && tempo > 0) {
                        // Analysed before: the stored grid applies at once, and the deck screen shows it.
                        deck.setBeatGrid(tempo, cursor.getFloat(6));
                        AndroidLauncher.refreshDeck(deck.deckIndex);
                    }

                } else {
                    key = -1;
                    tempo = 0;
                }
            } catch (Exception ex) {
                // Any query failure skips the analysis.
                path = null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (path != null) {
                // Analysis uses its own extractor, id 2 for deck 1 and 3 for deck 2, separate from
                // the deck's own extractor with id 0 or 1.
                FFMediaExtractor detector = new FFMediaExtractor(deck.deckIndex == 0 ? 2 : 3, 1);
                AnalysisService.analyseFile(trackId, path, tempo, key, detector, deck.deckIndex, callback);
            }
        }
    }

    //---------------------

    class RecordWriter extends Thread {

        /**
         * Cleared by stopRecordThread or by the length limit; the loop then drains and exits, and
         * enqueue stops taking blocks.
         */
        public boolean running = true;

        /**
         * One queue is used per recording, chosen by recordFormat; additions and removals hold the
         * writer's lock.
         */
        ArrayList<short[]> shortQueue = new ArrayList<short[]>();
        ArrayList<float[]> floatQueue = new ArrayList<float[]>();

        /**
         * Runs on the mix thread for every written block while recording.
         */
        public void enqueue(short[] sb, float[] fb) {

            if (!running)
                return;

            if (recordFormat == 0) {

                // Copied because the mix thread reuses the array for the next block.
                float[] copy = fb.clone();

                synchronized (this) {
                    floatQueue.add(copy);
                }

            } else {

                short[] copy = sb.clone();

                synchronized (this) {
                    shortQueue.add(copy);
                }
            }

            recordedSeconds += chunkSeconds;

            // Past AppGlobals.maxRecordSeconds the writer stops itself. running is cleared before
            // stopRecording so the join in stopRecordThread can return. The UI is updated on the
            // handler thread.
            if (recordedSeconds > AppGlobals.maxRecordSeconds) {
                running = false;
                stopRecording();

                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AndroidLauncher.instance.setRecordingActive(false);
                                AndroidLauncher.instance.showSongActions();
                            } catch (Exception ex) {

                            }
                        }
                    });
            }
        }

        @Override
        public void run() {

            // Drains the queues and then waits 11 ms, about one mix block.
            // After a stop it drains what is still queued.
            while (running || floatQueue.size() > 0 || shortQueue.size() > 0) {

                if (recordFormat == 0) {

                    float[] chunk;

                    while (floatQueue.size() > 0) {

                        // Takes the oldest block, removes it under the lock and then writes it, so
                        // blocks reach the recorder in enqueue order.
                        chunk = floatQueue.get(0);

                        synchronized (this) {
                            floatQueue.remove(0);
                        }

                        // Copy one channel over the other
                        if (AppGlobals.precueMode == 1) {
                            // precueMode 1 copies each left sample over the right, 2 copies right
                            // over left, and other values keep both channels.
                            for (int b = 0; b < chunk.length; b += 2) {
                                chunk[b + 1] = chunk[b];
                            }
                        }
                        // The mixer puts the master on the left in mode 1 and on the right in mode
                        // 2, so with the same mode here both recorded channels carry the master.
                        if (AppGlobals.precueMode == 2) {
                            for (int b = 0; b < chunk.length; b += 2) {
                                chunk[b] = chunk[b + 1];
                            }
                        }

                        // Written outside the lock, so enqueue on the mix thread is not held up by
                        // the recorder.
                        recorder.write(chunk);
                    }

                } else {

                    short[] chunk;

                    while (shortQueue.size() > 0) {

                        chunk = shortQueue.get(0);

                        synchronized (this) {
                            shortQueue.remove(0);
                        }

                        // Copy one channel over the other
                        if (AppGlobals.precueMode == 1) {
                            for (int b = 0; b < chunk.length; b += 2) {
                                chunk[b + 1] = chunk[b];
                            }
                        }
                        if (AppGlobals.precueMode == 2) {
                            for (int b = 0; b < chunk.length; b += 2) {
                                chunk[b] = chunk[b + 1];
                            }
                        }

                        recorder.write(chunk);
                    }
                }

                // No wait after a stop, so the remaining blocks are written at once.
                if (running) {
                    synchronized (this) {
                        try {
                            wait(11L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Cleared at the end so stopRecordThread and the mix thread find no writer.
            recordWriter = null;
        }
    }

    public static class RecordSlot {}

    // --------------------------

    public static class AudioChunk {

        /**
         * Start of the chunk in the same unit as Deck.positionFrames. A chunk covers up to the next
         * chunk's time. samples are read by the mix thread as left/right pairs, and a silent chunk
         * carries no samples.
         */
        public double time;

        public float[] samples = null;
        public float[] altSamples = null;

        /**
         * Length in position units; forward trimming uses time + duration, and an end marker takes
         * tail.time + tail.duration when its own time is not past the tail.
         */
        public double duration = 0;
        /**
         * Marks the end of the track: no samples and zero duration.
         */
        public boolean silent = false;

        public AudioChunk next = null;
        public AudioChunk prev = null;

        /**
         * Links both directions; the caller updates head or tail.
         */
        public void linkNext(AudioChunk chunk) {
            next = chunk;
            chunk.prev = this;
        }

        public void linkPrev(AudioChunk chunk) {
            prev = chunk;
            chunk.next = this;
        }
    }

    /**
     * A doubly linked run of chunks ordered by time. The decode thread adds and trims at both
     * ends, and the mix thread moves current along it.
     */
    public static class ChunkQueue {

        AudioChunk head = null;
        AudioChunk current = null;
        AudioChunk tail = null;

        /**
         * add true appends at the tail, false prepends at the head. A queue whose head or tail is
         * null takes any chunk as its only member. Appends must be later than the tail and
         * prepends earlier than the head; other chunks are dropped without notice, and nothing is
         * appended after a silent tail.
         */
        public void insert(AudioChunk chunk, boolean add) {

            if (head == null || tail == null) {
                head = chunk;
                tail = chunk;

                return;
            }

            if (add) {

                if (!chunk.silent) {
                    if (!tail.silent) {
                        if (chunk.time > tail.time) {
                            tail.linkNext(chunk);
                            tail = chunk;
                        }
                    }
                } else {
                    if (!tail.silent) {
                        if (chunk.time <= tail.time) {
                            chunk.time = tail.time + tail.duration;
                        }
                        tail.linkNext(chunk);
                        tail = chunk;
                    }
                }

            } else if (chunk.time < head.time) {

                head.linkPrev(chunk);
                head = chunk;
            }
        }

        /**
         * Unlinks the tail. When it was the only chunk, tail becomes null while head still points
         * at it; insert and the decode thread treat either end being null as empty. On an empty
         * queue the null access is swallowed.
         */
        public void removeTail() {

            AudioChunk chunk;

            try {
                chunk = tail;
                tail = chunk.prev;
                chunk.prev = null;
                chunk.next = null;
                if (tail != null) {
                    tail.next = null;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Unlinks the head. When it was the only chunk, head becomes null while tail still points
         * at it; an empty queue's null access is swallowed.
         */
        public void removeHead() {

            AudioChunk chunk;

            try {
                chunk = head;
                head = chunk.next;
                chunk.prev = null;
                chunk.next = null;

                if (head != null) {
                    head.prev = null;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Unlinks chunks from the head until the list runs out, which ends in a caught null
         * access, or 500 have gone; head and tail are dropped either way. current is left as it
         * was.
         */
        public void clear() {

            int count = 0;

            while (count < 500) {
                try {
                    AudioChunk chunk = head;
                    head = chunk.next;
                    chunk.next = null;
                    head.prev = null;
                    count += 1;
                } catch (Exception ex) {
                    break;
                }
            }

            try {
                if (tail != null) {
                    tail.prev = null;
                    tail.next = null;
                }

                head = null;
                tail = null;
            } catch (Exception ex) {}
        }
    }

    //---------------------------------

    public static class Deck {

        /**
         * positionFrames, chunk times and loop bounds share one unit. positionSeconds is
         * positionFrames × secondsPerFrame.
         */
        public double secondsPerFrame;
        /**
         * From the extractor; converts seconds to position units in seekSeconds, setBeatGrid and
         * computeLoop.
         */
        public double sampleRate;
        public double valuesPerFrame;
        /**
         * Position units per value of chunk samples: sampleRate / 88200, so 0.5 at 44100 Hz.
         */
        public double blockScale;

        public String sourcePath;

        /**
         * Loop bounds in position units; computeLoop derives them from the seconds fields.
         */
        double loopStart;
        double loopEnd;

        TrackInfoLoader loaderThread;

        DeckListener listener;

        /**
         * Shortest loop length in position units, 1024 × sampleRate / 88200, at least 1.
         */
        double blockSamples;
        /**
         * Decode window in position units: loadSpan is 2.5 s worth, and totalSpan adds the margin.
         */
        double loadSpan;
        double totalSpan;

        /**
         * Decode slack of 0.55 s worth of position units, at least 2.
         */
        public double margin;

        ChunkQueue chunks = new ChunkQueue();

        /**
         * Index into the current chunk's samples, even in forward play; reverse play uses -1 to
         * mark a spent chunk.
         */
        int cursor = 0;

        public int trackId = -1;

        /**
         * Written by the mix and decode threads and by seeks; setPosition keeps positionSeconds in
         * step.
         */
        double positionFrames = 0;
        double positionSeconds = 0;

        /**
         * Set by the mix thread from the sign of the scaled speed plus offset; the decode thread
         * reads it to pick its direction.
         */
        boolean reverse = false;
        /**
         * Tells the mix thread to recompute cursor from the position before the next read.
         */
        boolean seekPending = false;
        /**
         * While true the mix thread glides speed back to 1.0.
         */
        boolean rateChanging = false;

        /**
         * Tells the decode thread to drop its queue and reload at the position.
         */
        public boolean resyncPending = false;
        public boolean gridReady = false;
        public boolean loading = false;
        public boolean analysisRequested = false;

        /**
         * Scale used by the mix thread while smoothing, moved towards targetScale each block.
         */
        double smoothedScale = 1.0;
        /**
         * Fraction of a frame not read last block, from 0 up to just under 1.
         */
        double rateCarry = 0;

        /**
         * Per-side gains applied by the mixer.
         */
        public float gainLeft = 1.0f;
        public float gainRight = 1.0f;

        public double speed = 1.0;
        public float bpm = 0;
        /**
         * Added to speed × scale to get the read rate; a sum below 0 plays backwards.
         */
        public float offset = 0;

        /**
         * Seconds per beat, 0 without a grid.
         */
        public double beatPeriod = 0;
        public double beatOffset = 0;
        /**
         * The same grid in position units.
         */
        public double beatSamples = 0;
        public double offsetSamples = 0;

        double targetScale = 1.0;

        /**
         * While set, the mix thread multiplies speed by smoothedScale.
         */
        boolean scaleSmoothing = false;
        /**
         * Records a reverse-play trim made while smoothing was on.
         */
        boolean scaleDeferred = false;

        /**
         * Set true only at the end of a successful load; reset and finishPlayback clear it, and
         * both threads skip an unloaded deck.
         */
        boolean loaded = false;

        // 0 = stopped, 1 = paused, 2 = playing
        private int state = 0;

        public double duration = 0;
        public long totalFrames = 0;

        /**
         * Guards current and cursor between seekSeconds and the mix thread's read.
         */
        final Object lock = new Object();

        /**
         * Set by the decode thread while it works on this deck.
         */
        boolean busy = false;

        public double loopStartSeconds = 0;
        public double loopEndSeconds = 0;

        boolean looping = false;

        /**
         * The deck itself, for listener calls made from the posted runnables.
         */
        Deck self;

        int deckIndex;

        /**
         * Decoder for this deck's track, with id equal to the deck index; the decode thread reads
         * it in mode 0 forward and mode 1 backward.
         */
        FFMediaExtractor extractor;

        public SoundEffectsJni soundEffects;

        public DeckJni deckJni;

        /**
         * Each deck gets its own extractor, effect chain and processor, all keyed by the deck
         * index; the effects are created for 44100 Hz.
         */
        Deck(int id) {

            self = this;
            deckIndex = id;

            extractor = new FFMediaExtractor(id, 0);
            soundEffects = new SoundEffectsJni(id, 3, 44100, 2);
            deckJni = new DeckJni(id, 1024, 512);
        }

        /**
         * Cancels a running analysis through its callback and waits for the loader thread to end.
         */
        private void stopLoader() {
            if (loaderThread != null && !loaderThread.callback.isCancelled() && loaderThread.isAlive()) {
                loaderThread.callback.setCancelled(true);
                try {
                    loaderThread.join();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * The loader goes first, then the decoder and processor, the queue and the effects.
         */
        public void release() {
            stopLoader();
            extractor.release();
            deckJni.release();
            chunks.clear();
            soundEffects.release();
        }

        /**
         * Stops and unloads the deck, waits until the decode thread has left it, then empties the
         * queue and turns looping off.
         */
        public void reset() {

            state = 0;
            // Cleared before the wait so the decode thread skips this deck on its next pass and
            // the wait ends.
            loaded = false;

            // Wait for the decode thread to leave this deck
            while (busy) {
                synchronized (this) {
                    try {
                        wait(5L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            chunks.clear();
            chunks.current = null;

            setLooping(false);

            gridReady = false;
            loading = false;

            AudioEngine.instance.updatePowerLock();
        }

        public void setSource(String path) {
            sourcePath = path;
        }

        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Returns false with no source set or when the extractor cannot open it; on that failure
         * onLoadFailed is posted to the main thread and the deck stays unloaded.
         */
        public boolean load() {

            if (sourcePath == null) {
                return false;
            }

            // The previous track's queue and grid go first.
            reset();
            // Clears the grid; setBeatGrid marks it ready, so gridReady is cleared again.
            setBeatGrid(0, 0);
            gridReady = false;

            loaded = false;

            try {
                extractor.setDataSource(sourcePath);
            } catch (IOException ex) {

                Log.e("AudioEngine", "MediaExtractor Exception - " + ex.toString());

                if (listener != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadFailed(self);
                            }
                        });
                }

                return false;
            }

            // Track length and timing come from the extractor; duration is in seconds.
            totalFrames = extractor.getFrameCount();
            secondsPerFrame = extractor.getFrameDuration();
            sampleRate = extractor.getSampleRate();

            duration = totalFrames * secondsPerFrame;
            // secondsPerFrame × 88200 (44100 × 2). The mix thread halves it when turning a time
            // difference into an even sample index.
            valuesPerFrame = secondsPerFrame * 44100.0 * 2.0;

            // At 44100 Hz: blockScale 0.5 and blockSamples 512.
            blockScale = sampleRate / 88200.0;
            blockSamples = 1024.0 * sampleRate / 88200.0;

            if (blockSamples < 1.0) {
                blockSamples = 1.0;
            }

            // At 44100 Hz: loadSpan 110250, margin 24255, totalSpan 134505; totalSpan is summed
            // before the margin's floor of 2 applies.
            loadSpan = 2.5 * sampleRate;

            margin = 0.55 * sampleRate;
            totalSpan = loadSpan + margin;

            if (margin < 2.0) {
                margin = 2.0;
            }

            // Playback starts at 0, forward, at speed 1 with no offset.
            cursor = 0;

            positionFrames = 0;
            positionSeconds = 0;

            reverse = false;
            speed = 1.0;

            offset = 0;

            rateChanging = false;

            deckJni.setVolume(1.0f);
            deckJni.setMode(0);
            // The processor is set to full volume and mode 0 with empty buffers for the new track.
            deckJni.clearBuffers();

            // Set last, so the threads only see the deck once every field is ready.
            loaded = true;

            try {
                // Wakes the decode thread from its wait so decoding starts without sitting out the
                // 11 ms.
                synchronized (instance.decodeTask) {
                    instance.decodeTask.notify();
                }
            } catch (Exception ex) {}

            return true;
        }

        /**
         * Replaces any running loader with a new one for the current track id.
         */
        public void startLoader() {
            stopLoader();
            loaderThread = new TrackInfoLoader(this);
            loaderThread.start();
        }

        /**
         * Puts a loaded deck into state 2, the state isPlaying() tests for and in which the
         * mix thread reads and plays the deck's samples. Every state change refreshes the wake
         * lock.
         */
        public void play() {
            if (loaded) {
                state = 2;
            }

            AudioEngine.instance.updatePowerLock();
        }

        /**
         * Any state other than 2 keeps the mix thread from reading the deck.
         */
        public void pause() {
            state = 1;
            AudioEngine.instance.updatePowerLock();
        }

        public boolean isPlaying() {
            return state == 2;
        }

        /**
         * The position is sampleRate × secs, so 10 s at 44100 Hz is 441000. Past the end the deck
         * finishes; otherwise, under the deck lock, the position is set and a current chunk looked
         * up, and an undecoded position triggers a resync.
         */
        public void seekSeconds(double secs) {

            double position = sampleRate * secs;

            if (position >= totalFrames) {
                setPosition(totalFrames);
                finishPlayback();

            } else {
                // Seeking races with the mix thread, so hold the deck lock
                synchronized (lock) {

                    setPosition(position);

                    seekCurrentChunk(this);

                    if (chunks.current == null) {
                        resyncPending = true;
                    }

                    seekPending = true;
                }
            }

            // A deck that is not playing has its processor buffers cleared so old output is not
            // heard on the next play.
            if (!isPlaying()) {
                deckJni.clearBuffers();
            }
        }

        /**
         * End of track: the deck is stopped and unloaded, so load must run again before it plays;
         * the listener hears of it on the main thread.
         */
        private void finishPlayback() {

            state = 0;

            loaded = false;

            if (listener != null) {
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(self);
                        }
                    });
            }

            AudioEngine.instance.updatePowerLock();
        }

        /**
         * A tempo above 0 sets the grid in seconds and position units; anything else clears it.
         * Example: 120 bpm with offset 250 ms gives beatPeriod 0.5 and beatOffset 0.25, and at
         * 44100 Hz beatSamples 22050 and offsetSamples 11025. gridReady is set in both cases.
         */
        public void setBeatGrid(float _bpm, float offsetMs) {

            if (_bpm > 0.0F) {
                bpm = _bpm;
                beatOffset = offsetMs / 1000.0;
                beatPeriod = 60.0 / _bpm;
                offsetSamples = beatOffset * sampleRate;
                beatSamples = beatPeriod * sampleRate;

            } else {

                bpm = 0;
                beatOffset = 0;
                beatPeriod = 0;
                offsetSamples = 0;
                beatSamples = 0;
            }

            gridReady = true;
        }

        /**
         * Looks up the chunk only when none is current; an existing current chunk is returned even
         * if the position has moved on.
         */
        public AudioEngine.AudioChunk getCurrentChunk() {

            if (chunks.current == null) {
                AudioEngine.seekCurrentChunk(this);
            }

            return chunks.current;
        }

        public double getDuration() {
            return duration;
        }

        /**
         * Keeps positionFrames and positionSeconds together.
         */
        public void setPosition(double position) {
            positionFrames = position;
            positionSeconds = secondsPerFrame * position;
        }

        public double getPosition() {
            return positionFrames;
        }

        /**
         * Falls back to a fixed period when no grid is set.
         */
        public double getBeatPeriod() {
            return beatPeriod != 0.0 ? beatPeriod : 0.46875;
        }

        /**
         * For a position past the offset this returns the grid beat at or before it: period 0.5,
         * offset 0.1, position 1.23 s gives 1.1. Before the offset the remainder is negative, so
         * it returns the beat at or after the position: offset 0.1, position 0.05 gives 0.1.
         */
        public double getNextBeat() {

            double nextBeat = positionSeconds - beatOffset;

            return nextBeat - nextBeat % getBeatPeriod() + beatOffset;
        }

        public double getPositionSeconds() {
            return positionSeconds;
        }

        /**
         * Rewinds to 0 and flags a seek for the mix thread; the deck stays loaded, so play
         * restarts from the start.
         */
        public void stop() {

            state = 0;

            positionFrames = 0;
            positionSeconds = 0;
            seekPending = true;

            AudioEngine.instance.updatePowerLock();
        }

        public void setListener(DeckListener _listener) {
            listener = _listener;
        }

        public boolean isLooping() {
            return looping;
        }

        /**
         * Example at 44100 Hz: loopStartSeconds 10 and loopEndSeconds 10.005 give 441000 and
         * 441220.5; the end is raised to 441512, so the loop spans at least one block.
         */
        public void computeLoop() {

            loopStart = loopStartSeconds * sampleRate;
            loopEnd = loopEndSeconds * sampleRate;

            if (loopStart + blockSamples > loopEnd) {
                loopEnd = loopStart + blockSamples;
            }
        }

        /**
         * Turns looping on only when the loop fits inside the track; the position moves to the
         * loop start if outside it, and a deck not playing starts. An invalid loop turns looping
         * off.
         */
        public void setLooping(boolean loop) {

            if (loop) {
                computeLoop();

                if (loopEnd > loopStart && loopEnd <= totalFrames) {

                    if (positionFrames < loopStart || positionFrames > loopEnd) {
                        seekSeconds(loopStartSeconds);
                    }

                    if (!isPlaying()) {
                        play();
                    }

                    looping = true;

                } else {
                    looping = false;
                }

            } else {
                looping = false;
            }
        }

        /**
         * enable sets the target; the first enable on a playing deck keeps smoothedScale, so the
         * mix thread glides to the target, while a deck not playing jumps there. Disabling resets
         * both to 1.0 and resyncs if a reverse trim happened while smoothing.
         */
        public void setScale(double scale, boolean enable) {

            if (enable) {
                targetScale = scale;

                if (!scaleSmoothing) {
                    if (state != 2) {
                        smoothedScale = scale;
                    }
                    scaleDeferred = false;
                }

                scaleSmoothing = true;

            } else {
                scaleSmoothing = false;
                targetScale = 1.0;
                smoothedScale = 1.0;

                if (scaleDeferred) {
                    resyncPending = true;
                }

                scaleDeferred = false;
            }
        }

        /**
         * A direct speed also cancels any glide back to 1.0.
         */
        public void setSpeed(double _speed) {
            speed = _speed;
            rateChanging = false;
        }

        /**
         * Callbacks are posted on the main thread; onLoadFailed does nothing unless overridden.
         */
        public abstract static class DeckListener {

            public void onLoadFailed(Deck deck) {}

            public abstract void onFinished(Deck deck);
        }
    }
}
