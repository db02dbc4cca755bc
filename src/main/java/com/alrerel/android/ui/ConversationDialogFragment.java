/*
 * Shows a dialog for starting a chat with one contact. It displays the contact's name and avatar,
 * prefills a greeting with the first name, and on send checks that the trimmed message is not
 * empty before dispatching it. The contact arrives through the arguments bundle filled by
 * newInstance. Sending resolves the contact in the background, hands a MessageData to a service
 * binder that is bound while the dialog is started, dismisses the dialog and notifies the target
 * fragment when it implements MessageDispatched.
 */
package com.alrerel.android.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Ui;
import com.google.common.base.Strings;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.squareup.phrase.Phrase;

import java.util.concurrent.Callable;

import org.parceler.Parcels;

import timber.log.Timber;

public class ConversationDialogFragment extends DialogFragment implements Validator.ValidationListener {
    /**
     * Bundle key under which newInstance stores the wrapped contact and onCreate reads it back.
     */
    private static final String KEY_CONTACT  = "contact";

    /**
     * The validator fails this field when its trimmed text is empty and reports the empty_message
     * string.
     */
    @BindView(R.id.hello_message)
    @Required(order = 1, trim = true, messageResId = R.string.empty_message)
    EditText mMessageText;

    @BindView(R.id.contact_name)
    TextView mContactName;

    @BindView(R.id.avatar)
    ImageView mAvatar;

    private AlrerelContact mContact;
    private ServiceBinder mServiceBinder;
    private Validator mValidator;
    /**
     * Set only when the target fragment implements MessageDispatched; while null, no sent
     * notification is made.
     */
    private MessageDispatched mListener;

    public static ConversationDialogFragment newInstance(AlrerelContact contact) {
        final ConversationDialogFragment fragment = new ConversationDialogFragment();
        final Bundle bundle = new Bundle();
        // Parcels.wrap makes the contact storable in the arguments bundle, which is reapplied when
        // the fragment is recreated.
        bundle.putParcelable(KEY_CONTACT, Parcels.wrap(contact));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mContact = Parcels.unwrap(getArguments().getParcelable(KEY_CONTACT));
        }

        // Missing arguments or a missing contact fail at creation rather than later in the view
        // code.
        if (mContact == null)
            throw new IllegalArgumentException("Fragment requires contact object to be provided in the bundle");

        // The binder is keyed by uuid, or by layer id when the uuid is null or empty; nullToEmpty
        // turns a missing layer id into an empty string.
        String contactId = TextUtils.isEmpty(mContact.getUuid()) ? mContact.getLayerId() : mContact.getUuid();
        mServiceBinder = new ServiceBinder(getActivity(), Strings.nullToEmpty(contactId));

        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, so this comes
        // before inflating.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        final View view = inflater.inflate(R.layout.conversation_dialog, container, false);
        ButterKnife.bind(this, view);

        // Tapping outside cannot close the dialog; only cancel or a successful send dismisses it.
        getDialog().setCanceledOnTouchOutside(false);
        populateContactDetails();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mServiceBinder.startAndBind();
    }

    @Override
    public void onStop() {
        super.onStop();
        mServiceBinder.release();
    }

    private void populateContactDetails() {
        mContactName.setText(mContact.getDisplayableName());
        mMessageText.setText(getWelcomeMessage());
        // The cursor goes to the end so typing continues after the greeting.
        Ui.moveCursorToEnd(mMessageText);
        setContactPhoto();
    }

    private void setContactPhoto() {
        ProfileImageManager pManager = new ProfileImageManager();
        pManager.getAvatarStoreUri(mAvatar, R.drawable.ui_icons_avatar_50,
                mContact,getResources().getDimensionPixelSize(R.dimen.conversation_icon_size));
    }

    private CharSequence getWelcomeMessage(){
        return Phrase.from(getActivity(), R.string.first_chat_text)
                .put("first_name", Strings.nullToEmpty(mContact.getFirstName()))
                .format();
    }

    public ServiceBinder getServiceBinder(){
        return mServiceBinder;
    }

    @OnClick(R.id.cancel)
    public void cancelDialog(View v){
        dismiss();
    }

    @OnClick(R.id.send)
    public void sendMessage(View v){
        // validate reports back through the listener: success calls onValidationSucceeded and
        // failure calls onValidationFailed.
        mValidator.validate();
    }

    private String getMessageText(){
        return mMessageText.getText().toString().trim();
    }

    @Override
    public void onValidationSucceeded() {
        sendMessage(getMessageText());
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // Only EditText failures get focus and an inline error.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(failedRule.getFailureMessage());
        }
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
        try {
            // If the cast fails, the error is logged and mListener keeps its earlier value.
            mListener = (MessageDispatched) fragment;
        } catch (ClassCastException ex) {
            Timber.e(fragment.getClass().getSimpleName() + " did not implement MessageDispatched interface");
        }
    }

    private void sendMessage(final String message) {
        // The background step runs only when the uuid is null. It looks the contact up by layer id
        // and replaces mContact if a match is found. onSuccess runs only when that step succeeds,
        // and continueWith logs any fault from either step.
        Task.callInBackground(new Callable<AlrerelContact>() {
            @Override
            public AlrerelContact call() throws Exception {
                if(mContact.getUuid() == null) {
                    AlrerelContact c = ContactsManager.getInstance().getContactByLayerId(mContact.getLayerId());
                    mContact = c == null?mContact:c;
                }
                return mContact;
            }
        }).onSuccess(new Continuation<AlrerelContact, Object>() {
            @Override
            public Object then(Task<AlrerelContact> task) throws Exception {
                AlrerelContact contact = task.getResult();
                // Uses the contact from the first step, whose uuid may still be null when the
                // lookup found no match.
                MessageData data = new MessageData(contact.getUuid(), message, "1-0-1");
                data.setLayerId(mContact.getLayerId());
                getServiceBinder().sendChatMessage(data);
                dismiss();
                notifyMessageSent(message);
                return null;
            }
        }).continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {
                // Because onSuccess passes faults through, this also catches exceptions from the
                // lookup, the send or dismiss.
                if (task.isFaulted()) {
                    Timber.e(task.getError(), "Failed to send message");
                }
                return null;
            }
        });
    }

    private void notifyMessageSent(final String message) {
        // The callback is posted to the UI thread and skipped entirely when no listener was set.
        if (mListener != null) {
            AlrerelApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onMessageSent(mContact, message);
                }
            });
        }
    }
}
