package com.alrerel.android;

import com.alrerel.android.exceptions.NoNetworkException;

import java.io.IOException;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * Fails a call at once with NoNetworkException when the device is offline; otherwise hands it to
 * the wrapped client.
 */
public class ConnectivityAwareHttpClient implements Client {

    private final Client mClient;
    private final ConnectionManager mConnectionManager;

    public ConnectivityAwareHttpClient(Client client, ConnectionManager connectionManager) {
        mClient = client;
        mConnectionManager = connectionManager;
    }

    @Override
    public Response execute(Request request) throws IOException {
        if (!mConnectionManager.isOnline()) {
            throw new NoNetworkException("No network connection");
        }
        return mClient.execute(request);
    }
}
