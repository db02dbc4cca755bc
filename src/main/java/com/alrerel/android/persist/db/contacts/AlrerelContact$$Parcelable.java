/*
 * Turns an AlrerelContact into an Android Parcel and back, following Parceler's ParcelWrapper
 * contract. writeToParcel writes a fixed sequence of values, and the Parcel constructor, reached
 * through CREATOR, builds a new contact by reading that sequence back. A nullable string set goes
 * in as a count followed by its elements, with -1 standing for null. Each boolean goes in as a
 * one-element boolean array. Three slots carry class constants rather than instance values, so
 * that every later slot stays aligned.
 */
package com.alrerel.android.persist.db.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

/**
 * Parceler wrapper for AlrerelContact. The constructor must read fields in exactly the order
 * writeToParcel writes them, because a Parcel has no field names. Any change to one side must be
 * mirrored on the other.
 */
public class AlrerelContact$$Parcelable implements Parcelable, ParcelWrapper<com.alrerel.android.persist.db.contacts.AlrerelContact> {

    /**
     * Android finds the static field named CREATOR by reflection when rebuilding instances from a
     * Parcel; the nested Creator hands each Parcel to the reading constructor.
     */
    public static final Creator CREATOR = new Creator();
    /**
     * The wrapped contact. Both constructors set it, writeToParcel reads it, and getParcel returns
     * it.
     */
    private com.alrerel.android.persist.db.contacts.AlrerelContact alrerelContact;

    /**
     * Stores the new contact in the wrapper before filling it, so getParcel returns the rebuilt
     * object once construction ends.
     */
    public AlrerelContact$$Parcelable(Parcel parcel) {
        com.alrerel.android.persist.db.contacts.AlrerelContact contact;
        contact = new com.alrerel.android.persist.db.contacts.AlrerelContact();
        alrerelContact = contact;
        contact.lastName = parcel.readString();
        contact.rawContactId = parcel.readLong();
        contact.notificationUri = parcel.readString();
        contact.displayName = parcel.readString();
        contact.companyName = parcel.readString();
        contact.statusUpdatedAt = parcel.readString();
        contact.fPhoneNumber = parcel.readString();
        contact.invitedOn = parcel.readString();
        contact.type = parcel.readString();
        contact.uuid = parcel.readString();
        contact.joinedDate = parcel.readString();
        int emailCount;
        // A negative count rebuilds the set as null and zero gives an empty set. For example, the
        // three-element sequence 2, "a", "b" becomes the set {"a", "b"}.
        emailCount = parcel.readInt();
        HashSet<String> emailSet;
        if (emailCount < 0) {
            emailSet = null;
        } else {
            emailSet = new HashSet<>();
            for (int i = 0; i < emailCount; i++) {
                String email = parcel.readString();
                emailSet.add(email);
            }
        }
        contact.emails = emailSet;
        contact.companyEmail = parcel.readString();
        contact.lookupKey = parcel.readString();
        contact.companyPhone = parcel.readString();
        contact.photoUri = parcel.readString();
        contact.pubnubEmail = parcel.readString();
        // This slot holds the class constant that writeToParcel put at the same position. It must
        // be read here even though the value is fixed, because skipping it would shift every later
        // read. InjectionUtil stores it into the named field by reflection.
        InjectionUtil.setField(com.alrerel.android.persist.db.contacts.AlrerelContact.class, contact, "BOT_TYPE_DEV_MANAGED", parcel.readString());
        contact.id = parcel.readLong();
        contact.fEmail = parcel.readString();
        boolean[] syncedArray;
        // writeBooleanArray writes a length and then the elements, so createBooleanArray returns a
        // one-element array whose element 0 is the original flag.
        syncedArray = parcel.createBooleanArray();
        contact.synced = syncedArray[0];
        contact.dataVersion = parcel.readString();
        boolean[] avatarArray;
        avatarArray = parcel.createBooleanArray();
        contact.avatar = avatarArray[0];
        InjectionUtil.setField(com.alrerel.android.persist.db.contacts.AlrerelContact.class, contact, "TYPE_BOT_DEFAULT", parcel.readString());
        contact.firstName = parcel.readString();
        contact.companyId = parcel.readString();
        contact.layerId = parcel.readString();
        contact.alrerelId = parcel.readString();
        boolean[] deletedArray;
        deletedArray = parcel.createBooleanArray();
        contact.deleted = deletedArray[0];
        int phoneCount;
        phoneCount = parcel.readInt();
        HashSet<String> phoneSet;
        if (phoneCount < 0) {
            phoneSet = null;
        } else {
            phoneSet = new HashSet<>();
            for (int i = 0; i < phoneCount; i++) {
                String phone = parcel.readString();
                phoneSet.add(phone);
            }
        }
        contact.phoneNos = phoneSet;
        contact.botType = parcel.readString();
        InjectionUtil.setField(com.alrerel.android.persist.db.contacts.AlrerelContact.class, contact, "TYPE_BOT_INLINE", parcel.readString());
        contact.position = parcel.readString();
        contact.presenceUpdatedAt = parcel.readString();
        contact.status = parcel.readString();
    }

    /**
     * Wraps the given object directly; writeToParcel later reads its fields as they stand at that
     * moment.
     */
    public AlrerelContact$$Parcelable(com.alrerel.android.persist.db.contacts.AlrerelContact contact) {
        alrerelContact = contact;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(alrerelContact.lastName);
        parcel.writeLong(alrerelContact.rawContactId);
        parcel.writeString(alrerelContact.notificationUri);
        parcel.writeString(alrerelContact.displayName);
        parcel.writeString(alrerelContact.companyName);
        parcel.writeString(alrerelContact.statusUpdatedAt);
        parcel.writeString(alrerelContact.fPhoneNumber);
        parcel.writeString(alrerelContact.invitedOn);
        parcel.writeString(alrerelContact.type);
        parcel.writeString(alrerelContact.uuid);
        parcel.writeString(alrerelContact.joinedDate);
        // A null set is written as -1, which the reading constructor turns back into null.
        // Otherwise the size comes first and then each element, in the set's iteration order.
        if (alrerelContact.emails == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(alrerelContact.emails.size());
            for (String email : alrerelContact.emails) {
                parcel.writeString(email);
            }
        }
        parcel.writeString(alrerelContact.companyEmail);
        parcel.writeString(alrerelContact.lookupKey);
        parcel.writeString(alrerelContact.companyPhone);
        parcel.writeString(alrerelContact.photoUri);
        parcel.writeString(alrerelContact.pubnubEmail);
        // Writes the class constant rather than a per-instance value; the reading side consumes it
        // at the matching position.
        parcel.writeString(com.alrerel.android.persist.db.contacts.AlrerelContact.BOT_TYPE_DEV_MANAGED);
        parcel.writeLong(alrerelContact.id);
        parcel.writeString(alrerelContact.fEmail);
        // The flag is wrapped in an array so the reading side can use createBooleanArray, which
        // matches this length-prefixed layout.
        parcel.writeBooleanArray(new boolean[]{alrerelContact.synced});
        parcel.writeString(alrerelContact.dataVersion);
        parcel.writeBooleanArray(new boolean[]{alrerelContact.avatar});
        parcel.writeString(com.alrerel.android.persist.db.contacts.AlrerelContact.TYPE_BOT_DEFAULT);
        parcel.writeString(alrerelContact.firstName);
        parcel.writeString(alrerelContact.companyId);
        parcel.writeString(alrerelContact.layerId);
        parcel.writeString(alrerelContact.alrerelId);
        parcel.writeBooleanArray(new boolean[]{alrerelContact.deleted});
        if (alrerelContact.phoneNos == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(alrerelContact.phoneNos.size());
            for (String phone : alrerelContact.phoneNos) {
                parcel.writeString(phone);
            }
        }
        parcel.writeString(alrerelContact.botType);
        parcel.writeString(com.alrerel.android.persist.db.contacts.AlrerelContact.TYPE_BOT_INLINE);
        parcel.writeString(alrerelContact.position);
        parcel.writeString(alrerelContact.presenceUpdatedAt);
        parcel.writeString(alrerelContact.status);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    /**
     * Accessor that Parceler's unwrapping uses to get the contact back out of the wrapper.
     */
    @Override
    public com.alrerel.android.persist.db.contacts.AlrerelContact getParcel() {
        return alrerelContact;
    }

    /**
     * Allocates typed arrays for bulk unparceling and creates single instances through the Parcel
     * constructor.
     */
    private static final class Creator implements Parcelable.Creator<AlrerelContact$$Parcelable> {

        @Override
        public AlrerelContact$$Parcelable[] newArray(int size) {
            return new AlrerelContact$$Parcelable[size];
        }

        @Override
        public AlrerelContact$$Parcelable createFromParcel(Parcel parcel) {
            return new AlrerelContact$$Parcelable(parcel);
        }
    }
}
