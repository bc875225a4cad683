/*
 * Keeps the Context given to the constructor in a final field that code in the package reads
 * directly.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;

/** Holds the context the sound effects are made in. */
public class EffectsHelper {
    final Context context;

    public EffectsHelper(Context context) {
        this.context = context;
    }
}
