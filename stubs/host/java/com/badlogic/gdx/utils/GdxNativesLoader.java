/*
 * Stand-in for libGDX 1.9.11's natives loader on the JVM host (test class path, before the gdx jar).
 * The host's libraries come from gdx-platform 1.9.12 natives-desktop: libgdx64.so (x86_64) and
 * libgdxarm64.so (aarch64), whose JNI symbols match 1.9.11's. On aarch64, 1.9.11's SharedLibraryLoader
 * would pick the 32-bit x86 libgdx.so, so its flags are set first to name libgdxarm64.so. It runs
 * wherever libGDX asks for its natives (AndroidApplication's class init included), inside each
 * Robolectric sandbox.
 */
package com.badlogic.gdx.utils;

public class GdxNativesLoader {
    public static boolean disableNativesLoading = false;
    private static boolean nativesLoaded;

    public static synchronized void load() {
        if (nativesLoaded) return;
        nativesLoaded = true;
        if (disableNativesLoading) return;
        String arch = System.getProperty("os.arch");
        // Unlike libGDX's load, which sets no flags, these static writes last for every later
        // native load here.
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            SharedLibraryLoader.isARM = true;
            SharedLibraryLoader.is64Bit = true;
            SharedLibraryLoader.abi = "";
        }
        new SharedLibraryLoader().load("gdx");
    }
}
