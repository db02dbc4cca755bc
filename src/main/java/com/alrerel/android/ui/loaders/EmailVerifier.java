/*
 * Drives email PIN verification: makeRequest sends the address and PIN through AccountController,
 * resendPinRequest asks for a new PIN, and the outcomes come back as EventBus events handled on
 * the main thread. The constructor registers the instance with the default EventBus, so events
 * reach it as soon as it is built. On activation success the token, user id, device state and
 * profile are saved to preferences before the listener is told; activation errors go straight to
 * the listener, and resend outcomes are shown to the user.
 */
package com.alrerel.android.ui.loaders;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.widget.Toast;

import bolts.Task;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.AccountController;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.ActivateErrorEvent;
import com.alrerel.android.events.ActivateSuccessEvent;
import com.alrerel.android.events.ResendPinErrorEvent;
import com.alrerel.android.events.ResendPinSuccessEvent;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.network.response.ActivateResponse;
import com.alrerel.android.network.response.model.DeviceState;
import com.alrerel.android.network.response.model.User;
import com.alrerel.android.request.model.EmailActivationRequest;
import com.alrerel.android.request.model.EmailPinRequest;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class EmailVerifier {

  private static final String TAG = EmailVerifier.class.getName();
  private AccountController mController = AccountController.getInstance();
  private Context mContext;
  private String mDataToVerify;
  private onEmailVerification mListener;

  public EmailVerifier(String data, onEmailVerification listener, Context context) {
    mDataToVerify = data;
    mListener = listener;
    mContext = context;
    EventBus.getDefault().register(this);
  }

  protected final AccountController getController() {
    return mController;
  }

  protected final String getData() {
    return mDataToVerify;
  }

  public void resendPinRequest() {
    EmailPinRequest request = new EmailPinRequest(getData());
    getController().resendPinByEmail(request);
  }

  public void makeRequest(String pin) {
    // With no network nothing is sent and only a toast is shown, so this call produces neither an
    // ActivateSuccessEvent nor an ActivateErrorEvent.
    if (!Utils.isNetworkAvailable(mContext)) {
      Ui.toast(mContext, R.string.no_network_message);
    } else {
      EmailActivationRequest request = new EmailActivationRequest(getData(), pin);
      getController().activate(request);
    }
  }

  protected void onVerificationSuccess(ActivateResponse result) {
    LogUtils.d(TAG, "Before Activation: Layer ID: "+ProfileManager.getInstance().getLayerId());
    // Credentials are saved first, then the device state, then the profile from the same response
    // user.
    storeAuthToken(result);
    storeDeviceState(result);
    ProfileManager.getInstance().setCurrentProfile(result.getUser());

    // Register for push if no registration id is stored yet
    String gcmRegistrationId = PrefHelper.getGCMRegistrationId();
    // Push registration is queued only when no registration id is stored yet, using a job id read
    // from an integer resource.
    if(gcmRegistrationId == null) {
      Intent intent = new Intent();
      ComponentName comp = new ComponentName(mContext.getPackageName(),
              RegisterGcmIntentService.class.getName());
      intent.setComponent(comp);
      JobIntentService.enqueueWork(mContext, comp,
              mContext.getResources().getInteger(R.integer.register_gcm_service), intent);
    }

    LogUtils.d(TAG, "After Activation: Layer ID: "+ProfileManager.getInstance().getLayerId());
    // Company fields are saved only when the user has a company; the id is stored as text, so id
    // 42 becomes "42".
    if(result.getUser() != null && result.getUser().getCompany() != null) {
      PrefHelper.setCompanyEmailVerified(true);
      PrefHelper.setCompanyId(result.getUser().getCompany()
              .getId()+"");
      PrefHelper.setCompanyName(result.getUser().getCompany()
              .getName());
      PrefHelper.setCompanyEmail(result.getUser().getEmail());

      // Removing the own contact from the local database runs on a background thread through
      // Bolts, off this main-thread handler.
      Task.callInBackground(new Callable<Object>() {
        @Override public Object call() throws Exception {
          ContactsManager.getInstance().deleteSelfFromDbIfExist();
          return null;
        }
      });

      // Broadcasts the profile change so other screens can pick up the new company data.
      Ui.sendBroadcast(mContext, IntentFactory.profileUpdated());
    }
  }

  private void storeAuthToken(ActivateResponse response) {
    User user = response.getUser();

    String authToken = user.getAccessToken();
    PrefHelper.setAuthToken(authToken);
    Timber.d("Access Token stored");
    PrefHelper.setUserId(String.valueOf(user.getId()));
    // The token is kept both in preferences and in AuthTokenManager.
    AuthTokenManager.getInstance(mContext).set(authToken);

    if(user.getCompany() != null) {
      PrefHelper.setCompanyInfo(user.getCompany());
    }
    ProfileManager.getInstance().setCurrentProfile(user);

    Task.callInBackground(new Callable<Object>() {
      @Override public Object call() throws Exception {
        ContactsManager.getInstance().deleteSelfFromDbIfExist();
        return null;
      }
    });
  }


  private void storeDeviceState(ActivateResponse response) {
    DeviceState deviceState = response.getUser().getDeviceState();
    Timber.d("Device State: %s", deviceState);

    PrefHelper.storeDeviceState(deviceState);
    // The last message timetoken is stored in its string form.
    PrefHelper.storeLastTimeToken(String.valueOf(deviceState.getLastMessageTimetoken()));
  }

  /**
   * Local state is saved before onActivateSuccess, so the listener can already read the stored
   * token and profile.
   */
  public void onEventMainThread(ActivateSuccessEvent event) {
    onVerificationSuccess(event.getResult());
    mListener.onActivateSuccess();
  }

  public void onEventMainThread(ActivateErrorEvent event) {
    mListener.onActivateError(event);
  }

  public void onEventMainThread(ResendPinSuccessEvent event) {
    Toast.makeText(mContext, "PIN sent successfully", Toast.LENGTH_SHORT).show();
  }

  public void onEventMainThread(ResendPinErrorEvent event) {
    // Requires mContext to be an Activity, since it is cast for the error handler.
    new GenericRetrofitErrorHandler((Activity) mContext).handle(
            event.getError());
  }

  /**
   * Callback through which activation results reach the caller that created the verifier.
   */
  public interface onEmailVerification {
    void onActivateSuccess();
    void onActivateError(ActivateErrorEvent event);
  }

}
