/*
 * Provides a free-text field with an optional keyboard type, default value and fixed-length mask,
 * and validates it on submission. A TextWatcher copies every edit into userEnteredValue and calls
 * updateDB; when format is set, it rewrites the text to fit the mask as the user types.
 * getResponse checks the stored value for emptiness, then against a pattern chosen by subType or
 * against the mask. It returns null for an empty field, a plain Response carrying "title: message"
 * for a bad value, and a StringResponse otherwise.
 */
package com.alrerel.android.model.cards.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class TextInput extends CardInput {
    public String hint;
    public String subType;
    /**
     * Mask characters: 'X' accepts anything, while '-' and digits are fixed and inserted
     * automatically; the mask's length is the exact required length.
     */
    public String format;

    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_URL = "url";

    @Override
    public View getView(final Context context, ViewGroup viewGroup, CardResponse.Response inputsResponse) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_input_view, viewGroup, false);
        view.setTag(this);
        final TextView title = (TextView) view.findViewById(R.id.title);
        setTitle(title);
        final EditText editText = (EditText) view.findViewById(R.id.input_text);
        // The EditText is kept as a keyed tag so getResponse can refocus it through the weak view
        // reference.
        view.setTag(R.id.input_text, editText);
        editText.setText(userEnteredValue);
        editText.setHint(hint);
        // Unknown subTypes keep the layout's input type; number uses the phone keypad class.
        if (subType != null) {
            switch (subType) {
                case TYPE_EMAIL:
                    editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case TYPE_NUMBER:
                    editText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                    break;
                case TYPE_PASSWORD:
                    editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case TYPE_URL:
                    editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
                    break;
            }
        }
        // context is cast to Activity to reach its window; returning false lets the EditText still
        // handle the touch normally.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                return false;
            }
        });

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        editText.setTypeface(font);

        // A submitted answer locks the field. Otherwise a default fills the field when no value was restored.
        // Both writes happen before the watcher is added.
        if (inputsResponse != null && inputsResponse instanceof CardResponse.StringResponse) {
            CardResponse.StringResponse response = (CardResponse.StringResponse) inputsResponse;
            editText.setText(response.answer);
            editText.setEnabled(false);
        } else if (defaultValue != null && userEnteredValue == null) {
            editText.setText(defaultValue);
            userEnteredValue = defaultValue;
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    if (format != null) {
                        String value = editable.toString();

                        // Overlong text is cut first, with the watcher detached so this setText
                        // does not re-enter the method.
                        if (value.length() > format.length()) {
                            value = value.substring(0, format.length());
                            editText.removeTextChangedListener(this);
                            editText.setText(value);
                            editText.addTextChangedListener(this);
                        }
                        // Re-insert the separators and fixed digits the format prescribes
                        value = value.replaceAll("-", "");
                        // value grows as characters are inserted, so its length is rechecked each
                        // pass. With format "1-XXX" and typed "5": index 0 inserts '1', giving
                        // "15"; index 1 inserts '-', giving "1-5"; index 2 is 'X' and keeps '5'.
                        for(int i=0;i<value.length() && i<format.length();i++) {
                            char valueChar = value.charAt(i);
                            char formatChar = format.charAt(i);
                            // Dashes were stripped above, so valueChar is never '-' and every '-'
                            // position in the mask gets one inserted.
                            if (formatChar == '-' && valueChar != '-') {
                                value = value.substring(0, i) + formatChar + value.substring(i, value.length());
                            }
                            if (formatChar >= '0' && formatChar <= '9' && valueChar != formatChar) {
                                value = value.substring(0, i) + formatChar + value.substring(i, value.length());
                            }
                        }
                        // Insertions can push past the mask length, so the result is cut back to
                        // it.
                        if (value.length() > format.length()) {
                            value = value.substring(0, format.length());
                        }

                        // Written back with the watcher detached, then the cursor goes to the end
                        // so typing continues after any inserted characters.
                        editText.removeTextChangedListener(this);
                        editText.setText(value);
                        editText.addTextChangedListener(this);
                        editText.setSelection(value.length());
                        userEnteredValue = value;
                    } else {
                        userEnteredValue = editable.toString();
                    }
                    title.setError(null);
                }
                updateDB();
            }
        });
        inputView = new WeakReference<>(view);

        return view;
    }

    @Override
    public CardResponse.Response getResponse() {
        // Without validation the raw value, possibly null, is returned unchecked.
        if (!shouldValidate) {
            return new CardResponse.StringResponse(title, uuid, type, userEnteredValue, position).setShouldValidate(shouldValidate);
        }
        if (TextUtils.isEmpty(userEnteredValue)) {
            showError("Cannot be empty");
            return null;
        } else {
            // Patterns apply only when there is no mask; password has no pattern and passes any
            // non-empty value, and number accepts digits only.
            if (subType != null && format == null) {
                Pattern pattern = null;
                String errorMessage = null;
                switch (subType) {
                    case TYPE_EMAIL:
                        pattern = Patterns.EMAIL_ADDRESS;
                        errorMessage = "Not a valid email";
                        break;
                    case TYPE_URL:
                        pattern = Patterns.WEB_URL;
                        errorMessage = "Not a valid url";
                        break;
                    case TYPE_NUMBER:
                        pattern = Pattern.compile("^[0-9]*$");
                        errorMessage = "Not a valid number";
                        break;
                }
                if (pattern != null) {
                    if (!pattern.matcher(userEnteredValue).matches()) {
                        showError(errorMessage);
                        View view = inputView.get();
                        if (view != null) {
                            final EditText editText = (EditText) view.getTag(R.id.input_text);
                            editText.requestFocus();
                        }
                        // A bad value yields a Response built from the title and message rather
                        // than null, unlike the empty case.
                        return new CardResponse.Response(title + ": " + errorMessage);
                    }
                }
            } else if (format != null) {
                // The mask demands an exact length match, then every non-'X' character must equal
                // the value's: with format "1-XXX", "1-234" passes and "2-234" fails at index 0.
                if(format.length() != userEnteredValue.length()) {
                    String errorMessage = "Not a valid format";
                    showError(errorMessage);
                    return new CardResponse.Response(title + ": " + errorMessage);
                }
                for(int i=0;i<format.length();i++) {
                    if (format.charAt(i)!='X') {
                        if (userEnteredValue.charAt(i)!=format.charAt(i)) {
                            String errorMessage = "Not a valid format";
                            showError(errorMessage);
                            return new CardResponse.Response(title + ": " + errorMessage);
                        }
                    }
                }
            }
        }

        return new CardResponse.StringResponse(title, uuid, type, userEnteredValue, position).setShouldValidate(shouldValidate);
    }
}
