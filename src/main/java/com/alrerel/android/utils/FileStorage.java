/*
 * Writes bitmaps as image files into the app's cache or pictures folder and returns their absolute
 * paths, and removes older copies of profile photos. saveImage (JPEG at quality 90) and
 * saveImageUncompressed (PNG) make sure the folder exists, remove the old file as the autoDelete
 * flag directs, then compress into the file. The profile and broadcast helpers only choose a file
 * name and the flags. Older profile copies are found by deleteFileIfExist, which builds a regex
 * from the name with fileSplit and hands it to listFilesMatching and deleteFiles.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import timber.log.Timber;

public class FileStorage {
    private Context mContext;
    private static final String IMAGE_EXT = ".jpg";


    public FileStorage(Context c) {
        mContext = c;
    }

    public String saveImage(Bitmap preview, String name, boolean autoDeleteOnClearCache, boolean isCacheFile) {
        // isCacheFile picks the .cache folder, otherwise the pictures folder; getDirectory creates
        // it, and mkdirs covers the case where it is still absent.
        File folder = new File(FileUtils.getDirectory(isCacheFile ? FileUtils.CACHE : FileUtils.PICTURES));
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        // True removes only a file with this exact name; false goes through deleteFileIfExist,
        // which for profile-style names also removes earlier copies for the same account.
        if(autoDeleteOnClearCache) {
            if (file.exists())
                file.delete();
        }
        else {

            try {
                deleteFileIfExist(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Write failures are printed and swallowed, so the path is returned even when nothing was
        // written.
        try {
            FileOutputStream out = new FileOutputStream(file);
            preview.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String imagePath = file.getAbsolutePath();
        return imagePath;
    }

    public String saveImageUncompressed(Bitmap preview, String name, boolean autoDeleteOnClearCache, boolean isCacheFile) {
        File folder = new File(FileUtils.getDirectory(isCacheFile ? FileUtils.CACHE : FileUtils.PICTURES));
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        if(autoDeleteOnClearCache) {
            if (file.exists())
                file.delete();
        }
        else {

            try {
                deleteFileIfExist(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            FileOutputStream out = new FileOutputStream(file);
            preview.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String imagePath = file.getAbsolutePath();
        return imagePath;
    }

    public String saveProfilePhoto(Bitmap b, String accountId) {
        Timber.d("Saving profile picture for account id " + accountId);
        // Produces names such as "123_prof42.jpg" for account 42; the timestamp gives each save a
        // new name, and the false flag lets the earlier "_prof42" files be deleted.
        String name = System.currentTimeMillis() + "_prof" + accountId + IMAGE_EXT;
        return saveImage(b, name, false, true);
    }

    public String saveProfilePhotoUncompressed(Bitmap b, String name) {

        return saveImageUncompressed(b, name, false, true);
    }

    public String saveSelfProfileProfilePhoto(Bitmap b, String accountId) {
        Timber.d("Saving profile picture for account id " + accountId);
        // The "_selfProf" name does not fit the profile pattern, so the true flag here removes
        // only an identical name.
        String name = System.currentTimeMillis() + "_selfProf" + accountId + IMAGE_EXT;
        return saveImage(b, name, true, true);
    }

    public String saveBroadcastPhoto(Bitmap b) {
        // A random 16-letter name goes into the pictures folder, and since it is not a profile
        // name no older copies are removed.
        String name = RandomStringUtils.randomAlphabetic(16) + IMAGE_EXT;

        return saveImage(b, name, false, false);
    }

    public void deleteFile(String path) {
        File tmp = new File(path);
        tmp.delete();
    }

    public static String getCacheDirPath(Context c) {
        String folder = FileUtils.getDirectory(FileUtils.CACHE);
        return folder;
    }

    public static  String getImagesDirPath(Context c) {
        String folder = FileUtils.getDirectory(FileUtils.PICTURES);
        return folder;
    }


    //do this only for profile photo
    private static void deleteFileIfExist(File file)
            throws NullPointerException, IOException {

        Timber.d("delete file is called " + file.getName());
        // Only names made of digits, "_prof", digits and a .jpg or .png extension qualify, e.g.
        // "123_prof42.jpg".
        if (file.getName().matches("[0-9]*_prof[0-9]*\\.(jpg|png)$")) {

            Timber.d("delete file is called matches ");
            Timber.d("delete file is called Split : " + fileSplit(file));

            // For "123_prof42.jpg" fileSplit gives "prof42", so the regex matches every
            // timestamped copy for account 42 in the folder, including the target name itself if
            // it exists.
            String TempfilesStartsWith = "[0-9]*_" + fileSplit(file) + "\\.(jpg|png)$";
            File[] tempFiles = listFilesMatching(file.getParentFile(), TempfilesStartsWith);
            deleteFiles(tempFiles);
        }
    }

    /**
     * Throws IllegalArgumentException when root is not a directory; matches() requires the regex
     * to cover the whole file name.
     */
    public static File[] listFilesMatching(File root, String regex) {

        if(!root.isDirectory()) {
            throw new IllegalArgumentException(root+" is no directory.");
        }

        final Pattern p = Pattern.compile(regex); 

        return root.listFiles(new FileFilter(){
    public boolean accept(File file) {

      return p.matcher(file.getName()).matches();
    }
  });
    }

    private static String fileSplit(File file) {
        String SplittedRegex;

        String filename = file.getName(); //split the extension and use the filename 
        // Takes the text after the first underscore and cuts it at the first dot: "123_prof42.jpg"
        // gives "prof42.jpg" and then "prof42". Callers pass only names that matched the profile
        // pattern, so index 1 exists.
        String filenameArray[] = filename.split("_");
        String splittedfilenameExtension = filenameArray[1];

        String splittedfilenameExtensionNoExt[] = splittedfilenameExtension.split("\\.");
        SplittedRegex = splittedfilenameExtensionNoExt[0];
        return SplittedRegex;
    }

    public static void deleteFiles(File[] tempFiles) {

        boolean b;
        for (int i = 0; i < tempFiles.length; i++) {
            // Each existing entry is deleted, and the result of delete is logged.
            if (tempFiles[i].exists()) {
                b = tempFiles[i].delete();
                Timber.d(tempFiles[i].getName() + " is deleted : " + b);
            }
        }
    }
}
