/*
 * Stand-in for the GL thread of the launcher's libGDX view (GLSurfaceView's renderer thread, which
 * under Robolectric never gets a surface). On a thread of its own it gives the view's renderer (the
 * backend's AndroidGraphics) the stand-in GL, reports the surface created and sized as the view (as
 * the display before layout), then calls onDrawFrame on a steady beat until stopped, also while the
 * activity pauses or is destroyed (the backend waits for a frame there). A frame that throws is kept,
 * and stop() rethrows it.
 */
package com.lordezo.song.remixmp3.host;

import android.util.DisplayMetrics;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import javax.microedition.khronos.opengles.GL10;

public class FrameDriver {
    public final AndroidGraphics graphics;
    private final GL10 gl10 = NoopGL.gl10();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile long frames;
    private volatile Throwable failure;

    public FrameDriver(AndroidApplication app, final long frameMillis) {
        this.graphics = (AndroidGraphics) app.getGraphics();
        final DisplayMetrics display = app.getResources().getDisplayMetrics();
        final View view = this.graphics.getView();
        final int width = view.getWidth() > 0 ? view.getWidth() : display.widthPixels;
        final int height = view.getHeight() > 0 ? view.getHeight() : display.heightPixels;
        this.thread = new Thread(() -> {
            try {
                this.graphics.setGL20(NoopGL.gl20());
                // The real GL thread passes the EGLConfig it chose here; this stub always passes
                // null.
                this.graphics.onSurfaceCreated(this.gl10, null);
                this.graphics.onSurfaceChanged(this.gl10, width, height);
            } catch (Throwable e) {
                this.failure = e;
            }
            while (this.running) {
                try {
                    this.graphics.onDrawFrame(this.gl10);
                } catch (Throwable e) {
                    if (this.failure == null) this.failure = e;
                }
                synchronized (this) {
                    this.frames++;
                    notifyAll();
                }
                try {
                    // The real GL thread is paced by its buffer swaps against the display, not by
                    // a fixed sleep between frames.
                    Thread.sleep(frameMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLThread (stand-in)");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public long frames() {
        return this.frames;
    }

    public Throwable failure() {
        return this.failure;
    }

    /** Waits until count more frames have been drawn. */
    public synchronized void awaitFrames(long count) throws InterruptedException {
        long end = this.frames + count;
        while (this.frames < end && this.thread.isAlive()) wait(1000);
    }

    public void stop() throws Throwable {
        this.running = false;
        this.thread.join(5000);
        if (this.failure != null) throw this.failure;
    }
}
