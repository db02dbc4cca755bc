package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import bolts.Task;
import channels.Envelope;
import channels.IMessageCallback;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.components.CompanyContactService;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.ModelAppVersionChanged;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.pubnub.json.ModelCompanyContactRefresh;
import com.alrerel.android.pubnub.json.ModelContactUpdated;
import com.alrerel.android.pubnub.json.ModelConversationAdminChanged;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.pubnub.json.ModelUserLeftCompany;
import com.alrerel.android.ui.AbstractBaseActivity;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.AlrerelDownloadManager;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * A service that receives channel envelopes and routes each event type to its handler. It keeps
 * per-conversation Messenger clients in the static mClients map, keyed by conversation uuid.
 */
public class AlrerelMessengerService extends Service {
    private static final String TAG = AlrerelMessengerService.class.getName();

    /**
     * Keeps track of all current registered messenger clients.
     */
    static HashMap<String, Messenger> mClients = new HashMap<>();

    protected ProfileManager mProfileManager;

    /**
     * Shared by every callback of this service instance and overwritten by whichever callback ran
     * last.
     */
    private String lastTimeToken;

    public static class PhoenixLogEnableEvent {
        public boolean logEnabled = false;
    }

    public static class DisconnectPhoenixEvent {
    }

    public static class ReconnectPhoenixEvent {
    }

    /**
     * Base for channel callbacks. It records the latest time token, forwards the payload, and
     * hands the token to storeTimeToken.
     */
    abstract class PubnubCallback implements IMessageCallback {

        @Override
        public void onMessage(Envelope envelope) {
            // The fallback token is the current time in milliseconds times 1000, kept as a string.
            // For example, 1500 ms becomes "1500000". It is replaced when the payload carries its
            // own "timetoken".
            lastTimeToken = System.currentTimeMillis() * 1000 + "";
            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(envelope.getPayload().toString()).getAsJsonObject();
                // If the payload has no "timetoken" field, get() returns null and the exception is
                // caught here. In that case, or if parsing fails, the time-based fallback stays in
                // place.
                lastTimeToken = object.get("timetoken").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Forwarding is a separate try, so a JsonParseException still stores the token below.
            // Any other exception escapes before storeTimeToken runs.
            try {
                parseAndForward(envelope.getPayload().toString());
            } catch (JsonParseException jpe) {
                LogUtils.crashlyticsLog(jpe);
                jpe.printStackTrace();
            }
            storeTimeToken(lastTimeToken);
        }

        public void successCallback(String channel, Object message, String timetoken) {
            Timber.d("Message Received Channel...: %s at timestamp %s", channel, timetoken);
            Timber.d("Message Received...: %s", message.toString());
            lastTimeToken = timetoken;
            try {
                parseAndForward(message.toString());
            } catch (JsonParseException jpe) {
                LogUtils.crashlyticsLog(jpe);
                jpe.printStackTrace();
            }
            storeTimeToken(timetoken);
        }

        public void errorCallback(String channel, Error pubnubError) {
            Timber.d("===> Pubnub error callback");
        }

        public void connectCallback(String channel, Object message) {
            Timber.d("===> Pubnub %s connected; message received: %s", channel, message);
            // Only connects on this user's messages channel are counted. Other channels are logged
            // and nothing more.
            if (Channels.MESSAGES.format(mProfileManager.getLayerId()).equals(channel)) {
                Timber.d("===> Pubnub MESSAGE CHANNEL");
                PubnubConfig.increaseConnectCount();
            }
        }

        public void disconnectCallback(String channel, Object message) {
            Timber.d("===> Pubnub %s disconnected; message received: %s", channel, message);
            // Only disconnects from the global presence channel, formatted with an empty argument,
            // are counted.
            if (Channels.GLOBAL_PRESENCE.format("").equals(channel)) {
                PubnubConfig.increaseDisconnectCount();
            }
        }

        /**
         * Expects a JSONArray whose element at index 2 is a String. Anything else falls back to
         * the current time in microseconds. The local variable shadows the field, so the field is
         * left unchanged.
         */
        protected String extractTimeToken(String channel, Object message) {
            String lastTimeToken;
            try {
                JSONArray obj = (JSONArray) message;
                lastTimeToken = (String) obj.get(2);
                Timber.d("===> Pubnub %s disconnected; last Time Stamp : %s", channel, lastTimeToken);
            } catch (Exception exp) {
                Timber.e(exp, "exp");
                lastTimeToken = String.valueOf(System.currentTimeMillis() * 1000);
            }
            return lastTimeToken;
        }

        public void reconnectCallback(String channel, Object message) {
            Timber.d("===> Pubnub Channel Reconnect: %s", channel);
            Timber.d("===> Pubnub Channel Name: %s", Channels.MESSAGES.format(mProfileManager.getLayerId()));
            if (Channels.MESSAGES.format(mProfileManager.getLayerId()).equals(channel)) {
                Timber.d("===> Pubnub MESSAGE CHANNEL");
            }
        }

        /**
         * Each subclass decides whether a received token is persisted. The publish callback
         * deliberately does nothing.
         */
        public abstract void storeTimeToken(String timeToken);
    }

    class ReceiveMessageCallback extends PubnubCallback {

        ReceiveMessageCallback() {
            super();
        }

        @Override
        public void connectCallback(String channel, Object message) {
            super.connectCallback(channel, message);
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            super.reconnectCallback(channel, message);
        }

        @Override
        public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override
        public void storeTimeToken(String timeToken) {
            // Incoming messages advance both the live token and the history token to the same
            // value.
            PrefHelper.storeLastTimeToken(timeToken);
            PrefHelper.storeLastHistoryTimeToken(timeToken);
        }
    }

    /**
     * Tied to one outgoing ChatMessage. An ack marks the message sent and completes the task,
     * while an error marks it failed and fails the task.
     */
    class PublishMessageCallback extends PubnubCallback implements IMessageCallback {
        ChatMessage mChatMessage;
        Task<Void>.TaskCompletionSource pendingTask;

        public PublishMessageCallback(ChatMessage message, Task<Void>.TaskCompletionSource task) {
            super();
            mChatMessage = message;
            pendingTask = task;
        }

        @Override
        public void onMessage(Envelope envelope) {
            // This override replaces the base onMessage. A publish ack therefore never goes
            // through parseAndForward or touches lastTimeToken. The channel name passed is only a
            // log label.
            successCallback("test", envelope.getPayload().toString());
        }

        public void successCallback(String channel, Object message) {

            Timber.d("!!! Message successfully published on: %s message: %s", channel, message.toString());
            PhoenixResponse response = null;
            // The ack may arrive as a PhoenixResponse or as its JSON text. If Gson fails, response
            // stays null and the message is still marked with state 1, with no sent date.
            if (message instanceof PhoenixResponse) {
                response = (PhoenixResponse) message;
            } else {
                try {
                    response = new Gson().fromJson(message.toString(), PhoenixResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mChatMessage != null) {
                if (response != null) {
                    try {
                        if (response.response.time_token != null) {
                            updateTimeDifference(String.valueOf(response.response.time_token));
                        }
                        // The time token is treated as microseconds and divided by 1000 to get
                        // milliseconds. For example, 1500000 gives 1500 ms. Without a token, the
                        // current time scaled the same way is used, so the division stays correct.
                        Long sentAt = response.response.time_token == null ? System.currentTimeMillis() * 1000 : response.response.time_token.longValue();
                        Date sentDate = new Date();
                        sentDate.setTime(sentAt / 1000);
                        ConversationManager.getInstance().updateMessageSent(mChatMessage, 1, sentDate);
                        Conversation conv = ConversationManager.getInstance().updateLastMessageForConversation(mChatMessage.getConversation().getId());
                        if (conv != null) {
                            EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
                        }
                    } catch (Exception e) {
                        ConversationManager.getInstance().updateMessageSent(mChatMessage, 1);
                        e.printStackTrace();
                    }
                } else {
                    ConversationManager.getInstance().updateMessageSent(mChatMessage, 1);
                }
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());

                Timber.d("!!! Clearing failed message transations: %s", mChatMessage.getUuid());
                // The pending task is completed only on this path, where mChatMessage is non-null.
                // The constructor must therefore receive a non-null task.
                pendingTask.setResult(null);

                Message msg = Message.obtain(null, 100, mChatMessage);
                if (mChatMessage.getConversation() != null) {
                    String convUuid = mChatMessage.getConversation().getUuid();
                    // Clients are looked up by conversation uuid. Only a messenger registered for
                    // this message's conversation is notified, and an empty uuid is skipped.
                    if (!TextUtils.isEmpty(convUuid) && mClients.containsKey(convUuid)) {
                        try {
                            ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(convUuid, mChatMessage.getUuid());
                            EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, "com.alrerel.action.MESSAGE_SENT"));
                            mClients.get(convUuid).send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // This runs after every successful ack, even when there is no message attached.
            retryFailedTransactions();
        }

        /**
         * This empty override means a publish ack arriving through this overload is neither
         * forwarded as an incoming message nor stored.
         */
        @Override
        public void successCallback(String channel, Object message, String timetoken) {
        }

        @Override
        public void errorCallback(String channel, Error pubnubError) {
            Timber.e("!!! ==== PUBNUB ERROR ==== %s and %s", channel, pubnubError);

            if (mChatMessage != null) {
                Timber.e("=== pubnub error setting the failed message");
                Conversation conversation = mChatMessage.getConversation();
                // Failure marks the message with state 2, where success uses state 1. The
                // conversation's failed message is then queued for retry.
                ConversationManager.getInstance().updateMessageSent(mChatMessage, 2);
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                FailedTransaction model = ConversationManager.getInstance().getFailedTransaction(conversation);

                // A ProcessingEvent is posted only when a failed transaction already exists for
                // the conversation.
                if (model != null) {
                    EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction", model.getId(), true));
                }
            }
            // The error path always fails the pending task, with or without an attached message.
            pendingTask.setError(new RuntimeException("some shit happened"));

            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
            ChatMessage failedChatMessage = ConversationManager.getInstance().getMessageForView(mChatMessage.getConversation().getUuid(), mChatMessage.getUuid());
            EventBus.getDefault().post(new ChatMessageStageChanged(failedChatMessage, ""));

        }

        @Override
        public void storeTimeToken(String timeToken) {

        }
    }

    class UserLogoutEvent implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            LogUtils.d(TAG, "User logged out from Dashboard");
            AlrerelApp.logout();
        }
    }

    class AppVersionChanged implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            ModelAppVersionChanged mAppVer = mJsonParser.fromJson(json, ModelAppVersionChanged.class);
            Timber.d("Parsed Message App Version Changed : %s", mJsonParser.toJson(mAppVer));
            // The update is recorded only when both the OS name and the device type are "android".
            if (mAppVer != null && mAppVer.getVersion() != null
                    && "android".equals(mAppVer.getVersion().getOsName())
                    && "android".equals(mAppVer.getVersion().getDeviceType())) {
                // The user-closed flag is cleared each time a matching version arrives.
                PrefHelper.setPushAppVersionUserClosed(false);
                PrefHelper.setPushAppVersionName(mAppVer.getVersion().getVersionName());
                PrefHelper.setPushAppVersionCode(mAppVer.getVersion().getVersionCode());
                PrefHelper.setPushAppVersionMessage(mAppVer.getVersion().getMessage());
                PrefHelper.setPushAppVersionForce(mAppVer.getVersion().isForce());
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.applicationUpdated());
            }
        }
    }

    class UserLeftCompany implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            ModelUserLeftCompany mUserLeft = mJsonParser.fromJson(json, ModelUserLeftCompany.class);
            Timber.d("Parsed Message User Left Company : %s", mJsonParser.toJson(mUserLeft));
            if (mUserLeft != null && mUserLeft.getUser() != null) {
                if (mUserLeft.getUser().getAlrerelId() != null) {
                    // A non-numeric Alrerel id makes parseLong throw, which aborts the rest of this
                    // handler.
                    BroadcastManager.getInstance().removeReplyToUser(Long.parseLong(mUserLeft.getUser().getAlrerelId()));
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.reloadBroadcasts(true));
                }
                // Both counters start at 0, and the >= 0 checks below also pass on zero rows. The
                // UI is therefore refreshed unless a call returns a negative count.
                int updateContactRows = 0, delOrSoftDelConvRows = 0;
                // When the current user is the one who left, all company bots, conversations and
                // company info are wiped. Otherwise only that member is removed and their company
                // fields are cleared.
                if (ContactsManager.getInstance().getSelf(false).getLayerId().equals(mUserLeft.getUser().getLayerId())) {
                    // remove all company bots
                    BotsManager.getInstance().removeAllCompanyBots();
                    // delete all conversation from local db
                    delOrSoftDelConvRows = ConversationManager.getInstance().deleteConversation(mUserLeft.getConversations());
                    ConversationManager.getInstance().wipeAllConversations();
                    try {
                        // set company id and company name as null
                        updateContactRows = DBHelper.updateCompanyIdAndNameToNull();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // remove company info from shared preference
                    PrefHelper.removeCompanyInfo();
                    mProfileManager.saveEmail(null);
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.selfRemoveFromConversation());
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
                    EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
                } else {
                    // delete user from conversations member
                    delOrSoftDelConvRows = ConversationManager.getInstance().deleteMemberFromAllConversations(mUserLeft);
                    updateContactRows = ContactsManager.getInstance().updateCompanyNameAndIdToNull(mUserLeft.getUser());
                    if (delOrSoftDelConvRows >= 0)
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.addRemoveConversationMembers());
                }
                if (updateContactRows >= 0)
                    reloadContactsAndNotifyUi();

                if (updateContactRows >= 0 || delOrSoftDelConvRows >= 0)
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            }

        }
    }


    class CompanyContactRefresh implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            ModelCompanyContactRefresh rContact = mJsonParser.fromJson(json, ModelCompanyContactRefresh.class);
            Timber.d("Parsed Message Refresh Contact : %s", mJsonParser.toJson(rContact));
            // Nothing starts while a company contact sync is already running, or when no company
            // id is stored.
            if (rContact != null && !PrefHelper.isCompanyContactsSyncing()) {
                String companyId = PrefHelper.getCompanyId();
                if (companyId != null) {
                    Intent intent = new Intent(AlrerelMessengerService.this.getApplicationContext(), CompanyContactService.class);
                    intent.putExtra("total_entries", rContact.getTotalCompanyUsers());
                    intent.putExtra("per_page", 100);
                    // The sync starts at page 0 with 100 entries per page. The total comes from
                    // the event.
                    intent.putExtra("current_page", 0);
                    intent.putExtra("company_id", companyId);
                    AlrerelMessengerService.this.startService(intent);
                }

            }
        }
    }

    class BroadcastHandler implements PubnubMessageHandler {
        @Override
        public void handle(String json, String key) {
            ModelBroadcast modelCard = mJsonParser.fromJson(json, ModelBroadcast.class);
            Timber.d("Parsed Message broadcast : %s", mJsonParser.toJson(modelCard));
            // skip cards that are already stored
            if (modelCard != null && modelCard.getCard() != null
                    && !broadcastCardExists(modelCard.getCard().getUuid())) {
                sendDeliveryAck(saveDeliveryAck(modelCard.getCard().getUuid(), 1));

                // The broadcast is counted as background when no activity is running, and as
                // foreground otherwise.
                if (AbstractBaseActivity.runningActivitiesCount == 0)
                    PrefHelper.increaseBG_PUBNUB_BroadcastCount();
                else PrefHelper.increaseFG_PUBNUB_BroadcastCount();

                showToasts("New Broadcast Received");

                if (modelCard != null && modelCard.getCard() != null) {
                    try {
                        BroadcastCard bc = BroadcastManager.getInstance().saveBroadcast(modelCard);
                        // The system notification is shown only when no messenger client is
                        // registered.
                        if (noClientConnected()) {
                            NotificationDisplayManager.getInstance().displayNotification(modelCard);
                        }
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.reloadBroadcasts(bc));
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void showToasts(final String toast) {
            // Toasts are posted to the UI thread, so this works from whatever thread the handler
            // runs on.
            AlrerelApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Ui.toast(AlrerelMessengerService.this, toast);
                }
            });
        }
    }

    class ConversationAdminChanged implements PubnubEventHandler {
        @Override
        public synchronized void handle(String json, String key) {

            ModelConversationAdminChanged mConvAdmin = mJsonParser.fromJson(json, ModelConversationAdminChanged.class);
            Timber.d("Parsed Message Conv Admin Changed : %s", mJsonParser.toJson(mConvAdmin));
            if (mConvAdmin != null && mConvAdmin.getConversation() != null) {
                int updateAdmin = ConversationManager.getInstance().updateAdmin(mConvAdmin);
                // The UI is notified only when at least one row actually changed.
                if (updateAdmin > 0)
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.conversationAdminChanged());
            }
        }
    }

    class ContactUpdated implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            ModelContactUpdated uContact = mJsonParser.fromJson(json, ModelContactUpdated.class);
            Timber.d("!@#$Parsed Message Contact Updated : %s", mJsonParser.toJson(uContact));

            try {
                if (uContact != null && uContact.getUser() != null) {
                    ContactsManager cManager = ContactsManager.getInstance();
                    boolean success = false;
                    boolean updateAvatar = false;
                    String lastUpdatedAt = null;
                    Timber.d("Avatar upadted at: " + uContact.getUser().getAvatarUpdatedAt());
                    String selfLayerId = ProfileManager.getInstance().getLayerId();
                    String updatedLayerId = uContact.getUser().getLayerId();

                    if (!TextUtils.isEmpty(selfLayerId) && selfLayerId.equals(updatedLayerId)) {
                        Timber.d("Self layer ID: " + selfLayerId);
                        // The stored avatar time is read before updateCurrentProfile runs, so the
                        // comparison uses the value held before this event.
                        lastUpdatedAt = ProfileManager.getInstance().getAvatarLastUpdated();
                        ProfileManager.getInstance().updateCurrentProfile(uContact);
                        updateAvatar = Utils.shouldUpdateAvatar(uContact.getUser().getAvatarUpdatedAt(), lastUpdatedAt);
                        if (updateAvatar) {
                            ProfileManager.getInstance().savePhotoUri(null);
                            File file = new File(FileUtils.getDirectory(".cache") + File.separator + "contact_medium_" + selfLayerId + ".jpg");
                            LogUtils.d(TAG, "Contact Avatar Medium Path: " + file.getAbsolutePath());
                            boolean isDeleted = file.delete();
                            LogUtils.d(TAG, "File Deleted: " + isDeleted);
                        }
                    } else {
                        AlrerelContact aContact = cManager.getContactByLayerId(updatedLayerId);
                        // The data version is read before updateAlrerelInfo for the same reason. If
                        // no contact exists for the layer id, the dereference throws and the outer
                        // catch logs it.
                        lastUpdatedAt = aContact.getDataVersion();
                        success = cManager.updateAlrerelInfo(uContact.getUser());
                        updateAvatar = Utils.shouldUpdateAvatar(uContact.getUser().getAvatarUpdatedAt(), lastUpdatedAt);
                        // For other users the cached medium avatar is always deleted. For the
                        // current user it is deleted only when shouldUpdateAvatar says so.
                        File file = new File(FileUtils.getDirectory(".cache") + File.separator + "contact_medium_" + aContact.getLayerId() + ".jpg");
                        LogUtils.d(TAG, "Possible Avatar Medium Path: " + file.getAbsolutePath());
                        boolean isDeleted = file.delete();
                        LogUtils.d(TAG, "File Deleted: " + isDeleted);
                    }

                    Timber.d("Local Contact last updated at: " + lastUpdatedAt);
                    Timber.d("Update avatar: " + updateAvatar);
                    if (updateAvatar) {
                        AlrerelDownloadManager dm = AlrerelDownloadManager.instance();
                        dm.deleteAlrerelContactCachedFile(uContact.getUser().getAlrerelId());
                    }

                    Timber.d("Reload contact ui " + success);
                    // success is only ever set on the other-user path, so a self update never
                    // reloads contacts.
                    if (success) {
                        reloadContactsAndNotifyUi();
                    }
                }

            } catch (Exception e) {
                LogUtils.crashlyticsLog("ContactUpdated", "Failed to update the contact");
                e.printStackTrace();
            }
        }
    }

    class ConversationUpdatedEvent implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            ModelConversationUpdated conversationUpdated = mJsonParser.fromJson(json, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(conversationUpdated));
            ConversationManager.getInstance().updateConversationDetails(conversationUpdated, false);
            // A global broadcast refreshes message lists. The local broadcast carries the
            // conversation uuid, title and description for listeners of that conversation.
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            Intent i = new Intent(IntentFactory.conversationUpdated());
            i.putExtra("conv_uuid", conversationUpdated.getConversation().getUuid());
            i.putExtra("title", conversationUpdated.getConversation().getName());
            i.putExtra("description", conversationUpdated.getConversation().getDescription());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);

        }
    }
}
