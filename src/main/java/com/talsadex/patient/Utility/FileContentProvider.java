/*
 * Serves one fixed file through a content Uri so another app can write into it. openFile maps
 * every Uri to newImage.png in the app's files folder and chooses the access mode from the mode
 * string. getType reports the image content type, and query, insert, delete and update do nothing.
 */
package com.talsadex.patient.Utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the camera app the file it writes a captured picture to: newImage.png in the app's files
 * folder, which MessageViewActivity reads back when the camera returns no Uri.
 */
public class FileContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.talsadex.blueridgept.patient.filecontentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/newImage.png");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), "newImage.png");
        // Any mode containing "w" ("w", "rw", "wt") gets read-write access that creates the file
        // when it is absent and truncates it, so a new picture never keeps bytes of an older,
        // longer one. Other modes, such as "r", open the file read-only.
        int fileMode = mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    public String getType(Uri uri) {
        return Constants.REQUEST_CONTENT_TYPE_IMAGE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
