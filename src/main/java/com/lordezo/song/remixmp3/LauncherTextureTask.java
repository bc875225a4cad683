package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.screen.Message;

/**
 * Uploads the bitmap handed over in payload to a new GL texture and offers it to the active screen
 * as message 23 (a reel's disc as its message type, 25 to 27).
 */
class LauncherTextureTask extends ScreenLayer.Task {
    final LauncherLayoutListener listener;
    int type = 23;

    LauncherTextureTask(LauncherLayoutListener listener) {
        this.listener = listener;
    }

    public void run() {
        Bitmap bitmap = (Bitmap)this.payload;
        // A null or already recycled payload is dropped without creating a texture.
        if(bitmap != null && !bitmap.isRecycled()) {
            // keep the bitmap's aspect ratio at the launcher's texture height
            int width = (int)(bitmap.getWidth() * this.listener.launcher.textTextureHeight / bitmap.getHeight());
            // Example: a 1000x50 bitmap with a texture height of 64 gives a 1280x64 texture.
            Texture texture = new Texture(width, (int)this.listener.launcher.textTextureHeight, Pixmap.Format.RGBA8888);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // The pixels are now in the texture, so the bitmap is freed.
            bitmap.recycle();
            Message message = new Message(this.type, texture);
            // If the active screen does not take the message, nothing owns the texture, so it is
            // disposed.
            if(!this.listener.launcher.screenLayer.getActiveScreen().handleMessage(message)) {
                texture.dispose();
            }

        }
    }
}
