/*
 * Provides a card date field that shows dates in the device's default date format and reports them
 * in the picker fragment's format. getView restores the text and opens the picker on tap. Typing
 * or picking a date runs the text watcher, which copies the text into userEnteredValue and
 * persists it through updateDB. getResponse checks emptiness, then, if afterDateInput is set, that
 * this date falls strictly after that one. It then converts the value to the picker format.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateInput extends CardInput implements DatePickerFragment.OnDateSetListener {

    public String afterUuid;
    /**
     * When set, this date must be strictly later than that input's; getResponse parses both
     * userEnteredValue strings in the display format to compare them.
     */
    public DateInput afterDateInput;
    /**
     * This is the display format, the default-style date instance for the default locale, shared
     * by all instances; the other format used here is the picker fragment's.
     */
    public static final DateFormat simpleDateFormatter = DateFormat.getDateInstance();

    public DateInput(String title) {
        this.title = title;
    }

    @Override
    public View getView(final Context context, final ViewGroup container, CardResponse.Response inputsResponse) {
        View childInnerView = LayoutInflater.from(context).inflate(R.layout.card_date_view, container, false);
        childInnerView.setTag(this);
        final TextView title = (TextView) childInnerView.findViewById(R.id.title);
        setTitle(title);
        final EditText dateInputContainer = (EditText) childInnerView.findViewById(R.id.date_input_container);
        dateInputContainer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Fires for typed text and for text set by getView or onDateSet, so every change lands
            // in userEnteredValue and is written to the database.
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    userEnteredValue = s.toString();
                    title.setError(null);
                    updateDB();
                }
            }
        });
        // A tap opens the picker; the context must be an AppCompatActivity or the cast throws.
        dateInputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateFragment((AppCompatActivity) context);
            }
        });
        // Text priority is the stored answer (field disabled), then the user's value, then the
        // default. The stored answer and default are parsed with the picker format, the user's
        // value with the display format, and each is shown in the display format. A parse
        // failure is only logged and leaves the field as it was.
        if (inputsResponse != null && inputsResponse instanceof CardResponse.StringResponse) {
            CardResponse.StringResponse response = (CardResponse.StringResponse) inputsResponse;
            dateInputContainer.setEnabled(false);
            try {
                // An optional date submitted empty is stored with a null answer and shows nothing.
                if (response.answer != null) {
                    dateInputContainer.setText(simpleDateFormatter.format(DatePickerFragment.simpleDateFormatter.parse(response.answer)));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (userEnteredValue != null) {
            try {
                // The user's value is already in display format, so it is parsed and reformatted
                // in that same format.
                dateInputContainer.setText(simpleDateFormatter.format(simpleDateFormatter.parse(userEnteredValue)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (defaultValue != null) {
            try {
                dateInputContainer.setText(simpleDateFormatter.format(DatePickerFragment.simpleDateFormatter.parse(defaultValue)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Set from the field's display text, so later parses with the display format can read
            // it.
            userEnteredValue = dateInputContainer.getText().toString();
        }
        inputView = new WeakReference<View>(childInnerView);
        return childInnerView;
    }

    /**
     * The picker reports back to onDateSet on this input.
     */
    private void showDateFragment(AppCompatActivity context) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setListener(this);
        newFragment.show(context.getSupportFragmentManager(), "datePicker");
    }

    @Override
    public CardResponse.Response getResponse() {
        CardResponse.Response response;
        // A null return means a local error is already shown. A plain Response carries a message
        // for a failure that names another field.
        // A cleared field holds an empty string and counts as empty.
        if (shouldValidate && TextUtils.isEmpty(userEnteredValue)) {
            showError("Cannot be empty");
            response = null;
        } else {
            if (afterDateInput != null) {
                // Only null counts as missing here; the returned message names the other field.
                if (afterDateInput.userEnteredValue == null) {
                    afterDateInput.showError("Cannot be empty");
                    response = new CardResponse.Response(afterDateInput.title + " cannot be empty");
                    return response;
                }
                // Reached only when validation is off, since an empty value already failed the
                // first check.
                if (userEnteredValue == null) {
                    showError("Cannot be empty");
                    response = null;
                    return response;
                }
                try {
                    Date currentDate = simpleDateFormatter.parse(userEnteredValue);
                    Date afterDate = simpleDateFormatter.parse(afterDateInput.userEnteredValue);
                    // Equal dates fail too, e.g. the same day in both fields makes after() false.
                    if (!currentDate.after(afterDate)) {
                        showError("Should be after " + afterDateInput.title);
                        response = new CardResponse.Response(title + " should be after " + afterDateInput.title);
                        return response;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    showError("Invalid Date");
                    response = null;
                    return response;
                }
            }
            try {
                // An empty value becomes a null answer; otherwise it is reparsed with the display
                // format and reformatted with the picker's.
                response = new CardResponse.StringResponse(title, uuid, type, TextUtils.isEmpty(userEnteredValue) ? null : DatePickerFragment.simpleDateFormatter.format(simpleDateFormatter.parse(userEnteredValue)), position).setShouldValidate(shouldValidate);
            } catch (ParseException e) {
                e.printStackTrace();
                showError("Invalid Date");
                response = null;
            }
        }
        return response;
    }

    @Override
    public void onDateSet(Calendar formatted) {
        // Needs a view built by getView; the new text goes through the text watcher, which updates
        // userEnteredValue and persists it.
        View v = inputView.get();
        if (v != null) {
            EditText container = (EditText) v.findViewById(R.id.date_input_container);
            container.setText(simpleDateFormatter.format(formatted.getTime()));
        }
    }
}
