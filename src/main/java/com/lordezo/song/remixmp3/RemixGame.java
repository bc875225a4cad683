/*
 * Bridges two threads. Work from the UI thread reaches the screen as tasks posted to screenLayer,
 * which render drains before it draws. Work from the screen reaches the launcher as Runnables
 * posted to the launcher's handler. Each post captures its arguments in final variables, so
 * nothing runs on the calling thread beyond the post itself.
 */
package com.lordezo.song.remixmp3;

import android.util.Log;

import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.BaseScreen;
import com.lannedor.screen.Message;
import com.lannedor.screen.TransitionGame;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;

/**
 * The libGDX game the launcher hosts in its GL view (the launcher's screenHost). Each frame runs the
 * tasks posted for the GL thread, then draws the screen. Messages cross here between the screen (GL
 * thread) and the launcher (UI thread): the dispatcher hands the app's messages to the screen, and
 * postMessage and audio.send hand the screen's to the launcher.
 */
public class RemixGame extends TransitionGame {
    static final String TAG = "RemixGame";

    final AndroidLauncher launcher;
    /** Tasks for the GL thread, run at the start of each frame; its active screen is this game's. */
    public final ScreenLayer screenLayer = new ScreenLayer(this);
    public final AudioLink audio = new AudioLink();
    private final Dispatcher dispatcher = new Dispatcher();

    public RemixGame(AndroidLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void create() {
        // libGDX calls create on the GL thread once the GL context exists, so the first screen is
        // built there.
        setScreen(new DeskScreen(this));
    }

    @Override
    public void render() {
        // Tasks run before super.render draws, so anything dispatched since the last frame is
        // already applied in this frame's drawing.
        this.screenLayer.runTasks();
        super.render();
    }

    public Dispatcher getDispatcher() {
        return this.dispatcher;
    }

    /** Hands a message from the screen to the launcher's handleMessage(Message) on the UI thread. */
    public void postMessage(final Message msg) {
        // The post returns at once; the launcher handles messages later, one by one in posting
        // order.
        this.launcher.handler.post(new Runnable() {
            @Override
            public void run() {
                RemixGame.this.launcher.handleMessage(msg);
            }
        });
    }

    /** The screen's line to the player: each command goes to the launcher's handleMessage(int, Object) on the UI thread. */
    public class AudioLink {
        public void send(final int what, final Object arg) {
            RemixGame.this.launcher.handler.post(new Runnable() {
                @Override
                public void run() {
                    RemixGame.this.launcher.handleMessage(what, arg);
                }
            });
        }
    }

    /** Hands the app's messages to the screen on the GL thread; a message that finds no screen is dropped. */
    public class Dispatcher {
        public void dispatch(final int what, final Object arg) {
            RemixGame.this.screenLayer.post(new ScreenLayer.Task() {
                @Override
                public void run() {
                    // The screen is read when the task runs, not when it was posted, so after a
                    // screen switch in between, the message goes to the new screen.
                    BaseScreen screen = getScreen();
                    Log.d(TAG, "to screen " + what + (screen == null ? " (no screen)" : ""));
                    if (screen != null) screen.handleMessage(what, arg);
                }
            });
        }

        public void send(final Message msg) {
            RemixGame.this.screenLayer.post(new ScreenLayer.Task() {
                @Override
                public void run() {
                    BaseScreen screen = getScreen();
                    Log.d(TAG, "to screen message " + msg.type + (screen == null ? " (no screen)" : ""));
                    if (screen != null) screen.handleMessage(msg);
                }
            });
        }
    }
}
