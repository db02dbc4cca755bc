package com.alrerel.android;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in a private file, so it stays the same for this install.
 */
public class Installation {

    private static final String FILE_NAME = "INSTALLATION";
    private static String sId;

    public static synchronized String id(Context context) {
        if (sId == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    Files.write(UUID.randomUUID().toString(), file, Charsets.UTF_8);
                }
                sId = Files.toString(file, Charsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }
}
