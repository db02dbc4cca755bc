/*
 * Stores app-wide settings, flags, sync markers, counters and small serialized objects in the one
 * SharedPreferences store from AlrerelApp.getPrefs(), each under a fixed string key. No fields are
 * held, and every method fetches the store again on each call. A setter and a getter pair up only
 * by sharing a key string, and the getter's second argument is what callers see before the first
 * write. A few methods combine keys: the company helpers write several keys with separate commits,
 * and the DeviceState and ModelCompanySettings accessors round-trip through Gson JSON. isDNDTime
 * builds a UTC time window from four stored ints.
 */
package com.alrerel.android.utils;

import android.content.SharedPreferences;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.network.response.model.Company;
import com.alrerel.android.network.response.model.DeviceState;
import com.alrerel.android.pubnub.json.ModelCompanySettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import timber.log.Timber;

/**
 * Static accessors over the SharedPreferences returned by AlrerelApp.getPrefs(). Setters that call
 * commit() write synchronously and return whether the write reached storage. Setters that call
 * apply() return at once and write in the background, so they report no result.
 */
public class PrefHelper {
    /**
     * The user id is kept as text under "alrerel.user_id". commit() blocks the calling thread
     * until the write finishes and returns false if it did not reach storage.
     */
    public static boolean setUserId(String id){
        return AlrerelApp.getPrefs().edit().putString("alrerel.user_id", id).commit();
    }

    /**
     * Returns the string "-1", not null, when no id is stored, so callers checking for a missing
     * user must compare against "-1".
     */
    public static String getUserId(){
        return AlrerelApp.getPrefs().getString("alrerel.user_id", "-1");
    }

    public static boolean setAuthToken(String accessToken){
        return AlrerelApp.getPrefs().edit().putString("Access-Token", accessToken).commit();
    }

    /**
     * Null until setAuthToken has run with a non-null value.
     */
    public static String getAuthToken(){
        return AlrerelApp.getPrefs().getString("Access-Token", null);
    }

    public static boolean storeProfileImageFile(String imageFile) {
        return AlrerelApp.getPrefs().edit().putString("profile_image", imageFile).commit();
    }

    public static String getProfileImageFile() {
        return AlrerelApp.getPrefs().getString("profile_image", null);
    }

    public static boolean isContactsSynced() {
        return AlrerelApp.getPrefs().getBoolean("contacts_synced", false);
    }

    /**
     * Writes the given status instead of only true, so passing false makes isContactsSynced report
     * false again.
     */
    public static boolean markContactsSynced(boolean status) {
        return AlrerelApp.getPrefs().edit().putBoolean("contacts_synced", status).commit();
    }

    public static boolean setCompanyViewSelected(boolean flag) {
        return AlrerelApp.getPrefs().edit().putBoolean("com.alrerel.contacts.my_company", flag).commit();
    }

    public static boolean isCompanyViewSelected() {
        return AlrerelApp.getPrefs().getBoolean("com.alrerel.contacts.my_company", false);
    }

    public static boolean setCompanyEmailVerified(boolean flag) {
        return AlrerelApp.getPrefs().edit().putBoolean("com.alrerel.contacts.email_verified", flag).commit();
    }

    public static boolean isCompanyEmailVerified() {
        return AlrerelApp.getPrefs().getBoolean("com.alrerel.contacts.email_verified", false);
    }

    public static boolean setCompanyName(String name) {
        return AlrerelApp.getPrefs().edit().putString("com.alrerel.contacts.company.name", name).commit();
    }

    public static String getCompanyName() {
        return AlrerelApp.getPrefs().getString("com.alrerel.contacts.company.name", null);
    }

    /**
     * Whatever string is passed is stored as-is: setCompanyInfo passes the numeric id through
     * String.valueOf, and removeCompanyInfo passes null. On SharedPreferences, null is treated as
     * removing the key, so getCompanyId then returns null.
     */
    public static boolean setCompanyId(String name) {
        return AlrerelApp.getPrefs().edit().putString("com.alrerel.contacts.company.id", name).commit();
    }

    public static String getCompanyId() {
        return AlrerelApp.getPrefs().getString("com.alrerel.contacts.company.id", null);
    }

    public static boolean setResentCompanyCardUpdated(boolean flag) {
        return AlrerelApp.getPrefs().edit().putBoolean("com.alrerel.contacts.resent.company.updated", flag).commit();
    }

    public static boolean isResentCompanyCardUpdated() {
        return AlrerelApp.getPrefs().getBoolean("com.alrerel.contacts.resent.company.updated", false);
    }

    /**
     * Five getters read keys containing spaces. Each returns false when its key is absent.
     */
    public static boolean getNewMessageStatus() {
        return AlrerelApp.getPrefs().getBoolean("new message", false);
    }

    public static boolean getNewSecretMessageStatus() {
        return AlrerelApp.getPrefs().getBoolean("new secret message", false);
    }

    public static boolean getContactJoinedStatus() {
        return AlrerelApp.getPrefs().getBoolean("contact joined alrerel", false);
    }

    public static boolean getNewsFeaturesStatus() {
        return AlrerelApp.getPrefs().getBoolean("news and features", false);
    }

    public static boolean getPlaySoundsStatus() {
        return AlrerelApp.getPrefs().getBoolean("play sounds", false);
    }

    /**
     * Only ever writes true. getFirstSync reads the same "synced" key.
     */
    public static boolean setFirstSync() {
        return AlrerelApp.getPrefs().edit().putBoolean("synced", true).commit();
    }

    public static boolean getFirstSync() {
        return AlrerelApp.getPrefs().getBoolean("synced", false);
    }

    /**
     * The contact and company-contact sync flags use separate keys. The setters write exactly the
     * given boolean, so a job marked started stays reported as started until false is written.
     */
    public static boolean setContactSyncJob(boolean isStarted) {
        return AlrerelApp.getPrefs().edit().putBoolean("alrerel.contact_sync_job", isStarted).commit();
    }

    public static boolean setCompanyContactSyncJob(boolean isStarted) {
        return AlrerelApp.getPrefs().edit().putBoolean("alrerel.company_contact_sync_job", isStarted).commit();
    }

    public static boolean isCompanyContactSyncStarted() {
        return AlrerelApp.getPrefs().getBoolean("alrerel.company_contact_sync_job", false);
    }

    public static boolean isContactSyncJobStarted() {
        return AlrerelApp.getPrefs().getBoolean("alrerel.contact_sync_job", false);
    }

    public static boolean setConversationSyncJob(boolean isStarted) {
        return AlrerelApp.getPrefs().edit().putBoolean("alrerel.conversation_sync_job", isStarted).commit();
    }

    public static boolean isConversationSyncStarted() {
        return AlrerelApp.getPrefs().getBoolean("alrerel.conversation_sync_job", false);
    }

    public static boolean setBroadcastSyncJob(boolean isStarted) {
        return AlrerelApp.getPrefs().edit().putBoolean("alrerel.broadcast_sync_job", isStarted).commit();
    }

    public static boolean isBroadcastSyncStarted() {
        return AlrerelApp.getPrefs().getBoolean("alrerel.broadcast_sync_job", false);
    }

    /**
     * One-way marker that only writes true.
     */
    public static boolean setContactStoredInDb() {
        return AlrerelApp.getPrefs().edit().putBoolean("alrerel.contact_stored_in_db", true).commit();
    }

    public static boolean isContactStoredInDb() {
        return AlrerelApp.getPrefs().getBoolean("alrerel.contact_stored_in_db", false);
    }

    public static boolean setUserInviteOption(boolean flag) {
        return AlrerelApp.getPrefs().edit().putBoolean("invite_dont_ask", flag).commit();
    }

    public static boolean getUserInviteOption() {
        return AlrerelApp.getPrefs().getBoolean("invite_dont_ask", false);
    }

    public static boolean storeGCMRegistrationId(String registrationId) {
        return AlrerelApp.getPrefs().edit().putString("com.alrerel.gcm.registration.id", registrationId).commit();
    }

    public static String getGCMRegistrationId() {
        return AlrerelApp.getPrefs().getString("com.alrerel.gcm.registration.id", null);
    }

    /**
     * Long.valueOf parses decimal text. Null or non-numeric input throws NumberFormatException
     * before the editor is committed, so the stored value stays unchanged. The value is kept as a
     * long, so reading this key as a String would throw ClassCastException.
     */
    public static boolean storeLastHistoryTimeToken(String lastTimeStamp) {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.history.time.token", Long.valueOf(lastTimeStamp)).commit();
    }

    /**
     * Shares "com.alrerel.last.time.token" with the no-argument overload below. The caller's text
     * must already be in the units wanted under this key.
     */
    public static boolean storeLastTimeToken(String lastTimeStamp) {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.time.token", Long.valueOf(lastTimeStamp)).commit();
    }

    /**
     * Stores the current epoch milliseconds multiplied by 10000. A clock reading of 1,500 ms is
     * stored as 15,000,000. The product fits in a long for millisecond readings below about
     * 9.2e14.
     */
    public static boolean storeLastTimeToken() {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.time.token", System.currentTimeMillis()*10000).commit();
    }

    /**
     * getLong returns a primitive that is boxed into Long, so this never returns null. The value
     * -1 marks that nothing has been stored under the "me" key.
     */
    public static Long getLastTimeMeToken() {
        return AlrerelApp.getPrefs().getLong("com.alrerel.last.time.token.me", -1);
    }

    /**
     * Uses the same ×10000 scaling as storeLastTimeToken(), but writes the separate "me" key.
     */
    public static boolean storeLastTimeMeToken() {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.time.token.me", System.currentTimeMillis()*10000).commit();
    }

    public static boolean storeLastTimeMeToken(String lastTimeStamp) {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.time.token.me", Long.valueOf(lastTimeStamp)).commit();
    }

    /**
     * Returns -1 until either storeLastTimeToken overload has written.
     */
    public static Long getLastTimeToken() {
        return AlrerelApp.getPrefs().getLong("com.alrerel.last.time.token",-1);
    }

    /**
     * Returns -1 until storeLastHistoryTimeToken has written.
     */
    public static Long getLastHistoryTimeToken() {
        return AlrerelApp.getPrefs().getLong("com.alrerel.last.history.time.token",-1);
    }

    /**
     * The string overload has the same NumberFormatException rule as storeLastHistoryTimeToken.
     */
    public static boolean storeControlLastTimeToken(String lastTimeStamp) {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.control.time.token", Long.valueOf(lastTimeStamp)).commit();
    }

    /**
     * Writes the difference and a text timestamp in one editor, so both reach storage in a single
     * commit. The Calendar is built in UTC, but getTime() yields only an instant. SimpleDateFormat
     * keeps the device's default time zone, so the stored text is local wall-clock time in
     * day-month-year order. A null argument throws NullPointerException when it is unboxed for
     * putLong.
     */
    public static boolean storeTimeDifference(Long timeDifference) {
        Date date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        return AlrerelApp.getPrefs().edit().
                putString("com.alrerel.time.difference.updated_at", format.format(date)).
                putLong("com.alrerel.time.difference", timeDifference).commit();
    }

    /**
     * Returns the text written by storeTimeDifference, or an empty string if it has never run.
     */
    public static String getTimeDifferenceUpdatedAt() {
        return AlrerelApp.getPrefs().getString("com.alrerel.time.difference.updated_at", "");
    }

    /**
     * Returns 0 until storeTimeDifference has run, so callers see no offset before the first
     * write.
     */
    public static long getTimeDifference() {
        return AlrerelApp.getPrefs().getLong("com.alrerel.time.difference", 0);
    }

    /**
     * The control token gets the same ×10000 clock scaling as the other no-argument token setters.
     */
    public static boolean storeControlLastTimeToken() {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.last.control.time.token", System.currentTimeMillis()*10000).commit();
    }

    public static Long getControlLastTimeToken() {
        return AlrerelApp.getPrefs().getLong("com.alrerel.last.control.time.token", -1);
    }

    /**
     * Broadcast tokens use their own key. The string form throws NumberFormatException on text
     * that is not a number.
     */
    public static boolean storeBroadcastLastTimeToken(String lastTimeStamp) {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.broadcast.last.time.token", Long.valueOf(lastTimeStamp)).commit();
    }

    public static boolean storeBroadcastLastTimeToken() {
        return AlrerelApp.getPrefs().edit().putLong("com.alrerel.broadcast.last.time.token", System.currentTimeMillis()*10000).commit();
    }

    public static Long getBroadcastLastTimeToken() {
        return AlrerelApp.getPrefs().getLong("com.alrerel.broadcast.last.time.token", -1);
    }

    /**
     * Uses apply(), so there is no success result. The new value is visible to getExpiryTime in
     * memory at once, while the disk write happens later.
     */
    public static void setExpiryTime(int expiresIn) {
        AlrerelApp.getPrefs().edit().putInt("alrerel.expiry.time", expiresIn).apply();
    }

    public static int getExpiryTime() {
        // The default is 3 × 60 × 60 = 10800 when nothing has been stored.
        int expiryTime = AlrerelApp.getPrefs().getInt("alrerel.expiry.time", 3 * 60 * 60);
        return expiryTime;
    }

    public static boolean setMeAvatarPath(String avatarPath) {
        return AlrerelApp.getPrefs().edit().putString("com.alrerel.current_user_avatar_path", avatarPath).commit();
    }

    public static String getMeAvatarPath() {
        return AlrerelApp.getPrefs().getString("com.alrerel.current_user_avatar_path", null);
    }

    /**
     * Contact-list sizes are plain ints and default to 0 when absent.
     */
    public static boolean setRecentContactSize(int min){
        return AlrerelApp.getPrefs().edit().putInt("recentSize",min).commit();
    }

    public static int getRecentContactSize(){
        return AlrerelApp.getPrefs().getInt("recentSize",0);
    }

    public static boolean setCompanyContactsSize(int size){
        return AlrerelApp.getPrefs().edit().putInt("companysize",size).commit();
    }

    public static int getCompanyContactsSize(){
        return AlrerelApp.getPrefs().getInt("companysize",0);
    }

    public static boolean setAllContactSize(int min){
        return AlrerelApp.getPrefs().edit().putInt("all_contacts",min).commit();
    }

    public static int getAllContactSize(){
        return AlrerelApp.getPrefs().getInt("all_contacts",0);
    }

    /**
     * A null uuid removes the key, and getConvUuid then returns null.
     */
    public static boolean setConvUuid(String uuid){
        return AlrerelApp.getPrefs().edit().putString("conv_uuid",uuid).commit();
    }
    public static String getConvUuid(){
        return AlrerelApp.getPrefs().getString("conv_uuid",null);
    }

    /**
     * Device initialization uses three independent keys: "device_initialization" (this setter and
     * getDeviceInitializationStatus), "alrerel.device_init_complete" and
     * "device_initialization_active". Writing one leaves the others unchanged.
     */
    public static boolean setDeviceInitalizationStatus(boolean status) {
        return AlrerelApp.getPrefs().edit().putBoolean("device_initialization", status).commit();
    }

    /**
     * Commits synchronously but discards the result, unlike the boolean-returning setters.
     */
    public static void setDeviceInitComplete(boolean isComplete){
        AlrerelApp.getPrefs().edit().putBoolean("alrerel.device_init_complete", isComplete).commit();
    }

    public static boolean isDeviceInitComplete(){
        return AlrerelApp.getPrefs().getBoolean("alrerel.device_init_complete", false);
    }

    public static boolean getDeviceInitializationActive() {
        return AlrerelApp.getPrefs().getBoolean("device_initialization_active", false);
    }

    public static boolean setDeviceInitalizationActive(boolean status){
        return AlrerelApp.getPrefs().edit().putBoolean("device_initialization_active",status).commit();
    }

    public static boolean getDeviceInitializationStatus() {
        return AlrerelApp.getPrefs().getBoolean("device_initialization", false);
    }

    public static boolean hasConversations(){
        return AlrerelApp.getPrefs().getBoolean("has_conversations",false);
    }
    /**
     * One-way marker: it only writes true under "has_conversations".
     */
    public static boolean setConversationAvailable(){
        return AlrerelApp.getPrefs().edit().putBoolean("has_conversations",true).commit();
    }

    public static int getMeAvatarUpdatedVersion(){
        return AlrerelApp.getPrefs().getInt("me_avatar_version",0);
    }

    /**
     * Read-modify-write: it reads the current version, 0 if unset, and commits that value plus
     * one. Starting from nothing, the first call stores 1 and the second stores 2.
     */
    public static boolean updatedAvatarVersion(){
        int ver=getMeAvatarUpdatedVersion();
        ver+=1;
        return AlrerelApp.getPrefs().edit().putInt("me_avatar_version", ver).commit();
    }

    public static boolean setCompanyContactsSyncing(boolean contactsSyncing) {
        return AlrerelApp.getPrefs().edit().putBoolean("company_contacts_syncing", contactsSyncing).commit();
    }

    public static boolean isCompanyContactsSyncing() {
        return AlrerelApp.getPrefs().getBoolean("company_contacts_syncing", false);
    }

    /**
     * Issues four separate commits, not one transaction, so a failure partway leaves some company
     * keys cleared and others not. Null id and name remove those keys, verification becomes false,
     * and the bots sync state is set to the same empty value its getter returns when unset.
     */
    public static void removeCompanyInfo(){
        PrefHelper.setCompanyEmailVerified(false);
        PrefHelper.setCompanyId(null);
        PrefHelper.setCompanyName(null);
        PrefHelper.setCompanyBotsSyncState("");
    }

    public static boolean setCompanyEmail(String email) {
        return AlrerelApp.getPrefs().edit().putString("com.alrerel.contacts.user_company_email", email).commit();
    }

    public static String getCompanyEmail() {
        return AlrerelApp.getPrefs().getString("com.alrerel.contacts.user_company_email", null);
    }

    /**
     * The pushed app-version data spans five keys (code, name, message, force, user-closed), each
     * written by its own commit. Callers updating all of them get no atomicity across the set.
     */
    public static boolean setPushAppVersionCode(int versionCode) {
        return AlrerelApp.getPrefs().edit().putInt("push_version_code", versionCode).commit();
    }

    public static boolean setPushAppVersionMessage(String message) {
        return AlrerelApp.getPrefs().edit().putString("push_version_message", message).commit();
    }

    public static boolean setPushAppVersionForce(boolean force) {
        return AlrerelApp.getPrefs().edit().putBoolean("push_version_force", force).commit();
    }

    public static boolean setPushAppVersionUserClosed(boolean closed) {
        return AlrerelApp.getPrefs().edit().putBoolean("push_version_user_closed", closed).commit();
    }

    public static boolean getPushAppVersionUserClosed() {
        return AlrerelApp.getPrefs().getBoolean("push_version_user_closed", false);
    }

    public static String getPushAppVersionMessage() {
        return AlrerelApp.getPrefs().getString("push_version_message", null);
    }

    public static boolean getPushAppVersionForce() {
        return AlrerelApp.getPrefs().getBoolean("push_version_force", false);
    }

    public static int getPushAppVersionCode() {
        return AlrerelApp.getPrefs().getInt("push_version_code", 0);
    }

    public static boolean setPushAppVersionName(String avatarPath) {
        return AlrerelApp.getPrefs().edit().putString("push_version_name", avatarPath).commit();
    }

    public static String getPushAppVersionName() {
        return AlrerelApp.getPrefs().getString("push_version_name", null);
    }


    /**
     * Discards the commit result. isCurrentVersionUpdatedToServer reads back the same key.
     */
    public static void setCurrentVersionUpdatedToServer(int version) {
        AlrerelApp.getPrefs().edit().putInt("current_version_on_server", version).commit();
    }

    /**
     * Compares with the stored int, which is 0 when nothing is stored, so asking about version 0
     * returns true before any write.
     */
    public static boolean isCurrentVersionUpdatedToServer(int version) {
        int currentVersion = AlrerelApp.getPrefs().getInt("current_version_on_server", 0);
        return currentVersion==version;
    }

    /**
     * Reads the same flag that setUnsyncedContactsTriggered sets. That setter only ever writes
     * true.
     */
    public static boolean isUnsyncedContactsTriggered(){
        boolean triggerd=AlrerelApp.getPrefs().getBoolean("com.alrerel.contacts.unsynced.contacts.triggerd",false);
        return triggerd;
    }

    public static boolean setGcmPubnubEnabledCalled(boolean flag) {
        return AlrerelApp.getPrefs().edit().putBoolean("initial_gcm_pubnub_enabled_atleast", flag).commit();
    }

    public static boolean isGcmPubnubEnabledCalledAtleast() {
        return AlrerelApp.getPrefs().getBoolean("initial_gcm_pubnub_enabled_atleast", false);
    }

    public static boolean setInstalledAsPremier(){
        return AlrerelApp.getPrefs().edit().putBoolean("premier_installation", true).commit();
    }

    public static boolean isPremierInstallation(){
        return AlrerelApp.getPrefs().getBoolean("premier_installation", false);
    }

    /**
     * Show-once switch keyed by the caller's string: an unseen key returns true and at once
     * commits false, so the next call with that key returns false. A key already set to false
     * returns false without any write.
     */
    public static boolean shouldShowTitleCard(String titleCard){
        boolean shouldShow = AlrerelApp.getPrefs().getBoolean(titleCard, true);
        if(shouldShow){
            SharedPreferences.Editor editor = AlrerelApp.getPrefs().edit();
            editor.putBoolean(titleCard, false);
            editor.commit();
        }
        return shouldShow;
    }

    public static void setUnsyncedContactsTriggered(){
        AlrerelApp.getPrefs().edit().putBoolean("com.alrerel.contacts.unsynced.contacts.triggerd",true).commit();
    }

    /**
     * Gson writes the object as JSON text. A null deviceState is stored as the JSON literal null,
     * and getDeviceState would then parse it back to null.
     */
    public static void storeDeviceState(DeviceState deviceState){
        AlrerelApp.getPrefs().edit().putString("device.state", new Gson().toJson(deviceState)).commit();
    }

    /**
     * Removes the stored JSON, so the next getDeviceState returns a freshly constructed
     * DeviceState.
     */
    public static boolean removeDeviceState(){
        return AlrerelApp.getPrefs().edit().remove("device.state").commit();
    }

    /**
     * Logs the raw stored JSON through Timber at error level on every call. It returns a new
     * default DeviceState when the key is absent, so callers get a fresh object on each read, not
     * a shared one.
     */
    public static DeviceState getDeviceState() {
        String deviceState = AlrerelApp.getPrefs().getString("device.state", null);
        Timber.e("DEVICE STATE: %s", deviceState);
        return deviceState != null?new Gson().fromJson(deviceState, DeviceState.class):new DeviceState();
    }

    /**
     * Writes the id, name and verified flag through three separate commits. The id is turned into
     * text with String.valueOf, so getCompanyId returns its decimal string form.
     */
    public static void setCompanyInfo(@Nonnull Company company) {
        PrefHelper.setCompanyId(String.valueOf(company.getId()));
        PrefHelper.setCompanyName(company.getName());
        PrefHelper.setCompanyEmailVerified(true);
    }

    /**
     * Both key and default come from the caller. setAutoDownloadSetting must use the same key
     * string for the value to be read back.
     */
    public static int getAutoDownloadSetting(String imageDownloadPrefKey, int defaultValue){
        return AlrerelApp.getPrefs().getInt(imageDownloadPrefKey, defaultValue);
    }

    public static void setAutoDownloadSetting(String imageDownloadPrefKey, int value){
        SharedPreferences.Editor editor = AlrerelApp.getPrefs().edit();
        editor.putInt(imageDownloadPrefKey, value);
        editor.commit();
    }

    public static boolean isSignupNotificationSet(){
        return AlrerelApp.getPrefs().getBoolean("signup_notif_set", false);
    }

    /**
     * Discards the commit result.
     */
    public static void setSignupNotificationSet(boolean notifSet){
        SharedPreferences.Editor editor = AlrerelApp.getPrefs().edit();
        editor.putBoolean("signup_notif_set", notifSet);
        editor.commit();
    }

    /**
     * All four values go through one editor and one commit, so a window is never saved
     * half-updated. The values are not range-checked here.
     */
    public static void setDNDTimes(int startHour, int startMin, int endHour, int endMin){
        SharedPreferences.Editor editor = AlrerelApp.getPrefs().edit();
        editor.putInt("dnd_start_hour", startHour);
        editor.putInt("dnd_start_min", startMin);
        editor.putInt("dnd_end_hour", endHour);
        editor.putInt("dnd_end_min", endMin);
        editor.commit();
    }

    public static void setDNDEnabled(boolean enable){
        SharedPreferences.Editor editor = AlrerelApp.getPrefs().edit();
        editor.putBoolean("dnd_enabled", enable);
        editor.commit();
    }

    /**
     * Returns true only while DND is enabled and the current UTC time falls strictly between the
     * start and end built below. When DND is disabled, the stored times are never read.
     */
    public static boolean isDNDTime(){
        boolean isDNDEnabled =  AlrerelApp.getPrefs().getBoolean("dnd_enabled", false);
        if(isDNDEnabled){ // check the time here
            // When no window has been saved, the defaults are 18:00 to 9:00 UTC.
            int startHour = AlrerelApp.getPrefs().getInt("dnd_start_hour", 18);
            int startMin = AlrerelApp.getPrefs().getInt("dnd_start_min", 0);
            int endHour = AlrerelApp.getPrefs().getInt("dnd_end_hour", 9);
            int endMin = AlrerelApp.getPrefs().getInt("dnd_end_min", 0);
            // Only hour and minute are set, so seconds and milliseconds keep the values from the
            // moment getInstance was called. Both calendars start on today's UTC date.
            Calendar dndStartTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dndStartTime.set(Calendar.HOUR_OF_DAY, startHour);
            dndStartTime.set(Calendar.MINUTE, startMin);
            Calendar dndEndTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dndEndTime.set(Calendar.HOUR_OF_DAY, endHour);
            dndEndTime.set(Calendar.MINUTE, endMin);
            // Only the hours are compared to detect an overnight window. With 18:00–9:00 at 07:30,
            // now is before today's 9:00, so the start moves to yesterday 18:00 and the result is
            // true. At 20:00 the end moves to tomorrow 9:00 and the result is true. At 12:00 the
            // end also moves to tomorrow, but now is before today's 18:00, so the result is false.
            if(endHour < startHour){
                // it is not the same day. Before today's end the window began yesterday, otherwise it ends tomorrow
                if(Calendar.getInstance(TimeZone.getTimeZone("UTC")).before(dndEndTime)){
                    dndStartTime.add(Calendar.DAY_OF_YEAR, -1);
                } else {
                    dndEndTime.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
            // Because after() and before() are strict, a reading exactly equal to either bound is
            // outside the window.
            Calendar currTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            if(currTime.after(dndStartTime) && currTime.before(dndEndTime)){
              return true;
            }
        }
        return false;
    }

    /**
     * Uses apply(), and the getter defaults to 15.
     */
    public static void setBrowserTimer(int browserTimer){
        AlrerelApp.getPrefs().edit().putInt("pref_browser_timer", browserTimer).apply();
    }

    public static int getBrowserTimer(){
        return AlrerelApp.getPrefs().getInt("pref_browser_timer", 15);
    }

    /**
     * The visibility flag defaults to true, so the dialog state reads as visible until false is
     * written.
     */
    public static void setFormInfoDialogVisibility(boolean visible){
        AlrerelApp.getPrefs().edit().putBoolean("form_info_dialog_state", visible).apply();
    }

    public static boolean getFormInfoDialogVisibility(){
        return AlrerelApp.getPrefs().getBoolean("form_info_dialog_state", true);
    }

    /**
     * The fixed and fixing flags are separate keys, both written with apply(). Setting one does
     * not change the other.
     */
    public static void setFixedDuplicateContacts(boolean fixed){
        AlrerelApp.getPrefs().edit().putBoolean("duplicate_contacts_fixed_5", fixed).apply();
    }

    public static boolean isFixedDuplicateContacts(){
        return AlrerelApp.getPrefs().getBoolean("duplicate_contacts_fixed_5", false);
    }

    public static void setFixingDuplicates(boolean fixing){
        AlrerelApp.getPrefs().edit().putBoolean("duplicate_contacts_fixing_5", fixing).apply();
    }

    public static boolean isFixingDuplicateContacts(){
        return AlrerelApp.getPrefs().getBoolean("duplicate_contacts_fixing_5", false);
    }

    /**
     * Each counter reads its current value, 0 if absent, and applies that value plus one. apply()
     * updates the in-memory map at once, so an immediate re-read already sees the new count.
     */
    public static void increaseBG_GCM_MessageCount(){
        AlrerelApp.getPrefs().edit().putInt("BG_GCM_message_count", AlrerelApp.getPrefs().getInt("BG_GCM_message_count", 0) + 1).apply();
    }


    public static void increaseFG_GCM_messageCount(){
        AlrerelApp.getPrefs().edit().putInt("FG_GCM_message_count", AlrerelApp.getPrefs().getInt("FG_GCM_message_count", 0) + 1).apply();
    }

    public static void increaseFG_GCM_BroadcastCount(){
        AlrerelApp.getPrefs().edit().putInt("FG_GCM_broadcast_count", AlrerelApp.getPrefs().getInt("FG_GCM_broadcast_count", 0) + 1).apply();
    }

    public static void increaseBG_GCM_BroadcastCount(){
        AlrerelApp.getPrefs().edit().putInt("BG_GCM_broadcast_count", AlrerelApp.getPrefs().getInt("BG_GCM_broadcast_count", 0) + 1).apply();
    }


    public static void increaseBG_PUBNUB_MessageCount(){
        AlrerelApp.getPrefs().edit().putInt("BG_PUBNUB_message_count", AlrerelApp.getPrefs().getInt("BG_PUBNUB_message_count", 0) + 1).apply();
    }

    public static void increaseFG_PUBNUB_messageCount(){
        AlrerelApp.getPrefs().edit().putInt("FG_PUBNUB_message_count", AlrerelApp.getPrefs().getInt("FG_PUBNUB_message_count", 0) + 1).apply();
    }

    public static void increaseFG_PUBNUB_BroadcastCount(){
        AlrerelApp.getPrefs().edit().putInt("FG_PUBNUB_broadcast_count", AlrerelApp.getPrefs().getInt("FG_PUBNUB_broadcast_count", 0) + 1).apply();
    }

    public static void increaseBG_PUBNUB_BroadcastCount(){
        AlrerelApp.getPrefs().edit().putInt("BG_PUBNUB_broadcast_count", AlrerelApp.getPrefs().getInt("BG_PUBNUB_broadcast_count", 0) + 1).apply();
    }

    /**
     * Each of the eight counters is zeroed through its own editor and apply(), matching the keys
     * used by the eight increase methods.
     */
    public static void resetFG_BG_Source_Count(){
        AlrerelApp.getPrefs().edit().putInt("FG_GCM_broadcast_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("BG_GCM_broadcast_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("FG_GCM_message_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("BG_GCM_message_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("FG_PUBNUB_broadcast_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("FG_PUBNUB_message_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("BG_PUBNUB_broadcast_count", 0).apply();
        AlrerelApp.getPrefs().edit().putInt("BG_PUBNUB_message_count", 0).apply();
    }

    /**
     * The key is chosen by the caller. The date is formatted with the device's default time zone
     * in day-month-year order, and getSyncTime returns "-" for a key never written.
     */
    public static void setSyncTime(String key, Date value){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        AlrerelApp.getPrefs().edit().putString(key, sdf.format(value)).apply();
    }

    public static String getSyncTime(String key){
        return AlrerelApp.getPrefs().getString(key, "-");
    }

    /**
     * The sync-state strings use separate keys and read back as empty text until set. Each setter
     * returns the commit result.
     */
    public static boolean setOwnConversationsSyncState(String state){
        return AlrerelApp.getPrefs().edit().putString("OWN_CONVERSATION_SYNC_STATE", state).commit();
    }

    public static String getOwnConversationsSyncState(){
        return AlrerelApp.getPrefs().getString("OWN_CONVERSATION_SYNC_STATE", "");
    }

    public static boolean setGroupAdminSyncState(String state){
        return AlrerelApp.getPrefs().edit().putString("GROUP_ADMIN_SYNC_STATE", state).commit();
    }

    public static String getGroupAdminSyncState(){
        return AlrerelApp.getPrefs().getString("GROUP_ADMIN_SYNC_STATE", "");
    }

    public static boolean setAvatarOnlyContactsSyncState(String state){
        return AlrerelApp.getPrefs().edit().putString("AVATAR_ONLY_CONTACTS_SYNC_STATE", state).commit();
    }

    public static String getAvatarOnlyContactsSyncState(){
        return AlrerelApp.getPrefs().getString("AVATAR_ONLY_CONTACTS_SYNC_STATE", "");
    }

    /**
     * The three first-message markers default to false. Their setters only write true.
     */
    public static boolean isIPFirstMessageOneOneComplete(){
        return AlrerelApp.getPrefs().getBoolean("alrerel.prefs_ip_first_one_one_message", false);
    }

    public static boolean isIPFirstMessageGroupComplete(){
        return AlrerelApp.getPrefs().getBoolean("alrerel.prefs_ip_first_group_message", false);
    }
    public static boolean isIPFirstFailedMessageComplete(){
        return AlrerelApp.getPrefs().getBoolean("alrerel.prefs_ip_first_failed_message", false);
    }

    public static void setIPFirstMessageOneOneComplete(){
        AlrerelApp.getPrefs().edit().putBoolean("alrerel.prefs_ip_first_one_one_message", true).commit();
    }

    public static void setIPFirstMessageGroupComplete(){
        AlrerelApp.getPrefs().edit().putBoolean("alrerel.prefs_ip_first_group_message", true).commit();
    }

    public static void setIPFirstFailedMessageComplete(){
        AlrerelApp.getPrefs().edit().putBoolean("alrerel.prefs_ip_first_failed_message", true).commit();
    }

    /**
     * Four company feature switches. The getters default to false, except
     * shouldSyncDeviceContacts, which defaults to true so device-contact sync counts as on before
     * any write.
     */
    public static boolean setShouldHideCompanyPhoneNumber(boolean hideCompanyNumbers){
        return AlrerelApp.getPrefs().edit().putBoolean("hide_company_phone_numbers",hideCompanyNumbers).commit();
    }

    public static boolean setShouldSyncDeviceContacts(boolean syncDeviceContacts){
        return AlrerelApp.getPrefs().edit().putBoolean("sync_device_contacts",syncDeviceContacts).commit();
    }

    public static boolean setisAppLockPinEnabled(boolean isAppLockEnabled){
        return AlrerelApp.getPrefs().edit().putBoolean("app_lock_enabled",isAppLockEnabled).commit();
    }

    public static boolean setShouldHideCalendarFeature(boolean hideCalendarFeature){
        return AlrerelApp.getPrefs().edit().putBoolean("hide_calendar_feature",hideCalendarFeature).commit();
    }

    public static boolean shouldHideCompanyPhoneNumber(){
        return AlrerelApp.getPrefs().getBoolean("hide_company_phone_numbers",false);
    }

    public static boolean shouldSyncDeviceContacts(){
        return AlrerelApp.getPrefs().getBoolean("sync_device_contacts",true);
    }

    public static boolean isAppLockPinEnabled(){
        return AlrerelApp.getPrefs().getBoolean("app_lock_enabled",false);
    }

    public static boolean shouldHideCalendarFeature(){
        return AlrerelApp.getPrefs().getBoolean("hide_calendar_feature",false);
    }

    /**
     * Returns the PIN text exactly as setAppLockPin stored it, or null if it was never set.
     */
    public static String getAppLockPin(){
        return AlrerelApp.getPrefs().getString("app_lock_pin", null);
    }

    public static void setAppLockPin(String pin){
        AlrerelApp.getPrefs().edit().putString("app_lock_pin", pin).commit();
    }

    /**
     * Both coordinates are cast to float before storage, which keeps about seven significant
     * digits. Both are written in one commit.
     */
    public static void storeLocationForYelp(double latitude, double longitude){
        AlrerelApp.getPrefs().edit().putFloat("yelp_lat", (float) latitude)
                .putFloat("yelp_long", (float)longitude).commit();
    }

    /**
     * With onlyIfExists true, this returns null unless "yelp_lat" is present. Otherwise, and
     * whenever onlyIfExists is false, it builds a LatLng from the stored floats, or from the
     * literal fallbacks when the keys are absent. Only the latitude key is checked, since
     * storeLocationForYelp writes both together.
     */
    public static LatLng getLocationForYelp(boolean onlyIfExists){
            return onlyIfExists ? (AlrerelApp.getPrefs().contains("yelp_lat")?new LatLng(AlrerelApp.getPrefs().getFloat("yelp_lat", 40.723755F),
                    AlrerelApp.getPrefs().getFloat("yelp_long", -73.99188F)):null):new LatLng(AlrerelApp.getPrefs().getFloat("yelp_lat",
                    40.723755F),AlrerelApp.getPrefs().getFloat("yelp_long", -73.99188F));
    }

    /**
     * removeCompanyInfo also writes this key with an empty string.
     */
    public static boolean setCompanyBotsSyncState(String state){
        return AlrerelApp.getPrefs().edit().putString("COMPANY_BOTS_SYNC_STATE", state).commit();
    }

    public static String getCompanyBotsSyncState(){
        return AlrerelApp.getPrefs().getString("COMPANY_BOTS_SYNC_STATE", "");
    }

    /**
     * Returns the stored string, or an empty string when unset.
     */
    public static String isBotsResyncForBotTypeDone(){
        return AlrerelApp.getPrefs().getString("pref_company_bots_resync_bot_type", "");
    }

    public static void setBotsResyncForBotTypeDone(String value){
        AlrerelApp.getPrefs().edit().putString("pref_company_bots_resync_bot_type", value).commit();
    }

    /**
     * Serializes the settings to JSON and commits it under "COMPANY_SETTINGS".
     */
    public static boolean setCompanySettings(ModelCompanySettings modelCompanySettings){
        Gson gson = new Gson();
        String json = gson.toJson(modelCompanySettings);
        return AlrerelApp.getPrefs().edit().putString("COMPANY_SETTINGS", json).commit();
    }

    /**
     * When nothing is stored, the default empty string makes Gson return null, so callers must
     * handle a null result.
     */
    public static ModelCompanySettings getCompanySettings(){
        Gson gson = new Gson();
        String json = AlrerelApp.getPrefs().getString("COMPANY_SETTINGS", "");
        ModelCompanySettings obj = gson.fromJson(json, ModelCompanySettings.class);
        return obj;
    }

    public static boolean setBotsSyncState(String state){
        return AlrerelApp.getPrefs().edit().putString("BOTS_SYNC_STATE", state).commit();
    }

    public static String getBotsSyncState(){
        return AlrerelApp.getPrefs().getString("BOTS_SYNC_STATE", "");
    }

    public static boolean isAppsFlyerRegistered(){
        return AlrerelApp.getPrefs().getBoolean("apps_flyer_done", false);
    }

    public static void setAppsFlyerDone(){
        AlrerelApp.getPrefs().edit().putBoolean("apps_flyer_done", true).commit();
    }

    /**
     * Generic boolean access under any caller-supplied key. getFlag's second argument is returned
     * when the key is absent.
     */
    public static void setFlag(String prefernce,boolean flag){
        AlrerelApp.getPrefs().edit().putBoolean(prefernce, flag).commit();
    }

    public static boolean getFlag(String prefernce, boolean defaultFlag){
        return AlrerelApp.getPrefs().getBoolean(prefernce, defaultFlag);
    }

    /**
     * The install and last-update times are longs that read back as 0 until set. Their setters
     * discard the commit result.
     */
    public static void setAppInstalledOn(long time) {
        AlrerelApp.getPrefs().edit().putLong("app_installed_on", time).commit();
    }

    public static long getAppInstalledOn(){
        return AlrerelApp.getPrefs().getLong("app_installed_on", 0);
    }

    public static void setAppLastUpdatedOn(long time) {
        AlrerelApp.getPrefs().edit().putLong("app_last_updated_on", time).commit();
    }

    public static long getAppLastUpdatedOn(){
        return AlrerelApp.getPrefs().getLong("app_last_updated_on", 0);
    }

    /**
     * Delegates to AlrerelApp.clearPrefs(), which affects every key read through getPrefs().
     */
    public static void clear(){
        AlrerelApp.clearPrefs();
    }

    /**
     * Reads back as false until setDataReset writes true.
     */
    public static boolean isDataReset() {
        return AlrerelApp.getPrefs().getBoolean("is_data_reset", false);
    }

    public static void setDataReset(boolean reset) {
        AlrerelApp.getPrefs().edit().putBoolean("is_data_reset", reset).commit();
    }

    /**
     * Stores the count together with the fetch time in one commit. The time is epoch seconds cast
     * to int, so a reading of 1,234,567 ms becomes 1,234.
     */
    public static boolean setCompanyContactsCount(int count) {
        return AlrerelApp.getPrefs().edit()
                .putInt("pref_company_contacts_count", count)
                .putInt("pref_company_contacts_count_fetched_at", (int)(System.currentTimeMillis()/1000))
                .commit();
    }

    /**
     * The argument is only the fallback returned when no count has been stored.
     */
    public static int getCompanyContactsCount(int count){
        return AlrerelApp.getPrefs().getInt("pref_company_contacts_count", count);
    }


    /**
     * Same read-plus-one-then-apply pattern as the message counters. resetPhoenixConnectionCount
     * writes it back to 0.
     */
    public static void increasePhoenixConnectCount(){
        AlrerelApp.getPrefs().edit().putInt("pref_phoenix_connect_count", AlrerelApp.getPrefs().getInt("pref_phoenix_connect_count", 0) + 1).apply();
    }


    public static void resetPhoenixConnectionCount(){
        AlrerelApp.getPrefs().edit().putInt("pref_phoenix_connect_count",0).apply();
    }

    /**
     * The sent and received totals are separate longs written with apply(), and each defaults to
     * 0.
     */
    public static long getNetworkSentTillYesterday(){
        return AlrerelApp.getPrefs().getLong("pref_network_usage_sent_till_yesterday", 0);
    }

    public static void setNetworkSentTillYesterday(long networkUsed){
        AlrerelApp.getPrefs().edit().putLong("pref_network_usage_sent_till_yesterday",networkUsed).apply();
    }

    public static long getNetworkReceivedTillYesterday(){
        return AlrerelApp.getPrefs().getLong("pref_network_usage_received_till_yesterday", 0);
    }

    public static void setNetworkReceivedTillYesterday(long networkUsed){
        AlrerelApp.getPrefs().edit().putLong("pref_network_usage_received_till_yesterday", networkUsed).apply();
    }

    public static void setUseInternalStorage(boolean useInternalStorage){
        AlrerelApp.getPrefs().edit().putBoolean("pref_use_internal_storage",useInternalStorage).apply();
    }

    /**
     * The caller's argument is used only as the default when the key is absent.
     */
    public static boolean shouldUseInternalStorage(boolean useInternalStorage){
        return AlrerelApp.getPrefs().getBoolean("pref_use_internal_storage",useInternalStorage);
    }

    public static void blockRootedDevices(boolean blockRootedDevices){
        AlrerelApp.getPrefs().edit().putBoolean("pref_block_rooted_devices",blockRootedDevices).apply();
    }

    /**
     * As with shouldUseInternalStorage, the parameter is only the default for an unset key.
     */
    public static boolean shouldBlockRootedDevices(boolean blockRootedDevices){
        return AlrerelApp.getPrefs().getBoolean("pref_block_rooted_devices",blockRootedDevices);
    }

    public static boolean isPrivacyConfirmed(){
        return AlrerelApp.getPrefs().getBoolean("pref_privacy_confirmed",false);
    }

    /**
     * One-way marker written with apply(). isPrivacyConfirmed returns false until it runs.
     */
    public static void setPrivacyConfirmed(){
        AlrerelApp.getPrefs().edit().putBoolean("pref_privacy_confirmed",true).apply();
    }
}
