/*
 * Invites one contact to the app, by email through the API or by opening the SMS app with a
 * prepared text. performAction marks the contact as inviting and posts ContactInviteEvent. A null
 * phone number then selects the email path and any other number the SMS path. The email path
 * clears the flag and posts InvitationSuccessEvent or InvitationFailureEvent from the Retrofit
 * callback. The SMS path reports only failures itself.
 */
package com.alrerel.android.model;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.events.ContactInviteEvent;
import com.alrerel.android.events.InvitationFailureEvent;
import com.alrerel.android.events.InvitationSuccessEvent;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.contacts.ContactEmail;
import com.alrerel.android.request.model.EmailInviteRequest;
import com.alrerel.android.response.model.Invitations;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class UserInvitationStep {

    AlrerelContact mContact;
    String mPhoneNumber;
    String mMessage;
    /**
     * Passed unchanged into every posted event and into the SMS_SENT intent extras.
     */
    int mFrom;
    Context mContext;

    /**
     * Leaves every field null, so performAction does nothing on such an instance.
     */
    public UserInvitationStep() {

    }

    public UserInvitationStep(AlrerelContact contact, String phoneNumber, int from) {
        this.mContext = AlrerelApp.getContext();
        this.mContact = contact;
        this.mPhoneNumber = phoneNumber;
        this.mFrom = from;
    }

    public UserInvitationStep(AlrerelContact contact, String phoneNumber, String message, int from) {
        this(contact, phoneNumber, from);
        this.mContext = AlrerelApp.getContext();
        this.mMessage = message;
    }

    /**
     * Does nothing when no contact is set. The inviting flag is set before any network or intent
     * work, so listeners see the invite start even when it fails at once.
     */
    public void performAction() {
        if (mContact != null) {
            mContact.setContactInviting(true);
            EventBus.getDefault().post(
                    new ContactInviteEvent(true, mContact, mFrom));
            if (mPhoneNumber == null) {
                inviteEmailContact();
            } else {
                invitePhoneContact();
            }
        }
    }

    /**
     * Copies the contact's emails into a new list and wraps each address in an EmailInviteRequest;
     * an empty email list is still sent as an empty request. A null email collection fails at once
     * with no network call.
     */
    private void inviteEmailContact() {
        if (mContact.getcEmails() != null) {
            List<ContactEmail> emailList = new ArrayList<>(mContact.getcEmails());
            List<EmailInviteRequest> emails = Lists.newArrayList();
            if (emailList.size() > 0) {
                for (ContactEmail ce : emailList) {
                    emails.add(new EmailInviteRequest(ce.getEmail()));
                }
            }
            AlrerelApp.getApi().sendInviteToContact(emails,
                    new Callback<Invitations>() {
                        @Override
                        public void success(Invitations invitations, Response response) {
                            mContact.setContactInviting(false);
                            EventBus.getDefault().post(
                                    new InvitationSuccessEvent(mContact, mFrom));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mContact.setContactInviting(false);
                            EventBus.getDefault().post(
                                    new InvitationFailureEvent(mContact, mFrom));
                            Timber.d("Invitation failure "+error);

                        }
                    });
        } else {
            mContact.setContactInviting(false);
            EventBus.getDefault().post(new InvitationFailureEvent(mContact, mFrom));
        }
    }

    /**
     * Requires a ready SIM; otherwise it shows the no_sim toast, clears the flag and fails. The
     * text is mMessage when non-empty. Otherwise it is hello_message with the contact's first name
     * in the name slot, a null name becoming empty. A successful launch of the SMS app leaves the
     * inviting flag set and posts no event here.
     */
    private void invitePhoneContact() {
        if (isValidSim()) {

            try {
                String SENT = "SMS_SENT";
                Intent sentIntent = new Intent(SENT);
                sentIntent.putExtra("contact", Parcels.wrap(mContact));
                sentIntent.putExtra("from", mFrom);
                PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0,
                        sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                CharSequence message;
                if(mMessage != null && !mMessage.isEmpty()) {
                    message = mMessage;
                } else {
                    message = Phrase.from(mContext, R.string.hello_message)
                            .put("name", Strings.nullToEmpty(mContact.getFirstName())).format();
                }

                if(mPhoneNumber != null) {
                    try {
                        Intent smsSIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("sms", mPhoneNumber, null));
                        smsSIntent.putExtra("sms_body", message.toString());
                        // Needed because mContext is the application context, and starting an
                        // activity from a context that is not an Activity requires a new task.
                        smsSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(smsSIntent);
                    } catch (ActivityNotFoundException e) {
                        Ui.toast(mContext, "SMS app not found");
                        mContact.setContactInviting(false);
                        EventBus.getDefault().post(new InvitationFailureEvent(mContact, mFrom));
                    }
                } else {
                    EventBus.getDefault().post(new InvitationFailureEvent(mContact, mFrom));
                }

            } catch (Exception e) {
                // Any other exception while building the intents or the message takes the same
                // failure route.
                e.printStackTrace();
                mContact.setContactInviting(false);
                EventBus.getDefault().post(new InvitationFailureEvent(mContact, mFrom));
            }
        } else {
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.no_sim),
                    Toast.LENGTH_SHORT).show();
            mContact.setContactInviting(false);
            EventBus.getDefault().post(new InvitationFailureEvent(mContact, mFrom));
        }
    }

    /**
     * Only SIM_STATE_READY gives true. Every listed state that is not ready, and any state not
     * listed, falls through to false.
     */
    private boolean isValidSim() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                Utils.getSystemService(Context.TELEPHONY_SERVICE);
        switch (mTelephonyMgr.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return false; // SIM Card Absent
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return false; // Network Locked
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return false; // SIM Card PIN Required
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return false; // SIM Card PUK Required
            case TelephonyManager.SIM_STATE_READY:
                return true; // SIM Card Ready
            case TelephonyManager.SIM_STATE_UNKNOWN:
                return false; // SIM Card State Unknown
        }
        return false;
    }
}
