/*
 * Stand-in for the Android device: the README's start command. It runs the app under Robolectric as a
 * device would: the launcher intent from the manifest starts AndroidLauncher (created, started, resumed),
 * the main looper keeps running for -Dapp.seconds (default 10), -Dapp.storage names a folder that serves
 * as the external storage, and what the app shows is printed (the view tree with ids, visibility, texts).
 * The FrameDriver plays the GL thread of the launcher's libGDX view for the whole run, through pause and
 * destroy; every 5 s the frames, the game's screen, its pending GL tasks and the messages that crossed
 * between launcher and screen (the RemixGame log) are printed.
 * -Dapp.taps plays a user's taps from half-way through the run (see tap) and prints what each one shows.
 * -Dapp.prefs=KEY=N,... are whole-number settings the app kept from an earlier use (e.g. npc=2: now playing's rows
 * open the song's menu). As on a new install the app may not write system settings until the user allows it on the
 * permission screen the app opens; a tap on Use as Ringtone prints the system ringtone setting and the last toast.
 * Each library scan's MEDIADB_UPDATED broadcast is printed, and once a scan is done, the library's tables
 * and decks. -Dapp.refresh=S refreshes the library after S seconds (the launcher's refresh, as the menu's
 * Refresh does); -Dapp.rename=NAME renames deck 1's first song to NAME through the launcher's edit dialog
 * after the first scan (the file in the storage folder is renamed).
 * -Dapp.controls=NAME[:DX]@S,... puts a finger on the deck screen's control NAME (a getControlBounds name, or a field of
 * the screen, an array's element as FIELD.N) after S seconds, moves it DX pixels across and lifts it, and prints the
 * commands it sent and both decks' state as the screen reads it (AppBridge), their loops, pads and pad modes, then and
 * 2 s later (the player commands it starts show as the service's intents).
 * The first-run guide's texts are printed as they change, with the launcher's commands meanwhile; -Dapp.guide taps
 * its welcome: "start", "cancel", or "skip:N" (Start, then Skip at step N). The UI's frames come at the display's
 * pace (the Choreographer paused), so view animations take their time as on a device.
 * It is no test: surefire runs it only when named with -Dtest=DeviceHost.
 */
package com.lordezo.song.remixmp3.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.lordezo.song.remixmp3.AndroidLauncher;
import com.lordezo.song.remixmp3.AppGlobals;
import com.lordezo.song.remixmp3.AudioFiles;
import com.lordezo.song.remixmp3.ButtonSkin;
import com.lordezo.song.remixmp3.DeckView;
import com.lordezo.song.remixmp3.PlaylistDatabase;
import com.lordezo.song.remixmp3.SettingsActivity;
import com.lordezo.song.remixmp3.StoragePaths;
import com.lordezo.song.remixmp3.DiscDjPlayer;
import com.lordezo.song.remixmp3.deckscreen.AppBridge;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.lannedor.audio.AudioEngine;
import com.lannedor.scene.Node;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    static int scans;

    @Test
    public void run() throws Throwable {
        String storage = System.getProperty("app.storage", "");
        if (!storage.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
        }
        // Storage reads as mounted on every run, with or without -Dapp.storage, whereas a device
        // reports the state of its real media.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn.install();
        for (String pref : System.getProperty("app.prefs", "").split(",")) {
            if (pref.contains("=")) RuntimeEnvironment.getApplication().getSharedPreferences(AppGlobals.prefsName, 0).edit()
                .putInt(pref.split("=")[0], Integer.parseInt(pref.split("=")[1])).commit();
        }
        writeSettings(AppOpsManager.MODE_DEFAULT);
        ShadowChoreographer.setPaused(true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Printed after every receiver, the launcher's too, has had the broadcast.
                new Handler(Looper.getMainLooper()).post(() -> printScan(intent));
            }
        }, new IntentFilter(AppGlobals.ServiceActions.MEDIADB_UPDATED));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("[host] launching " + launch.getComponent().getClassName()
                + ", external storage " + Environment.getExternalStorageDirectory());
        ActivityController<AndroidLauncher> controller =
                Robolectric.buildActivity(AndroidLauncher.class, launch).setup().visible();
        long seconds = Long.parseLong(System.getProperty("app.seconds", "10"));
        long end = System.currentTimeMillis() + seconds * 1000;
        FrameDriver frames = new FrameDriver(controller.get(), 16);
        printViews(controller.get());
        printAppData();
        if (Boolean.getBoolean("app.settings")) {
            printViews(Robolectric.buildActivity(SettingsActivity.class).setup().visible().get());
        }
        long report = System.currentTimeMillis() + 5000;
        ArrayDeque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("app.taps", "").split(",")));
        long tapAt = System.currentTimeMillis() + seconds * 500;
        long refresh = System.currentTimeMillis() + 1000 * Long.getLong("app.refresh", seconds + 1);
        String rename = System.getProperty("app.rename", "");
        String controls = System.getProperty("app.controls", "");
        long started = System.currentTimeMillis();
        ServiceHost services = new ServiceHost();
        String guide = System.getProperty("app.guide", "");
        // On a device the display and the clock run on their own, but here the UI only moves while
        // this loop idles the main looper. Each pass advances it by three 16 ms frames, 48 ms,
        // while the pass itself sleeps 50 ms and does its work. A 10 s run makes at most about 200
        // passes, so the app's own clock sees roughly 9.6 s at most.
        while (System.currentTimeMillis() < end) {
            if (!taps.isEmpty() && System.currentTimeMillis() >= tapAt) {
                String step = taps.poll();
                if (step.startsWith("wait:")) tapAt = System.currentTimeMillis() + 1000 * Long.parseLong(step.substring(5));
                else if (!step.isEmpty()) tap(controller.get(), step);
            }
            if (System.currentTimeMillis() >= refresh) {
                refresh = Long.MAX_VALUE;
                System.out.println("[host] refresh");
                controller.get().refresh();
            }
            if (!rename.isEmpty() && scans > 0) {
                rename(controller.get(), rename);
                rename = "";
            }
            controls = control(controller.get(), frames.graphics.getView(), controls, System.currentTimeMillis() - started);
            // A UI frame every 16 ms, as the display gives them.
            for (int frame = 0; frame < 3; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            services.step();
            guide = guide(controller.get(), guide);
            Thread.sleep(50);
            if (System.currentTimeMillis() >= report) {
                report += 5000;
                printFlow(controller.get(), frames);
                services.print();
            }
        }
        printViews(controller.get());
        services.exit(controller.get());
        controller.pause().stop().destroy();
        printFlow(controller.get(), frames);
        frames.stop();
        System.out.println("[host] launcher destroyed after " + seconds + " s, " + frames.frames() + " frames");
    }

    /**
     * A user's tap on the launcher: a view's id name (touched down and up), "row:N" (row N of the slide panel's list),
     * "item:N" (row N of the open menu), "text:T" (typed into the open dialog's field), "ok" (its OK button), "back";
     * "wait:S" (in the run loop) waits S seconds. The service commands a tap sends are printed as the player gets them.
     */
    static void tap(AndroidLauncher launcher, String step) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String arg = step.substring(step.indexOf(':') + 1);
        RecyclerView list = launcher.findViewById(id(launcher, "listView"));
        boolean ringtone = step.startsWith("item:") && shadowOf(dialog).getItems()[Integer.parseInt(arg)].toString()
            .equals(launcher.getString(launcher.getResources().getIdentifier("useasringtone", "string", launcher.getPackageName())));
        if (step.startsWith("row:")) {
            // The row is clicked through performClick with no touch at all, so the touch listeners
            // and the pressed state that a finger would trigger never run.
            list.findViewHolderForAdapterPosition(Integer.parseInt(arg)).itemView.performClick();
        } else if (step.startsWith("item:")) {
            shadowOf(dialog).clickOnItem(Integer.parseInt(arg));
        } else if (step.startsWith("text:")) {
            ((TextView) shadowOf(dialog).getView()).setText(arg);
        } else if (step.equals("ok")) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (step.equals("back")) {
            // onBackPressed is called directly, so no back key event passes through the window.
            // Even with a dialog showing, the activity gets it rather than the dialog, unlike a
            // device.
            launcher.onBackPressed();
        } else {
            View view = launcher.findViewById(id(launcher, step));
            long now = SystemClock.uptimeMillis();
            // Down and up land at the view's own corner (0, 0) with one event time, a press of no
            // length. They reach the view directly rather than through its parents, so a covered
            // view still takes the tap; a device's finger lands where it touches and only on what
            // is on top.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder line = new StringBuilder("[host] tap " + step + ":");
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (shown != null && shown.isShowing()) {
            line.append(" dialog \"").append(shadowOf(shown).getTitle()).append("\" ")
                .append(shown.getListView() == null ? "" : Arrays.toString(shadowOf(shown).getItems()));
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            line.append(" activity ").append(intent).append(intent.getExtras() == null ? "" : " " + intent.getExtras());
            // No settings screen opens here: the intent is only recorded, and every such start
            // counts as the user allowing, never refusing.
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                writeSettings(AppOpsManager.MODE_ALLOWED);
                line.append(" (the user allows the app to write system settings there)");
            }
        }
        if (ringtone) {
            line.append(" system ringtone ").append(Settings.System.getString(launcher.getContentResolver(), Settings.System.RINGTONE))
                .append(", toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) rows.append(((TextView) list.getChildAt(i)).getText()).append('|');
        View panel = launcher.findViewById(id(launcher, "slidePanel"));
        System.out.println(line + "; slide panel at x " + panel.getLeft() + ", list " + rows
            + "; camera panel " + (launcher.findViewById(id(launcher, "arrowPanel")).isShown() ? "shown" : "hidden")
            + (launcher.findViewById(id(launcher, "recordButton")).isActivated() ? "; recording" : ""));
    }

    /** Whether the app may write system settings (the device's app op, as its permission screen sets it). */
    static void writeSettings(int mode) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    /** The first of the -Dapp.controls steps once its time has come; returns the steps left. */
    static String control(AndroidLauncher launcher, View gl, String controls, long elapsedMs) throws InterruptedException {
        String step = controls.split(",")[0];
        if (controls.isEmpty() || elapsedMs < 1000 * Double.parseDouble(step.substring(step.indexOf('@') + 1))) return controls;
        String[] name = step.substring(0, step.indexOf('@')).split(":");
        float dx = name.length > 1 ? Float.parseFloat(name[1]) : 0f;
        float[] b = bounds((DeskScreen) launcher.controller.getScreen(), name[0]);
        float x = b[0] + b[2] / 2, y = gl.getHeight() - (b[1] + b[3] / 2);
        long now = SystemClock.uptimeMillis();
        ShadowLog.clear();
        // The finger's events go from this thread straight to the GL view, not through the
        // window's input queue. Their event times step 40 ms apart while the app's own clock
        // stands still during the real sleeps, unlike a device, where the two agree.
        gl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(40);
            gl.dispatchTouchEvent(MotionEvent.obtain(now, now + 40 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        gl.dispatchTouchEvent(MotionEvent.obtain(now, now + 240, MotionEvent.ACTION_UP, x + dx, y, 0));
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder line = new StringBuilder("[host] control " + name[0] + " at " + (int) x + "," + (int) y + " moved " + dx + ": commands");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemixGame")) {
            if (item.msg.startsWith("launcher")) line.append(' ').append(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        System.out.println(line);
        printDecks();
        // This print waits on the main looper's clock, which moves only 48 ms per pass of the run
        // loop. It comes after some 42 passes (2000 / 48), each sleeping at least 50 ms, so more
        // than 2 s of real time go by, where a device would take 2 s.
        new Handler(Looper.getMainLooper()).postDelayed(DeviceHost::printDecks, 2000);
        return controls.substring(Math.min(controls.length(), step.length() + 1));
    }

    /** A control's {x, y, width, height} on screen: its getControlBounds, or for a field of the screen (FIELD.N an array's element) its centre. */
    static float[] bounds(DeskScreen desk, String name) {
        String[] part = name.split("\\.");
        try {
            DeskScreen.class.getDeclaredField(part[0]);
        } catch (NoSuchFieldException e) {
            return desk.getControlBounds(name);
        }
        Object value = field(desk, part[0]);
        Node node = (Node) (part.length > 1 ? Array.get(value, Integer.parseInt(part[1])) : value);
        Vector3 centre = ((Camera) field(desk, "camera2")).project(new Vector3(node.getWidth() / 2, node.getHeight() / 2, 0).mul(node.computeTransform()));
        return new float[] {centre.x, centre.y, 0, 0};
    }

    /**
     * Both decks as the screen reads them each frame: {elapsed s, playing, level}, its reels' angles, the decks' gains and
     * key locks; each deck's loop (looping, start-end s), its pads (as its song's cues keep them) and the screen's pad mode.
     */
    static void printDecks() {
        StringBuilder line = new StringBuilder("[host] decks:");
        for (int what : new int[] {45, 46}) {
            Object state = AppBridge.handler.request(what, null);
            line.append(' ').append(state == null ? "none" : Arrays.toString((Object[]) state));
        }
        Object desk = AndroidLauncher.instance.controller.getScreen();
        for (String reel : new String[] {"leftReel", "rightReel"}) line.append(", ").append(reel).append(' ').append(((Node) field(desk, reel)).getAngle());
        line.append("; ").append(screenShows());
        DiscDjPlayer player = DiscDjPlayer.instance;
        if (player != null) {
            line.append("; gains ").append(player.leftDeck.gainLeft).append(' ').append(player.rightDeck.gainLeft).append(", key locks ")
                .append(player.leftLevel.effect.isEnabled()).append(' ').append(player.rightLevel.effect.isEnabled());
            for (int d = 0; d < 2; d++) {
                AudioEngine.Deck deck = d == 0 ? player.leftDeck : player.rightDeck;
                line.append("; deck ").append(d + 1).append(" loop ").append(deck.isLooping()).append(' ').append(deck.loopStartSeconds).append('-')
                    .append(deck.loopEndSeconds).append(", pads ").append(deck.isLoaded() ? player.cues(d) : "none").append(" mode ")
                    .append(field(desk, d == 0 ? "leftMode" : "rightMode"));
            }
        }
        System.out.println(line);
    }

    /**
     * What the deck screen shows of the decks: its BPM labels, each reel's disc (its deck's own texture, the shared
     * default or none), deck 1's title texture, the repeat buttons' and beat strips' frames, and the level of each deck's FX sound.
     */
    static String screenShows() {
        Object desk = AndroidLauncher.instance.controller.getScreen();
        StringBuilder out = new StringBuilder("screen: BPM labels ").append(field(field(desk, "bpmLabelA"), "getText")).append(' ')
            .append(field(field(desk, "bpmLabelB"), "getText")).append(", reels' discs");
        for (String[] reel : new String[][] {{"leftDisc", "leftDiscTexture"}, {"rightDisc", "rightDiscTexture"}}) {
            Object texture = field(field(desk, reel[0]), "texture");
            out.append(' ').append(texture == null ? "none" : texture == field(desk, reel[1]) ? "own" : texture == field(desk, "defaultDiscTexture") ? "default" : "other");
        }
        Object title = field(field(desk, "leftWave"), "texture");
        out.append(", title texture ").append(title == null ? "none" : field(title, "getWidth") + "x" + field(title, "getHeight"))
            .append(", repeat frames ").append(field(field(desk, "repeatButtonA"), "getFrame")).append(' ').append(field(field(desk, "repeatButtonB"), "getFrame"))
            .append(", beat frames ").append(field(field(desk, "barStripA"), "getFrame")).append(' ').append(field(field(desk, "barStripB"), "getFrame"));
        DiscDjPlayer player = DiscDjPlayer.instance;
        if (player != null) {
            float[][] fx = (float[][]) field(player.engine.effects, "outputs");
            out.append(", FX levels");
            for (int deck = 0; deck < 2; deck++) {
                float peak = 0;
                for (float value : fx[deck]) peak = Math.max(peak, Math.abs(value));
                out.append(' ').append(peak);
            }
        }
        return out.toString();
    }

    /** A field of the object or its class's supers (or, for a name starting with "get", what that method answers); null on null. */
    static Object field(Object object, String name) {
        try {
            if (object == null) return null;
            if (name.startsWith("get")) return object.getClass().getMethod(name).invoke(object);
            for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!field.getName().equals(name)) continue;
                    field.setAccessible(true);
                    return field.get(object);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String guideShown = "";
    static int logsSeen;
    /** The launcher's commands since the guide's texts last changed. */
    static final List<String> guideCommands = new ArrayList<>();

    /** Prints the guide's texts when they change, with the launcher's commands meanwhile; taps the guide's button that option names. */
    static String guide(AndroidLauncher launcher, String option) {
        StringBuilder shown = new StringBuilder();
        View[] buttons = new View[3];
        ViewGroup root = launcher.findViewById(id(launcher, "rootLayout"));
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getId() == View.NO_ID) guideViews(child, shown, buttons);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RemixGame");
        for (int i = logs.size() < logsSeen ? 0 : logsSeen; i < logs.size(); i++) {
            if (logs.get(i).msg.startsWith("launcher")) guideCommands.add(logs.get(i).msg.substring(9));
        }
        logsSeen = logs.size();
        if (!shown.toString().equals(guideShown)) {
            guideShown = shown.toString();
            StringBuilder commands = new StringBuilder();
            for (int i = 0, n = 1; i < guideCommands.size(); i++, n++) {
                if (i + 1 < guideCommands.size() && guideCommands.get(i + 1).equals(guideCommands.get(i))) continue;
                commands.append(commands.length() == 0 ? "; launcher got " : ", ").append(guideCommands.get(i)).append(n > 1 ? " x" + n : "");
                n = 0;
            }
            guideCommands.clear();
            Map<String, ?> prefs = AppGlobals.prefs.getAll();
            System.out.println("[host] guide at " + SystemClock.uptimeMillis() + " ms: " + (guideShown.isEmpty() ? "(none)" : guideShown) + commands
                + "; camera panel " + (launcher.findViewById(id(launcher, "arrowPanel")).isShown() ? "shown" : "hidden") + ", camera "
                + launcher.controller.getScreen().getValue(59, null) + ", prefs sg " + prefs.get("sg") + " dm " + prefs.get("dm")
                + " rm " + prefs.get("rm") + " djl " + prefs.get("djl"));
        }
        // "skip:N" taps Start and becomes "@N", which taps Skip once the pill shows step N.
        View tap = option.equals("cancel") ? buttons[1] : option.equals("start") || option.startsWith("skip:") ? buttons[0]
            : option.startsWith("@") && guideShown.contains(" " + option.substring(1) + "/16") ? buttons[2] : null;
        if (tap == null) return option;
        long now = SystemClock.uptimeMillis();
        System.out.println("[host] guide: tapping " + (tap == buttons[0] ? "Start" : tap == buttons[1] ? "Cancel" : "Skip"));
        // Start, Cancel and Skip get a press of no length at (1, 1) in the view's own coordinates,
        // sent straight to the view, where a device's finger would press for a while through the
        // window.
        tap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        return option.startsWith("skip:") ? "@" + option.substring(5) : "";
    }

    /** The texts a guide view shows ([Start] for its image button); buttons gets Start, Cancel and Skip. */
    static void guideViews(View view, StringBuilder shown, View[] buttons) {
        if (!view.isShown()) return;
        if (view instanceof ButtonSkin) {
            buttons[0] = view;
            shown.append("[Start] ");
        } else if (view instanceof DeckView) {
            String label = ((DeckView) view).label.getText().toString();
            buttons[label.contains("/16") ? 2 : 1] = view;
            shown.append('[').append(label).append("] ");
        } else if (view instanceof TextView) {
            shown.append('"').append(((TextView) view).getText().toString().replace("\n", " / ")).append("\" ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) guideViews(((ViewGroup) view).getChildAt(i), shown, buttons);
        }
    }

    static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    static void printFlow(AndroidLauncher launcher, FrameDriver frames) {
        Map<String, Integer> messages = new TreeMap<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemixGame")) messages.merge(item.msg, 1, Integer::sum);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidLauncher")) messages.merge(item.msg, 1, Integer::sum);
        ShadowLog.clear();
        System.out.println("[host] frames " + frames.frames() + " (frame " + frames.graphics.getFrameId() + ", "
                + frames.graphics.getFramesPerSecond() + " fps, " + frames.graphics.getWidth() + "x" + frames.graphics.getHeight()
                + "), screen " + launcher.controller.getScreen() + ", GL tasks pending " + launcher.controller.screenLayer.pendingTasks.size()
                + ", messages " + messages);
        if (launcher.controller.getScreen() instanceof DeskScreen) {
            DeskScreen desk = (DeskScreen) launcher.controller.getScreen();
            System.out.println("[host] deck screen: camera " + desk.getValue(59, null) + ", crossfader on screen at "
                    + Arrays.toString(desk.getControlBounds("crossfader")) + "; " + screenShows());
        }
        if (frames.failure() != null) frames.failure().printStackTrace(System.out);
    }

    /** The settings the app loaded, its database's tables and its working folders. */
    static void printAppData() {
        System.out.println("[host] prefs " + AppGlobals.prefsName + ": " + new TreeMap<>(AppGlobals.prefs.getAll()));
        File db = RuntimeEnvironment.getApplication().getDatabasePath(PlaylistDatabase.NAME);
        String made = db.isFile() ? " (" + db.length() + " bytes), tables:" : " missing; opened now, tables:";
        StringBuilder tables = new StringBuilder();
        try (Cursor c = AppGlobals.database.getDatabase(false).rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                tables.append(' ').append(c.getString(0));
            }
        }
        System.out.println("[host] database " + db + made + tables);
        System.out.println("[host] folders: " + StoragePaths.tempDir + " " + new File(StoragePaths.tempDir).isDirectory()
            + ", " + StoragePaths.waveformDir + " " + new File(StoragePaths.waveformDir).isDirectory());
    }

    /** A scan's broadcast; once the scan is done, the library's tables, its first songs and the decks' leads. */
    static void printScan(Intent intent) {
        boolean scanning = intent.getBooleanExtra(AppGlobals.ServiceActions.EXTRA_1, false);
        System.out.println("[host] MEDIADB_UPDATED " + (scanning ? "scan started (new folders)" : "scan done, albums added "
            + intent.getBooleanExtra(AppGlobals.ServiceActions.EXTRA_2, false)));
        if (scanning) {
            return;
        }
        scans++;
        SQLiteDatabase db = AppGlobals.database.getDatabase(false);
        StringBuilder out = new StringBuilder("[host] library rows:");
        for (String table : new String[] {"audio", "albums", "artists", "folders", "genres", "composers", "playlists", "deck1", "deck2"}) {
            out.append(' ').append(table).append(' ').append(DatabaseUtils.queryNumEntries(db, table));
        }
        System.out.println(out + "; prefs lsft2 " + AppGlobals.prefs.getLong("lsft2", 0) + ", lssc " + AppGlobals.prefs.getInt("lssc", 0));
        try (Cursor c = db.rawQuery("SELECT _data,title,artist,album,genre,duration,tempo,key FROM audio ORDER BY _data LIMIT 20", null)) {
            while (c.moveToNext()) {
                System.out.println("[host]   song " + c.getString(0) + ": \"" + c.getString(1) + "\" by " + c.getString(2) + ", album "
                    + c.getString(3) + ", genre " + c.getString(4) + ", " + c.getInt(5) + " s, bpm " + c.getFloat(6) + ", key " + c.getInt(7));
            }
        }
        for (String deck : new String[] {"deck1", "deck2"}) {
            System.out.println("[host]   " + deck + ": " + rows(db, "SELECT title FROM " + deck + " JOIN audio ON audio_id=_id ORDER BY play_order LIMIT 5"));
        }
    }

    static String rows(SQLiteDatabase db, String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? ", " : "").append(c.getString(0));
            }
        }
        return out.toString();
    }

    /** Deck 1's first song renamed as a user would: the edit dialog, the new name typed, OK. */
    static void rename(AndroidLauncher launcher, String name) {
        String path = rows(AppGlobals.database.getDatabase(false), "SELECT _data FROM deck1 JOIN audio ON audio_id=_id ORDER BY play_order LIMIT 1");
        if (path.isEmpty()) {
            return;
        }
        launcher.showEditDialog(new AudioFiles.AudioFile(path));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("[host] edit dialog on " + path + " shows \"" + launcher.renameEdit.getText() + "\"; typed \"" + name + "\", OK");
        launcher.renameEdit.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's message waits behind the dialog window's layout, which the next display frame runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        SQLiteDatabase db = AppGlobals.database.getDatabase(false);
        String renamed = launcher.selectedFile.getPath();
        System.out.println("[host] dialog showing " + dialog.isShowing() + "; " + path + " exists " + new File(path).exists() + ", rows "
            + rows(db, "SELECT count(*) FROM audio WHERE _data=" + DatabaseUtils.sqlEscapeString(path)) + "; " + renamed + " exists "
            + new File(renamed).exists() + ", row: " + rows(db, "SELECT title FROM audio WHERE _data=" + DatabaseUtils.sqlEscapeString(renamed)));
    }

    static void printViews(Activity launcher) {
        System.out.println("[host] views of " + launcher.getClass().getSimpleName() + ":");
        printView(launcher.getWindow().getDecorView(), "  ");
    }

    static void printView(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id#").append(view.getId());
            }
        }
        line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        line.append(" ").append(view.getWidth()).append("x").append(view.getHeight());
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
