/*
 * Shows one of two bitmaps given at construction, starting on the normal one; setPress, called by
 * whatever tracks the touch, swaps between them.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** An image button: shows the pressed bitmap while pressed, the normal one otherwise. */
public class ButtonSkin extends ImageView {
    Bitmap normal;
    Bitmap pressed;

    public ButtonSkin(Context context, Bitmap normal, Bitmap pressed) {
        super(context);
        this.normal = normal;
        this.pressed = pressed;
        setImageBitmap(normal);
    }

    public void setPress(boolean press) {
        setImageBitmap(press ? this.pressed : this.normal);
    }
}
