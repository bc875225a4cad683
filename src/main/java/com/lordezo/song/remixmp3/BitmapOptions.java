/*
 * Reads only an image's bounds, from a resource or a file, then picks a power-of-two sample size
 * and leaves options ready for the real decode with that sample size.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.graphics.BitmapFactory;

/** Decode options that sample an image down to no less than the size it is wanted at. */
public class BitmapOptions {
    public BitmapFactory.Options options = new BitmapFactory.Options();

    public BitmapOptions(Context context, int resId, int width, int height) {
        this.options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, this.options);
        sampleFor(width, height);
    }

    public BitmapOptions(String path, int width, int height) {
        this.options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, this.options);
        sampleFor(width, height);
    }

    void sampleFor(int width, int height) {
        int sample = 1;
        // The sample doubles while the halved image still covers the wanted size: 1000x800 wanted
        // at 200x200 gives 2 (500x400), then 4 (250x200), and stops before 8 (125x100), so 4 is
        // used.
        while (this.options.outWidth / (sample * 2) >= width && this.options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        this.options.inSampleSize = sample;
        // Switched back so the same options decode pixels, not just the bounds.
        this.options.inJustDecodeBounds = false;
    }
}
