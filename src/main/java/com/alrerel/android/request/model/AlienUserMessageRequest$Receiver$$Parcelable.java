/*
 * Moves an AlienUserMessageRequest.Receiver across Android Parcels. writeToParcel writes its
 * fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order into a fresh Receiver, which getParcel then returns. The second constructor
 * wraps an existing Receiver so it can be written.
 */
package com.alrerel.android.request.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class AlienUserMessageRequest$Receiver$$Parcelable implements Parcelable, ParcelWrapper<AlienUserMessageRequest.Receiver> {

    private AlienUserMessageRequest.Receiver receiver;

    /**
     * Reads must follow the exact write order in writeToParcel; moving one read shifts every later
     * field onto the wrong value.
     */
    public AlienUserMessageRequest$Receiver$$Parcelable(Parcel parcel) {
        receiver = new AlienUserMessageRequest.Receiver();
        receiver.firstName = parcel.readString();
        receiver.lastName = parcel.readString();
        receiver.layerId = parcel.readString();
        receiver.alrerelId = parcel.readString();
        receiver.phone = parcel.readString();
        receiver.avatarUpdatedAt = parcel.readString();
        // The avatar flag travels as a one-element boolean array, so element 0 is the value that
        // was written.
        receiver.avatar = parcel.createBooleanArray()[0];
        receiver.email = parcel.readString();
        receiver.abUuid = parcel.readString();
    }

    public AlienUserMessageRequest$Receiver$$Parcelable(AlienUserMessageRequest.Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // displayName is never written, so a Receiver read back has it null until getDisplayName
        // rebuilds it.
        parcel.writeString(receiver.firstName);
        parcel.writeString(receiver.lastName);
        parcel.writeString(receiver.layerId);
        parcel.writeString(receiver.alrerelId);
        parcel.writeString(receiver.phone);
        parcel.writeString(receiver.avatarUpdatedAt);
        parcel.writeBooleanArray(new boolean[]{receiver.avatar});
        parcel.writeString(receiver.email);
        parcel.writeString(receiver.abUuid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AlienUserMessageRequest.Receiver getParcel() {
        return receiver;
    }

    private static final class ParcelCreator implements
            Parcelable.Creator<AlienUserMessageRequest$Receiver$$Parcelable> {
        @Override
        public AlienUserMessageRequest$Receiver$$Parcelable createFromParcel(Parcel parcel) {
            return new AlienUserMessageRequest$Receiver$$Parcelable(parcel);
        }

        @Override
        public AlienUserMessageRequest$Receiver$$Parcelable[] newArray(int size) {
            return new AlienUserMessageRequest$Receiver$$Parcelable[size];
        }
    }

    /**
     * Android looks up the creator through this public static field named CREATOR.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator();
}
