/*
 * Email version of PhoneVerificationActivity's PIN flow, with its own layout, extra key, requests,
 * progress text and resend text. On success with a company attached, it stores the company details
 * in PrefHelper, deletes the self contact in the background, broadcasts a profile update and
 * replaces the current profile. It resets the app when the stored identity no longer matches.
 * openNextActivity moves on to CompanyContactsCardActivity. onStart saves the intent state each
 * time, and a successful verification clears it.
 */
package com.alrerel.android.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.RequestEndEvent;
import com.alrerel.android.events.RequestStartEvent;
import com.alrerel.android.network.response.ActivateResponse;
import com.alrerel.android.network.response.model.User;
import com.alrerel.android.request.model.EmailActivationRequest;
import com.alrerel.android.request.model.EmailPinRequest;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ProgressManager;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.squareup.phrase.Phrase;

import java.util.concurrent.Callable;

public class EmailVerificationActivity extends PhoneVerificationActivity {

	private static final String TAG = EmailVerificationActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		modifyActionBarDisplay();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void modifyActionBarDisplay() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				actionBar.setHomeAsUpIndicator(R.drawable.backbutton2);
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.email_verification_layout;
	}

	@Override
	public String getExtraName() {
		return "user_email";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Falls through to the superclass after finish, like ConversationSettingsActivity's up
		// handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void makeRequest(String pin) {
		// With no network the PIN is cleared and a toast shown, and no request is sent.
		if (Utils.isNetworkAvailable(this)) {
			EmailActivationRequest activateRequest = new EmailActivationRequest(
					this.getData(), pin);
			getController().activate(activateRequest);
		} else {
			clearPin();
			Ui.toast(this, R.string.no_network_message);
		}
	}

	@Override
	public void onEventMainThread(RequestStartEvent event) {
		setImeVisibility(false);
		ProgressManager.showProgress(EmailVerificationActivity.this,
				R.string.email_verify_text);
	}

	@Override
	public void onEventMainThread(RequestEndEvent event) {
		ProgressManager.hideProgress();
	}

	@Override
	protected void onVerificationSuccess(ActivateResponse result) {
		// Computed before super.onVerificationSuccess and before setCurrentProfile below, so it
		// compares against the profile held before this success is applied.
		boolean isResetRequired = result.getUser() != null
				&& result.getUser().getCompany() != null
				&& isResetRequired(result.getUser());
		super.onVerificationSuccess(result);
		ActivityState.clearSavedState(this);
		if (result.getUser() != null && result.getUser().getCompany() != null) {
			PrefHelper.setCompanyEmailVerified(true);
			// The numeric company id is stored as a string, which is the form isResetRequired
			// compares against.
			PrefHelper.setCompanyId(result.getUser().getCompany().getId()
					+ "");
			PrefHelper.setCompanyName(result.getUser().getCompany()
					.getName());
			PrefHelper.setCompanyEmail(result.getUser().getEmail());

			// Runs on a Bolts background thread and is not awaited, so the broadcast and profile
			// update below can happen before the deletion finishes.
			Task.callInBackground(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					ContactsManager contactsManager = ContactsManager
							.getInstance();
					contactsManager.deleteSelfFromDbIfExist();
					return null;
				}
			});
			Ui.sendBroadcast(EmailVerificationActivity.this,
					IntentFactory.profileUpdated());
			ProfileManager.getInstance().setCurrentProfile(result.getUser());
			LogUtils.d(TAG, "(A)Layer ID: "+result.getUser().getLayerId()+
					" Company ID: "+result.getUser().getCompany().getId());
			if(isResetRequired) {
				LogUtils.d(TAG, "Resetting App");
				AlrerelApp.resetApp();
			}
		}
	}

	/**
	 * True when the layer id differs, the access token differs, or a non-empty stored company id
	 * differs. For example, a stored "12" against company 12 matches, and an empty or null stored
	 * id passes the company test. currentUser.getCompany() must be non-null, which the caller
	 * checks.
	 */
	private boolean isResetRequired(User currentUser) {
		boolean isResetRequired = false;
		ProfileManager profileManager = ProfileManager.getInstance();

		LogUtils.d(TAG, "(B)Layer ID: "+profileManager.getLayerId()+
				" Company ID: "+profileManager.getCompanyId());

		isResetRequired = !(profileManager.getLayerId().equals(currentUser.getLayerId()))
				|| !(profileManager.getCompanyId() == null || profileManager
				.getCompanyId().isEmpty() || profileManager
				.getCompanyId().equals("" + currentUser.getCompany().getId()))
				|| !(profileManager.getAccessToken().equals(currentUser
				.getAccessToken()));

		return isResetRequired;
	}

	@Override
	protected void openNextActivity(ActivateResponse result) {
		// Starts the next screen, then returns RESULT_OK and closes this one.
		Intent intent = new Intent(EmailVerificationActivity.this,
				CompanyContactsCardActivity.class);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void resendPinRequest() {
		EmailPinRequest pinRequest = new EmailPinRequest(this.getData());
		getController().resendPinByEmail(pinRequest);
	}

	@Override
	protected void displayResendPinLink() {
		// The email from getData() fills the "phone_number" placeholder of the shared resend
		// string.
		CharSequence resendText = Phrase.from(this,
				R.string.resend_pin_code_text).put("phone_number", this.getData())
				.format();
		mResendPinText.setText(resendText);
	}

	@Override
	protected void saveState() {
		ActivityState.saveCurrentState(getIntent(), this);
	}

	@Override
	protected void onStart() {
		// State is saved on every start, so the latest intent is always what is stored.
		super.onStart();
		saveState();
	}
}
