package com.alrerel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alrerel.android.AlrerelApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Image files made for upload. They are written to the cache folder; the caller deletes them once
 * sent.
 */
public class ImageUtils {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Writes a JPEG copy of the image, halved while both sides stay at least MAX_SIDE pixels, and
     * returns its path, or null when the image cannot be read or written.
     */
    public static String compressImage(Context context, String path) {
        Bitmap bitmap = BitmapHelper.loadBitmap(path, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), "IMG_" + RandomStringUtils.randomAlphanumeric(16) + ".jpg");
        try {
            write(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Timber.e(e, "Unable to compress %s", path);
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Saves the bitmap as a PNG file in the cache folder; null when it cannot be written.
     */
    public static File saveBitmapToFile(Bitmap bitmap) {
        File file = new File(AlrerelApp.getContext().getCacheDir(), "IMG_" + RandomStringUtils.randomAlphanumeric(16) + ".png");
        try {
            write(bitmap, Bitmap.CompressFormat.PNG, 100, file);
            return file;
        } catch (IOException e) {
            Timber.e(e, "Unable to save bitmap");
            return null;
        }
    }

    /**
     * Draws the view into a bitmap of the given size and returns the path of the saved image.
     */
    public static String loadBitmapFromView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = saveBitmapToFile(bitmap);
        return file == null ? null : file.getAbsolutePath();
    }

    static void write(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
    }
}
