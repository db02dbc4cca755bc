package com.alrerel.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

/**
 * Another user of the service, on another device: it signs up and talks to the stand-in server
 * over the app's REST API, so that tests can see a job from the other side.
 */
public class Peer {
    private static final String API = "https://prod.app.example/s";
    private final OkHttpClient mHttp = new OkHttpClient();
    public final String phone;
    public String token;
    public String layerId;
    public long id;

    private Peer(String phone) {
        this.phone = phone;
    }

    /** Signs up with a US number (10 digits) and the PIN that the server sent; names the profile. */
    public static Peer signUp(String number, String firstName, String lastName) throws Exception {
        Peer peer = new Peer("+1" + number);
        peer.call("POST", "/sign_ups.json", "{\"phone\":\"" + peer.phone + "\",\"country_code\":\"+1\"}");
        JsonObject user = peer.call("POST", "/sign_ups/activate.json", "{\"phone\":\"" + peer.phone
                + "\",\"activation_code\":\"" + Device.sServer.pinFor(peer.phone) + "\"}").getAsJsonObject("user");
        peer.token = user.get("access_token").getAsString();
        peer.layerId = user.get("layer_id").getAsString();
        peer.id = user.get("id").getAsLong();
        RequestBody names = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("user[first_name]", firstName).addFormDataPart("user[last_name]", lastName).build();
        peer.mHttp.newCall(new Request.Builder().url(API + "/users/" + peer.layerId + ".json")
                .header("Access-Token", peer.token).put(names).build()).execute().body().close();
        return peer;
    }

    /** Sends a text to one user, in their one-to-one conversation; returns the message uuid. */
    public String sendTo(String layerId, String text) throws IOException {
        String uuid = UUID.randomUUID().toString();
        call("POST", "/v1/messages.json", "{\"message\":{\"uuid\":\"" + uuid + "\",\"content\":\"" + text
                + "\",\"content_type\":\"text\",\"created_at\":" + System.currentTimeMillis() / 1000.0
                + ",\"conversation\":{\"mode\":false,\"receivers\":[{\"layer_id\":\"" + layerId + "\"}]}}}");
        return uuid;
    }

    /** The messages of a conversation, oldest first, as the server holds them. */
    public JsonArray history(String conversationUuid) throws IOException {
        return call("GET", "/conversations/" + conversationUuid + "/messages.json?page=1&per_page=100", null)
                .getAsJsonArray("entries");
    }

    /** The conversations this user has, as the first sync would fetch them. */
    public JsonArray conversations() throws IOException {
        return call("GET", "/conversations.json?page=1&per_page=100", null).getAsJsonArray("entries");
    }

    public JsonObject call(String method, String path, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(API + path).header("DEVICE-ID", "peer-" + phone);
        if (token != null) {
            request.header("Access-Token", token);
        }
        request.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        Response response = mHttp.newCall(request.build()).execute();
        String body = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException(method + " " + path + ": " + response.code() + " " + body);
        }
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** The app's own user, as the server answers the app's access token. */
    public static Peer app() {
        Peer peer = new Peer(null);
        peer.token = com.alrerel.android.utils.PrefHelper.getAuthToken();
        peer.layerId = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        return peer;
    }

    /** Sends a secret text in the secret conversation convUuid, to expire expiresIn seconds after it is read. */
    public String sendSecretTo(String layerId, String convUuid, String text, int expiresIn) throws IOException {
        String uuid = UUID.randomUUID().toString();
        call("POST", "/v1/messages.json", "{\"message\":{\"uuid\":\"" + uuid + "\",\"content\":\"" + text
                + "\",\"content_type\":\"text\",\"secret\":true,\"expires_in\":" + expiresIn + ",\"created_at\":"
                + System.currentTimeMillis() / 1000.0 + ",\"conversation\":{\"uuid\":\"" + convUuid
                + "\",\"mode\":false,\"receivers\":[{\"layer_id\":\"" + layerId + "\"}]}}}");
        return uuid;
    }

    /** Verifies a work e-mail with the PIN the server mailed, as the app's e-mail screens do; returns the user. */
    public JsonObject verifyWorkEmail(String email) throws IOException {
        call("POST", "/sign_ups.json", "{\"email\":\"" + email + "\"}");
        return call("POST", "/v1/email_sign_ups/activate.json", "{\"email\":\"" + email + "\",\"activation_code\":\""
                + Device.sServer.pinFor(email) + "\"}").getAsJsonObject("user");
    }

    /** Uploads a file to the file host (POST /files.json) as the app does; returns the server's file entry. */
    public JsonObject upload(String name, String mime, byte[] data) throws IOException {
        RequestBody part = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("data", name, RequestBody.create(MediaType.parse(mime), data)).build();
        Response response = mHttp.newCall(new Request.Builder().url(API + "/files.json").header("Access-Token", token)
                .post(part).build()).execute();
        return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("file");
    }

    /** Sends one user a message of a content type with its attachments (JSON); returns the message uuid. */
    public String send(String layerId, String contentType, String content, String attachments) throws IOException {
        String uuid = UUID.randomUUID().toString();
        call("POST", "/v1/messages.json", "{\"message\":{\"uuid\":\"" + uuid + "\",\"content\":\"" + content
                + "\",\"content_type\":\"" + contentType + "\",\"attachments\":" + attachments + ",\"created_at\":"
                + System.currentTimeMillis() / 1000.0 + ",\"conversation\":{\"mode\":false,\"receivers\":[{\"layer_id\":\""
                + layerId + "\"}]}}}");
        return uuid;
    }

    /** The user an app is signed in as (by its token), on another device. */
    public static Peer device(String token) {
        Peer peer = new Peer(null);
        peer.token = token;
        return peer;
    }
}
