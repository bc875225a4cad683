/*
 * Connects the deck screen's controls to the app. The constructor wires the three camera buttons,
 * restores a locked DJ position, and sends the screen the fade time, default disc and both decks'
 * state. command and message, reached through the launcher, send playback commands to the player
 * service and everything else to the mixer, and open the equalizer presets and the slide panel.
 * The camera modes live in prefs, and showCameraMode shows them on the buttons and sends them to
 * the screen after each change.
 */
package com.lordezo.song.remixmp3;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.lannedor.audio.AudioEngine;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.Message;
import com.lordezo.song.remixmp3.AppGlobals.ServiceActions;
import com.lordezo.song.remixmp3.deckscreen.AppBridge;

/**
 * What the deck screen's controls ask of the app, carried out for the launcher (its handleMessage):
 * the transport goes to the player service, the mixing to the player's engine (DeskMixer), the
 * equalizer's panels open its presets, and the camera buttons set how drags on the desk move the
 * camera (prefs "dm" drag mode, "rm" rotate mode, "djl" locked at the DJ position "djp"). It answers
 * the screen's questions about the decks (AppBridge).
 */
public class DeskControls implements AppBridge.Handler {
    final AndroidLauncher launcher;
    /**
     * Owned here; its deck states answer request and its bands hold the equalizer gains.
     */
    final DeskMixer mixer = new DeskMixer();

    DeskControls(AndroidLauncher launcher) {
        this.launcher = launcher;
        // The camera buttons act on the lifting touch alone too, as the guide sends it.
        View.OnTouchListener onUp = (v, event) -> {
            // Returning true consumes every touch, so the normal click detection never runs and a
            // click comes only from a lift inside the button.
            if (event.getAction() == MotionEvent.ACTION_UP && AppGlobals.isTouchInside(v, event)) v.performClick();
            return true;
        };
        for (View button : new View[] {launcher.dragModeButton, launcher.rotateButton, launcher.lockButton}) {
            button.setOnClickListener(this::onCameraButton);
            button.setOnTouchListener(onUp);
        }
        String place = AppGlobals.prefs.getString("djp", "");
        // Message 59 with the saved position moves the camera there; nothing is sent when no
        // position was stored.
        if (AppGlobals.prefs.getBoolean("djl", false) && !place.isEmpty()) AndroidLauncher.messenger.dispatch(59, new Object[] {place, true});
        showCameraMode();
        AndroidLauncher.messenger.dispatch(55, this.mixer.fadeTime);
        // The reels' default disc, and the decks' state when the player runs already.
        launcher.showDisc(25, AppGlobals.getDefaultDisc());
        AppGlobals.sendDeckMessage(0);
        AppGlobals.sendDeckMessage(1);
    }

    @Override
    public Object request(int what, Object arg) {
        // The question number is taken as the deck index; arg is not used.
        return this.mixer.deckState(what);
    }

    /** A command of the screen's controls (game.audio.send); see DeskScreen.wireControls for each. */
    boolean command(int what, Object arg) {
        switch (what) {
            case 1:
                // Both decks (-1): those that play pause, or both play when neither does.
                int deck = (Integer) arg;
                AudioEngine.Deck one = this.mixer.deck(0), two = this.mixer.deck(1);
                boolean first = one != null && one.isPlaying(), second = two != null && two.isPlaying();
                // With -1: if deck 1 plays and deck 2 doesn't, only deck 1 is toggled (paused);
                // with neither playing both toggle and start; with both playing both pause.
                if (deck == 0 || deck < 0 && (first || !second)) ServiceActions.sendServiceAction(ServiceActions.PLAY_PAUSE_DECK1);
                if (deck == 1 || deck < 0 && (second || !first)) ServiceActions.sendServiceAction(ServiceActions.PLAY_PAUSE_DECK2);
                return true;
            case 62:
                // Deck 0 gets the first deck's shuffle, any other value the second's.
                ServiceActions.sendServiceAction((Integer) arg == 0 ? ServiceActions.SHUFFLE_DECK1 : ServiceActions.SHUFFLE_DECK2);
                return true;
            case 63:
            case 64:
                ServiceActions.sendServiceAction(what == 63 ? ServiceActions.REPEAT_DECK1 : ServiceActions.REPEAT_DECK2);
                return true;
            default:
                // Every other command is the mixer's, and its result is returned.
                return this.mixer.command(what, arg);
        }
    }

    /**
     * A message of the screen (game.postMessage): 30 and 31, a tap on an equalizer's label, offer
     * its deck the engine's presets; 50 now playing and 51 the browser open the slide panel.
     */
    boolean message(Message msg) {
        if (msg.type == 30 || msg.type == 31) {
            final int deck = msg.type - 30;
            // Loads the presets before they are read.
            AudioEngine.initPresets();
            String[] names = new String[AudioEngine.presets.size()];
            for (int i = 0; i < names.length; i++) names[i] = AudioEngine.presets.getName(i);
            new AlertDialog.Builder(this.launcher).setTitle(R.string.tenbandequalizer).setItems(names, (dialog, which) -> {
                double[] gains = AudioEngine.presets.getBands(which);
                // Gains are copied into the deck's existing band array, so the array the mixer
                // holds stays the same object.
                System.arraycopy(gains, 0, this.mixer.bands[deck], 0, gains.length);
                this.mixer.applyEq(deck);
                // Messages 35 and 36 give the screen the chosen preset's name and gains for deck 0
                // or 1.
                AndroidLauncher.messenger.dispatch(35 + deck, new Object[] {names[which], gains});
            }).show();
            return true;
        }
        if (msg.type != 50 && msg.type != 51) return false;
        // 50 shows the now-playing list, 51 the folders, and either one opens the panel.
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
            // Locking or unlocking clears both modes, so no drag or rotate mode stays on.
            AppGlobals.prefs.edit().putBoolean("djl", !locked).putBoolean("dm", false).putBoolean("rm", false).commit();
            if (!locked) {
                // Only when locking, the position is read by a task posted to the screen layer, so
                // it is saved after this method returns, not during it.
                this.launcher.screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        AppGlobals.prefs.edit().putString("djp", (String) launcher.controller.getScreen().getValue(59, null)).commit();
                    }
                });
            }
        } else if (locked) {
            // While locked, the drag and rotate buttons only show a toast.
            AppGlobals.showToast(this.launcher.getString(R.string.dragrotatelocked), false);
        } else {
            String mode = button == this.launcher.dragModeButton ? "dm" : "rm";
            // The tapped mode toggles and the other is cleared, so at most one mode is on.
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
        // Drag sends 1, rotate 2, neither 0; drag wins if both prefs were set.
        AndroidLauncher.messenger.dispatch(60, drag ? 1 : rotate ? 2 : 0);
    }
}
