/*
 * Ties a text field to four circle views. The constructor registers as the field's watcher and as
 * the click listener on each circle. afterTextChanged then recolours every circle from the current
 * text and passes the PIN on. clearPin empties the field, which runs the same watcher, and the
 * keyboard is shown or hidden through the activity's input method service.
 */
package com.alrerel.android.ui.loaders;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alrerel.android.R;

/**
 * Drives a four-digit PIN entry inside a layout: a hidden input (control_input) and four circles
 * (first .. fourth) that fill as digits are typed. The fourth digit hands the PIN to the listener.
 */
public class PinLayout implements TextWatcher, View.OnClickListener {

    public interface OnPinLayoutEvent {
        void onPinEnter(String pin);
    }

    private static final int PIN_LENGTH = 4;

    private final Activity mActivity;
    private final OnPinLayoutEvent mListener;
    private final EditText mPinBox;
    private final ImageView[] mCircles;

    public PinLayout(View layout, Activity activity, OnPinLayoutEvent listener) {
        mActivity = activity;
        mListener = listener;
        // The layout must hold these five ids with these view types, or the casts and calls below
        // fail.
        mPinBox = (EditText) layout.findViewById(R.id.control_input);
        mCircles = new ImageView[]{(ImageView) layout.findViewById(R.id.first), (ImageView) layout.findViewById(R.id.second),
                (ImageView) layout.findViewById(R.id.third), (ImageView) layout.findViewById(R.id.fourth)};
        mPinBox.addTextChangedListener(this);
        for (ImageView circle : mCircles) {
            circle.setOnClickListener(this);
        }
    }

    /**
     * A tap on a circle puts the focus in the input and opens the keyboard.
     */
    @Override
    public void onClick(View v) {
        mPinBox.requestFocus();
        // Puts the cursor after the digits already typed, so new ones are appended rather than
        // inserted.
        mPinBox.setSelection(mPinBox.length());
        getIme().showSoftInput(mPinBox, 0);
    }

    public void clearPin() {
        mPinBox.setText("");
        mPinBox.requestFocus();
    }

    public void hideSoftKeyboard() {
        getIme().hideSoftInputFromWindow(mPinBox.getWindowToken(), 0);
    }

    private InputMethodManager getIme() {
        return (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so surrounding spaces neither fill circles nor count toward the length: "12 "
        // fills two circles.
        String pin = s.toString().trim();
        for (int i = 0; i < mCircles.length; i++) {
            // Circle i is filled while i is below the length: with "123", circles 0 to 2 are
            // filled and the fourth stays empty.
            mCircles[i].setBackgroundResource(i < pin.length() ? R.drawable.phone_verification_pin : R.drawable.ui_cell_pin);
        }
        // Only a length of exactly four reaches the listener; longer text fills all circles
        // without a call.
        if (pin.length() == PIN_LENGTH) {
            mListener.onPinEnter(pin);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
