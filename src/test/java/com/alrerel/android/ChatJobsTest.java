package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;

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
}
