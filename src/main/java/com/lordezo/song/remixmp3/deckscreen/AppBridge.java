/*
 * A single static handler through which the deck screen pulls values from the app; it stays null
 * until something assigns it.
 */
package com.lordezo.song.remixmp3.deckscreen;

/**
 * The deck screen's questions to the app. The app installs the handler; each frame the screen asks
 * request(45) and request(46) for the left and right deck: {Double elapsed seconds, Boolean playing,
 * Float level}, or null when the deck has nothing to show.
 */
public class AppBridge {
    public interface Handler {
        Object request(int what, Object arg);
    }

    public static Handler handler;
}
