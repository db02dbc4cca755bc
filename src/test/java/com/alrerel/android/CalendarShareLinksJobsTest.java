/*
 * Robolectric tests of calendar events, of sharing from other apps into chats, and of deep links
 * that open chat, share, form and contact screens. peers() signs peers up on the shared server,
 * verifies their e-mails and adds them to an installed address book, and signUp then refreshes the
 * contacts tab so the app knows them. Intents from outside go through resolve(), which checks that
 * the manifest routes each one to exactly the expected activity before d.open starts it. Results
 * are checked on screen and on the server, through each peer's conversations and history.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.AllContactsFragment;
import com.alrerel.android.ui.AlrerelCalendarActivity;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.ContactDetailsActivity;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.EventCalendarFragment;
import com.alrerel.android.ui.FormActivity;
import com.alrerel.android.ui.LocationAttachmentActivity;
import com.alrerel.android.ui.ShareTabActivity;
import com.alrerel.android.ui.TabActivity;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CalendarShareLinksJobsTest {

    @Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    /**
     * Taken once when the class loads: 86400000 ms is one day, so events placed at TOMORROW fall a
     * day after that moment.
     */
    private static final long TOMORROW = System.currentTimeMillis() + 86400000L;

    /**
     * Base address of the web deep links that the app's intent filters accept.
     */
    private static final String WEB = "https://web.messenger.example";

    /** Peers who sign up and verify an e-mail, each in the device's address book by it. */
    private Peer[] peers(String... namesAndNumbers) throws Exception {
        AddressBook book = AddressBook.install();
        // Arguments come in name and number pairs; with an odd count, the last unpaired item is
        // dropped by the division.
        Peer[] peers = new Peer[namesAndNumbers.length / 2];
        for (int i = 0; i < peers.length; i++) {
            String[] name = namesAndNumbers[2 * i].split(" ");
            peers[i] = Peer.signUp(namesAndNumbers[2 * i + 1], name[0], name[1]);
            // Each peer verifies an e-mail derived only from its phone, so the address book, the
            // calendar guests and e-mail links all name the same peer.
            peers[i].verifyWorkEmail(email(peers[i]));
            // Address-book entries get ids 1, 2, and so on, in argument order.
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
        // Page 2 is the contacts tab; calling onRefresh syncs the address book with the server.
        tabs.getViewPager().setCurrentItem(2);
        d.idle();
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof AllContactsFragment) {
                ((AllContactsFragment) f).onRefresh();
            }
        }
        for (Peer p : known) {
            // Waits for each known peer to become a local contact, matched by layer id.
            d.waitUntil("the address book synced", () -> ContactsManager.getInstance().getContactByLayerId(p.layerId) != null, 15000);
        }
        return tabs;
    }

    /** The one-to-one conversation a peer starts with a message; returns its uuid on the server. */
    private String conversationWith(Peer peer, String text) throws Exception {
        // The peer messages the app's user; once the message is stored locally, its conversation's
        // server uuid is returned.
        String uuid = peer.sendTo(Peer.app().layerId, text);
        d.waitUntil("the message stored", () -> DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class) != null, 15000);
        return DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getConversation().getServerConvUuid();
    }

    /** The first conversation of a peer that is (or is not) a group, as the server holds it. */
    private static JsonObject conversation(Peer peer, boolean group) throws Exception {
        for (JsonElement e : peer.conversations()) {
            // The server's boolean "mode" is true for groups; a null result lets callers poll
            // until the conversation exists.
            if (e.getAsJsonObject().get("mode").getAsBoolean() == group) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The messages of this type in a conversation, as the server holds them. */
    private static List<JsonObject> messages(Peer peer, String conv, String type) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : peer.history(conv)) {
            if (type.equals(e.getAsJsonObject().get("content_type").getAsString())) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    /** Waits until the server holds a message of this type and content in a conversation. */
    private void received(Peer peer, String conv, String type, String content) throws Exception {
        // Polls the server for up to 20 seconds, because sending passes through the app's
        // background work.
        d.waitUntil("\"" + content + "\" on the server", () -> {
            for (JsonObject m : messages(peer, conv, type)) {
                if (content.equals(m.get("content").getAsString())) {
                    return true;
                }
            }
            return false;
        }, 20000);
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
        // Waits until the row is listed, then looks it up again to click it.
        d.waitUntil(name + " listed", () -> row(list, name) >= 0, 10000);
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        d.idle();
    }

    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Contacts match on their displayable name and conversations on their conversation
            // name.
            if ((item instanceof AlrerelContact && name.equals(((AlrerelContact) item).getDisplayableName()))
                    || (item instanceof Conversation && name.equals(((Conversation) item).getConvName()))) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh view for the position from the adapter, with no recycled view, instead of
        // reading the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private Intent link(String uri) {
        // VIEW with the BROWSABLE category, the way a browser sends a tapped link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The one activity of the manifest that an intent from outside resolves to, as the system picks it. */
    private Intent resolve(Intent intent, Class<?> expected) {
        // Exactly one activity must match the intent, and it must be the expected one; the
        // returned copy targets that class explicitly.
        List<ResolveInfo> found = d.app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(expected.getName(), found.get(0).activityInfo.name);
        return new Intent(intent).setClassName(d.app, found.get(0).activityInfo.name);
    }

    /** Another app's file on the device's storage. */
    private File file(String name, int size) throws Exception {
        // Writes size zero bytes into the app's external Downloads folder.
        File f = new File(d.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** Shares from another app and picks this conversation in the Messages tab; returns the chat. */
    private Activity share(Intent intent, String conversation) throws Exception {
        ShareTabActivity share = (ShareTabActivity) d.open(resolve(intent, ShareTabActivity.class));
        // The share screen copies the shared streams into its own intent in the background, so the
        // conversation is picked only after that list exists.
        d.waitUntil("the media exported", () -> share.getShareIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null, 10000);
        pick(tab(share, ConversationListFragment.class).getListView(), conversation);
        return d.next();
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
    }

    @Test
    public void calendarEventShowsItsGuestsAndStartsAChatWithThem() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518001", "Carol Cray", "4155518002");
        // One event tomorrow, organized by the first peer, with both peers as guests and a note.
        DeviceCalendar.install().event(1, "Design review", TOMORROW, email(p[0]), "Bring the drafts")
                .guest(1, "Bob Babbage", email(p[0])).guest(1, "Carol Cray", email(p[1]));
        TabActivity tabs = signUp("4155518000", p);
        tabs.getViewPager().setCurrentItem(1);
        ListView events = tabs.findViewById(R.id.all_events_listView);
        // A count of 2 means a day-header row at position 0 and the event row at position 1.
        d.waitUntil("the event listed", () -> events.getAdapter() != null && events.getAdapter().getCount() == 2, 15000);
        View row = row(events, 1);
        assertEquals("Design review", text(row, R.id.event_name));
        assertTrue(text(row, R.id.event_members).contains("Carol Cray"));
        events.performItemClick(row, 1, 1);
        Activity details = d.next();
        assertEquals("Design review", text(details, R.id.event_name));
        assertEquals("P8001", text(details, R.id.event_organizer));
        assertEquals("Bring the drafts", text(details, R.id.event_notes));
        ListView guests = details.findViewById(R.id.attendees_lv);
        assertEquals(2, guests.getAdapter().getCount());
        // The guest's status icon is compared by the resource it was created from.
        assertEquals(R.drawable.action_offline, // the guest is a user, offline
                shadowOf(((ImageView) row(guests, 0).findViewById(R.id.contact_status)).getDrawable()).getCreatedFromResId());
        // The conversation button opens a chat titled after the event; its first message creates a
        // group of that name on the server, which the second peer then holds.
        details.findViewById(R.id.conversation_button).performClick();
        Activity chat = d.next();
        assertEquals("Design review", chat.getTitle().toString());
        send(chat, "Agenda?");
        d.waitUntil("the group on the server", () -> conversation(p[1], true) != null, 15000);
        assertEquals("Design review", conversation(p[1], true).get("name").getAsString());
        received(p[1], conversation(p[1], true).get("uuid").getAsString(), "text", "Agenda?");
    }

    @Test
    public void calendarEventWithoutAnOrganizerShowsItsDetails() throws Exception {
        // An event with no organizer and no notes; its organizer field must show as empty.
        DeviceCalendar.install().event(1, "Walk", TOMORROW, null, null).guest(1, "Dan Dobbs", "dan@example.org");
        TabActivity tabs = d.signUp("4155518030", "Ada", "Lovelace");
        tabs.getViewPager().setCurrentItem(1);
        ListView events = tabs.findViewById(R.id.all_events_listView);
        d.waitUntil("the event listed", () -> events.getAdapter() != null && events.getAdapter().getCount() == 2, 15000);
        events.performItemClick(row(events, 1), 1, 1);
        Activity details = d.next();
        assertEquals("Walk", text(details, R.id.event_name));
        assertEquals("", text(details, R.id.event_organizer));
    }

    @Test
    public void onlyEventsWithGuestsAreListedByDayAndARefreshReadsTheCalendarAgain() throws Exception {
        DeviceCalendar calendar = DeviceCalendar.install().event(1, "Lunch", TOMORROW, "ada@example.org", null);
        d.signUp("4155518010", "Ada", "Lovelace");
        // The calendar screen is opened by an explicit intent, as the comment on this line notes.
        Activity screen = d.open(new Intent(d.app, AlrerelCalendarActivity.class)); // nothing in the tree starts it
        View empty = screen.findViewById(R.id.empty_event_layout);
        // Lunch has no guests, so nothing is listed and the empty layout shows.
        d.waitUntil("the empty calendar", () -> empty.getVisibility() == View.VISIBLE, 10000);
        // Adds a guest event the next day, one tomorrow, and one about 400 days in the past; the
        // guest of Retro has no name.
        calendar.event(2, "Retro", TOMORROW + 86400000L, "dan@example.org", null).guest(2, null, "dan@example.org")
                .event(3, "Standup", TOMORROW, "dan@example.org", null).guest(3, "Dan Dobbs", "dan@example.org")
                .event(4, "Last year", TOMORROW - 400 * 86400000L, "dan@example.org", null).guest(4, "Dan Dobbs", "dan@example.org");
        tab(screen, EventCalendarFragment.class).onRefresh();
        ListView events = screen.findViewById(R.id.all_events_listView);
        // Four rows are tomorrow's header, Standup, the next day's header and Retro; the old event
        // is not listed.
        d.waitUntil("the events listed", () -> events.getAdapter() != null && events.getAdapter().getCount() == 4, 10000);
        assertEquals(View.GONE, empty.getVisibility());
        // Headers use the pattern "EEEE, MMM dd" in the default locale.
        assertEquals(new java.text.SimpleDateFormat("EEEE, MMM dd").format(new java.util.Date(TOMORROW)), text(row(events, 0), R.id.title));
        assertEquals("Standup", text(row(events, 1), R.id.event_name));
        assertEquals("Retro", text(row(events, 3), R.id.event_name));
        // The guest with no name is listed as "Dan".
        assertEquals("Dan", text(row(events, 3), R.id.event_members));
    }

    @Test
    public void guestsWhoShareAGroupAreTakenToItOthersGetANewOne() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518021", "Carol Cray", "4155518022");
        DeviceCalendar.install().event(1, "Design sync", TOMORROW, email(p[0]), null)
                .guest(1, "Bob Babbage", email(p[0])).guest(1, "Carol Cray", email(p[1]))
                .event(2, "Standup", TOMORROW + 3600000L, email(p[0]), null)
                .guest(2, "Bob Babbage", email(p[0])).guest(2, null, "dan@example.org");
        TabActivity tabs = signUp("4155518020", p);
        // Creates a group of the first peer, the second peer and the app's user on the server.
        String group = GroupsJobsTest.groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group with its members", () -> ConversationManager.getInstance().getConversation(group) != null
                && ConversationManager.getInstance().getConversation(group).getCreator() != null, 15000); // its creator comes last
        tabs.getViewPager().setCurrentItem(1);
        ListView events = tabs.findViewById(R.id.all_events_listView);
        d.waitUntil("the events listed", () -> events.getAdapter() != null && events.getAdapter().getCount() == 3, 15000);
        // The first event's guests are the group's other members, so its chat option opens that
        // group in MODE_GROUP_CHAT.
        row(events, 1).findViewById(R.id.chat_option).performClick();
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.MODE_GROUP_CHAT, chat.getIntExtra("mode", 0));
        assertEquals(group, chat.getStringExtra("uuid"));
        d.idle();
        // The second event's guests share no group, so a new empty group chat is offered, titled
        // after the event, with two contacts.
        row(events, 2).findViewById(R.id.chat_option).performClick();
        chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.MODE_EMPTY_GROUP_CHAT, chat.getIntExtra("mode", 0));
        assertEquals("Standup", chat.getStringExtra("title"));
        assertEquals(2, chat.getParcelableArrayListExtra("contacts").size());
        // The guest who was in no address book has become a contact named "Dan".
        assertEquals("Dan", ContactsManager.getInstance().getContactByEmail("dan@example.org").getDisplayName());
    }

    // sharing into the app

    @Test
    public void textSharedFromAnotherAppGoesToTheChosenConversation() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518101");
        signUp("4155518100", p);
        String conv = conversationWith(p[0], "Hi Ada");
        // Plain text shared by another app resolves to the share screen; picking a conversation
        // sends the text there.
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
            // Writes a real 60 by 40 PNG, so the photo can be decoded.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage permissions are granted before sharing so the shared file can be read.
        Device.shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareTabActivity share = (ShareTabActivity) d.open(resolve(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)), ShareTabActivity.class));
        d.waitUntil("the photo exported", () -> share.getShareIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null, 10000);
        // Page 1 of the share screen lists contacts; picking a contact opens the chat, which then
        // opens a caption screen.
        share.getViewPager().setCurrentItem(1);
        d.idle();
        pick(tab(share, AllContactsFragment.class).getListView(), "Bob Babbage");
        Activity chat = d.next();
        d.waitUntil("the caption screen", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        Activity caption = d.next();
        ((EditText) caption.findViewById(R.id.caption_text)).setText("The sea");
        caption.findViewById(R.id.send).performClick();
        d.back();
        d.waitUntil("the conversation", () -> conversation(p[0], false) != null, 15000);
        // The caption becomes the content of the photo message on the server.
        received(p[0], conversation(p[0], false).get("uuid").getAsString(), "photo", "The sea");
    }

    @Test
    public void videoAudioAndFilesSharedFromOtherAppsAreSent() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518131");
        signUp("4155518130", p);
        String conv = conversationWith(p[0], "Hi Ada");
        Device.shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A shared video also goes through the caption screen, and its caption is the message
        // content.
        Activity chat = share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("trip.mp4", 1800))), "Bob Babbage");
        d.waitUntil("the caption screen", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        Activity caption = d.next();
        ((EditText) caption.findViewById(R.id.caption_text)).setText("Our trip");
        caption.findViewById(R.id.send).performClick();
        d.back();
        received(p[0], conv, "video", "Our trip");
        d.back();
        // Sharing two PDFs at once sends two separate file messages.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(file("a.pdf", 100)), Uri.fromFile(file("b.pdf", 200))))),
                "Bob Babbage");
        d.waitUntil("two files on the server", () -> messages(p[0], conv, "file").size() == 2, 20000);
        d.back();
        share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("song.mp3", 300))),
                "Bob Babbage");
        // The audio file arrives as a third file message, which is why the count is 3.
        d.waitUntil("the song on the server", () -> messages(p[0], conv, "file").size() == 3, 20000);
    }

    @Test
    public void shareBeforeSignUpSaysTheAccountIsNotSetUp() throws Exception {
        Activity share = d.open(resolve(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"), ShareTabActivity.class));
        // Before sign-up, the share screen only shows a dialog, and its OK button finishes the
        // screen.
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
        String group = GroupsJobsTest.groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group with its members", () -> ConversationManager.getInstance().getConversation(group) != null
                && ConversationManager.getInstance().getConversation(group).getCreator() != null, 15000); // its creator comes last
        // A location share link for a conversation finishes the share screen, opens that chat, and
        // the chat starts the place picker.
        Activity share = d.open(resolve(link(WEB + "/share/attachment/location?conversation_uuid=" + group), ShareTabActivity.class));
        assertTrue(share.isFinishing());
        Activity chat = d.next();
        assertEquals("Book club", chat.getTitle().toString());
        d.waitUntil("the place picker", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        assertEquals(LocationAttachmentActivity.class.getName(), shadowOf(chat).peekNextStartedActivity().getComponent().getClassName());
        // The path segment is the text to send, decoded; the user_email parameter picks the
        // recipient.
        d.open(resolve(link(WEB + "/share/Hi%20Bob?user_email=" + email(p[0])), ShareTabActivity.class));
        assertEquals("Bob Babbage", d.next().getTitle().toString());
        d.waitUntil("the conversation", () -> conversation(p[0], false) != null, 15000);
        received(p[0], conversation(p[0], false).get("uuid").getAsString(), "text", "Hi Bob");
        // The text is decoded once, so 50%25%20off arrives as "50% off".
        d.open(resolve(link(WEB + "/share/50%25%20off?user_email=" + email(p[0])), ShareTabActivity.class));
        assertEquals("Bob Babbage", d.next().getTitle().toString());
        received(p[0], conversation(p[0], false).get("uuid").getAsString(), "text", "50% off");
        // An unknown user_uuid leaves an error dialog that names the missing id.
        d.open(resolve(link(WEB + "/share/Hi?user_uuid=nobody"), ShareTabActivity.class));
        assertEquals("Problem with deeplink. \n\nnobody not found.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // the chat, form and contact deep links

    @Test
    public void chatDeepLinkOpensTheChatWithItsText() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518201");
        signUp("4155518200", p);
        // A message link for a user_uuid opens the chat directly and sends the decoded text.
        Activity chat = d.open(resolve(link(WEB + "/messages/new/Hello%20Bob?user_uuid=" + p[0].layerId), ChatActivity.class));
        assertEquals("Bob Babbage", chat.getTitle().toString());
        d.waitUntil("the conversation", () -> conversation(p[0], false) != null, 15000);
        received(p[0], conversation(p[0], false).get("uuid").getAsString(), "text", "Hello Bob");
    }

    @Test
    public void chatDeepLinksFindTheirChatByEmailOrConversationOrLetTheUserPick() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518211", "Carol Cray", "4155518212");
        signUp("4155518210", p);
        String group = GroupsJobsTest.groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group with its members", () -> ConversationManager.getInstance().getConversation(group) != null
                && ConversationManager.getInstance().getConversation(group).getCreator() != null, 15000); // its creator comes last
        // A message link can name a group by conversation_uuid; the other members receive the
        // text.
        Activity chat = d.open(resolve(link(WEB + "/messages/new/Hi%20all?conversation_uuid=" + group), ChatActivity.class));
        assertEquals("Book club", chat.getTitle().toString());
        received(p[1], group, "text", "Hi all");
        d.back();
        // A messages link with the group uuid after "#" opens that chat without sending anything.
        assertEquals("Book club", d.open(resolve(link(WEB + "/messages#" + group), ChatActivity.class)).getTitle().toString());
        d.back();
        chat = d.open(resolve(link(WEB + "/messages/new/Hi%20Carol?user_email=" + email(p[1])), ChatActivity.class));
        assertEquals("Carol Cray", chat.getTitle().toString());
        d.back();
        // With no recipient, the chat screen finishes and hands over to the share screen, where
        // the user picks the conversation that gets the text.
        Activity redirect = d.open(resolve(link(WEB + "/messages/new/Pick%20me"), ChatActivity.class));
        assertTrue(redirect.isFinishing());
        Activity share = d.next();
        assertTrue(share instanceof ShareTabActivity);
        pick(tab(share, ConversationListFragment.class).getListView(), "Book club");
        d.next();
        received(p[0], group, "text", "Pick me");
        // An unknown user_uuid gives a different error wording than the share link does.
        d.open(resolve(link(WEB + "/messages/new/Hi?user_uuid=nobody"), ChatActivity.class));
        assertEquals("Problem with deep link. Not found.\n\nnobody",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void formAndContactDeepLinksOpenTheirScreens() throws Exception {
        Peer[] p = peers("Bob Babbage", "4155518221", "Carol Cray", "4155518222");
        signUp("4155518220", p);
        String group = GroupsJobsTest.groupBy(p[0], "Book club", p[1], Peer.app());
        d.waitUntil("the group with its members", () -> ConversationManager.getInstance().getConversation(group) != null
                && ConversationManager.getInstance().getConversation(group).getCreator() != null, 15000); // its creator comes last
        // The app's own scheme opens contact details for a layer id.
        Activity contact = d.open(resolve(link("alrerel://contact?contact_layer_id=" + p[0].layerId), ContactDetailsActivity.class));
        assertEquals("Bob Babbage", text(contact, R.id.full_name));
        // A form link loads the form page with its form id in the address.
        FormActivity form = (FormActivity) d.open(resolve(link("alrerel://forms/leave-request?form_name=Leave%20request&conversation_uuid="
                + group), FormActivity.class));
        assertTrue(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl().contains("formid=leave-request"));
        // the page's Send, through the app's JavaScript bridge
        form.bufferedSubmit("{\"message\":{\"uuid\":\"" + UUID.randomUUID() + "\",\"content\":\"Leave request\","
                + "\"content_type\":\"form_response\",\"attachments\":{\"form_response\":{\"form_id\":\"leave-request\","
                + "\"form_title\":\"Leave request\",\"answers\":{\"Reason\":\"Holiday\"}}}}}", true, true);
        // After the submit, two screens follow: the first is already finishing, and the second is
        // the group's chat.
        d.idle();
        assertTrue(d.next().isFinishing());
        assertEquals("Book club", d.next().getTitle().toString());
        // The submitted answer reaches the group as a form_response message whose content is the
        // form title.
        received(p[1], group, "form_response", "Leave request");
    }
}
