/*
 * Runs the account REST calls for signup, pin or email activation, phone verification and pin
 * resend, and reports their results on the event bus. Each public method posts a start event and
 * then makes an asynchronous call. The shared callback for that call posts an end event, then a
 * success or error event carrying the response or the RetrofitError. One instance is created on
 * first use with the app's RestApi and the default EventBus, and it is reused from then on.
 */
package com.alrerel.android.controllers;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.RestApi;
import com.alrerel.android.events.ActivateErrorEvent;
import com.alrerel.android.events.ActivateSuccessEvent;
import com.alrerel.android.events.ResendPinErrorEvent;
import com.alrerel.android.events.ResendPinSuccessEvent;
import com.alrerel.android.events.auth.SignupErrorEvent;
import com.alrerel.android.events.auth.SignupSuccessEvent;
import com.alrerel.android.model.PhoneVerificationRequest;
import com.alrerel.android.network.response.ActivateResponse;
import com.alrerel.android.request.model.EmailActivationRequest;
import com.alrerel.android.request.model.EmailPinRequest;
import com.alrerel.android.request.model.PinActivationRequest;
import com.alrerel.android.request.model.SignUpPhoneRequest;
import com.alrerel.android.response.model.SignUpResponse;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountController extends AbstractBaseController {
    private RestApi mApi;
    private EventBus mBus;

    private static AccountController sInstance;

    /**
     * The first call builds the controller from the app's API and the default bus; every later
     * call returns that same object.
     */
    public static AccountController getInstance() {
        if (sInstance == null) {
            sInstance = new AccountController(AlrerelApp.getApi(), EventBus.getDefault());
        }
        return sInstance;
    }

    private AccountController(RestApi api, EventBus bus) {
        mApi = api;
        mBus = bus;
    }

    @Override
    protected EventBus getBus() {
        return mBus;
    }

    /**
     * Any call that starts here is always followed by exactly one end event, from either branch of
     * the callback.
     */
    public void signup(SignUpPhoneRequest phoneWrapper) {
        fireStartEvent();
        mApi.signUp(phoneWrapper, mSignupCallback);
    }

    public void activate(PinActivationRequest request) {
        fireStartEvent();
        mApi.accountActivation(request, mActivateCallback);
    }

    public void activate(EmailActivationRequest request) {
        fireStartEvent();
        mApi.emailActivationV1(request, mActivateCallback);
    }

    public void verify(PhoneVerificationRequest wrapper) {
        fireStartEvent();
        mApi.phoneVerification(wrapper, mActivateCallback);
    }

    public void resendPinByPhone(SignUpPhoneRequest wrapper) {
        fireStartEvent();
        mApi.resendPhonePin(wrapper, mResendPinCallback);
    }

    public void resendPinByEmail(EmailPinRequest wrapper) {
        fireStartEvent();
        mApi.resendEmailPin(wrapper, mResendPinCallback);
    }


    /**
     * In both branches the end event is posted before the result event, so subscribers see the
     * request end first and then receive its outcome.
     */
    private Callback<SignUpResponse> mSignupCallback = new Callback<SignUpResponse>() {

        @Override
        public void success(SignUpResponse signUpResponse, Response response) {
            fireEndEvent();
            getBus().post(new SignupSuccessEvent(signUpResponse, response));
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            fireEndEvent();
            getBus().post(new SignupErrorEvent(retrofitError));
        }
    };

    /**
     * Pin activation, email activation and phone verification all share this callback, so
     * subscribers get the same ActivateSuccessEvent or ActivateErrorEvent whichever of the three
     * was called.
     */
    private Callback<ActivateResponse> mActivateCallback = new Callback<ActivateResponse>() {

        @Override
        public void success(ActivateResponse result,
                            Response response) {
            fireEndEvent();
            getBus().post(new ActivateSuccessEvent(result, response));
            
        }

        @Override
        public void failure(RetrofitError error) {
            fireEndEvent();
            getBus().post(new ActivateErrorEvent(error));
        }
    };

    /**
     * Resend by phone and resend by email share this callback, and both are handled as the
     * SignUpResponse type.
     */
    private Callback<SignUpResponse> mResendPinCallback = new Callback<SignUpResponse>() {

        @Override
        public void success(SignUpResponse signUpResponse, Response response) {
            fireEndEvent();
            getBus().post(new ResendPinSuccessEvent(signUpResponse, response));
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            fireEndEvent();
            getBus().post(new ResendPinErrorEvent(retrofitError));
        }
    };

    private Callback<SignUpResponse> mProfileCallback = new Callback<SignUpResponse>() {
        @Override
        public void success(SignUpResponse result, Response response) {

        }

        @Override
        public void failure(RetrofitError error) {
        }
    };
}
