/*
 * The Android activity that hosts the libGDX deck game and lays the launcher's native views over
 * it. onCreate builds the game view first and the launcher screens after it, so the native views
 * are drawn on top. Broadcasts from the player service flow two ways: into the slide panel's list,
 * which showList rebuilds from the library database, and into the game through the static
 * messenger. Requests from the deck screen come back through handleMessage to DeskControls. The
 * list state (listMode, listColumn, listId) and the parallel listRows and listLabels are changed
 * only together by showList, and ListAdapter reads them by index.
 */
package com.lordezo.song.remixmp3;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.Message;
import com.lordezo.song.remixmp3.deckscreen.AppBridge;

import java.io.File;
import java.util.ArrayList;

public class AndroidLauncher extends AndroidApplication {
    /**
     * instance is set in onCreate, and destroyed is cleared there and set in onDestroy, so static
     * code can reach the current activity and check whether it is gone.
     */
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
            // A broadcast with EXTRA_1 set to true is ignored, so the list is reloaded only once
            // the scan has finished.
            if (!intent.getBooleanExtra(AppGlobals.ServiceActions.EXTRA_1, false)) {
                reloadLibrary();
            }
        }
    };
    /** What the deck screen's controls ask of the app. */
    DeskControls controls;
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
        // The two fields always point to the same game object.
        this.screenHost = this.controller = new RemixGame(this);
        this.screenLayer = this.screenHost.screenLayer;
        // The dispatcher is static, so receivers and the click handlers can message the game
        // without holding the game itself.
        messenger = this.screenHost.getDispatcher();
        this.glView = initializeForView(this.screenHost, new AndroidApplicationConfiguration());
        // Index 0 puts the game view beneath every view added afterwards, including the inflated
        // launcher layout and the caption text view.
        this.rootLayout.addView(this.glView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.libraryReceiver, new IntentFilter(AppGlobals.ServiceActions.MEDIADB_UPDATED));
        MediaScanner.startScanThread();
        this.textView = new TextView(this);
        // The text view is invisible but still laid out, so it gets measured and can be drawn into
        // a texture while never showing on screen.
        this.textView.setVisibility(View.INVISIBLE);
        this.rootLayout.addView(this.textView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.textView.getViewTreeObserver().addOnGlobalLayoutListener(new LauncherLayoutListener(this));
        // This asks LauncherLayoutListener to act at the first layout of the text view, before any
        // caption is shown.
        this.measureTextRatio = true;
        // The wave (deck screen) takes the whole display; zoomLevel scales the views drawn for the default size.
        DisplayMetrics display = getResources().getDisplayMetrics();
        AppGlobals.waveWidth = display.widthPixels;
        AppGlobals.waveHeight = display.heightPixels;
        // The smaller ratio keeps the whole default-sized layout on screen: with defaults of 1280
        // by 720, a 1920 by 1200 display gives the minimum of 1.5 and 1.667, which is 1.5.
        AppGlobals.zoomLevel = Math.min(display.widthPixels / (float) AppGlobals.defaultWaveWidth, display.heightPixels / (float) AppGlobals.defaultWaveHeight);
        // The display size is stored under "w" and "h", with apply writing the preferences in the
        // background.
        getSharedPreferences(AppGlobals.prefsName, MODE_PRIVATE).edit().putInt("w", display.widthPixels).putInt("h", display.heightPixels).apply();
        AppGlobals.ServiceActions.sendServiceAction(AppGlobals.ServiceActions.ONLY_START);
        setupScreens();
        // The deck screen asks each frame for each deck's {elapsed, playing, level}.
        AppBridge.handler = this.controls = new DeskControls(this);
        // The guide is started only while the "sg" preference is false or absent.
        if (!AppGlobals.prefs.getBoolean("sg", false)) startGuideWhenReady();
    }

    /** First start (pref "sg" unset): the guide starts once the game shows the loaded deck screen and the views are laid out. */
    void startGuideWhenReady() {
        this.screenLayer.post(new ScreenLayer.Task() {
            @Override
            public void run() {
                // While the game has no screen, the task posts itself to the queue again, so it
                // keeps checking on later passes. Once a screen is there it moves to the UI thread
                // through the handler, and then waits for the root layout's next pass before
                // showing the guide.
                if (AndroidLauncher.this.screenHost.getScreen() == null) AndroidLauncher.this.screenLayer.post(this);
                else AndroidLauncher.this.handler.post(() -> AndroidLauncher.this.rootLayout.post(() -> new TutorialAnimator().showGuide()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before the receivers are removed, so code that checks it stops
        // treating the activity as live.
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.nowPlayingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.libraryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.trackReceiver);
        super.onDestroy();
    }

    /** A deck's state changed (analysis started or ended): the screen gets its deck message. */
    public static void refreshDeck(int deck) {
        AppGlobals.sendDeckMessage(deck);
    }

    /** The engine stopped a recording on its own (the maximum length was reached). */
    public void setRecordingActive(boolean active) {
        // The button's activated state is the only record of recording here; toggleRecording reads
        // the engine, not this button.
        this.recordButton.setActivated(active);
    }

    /** The actions for the file just recorded: it joins the library, then its actions menu shows. */
    public void showSongActions() {
        ArrayList<AudioFiles.AudioFile> files = new ArrayList<AudioFiles.AudioFile>();
        // The new file is scanned into the writable database before its menu shows, so the song's
        // id, which is the hash of its path, already has a library row.
        files.add(new AudioFiles.AudioFile(DiscDjPlayer.instance.engine.recordPath));
        MediaScanner.scanFiles(AppGlobals.database.getDatabase(true), files, false);
        ArrayList<Integer> songs = new ArrayList<Integer>();
        songs.add(AppGlobals.hashString(DiscDjPlayer.instance.engine.recordPath));
        // Type 3 is the browser's song menu; deck and position are -1 because the song is in no
        // deck queue.
        showSongMenu(3, songs, -1, -1);
    }

    /** The record button: the engine records the mix, or stops and the new file's actions show. */
    void toggleRecording() {
        // Without a player instance the button does nothing.
        if (DiscDjPlayer.instance == null) return;
        if (DiscDjPlayer.instance.engine.isRecording()) {
            DiscDjPlayer.instance.engine.stopRecording();
            setRecordingActive(false);
            showSongActions();
        } else {
            // The button turns on only when startRecording returns true, so a failed start leaves
            // it off.
            setRecordingActive(DiscDjPlayer.instance.engine.startRecording());
        }
    }

    /** Shows text as the deck screen's caption: the text view is drawn into a texture at its next layout (message 23). */
    void showCaption(CharSequence text) {
        this.textView.setText(text);
        // The flag is set before requestLayout, so the layout pass it triggers finds it and
        // renders the new text.
        this.renderTextTexture = true;
        this.textView.requestLayout();
    }

    /** A deck got a new track (UPDATE_TITLE_ART_1, _2): the deck screen gets its length and its album's disc, deck 1 its title. */
    final BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DiscDjPlayer player = DiscDjPlayer.instance;
            if (player == null) return;
            // UPDATE_TITLE_ART_1 means deck 0; the only other action in this receiver's filter,
            // UPDATE_TITLE_ART_2, means deck 1.
            int deck = intent.getAction().equals(AppGlobals.ServiceActions.UPDATE_TITLE_ART_1) ? 0 : 1;
            int song = player.deck(deck).trackId;
            // The track's duration goes to the game as message 10 for deck 0 and 11 for deck 1.
            messenger.dispatch(10 + deck, player.deck(deck).getDuration());
            // Only deck 0's track changes the caption; a song without a title shows its display
            // name.
            if (deck == 0) showCaption(songValue(song, "IFNULL(title, _display_name)"));
            File disc = new File(BitmapFactoryHelper.discPath + AppGlobals.getDiscNameForKey(songValue(song, "album")));
            // The disc goes out as message 26 for deck 0 and 27 for deck 1; when no disc file
            // exists, null is sent, which removes the disc.
            showDisc(26 + deck, disc.isFile() ? BitmapFactory.decodeFile(disc.getPath()) : null);
        }
    };

    /** A reel's disc for the deck screen (message 25 both, 26 left, 27 right): the bitmap becomes a texture on the GL thread; null for none. */
    void showDisc(int type, Bitmap bitmap) {
        if (bitmap == null) {
            // Without a bitmap there is no texture to make, so the message goes straight to the
            // game.
            messenger.send(new Message(type, null));
            return;
        }
        LauncherTextureTask task = new LauncherTextureTask(new LauncherLayoutListener(this));
        task.type = type;
        // The texture is built by a task on the game's queue because OpenGL textures have to be
        // created on the GL thread.
        this.screenLayer.post(task.create(bitmap));
    }

    /** Commands for the player (from the deck screen's game.audio.send and the guide), on the UI thread. */
    public boolean handleMessage(int what, Object arg) {
        Log.d(RemixGame.TAG, "launcher command " + what);
        // The result of DeskControls.command is returned as the handled flag.
        return this.controls.command(what, arg);
    }

    /** Messages from the deck screen (game.postMessage), on the UI thread. */
    public boolean handleMessage(Message msg) {
        Log.d(RemixGame.TAG, "launcher message " + msg.type);
        return this.controls.message(msg);
    }

    /** Rescans the library (RefreshAction); the scan's MEDIADB_UPDATED reloads what shows it. */
    public void refresh() {
        MediaScanner.startScanThread();
    }

    /** Shows the library as the database holds it after a scan: the slide panel's list is read again. */
    void reloadLibrary() {
        Log.i("AndroidLauncher", "library reloaded");
        // The last mode, column and id are reused, so the reload keeps the user in the list they
        // were viewing, scrolled back to the top.
        showList(this.listMode, this.listColumn, this.listId);
    }

    /** The edit dialog: the song's name, OK renames its file, cancel leaves it (both rescan it). */
    public void showEditDialog(AudioFiles.AudioFile file) {
        this.selectedFile = file;
        this.renameEdit = new EditText(this);
        // The field starts with the file's base name, which is the name it is renamed from.
        this.renameEdit.setText(file.getBaseName());
        final RenameFileAction action = new RenameFileAction(this);
        // The cancel listener covers back presses and outside touches, so onClose runs however the
        // dialog is left without OK.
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

        /**
         * withData returns the callback itself, so it can be set up in one expression.
         */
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

    // The launcher's own screens: top bar, camera and slide panels, menus, the now playing list and browser, dialogs.
    View topBar, arrowButton, arrowPanel, sideToggle, slidePanel, slidePanelContent, panelToggle, menuButton, recordButton;
    /** The camera buttons the guide taps; their actions on the deck screen are the screen's. */
    View dragModeButton, rotateButton, resetButton, lockButton;
    /** Where the guide's drag and rotate demos touch: the deck screen. */
    View dragArea, deckSurface;
    /** Run by the back key, the last one first, before it asks to exit; a running one keeps back busy until its busyUntil. */
    final ArrayList<DelayedAction> delayedActions = new ArrayList<DelayedAction>();
    /**
     * Compared with SystemClock.uptimeMillis, so it is a time since boot in milliseconds.
     */
    long backBusyUntil;
    EditText playlistNameEdit;
    AlertDialog playlistMenu;
    boolean panelOpen;
    RecyclerView listView;
    MyLinearLayoutManager listLayout;
    /**
     * Fixed row height in pixels, shared by the adapter's rows and the layout manager.
     */
    int rowHeight;
    /** What the list shows, and its rows: {song or category id, deck (-1 outside now playing), position in the deck's queue (-1 for a deck's title row)}. */
    int listMode, listId;
    String listColumn;
    static final int NOW_PLAYING = 0, FOLDERS = 1, ALBUMS = 2, SONGS = 3;
    /**
     * Each entry is {id, deck, position}; deck title rows are {0, deck, -1}.
     */
    final ArrayList<int[]> listRows = new ArrayList<int[]>();
    final ArrayList<String> listLabels = new ArrayList<String>();
    /** The player changed a deck's queue or track: the now playing list is read again. */
    final BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other list modes ignore the broadcast, so a browser list is not replaced while it is
            // in view.
            if (AndroidLauncher.this.listMode == NOW_PLAYING) showList(NOW_PLAYING, null, 0);
        }
    };

    void setupScreens() {
        // The layout is inflated into rootLayout after the game view was added, so its views are
        // drawn above the game.
        getLayoutInflater().inflate(R.layout.launcher, this.rootLayout);
        this.topBar = findViewById(R.id.topBar);
        this.arrowButton = findViewById(R.id.arrowButton);
        this.arrowPanel = findViewById(R.id.arrowPanel);
        this.sideToggle = findViewById(R.id.sideToggle);
        this.slidePanel = findViewById(R.id.slidePanel);
        this.slidePanelContent = findViewById(R.id.slidePanelContent);
        this.panelToggle = findViewById(R.id.panelToggle);
        this.menuButton = findViewById(R.id.menuButton);
        this.recordButton = findViewById(R.id.recordButton);
        this.dragModeButton = findViewById(R.id.dragModeButton);
        this.rotateButton = findViewById(R.id.rotateButton);
        this.resetButton = findViewById(R.id.resetButton);
        this.lockButton = findViewById(R.id.lockButton);
        // The guide's drag and rotate targets are both the game view itself.
        this.dragArea = this.deckSurface = this.glView;
        // The arrow button and the side toggle act on the lifting touch alone, as the guide sends it.
        View.OnTouchListener onUp = (v, event) -> {
            // Returning true for every event takes the whole gesture, so these views react only to
            // a lift that ends inside them and never to a click.
            if (event.getAction() == MotionEvent.ACTION_UP && AppGlobals.isTouchInside(v, event)) {
                if (v == this.arrowButton) {
                    this.arrowPanel.setVisibility(this.arrowPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    // The side preference is flipped with commit, which writes it at once, so
                    // openPanel reads the new side on the next line.
                    AppGlobals.prefs.edit().putBoolean("drl", !AppGlobals.prefs.getBoolean("drl", false)).commit();
                    // The panel keeps its open or closed state and only moves to the new side.
                    openPanel(this.panelOpen);
                }
            }
            return true;
        };
        this.arrowButton.setOnTouchListener(onUp);
        this.sideToggle.setOnTouchListener(onUp);
        View.OnClickListener onClick = v -> {
            int id = v.getId();
            // The reset button sends message 58 to the game, and every other id in the loop below
            // is a tab; the now playing tab falls through to NOW_PLAYING.
            if (id == R.id.panelToggle) openPanel(!this.panelOpen);
            else if (id == R.id.menuButton) showMainMenu();
            else if (id == R.id.recordButton) toggleRecording();
            else if (id == R.id.resetButton) messenger.dispatch(58, null);
            else showList(id == R.id.foldersTab ? FOLDERS : id == R.id.albumsTab ? ALBUMS : NOW_PLAYING, null, 0);
        };
        for (int id : new int[] {R.id.panelToggle, R.id.menuButton, R.id.recordButton, R.id.resetButton, R.id.nowPlayingTab, R.id.foldersTab, R.id.albumsTab}) {
            findViewById(id).setOnClickListener(onClick);
        }
        // 48 density-independent pixels, for example 96 pixels at density 2.
        this.rowHeight = (int) (48 * getResources().getDisplayMetrics().density);
        this.listView = findViewById(R.id.listView);
        this.listLayout = new MyLinearLayoutManager(this);
        this.listLayout.setItemSize(this.rowHeight);
        this.listView.setLayoutManager(this.listLayout);
        this.listView.setAdapter(new ListAdapter());
        // The first list is now playing, with the panel closed.
        showList(NOW_PLAYING, null, 0);
        openPanel(false);
        IntentFilter filter = new IntentFilter(AppGlobals.ServiceActions.REFRESH_NOW_PLAYING);
        filter.addAction(AppGlobals.ServiceActions.UPDATE_NOW_PLAYING);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.nowPlayingReceiver, filter);
        filter = new IntentFilter(AppGlobals.ServiceActions.UPDATE_TITLE_ART_1);
        filter.addAction(AppGlobals.ServiceActions.UPDATE_TITLE_ART_2);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.trackReceiver, filter);
        // Fullscreen (settings, pref "if"): the system bars stay hidden.
        this.useImmersiveMode = AppGlobals.fullscreen;
        // useImmersiveMode is the libGDX activity's own field; it is set before the call so the
        // two agree.
        useImmersiveMode(this.useImmersiveMode);
    }

    /** Opens or closes the slide panel on the side the side toggle chose (pref "drl": right); all by left margins. */
    void openPanel(boolean open) {
        boolean right = AppGlobals.prefs.getBoolean("drl", false);
        int width = this.slidePanel.getLayoutParams().width, toggle = this.panelToggle.getLayoutParams().width;
        int screen = getResources().getDisplayMetrics().widthPixels;
        // With screen 1080, panel 600 and toggle 60: on the left the panel sits at 60 when open
        // and at -600 when closed; on the right the toggle sits at 1020 and the panel at 420 when
        // open and at 1080 when closed. Widths come from the layout params, so they must be fixed
        // pixel sizes.
        this.panelOpen = open;
        this.sideToggle.setActivated(right);
        ((RelativeLayout.LayoutParams) this.panelToggle.getLayoutParams()).leftMargin = right ? screen - toggle : 0;
        ((RelativeLayout.LayoutParams) this.slidePanel.getLayoutParams()).leftMargin =
            right ? (open ? screen - toggle - width : screen) : (open ? toggle : -width);
        // The new margins take effect only at the next layout, which this requests.
        this.rootLayout.requestLayout();
    }

    /**
     * Fills the list: the decks' queues (tables deck1, deck2; entries whose song is no longer in the library are skipped, as the
     * player skips them), the folders or albums, or the songs whose column holds id.
     */
    void showList(int mode, String column, int id) {
        this.listMode = mode;
        this.listColumn = column;
        // The state is saved before the rows are read, so reloadLibrary can repeat this exact
        // list.
        this.listId = id;
        this.listRows.clear();
        this.listLabels.clear();
        if (mode == NOW_PLAYING) {
            for (int deck = 0; deck < 2; deck++) {
                // A title row heads each deck's queue; position -1 makes onListClick ignore taps
                // on it.
                this.listRows.add(new int[] {0, deck, -1});
                this.listLabels.add("Deck " + (deck + 1));
                // The inner join leaves out queue entries whose song has no library row, and
                // ordering by play_order keeps the queue's order.
                addRows(deck, "SELECT d.audio_id, IFNULL(a.title, a._display_name) FROM deck" + (deck + 1)
                    + " d JOIN audio a ON a._id = d.audio_id ORDER BY d.play_order");
            }
        } else if (mode == SONGS) {
            // The column name is joined into the SQL text while the id is bound as an argument;
            // every caller shown passes folder_id, album_id or artist_id.
            addRows(-1, "SELECT _id, IFNULL(title, _display_name) FROM audio WHERE " + column + " = ? ORDER BY title", String.valueOf(id));
        } else {
            addRows(-1, mode == FOLDERS ? "SELECT folder_id, folder FROM folders ORDER BY folder" : "SELECT album_id, album FROM albums ORDER BY album");
        }
        this.listView.getAdapter().notifyDataSetChanged();
        // Every new list starts scrolled to the top.
        this.listLayout.scrollToOffset(0);
    }

    void addRows(int deck, String sql, String... args) {
        Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery(sql, args);
        // Positions count from 0 in each call, so each deck's entries are numbered on their own.
        for (int position = 0; cursor.moveToNext(); position++) {
            this.listRows.add(new int[] {cursor.getInt(0), deck, position});
            this.listLabels.add(cursor.getString(1));
        }
        // The cursor is closed as soon as its rows are copied, so nothing keeps it open.
        cursor.close();
    }

    /** A tap on a row: a folder or album opens its songs; a song does the click action set in settings. */
    void onListClick(int index) {
        int[] row = this.listRows.get(index);
        ArrayList<Integer> songs = new ArrayList<Integer>();
        // songs holds just this row's id, in the form the service actions and menus expect.
        songs.add(row[0]);
        if (this.listMode == FOLDERS || this.listMode == ALBUMS) {
            // A folder or album opens the songs whose folder_id or album_id equals its id, and
            // listMode becomes SONGS. In SONGS, browserClickAction indexes the array of commands,
            // so 2 sends ADD_AND_PLAY, while 0 shows the song menu and never reaches the array's
            // null entry. In now playing, only entries with a position of 0 or more act, so deck
            // title rows do nothing.
            showList(SONGS, this.listMode == FOLDERS ? "folder_id" : "album_id", row[0]);
        } else if (this.listMode == SONGS) {
            // Browsers (pref "bc"): the song's actions, load, play and add to queue, or play.
            if (AppGlobals.browserClickAction == 0) showSongMenu(3, songs, -1, -1);
            else AppGlobals.ServiceActions.sendServiceActionWithList(new String[] {null, AppGlobals.ServiceActions.LOAD,
                AppGlobals.ServiceActions.ADD_AND_PLAY, AppGlobals.ServiceActions.PLAY}[AppGlobals.browserClickAction], false, songs);
        } else if (row[2] >= 0) {
            // Now playing (pref "npc"): play this entry of the deck's queue, load the song, or its actions.
            if (AppGlobals.nowPlayingClickAction == 0) AppGlobals.ServiceActions.sendServiceActionWithPosition(row[1] == 0
                ? AppGlobals.ServiceActions.PLAY_PLAYORDER_DECK1 : AppGlobals.ServiceActions.PLAY_PLAYORDER_DECK2, false, row[2]);
            else if (AppGlobals.nowPlayingClickAction == 1) AppGlobals.ServiceActions.sendServiceActionWithList(row[1] == 0
                ? AppGlobals.ServiceActions.LOAD_DECK1 : AppGlobals.ServiceActions.LOAD_DECK2, false, songs);
            else showSongMenu(1, songs, row[1], row[2]);
        }
    }

    /** A song's actions (MenuBuilder type 1 in now playing, where deck and position are the row's; 3 in the browser). */
    void showSongMenu(final int type, final ArrayList<Integer> songs, final int deck, final int position) {
        // The menu's labels and ids are parallel lists, so which indexes both.
        final AppGlobals.MenuBuilder menu = AppGlobals.MenuBuilder.buildMenu(type);
        showMenu(menu.labels.toArray(new String[0]), (dialog, which) -> {
            int id = menu.ids.get(which);
            // An id that matches no command leaves command null, and the chain below tries the
            // view columns and then the single actions.
            String command = id == R.string.play ? AppGlobals.ServiceActions.PLAY : id == R.string.load ? AppGlobals.ServiceActions.LOAD
                : id == R.string.playnext ? AppGlobals.ServiceActions.PLAY_NEXT : id == R.string.addtoqueue ? AppGlobals.ServiceActions.ADD_TO_QUEUE
                : id == -33030105 ? AppGlobals.ServiceActions.ADD_AND_PLAY : null;
            String column = id == -33030013 ? "album_id" : id == -33030077 ? "artist_id" : id == -33030002 ? "folder_id" : null;
            if (command != null) {
                AppGlobals.ServiceActions.sendServiceActionWithList(command, false, songs);
            } else if (column != null) {
                // View album, artist or folder: the browser lists the songs that share it with this one.
                Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT " + column + " FROM audio WHERE _id = ?",
                    new String[] {String.valueOf(songs.get(0))});
                // A song without a library row gives 0, which lists no songs.
                showList(SONGS, column, cursor.moveToFirst() ? cursor.getInt(0) : 0);
                cursor.close();
                // The panel is opened so the songs list is in view.
                openPanel(true);
            } else if (id == R.string.shuffle) {
                // Deck 0 shuffles the first queue and any other value the second.
                AppGlobals.ServiceActions.sendServiceAction(deck == 0 ? AppGlobals.ServiceActions.SHUFFLE_DECK1 : AppGlobals.ServiceActions.SHUFFLE_DECK2);
            } else if (id == R.string.removefromqueue) {
                AppGlobals.ServiceActions.sendServiceActionWithPosition(deck == 0 ? AppGlobals.ServiceActions.REMOVE_FROM_QUEUE_DECK1
                    : AppGlobals.ServiceActions.REMOVE_FROM_QUEUE_DECK2, false, position);
            } else if (id == R.string.addtoplaylist) {
                showPlaylistMenu(songs);
            } else if (id == R.string.share) {
                new AppGlobals.ShareHelper().shareByIds(this, songs);
            } else if (id == R.string.useasringtone) {
                // The song's file becomes the default ringtone; without leave to write system settings, that permission's screen opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                    // Settings.System.canWrite only exists from API 23, so the check is skipped on
                    // older versions, which go straight to setting the ringtone.
                    startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
                } else {
                    // The ringtone URI comes from the file path in the song's _data column.
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.fromFile(new File(songValue(songs.get(0), "_data"))));
                    AppGlobals.showToast(getString(R.string.ringtoneset, songValue(songs.get(0), "IFNULL(title, _display_name)")), false);
                }
            } else if (id == R.string.search) {
                // A web search for the song's artist and title, or for its file name when it has no title.
                startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY,
                    songValue(songs.get(0), "COALESCE(NULLIF(artist, '<unknown>') || ' ' || title, title, _display_name)")));
            } else if (id == R.string.viewdetails) {
                Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT _data FROM audio WHERE _id = ?",
                    new String[] {String.valueOf(songs.get(0))});
                // The edit dialog opens only when the song still has a library row.
                if (cursor.moveToFirst()) showEditDialog(new AudioFiles.AudioFile(cursor.getString(0)));
                cursor.close();
            } else if (id == R.string.clickaction) {
                // The click action of this list: MenuBuilder type 17 (now playing) or 18 (browsers), as in settings.
                showMenu(AppGlobals.MenuBuilder.buildMenu(type == 1 ? 17 : 18).labels.toArray(new String[0]), (choice, index) -> {
                    // The chosen index is kept in memory and saved under "npc" for now playing or
                    // "bc" for browsers, so it also applies after a restart.
                    if (type == 1) AppGlobals.nowPlayingClickAction = index; else AppGlobals.browserClickAction = index;
                    AppGlobals.prefs.edit().putInt(type == 1 ? "npc" : "bc", index).commit();
                });
            } else {
                // Ids with no branch are only logged.
                Log.i(RemixGame.TAG, "no action for " + menu.labels.get(which));
            }
        });
    }

    /** The value of a column (or expression) of the song's row in the library, or null without the row. */
    String songValue(int song, String column) {
        Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT " + column + " FROM audio WHERE _id = ?",
            new String[] {String.valueOf(song)});
        // The first column of the first row is read as text, so numeric columns also come back as
        // strings.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    AlertDialog showMenu(String[] labels, DialogInterface.OnClickListener listener) {
        // The shown dialog is returned so the caller can keep it and dismiss it later.
        return new AlertDialog.Builder(this).setItems(labels, listener).show();
    }

    /** The menu button's menu: settings, refresh (confirmed) and exit (confirmed). */
    void showMainMenu() {
        final String[] items = {getString(R.string.settings), getString(R.string.refresh), getString(R.string.exit)};
        showMenu(items, (dialog, which) -> {
            // The first item opens settings; refresh and exit each ask first, titled with the
            // item's label and a question mark.
            if (which == 0) startActivity(new Intent(this, SettingsActivity.class));
            else showConfirmDialog(items[which] + "?", null, which == 1 ? new RefreshAction(this) : new ExitAction(this));
        });
    }

    /** A dialog to confirm (with a field to fill in first when view is given): OK runs onConfirm, cancel onClose. */
    void showConfirmDialog(String title, View view, final ActionCallback callback) {
        // A null view gives a dialog with just a title and buttons; as with the edit dialog, both
        // cancel and the cancel button run onClose.
        new AlertDialog.Builder(this).setTitle(title).setView(view)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onConfirm())
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onClose())
            .setOnCancelListener(dialog -> callback.onClose()).show();
    }

    /** The new playlist's name (PlaylistCreateAction). */
    void showInputDialog(ActionCallback callback) {
        // The field is kept so the callback can read the name typed in.
        this.playlistNameEdit = new EditText(this);
        showConfirmDialog(getString(R.string.newplaylist), this.playlistNameEdit, callback);
    }

    /** The playlist picker: "new playlist" (position -1), then one row per playlist, for LauncherItemClickAction. */
    void showPlaylistMenu(ArrayList<Integer> songs) {
        final LauncherItemClickAction action = new LauncherItemClickAction(this);
        action.data = songs;
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        titles.add(getString(R.string.newplaylist));
        // Id -1 marks the new-playlist row, the first item of the list.
        ids.add(-1);
        Cursor cursor = AppGlobals.database.getDatabase(false).rawQuery("SELECT playlist_id, playlist FROM playlists ORDER BY playlist", null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
            titles.add(cursor.getString(1));
        }
        cursor.close();
        // which - 1 turns the list index into the picker's position, so the new-playlist row is -1
        // and the first playlist 0. The click runs after show has returned, so playlistMenu is
        // already set when the lambda reads it.
        this.playlistMenu = showMenu(titles.toArray(new String[0]), (dialog, which) ->
            action.onItemClick(this.playlistMenu.getListView(), which - 1, ids.get(which), titles.get(which)));
    }

    void closePlaylistMenu() {
        this.playlistMenu.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Presses are ignored while an action's busy time has not run out.
        if (SystemClock.uptimeMillis() < this.backBusyUntil) return;
        if (!this.delayedActions.isEmpty()) {
            // The last action added runs first.
            DelayedAction action = this.delayedActions.remove(this.delayedActions.size() - 1);
            boolean done = action.execute();
            // The busy time is taken from the action whether or not it finished.
            this.backBusyUntil = action.busyUntil;
            // A finished action uses up the press; otherwise the exit question follows.
            if (done) return;
        }
        showConfirmDialog(getString(R.string.exit) + "?", null, new ExitAction(this));
    }

    /** The slide panel's list: a text row per label; a tap goes to onListClick. */
    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(AndroidLauncher.this);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidLauncher.this.rowHeight));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AndroidLauncher.this.rowHeight / 4, 0, 0, 0);
            row.setTextColor(Color.WHITE);
            AppGlobals.setEllipsizeMode(row, true);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
            // The position is read at tap time, because holders are reused for other rows as the
            // list scrolls.
            row.setOnClickListener(v -> onListClick(holder.getAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(AndroidLauncher.this.listLabels.get(position));
        }

        @Override
        public int getItemCount() {
            // The count comes from listLabels, which showList fills in step with listRows, so an
            // index is valid in both.
            return AndroidLauncher.this.listLabels.size();
        }
    }
}
