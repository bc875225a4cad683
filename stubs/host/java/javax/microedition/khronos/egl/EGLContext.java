/*
 * Stand-in for the device's EGL entry point (android-all's EGLContext, whose EGLImpl is native and
 * which Robolectric cannot instrument, since it never loads javax.* in its sandbox). It sits before
 * android-all on the test class path. getEGL() answers libGDX's config check (AndroidGraphics.checkGL20):
 * eglChooseConfig finds one config; every other call reports success or nothing.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * eglChooseConfig sets the count to one but leaves the configs array unfilled, unlike a real EGL,
 * which writes the chosen configs into it.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    int[] count = (int[]) args[4];
                    if (count != null) count[0] = 1;
                    return true;
                }
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
