package com.desmond.squarecamera;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the confirmed picture.
 */
public class ImageUtility {

    private static final String DEBUG_TAG = "ImageUtility";

    /**
     * Writes the bitmap as a JPEG named fileName under external storage's targetDirectory (the
     * public Pictures folder when there is none) and returns the file's Uri as a string.
     */
    public static String savePicture(Bitmap bitmap, String fileName, String targetDirectory) {
        File directory = targetDirectory != null
                ? new File(Environment.getExternalStorageDirectory(), targetDirectory)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        File file = new File(directory, fileName + ".jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "Could not save the picture: " + e);
        }
        return Uri.fromFile(file).toString();
    }
}
