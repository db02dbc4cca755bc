/*
 * Reports attachment events keyed by an integer type code: action passes only the type, while the
 * three attached overloads also carry a file path, a Place or a contact.
 */
package com.alrerel.android.ui.listener;

import com.alrerel.android.model.Place;
import com.alrerel.android.persist.db.contacts.AlrerelContact;

public interface AttachmentListener {
    void action(int attachmentType);

    void attached(int attachmentType, String multimediaPath,boolean isClearOldAttach);

    void attached(int attachmentType, Place place);

    void attached(int attachmentType, AlrerelContact selectedContact);


    /**
     * The type codes run from 1 to 12 with no gaps, and none of them uses 0.
     */
    int ATTACHMENT_PHOTO = 1;
    int ATTACHMENT_VIDEO = 2;
    int ATTACHMENT_GALlARY = 3;
    int ATTACHMENT_LOCATION = 4;
    int ATTACHMENT_CONTACT = 5;
    int ATTACHMENT_AUDIO = 6;
    int ATTACHMENT_CALENDER = 7;
    int ATTACHMENT_GOOGLE_DRIVE = 8;
    int ATTACHMENT_DROPBOX = 9;
    int ATTACHMENT_PDF = 10;
    int ATTACHMENT_ANY = 11;
    int ATTACHMENT_FORM = 12;
}
