/*
 * Builds the settings screen in code, one preference at a time, in the order shown. Each
 * list-style preference shows its current value as a summary, found by matching the stored value
 * against a parallel array. A click opens a list dialog, and the choice is saved to shared
 * preferences under a short key, and for most preferences also to an AppGlobals or
 * PlaybackSettings field. A fullscreen checkbox appears only when system bars take screen space,
 * and changing it makes onBackPressed start a new launcher.
 */
package com.lordezo.song.remixmp3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

public class SettingsActivity extends PreferenceActivity {
    Preference recordLimitPref;
    Preference recordFormatPref;
    Preference tempoRangePref;
    Preference clickActionPref;
    Preference browserPref;
    PreferenceScreen screen;
    CheckBoxPreference fullscreenPref;
    Context context;
    /**
     * Filled in onCreate from string resources, since they need the activity's Resources.
     */
    String[] clickActionLabels;
    String[] browserLabels;
    /**
     * Set by the fullscreen checkbox and read once in onBackPressed, which clears it.
     */
    boolean fullscreenChanged = false;
    /**
     * Parallel to recordLimitLabels: the seconds at index i are shown as label i, so 5400 reads
     * 1:30 hrs. Both arrays must keep the same length and order.
     */
    int[] recordLimitSeconds = new int[]{300, 600, 900, 1800, 2700, 3600, 5400, 7200, 10800, 14400, 18000, 25200, 36000};
    String[] recordLimitLabels = new String[]{"5 mins", "10 mins", "15 mins", "30 mins", "45 mins", "1 hr", "1:30 hrs", "2 hrs", "3 hrs", "4 hrs", "5 hrs", "7 hrs", "10 hrs"};
    /**
     * Parallel to formatBitrates and formatTypes: a choice stores the type and the bitrate from
     * the same index. Only the last entry has type 1, and the summary lookup in onCreate maps any
     * nonzero type to that last label.
     */
    String[] formatLabels = new String[]{"m4a 128 kbps", "m4a 160 kbps (def)", "m4a 192 kbps", "m4a 256 kbps", "m4a 320 kbps", "wav (lossless)"};
    int[] formatBitrates = new int[]{128, 160, 192, 256, 320, 128};
    int[] formatTypes = new int[]{0, 0, 0, 0, 0, 1};
    /**
     * Tempo ranges as fractions, shown as whole percents, so 0.25 reads 25%. A saved value is
     * found by exact float equality, so a value outside this list gets no summary.
     */
    float[] tempoRangeValues = new float[]{0.02F, 0.04F, 0.08F, 0.12F, 0.16F, 0.25F, 0.35F, 0.5F};
    Handler handler = new Handler();

    public SettingsActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads AppGlobals.prefs and the global settings before any of them is read below.
        AppGlobals.applySettings(this.getApplicationContext());
        this.context = this;
        Resources resources = this.getResources();
        this.screen = this.getPreferenceManager().createPreferenceScreen(this);
        // Preferences appear in the order they are added, which places each category header above
        // the entries added after it.
        this.screen.setOrderingAsAdded(true);
        Preference noticePref = new Preference(this);
        noticePref.setTitle("More features will be available soon");
        this.screen.addPreference(noticePref);
        this.tempoRangePref = new Preference(this);
        this.tempoRangePref.setTitle(R.string.temporange);
        int index;
        // Linear search for the stored tempo range; with no match the loop leaves index at the
        // array length.
        for(index = 0; index < this.tempoRangeValues.length; ++index) {
            if(PlaybackSettings.tempoRange == this.tempoRangeValues[index]) {
                break;
            }
        }

        if(index == this.tempoRangeValues.length) {
            index = -1;
        }
        // With no match the summary stays unset rather than naming a wrong value.
        if(index != -1) {
            this.tempoRangePref.setSummary((int)(PlaybackSettings.tempoRange * 100.0F) + "%");
        }

        this.tempoRangePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The labels are built from tempoRangeValues, so each dialog row matches the value
                // at the same index.
                CharSequence[] labels = new CharSequence[SettingsActivity.this.tempoRangeValues.length];

                for(int i = 0; i < SettingsActivity.this.tempoRangeValues.length; ++i) {
                    labels[i] = (int)(SettingsActivity.this.tempoRangeValues[i] * 100.0F) + "%";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this.context);
                builder.setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, and so valid for tempoRangeValues.
                        PlaybackSettings.tempoRange = SettingsActivity.this.tempoRangeValues[which];
                        SettingsActivity.this.tempoRangePref.setSummary((int)(PlaybackSettings.tempoRange * 100.0F) + "%");
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        // commit writes synchronously and returns whether it succeeded.
                        editor.putFloat("tr", PlaybackSettings.tempoRange);
                        editor.commit();
                    }
                });
                builder.show();
                return true;
            }
        });
        this.screen.addPreference(this.tempoRangePref);
        this.recordFormatPref = new Preference(this);
        this.recordFormatPref.setTitle(R.string.recordingformat);
        // These defaults apply when nothing is saved: type 0 with 160 kbps, whose label is the
        // (def) entry.
        int formatType = AppGlobals.prefs.getInt("rf", 0);
        int bitrate = AppGlobals.prefs.getInt("rbr", 160);
        // Type 0 formats are told apart by bitrate. Any other type is shown with the last label,
        // whatever its bitrate.
        if(formatType == 0) {
            for(index = 0; index < this.formatBitrates.length; ++index) {
                if(bitrate == this.formatBitrates[index]) {
                    break;
                }
            }

            if(index == this.formatBitrates.length) {
                index = -1;
            }
        } else {
            index = this.formatLabels.length - 1;
        }

        if(index != -1) {
            this.recordFormatPref.setSummary(this.formatLabels[index]);
        }

        this.recordFormatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this.context);
                builder.setItems(SettingsActivity.this.formatLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsActivity.this.recordFormatPref.setSummary(SettingsActivity.this.formatLabels[which]);
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        // Only shared preferences change here; unlike the other choices, no global
                        // field is set.
                        editor.putInt("rf", SettingsActivity.this.formatTypes[which]);
                        editor.putInt("rbr", SettingsActivity.this.formatBitrates[which]);
                        editor.commit();
                    }
                });
                builder.show();
                return true;
            }
        });
        this.screen.addPreference(this.recordFormatPref);
        this.recordLimitPref = new Preference(this);
        this.recordLimitPref.setTitle(R.string.recordlimit);

        int limitIndex;
        for(limitIndex = 0; limitIndex < this.recordLimitSeconds.length; ++limitIndex) {
            // Matches AppGlobals.maxRecordSeconds exactly; for example, 1800 finds index 3, shown
            // as 30 mins.
            if(AppGlobals.maxRecordSeconds == this.recordLimitSeconds[limitIndex]) {
                break;
            }
        }

        if(limitIndex == this.recordLimitSeconds.length) {
            limitIndex = -1;
        }
        if(limitIndex != -1) {
            this.recordLimitPref.setSummary(this.recordLimitLabels[limitIndex]);
        }

        this.recordLimitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this.context);
                builder.setItems(SettingsActivity.this.recordLimitLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int seconds = SettingsActivity.this.recordLimitSeconds[which];
                        SettingsActivity.this.recordLimitPref.setSummary(SettingsActivity.this.recordLimitLabels[which]);
                        // The global is set as well as the saved mrt value.
                        AppGlobals.maxRecordSeconds = seconds;
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        editor.putInt("mrt", AppGlobals.maxRecordSeconds);
                        editor.commit();
                    }
                });
                builder.show();
                return true;
            }
        });
        this.screen.addPreference(this.recordLimitPref);
        // On older versions no fullscreen checkbox is added.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            DisplayMetrics realMetrics = new DisplayMetrics();
            // metrics gives the area left to the app and realMetrics the whole display; a
            // difference in either dimension counts as space taken by system bars.
            display.getMetrics(metrics);
            display.getRealMetrics(realMetrics);
            // the fullscreen option only matters when system bars take up screen space
            boolean hasSystemBars = true;
            // Zero widths mean the sizes cannot be compared, so bars are assumed and the checkbox
            // is shown.
            if(metrics.widthPixels > 0 && realMetrics.widthPixels > 0) {
                if(metrics.widthPixels == realMetrics.widthPixels && metrics.heightPixels == realMetrics.heightPixels) {
                    hasSystemBars = false;
                } else {
                    hasSystemBars = true;
                }
            } else {
                hasSystemBars = true;
            }

            if(hasSystemBars) {
                this.fullscreenPref = new CheckBoxPreference(this);
                this.fullscreenPref.setChecked(AppGlobals.fullscreen);
                this.fullscreenPref.setTitle(R.string.fullscreen);
                this.screen.addPreference(this.fullscreenPref);
                this.fullscreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The checkbox has already toggled when this listener runs, so isChecked
                        // gives the new state.
                        AppGlobals.fullscreen = SettingsActivity.this.fullscreenPref.isChecked();
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        editor.putBoolean("if", AppGlobals.fullscreen);
                        editor.commit();
                        // Marks the change for onBackPressed, which replaces the running launcher.
                        SettingsActivity.this.fullscreenChanged = true;
                        return true;
                    }
                });
            }
        }

        // nowPlayingClickAction is an index into this list, so it must be 0 to 2 or the summary lookup
        // below throws.
        this.clickActionLabels = new String[]{resources.getString(R.string.play), resources.getString(R.string.load), resources.getString(R.string.showoptions)};
        String showOptionsLabel = resources.getString(R.string.showoptions);
        String loadLabel = resources.getString(R.string.load);
        StringBuilder queueBuilder = new StringBuilder();
        String playLabel = resources.getString(R.string.play);
        // The third browser entry is the play label, a dash, then the add-to-queue label. The
        // fourth, from playOnlyLabel, is the plain play label again.
        String playQueueLabel = queueBuilder.append(playLabel).append(" - ").append(resources.getString(R.string.addtoqueue)).toString();
        String playOnlyLabel = resources.getString(R.string.play);
        // browserClickAction indexes this list and must be 0 to 3. The order differs from
        // clickActionLabels, so the same stored number means a different action in each list.
        this.browserLabels = new String[]{showOptionsLabel, loadLabel, playQueueLabel, playOnlyLabel};
        // Added before both click-action preferences, so its header sits above them.
        PreferenceCategory clickCategory = new PreferenceCategory(this);
        clickCategory.setTitle(R.string.clickaction);
        this.screen.addPreference(clickCategory);
        this.clickActionPref = new Preference(this);
        StringBuilder nowPlayingTitle = (new StringBuilder()).append(resources.getString(R.string.clickaction)).append(" - ");
        nowPlayingTitle.append(resources.getString(R.string.nowplaying));
        this.clickActionPref.setTitle(nowPlayingTitle.toString());
        this.clickActionPref.setSummary(this.clickActionLabels[AppGlobals.nowPlayingClickAction]);
        this.screen.addPreference(this.clickActionPref);
        this.clickActionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this.context);
                builder.setItems(SettingsActivity.this.clickActionLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index and so always 0 to 2, the range the summary
                        // lookup needs.
                        AppGlobals.nowPlayingClickAction = which;
                        SettingsActivity.this.clickActionPref.setSummary(SettingsActivity.this.clickActionLabels[AppGlobals.nowPlayingClickAction]);
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        editor.putInt("npc", AppGlobals.nowPlayingClickAction);
                        editor.commit();
                    }
                });
                builder.show();
                return true;
            }
        });
        this.browserPref = new Preference(this);
        StringBuilder browserTitle = (new StringBuilder()).append(resources.getString(R.string.clickaction)).append(" - ");
        browserTitle.append(resources.getString(R.string.browsers));
        this.browserPref.setTitle(browserTitle.toString());
        // Throws if the saved browserClickAction is outside the label range.
        this.browserPref.setSummary(this.browserLabels[AppGlobals.browserClickAction]);
        this.screen.addPreference(this.browserPref);
        this.browserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this.context);
                builder.setItems(SettingsActivity.this.browserLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0 to 3 and is saved under bc as that row index.
                        AppGlobals.browserClickAction = which;
                        SettingsActivity.this.browserPref.setSummary(SettingsActivity.this.browserLabels[AppGlobals.browserClickAction]);
                        SharedPreferences.Editor editor = AppGlobals.prefs.edit();
                        editor.putInt("bc", AppGlobals.browserClickAction);
                        editor.commit();
                    }
                });
                builder.show();
                return true;
            }
        });
        // The about category goes last, after the browser preference.
        PreferenceCategory aboutCategory = new PreferenceCategory(this);
        aboutCategory.setTitle(R.string.about);
        this.screen.addPreference(aboutCategory);
        Preference creditsPref = new Preference(this);
        StringBuilder creditsTitle = (new StringBuilder()).append(resources.getString(R.string.credits)).append(" / ");
        creditsTitle.append(resources.getString(R.string.setting_opensourcelicenses));
        creditsPref.setTitle(creditsTitle.toString());
        this.screen.addPreference(creditsPref);
        creditsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The license page bundled in the app's assets becomes the dialog body.
                WebView webView = new WebView(SettingsActivity.this.context);
                webView.loadUrl("file:///android_asset/LICENSE.html");
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this.context);
                builder.setTitle(R.string.setting_opensourcelicenses);
                builder.setView(webView);
                // The empty listener still gives the dialog an OK button, which dismisses it.
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return true;
            }
        });
        // Attached only after every preference has been added.
        this.setPreferenceScreen(this.screen);
    }

    public void onBackPressed() {
        if(this.fullscreenChanged) {
            this.fullscreenChanged = false;

            // The running launcher is finished unless it is flagged destroyed. Any exception is
            // dropped so that the new launcher below still starts.
            try {
                if(!AndroidLauncher.destroyed) {
                    AndroidLauncher.instance.finish();
                }
            } catch (Exception e) {
                ;
            }

            // A new launcher starts before this activity finishes, so back returns to a freshly
            // created launcher.
            Intent intent = new Intent(this, AndroidLauncher.class);
            this.startActivity(intent);
        }

        // Runs in every case and closes the settings screen.
        super.onBackPressed();
    }
}
