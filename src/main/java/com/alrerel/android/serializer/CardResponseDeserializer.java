/*
 * Converts card answer JSON to the matching CardResponse.Response subclass and back, chosen by the
 * type string via CardInput.InputType.getByType. Answers fall into five shapes: single strings,
 * string lists, location attachments, uploadable attachments and sections. A signature answer
 * arrives as one value but its model holds an array, so deserialize wraps the answer in a
 * one-element array and serialize unwraps it; the two steps must stay paired. Like
 * CardInputDeserializer, each case hands the concrete subclass to the Gson context so no call
 * loops back here.
 */
package com.alrerel.android.serializer;

import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.cards.input.CardInput;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CardResponseDeserializer implements JsonDeserializer<CardResponse.Response>, JsonSerializer<CardResponse.Response> {

    @Override
    public CardResponse.Response deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        CardResponse.Response cardResponse = null;
        JsonObject jsonObj = json.getAsJsonObject();
        // If the type is not present default to 'section' input
        if (!jsonObj.has("type")) {
            // The type is added to the caller's object in place, so the subclass parse below sees
            // the default too.
            jsonObj.addProperty("type", "section");
        }
        CardInput.InputType inputType = CardInput.InputType.getByType(jsonObj.get("type").getAsString());
        if (inputType == null)
            return null;
        // Types with no case, such as HTML_FIELD, leave cardResponse null.
        switch (inputType) {
            case DATE:
            case APPROVAL:
            case PICKLIST:
            case SINGLE_LINE_TEXT:
            case DATA_CAPTURE:
            case POLL:
            case RATING:
            // Every type in this group stores its answer as a single string response.
            case AGGREGATE:
                cardResponse = context.deserialize(json, CardResponse.StringResponse.class);
                break;
            case CHECKLIST:
                cardResponse = context.deserialize(json, CardResponse.StringListResponse.class);
                break;
            case LOCATION:
            case AUTO_CHECK_IN:
                cardResponse = context.deserialize(json, CardResponse.LocationAttachmentResponse.class);
                break;
            case SIGNATURE:
                // Wraps the single answer, turning "answer": {...} into "answer": [{...}]; a
                // missing answer becomes [null]. There is no break, so signature falls through and
                // parses as an uploadable attachment whose answer is an array.
                JsonArray jsonArray = new JsonArray();
                jsonArray.add(jsonObj.get("answer"));
                jsonObj.add("answer", jsonArray);
            case IMAGE_GROUP:
            case IMAGE:
            case FILE_GROUP:
                cardResponse = context.deserialize(json, CardResponse.UploadableAttachmentResponse.class);
                break;
            case SECTION :
                cardResponse = context.deserialize(json, CardResponse.SectionResponse.class);
                break;
        }
        return cardResponse;
    }

    /**
     * Mirrors deserialize using src.type; the case groups must match deserialize so each answer is
     * written in the shape it was read.
     */
    @Override
    public JsonElement serialize(CardResponse.Response src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement jsonElement = null;
        CardInput.InputType inputType = CardInput.InputType.getByType(src.type);
        if (inputType == null)
            return null;
        switch (inputType) {
            case DATE:
            case APPROVAL:
            case PICKLIST:
            case SINGLE_LINE_TEXT:
            case DATA_CAPTURE:
            case POLL:
            case RATING:
            case AGGREGATE:
                jsonElement = context.serialize(src, CardResponse.StringResponse.class);
                break;
            case CHECKLIST:
                jsonElement = context.serialize(src, CardResponse.StringListResponse.class);
                break;
            case LOCATION:
            case AUTO_CHECK_IN:
                jsonElement = context.serialize(src, CardResponse.LocationAttachmentResponse.class);
                break;
            case SIGNATURE:
                jsonElement = context.serialize(src, CardResponse.UploadableAttachmentResponse.class);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // Reverses the signature wrap by replacing the answer array with its first
                // element, so [{...}] goes back to {...}. A signature response therefore needs an
                // answer array with at least one element, or getAsJsonArray or get(0) fails.
                jsonObject.add("answer", jsonObject.getAsJsonArray("answer").get(0));
                break;
            case IMAGE:
            case IMAGE_GROUP:
            case FILE_GROUP:
                jsonElement = context.serialize(src, CardResponse.UploadableAttachmentResponse.class);
                break;
            case SECTION :
                jsonElement = context.serialize(src, CardResponse.SectionResponse.class);
                break;
        }

        return jsonElement;
    }
}
