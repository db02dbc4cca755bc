/*
 * Data holder for one synced contact: names, position, company, identifiers, email and phone,
 * joining date, status, avatar details and the alrerel email and phone, each mapped from the key
 * in its @SerializedName. Every field has a getter and all but avatarUpdatedAt have a setter;
 * dates and timestamps stay as strings.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

public class ContactsSyncResponse {

    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    @SerializedName("position")
    private String position;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("layer_id")
    private String layerId;

    @SerializedName("alrerel_id")
    private String alrerelId;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    /**
     * Kept as the raw string from the JSON; no date parsing happens here.
     */
    @SerializedName("joined_date")
    private String joinedDate;

    /**
     * Free-form status string; this class does not check its values.
     */
    @SerializedName("status")
    private String status;

    /**
     * Printed by toString next to the names, under the uuid label.
     */
    @SerializedName("ab_uuid")
    private String abUuid;

    /**
     * The only camelCase key in this class, so the JSON must carry it as statusUpdatedAt to fill
     * this field.
     */
    @SerializedName("statusUpdatedAt")
    private String statusUpdatedAt;

    @SerializedName("normalized_address")
    private String normalizedAddress;

    /**
     * Primitive booleans read false when their key is missing, so false can't be told apart from
     * absent.
     */
    @SerializedName("my_company")
    private boolean myCompany;

    @SerializedName("avatar")
    private boolean avatar;

    /**
     * Fixed after parsing: it has no setter, unlike every other field.
     */
    @SerializedName("avatar_updated_at")
    private String avatarUpdatedAt;

    /**
     * The field names keep underscores, so the accessors are getAlrerel_email and getAlrerel_phone.
     */
    @SerializedName("alrerel_email")
    private String alrerel_email;

    /**
     * Follows the underscore style of alrerel_email, hence getAlrerel_phone.
     */
    @SerializedName("alrerel_phone")
    private String alrerel_phone;


    /**
     * Plain accessors with no trimming, null checks or copying, so callers see the parsed values
     * as they are.
     */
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

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAlrerelId() {
        return alrerelId;
    }

    public void setAlrerelId(String alrerelId) {
        this.alrerelId = alrerelId;
    }

    public String getAbUuid() {
        return abUuid;
    }

    public void setAbUuid(String abUuid) {
        this.abUuid = abUuid;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getJoinedDate() {
        return joinedDate;
    }

    public void setJoinedDate(String joinedDate) {
        this.joinedDate = joinedDate;
    }

    @Override
    public String toString() {
        // For firstName A, lastName B and abUuid C this gives First Name : A Last Name : B uuid :
        // C; null parts print as null.
        return "First Name : " + getFirstName() + " Last Name : "+getLastName()+" uuid : " + getAbUuid();
    }

    /**
     * normalizedAddress is only stored and returned; nothing here normalizes it.
     */
    public String getNormalizedAddress() {
        return normalizedAddress;
    }

    public void setNormalizedAddress(String normalizedAddress) {
        this.normalizedAddress = normalizedAddress;
    }

    public boolean isMyCompany() {
        return myCompany;
    }

    public void setMyCompany(boolean myCompany) {
        this.myCompany = myCompany;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public void setAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public String getAvatarUpdatedAt() {
        return avatarUpdatedAt;
    }

    public String getAlrerel_email() {
        return alrerel_email;
    }

    public void setAlrerel_email(String alrerel_email) {
        this.alrerel_email = alrerel_email;
    }

    public String getAlrerel_phone() {
        return alrerel_phone;
    }

    public void setAlrerel_phone(String alrerel_phone) {
        this.alrerel_phone = alrerel_phone;
    }
}
