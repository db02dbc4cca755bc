/*
 * Checks the typed work e-mail against the address pattern, confirms the network is available, and
 * asks the API to mail a PIN while the verify button is disabled. On success it opens
 * EmailVerificationActivity with the address and finishes; on failure it re-enables the button and
 * hands the error to the generic handler.
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.request.model.EmailVerifyRequest;
import com.alrerel.android.response.model.SignUpResponse;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Takes the work e-mail and has the server mail a PIN to it, then hands over to
 * EmailVerificationActivity, which passes its result on to this screen's caller.
 */
public class VerifyEmailActivity extends AbstractBaseActivity {

    private EditText mEmail;
    private View mVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        enableHomeUp();
        mEmail = (EditText) findViewById(R.id.email);
        mVerify = findViewById(R.id.verify_email);
        mVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPin();
            }
        });
    }

    private void sendPin() {
        // Trimmed so stray spaces around a pasted address do not fail the pattern; the same
        // trimmed value is sent in the extra.
        final String email = mEmail.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.email_id_is_invalid_text));
            return;
        }
        if (!Utils.isNetworkAvailable(this)) {
            Ui.toast(this, R.string.no_network_message);
            return;
        }
        // Stays disabled until the call returns, so repeated taps cannot send several PIN
        // requests.
        mVerify.setEnabled(false);
        AlrerelApp.getApi().verifyPhone(new EmailVerifyRequest(email, Utils.getUtcTimeOffset(), Utils.getDeviceLocale()),
                new Callback<SignUpResponse>() {
                    @Override
                    public void success(SignUpResponse signUpResponse, Response response) {
                        // FLAG_ACTIVITY_FORWARD_RESULT hands this screen's pending result target
                        // to the new activity. That works only if the caller used
                        // startActivityForResult, and finishing then removes this screen from the
                        // back stack.
                        startActivity(new Intent(VerifyEmailActivity.this, EmailVerificationActivity.class)
                                .putExtra("user_email", email).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mVerify.setEnabled(true);
                        new GenericRetrofitErrorHandler(VerifyEmailActivity.this).handle(error);
                    }
                });
    }
}
