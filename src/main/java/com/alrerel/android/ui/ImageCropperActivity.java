/*
 * Lets the user crop a picture and returns the result as a file. The image at the Intent's data
 * URI is loaded with Picasso and fitted inside the CroppableImageView, and face detection runs
 * once loading succeeds. Done takes the cropped bitmap, writes it as a PNG into the ".cache"
 * directory and returns the file's URI with RESULT_OK; cancel just finishes.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.CroppableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropperActivity extends AbstractBaseActivity {

    @BindView(R.id.image)
    CroppableImageView imageView;

    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        uri = getIntent().getData();
        // fit() waits until imageView has been measured before loading. A failed load leaves the
        // view empty and skips face detection.
        Picasso.with(this).load(uri).fit().centerInside().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageView.detectFaces();
            }

            @Override
            public void onError() {

            }
        });
    }

    @OnClick(R.id.done)
    public void onDone() {
        // A null bitmap keeps the activity open and shows a toast. If saving fails the activity
        // still finishes but sets no result, so the caller gets the default canceled result.
        Bitmap bitmap = imageView.getCroppedBitmap();
        if (bitmap != null) {
            File saveFile = saveImageToFile(bitmap);
            if (saveFile != null) {
                Uri savedUri = Uri.fromFile(saveFile);
                Intent intent = new Intent();
                intent.setData(savedUri);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        } else {
            Ui.toast(getApplicationContext(), "Couldn't save profile picture");
        }
    }

    private File saveImageToFile(Bitmap bitmap) {
        // A null or empty id falls back to "0" in the file name.
        String userId = TextUtils.isEmpty(ProfileManager.getInstance().getAlrerelId()) ? "0" :
                ProfileManager.getInstance().getAlrerelId();
        // The millisecond timestamp in the name gives each save its own file, named as the millis,
        // "_selfProf", the id and ".png".
        File imageFile = new File(FileUtils.getDirectory(".cache"),
                System.currentTimeMillis() + "_selfProf" + userId + ".png");
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (null == bitmap) return imageFile;
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            return null;
        } finally {
            // The bitmap is recycled whether compression succeeded or not, so the caller must not
            // use it after this call.
            bitmap.recycle();
        }
        return imageFile;
    }

    @OnClick(R.id.cancel)
    public void onCancel() {
        finish();
    }
}
