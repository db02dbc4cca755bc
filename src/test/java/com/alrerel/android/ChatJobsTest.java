package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.TabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
        // nor has a new process joined the presence channel
        java.lang.reflect.Field presence = com.alrerel.android.pubnub.AlrerelMessengerService.class.getDeclaredField("isPresenceConnected");
        presence.setAccessible(true);
        presence.set(null, false);
    }

    @Test
    public void messageFromAnotherUserArrivesInRealTime() throws Exception {
        d.signUp("4155550201", "Ada", "Lovelace");
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        Peer bob = Peer.signUp("4155550202", "Bob", "Babbage");
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String uuid = bob.sendTo(me, "Hello Ada");
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        ChatMessage message = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
        assertEquals("Hello Ada", message.getContent());
    }

    @Test
    public void openAConversationAndReply() throws Exception {
        TabActivity tab = d.signUp("4155511001", "Ada", "Lovelace");
        final String me = ProfileManager.getInstance().getLayerId();
        Peer bob = Peer.signUp("4155511002", "Bob", "Babbage");
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String uuid = bob.sendTo(me, "Hello Ada");
        final ListView list = conversations(tab).getListView();
        d.waitUntil("the conversation listed", () -> list.getAdapter().getCount() == 1
                && !((com.alrerel.android.persist.db.conversations.Conversation) list.getAdapter().getItem(0)).getMembersList().isEmpty(), 15000);
        bob.connect();
        list.performItemClick(list.getChildAt(0), 0, 0);
        d.idle();
        final Activity chat = d.next();
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        d.waitUntil("the read ack", () -> bob.history(conv).get(0).getAsJsonObject().getAsJsonArray("read_acks").size() == 1, 15000);
        System.out.println("SUBTITLE " + ((android.support.v7.app.AppCompatActivity) chat).getSupportActionBar().getSubtitle());
        final ListView messages = chat.findViewById(android.R.id.list);
        bob.typing(conv, false);
        d.waitUntil("Bob typing shown", () -> {
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                Object m = messages.getAdapter().getItem(i);
                if (m instanceof ChatMessage && "typing".equals(((ChatMessage) m).getContentType())) return true;
            }
            return false;
        }, 15000);
        org.robolectric.shadows.ShadowConnectivityManager cm = shadowOf((android.net.ConnectivityManager) chat.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        EditText text = chat.findViewById(R.id.chat_message);
        text.setText("H");
        final long t0 = System.currentTimeMillis();
        d.waitUntil("a while", () -> System.currentTimeMillis() > t0 + 5500, 10000);
        text.setText("Hi Bob");
        d.waitUntil("Bob sees Ada typing", () -> bob.received.stream().anyMatch(p -> p.contains("typing_status")), 15000);
        chat.findViewById(R.id.chat_send).performClick();
        d.waitUntil("Bob has the reply", () -> bob.history(conv).size() == 2, 15000);
    }

    @Test
    public void browseAndSearchConversations() throws Exception {
        TabActivity tab = d.signUp("4155511011", "Ada", "Lovelace");
        hello("4155511012", "Bob", "Babbage", "Meet at noon");
        ListView list = listed(tab);
        assertEquals("Bob Babbage", text(row(list, 0), R.id.title));
        assertEquals("Meet at noon", text(row(list, 0), R.id.message));

        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) shadowOf(tab).getOptionsMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        search.setQuery("bob", false);
        d.waitUntil("the conversation found", () -> types(list).equals("[0, 2]"), 10000);
        assertTrue(text(row(list, 0), R.id.tvHeaderContacts).endsWith("(1)"));
        search.setQuery("noon", false);
        d.waitUntil("the message found", () -> types(list).equals("[0, 4]"), 10000);
        list.performItemClick(null, 1, 1);
        d.idle();
        Activity chat = d.next();
        assertEquals("noon", chat.getIntent().getBundleExtra("extraParams").getString("search_query"));
    }

    @Test
    public void pinUnpinViewAndDeleteFromTheContextMenu() throws Exception {
        TabActivity tab = d.signUp("4155511021", "Ada", "Lovelace");
        hello("4155511022", "Bob", "Babbage", "Hi");
        ListView list = listed(tab);
        contextItem(list, R.id.context_menu_pin);
        d.waitUntil("pinned", () -> conversation().isPinned() && row(list, 0).findViewById(R.id.pin).getVisibility() == View.VISIBLE, 10000);
        contextItem(list, R.id.context_menu_unpin);
        d.waitUntil("unpinned", () -> !conversation().isPinned(), 10000);
        contextItem(list, R.id.context_menu_view_contact);
        android.content.Intent profile = shadowOf(tab).getNextStartedActivity();
        assertEquals(com.alrerel.android.ui.ContactDetailsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(conversation().getMembersAsList().get(0).getContact().getId(), profile.getExtras().getLong("contact_id"));
        contextItem(list, R.id.context_menu_delete_conv);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.waitUntil("deleted", () -> list.getAdapter().getCount() == 0 && conversation() == null, 10000);
    }

    /** Another user who sends Ada (the signed-up user) a first message; returns them. */
    Peer hello(String number, String first, String last, String text) throws Exception {
        final String me = ProfileManager.getInstance().getLayerId();
        Peer peer = Peer.signUp(number, first, last);
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String uuid = peer.sendTo(me, text);
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        return peer;
    }

    /** The Messages tab's list once its first conversation is listed with its members and last message. */
    ListView listed(TabActivity tab) throws Exception {
        final ListView list = conversations(tab).getListView();
        d.waitUntil("the conversation listed", () -> list.getAdapter().getCount() > 0
                && !((Conversation) list.getAdapter().getItem(0)).getMembersList().isEmpty()
                && ((Conversation) list.getAdapter().getItem(0)).getLastMsg() != null, 15000);
        return list;
    }

    /** Long-presses the first row and picks an item of its context menu. */
    void contextItem(ListView list, int itemId) {
        d.idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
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
        return DBHelper.getByFieldValue("deleted", false, Conversation.class);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /** The result types the search list shows (0 the tabs' header, 1 contact, 2 conversation, 4 message). */
    static String types(ListView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            types.add(((SearchResult) list.getAdapter().getItem(i)).getType());
        }
        return types.toString();
    }

    static ConversationListFragment conversations(Activity tab) {
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                return (ConversationListFragment) f;
            }
        }
        throw new AssertionError("no Messages tab");
    }

    static void dump(View v, String indent) {
        if (!v.isShown()) return;
        String t = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + t);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
