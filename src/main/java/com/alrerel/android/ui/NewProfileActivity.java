/*
 * Lets the user enter a first and last name and an optional avatar, then sends them to the server.
 * At start the name fields are filled from a Parceler-wrapped "user" intent extra or, failing
 * that, from ProfileManager, and the saved avatar is shown. A photo comes from the gallery or from
 * CameraImagePicker (through onImagesChosen), always passes through ImageCropperActivity, and the
 * cropped file ends up in mFile and on the round image view. The continue menu item checks that
 * any chosen file still exists, runs the Saripaar validator, and on success uploads the profile; a
 * successful response updates ProfileManager and opens AlrerelSyncingActivity before this screen
 * finishes.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.network.response.model.User;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.UserInfoRequest;
import com.alrerel.android.response.model.UpdateUserInfoResponse;
import com.alrerel.android.utils.BitmapHelper;
import com.alrerel.android.utils.CircleTransformation;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.FileStorage;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Strings;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import timber.log.Timber;

/**
 * Profile setup screen. It shows the current name and avatar and lets the user take or pick a
 * photo, which is always cropped. It checks both name fields, then uploads the profile and opens
 * AlrerelSyncingActivity.
 */
public class NewProfileActivity extends AbstractBaseActivity implements ProfileFragmentDialog.Callback,
            Validator.ValidationListener, ImagePickerCallback {

    private static final int CAMERA_REQUEST = 1888;
    private static final int GALLERY_REQUEST = 1889;
    private static final int REQUEST_CROP = 1990;
    ProfileManager mProfileManager;

    @BindView(R.id.account_picture)
    ImageView mPictureView;
    @BindView(R.id.first_name)
    @Required(order = 1, trim = true, messageResId = R.string.first_name_required)
    EditText mFirstName;
    @BindView(R.id.last_name)
    @Required(order = 2, trim = true, messageResId = R.string.last_name_required)
    EditText mLastName;
    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;


    private Validator mValidator;
    /**
     * Trimmed names captured in onValidationSucceeded; uploadProfile reads them, so they only hold
     * current input after a successful validation.
     */
    String mFName;
    String mLName;
    /**
     * Photo to upload; null means no new avatar, so uploadProfile sends no file part. It is set
     * from the crop result, from the camera picker, or by removePreviousImageFiles when it keeps a
     * file, and cleared by the delete option.
     */
    File mFile;
    /**
     * Uri of the image being handled; it is passed to the cropper and then replaced by the cropped
     * image's Uri, which Picasso loads.
     */
    Uri mImageUri;
    Long id;
    ProfileImageManager mProfileImgManager;
    private CameraImagePicker cameraImagePicker;
    /**
     * Output path returned by CameraImagePicker.pickImage; it is saved in the instance state so
     * the picker can be rebuilt if the activity is recreated while the camera is open.
     */
    private String cameraImagePath;

    @SuppressLint("MissingSuperCall")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        // Must be assigned before storeAndSetUserValues, which reads the saved names and the self
        // contact from it.
        mProfileManager = ProfileManager.getInstance();
        storeAndSetUserValues();

        // Create an validator with the activity as validation listener
        mValidator = new Validator(this);
        // Set the validation listener explicity
        mValidator.setValidationListener(this);
        // Turns off the home and up display options, so the action bar offers no back navigation
        // from this screen.
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            // setHomeAsUpIndicator is only called on API 18 (Jelly Bean MR2) and later; on older
            // versions only the two display flags are set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        maintainActivityState();
    }

    /**
     * Saves the current intent as the activity state.
     */
    public void maintainActivityState() {
        // Runs on every onStart, so the stored state is refreshed each time the screen becomes
        // visible, not only on first creation.
        ActivityState.saveCurrentState(getIntent(), this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery and camera results both lead to the cropper, and only the crop result sets
        // mFile; a result code other than RESULT_OK on any branch leaves the current photo
        // untouched.
        switch (requestCode) {
            case GALLERY_REQUEST:
                if (resultCode == RESULT_OK) {
                    mImageUri = data.getData();
                    cropPicture();
                }
                break;
            // Request code used by CameraImagePicker
            case 4222:
                if (resultCode == RESULT_OK) {
                    // The picker is null when the activity was recreated while the camera app was
                    // open; it is rebuilt with this activity as callback and pointed at the path
                    // restored in onRestoreInstanceState, then submit hands the picture to
                    // onImagesChosen.
                    if (cameraImagePicker == null) {
                        cameraImagePicker = new CameraImagePicker(this);
                        cameraImagePicker.setImagePickerCallback(this);
                        cameraImagePicker.reinitialize(cameraImagePath);
                    }
                    cameraImagePicker.submit(data);
                }
                break;
            case REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    mImageUri = data.getData();
                    // The cropped image's Uri path is used directly as the local file to upload.
                    mFile = new File(mImageUri.getPath());
                    setBitmapOnImageView();
                }
                break;
        }
    }

    private void cropPicture() {
        // The cropper receives the image as intent data and returns the cropped image's Uri as
        // result data under REQUEST_CROP.
        Intent i = new Intent(this, ImageCropperActivity.class);
        i.setData(mImageUri);
        startActivityForResult(i, REQUEST_CROP);
    }

    private void setBitmapOnImageView() {
        // Loads the image into the avatar view shaped by CircleTransformation, falling back to the
        // add-photo drawable if the load fails.
        Picasso
            .with(this)
            .load(mImageUri)
            .error(R.drawable.add_photo)
            .transform(new CircleTransformation())
            .into(mPictureView);
        // Deletes the other cached selfProf images and keeps the file just selected, which also
        // stores its path in PrefHelper.
        removePreviousImageFiles(mFile.getPath());
    }

    public void storeAndSetUserValues() {
        Parcelable parcelUser = getIntent().getParcelableExtra("user");
        User user = (User) Parcels.unwrap(parcelUser);
        String fName;
        String lName;
        // A null user, as when no extra was passed, falls back to the names saved in
        // ProfileManager.
        if (user == null) {
            Timber.d("User data not found in intent, hence loading saved user data");
            fName = mProfileManager.getFirstName();
            lName = mProfileManager.getLastName();
        } else {
            fName = user.getFirstName();
            lName = user.getLastName();
        }
        setAvatarIfAvailable();
        // nullToEmpty turns a missing name into an empty field, and setSelection puts the cursor
        // after the text, e.g. at index 5 for a five-letter name.
        mFirstName.setText(Strings.nullToEmpty(fName));
        mFirstName.setSelection(mFirstName.length());
        mLastName.setText(Strings.nullToEmpty(lName));
        mLastName.setSelection(mLastName.length());
    }

    protected void setAvatarIfAvailable() {
        AlrerelContact self = mProfileManager.getCurrentUserForMessaging(false);
        if (isAvatarLoadRequired(self)) {
            // The self contact's data version is set to the stored avatar version before
            // ProfileImageManager loads it into the view, with add_photo as the placeholder.
            self.setDataVersion(String.valueOf(PrefHelper.getMeAvatarUpdatedVersion()));
            mProfileImgManager = new ProfileImageManager();
            mProfileImgManager.getAvatarStoreUri(mPictureView, R.drawable.add_photo, self);
        }
    }

    protected boolean isAvatarLoadRequired(AlrerelContact self) {
        // The avatar is loaded only when the self contact exists, has an avatar, and its Alrerel id
        // is not "0".
        return self != null && (self.hasAvatar() && !"0".equals(self.getAlrerelId()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.continue_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.continue_button:
                // Continue is the only handled item; the method returns true for every item.
                checkForPhotoAndValidate();
                break;
        }
        return true;
    }

    private void uploadProfile() throws UnsupportedEncodingException {
        // The progress bar stays visible until one of the two callbacks hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        UserInfoRequest req =
            new UserInfoRequest(mFName, mLName, getPosition());
        // Long.parseLong throws NumberFormatException when the stored user id is not a decimal
        // number, e.g. "abc", before any request is made.
        id = Long.parseLong(PrefHelper.getUserId());
        TypedFile typedAvatar = null;
        // With a photo, the file is sent as an image/png part, saved locally as the profile photo
        // under the user id, and its path stored as the avatar path that onSuccess later hands to
        // ProfileManager. The local save happens before the request, so it remains even if the
        // upload fails.
        if (mFile != null) {
            typedAvatar = new TypedFile("image/png", mFile);
            FileStorage storage = new FileStorage(this);
            storage.saveProfilePhoto(BitmapHelper.convertBitmap(mFile.getAbsolutePath()), id.toString());
            PrefHelper.setMeAvatarPath(mFile.getAbsolutePath());
        }
        // Form fields use bracketed user[...] keys; position is always the empty string from
        // getPosition.
        Map<String, String> mapRequest = new HashMap<String, String>();
        mapRequest.put("user[first_name]", req.getFirstName());
        mapRequest.put("user[last_name]", req.getLastName());
        mapRequest.put("user[position]", req.getPosition());
        // On success, onSuccess updates local state and starts AlrerelSyncingActivity, then this
        // activity finishes so it leaves the back stack.
        AlrerelApp.getApi().updateUserInfo(id, mapRequest, typedAvatar,
            new retrofit.Callback<UpdateUserInfoResponse>() {
                @Override public void failure(RetrofitError error) {
                    // On failure the entered data stays on screen, so continue can be pressed
                    // again.
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(NewProfileActivity.this, "Failed to Upload Profile", Toast.LENGTH_SHORT).show();
                }

                @Override public void success(UpdateUserInfoResponse updateUserInfo, Response response) {
                    if (updateUserInfo != null && updateUserInfo.getUser() != null) {
                        Timber.d("Update User Info %s", updateUserInfo.getUser().getEmail());
                    }
                    mProgressBar.setVisibility(View.GONE);
                    onSuccess(updateUserInfo);
                    finish();
                }
            });
    }

    public void onSuccess(UpdateUserInfoResponse loggedIn) {
        // The profile, avatar path and avatar version are updated only when the response carries a
        // user, but the next screen opens in every case.
        if (loggedIn != null && loggedIn.getUser() != null) {
            ProfileManager.getInstance().setCurrentProfile(loggedIn.getUser());
            ProfileManager.getInstance().savePhotoUri(PrefHelper.getMeAvatarPath());
            PrefHelper.updatedAvatarVersion();
            // remove the stale self contact from the local db
            ContactsManager.getInstance().deleteSelfFromDbIfExist();
        }
        startNextActivity();
    }

    private void startNextActivity() {
        Intent intent = new Intent(this, AlrerelSyncingActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.account_picture)
    public void onPictureClick(ImageView img) {
        hideSoftKeyboard();
        // The photo dialog is only offered with a network connection; otherwise a long toast is
        // shown and nothing else happens.
        if (Connectivity.isConnected(this)) {
            ProfileFragmentDialog dFragment = new ProfileFragmentDialog();
            dFragment.show(getFragmentManager().beginTransaction(), "dialog_fragment");
        } else {
            Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void selected(int id) {
        // Ids other than 1, 2 and 3 are ignored.
        switch (id) {
            // take a selfie
            case 1:
                openDefaultCameraForStillImage();
                break;
            // choose a photo from the gallery
            case 2:
                try {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
                } catch (ActivityNotFoundException e) {
                    Ui.toast(this, R.string.no_activity_to_handle_pick);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.crashlyticsLog(e);
                }
                break;
            // delete the photo
            case 3:
                // Clears the pending upload file, deletes the stored profile image file (or toasts
                // when none is stored), resets the view and clears the saved avatar path in both
                // PrefHelper and ProfileManager.
                mFile = null;
                removePreviousImageFiles(null);
                mPictureView.setImageDrawable(getResources().getDrawable(R.drawable.add_photo));
                PrefHelper.setMeAvatarPath(null);
                ProfileManager.getInstance().savePhotoUri(PrefHelper.getMeAvatarPath());
                break;
        }
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // Only EditText views get the rule's message as an inline error; any failed view takes
        // focus.
        if (failedView instanceof EditText) {
            ((EditText) failedView).setError(failedRule.getFailureMessage());
        }
        failedView.requestFocus();
    }

    @Override
    public void onValidationSucceeded() {
        hideSoftKeyboard();
        // Trimming matches trim = true on the @Required rules, so a name of only spaces fails
        // validation and never reaches the upload.
        mFName = mFirstName.getText().toString().trim();
        mLName = mLastName.getText().toString().trim();
        // Clears any error left from an earlier failed attempt.
        mFirstName.setError(null, null);
        mLastName.setError(null, null);
        // Without a network the upload is not tried and a toast is shown instead.
        if (Utils.isNetworkAvailable(this)) {
            try {
                uploadProfile();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Ui.toast(this, R.string.no_network_message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void hideSoftKeyboard() {
        Ui.hideKeyboard(getCurrentFocus());
    }

    public void checkForPhotoAndValidate() {
        // A chosen photo whose file no longer exists blocks validation and shows a toast; with no
        // photo at all, validation runs and the profile is sent without an avatar.
        if (mFile != null) {
            if (!mFile.exists()) {
                Toast.makeText(this, getResources().getString(R.string.photo_file_not_exist), Toast.LENGTH_SHORT).show();
            } else {
                mValidator.validate();
            }
        } else {
            mValidator.validate();
        }
    }

    /**
     * Removes the cached profile image files other than the selected photo,
     * or the stored profile image file when no path is given
     *
     * @param filePath path of selected photo
     */
    private void removePreviousImageFiles(String filePath) {
        // With a path, every cache file matching the pattern, e.g. "12_selfProf3.png", is deleted
        // unless its path equals the given one; the kept file becomes mFile and its path is stored
        // as the profile image file. A file named "photo.png" does not match and is left alone.
        if (filePath != null) {
            File currentImageFile = new File(filePath);
            File dir = new File(getCacheDir().toString());
            File[] files = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.matches("[0-9]*_selfProf[0-9]*\\.(jpg|png)$");
                }
            });
            for (File fl : files) {
                if (!fl.toString().equals(currentImageFile.toString())) {
                    fl.delete();
                } else {
                    mFile = fl;
                    PrefHelper.storeProfileImageFile(fl.toString());
                }
            }
        } else {
            // Without a path, the stored profile image file is deleted and its preference cleared;
            // when none is stored, a no-photo toast is shown.
            String imageFile = PrefHelper.getProfileImageFile();
            if (imageFile != null) {
                File f = new File(imageFile);
                f.delete();
                PrefHelper.storeProfileImageFile(null);
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_photo), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String getPosition() {
        // Always empty, so uploadProfile sends an empty user[position] field.
        return "";
    }

    @Override
    public boolean enableUpdateApp() {
        return false;
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Before the new camera image is taken over, cached selfProf files other than the one at
        // the previous image path are deleted.
        if (mImageUri != null) {
            removePreviousImageFiles(mImageUri.getPath());
        }
        // Only the first chosen image is used; its original path becomes mFile and mImageUri
        // before cropping.
        String filePath = list.get(0).getOriginalPath();
        mFile = new File(filePath);
        mImageUri = Uri.fromFile(mFile);
        cropPicture();
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the path lets onRestoreInstanceState bring it back, which the camera branch of
        // onActivityResult needs to rebuild the picker.
        if (cameraImagePath != null) {
            outState.putString("camera_picker_path", cameraImagePath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is absent when the state was saved with no camera capture started, and then the
        // path is left unchanged.
        if (savedInstanceState.containsKey("camera_picker_path")) {
            cameraImagePath = savedInstanceState.getString("camera_picker_path");
        }
    }

    private void takeSelfieFrontFacingCamera() {
    }

    private void openDefaultCameraForStillImage() {
        // A new picker is made per capture, with metadata and thumbnail generation turned off; the
        // CAMERA_FACING extra requests the front camera.
        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(this);
        cameraImagePicker.shouldGenerateMetadata(false);
        cameraImagePicker.shouldGenerateThumbnails(false);
        Bundle bundle = new Bundle();
        bundle.putInt("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        cameraImagePicker.setExtras(bundle);
        // pickImage starts the camera and returns the output path, kept for restoring after
        // recreation.
        cameraImagePath = cameraImagePicker.pickImage();
    }
}
