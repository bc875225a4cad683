/*
 * Runs the library analysis once over three audio rows: a 120 bpm click track, a C major chord and
 * a path with no file. It checks the notification shown while the analysis runs, the single
 * broadcast at the end, and what gets written back into the audio table and the waveform folder.
 * The WAVs are generated at 44100 Hz, and the test polls the static currentTask because the work
 * finishes off the main thread.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lannedor.audio.AudioEngineTest;

import java.io.File;
import java.io.IOException;
import java.util.function.IntToDoubleFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background analysis of the library: tempo, first beat, key, loudness and waveform of each row. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A WAV at 44100 Hz with signal on both channels. */
    static File wav(File file, double seconds, IntToDoubleFunction signal) throws IOException {
        // The same signal feeds both the left and the right channel.
        return AudioEngineTest.wav(file, seconds, signal, signal);
    }

    /** 20 ms clicks of a decaying 1 kHz tone at bpm, the first at firstBeat seconds. */
    static IntToDoubleFunction clicks(double bpm, double firstBeat) {
        return i -> {
            // inBeat is the time since the last beat. At 120 bpm a beat lasts 0.5 s, so at t 0.51
            // floor(1.02) is 1 and inBeat is 0.01, inside the 20 ms click. Before firstBeat, t is
            // negative and the signal is silent.
            double t = i / 44100.0 - firstBeat, inBeat = t - Math.floor(t * bpm / 60) * 60 / bpm;
            return t >= 0 && inBeat < 0.02 ? 0.8 * Math.exp(-inBeat * 200) * Math.sin(2 * Math.PI * 1000 * inBeat) : 0;
        };
    }

    /** The major triad on root (Hz). */
    static IntToDoubleFunction chord(double root) {
        // The factors 1.2599 and 1.4983 give the third and fifth above root, and 0.2 per tone
        // keeps the sum within ±0.6.
        return i -> 0.2 * (Math.sin(2 * Math.PI * root * i / 44100) + Math.sin(2 * Math.PI * root * 1.2599 * i / 44100)
            + Math.sin(2 * Math.PI * root * 1.4983 * i / 44100));
    }

    @Test
    public void analysisWritesTempoKeyAndWaveformAndShowsItsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.applySettings(app);
        // The launcher writes the display's width, which sets the waveform's size.
        AppGlobals.prefs.edit().putInt("w", 320).commit();
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        File clicks = wav(tmp.newFile(), 10, clicks(120, 0.25));
        File chord = wav(tmp.newFile(), 4, chord(261.63));
        // Row 3 points at a file that was never created, and all three rows start with tempo 0.
        Object[][] rows = {{1, clicks.getPath(), 0}, {2, chord.getPath(), 0}, {3, new File(tmp.getRoot(), "gone.mp3").getPath(), 0}};
        for (Object[] row : rows) {
            db.execSQL("INSERT INTO audio (_id, _data, tempo) VALUES (?, ?, ?)", row);
        }
        int[] analysed = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                analysed[0]++;
            }
        }, new IntentFilter(AppGlobals.ServiceActions.MEDIA_ANALYSER_BROADCAST));

        AnalysisService analysis = new AnalysisService();
        analysis.start();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(new ComponentName(app, MediaAnalyserInfoDialog.class), shadowOf(shown.contentIntent).getSavedIntent().getComponent());
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(AppGlobals.ServiceActions.MEDIA_ANALYSER_STOP, stop.getAction());
        assertEquals(new ComponentName(app, DiscDjPlayer.class), stop.getComponent());
        // Waits up to 60 s, sleeping 20 ms at a time, for the worker to clear currentTask. It then
        // idles the main looper so the completion work posted there runs before the asserts.
        for (long end = System.currentTimeMillis() + 60000; AnalysisService.currentTask != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(AnalysisService.currentTask);
        assertFalse(analysis.isActive());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
        // The whole run sends one broadcast, not one per row.
        assertEquals(1, analysed[0]);

        try (Cursor c = db.rawQuery("SELECT tempo, beat_start, key, gain, loudness, detect_no FROM audio ORDER BY _id", null)) {
            c.moveToNext();
            assertEquals(120, c.getFloat(0), 1);
            // The first click is at 0.25 s, so beat_start is expected near 250, within 15.
            assertEquals(250, c.getFloat(1), 15);
            assertTrue(c.getFloat(3) != 0 && c.getFloat(4) != 0);
            assertEquals(1, c.getInt(5));
            c.moveToNext();
            assertEquals("C", AppGlobals.noteNames[c.getInt(2)]);
            c.moveToNext();
            // The missing file ends with detect_no -1, while the analysed click track has 1.
            assertEquals(-1, c.getInt(5));
        }
        // The waveform of row 1 is exactly as long as the width 320 written to "w" earlier.
        assertEquals(320, new File(StoragePaths.waveformDir + AppGlobals.getWaveformName(1)).length());
    }
}
