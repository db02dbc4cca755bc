package com.alrerel.android.utils;

import android.content.Context;

import java.io.File;

import timber.log.Timber;

/**
 * Database file helpers for diagnostics.
 */
public class DBUtils {

    private static final String DB_NAME = "com.alrerel.android.db";

    /**
     * Copies the app database into the app's top-level storage folder, as a file named after the
     * database.
     */
    public static void copyDatabaseToSDCard(Context context) {
        File src = context.getDatabasePath(DB_NAME);
        File dest = new File(FileUtils.getTopLevelFolder(), DB_NAME);
        Timber.d("Copying database %s to %s", src, dest);
        FileUtils.copyFile(src, dest);
    }
}
