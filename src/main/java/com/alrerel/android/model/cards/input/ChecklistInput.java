/*
 * Builds a multi-select checklist field, one checkbox per option, under the card title. It tracks
 * the choice in two ways. Each OptionItem's checked flag is what getResponse reads.
 * userEnteredValue is a comma-joined list of checked uuids that is persisted through updateDB on
 * every change and used to restore the checks when the view is rebuilt.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChecklistInput extends CardInput {

    public List<OptionItem> options;

    public ChecklistInput(String title, List<OptionItem> options) {
        this.title = title;
        this.options = options;
    }

    @Override
    public View getView(Context context, final ViewGroup container, CardResponse.Response cardInputsResponse) {
        View childView = LayoutInflater.from(context).inflate(R.layout.card_checklist_view, container, false);
        childView.setTag(this);
        final TextView title = (TextView) childView.findViewById(R.id.title);
        setTitle(title);
        LinearLayout listContainer = (LinearLayout) childView.findViewById(R.id.list_container);
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox checkBox = (CheckBox) buttonView;
                OptionItem model = (OptionItem) checkBox.getTag();
                model.checked = checkBox.isChecked();
                // On check, the uuid is appended, e.g. a then b gives a,b, unless the string
                // already contains it.
                if (model.checked) {
                    title.setError(null);
                    if (userEnteredValue == null) {
                        userEnteredValue = model.uuid;
                    } else {
                        if (!userEnteredValue.contains(model.uuid)) {
                            userEnteredValue += "," + model.uuid;
                        }
                    }
                } else {
                    // On uncheck the list is split and rebuilt without that uuid, e.g. unchecking
                    // a from a,b gives b, and an empty result becomes null.
                    if (userEnteredValue != null) {
                        List<String> parts = new ArrayList<>();
                        for (String part : userEnteredValue.split(",")) {
                            if (!part.isEmpty() && !part.equals(model.uuid)) {
                                parts.add(part);
                            }
                        }
                        userEnteredValue = parts.isEmpty() ? null : TextUtils.join(",", parts);
                    }
                }
                // Persists on every toggle, so dbAttachment must have been set through the
                // four-argument getView.
                updateDB();
            }
        };
        for (OptionItem option : options) {
            CheckBox checkBox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.simple_card_checkbox, container, false);
            checkBox.setText(option.option);
            checkBox.setTag(option);
            listContainer.addView(checkBox);
            // A stored answer makes the boxes read-only and checks those whose uuid is in its
            // answers list.
            if (cardInputsResponse != null && cardInputsResponse instanceof CardResponse.StringListResponse) {
                CardResponse.StringListResponse response = (CardResponse.StringListResponse) cardInputsResponse;
                checkBox.setEnabled(false);
                if (response.answers != null && response.answers.contains(option.uuid)) {
                    checkBox.setChecked(true);
                }
            } else {
                // Without a stored answer, the user's earlier list wins over defaultValue; both
                // are matched by substring on the uuid.
                if (!TextUtils.isEmpty(userEnteredValue)) {
                    if (userEnteredValue.contains(option.uuid)) {
                        checkBox.setChecked(true);
                    }
                } else {
                    if (defaultValue != null && defaultValue.contains(option.uuid)) {
                        checkBox.setChecked(true);
                        // Only this branch also sets the option's flag, because the listener is
                        // attached below and so does not run for these initial checks.
                        option.checked = true;
                    }
                }
            }
            // Attached after the initial state, so restoring checks neither rewrites
            // userEnteredValue nor writes to the database.
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        inputView = new WeakReference<View>(childView);
        return childView;
    }

    @Override
    public CardResponse.Response getResponse() {
        CardResponse.Response response;
        List<String> uuids = new ArrayList<>();
        for (OptionItem model : options) {
            if (model.checked) {
                uuids.add(model.uuid);
            }
        }
        // Returns null after showing the error when validation is on and nothing is checked;
        // otherwise the answer lists the checked uuids in option order.
        if (shouldValidate && uuids.size() == 0) {
            showError("Select atleast one");
            response = null;
        } else {
            response = new CardResponse.StringListResponse(title, uuid, type, uuids, position).setShouldValidate(shouldValidate);
        }
        return response;
    }
}
