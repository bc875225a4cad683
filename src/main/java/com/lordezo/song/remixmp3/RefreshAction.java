/*
 * Confirm callback whose onConfirm only calls the launcher's refresh; it keeps no state beyond the
 * launcher.
 */
package com.lordezo.song.remixmp3;

class RefreshAction extends AndroidLauncher.ActionCallback {
    final AndroidLauncher launcher;

    RefreshAction(AndroidLauncher launcher) {
        launcher.super();
        this.launcher = launcher;
    }

    @Override
    public void onConfirm() {
        this.launcher.refresh();
    }
}
