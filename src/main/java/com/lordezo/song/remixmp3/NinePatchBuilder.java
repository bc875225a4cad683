/*
 * Builds a stretchable drawable by writing the serialized nine-patch chunk in code, not by reading
 * one from the image. The setters record a band width per edge and return the builder, so calls
 * can be chained before build. build asks chunk for the bytes, and chunk asks divs where each band
 * sits on its edge. A width left at 0 gives that edge no band.
 */
package com.lordezo.song.remixmp3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes a NinePatchDrawable from a plain bitmap: a band of the given width in the middle of the bitmap
 * stretches (across, down or both), the rest keeps its size. The drawable has no padding of its own.
 */
public class NinePatchBuilder {
    Resources resources;
    Bitmap bitmap;
    int stretchX;
    int stretchY;

    public NinePatchBuilder(Resources resources, Bitmap bitmap) {
        this.resources = resources;
        this.bitmap = bitmap;
    }

    public NinePatchBuilder setStretchX(int width) {
        this.stretchX = width;
        return this;
    }

    public NinePatchBuilder setStretchY(int height) {
        this.stretchY = height;
        return this;
    }

    public NinePatchDrawable build() {
        // The empty Rect gives zero padding; chunk runs at this call, so setter calls made after a
        // build only affect later builds.
        return new NinePatchDrawable(this.resources, this.bitmap, chunk(), new Rect(), null);
    }

    /** The divs of the middle band of the given width along an edge of the given length; none for width 0. */
    static int[] divs(int length, int width) {
        if (width <= 0) {
            return new int[0];
        }
        // Centres the band, with any odd pixel going after it: length 101 and width 20 give start
        // (101 - 20) / 2 = 40 and divs {40, 60}.
        int start = (length - width) / 2;
        return new int[]{start, start + width};
    }

    /** The serialized Res_png_9patch chunk: header, padding, the x and y divs and one colour per region. */
    byte[] chunk() {
        int[] xDivs = divs(this.bitmap.getWidth(), this.stretchX);
        int[] yDivs = divs(this.bitmap.getHeight(), this.stretchY);
        // One region per cell of the grid the divs cut: two x divs and no y divs give (2 + 1) * (0
        // + 1) = 3 regions.
        int colors = (xDivs.length + 1) * (yDivs.length + 1);
        // Thirty-two header bytes (four count bytes and the seven ints written below) plus one int
        // per div and per region; for the example above that is 32 + 4 * (2 + 0 + 3) = 52 bytes,
        // laid out in the device's byte order.
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors)).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
        buffer.putInt(0).putInt(0);
        buffer.putInt(0).putInt(0).putInt(0).putInt(0);
        buffer.putInt(0);
        for (int div : xDivs) {
            buffer.putInt(div);
        }
        for (int div : yDivs) {
            buffer.putInt(div);
        }
        for (int i = 0; i < colors; i++) {
            buffer.putInt(1);
        }
        return buffer.array();
    }
}
