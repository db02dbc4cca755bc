/*
 * Drives the app end to end under Robolectric against the test server: a peer account sends secret
 * or plain messages to the signed-in user, and each test steers the app's screens (notification,
 * chat, contact details, contact picker, Secret tab, expiry dialog) and then checks the local
 * database and the peer's view of the server's history. All tests share the Device rule for
 * signing up, opening and following activities, idling and waiting, and most read mTabs and mMe,
 * which adaAndBob sets. So adaAndBob, or a direct sign-up that sets mTabs, must run before
 * secretTab, contactsTab or openFromSecretTab. The expiry test coordinates two clocks: the read
 * time stamped on the wall clock and removal driven by Robolectric's clock.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.AllContactsFragment;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.ExpireDialogFragment;
import com.alrerel.android.ui.SecretChatActivity;
import com.alrerel.android.ui.SecretMessageFragment;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Secret chats and the removal of expired secret messages. Bob, another user, talks to
 * Ada on the app; a secret message's timer starts when it is read (the database's trigger, on the
 * wall clock), and removal runs on the minute tick or alarm (Robolectric's clock).
 */
@RunWith(RobolectricTestRunner.class)
public class SecretChatJobsTest {

    /**
     * A fresh Device per test; d.app serves as the application context for system services and
     * intents.
     */
    @org.junit.Rule
    public final Device d = new Device();
    /**
     * The tab activity from sign-up, replaced when the tabs are opened again; secretTab and
     * contactsTab read it, so they fail with a null pointer before sign-up.
     */
    private TabActivity mTabs;
    /**
     * The signed-in user's layer id, set only by adaAndBob; peers address their messages to it and
     * the socket check waits on it.
     */
    private String mMe;

    /**
     * Starts the shared server once per class, before any test's sign-up.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Test
    public void j41_aSecretMessageNotifies_itsNotificationOpensTheSecretChat_andTheReplyIsSecret() throws Exception {
        // Both phone numbers are passed through to sign-up; each test uses its own pair.
        Peer bob = adaAndBob("4155515101", "4155515102");
        String conv = UUID.randomUUID().toString();
        // The secret message opens a new conversation uuid, and its message uuid is kept so
        // stored() can find the local row.
        String psst = bob.sendSecretTo(mMe, conv, "Psst", 300);
        // The notification's title must be the sender's full name, and its content intent must
        // open the secret chat, not the plain one.
        d.waitUntil("the notification", () -> !notifications().isEmpty(), 15000);
        Notification notification = notifications().get(0);
        assertEquals("Bob Babbage", shadowOf(notification).getContentTitle());
        Activity chat = d.open(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(chat instanceof SecretChatActivity);
        // expiresAt stays 0 until the message is read, so a positive value shows that opening the
        // chat from the notification marked it read.
        d.waitUntil("the message read", () -> stored(psst).getExpiresAt() > 0, 10000);
        assertTrue(shows(chat.findViewById(android.R.id.list), "Psst"));

        send(chat, "Hush");
        d.waitUntil("the reply on the server", () -> history(bob, conv).size() == 2, 10000);
        // The history is newest first, so once it holds two messages, index 0 is the reply and
        // index 1 is the peer's message.
        JsonObject reply = history(bob, conv).get(0).getAsJsonObject();
        assertEquals("Hush", reply.get("content").getAsString());
        assertTrue(reply.get("secret").getAsBoolean());
        // No timer was chosen in this chat, so the reply carries the default from
        // PrefHelper.getExpiryTime().
        assertEquals(PrefHelper.getExpiryTime(), reply.get("expires_in").getAsInt());
        // With false, the lookup asks for a plain conversation with the peer; null shows that the
        // secret reply created none.
        assertNull(ConversationManager.getInstance().getConversationByLayerIdAndSecret(bob.layerId, false));
    }

    @Test
    public void j41_startASecretChatFromTheContactsDetails_itIsApartFromTheOpenChat() throws Exception {
        // Registers the empty address book under the contacts authority so the app's contact
        // queries get a cursor with no rows when the contact details screen opens.
        Robolectric.buildContentProvider(EmptyAddressBook.class).create(ContactsContract.AUTHORITY);
        Peer bob = adaAndBob("4155515201", "4155515202");
        bob.sendTo(mMe, "Hi Ada");
        d.waitUntil("the notification", () -> !notifications().isEmpty(), 15000);
        Activity chat = d.open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        // SecretChatActivity is itself a ChatActivity, so both checks are needed to prove that the
        // plain chat opened.
        assertTrue(chat instanceof ChatActivity && !(chat instanceof SecretChatActivity));
        // The profile menu item opens the contact details, whose secret_chat button starts the
        // secret chat as the next activity.
        shadowOf(chat).clickMenuItem(R.id.menu_profile);
        d.next().findViewById(R.id.secret_chat).performClick();
        Activity secret = d.next();
        assertTrue(secret instanceof SecretChatActivity);

        send(secret, "Off the record");
        // The secret conversation is only stored once something is sent in it; its server uuid
        // then names the secret thread on the server.
        d.waitUntil("the secret chat stored", () -> secretWith(bob) != null, 10000);
        String secretUuid = secretWith(bob).getServerConvUuid();
        d.waitUntil("the message on the server", () -> history(bob, secretUuid).size() == 1, 10000);
        assertTrue(history(bob, secretUuid).get(0).getAsJsonObject().get("secret").getAsBoolean());
        Conversation open = ConversationManager.getInstance().getConversationByLayerIdAndSecret(bob.layerId, false);
        // Different server uuids, and the plain thread still holding only the first message, show
        // that the secret send stayed in its own thread.
        assertNotEquals(open.getServerConvUuid(), secretUuid);
        assertEquals(1, history(bob, open.getServerConvUuid()).size());

        // The three backs leave the secret chat, the contact details and the plain chat, returning
        // to the tabs.
        d.back();
        d.back();
        d.back();
        ListView list = secretTab();
        d.waitUntil("the Secret tab lists it", () -> list.getCount() == 1, 5000);
        assertTrue(shows(list, "Bob Babbage"));

        d.end();
        // The tabs are ended and opened fresh, so the Secret tab must list the chat from what was
        // stored, not from the screens that created it.
        mTabs = (TabActivity) d.open(new Intent(d.app, TabActivity.class)); // the conversation list opened again
        View messages = openFromSecretTab().findViewById(android.R.id.list);
        d.waitUntil("the secret message shown", () -> shows(messages, "Off the record"), 5000);
        // The plain message must not leak into the secret chat's list.
        assertFalse(shows(messages, "Hi Ada"));
        assertNotEquals(open.getId(), secretWith(bob).getId());
    }

    @Test
    public void j41_startASecretChatFromTheSecretTabsNewChatButton_andFromAContactsOffTheRecord() throws Exception {
        // The address book lists both peers, so the contacts sync can match them by phone number.
        AddressBook book = AddressBook.install();
        Peer bob = Peer.signUp("4155515601", "Bob", "Babbage"), carol = Peer.signUp("4155515602", "Carol", "Cray");
        book.add(1, "Bob Babbage", bob.phone).add(2, "Carol Cray", carol.phone);
        mTabs = d.signUp("4155515600", "Ada", "Lovelace");
        AllContactsFragment contacts = contactsTab();
        contacts.onRefresh();
        // Waiting for the second contact's layer id shows that the sync reached the app's contacts
        // before the picker is opened.
        d.waitUntil("the address book synced", () -> ContactsManager.getInstance().getContactByLayerId(carol.layerId) != null, 15000);

        // The floating new-chat button sits two levels above the Secret tab's list, so it is found
        // from the list's grandparent.
        View fab = ((View) secretTab().getParent().getParent()).findViewById(R.id.button_floating_action);
        d.waitUntil("the new-chat button", () -> fab.getVisibility() == View.VISIBLE, 5000);
        fab.performClick();
        Activity picker = d.next();
        ListView people = picker.findViewById(android.R.id.list);
        d.waitUntil("Bob listed", () -> row(people, "Bob Babbage") >= 0, 10000);
        // row gives the adapter position; the click passes a null view, which the list's item
        // click accepts.
        people.performItemClick(null, row(people, "Bob Babbage"), 0);
        d.idle();
        // After the peer is picked, the same activity hosts the composer, so the message is sent
        // from it.
        send(picker, "Just us");
        d.waitUntil("the secret message to Bob on the server", () -> sentSecretly(bob), 10000);
        d.back();

        // Switches the pager back to Contacts; the fragment found earlier is reused through
        // contacts.
        contactsTab();
        ListView list = contacts.getListView();
        d.waitUntil("Carol listed", () -> row(list, "Carol Cray") >= 0, 10000);
        // getChildAt indexes only the laid-out rows, so the adapter position is offset by the
        // first visible position.
        list.getChildAt(row(list, "Carol Cray") - list.getFirstVisiblePosition()).performLongClick();
        d.idle();
        // The long press shows the contact menu as an alert dialog whose list items are MenuItems,
        // matched by id rather than by position.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.contact_context_off_record) {
                shadowOf(menu).performItemClick(i);
            }
        }
        Activity secret = d.next();
        assertTrue(secret instanceof SecretChatActivity);
        send(secret, "Off the record");
        d.waitUntil("the secret message to Carol on the server", () -> sentSecretly(carol), 10000);
        d.back();
        ListView secrets = secretTab();
        // One secret row per peer: the chat from the new-chat button and the one from the
        // contact's menu.
        d.waitUntil("the Secret tab lists both", () -> secrets.getCount() == 2, 5000);
        assertTrue(shows(secrets, "Bob Babbage") && shows(secrets, "Carol Cray"));
    }

    @Test
    public void j42_theSelfDestructTimerSetsTheExpiryOfTheMessagesSent() throws Exception {
        Peer bob = adaAndBob("4155515301", "4155515302");
        String conv = UUID.randomUUID().toString();
        bob.sendSecretTo(mMe, conv, "Psst", 300);
        Activity chat = openFromSecretTab();
        View timer = chat.findViewById(R.id.message_expiry), sendButton = chat.findViewById(R.id.chat_send);
        // With the composer empty, the timer button takes the send button's place; typing swaps
        // them back (checked after setText).
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(View.GONE, sendButton.getVisibility());

        timer.performClick();
        d.idle();
        Fragment dialog = chat.getFragmentManager().findFragmentByTag("expiry");
        SeekBar bar = dialog.getView().findViewById(R.id.seekbar);
        // The slider opens at position 6; moving it to 0 must read "1 minute", and that choice
        // later goes out as expires_in 60.
        assertEquals(6, bar.getProgress());
        bar.setProgress(0);
        assertEquals("1 minute", ((TextView) dialog.getView().findViewById(R.id.counter_text)).getText().toString());
        ((ExpireDialogFragment) dialog).dismiss();
        d.idle();

        ((EditText) chat.findViewById(R.id.chat_message)).setText("Gone in a minute");
        d.idle();
        assertEquals(View.GONE, timer.getVisibility());
        sendButton.performClick();
        // The chat history must hold two messages, the peer's and the new one; index 0, the
        // newest, is the one just sent.
        d.waitUntil("the message on the server", () -> history(bob, conv).size() == 2, 10000);
        JsonObject sent = history(bob, conv).get(0).getAsJsonObject();
        assertEquals("Gone in a minute", sent.get("content").getAsString());
        assertEquals(60, sent.get("expires_in").getAsInt());
    }

    @Test
    public void j43_deleteASecretConversationFromTheSecretTab_afterSayingNoOnce() throws Exception {
        Peer bob = adaAndBob("4155515401", "4155515402");
        String psst = bob.sendSecretTo(mMe, UUID.randomUUID().toString(), "Psst", 300);
        // The Secret tab can only list the chat once the message is stored.
        d.waitUntil("the message stored", () -> stored(psst) != null, 15000);
        ListView list = secretTab();
        d.waitUntil("the Secret tab lists it", () -> list.getCount() == 1, 5000);

        // Saying no must keep both the row and the stored secret conversation.
        answerDelete(list, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getCount());
        assertEquals(1, ConversationManager.getInstance().getAllSecretConversations().size());

        answerDelete(list, DialogInterface.BUTTON_POSITIVE);
        d.waitUntil("the row gone", () -> list.getCount() == 0, 5000);
        assertTrue(ConversationManager.getInstance().getAllSecretConversations().isEmpty());
        // Deleting the conversation also removes its message row.
        assertNull(stored(psst));
    }

    @Test
    public void expiredSecretMessagesGo_onTheMinuteTickWhileTheChatIsOpen_andOnTheAlarmOnceItIsClosed() throws Exception {
        // With auto-schedule on, alarms set with the shadow alarm manager fire when the main
        // looper's clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        Peer bob = adaAndBob("4155515501", "4155515502");
        String conv = UUID.randomUUID().toString();
        // A short expiry, so that the wall clock reaches it within waitForTheWallClock's
        // three-second limit.
        String one = bob.sendSecretTo(mMe, conv, "One", 1);
        Activity chat = openFromSecretTab();
        View messages = chat.findViewById(android.R.id.list);
        d.waitUntil("One read", () -> stored(one).getExpiresAt() > 0, 10000);
        assertTrue(shows(messages, "One"));
        // The trigger stamps expiresAt on the wall clock, but removal runs on Robolectric's clock.
        // So the test first waits for real time to pass the expiry, then moves the looper a minute
        // on and sends the tick that the open chat handles.
        waitForTheWallClock(stored(one).getExpiresAt());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        d.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        d.waitUntil("One removed", () -> stored(one) == null, 5000);
        d.waitUntil("One gone from the chat", () -> !shows(messages, "One"), 5000);

        // This message arrives while the chat is open, so it is read, and its expiry is set, at
        // once.
        String two = bob.sendSecretTo(mMe, conv, "Two", 1);
        d.waitUntil("Two read in the open chat", () -> stored(two) != null && stored(two).getExpiresAt() > 0, 10000);
        // Closing the chat schedules the repeating removal alarm; its interval must be one minute.
        d.back();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        // This message arrives with the chat closed, so it stays unread with expiresAt 0 and must
        // survive the alarm.
        String three = bob.sendSecretTo(mMe, conv, "Three", 1);
        d.waitUntil("Three stored unread", () -> stored(three) != null, 10000);
        waitForTheWallClock(stored(two).getExpiresAt());
        // Idling the looper a minute fires the auto-scheduled alarm, which removes only the
        // message that is read and past its expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        d.waitUntil("Two removed by the alarm", () -> stored(two) == null, 5000);
        assertNotNull(stored(three));
        assertEquals(0, stored(three).getExpiresAt());

        // Opening the chat again cancels the alarm, since the minute tick takes over while it is
        // open.
        openFromSecretTab();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private Peer adaAndBob(String ada, String bob) throws Exception {
        mTabs = d.signUp(ada, "Ada", "Lovelace");
        mMe = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        Peer peer = Peer.signUp(bob, "Bob", "Babbage");
        // Waits until the user's socket has joined the messages channel, so messages the peer
        // sends next reach the device while it is running.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(mMe, "messages"), 15000);
        return peer;
    }

    private ListView secretTab() {
        // Page 3 is the Secret tab; idling lets the pager create its fragment before the fragment
        // manager is searched.
        mTabs.getViewPager().setCurrentItem(3);
        d.idle();
        for (Fragment f : mTabs.getFragmentManager().getFragments()) {
            if (f instanceof SecretMessageFragment) {
                return ((SecretMessageFragment) f).getListView();
            }
        }
        throw new AssertionError("no Secret tab");
    }

    private AllContactsFragment contactsTab() {
        mTabs.getViewPager().setCurrentItem(2);
        d.idle();
        for (Fragment f : mTabs.getFragmentManager().getFragments()) {
            if (f instanceof AllContactsFragment) {
                return (AllContactsFragment) f;
            }
        }
        throw new AssertionError("no Contacts tab");
    }

    /**
     * Counts only AlrerelContact items, so header rows are skipped; -1 when the name is absent or
     * the adapter is still unset.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AlrerelContact && name.equals(((AlrerelContact) item).getDisplayableName())) {
                return i;
            }
        }
        return -1;
    }

    private Activity openFromSecretTab() throws Exception {
        ListView list = secretTab();
        // Requires one row both in the adapter and laid out, because the click uses getChildAt(0).
        d.waitUntil("the Secret tab lists the chat", () -> list.getCount() == 1 && list.getChildCount() == 1, 15000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return d.next();
    }

    /** Long-presses the first row, picks Delete in its context menu, and answers the confirmation. */
    private void answerDelete(ListView list, int button) {
        list.getChildAt(0).performLongClick();
        d.idle();
        // The first item of the long-press menu is Delete; the latest dialog after that is the
        // confirmation, whose given button is pressed.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        d.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        d.idle();
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        // Idling after setText lets the composer show the send button in place of the timer before
        // it is clicked.
        d.idle();
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
    }

    /** The database's trigger sets a read message's expiry on the wall clock, in whole seconds. */
    private void waitForTheWallClock(long expiresAt) throws Exception {
        // Times out after three seconds, so it only suits expiries a few seconds ahead.
        d.waitUntil("the expiry on the wall clock", () -> System.currentTimeMillis() >= expiresAt, 3000);
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given text;
     * partial matches do not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Null when no row has the uuid: the message has not arrived yet, or it has been removed.
     */
    private static ChatMessage stored(String uuid) throws Exception {
        return DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
    }

    private static Conversation secretWith(Peer peer) {
        return ConversationManager.getInstance().getConversationByLayerIdAndSecret(peer.layerId, true);
    }

    /** Whether the peer's secret chat with Ada holds one message on the server, sent as secret. */
    private static boolean sentSecretly(Peer peer) {
        // Before the secret conversation is stored, this checks an empty array and returns false,
        // so a wait keeps polling instead of failing.
        JsonArray sent = secretWith(peer) == null ? new JsonArray() : history(peer, secretWith(peer).getServerConvUuid());
        return sent.size() == 1 && sent.get(0).getAsJsonObject().get("secret").getAsBoolean();
    }

    /** The conversation's messages on the server, newest first; empty while the server has none. */
    private static JsonArray history(Peer peer, String conv) {
        // A failed request yields an empty array, so a wait's condition reads false and keeps
        // polling rather than throwing.
        try {
            return peer.history(conv);
        } catch (IOException e) {
            return new JsonArray();
        }
    }

    /** The host's part: the device's address book, with no one in it (Robolectric has no contacts provider). */
    public static class EmptyAddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // A MatrixCursor needs column names, so a query with no projection gets a single _id
            // column.
            return new MatrixCursor(columns == null ? new String[]{"_id"} : columns);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
