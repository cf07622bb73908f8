package com.dorvira.android.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a photo file before it is sent.
 */
public class BitmapUtility {

    /** The image of the file, scaled down (never up) to fit within maxWidth × maxHeight; null if unreadable. */
    public static Bitmap getBitmapFromFile(Uri uri, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        if (bitmap == null) return null;
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Writes the bitmap as JPEG to the file, lowering the quality until it takes at most maxBytes. */
    public static boolean saveToFile(Bitmap bitmap, Uri uri, int maxBytes) {
        if (bitmap == null) return false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 95;
        do {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            quality -= 10;
        } while (bytes.size() > maxBytes && quality > 5);
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            bytes.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
