/*
 * Drives the chat features end to end under Robolectric. Each test signs the device user up
 * through the Device rule and creates other users as Peer accounts that act through REST calls to
 * the server. It then taps the app's real lists, menus and dialogs, and polls with waitUntil until
 * the device's database, its views or a peer's server-side history shows the expected state. The
 * helpers at the end find conversation rows by name and message rows by text, read sent states
 * from the database, switch the emulated network and the realtime socket, and inject pushed
 * payloads into the app's messages topic. Online opens a second socket as a peer, so typing and
 * read acks can flow back to the device. Most helpers read Ada's layer id from ProfileManager, so
 * they need a sign-up to have happened first.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.TabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Conversations and chat: Ada on the device, the others (Bob, Carol, Dan) on the server's REST API
 * and, when a job needs it, on its realtime socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Bob's one-to-one conversation is listed under this name; it is the default name for listed,
     * open and contextItem.
     */
    static final String BOB = "Bob Babbage";

    /**
     * A fresh Device per test, so each test signs Ada up again and starts from its own device
     * state.
     */
    @org.junit.Rule
    public final Device d = new Device();

    /**
     * Runs once for the whole class, before any test; the tests then reach it through
     * Device.sServer.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Test
    public void messageFromAnotherUserArrivesInRealTime() throws Exception {
        // Ada signs up on the device; this test adds Bob itself instead of calling hello, because
        // it checks each stage of the first delivery.
        TabActivity tab = d.signUp("4155511001", "Ada", "Lovelace");
        final String me = ProfileManager.getInstance().getLayerId();
        Peer bob = Peer.signUp("4155511002", "Bob", "Babbage");
        // Bob sends only after the device has joined its messages topic, so his message comes over
        // the live socket.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String uuid = bob.sendTo(me, "Hello Ada");
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        ChatMessage message = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
        assertEquals("Hello Ada", message.getContent());
        // The delivery ack is looked up by the message's uuid and must reach its delivered state,
        // after the message itself is stored.
        d.waitUntil("delivery acked", () -> DBHelper.getByFieldValue("message_uuid", uuid,
                com.alrerel.android.request.model.DeliveryAckRequest.DeliveryAckModel.class).delivered, 10000);
        d.waitUntil("notified", () -> notification().contains("Hello Ada"), 10000);

        // With the chat open, a new message from Bob must appear in it and also be acked as read:
        // Bob's newest history entry (index 0) gets exactly one read ack.
        Activity chat = open(listed(tab));
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        bob.sendTo(me, "Are you there?");
        d.waitUntil("shown in the open chat and read", () -> shown(chat, "Are you there?")
                && bob.history(conv).get(0).getAsJsonObject().getAsJsonArray("read_acks").size() == 1, 15000);

        // A second Peer with Ada's own number stands for Ada on another device; what it sends to
        // Bob must come back to the phone as Ada's own message.
        Peer tablet = Peer.signUp("4155511001", "Ada", "Lovelace");
        tablet.sendTo(bob.layerId, "Yes, on my tablet");
        d.waitUntil("the echo of Ada's other device shown as her own", () -> shown(chat, "Yes, on my tablet"), 15000);
        // The echo is Ada's, so it has no contact, and it is already sent (state 1). The total of
        // 3 counts Hello Ada, Are you there? and this echo, so the echo was stored only once.
        ChatMessage echo = DBHelper.getByFieldValue("content", "Yes, on my tablet", ChatMessage.class);
        assertNull(echo.getContact());
        assertEquals(1, echo.getSent());
        assertEquals(3, DBHelper.getDao(ChatMessage.class).queryForAll().size());
    }

    @Test
    public void browseAndSearchConversations() throws Exception {
        // The message holds angle brackets; the asserts below check that the list shows it exactly
        // as typed.
        TabActivity tab = d.signUp("4155511011", "Ada", "Lovelace");
        hello("4155511012", "Bob", "Babbage", "if x<y and y>z meet at noon");
        ListView list = listed(tab);
        assertEquals("Bob Babbage", text(row(list, BOB), R.id.title));
        assertEquals("if x<y and y>z meet at noon", text(row(list, BOB), R.id.message));
        // The list adapter must be registered on the EventBus while the tab is alive. The last
        // assert checks that this same adapter is unregistered once the screen is rebuilt.
        Object rows = list.getAdapter();
        assertTrue(de.greenrobot.event.EventBus.getDefault().isRegistered(rows));

        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) shadowOf(tab).getOptionsMenu()
                .findItem(R.id.menu_search).getActionView();
        // Expanding the action view before setting a query; the false flag only filters and does
        // not submit.
        search.setIconified(false);
        search.setQuery("bob", false);
        // Search result types as built by types: "[0, 2]" is the header plus one conversation
        // match for "bob", and the header ends in "(1)".
        d.waitUntil("the conversation found", () -> types(list).equals("[0, 2]"), 10000);
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.tvHeaderContacts).endsWith("(1)"));
        search.setQuery("noon", false);
        // "noon" matches no name, only the message text, so the list becomes the header and one
        // message result (type 4).
        d.waitUntil("the message found", () -> types(list).equals("[0, 4]"), 10000);
        // Position 1 is the message result below the header; opening it must pass the query to the
        // chat in the extraParams bundle.
        list.performItemClick(null, 1, 1);
        d.idle();
        Activity chat = loaded(d);
        assertEquals("noon", chat.getIntent().getBundleExtra("extraParams").getString("search_query"));
        ListView messages = chat.findViewById(android.R.id.list);
        // messageRow matches any laid-out row whose text contains "noon", so this finds the full
        // message.
        d.waitUntil("the message shown", () -> messageRow(messages, "noon") != null, 10000);
        assertEquals("if x<y and y>z meet at noon", text(messageRow(messages, "noon"), R.id.message_content));

        d.back();
        // Recreating the top activity of the stack stands in for turning the screen; the new tab
        // must list Bob again.
        listed((TabActivity) d.stack.get(d.stack.size() - 1).recreate().get());
        assertFalse("the turned screen's old list still gets updates", de.greenrobot.event.EventBus.getDefault().isRegistered(rows));
    }

    @Test
    public void pinUnpinViewAndDeleteFromTheContextMenu() throws Exception {
        TabActivity tab = d.signUp("4155511021", "Ada", "Lovelace");
        Peer bob = hello("4155511022", "Bob", "Babbage", "Hi");
        ListView list = listed(tab);
        // Pinning must show on both sides: the stored conversation is pinned, and the freshly
        // built row shows its pin icon.
        contextItem(list, BOB, R.id.context_menu_pin);
        d.waitUntil("pinned", () -> conversation().isPinned() && row(list, BOB).findViewById(R.id.pin).getVisibility() == View.VISIBLE, 10000);
        contextItem(list, BOB, R.id.context_menu_unpin);
        d.waitUntil("unpinned", () -> !conversation().isPinned(), 10000);
        // The view-contact item starts the contact screen for the conversation's first member,
        // passing that contact's database id as contact_id.
        contextItem(list, BOB, R.id.context_menu_view_contact);
        android.content.Intent profile = shadowOf(tab).getNextStartedActivity();
        assertEquals(com.alrerel.android.ui.ContactDetailsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(conversation().getMembersAsList().get(0).getContact().getId(), profile.getExtras().getLong("contact_id"));
        // Delete asks first; its AlertDialog's positive button confirms. Afterwards the row is
        // gone from the list and no undeleted conversation is left in the database.
        contextItem(list, BOB, R.id.context_menu_delete_conv);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.waitUntil("deleted", () -> at(list, BOB) < 0 && conversation() == null, 10000);

        // After the delete, the group Lunch is the only conversation left, so conversation() would
        // now return it.
        String group = group(bob, "Lunch", "Soup?");
        listed(tab, "Lunch");
        // On a group row, the menu offers the member list and the group settings; each screen gets
        // the group's server uuid as convUuid.
        contextItem(list, "Lunch", R.id.context_menu_view_group);
        android.content.Intent members = shadowOf(tab).getNextStartedActivity();
        assertEquals(com.alrerel.android.ui.ConversationPeopleActivity.class.getName(), members.getComponent().getClassName());
        assertEquals(group, members.getStringExtra("convUuid"));
        contextItem(list, "Lunch", R.id.context_menu_group_settings);
        android.content.Intent settings = shadowOf(tab).getNextStartedActivity();
        assertEquals(com.alrerel.android.ui.GroupSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(group, settings.getStringExtra("convUuid"));
    }

    @Test
    public void openAConversation() throws Exception {
        TabActivity tab = d.signUp("4155511031", "Ada", "Lovelace");
        Peer bob = hello("4155511032", "Bob", "Babbage", "Hello Ada");
        ListView list = listed(tab);
        // The stored conversation is marked unsynced before the chat opens. This lets the test see
        // that opening it fetches the details again, which sets synced back to true.
        Conversation unsynced = conversation();
        unsynced.setSynced(false);
        DBHelper.update(unsynced);
        Activity chat = open(list);
        assertTrue(shown(chat, "Hello Ada"));
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        // Opening the chat acks Bob's message as read: his newest history entry (index 0) gets one
        // read ack.
        d.waitUntil("the read ack", () -> bob.history(conv).get(0).getAsJsonObject().getAsJsonArray("read_acks").size() == 1, 15000);
        // Bob is not connected to the socket, so the subtitle shows when he was last seen, and his
        // presence time is saved on his contact.
        d.waitUntil("the presence", () -> String.valueOf(((android.support.v7.app.AppCompatActivity) chat)
                .getSupportActionBar().getSubtitle()).startsWith("Last seen"), 10000);
        d.waitUntil("the details fetched", () -> conversation().isSynced(), 10000);
        d.waitUntil("the presence stored", () -> DBHelper.getByFieldValue("layerId", bob.layerId, AlrerelContact.class).getPresenceUpdatedAt() != null, 10000);
    }

    @Test
    public void sendATextAndAnEmojiAndKeepADraft() throws Exception {
        TabActivity tab = d.signUp("4155511041", "Ada", "Lovelace");
        Peer bob = hello("4155511042", "Bob", "Babbage", "Hello Ada");
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        Activity chat = open(listed(tab));
        // A send of only spaces must reach nobody: Bob's history then holds exactly Hello Ada and
        // Hi Bob, which is 2 entries, and the second assert checks it stays at 2.
        send(chat, "   ");
        send(chat, "Hi Bob");
        d.waitUntil("Bob has the text (and no blank one)", () -> bob.history(conv).size() == 2, 15000);
        // A sent state of 1 marks the message as accepted; it is read from the database through
        // sent.
        d.waitUntil("marked sent", () -> sent("Hi Bob") == 1, 10000);
        assertEquals(2, bob.history(conv).size());

        chat.findViewById(R.id.emoji).performClick();
        d.idle();
        // The emoji button opens a popup window whose pager pages are GridViews of emojis.
        View emojis = shadowOf(d.app).getLatestPopupWindow().getContentView();
        android.support.v4.view.ViewPager pager = emojis.findViewById(R.id.emoji_pager);
        android.widget.GridView people = null;
        // Only the pages the ViewPager has laid out are its children. The loop keeps the last page
        // whose first item is the first People emoji, and people stays null if none matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.widget.GridView page = (android.widget.GridView) pager.getChildAt(i);
            people = page.getCount() > 0 && page.getItemAtPosition(0) == com.rockerhieu.emojicon.emoji.People.DATA[0] ? page : people;
        }
        // Tapping the first emoji puts it into the message box by itself; sending it makes it
        // Bob's newest entry, and his history grows to 3.
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        final String emoji = ((com.rockerhieu.emojicon.emoji.Emojicon) people.getItemAtPosition(0)).getEmoji();
        EditText text = chat.findViewById(R.id.chat_message);
        assertEquals(emoji, text.getText().toString());
        chat.findViewById(R.id.chat_send).performClick();
        d.waitUntil("Bob has the emoji", () -> bob.history(conv).size() == 3
                && emoji.equals(bob.history(conv).get(0).getAsJsonObject().get("content").getAsString()), 15000);

        // Text left in the box when going back is saved as the conversation's draft and restored
        // into the box when the chat is opened again.
        text.setText("See you at");
        d.back();
        assertEquals("See you at", conversation().getDraft_msg());
        chat = open(listed(tab));
        assertEquals("See you at", ((EditText) chat.findViewById(R.id.chat_message)).getText().toString());
    }

    @Test
    public void typingAndPresenceAreSeenByTheOtherSide() throws Exception {
        TabActivity tab = d.signUp("4155511061", "Ada", "Lovelace");
        Peer bob = hello("4155511062", "Bob", "Babbage", "Hello Ada");
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        // Once Bob is on the socket, his contact's status becomes "1" on the device, and the open
        // chat's subtitle reads "Online".
        Online bobs = new Online(bob);
        d.waitUntil("Bob online", () -> "1".equals(DBHelper.getByFieldValue("layerId", bob.layerId, AlrerelContact.class).getStatus()), 10000);
        Activity chat = open(listed(tab));
        d.waitUntil("shown online", () -> "Online".equals(String.valueOf(((android.support.v7.app.AppCompatActivity) chat)
                .getSupportActionBar().getSubtitle())), 10000);

        // A typing event from Bob shows as a list item with content type "typing". It must go away
        // by itself, but only after more than 3000 ms have passed.
        bobs.typing(conv, false);
        d.waitUntil("Bob's typing shown", () -> shown(chat, "typing"), 10000);
        final long t0 = System.currentTimeMillis();
        d.waitUntil("Bob's typing gone after a while", () -> !shown(chat, "typing"), 10000);
        assertTrue(System.currentTimeMillis() - t0 > 3000);

        // The network is set up without a broadcast, so the app sees a connection when it checks
        // but gets no connectivity change.
        network(true, false);
        EditText text = chat.findViewById(R.id.chat_message);
        // Ada types "H", waits past five and a half seconds, then types more. Bob's socket must
        // then get a typing_status payload that carries Ada's layer id.
        text.setText("H");
        final long t1 = System.currentTimeMillis();
        d.waitUntil("a few seconds of typing", () -> System.currentTimeMillis() > t1 + 5500, 10000);
        text.setText("Hi Bob");
        final String me = ProfileManager.getInstance().getLayerId();
        d.waitUntil("Bob sees Ada typing", () -> bobs.received.stream().anyMatch(p -> p.contains("typing_status") && p.contains(me)), 15000);
    }

    @Test
    public void loadOlderHistoryPageByPage() throws Exception {
        Peer bob = Peer.signUp("4155511102", "Bob", "Babbage");
        Peer phone = Peer.signUp("4155511101", "Ada", "Lovelace");
        // Ada's other device sends 55 messages before the phone signs up, so the phone has none of
        // them stored when it opens the chat.
        for (int i = 1; i <= 55; i++) {
            phone.sendTo(bob.layerId, "Old " + i);
        }
        TabActivity tab = d.signUp("4155511101", "Ada", "Lovelace");
        Activity chat = open(listed(tab));
        // The chat first shows the newest message, and the load-more header appears because older
        // history exists on the server.
        assertTrue(shown(chat, "Old 55"));
        final android.widget.TextView more = chat.findViewById(R.id.load_more);
        d.waitUntil("the header offers the history on the server", () -> more.getVisibility() == View.VISIBLE, 10000);
        more.performClick();
        // The first page brings in Old 6 but not Old 5, so it holds the 50 messages Old 6 to Old
        // 55. The conversation is not yet marked messages-synced.
        d.waitUntil("the first page", () -> shown(chat, "Old 6"), 15000);
        assertFalse(shown(chat, "Old 5") || conversation().isMessagesSynced());
        d.waitUntil("the header offers more", () -> more.getVisibility() == View.VISIBLE, 10000);
        more.performClick();
        // The second click fetches the remaining Old 1 to Old 5, after which the conversation is
        // marked as having all its messages.
        d.waitUntil("the second page", () -> shown(chat, "Old 1") && conversation().isMessagesSynced(), 15000);
    }

    @Test
    public void clearAConversation() throws Exception {
        TabActivity tab = d.signUp("4155511111", "Ada", "Lovelace");
        hello("4155511112", "Bob", "Babbage", "Hello Ada");
        Activity chat = open(listed(tab));
        send(chat, "Hi Bob");
        d.waitUntil("sent", () -> sent("Hi Bob") == 1, 10000);
        // Clearing needs the dialog's confirmation. It removes both messages from the view and
        // every ChatMessage row from the database, and it clears the conversation's last message.
        shadowOf(chat).clickMenuItem(R.id.menu_clear_messages);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        assertFalse(shown(chat, "Hello Ada") || shown(chat, "Hi Bob"));
        assertEquals(0, DBHelper.getDao(ChatMessage.class).queryForAll().size());
        assertNull(conversation().getLastMsg());
    }

    @Test
    public void theChatMenuCallsAndOpensProfileMembersAndFiles() throws Exception {
        TabActivity tab = d.signUp("4155511121", "Ada", "Lovelace");
        Peer bob = hello("4155511122", "Bob", "Babbage", "Hello Ada");
        Activity chat = open(listed(tab));
        // The call item starts ACTION_CALL with a tel: URI of Bob's phone number, as the peer
        // signed up with it.
        shadowOf(chat).clickMenuItem(R.id.menu_call);
        android.content.Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + bob.phone, call.getDataString());
        shadowOf(chat).clickMenuItem(R.id.menu_profile);
        assertEquals(com.alrerel.android.ui.ContactDetailsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        shadowOf(chat).clickMenuItem(R.id.menu_files);
        // Files opens a real activity in the device's stack; the two backs leave it and then the
        // chat, returning to the tab.
        Activity files = d.next();
        assertTrue(files instanceof com.alrerel.android.ui.ConversationFilesActivity);
        d.back();
        d.back();

        String group = group(bob, "Lunch", "Soup?");
        Activity groupChat = open(listed(tab, "Lunch"), "Lunch");
        d.idle();
        // In a group chat, the people item starts the member list for a result and passes the
        // group's uuid.
        shadowOf(groupChat).clickMenuItem(R.id.menu_people_group);
        android.content.Intent people = shadowOf(groupChat).getNextStartedActivityForResult().intent;
        assertEquals(com.alrerel.android.ui.ConversationPeopleActivity.class.getName(), people.getComponent().getClassName());
        assertEquals(group, people.getStringExtra("convUuid"));
    }

    @Test
    public void startAOneToOneChatByPickingAContact() throws Exception {
        Peer bob = Peer.signUp("4155511132", "Bob", "Babbage");
        // Bob is put in the device's address book before Ada signs up, so the contact sync finds
        // him as a registered user.
        AddressBook.install().add(1, "Bob Babbage", bob.phone);
        TabActivity tab = d.signUp("4155511131", "Ada", "Lovelace");
        d.waitUntil("contacts synced", com.alrerel.android.utils.PrefHelper::isContactsSynced, 15000);
        // The floating button on the Messages tab opens the contact picker; once Bob is listed,
        // tapping him opens a new chat titled with his name.
        conversations(tab).getView().findViewById(R.id.button_floating_action).performClick();
        d.idle();
        Activity pick = d.next();
        final ListView contacts = pick.findViewById(android.R.id.list);
        d.waitUntil("Bob listed", () -> position(contacts, bob.layerId) >= 0, 15000);
        contacts.performItemClick(null, position(contacts, bob.layerId), 0);
        d.idle();
        Activity chat = d.next();
        assertEquals("Bob Babbage", String.valueOf(((android.support.v7.app.AppCompatActivity) chat).getSupportActionBar().getTitle()));
        send(chat, "Lunch?");
        // The first send creates the one-to-one conversation on the server. The check looks for
        // the quoted JSON string "Lunch?" in Bob's only conversation's history.
        d.waitUntil("Bob has a one-to-one chat with the message", () -> bob.conversations().size() == 1
                && bob.history(bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString()).toString().contains("\"Lunch?\""), 15000);
    }

    @Test
    public void retryAFailedMessageByHandAndAfterReconnecting() throws Exception {
        TabActivity tab = d.signUp("4155511071", "Ada", "Lovelace");
        Peer bob = hello("4155511072", "Bob", "Babbage", "Hello Ada");
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        // The socket and then the network go down, the network with a broadcast so the app hears
        // of it, before the chat opens. The read ack sent on opening then fails and is kept as a
        // FailedTransaction.
        socket(false);
        network(false, true);
        final Activity chat = open(listed(tab));
        d.waitUntil("the read ack kept to send later, under Ada's layer id", () -> DBHelper.getByFieldValue("uuid",
                ProfileManager.getInstance().getLayerId(), FailedTransaction.class) != null, 10000);
        send(chat, "One");
        // A failed send moves the message to MESSAGE_RETRY and shows a status icon on its row.
        d.waitUntil("failed", () -> sent("One") == ChatMessage.MESSAGE_RETRY && status(chat, "One") != null, 10000);

        // The network comes back without a broadcast, so nothing is resent by itself. Tapping the
        // status icon and confirming resends One, and Bob's history reaches 2.
        network(true, false);
        status(chat, "One").performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.waitUntil("sent again, through the DS API while the socket is down", () -> sent("One") == 1 && bob.history(conv).size() == 2, 15000);

        network(false, true);
        send(chat, "Two");
        d.waitUntil("failed", () -> sent("Two") == ChatMessage.MESSAGE_RETRY, 10000);
        // This time the network returns with a broadcast and the socket rejoins. The app resends
        // Two by itself and delivers the kept read ack on Bob's oldest entry (index 2 of 3, Hello
        // Ada).
        network(true, true);
        socket(true);
        d.waitUntil("sent after reconnecting, and the kept read ack too", () -> sent("Two") == 1 && bob.history(conv).size() == 3
                && bob.history(conv).get(2).getAsJsonObject().getAsJsonArray("read_acks").size() == 1, 20000);
        d.waitUntil("nothing left to send again", () -> DBHelper.getDao(FailedTransaction.class).countOf() == 0, 15000);
    }

    @Test
    public void copyForwardAndDeleteMessages() throws Exception {
        TabActivity tab = d.signUp("4155511081", "Ada", "Lovelace");
        Peer bob = hello("4155511082", "Bob", "Babbage", "Hello Ada");
        final String lunch = group(bob, "Lunch", "Soup?");
        Activity chat = open(listed(tab));
        send(chat, "Hi Bob");
        send(chat, "See you");
        // Both texts must be sent, because the copy below expects them in list order after Hello
        // Ada.
        d.waitUntil("sent", () -> sent("Hi Bob") == 1 && sent("See you") == 1, 10000);
        ListView messages = chat.findViewById(android.R.id.list);

        // The clipboard gets each selected message followed by a newline, in list order: "Hello
        // Ada\nHi Bob\n".
        actionItem(messages, R.id.context_menu_copy, "Hello Ada", "Hi Bob");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) d.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Ada\nHi Bob\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Forward opens a share screen that lists conversations like the Messages tab; picking
        // Lunch sends the text to the group. The two backs close the group chat and then the share
        // screen.
        actionItem(messages, R.id.context_menu_forward, "Hello Ada");
        Activity share = d.next();
        open(listed(share, "Lunch"), "Lunch");
        d.waitUntil("forwarded to the group", () -> "Hello Ada".equals(bob.history(lunch).get(0).getAsJsonObject().get("content").getAsString()), 15000);
        d.back();
        d.back();

        // Hello Ada is named twice, so actionItem checks it and then unchecks it. Only Hi Bob and
        // See you are deleted: they leave the view, and both rows stay in the database flagged
        // deleted, giving a count of 2.
        actionItem(messages, R.id.context_menu_delete_msg, "Hello Ada", "Hi Bob", "See you", "Hello Ada");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        assertFalse(shown(chat, "Hi Bob"));
        assertFalse(shown(chat, "See you"));
        assertTrue(shown(chat, "Hello Ada"));
        assertEquals(2, DBHelper.getDao(ChatMessage.class).queryBuilder().where().in("content", "Hi Bob", "See you").and().eq("deleted", true).countOf());
    }

    @Test
    public void seeWhoHasReadAMessage() throws Exception {
        TabActivity tab = d.signUp("4155511091", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155511092", "Bob", "Babbage");
        Peer carol = Peer.signUp("4155511093", "Carol", "Cray");
        // The group holds Bob, Ada and Carol; Ada's message in it can then be read by two others.
        group(bob, "Lunch", "Soup?", carol);
        Activity chat = open(listed(tab, "Lunch"), "Lunch");
        send(chat, "Who is coming?");
        d.waitUntil("sent", () -> sent("Who is coming?") == 1, 10000);
        final String uuid = DBHelper.getByFieldValue("content", "Who is coming?", ChatMessage.class).getUuid();
        // Each reader sends a read ack over their own socket, naming the message by the uuid the
        // device stored.
        new Online(bob).read(uuid);
        new Online(carol).read(uuid);
        final ListView messages = chat.findViewById(android.R.id.list);
        d.waitUntil("read by both", () -> {
            View row = messageRow(messages, "Who is coming?");
            // The two readers may be named in either order, and the button that opens the full
            // list must be visible.
            return row != null && text(row, R.id.read_names).matches("Read by .*Bob.*Carol.*|Read by .*Carol.*Bob.*")
                    && row.findViewById(R.id.show_read_list).getVisibility() == View.VISIBLE;
        }, 15000);
        assertFalse(text(messageRow(messages, "Who is coming?"), R.id.read_names).contains("more")); // two readers: both named
        // The reader list dialog holds one entry per reader; Bob's entry starts with his full name
        // and " - ", at either position.
        messageRow(messages, "Who is coming?").findViewById(R.id.show_read_list).performClick();
        android.app.AlertDialog readers = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(2, readers.getListView().getAdapter().getCount());
        assertTrue(readers.getListView().getAdapter().getItem(0).toString().startsWith("Bob Babbage - ")
                || readers.getListView().getAdapter().getItem(1).toString().startsWith("Bob Babbage - "));
    }

    @Test
    public void aUserPromptAboutAContactWhoJoinedStoresTheContact() throws Exception {
        d.signUp("4155511141", "Ada", "Lovelace");
        final Peer dan = Peer.signUp("4155511142", "Dan", "Dunn");
        // A pushed contact_joined prompt carries Dan's details, and the device must store him as a
        // contact with his first name. The JSON is put together by hand from Dan's layer id, phone
        // and id.
        push("{\"user_prompt\":\"contact_joined\",\"prompt_type\":\"contact_joined\",\"contact\":{\"first_name\":\"Dan\","
                + "\"last_name\":\"Dunn\",\"layer_id\":\"" + dan.layerId + "\",\"phone\":\"" + dan.phone + "\",\"alrerel_id\":" + dan.id + "}}");
        d.waitUntil("Dan stored as a contact", () -> DBHelper.getByFieldValue("layerId", dan.layerId, AlrerelContact.class) != null, 10000);
        assertEquals("Dan", DBHelper.getByFieldValue("layerId", dan.layerId, AlrerelContact.class).getFirstName());
    }

    /** Another user who sends Ada (the signed-up user) a first message; returns them. */
    Peer hello(String number, String first, String last, String text) throws Exception {
        // Ada's layer id, the target of the first message, so a sign-up must have happened
        // already.
        final String me = ProfileManager.getInstance().getLayerId();
        Peer peer = Peer.signUp(number, first, last);
        // Waits until the device listens on its messages topic, so the message is sent to a live
        // socket; it then waits until that uuid is stored on the device.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String uuid = peer.sendTo(me, text);
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        return peer;
    }

    /** A group that the peer makes with Ada (and another) and writes a first message in; returns its uuid. */
    String group(Peer peer, String name, String text, Peer... others) throws Exception {
        // The client picks both the conversation uuid and the message uuid, so the method can
        // return the group's uuid and wait for that exact message.
        final String uuid = java.util.UUID.randomUUID().toString(), message = java.util.UUID.randomUUID().toString();
        // Name and text go into the JSON as they are, so they must hold no quote or backslash.
        // mode true marks a group. The receivers are Ada plus, when others are given, only
        // others[0].
        peer.call("POST", "/conversations.json", "{\"conversation\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"mode\":true,\"receivers\":[{\"layer_id\":\"" + ProfileManager.getInstance().getLayerId() + "\"}"
                + (others.length > 0 ? ",{\"layer_id\":\"" + others[0].layerId + "\"}" : "") + "]}}");
        peer.call("POST", "/v1/messages.json", "{\"message\":{\"uuid\":\"" + message + "\",\"content\":\"" + text
                + "\",\"content_type\":\"text\",\"conversation\":{\"uuid\":\"" + uuid + "\",\"mode\":true}}}");
        // Returns once Ada's device has stored the group's first message; listed(tab, name) can
        // then wait for the row.
        d.waitUntil("the group message stored", () -> DBHelper.getByFieldValue("uuid", message, ChatMessage.class) != null, 15000);
        return uuid;
    }

    /** The Messages tab's list once Bob's conversation is listed with its members and last message. */
    ListView listed(TabActivity tab) throws Exception {
        // Uses the name under which Bob's one-to-one conversation is listed.
        return listed(tab, BOB);
    }

    /** The Messages tab's list once the conversation with this name is listed with its members and last message. */
    ListView listed(Activity tab, final String name) throws Exception {
        // Takes any Activity so the share screen can be searched too, as long as it holds a
        // ConversationListFragment.
        final ListView list = conversations(tab).getListView();
        d.waitUntil("the conversation listed", () -> at(list, name) >= 0, 15000);
        return list;
    }

    /** The list position of the conversation with this name, listed with its members and last message; or -1. */
    static int at(ListView list, String name) {
        // Only Conversation items count; any header or other item in the adapter is passed over,
        // and the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object c = list.getAdapter().getItem(i);
            if (c instanceof Conversation && name.equals(((Conversation) c).getConvName())
                    && !((Conversation) c).getMembersList().isEmpty() && ((Conversation) c).getLastMsg() != null) {
                return i;
            }
        }
        return -1;
    }

    /** Taps Bob's conversation in the list; returns the chat it opens. */
    Activity open(ListView list) throws Exception {
        return open(list, BOB);
    }

    /** Opens the chat listed under this name, once its first load is shown. */
    Activity open(ListView list, String name) throws Exception {
        // The position comes from at, so the list must already show the row; listed waits for
        // that.
        list.performItemClick(null, at(list, name), 0);
        d.idle();
        return loaded(d);
    }

    /** The chat that a tap opened, once its first load is shown (what arrives during it is lost to it, on a device too). */
    static Activity loaded(Device d) throws Exception {
        // The newly started activity is taken from the device. It counts as loaded when its
        // message list has an adapter holding at least one item.
        Activity chat = d.next();
        d.waitUntil("the chat loaded", () -> {
            ListView messages = chat.findViewById(android.R.id.list);
            return messages != null && messages.getAdapter() != null && messages.getAdapter().getCount() > 0;
        }, 15000);
        return chat;
    }

    /** Types a message in the open chat and taps send. */
    void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
    }

    /** Whether the chat's list shows a message with this text (or of this content type). */
    static boolean shown(Activity chat, String text) {
        // Searches the adapter, not the laid-out rows, so messages scrolled out of view also
        // count.
        android.widget.ListAdapter messages = ((ListView) chat.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < messages.getCount(); i++) {
            Object m = messages.getItem(i);
            // An exact match on content, or on content type, which is how the typing indicator
            // ("typing") is found.
            if (m instanceof ChatMessage && (text.equals(((ChatMessage) m).getContent()) || text.equals(((ChatMessage) m).getContentType()))) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the notifications shown. */
    String notification() {
        // Each notification's EXTRA_TEXT is followed by a newline; a notification without text
        // adds "null".
        StringBuilder all = new StringBuilder();
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) d.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            all.append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
        }
        return all.toString();
    }

    /** The list position of the contact with this layer id, or -1. */
    static int position(ListView list, String layerId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Disabled positions, such as section headers, are treated as empty, so only enabled
            // AlrerelContact rows can match.
            Object item = list.getAdapter().isEnabled(i) ? list.getAdapter().getItem(i) : null;
            if (item instanceof AlrerelContact && layerId.equals(((AlrerelContact) item).getLayerId())) {
                return i;
            }
        }
        return -1;
    }

    /** Turns the device's network (Wi-Fi) on or off; told, the app hears of it as from Android. */
    void network(boolean up, boolean tell) {
        // When up, a connected Wi-Fi NetworkInfo becomes active; when down, there is no active
        // network at all.
        shadowOf((android.net.ConnectivityManager) d.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
        // Without the broadcast, the app only sees the change the next time it checks; with it,
        // its connectivity receivers run now.
        if (tell) {
            d.app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }
        d.idle();
    }

    /** Hands the app's messages topic a payload, as the server pushes it. */
    void push(String json) throws Exception {
        // The app keeps its topics in a map keyed by "messages:" plus the user's layer id, and the
        // test reads it by reflection.
        String topic = "messages:" + ProfileManager.getInstance().getLayerId();
        java.util.Map<String, channels.Channel> topics = org.robolectric.util.ReflectionHelpers.getField(d.messenger(), "phoenixChannels");
        // Firing the channel's trigger with a "message" envelope runs the app's own handlers as if
        // the server had pushed the payload; no network is involved.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(topics.get(topic), "trigger", org.robolectric.util.ReflectionHelpers.ClassParameter
                .from(channels.Envelope.class, new channels.Envelope(topic, "message", new com.fasterxml.jackson.databind.ObjectMapper().readTree(json), null)));
        d.idle();
    }

    /** Turns the realtime socket off or on, as the diagnostics screen's Disable/Enable Phoenix do. */
    void socket(boolean on) throws Exception {
        final String me = ProfileManager.getInstance().getLayerId();
        // The events go out on the app's default EventBus. The wait then confirms the server sees
        // the device join or leave its messages topic.
        de.greenrobot.event.EventBus.getDefault().post(on ? new AlrerelMessengerService.ReconnectPhoenixEvent()
                : new AlrerelMessengerService.DisconnectPhoenixEvent());
        d.waitUntil("the socket " + (on ? "joined" : "gone"), () -> Device.sServer.joined(me, "messages") == on, 15000);
    }

    /** The sent state of Ada's message with this text; -1 before it is stored. */
    static int sent(String text) throws Exception {
        ChatMessage message = DBHelper.getByFieldValue("content", text, ChatMessage.class);
        // The stored sent field otherwise: 1 once sent, and ChatMessage.MESSAGE_RETRY after a
        // failed send.
        return message == null ? -1 : message.getSent();
    }

    /** The send status icon of the chat's row that shows this text, or null. */
    static View status(Activity chat, String text) {
        // Only rows that are laid out can be found, so the message must be on screen.
        View row = messageRow((ListView) chat.findViewById(android.R.id.list), text);
        return row == null ? null : row.findViewById(R.id.sent_status);
    }

    /** The chat's row (laid out) that shows this text, or null. */
    static View messageRow(ListView messages, String text) {
        for (int i = 0; i < messages.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches any view whose text contains the given text, ignoring
            // case, so a part of a message is enough.
            messages.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return messages.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the chat's messages with these texts (multi-select; one named again is tapped, which unchecks it) and taps an item of the action bar. */
    void actionItem(ListView messages, int itemId, String... texts) {
        // For each text, every row with that exact content is toggled: checked if it was not,
        // unchecked by a tap if it was. The first check starts the list's choice action mode.
        for (String text : texts) {
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                Object m = messages.getAdapter().getItem(i);
                if (m instanceof ChatMessage && text.equals(((ChatMessage) m).getContent())) {
                    if (messages.isItemChecked(i)) {
                        messages.performItemClick(null, i, messages.getItemIdAtPosition(i));
                    } else {
                        messages.setItemChecked(i, true);
                    }
                }
            }
            d.idle();
        }
        // The action mode is read from the ListView's mChoiceActionMode field. The item must be
        // handled there, or the assert fails.
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(messages, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        d.idle();
    }

    /** Long-presses the row of the conversation with this name and picks an item of its context menu. */
    void contextItem(ListView list, String name, int itemId) {
        // Idling first lets the list lay out its rows before the row is looked up.
        d.idle();
        // getChildAt counts only laid-out rows, so the adapter position is offset by the first
        // visible one. For example, position 3 with first visible 1 is child 2.
        assertTrue(list.showContextMenuForChild(list.getChildAt(at(list, name) - list.getFirstVisiblePosition())));
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The context menu shows as an AlertDialog whose list items are the MenuItems; the one
            // with the requested id is tapped.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                d.idle();
                return;
            }
        }
        throw new AssertionError("no such item in the context menu");
    }

    /** Ada's stored conversation (the one with Bob), or null. */
    static Conversation conversation() throws Exception {
        // Takes the first conversation not flagged deleted, so it is only unambiguous while Ada
        // has one such conversation.
        return DBHelper.getByFieldValue("deleted", false, Conversation.class);
    }

    /**
     * Builds the row fresh from the adapter at the conversation's position, so what it shows
     * reflects the adapter's current data.
     */
    static View row(ListView list, String name) {
        return list.getAdapter().getView(at(list, name), null, list);
    }

    /**
     * The text of a TextView found by id inside a row or other view.
     */
    static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /** The result types the search list shows (0 the tabs' header, 1 contact, 2 conversation, 4 message). */
    static String types(ListView list) {
        // Each item must be a SearchResult; the list of type numbers is turned into text like "[0,
        // 4]" for comparison.
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            types.add(((SearchResult) list.getAdapter().getItem(i)).getType());
        }
        return types.toString();
    }

    /**
     * Returns the first ConversationListFragment the activity's fragment manager holds, and fails
     * the test if there is none.
     */
    static ConversationListFragment conversations(Activity tab) {
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                return (ConversationListFragment) f;
            }
        }
        throw new AssertionError("no Messages tab");
    }


    /** Another user's app on the realtime socket: what comes to their messages topic; the typing and reads they send. */
    static class Online {
        /**
         * A copy-on-write list, because the socket's callback adds payloads while the test thread
         * streams over them.
         */
        final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        /**
         * Each topic is joined once in the constructor and then reused for every push.
         */
        private final channels.Channel mTyping;
        private final channels.Channel mReadAcks;

        /** Connects as the user's own app does: their messages topic, the typing and read-ack topics, presence. */
        Online(Peer peer) throws java.io.IOException {
            // The socket connects with the peer's access token and a device uuid of "peer-" plus
            // the phone number.
            channels.Socket socket = new channels.Socket("wss://socket.chat-service.example/socket/websocket?access_token="
                    + peer.token + "&device_uuid=peer-" + peer.phone, 25000, error -> { }, () -> { }, null);
            socket.connect();
            com.fasterxml.jackson.databind.node.ObjectNode auth = new com.fasterxml.jackson.databind.ObjectMapper()
                    .createObjectNode().put("access_token", peer.token).put("layer_id", peer.layerId);
            // Every "message" payload on the peer's own topic is recorded as JSON text, so typing
            // tests can search it.
            channels.Channel messages = socket.chan("messages:" + peer.layerId, auth, null, null);
            messages.on("message", envelope -> received.add(envelope.getPayload().toString()));
            messages.join();
            mTyping = socket.chan("server_typing_status", auth, null, null);
            mTyping.join();
            mReadAcks = socket.chan("server_read_acks", auth, null, null);
            mReadAcks.join();
            // Joining global_presence is what the device sees as the peer going online.
            socket.chan("global_presence", auth, null, null).join();
        }

        /** Tells the other members of a conversation (its server uuid) that this user is typing. */
        void typing(String conversationUuid, boolean group) throws java.io.IOException {
            // typing_action 1 is sent with the conversation uuid and the group flag, as "mode".
            mTyping.push("message", new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"typing_status\":{\"typing_action\":1,"
                    + "\"conversation\":{\"uuid\":\"" + conversationUuid + "\",\"mode\":" + group + "}}}"));
        }

        /** Tells the sender of a message that this user has read it. */
        void read(String messageUuid) throws java.io.IOException {
            // read_at is in seconds with a fraction, from milliseconds divided by 1000.0; for
            // example, 1500 ms gives 1.5.
            mReadAcks.push("message", new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"read_ack\":{\"read_at\":"
                    + System.currentTimeMillis() / 1000.0 + ",\"message\":{\"uuid\":\"" + messageUuid + "\"}}}"));
        }
    }
}
