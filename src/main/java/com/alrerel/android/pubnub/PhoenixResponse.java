package com.alrerel.android.pubnub;

/**
 * Reply to a published message: {"status":"ok","response":{"time_token":µs}}.
 */
public class PhoenixResponse {
    public String status;
    public Response response;

    public static class Response {
        public Long time_token;
    }
}
