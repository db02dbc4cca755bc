package com.alrerel.android.pubnub;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import channels.Envelope;
import channels.IMessageCallback;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.ui.AbstractBaseActivity;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.LogUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import timber.log.Timber;

public class AlrerelMessengerService extends Service {
    /**
     * Shared by every service instance and keyed by the client token passed in msg.obj;
     * registering the same token again replaces its reply Messenger.
     */
    static HashMap<String, Messenger> mClients = new HashMap<String, Messenger>();

    // Tracks whether the global presence connection is already up.
    private static boolean isPresenceConnected = false;

    private ObjectMapper mapper = new ObjectMapper();

    private SearchListener searchListener;


    public interface SearchListener {
          public static final int ERROR_NO_NETWORK = 1;
         public void onSearchComplete(ContactSearchResponse contactSearchResponse);
        public void onSearchFailed(int error);
    }

    private class SearchCallback implements IMessageCallback {

        @Override
        public void onMessage(Envelope envelope) {
            try {
                // A payload that fails to map is only printed, so the listener gets neither
                // onSearchComplete nor onSearchFailed for that search.
                ContactSearchResponse contactResponse =  mapper.treeToValue(envelope.getPayload(), ContactSearchResponse.class);
                searchListener.onSearchComplete(contactResponse);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    public interface SocketConnectionInfo {
        public void socketInfo(boolean bIsSocketConnected);
    }

    public static class IncomingMessageHandler extends Handler { // Handler of incoming messages from clients.


        private String getKey(Message msg) {
            return (String) msg.obj;
        }


        /**
         * Held weakly so queued messages do not keep a destroyed service alive.
         */
        private final WeakReference<AlrerelMessengerService> mTarget;

        public IncomingMessageHandler(AlrerelMessengerService target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            AlrerelMessengerService target = mTarget.get();
            // Once the service is gone, any pending command is dropped without a reply.
            if (target == null) {
                return;
            }

            switch (msg.what) {
                case 98: { // register client
                    mClients.put(getKey(msg), msg.replyTo);
                    LogUtils.d(this.getClass().getName(), "REGISTER: " + getKey(msg) + " " + msg.replyTo);
                    // Reconnect when this is the only running activity, or when presence is not
                    // marked connected, so a first client always triggers the socket, presence and
                    // typing setup.
                    if(AbstractBaseActivity.runningActivitiesCount == 1 || !isPresenceConnected){
                        LogUtils.d(this.getClass().getName(), "Presence Connected");
                        target.checkAndConnectSocket();
                        target.connectToGlobalPresenceChannel();
                        target.subscribeTypingStatus();
                    }
                }
                    break;

                case 97: { // unregister client

                    // Presence and typing are torn down only when no activity is running; the
                    // client entry is removed either way.
                    if(AbstractBaseActivity.runningActivitiesCount == 0){
                        LogUtils.d(this.getClass().getName(), "Presence Disconnected");
                        target.disconnectFromGlobalPresenceChannel();
                        target.unSubscribeTypingStatus();
                    }
                    mClients.remove(getKey(msg));
                }
                    break;

                case 96: // send outgoing message
                    target.sendOutgoingMessage((MessageData) msg.obj);
                    break;

                case 102: // contact search
                    target.performContactSearch((ContactSearchRequest)msg.obj);
                    break;

                case 103: { // socket connection check
                    SocketConnectionInfo socketConnectionInfo = (SocketConnectionInfo)msg.obj;
                    boolean isRunning = target.checkAndConnectSocket();
                    // The socket check and reconnect still run when no callback is supplied.
                    if (socketConnectionInfo != null) {
                        socketConnectionInfo.socketInfo(isRunning);
                    }
                }
                    break;

                case 94: // send typing status
                    // Typing status is dropped, not queued, when the connection is not fast.
                    if (Connectivity.isConnectedFast(target)) {
                        target.sendTypingStatus(msg.getData());
                    }
                    break;

                case 904: // typing status subscription
                    // A missing flag reads as false and so unsubscribes.
                    boolean typingStatusSubscription = msg.getData().getBoolean("typing_status_subscription");
                    if (typingStatusSubscription) {
                        target.subscribeTypingStatus();
                    } else {
                        target.unSubscribeTypingStatus();
                    }
                    break;

                case 87: // send user visit
                    Timber.d("MessageCommand.USER_VISIT");
                    target.sendUserVisit(msg.getData());
                    break;

                case 90: // send message ack
                    Timber.d(">>> Sending Message Ack: in handler now");
                    target.sendMessageAck(msg.getData());
                    break;
                case 88: // retry message
                    target.retryMessageSend((ChatMessage) msg.obj);
                    break;

                case 91: // update client key
                    Bundle b = msg.getData();
                    String oldKey = b.getString("oldToken");
                    String newKey = b.getString("newToken");
                    // The new token is registered with replyTo even if the old token was never
                    // present.
                    if (mClients.containsKey(oldKey)) {
                        mClients.remove(oldKey);
                    }
                    mClients.put(newKey, msg.replyTo);
                    break;

                default:
                    break;
            }
        }
    }
}
