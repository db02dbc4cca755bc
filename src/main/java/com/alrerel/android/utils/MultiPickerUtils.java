/*
 * Builds pickers from the multipicker library for choosing images, files and videos, or capturing
 * them with the camera, hosted by an Activity, a framework Fragment or a support Fragment. Each
 * factory constructs the picker, attaches the caller's callback and then applies shared settings,
 * so every picker of one kind comes out configured the same way. The cache location for every
 * picker follows one preference check: 400 when the internal storage preference is on, 100
 * otherwise. No factory starts the picker; that is left to the caller.
 */
package com.alrerel.android.utils;

import android.app.Activity;
import android.app.Fragment;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.core.ImagePickerImpl;
import com.kbeanie.multipicker.core.VideoPickerImpl;

public class MultiPickerUtils {

    /**
     * The three getImagePicker overloads differ only in the host type passed to the constructor.
     */
    public static ImagePicker getImagePicker(ImagePickerCallback imagePickerCallback, Activity context) {
        ImagePicker picker = new ImagePicker(context);
        picker.setImagePickerCallback(imagePickerCallback);
        setConfig(picker);
        return picker;
    }

    public static ImagePicker getImagePicker(ImagePickerCallback imagePickerCallback, Fragment context) {
        ImagePicker picker = new ImagePicker(context);
        picker.setImagePickerCallback(imagePickerCallback);
        setConfig(picker);
        return picker;
    }

    public static ImagePicker getImagePicker(ImagePickerCallback imagePickerCallback, android.support.v4.app.Fragment context) {
        ImagePicker picker = new ImagePicker(context);
        picker.setImagePickerCallback(imagePickerCallback);
        setConfig(picker);
        return picker;
    }

    /**
     * Camera image pickers go through the same setConfig as gallery image pickers, so both get
     * identical cache, thumbnail and metadata settings.
     */
    public static CameraImagePicker getCameraImagePicker(ImagePickerCallback imagePickerCallback, Activity context) {
        CameraImagePicker picker = new CameraImagePicker(context);
        picker.setImagePickerCallback(imagePickerCallback);
        setConfig(picker);
        return picker;
    }

    public static CameraImagePicker getCameraImagePicker(ImagePickerCallback imagePickerCallback, Fragment context) {
        CameraImagePicker picker = new CameraImagePicker(context);
        picker.setImagePickerCallback(imagePickerCallback);
        setConfig(picker);
        return picker;
    }

    public static CameraImagePicker getCameraImagePicker(ImagePickerCallback imagePickerCallback, android.support.v4.app.Fragment context) {
        CameraImagePicker picker = new CameraImagePicker(context);
        picker.setImagePickerCallback(imagePickerCallback);
        setConfig(picker);
        return picker;
    }

    /**
     * These are the shared settings for all six image factories: a cache location from the storage
     * preference, no thumbnails, and metadata on. A change here affects every one of them.
     */
    private static void setConfig(ImagePickerImpl picker) {
        // The preference is read on each call, so a picker built after the setting changes uses
        // the new location, while pickers built earlier keep the old one.
        if(PrefHelper.shouldUseInternalStorage(false)) {
            picker.setCacheLocation(400);
        } else {
            picker.setCacheLocation(100);
        }
        picker.shouldGenerateThumbnails(false);
        picker.shouldGenerateMetadata(true);
    }

    /**
     * File pickers have no shared config method, so the cache location choice is repeated here and
     * in the Activity overload; keep these copies and the two setConfig methods in step.
     */
    public static FilePicker getFilePicker(FilePickerCallback filePickerCallback, Fragment fragment) {
        FilePicker picker = new FilePicker(fragment);
        if(PrefHelper.shouldUseInternalStorage(false)) {
            picker.setCacheLocation(400);
        } else {
            picker.setCacheLocation(100);
        }
        picker.setFilePickerCallback(filePickerCallback);
        return picker;
    }

    public static FilePicker getFilePicker(FilePickerCallback filePickerCallback, Activity activity) {
        FilePicker picker = new FilePicker(activity);
        if(PrefHelper.shouldUseInternalStorage(false)) {
            picker.setCacheLocation(400);
        } else {
            picker.setCacheLocation(100);
        }
        picker.setFilePickerCallback(filePickerCallback);
        return picker;
    }

    /**
     * The video pickers exist only with a framework Fragment host.
     */
    public static CameraVideoPicker getCameraVideoPicker(VideoPickerCallback videoPickerCallback, Fragment context) {
        CameraVideoPicker picker = new CameraVideoPicker(context);
        picker.setVideoPickerCallback(videoPickerCallback);
        setConfig(picker);
        return picker;
    }

    /**
     * This is the video counterpart of the image setConfig: metadata on, preview images off, and
     * the same cache location rule. Both video factories pass their picker here.
     */
    private static void setConfig(VideoPickerImpl picker) {
        picker.shouldGenerateMetadata(true);
        picker.shouldGeneratePreviewImages(false);

        if(PrefHelper.shouldUseInternalStorage(false)) {
            picker.setCacheLocation(400);
        } else {
            picker.setCacheLocation(100);
        }
    }

    public static VideoPicker getVideoPicker(VideoPickerCallback videoPickerCallback, Fragment context) {
        VideoPicker picker = new VideoPicker(context);
        picker.setVideoPickerCallback(videoPickerCallback);
        setConfig(picker);
        return picker;
    }


}
