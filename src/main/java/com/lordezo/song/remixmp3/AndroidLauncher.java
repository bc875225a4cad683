package com.lordezo.song.remixmp3;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.Message;

public class AndroidLauncher extends AndroidApplication {
    public static AndroidLauncher instance;
    public static boolean destroyed;
    /** Hands the app's messages to the deck screen on the GL thread. */
    public static RemixGame.Dispatcher messenger;

    RelativeLayout rootLayout;
    /** The libGDX game drawn in glView; controller is the same game under the name the audio engine uses. */
    RemixGame screenHost;
    public RemixGame controller;
    /** The game's GL-thread task queue; its active screen is the game's. */
    ScreenLayer screenLayer;
    View glView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.applySettings(getApplicationContext());
        instance = this;
        destroyed = false;
        this.rootLayout = new RelativeLayout(this);
        this.rootLayout.setId(R.id.rootLayout);
        setContentView(this.rootLayout);
        this.screenHost = this.controller = new RemixGame(this);
        this.screenLayer = this.screenHost.screenLayer;
        messenger = this.screenHost.getDispatcher();
        this.glView = initializeForView(this.screenHost, new AndroidApplicationConfiguration());
        this.rootLayout.addView(this.glView, 0, new RelativeLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** Commands for the player (from the deck screen's game.audio.send and the guide), on the UI thread. */
    public boolean handleMessage(int what, Object arg) {
        Log.d(RemixGame.TAG, "launcher command " + what);
        return false;
    }

    /** Messages from the deck screen (game.postMessage), on the UI thread. */
    public boolean handleMessage(Message msg) {
        Log.d(RemixGame.TAG, "launcher message " + msg.type);
        return false;
    }

    /** Callback of the confirm, input and edit dialogs. */
    abstract class ActionCallback {
        Object data;

        ActionCallback withData(Object data) {
            this.data = data;
            return this;
        }

        public abstract void onConfirm();

        public void onClose() {
        }
    }

    /** Listener of the playlist picker's rows; position -1 is the "new playlist" row. */
    abstract class ItemClickListener {
        Object data;

        public abstract void onItemClick(View view, int position, int itemId, String title);
    }
}
