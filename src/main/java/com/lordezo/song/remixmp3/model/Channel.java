/*
 * Plain mutable cue data; the int constructor leaves end at 0 and both flags false, so new
 * Channel(-1) makes an empty slot.
 */
package com.lordezo.song.remixmp3.model;

/**
 * A cue point or loop of a deck, times in seconds: from start, to end when hasEnd. A negative
 * start means the slot is empty; isMarker marks the cue the deck returns to.
 */
public class Channel {
    public double start, end;
    public boolean hasEnd, isMarker;

    public Channel(int start) {
        this.start = start;
    }

    public boolean isLoaded() {
        return this.start >= 0;
    }
}
