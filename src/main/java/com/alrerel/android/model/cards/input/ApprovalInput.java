/*
 * Builds a two-option approval field, YES and NO, shown as a radio group under the card title.
 * getView makes one button per option. It restores a stored answer as read-only, or otherwise the
 * user's earlier pick or a default. A group listener keeps each option's checked flag and
 * userEnteredValue in step with the selection. getResponse then reads those flags to build the
 * answer or to flag a missing one.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ApprovalInput extends CardInput {

    public List<OptionItem> options = new ArrayList<>();

    /**
     * Each option uses its label as its uuid, so a stored answer, userEnteredValue and the label
     * all hold YES or NO.
     */
    public ApprovalInput() {
        options.add(new OptionItem("YES", "YES"));
        options.add(new OptionItem("NO", "NO"));
    }

    public ApprovalInput(String title) {
        this.title = title;
        options.add(new OptionItem("YES", "YES"));
        options.add(new OptionItem("NO", "NO"));
    }

    @Override
    public View getView(Context context, ViewGroup container, CardResponse.Response cardInputsResponse) {
        View childView = LayoutInflater.from(context).inflate(R.layout.card_approval_view, container, false);
        childView.setTag(this);
        final TextView title = (TextView) childView.findViewById(R.id.title);
        setTitle(title);
        final RadioGroup radioContainer = (RadioGroup) childView.findViewById(R.id.container);
        radioContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button ids are their option index, so findViewById(checkedId) finds the button
                // whose tag is the chosen OptionItem; the loop marks only that option checked and
                // clears the others.
                View view = group.findViewById(checkedId);
                OptionItem optionItem = (OptionItem) view.getTag();
                for (int i = 0; i < options.size(); i++) {
                    OptionItem model = options.get(i);
                    model.checked = model.uuid.equals(optionItem.uuid);
                    if (model.checked) {
                        title.setError(null);
                        userEnteredValue = model.uuid;
                    }
                }
            }
        });
        for (int i = 0; i < options.size(); i++) {
            final OptionItem option = options.get(i);
            final RadioButton button = (RadioButton) LayoutInflater.from(context).inflate(R.layout.simple_radio_approve_button, radioContainer, false);
            button.setId(i);
            button.setText(option.option);
            button.setTag(option);
            radioContainer.addView(button);
            // A separator goes between the first and second buttons, so with YES and NO the group
            // holds YES, separator, NO.
            if (i == 0) {
                View view = LayoutInflater.from(context).inflate(R.layout.simple_vertical_separator, radioContainer, false);
                radioContainer.addView(view);
            }
            // A stored answer makes every button read-only and checks the one whose uuid equals
            // it; the button is already in the group, so checking it also runs the group listener.
            if (cardInputsResponse != null && cardInputsResponse instanceof CardResponse.StringResponse) {
                CardResponse.StringResponse response = (CardResponse.StringResponse) cardInputsResponse;
                button.setEnabled(false);
                if (option.uuid.equals(response.answer)) {
                    button.setChecked(true);
                }
            } else {
                if (userEnteredValue != null) {
                    if (option.uuid.equals(userEnteredValue)) {
                        button.setChecked(true);
                    }
                } else {
                    // The default matches the label ignoring case, so a default of yes checks YES.
                    if (option.option.equalsIgnoreCase(defaultValue)) {
                        button.setChecked(true);
                    }
                }
            }
        }
        inputView = new WeakReference<View>(childView);
        return childView;
    }

    @Override
    public CardResponse.Response getResponse() {
        String selectedAnswer = null;
        CardResponse.Response response;
        for (OptionItem model : options) {
            if (model.checked) {
                // The answer is the option label, which equals its uuid for the options the
                // constructors add.
                selectedAnswer = model.option;
            }
        }
        // A null response means the field is invalid and its title already shows the error.
        if (shouldValidate && selectedAnswer == null) {
            showError("Select one");
            response = null;
        } else {
            response = new CardResponse.StringResponse(title, uuid, type, selectedAnswer, position).setShouldValidate(shouldValidate);
        }
        return response;
    }
}
