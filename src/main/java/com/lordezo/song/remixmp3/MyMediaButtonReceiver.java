/*
 * Turns media button and audio-becoming-noisy broadcasts into play/pause, next and previous
 * actions for the playback service, sent through
 * AppGlobals.ServiceActions.sendServiceActionDontStop. onReceive first claims the broadcast and
 * loads settings if the process has none. It then picks the action from the intent action and, for
 * buttons, from the key code. Every send sits in a try block whose exception is dropped, so a
 * failure leaves the broadcast consumed with no effect.
 */
package com.lordezo.song.remixmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

public class MyMediaButtonReceiver extends BroadcastReceiver {
    public MyMediaButtonReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // Aborting an ordered broadcast keeps receivers of lower priority from getting the same
        // event.
        if(this.isOrderedBroadcast()) {
            this.abortBroadcast();
        }

        // A button can start the process cold: the sends below need appContext.
        if(AppGlobals.appContext == null) {
            AppGlobals.applySettings(context.getApplicationContext());
        }

        String action = intent.getAction();
        // Every broadcast is logged at error level under the app's package tag.
        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - " + action);
        // When output becomes noisy, PLAY_PAUSE is sent only while playing, so this path
        // never sends it while stopped.
        if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            try {
                if(AppGlobals.player.isPlaying()) {
                    AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.PLAY_PAUSE, true);
                }
            } catch (Exception e) {
                ;
            }
        } else if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // The pressed key arrives as a KeyEvent extra; without one there is nothing to act on.
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(keyEvent == null) {
                return;
            }

            int keyCode = keyEvent.getKeyCode();
            // A press delivers a down event and then an up event; ignoring the down events keeps
            // this to one action per press.
            if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                switch(keyCode) {
                    // HEADSETHOOK, a headset's single button, goes on to play/pause like MEDIA_PLAY_PAUSE.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - HEADSETHOOK");
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        try {
                            // Unlike MEDIA_PLAY, this sends play/pause for the current track whatever the
                            // playing state.
                            AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.PLAY_PAUSE_CUR, true);
                        } catch (Exception e) {
                            ;
                        }
                        break;
                    // A stop key is handled as a pause: the same PLAY_PAUSE action as the noisy
                    // case, sent only while playing.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - STOP");
                        try {
                            if(AppGlobals.player.isPlaying()) {
                                AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.PLAY_PAUSE, true);
                            }
                        } catch (Exception e) {
                            ;
                        }
                        break;
                    // Next and previous are sent whatever the playing state is.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - NEXT");
                        try {
                            AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.NEXT, true);
                        } catch (Exception e) {
                            ;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - PREVIOUS");
                        try {
                            AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.PREVIOUS, true);
                        } catch (Exception e) {
                            ;
                        }
                        break;
                    // Play and pause keys are one-way halves of the toggle: MEDIA_PLAY sends
                    // PLAY_PAUSE_CUR only while stopped, and MEDIA_PAUSE sends PLAY_PAUSE only
                    // while playing, so a repeated key does not flip the state back.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - PLAY");
                        try {
                            if(!AppGlobals.player.isPlaying()) {
                                AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.PLAY_PAUSE_CUR, true);
                            }
                        } catch (Exception e) {
                            ;
                        }
                        break;
                    // This is the last case in the switch, so it needs no break.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Log.e(AppGlobals.appPackage, "MyMediaButtonReceiver - PAUSE");
                        try {
                            if(AppGlobals.player.isPlaying()) {
                                AppGlobals.ServiceActions.sendServiceActionDontStop(AppGlobals.ServiceActions.PLAY_PAUSE, true);
                            }
                        } catch (Exception e) {
                            ;
                        }
                }
            }
        }

    }
}
