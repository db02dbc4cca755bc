/*
 * Keeps one Messenger link per instance. mService is set on connect and cleared on disconnect or
 * unbind, and each send method checks it, so calls made before binding send nothing and raise no
 * error. On connect the client registers with command 98 and its token, with replies routed to
 * mMessenger, and then posts ServiceUpEvent; release sends 97 with the token before unbinding.
 * Callers start and bind first, optionally with a one-shot ConnectedCallback, and call release
 * when done.
 */
package com.alrerel.android.components;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.alrerel.android.events.NewMessageEvent;
import com.alrerel.android.events.PlaySoundEvent;
import com.alrerel.android.events.ReceiveComposingEvent;
import com.alrerel.android.events.ReceiveConversationEvent;
import com.alrerel.android.events.ServiceDownEvent;
import com.alrerel.android.events.ServiceUpEvent;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.utils.BundleBuilder;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import timber.log.Timber;

/**
 * Client side of the Messenger link to AlrerelMessengerService. It starts and binds the service,
 * sends requests as numbered Messages, and turns the service's replies into EventBus events.
 */
public class ServiceBinder {


    /**
     * True from onServiceConnected until a disconnect or a successful unbind. changeToken and
     * doUnbindService check it before talking to the service.
     */
    private boolean mBound = false;

    /**
     * Null until connected and again after a disconnect or unbind. Every send path checks it
     * first.
     */
    private Messenger mService = null;

    private Context mContext;

    /**
     * Sent with the register (98) and unregister (97) commands, and passed as oldToken when
     * changeToken replaces it.
     */
    private String mToken;

    /**
     * One-shot listener, cleared after its first call.
     */
    private ConnectedCallback listener;

    /**
     * Handed to the service as replyTo, so its replies reach IncomingMessageHandler on the thread
     * whose Looper was current when this binder was built.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());

    private static final boolean DEBUG = false;

    public boolean ismBound() {
        return mBound;
    }

    public interface ConnectedCallback {
        public void onServiceConnected();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            // The listener fires once and is then cleared, so a later reconnect does not call it
            // again.
            if (listener != null) {
                listener.onServiceConnected();
                listener = null;
            }
            // Register this client with the service
            Message msg = obtainMessage(98, mToken);
            // replyTo lets the service answer this client through mMessenger.
            msg.replyTo = mMessenger;
            sendMessage(msg);
            Timber.d("Service connected...");
            EventBus.getDefault().post(new ServiceUpEvent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.e("Service disconnected");
            // The binding itself stays in place, so Android calls onServiceConnected again if the
            // service comes back, which registers the client anew.
            mService = null;
            mBound = false;
            EventBus.getDefault().post(new ServiceDownEvent());
        }
    };

    public ServiceBinder(Context ctx, String token) {
        mContext = ctx;
        mToken = token;
    }

    public void setListener(ConnectedCallback listener) {
        this.listener = listener;
    }

    /**
     * Turns service replies into EventBus posts by msg.what and ignores unknown codes. Because it
     * is static, it holds no reference to the binder.
     */
    public static class IncomingMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 89:
                    Timber.d("Received conversation data");
                    Conversation conversation = (Conversation) msg.obj;
                    EventBus.getDefault().post(new ReceiveConversationEvent(conversation));
                    break;
                case 100:
                    EventBus.getDefault().post(new PlaySoundEvent());
                    break;
                // There is no break here, so 95 falls into 101 and also posts a NewMessageEvent
                // after logging both lines.
                case 95:
                    Timber.d("Received message in service binder");
                case 101:
                    Timber.d("Saved message in service binder");
                    ChatMessage message = (ChatMessage) msg.obj;
                    EventBus.getDefault().post(new NewMessageEvent(message));
                    break;
                // Reuses the message variable declared in case 101; the ChatMessage here becomes a
                // typing indicator event.
                case 94:
                    Timber.d("Received typing status");
                    message = (ChatMessage) msg.obj;
                    EventBus.getDefault().post(new ReceiveComposingEvent(message));
                    break;
            }
        }
    }

    /**
     * Sends command 103 so the service checks its socket. The callback object passed as payload
     * does nothing with the reported state.
     */
    public void checkAndReconnectSocket() {
        try {
            Message msg = obtainMessage(103,
                    new AlrerelMessengerService.SocketConnectionInfo() {
                        @Override
                        public void socketInfo(boolean connected) {

                        }
                    });
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private Intent getServiceIntent() {
        return new Intent(mContext, AlrerelMessengerService.class);
    }

    /**
     * Starting the service apart from binding keeps it alive after release unbinds it. Start
     * failures are logged, not thrown.
     */
    public void start() {
        try {
            mContext.startService(getServiceIntent());
        } catch (Exception e) {
            Log.e("Error", "ServiceBinder", e);
        }
    }

    public void startAndBind() {
        start();
        bind();
    }

    /**
     * The listener is stored before binding, so onServiceConnected finds it.
     */
    public void startAndBind(ConnectedCallback listener) {
        this.listener = listener;
        this.startAndBind();
    }

    public void bind() {
        mContext.bindService(getServiceIntent(), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Generic payloads go into msg.obj.
     */
    public <T> Message obtainMessage(int msgCmd, T data) {
        return Message.obtain(null, msgCmd, data);
    }

    /**
     * Bundle payloads go into setData and leave obj null. Java picks this overload for Bundle
     * arguments because it is more specific than T, so every createXPayload call ends up here.
     */
    public Message obtainMessage(int msgCmd, Bundle data) {
        Message msg = Message.obtain(null, msgCmd);
        msg.setData(data);
        return msg;
    }

    /**
     * Only tells the service when bound. Otherwise the new token is just stored and used at the
     * next registration in onServiceConnected.
     */
    public void changeToken(String token) {
        String oldToken = mToken;
        mToken = token;
        if (mBound) {
            Message msg = this.obtainMessage(91,
                    createTokenReplacePayload(oldToken, mToken));
            msg.replyTo = mMessenger;
            this.sendMessage(msg);
        }
    }

    /**
     * Returns false only when the send throws RemoteException. With no service it returns true
     * without sending.
     */
    public boolean sendMessage(Message message) {
        boolean sent = false;
        try {
            if (mService != null) {
                mService.send(message);
            }
            sent = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sent;
    }

    /**
     * Command 96 with the MessageData in obj. The recipients overload below uses the same command
     * with a Bundle payload.
     */
    public void sendChatMessage(MessageData data) {
        try {
            Message msg = obtainMessage(96, data);
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 904 with typing_status_subscription set to true. unSubscribeTypingStatus sends the
     * same command with false.
     */
    public void subscribeTypingStatus() {
        try {
            if (mService != null) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("typing_status_subscription", true);
                message.what = 904;
                message.setData(bundle);
                mService.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unSubscribeTypingStatus() {
        try {
            if (mService != null) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("typing_status_subscription", false);
                message.what = 904;
                message.setData(bundle);
                mService.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 88 resends an existing ChatMessage, carried in obj.
     */
    public void retryChatMessage(ChatMessage chatMessage) {
        try {
            Message msg = obtainMessage(88, chatMessage);
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendChatMessage(String uuid, String message, List<AlienUserMessageRequest.Receiver> recipients) {
        try {
            Message msg = obtainMessage(96, createChatMessagePayload(uuid, message, recipients));
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 94 matches the code the handler treats as incoming typing status.
     */
    public void sendTypingStatus(String uuid, String layerId, boolean isGroup, boolean isSecret) {
        try {
            Timber.d("I am in here");
            Message msg = obtainMessage(94, createTypingStatusPayload(uuid, layerId, isGroup, isSecret));
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 90 acknowledges one message, identified by msgUuid and layerId.
     */
    public void sendMessageAck(String msgUuid, String layerId, String firstName, String lastName) {
        try {
            Message msg = obtainMessage(90, createMessageAckPayload(msgUuid, layerId, firstName, lastName));
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            Timber.d(">>> Service can't handle it");
            e.printStackTrace();
        }
    }

    /**
     * Command 87 reports a visit, keyed by uuid and layerId.
     */
    public void sendUserVisit(String uuid, String bot_layerId) {
        try {
            Message msg = obtainMessage(87, createUserVisitPayload(uuid, bot_layerId));
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private Bundle createChatMessagePayload(String uuid, String message, String layerId, boolean isGroup, boolean secret) {
        return new BundleBuilder()
                .putString("uuid", uuid)
                .putString("message", message)
                .putBoolean("group", isGroup)
                .putString("layerId", layerId)
                .putBoolean("secret", secret)
                .build();
    }

    /**
     * Wraps each receiver with Parceler so the list fits into a Bundle; group is always true here.
     * A null receivers list throws NullPointerException in the loop.
     */
    private Bundle createChatMessagePayload(String uuid, String message, List<AlienUserMessageRequest.Receiver> receivers) {
        ArrayList<Parcelable> recipients = Lists.newArrayList();
        for (AlienUserMessageRequest.Receiver receiver : receivers) {
            recipients.add(Parcels.wrap((receiver)));
        }
        return new BundleBuilder()
                .putString("uuid", uuid)
                .putBoolean("group", true)
                .putString("message", message)
                .putParcelableArrayList("recipients", recipients)
                .build();
    }

    private Bundle createTypingStatusPayload(String uuid, String layerId, boolean isGroup, boolean isSecret) {
        return new BundleBuilder()
                .putString("uuid", uuid)
                .putString("layerId", layerId)
                .putBoolean("group", isGroup)
                .putBoolean("secret", isSecret)
                .build();
    }

    private Bundle createMessageAckPayload(String msgUuid, String layerId, String firstName, String lastName) {
        return new BundleBuilder()
                .putString("msgUuid", msgUuid)
                .putString("layerId", layerId)
                .putString("firstName", firstName)
                .putString("lastName", lastName)
                .build();
    }

    private Bundle createTokenReplacePayload(String oldToken, String newToken) {
        return new BundleBuilder()
                .putString("oldToken", oldToken)
                .putString("newToken", newToken)
                .build();
    }

    private Bundle createUserVisitPayload(String uuid, String layerId) {
        return new BundleBuilder()
                .putString("uuid", uuid)
                .putString("layerId", layerId)
                .build();
    }

    /**
     * The unregister message (97) goes out before unbinding, while mService is still usable. State
     * is cleared only if unbindService returns; any Throwable is logged and leaves mBound set.
     */
    private void doUnbindService() {
        if (mBound) {
            if (mService != null) {
                // Unregister this client from the service
                Message msg = obtainMessage(97, mToken);
                sendMessage(msg);
            }
            try {
                mContext.unbindService(mServiceConnection);
                mBound = false;
                mService = null;
            } catch (Throwable e) {
                Timber.e("Error while unbinding the service");
            }
        }
    }

    private void stopService() {
        mContext.stopService(getServiceIntent());
    }

    /**
     * Unbinds only, so the started service keeps running.
     */
    public void release() {
        doUnbindService();
    }

}
