/*
 * Confirm and close callback for the launcher's rename dialog, acting on its selectedFile.
 * onConfirm renames the file within its folder, moves its deck queue rows to the new id, rescans
 * the file and broadcasts a library update. onClose only rescans, passing the scanner flag as
 * false instead of true. Both end by closing the edit dialog.
 */
package com.lordezo.song.remixmp3;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

class RenameFileAction extends AndroidLauncher.ActionCallback {
    final AndroidLauncher launcher;

    RenameFileAction(AndroidLauncher launcher) {
        launcher.super();
        this.launcher = launcher;
    }

    @Override
    public void onConfirm() {
        String newName = this.launcher.renameEdit.getText().toString();
        String currentName = this.launcher.selectedFile.getBaseName();
        // An empty or unchanged name skips the rename, but the rescan and broadcast below still
        // run on the unrenamed file.
        if(newName != null && newName.length() > 0 && !currentName.equals(newName)) {
            // Example: folder path /music, new name b and extension mp3 give /music/b.mp3, so the
            // extension cannot be changed from the dialog.
            AudioFiles.AudioFile renamedFile = new AudioFiles.AudioFile(this.launcher.selectedFile.folder.path + "/" + newName + "." + this.launcher.selectedFile.extension);
            if(this.launcher.selectedFile.renameTo(renamedFile)) {
                // renamedFile was built from a path alone, so its folder, name and extension are
                // set here from the old file.
                renamedFile.folder = this.launcher.selectedFile.folder;
                renamedFile.fileName = newName + "." + this.launcher.selectedFile.extension;
                renamedFile.extension = this.launcher.selectedFile.extension;
                // The song keeps its places in the decks' queues: their rows of its old id (a path hash) take its new id.
                for(String deck : new String[] {PlaylistDatabase.deckOne.tableName, PlaylistDatabase.deckTwo.tableName}) {
                    AppGlobals.database.getDatabase(true).execSQL("UPDATE " + deck + " SET audio_id=? WHERE audio_id=?",
                        new Object[] {AppGlobals.hashString(renamedFile.path), AppGlobals.hashString(this.launcher.selectedFile.path)});
                }
                // Replaced only after the update above, which still needs the old path's hash.
                this.launcher.selectedFile = renamedFile;
            }
        }

        ArrayList files = new ArrayList();
        files.add(this.launcher.selectedFile);
        MediaScanner.scanFiles(AppGlobals.database.getDatabase(true), files, true);
        // The library changed as after a scan: the launcher's list and the player's queues are read again.
        LocalBroadcastManager.getInstance(this.launcher).sendBroadcast(new Intent(AppGlobals.ServiceActions.MEDIADB_UPDATED)
            .putExtra(AppGlobals.ServiceActions.EXTRA_1, false));
        this.launcher.closeEditDialog();
    }

    @Override
    public void onClose() {
        ArrayList files = new ArrayList();
        files.add(this.launcher.selectedFile);
        MediaScanner.scanFiles(AppGlobals.database.getDatabase(true), files, false);
        this.launcher.closeEditDialog();
    }
}
