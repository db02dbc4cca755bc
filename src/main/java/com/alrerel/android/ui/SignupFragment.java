/*
 * Collects a phone number for sign-up. The Required rule on mPhone is checked by a Validator, and
 * on success the keyboard is hidden and a SignupSubmitEvent with the full number and the dialing
 * prefix is posted on the default EventBus. The prefix and country name are filled in from the
 * device, and picking a country in CountryPhonePrefixActivity replaces both labels. Views are
 * bound in onCreateView and unbound in onDestroyView.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.events.SignupSubmitEvent;
import com.alrerel.android.utils.CountryToPhone;
import com.alrerel.android.utils.PhoneUtils;
import com.alrerel.android.utils.Ui;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import de.greenrobot.event.EventBus;

public class SignupFragment extends Fragment implements Validator.ValidationListener {

    @Required(messageResId = R.string.registration_phone_required, order = 1)
    @BindView(R.id.phone_number)
    protected EditText mPhone;

    @BindView(R.id.isd_code)
    protected TextView mPhonePrefix;

    @BindView(R.id.country_code)
    protected TextView mCountryPrefix;

    private Validator mValidator;

    /**
     * Matched in onActivityResult to recognise the country picker's reply.
     */
    private static final int REQUEST_CODE = 5;

    Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The validator reads the rule annotations on this fragment's fields and reports its
        // result to the listener callbacks below.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }

    private void autoPopulateCountryDetails() {
        // The mapping is loaded from the asset file each time the view is created, and the ISO
        // code picks the country name.
        final CountryToPhone countryToPhone = CountryToPhone.loadFromFile(getActivity(),
                "icc/country_code_to_icc.json");
        final String iso = PhoneUtils.getCountryIso(getActivity());
        mPhonePrefix.setText("+" + PhoneUtils.getCountryCode(getActivity()));
        mCountryPrefix.setText(countryToPhone.getCountryName(iso));
    }

    @OnClick(R.id.country_code)
    public void chooseCountryCode(TextView tv) {
        Intent intent = new Intent(getActivity(), CountryPhonePrefixActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Integer math gives 5% padding: a 720 px wide, 1280 px tall screen gets 36 px left and
        // right and 64 px on top, with no bottom padding.
        int w = displaymetrics.widthPixels * 5 / 100;
        int h = displaymetrics.heightPixels * 5 / 100;

        view.setPadding(w, h, w, 0);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the views, so both labels exist here.
        autoPopulateCountryDetails();
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.signup_user)
    public void signUp(Button btn) {
        mValidator.validate();
    }


    @Override
    public void onValidationFailed(View view, Rule<?> failedRule) {
        // Focus moves to the failing field, and the rule's message is shown as its error.
        if (view instanceof EditText) view.requestFocus();
        ((EditText) view).setError(failedRule.getFailureMessage());
    }

    @Override
    public void onValidationSucceeded() {
        PhoneUtils.hideKeyboard(getActivity());
        EventBus.getDefault().post(new SignupSubmitEvent(getPhoneNumber(), getCountryCode()));
    }

    private String getPhoneNumber() {
        // The regex strips leading zeros but keeps one character: "0012" gives "12" and "000"
        // gives "0". With prefix "+44" and input "0123 456", the result is "+44123 456", and
        // stripSeparators turns it into "+44123456".
        String phoneNumber = mPhone.getText().toString().trim().replaceFirst("^0+(?!$)", "");
        return PhoneNumberUtils.stripSeparators(getCountryCode() + phoneNumber);
    }

    private String getCountryCode() {
        return mPhonePrefix.getText().toString().trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or another request code leaves both labels unchanged.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String countryName = data.getStringExtra("countryName");
            String countryPrefix = data.getStringExtra("countryPrefix");
            mCountryPrefix.setText(countryName);
            mPhonePrefix.setText(countryPrefix);
        }
    }

    @OnClick(R.id.term_service)
    public void onTermService() {
        Uri uri = Uri.parse("http://company.example/terms-of-use/");
        Intent bIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
        // When no app can handle the link, a toast is shown instead of a crash.
        try {
            startActivity(bIntent);
        } catch (ActivityNotFoundException e) {
            Ui.toast(getActivity(), "No app found");
        }
    }
}
