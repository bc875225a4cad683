/*
 * Holds two mutable static floats, with their starting values, shared by the whole process.
 */
package com.lordezo.song.remixmp3;

public class PlaybackSettings {
    /** The pitch fader's reach either side of normal speed (pref "tr"): 0.08 is +-8%. */
    public static float tempoRange = 0.08F;
    /** Scale of a caption's size on the deck screen to its size in pixels. */
    public static float Caption = 1f;
}
