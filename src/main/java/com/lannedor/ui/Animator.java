package com.lannedor.ui;

/** The deck screen's animator record; the screen keeps one and reads nothing from it. */
public class Animator {
}
