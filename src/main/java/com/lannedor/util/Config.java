package com.lannedor.util;

/** The deck screen's configuration record; the screen keeps one and reads nothing from it. */
public class Config {
}
