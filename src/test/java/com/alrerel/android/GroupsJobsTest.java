package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.GroupsCreateActivity;
import com.alrerel.android.ui.TabActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GroupsJobsTest.DeviceFilter.class)
public class GroupsJobsTest {

    /** Filters as a device does: performFiltering on a worker thread, its results published on the main thread. */
    @org.robolectric.annotation.Implements(android.widget.Filter.class)
    public static class DeviceFilter {
        @org.robolectric.annotation.RealObject
        android.widget.Filter mReal;

        @org.robolectric.annotation.Implementation
        protected void filter(final CharSequence query, android.widget.Filter.FilterListener listener) {
            final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
            new Thread(() -> {
                final Object results = org.robolectric.util.ReflectionHelpers.callInstanceMethod(mReal, "performFiltering",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, query));
                main.post(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(mReal, "publishResults",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, query),
                        new org.robolectric.util.ReflectionHelpers.ClassParameter<>(results.getClass(), results)));
            }).start();
        }
    }

    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    /** Two peers who sign up, then the app's user whose address book names them. */
    private Peer[] peers(String first, String second) throws Exception {
        Peer bob = Peer.signUp(first, "Bob", "Babbage"), carol = Peer.signUp(second, "Carol", "Cray");
        d.addressBook("Bob Babbage", bob.phone, "Carol Cray", carol.phone);
        return new Peer[]{bob, carol};
    }

    /** Signs up the app's user and pulls the contacts tab to refresh, which syncs the address book. */
    private TabActivity signUp(String number, Peer... known) throws Exception {
        TabActivity tabs = d.signUp(number, "Ada", "Lovelace");
        tabs.getViewPager().setCurrentItem(2);
        d.idle();
        for (android.app.Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof com.alrerel.android.ui.AllContactsFragment) {
                ((com.alrerel.android.ui.AllContactsFragment) f).onRefresh();
            }
        }
        d.waitUntil("the address book synced", () -> {
            for (Peer p : known) {
                AlrerelContact c = com.alrerel.android.contacts.ContactsManager.getInstance().getContactByLayerId(p.layerId);
                if (c == null) {
                    return false;
                }
            }
            return true;
        }, 15000);
        return tabs;
    }

    /** Taps the row of the list that shows this contact. */
    private void pick(final ListView list, final String name) throws Exception {
        d.waitUntil(name + " listed", () -> row(list, name) >= 0, 10000);
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        d.idle();
    }

    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AlrerelContact && name.equals(((AlrerelContact) item).getDisplayableName())) {
                return i;
            }
        }
        return -1;
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
    }

    @Test
    public void createGroupFromContactsTab() throws Exception {
        Peer[] p = peers("4155514001", "4155514002");
        TabActivity tabs = signUp("4155514000", p);
        tabs.findViewById(R.id.createGroupContainer).performClick();
        Activity create = d.next();
        assertTrue(create instanceof GroupsCreateActivity);
        ListView list = (ListView) create.findViewById(android.R.id.list);
        pick(list, "Bob Babbage");
        pick(list, "Carol Cray");
        shadowOf(create).clickMenuItem(R.id.continue_button);
        Activity chat = d.next();
        assertTrue(chat instanceof ChatActivity);
        send(chat, "Hello team");
        d.waitUntil("the group on the server", () -> p[0].conversations().size() > 0, 15000);
        JsonObject group = p[0].conversations().get(0).getAsJsonObject();
        assertTrue(group.get("mode").getAsBoolean());
        assertEquals(2, group.getAsJsonArray("receivers").size());
        JsonArray history = p[1].history(group.get("uuid").getAsString());
        assertEquals("Hello team", history.get(0).getAsJsonObject().get("content").getAsString());
        Conversation local = ConversationManager.getInstance().getConversation(group.get("uuid").getAsString());
        assertEquals(2, ConversationManager.getInstance().getMembersOfConversation(String.valueOf(local.getId())).size());
    }
}
