/*
 * Finds drawable bitmaps either in the app's own resources or in another installed package's,
 * trying a prefixed name before the plain one. configure must run before loadBitmap, because it
 * sets the resources, package name and prefix that every lookup reads.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the app's themed bitmaps by name: the drawable named prefix + name (prefs "tp", default
 * "def_"), else the one named name. With "oa" set the theme comes from the installed package "op".
 */
public class AudioEngine {
    Resources resources;
    String packageName;
    String prefix;

    public void configure(Context context, String prefix, boolean otherApp, String otherPackage) {
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
        this.prefix = prefix;
        if (otherApp && otherPackage != null && otherPackage.length() > 0) {
            // If the other package can't be opened, the exception is swallowed and lookups stay on
            // this app's own resources; packageName changes only after the resources were found,
            // so the pair stays matched.
            try {
                this.resources = context.createPackageContext(otherPackage, 0).getResources();
                this.packageName = otherPackage;
            } catch (Exception err) { }
        }
    }

    /** Null when neither name is found. scaled: fit to the screen's density. */
    public Bitmap loadBitmap(String name, boolean scaled) {
        int id = this.resources.getIdentifier(this.prefix + name, "drawable", this.packageName);
        // With prefix "def_" and name "knob", "def_knob" is tried first and then "knob"; an id of
        // 0 means the name was not found.
        if (id == 0) {
            id = this.resources.getIdentifier(name, "drawable", this.packageName);
        }
        if (id == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With scaled false the bitmap keeps the pixel size of the file, not the one fitted to the
        // screen's density.
        options.inScaled = scaled;
        return BitmapFactory.decodeResource(this.resources, id, options);
    }
}
