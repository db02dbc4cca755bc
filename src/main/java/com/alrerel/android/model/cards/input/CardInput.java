/*
 * Serves as the base for card input fields that Gson builds from the card's JSON and that draw
 * themselves, validate and report an answer. Subclasses inflate a view and keep it in inputView so
 * showError can mark the title later. They keep the user's value in userEnteredValue. When an
 * attachment is passed through the four-argument getView, updateDB writes the input's current
 * state back into that attachment's stored JSON, going through parent when the input is nested.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Transient;

public abstract class CardInput {

    @SerializedName("uuid")
    public String uuid;
    @SerializedName("should_validate")
    public boolean shouldValidate;
    public String title;
    public String userEnteredValue;
    public String type;

    public int position;
    /**
     * Held weakly so the input does not keep its view alive; showError does nothing once the view
     * has been collected.
     */
    @Transient
    protected transient WeakReference<View> inputView;

    public String defaultValue;
    /**
     * When set, updateDB stores the parent's entry instead of this input's.
     */
    @Transient
    public transient CardInput parent;

    @Transient
    protected transient Attachment dbAttachment;

    public abstract CardResponse.Response getResponse();

    public abstract View getView(Context context, final ViewGroup container, CardResponse.Response cardInputsResponse);

    public void showError(String errorMessage) {
        if (inputView != null) {
            View input = inputView.get();
            if (input != null) {
                TextView title = (TextView) input.findViewById(R.id.title);
                title.setError(errorMessage);
            }
        }
    }

    public void setTitle(TextView view) {
        view.setText(title);
    }

    // Replaces this input inside the stored inputs of the attachment and persists it.
    protected void updateDB(CardInput currentCondition) {
        Type listType = new TypeToken<ArrayList<CardInput>>() {
        }.getType();
        Gson gson = CardInputDeserializer.gson;
        // Needs dbAttachment, which only the four-argument getView sets; the whole input list is
        // decoded, edited and re-encoded.
        List<CardInput> cardInputs = gson.fromJson(dbAttachment.getInputs(), listType);
        int index = 0;
        // Finds this input by uuid, e.g. stored uuids a, b, c and this uuid b give index 1; with
        // no match the index ends at the list size and the list is written back unchanged.
        for (CardInput cardInput : cardInputs) {
            if (cardInput.uuid.equals(this.uuid)) {
                break;
            }
            index++;
        }
        if (index < cardInputs.size()) {
            cardInputs.remove(index);
            cardInputs.add(index, this);
        }
        String json = gson.toJson(cardInputs);
        dbAttachment.setInputs(json);
        try {
            DBHelper.update(dbAttachment);
        } catch (SQLException e) {
            // A failed update is only printed, and the new JSON stays on dbAttachment.
            e.printStackTrace();
        }
    }

    protected void updateDB() {
        if (this.parent == null) {
            updateDB(this);
        } else {
            // The parent's entry is the one replaced, found by the parent's uuid.
            parent.updateDB(this);
        }
    }

    public View getView(Context context, final ViewGroup container, CardResponse.Response cardInputsResponse, Attachment attachment) {
        this.dbAttachment = attachment;
        return getView(context, container, cardInputsResponse);
    }

    public static class OptionItem {
        public String uuid;
        public String option;
        public boolean checked;

        public OptionItem(String uuid, String option) {
            this.uuid = uuid;
            this.option = option;
        }

        @Override
        public String toString() {
            return option;
        }
    }

    public static enum InputType {
        AGGREGATE,
        DATE,
        APPROVAL,
        PICKLIST,
        POLL,
        CHECKLIST,
        LOCATION,
        FILE_GROUP,
        IMAGE_GROUP,
        IMAGE,
        SINGLE_LINE_TEXT,
        DATA_CAPTURE,
        AUTO_CHECK_IN,
        SIGNATURE,
        HTML_FIELD,
        RATING,
        SECTION;

        private String type;

        InputType() {
            // Holds the lower-cased constant name, e.g. SINGLE_LINE_TEXT gives single_line_text;
            // getByType matches it ignoring case and returns null for an unknown or null type.
            this.type = name().toLowerCase();
        }

        public String getType() {
            return type;
        }

        public static InputType getByType(String type) {
            for (InputType inputType : InputType.values()) {
                if (inputType.type.equalsIgnoreCase(type)) {
                    return inputType;
                }
            }
            return null;
        }
    }
}
