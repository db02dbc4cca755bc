/*
 * Adds an OAuth 1.0a HMAC-SHA1 Authorization header to each request that passes through the OkHttp
 * chain. intercept hands each request to signRequest. signRequest gathers the oauth_ parameters
 * and the URL's query parameters in sorted order, builds the base string from the method, the
 * normalized URL and those parameters, signs it with the consumer and access secrets, and sets the
 * header. The Builder supplies the keys, the Random used for nonces and the Clock used for
 * timestamps, so a fixed Random and Clock give repeatable output.
 */
package com.alrerel.android.network;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * Signs each request with OAuth 1.0a (HMAC-SHA1) and sends the result in the Authorization header.
 * The query parameters are part of the signature, so it runs as a network interceptor.
 */
public final class Oauth1SigningInterceptor implements Interceptor {

    private final String mConsumerKey;
    private final String mConsumerSecret;
    private final String mAccessToken;
    private final String mAccessSecret;
    private final Random mRandom;
    private final Clock mClock;

    private Oauth1SigningInterceptor(Builder builder) {
        mConsumerKey = builder.mConsumerKey;
        mConsumerSecret = builder.mConsumerSecret;
        mAccessToken = builder.mAccessToken;
        mAccessSecret = builder.mAccessSecret;
        mRandom = builder.mRandom;
        mClock = builder.mClock;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    /**
     * Each call draws a fresh 32-byte nonce, which becomes 64 hex characters, and a timestamp in
     * whole seconds, e.g. 12345 ms becomes 12.
     */
    Request signRequest(Request request) throws IOException {
        byte[] nonceBytes = new byte[32];
        mRandom.nextBytes(nonceBytes);
        String nonce = ByteString.of(nonceBytes).hex();
        String timestamp = String.valueOf(mClock.millis() / 1000L);

        // Parameters are sorted by encoded name, as the base string requires.
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", encode(mConsumerKey));
        params.put("oauth_nonce", nonce);
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", timestamp);
        params.put("oauth_token", encode(mAccessToken));
        params.put("oauth_version", "1.0");
        HttpUrl url = request.httpUrl();
        // Names and values are encoded before they are stored, so the TreeMap sorts by encoded
        // form. A parameter with no value, as in ?flag, is signed as flag=. A repeated name keeps
        // only its last value, because put replaces the earlier one.
        for (int i = 0; i < url.querySize(); i++) {
            String value = url.queryParameterValue(i);
            params.put(encode(url.queryParameterName(i)), encode(value == null ? "" : value));
        }
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        String baseUrl = url.scheme() + "://" + url.host()
                + (url.port() == HttpUrl.defaultPort(url.scheme()) ? "" : ":" + url.port()) + url.encodedPath();
        // The joined parameter string is encoded a second time here, so an already encoded %20
        // appears as %2520 in the base string.
        String base = request.method() + '&' + encode(baseUrl) + '&' + encode(joined.toString());

        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The HMAC key is the encoded consumer secret and the encoded access secret joined by
            // &; a GeneralSecurityException is rethrown as an IOException to fit intercept's
            // throws clause.
            mac.init(new SecretKeySpec((encode(mConsumerSecret) + '&' + encode(mAccessSecret)).getBytes("UTF-8"), "HmacSHA1"));
            signature = ByteString.of(mac.doFinal(base.getBytes("UTF-8"))).base64();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        // The signature is Base64 and can contain +, / and =, so it is percent-encoded for the
        // header; the nonce is hex and the timestamp is digits, so neither needs encoding.
        String authorization = "OAuth oauth_consumer_key=\"" + encode(mConsumerKey)
                + "\", oauth_nonce=\"" + nonce
                + "\", oauth_signature=\"" + encode(signature)
                + "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"" + timestamp
                + "\", oauth_token=\"" + encode(mAccessToken)
                + "\", oauth_version=\"1.0\"";
        return request.newBuilder().header("Authorization", authorization).build();
    }

    /**
     * RFC 3986 percent-encoding: spaces become %20 and only A-Z a-z 0-9 - . _ ~ stay as they are.
     */
    static String encode(String value) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, so the replacements turn + into %20, encode *, which it
        // leaves as is, and restore ~, which it escapes; e.g. "a b*~" becomes a%20b%2A~.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Each setter returns the builder for chaining, and build takes the fields as they stand;
     * random and clock must be set before build, because signRequest calls both on every request.
     */
    public static final class Builder {
        private String mConsumerKey;
        private String mConsumerSecret;
        private String mAccessToken;
        private String mAccessSecret;
        private Random mRandom;
        private Clock mClock;

        public Builder consumerKey(String consumerKey) {
            mConsumerKey = consumerKey;
            return this;
        }

        public Builder consumerSecret(String consumerSecret) {
            mConsumerSecret = consumerSecret;
            return this;
        }

        public Builder accessToken(String accessToken) {
            mAccessToken = accessToken;
            return this;
        }

        public Builder accessSecret(String accessSecret) {
            mAccessSecret = accessSecret;
            return this;
        }

        public Builder random(Random random) {
            mRandom = random;
            return this;
        }

        public Builder clock(Clock clock) {
            mClock = clock;
            return this;
        }

        public Oauth1SigningInterceptor build() {
            return new Oauth1SigningInterceptor(this);
        }
    }

    /**
     * The time source for oauth_timestamp.
     */
    public static class Clock {
        public long millis() {
            return System.currentTimeMillis();
        }
    }
}
