/*
 * Collects bitmaps in a list that lives as long as this object, calling prepareToDraw on each one
 * before adding it.
 */
package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** State kept for the whole run of the app, across the contexts applySettings is given. */
public class SessionState {
    /** The bitmaps of the guide's buttons and hints, kept for the run once readied for drawing. */
    public final ArrayList<Bitmap> buttonBitmaps = new ArrayList<Bitmap>();

    public void prepareButtonBitmaps(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            // Bitmaps are added in argument order and nothing here removes them; a null bitmap
            // throws at prepareToDraw, before it is added.
            bitmap.prepareToDraw();
            this.buttonBitmaps.add(bitmap);
        }
    }
}
