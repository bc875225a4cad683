/*
 * Mutable touch record whose fields are public, so one instance can be refilled for each touch;
 * setType returns the event so calls can be chained.
 */
package com.lannedor.scene;

/** A touch handed to a node: type 1 down, 2 drag, 3 up, 4 cancel, at a screen point. */
public class TouchEvent {
    public int type;
    public int screenX, screenY;

    public TouchEvent() {
    }

    public TouchEvent(int type, int screenX, int screenY) {
        this.type = type;
        this.screenX = screenX;
        this.screenY = screenY;
    }

    public TouchEvent setType(short type) {
        this.type = type;
        return this;
    }
}
