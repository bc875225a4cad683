/*
 * A group that keeps its parts in two lists by role, beside the group's own children, and carries
 * two opaque objects handed in when it is built. The lists are filled by whatever builds the
 * effect, and setTint only works once faders has at least two entries.
 */
package com.lannedor.widgets;

import com.badlogic.gdx.graphics.Color;
import com.lannedor.scene.Group;
import com.lannedor.scene.Node;

import java.util.ArrayList;

/**
 * A control on the desk: a group whose parts are also listed by role. buttons[0] is its base and
 * buttons[1] its moving part, faders[0] the knob that moves with it and faders[1] its lamp. An effect
 * knob carries its curve, a slider control its value model (the controller).
 */
public class Effect extends Group {
    public final ArrayList<Node> faders = new ArrayList<Node>();
    public final ArrayList<Node> buttons = new ArrayList<Node>();
    /**
     * The curve and the controller are stored untyped and only returned, so callers cast them to
     * what they put in.
     */
    private final Object curve;
    private final Object controller;

    public Effect(Object curve, Object controller) {
        this.curve = curve;
        this.controller = controller;
    }

    public Object getCurve() {
        return this.curve;
    }

    public Object getController() {
        return this.controller;
    }

    /** Colours the lamp. */
    public void setTint(Color color) {
        // The lamp is always the second fader; with fewer than two faders this throws
        // IndexOutOfBoundsException.
        this.faders.get(1).setColor(color);
    }
}
