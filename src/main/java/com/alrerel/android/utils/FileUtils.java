/*
 * Resolves and creates the app's storage folders and offers small file helpers. getDirectory fills
 * the folder template's %s and gets the top-level "Alrerel" folder from getTopLevelFolder. That
 * folder sits on external storage, or in the app cache dir when PrefHelper says to use internal
 * storage. getDirectory creates both levels before returning the path. The other helpers grant
 * read access on a Uri to matching activities, append text to a private file, copy files, delete a
 * folder tree, and read a Uri's size from the file or its content provider.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.alrerel.android.AlrerelApp;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    private static final String FOLDER = "Alrerel";
    /**
     * CACHE and DEV contain no %s, so String.format returns them unchanged.
     */
    public static final String CACHE = ".cache";
    public static final String DEV = ".dev";
    /**
     * %s takes the build name; in release it becomes "", giving "Alrerel  Pictures" with two
     * spaces.
     */
    public static final String PICTURES = "Alrerel %s Pictures";
    public static final String VIDEOS = "Alrerel %s Movies";
    public static final String AUDIOS = "Alrerel %s Audios";
    public static final String FILES = "Alrerel %s Documents";

    /**
     * Returns null when the external cache directory is unavailable.
     */
    public static String getExternalFilePath() {
        File f = AlrerelApp.getContext().getExternalCacheDir();
        if (f != null) {
            return f.getAbsolutePath();
        }
        return null;
    }

    public static String getDirectory(String folder) {
        return checkAndCreateFolders(folder);
    }

    private static String checkAndCreateFolders(String folder) {
        // Two equal literals are compared, so this first branch always runs and the staging and
        // debug branches never do.
        if("release".equals("release")) {
            folder = String.format(folder, "");
        }
        else if("release".equals("staging")) {
            folder = String.format(folder, "Staging");
        }
        else if("release".equals("debug")) {
            folder = String.format(folder, "Debug");
        }
        String topLevelFolderPath = getTopLevelFolder();
        File topLevel = new File(topLevelFolderPath);
        // mkdir creates only one level, so the parent must exist; getTopLevelFolder has already
        // created it.
        if(!topLevel.exists())
            topLevel.mkdir();

        String folderPath = topLevelFolderPath + File.separator + folder;
        File folderFile = new File(folderPath);
        if(!folderFile.exists())
            folderFile.mkdir();

        return folderPath;

    }

    public static String getTopLevelFolder() {

        String topLevelFolder = FOLDER;
        // Never true with the literal "release", so the folder stays "Alrerel".
        if(!"release".equals("release")) {
            topLevelFolder += " " + "release".substring(0, 1).toUpperCase() + "release".substring(1);
        }

        String parentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // When the preference is set, the app's internal cache directory replaces external storage
        // as the parent.
        if(PrefHelper.shouldUseInternalStorage(false))
            parentFolder = AlrerelApp.getContext().getCacheDir().getAbsolutePath();

        String topLevelFolderPath = parentFolder + File.separator + topLevelFolder;
        File topLevel = new File(topLevelFolderPath);
        if(!topLevel.exists())
            topLevel.mkdir();
        return topLevelFolderPath;
    }

    public static void grantTempPermissions(Context c, Intent i, Uri data) {
        PackageManager pm = c.getPackageManager();
        // Every activity that resolves the intent with MATCH_DEFAULT_ONLY gets read permission on
        // data, granted by its package name.
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            c.grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static void writeToFile(String filename, String jsonConfig) {
        try {
            // MODE_APPEND adds to the end of an existing file instead of replacing it; the text is
            // encoded with the platform default charset.
            FileOutputStream fileout = AlrerelApp.getContext().openFileOutput(filename, Context.MODE_APPEND);
            fileout.write(jsonConfig.getBytes());
            fileout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFile(File src, File dest) {
        try {
                // Copy failures are printed and not rethrown, so callers cannot tell whether dest
                // was written.
                Files.copy(src, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearCacheFiles() {
        String cacheFolder = getDirectory(FileUtils.CACHE);
        clearFolderContents(cacheFolder);
    }

    /**
     * Deletes depth-first: children go before their folder, since File.delete cannot remove a
     * non-empty directory. The given folder itself is also removed, so clearCacheFiles deletes
     * .cache and the next getDirectory call creates it again.
     */
    public static void clearFolderContents(String cacheFolderPath) {

        File f = new File(cacheFolderPath);
        if(f.exists()) {
            if(f.isDirectory()) {
                File[] files = f.listFiles();
                for(int i = 0; i < files.length; i++) {
                    File curFile = files[i];
                    clearFolderContents(curFile.getPath());
                }

                // Now delete the top level folder
                try {
                    f.delete();
                    LogUtils.d(TAG, "Deleted: " + f.getPath());
                }
                catch (Exception e) {
                    LogUtils.d(TAG, "Exception while deleting: " + f.getPath());
                }
            }
            else {
                try {
                    f.delete();
                    LogUtils.d(TAG, "Deleted: " + f.getPath());
                }
                catch (Exception e) {
                    LogUtils.d(TAG, "Exception while deleting: " + f.getPath());
                }
            }
        }
    }

    public static long querySizeOfFile(Uri uri, Context context) {
    long fileSize = 0;

    // A "file" Uri is measured with File.length, a "content" Uri through the provider's SIZE
    // column, and any other scheme returns 0.
    if (uri.toString().startsWith("file")) {
        File file = new File(uri.getPath());
        fileSize = file.length();
    }
    // for Content providers
    else if (uri.toString().startsWith("content")) {

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } catch (Exception e) {
            // Any failure in the query or the read gives a size of 0.
            fileSize = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            }
    }
    return fileSize;
    }
}
