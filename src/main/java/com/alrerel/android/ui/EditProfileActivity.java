/*
 * Reuses NewProfileActivity's form to edit an existing profile, adding a position field and a Save
 * menu. Fields are filled from a Parceler-wrapped "user" extra, and Save runs
 * checkForPhotoAndValidate. On success the returned user is stored, the avatar path and version
 * are updated, the contact is refreshed and a profile-updated broadcast is sent. Every finish also
 * opens TabActivity when the screen came from a notification.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.response.model.UpdateUserInfoResponse;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.google.common.base.Strings;

import org.parceler.Parcels;

public class EditProfileActivity extends NewProfileActivity {

    private ProfileManager mManager;

    @BindView(R.id.position)
    EditText mPosition;
    @BindView(R.id.add_edit_photo_text) TextView mAddEditPhotoText;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar();
        mManager = ProfileManager.getInstance();
    }

    @Override
    public void maintainActivityState() {

    }

    private void setActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator is only called on API 18 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.backbutton2);
        }
    }

    @Override
    public void storeAndSetUserValues() {
        // With no "user" extra nothing is filled. Otherwise missing names become "" through
        // nullToEmpty, and each cursor is placed at the end of its text.
        AlrerelContact user = (AlrerelContact) Parcels.unwrap(getIntent().getParcelableExtra("user"));
        if (user != null) {
            setAvatarIfAvailable();
            mFirstName.setText(Strings.nullToEmpty(user.getFirstName()));
            mFirstName.setSelection(mFirstName.length());
            mLastName.setText(Strings.nullToEmpty(user.getLastName()));
            mLastName.setSelection(mLastName.length());
            mPosition.setVisibility(View.VISIBLE);
            mPosition.setText(Strings.nullToEmpty(user.getPosition()));
        }
    }

    @Override
    public void setAvatarIfAvailable() {
        super.setAvatarIfAvailable();
        mAddEditPhotoText.setText(R.string.edit_photo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                checkForPhotoAndValidate();
                break;
        }

        // Returns true for every item, so the superclass never handles menu selections here.
        return true;
    }

    @Override
    public boolean enableUpdateApp() {
        return true;
    }

    @Override
    public String getPosition() {
        return mPosition.getText().toString();
    }

    @Override
    public void onSuccess(UpdateUserInfoResponse updateUserInfo) {
        // A null response or user leaves the profile untouched and sets no result.
        if (updateUserInfo != null && updateUserInfo.getUser() != null) {
            mManager.setCurrentProfile(updateUserInfo.getUser());
            mManager.savePhotoUri(PrefHelper.getMeAvatarPath());
            PrefHelper.updatedAvatarVersion();
            mManager.updateContact();
            setResult(Activity.RESULT_OK);
            Ui.sendBroadcast(EditProfileActivity.this, IntentFactory.profileUpdated());
        }
    }

    @Override
    public void finish() {
        // Covers every path that calls finish, including up navigation, so a screen opened from a
        // notification is followed by TabActivity.
        if (getIntent().getBooleanExtra("fromNotification", false))
            Ui.startActivity(this, TabActivity.class);
        super.finish();
    }
}
