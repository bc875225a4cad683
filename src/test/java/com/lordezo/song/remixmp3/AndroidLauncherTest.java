/*
 * Starts the launcher from the launch intent the package manager resolves for the app. It checks
 * that the launcher publishes itself in the static instance and shows its root layout, then drives
 * it through pause, stop and destroy and expects the static destroyed flag to be set.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    @Test
    public void launcherIntentStartsTheLauncherWithItsRootLayout() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lordezo.song.remixmp3");
        assertNotNull(launch);
        // setup runs create, start and resume, so the layout is attached and shown before the
        // asserts.
        ActivityController<AndroidLauncher> controller =
                Robolectric.buildActivity(AndroidLauncher.class, launch).setup();
        AndroidLauncher launcher = controller.get();
        assertSame(launcher, AndroidLauncher.instance);
        View root = launcher.findViewById(R.id.rootLayout);
        assertSame(launcher.rootLayout, root);
        assertTrue(root.isShown());
        controller.pause().stop().destroy();
        assertTrue(AndroidLauncher.destroyed);
    }
}
