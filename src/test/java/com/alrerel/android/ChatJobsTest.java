package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.TabActivity;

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
