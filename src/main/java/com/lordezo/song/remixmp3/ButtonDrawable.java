/*
 * Wraps a drawable with an inset of zero, so it draws unchanged but has its own type for
 * DeckView's normal and pressed backgrounds.
 */
package com.lordezo.song.remixmp3;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/** Background of a DeckView state: the drawable it wraps, drawn as it is. */
public class ButtonDrawable extends InsetDrawable {

    public ButtonDrawable(Drawable drawable) {
        super(drawable, 0);
    }
}
