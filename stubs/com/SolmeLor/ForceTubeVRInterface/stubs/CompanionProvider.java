package com.SolmeLor.ForceTubeVRInterface.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the companion settings app's channel provider
 * (content://com.SolmeLor.ForceTubeVRChannels). Each insert adds the next channel's row, its
 * "names" value holding that channel's device names, one a line; query serves the rows in order,
 * with the names in column 1.
 */
public class CompanionProvider extends ContentProvider {
    public static final String AUTHORITY = "com.SolmeLor.ForceTubeVRChannels";
    private final List<String> channels = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        channels.add(values.getAsString("names"));
        return ContentUris.withAppendedId(uri, channels.size() - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "names"});
        for (int channel = 0; channel < channels.size(); ++channel) {
            cursor.addRow(new Object[]{channel, channels.get(channel)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
