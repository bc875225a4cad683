/*
 * Stand-in for the device's OpenGL ES (GL20 for libGDX, GL10 for the GL view's renderer calls). It
 * draws nothing; it hands out object ids and answers the status queries libGDX makes with success:
 * shaders compile, programs link (with no active attributes or uniforms to list), framebuffers are
 * complete, integer limits are 4096 and glGetString names "OpenGL ES 2.0". Everything else is a no-op
 * returning 0, false or null.
 */
package com.lordezo.song.remixmp3.host;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class NoopGL {
    private NoopGL() {
    }

    public static GL20 gl20() {
        AtomicInteger ids = new AtomicInteger();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            IntBuffer out = args != null && args[args.length - 1] instanceof IntBuffer ? (IntBuffer) args[args.length - 1] : null;
            if (name.startsWith("glGen") || name.equals("glCreateShader") || name.equals("glCreateProgram")) {
                if (type == int.class) return ids.incrementAndGet();
                while (out != null && out.hasRemaining()) out.put(ids.incrementAndGet());
                return null;
            }
            // Any pname reads back 1, so an info log length is also 1, where real GL reports each
            // value on its own.
            if (out != null && name.equals("glGetShaderiv")) out.put(out.position(), 1);
            if (out != null && name.equals("glGetProgramiv")) {
                int pname = (Integer) args[1];
                out.put(out.position(), pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS ? 0 : 1);
            }
            if (out != null && name.equals("glGetIntegerv")) out.put(out.position(), 4096);
            if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
            // Every name, including GL_VENDOR and GL_EXTENSIONS, gets this same string, where real
            // GL answers each name with its own.
            if (name.equals("glGetString")) return "OpenGL ES 2.0";
            return defaultValue(type);
        });
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : defaultValue(method.getReturnType()));
    }

    static Object defaultValue(Class<?> type) {
        if (type == String.class) return "";
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return type.isPrimitive() && type != void.class ? 0 : null;
    }
}
