/*
 * Stand-in for the device's media store (authority "media") under Robolectric, whose own fake store
 * has no album art column. Each query answers with the columns it asks for, from the rows given for
 * the last part of its path ("albums", "playlists", "members"); with none given it is a device whose
 * store lists no album art and no playlists.
 */
package com.lordezo.song.remixmp3.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
    public static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection, its arguments and the sort order are ignored, so every row given for the path
        // segment comes back in list order, unlike the real media store, which filters and sorts
        // by them.
        for (Map<String, Object> row : rows.getOrDefault(uri.getLastPathSegment(), new ArrayList<>())) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
