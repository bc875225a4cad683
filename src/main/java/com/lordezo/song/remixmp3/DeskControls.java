package com.lordezo.song.remixmp3;

import android.view.View;

import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.Message;
import com.lordezo.song.remixmp3.AppGlobals.ServiceActions;

/**
 * What the deck screen's controls ask of the app, carried out for the launcher (its handleMessage):
 * the transport goes to the player service, the camera buttons set how drags on the desk move the
 * camera (prefs "dm" drag mode, "rm" rotate mode, "djl" locked at the DJ position "djp").
 */
public class DeskControls {
    final AndroidLauncher launcher;

    DeskControls(AndroidLauncher launcher) {
        this.launcher = launcher;
        View.OnClickListener camera = this::onCameraButton;
        launcher.dragModeButton.setOnClickListener(camera);
        launcher.rotateButton.setOnClickListener(camera);
        launcher.lockButton.setOnClickListener(camera);
        String place = AppGlobals.prefs.getString("djp", "");
        if (AppGlobals.prefs.getBoolean("djl", false) && !place.isEmpty()) AndroidLauncher.messenger.dispatch(59, new Object[] {place, true});
        showCameraMode();
    }

    /** A command of the screen's controls (game.audio.send); see DeskScreen.wireControls for each. */
    boolean command(int what, Object arg) {
        switch (what) {
            case 1:
                int deck = (Integer) arg;
                ServiceActions.sendServiceAction(deck == 0 ? ServiceActions.PLAY_PAUSE_DECK1
                    : deck == 1 ? ServiceActions.PLAY_PAUSE_DECK2 : ServiceActions.PLAY_PAUSE);
                return true;
            case 62:
                ServiceActions.sendServiceAction((Integer) arg == 0 ? ServiceActions.SHUFFLE_DECK1 : ServiceActions.SHUFFLE_DECK2);
                return true;
            case 63:
            case 64:
                ServiceActions.sendServiceAction(what == 63 ? ServiceActions.REPEAT_DECK1 : ServiceActions.REPEAT_DECK2);
                return true;
            default:
                return false;
        }
    }

    /** A message of the screen (game.postMessage): 50 now playing and 51 the browser open the slide panel. */
    boolean message(Message msg) {
        if (msg.type != 50 && msg.type != 51) return false;
        this.launcher.showList(msg.type == 50 ? AndroidLauncher.NOW_PLAYING : AndroidLauncher.FOLDERS, null, 0);
        this.launcher.openPanel(true);
        return true;
    }

    /**
     * Drag mode and rotate mode each switch on (the other off) and off again; lock keeps the camera
     * where it is now (saved as the DJ position, restored at the next start) and the modes off until
     * it is tapped again.
     */
    void onCameraButton(View button) {
        boolean locked = AppGlobals.prefs.getBoolean("djl", false);
        if (button == this.launcher.lockButton) {
            AppGlobals.prefs.edit().putBoolean("djl", !locked).putBoolean("dm", false).putBoolean("rm", false).commit();
            if (!locked) {
                this.launcher.screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        AppGlobals.prefs.edit().putString("djp", (String) launcher.controller.getScreen().getValue(59, null)).commit();
                    }
                });
            }
        } else if (locked) {
            AppGlobals.showToast(this.launcher.getString(R.string.dragrotatelocked), false);
        } else {
            String mode = button == this.launcher.dragModeButton ? "dm" : "rm";
            AppGlobals.prefs.edit().putBoolean(mode, !AppGlobals.prefs.getBoolean(mode, false))
                .putBoolean(mode.equals("dm") ? "rm" : "dm", false).commit();
        }
        showCameraMode();
    }

    /** The screen's camera mode (message 60) and the buttons' states from the prefs. */
    void showCameraMode() {
        boolean drag = AppGlobals.prefs.getBoolean("dm", false), rotate = AppGlobals.prefs.getBoolean("rm", false);
        this.launcher.dragModeButton.setActivated(drag);
        this.launcher.rotateButton.setActivated(rotate);
        this.launcher.lockButton.setActivated(AppGlobals.prefs.getBoolean("djl", false));
        AndroidLauncher.messenger.dispatch(60, drag ? 1 : rotate ? 2 : 0);
    }
}
