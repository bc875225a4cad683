/*
 * Checks what SettingsActivity's items store and show, and how MediaAnalyserInfoDialog closes.
 * coldStart clears AppGlobals' static context and preferences before building the activity, so the
 * globals are built afresh by it. click calls an item's listener and returns the dialog that
 * opened, and the test then picks an entry in that dialog. After the picks,
 * AppGlobals.applySettings is called so the stored values can be read back and compared.
 */
package com.lordezo.song.remixmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    static SettingsActivity coldStart() {
        // These static globals outlive an activity; clearing them makes the activity set them up
        // itself.
        AppGlobals.appContext = null;
        AppGlobals.prefs = null;
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Titles of the screen's top-level items in order; a null title becomes "null" through
     * String.valueOf.
     */
    static ArrayList<String> titles(PreferenceScreen screen) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        }
        return titles;
    }

    static AlertDialog click(Preference preference) {
        // Calls the listener directly instead of clicking a view, so an item without a listener
        // throws here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eachItemStoresItsChoiceAndShowsIt() {
        SettingsActivity settings = coldStart();
        // Pins both the item order and the count; with no taller real display there is no Full
        // Screen item, unlike in the fullscreen test.
        assertEquals("[More features will be available soon, Tempo Range, Recording Format, Record Limit, Click Action, "
            + "Click Action - Now Playing, Click Action - Browsers, About, Credits / Open Source Licenses]", titles(settings.screen).toString());
        assertEquals("m4a 160 kbps (def)", settings.recordFormatPref.getSummary());
        Preference[] items = {settings.tempoRangePref, settings.recordFormatPref, settings.recordLimitPref,
            settings.clickActionPref, settings.browserPref};
        // The entry picked in each item's dialog, matched to items by index.
        int[] picks = {4, 5, 6, 2, 3};
        for (int i = 0; i < items.length; i++) {
            shadowOf(click(items[i])).clickOnItem(picks[i]);
        }
        assertEquals("[16%, wav (lossless), 1:30 hrs, Show Options, Play]", "[" + settings.tempoRangePref.getSummary() + ", "
            + settings.recordFormatPref.getSummary() + ", " + settings.recordLimitPref.getSummary() + ", "
            + settings.clickActionPref.getSummary() + ", " + settings.browserPref.getSummary() + "]");
        AppGlobals.applySettings(null);
        // Stored values after applySettings: the 1:30 hrs pick comes back as maxRecordSeconds
        // 5400, i.e. 90 minutes times 60.
        assertEquals("{tr=0.16, rf=1, rbr=128, mrt=5400, npc=2, bc=3}", "{tr=" + AppGlobals.prefs.getFloat("tr", 0)
            + ", rf=" + AppGlobals.prefs.getInt("rf", -1) + ", rbr=" + AppGlobals.prefs.getInt("rbr", 0) + ", mrt="
            + AppGlobals.maxRecordSeconds + ", npc=" + AppGlobals.nowPlayingClickAction + ", bc=" + AppGlobals.browserClickAction + "}");

        // Index 8 is the last title, the licenses item.
        AlertDialog licences = click(settings.screen.getPreference(8));
        assertEquals("file:///android_asset/LICENSE.html", shadowOf((WebView) shadowOf(licences).getView()).getLastLoadedUrl());
        // The neutral button closes the dialog once the main looper has run.
        licences.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(licences.isShowing());
    }

    @Test
    public void fullscreenShowsWithSystemBarsAndBackRestartsTheLauncher() {
        // A running launcher, so the back press can be seen to finish it.
        ActivityController<AndroidLauncher> launcher = Robolectric.buildActivity(AndroidLauncher.class).setup();
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // A real height 100 px greater than the usable height gives the display system bars, which
        // puts Full Screen at index 4.
        shadowOf(windows.getDefaultDisplay()).setRealHeight(windows.getDefaultDisplay().getHeight() + 100);
        SettingsActivity settings = coldStart();
        assertEquals("Full Screen", titles(settings.screen).get(4));
        // The checkbox is flipped before its listener fires, so the global takes the new choice;
        // applySettings must then read back the same value, proving it was stored.
        settings.fullscreenPref.setChecked(!AppGlobals.fullscreen);
        settings.fullscreenPref.getOnPreferenceClickListener().onPreferenceClick(settings.fullscreenPref);
        boolean hide = AppGlobals.fullscreen;
        AppGlobals.applySettings(null);
        assertEquals(hide, AppGlobals.fullscreen);
        // Back finishes the old launcher and the settings screen, and starts a fresh launcher.
        settings.onBackPressed();
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AndroidLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void analyserInfoDialogFinishesOnOkAndOnCancel() {
        MediaAnalyserInfoDialog info = Robolectric.buildActivity(MediaAnalyserInfoDialog.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DiscDj Audio Analyser", shadowOf(dialog).getTitle());
        // OK finishes the activity once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        info = Robolectric.buildActivity(MediaAnalyserInfoDialog.class).setup().get();
        // Cancelling instead of pressing OK must finish a new instance too.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
    }
}
