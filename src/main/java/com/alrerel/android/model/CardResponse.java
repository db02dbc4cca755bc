/*
 * Gson models for the answers to a card, sent as card_uuid, message_uuid and a list of responses.
 * Each Response holds the question's title, uuid, type and position. Each subclass adds an
 * "answer" field whose JSON shape depends on the subclass: a string, a list of strings, a
 * location, a list of attachments, or nested responses for a section. Transient fields such as
 * messageSentDate and errorMessage are never written by Gson.
 */
package com.alrerel.android.model;

import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.model.cards.input.LocationInput;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardResponse {

    @Expose
    @SerializedName("card_uuid")
    public String cardUuid;

    @Expose
    @SerializedName("message_uuid")
    public String messageUuid;

    @Expose
    @SerializedName("response")
    public List<Response> response;

    public transient Date messageSentDate;

    public CardResponse(String cardUuid, String messageUuid, List<Response> response) {
        this.response = new ArrayList<>();
        this.cardUuid = cardUuid;
        this.messageUuid = messageUuid;
        // The response list is the caller's own list, kept by reference; passing null leaves it
        // null.
        this.response = response;
    }

    public static class Response {

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("question_uuid")
        public String uuid;

        @Expose
        @SerializedName("type")
        public String type;

        @Expose
        @SerializedName("position")
        public int position;

        @SerializedName("should_validate")
        public boolean shouldValidate = true;

        /**
         * Returns this so it can be chained, as in new
         * StringResponse(...).setShouldValidate(false).
         */
        public Response setShouldValidate(boolean shouldValidate) {
            this.shouldValidate = shouldValidate;
            return this;
        }

        public transient String errorMessage;

        public Response(String title, String uuid, String type,int position) {
            this.title = title;
            this.uuid = uuid;
            this.type = type;
            this.position = position;
        }

        /**
         * Builds a response that carries only an error: title, uuid and type stay null and
         * position stays 0. Its message is transient and is not serialized.
         */
        public Response(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    public static class StringResponse extends Response {
        @Expose
        @SerializedName("answer")
        public String answer;

        public StringResponse(String title, String questionUuid, String type, String answer, int position) {
            super(title, questionUuid, type, position);
            this.answer = answer;
        }


    }

    public static class StringListResponse extends Response {
        @Expose
        @SerializedName("answer")
        public List<String> answers;

        public StringListResponse(String title, String questionUuid, String type, List<String> responses, int position) {
            super(title, questionUuid, type, position);
            answers = responses;
        }
    }

    /**
     * The location is written as a nested JSON object under "answer".
     */
    public static class LocationAttachmentResponse extends Response {
        @Expose
        @SerializedName("answer")
        public LocationInput.LocationResponse location;

        public LocationAttachmentResponse(String title, String questionUuid, String type, LocationInput.LocationResponse location, int position) {
            super(title, questionUuid, type, position);
            this.location = location;
        }
    }

    public static class UploadableAttachmentResponse extends Response {
        @Expose
        @SerializedName("answer")
        public List<UploadableAttachment> attachments;

        /**
         * With this constructor, attachments stay null until setAttachments is called, so Gson's
         * default settings leave "answer" out.
         */
        public UploadableAttachmentResponse(String title, String questionUuid, String type, int position) {
            super(title, questionUuid, type, position);
        }

        public UploadableAttachmentResponse(String title, String questionUuid, String type, List<UploadableAttachment> attachments, int position) {
            super(title, questionUuid, type, position);
            this.attachments = attachments;
        }

        /**
         * Only an ArrayList is accepted here, while the constructor takes any List.
         */
        public void setAttachments(ArrayList<UploadableAttachment> attachments) {
            this.attachments = attachments;
        }
    }

    public static class SectionResponse extends Response{

        @Expose
        @SerializedName("answer")
        public List<Response> sectionResponse;

        /**
         * Nested responses keep their own positions; this pos is the section's place among its
         * siblings.
         */
        public SectionResponse(String title, String questionUuid, String type,int pos) {
            super(title, questionUuid, type, pos);
        }

        public void addResponse(Response r) {
            // The list is created on the first add, so a section with no answers has a null list
            // that Gson's default settings leave out.
            if(sectionResponse == null) {
                sectionResponse = new ArrayList<>();
            }
            sectionResponse.add(r);
        }
    }
}
