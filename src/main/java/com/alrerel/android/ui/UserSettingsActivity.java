/*
 * Shows the current user's profile and the app version, and links out to related screens and
 * external actions. onCreate fills the views from ProfileManager's current user. The edit menu
 * item starts the profile editor for a result, and a successful result refreshes the same views.
 * Clicks on bound views open media, notification, invite, stats and status screens, the store
 * listing, a feedback email or the terms page.
 */
package com.alrerel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.AvatarIcon;

import java.io.File;

import org.parceler.Parcels;

public class UserSettingsActivity extends AbstractBaseActivity{

    @BindView(R.id.avatar)
    AvatarIcon mAvatar;

    @BindView(R.id.full_name)
    TextView mFullName;

    @BindView(R.id.phone_no)
    TextView mPhoneNumber;

    @BindView(R.id.email)
    TextView mEmail;

    @BindView(R.id.occupation)
    TextView mOccupation;

    @BindView(R.id.version)
    TextView mVersion;
    /**
     * The latest user read by setUserDetails; easterEgg reads it, so when ProfileManager returns
     * no user it stays null and an avatar click does nothing.
     */
    private AlrerelContact alrerelContact;
    ProfileImageManager mProfileImageManager;
    /**
     * Request code that ties the edit-profile launch to its result in onActivityResult.
     */
    public static final int EDIT_PROFILE_REQUEST = 20863;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_settings);
        enableHomeUp();
        setUserDetails();
    }

    /**
     * Runs again after an edit. Email and occupation are set to VISIBLE or GONE on each call, so a
     * value cleared by the edit hides its row. The full name is set only when the first name is
     * non-empty, e.g. "Ana" and "Ruiz" give "Ana Ruiz"; otherwise the previous text stays.
     */
    private void setUserDetails() {
        alrerelContact = getCurrentUser();
        if (alrerelContact != null) {
            mAvatar.setContact(alrerelContact);
            String firstName = alrerelContact.getFirstName();
            String lastName = alrerelContact.getLastName();
            String email = alrerelContact.getEmail();
            String occupation = alrerelContact.getPosition();

            if (!TextUtils.isEmpty(firstName)) {
                mFullName.setText(firstName + " " + lastName);
            }

            mPhoneNumber.setText(alrerelContact.getFirstPhoneNumber());

            if (!TextUtils.isEmpty(email)) {
                mEmail.setText(email);
                mEmail.setVisibility(View.VISIBLE);
            } else {
                mEmail.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(occupation)) {
                mOccupation.setText(occupation);
                mOccupation.setVisibility(View.VISIBLE);
            } else {
                mOccupation.setVisibility(View.GONE);
            }

        }
        // The version line is built even when there is no user; e.g. a version label "Version",
        // versionName "2.1" and versionCode 40 give "Version 2.1 (40)".
        String version = getResources().getString(R.string.version) + " " + getPkgInfo().versionName +
                " (" + (getPkgInfo().versionCode) + ")";
        mVersion.setText(version);

    }

    /**
     * Opens the media viewer on the avatar only when the user has one, passing the display name
     * and data version as extras along with the image address.
     */
    @OnClick(R.id.avatar)
    public void easterEgg() {
        if(alrerelContact != null && alrerelContact.hasAvatar()) {
            Uri imageUri = getAvatarUri(alrerelContact);
            Uri remoteImageUri = getPhotoUri(alrerelContact.getAlrerelId());
            Intent i = new Intent(this, MediaActivity.class);
            i.setData(imageUri != null ? imageUri : remoteImageUri );
            i.putExtra("title",alrerelContact.getDisplayName());
            i.putExtra("version",alrerelContact.getDataVersion());
            startActivity(i);
        }
    }

    /**
     * Prefers the local photo file when its path is set and the file exists; otherwise it falls
     * back to the remote avatar address for the user's id.
     */
    private Uri getAvatarUri(AlrerelContact alrerelContact) {
        if(alrerelContact.getPhotoUri()!=null) {
            File file = new File(alrerelContact.getPhotoUri());
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return getPhotoUri(alrerelContact.getAlrerelId());

    }

    /**
     * Builds the medium-size remote avatar address by inserting the id into a fixed path.
     */
    private Uri getPhotoUri(String id) {
        return Uri.parse("https://prod.company.example/s/users/" + id + "/avatar?size=medium");
    }

    /**
     * Returns null if the package manager cannot find this app's own package; the exception is
     * only printed.
     */
    private PackageInfo getPkgInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result refreshes the views; cancelled edits and other request codes
        // leave the screen as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EDIT_PROFILE_REQUEST :
                    setUserDetails();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so items not listed here are also reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.share_button:
                // Share only shows a toast.
                Toast.makeText(this, "Share", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_edit:
                openEditProfileScreen();
                break;
        }
        return true;
    }

    private AlrerelContact getCurrentUser() {
        return ProfileManager.getInstance().getCurrentUser();
    }

    @OnClick(R.id.notification_setting)
    public void openNotificationActivity() {
        startActivity(new Intent(UserSettingsActivity.this, NotificationActivity.class));
    }

    /**
     * Passes the current user under "user", wrapped with Parcels, and uses EDIT_PROFILE_REQUEST so
     * the result comes back to onActivityResult.
     */
    public void openEditProfileScreen() {
        Ui.startActivity(this, EditProfileActivity.class,EDIT_PROFILE_REQUEST,
                new BundleBuilder().putParcelable("user", Parcels.wrap(getCurrentUser())).build());
    }
    @OnClick(R.id.google_play_store)
    public void openGooglePlayStore() {
        // If no app can open the market scheme, startActivity throws ActivityNotFoundException and
        // a toast is shown instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.alrerel.android"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Ui.toast(this, "Play Store not available.");
        }
    }

    @OnClick(R.id.feedback)
    public void openFeedBack() {
        // SENDTO with a mailto address limits the chooser to apps that handle email.
        Intent eIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@company.example", null));
        startActivity(Intent.createChooser(eIntent, getString(R.string.sent_email)));
    }

    @OnClick(R.id.invite_contacts)
    public void openInviteContacts() {
        Intent inviteIntent = new Intent(this, InviteActivity.class);
        startActivity(inviteIntent);
    }

    @OnClick(R.id.term_service)
    public void openTermsOfService() {
        Uri uri = Uri.parse("http://company.example/terms-of-use/");
        Intent bIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(bIntent);
    }

    @OnClick(R.id.version)
    public void displayAppStatus() {
        startActivity(new Intent(UserSettingsActivity.this, ApplicationStatusActivity.class));
    }

    @OnClick(R.id.advanced_stats)
    public void showAdvancedStats() {
        Ui.startActivity(UserSettingsActivity.this,AdvancedStatsActivity.class);
    }

    @OnClick(R.id.media_setting)
    public void showMediaSettings() {
        Intent i = new Intent(UserSettingsActivity.this,AdvancedStatsDetailsActivity.class);
        i.putExtra("what",10101);
        startActivity(i);
    }
}
