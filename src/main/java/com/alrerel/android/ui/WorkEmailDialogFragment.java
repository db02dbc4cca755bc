/*
 * Non-cancelable dialog that collects a work email and then verifies it with a PIN. The Start
 * button runs Saripaar validation, with the required rule and the email regex on the same field.
 * Success creates an EmailVerifier for the trimmed email, sets the PIN page text and passes the
 * email to the WorkEmailAdded listener. The ViewSwitcher moves to the PIN page only through
 * showNext. PinLayout reports the entered PIN to onPinEnter, which forwards it to the verifier,
 * and the verifier reports back through onActivateSuccess or onActivateError. Each verifier is
 * unregistered from the EventBus when it is replaced and in onDestroy.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.events.ActivateErrorEvent;
import com.alrerel.android.ui.loaders.EmailVerifier;
import com.alrerel.android.ui.loaders.PinLayout;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.Ui;
import com.google.common.base.Strings;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

public class WorkEmailDialogFragment extends DialogFragment implements Validator.ValidationListener,
    PinLayout.OnPinLayoutEvent, EmailVerifier.onEmailVerification {

  EditText mEmail;
  Button mStart;
  ViewSwitcher mViewSwitcher;
  TextView emailPinSent;
  PinLayout mPinLayout;

  EmailVerifier mEmailVerifier;
  Validator mValidator;

  /**
   * This stays null unless set through setInviteListener. It is a plain field, so after the system
   * recreates the fragment it is null and onValidationSucceeded skips the callback.
   */
  private WorkEmailAdded mListener;

  /**
   * The listener is set before show() so that it is in place before the dialog can report an
   * email.
   */
  public static WorkEmailDialogFragment show(Activity activity, WorkEmailAdded listener) {
    WorkEmailDialogFragment fragment = new WorkEmailDialogFragment();
    fragment.setInviteListener(listener);
    fragment.show(activity.getFragmentManager(), "work_email_dialog");
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCancelable(false);
    mValidator = new Validator(this);
    mValidator.setValidationListener(this);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.work_email_dialog_fragment, null);
    mEmail = ButterKnife.findById(layout, R.id.email);
    mStart = ButterKnife.findById(layout, R.id.ok);
    mPinLayout = new PinLayout(layout, getActivity(), this);
    mViewSwitcher = ButterKnife.findById(layout, R.id.viewSwitcher);
    emailPinSent = ButterKnife.findById(layout, R.id.sent_work_email_pin);
    View changeWorkEmail = ButterKnife.findById(layout, R.id.change_work_email);
    changeWorkEmail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // This goes back to the email page. The old verifier stays until the next successful
        // validation replaces and unregisters it.
        mViewSwitcher.showPrevious();
      }
    });
    View resendPin = ButterKnife.findById(layout, R.id.resend_pin);
    resendPin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Precondition: a validation has succeeded, because mEmailVerifier is created only in
        // onValidationSucceeded.
        mEmailVerifier.resendPinRequest();
      }
    });
    mStart.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mValidator.validate();
      }
    });
    String failureMessage = getString(R.string.email_id_is_invalid_text);
    mValidator.put(mEmail, Rules.required(failureMessage, true));
    mValidator.put(mEmail,
        Rules.regex(failureMessage, "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$",
            true));
    builder.setTitle(R.string.premier_welcome).setView(layout).setCancelable(false);
    return builder.create();
  }

  @Override
  public void onValidationSucceeded() {
    // The email is trimmed so that surrounding spaces reach neither the verifier nor the listener.
    String email = mEmail.getText().toString().trim();
    // A verifier registers itself on the bus, so the one it replaces leaves it first.
    if (mEmailVerifier != null) {
      EventBus.getDefault().unregister(mEmailVerifier);
    }
    mEmailVerifier = new EmailVerifier(email, this, getActivity());
    CharSequence emailString =
        Phrase.from(getActivity(), R.string.verification_email_pin_title).put("email_id", email).format();
    emailPinSent.setText(emailString);
    // The listener is called only when it is set and the email is non-empty.
    if (mListener != null && !Strings.isNullOrEmpty(email)) {
      mListener.onAdd(email, this);
    }
  }

  @Override
  public void onValidationFailed(View failedView, Rule<?> failedRule) {
    // Only the failing rule's message is shown, and focus returns to the field.
    mEmail.setError(failedRule.getFailureMessage());
    mEmail.requestFocus();
  }

  @Override
  public void onPinEnter(String pin) {
    mEmailVerifier.makeRequest(pin);
  }

  @Override
  public void onActivateSuccess() {
    Ui.toast(getActivity(), "Email verification success");
    dismiss();
  }

  @Override
  public void onActivateError(ActivateErrorEvent event) {
    // The error goes to the generic handler, then a PIN error toast is shown. The PIN is cleared
    // so the user can enter it again.
    new GenericRetrofitErrorHandler(getActivity()).handle(event.getError());
    Toast.makeText(getActivity(), getString(R.string.error_pin_text), Toast.LENGTH_LONG).show();
    mPinLayout.hideSoftKeyboard();
    mPinLayout.clearPin();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mEmailVerifier != null) {
      EventBus.getDefault().unregister(mEmailVerifier);
    }
  }

  public void setInviteListener(WorkEmailAdded listener) {
    if (listener != null) {
      mListener = listener;
    }
  }

  /**
   * Flips the state based on whether Start is currently enabled, so calls must come in pairs: the
   * first disables the inputs and the second restores them.
   */
  public void toggleProgress() {
    if (mStart.isEnabled()) {
      mStart.setEnabled(false);
      mStart.setText(R.string.please_wait);
      mEmail.setEnabled(false);
    } else {
      mStart.setEnabled(true);
      mEmail.setEnabled(true);
      mStart.setText(R.string.premier_start);
    }
  }

  /**
   * Moves from the email page to the PIN page. The change_work_email link's showPrevious goes
   * back.
   */
  public void showNext() {
    mViewSwitcher.showNext();
  }

  /**
   * onAdd receives the dialog itself, so the callee can call toggleProgress and showNext on it.
   */
  public interface WorkEmailAdded {
    public void onAdd(String email, WorkEmailDialogFragment workEmailDialogFragment);
  }
}
