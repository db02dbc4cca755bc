/*
 * Robolectric tests that drive the app's background paths end to end against one shared test
 * server: GCM pushes, boot, connectivity and time-zone broadcasts, alarms, the messenger service's
 * socket and the syncs that run when a screen opens. Each test acts through the Device rule d
 * (sign-up, opening screens, idling, waiting) and through Peer accounts that act from the server
 * side. It then checks the local database, posted notifications, scheduled alarms and what the
 * server reports as joined or stored. JobScheduling is installed as a shadow, and tests call
 * JobScheduling.run(d) where queued work must run. Helpers at the end turn server push records
 * into GCM bundles, stand in for process death and network changes, and read notifications, alarms
 * and rows.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.networkusage.DailyNetworkUsageTrackerService;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.MessagePollService;
import com.alrerel.android.receiver.ConversationNotificationReceiver;
import com.alrerel.android.receiver.GcmHeartbeatAlarmReceiver;
import com.alrerel.android.receiver.PollAlarmReceiver;
import com.alrerel.android.receiver.SecretMessageAlarmReceiver;
import com.alrerel.android.request.model.DeliveryAckRequest.DeliveryAckModel;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** Push, system events, the realtime service's life and background sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobScheduling.class)
public class BackgroundJobsTest {

    /**
     * A JUnit rule, so each test gets its own Device; every test and helper reaches the app
     * through d.
     */
    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test, so every test talks to the same server through
        // Device.sServer; each test signs up its own phone numbers.
        Device.server();
    }

    @Test
    public void chatMessagePushedByGcmIsStoredNotifiedWithItsBackStackAndAcked() throws Exception {
        d.signUp("4155520000", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155520001", "Bob", "Babbage");
        JobScheduling.run(d); // the push registration that the sign-up asked for
        processGone(); // the message comes by push
        String uuid = bob.sendTo(me(), "Hello by push");
        // last("messages") picks my newest server push that carries pn_gcm; push() turns it into
        // the GCM broadcast and runs the queued work, so the row and notification checked below
        // exist once it returns.
        push(gcm(last("messages")));
        assertEquals("Hello by push", DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getContent());
        Notification n = notification(2111101276);
        assertEquals("Bob Babbage", shadowOf(n).getContentTitle());
        // getSavedIntents returns the PendingIntent's whole intent array: TabActivity at the
        // bottom and ChatActivity on top, so Back from the chat lands on the tabs.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(TabActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), stack[1].getComponent().getClassName());
        // Storing and notifying from the push marks no delivery yet; this line needs an ack row to
        // exist, or reading delivered throws NullPointerException.
        assertFalse(ack(uuid).delivered);
        d.open(new Intent(d.app, TabActivity.class)); // the app opened again: its service replays what waited
        d.waitUntil("the delivery acked", () -> ack(uuid).delivered, 20000);
        // Exactly one row for the uuid, so the replay after reopening did not store the pushed
        // message a second time.
        assertEquals(1, DBHelper.getAllByFieldValue("uuid", uuid, ChatMessage.class).size());
    }

    @Test
    public void contactWhoJoinedIsNotifiedByPushAndTheTapOpensTheContactsTab() throws Exception {
        // A local contact whose number signs up later in the test.
        AddressBook.install().add(1, "Carol Clerk", "(415) 552-0011");
        d.signUp("4155520010", "Ada", "Lovelace");
        JobScheduling.run(d);
        // The sync must finish first so the contact row exists before the join news arrives.
        d.waitUntil("the address book synced", PrefHelper::isContactsSynced, 15000);
        processGone(); // the news comes by push
        Peer carol = Peer.signUp("4155520011", "Carol", "Clerk");
        // News of a contact joining comes on the control topic, not the messages topic.
        push(gcm(last("control")));
        assertEquals(carol.layerId, DBHelper.getByFieldValue("displayName", "Carol Clerk", AlrerelContact.class).getLayerId()); // marked as a member
        Notification n = notification(2111101275);
        assertEquals("Contact joined", shadowOf(n).getContentTitle());
        // The text shows the number in +1 form although the address book holds it as (415)
        // 552-0011.
        assertEquals("+14155520011 joined", shadowOf(n).getContentText());
        TabActivity tabs = (TabActivity) d.open(shadowOf(n.contentIntent).getSavedIntent());
        // Page index 2 of the pager is the contacts tab that the test name expects the tap to
        // open.
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void pushRegistrationAndTokenRefreshReportTheTokenToTheServer() throws Exception {
        d.signUp("4155520030", "Ada", "Lovelace");
        JobScheduling.run(d); // RegisterGcmIntentService, as the sign-up asked
        String token = PrefHelper.getGCMRegistrationId();
        // The server's device record is searched as text for the exact JSON fragment, and the
        // version flag must also be set before the wait ends.
        d.waitUntil("the token and version on the server", () -> Device.sServer.devices(me()).contains("\"device_token\":\"" + token)
                && PrefHelper.isCurrentVersionUpdatedToServer(1), 10000);
        d.app.getSharedPreferences("gms_instance_id", 0).edit().clear().commit(); // Google rotates the token
        // Starting MyInstanceIDService with the InstanceID action is how the token-refresh
        // callback is driven here.
        d.app.startService(new Intent("com.google.android.gms.iid.InstanceID").setClass(d.app, MyInstanceIDService.class));
        d.idle();
        String fresh = PrefHelper.getGCMRegistrationId();
        // With the instance-id prefs cleared a new token is issued, so it must differ from the
        // first.
        assertFalse(token.equals(fresh));
        d.waitUntil("the new token on the server", () -> Device.sServer.devices(me()).contains("\"device_token\":\"" + fresh), 10000);
    }

    @Test
    public void bootStartsTheServiceItsAlarmsPushRegistrationAndNetworkUsageTracking() throws Exception {
        d.signUp("4155520040", "Ada", "Lovelace");
        processGone(); // the device goes off
        // Waiting for the server to see the socket gone makes the later join proof that the boot
        // broadcast reconnected it.
        d.waitUntil("the socket closed", () -> !Device.sServer.joined(me(), "messages"), 10000);
        d.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        d.idle();
        d.waitUntil("the service connected", () -> Device.sServer.joined(me(), "messages"), 15000);
        // Names of the receiver or service each scheduled alarm targets, after boot set them.
        List<String> alarms = alarms();
        assertTrue(alarms.toString(), alarms.contains(PollAlarmReceiver.class.getName()));
        assertTrue(alarms.contains(SecretMessageAlarmReceiver.class.getName()));
        // The usage tracker's alarm targets the service class directly, not a receiver.
        assertTrue(alarms.contains(DailyNetworkUsageTrackerService.class.getName()));
        d.waitUntil("the network usage noted", () -> AlrerelApp.getPrefs().contains("pref_network_usage_sent_till_yesterday"), 10000);
        // Boot also queued the push registration, which runs only here; the id must then be set.
        JobScheduling.run(d);
        assertNotNull(PrefHelper.getGCMRegistrationId());
    }

    @Test
    public void connectivityLossStopsPollingAndClosesTheSocketItsReturnRestartsThemAndSendsWhatFailed() throws Exception {
        d.signUp("4155520050", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155520051", "Bob", "Babbage");
        bob.sendTo(me(), "Are you there?");
        d.waitUntil("the notification", () -> notification(2111101276) != null, 15000);
        // Opening the notification's saved intent puts the chat on screen so a reply can be typed
        // into it.
        Activity chat = d.open(shadowOf(notification(2111101276).contentIntent).getSavedIntent());
        JobScheduling.run(d); // registered for push: the account is set up
        // Losing the network must record no service start.
        assertTrue(network(false).isEmpty());
        // Instead the poll service is the next service stopped.
        assertEquals(MessagePollService.class.getName(), Device.shadowApp().getNextStoppedService().getComponent().getClassName());
        d.waitUntil("the socket closed", () -> !Device.sServer.joined(me(), "messages"), 10000);
        ((EditText) chat.findViewById(R.id.chat_message)).setText("Offline reply");
        chat.findViewById(R.id.chat_send).performClick();
        // The waits in this class read sent 2 as failed and 1 as sent.
        d.waitUntil("the reply failed", () -> sent("Offline reply") == 2, 10000);
        // With the network back, both the poll service and the messenger service must be among the
        // recorded starts.
        List<String> started = network(true);
        assertTrue(started.toString(), started.contains(MessagePollService.class.getName())
                && started.contains(AlrerelMessengerService.class.getName()));
        d.waitUntil("the topics joined again", () -> Device.sServer.joined(me(), "messages"), 15000);
        // The failed reply is resent with no user action once the topics are joined again.
        d.waitUntil("the failed reply sent", () -> sent("Offline reply") == 1, 20000);
        String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        // Bob's side proves the reply reached the server: the first history item of his first
        // conversation.
        assertEquals("Offline reply", bob.history(conv).get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void pollAlarmAfterAPushStartsTheServicesThatAreDown() throws Exception {
        d.signUp("4155520060", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155520061", "Bob", "Babbage");
        JobScheduling.run(d);
        processGone();
        d.waitUntil("the socket closed", () -> !Device.sServer.joined(me(), "messages"), 10000);
        bob.sendTo(me(), "Poll me");
        push(gcm(last("messages")));
        ShadowAlarmManager.ScheduledAlarm poll = alarm(PollAlarmReceiver.class);
        // 10 × 60 × 1000 = 600,000 ms, so the poll alarm repeats every ten minutes.
        assertEquals(10 * 60 * 1000L, poll.interval);
        shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(poll); // ten minutes on
        // Idling the main looper lets PollAlarmReceiver handle the fired alarm before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the first start off the queue, so peekNextStartedService
        // then sees the second without removing it: the poll service first, the messenger service
        // after.
        assertEquals(MessagePollService.class.getName(), Device.shadowApp().getNextStartedService().getComponent().getClassName());
        assertEquals(AlrerelMessengerService.class.getName(), Device.shadowApp().peekNextStartedService().getComponent().getClassName());
        // Lets the started services run so the socket can join its topics.
        d.idle();
        d.waitUntil("the topics joined", () -> Device.sServer.joined(me(), "messages"), 15000);
    }

    @Test
    public void timeZoneChangeShowsMessageTimesInTheNewZone() throws Exception {
        d.signUp("4155520070", "Ada", "Lovelace");
        String uuid = Peer.signUp("4155520071", "Bob", "Babbage").sendTo(me(), "What time is it?");
        d.waitUntil("the notification", () -> notification(2111101276) != null, 15000);
        ChatMessage m = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
        TimeZone home = TimeZone.getDefault();
        // 19,800,000 ms is a raw offset of 5 h 30 min; if the default zone already has it the test
        // picks Los Angeles, otherwise Kolkata, so the zone always changes.
        String zone = home.getRawOffset() == 19800000 ? "America/Los_Angeles" : "Asia/Kolkata";
        // Formats the expected time in the target zone, e.g. 3:07 PM, for an exact text match in
        // the list.
        java.text.SimpleDateFormat there = new java.text.SimpleDateFormat("h:mm a");
        there.setTimeZone(TimeZone.getTimeZone(zone));
        // The finally block puts back the JVM default zone so later tests in the same JVM are not
        // affected.
        try {
            timeZone(zone);
            assertEquals(zone, AlrerelApp.getUserTimeZone().getID());
            Activity chat = d.open(shadowOf(notification(2111101276).contentIntent).getSavedIntent());
            // The expected time uses sentAt when it is set and the creation time otherwise, both
            // through their _withTimeFix getters.
            String time = there.format(m.getSentAt() != null ? m.getSentAt_withTimeFix() : m.getCreated_at_withTimeFix());
            d.waitUntil("the message's time in " + zone, () -> shows(chat.findViewById(android.R.id.list), time), 10000);
        } finally {
            timeZone(home.getID());
        }
    }

    @Test
    public void droppedConnectionIsMadeAgainItsTopicsRejoinedAndWhatWaitedReplayed() throws Exception {
        d.signUp("4155520080", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155520081", "Bob", "Babbage");
        String before = bob.sendTo(me(), "Before the drop");
        // A delivered ack for the first message shows the connection worked before the drop.
        d.waitUntil("the first message", () -> ack(before) != null && ack(before).delivered, 15000);
        Device.sServer.drop(me());
        // The server removes the socket at once, so the messages topic is no longer joined.
        assertFalse(Device.sServer.joined(me(), "messages"));
        String missed = bob.sendTo(me(), "While away");
        // The wait ends only when the missed message is acked as delivered and stored locally.
        d.waitUntil("the missed message replayed and acked", () -> ack(missed) != null && ack(missed).delivered
                && DBHelper.getByFieldValue("uuid", missed, ChatMessage.class) != null, 20000);
        assertEquals("While away", DBHelper.getByFieldValue("uuid", missed, ChatMessage.class).getContent());
        // Besides messages, the control and broadcast topics must be joined again too.
        assertTrue(Device.sServer.joined(me(), "control") && Device.sServer.joined(me(), "broadcast"));
    }

    @Test
    public void groupsOwnedFromAnotherDeviceAreMarkedOwnByTheSyncWithTheGroupAdmins() throws Exception {
        Peer elsewhere = Peer.signUp("4155520100", "Ada", "Lovelace"); // her other device
        Peer bob = Peer.signUp("4155520101", "Bob", "Babbage");
        String mine = UUID.randomUUID().toString(), his = UUID.randomUUID().toString();
        // Ada's other device creates Book club with Bob as receiver, so Ada is its creator.
        elsewhere.call("POST", "/conversations.json", "{\"conversation\":{\"uuid\":\"" + mine
                + "\",\"name\":\"Book club\",\"mode\":\"1\",\"receivers\":[{\"layer_id\":\"" + bob.layerId + "\"}]}}");
        // Bob creates Chess club with Ada as receiver; it is in her conversations but not hers.
        bob.call("POST", "/conversations.json", "{\"conversation\":{\"uuid\":\"" + his
                + "\",\"name\":\"Chess club\",\"mode\":\"1\",\"receivers\":[{\"layer_id\":\"" + elsewhere.layerId + "\"}]}}");
        // The same number signs up on this device, so it is the same account the group was created
        // from.
        d.signUp("4155520100", "Ada", "Lovelace");
        // Ends the screens so that reopening the tabs below runs the syncs afresh.
        d.end();
        PrefHelper.setGroupAdminSyncState(""); // as an install from before the group syncs
        PrefHelper.setOwnConversationsSyncState("");
        d.open(new Intent(d.app, TabActivity.class));
        // The own-groups sync records "Done" when it finishes.
        d.waitUntil("own groups synced", () -> "Done".equals(PrefHelper.getOwnConversationsSyncState()), 20000);
        // Only Book club counts as own; Chess club, created by Bob, must stay unmarked.
        assertEquals(Arrays.asList("Book club"), ownGroups());
    }

    @Test
    public void replyLeftSendingWhenTheProcessDiedIsSentWhenTheServiceStartsAgain() throws Exception {
        d.signUp("4155520110", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155520111", "Bob", "Babbage");
        bob.sendTo(me(), "Write back");
        d.waitUntil("the notification", () -> notification(2111101276) != null, 15000);
        Activity chat = d.open(shadowOf(notification(2111101276).contentIntent).getSavedIntent());
        // The network goes down with the chat open, so the reply below cannot be sent.
        network(false);
        d.waitUntil("the socket closed", () -> !Device.sServer.joined(me(), "messages"), 10000);
        ((EditText) chat.findViewById(R.id.chat_message)).setText("In flight");
        chat.findViewById(R.id.chat_send).performClick();
        d.waitUntil("the reply failed", () -> sent("In flight") == 2, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's debounced reload
        processGone(); // while the reply is on its way
        // Sets the stored row to sent 3, the state the test name calls left sending.
        DBHelper.getDao(ChatMessage.class).updateRaw("UPDATE messages SET sent = 3 WHERE content = ?", "In flight");
        // The network is back but no connectivity broadcast is sent, so only the service starting
        // again can resend the row.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Opening the tabs starts the app's services again.
        d.open(new Intent(d.app, TabActivity.class));
        // The row left sending is sent when the service starts, and its state becomes 1.
        d.waitUntil("the reply sent", () -> sent("In flight") == 1, 20000);
        String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        assertEquals("In flight", bob.history(conv).get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void signedOutAPushIsDroppedAndBootAndNetworkStartNothingButTheUsageTracker() throws Exception {
        // No d.signUp in this test, so the device stays signed out.
        Peer bob = Peer.signUp("4155520120", "Bob", "Babbage");
        Peer carol = Peer.signUp("4155520121", "Carol", "Clerk");
        String uuid = bob.sendTo(carol.layerId, "Not for this device");
        List<JsonObject> carols = Device.sServer.pushes(carol.layerId, "messages");
        // The newest push the server keeps for Carol; gcm() needs it to carry pn_gcm, or reading
        // its data throws.
        push(gcm(carols.get(carols.size() - 1)));
        // Signed out, the push stores nothing and posts no notification.
        assertEquals(null, DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class));
        assertTrue(shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        d.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot starts exactly one service, the usage tracker, as the null on the next line proves.
        assertEquals(DailyNetworkUsageTrackerService.class.getName(), Device.shadowApp().getNextStartedService().getComponent().getClassName());
        assertEquals(null, Device.shadowApp().getNextStartedService());
        // No poll alarm is set while signed out.
        assertEquals(null, alarm(PollAlarmReceiver.class));
        // Network coming back records no service start either.
        assertTrue(network(true).isEmpty());
    }

    @Test
    public void pollAlarmWhileTheServiceRunsOrOfflineOnlyComesAgainInTenMinutes() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(d.app, AlrerelMessengerService.class);
        // Makes the shadow ActivityManager report the messenger service as running.
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        long now = System.currentTimeMillis();
        d.app.sendBroadcast(new Intent(d.app, PollAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // With the service running, the poll alarm starts nothing.
        assertEquals(null, Device.shadowApp().getNextStartedService());
        // The alarm is set again at least 600,000 ms (ten minutes) after the broadcast.
        assertTrue(alarm(PollAlarmReceiver.class).triggerAtTime >= now + 10 * 60 * 1000L);
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
        // No running service and no active network: the alarm still starts nothing.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        d.app.sendBroadcast(new Intent(d.app, PollAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, Device.shadowApp().getNextStartedService());
    }

    @Test
    public void duplicateConversationRowsAreMergedWhenTheConversationsListOpens() throws Exception {
        d.signUp("4155520130", "Ada", "Lovelace");
        String uuid = Peer.signUp("4155520131", "Bob", "Babbage").sendTo(me(), "Once");
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's debounced reload
        d.end();
        // Id of the conversation row the message was first stored under.
        long first = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getConversation().getId();
        android.database.sqlite.SQLiteDatabase db = DBHelper.getReadableDatabase(); // a twin row, as a sync race leaves one
        // Copies that conversation row into a temp table.
        db.execSQL("CREATE TEMP TABLE twin AS SELECT * FROM conversations WHERE id = ?", new Object[]{first});
        // Clearing id makes the INSERT below give the copy a new rowid.
        db.execSQL("UPDATE twin SET id = NULL");
        db.execSQL("INSERT INTO conversations SELECT * FROM twin");
        // last_insert_rowid() is the twin's new id, so the message now points at the twin.
        db.execSQL("UPDATE messages SET conversation_id = last_insert_rowid() WHERE uuid = ?", new Object[]{uuid});
        String convUuid = DBHelper.getById(first, Conversation.class).getUuid();
        // At least two rows now share the conversation uuid.
        assertTrue(DBHelper.getAllByFieldValue("uuid", convUuid, Conversation.class).size() >= 2);
        d.open(new Intent(d.app, TabActivity.class));
        d.waitUntil("one conversation left", () -> DBHelper.getAllByFieldValue("uuid", convUuid, Conversation.class).size() == 1, 10000);
        Conversation left = DBHelper.getAllByFieldValue("uuid", convUuid, Conversation.class).get(0);
        // After the merge the message points at the surviving row.
        assertEquals(left.getId(), DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getConversation().getId());
        // The merged row keeps the message's text as its last message.
        assertEquals("Once", left.getLastMsg());
    }

    @Test
    public void conversationNotificationShowsTheGroupsLastMessageAndGoesWhenItsChatOpens() throws Exception {
        Activity tabs = d.signUp("4155520140", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155520141", "Bob", "Babbage");
        String group = UUID.randomUUID().toString(), uuid = UUID.randomUUID().toString();
        // Bob's message carries a new group conversation, Board, with Ada as receiver, so the
        // group is created as it arrives.
        bob.call("POST", "/v1/messages.json", "{\"message\":{\"uuid\":\"" + uuid + "\",\"content\":\"Agenda at ten\","
                + "\"content_type\":\"text\",\"conversation\":{\"uuid\":\"" + group + "\",\"name\":\"Board\",\"mode\":true,"
                + "\"receivers\":[{\"layer_id\":\"" + me() + "\"}]}}}");
        d.waitUntil("the group's message", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        // The in-memory conversation gets the last message too, which the notification text reads.
        d.waitUntil("the group's last message", () -> "Agenda at ten".equals(ConversationManager.getInstance()
                .getConversation(group).getLastMsg()), 5000);
        // the conversations list on screen clears this notification each time it loads
        View list = null;
        // Keeps the list view of the last ConversationListFragment found; it stays null if there
        // is none.
        for (android.app.Fragment f : tabs.getFragmentManager().getFragments()) {
            list = f instanceof com.alrerel.android.ui.ConversationListFragment ? ((com.alrerel.android.ui.ConversationListFragment) f).getListView() : list;
        }
        // A final copy, so the lambda below can use it.
        final View conversations = list;
        d.waitUntil("the group listed", () -> shows(conversations, "Board"), 10000);
        // Asks ConversationNotificationReceiver to post the notification for the group, named by
        // its uuid.
        d.app.sendBroadcast(new Intent(d.app, ConversationNotificationReceiver.class).putExtra("conUuid", group));
        d.idle();
        Notification n = notification(2111101274);
        assertEquals("Board", shadowOf(n).getContentTitle());
        assertEquals("Agenda at ten", shadowOf(n).getContentText());
        // Opens the chat from the notification's saved intent.
        Activity chat = d.open(shadowOf(n.contentIntent).getSavedIntent());
        d.waitUntil("the chat shown", () -> shows(chat.findViewById(android.R.id.list), "Agenda at ten"), 10000);
        // Opening the group's chat cancels its notification.
        assertEquals(null, notification(2111101274));
    }

    @Test
    public void gcmHeartbeatAlarmSendsBothHeartbeats() {
        d.app.sendBroadcast(new Intent(d.app, GcmHeartbeatAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        // Collects the action of every broadcast the shadow recorded, the one sent to the receiver
        // included.
        for (Intent i : Device.shadowApp().getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.toString(), sent.contains("com.google.android.intent.action.GTALK_HEARTBEAT")
                && sent.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    // ---- helpers ----

    /** The app's process goes: its screens and service end, and a new process holds no bound clients. */
    void processGone() throws Exception {
        // Closes the screens first, then the messenger is restarted.
        d.end();
        d.restartMessenger();
        // mClients is read with a null receiver, so it is a static map on the service; clearing it
        // leaves the next service instance with no bound clients.
        java.lang.reflect.Field clients = AlrerelMessengerService.class.getDeclaredField("mClients");
        clients.setAccessible(true);
        ((Map<?, ?>) clients.get(null)).clear();
    }

    /** The system moves to another time zone: the default changes and the broadcast goes out. */
    void timeZone(String id) {
        // The JVM default changes first so handlers reading TimeZone.getDefault() during the
        // broadcast see the new zone; the time-zone extra carries the id.
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        d.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", id));
        // Lets the app's handlers for the broadcast run before the caller checks the result.
        d.idle();
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; a null view or a match only
     * inside longer text gives false.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The loop condition checks instanceof on every pass, so a view that is not a ViewGroup is
        // never cast and gives false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given class, or null when
     * none does.
     */
    ShadowAlarmManager.ScheduledAlarm alarm(Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Compares class names; every scheduled alarm's saved intent needs an explicit
            // component, or this throws.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                return a;
            }
        }
        return null;
    }

    /** The network goes down or comes back, and the system says so; returns the services started then. */
    List<String> network(boolean up) {
        // The last flag of newInstance is isConnected, so down gives a DISCONNECTED, not-connected
        // Wi-Fi network.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the connectivity receivers before the started services are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent i : shadowOf(d.app).getAllStartedServices()) {
            started.add(i.getComponent().getClassName());
        }
        // Lets the started services do their work only after the list is taken.
        d.idle();
        return started;
    }

    /** The receiver or service that each scheduled alarm goes to. */
    List<String> alarms() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Like alarm(), this needs an explicit component on each alarm's saved intent.
            out.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        }
        return out;
    }

    /**
     * The signed-in profile's layer id, used as my address on the server.
     */
    static String me() {
        return ProfileManager.getInstance().getLayerId();
    }

    /** The newest push the server keeps for the app's topic of this kind that GCM would carry too (its pn_gcm). */
    static JsonObject last(String kind) {
        List<JsonObject> all = Device.sServer.pushes(me(), kind);
        // Scans from the newest record; if none carries pn_gcm the index drops below zero and get
        // throws, so callers need such a push to exist.
        for (int i = all.size() - 1; ; i--) {
            if (all.get(i).has("pn_gcm")) {
                return all.get(i);
            }
        }
    }

    /** The data that GCM delivers for a push the server made (its pn_gcm): each field a string extra. */
    static Bundle gcm(JsonObject push) {
        Bundle data = new Bundle();
        // GCM data carries the sender in "from", set here to a fixed string.
        data.putString("from", "YOUR_GCM_SENDER_ID");
        for (Map.Entry<String, JsonElement> e : push.getAsJsonObject("pn_gcm").getAsJsonObject("data").entrySet()) {
            // Primitives go in as their plain string, e.g. "abc" becomes abc; objects and arrays
            // go in as their JSON text.
            data.putString(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return data;
    }

    /** GCM delivers a push to the app as the system does (an ordered broadcast); then the work it enqueued runs. */
    void push(Bundle data) throws Exception {
        // The category and package set to the app's own limit the broadcast to its receiver; the
        // null means no receiver permission is required.
        d.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(d.app.getPackageName())
                .setPackage(d.app.getPackageName()).putExtras(data), null);
        // Runs what the receiver handed off, then the queued jobs.
        d.idle();
        JobScheduling.run(d);
    }

    /**
     * Null when no notification is posted under id.
     */
    Notification notification(int id) {
        return shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The groups the app holds as the user's own (creator 0), as the stats screen lists them. */
    static List<String> ownGroups() {
        List<String> out = new ArrayList<>();
        // Creator id 0 and not deleted; try-with-resources closes the cursor.
        try (android.database.Cursor c = DBHelper.getReadableDatabase().rawQuery(
                "SELECT convName FROM conversations WHERE creator_id = 0 and deleted = 0", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /**
     * The stored sent state of the first message with this content, or -1 when there is none.
     */
    static int sent(String content) throws Exception {
        ChatMessage m = DBHelper.getByFieldValue("content", content, ChatMessage.class);
        return m == null ? -1 : m.getSent();
    }

    /**
     * The delivery ack row for the message uuid, or null when there is none.
     */
    static DeliveryAckModel ack(String uuid) throws Exception {
        return DBHelper.getByFieldValue("message_uuid", uuid, DeliveryAckModel.class);
    }
}
