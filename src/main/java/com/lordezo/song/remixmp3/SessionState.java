package com.lordezo.song.remixmp3;

/** State kept for the whole run of the app, across the contexts applySettings is given. */
public class SessionState {
}
