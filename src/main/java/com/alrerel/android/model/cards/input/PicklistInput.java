/*
 * Shows a card input whose options appear in a Spinner. Selecting an item marks exactly that
 * OptionItem as checked, stores its uuid in userEnteredValue and persists with updateDB. The first
 * selection comes from the submitted answer, in which case the spinner is disabled; failing that,
 * from userEnteredValue; failing that, from defaultValue. getResponse reads the checked flags to
 * build a StringResponse, or shows "Select one" when a value is required and nothing is checked.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;

import java.lang.ref.WeakReference;
import java.util.List;

public class PicklistInput  extends CardInput {

    /**
     * Each item's checked flag is the selection state that getResponse reads; uuid values are
     * compared with equals, so they must be non-null.
     */
    public List<OptionItem> options;

    public PicklistInput(String title, List<OptionItem> options) {
        this.title = title;
        this.options = options;
    }

    @Override
    public View getView(Context context, ViewGroup parent, CardResponse.Response cardInputsResponse) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.card_picklist_view, parent, false);
        rootView.setTag(this);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        setTitle(title);
        Spinner container = (Spinner) rootView.findViewById(R.id.container);
        // The closed spinner shows each item's option text, not its toString, and tags the row
        // with the item.
        ArrayAdapter<OptionItem> dataAdapter = new ArrayAdapter<OptionItem>(context, android.R.layout.simple_spinner_item, options) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                OptionItem item = getItem(position);
                text.setText(item.option);
                text.setTag(item);
                return text;
            }
        };
        // Only the closed view is overridden; dropdown rows use ArrayAdapter's default text for
        // each item.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        container.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every option is rewritten, so exactly one stays checked. For example, picking
                // position 2 of 4 sets only index 2 to true.
                for (int i = 0; i < options.size(); i++) {
                    OptionItem optionItem = options.get(i);
                    optionItem.checked = (i == position);
                    if (optionItem.checked) {
                        title.setError(null);
                        userEnteredValue = optionItem.uuid;
                        updateDB();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        container.setAdapter(dataAdapter);

        // A submitted answer is shown in a disabled spinner. If the answer's uuid matches no
        // option, the adapter's default selection stays in place.
        if (cardInputsResponse != null && cardInputsResponse instanceof CardResponse.StringResponse) {
            CardResponse.StringResponse inputsResponse = (CardResponse.StringResponse) cardInputsResponse;
            container.setEnabled(false);
            String selectedOption = inputsResponse.answer;
            for (int i = 0; i < options.size(); i++) {
                OptionItem optionItem = options.get(i);
                if (optionItem.uuid.equals(selectedOption)) {
                    container.setSelection(i);
                    break;
                }
            }
        } else {
            // A value chosen earlier takes priority over the card's default; each search stops at
            // the first uuid match.
            if (userEnteredValue != null) {
                for (int i = 0; i < options.size(); i++) {
                    OptionItem optionItem = options.get(i);
                    if (optionItem.uuid.equals(userEnteredValue)) {
                        container.setSelection(i);
                        break;
                    }
                }
            } else if (defaultValue != null) {
                for (int i = 0; i < options.size(); i++) {
                    OptionItem optionItem = options.get(i);
                    if (optionItem.uuid.equals(defaultValue)) {
                        container.setSelection(i);
                        break;
                    }
                }
            }
        }
        inputView = new WeakReference<>(rootView);
        return rootView;
    }

    @Override
    public CardResponse.Response getResponse() {
        CardResponse.Response response = null;
        String answer = null;
        // If several options are checked, the last one wins; with none checked, the answer stays
        // null.
        for (OptionItem optionItem : options) {
            if (optionItem.checked) {
                answer = optionItem.uuid;
            }
        }
        if (shouldValidate && answer == null) {
            showError("Select one");
        } else {
            // When validation is off, the response may carry a null answer.
            response = new CardResponse.StringResponse(title, uuid, type, answer, position).setShouldValidate(shouldValidate);
        }
        return response;
    }
}
