package com.lordezo.song.remixmp3;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.Message;
import com.lordezo.song.remixmp3.deckscreen.AppBridge;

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
    /** The edit dialog: the selected song's file and the name field it is renamed from (RenameFileAction). */
    public EditText renameEdit;
    public AudioFiles.AudioFile selectedFile;
    AlertDialog editDialog;
    /** MEDIADB_UPDATED: a scan has finished (EXTRA_1 false), so what shows the library is reloaded. */
    final BroadcastReceiver libraryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra(AppGlobals.ServiceActions.EXTRA_1, false)) {
                reloadLibrary();
            }
        }
    };
    /** Text turned into a texture for the deck screen, by LauncherLayoutListener at the next layout when asked. */
    TextView textView;
    boolean measureTextRatio, renderTextTexture;
    float textTextureHeight = 64;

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
        // The deck screen asks each frame for each deck's {elapsed, playing, level}: the player's decks answer.
        AppBridge.handler = new AppBridge.Handler() {
            @Override
            public Object request(int what, Object arg) {
                return DiscDjPlayer.DeckState.report(what - 45);
            }
        };
        this.glView = initializeForView(this.screenHost, new AndroidApplicationConfiguration());
        this.rootLayout.addView(this.glView, 0, new RelativeLayout.LayoutParams(-1, -1));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.libraryReceiver, new IntentFilter(AppGlobals.ServiceActions.MEDIADB_UPDATED));
        MediaScanner.startScanThread();
        this.textView = new TextView(this);
        this.textView.setVisibility(View.INVISIBLE);
        this.rootLayout.addView(this.textView, new RelativeLayout.LayoutParams(-2, -2));
        this.textView.getViewTreeObserver().addOnGlobalLayoutListener(new LauncherLayoutListener(this));
        this.measureTextRatio = true;
        // The wave (deck screen) takes the whole display; zoomLevel scales the views drawn for the default size.
        DisplayMetrics display = getResources().getDisplayMetrics();
        AppGlobals.waveWidth = display.widthPixels;
        AppGlobals.waveHeight = display.heightPixels;
        AppGlobals.zoomLevel = Math.min(display.widthPixels / (float) AppGlobals.defaultWaveWidth, display.heightPixels / (float) AppGlobals.defaultWaveHeight);
        getSharedPreferences(AppGlobals.prefsName, MODE_PRIVATE).edit().putInt("w", display.widthPixels).putInt("h", display.heightPixels).apply();
        AppGlobals.ServiceActions.sendServiceAction(AppGlobals.ServiceActions.ONLY_START);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.libraryReceiver);
        super.onDestroy();
    }

    /** A deck's state changed (analysis started or ended): the screen gets its deck message. */
    public static void refreshDeck(int deck) {
        AppGlobals.sendDeckMessage(deck);
    }

    /** The engine stopped a recording on its own (the maximum length was reached). */
    public void setRecordingActive(boolean active) {
    }

    /** The actions for the file just recorded. */
    public void showSongActions() {
    }

    /** Shows text as the deck screen's caption: the text view is drawn into a texture at its next layout (message 23). */
    void showCaption(CharSequence text) {
        this.textView.setText(text);
        this.renderTextTexture = true;
        this.textView.requestLayout();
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

    /** Rescans the library (RefreshAction); the scan's MEDIADB_UPDATED reloads what shows it. */
    public void refresh() {
        MediaScanner.startScanThread();
    }

    /** Shows the library as the database holds it after a scan; its lists come with the launcher's screens. */
    void reloadLibrary() {
        Log.i("AndroidLauncher", "library reloaded");
    }

    /** The edit dialog: the song's name, OK renames its file, cancel leaves it (both rescan it). */
    public void showEditDialog(AudioFiles.AudioFile file) {
        this.selectedFile = file;
        this.renameEdit = new EditText(this);
        this.renameEdit.setText(file.getBaseName());
        final RenameFileAction action = new RenameFileAction(this);
        this.editDialog = new AlertDialog.Builder(this).setTitle(R.string.viewdetails).setView(this.renameEdit)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> action.onConfirm())
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> action.onClose())
            .setOnCancelListener(dialog -> action.onClose()).show();
    }

    void closeEditDialog() {
        this.editDialog.dismiss();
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
