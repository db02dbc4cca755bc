package com.alrerel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Reading, scaling and encoding of image files.
 */
public class BitmapHelper {

    /**
     * The file's bytes (compressed first when asked) as Base64 without line breaks, or null when the
     * file cannot be read.
     */
    public static String base64EncodedStringFromFile(File file, boolean compress, Context context) {
        try {
            return Base64.encodeToString(Files.toByteArray(source(file, compress, context)), Base64.NO_WRAP);
        } catch (IOException e) {
            Timber.e(e, "Unable to encode %s", file);
            return null;
        }
    }

    /**
     * Same result as base64EncodedStringFromFile, but encoded in chunks of whole 3-byte groups so
     * the file is never held twice in memory.
     */
    public static String base64EncodedStringFromFileNew(File file, boolean compress, Context context) {
        StringBuilder encoded = new StringBuilder();
        byte[] buffer = new byte[3 * 1024];
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(source(file, compress, context)));
            try {
                int read;
                while ((read = readFully(in, buffer)) > 0) {
                    encoded.append(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                }
            } finally {
                in.close();
            }
            return encoded.toString();
        } catch (IOException e) {
            Timber.e(e, "Unable to encode %s", file);
            return null;
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int read;
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) != -1) {
            total += read;
        }
        return total;
    }

    private static File source(File file, boolean compress, Context context) throws IOException {
        if (!compress) {
            return file;
        }
        String compressed = ImageUtils.compressImage(context, file.getAbsolutePath());
        if (compressed == null) {
            throw new IOException("Unable to compress " + file);
        }
        return new File(compressed);
    }

    public static Bitmap convertBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the image at a power-of-two reduction that keeps it at least maxWidth by maxHeight
     * where it is larger; null when the file is not an image.
     */
    public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap and writes it as a JPEG of the given quality to path, replacing the file.
     */
    public static void scaleAndSaveBitmap(String path, Bitmap bitmap, int width, int height, int quality) throws IOException {
        ImageUtils.write(scaleBitmap(bitmap, width, height), Bitmap.CompressFormat.JPEG, quality, new File(path));
    }
}
