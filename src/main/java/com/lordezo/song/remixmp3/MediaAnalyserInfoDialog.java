/*
 * An activity that only shows an alert about the audio analyser's background tasks, over an empty
 * text view. onCreate builds and shows the dialog. The OK button and a cancel, such as back, both
 * finish the activity, so closing the dialog either way also closes the activity.
 */
package com.lordezo.song.remixmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

public class MediaAnalyserInfoDialog extends Activity {
    /**
     * Holds this activity so that the dialog's listeners can finish it.
     */
    Activity dialogActivity;
    TextView contentView;

    public MediaAnalyserInfoDialog() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogActivity = this;
        this.contentView = new TextView(this);
        this.contentView.setText("");
        this.setContentView(this.contentView);
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle("DiscDj Audio Analyser").setMessage("DiscDj runs a audio analyser for detecting bpm, key etc. Previously these tasks were carried out in background without notifiying users, but for better clarity now the user can view and cancel these background tasks.");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MediaAnalyserInfoDialog.this.dialogActivity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MediaAnalyserInfoDialog.this.dialogActivity.finish();
            }
        });
        builder.show();
    }
}
