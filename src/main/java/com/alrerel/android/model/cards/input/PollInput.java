/*
 * Renders a single-choice poll as a RadioGroup and reports the chosen option's uuid as a string
 * response. Each RadioButton is tagged with its OptionItem, so the change listener can flag the
 * selected option, store its uuid in userEnteredValue and call updateDB. getResponse reads those
 * checked flags on options, not the views.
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
import java.util.List;

public class PollInput extends CardInput {
    public List<OptionItem> options;

    public PollInput(String title, List<OptionItem> options) {
        this.title = title;
        this.options = options;
    }

    @Override
    public View getView(Context context, ViewGroup viewGroup, CardResponse.Response cardInputsResponse) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_poll_view, viewGroup, false);
        view.setTag(this);
        final TextView title = (TextView) view.findViewById(R.id.title);
        setTitle(title);
        final RadioGroup container = (RadioGroup) view.findViewById(R.id.container);
        // Set before the buttons are added, so the setChecked calls in the loop below also pass
        // through here and sync the flags and userEnteredValue from restored state.
        container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View radioButton = radioGroup.findViewById(checkedId);
                OptionItem selectedItem = (OptionItem) radioButton.getTag();
                for(int j=0; j < options.size(); j++) {
                    OptionItem optionItem = options.get(j);
                    // Flags the option whose uuid equals the selected one and resets every option
                    // with a different uuid to false.
                    optionItem.checked = optionItem.uuid.equals(selectedItem.uuid);
                    if (optionItem.checked) {
                        title.setError(null);
                        userEnteredValue = optionItem.uuid;
                    }
                }
                updateDB();
            }
        });

        for(int i=0; i < options.size(); i++) {
            OptionItem optionItem = options.get(i);
            RadioButton button = (RadioButton) LayoutInflater.from(context).inflate(R.layout.simple_radio_button, container, false);
            // The index doubles as the view id, so checkedId in the listener is this option's
            // position in options.
            button.setId(i);
            button.setText(optionItem.option);
            button.setTag(optionItem);
            container.addView(button);

            // Restore order: a submitted StringResponse wins and disables every button; otherwise
            // the earlier entry; otherwise defaultValue. A uuid matching no option leaves all
            // buttons unchecked.
            if (cardInputsResponse != null && cardInputsResponse instanceof CardResponse.StringResponse) {
                CardResponse.StringResponse inputsResponse = (CardResponse.StringResponse) cardInputsResponse;
                button.setEnabled(false);
                if (optionItem.uuid.equals(inputsResponse.answer)) {
                    button.setChecked(true);
                }
            } else if (userEnteredValue != null) {
                if (optionItem.uuid.equals(userEnteredValue)) {
                    button.setChecked(true);
                }
            } else {
                if (defaultValue != null) {
                    if (optionItem.uuid.equals(defaultValue)) {
                        button.setChecked(true);
                    }
                }
            }
        }
        inputView = new WeakReference<>(view);
        return view;
    }

    @Override
    public CardResponse.Response getResponse() {
        String answer = null;
        // Keeps the last flagged option; the listener leaves one flagged, so this is the selected
        // uuid, or null when nothing was picked.
        for(OptionItem optionItem: options) {
            if (optionItem.checked) {
                answer = optionItem.uuid;
            }
        }
        CardResponse.Response response;
        // With validation on, no choice shows an error and yields null; without it a null answer
        // is sent as is.
        if (shouldValidate && answer == null) {
            showError("Cannot be blank");
            response = null;
        } else {
            response = new CardResponse.StringResponse(title, uuid, type, answer, position).setShouldValidate(shouldValidate);
        }
        return response;
    }
}
