package com.lannedor.audio;

/** A sound clip of the deck screen; the screen keeps some and plays none yet. */
public class SoundClip {
}
