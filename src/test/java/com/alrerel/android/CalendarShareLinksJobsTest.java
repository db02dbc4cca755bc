package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.AllContactsFragment;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.ContactDetailsActivity;
import com.alrerel.android.ui.FormActivity;
import com.alrerel.android.ui.LocationAttachmentActivity;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.ShareTabActivity;
import com.alrerel.android.ui.TabActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarShareLinksJobsTest {

    @Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    private static final long TOMORROW = System.currentTimeMillis() + 86400000L;

    /** Peers who sign up and verify an e-mail, each in the device's address book by it. */
    private Peer[] peers(String... namesAndNumbers) throws Exception {
        AddressBook book = AddressBook.install();
        Peer[] peers = new Peer[namesAndNumbers.length / 2];
        for (int i = 0; i < peers.length; i++) {
            String[] name = namesAndNumbers[2 * i].split(" ");
            peers[i] = Peer.signUp(namesAndNumbers[2 * i + 1], name[0], name[1]);
            peers[i].verifyWorkEmail(email(peers[i]));
            book.add(i + 1, namesAndNumbers[2 * i], email(peers[i]));
        }
        return peers;
    }

    /** A peer's e-mail: "p" and the last four digits of the phone, at example.org. */
    private static String email(Peer peer) {
        return "p" + peer.phone.substring(8) + "@example.org";
    }

    /** Signs up the app's user and pulls the contacts tab to refresh, which syncs the address book. */
    private TabActivity signUp(String number, Peer... known) throws Exception {
        TabActivity tabs = d.signUp(number, "Ada", "Lovelace");
        tabs.getViewPager().setCurrentItem(2);
        d.idle();
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof AllContactsFragment) {
                ((AllContactsFragment) f).onRefresh();
            }
        }
        for (Peer p : known) {
            d.waitUntil("the address book synced", () -> ContactsManager.getInstance().getContactByLayerId(p.layerId) != null, 15000);
        }
        return tabs;
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
    }

    /** The first group a peer is in, as the server holds it. */
    private static JsonObject group(Peer peer) throws Exception {
        for (JsonElement e : peer.conversations()) {
            if (e.getAsJsonObject().get("mode").getAsBoolean()) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void calendarEventShowsItsGuestsAndStartsAChatWithThem() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518001", "Carol Cray", "4155518002");
        DeviceCalendar.install().event(1, "Design review", TOMORROW, email(p[0]), "Bring the drafts")
                .guest(1, "Bob Babbage", email(p[0])).guest(1, "Carol Cray", email(p[1]));
        TabActivity tabs = signUp("4155518000", p);
        tabs.getViewPager().setCurrentItem(1);
        ListView events = tabs.findViewById(R.id.all_events_listView);
        d.waitUntil("the event listed", () -> events.getAdapter() != null && events.getAdapter().getCount() == 2, 15000);
        View row = events.getAdapter().getView(1, null, events);
        assertEquals("Design review", text(row, R.id.event_name));
        assertTrue(text(row, R.id.event_members).contains("Carol Cray"));
        events.performItemClick(row, 1, 1);
        Activity details = d.next();
        assertEquals("Design review", text(details, R.id.event_name));
        assertEquals("P8001", text(details, R.id.event_organizer));
        assertEquals("Bring the drafts", text(details, R.id.event_notes));
        assertEquals(2, ((ListView) details.findViewById(R.id.attendees_lv)).getAdapter().getCount());
        details.findViewById(R.id.conversation_button).performClick();
        Activity chat = d.next();
        assertEquals("Design review", chat.getTitle().toString());
        send(chat, "Agenda?");
        d.waitUntil("the group on the server", () -> group(p[0]) != null, 15000);
        assertEquals("Design review", group(p[0]).get("name").getAsString());
        assertEquals("Agenda?", p[1].history(group(p[1]).get("uuid").getAsString()).get(0).getAsJsonObject().get("content").getAsString());
    }

    // J55 sharing into the app

    /** The one activity of the manifest that an intent from outside resolves to, as the system picks it. */
    private Intent resolve(Intent intent, Class<?> expected) {
        List<ResolveInfo> found = d.app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(expected.getName(), found.get(0).activityInfo.name);
        return new Intent(intent).setClassName(d.app, found.get(0).activityInfo.name);
    }

    /** The one-to-one conversation a peer starts with a message; returns its uuid on the server. */
    private String conversationWith(Peer peer, String text) throws Exception {
        String uuid = peer.sendTo(Peer.app().layerId, text);
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        return DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getConversation().getServerConvUuid();
    }

    private static <T extends Fragment> T tab(Activity activity, Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the row of a list that shows this contact or conversation. */
    private void pick(final ListView list, final String name) throws Exception {
        d.waitUntil(name + " listed", () -> row(list, name) >= 0, 10000);
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        d.idle();
    }

    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if ((item instanceof AlrerelContact && name.equals(((AlrerelContact) item).getDisplayableName()))
                    || (item instanceof Conversation && name.equals(((Conversation) item).getConvName()))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the server holds a message of this type and content in a conversation; returns it. */
    private JsonObject received(Peer peer, String conv, String type, String content) throws Exception {
        JsonObject[] found = new JsonObject[1];
        d.waitUntil("a " + type + " message on the server", () -> {
            for (JsonElement e : peer.history(conv)) {
                JsonObject m = e.getAsJsonObject();
                if (type.equals(m.get("content_type").getAsString()) && content.equals(m.get("content").getAsString())) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    @Test
    public void textSharedFromAnotherAppGoesToTheChosenConversation() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518101");
        signUp("4155518100", p);
        String conv = conversationWith(p[0], "Hi Ada");
        Activity share = d.open(resolve(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"), ShareTabActivity.class));
        pick(tab(share, ConversationListFragment.class).getListView(), "Bob Babbage");
        assertTrue(d.next() instanceof ChatActivity);
        received(p[0], conv, "text", "Look at this");
    }

    @Test
    public void photoSharedFromAnotherAppGoesToTheChosenContact() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518111");
        signUp("4155518110", p);
        File png = new File(d.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sea.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Device.shadowApp().grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity share = d.open(resolve(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)), ShareTabActivity.class));
        d.waitUntil("the photo exported", () -> ((ShareTabActivity) share).getShareIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null, 10000);
        ((ShareTabActivity) share).getViewPager().setCurrentItem(1);
        d.idle();
        pick(tab(share, AllContactsFragment.class).getListView(), "Bob Babbage");
        Activity chat = d.next();
        d.waitUntil("the caption screen", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        Activity caption = d.next();
        ((EditText) caption.findViewById(R.id.caption_text)).setText("The sea");
        caption.findViewById(R.id.send).performClick();
        d.back();
        d.waitUntil("the conversation", () -> p[0].conversations().size() > 0, 15000);
        received(p[0], p[0].conversations().get(0).getAsJsonObject().get("uuid").getAsString(), "photo", "The sea");
    }

    // deep links

    private static final String WEB = "https://web.messenger.example";

    private Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** A peer makes a group with others through REST, as their own app would; returns its uuid. */
    private static String groupBy(Peer owner, String name, Peer... others) throws Exception {
        StringBuilder receivers = new StringBuilder();
        for (Peer p : others) {
            receivers.append(receivers.length() == 0 ? "" : ",").append("{\"layer_id\":\"").append(p.layerId).append("\"}");
        }
        String uuid = java.util.UUID.randomUUID().toString();
        owner.call("POST", "/conversations.json", "{\"conversation\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"mode\":\"1\",\"members_type\":\"2\",\"receivers\":[" + receivers + "]}}");
        return uuid;
    }

    @Test
    public void chatDeepLinkOpensTheChatWithItsText() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518201");
        signUp("4155518200", p);
        Activity chat = d.open(resolve(link(WEB + "/messages/new/Hello%20Bob?user_uuid=" + p[0].layerId), ChatActivity.class));
        assertEquals("Bob Babbage", chat.getTitle().toString());
        d.waitUntil("the conversation", () -> p[0].conversations().size() > 0, 15000);
        received(p[0], p[0].conversations().get(0).getAsJsonObject().get("uuid").getAsString(), "text", "Hello Bob");
    }

    @Test
    public void chatDeepLinksFindTheirChatByEmailOrConversationOrLetTheUserPick() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518211", "Carol Cray", "4155518212");
        signUp("4155518210", p);
        String group = groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group", () -> ConversationManager.getInstance().getConversation(group) != null, 15000);
        Activity chat = d.open(resolve(link(WEB + "/messages/new/Hi%20all?conversation_uuid=" + group), ChatActivity.class));
        assertEquals("Book club", chat.getTitle().toString());
        received(p[1], group, "text", "Hi all");
        d.back();
        chat = d.open(resolve(link(WEB + "/messages/new/Hi%20Carol?user_email=" + email(p[1])), ChatActivity.class));
        assertEquals("Carol Cray", chat.getTitle().toString());
        d.back();
        Activity redirect = d.open(resolve(link(WEB + "/messages/new/Pick%20me"), ChatActivity.class));
        assertTrue(redirect.isFinishing());
        Activity share = d.next();
        assertTrue(share instanceof ShareTabActivity);
        pick(tab(share, ConversationListFragment.class).getListView(), "Book club");
        d.next();
        received(p[0], group, "text", "Pick me");
        d.open(resolve(link(WEB + "/messages/new/Hi?user_uuid=nobody"), ChatActivity.class));
        assertEquals("Problem with deep link. Not found.\n\nnobody",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void shareBeforeSignUpSaysTheAccountIsNotSetUp() throws Exception {
        Activity share = d.open(resolve(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"), ShareTabActivity.class));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(share.getString(R.string.error_no_signup), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareDeepLinksOpenTheirChatWithTheAttachmentOrText() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518121", "Carol Cray", "4155518122");
        signUp("4155518120", p);
        String group = groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group", () -> ConversationManager.getInstance().getConversation(group) != null, 15000);
        Activity share = d.open(resolve(link(WEB + "/share/attachment/location?conversation_uuid=" + group), ShareTabActivity.class));
        assertTrue(share.isFinishing());
        Activity chat = d.next();
        assertEquals("Book club", chat.getTitle().toString());
        d.waitUntil("the place picker", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        assertEquals(LocationAttachmentActivity.class.getName(), shadowOf(chat).peekNextStartedActivity().getComponent().getClassName());
        d.open(resolve(link(WEB + "/share/Hi%20Bob?user_email=" + email(p[0])), ShareTabActivity.class));
        assertEquals("Bob Babbage", d.next().getTitle().toString());
        d.waitUntil("the conversation", () -> p[0].conversations().size() > 1, 15000);
        d.open(resolve(link(WEB + "/share/Hi?user_uuid=nobody"), ShareTabActivity.class));
        assertEquals("Problem with deeplink. \n\nnobody not found.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void formAndContactDeepLinksOpenTheirScreens() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518221", "Carol Cray", "4155518222");
        signUp("4155518220", p);
        String group = groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group", () -> ConversationManager.getInstance().getConversation(group) != null, 15000);
        Activity contact = d.open(resolve(link("alrerel://contact?contact_layer_id=" + p[0].layerId), ContactDetailsActivity.class));
        assertEquals("Bob Babbage", text(contact, R.id.full_name));
        FormActivity form = (FormActivity) d.open(resolve(link("alrerel://forms/leave-request?form_name=Leave%20request&conversation_uuid="
                + group), FormActivity.class));
        assertTrue(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl().contains("formid=leave-request"));
        // the page's Send, through the app's JavaScript bridge
        form.bufferedSubmit("{\"message\":{\"uuid\":\"" + java.util.UUID.randomUUID() + "\",\"content\":\"Leave request\","
                + "\"content_type\":\"form\",\"attachments\":{\"form_response\":{\"form_id\":\"leave-request\","
                + "\"form_title\":\"Leave request\",\"answers\":{\"Reason\":\"Holiday\"}}}}}", true, true);
        d.idle();
        assertTrue(d.next().isFinishing());
        assertEquals("Book club", d.next().getTitle().toString());
        received(p[1], group, "form", "Leave request");
    }
}
