/*
 * Stand-in for the device's GL binding (android-all's GLImpl, whose class init is native). EGL10's
 * constants build an EGLContextImpl, which makes one of these; under Robolectric it does nothing.
 */
package com.google.android.gles_jni;

/**
 * Only GL here; Android's GLImpl also implements GL10 and GL11.
 */
public class GLImpl implements javax.microedition.khronos.opengles.GL {
    public GLImpl() {
    }
}
