/*
 * Maps one phone number of a contact to a row of contact_phones through ORMLite. It is linked to
 * the contact by an indexed foreign key and flagged when it is the primary number.
 */
package com.alrerel.android.persist.db.contacts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contact_phones")
public class ContactPhone {

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Saving a phone whose contact is unsaved creates the contact row first, and reads load the
     * contact's fields too.
     */
    @DatabaseField(indexName = "phone_contact_index", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private AlrerelContact contact;

    @DatabaseField
    private String phNumber;

    @DatabaseField(defaultValue = "false")
    private boolean primaryPhone;

    public ContactPhone(String number) {
        this.phNumber = number;
    }

    public ContactPhone() {
    }

    public long getId() {
        return id;
    }

    public AlrerelContact getContact() {
        return contact;
    }

    public void setContact(AlrerelContact contact) {
        this.contact = contact;
    }

    public String getPhNumber() {
        return phNumber;
    }

    public void setPhNumber(String phNumber) {
        this.phNumber = phNumber;
    }

    public boolean isPrimaryPhone() {
        return primaryPhone;
    }

    public void setPrimaryPhone(boolean primaryPhone) {
        this.primaryPhone = primaryPhone;
    }

    public static class Contract {
        /**
         * Matches the column name ORMLite takes from the phNumber field.
         */
        public static String PH_NUMBER = "phNumber";
    }
}
