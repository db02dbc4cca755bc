/*
 * Maps one email address of a contact to a row of the contact_emails table through ORMLite
 * annotations. Many rows may point at one contact through an indexed foreign key, and a flag marks
 * the primary address. The Columns constants name table columns for queries.
 */
package com.alrerel.android.persist.db.contacts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contact_emails")
public class ContactEmail {

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Saving an email whose contact has no row yet inserts the contact first, and reading an email
     * also loads the contact's fields.
     */
    @DatabaseField(indexName = "email_contact_index", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private AlrerelContact contact;

    @DatabaseField
    private String email;

    @DatabaseField(defaultValue = "false")
    private boolean primaryEmail;

    public ContactEmail(String email) {
        this.email = email;
    }

    public ContactEmail() {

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(boolean primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    @Override
    public String toString() {
        return getEmail() + " | " + getContact();
    }

    public interface Columns {
        /**
         * Names the foreign-key column ORMLite derives from the contact field, not this row's own
         * id.
         */
        String ID = "contact_id";
        String EMAIL = "email";
        String PRIMARY_EMAIL = "primaryEmail";
    }

}
