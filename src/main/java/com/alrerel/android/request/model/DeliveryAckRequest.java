/*
 * Builds delivery acknowledgements for messages and broadcasts. The constructor stamps the request
 * with the current profile's layer id, access token and device id. One of the four setters then
 * stores the payload and picks single or bulk mode. Because all payload fields are Java-transient,
 * the nested Serializer writes the user object through its own Gson and then adds the payload keys
 * that match the mode. DeliveryAckModel is a separate ORMLite row in delivery_acks, and Response
 * holds a time token and a message uuid.
 */
package com.alrerel.android.request.model;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.core.account.ProfileManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.util.List;

import org.parceler.Transient;

public class DeliveryAckRequest {

    public static final int MODE_SINGLE = 0;
    public static final int MODE_BULK = 1;

    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_BROADCAST = 1;

    public static final String PROPERTY_KEY_MESSAGE = "message";
    public static final String PROPERTY_KEY_MESSAGES = "messages";
    public static final String PROPERTY_KEY_BROADCAST = "broadcast";
    public static final String PROPERTY_KEY_BROADCASTS = "broadcasts";


    /**
     * mode defaults to 0, which is MODE_SINGLE, when no setter has been called.
     */
    @Transient
    private transient int mode;

    @Transient
    private transient Message message;
    @Transient
    private transient List<Message> messageList;
    @Transient
    private transient Message broadcast;
    @Transient
    private transient List<Message> broadcastList;

    private User user;


    /**
     * The application context must be available, since the profile values and installation id are
     * read at construction.
     */
    public DeliveryAckRequest(){
        ProfileManager mProfileManager = new ProfileManager(AlrerelApp.getContext());
        String layerId = mProfileManager.getLayerId();
        String accessToken = mProfileManager.getAccessToken();
        String deviceId = Installation.id(AlrerelApp.getContext());
        this.user =  new User(layerId, accessToken, deviceId);
    }

    /**
     * Each setter overwrites mode, so the last call decides which keys are written. For example,
     * setMessage followed by setBroadcastList serializes only the bulk keys and drops the single
     * message.
     */
    public void setMessage(Message message) {
        this.message = message;
        mode = MODE_SINGLE;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
        mode = MODE_BULK;
    }

    public void setBroadcast(Message broadcast) {
        this.broadcast = broadcast;
        mode = MODE_SINGLE;
    }

    public void setBroadcastList (List<Message> broadcastList) {
        this.broadcastList = broadcastList;
        mode = MODE_BULK;
    }


    public static class Serializer implements JsonSerializer<DeliveryAckRequest> {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        public Serializer(){}

        @Override
        public JsonElement serialize(DeliveryAckRequest src, Type typeOfSrc, JsonSerializationContext context) {

            // Serializing src through this class's own Gson, which has no adapter for
            // DeliveryAckRequest, keeps the call from re-entering this serializer. Only user
            // survives, because every other field is transient.
            JsonElement jsonTree = gson.toJsonTree(src);

            JsonObject serializedObject = jsonTree.getAsJsonObject();

            switch (src.mode) {
                // Both single keys are added even when only one of message and broadcast was set;
                // the other is passed in as null.
                case MODE_SINGLE: {

                    // the transient fields are added by hand
                    serializedObject.add(PROPERTY_KEY_MESSAGE, context.serialize(src.message));
                    serializedObject.add(PROPERTY_KEY_BROADCAST, context.serialize(src.broadcast));
                    break;
                }
                case MODE_BULK: {
                    serializedObject.add(PROPERTY_KEY_MESSAGES, context.serialize(src.messageList));
                    serializedObject.add(PROPERTY_KEY_BROADCASTS, context.serialize(src.broadcastList));
                    break;
                }
                default:
                    break;

            }

            return serializedObject;
        }
    }

    private static class User {

        public String layer_id;
        public String access_token;
        public String device_uuid;

        public User(String layerId, String accessToken, String deviceId) {
            this.layer_id = layerId;
            this.access_token = accessToken;
            this.device_uuid = deviceId;
        }
    }

    public static class Message {

        public String uuid;
        public long delivered_at;

        public Message(String uuid, long delivered_at) {
            this.uuid = uuid;
            this.delivered_at = delivered_at;
        }
    }

    public static class Response {
        public long time_token;
        public String message_uuid;
    }

    @DatabaseTable(tableName = "delivery_acks")
    public static class DeliveryAckModel {

        @DatabaseField(generatedId = true)
        public int id;

        /**
         * Unique, so the table holds at most one row per message uuid.
         */
        @DatabaseField(unique = true)
        public String message_uuid;

        @DatabaseField
        public long delivered_at;

        @DatabaseField
        public int type;

        @DatabaseField
        public boolean delivered;


        public DeliveryAckModel(String messageUUID, int type){
            this.message_uuid = messageUUID;
            this.type = type;
            // Milliseconds times 1000 gives microseconds; e.g. 1,500 ms is stored as 1,500,000.
            this.delivered_at = System.currentTimeMillis() * 1000;
        }

        /**
         * ORMLite needs this no-argument constructor to build rows read from the table.
         */
        public DeliveryAckModel(){}
    }

}
