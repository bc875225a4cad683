/*
 * Stand-in for the Android device: the README's start command. It runs the app under Robolectric as a
 * device would: the launcher intent from the manifest starts AndroidLauncher (created, started, resumed),
 * the main looper keeps running for -Dapp.seconds (default 10), -Dapp.storage names a folder that serves
 * as the external storage, and what the app shows is printed (the view tree with ids, visibility, texts).
 * The FrameDriver plays the GL thread of the launcher's libGDX view for the whole run, through pause and
 * destroy; every 5 s the frames, the game's screen, its pending GL tasks and the messages that crossed
 * between launcher and screen (the RemixGame log) are printed.
 * It is no test: surefire runs it only when named with -Dtest=DeviceHost.
 */
package com.lordezo.song.remixmp3.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordezo.song.remixmp3.AndroidLauncher;
import com.lordezo.song.remixmp3.AppGlobals;
import com.lordezo.song.remixmp3.PlaylistDatabase;
import com.lordezo.song.remixmp3.SettingsActivity;
import com.lordezo.song.remixmp3.StoragePaths;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    @Test
    public void run() throws Throwable {
        String storage = System.getProperty("app.storage", "");
        if (!storage.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (System.currentTimeMillis() >= report) {
                report += 5000;
                printFlow(controller.get(), frames);
            }
        }
        printViews(controller.get());
        controller.get().finish();
        controller.pause().stop().destroy();
        printFlow(controller.get(), frames);
        frames.stop();
        System.out.println("[host] launcher destroyed after " + seconds + " s, " + frames.frames() + " frames");
    }

    static void printFlow(AndroidLauncher launcher, FrameDriver frames) {
        Map<String, Integer> messages = new TreeMap<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemixGame")) messages.merge(item.msg, 1, Integer::sum);
        ShadowLog.clear();
        System.out.println("[host] frames " + frames.frames() + " (frame " + frames.graphics.getFrameId() + ", "
                + frames.graphics.getFramesPerSecond() + " fps, " + frames.graphics.getWidth() + "x" + frames.graphics.getHeight()
                + "), screen " + launcher.controller.getScreen() + ", GL tasks pending " + launcher.controller.screenLayer.pendingTasks.size()
                + ", messages " + messages);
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
