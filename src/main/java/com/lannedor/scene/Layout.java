package com.lannedor.scene;

/** The deck screen's layout record; the screen keeps one and reads nothing from it. */
public class Layout {
}
