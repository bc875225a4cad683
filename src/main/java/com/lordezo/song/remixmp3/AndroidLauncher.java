package com.lordezo.song.remixmp3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class AndroidLauncher extends Activity {
    public static AndroidLauncher instance;
    public static boolean destroyed;
    public static final ScreenMessenger messenger = new ScreenMessenger();

    RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.applySettings(getApplicationContext());
        instance = this;
        destroyed = false;
        this.rootLayout = new RelativeLayout(this);
        this.rootLayout.setId(R.id.rootLayout);
        setContentView(this.rootLayout);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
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
