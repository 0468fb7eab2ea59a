package com.aldator.weharley.common.extras;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the address of a picked or shared image into a file path.
 */
public class PathHelper {

    /**
     * A file address gives its path; a content address gives the file the media store names for
     * it, or, when the provider names none that can be read, a copy of its content in the cache.
     * Returns null when the content can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        // A file address already holds the path, so no resolver query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no DATA column; the catch
                // below then falls through to the copy.
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // A path that is null or can't be read is treated like no path, and the content is
                // copied instead.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every way out, the early return included.
            if (cursor != null) cursor.close();
        }
        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        // The name changes every millisecond, so an earlier copy is not overwritten. The .jpg
        // ending is used whatever the content is.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // The resolver may answer null for an address it cannot open.
            if (in == null) return null;
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
