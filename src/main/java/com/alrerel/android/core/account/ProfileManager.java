/*
 * A lazily created singleton stores each profile field under its own key in a private
 * SharedPreferences file through typed saveField and restoreField pairs, which open the
 * preferences on first use. The setCurrentProfile overloads and updateCurrentProfile write fields
 * from server or push models; all but the company-assigned overload finish with updateContact,
 * which reads the stored values back into the cached contact that getCurrentUser returns.
 * getCurrentUserForMessaging instead builds a fresh contact on each call. profileId and
 * picturePath are memory caches refilled from preferences whenever they are empty.
 */
package com.alrerel.android.core.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.network.response.model.User;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.pubnub.PhoneChangedHandler;
import com.alrerel.android.pubnub.json.ModelCompanyAssigned;
import com.alrerel.android.pubnub.json.ModelContactUpdated;
import com.alrerel.android.utils.FileStorage;

import timber.log.Timber;

/**
 * Keeps the signed-in user's profile in private shared preferences and mirrors it in a cached
 * AlrerelContact built from them.
 */
public class ProfileManager {
    public static final String ACCOUNT_LAYER_ID_KEY = "com.alrerel.android.layer.id";
    public static final String ACCOUNT_ALREREL_ID = "com.alrerel.android.alrerel.id";
    private static final String SHARED_PREFS_NAME = "com.alrerel.android.shared.prefs";
    private static final String ACCOUNT_TOKEN_KEY = "com.alrerel.android.accesstoken";
    private static final String SETTINGS_EXPIRATION_TIME_GAUGE_POS = "com.alrerel.android.expirationtimegaugepos";
    private static final String ACCOUNT_ID_KEY = "com.alrerel.android.accountid";
    private static final String COMPANY_ID_KEY = "com.alrerel.android.companyid";

    private static final String ACCOUNT_FIRSTNAME_KEY = "com.alrerel.android.firstname";
    private static final String ACCOUNT_LASTNAME_KEY = "com.alrerel.android.lastname";
    private static final String ACCOUNT_PICTURE_KEY = "com.alrerel.android.picture";
    private static final String ACCOUNT_EMAIL = "com.alrerel.android.email";
    private static final String ACCOUNT_PHONE = "com.alrerel.android.phone";
    private static final String ACCOUNT_POSITION_KEY = "com.alrerel.android.position";
    private static final String USER_AVATAR_AVAILABILITY = "com.alrerel.android.avatar";
    private static final String USER_PHOTO_URI = "com.alrerel.android.photo_uri";
    private static final String USER_AVATAR_UPDATED_AT = "com.alrerel.android.avatar_updated_at";

    /**
     * Created on the first getInstance call with the application context.
     */
    private static ProfileManager mInstance;

    public static ProfileManager getInstance() {
        if (mInstance == null) mInstance = new ProfileManager(AlrerelApp.getContext());
        return mInstance;
    }

    private Context mContext;
    private SharedPreferences mPrefs;

    private String picturePath;
    private String profileId;
    private FileStorage fs;
    private AlrerelContact mAlrerelContact;

    /**
     * Public, so extra instances can exist; they share the preferences file but each keeps its own
     * cached contact.
     */
    public ProfileManager(Context c) {
        mContext = c;
        fs = new FileStorage(mContext);
        mAlrerelContact = new AlrerelContact();

        // The getters it calls open the preferences through initPrefsIfNull, so the contact is
        // filled at construction.
        setContactFields();

    }

    public AlrerelContact getCurrentUser() {
        return mAlrerelContact;
    }

    private void setContactFields() {
        String fName = getFirstName(), lName = getLastName();
        // Names are joined with a space even when empty: first "Ann" and no last name give "Ann ".
        mAlrerelContact.setDisplayName(fName + " " + lName);
        mAlrerelContact.setFirstName(fName);
        mAlrerelContact.setLastName(lName);
        mAlrerelContact.setLayerId(getLayerId());
        mAlrerelContact.setPhone(getPhone());
        mAlrerelContact.setEmail(getEmail());
        mAlrerelContact.setAlrerelId(getAlrerelId());
        mAlrerelContact.setAvatar(isAvatar());
        // The photo uri is copied only when the avatar flag is set; otherwise the cached contact
        // keeps whatever uri it already held.
        if (isAvatar()) mAlrerelContact.setPhotoUri(getPhotoUri());
        mAlrerelContact.setStatus("1");
        mAlrerelContact.setPosition(getPosition());
        mAlrerelContact.setCompanyId(getCompanyId());
        // The avatar update time becomes the data version, "0" when never stored.
        mAlrerelContact.setDataVersion(getAvatarLastUpdated());
    }

    /**
     * Builds a new contact each call; with toChatRoom the name is the localized me string plus an
     * empty last name, so the display name ends in a space. Unlike the cached contact, no data
     * version is set.
     */
    public AlrerelContact getCurrentUserForMessaging(boolean toChatRoom) {
        AlrerelContact ac = new AlrerelContact();
        String fName, lName;
        if (toChatRoom) {
            fName = mContext.getResources().getString(R.string.me);
            lName = "";
        } else {
            fName = getFirstName();
            lName = getLastName();
        }

        ac.setDisplayName(fName + " " + lName);
        ac.setFirstName(fName);
        ac.setLastName(lName);
        ac.setLayerId(getLayerId());
        ac.setPhone(getPhone());
        ac.setEmail(getEmail());
        ac.setAlrerelId(getAlrerelId());
        ac.setAvatar(isAvatar());
        if (isAvatar()) ac.setPhotoUri(getPhotoUri());
        ac.setStatus("1");
        ac.setPosition(getPosition());
        ac.setCompanyId(getCompanyId());

        return ac;
    }

    /**
     * Touches only personal fields; token, ids, company and layer id stay as stored.
     */
    public void updateCurrentProfile(ModelContactUpdated updatedProfile) {
        ModelContactUpdated.User updatedUser = updatedProfile.getUser();
        Timber.d("Update the profile = " + updatedUser.getLayerId());
        saveEmail(updatedUser.getEmail());
        savePhone(updatedUser.getPhone());
        saveFirstName(updatedUser.getFirstName());
        saveLastName(updatedUser.getLastName());
        saveIsAvatar(updatedUser.isAvatar());
        savePosition(updatedUser.getPosition());
        saveAlrerelId(updatedUser.getAlrerelId());
        saveAvatarLastUpdated(updatedUser.getAvatarUpdatedAt());
        updateContact();
    }

    public void setCurrentProfile(User user) {
        Timber.d("Setting current Account with id = " + user.getId());

        // Must run before savePhone, since it compares against the stored phone; on first sign-in
        // the stored phone is "" and differs from any non-empty phone.
        wipeAllIfProfileNew(user.getPhone());
        saveAccessToken(user.getAccessToken());
        saveId(String.valueOf(user.getId()));
        // Without a company the previous company id stays stored.
        if (user.getCompany() != null)
            saveCompanyId(String.valueOf(user.getCompany().getId()));
        saveLayerId(user.getLayerId());
        saveEmail(user.getEmail());
        savePhone(user.getPhone());
        saveFirstName(user.getFirstName());
        saveLastName(user.getLastName());
        saveIsAvatar(user.isAvatar());
        saveAvatarLastUpdated(user.getAvatarUpdatedAt());
        savePosition(user.getPosition());
        saveAlrerelId(user.getAlrerelId());
        updateContact();
    }


    /**
     * Does not call updateContact, so the cached contact keeps the old company and email until the
     * next update.
     */
    public void setCurrentProfile(ModelCompanyAssigned.User user) {
        if (user.getCompany() != null)
            saveCompanyId(String.valueOf(user.getCompany().getId()));

        saveLayerId(user.getLayerId());
        saveEmail(user.getEmail());
    }


    private void wipeAllIfProfileNew(String newPhone) {
        Timber.d("Checking if new profile registered");
        if (!getPhone().equals(newPhone)) {
            Timber.d("New profile signed in.");
            wipeAll();
        } else {
            Timber.d("Old profile signed in.");
        }
    }

    public void updateProfilePicture(Bitmap b) {
        // The photo file is named from the profile id.
        String path = fs.saveProfilePhoto(b, getId());
        Timber.d("Profile picture updated. Path: " + path);
        savePicturePath(path);
    }

    public void deleteProfilePicture() {
        fs.deleteFile(getPicturePath());
        // After this the empty cache makes getPicturePath re-read preferences, which also return
        // "".
        savePicturePath("");
    }

    public String getAccessToken() {
        initPrefsIfNull();
        // An empty string means no token, the same value logout writes.
        return mPrefs.getString(ACCOUNT_TOKEN_KEY, "");
    }

    private void initPrefsIfNull() {
        if (mPrefs == null) {
            mPrefs = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public void saveAccessToken(String accessToken) {
        saveField(ACCOUNT_TOKEN_KEY, accessToken);
    }

    public void saveId(String id) {
        profileId = id;
        saveField(ACCOUNT_ID_KEY, id);
    }

    public void savePhotoUri(String path) {
        saveField(USER_PHOTO_URI, path);
    }

    public String getPhotoUri() {
        // Defaults to null, unlike the other string getters, which default to "" or "0".
        return restoreField(USER_PHOTO_URI, null);
    }

    public String getId() {
        // While the cache is empty every call reads preferences again.
        if (TextUtils.isEmpty(profileId)) {
            profileId = restoreField(ACCOUNT_ID_KEY, "");
        }
        return profileId;
    }

    public void saveEmail(String email) {
        saveField(ACCOUNT_EMAIL, email);
    }

    public String getEmail() {
        return restoreField(ACCOUNT_EMAIL, "");
    }

    public String getPhone() {
        return restoreField(ACCOUNT_PHONE, "");
    }

    public void savePhone(String phone) {
        saveField(ACCOUNT_PHONE, phone);
    }

    public void saveLayerId(String layerId) {
        saveField(ACCOUNT_LAYER_ID_KEY, layerId);
    }

    public String getLayerId() {
        return restoreField(ACCOUNT_LAYER_ID_KEY, "");
    }

    public void saveCompanyId(String id) {
        saveField(COMPANY_ID_KEY, id);
    }

    public String getCompanyId() {
        return restoreField(COMPANY_ID_KEY, "");
    }

    public void saveFirstName(String fname) {
        saveField(ACCOUNT_FIRSTNAME_KEY, fname);
    }

    public String getFirstName() {
        return restoreField(ACCOUNT_FIRSTNAME_KEY, "");
    }

    public String getLastName() {
        return restoreField(ACCOUNT_LASTNAME_KEY, "");
    }

    public void saveLastName(String lname) {
        saveField(ACCOUNT_LASTNAME_KEY, lname);
    }

    public void saveIsAvatar(boolean value) {
        saveField(USER_AVATAR_AVAILABILITY, value);
    }

    public String getPosition() {
        return restoreField(ACCOUNT_POSITION_KEY, "");
    }

    public void savePosition(String position) {
        saveField(ACCOUNT_POSITION_KEY, position);
    }

    public void saveAlrerelId(String alrerelId) {
        saveField(ACCOUNT_ALREREL_ID, alrerelId);
    }

    public String getAlrerelId() {
        return restoreField(ACCOUNT_ALREREL_ID, "0");
    }

    public String getAvatarLastUpdated() {
        return restoreField(USER_AVATAR_UPDATED_AT, "0");
    }


    public void saveAvatarLastUpdated(String avatar_last_updated) {
        saveField(USER_AVATAR_UPDATED_AT, avatar_last_updated);
    }

    public boolean isAvatar() {
        return restoreField(USER_AVATAR_AVAILABILITY, false);
    }

    public void savePicturePath(String path) {
        picturePath = path;
        saveField(ACCOUNT_PICTURE_KEY, path);
    }

    public String getPicturePath() {
        if (TextUtils.isEmpty(picturePath)) {
            picturePath = restoreField(ACCOUNT_PICTURE_KEY, "");
        }
        return picturePath;
    }

    public int getExpirationTimeGaugePos() {
        // Falls back to AlrerelSettings' default position, 1.
        return restoreField(SETTINGS_EXPIRATION_TIME_GAUGE_POS, AlrerelSettings.EXPIRATION_TIME_GAUGE_POS_DEFAULT);
    }

    public void saveExpirationTimeGaugePos(int pos) {
        saveField(SETTINGS_EXPIRATION_TIME_GAUGE_POS, pos);
    }

    private void saveField(String key, String value) {
        initPrefsIfNull();

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString(key, value);
        // commit writes synchronously, once per field, so a full profile save performs one commit
        // for each field.
        edit.commit();
    }

    private void saveField(String key, boolean value) {
        initPrefsIfNull();

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }


    private void saveField(String key, int value) {
        initPrefsIfNull();

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    private String restoreField(String key, String defValue) {
        initPrefsIfNull();
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return mPrefs.getString(key, defValue);
    }

    private boolean restoreField(String key, boolean defValue) {
        initPrefsIfNull();
        return mPrefs.getBoolean(key, defValue);
    }

    private int restoreField(String key, int defValue) {
        initPrefsIfNull();
        return mPrefs.getInt(key, defValue);
    }

    public void logout() {
        // Only the token is cleared; all other profile fields remain stored.
        saveAccessToken("");
    }

    public void wipePrefs() {
        initPrefsIfNull();
        SharedPreferences.Editor e = mPrefs.edit();
        // Removes every key, but the cached profileId, picturePath and contact keep their values
        // until reloaded.
        e.clear();
        e.commit();
    }

    public void updateContact() {
        Timber.d("updateContact...");
        setContactFields();
    }

    private void wipeAll() {
    }

    public boolean isSelf(AlrerelContact contact) {
        // Compares layer ids; a contact with a null layer id throws NullPointerException.
        return contact.getLayerId().equals(getLayerId());
    }

    public void setCurrentProfile(PhoneChangedHandler.PhoneChangedEventModel.User user) {
        saveAccessToken(user.accessToken);
        // Presence is judged by the company name, yet the company id is what gets stored.
        if (user.companyName != null)
            saveCompanyId(String.valueOf(user.companyId));
        saveLayerId(user.layerId);
        saveEmail(user.email);
        savePhone(user.phone);
        saveFirstName(user.firstName);
        saveLastName(user.lastName);
        saveIsAvatar(user.avatar);
        saveAvatarLastUpdated(user.avatarUpdatedAt);
        savePosition(user.position);
        // String.valueOf turns the alrerel id into the string form the other getters read.
        saveAlrerelId(String.valueOf(user.alrerelId));
        updateContact();
    }
}
