package com.lannedor.util;

/** The deck screen's painter record; the screen keeps one and reads nothing from it. */
public class Painter {
}
