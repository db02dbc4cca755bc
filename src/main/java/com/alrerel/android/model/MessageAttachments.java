/*
 * Defines the attachment kinds a message can carry. Each kind is a small holder with public fields
 * that Gson can map, and each exposes the same four-method Attachments contract. MessageData
 * collects them through addAttachment. It later reads getType, getFile and getInfo from each one
 * to build persisted Attachment records, and casts on the type string to reach the fields specific
 * to a kind. uploadable() is fixed at true for File, ContactInfo and LocationInfo and fixed at
 * false for Form, Link, Card and CardCarousel. CardResponseAttachment works it out by walking its
 * nested responses.
 */
package com.alrerel.android.model;

import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class MessageAttachments {

    /**
     * Contract read by MessageData. getType must be non-null, because MessageData.toAttachments
     * compares it against MessageContentType values to pick a cast, and for those types it must
     * match the concrete class. getFile supplies the local URI and getInfo the info copied onto
     * the stored record.
     */
    public interface Attachments {
        String getType();

        String getFile();

        boolean uploadable();

        String getInfo();
    }

    /**
     * Plain file attachment. MessageData.toAttachments casts to this class whenever the type
     * equals the image content type, so it can copy width and height; image attachments must
     * therefore be built as File.
     */
    public static class File implements Attachments {

        /**
         * Gson maps the JSON key file_path onto this field; the filePath fields of the other
         * classes here carry no such annotation.
         */
        @SerializedName("file_path")
        public String filePath;

        public String info;

        public String type;

        /**
         * Width of the image, applicable only for the images.
         */
        public int width;

        /**
         * Height of the image, applicable only for the images.
         */
        public int height;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        /**
         * Always true whatever the fields hold; MessageData.hasUploadableAttachments also requires
         * info to be null before it treats the item as still needing upload.
         */
        @Override
        public boolean uploadable() {
            return true;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public static class ContactInfo implements Attachments {
        public String type;
        public String filePath;
        public String info;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        @Override
        public boolean uploadable() {
            return true;
        }
    }

    public static class LocationInfo implements Attachments {
        public String type;
        public String filePath;
        public String info;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        @Override
        public boolean uploadable() {
            return true;
        }
    }

    /**
     * For the form content type, MessageData.toAttachments copies uuid to the server URI and
     * form_title to the name. It parses reference with Long.parseLong, so a non-null reference
     * must be a decimal long string such as "42", otherwise a NumberFormatException escapes.
     */
    public static class Form implements Attachments {

        public String uuid;
        public String reference;
        public String form_title;
        public String filePath;
        public String type;
        public String info;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        /**
         * Fixed false, so a message whose first attachment is a Form never reports uploadable
         * attachments.
         */
        @Override
        public boolean uploadable() {
            return false;
        }
    }

    /**
     * Link preview; for the link content type, toAttachments copies uuid, name, url,
     * showcase_image_url and description into the record.
     */
    public static class Link implements ModelMessage.GenericAttachment, Attachments {

        public String uuid;
        public String name;
        public String description;
        public String showcase_image_url;
        public String url;
        public String filePath;
        public String info;
        public InlineBotResponseWidget.BOT bot;
        public String type;

        /**
         * Neither constructor sets type or filePath, so both stay null until assigned. type must
         * be set before the link reaches MessageData.toAttachments, which calls getType().equals
         * on it.
         */
        public Link(String uuid, String name, String description, String showcase_image_url,
                    String url, String info, InlineBotResponseWidget.BOT bot) {
            this.uuid = uuid;
            this.name = name;
            this.description = description;
            this.showcase_image_url = showcase_image_url;
            this.url = url;
            this.info = info;
            this.bot = bot;
        }

        public Link() {

        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        @Override
        public boolean uploadable() {
            return false;
        }
    }

    /**
     * Card with inputs and links. toAttachments writes links to JSON with a default Gson and
     * inputs with CardInputDeserializer.gson, then stores the strings as the record's link URL and
     * inputs.
     */
    public static class Card implements ModelMessage.GenericAttachment, Attachments {

        public String uuid;
        public String title;
        public String description;
        public String showcase_image_uuid;
        public ModelMessage.Card.ShowcaseImageMeta showcase_image_meta;
        public ModelMessage.Card.ShowcaseImage showcaseImage;
        public String filePath;
        public List<CardInput> inputs;
        public List<CardLink> links;
        public String type;
        public String url;
        public String info;

        /**
         * Parameters land under different field names: name goes to title and showcase_image_url
         * to showcase_image_uuid. type, filePath, inputs, links and the showcase image objects
         * stay null.
         */
        public Card(String uuid, String name, String description, String showcase_image_url,
                    String url, String info) {
            this.uuid = uuid;
            this.title = name;
            this.description = description;
            this.showcase_image_uuid = showcase_image_url;
            this.url = url;
            this.info = info;
        }

        public Card() {

        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        @Override
        public boolean uploadable() {
            return false;
        }

        public static class CardLink {
            public String title;
            public ModelBroadcast.Card.Attachment.File file;
            public String url;
            public String type;
        }

    }

    /**
     * toAttachments stores the cards list as JSON in the record's inputs and copies uuid, title
     * and description directly.
     */
    public static class CardCarousel implements ModelMessage.GenericAttachment, Attachments {

        public String uuid;
        public String title;
        public String description;
        public String filePath;
        public String type;
        public String info;
        public List<Card> cards;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        @Override
        public boolean uploadable() {
            return false;
        }

    }

    /**
     * uploadable() here is worked out from the contents, not fixed. toAttachments reads
     * cardResponse.cardUuid, so cardResponse must be non-null once the type is the card response
     * type.
     */
    public static class CardResponseAttachment implements ModelMessage.GenericAttachment, Attachments {

        public CardResponse cardResponse;
        public String filePath;
        public String type;
        public String info;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getFile() {
            return filePath;
        }

        @Override
        public String getInfo() {
            return info;
        }

        /**
         * Card response can has an attachment which needs to be uploaded.
         */
        @Override
        public boolean uploadable() {
            // A null cardResponse or a null response list means there is nothing to upload. An
            // UploadableAttachmentResponse with at least one attachment returns true at once. A
            // SectionResponse with a non-null list is searched recursively. Any other response
            // kind is ignored.
            if(cardResponse != null && cardResponse.response != null) {
                // iterate and see if any of the components in card response
                // has attachments.
                for(CardResponse.Response response : cardResponse.response) {
                    if(response instanceof CardResponse.UploadableAttachmentResponse) {
                        CardResponse.UploadableAttachmentResponse uploadableAttachment = (CardResponse.UploadableAttachmentResponse) response;
                        if(uploadableAttachment.attachments != null && uploadableAttachment.attachments.size() > 0) {
                            return true;
                        }
                    } else if(response instanceof CardResponse.SectionResponse) {
                        CardResponse.SectionResponse conditionalResponse = (CardResponse.SectionResponse) response;
                        if(conditionalResponse.sectionResponse != null) {
                            if(hasAttachment(conditionalResponse.sectionResponse)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Depth-first search over a section's responses that returns on the first non-empty
         * UploadableAttachmentResponse; callers must pass a non-null list. Example:
         * [Section[Section[Upload with 1 attachment]]] recurses twice and returns true. [Upload
         * with an empty list, Section with a null list] returns false.
         */
        private boolean hasAttachment(List<CardResponse.Response> sectionResponse) {
            for(CardResponse.Response response : sectionResponse) {
                if(response instanceof CardResponse.UploadableAttachmentResponse) {
                    CardResponse.UploadableAttachmentResponse uploadableAttachment = (CardResponse.UploadableAttachmentResponse) response;
                    if(uploadableAttachment.attachments != null && uploadableAttachment.attachments.size() > 0) {
                        return true;
                    }
                }
                if(response instanceof CardResponse.SectionResponse) {
                    CardResponse.SectionResponse conditionalResponse = (CardResponse.SectionResponse) response;
                    // A section with no response list is skipped rather than recursed into, so the
                    // search goes on over its siblings.
                    if(conditionalResponse.sectionResponse == null) {
                        continue;
                    }
                    if(hasAttachment(conditionalResponse.sectionResponse)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
