/*
 * Keeps a static list of rows, one map per file given to add, and answers query with the rows
 * whose MIME type's first part matches the table in the URI, with image matched to images. The
 * rows are shared by every instance and every test, and nothing in this class clears them. The
 * other provider operations change nothing.
 */
package com.welreto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the host: Android's MediaStore, answering the app's queries with a row for each file
 * the host was given, under the audio, video or images table that its MIME type names.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * _ID comes from this list's size, so ids run 1, 2, 3 in the order files are added.
     */
    static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Adds a file to the phone's MediaStore; duration in milliseconds. */
    public static void add(File file, String mimeType, String title, String artist, long duration) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Read from the file at add time, so the file must already be written; File.length gives 0
        // for a missing file.
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.TITLE, title);
        row.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        row.put(MediaStore.Audio.AudioColumns.ALBUM, "Album");
        row.put(MediaStore.MediaColumns.DURATION, duration);
        // Every row gets the same album and resolution; query returns only the columns that were
        // asked for.
        row.put(MediaStore.Video.VideoColumns.RESOLUTION, "320x240");
        rows.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The second path segment names the table, e.g. audio in a URI whose path is
        // external/audio/media.
        String table = uri.getPathSegments().get(1);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            // e.g. audio/wav gives audio, and image/png gives image, which becomes images to match
            // the table's name.
            String type = ((String) row.get(MediaStore.MediaColumns.MIME_TYPE)).split("/")[0];
            if (table.equals(type.equals("image") ? "images" : type)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column not filled by add comes back as null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true tells Android the provider has loaded.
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
