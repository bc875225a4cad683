package com.lordezo.song.remixmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service: the commands of AppGlobals.ServiceActions are sent to it. */
public class DiscDjPlayer extends Service {
    public static DiscDjPlayer instance;
    /** The engine's decks 1 and 2. */
    public com.lannedor.audio.AudioEngine.Deck leftDeck, rightDeck;
    public com.lannedor.audio.AudioEngine engine;
    public final PlayerController controller = new PlayerController();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class PlayerController {
        public final DeckState deckState = new DeckState();
    }

    /** What the deck screen shows of each deck (AppGlobals.sendDeckMessage, messages 45 and 46). */
    public static class DeckState {
        public Object deck1Data, deck2Data;
        final Object[][] deckInfo = new Object[2][];

        public Object[] getDeckInfo(int deck) {
            return this.deckInfo[deck == 0 ? 0 : 1];
        }
    }
}
