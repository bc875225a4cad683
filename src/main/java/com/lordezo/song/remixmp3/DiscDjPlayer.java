/*
 * Runs as an Android service that owns the audio engine with its two decks and plays each deck's
 * own queue of track ids. Intents reach handleAction through onStartCommand; queue edits change
 * the in-memory list, and writeQueue then rewrites the deck's table. play looks up the file path,
 * loads the deck and reloads its pads from the track's cues column. positions holds each deck's
 * current index into its queue, and the static instance lets DeskMixer and the deck screen reach
 * the engine, decks and DeckControls while the service lives. State changes end in changed or
 * showCues, which broadcast to the launcher and message the deck screen.
 */
package com.lordezo.song.remixmp3;

import static com.lordezo.song.remixmp3.AppGlobals.ServiceActions.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lannedor.audio.AudioEngine;
import com.lannedor.screen.Message;
import com.lordezo.song.remixmp3.model.Caption;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The player service: the commands of AppGlobals.ServiceActions are sent to it. It owns the two-deck engine;
 * each deck plays its queue, the deck1/deck2 table in play order. A command without a deck in its name acts on
 * the current deck, AppGlobals.deckSelection, which is the deck that last got a track.
 */
public class DiscDjPlayer extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; other classes test it for null to tell whether the
     * player runs.
     */
    public static DiscDjPlayer instance;
    public final PlayerController controller = new PlayerController();
    public AudioEngine engine;
    /** The engine's decks 1 and 2. */
    public AudioEngine.Deck leftDeck, rightDeck;
    /**
     * Level and key lock of each deck; DeskMixer multiplies the level into its gains.
     */
    public DeckControl leftLevel, rightLevel;
    final AnalysisService analysis = new AnalysisService();
    @SuppressWarnings("unchecked")
    final ArrayList<Integer>[] queues = new ArrayList[2];
    final int[] positions = new int[2];
    /**
     * Per-deck repeat flag, toggled by the REPEAT commands; it makes step wrap around the queue.
     */
    final boolean[] repeat = new boolean[2];
    /** Each deck's pads 1-4 (the deck screen's), from its song's cues: a cue point, or a loop (hasEnd); a negative start is empty. */
    final com.lordezo.song.remixmp3.model.Channel[][] pads = new com.lordezo.song.remixmp3.model.Channel[2][4];
    final MyMediaButtonReceiver noisyReceiver = new MyMediaButtonReceiver();

    final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished scan (EXTRA_1 false) may have written the deck tables, and starts the analysis.
            if (!intent.getBooleanExtra(EXTRA_1, true)) {
                // Dropping both queues makes the next queue() call reread them from the tables.
                DiscDjPlayer.this.queues[0] = DiscDjPlayer.this.queues[1] = null;
                DiscDjPlayer.this.analysis.start();
            }
        }
    };

    final AudioEngine.Deck.DeckListener finishListener = new AudioEngine.Deck.DeckListener() {
        @Override
        public void onFinished(AudioEngine.Deck deck) {
            // A deck that ends its track moves to the next one and starts it; any deck other than
            // the left one is taken as deck 1.
            step(deck == DiscDjPlayer.this.leftDeck ? 0 : 1, 1, true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.applySettings(getApplicationContext());
        instance = this;
        AppGlobals.player = this;
        this.engine = new AudioEngine(44100, 0);
        this.engine.createWakeLock(this, PowerManager.PARTIAL_WAKE_LOCK);
        this.leftDeck = this.engine.deck1;
        this.rightDeck = this.engine.deck2;
        // Both decks share one listener, which tells them apart by identity.
        this.leftDeck.setListener(this.finishListener);
        this.rightDeck.setListener(this.finishListener);
        this.leftLevel = new DeckControl(this.leftDeck);
        this.rightLevel = new DeckControl(this.rightDeck);
        // The guide's mixer wraps the same DeckControls, so its levels and DeskMixer's gains act
        // on the same decks.
        AppGlobals.mixer = new Mixer(this.leftLevel, this.rightLevel);
        // Headphones unplugged reach the receiver while the player runs (not through the manifest, once only).
        registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.scanReceiver, new IntentFilter(MEDIADB_UPDATED));
        // A scan that ended before the player started starts the analysis too.
        if (MediaScanner.scanThread != null && !MediaScanner.scanThread.isAlive()) {
            this.analysis.start();
        }
        sendBroadcastAction(SERVICE_CREATED);
        // The deck screen gets both decks' state once at start.
        AppGlobals.sendDeckMessage(0);
        AppGlobals.sendDeckMessage(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            // A "DONT_STOP" prefix (9 characters) is cut off before dispatch, so "DONT_STOPPLAY"
            // is handled as "PLAY".
            handleAction(action.startsWith("DONT_STOP") ? action.substring(9) : action, intent);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopAnalysis();
        unregisterReceiver(this.noisyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.scanReceiver);
        this.engine.release();
        // The static references are cleared after the engine is released, so DeskMixer's engine()
        // and control() then return null.
        instance = null;
        AppGlobals.player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isPlaying() {
        return this.leftDeck.isPlaying() || this.rightDeck.isPlaying();
    }

    void handleAction(String action, Intent intent) {
        // The deck comes from the action's name; actions without "_DECK1." or "_DECK2." act on the
        // current deck.
        int d = action.contains("_DECK1.") ? 0 : action.contains("_DECK2.") ? 1 : AppGlobals.deckSelection;
        if (is(action, PLAY_PLAYORDER_DECK1, PLAY_PLAYORDER_DECK2)) {
            play(d, intent.getIntExtra(EXTRA_1, 0), true);
        } else if (is(action, PLAY, LOAD, LOAD_DECK1, LOAD_DECK2, ADD_AND_PLAY, ADD_TO_QUEUE, PLAY_NEXT)) {
            // Appended at the end (add) or put after the current track; play and load go to the first of them.
            ArrayList<Integer> ids = intent.getIntegerArrayListExtra(EXTRA_1);
            ArrayList<Integer> queue = queue(d);
            if (ids == null || ids.isEmpty()) return;
            // Example: with queue [7, 8, 9] at position 1, PLAY_NEXT with [5] inserts at 2, giving
            // [7, 8, 5, 9], and plays nothing. PLAY with [5] inserts at 2 and plays index 2. An
            // empty queue always appends at 0.
            int at = is(action, ADD_AND_PLAY, ADD_TO_QUEUE) || queue.isEmpty() ? queue.size() : this.positions[d] + 1;
            queue.addAll(at, ids);
            writeQueue(d);
            // The load actions load the first new track without starting it.
            if (!is(action, ADD_TO_QUEUE, PLAY_NEXT)) play(d, at, !is(action, LOAD, LOAD_DECK1, LOAD_DECK2));
        } else if (is(action, PLAY_PAUSE, PLAY_PAUSE_CUR, PLAY_PAUSE_DECK1, PLAY_PAUSE_DECK2)) {
            // Only the plain PLAY_PAUSE pauses both decks at once. Otherwise the selected deck
            // toggles, and an empty deck loads and starts its current queue entry.
            if (action.equals(PLAY_PAUSE) && isPlaying()) {
                this.leftDeck.pause();
                this.rightDeck.pause();
                changed(0, false);
                changed(1, false);
            } else if (deck(d).isPlaying()) {
                deck(d).pause();
                changed(d, false);
            } else if (deck(d).isLoaded()) {
                deck(d).play();
                changed(d, false);
            } else {
                play(d, this.positions[d], true);
            }
        } else if (is(action, NEXT, NEXT_DECK1, NEXT_DECK2, PREVIOUS, PREVIOUS_DECK1, PREVIOUS_DECK2)) {
            // The new track starts only if the deck was playing, so a paused deck just loads it.
            step(d, action.startsWith("NEXT") ? 1 : -1, deck(d).isPlaying());
        } else if (is(action, SHUFFLE_DECK1, SHUFFLE_DECK2)) {
            // The current track stays current at its new place.
            ArrayList<Integer> queue = queue(d);
            // Saved before shuffling so indexOf can find it again; -1 (empty queue or no current
            // track) falls back to 0.
            Integer current = this.positions[d] < queue.size() ? queue.get(this.positions[d]) : null;
            AppGlobals.shuffleLists(queue);
            this.positions[d] = Math.max(0, queue.indexOf(current));
            writeQueue(d);
        } else if (is(action, REMOVE_FROM_QUEUE_DECK1, REMOVE_FROM_QUEUE_DECK2)) {
            // The entry at EXTRA_1 leaves the queue; the current track stays current (and plays on).
            int position = intent.getIntExtra(EXTRA_1, -1);
            if (position < 0 || position >= queue(d).size()) return;
            queue(d).remove(position);
            // Example: with queue [a, b, c] at position 2, removing index 0 leaves [b, c] at
            // position 1, which is still c.
            if (position < this.positions[d]) this.positions[d]--;
            writeQueue(d);
        } else if (is(action, REPEAT_DECK1, REPEAT_DECK2)) {
            this.repeat[d] = !this.repeat[d];
            changed(d, false);
        } else if (is(action, RATING, RATING_DECK1, RATING_DECK2)) {
            AppGlobals.database.getDatabase(true).execSQL("UPDATE audio SET rating=? WHERE _id=?",
                new Object[] {intent.getIntExtra(EXTRA_1, 0), deck(d).trackId});
        } else if (action.equals(MEDIA_ANALYSER_STOP)) {
            stopAnalysis();
        } else if (action.equals(STOP_APP)) {
            stopSelf();
        }
    }

    /** Stops the analysis this player started (its notification manager is set once it has started). */
    void stopAnalysis() {
        if (this.analysis.isActive()) this.analysis.stop();
    }

    static boolean is(String action, String... names) {
        for (String name : names) {
            if (name.equals(action)) return true;
        }
        return false;
    }

    AudioEngine.Deck deck(int d) {
        return d == 0 ? this.leftDeck : this.rightDeck;
    }

    /** Moves a deck by one track; past either end it wraps when the deck repeats, else it stops there. */
    void step(int d, int by, boolean start) {
        int size = queue(d).size();
        int position = this.positions[d] + by;
        // Wraps both ways with size 3: position 2 with by 1 gives 0, and position 0 with by -1
        // gives 2.
        if (this.repeat[d] && size > 0) {
            position = (position + size) % size;
        }
        if (position >= 0 && position < size) {
            play(d, position, start);
        } else {
            // Off the end without repeat, the deck stays on its track and the launcher is only
            // refreshed.
            changed(d, false);
        }
    }

    /** Loads the deck's queue entry at position and starts it if asked; the deck becomes the current one. */
    void play(int d, int position, boolean start) {
        ArrayList<Integer> queue = queue(d);
        // A position outside the queue, or an id without a row in audio, changes nothing.
        if (position < 0 || position >= queue.size()) return;
        Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT _data FROM audio WHERE _id=?",
            new String[] {String.valueOf(queue.get(position))});
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (path == null) return;
        AudioEngine.Deck deck = deck(d);
        // The current position and deck selection change only once the path is known.
        this.positions[d] = position;
        AppGlobals.deckSelection = d;
        deck.trackId = queue.get(position);
        deck.setSource(path);
        // The background analysis takes a newly loaded track first; the loader applies a stored beat grid.
        deck.analysisRequested = false;
        // When load() returns false, the loader and playback are skipped, but the pads are still
        // reloaded and the launcher is told.
        if (deck.load()) {
            deck.startLoader();
            if (start) deck.play();
        }
        loadCues(d);
        changed(d, true);
    }

    /** The pads saved in the deck's song's cues ("start" or "start,end" and ";" for each, -1 empty) with no loop set, shown on the deck screen. */
    void loadCues(int d) {
        Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT cues FROM audio WHERE _id=? AND cues IS NOT NULL",
            new String[] {String.valueOf(deck(d).trackId)});
        // A null cues column matches no row, giving an empty string, so every pad comes out empty.
        String[] saved = (cursor.moveToFirst() ? cursor.getString(0) : "").split(";");
        cursor.close();
        for (int i = 0; i < 4; i++) {
            // Entries are "start" or "start,end", and a missing or empty one reads as "-1".
            // Example: "12.5;30.0,34.0" gives pad 0 a cue at 12.5, pad 1 a loop from 30 to 34, and
            // leaves pads 2 and 3 empty. split drops trailing empty entries, so a trailing ";"
            // changes nothing.
            String[] span = (i < saved.length && !saved[i].isEmpty() ? saved[i] : "-1").split(",");
            this.pads[d][i] = new com.lordezo.song.remixmp3.model.Channel(-1);
            this.pads[d][i].start = Double.parseDouble(span[0]);
            // With one value, the end equals the start.
            this.pads[d][i].end = Double.parseDouble(span[span.length - 1]);
            this.pads[d][i].hasEnd = span.length > 1;
        }
        // Equal start and end mean no loop is set for the new track.
        deck(d).loopStartSeconds = deck(d).loopEndSeconds = 0;
        showCues(d);
    }

    /** The deck's pads as its song's cues keep them. */
    public String cues(int d) {
        StringBuilder cues = new StringBuilder();
        // Inverse of loadCues: a cue at 12.5, a loop from 30 to 34 and two empty pads give
        // "12.5;30.0,34.0;-1.0;-1.0;".
        for (com.lordezo.song.remixmp3.model.Channel pad : this.pads[d]) cues.append(pad.start).append(pad.hasEnd ? "," + pad.end : "").append(';');
        return cues.toString();
    }

    /**
     * The deck screen's loop and pads on a deck (DeskMixer's commands 41/42). IN (true) marks the loop's start at the
     * deck's position; OUT (false) marks its end there and the deck loops between them, or ends the loop it plays. A pad
     * {Integer pad, Integer mode} is cleared in mode 1; empty, it stores the position as a cue point in mode 0 and the
     * loop set in mode 2; set, the deck jumps to it, and loops a stored loop. The pads are saved in the song's cues.
     */
    void cue(int d, Object arg) {
        AudioEngine.Deck deck = deck(d);
        double now = deck.getPositionSeconds();
        Object[] a = arg instanceof Object[] ? (Object[]) arg : null;
        com.lordezo.song.remixmp3.model.Channel pad = a == null ? null : this.pads[d][(Integer) a[0]];
        // A bare Boolean is the loop button: true is IN, false is OUT.
        if (a == null && (Boolean) arg) {
            deck.setLooping(false);
            // Both ends sit at the mark, so the loop counts as not set until OUT moves the end
            // past it.
            deck.loopStartSeconds = deck.loopEndSeconds = now;
        } else if (a == null) {
            // Tested before the toggle below. IN at 10 s then OUT at 14 s sets 10-14 and loops; a
            // second OUT ends the loop but keeps 10-14 set. OUT at or before the start only stops
            // looping.
            if (!deck.isLooping() && now > deck.loopStartSeconds) deck.loopEndSeconds = now;
            deck.setLooping(!deck.isLooping() && now > deck.loopStartSeconds);
        } else if ((Integer) a[1] == 1) {
            pad.start = -1;
            pad.hasEnd = false;
        } else if (!pad.isLoaded() && (Integer) a[1] == 0) {
            pad.start = now;
        } else if (!pad.isLoaded() && deck.loopEndSeconds > deck.loopStartSeconds) {
            pad.start = deck.loopStartSeconds;
            pad.end = deck.loopEndSeconds;
            pad.hasEnd = true;
        } else if (pad.isLoaded()) {
            deck.setLooping(false);
            deck.seekSeconds(pad.start);
            if (pad.hasEnd) {
                deck.loopStartSeconds = pad.start;
                deck.loopEndSeconds = pad.end;
                deck.setLooping(true);
            }
        }
        // The cues are written back on every call, the loop button included, though only pad
        // actions change them.
        AppGlobals.database.getDatabase(true).execSQL("UPDATE audio SET cues=? WHERE _id=?", new Object[] {cues(d), deck.trackId});
        showCues(d);
    }

    /** The deck screen shows the deck's loop (message 41/42 {looping, set, start, end}) and its pads (Message 41/42). */
    void showCues(int d) {
        AudioEngine.Deck deck = deck(d);
        if (AndroidLauncher.messenger == null) return;
        // The loop state is sent as {looping, set (end past start), start, end}.
        AndroidLauncher.messenger.dispatch(41 + d, new Object[] {deck.isLooping(), deck.loopEndSeconds > deck.loopStartSeconds, deck.loopStartSeconds, deck.loopEndSeconds});
        AndroidLauncher.messenger.send(new Message(41 + d, this.pads[d]));
    }

    /** Tells the launcher what changed: play state, and with a new track its title and the now playing list. */
    void changed(int d, boolean track) {
        if (track) {
            // Title and art, and the now playing list, are refreshed only for a new track; the
            // play state and deck message are always sent.
            sendBroadcastAction(d == 0 ? UPDATE_TITLE_ART_1 : UPDATE_TITLE_ART_2);
            sendBroadcastAction(UPDATE_NOW_PLAYING);
        }
        sendBroadcastAction(UPDATE_PAUSE_PLAY);
        AppGlobals.sendDeckMessage(d);
    }

    ArrayList<Integer> queue(int d) {
        if (this.queues[d] == null) {
            // Built once per deck and kept until a finished scan clears it; later edits go through
            // writeQueue.
            this.queues[d] = new ArrayList<Integer>();
            // Entries whose song is no longer in the library are skipped, as the now playing list skips them.
            Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT audio_id FROM "
                + (d == 0 ? PlaylistDatabase.deckOne : PlaylistDatabase.deckTwo).tableName + " JOIN audio ON _id = audio_id ORDER BY play_order", null);
            while (cursor.moveToNext()) this.queues[d].add(cursor.getInt(0));
            cursor.close();
        }
        return this.queues[d];
    }

    void writeQueue(int d) {
        String table = (d == 0 ? PlaylistDatabase.deckOne : PlaylistDatabase.deckTwo).tableName;
        SQLiteDatabase db = AppGlobals.database.getDatabase(true);
        // The table is rewritten whole in one transaction, with play_order 0..n-1 in list order.
        // Without setTransactionSuccessful, endTransaction rolls the delete back.
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            for (int i = 0; i < this.queues[d].size(); i++) {
                db.execSQL("INSERT INTO " + table + " (play_order, audio_id) VALUES (?, ?)", new Object[] {i, this.queues[d].get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The now playing list is told to refresh after every queue write.
        sendBroadcastAction(REFRESH_NOW_PLAYING);
    }

    public static class PlayerController {
        public final DeckState deckState = new DeckState();
    }

    /** What the deck screen shows of each deck (AppGlobals.sendDeckMessage, messages 45 and 46; AppBridge 45 and 46). */
    public static class DeckState {
        public Object deck1Data, deck2Data;

        /**
         * The deck's captions as they are now: tempo (orange while analysing), key and repeat; its level, 0 to 1,
         * goes to deck1Data or deck2Data.
         */
        public Object[] getDeckInfo(int deck) {
            DiscDjPlayer player = instance;
            AudioEngine.Deck d = player.deck(deck);
            DeckControl level = deck == 0 ? player.leftLevel : player.rightLevel;
            // Level is taken over the maximum, so the default 30 gives 30 / 55 ≈ 0.545.
            Float data = (float) (level.level / level.getMax());
            if (deck == 0) this.deck1Data = data; else this.deck2Data = data;
            String key = "-";
            Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT key FROM audio WHERE _id=? AND key>=0",
                new String[] {String.valueOf(d.trackId)});
            // The key stays "-" without an analysed key (the query requires key >= 0) or with an
            // index past noteNames.
            if (cursor.moveToFirst() && cursor.getInt(0) < AppGlobals.noteNames.length) key = AppGlobals.noteNames[cursor.getInt(0)];
            cursor.close();
            // Locale.US keeps the decimal point: 128 BPM shows as "128.0 BPM", and no tempo shows
            // as "- BPM".
            return new Caption[] {new Caption(d.bpm > 0 ? String.format(Locale.US, "%.1f BPM", d.bpm) : "- BPM", d.loading, 1),
                new Caption(key + " KEY", false, 2), new Caption(player.repeat[deck] ? "REPEAT ON" : "REPEAT OFF", player.repeat[deck], 3)};
        }

        /** The deck screen's question each frame: {elapsed seconds, playing, output level}, or null with no track. */
        public static Object report(int deck) {
            DiscDjPlayer player = instance;
            AudioEngine.Deck d = player == null ? null : player.deck(deck);
            // Null for a stopped player or a deck without a loaded track.
            if (d == null || !d.isLoaded()) return null;
            return new Object[] {d.getPositionSeconds(), d.isPlaying(), deck == 0 ? player.engine.getAmplitudeDeck1() : player.engine.getAmplitudeDeck2()};
        }
    }

    /**
     * One deck as the guide reaches it, as DiscDjPlayer.leftLevel/rightLevel and AppGlobals.mixer.deckA/deckB.player:
     * playing state, key lock (effect) and volume level, 0 to getMax(); at 30 the deck plays at full gain.
     */
    public static class DeckControl {
        final AudioEngine.Deck deck;
        public final KeyLock effect;
        double level = 30;

        DeckControl(AudioEngine.Deck deck) {
            this.deck = deck;
            this.effect = new KeyLock(deck);
        }

        public boolean isPlaying() {
            return this.deck.isPlaying();
        }

        public void pause() {
            this.deck.pause();
        }

        public double getMax() {
            // Levels run 0 to 55, and 30 is unity gain.
            return 55;
        }

        public void set(double level) {
            this.level = level;
            // Example: level 55 gives gain 55 / 30 ≈ 1.83. The crossfader, volume and trim are not
            // applied here; DeskMixer's applyGains adds them on its next run.
            this.deck.gainLeft = this.deck.gainRight = (float) (level / 30);
        }
    }

    /** A deck's key lock: the deck processor keeps the pitch while the speed changes. */
    public static class KeyLock {
        final AudioEngine.Deck deck;
        /**
         * Held here and read through isEnabled; DeskMixer calls setEnabled with it again on each
         * newly loaded track.
         */
        boolean enabled;

        KeyLock(AudioEngine.Deck deck) {
            this.deck = deck;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            this.deck.deckJni.setMode(enabled ? 1 : 0);
        }
    }

    /** The mixer as the guide reaches it (AppGlobals.mixer): its decks, the crossfader (0 left to 1 right) and the level offset. */
    public static class Mixer {
        public final Channel deckA, deckB;
        /**
         * A boxed Float that DeskMixer reads as its starting crossfader and writes back in
         * applyGains.
         */
        public Float crossfader = 0.5f;
        public double gainOffset = 0;

        Mixer(DeckControl left, DeckControl right) {
            this.deckA = new Channel(left);
            this.deckB = new Channel(right);
        }
    }

    public static class Channel {
        public final DeckControl player;

        Channel(DeckControl player) {
            this.player = player;
        }
    }
}
