/*
 * Confirm callback for a new playlist: onConfirm reads the name typed in the launcher's
 * playlistNameEdit and creates a playlist holding the songs given as data. An empty name creates
 * nothing.
 */
package com.lordezo.song.remixmp3;

import java.util.ArrayList;

class PlaylistCreateAction extends AndroidLauncher.ActionCallback {
    final LauncherItemClickAction itemClick;

    PlaylistCreateAction(LauncherItemClickAction itemClick) {
        itemClick.launcher.super();
        this.itemClick = itemClick;
    }

    @Override
    public void onConfirm() {
        ArrayList songs = (ArrayList)this.data;
        String playlistName = this.itemClick.launcher.playlistNameEdit.getText().toString();
        if(!playlistName.equals("")) {
            AppGlobals.createPlaylist(playlistName, songs);
        }

    }
}
