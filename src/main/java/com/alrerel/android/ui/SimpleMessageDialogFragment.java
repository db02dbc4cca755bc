/*
 * Shows a dialog for one contact, taken from the fragment arguments, where the user types and
 * sends a text message. Pressing send runs the validator over the annotated message field, and
 * only a non-empty trimmed text reaches the private sendMessage. That method first resolves a
 * fuller contact by layer id in the background when the uuid is null. It then builds a
 * MessageData, hands it to the ServiceBinder, notifies the target fragment and dismisses the
 * dialog. The ServiceBinder is created in onCreate, bound in onStart and released in onStop.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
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
import com.alrerel.android.utils.Ui;
import com.google.common.base.Strings;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.squareup.phrase.Phrase;

import java.util.concurrent.Callable;

import org.parceler.Parcels;

import timber.log.Timber;

/**
 * {@link DialogFragment} to send a simple text message to a contact.
 */
public class SimpleMessageDialogFragment extends DialogFragment implements Validator.ValidationListener {

  /**
   * Bundle key that newInstance writes the wrapped contact under and onCreate reads it back from.
   */
  private static final String KEY_CONTACT = "contact";

  /**
   * With trim on, an input of only spaces fails the rule, and the message resource is passed to
   * onValidationFailed.
   */
  @Required(order = 1, messageResId = R.string.empty_message, trim = true)
  @BindView(R.id.hello_message) EditText mMessageText;
  @BindView(R.id.contact_name) TextView mContactName;

  /**
   * May be replaced during sending by a contact record found through its layer id.
   */
  private AlrerelContact mContact;
  private ServiceBinder mServiceBinder;
  private Validator mValidator;
  /**
   * Stays null when the target fragment does not implement MessageDispatched, and then no toast or
   * callback happens.
   */
  private MessageDispatched mListener;

  /**
   * Wraps the contact with Parceler so it can travel in the arguments; onCreate throws without it,
   * so create the dialog through this factory.
   */
  public static SimpleMessageDialogFragment newInstance(AlrerelContact contact) {
    SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable(KEY_CONTACT, Parcels.wrap(contact));
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getArguments() != null) {
      mContact = Parcels.unwrap(getArguments().getParcelable(KEY_CONTACT));
    }
    if(mContact == null) {
      throw new IllegalArgumentException("Fragment requires contact object to be provided in the bundle");
    }
    // The uuid is preferred, and an empty or null uuid falls back to the layer id; nullToEmpty
    // turns a null layer id into an empty string for the binder.
    String identifier= TextUtils.isEmpty(mContact.getUuid())?mContact.getLayerId() :mContact.getUuid();
    mServiceBinder= new ServiceBinder(getActivity(), Strings.nullToEmpty(identifier));
    mValidator= new Validator(this);
    mValidator.setValidationListener(this);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A window feature has to be requested before the dialog content is set, so this runs first.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.simple_message_layout, container, false);
    // Binding must come before populateContactDetails, which writes to the bound views.
    ButterKnife.bind(this, view);
    getDialog().setCanceledOnTouchOutside(false);
    populateContactDetails();
    return view;
  }

  @Override public void onStart() {
    super.onStart();
    mServiceBinder.startAndBind();
  }

  @Override public void onStop() {
    super.onStop();
    mServiceBinder.release();
  }

  private void populateContactDetails() {
    mContactName.setText(getWelcomeMessage());
    Ui.moveCursorToEnd(mMessageText);
  }

  private CharSequence getWelcomeMessage() {
    // Fills the first_name placeholder of the string resource, and a null first name becomes empty
    // text.
    return Phrase.from(this, R.string.hi_name).put("first_name", Strings.nullToEmpty(mContact.getFirstName())).format();
  }

  public ServiceBinder getServiceBinder() {
    return mServiceBinder;
  }

  @OnClick(R.id.close) public void cancelDialog(View v) {
    dismiss();
  }

  @OnClick(R.id.send) public void sendMessage(View v) {
    // Gives no direct result: the validator calls back onValidationSucceeded or
    // onValidationFailed.
    mValidator.validate();
  }

  private String getMessageText() {
    return mMessageText.getText().toString().trim();
  }

  @Override public void onValidationSucceeded() {
    // The text is trimmed here in the same way the rule trimmed it during validation.
    sendMessage(getMessageText());
  }

  @Override
  public void onValidationFailed(View failedView, Rule<?> failedRule) {
    // Only an EditText gets focus and an inline error, and other failed views are ignored.
    if (failedView instanceof EditText) {
      failedView.requestFocus();
      ((EditText) failedView).setError(failedRule.getFailureMessage());
    }
  }

  @Override public void setTargetFragment(Fragment fragment, int requestCode) {
    super.setTargetFragment(fragment, requestCode);
    try {
      // If the cast fails, the error is logged and the listener keeps its previous value, so the
      // dialog still sends.
      mListener = (MessageDispatched) fragment;
    } catch (ClassCastException e) {
      Timber.e(fragment.getClass().getSimpleName()+" did not implement MessageDispatched interface");
    }
  }

  private void sendMessage(final String message) {
    Task.callInBackground(new Callable<AlrerelContact>() {
      @Override public AlrerelContact call() throws Exception {
        // Only a null uuid triggers the lookup, while an empty one is used as it is, unlike the
        // check in onCreate.
        if (mContact.getUuid() == null) {
          // Look up the full contact by layer id, keeping the current one if none is found
          AlrerelContact found= ContactsManager.getInstance().getContactByLayerId(mContact.getLayerId());
          mContact= found == null?mContact :found;
        }
        return mContact;
      }
    }).onSuccess(new Continuation<AlrerelContact, Object>() {
      @Override public Object then(Task<AlrerelContact> task) throws Exception {
        AlrerelContact contact= task.getResult();
        // The uuid can still be null here if the lookup found no contact.
        MessageData data= new MessageData(contact.getUuid(), message, "1-0-1");
        data.setLayerId(mContact.getLayerId());
        getServiceBinder().sendChatMessage(data);
        notifyMessageSent(message);
        dismiss();
        return null;
      }
    });
  }

  /**
   * The activity is read on the calling thread and the toast and callback are posted to the UI
   * thread.
   */
  private void notifyMessageSent(final String message) {
    if (mListener != null) {
      final Activity activity = getActivity();
      AlrerelApp.runOnUiThread(new Runnable() {
        @Override public void run() {
          Ui.toast(activity, R.string.message_sent);
          mListener.onMessageSent(mContact, message);
        }
      });
    }
  }
}
