/*
 * Represents one contact that ORMLite stores in the alrerel_contacts table and that Parceler can
 * serialize. A contact can be filled from a raw Cursor row, a display name, a server sync response
 * or a pushed user update. Phones and emails exist in two forms: plain string sets (phoneNos,
 * emails), and ContactPhone/ContactEmail objects held either in ORMLite eager foreign collections
 * (cPhones, cEmails) or in in-memory lists built from cursors. The getters choose whichever form
 * is filled, teleportEmailAndPhones copies the objects into the string sets, and the primary-flag
 * setters save child rows through DBHelper. equals and the to*String dumps compare a stored copy,
 * which has an id, with a device copy, which does not.
 */
package com.alrerel.android.persist.db.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.pubnub.json.ModelContactUpdated;
import com.alrerel.android.response.model.ContactsSyncResponse;
import com.alrerel.android.utils.FileLogger;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PhoneUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

import org.parceler.Parcel;
import org.parceler.Transient;

import timber.log.Timber;

@Parcel
@DatabaseTable(tableName = "alrerel_contacts")
public class AlrerelContact {
    /**
     * ORMLite assigns this on insert; it stays 0 in objects built here. equals uses id > 0 to tell
     * which side is the stored copy.
     */
    @DatabaseField(generatedId = true) protected long id;

    @DatabaseField(columnName = "uuid") protected String uuid;

    @DatabaseField protected String displayName;

    @SerializedName("first_name")
    @DatabaseField(defaultValue = "", index = true)
    protected String firstName;

    @SerializedName("last_name")
    @DatabaseField(defaultValue = "", index = true)
    protected String lastName;

    /**
     * In-memory email objects, filled by the Cursor constructor, setContactEmail and the list
     * setters. getcEmails prefers this list whenever it is non-empty.
     */
    @Transient Collection<ContactEmail> contactEmailsList = new ArrayList<>();

    @Transient Collection<ContactPhone> contactPhonesList = new ArrayList<>();

    @DatabaseField protected String lookupKey;

    @DatabaseField protected String photoUri;

    /**
     * ORMLite loads this eagerly only for contacts read through a DAO; objects made by the
     * constructors here leave it null.
     */
    @ForeignCollectionField(eager = true) @Transient ForeignCollection<ContactPhone> cPhones;

    /**
     * Holds phone numbers as plain strings. setPhone adds them in E.164 form and
     * teleportEmailAndPhones copies them from the child objects. Being a HashSet, it gives no
     * stable order.
     */
    Set<String> phoneNos = new HashSet<>();

    Set<String> emails = new HashSet<>();

    @ForeignCollectionField(eager = true) @Transient ForeignCollection<ContactEmail> cEmails;

    @DatabaseField protected String position;

    @DatabaseField protected String companyName;

    @DatabaseField(indexName = "company_index") protected String companyId;

    @SerializedName("layer_id")
    @DatabaseField(indexName = "contacts_layer_id")
    protected String layerId;

    @SerializedName("alrerel_id")
    @DatabaseField(defaultValue = "")
    protected String alrerelId;

    @SerializedName("joined_date")
    @DatabaseField(defaultValue = "")
    protected String joinedDate;

    /**
     * Starts as "0" until a server update or cursor overwrites it.
     */
    @SerializedName("status")
    @DatabaseField
    protected String status = "0";

    @SerializedName("status_updated_at")
    @DatabaseField
    protected String statusUpdatedAt;

    @DatabaseField(defaultValue = "false") protected boolean synced;

    @DatabaseField(defaultValue = "false") protected boolean avatar;

    @DatabaseField(indexName = "deleted_index", defaultValue = "false")
    protected boolean deleted;

    @DatabaseField protected String invitedOn;

    @SerializedName("email") protected String companyEmail;

    /**
     * Defaults to 0. getFirstPhoneNumber shows phones for any nonzero value even when company
     * phone numbers are set to be hidden.
     */
    @DatabaseField(index = true) protected long rawContactId = 0;

    @DatabaseField protected String dataVersion;

    @SerializedName("phone") protected String companyPhone;

    @DatabaseField protected String presenceUpdatedAt;

    @Transient protected boolean isContactInviting;

    /**
     * Computed once, when the class loads, from the app context. Upper-casing with Locale.US keeps
     * the region code the same under any device locale. setPhone uses it as the default region
     * when a number has no country code.
     */
    @Transient static String deviceIso = PhoneUtils.getCountryIso(AlrerelApp.getContext()).toUpperCase(Locale.US);

    @DatabaseField(columnName = "notificationUri") protected String notificationUri;
    /**
     * Shared libphonenumber instance used by setPhone for parsing and formatting.
     */
    @Transient static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    protected String fEmail;
    protected String fPhoneNumber;
    protected String pubnubEmail;

    /**
     * New rows get "default"; isBotContact treats any other non-empty value as a bot.
     */
    @DatabaseField(defaultValue = "default") protected String type;

    @Transient public static final String EMPTY = "";

    @DatabaseField(columnName = "bot_type") protected String botType;

    /**
     * These three constants also fill fixed slots in the parcel layout.
     */
    public static final String BOT_TYPE_DEV_MANAGED = "dev_managed";
    public static final String TYPE_BOT_INLINE = "bot_inline";
    public static final String TYPE_BOT_DEFAULT = "bot_default_bot";

    public boolean hasAvatar() {
        return avatar;
    }

    public void setAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public String getBotType() {
        return botType;
    }

    public AlrerelContact()
    {
        //default constructor
    }

    /**
     * Column names for hand-written queries. Where a field has no explicit columnName, ORMLite
     * names the column after the field, which is why these match the field names.
     */
    public static class Contract {
        public static final String TABLE_NAME = "alrerel_contacts";
        public static final String ID = "id";
        public static final String UUID = "uuid";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String LAYER_ID = "layerId";
        public static final String SYNCED = "synced";
        public static final String JOINED_DATE = "joinedDate";
        public static final String RAW_CONTACT_ID = "rawContactId";
    }

    /**
     * Expects a projection with a fixed column order: indices 0 to 19 for the scalar fields, 20
     * for presenceUpdatedAt, 21 and 22 for all emails and all phones packed into one string each,
     * 23 and 24 for notificationUri and type, plus a column looked up by the name bot_type. Flags
     * are stored as integers, and only the value 1 counts as true.
     */
    public AlrerelContact(Cursor cursor, Splitter splitter) {
        Utils.startTime();
        this.id = cursor.getLong(0);
        this.uuid = cursor.getString(1);
        this.displayName = cursor.getString(2);
        this.firstName = cursor.getString(3);
        this.lastName = cursor.getString(4);
        this.lookupKey = cursor.getString(5);
        this.dataVersion = cursor.getString(6);
        this.photoUri = cursor.getString(7);
        this.position = cursor.getString(8);
        this.companyName = cursor.getString(9);
        this.companyId = cursor.getString(10);
        this.layerId = cursor.getString(11);
        this.alrerelId = cursor.getString(12);
        this.joinedDate = cursor.getString(13);
        this.status = cursor.getString(14);
        this.statusUpdatedAt = cursor.getString(15);
        this.synced = cursor.getInt(16) == 1;
        this.avatar = cursor.getInt(17) == 1;
        this.invitedOn = cursor.getString(18);
        this.rawContactId = cursor.getLong(19);
        // The caller's splitter cuts the packed column into single addresses. Each one becomes a
        // ContactEmail linked back to this contact and not marked primary; a null or empty column
        // adds nothing.
        String cEmailsColumn = cursor.getString(21);
        if (!TextUtils.isEmpty(cEmailsColumn)) {
            for (String str : splitter.split(cEmailsColumn)) {
                ContactEmail contactEmail = new ContactEmail();
                contactEmail.setEmail(str);
                contactEmail.setContact(this);
                contactEmailsList.add(contactEmail);
            }
        }
        String cPhoneNumbersColumn = cursor.getString(22);
        if (!TextUtils.isEmpty(cPhoneNumbersColumn)) {
            for (String str : splitter.split(cPhoneNumbersColumn)) {
                ContactPhone contactPhone = new ContactPhone();
                contactPhone.setPhNumber(str);
                contactPhone.setContact(this);
                contactPhonesList.add(contactPhone);
            }
        }
        this.presenceUpdatedAt = cursor.getString(20);
        this.notificationUri = cursor.getString(23);
        this.type = cursor.getString(24);
        // This column is found by name, not by position, so it need not sit at a fixed index in
        // the projection.
        this.botType = cursor.getString(cursor.getColumnIndex("bot_type"));
    }

    /**
     * The argument must not be null. Anything from the first "@" onward is dropped, so "x@y"
     * becomes the display name "x" before it is split into first and last names.
     */
    public AlrerelContact(String displayName) {
        if (displayName.contains("@")){
            displayName = displayName.split("@")[0];
        }
        setDisplayName(displayName);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Splits on single spaces. With two or more words, the first two become the first and last
     * name and the rest are ignored: "Ann Marie Lee" gives first "Ann", last "Marie". With one
     * word, firstName is the whole value and lastName keeps its old value. A null argument stores
     * "" and leaves both names untouched.
     */
    public void setDisplayName(String displayName) {
        if (displayName != null) {
            this.displayName = displayName;
            String[] displayNameParts = displayName.split(" ");
            if (displayNameParts.length >= 2) {
                this.firstName = displayNameParts[0];
                this.lastName = displayNameParts[1];
            } else {
                this.firstName = displayName;
            }
        } else this.displayName = "";
    }

    public String getFullName() {
        return getDisplayName();
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public Set<String> getPhoneNos() {
        return phoneNos;
    }

    /**
     * Returns null when company phone numbers are hidden and rawContactId is 0. Otherwise the
     * sources are tried in order: phoneNos, then cPhones, then contactPhonesList. phoneNos gives
     * whichever element its HashSet yields first. The object sources start from their first entry,
     * and because the loop keeps overwriting, the last entry flagged primary wins.
     */
    public String getFirstPhoneNumber() {
        String firstPhoneNumber = null;
        List<String> phoneNumList = new ArrayList<>(phoneNos);
        if(!PrefHelper.shouldHideCompanyPhoneNumber() || rawContactId != 0) {
            if (phoneNos.size() > 0) {
                firstPhoneNumber = phoneNumList.get(0);
            } else if (cPhones != null && !cPhones.isEmpty()) {
                firstPhoneNumber = cPhones.iterator().next().getPhNumber();
                for (ContactPhone cp : cPhones) {
                    if (cp.isPrimaryPhone()) {
                        firstPhoneNumber = cp.getPhNumber();
                    }
                }
            } else if (!contactPhonesList.isEmpty()) {
                firstPhoneNumber = contactPhonesList.iterator().next().getPhNumber();
                for (ContactPhone cp : contactPhonesList) {
                    if (cp.isPrimaryPhone()) {
                        firstPhoneNumber = cp.getPhNumber();
                    }
                }
            }
        }
        return firstPhoneNumber;
    }

    public void setPhoneNos(Set<String> phoneNos) {
        this.phoneNos = phoneNos;
    }

    /**
     * A null or blank input is ignored. Separators are stripped, and unless the result is a USSD
     * code it is parsed against deviceIso and formatted as E.164; with region "US", "(415)
     * 555-0100" becomes "+14155550100". If parsing fails, the number is logged and not added.
     */
    public void setPhone(String phone) {
       String phoneNum = Strings.nullToEmpty(phone).trim();
        if (!TextUtils.isEmpty(phoneNum)) {
            String number = PhoneNumberUtils.stripSeparators(phoneNum);

            try {
                if(!PhoneUtils.isUSSDNumber(number)) {
                    Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(number, deviceIso);
                    number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
                phoneNos.add(number);
            } catch (NumberParseException nr) {
                FileLogger.getInstance().logLine("Bad Contact NPE", "Skipping user with phone: "+phoneNum);
                Timber.e("ERROR :: occured for : "+number);
                nr.printStackTrace();
            }catch (Exception ex){
                FileLogger.getInstance().logLine("Bad Contact E", "Skipping user with phone: "+phoneNum);
                LogUtils.crashlyticsLog(ex);
            }
        }
    }

    public Set<String> getEmails() {
        return emails;
    }

    /**
     * Uses the same source order and primary-wins rule as getFirstPhoneNumber, but without the
     * company-hiding check.
     */
    public String getFirstEmail() {
        String firstEmail = null;
        List<String> emailsList = new ArrayList<>(emails);
        if (emails.size() > 0) {
            firstEmail = emailsList.get(0);
        } else if (cEmails != null && !cEmails.isEmpty()) {
            firstEmail = cEmails.iterator().next().getEmail();
            for (ContactEmail email : cEmails) {
                if (email.isPrimaryEmail()) {
                    firstEmail = email.getEmail();
                }
            }
        } else if (!contactEmailsList.isEmpty()) {
            firstEmail = contactEmailsList.iterator().next().getEmail();
            for (ContactEmail email : contactEmailsList) {
                if (email.isPrimaryEmail()) {
                    firstEmail = email.getEmail();
                }
            }
        }
        return firstEmail;
    }

    public void setEmails(Set<String> emails) {
        this.emails = emails;
    }

    /**
     * Adds the value as given, without normalizing it; HashSet also accepts null.
     */
    public void setEmail(String email) {
        this.emails.add(email);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(String statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public String getPresenceUpdatedAt() {
        return presenceUpdatedAt;
    }

    public void setPresenceUpdatedAt(String presenceUpdatedAt) {
        this.presenceUpdatedAt = presenceUpdatedAt;
    }
    public String getAlrerelId() {
        return alrerelId;
    }

    public void setAlrerelId(String alrerelId) {
        this.alrerelId = alrerelId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String abUuid) {
        this.uuid = abUuid;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Returns the in-memory list when it is non-empty, otherwise cEmails when that is non-empty,
     * and otherwise the possibly empty list. An empty cEmails is therefore never returned.
     */
    public Collection<ContactEmail> getcEmails() {
      if(contactEmailsList != null && !contactEmailsList.isEmpty())
          return contactEmailsList;
      else if(cEmails != null && !cEmails.isEmpty()){
          return cEmails;
      } else return contactEmailsList;
    }

    public void setcEmails(ForeignCollection<ContactEmail> cEmails) {
        this.cEmails = cEmails;
    }

    /**
     * When cEmails is null, as in any contact not loaded through ORMLite, the email is not kept in
     * this object.
     */
    public void setcEmail(ContactEmail cEmail) {
        if(cEmails != null) {
            this.cEmails.add(cEmail);
        }
    }

    public Collection<ContactPhone> getcPhones() {
       if(contactPhonesList != null && !contactPhonesList.isEmpty())
           return contactPhonesList;
        else if(cPhones != null && !cPhones.isEmpty()){
            return cPhones;
        } else return contactPhonesList;
    }

    public void setcPhones(ForeignCollection<ContactPhone> cPhones) {
        this.cPhones = cPhones;
    }


    /**
     * Requires cPhones to be non-null; unlike setcEmail, there is no guard here.
     */
    public void setcPhone(ContactPhone cPhone) {
        this.cPhones.add(cPhone);
    }

    public String getEmail() {
        return getFirstEmail();
    }

    public String getPubnubEmail() {
        return pubnubEmail;
    }

    public void setPubnubEmail(String pubnubEmail) {
        this.pubnubEmail = pubnubEmail;
    }

    /**
     * Any non-empty layerId counts, regardless of its content.
     */
    public boolean isAlrerelUser() {
        return !TextUtils.isEmpty(this.layerId);
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    public String getJoinedDate() {
        return joinedDate;
    }

    /**
     * Cuts the value at its first dot, so "10:00:00.123" is stored as "10:00:00". Values without a
     * dot, and null, are stored unchanged.
     */
    public void setJoinedDate(String joinedDate) {
        this.joinedDate = (joinedDate != null && joinedDate.contains(".")) ? joinedDate.substring(0, joinedDate.indexOf(".")) : joinedDate;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getInvitedOn() {
        return invitedOn;
    }

    public void setInvitedOn(String invitedOn) {
        this.invitedOn = invitedOn;
    }

    public boolean isContactInviting() {
        return isContactInviting;
    }

    public void setContactInviting(boolean isContactInviting) {
        this.isContactInviting = isContactInviting;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public void setContactEmailsList(List<ContactEmail> contactEmails) {
        this.contactEmailsList = contactEmails;
    }

    public void setContactPhonesList(List<ContactPhone> contactPhones) {
        this.contactPhonesList = contactPhones;
    }

    public String getNotificationUri() {
        return notificationUri;
    }

    public void setNotificationUri(String notificationUri) {
        this.notificationUri = notificationUri;
    }

    /**
     * Copies the server's profile fields and marks the contact synced. Company name and id are
     * replaced with the values from PrefHelper when the response says the contact is in the user's
     * company. The primary email and phone are then flagged among the child rows. dataVersion is
     * advanced last, using the response's avatar timestamp.
     */
    public void setAlrerelFields(ContactsSyncResponse contactServerContact) {
        Timber.d("---- Response received : "+contactServerContact.toString());
        Timber.d("---- Contact to be updated : "+this.toString());
        setFirstName(contactServerContact.getFirstName());
        setLastName(contactServerContact.getLastName());
        setPosition(contactServerContact.getPosition());
        setLayerId(contactServerContact.getLayerId());
        setCompanyName(contactServerContact.getCompanyName());
        setAlrerelId(contactServerContact.getAlrerelId());
        setStatus(contactServerContact.getStatus());
        setAvatar(contactServerContact.isAvatar());
        setStatusUpdatedAt(contactServerContact.getStatusUpdatedAt());
        setJoinedDate(contactServerContact.getJoinedDate());
        synced = true;
        if (contactServerContact.isMyCompany()) {
            Timber.d("Has Company : %s, %s ",PrefHelper.getCompanyName(), PrefHelper.getCompanyId());
            setCompanyName(PrefHelper.getCompanyName());
            setCompanyId(PrefHelper.getCompanyId());
        }
       setPrimaryEmail(contactServerContact);
       setPrimaryPhone(contactServerContact);
        setAvatarUpdatedAt(contactServerContact.getAvatarUpdatedAt());
    }

    /**
     * Applies a pushed user update. statusUpdatedAt is overwritten only when the update carries
     * one. displayName is rebuilt as first and last name joined by a space, and the phone and
     * email are added to the string sets. The local photo check must run before
     * setAvatarUpdatedAt, because it reads dataVersion before that call changes it.
     */
    public void setAlrerelFields(ModelContactUpdated.User userToUpdate) {
        setFirstName(userToUpdate.getFirstName());
        setLastName(userToUpdate.getLastName());
        setPosition(userToUpdate.getPosition());
        setLayerId(userToUpdate.getLayerId());
        setAlrerelId(userToUpdate.getAlrerelId());
        setStatus(userToUpdate.getStatus());
        setAvatar(userToUpdate.isAvatar());
        if(userToUpdate.getStatusUpdatedAt() != null) setStatusUpdatedAt(userToUpdate.getStatusUpdatedAt());
        setJoinedDate(userToUpdate.getJoinedDate());
        setDisplayName(userToUpdate.getFirstName()+" "+userToUpdate.getLastName());
        synced = true;
        setPhone(userToUpdate.getPhone());
        setEmail(userToUpdate.getEmail());
        // Applies only when the update reports an avatar and photoUri is a local path starting
        // with "/". In effect, the path survives only when the update has no avatar timestamp,
        // dataVersion is empty and statusUpdatedAt is "0". A non-empty dataVersion can never equal
        // the empty timestamp, so in that case the path is cleared as well.
        if(userToUpdate.isAvatar() && photoUri != null && photoUri.startsWith("/")){
            if(TextUtils.isEmpty(userToUpdate.getAvatarUpdatedAt())){
                if(TextUtils.isEmpty(getDataVersion())){
                    if(!"0".equals(getStatusUpdatedAt())) photoUri = null;
                } else if(!getDataVersion().equals(userToUpdate.getAvatarUpdatedAt())) photoUri = null;
            } else photoUri = null;
        }
        setAvatarUpdatedAt(userToUpdate.getAvatarUpdatedAt());
    }

    /**
     * Empty dataVersion: takes the timestamp, or "1" if there is none. Existing version with no
     * timestamp: parsed as a base-10 int and incremented, so "3" becomes "4", while a non-numeric
     * or out-of-range value counts as 1 and becomes "2", and "2147483647" wraps to "-2147483648".
     * A timestamp, when given, always replaces the version.
     */
    private void setAvatarUpdatedAt(String avatarUpdatedAt) {
        if(TextUtils.isEmpty(getDataVersion())){
            if(TextUtils.isEmpty(avatarUpdatedAt)) setDataVersion("1");
            else setDataVersion(avatarUpdatedAt);
        } else if(TextUtils.isEmpty(avatarUpdatedAt)){
            int dataVersion;
            try {
                dataVersion = Integer.parseInt(getDataVersion(), 10);
            } catch (NumberFormatException ignore) {
                dataVersion = 1;
            }
            ++dataVersion;
            setDataVersion(String.valueOf(dataVersion));
        } else {
            setDataVersion(avatarUpdatedAt);
        }
    }

    /**
     * Set the primary email
     * @param contactServerContact {@link ContactsSyncResponse}
     */
    private void setPrimaryEmail(ContactsSyncResponse contactServerContact) {
        // Only entries that match the response email are set primary and saved; the others keep
        // their flags. A null address compares as "". A SQLException is printed and the loop goes
        // on.
        for(ContactEmail cEmail : getcEmails()){
            if(cEmail != null){
                String email = Optional.fromNullable(cEmail.getEmail()).or("");
                if(email.equals(contactServerContact.getEmail())){
                    cEmail.setPrimaryEmail(true);
                    try {
                        DBHelper.createOrUpdate(cEmail);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets the primary email address of this contact
     * @param emailToBeUpdated emailToBeUpdated
     */
    public void setPrimaryEmail(String emailToBeUpdated) {
        // With existing email objects, every exact match is set primary and every other entry is
        // cleared, and each one is saved. With none, a new primary ContactEmail is created, kept
        // only if cEmails exists, and saved either way.
        if(!getcEmails().isEmpty()) {
            for (ContactEmail cEmail : getcEmails()) {
                if (cEmail != null) {
                    String email = Optional.fromNullable(cEmail.getEmail()).or("");
                    if (email.equals(emailToBeUpdated)) {
                        cEmail.setPrimaryEmail(true);
                        try {
                            DBHelper.createOrUpdate(cEmail);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } else {
                       try {
                            cEmail.setPrimaryEmail(false);
                            DBHelper.createOrUpdate(cEmail);
                        } catch (SQLException e) {
                           e.printStackTrace();
                       }
                    }
                }
            }
        } else {
            ContactEmail contactEmail = new ContactEmail();
            contactEmail.setEmail(emailToBeUpdated);
            contactEmail.setPrimaryEmail(true);
            setcEmail(contactEmail);
            try {
                DBHelper.createOrUpdate(contactEmail);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stamps invitedOn with the current time and writes the whole row back; a failed update is
     * only printed.
     */
    public void updateContactInvitedOn() {
        setInvitedOn(Utils.getTimeStampAsLong());
        try {
            DBHelper.update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the primary phone of this contact
     * @param phoneToBeUpdated phoneToBeUpdated
     */
    public void setPrimaryPhone(String phoneToBeUpdated) {
        // Sets matching numbers primary and saves them. Unlike setPrimaryEmail(String),
        // non-matching entries are left as they are.
        for(ContactPhone cPhone : getcPhones()){
            if(cPhone != null){
                String phoneNo = Optional.fromNullable(cPhone.getPhNumber()).or("");
                if(phoneNo.equals(phoneToBeUpdated)){
                    cPhone.setPrimaryPhone(true);
                    try {
                        DBHelper.createOrUpdate(cPhone);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Set the primary phone number for this contact
     * @param contactServerContact {@link ContactsSyncResponse}
     */
    private void setPrimaryPhone(ContactsSyncResponse contactServerContact) {
        // When the response has a non-empty email, each non-null phone entry leads to a new
        // primary ContactEmail for that address being created, passed to setcEmail and saved, and
        // no phone is flagged. Only when the email is empty are phones compared with the response
        // phone and matches set primary.
        for(ContactPhone cPhone : getcPhones()){
            if(cPhone != null) {
                String email = contactServerContact.getEmail();
                if(!TextUtils.isEmpty(email)){
                    ContactEmail contactEmail = new ContactEmail(email);
                    contactEmail.setPrimaryEmail(true);
                    setcEmail(contactEmail);
                    try {
                        DBHelper.createOrUpdate(contactEmail);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else{
                    String phoneNo = Optional.fromNullable(cPhone.getPhNumber()).or("");
                    if (phoneNo.equals(contactServerContact.getPhone())) {
                        cPhone.setPrimaryPhone(true);
                        try {
                            DBHelper.createOrUpdate(cPhone);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void setBotType(String botType) {
        this.botType = botType;
    }

    /**
     * Copies the profile fields from the given contact, but company name and id always come from
     * PrefHelper. Names are copied only when displayName is null, since "" counts as set. The
     * explicit setFirstName and setLastName calls replace the split that setDisplayName performs,
     * so names with spaces keep their exact values.
     */
    public void setCompanyFields(AlrerelContact company) {
        setLayerId(company.getLayerId());
        setPosition(company.getPosition());
        setStatus(company.getStatus());
        setAvatar(company.hasAvatar());
        setStatusUpdatedAt(company.getStatusUpdatedAt());
        setJoinedDate(company.getJoinedDate());
        setCompanyName(PrefHelper.getCompanyName());
        setCompanyId(PrefHelper.getCompanyId());
        setAlrerelId(company.getAlrerelId());
        setType(company.getType());
        setBotType(company.getBotType());
        if(getDisplayName() == null){
            setDisplayName(company.getFirstName() + " " + company.getLastName());
            setFirstName(company.getFirstName());
            setLastName(company.getLastName());
        }
        Timber.d("Setting the company values to the contact : " + this.getCompanyDetails());
    }

    private String getCompanyDetails(){
        return this.getDisplayName()+" | "+this.getFirstName()+" | "+this.getLastName()+" | "+this.getCompanyId()
        +" | "+this.getCompanyName()+" | "+this.getCompanyEmail();
    }

    /**
     * For emails and for phones, the foreign collection is used whenever it is non-null, even if
     * empty, and the list is used only when the collection is null. Values are added without
     * clearing the sets, so repeated calls add no duplicates.
     */
    public void teleportEmailAndPhones() {
        if(cEmails != null) {
            for (ContactEmail cm : cEmails) {
                emails.add(cm.getEmail());
            }
        } else if(contactEmailsList != null){
            for (ContactEmail cm : contactEmailsList) {
                emails.add(cm.getEmail());
            }
    }

        if(cPhones != null) {
            for (ContactPhone cp : cPhones) {
                phoneNos.add(cp.getPhNumber());
            }
        } else if(contactPhonesList != null) {
            for (ContactPhone cp : contactPhonesList) {
                phoneNos.add(cp.getPhNumber());
            }
        }
    }


    /**
     * Looks only at the string set, not at the child email objects.
     */
    public boolean hasEmail() {
        return emails.size() > 0;
    }

    /**
     * Gets displayname if available, "firstname lastname" otherwise
     *
     * @return Displayable name
     */
    @Nonnull
    public String getDisplayableName() {
        // Falls back to the first and last names when the display name is null or empty: first
        // "Ann" with a null last name gives "Ann " and then "Ann" after trimming, and all three
        // null gives "".
        String name = Strings.nullToEmpty(getDisplayName());

        if (Strings.isNullOrEmpty(name)) {
            name = Strings.nullToEmpty(getFirstName());
            name = name + " " + Strings.nullToEmpty(getLastName());
        }
        return name.trim();
    }

    /**
     * Never returns null: the first email, else the first phone number, else EMPTY.
     */
    public String getFirstEmailOrPhone() {
        String name  = Strings.nullToEmpty(getFirstEmail());
        if(TextUtils.isEmpty(name)){
            name = Strings.nullToEmpty(getFirstPhoneNumber());
            if(!TextUtils.isEmpty(name)){
                return name;
            } else return EMPTY;
        }
        return name;
    }

    public void setContactEmailList(ContactEmail contactEmail) {
        this.contactEmailsList.add(contactEmail);
    }

    public void setContactPhoneList(ContactPhone contactPhone) {
        this.contactPhonesList.add(contactPhone);
    }

    /**
     * Expects the email address in column 1 and the primary flag in column 2, where 1 means true.
     * The new object is appended to the in-memory list and linked back to this contact.
     */
    public void setContactEmail(Cursor cursor, Dao contactEmailDao) {
        ContactEmail contactEmail = new ContactEmail();
        contactEmail.setEmail(cursor.getString(1));
        contactEmail.setPrimaryEmail(cursor.getInt(2) == 1 ? true : false);
        contactEmail.setContact(this);
        contactEmailsList.add(contactEmail);
    }

    public void setContactPhone(Cursor cursor, Dao contactPhoneDao) {
        ContactPhone contactPhone = new ContactPhone();
        contactPhone.setPhNumber(cursor.getString(1));
        contactPhone.setPrimaryPhone(cursor.getInt(2) == 1 ? true : false);
        contactPhone.setContact(this);
        contactPhonesList.add(contactPhone);
    }

    public void setSoftDeleted(boolean deleted){
        this.deleted = deleted;
    }

    public boolean isSoftDeleted(){
        return deleted;
    }
    /**
     * Joins the emails and phones with a trailing space after each, in set iteration order.
     */
    @Override
    public String toString() {
        String emails = "";
        String phones = "";
        for ( String mail : this.emails ) {
            emails = emails + mail + " ";
        }
        for ( String phone : this.phoneNos ) {
            phones = phones + phone + " ";
        }
        return "==> " + this.getId() + " | " + getDisplayName() + " | " + this.getLayerId() + " | " + this.getUuid()
                + " | " + this.getFirstName() + "|" + this.getLastName() + " | " + this.getCompanyEmail() + " | " +
                this.getCompanyPhone() + " | " + emails + " | " + phones + " | " + this.hasAvatar() + " | " + this
                        .getAlrerelId();
    }

    /**
     * Dumps the fields of the stored copy, with phones and emails taken from the child objects as
     * comma-joined strings. Empty names, paths and versions print as null through the getChecked
     * helpers.
     */
    public String toLocalContactString() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("displayName", getCheckedDisplayName());
        contentValues.put("rawContactId", getRawContactId());
        contentValues.put("photoUri", getCheckedPhotoUri());
        contentValues.put("lookupKey", getLookupKey());
        contentValues.put("dataVersion", getCheckedDataVersion());
        contentValues.put("contactEmails", getContactEmails());
        contentValues.put("contactPhones", getContactPhones());
        return contentValues.toString();
    }

    /**
     * The device-side counterpart of toLocalContactString: it adds first and last names and takes
     * emails and phones from the string sets, concatenated without separators.
     */
    public String toDeviceContactString() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("displayName", getCheckedDisplayName());
        contentValues.put("rawContactId", getRawContactId());
        contentValues.put("photoUri", getCheckedPhotoUri());
        contentValues.put("lookupKey", getLookupKey());
        contentValues.put("firstName", getCheckedFirstName());
        contentValues.put("lastName", getCheckedLastName());
        contentValues.put("dataVersion", getCheckedDataVersion());
        contentValues.put("contactEmails", getEmailsString());
        contentValues.put("contactPhones", getPhonesString());
        return contentValues.toString();
    }

    /**
     * Maps "" to null and returns any other value unchanged. Its siblings below do the same for
     * their own fields.
     */
    public String getCheckedDisplayName(){
        String displayName = getDisplayName();
        if(displayName!=null){
            if(displayName.equals("")){
                displayName = null;
            }
        }
        return displayName;
    }
    public String getCheckedDataVersion(){
        String dataVersion = getDataVersion();
        if(dataVersion!=null){
            if(dataVersion.equals("")){
                dataVersion = null;
            }
        }
        return dataVersion;
    }
    public String getCheckedPhotoUri(){
        String photoUri = getPhotoUri();
        if(photoUri!=null){
            if(photoUri.equals("")){
                photoUri = null;
            }
        }
        return photoUri;
    }
    public String getCheckedFirstName(){
        String firstName = getFirstName();
        if(firstName!=null){
            if(firstName.equals("")){
                firstName = null;
            }
        }
        return firstName;
    }
    public String getCheckedLastName(){
        String lastName = getLastName();
        if(lastName!=null){
            if(lastName.equals("")){
                lastName = null;
            }
        }
        return lastName;
    }


    /**
     * Concatenates the numbers with no separator, so {"+1", "+2"} yields "+1+2" or "+2+1"
     * depending on set order. An empty or null set yields null.
     */
    private String getPhonesString(){
    String phones = null;
        StringBuilder stringBuilder = new StringBuilder();
        if(getPhoneNos()!=null) {
            for (String phn : getPhoneNos()) {
                stringBuilder.append(phn);
            }
            if (!stringBuilder.toString().equals("")) {
                phones = stringBuilder.toString();
            }
        }
    return phones;
}
    private String getEmailsString(){
        String emails = null;
        StringBuilder stringBuilder = new StringBuilder();
        if(getEmails()!=null) {
            for (String mail : getEmails()) {
                stringBuilder.append(mail);
            }
            if (!stringBuilder.toString().equals("")) {
                emails = stringBuilder.toString();
            }
        }
        return emails;
    }

    /**
     * Comma-joins the numbers from getcPhones, for example "+1,+2"; with no entries the result is
     * "".
     */
    private String getContactPhones() {
        StringBuilder result = new StringBuilder("");
        Collection<ContactPhone>  contactPhones = getcPhones();
        if(contactPhones != null) {
            for (ContactPhone contactPhone : contactPhones) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(contactPhone.getPhNumber());
            }
        } else if(!contactPhonesList.isEmpty()) {
            for (ContactPhone contactPhone : contactPhonesList) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(contactPhone.getPhNumber());
            }
        }
        return result.toString();
    }

    private String getContactEmails() {
        StringBuilder result = new StringBuilder("");
        Collection<ContactEmail> contactEmails = getcEmails();
        if(contactEmails != null) {
            for (ContactEmail contactEmail : contactEmails) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(contactEmail.getEmail());
            }
        } else if(contactEmailsList != null){
            for (ContactEmail contactEmail : contactEmailsList) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(contactEmail.getEmail());
            }
        }
        return result.toString();
    }

    /**
     * Meant to compare a stored contact (id > 0) with a device one. 'contact' is the device side,
     * whose string sets are comma-joined by the getDevice* methods. 'anotherContact' is the stored
     * side, whose child objects are comma-joined by getContactEmails and getContactPhones. Both
     * joins use commas, so lists match only when their elements come out in the same order.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null || getClass() != o.getClass())
            return false;

        // The contact with a database id is the local one, the other comes from the device
        AlrerelContact contact = (getId() > 0) ? (AlrerelContact) o : this;
        AlrerelContact anotherContact = (getId() > 0) ? this : (AlrerelContact) o;

        return com.google.common.base.Objects.equal(contact.getDisplayName(), anotherContact.getDisplayName())
                && com.google.common.base.Objects.equal(contact.getLookupKey(), anotherContact.getLookupKey())
                && com.google.common.base.Objects.equal(contact.getDeviceContactEmails(), anotherContact.getContactEmails())
                && com.google.common.base.Objects.equal(contact.getDeviceContactPhones(), anotherContact.getContactPhones())
                && com.google.common.base.Objects.equal(contact.getRawContactId(), anotherContact.getRawContactId());
    }

    /**
     * Hashes only displayName, lookupKey and rawContactId, with null names mapped to "". equals
     * also requires these to match, so equal contacts get equal hashes.
     */
    @Override
    public int hashCode() {
        String displayName = (getId() > 0) ? Strings.nullToEmpty(getDisplayName()) : Strings.nullToEmpty(getDisplayName());
        String lookupKey = (getId() > 0) ? Strings.nullToEmpty(getLookupKey()) : Strings.nullToEmpty(getLookupKey());

        return  Objects.hashCode(displayName, lookupKey, getRawContactId());
    }

    /**
     * Comma-joins the string email set; a null or empty set gives "".
     */
    public String getDeviceContactEmails() {
        StringBuilder result = new StringBuilder("");
        Set<String> contactEmails = getEmails();
        if (contactEmails != null) {
            for (String contactEmail : contactEmails) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(contactEmail);
            }
        }
        return result.toString();
    }

    public String getDeviceContactPhones() {
        StringBuilder result = new StringBuilder("");
        Set<String> contactPhones = getPhoneNos();
        if(contactPhones != null) {
         for (String contactPhone : contactPhones) {
             if (result.length() > 0) {
                 result.append(",");
             }
             result.append(contactPhone);
         }
     }
     return result.toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * False for null, "" and "default"; any other value, such as "bot_inline", makes the contact a
     * bot.
     */
    public boolean isBotContact() {
        return !TextUtils.isEmpty(type) && !type.equals("default");
    }
}
