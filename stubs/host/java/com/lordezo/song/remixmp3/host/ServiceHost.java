/*
 * Stand-in for the device's service manager and media keys in the start command. Each intent the app
 * starts a service with reaches the player service DiscDjPlayer (created on the first, through
 * Robolectric's ServiceController), which is destroyed once it stops itself. Media keys are pressed as
 * -Dapp.keys says, "second:key,..." with a key code or "noisy" for headphones unplugged (default
 * 3:126,7:87,11:noisy,13:85): a key goes to the receivers of MEDIA_BUTTON (the manifest's
 * MyMediaButtonReceiver), unplugging to those of AUDIO_BECOMING_NOISY. After each key and with each
 * report the player's decks, the analysis of the library and its notification are printed. exit()
 * confirms the app's exit dialog.
 */
package com.lordezo.song.remixmp3.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.lannedor.audio.AudioEngine;
import com.lordezo.song.remixmp3.AndroidLauncher;
import com.lordezo.song.remixmp3.AppGlobals;
import com.lordezo.song.remixmp3.DiscDjPlayer;
import com.lordezo.song.remixmp3.model.Caption;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each step() call presses every key whose time has come, in time order, then passes the intents
 * the app started to one DiscDjPlayer, each with the next start id, and destroys the player once
 * it has stopped itself. Key times are seconds in app.keys, kept as milliseconds since
 * construction. Unlike a device, services run only inside step(), and every intent goes to
 * DiscDjPlayer whatever component it names.
 */
public class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final long start = System.currentTimeMillis();
    final TreeMap<Long, String> keys = new TreeMap<>();
    ServiceController<DiscDjPlayer> player;
    int startId;

    public ServiceHost() {
        for (String key : System.getProperty("app.keys", "3:126,7:87,11:noisy,13:85").split(",")) {
            if (key.contains(":")) this.keys.put(Long.parseLong(key.split(":")[0]) * 1000, key.split(":")[1]);
        }
    }

    /** Presses the keys that are due and hands the started services their intents. */
    public void step() {
        boolean pressed = false;
        while (!this.keys.isEmpty() && this.keys.firstKey() <= System.currentTimeMillis() - this.start) {
            pressed = true;
            String key = this.keys.pollFirstEntry().getValue();
            System.out.println("[host] key " + key);
            if (key.equals("noisy")) {
                this.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            } else {
                // Each key sends only an ACTION_UP event, where a device sends both a down and an
                // up event for a key press, so receivers that act on ACTION_DOWN see nothing.
                this.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(key))), null);
                // Delivered before the next key, as a device delivers its ordered broadcasts one after another.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            if (this.player == null) {
                this.player = Robolectric.buildService(DiscDjPlayer.class, intent).create();
            }
            System.out.println("[host] service DiscDjPlayer <- " + intent.getAction());
            this.player.withIntent(intent).startCommand(0, ++this.startId);
        }
        if (this.player != null && shadowOf(this.player.get()).isStoppedBySelf()) {
            this.player.destroy();
            this.player = null;
            System.out.println("[host] service DiscDjPlayer stopped itself and is destroyed");
        }
        if (pressed) print();
    }

    public void print() {
        DiscDjPlayer player = DiscDjPlayer.instance;
        StringBuilder line = new StringBuilder("[host] player ").append(player == null ? "not running" : player.isPlaying() ? "playing" : "not playing");
        for (int d = 0; player != null && d < 2; d++) {
            AudioEngine.Deck deck = d == 0 ? player.leftDeck : player.rightDeck;
            StringBuilder captions = new StringBuilder();
            for (Object caption : player.controller.deckState.getDeckInfo(d)) captions.append(((Caption) caption).text).append('|');
            line.append(String.format(", deck%d: track %d %s%s at %.1f of %.1f s, bpm %.1f (grid %b, analysing %b), message %d: %slevel %s", d + 1,
                deck.trackId, deck.sourcePath == null ? "-" : deck.sourcePath.replaceAll(".*/", ""), deck.isPlaying() ? " playing" : deck.isLoaded() ? " paused" : "",
                deck.getPositionSeconds(), deck.getDuration(), deck.bpm, deck.gridReady, deck.loading, 45 + d, captions,
                d == 0 ? player.controller.deckState.deck1Data : player.controller.deckState.deck2Data));
        }
        line.append("; library analysis (detect_no: rows)");
        try (Cursor c = AppGlobals.database.getDatabase(false).rawQuery("SELECT detect_no, count(*) FROM audio GROUP BY detect_no", null)) {
            while (c.moveToNext()) line.append(' ').append(c.getInt(0)).append(": ").append(c.getInt(1));
        }
        Notification shown = shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        if (shown != null) {
            line.append("; notification 2 \"").append(shown.extras.get(Notification.EXTRA_TITLE)).append(": ")
                .append(shown.extras.get(Notification.EXTRA_TEXT)).append("\"");
        }
        System.out.println(line);
    }

    /** Confirms the exit dialog (the app's ExitAction), then hands the player its last intents. */
    public void exit(AndroidLauncher launcher) throws Exception {
        Constructor<?> exit = Class.forName("com.lordezo.song.remixmp3.ExitAction").getDeclaredConstructor(AndroidLauncher.class);
        exit.setAccessible(true);
        Method confirm = exit.getDeclaringClass().getMethod("onConfirm");
        confirm.setAccessible(true);
        System.out.println("[host] exit confirmed");
        confirm.invoke(exit.newInstance(launcher));
        step();
    }
}
