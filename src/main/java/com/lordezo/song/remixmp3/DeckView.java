/*
 * A label centred in a frame whose background and text colour follow the press state. The
 * constructor builds the label and shows the unpressed look; setPress switches background and
 * colour together while keeping the view's padding.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A text button: a centred label on a background; pressed, it shows the other background and text colour. */
public class DeckView extends FrameLayout {
    public TextView label;
    int textColor;
    int pressedTextColor;
    ButtonDrawable normal;
    ButtonDrawable pressed;

    public DeckView(Context context, String text, int textColor, int pressedTextColor, ButtonDrawable normal,
                    ButtonDrawable pressed) {
        super(context);
        this.textColor = textColor;
        this.pressedTextColor = pressedTextColor;
        this.normal = normal;
        this.pressed = pressed;
        this.label = new TextView(context);
        this.label.setText(text);
        this.label.setGravity(Gravity.CENTER);
        addView(this.label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Applies the normal background and text colour, which the constructor does not set
        // otherwise.
        setPress(false);
    }

    public void setPress(boolean press) {
        // Setting a background can replace the view's padding with the drawable's, so the padding
        // is saved first and put back after.
        int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
        setBackground(press ? this.pressed : this.normal);
        setPadding(left, top, right, bottom);
        this.label.setTextColor(press ? this.pressedTextColor : this.textColor);
    }
}
