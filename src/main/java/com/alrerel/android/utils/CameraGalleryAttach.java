/*
 * Launches a camera photo, a gallery pick or a camera video from a host fragment, and turns the
 * result into a file path for an AttachmentListener: code 1 for camera photos, 2 for videos and 3
 * for gallery picks. The owner sets the listener, calls call() with a Strategy, then forwards the
 * fragment's onActivityResult here. The save and restore methods carry camera state across
 * fragment recreation. Camera state is held in static fields shared by every instance. A camera
 * photo is found by searching MediaStore for images newer than the recorded start time, then
 * processed by BitmapHelper on a bolts background task and reported through
 * AlrerelApp.runOnUiThread.
 */
package com.alrerel.android.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.ui.listener.AttachmentListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Hide most of the complexity with fetching pictures from the Camera and the gallery
 *
 */
public class CameraGalleryAttach {

    /**
     * Picks which branch of call() runs, and so which request code the result returns with:
     * CAMERA_PHOTO to ACTION_CODE_CAMERA_PHOTO, GALLERY to ACTION_CODE_GALLERY, CAMERA_VIDEO to
     * ACTION_CODE_CAMERA_VIDEO.
     */
    public enum Strategy {
        CAMERA_PHOTO, GALLERY, CAMERA_VIDEO
    }

    // ************************************************************************************************
    // public static settings
    // ************************************************************************************************

    /**
     * One of the request codes that onActivityResult will receive, from getting a picture from the Camera
     */
    public static final int ACTION_CODE_CAMERA_PHOTO = 11110;
    /**
     * One of the request codes that onActivityResult will receive, from getting a picture from the user's gallery
     */
    public static final int ACTION_CODE_GALLERY = 11111;
    /**
     * One of the request codes that onActivityResult will receive, from taking a video from the Camera
     */
    public static final int ACTION_CODE_CAMERA_VIDEO = 11112;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; the first three hold
     * strings and the rotation key holds an int.
     */
    private static final String CAMERA_PIC_URI_STATE = "com.alrerel.android.CameraGalleryAttach.CAMERA_PIC_URI_STATE";
    private static final String DATE_CAMERA_INTENT_STARTED_STATE = "com.alrerel.android.CameraGalleryAttach.DATE_CAMERA_INTENT_STARTED_STATE";
    private static final String PHOTO_URI_STATE = "com.alrerel.android.CameraGalleryAttach.PHOTO_URI_STATE";
    private static final String ROTATE_X_DEGREES_STATE = "com.alrerel.android.CameraGalleryAttach.ROTATE_X_DEGREES_STATE";
    /**
     * Pattern for the camera start time in the Bundle; with the utc zone the Z field always writes
     * a +0000 offset, and the milliseconds field keeps a restored Date equal to the saved one to
     * the millisecond.
     */
    public static final String mDateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Time the capture intent was launched; onCameraIntentResult accepts only MediaStore images
     * whose DATE_TAKEN is strictly after it. Being static, it is shared by all instances for the
     * life of the process.
     */
    private static Date mDateCameraIntentStarted = null;
    /**
     * MediaStore row inserted before launching the camera on devices where isPreDefinedUri is
     * true; it is passed as EXTRA_OUTPUT, used as a fallback, and swapped in when the chosen file
     * reads as empty.
     */
    private static Uri mPreDefinedCameraUri = null;
    /**
     * Second-newest MediaStore image taken after the start time; kept only when it differs from
     * both the chosen and the predefined Uri.
     */
    private static Uri mPhotoUriIn3rdLocation = null;

    /**
     * Uri finally chosen for the captured photo; cleared at the start of each camera result and
     * converted to a file Uri before its path is used.
     */
    private static Uri mPhotoCaptureUri = null;
    /**
     * The number of degrees that the photo taking intent rotated the photo, as per the MediaStore, if provided by the Intent.
     */
    private static int mRotateXDegrees = 0;
    private Handler handler = new Handler();
    /**
     * Every intent is started through this fragment, so results arrive in its onActivityResult,
     * which must pass them here. It must be attached to an activity when call() or a result runs,
     * since getActivity() supplies the ContentResolver.
     */
    private Fragment mFragment;

    public CameraGalleryAttach(Fragment fragment) {
        this.mFragment = fragment;
    }

    /**
     * Set this before call(): onActivityResult makes no call while it is null, but the
     * CAMERA_VIDEO branch with no capture app calls it directly.
     */
    private AttachmentListener mListener;
    private File mCameraPhotoFile;

    public void setCameraGalleryListener(AttachmentListener listener) {
        this.mListener = listener;
    }
    // ************************************************************************************************
    // The public (usable) API
    // ************************************************************************************************
    public void call(Strategy strategy) {
        // Each branch either starts an activity whose result comes back through onActivityResult
        // or, for a video with no capture app, reports code 2 with an empty path at once.
        mCameraPhotoFile = null;
        Intent intentGallery;
        switch (strategy) {
            case CAMERA_PHOTO:
                startCameraIntent();
                break;
            case GALLERY:
                // Gallery pick over external MediaStore images; the type string names both the
                // image and video families, and getFormatGalleryPath later decides by file
                // extension how to treat the chosen item.
                intentGallery = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intentGallery.setType("image/* video/*");
                mFragment.startActivityForResult(intentGallery, ACTION_CODE_GALLERY);
                break;
            case CAMERA_VIDEO:
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The duration extra is in seconds, so apps that honour it cap recordings at ten
                // seconds.
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                // resolveActivity returns null when no installed app handles video capture;
                // starting the intent then would throw ActivityNotFoundException, so the listener
                // gets code 2 with an empty path instead.
                if (takeVideoIntent.resolveActivity(mFragment.getActivity().getPackageManager()) != null) {
                    mFragment.startActivityForResult(takeVideoIntent, ACTION_CODE_CAMERA_VIDEO);
                } else {
                    mListener.attached(2, "", true);
                }
                break;
        }
    }

    /**
     * Handles the results of the activities started by this Utils; other request codes are ignored.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results make no listener call, and nothing happens while no listener
        // is set. Camera photos go to onCameraIntentResult (code 1), gallery picks to
        // getFormatGalleryPath (code 3), and videos go straight to the listener with the path from
        // getVideoPath (code 2).
        if (resultCode == Activity.RESULT_OK) {
            if (mListener != null) {
                switch (requestCode) {
                    case ACTION_CODE_CAMERA_PHOTO:
                        onCameraIntentResult(requestCode, resultCode, intent);
                        break;
                    case ACTION_CODE_GALLERY:
                        getFormatGalleryPath(intent);
                        break;
                    case ACTION_CODE_CAMERA_VIDEO:
                        mListener.attached(2, getVideoPath(intent), true);
                        break;
                }
            }
        }
    }

    /**
     * The path comes from the MediaStore DATA column, and a null path reports code 3 with an empty
     * string. The extension's MIME family decides the rest: image files are copied and processed
     * off the UI thread; any other known family, such as video, reports the original path; an
     * unknown or missing extension makes no callback.
     */
    private void getFormatGalleryPath(Intent intent) {
        final String galleryPath = getGalleryImagePath(intent);
        if (galleryPath != null) {
            String attachmentType = getAttachmentTypeOfGalley(galleryPath);
            if (attachmentType != null) {
                if (attachmentType.equals("image")) {
                    // The copy is named AVO_ plus 16 random letters and digits, with the source's
                    // extension appended as is; for example, /x/pic.PNG gives AVO_ followed by the
                    // 16 characters and .PNG.
                    final String fileName = "AVO_" + RandomStringUtils.randomAlphanumeric(16);
                    String ext = getExtensionFromPath(galleryPath);
                    if (ext != null) {
                        final File destFile = AttachmentUtils.createFile(
                                mFragment.getActivity(), fileName, "." + ext, "Alrerel %s Pictures");
                        // Only a brand-new destination is used; if the file already exists, or
                        // creating it throws an IOException (logged below), no callback is made.
                        if (!destFile.exists()) {
                            try {
                                destFile.createNewFile();
                                if (destFile.exists()) {
                                    Task.callInBackground(new Callable<Object>() {
                                        @Override
                                        public Object call() throws Exception {
                                            // Processing runs on the copy only. A failed copy
                                            // returns false, and the continuation then makes no
                                            // callback.
                                            boolean resultBoolean = copyFile(new File(galleryPath), destFile);
                                            if (resultBoolean) {
                                                Timber.e("About to save bitmap...");
                                                // BitmapHelper gets 800, 800 and 90 and the copy's
                                                // own path for both loading and saving, so the
                                                // picked file itself is only read.
                                                Bitmap bitmap = BitmapHelper.loadBitmap(destFile.getAbsolutePath(), 800, 800);
                                                BitmapHelper.scaleAndSaveBitmap(destFile.getAbsolutePath(), bitmap, bitmap.getWidth(), bitmap.getHeight(), 90);
                                                return true;
                                            }
                                            return false;
                                        }
                                    }).onSuccess(new Continuation<Object, Object>() {
                                        @Override
                                        public Object then(Task<Object> task) throws Exception {
                                            // onSuccess runs only when the background task did not
                                            // fail, so an exception from copying or from
                                            // BitmapHelper means no callback; a false result from
                                            // a failed copy is filtered out here.
                                            if (Boolean.TRUE.equals(task.getResult()))
                                            AlrerelApp.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Timber.d("File saved: %s", destFile.getAbsolutePath());
                                                    mListener.attached(3, destFile.getAbsolutePath(), true);
                                                }
                                            });
                                            return null;
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                Timber.e(e, "ioe");
                            }
                        }
                    }
                } else {
                    // Non-image types are reported with the original path and no copy.
                    mListener.attached(3, galleryPath, true);
                }
            }
        } else {
            mListener.attached(3, "", true);
        }
    }

    /**
     * Get path of the image from the gallery or external drive.
     *
     * @param data the result from the activity
     * @return file path of the selected item, or null if none could be read
     */
    private String getGalleryImagePath(Intent data) {

        String filePath = null;
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = mFragment.getActivity().getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);

        // A null cursor leaves the path null
        if (cursor != null) {
            // An empty result, or a provider without the DATA column, leaves the path null, which
            // the caller reports as code 3 with an empty string.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex != -1) {
                    filePath = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }

        return filePath;
    }

    /**
     * Returns the DATA column for the recorded video. It returns an empty string when the intent
     * or its Uri is null, the query gives no cursor or no row, or the column is absent, so code 2
     * may carry an empty path.
     */
    private String getVideoPath(Intent intent) {
        Uri selectedImage = intent != null ? intent.getData() : null;
        String picturePath = "";
        if (selectedImage == null) {
            return picturePath;
        }

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = mFragment.getActivity().getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex != -1) {
                    picturePath = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }

        return picturePath;
    }

    /**
     * Should save every bit of information needed by this Utils, while saving the fragment state
     *
     * @param out
     */
    public void onSaveInstanceState(Bundle out) {
        // Only non-null values are written, so onRestoreInstanceState can use containsKey and
        // leave absent ones unchanged; the start time is stored as a string by dateToString.
        if (mDateCameraIntentStarted != null) {
            out.putString(DATE_CAMERA_INTENT_STARTED_STATE, dateToString(mDateCameraIntentStarted));
        }
        if (mPreDefinedCameraUri != null) {
            out.putString(CAMERA_PIC_URI_STATE, mPreDefinedCameraUri.toString());
        }
        if (mPhotoCaptureUri != null) {
            out.putString(PHOTO_URI_STATE, mPhotoCaptureUri.toString());
        }
        out.putInt(ROTATE_X_DEGREES_STATE, mRotateXDegrees);
    }

    /**
     * Should restore anything saved by onSaveInstanceState
     *
     * @param savedInstanceState
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(DATE_CAMERA_INTENT_STARTED_STATE)) {
            mDateCameraIntentStarted = stringToDate(savedInstanceState.getString(DATE_CAMERA_INTENT_STARTED_STATE));
        }
        if (savedInstanceState.containsKey(CAMERA_PIC_URI_STATE)) {
            mPreDefinedCameraUri = Uri.parse(savedInstanceState.getString(CAMERA_PIC_URI_STATE));
        }
        if (savedInstanceState.containsKey(PHOTO_URI_STATE)) {
            mPhotoCaptureUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        }
        // getInt gives 0 when the key is absent, so a Bundle without it resets the rotation. The
        // Bundle itself must not be null.
        mRotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
    }

    /**
     * Start the camera to take a picture
     */
    protected void startCameraIntent() {
        //--- check if SD card is mounted ---
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // isPreDefinedUri is checked on each launch; on matching devices a MediaStore row
                // is created first and its Uri is passed as EXTRA_OUTPUT so the camera writes
                // there.
                boolean setPreDefinedCameraUri = isPreDefinedUri();

                // Recorded before launching, so every photo the camera saves has a later
                // DATE_TAKEN; onCameraIntentResult rejects images taken at or before this moment.
                mDateCameraIntentStarted = new Date();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (setPreDefinedCameraUri) {
                    // Only TITLE is set on the inserted row: 16 random alphanumerics plus .jpg.
                    String filename = RandomStringUtils.randomAlphanumeric(16) + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, filename);
                    mPreDefinedCameraUri = mFragment.getActivity().getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPreDefinedCameraUri);
                }
                mFragment.startActivityForResult(intent, ACTION_CODE_CAMERA_PHOTO);
            } catch (ActivityNotFoundException e) {
                // When no camera app is found, the error is logged and a short toast shows the
                // issue_in_camera string. No listener call follows, and the start time and any
                // inserted row stay set.
                Timber.e(e, "anfe");
                Toast.makeText(mFragment.getActivity(), mFragment.getString(R.string.issue_in_camera), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without mounted external storage no intent is started and no listener call is made.
            onSdCardNotMounted();
        }
    }

    /**
     * The camera Intent has returned with a photo.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    private void onCameraIntentResult(int requestCode, int resultCode, Intent intent) {
        // Picks the captured file in this order: the newest MediaStore image if it was taken after
        // the start time, then the Uri in the result intent, then the predefined EXTRA_OUTPUT Uri.
        // If the chosen file reads as empty, the chosen and predefined Uris are swapped. Both are
        // then turned into file Uris, and the chosen one is processed off the UI thread and
        // reported with code 1.
        if (resultCode == Activity.RESULT_OK) {
            mPhotoCaptureUri = null;
            Cursor myCursor = null;
            try {
                // Columns of the most recent images, newest first
                String[] largeFileProjection = {
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.ImageColumns.DATE_TAKEN
                };
                // Sorting by _ID descending puts the most recently inserted image first, so the
                // first row is taken as the new photo.
                String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
                myCursor = this.mFragment.getActivity().getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection,
                                null, null, largeFileSort);
                // A null cursor throws here; that, and any column or cursor failure below, is
                // caught and logged, leaving mPhotoCaptureUri as the search last set it.
                myCursor.moveToFirst();

                if (!myCursor.isAfterLast()) {
                    // This will actually give you the file path location of the file.
                    String largeImagePath = myCursor.getString(myCursor
                            .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    // Create the Uri of the file, and the File object
                    mPhotoCaptureUri = Uri.fromFile(new File(largeImagePath));
                    if (mPhotoCaptureUri != null) {
                        // verify that the date of this file is _after_ we started taking a photo
                        Date dateOfPicture = new Date(myCursor.getLong(myCursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN))); // this is the date when the photo was taken
                        // The check is strictly after: a photo stamped at the launch millisecond
                        // or earlier is rejected, and clearing the Uri lets the later fallbacks
                        // apply. ORIENTATION is saved only for an accepted photo.
                        if (dateOfPicture != null && dateOfPicture.after(mDateCameraIntentStarted)) {
                            mRotateXDegrees = myCursor.getInt(myCursor
                                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                        } else {
                            mPhotoCaptureUri = null;
                        }
                    }
                    // With a single image row, moveToNext goes past the end and getString throws;
                    // the outer catch logs this and keeps the Uri chosen from the first row.
                    if (!myCursor.isAfterLast()) {
                        myCursor.moveToNext();
                        String largeImagePath3rdLocation = myCursor.getString(myCursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        Date dateOfPicture3rdLocation = new Date(myCursor.getLong(myCursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)));
                        if (dateOfPicture3rdLocation != null && dateOfPicture3rdLocation.after(mDateCameraIntentStarted)) {
                            mPhotoUriIn3rdLocation = Uri.fromFile(new File(largeImagePath3rdLocation));
                        }
                    }
                }
            } catch (Exception exp) {
                Timber.e(exp, "exp");
            } finally {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
            }
            // The result intent may be null; the NullPointerException is caught and logged, and
            // the next fallback applies.
            if (mPhotoCaptureUri == null) {
                try {
                    mPhotoCaptureUri = intent.getData();
                } catch (Exception e) {
                    LogUtils.crashlyticsLog(e);
                }
            }
            if (mPhotoCaptureUri == null) {
                mPhotoCaptureUri = mPreDefinedCameraUri;
            }
            try {
                if (mPhotoCaptureUri != null) {
                    File capturedPicture = new File(mPhotoCaptureUri.getPath());
                    // File.length() returns 0 for a missing file as well as an empty one, so a Uri
                    // whose path is not a readable file also triggers the swap when a predefined
                    // Uri exists. The predefined Uri then becomes the photo, and the former choice
                    // moves into mPreDefinedCameraUri.
                    if (capturedPicture.length() <= 0) {
                        if (mPreDefinedCameraUri != null) {
                            Uri tempUri = mPhotoCaptureUri;
                            mPhotoCaptureUri = mPreDefinedCameraUri;
                            mPreDefinedCameraUri = tempUri;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.crashlyticsLog(e);
            }
            // Converted after the swap, so the comparisons below are made between file Uris.
            mPhotoCaptureUri = getFileUriFromContentUri(mPhotoCaptureUri);
            mPreDefinedCameraUri = getFileUriFromContentUri(mPreDefinedCameraUri);
            try {
                if (mPhotoUriIn3rdLocation != null) {
                    // The third-location Uri is dropped when it names the same file as either Uri
                    // above; otherwise it is converted too.
                    if (mPhotoUriIn3rdLocation.equals(mPhotoCaptureUri) ||
                            mPhotoUriIn3rdLocation.equals(mPreDefinedCameraUri)) {
                        mPhotoUriIn3rdLocation = null;
                    } else {
                        mPhotoUriIn3rdLocation = getFileUriFromContentUri(mPhotoUriIn3rdLocation);
                    }
                }
            } catch (Exception e) {
                LogUtils.crashlyticsLog(e);
            }
            Timber.e("Photo capture URI: %s", mPhotoCaptureUri);
            // No callback is made when none of the steps produced a Uri.
            if (mPhotoCaptureUri != null) {
                final File file = new File(mPhotoCaptureUri.getPath());
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Timber.e("About to save bitmap...");
                        // BitmapHelper reads from and saves to the same path with 800, 800 and 90;
                        // because onSuccess runs only after the task succeeds, a failure here
                        // means no listener call.
                        Bitmap bitmap = BitmapHelper.loadBitmap(file.getAbsolutePath(), 800, 800);
                        BitmapHelper.scaleAndSaveBitmap(file.getAbsolutePath(), bitmap, bitmap.getWidth(), bitmap.getHeight(), 90);
                        return true;
                    }
                }).onSuccess(new Continuation<Object, Object>() {
                    @Override
                    public Object then(Task<Object> task) throws Exception {
                        AlrerelApp.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Timber.d("File saved: %s", file.getAbsolutePath());
                                    mListener.attached(1, file.getAbsolutePath(), true);
                                } catch (NullPointerException e) {
                                    Timber.e(e, "npe");
                                }

                            }
                        });
                        return null;
                    }
                });
            }
        }
    }

    private Uri getFileUriFromContentUri(Uri cameraPicUri) {
        try {
            if (cameraPicUri != null && cameraPicUri.toString().startsWith("content")) {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = mFragment.getActivity().getContentResolver().query(cameraPicUri, proj, null, null, null);
                try {
                    cursor.moveToFirst();
                    String largeImagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    cameraPicUri = Uri.fromFile(new File(largeImagePath));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // on failure the given Uri is returned unchanged
        }
        return cameraPicUri;
    }

    private void onSdCardNotMounted() {
        Toast.makeText(mFragment.getActivity(), "", Toast.LENGTH_LONG).show();
    }

    // ************************************************************************************************
    // Utils
    // ************************************************************************************************

    private boolean isPreDefinedUri() {
        // Starts false and is only ever set to true. Every maker whose name contains neither
        // samsung nor sony gets true; the later checks add listed Samsung models and userdebug
        // builds of listed devices. For example, manufacturer samsung with model galaxy nexus
        // returns true, while a Sony device matching no device check returns false. Values are
        // lowercased with the English locale, so matching does not depend on the device language.
        boolean setPreDefinedCameraUri = false;
        String sBrand = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String sModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
        String sBuildType = Build.TYPE.toLowerCase(Locale.ENGLISH);
        String sDevice = Build.DEVICE.toLowerCase(Locale.ENGLISH);
        String sBuildId = Build.ID.toLowerCase(Locale.ENGLISH);
        Build.VERSION.RELEASE.toLowerCase(Locale.ENGLISH);

        if (!sBrand.contains("samsung") && !sBrand.contains("sony")) {
            setPreDefinedCameraUri = true;
        }
        if (sBrand.contains("samsung") && sModel.contains("galaxy nexus")) {
            setPreDefinedCameraUri = true;
        }
        if (sBrand.contains("samsung") && sModel.contains("gt-n7000") && sBuildId.contains("imm76l")) {
            setPreDefinedCameraUri = true;
        }
        if (sBuildType.contains("userdebug") && sDevice.contains("ariesve")) {
            setPreDefinedCameraUri = true;
        }
        if (sBuildType.contains("userdebug") && sDevice.contains("crespo")) {
            setPreDefinedCameraUri = true;
        }
        if (sBrand.contains("samsung") && sModel.contains("sgh-t999l")) {
            setPreDefinedCameraUri = true;
        }
        if (sDevice.contains("cooper")) {
            setPreDefinedCameraUri = true;
        }
        if (sBuildType.contains("userdebug") && sDevice.contains("t0lte")) {
            setPreDefinedCameraUri = true;
        }
        if (sBuildType.contains("userdebug") && sDevice.contains("kot49h")) {
            setPreDefinedCameraUri = true;
        }
        if (sBuildType.contains("userdebug") && sDevice.contains("t03g")) {
            setPreDefinedCameraUri = true;
        }
        if (sBuildType.contains("userdebug") && sDevice.contains("gt-i9100")) {
            setPreDefinedCameraUri = true;
        }
        return setPreDefinedCameraUri;
    }

    /**
     * Reverses dateToString with the same pattern and UTC zone; a null string
     * (NullPointerException) or an unparsable one gives null.
     */
    private Date stringToDate(String stringDate) {
        Date date = null;
        try {
            DateFormat df = new SimpleDateFormat(mDateFormat);
            df.setTimeZone(utc);
            date = df.parse(stringDate);
        } catch (ParseException | NullPointerException e) {
        }
        return date;
    }

    /**
     * Formats in UTC, so the saved string does not depend on the device time zone; a null date
     * gives null.
     */
    private String dateToString(Date date) {
        String dateAsString;
        if (date == null) {
            dateAsString = null;
        } else {
            DateFormat df = new SimpleDateFormat(mDateFormat);
            df.setTimeZone(utc);
            dateAsString = df.format(date);
        }
        return dateAsString;
    }

    /**
     * Returns the part of the MIME type before the slash for the text after the last dot. For
     * example, /sd/clip.MP4 lowercases to mp4, maps to video/mp4 and returns video. A path with no
     * dot, or one ending in a dot, has no extension and returns null, as does an extension
     * MimeTypeMap does not know. mSrc must not be null.
     */
    public static String getAttachmentTypeOfGalley(String mSrc) {
        Timber.d("attach Type url %s", mSrc);
        String extension = null;
        LogUtils.crashlyticsLog("CGA : Resource Path: " + mSrc);
        // The regex splits only at a dot followed by dot-free text up to the end, so a.b.jpg
        // yields a.b and jpg.
        String[] attachmentSplit = mSrc.split("\\.(?=[^\\.]+$)");
        if (attachmentSplit != null && attachmentSplit.length > 1) {
            extension = attachmentSplit[1];
        }
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            LogUtils.crashlyticsLog("File Extension: " + extension);
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            if (type != null) {
                String[] split = type.split("/");
                if (split != null && split.length > 0) {
                    type = split[0];
                }
            }
        }
        return type;
    }

    /**
     * Uses the same last-dot split but keeps the extension's case: /x/pic.PNG gives PNG, and
     * /x/pic gives null.
     */
    public static String getExtensionFromPath(String mSrc) {
        String[] attachmentSplit = mSrc.split("\\.(?=[^\\.]+$)");
        if (attachmentSplit != null && attachmentSplit.length > 1) {
            return attachmentSplit[1];
        } else {
            return null;
        }
    }

    /**
     * Copies the whole source into destFile, creating it if needed, in one transferFrom starting
     * at position 0. Failures while opening or transferring are logged and return false, which may
     * leave an empty destination. An IOException from creating the file or closing a channel is
     * thrown to the caller.
     */
    public static boolean copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } catch (Exception e) {
            Timber.e("tmessages", e);
            return false;
        } finally {
            // Both channels are closed in finally, whether or not the copy succeeded.
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        return true;
    }

}
