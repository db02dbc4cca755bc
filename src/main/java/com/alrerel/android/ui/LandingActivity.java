/*
 * Runs the entry flow for a new user. If ActivityState holds a saved intent, onCreate starts it
 * and finishes without building a UI. Otherwise it runs three landing slides, adds the sign-up
 * fragment and listens on the EventBus. A submit event stores the phone and country code and sends
 * the sign-up request, success opens the PIN screen with those values, and an error goes to the
 * generic handler. A successful PIN result carries an intent that this screen starts before
 * finishing.
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.controllers.AccountController;
import com.alrerel.android.events.SignupSubmitEvent;
import com.alrerel.android.events.auth.SignupErrorEvent;
import com.alrerel.android.events.auth.SignupSuccessEvent;
import com.alrerel.android.request.model.SignUpPhoneRequest;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.LandingContentSliderView;

import de.greenrobot.event.EventBus;

/**
 * The launcher. It resumes the onboarding step or screen saved in ActivityState; without one it
 * shows the landing slides and the phone sign-up form, then the PIN screen, whose result is the
 * profile screen to open next.
 */
public class LandingActivity extends AbstractBaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the PIN screen's result.
     */
    private static final int PIN_REQUEST = 1;

    private LandingContentSliderView mSlider;
    private String mPhoneNumber;
    private String mCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent savedState = ActivityState.getSavedState(this);
        if (savedState != null) {
            startActivity(savedState);
            finish();
            // Returning here leaves mSlider null and skips EventBus registration; onDestroy relies
            // on this to know whether to unregister.
            return;
        }
        setContentView(R.layout.activity_landing);
        mSlider = (LandingContentSliderView) findViewById(R.id.landing_slider);
        mSlider.addSlide(R.layout.landing_slide_1, 3000);
        mSlider.addSlide(R.layout.landing_slide_2, 3000);
        mSlider.addSlide(R.layout.landing_slide_3, 3000);
        mSlider.start();
        // After recreation the fragment manager restores the existing SignupFragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.signup_container, new SignupFragment()).commit();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mSlider stays null when a saved state was resumed instead.
        if (mSlider != null) {
            mSlider.stop();
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEventMainThread(SignupSubmitEvent event) {
        // Kept for startPinActivity, which passes them to the PIN screen once sign-up succeeds.
        mPhoneNumber = event.getPhoneNumber();
        mCountryCode = event.getCountryCode();
        AccountController.getInstance().signup(new SignUpPhoneRequest(mPhoneNumber, mCountryCode,
                Utils.getUtcTimeOffset(), Utils.getDeviceLocale()));
    }

    /**
     * EventBus calls the onEventMainThread handlers on the main thread, so they can start
     * activities and show errors directly.
     */
    public void onEventMainThread(SignupSuccessEvent event) {
        startPinActivity();
    }

    public void onEventMainThread(SignupErrorEvent event) {
        new GenericRetrofitErrorHandler(this).handle(event.getError());
    }

    public void startPinActivity() {
        Intent intent = new Intent(this, PhoneVerificationActivity.class);
        intent.putExtra("phone_number", mPhoneNumber);
        intent.putExtra("country_code", mCountryCode);
        startActivityForResult(intent, PIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PIN screen returns the NewProfileActivity intent to open next.
        if (requestCode == PIN_REQUEST && resultCode == RESULT_OK) {
            startActivity(data);
            finish();
        }
    }

    @Override
    public boolean enableUpdateApp() {
        return false;
    }
}
