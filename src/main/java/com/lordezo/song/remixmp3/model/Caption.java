/*
 * A mutable holder whose three public fields are set by the constructor and can be changed
 * afterwards.
 */
package com.lordezo.song.remixmp3.model;

/** A line the deck screen shows for a deck (messages 45 and 46): its text and how it is coloured. */
public class Caption {
    public String text;
    public boolean highlighted;
    /** 1 green, 2 yellow, 3 cyan; other values keep the colour. */
    public int colorIndex;

    public Caption(String text, boolean highlighted, int colorIndex) {
        this.text = text;
        this.highlighted = highlighted;
        this.colorIndex = colorIndex;
    }
}
