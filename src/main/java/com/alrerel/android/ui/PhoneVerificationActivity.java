/*
 * Runs the PIN step of sign-up for a value read from an intent extra, normally a phone number. On
 * create it starts a two-minute countdown, listens for SMS broadcasts, and watches the hidden PIN
 * box; once four characters are present, from typing or from an SMS broadcast, it sends an
 * activation request through the account controller. Outcomes arrive as EventBus events handled on
 * the main thread: success stores the token, device state, company settings and profile, then
 * returns a result or opens the profile screen. When the countdown runs out or the call button is
 * tapped, a Sinch flash-call verification starts instead, and its success sends a verify request
 * carrying a freshly generated token. EmailVerificationActivity reuses this flow without the
 * countdown, call or SMS parts, and the bus registration in onCreate is paired with the unregister
 * in onDestroy.
 */
package com.alrerel.android.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Optional;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.contacts.ContactsSyncManager;
import com.alrerel.android.controllers.AccountController;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.ActivateErrorEvent;
import com.alrerel.android.events.ActivateSuccessEvent;
import com.alrerel.android.events.RequestEndEvent;
import com.alrerel.android.events.RequestStartEvent;
import com.alrerel.android.events.ResendPinErrorEvent;
import com.alrerel.android.events.ResendPinSuccessEvent;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.model.PhoneVerificationRequest;
import com.alrerel.android.network.response.ActivateResponse;
import com.alrerel.android.network.response.model.CompanySettings;
import com.alrerel.android.network.response.model.DeviceState;
import com.alrerel.android.network.response.model.User;
import com.alrerel.android.receiver.SmsBroadcastReceiver;
import com.alrerel.android.request.model.PinActivationRequest;
import com.alrerel.android.request.model.SignUpPhoneRequest;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.TouchDelegator;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.sinch.verification.Config;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.Callable;

import org.parceler.Parcels;

import timber.log.Timber;

public class PhoneVerificationActivity extends AbstractBaseActivity {

    private static final String APP_KEY = "YOUR_SINCH_APPLICATION_KEY";
    private AccountController mController;

    protected TextView mCountDownText;
    private CountDownTimer mCountDownTimer;

    /**
     * Registered through Ui.listenBroadcast for the app's pin action in startCountDown; it copies
     * a "pin" extra into the PIN box.
     */
    private SmsPinReceiver mSmsPinReceiver = new SmsPinReceiver();
    /**
     * Registered for the system SMS_RECEIVED action each time the countdown starts, and
     * unregistered with the pin receiver.
     */
    private SmsBroadcastReceiver mSmsBroadcastReceiver = new SmsBroadcastReceiver();
    private String countDownTextPrefix;
    /**
     * Read from the extra named by getExtraName() and sent in activate, verify and resend
     * requests; stays null when the extra is absent, and then the resend link text is not filled
     * in.
     */
    private String mDataToVerify = null;
    /**
     * Only used by resendPinRequest(); null when the intent carries no extras or no
     * "country_code".
     */
    private String countryCode = null;
    private boolean mRequestInProgress = false;

    private ContactsSyncManager mContactsSyncManager;
    private Handler handler;

    //Sinch
    private ProgressDialog mProgressDialog;
    /**
     * Replaced with a new GUID on every flash-call attempt; the same value goes to Sinch and to
     * the verify request in makeRequest(), so a verify always uses the latest attempt's token.
     */
    private String mCustomToken;
    /**
     * True between onPause and onResume; on activation success it decides whether a "verified"
     * notification is shown.
     */
    private boolean mInBackground;

    @BindView(R.id.control_input)
    protected EditText mPinBox;

    @BindView(R.id.resend_pin)
    protected TextView mResendPinText;

    @Nullable @BindView(R.id.progress_bar)
    ProgressBar mProgress;

    /**
     * One circle per PIN character, in digit order; highlightCircle fills them by index.
     */
    @BindViews({R.id.first, R.id.second, R.id.third, R.id.fourth})
    List<ImageView> mCircles;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());

        mDataToVerify = getIntentExtra();

        // Get country code
        if (getIntent() != null && getIntent().getExtras() != null) {
            countryCode = getIntent().getExtras().getString("country_code");
        }

        // The resend link text is only built when there is a value to format into it.
        if (mDataToVerify != null) {
            displayResendPinLink();
        }

        mContactsSyncManager = ContactsSyncManager.getInstance();
        // Registered before any request can be sent so that the onEventMainThread handlers below
        // receive every result.
        EventBus.getDefault().register(this);
        mController = AccountController.getInstance();

        mPinBox.addTextChangedListener(mPinChangeWatcher);
        mPinBox.setOnFocusChangeListener(mOnFocusListener);

        TouchDelegator.delegate(mResendPinText, 25);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The custom up arrow is only set on API 18 and above; older devices keep the default
            // indicator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                actionBar.setHomeAsUpIndicator(R.drawable.backbutton2);
        }

        countDownTextPrefix = getResources().getString(R.string.countdown_description);

        // The email subclass has no countdown, so mCountDownText and mCountDownTimer stay null
        // there; the same instanceof check guards their use in ActivateSuccessEvent handling and
        // in the resend click.
        if (!(this instanceof EmailVerificationActivity)) {
            mCountDownText = (TextView) findViewById(R.id.countdown);
            startCountDown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInBackground = true;
    }

    public int getLayoutResource() {
        return R.layout.pin_verification_layout;
    }

    private String getIntentExtra() {
        return getIntent().getStringExtra(getExtraName());
    }

    /**
     * Override in subclasses to customize intent extra read by this activity
     *
     * Defines what extra this activity should read.
     */
    public String getExtraName() {
        return "phone_number";
    }

    protected final AccountController getController() {
        return mController;
    }

    protected final String getData() {
        return mDataToVerify;
    }

    /**
     * Unregistering first lets this run again on every resend without registering the receivers
     * twice; on the first call nothing is registered yet and unregisterSmsReceivers swallows the
     * resulting exception.
     */
    private void startCountDown() {
        unregisterSmsReceivers();
        registerReceiver(mSmsBroadcastReceiver,
                new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        Ui.listenBroadcast(this, mSmsPinReceiver, new IntentFilter("com.alrerel.action.ACTION_SMS_PIN_RECEIVED"));

        // Starting the countdown timer
        mCountDownText.setVisibility(View.VISIBLE);
        mResendPinText.setVisibility(View.GONE);
        // Runs 120000 ms with a tick every 1000 ms; the shown value is whole seconds by integer
        // division, so 95400 ms left is shown as 95.
        mCountDownTimer = new CountDownTimer(120000L, 1000L) {

            public void onTick(long millisUntilFinished) {
                mCountDownText.setText(String.format(countDownTextPrefix, millisUntilFinished / 1000L));
            }

            public void onFinish() {
                mCountDownText.setVisibility(View.GONE);
                mResendPinText.setVisibility(View.VISIBLE);
                // Reaching the end switches to a flash-call verification of the same value; the
                // timer is only cancelled on activation success or destroy, so wrong PINs do not
                // stop this fallback.
                createVerification(mDataToVerify);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from starting a call after destroy, and dismissing
        // the dialog keeps it from outliving its window.
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        unregisterSmsReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation just closes the screen, with no result set; the call still falls
            // through to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void saveState() {
        ActivityState.saveCurrentState(getIntent(), this);
    }

    /**
     * Method to obtain the PIN input as a string.
     *
     * @return the users input, as a string
     */
    private String getPin() {
        return mPinBox.getText().toString().trim();
    }

    /**
     * Clearing focus and requesting it again 250 ms later makes the focus listener fire and show
     * the keyboard even if the box already had focus; the cursor is then put after the typed text.
     */
    @OnClick({ R.id.first, R.id.second, R.id.third, R.id.fourth })
    public void focusOnEditText(final ImageView imageView) {
        mPinBox.clearFocus();
        mPinBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPinBox.requestFocus();
                mPinBox.setSelection(getPin().length());
            }
        }, 250);
    }

    // IME handling begin
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = getImeService();
            if (imm != null) {
                imm.showSoftInput(mPinBox, 0);
            }
        }
    };

    /**
     * Showing is posted so it runs after the current view work; hiding first removes any queued
     * show so a pending post cannot reopen the keyboard.
     */
    protected final void setImeVisibility(boolean visible) {
        if (visible) {
            mPinBox.post(mShowImeRunnable);
        } else {
            mPinBox.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = getImeService();
            if (imm != null) {
                imm.hideSoftInputFromWindow(mPinBox.getWindowToken(), 0);
            }
        }
    }

    private InputMethodManager getImeService() {
        return(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private View.OnFocusChangeListener mOnFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                setImeVisibility(true);
            } else {
                setImeVisibility(false);
            }
        }
    };

    private TextWatcher mPinChangeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Despite its name this is the count of characters typed after trimming, so "12" gives
            // 2 and fills the first two circles.
            int digitsLeft = s.toString().trim().length();
            highlightCircle(digitsLeft);
            // Only exactly four characters trigger a submit; s is read when the delayed task runs,
            // so it sends whatever the box holds 250 ms later.
            if (digitsLeft == 4) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        makeRequest(s.toString());
                        mPinBox.clearFocus();
                        // Moving focus to the resend link takes it off the PIN box, which makes
                        // the focus listener hide the keyboard.
                        mResendPinText.requestFocus();
                    }
                }, 250);
            }
        }
    };

    private void highlightCircle(int digitsLeft) {
        for (int i = 0; i < mCircles.size(); i++) {
            if (i < digitsLeft) {
                mCircles.get(i).setBackgroundResource(R.drawable.phone_verification_pin);
            } else {
                mCircles.get(i).setBackgroundResource(R.drawable.ui_cell_pin);
            }
        }
    }

    /**
     * The outcome arrives later as ActivateSuccessEvent or ActivateErrorEvent; with no network
     * only a toast is shown and the typed PIN stays in the box.
     */
    protected void makeRequest(String pin) {
        if (Utils.isNetworkAvailable(this)) {
            PinActivationRequest request = new PinActivationRequest(mDataToVerify, pin);
            getController().activate(request);

        } else {
            Ui.toast(this, R.string.no_network_message);
        }
    }

    /**
     * Used after a successful flash call; it pairs the verified value with the token generated for
     * that call in createVerification.
     */
    protected void makeRequest() {
        if (Utils.isNetworkAvailable(this)) {
            PhoneVerificationRequest req = new PhoneVerificationRequest(mDataToVerify, mCustomToken);
            getController().verify(req);

        } else {
            Ui.toast(this, R.string.no_network_message);
        }
    }

    @Override
    public boolean enableUpdateApp() {
        return false;
    }

    // IME handling end

    public void onEventMainThread(RequestStartEvent event) {
        // Every request start hides the keyboard before showing the progress bar.
        setImeVisibility(false);
        mProgress.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(RequestEndEvent event) {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Handles a correct PIN or a successful verify: stops the countdown, stores credentials, then
     * either opens the next screen (email subclass) or hands the user back to the caller.
     */
    public void onEventMainThread(ActivateSuccessEvent event) {
        if (!(this instanceof EmailVerificationActivity)) {
            mCountDownTimer.cancel();
            mCountDownText.setVisibility(View.GONE);
        }

        onVerificationSuccess(event.getResult());

        if (PrefHelper.isContactStoredInDb()) {
        }

        if (this instanceof EmailVerificationActivity) {
            openNextActivity(event.getResult());
        } else {
            Timber.d("App in background: " + mInBackground);
            // When the screen is paused the user would not see it finish, so a sign-up verified
            // notification is shown.
            if (mInBackground) {
                NotificationDisplayManager.getInstance().createAndDisplaySignupVerifiedNotification();
            }

            // This intent is not started; it only carries the wrapped user and saved state back to
            // the calling activity through setResult.
            Intent resultIntent = new Intent(this, NewProfileActivity.class);
            resultIntent.putExtra("user", Parcels.wrap(event.getResult().getUser()));
            ActivityState.saveCurrentState(resultIntent, this);
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    private void startJob() {
        Timber.d("^^^ Starting the sync job");
        boolean isJobStarted = PrefHelper.isContactSyncJobStarted();
        if (!PrefHelper.isContactsSynced() && !isJobStarted) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    mContactsSyncManager.getContactsFromDbAndSync();
                    return null;
                }
            }).continueWith(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    if (task.isFaulted()) {
                        Timber.e(task.getError(), "Error while saving contact");
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Stops SMS listening, stores token, device state and company settings, sets the current
     * profile, and queues push registration when none is stored yet.
     */
    protected void onVerificationSuccess(final ActivateResponse result) {
        unregisterSmsReceivers();

        storeAuthToken(result);
        storeDeviceState(result);
        storeCompanySettings(result);

        ProfileManager manager = new ProfileManager(this);
        manager.setCurrentProfile(result.getUser());

        final String gcmRegistrationId = PrefHelper.getGCMRegistrationId();
        // A null stored id means push registration has not happened; the work is queued to
        // RegisterGcmIntentService with the job id from R.integer.register_gcm_service.
        if (gcmRegistrationId == null) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(getPackageName(), RegisterGcmIntentService.class.getName());
            intent.setComponent(comp);
            JobIntentService.enqueueWork(this,
                    comp,
                    getResources().getInteger(R.integer.register_gcm_service),
                    intent);

        }
    }

    private void storeCompanySettings(ActivateResponse activateResponse) {
        // A missing user, company or settings object leaves all stored company flags unchanged.
        if (activateResponse.getUser() != null && activateResponse.getUser().getCompany() != null) {
            CompanySettings companySettings = activateResponse.getUser().getCompany().settings;

            if (companySettings != null) {
                PrefHelper.setShouldHideCalendarFeature(companySettings.hideCalendar);
                PrefHelper.setShouldHideCompanyPhoneNumber(companySettings.hideCompanyNumbers);
                PrefHelper.setShouldSyncDeviceContacts(companySettings.syncDeviceContacts);
                PrefHelper.setisAppLockPinEnabled(companySettings.appLockEnabled);
                PrefHelper.setUseInternalStorage(companySettings.useInternalStorage);
                PrefHelper.blockRootedDevices(companySettings.blockRootedDevices);
            }
        }
    }

    /**
     * Besides the generic error handling, the PIN is cleared and the keyboard hidden so the user
     * can type a new code.
     */
    public void onEventMainThread(ActivateErrorEvent event) {
        new GenericRetrofitErrorHandler(this).handle(event.getError());
        Toast.makeText(this, getString(R.string.error_pin_text), Toast.LENGTH_LONG).show();
        hideSoftKeyboard();
        clearPin();
    }

    /**
     * Setting empty text also runs the watcher with a count of zero; the circles are reset here
     * directly as well.
     */
    public void clearPin() {
        for (int i = 0; i < mCircles.size(); i++) {
            mCircles.get(i).setBackgroundResource(R.drawable.ui_cell_pin);
        }
        mPinBox.setText("");
        mPinBox.requestFocus();
    }

    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        // Only a focused EditText has its keyboard hidden; any other focus leaves the keyboard as
        // it is.
        if (view instanceof EditText) {
            EditText et = (EditText) view;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    public void onEventMainThread(ResendPinSuccessEvent event) { }

    public void onEventMainThread(ResendPinErrorEvent event) {
        new GenericRetrofitErrorHandler(this).handle(event.getError());
    }

    /**
     * Expects the response to carry a user; the token goes both to preferences and to
     * AuthTokenManager.
     */
    private void storeAuthToken(ActivateResponse response) {
        User user = response.getUser();
        String authToken = user.getAccessToken();
        PrefHelper.setAuthToken(authToken);

        PrefHelper.setUserId(String.valueOf(user.getId()));

        AuthTokenManager.getInstance(this).set(authToken);

        // If company exists, save it
        if (user.getCompany() != null) {
            PrefHelper.setCompanyInfo(user.getCompany());
        }

        ProfileManager.getInstance().setCurrentProfile(user);

        // Deleting the self contact runs on a background thread and is not awaited, so later steps
        // do not wait for it.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Delete self contact if exists in DB
                ContactsManager.getInstance().deleteSelfFromDbIfExist();
                return null;
            }
        });
    }

    /**
     * Expects a user with a device state; the last message timetoken is stored as a string.
     */
    private void storeDeviceState(ActivateResponse response) {
        DeviceState state = response.getUser().getDeviceState();
        Timber.d("Device State: %s", state);
        PrefHelper.storeDeviceState(state);
        PrefHelper.storeLastTimeToken(String.valueOf(state.getLastMessageTimetoken()));
    }

    protected void openNextActivity(ActivateResponse result) {
        Intent intent = new Intent(this, NewProfileActivity.class);

        intent.putExtra("user", Parcels.wrap(result.getUser()));
        // Clearing the task means Back from the profile screen does not return to verification.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.resend_pin)
    public void resendPinClick(TextView textView) {
        // The resend result comes back as ResendPinSuccessEvent or ResendPinErrorEvent; the
        // countdown restarts at two minutes and the receivers are registered again.
        resendPinRequest();
        if (!(this instanceof EmailVerificationActivity)) {
            startCountDown();
        }
    }

    @OnClick(R.id.calling) @Optional
    public void makeCall(Button button) {
        Timber.d("Starting call verification on btn click: " + getIntentExtra());
        createVerification(getIntentExtra());
    }

    /**
     * One progress dialog is reused across attempts and only shown while the activity is not
     * finishing; Sinch reports the outcome to SinchVerificationListener.
     */
    private void createVerification(String phoneNumber) {
        Config config = SinchVerification.config().applicationKey(APP_KEY)
                .context(getApplicationContext()).build();
        VerificationListener listener = new SinchVerificationListener();

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage("Calling... " + phoneNumber);
        if (!isFinishing()) {
            mProgressDialog.show();
        }

        mCustomToken = Utils.generateGUID();
        Verification verification = SinchVerification.createFlashCallVerification(
                config, phoneNumber, mCustomToken, listener);
        verification.initiate();
    }

    /**
     * Dismisses the call dialog and shows the outcome word in a long toast.
     */
    private void hideProgress(String msg) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(this, "Call verification " + msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Called from countdown restart, verification success and destroy, so an
     * IllegalArgumentException for a receiver that is not registered is caught and only logged.
     */
    private void unregisterSmsReceivers() {
        try {
            unregisterReceiver(mSmsBroadcastReceiver);
            Ui.unlistenBroadcast(this, mSmsPinReceiver);
        } catch (IllegalArgumentException e) {
            Timber.e("Receivers not registered");
        }
    }

    /**
     * Bridges Sinch flash-call callbacks to this activity; both failure callbacks only close the
     * dialog and show a toast.
     */
    class SinchVerificationListener implements VerificationListener {

        @Override
        public void onInitiated() {
            Timber.d("Initialized!");
        }

        @Override
        public void onInitiationFailed(Exception e) {
            Timber.e("Verification initialization failed: " + e.getMessage());
            hideProgress("failed");
        }

        @Override
        public void onVerified() {
            Timber.d("Verified!");
            // A verified call ends SMS listening before the verify request is sent with the
            // current token.
            unregisterSmsReceivers();
            hideProgress("success");
            makeRequest();
        }

        @Override
        public void onVerificationFailed(Exception e) {
            Timber.e("Verification failed: " + e.getMessage());
            hideProgress("failed");
        }
    }

    /**
     * Sends the value, country code, UTC offset and device locale so a new PIN can be issued.
     */
    protected void resendPinRequest() {
        SignUpPhoneRequest request = new
                SignUpPhoneRequest(mDataToVerify, countryCode, Utils.getUtcTimeOffset(), Utils.getDeviceLocale());
        getController().resendPinByPhone(request);
    }

    protected void displayResendPinLink() {
        // The formatted number fills the phone_number placeholder of the resend text.
        String phoneNumber = PhoneNumberUtils.formatNumber(mDataToVerify);
        CharSequence resetPinText = Phrase.from(this, R.string.resend_pin_code_text)
                .put("phone_number", phoneNumber)
                .format();
        mResendPinText.setText(resetPinText);
    }

    private boolean isRequestPending() {
        return mRequestInProgress;
    }

    /**
     * SMS pin receiver
     */
    public class SmsPinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String pin = intent.getStringExtra("pin");
                Timber.d("Sms pin receiver");
                if (pin != null) {
                    mPinBox.setText(pin);
                }
            }
        }

    }
}
