// Stand-in for Sinch verification (not served): a flash call through the verification service (the stand-in
// server's verification host). initiate() asks it to call the number and gets the caller-id filter; the device
// then watches incoming calls (PHONE_STATE broadcasts), and the first ringing call that matches is reported back
// as the caller id seen. The service confirms it and keeps the custom token as verified, which the app's backend
// checks when the app sends it. Any failure is reported to the listener on the main thread.
package com.sinch.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import bolts.Continuation;
import bolts.Task;
import timber.log.Timber;

public class Verification {
    /**
     * Unlike the Sinch SDK, which talks to Sinch's own service, requests go to a reserved .example
     * host that the local Backend answers.
     */
    private static final String API = "https://verification.sinch.example/verification/v1/verifications";
    private final Config mConfig;
    private final String mPhoneNumber;
    private final String mCustom;
    private final VerificationListener mListener;
    private String mCliFilter;

    private final BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String cli = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
                    && cli != null && cli.matches(mCliFilter)) {
                context.unregisterReceiver(this);
                JsonObject flashCall = new JsonObject();
                flashCall.addProperty("cli", cli);
                JsonObject body = new JsonObject();
                body.addProperty("method", "flashCall");
                body.add("flashCall", flashCall);
                call("PUT", API + "/number/" + mPhoneNumber, body).onSuccess(new Continuation<JsonObject, Void>() {
                    @Override
                    public Void then(Task<JsonObject> task) {
                        if ("SUCCESSFUL".equals(task.getResult().get("status").getAsString())) {
                            mListener.onVerified();
                        } else {
                            mListener.onVerificationFailed(new Exception("the call from " + cli + " was not confirmed"));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        if (task.isFaulted()) {
                            mListener.onVerificationFailed(task.getError());
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        }
    };

    Verification(Config config, String phoneNumber, String custom, VerificationListener listener) {
        mConfig = config;
        mPhoneNumber = phoneNumber;
        mCustom = custom;
        mListener = listener;
    }

    public void initiate() {
        Timber.d("Flash call verification of %s (key %s, custom %s)", mPhoneNumber, mConfig.mApplicationKey, mCustom);
        JsonObject identity = new JsonObject();
        identity.addProperty("type", "number");
        identity.addProperty("endpoint", mPhoneNumber);
        JsonObject body = new JsonObject();
        body.add("identity", identity);
        body.addProperty("method", "flashCall");
        body.addProperty("custom", mCustom);
        call("POST", API, body).continueWith(new Continuation<JsonObject, Void>() {
            @Override
            public Void then(Task<JsonObject> task) {
                if (task.isFaulted()) {
                    mListener.onInitiationFailed(task.getError());
                } else {
                    mCliFilter = task.getResult().getAsJsonObject("flashCall").get("cliFilter").getAsString();
                    mConfig.mContext.registerReceiver(mCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                    mListener.onInitiated();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private Task<JsonObject> call(final String method, final String url, final JsonObject body) {
        return Task.callInBackground(() -> {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).header("Application-Key",
                    String.valueOf(mConfig.mApplicationKey)).method(method, RequestBody.create(
                    MediaType.parse("application/json"), body.toString())).build()).execute();
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + url + ": " + response.code());
            }
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        });
    }
}
