/*
 * Confirm callback for leaving the app: onConfirm sends the service a STOP_APP action, then
 * finishes the launcher it was built with.
 */
package com.lordezo.song.remixmp3;

class ExitAction extends AndroidLauncher.ActionCallback {
    final AndroidLauncher launcher;

    ExitAction(AndroidLauncher launcher) {
        launcher.super();
        this.launcher = launcher;
    }

    @Override
    public void onConfirm() {
        AppGlobals.ServiceActions.sendServiceAction(AppGlobals.ServiceActions.STOP_APP);
        this.launcher.finish();
    }
}
