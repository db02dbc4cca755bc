/*
 * Turns a Retrofit failure into an error dialog on the given activity. Network failures, including
 * a NoNetworkException cause, show the no-internet text. Otherwise the body is parsed as
 * ErrorResponse: the first API error's message is shown, code 9004 starts the PIN screen instead,
 * and a body without errors shows the generic error title.
 */
package com.alrerel.android.utils;

import android.app.Activity;

import com.alrerel.android.R;
import com.alrerel.android.exceptions.NoNetworkException;
import com.alrerel.android.network.response.ErrorResponse;
import com.alrerel.android.ui.LandingActivity;

import retrofit.RetrofitError;

public class GenericRetrofitErrorHandler {
    private Activity mActivity;

    public GenericRetrofitErrorHandler(Activity c) {
        mActivity = c;
    }

    public final Activity getContext() {
        return mActivity;
    }

    public void handle(RetrofitError retrofitError) {
        if(retrofitError.isNetworkError()) {
            showAlert(R.string.no_internet);
        }
        else if(retrofitError.getCause() instanceof NoNetworkException) {
            showAlert(R.string.no_internet);
        }
        else {
            ErrorResponse r;
            try {
                // Any parse failure is replaced by a fresh ErrorResponse, so the checks below
                // still run.
                r = (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
            }
            catch (Throwable t) {
                r = new ErrorResponse();
            }

            if(r != null && r.getErrors() != null && r.getErrors().length > 0) {
                // Only the first error is considered, even when the response lists several.
                ErrorResponse.ApiError err = r.getErrors()[0];
                if(err.getCode() == 9004) {
                    try {
                        LandingActivity activity = (LandingActivity) mActivity;
                        activity.startPinActivity();
                    }
                    catch (ClassCastException e) {
                        // Only a LandingActivity can start the PIN screen
                    }
                }
                else {
                    showAlert(err.getMessage());
                }
            }
            else {
                showAlert(R.string.title_error);
            }
        }
    }

    /**
     * The int is a string resource used as the message; the dialog title is always title_error.
     */
    private void showAlert(int title) {
        Ui.alert(mActivity, R.string.title_error, title);
    }

    private void showAlert(String message) {
        Ui.alert(mActivity, mActivity.getString(R.string.title_error), message);
    }
}
