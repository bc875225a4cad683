/*
 * Runs two one-shot jobs on the launcher's text view after a layout pass, each gated by a launcher
 * flag that is cleared once its job is done. The first stores text size over view height in
 * AppGlobals.textSizeRatio. The second draws the view into a bitmap and queues a
 * LauncherTextureTask, which uploads that bitmap later.
 */
package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewTreeObserver;

import com.lannedor.engine.ScreenLayer;

class LauncherLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AndroidLauncher launcher;

    LauncherLayoutListener(AndroidLauncher launcher) {
        this.launcher = launcher;
    }

    public void onGlobalLayout() {
        if(this.launcher.measureTextRatio) {
            if(this.launcher.textView.getWidth() < 1 || this.launcher.textView.getHeight() < 1) {
                // An unmeasured view returns here with both flags still set, so a later layout
                // pass retries. For example, text size 30 over height 60 stores 0.5.
                return;
            }

            AppGlobals.textSizeRatio = this.launcher.textView.getTextSize() / this.launcher.textView.getHeight();
            this.launcher.measureTextRatio = false;
        }

        if(this.launcher.renderTextTexture && this.launcher.textView.getWidth() >= 1 && this.launcher.textView.getHeight() >= 1) {
            int width = this.launcher.textView.getWidth();

            // cap the bitmap width at 2048 pixels
            if(width > 2048) {
                // A 3000 pixel wide view gets a 2048 pixel bitmap, and the drawing is clipped to
                // its left 2048 pixels.
                width = 2048;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, this.launcher.textView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.launcher.textView.draw(canvas);
            ScreenLayer.Task task = new LauncherTextureTask(this);
            task.payload = bitmap;
            this.launcher.screenLayer.pendingTasks.add(task);
            this.launcher.renderTextTexture = false;
        }
    }

}
