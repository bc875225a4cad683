/*
 * Gathers the bitmap helpers for album discs and button backgrounds. init must run first to create
 * the app-private "discs" folder and set discPath; the other methods are stateless. toDisc masks
 * an image to its inscribed circle, and createRoundedRect paints a filled rounded rectangle with
 * an optional outline.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;

public class BitmapFactoryHelper {
    /** Folder of the disc images made from album art; ends with "/". */
    public static String discPath;

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "discs");
        dir.mkdirs();
        // The trailing "/" lets callers append a file name straight to the path.
        discPath = dir.getPath() + "/";
    }

    /** The bitmap at the given size (null stays null). */
    public static Bitmap scale(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /** A copy of the same size cut to the circle it holds; the source is recycled when asked. */
    public static Bitmap toDisc(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap disc = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(disc);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // For a 200x100 image the circle is centred at (100, 50) with radius 50, so the sides and
        // corners outside it end up transparent.
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        // SRC_IN keeps the image's pixels only where the circle was already drawn, so the circle
        // must be painted before the image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (recycle && disc != bitmap) {
            bitmap.recycle();
        }
        return disc;
    }

    /** A bitmap of the given size filled with a rounded rectangle; with a border colour, also its outline. */
    public static Bitmap createRoundedRect(int width, int height, int radius, int fillColor, Integer borderColor, int borderWidth) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (borderColor != null && borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            // A stroke is centred on its path, so insetting by half its width keeps it inside the
            // bitmap; a width of 4 insets the rectangle by 2 on every side.
            rect.inset(borderWidth / 2f, borderWidth / 2f);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        return bitmap;
    }
}
