// Stand-in for Sinch verification (not served): no call service is on this device, so a flash call never comes.
// initiate() reports, on the main thread, that the request started and then that the verification failed; the
// app then carries on with the PIN it gets by SMS. It never reports onVerified, which would have the app send
// the custom token as proof of a call that no one made.
package com.sinch.verification;

import android.os.Handler;

import timber.log.Timber;

public class Verification {
    private final Config mConfig;
    private final String mPhoneNumber;
    private final String mCustom;
    private final VerificationListener mListener;

    Verification(Config config, String phoneNumber, String custom, VerificationListener listener) {
        mConfig = config;
        mPhoneNumber = phoneNumber;
        mCustom = custom;
        mListener = listener;
    }

    public void initiate() {
        Timber.d("Flash call verification of %s (key %s, custom %s)", mPhoneNumber, mConfig.mApplicationKey, mCustom);
        new Handler(mConfig.mContext.getMainLooper()).post(() -> {
            mListener.onInitiated();
            mListener.onVerificationFailed(new Exception("no flash call reached " + mPhoneNumber));
        });
    }
}
