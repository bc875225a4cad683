package com.lordezo.song.remixmp3;

class ExitAction extends AndroidLauncher.ActionCallback {
    final AndroidLauncher launcher;

    ExitAction(AndroidLauncher launcher) {
        this.launcher = launcher;
        launcher.super();
    }

    @Override
    public void onConfirm() {
        // The service is told to stop before the activity finishes.
        AppGlobals.serviceControl.sendServiceAction(AppGlobals.serviceControl.ACTION_STOP_APP);
        this.launcher.finish();
    }
}
