package com.lordezo.song.remixmp3;

import android.view.View;

import java.util.ArrayList;

class LauncherItemClickAction extends AndroidLauncher.ItemClickListener {
    final AndroidLauncher launcher;

    LauncherItemClickAction(AndroidLauncher launcher) {
        launcher.super();
        this.launcher = launcher;
    }

    @Override
    public void onItemClick(View view, int position, int itemId, String title) {
        ArrayList songs = (ArrayList)this.data;
        // -1 asks for a new playlist name first
        if(position == -1) {
            this.launcher.closePlaylistMenu();
            // The songs are passed on so the create action can add them once a name is entered.
            this.launcher.showInputDialog(new PlaylistCreateAction(this).withData(songs));
        } else {
            // Any other row is an existing playlist, named by its title.
            AppGlobals.appendToPlaylist(songs, AppGlobals.playlistIdOf(title));
            this.launcher.closePlaylistMenu();
        }

    }
}
