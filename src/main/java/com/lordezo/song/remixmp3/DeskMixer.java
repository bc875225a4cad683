/*
 * Turns the deck screen's control commands into settings on the player's audio engine and sends
 * the changed values back to the screen. command is the entry point: it decodes the message number
 * and its argument, stores the value in this object's per-deck arrays (index 0 left, 1 right), and
 * recomputes the affected output. That output comes from applyGains, applyEq or showEffect, which
 * read those arrays together with the player's DeckControl levels. Every engine access goes
 * through engine(), which yields null while the player service is not running, so commands then
 * only change the stored values. The auto crossfade runs on the main thread through the handler,
 * and the beat strip updates through the per-frame deckState calls.
 */
package com.lordezo.song.remixmp3;

import android.os.Handler;
import android.os.Looper;

import com.lannedor.audio.AudioEngine;
import com.lannedor.screen.Message;

/**
 * The mixer the deck screen's controls play on the player's engine (commands of DeskControls):
 * crossfader (AppGlobals.mixer's), volumes and gain knobs with the player's deck levels as each
 * deck's gains, the three-band EQ knobs, the ten-band equalizer and the filter as the deck's EQ, key
 * lock (the player's), sync, cue, jog, pitch bend, precue, the auto crossfade over the fade time, and
 * each deck's loop and pads (the player's).
 * What it changes goes back to the screen through the messenger.
 */
public class DeskMixer extends AudioEngine.Mixer implements AudioEngine.Decks {
    /** The knobs' jobs by number (1..12): filter, EQ low/mid/high and gain of each deck, its effect amount. */
    static final int[] KNOB_DECK = {0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
    /**
     * The two tables are read together by knob(). Entry n gives the deck and job of knob n: job
     * 0-2 is an EQ band cut, 4 the filter, 5 the gain and 6 the effect amount. For example, knob 7
     * is deck 0's high cut and knob 10 is deck 1's gain.
     */
    static final int[] KNOB_JOB = {0, 4, 4, 0, 0, 1, 1, 2, 2, 5, 5, 6, 6};
    /** Fade times the fade time control steps through, in seconds. */
    static final float[] FADE_TIMES = {2f, 4f, 8f, 16f};

    /**
     * Starts from the player's stored crossfader, so a new mixer keeps the position the player
     * already has.
     */
    float crossfader = AppGlobals.mixer == null ? 0.5f : AppGlobals.mixer.crossfader;
    /**
     * Per-deck values, index 0 left and 1 right. volume and trim multiply into the gain (trim runs
     * 1 to 2), while filter and effect hold the raw 0..1 knob amounts.
     */
    final float[] volume = {1f, 1f}, trim = {1f, 1f}, filter = new float[2], effect = new float[2];
    final float[][] knobCut = new float[2][3];
    /**
     * The ten equalizer band gains in dB per deck; applyEq averages them into the engine's three
     * bands.
     */
    final double[][] bands = new double[2][10];
    final boolean[] effectOn = new boolean[2];
    final double[][] pad = new double[2][2];
    /**
     * The source path last seen loaded on each deck, so deckState notices a new track.
     */
    final String[] loaded = new String[2];
    /** Each deck's beat last shown on its beat strip (messages 15, 20). */
    final int[] beat = {-1, -1};
    boolean autoFade;
    /**
     * Persisted under "ft" by the fade time command, so the choice is read back here when a mixer
     * is created.
     */
    float fadeTime = AppGlobals.prefs.getFloat("ft", FADE_TIMES[0]);
    final Handler handler = new Handler(Looper.getMainLooper());

    DeskMixer() {
        // The base mixer's decks point back at this object, which serves the three-band knob
        // values through getValue.
        this.decks = this;
    }

    /** The player's engine, with this as its mixer (the engine's mixer the guide reads). */
    AudioEngine engine() {
        AudioEngine engine = DiscDjPlayer.instance == null ? null : DiscDjPlayer.instance.engine;
        // Re-attached on every call, so the engine reads this mixer even after the player service
        // creates a new engine.
        if (engine != null) engine.mixer = this;
        return engine;
    }

    /** A three-band EQ knob's amount: 0..2 deck 1's low, mid, high (knobs 3, 5, 7), 3..5 deck 2's. */
    @Override
    public float getValue(int control) {
        // Example: control 4 is 4 / 3 = deck 1 and 4 % 3 = band 1, which is deck 2's mid cut.
        return this.knobCut[control / 3][control % 3];
    }

    /** The player's deck control (level, key lock), or null while the player is not running. */
    DiscDjPlayer.DeckControl control(int index) {
        return DiscDjPlayer.instance == null ? null : index == 0 ? DiscDjPlayer.instance.leftLevel : DiscDjPlayer.instance.rightLevel;
    }

    AudioEngine.Deck deck(int index) {
        AudioEngine engine = engine();
        return engine == null ? null : index == 0 ? engine.deck1 : engine.deck2;
    }

    /** Carries out a command of the screen's controls; false if it is none of the mixer's. */
    boolean command(int what, Object arg) {
        Object[] a = arg instanceof Object[] ? (Object[]) arg : null;
        AudioEngine engine = engine();
        switch (what) {
            // Argument shapes differ per command: 2, 3, 41/42 and 49 take a bare value, while most
            // others take an Object[] whose slots are cast below.
            case 2:
                if (deck((Integer) arg) != null) deck((Integer) arg).stop();
                return true;
            case 3:
                if (engine != null) {
                    engine.sync((Integer) arg);
                    // The synced deck's speed shows on its pitch track and BPM label (65, 66).
                    AndroidLauncher.messenger.dispatch(65 + (Integer) arg, deck((Integer) arg).speed);
                }
                return true;
            case 5:
                if (deck((Integer) a[0]) != null) deck((Integer) a[0]).offset = (Float) a[1];
                return true;
            case 6:
                // When a[2] is true the deck is reset to its normal speed and a[1] is ignored;
                // otherwise a[1] is the new speed.
                if (engine != null && (Boolean) a[2]) engine.resetSpeed((Integer) a[0]);
                else if (engine != null) deck((Integer) a[0]).setSpeed((Double) a[1]);
                return true;
            case 9:
                // Only the crossfader value is stored here; applyGains spreads it to both decks'
                // gains and back to the player's mixer.
                this.crossfader = (Float) a[0];
                applyGains();
                return true;
            case 13:
            case 14:
                this.volume[what - 13] = (Float) a[0];
                applyGains();
                return true;
            case 25:
                knob((Integer) a[0], (Float) a[1]);
                return true;
            case 31:
            case 32:
                // a[1] is the band index 0..9 and a[0] its gain in dB. The whole three-band EQ of
                // that deck is rebuilt from all ten bands.
                this.bands[what - 31][(Integer) a[1]] = (Double) a[0];
                applyEq(what - 31);
                return true;
            case 41:
            case 42:
                if (deck(what - 41) != null && deck(what - 41).isLoaded()) DiscDjPlayer.instance.cue(what - 41, arg);
                return true;
            case 47:
                fade(!this.autoFade);
                return true;
            case 49:
                precue(engine, (Integer) arg);
                return true;
            case 50:
                // a[0] selects the value: 0 sets the precue level and anything else the precue
                // mix, both from a[1].
                if (engine != null && (Integer) a[0] == 0) engine.setPrecueLevel((Float) a[1]);
                else if (engine != null) engine.setPrecueMix((Float) a[1]);
                return true;
            case 55:
                // Steps to the first listed time greater than the current one and wraps after the
                // last. For example, 4 becomes 8, 3 becomes 4 and 16 becomes 2.
                int next = 0;
                while (next < FADE_TIMES.length - 1 && FADE_TIMES[next] <= this.fadeTime) next++;
                this.fadeTime = this.fadeTime >= FADE_TIMES[FADE_TIMES.length - 1] ? FADE_TIMES[0] : FADE_TIMES[next];
                AppGlobals.prefs.edit().putFloat("ft", this.fadeTime).apply();
                AndroidLauncher.messenger.dispatch(55, this.fadeTime);
                return true;
            case 81:
            case 82:
                int fx = what - 81;
                // Without an array the command toggles the effect; with one it only moves the pad
                // and keeps the on state.
                if (a == null) this.effectOn[fx] = !this.effectOn[fx];
                else this.pad[fx] = new double[] {(Double) a[0], (Double) a[1]};
                if (engine != null && fx == 0) engine.effects.deck1Active = this.effectOn[0];
                if (engine != null && fx == 1) engine.effects.deck2Active = this.effectOn[1];
                showEffect(fx);
                return true;
            case 92:
            case 93:
                // With the player stopped the lock is null, and the screen is told the lock is
                // off.
                DiscDjPlayer.KeyLock lock = control(what - 92) == null ? null : control(what - 92).effect;
                if (lock != null) lock.setEnabled(!lock.isEnabled());
                AndroidLauncher.messenger.dispatch(what, lock != null && lock.isEnabled());
                return true;
            default:
                return false;
        }
    }

    /** A deck's effect panel (messages 81, 82): on or off, its amount, its pad; the effect's sound follows the pad and amount. */
    void showEffect(int fx) {
        if (engine() != null) engine().effects.setSound(fx, this.pad[fx][0], this.pad[fx][1], this.effect[fx]);
        // The label shows the amount as a whole percentage; for example, 0.374 gives "FX 37%".
        AndroidLauncher.messenger.dispatch(81 + fx, new Object[] {this.effectOn[fx], "FX " + Math.round(this.effect[fx] * 100) + "%",
            this.pad[fx][0], this.pad[fx][1]});
    }

    /** A knob's amount (0..1): the filter and EQ knobs cut, the gain knob raises up to twice, the effect knob sets the effect's amount. */
    void knob(int number, float amount) {
        int deck = KNOB_DECK[number], job = KNOB_JOB[number];
        if (job == 4) this.filter[deck] = amount;
        else if (job < 3) this.knobCut[deck][job] = amount;
        else if (job == 5) this.trim[deck] = 1f + amount;
        else this.effect[deck] = amount;
        // Only the output the knob touches is recomputed: gains for the gain knob, the effect
        // panel for the effect knob, and the EQ for the filter and cuts.
        if (job == 5) applyGains();
        else if (job == 6) showEffect(deck);
        else applyEq(deck);
    }

    /**
     * Each deck's gains: the player's level for it (full at 30), its volume and gain knob, times its side
     * of the crossfader (full until the centre, then down to 0 at the far end).
     */
    void applyGains() {
        if (AppGlobals.mixer != null) AppGlobals.mixer.crossfader = this.crossfader;
        for (int i = 0; i < 2; i++) {
            DiscDjPlayer.DeckControl control = control(i);
            // Example: crossfader 0.75 gives deck 0 min(1, 2 × 0.25) = 0.5 and deck 1 min(1, 1.5)
            // = 1; at 0.5 both sides are 1.
            float side = Math.min(1f, 2f * (i == 0 ? 1f - this.crossfader : this.crossfader));
            // Example: level 30, volume 1, gain knob 0.5 (trim 1.5) and side 0.5 give 1 × 1 × 1.5
            // × 0.5 = 0.75 on both channels. DeckControl.set writes level / 30 alone, which lasts
            // until the next applyGains.
            if (control != null) control.deck.gainLeft = control.deck.gainRight = (float) (control.level / 30) * this.volume[i] * this.trim[i] * side;
        }
    }

    /**
     * A deck's three EQ bands in dB: the mean of the equalizer's bands in the range (31-250 Hz low,
     * 500 Hz-2 kHz mid, 4-16 kHz high), less the knob's cut (24 dB at full), less the filter's
     * (a low-pass: 24 dB off the highs and 12 dB off the mids at full).
     */
    void applyEq(int index) {
        AudioEngine.Deck deck = deck(index);
        // Half-open index ranges into the ten bands: 0-3 low, 4-6 mid and 7-9 high.
        int[][] ranges = {{0, 4}, {4, 7}, {7, 10}};
        for (int band = 0; deck != null && band < 3; band++) {
            double sum = 0;
            for (int i = ranges[band][0]; i < ranges[band][1]; i++) sum += this.bands[index][i];
            // The filter weight is 0, 12 and 24 dB for low, mid and high. Example: all bands at 0
            // dB with cut 0.5 and filter 1 on the high band give 0 - 12 - 24 = -36 dB.
            double db = sum / (ranges[band][1] - ranges[band][0]) - 24 * this.knobCut[index][band] - 12 * band * this.filter[index];
            deck.soundEffects.setBandGain(band, (float) db);
        }
    }

    /** Precue: null steps the mode (normal, split with the master on the left, on the right), a deck's index turns its cue output on or off. */
    void precue(AudioEngine engine, Integer deck) {
        if (engine == null) return;
        if (deck == null) {
            // Mode cycles 0, 1, 2, 0 and is kept in AppGlobals, then sent in message 49 below.
            AppGlobals.precueMode = (AppGlobals.precueMode + 1) % 3;
            engine.setPrecueing(AppGlobals.precueMode);
        } else if (deck == 0) {
            engine.setPrecueOutputDeck1(!engine.getPrecueOutputDeck1());
        } else {
            engine.setPrecueOutputDeck2(!engine.getPrecueOutputDeck2());
        }
        AndroidLauncher.messenger.send(new Message(49, AppGlobals.precueMode, new Object[] {engine.getPrecueOutputDeck1(),
            engine.getPrecueOutputDeck2(), engine.getPrecueLevel(), engine.getPrecueMix()}));
    }

    /** The auto crossfade: the crossfader glides to the far side from the one it leans to, over the fade time, then stops. */
    void fade(boolean on) {
        this.autoFade = on;
        AndroidLauncher.messenger.dispatch(47, on);
        if (!on) return;
        // Left of centre fades right, while centre or right fades left. Ticks come every 50 ms, 20
        // a second, so the full 0-to-1 travel takes fadeTime seconds. For example, from 0.5 with
        // fadeTime 4 (step 0.0125) the fade takes 40 ticks, which is 2 s.
        final float target = this.crossfader < 0.5f ? 1f : 0f, step = 0.05f / this.fadeTime;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Turning autoFade off, by the command or by fade(false), makes the next pending
                // tick return without rescheduling.
                if (!DeskMixer.this.autoFade) return;
                float now = DeskMixer.this.crossfader;
                // Snaps to the target when less than a step remains, so the equality test below
                // ends the fade exactly.
                DeskMixer.this.crossfader = Math.abs(target - now) <= step ? target : now + Math.signum(target - now) * step;
                applyGains();
                AndroidLauncher.messenger.dispatch(9, DeskMixer.this.crossfader);
                if (DeskMixer.this.crossfader == target) fade(false);
                else DeskMixer.this.handler.postDelayed(this, 50);
            }
        });
    }

    /**
     * The screen's question each frame (AppBridge, 45 left, 46 right): the player's report of the deck,
     * {elapsed seconds, playing, level} or null while it has no track. A newly loaded track, which the
     * engine loads with the key lock off, gets the deck's key lock again. While the deck plays with a beat grid,
     * its beat strip shows the current beat counted in eights from the grid's first beat.
     */
    Object deckState(int what) {
        int index = what - 45;
        DiscDjPlayer.DeckControl control = control(index);
        // A changed sourcePath means a new track. The first frame after a load re-sends the stored
        // key lock state to the deck processor.
        if (control != null && control.deck.isLoaded() && !control.deck.sourcePath.equals(this.loaded[index])) {
            this.loaded[index] = control.deck.sourcePath;
            control.effect.setEnabled(control.effect.isEnabled());
        }
        if (control != null && control.deck.isPlaying() && control.deck.beatPeriod > 0) {
            // The beat is counted from the grid's offset and wrapped into 0..7 with floorMod, so
            // positions before the first beat stay non-negative. Example: position 10.0 s, offset
            // 0.5 and period 0.5 give 19 mod 8 = 3, while position 0.2 gives floor(-0.6) = -1,
            // which wraps to 7.
            int beat = (int) Math.floorMod((long) Math.floor((control.deck.getPositionSeconds() - control.deck.beatOffset) / control.deck.beatPeriod), 8L);
            // The strip message goes out only when the beat changes, not every frame.
            if (beat != this.beat[index]) AndroidLauncher.messenger.dispatch(index == 0 ? 15 : 20, this.beat[index] = beat);
        }
        return DiscDjPlayer.DeckState.report(index);
    }
}
