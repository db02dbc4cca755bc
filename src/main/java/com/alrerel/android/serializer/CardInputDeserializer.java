/*
 * Converts card input JSON to the matching CardInput subclass and back, picking the subclass from
 * the type string through CardInput.InputType.getByType. The shared static gson instance registers
 * this class for CardInput and CardResponseDeserializer for CardResponse.Response, and getInputs
 * parses a JSON array with it. Both directions hand the concrete subclass to the Gson context, so
 * Gson's reflective adapter for that subclass does the field work instead of this class being
 * re-entered. A type string with no matching case yields null rather than an exception.
 */
package com.alrerel.android.serializer;

import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.cards.input.ApprovalInput;
import com.alrerel.android.model.cards.input.AutoCheckinInput;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.model.cards.input.ChecklistInput;
import com.alrerel.android.model.cards.input.DateInput;
import com.alrerel.android.model.cards.input.FileInput;
import com.alrerel.android.model.cards.input.HTMLLabel;
import com.alrerel.android.model.cards.input.LocationInput;
import com.alrerel.android.model.cards.input.PicklistInput;
import com.alrerel.android.model.cards.input.PollInput;
import com.alrerel.android.model.cards.input.RatingInput;
import com.alrerel.android.model.cards.input.SectionInput;
import com.alrerel.android.model.cards.input.SignatureInput;
import com.alrerel.android.model.cards.input.TextInput;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CardInputDeserializer implements JsonDeserializer<CardInput>, JsonSerializer<CardInput> {

    /**
     * The underscore naming policy maps camelCase fields to lower_case_with_underscores keys, so a
     * field autoCheckin reads the key auto_checkin. Card JSON parsed with another Gson instance
     * would miss both custom adapters.
     */
    public static Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(CardResponse.Response.class, new CardResponseDeserializer())
            .registerTypeAdapter(CardInput.class, new CardInputDeserializer())
            .create();

    /**
     * Each array element goes through deserialize, so an element whose type is unknown becomes a
     * null entry in the returned list rather than being dropped.
     */
    public static List<CardInput> getInputs(String inputs) {
        Type collectionType = new TypeToken<ArrayList<CardInput>>(){}.getType();
        return gson.fromJson(inputs, collectionType);
    }

    /**
     * json must be a JSON object; getAsJsonObject throws IllegalStateException for an array or
     * primitive.
     */
    @Override
    public CardInput deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        CardInput cardInput = null;
        JsonObject jsonObj = json.getAsJsonObject();
        // If the type is not present default to 'section' input
        if (!jsonObj.has("type")) {
            // This changes the caller's JsonObject in place, so the added type is present when the
            // subclass is parsed below.
            jsonObj.addProperty("type", "section");
        }
        // When getByType returns null for an unrecognised string, parsing stops here with null.
        CardInput.InputType inputType = CardInput.InputType.getByType(jsonObj.get("type").getAsString());
        if (inputType == null)
            return null;

        switch (inputType) {
            case AUTO_CHECK_IN:
                // registerTypeAdapter matches CardInput exactly, so asking the context for a
                // subclass uses that subclass's reflective adapter and does not loop back into
                // this method.
                cardInput = context.deserialize(json, AutoCheckinInput.class);
                break;
            case APPROVAL:
                cardInput = context.deserialize(json, ApprovalInput.class);
                break;
            case DATA_CAPTURE:
            // Two type strings share TextInput, so after parsing only the type value, not the
            // class, tells them apart.
            case SINGLE_LINE_TEXT:
                cardInput = context.deserialize(json, TextInput.class);
                break;
            case POLL:
                cardInput = context.deserialize(json, PollInput.class);
                break;
            case SECTION:
                cardInput = context.deserialize(json, SectionInput.class);
                break;
            case CHECKLIST:
                cardInput = context.deserialize(json, ChecklistInput.class);
                break;
            case PICKLIST:
                cardInput = context.deserialize(json, PicklistInput.class);
                break;
            case LOCATION:
                cardInput = context.deserialize(json, LocationInput.class);
                break;
            case DATE:
                cardInput = context.deserialize(json, DateInput.class);
                break;
            case FILE_GROUP:
                cardInput = context.deserialize(json, FileInput.class);
                break;
            case HTML_FIELD:
                cardInput = context.deserialize(json, HTMLLabel.class);
                break;
            case RATING:
                cardInput = context.deserialize(json, RatingInput.class);
                break;
            case SIGNATURE:
                cardInput = context.deserialize(json, SignatureInput.class);
                break;
                // Types with no case here, such as AGGREGATE or IMAGE, which
                // CardResponseDeserializer does handle, leave cardInput null.
                default:
        }
        return cardInput;
    }

    /**
     * Mirrors deserialize using src.type; its case list matches deserialize so a parsed input is
     * written back through the same subclass and keeps its subclass-only fields.
     */
    @Override
    public JsonElement serialize(CardInput src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement jsonElement = null;
        // src is read without a null check, and there is no default to section here, so src needs
        // a non-null type that getByType recognises or the result is null.
        CardInput.InputType inputType = CardInput.InputType.getByType(src.type);
        if (inputType == null)
            return null;

        switch (inputType) {
            case AUTO_CHECK_IN:
                // Serializing against the concrete class writes that subclass's own fields;
                // serializing against CardInput would come back into this method.
                jsonElement = context.serialize(src, AutoCheckinInput.class);
                break;
            case APPROVAL:
                jsonElement = context.serialize(src, ApprovalInput.class);
                break;
            case DATA_CAPTURE:
            case SINGLE_LINE_TEXT:
                jsonElement = context.serialize(src, TextInput.class);
                break;
            case POLL:
                jsonElement = context.serialize(src, PollInput.class);
                break;
            case SECTION:
                jsonElement = context.serialize(src, SectionInput.class);
                break;
            case CHECKLIST:
                jsonElement = context.serialize(src, ChecklistInput.class);
                break;
            case PICKLIST:
                jsonElement = context.serialize(src, PicklistInput.class);
                break;
            case LOCATION:
                jsonElement = context.serialize(src, LocationInput.class);
                break;
            case DATE:
                jsonElement = context.serialize(src, DateInput.class);
                break;
            case FILE_GROUP:
                jsonElement = context.serialize(src, FileInput.class);
                break;
            case HTML_FIELD:
                jsonElement = context.serialize(src, HTMLLabel.class);
                break;
            case RATING:
                jsonElement = context.serialize(src, RatingInput.class);
                break;
            case SIGNATURE:
                jsonElement = context.serialize(src, SignatureInput.class);
                break;
                default:
        }

        return jsonElement;
    }
}
