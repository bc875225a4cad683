package com.lordezo.song.remixmp3;

import java.util.ArrayList;

class RenameFileAction extends AndroidLauncher.ActionCallback {
    final AndroidLauncher launcher;

    RenameFileAction(AndroidLauncher launcher) {
        // ActionCallback is an inner class of AndroidLauncher, so it needs the launcher as its
        // enclosing instance.
        launcher.super();
        this.launcher = launcher;
    }

    @Override
    public void onConfirm() {
        String newName = this.launcher.renameEdit.getText().toString();
        String currentName = this.launcher.selectedFile.getBaseName();
        // An empty or unchanged name skips the rename, but the file is still rescanned and the
        // dialog closed.
        if(newName != null && newName.length() > 0 && !currentName.equals(newName)) {
            // Example: folder "/music", name "mix" and extension "mp3" give "/music/mix.mp3".
            AudioFiles.AudioFile renamedFile = new AudioFiles.AudioFile(this.launcher.selectedFile.folder.path + "/" + newName + "." + this.launcher.selectedFile.extension);
            // If the rename fails, selectedFile keeps pointing at the old file.
            if(this.launcher.selectedFile.renameTo(renamedFile)) {
                renamedFile.folder = this.launcher.selectedFile.folder;
                renamedFile.fileName = newName + "." + this.launcher.selectedFile.extension;
                renamedFile.extension = this.launcher.selectedFile.extension;
                this.launcher.selectedFile = renamedFile;
            }
        }

        ArrayList files = new ArrayList();
        files.add(this.launcher.selectedFile);
        MediaScanner.scanFiles(AppGlobals.database.getDatabase(true), files, true);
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
