/*
 * Robolectric tests that drive the app's group conversations end to end, checking each action from
 * both the app's side and other users' side. The app's user signs up on a simulated device, while
 * peers sign up over REST and fill the device's address book. peers() must run before signUp(),
 * because the contacts sync can only resolve peers that already exist. createGroup, groupBy and
 * openFromMessages each yield a chat or a group. The readers group, receivers, members, local,
 * events and lines compare what the server, the local database and each peer's pushes hold. The
 * Device rule and the class-wide server carry state across these calls.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.AdvancedStatsActivity;
import com.alrerel.android.ui.AllContactsFragment;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.GroupsCreateActivity;
import com.alrerel.android.ui.QuickContactActivity;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.ui.loaders.StatDetailsProviderTask;
import com.alrerel.android.utils.PrefHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {

    /**
     * JUnit builds a new test-class instance for every test method, so each test gets its own
     * Device rule object.
     */
    @Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, before the first test's rule; later tests reach the server it
        // prepares through Device.sServer.
        Device.server();
    }

    /** The stand-in server is shared by the tests: its clock goes back to the devices' one. */
    @After
    public void sameClock() {
        // Only othersChangesReachTheApp moves the clock, by 3000. @After runs even when a test
        // throws, so that offset never leaks into the next test.
        Device.sServer.clockAhead(0);
    }

    /**
     * peers() indexes this array by argument position, so it accepts at most three numbers; a
     * fourth throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] NAMES = {"Bob Babbage", "Carol Cray", "Dave Dijkstra"};

    /** Peers who sign up (Bob, Carol, Dave), then fill the address book of the app's device. */
    private Peer[] peers(String... numbers) throws Exception {
        Peer[] peers = new Peer[numbers.length];
        AddressBook book = AddressBook.install();
        for (int i = 0; i < numbers.length; i++) {
            // Splitting on the single space gives the first and last name, so "Carol Cray" signs
            // up as first name Carol, last name Cray.
            String[] name = NAMES[i].split(" ");
            peers[i] = Peer.signUp(numbers[i], name[0], name[1]);
            // Contact ids start at 1, not 0. The stored number is peer.phone, which already
            // carries the "+1" prefix added by Peer.signUp.
            book.add(i + 1, NAMES[i], peers[i].phone);
        }
        return peers;
    }

    /** Signs up the app's user and pulls the contacts tab to refresh, which syncs the address book. */
    private TabActivity signUp(String number, Peer... known) throws Exception {
        TabActivity tabs = d.signUp(number, "Ada", "Lovelace");
        // Page 2 is the contacts tab. The idle lets the pager create its fragment before the loop
        // below looks for it.
        tabs.getViewPager().setCurrentItem(2);
        d.idle();
        // onRefresh is called on every AllContactsFragment found; if none is attached yet, no sync
        // is started here.
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof AllContactsFragment) {
                ((AllContactsFragment) f).onRefresh();
            }
        }
        // Waits up to 15000 ms for each known peer until the contacts manager resolves its layer
        // id. With no peers passed, this returns right after the refresh.
        for (Peer p : known) {
            d.waitUntil("the address book synced", () -> ContactsManager.getInstance().getContactByLayerId(p.layerId) != null, 15000);
        }
        return tabs;
    }

    /** Taps the row of the list that shows this contact or conversation. */
    private void pick(final ListView list, final String name) throws Exception {
        // The lambda's index is not kept, so the row is looked up again once it shows.
        d.waitUntil(name + " listed", () -> row(list, name) >= 0, 10000);
        int i = row(list, name);
        // A fresh view for that position is built and passed with the position as both position
        // and id. The idle then lets work posted by the click handler run.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        d.idle();
    }

    private static int row(ListView list, String name) {
        // The adapter is checked for null on each pass, so this can be polled before the list is
        // filled.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The first row matching a contact's displayable name or a conversation's name wins.
            if ((item instanceof AlrerelContact && name.equals(((AlrerelContact) item).getDisplayableName()))
                    || (item instanceof Conversation && name.equals(((Conversation) item).getConvName()))) {
                return i;
            }
        }
        // -1 means no adapter or no match, which is why pick() waits for a value of 0 or more.
        return -1;
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        // The send button reads the text set just above; the idle runs whatever the tap posts.
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
    }

    /** Creates a group with these contacts from the contacts tab and says hello in it; returns its chat. */
    private Activity createGroup(TabActivity tabs, Peer seen, String... names) throws Exception {
        tabs.getViewPager().setCurrentItem(2);
        d.idle();
        // Starts from the contacts tab, which holds the create-group entry point.
        tabs.findViewById(R.id.createGroupContainer).performClick();
        Activity create = d.next();
        for (String name : names) {
            pick((ListView) create.findViewById(android.R.id.list), name);
        }
        // The continue item both creates the group and opens its chat, which d.next() returns.
        shadowOf(create).clickMenuItem(R.id.continue_button);
        Activity chat = d.next();
        send(chat, "Hello team");
        // The group is only sent after the first message. The first wait is for the server; the
        // second is for the app to store a conversation with the server's uuid.
        d.waitUntil("the group on the server", () -> group(seen) != null, 15000);
        d.waitUntil("the group stored", () -> local(group(seen)) != null, 15000);
        return chat;
    }

    /** The first group a peer is in, as the server holds it. */
    private static JsonObject group(Peer peer) throws Exception {
        // Reads only the first page of up to 100 conversations. It returns the first one whose
        // "mode" is true; one-to-one ones carry mode false, as Peer.sendTo posts. It returns null
        // when the peer is in no group.
        for (JsonElement e : peer.conversations()) {
            if (e.getAsJsonObject().get("mode").getAsBoolean()) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String name(JsonObject group) {
        // Returns null when the field is absent, so callers compare with the literal first to
        // avoid a NullPointerException.
        return group.has("name") ? group.get("name").getAsString() : null;
    }

    private static Conversation local(JsonObject group) {
        // Matches on the uuid the server and the app share, not on the local numeric id.
        return ConversationManager.getInstance().getConversation(group.get("uuid").getAsString());
    }

    private static List<String> members(Conversation c) {
        List<String> names = new ArrayList<>();
        // Members are looked up by the conversation's local id as a string. The app's own user
        // does not appear, as the tests' expected lists show.
        for (Member m : ConversationManager.getInstance().getMembersOfConversation(String.valueOf(c.getId()))) {
            names.add(m.getContact().getFirstName());
        }
        // Sorting makes the comparison with Arrays.asList independent of storage order.
        Collections.sort(names);
        return names;
    }

    private static List<String> receivers(JsonObject group) {
        List<String> names = new ArrayList<>();
        // The assertions show the server leaving the asking peer out. A group of three, seen by
        // its first peer, lists only the other two first names.
        for (JsonElement r : group.getAsJsonArray("receivers")) {
            names.add(r.getAsJsonObject().get("first_name").getAsString());
        }
        Collections.sort(names);
        return names;
    }

    /** A peer makes a group with others through REST, as their own app would. */
    static String groupBy(Peer owner, String name, Peer... others) throws Exception {
        // No extra fields; the empty string adds nothing to the body.
        return groupBy(owner, name, "", others);
    }

    /** The same, with more fields of the conversation (such as its photo) after its receivers. */
    static String groupBy(Peer owner, String name, String more, Peer... others) throws Exception {
        StringBuilder receivers = new StringBuilder();
        for (Peer p : others) {
            // Builds a comma-separated list without a leading comma; two peers give
            // {"layer_id":"A"},{"layer_id":"B"}. The owner is not listed, since the call is made
            // with the owner's token.
            receivers.append(receivers.length() == 0 ? "" : ",").append("{\"layer_id\":\"").append(p.layerId).append("\"}");
        }
        // The uuid is chosen here and returned, so tests can find the same group locally.
        String uuid = UUID.randomUUID().toString();
        // The body is built by concatenation. name must need no JSON escaping, and more must be
        // empty or begin with a comma, as othersChangesReachTheApp passes it.
        owner.call("POST", "/conversations.json", "{\"conversation\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"mode\":\"1\",\"members_type\":\"2\",\"receivers\":[" + receivers + "]" + more + "}}");
        return uuid;
    }

    /** Opens a conversation from the Messages tab. */
    private Activity openFromMessages(TabActivity tabs, String name) throws Exception {
        // Page 0 is the Messages tab; the idle lets its list fragment attach first.
        tabs.getViewPager().setCurrentItem(0);
        d.idle();
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                pick(((ConversationListFragment) f).getListView(), name);
            }
        }
        // The tapped row starts the chat, and next() hands it back.
        return d.next();
    }

    /** The activity of another app (a picker) that this one started for a result. */
    private static Intent outside(Activity activity) {
        // In Robolectric, startActivityForResult records the intent in both started-activity
        // lists. Taking it from the plain list too stops later peekNextStartedActivity checks,
        // such as the wait for the crop screen, from seeing the picker.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The event types of what a peer's app receives on its topic of this kind. */
    private static List<String> events(Peer peer, String kind) {
        List<String> types = new ArrayList<>();
        // Pushes are read per layer id and topic, e.g. "control" or "messages".
        for (JsonObject push : Device.sServer.pushes(peer.layerId, kind)) {
            // When a push has no event_type, the name of its first key is used as the type.
            types.add(push.has("event_type") ? push.get("event_type").getAsString() : push.keySet().iterator().next());
        }
        return types;
    }

    /** How many lines of a conversation read this text. */
    private static long lines(Conversation c, String text) throws Exception {
        // An ORMLite count over conversation_id and content. It lets tests check that a line was
        // stored exactly once, even after pushes replay.
        return DBHelper.getDao(ChatMessage.class).queryBuilder().where().eq("conversation_id", c.getId()).and().eq("content", text).countOf();
    }

    private String toast() {
        // Returns the latest toast's text, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void createGroupFromContactsTab() throws Exception {
        Peer[] p = peers("4155514001", "4155514002");
        TabActivity tabs = signUp("4155514000", p);
        // The first peer is the one whose server view is checked.
        Activity chat = createGroup(tabs, p[0], "Bob Babbage", "Carol Cray");
        assertTrue(chat instanceof ChatActivity);
        JsonObject group = group(p[0]);
        // From the first peer's side, the other members are the app's user and the second peer.
        assertEquals(Arrays.asList("Ada", "Carol"), receivers(group));
        // history() is oldest first, so entry 0 is the message sent by createGroup.
        assertEquals("Hello team", p[1].history(group.get("uuid").getAsString()).get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(Arrays.asList("Bob", "Carol"), members(local(group)));
        // The second peer was told of the new group on its control topic.
        assertTrue(events(p[1], "control").contains("new_conversation"));
    }

    @Test
    public void browseGroupsAndCreateOneFromTheGroupsTab() throws Exception {
        Peer[] p = peers("4155514011", "4155514012");
        PrefHelper.setShouldHideCalendarFeature(true); // a company that hides the calendar shows Groups instead
        TabActivity tabs = signUp("4155514010", p);
        // Peer.app() adds the app's own user through the token and layer id the app stored.
        groupBy(p[0], "Book club", p[1], Peer.app());
        // Page 1 shows the groups grid here, because the calendar was hidden above.
        tabs.getViewPager().setCurrentItem(1);
        d.waitUntil("the group in the grid", () -> {
            RecyclerView grid = tabs.findViewById(R.id.group_recycler_view);
            return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1;
        }, 15000);
        RecyclerView grid = tabs.findViewById(R.id.group_recycler_view);
        // The RecyclerView binds its rows only during layout; without measure and layout,
        // findViewByPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        View tile = grid.getLayoutManager().findViewByPosition(0);
        assertEquals("Book club", ((TextView) tile.findViewById(R.id.group_title)).getText().toString());
        tile.performClick();
        Activity chat = d.next();
        // Tapping the tile opens the group's chat under the group's name.
        assertEquals("Book club", chat.getTitle().toString());
        d.back();
        shadowOf(tabs).clickMenuItem(111);
        assertTrue(d.next() instanceof GroupsCreateActivity);
        d.back();
        d.open(new Intent(d.app, AdvancedStatsActivity.class).putExtra("what", 5));
        ListView stats = d.next().findViewById(R.id.listView); // the stats screen's duplicate groups
        d.waitUntil("the duplicates counted", () -> stats.getAdapter() != null && stats.getAdapter().getCount() == 1, 10000);
        // With one group, the stats list has a single entry that reports no duplicates.
        assertEquals("No duplicate groups", ((StatDetailsProviderTask.Entry) stats.getAdapter().getItem(0)).getKey());
    }

    @Test
    public void viewAddAndRemoveMembers() throws Exception {
        // Three peers, but the group starts with only the first two; the third is added below.
        Peer[] p = peers("4155514021", "4155514022", "4155514023");
        TabActivity tabs = signUp("4155514020", p);
        Activity chat = createGroup(tabs, p[0], "Bob Babbage", "Carol Cray");
        shadowOf(chat).clickMenuItem(R.id.menu_people_group);
        Activity people = d.next();
        // The members list is the screen's first content child, not a view with its own id.
        ListView list = (ListView) ((ViewGroup) people.findViewById(android.R.id.content)).getChildAt(0);
        // Two rows, the two peers; the app's user is not listed.
        d.waitUntil("the members listed", () -> list.getAdapter().getCount() == 2, 10000);
        shadowOf(people).clickMenuItem(1);
        Activity add = d.next();
        pick((ListView) add.findViewById(android.R.id.list), "Dave Dijkstra");
        shadowOf(add).clickMenuItem(R.id.continue_button);
        // The add screen finishes itself once the member is added; back() then returns to the
        // people list.
        d.waitUntil("Dave added", add::isFinishing, 10000);
        d.back();
        assertEquals(Arrays.asList("Ada", "Carol", "Dave"), receivers(group(p[0])));
        d.waitUntil("the members listed", () -> list.getAdapter().getCount() == 3, 10000);
        int carol = row(list, "Carol Cray");
        // The long-click listener is called directly, with no row view, and the confirm dialog's
        // positive button removes the member.
        list.getOnItemLongClickListener().onItemLongClick(list, null, carol, carol);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.waitUntil("Carol removed", () -> list.getAdapter().getCount() == 2, 10000);
        // Both sides reflect the removal: the server seen by the first peer, and the local
        // members.
        assertEquals(Arrays.asList("Ada", "Dave"), receivers(group(p[0])));
        assertEquals(Arrays.asList("Bob", "Dave"), members(local(group(p[0]))));
        // The first peer's control topic carries both changes.
        assertTrue(events(p[0], "control").containsAll(Arrays.asList("conversation_members_added", "conversation_members_removed")));
    }

    @Test
    public void editGroupSettings() throws Exception {
        Peer[] p = peers("4155514031", "4155514032");
        TabActivity tabs = signUp("4155514030", p);
        Activity chat = createGroup(tabs, p[0], "Bob Babbage", "Carol Cray");
        shadowOf(chat).clickMenuItem(R.id.menu_group_settings);
        Activity settings = d.next();
        ((EditText) settings.findViewById(R.id.conversation_name)).setText("Engine team");
        ((EditText) settings.findViewById(R.id.group_description)).setText("Analytical engines");
        ((CheckBox) settings.findViewById(R.id.mute_conv)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.pin_conv)).setChecked(true);
        // The tone row starts the system ringtone picker for a result. Its answer is fed back as a
        // content uri.
        settings.findViewById(R.id.notificationSound).performClick();
        Intent picker = outside(settings);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The permission is granted before the avatar is tapped, so it is already held when the
        // image flow starts.
        Device.shadowApp().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.avatar).performClick();
        d.idle();
        DialogFragment sources = (DialogFragment) settings.getFragmentManager().findFragmentByTag("dialog_fragment");
        ((ListView) sources.getDialog().findViewById(R.id.set_image_type_listView)).performItemClick(null, 1, 1);
        d.idle();
        Intent gallery = outside(settings);
        // A blank 64x64 PNG in the cache directory serves as the picked image.
        File png = new File(d.app.getCacheDir(), "team.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The crop screen starts only after the picked file is handled. That is why outside()
        // removed the picker from the plain list.
        d.waitUntil("the crop screen", () -> shadowOf(settings).peekNextStartedActivity() != null, 10000);
        Activity crop = d.next();
        crop.findViewById(R.id.done).performClick();
        d.back();
        // Menu item 5001 submits the form; the waits below watch for its effects.
        shadowOf(settings).clickMenuItem(5001);
        d.waitUntil("the name on the server", () -> "Engine team".equals(name(group(p[0]))), 15000);
        d.waitUntil("pinned and muted on the server", () -> group(Peer.app()).get("pinned").getAsBoolean()
                && group(Peer.app()).get("muted").getAsBoolean(), 15000); // requests of their own
        // Description, pinned and muted are read from the app user's own view of the group.
        JsonObject mine = group(Peer.app());
        assertEquals("Analytical engines", mine.get("description").getAsString());
        assertTrue(mine.get("pinned").getAsBoolean());
        assertTrue(mine.get("muted").getAsBoolean());
        d.waitUntil("the name here", () -> "Engine team".equals(local(mine).getConvName()), 10000);
        Conversation local = local(mine);
        assertTrue(local.isPinned() && local.isMuted());
        // The ringtone uri is kept only locally, on the conversation.
        assertEquals(tone.toString(), local.getNotificationUri());
        assertTrue(group(p[0]).get("avatar").getAsBoolean());
        assertTrue(events(p[0], "control").containsAll(Arrays.asList("conversation_updated", "conversation_members_muted")));
    }

    @Test
    public void leaveAGroup() throws Exception {
        Peer[] p = peers("4155514041", "4155514042");
        TabActivity tabs = signUp("4155514040", p);
        groupBy(p[0], "Chess club", p[1], Peer.app());
        Activity chat = openFromMessages(tabs, "Chess club");
        shadowOf(chat).clickMenuItem(R.id.menu_group_settings);
        Activity settings = d.next();
        // The app's user did not create this group, so the name field is read-only.
        assertFalse(settings.findViewById(R.id.conversation_name).isEnabled());
        settings.findViewById(R.id.leave_conversation).performClick();
        d.idle();
        // The leave confirmation is a dialog fragment found by its tag.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("leave_dialog");
        dialog.getDialog().findViewById(R.id.leave).performClick();
        // Leaving goes back to the tab screen, which the settings screen starts.
        d.waitUntil("back to the tabs", () -> shadowOf(settings).peekNextStartedActivity() != null, 10000);
        assertEquals(TabActivity.class.getName(), shadowOf(settings).peekNextStartedActivity().getComponent().getClassName());
        // The server no longer lists the app's user. Locally the conversation is gone, looked up
        // by the uuid still on the server.
        assertEquals(Arrays.asList("Carol"), receivers(group(p[0])));
        assertNull(ConversationManager.getInstance().getConversation(group(p[0]).get("uuid").getAsString()));
        // The second peer hears of the leave on its messages topic.
        assertTrue(events(p[1], "messages").contains("users_left"));
    }

    @Test
    public void othersChangesReachTheApp() throws Exception {
        Peer[] p = peers("4155514051", "4155514052", "4155514053");
        TabActivity tabs = signUp("4155514050", p);
        // The extra photo field is appended after the receivers through the more argument, which
        // starts with a comma.
        String uuid = groupBy(p[0], "Lab", ",\"avatar_file_64\":{\"data\":\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhf"
                + "DwAChwGA60e6kgAAAABJRU5ErkJggg==\",\"filename\":\"lab.png\",\"type\":\"image/png\"}", p[1], Peer.app());
        // Waits until the group is stored with the first peer as its creator.
        d.waitUntil("the new group with Bob its admin", () -> ConversationManager.getInstance().getConversation(uuid) != null
                && "Bob".equals(ConversationManager.getInstance().getConversation(uuid).getCreator().getFirstName()), 15000);
        Conversation lab = ConversationManager.getInstance().getConversation(uuid);
        assertTrue(lab.isAvatar()); // made with a photo, which its preview opens
        Activity quick = d.open(new Intent(d.app, QuickContactActivity.class).putExtra("id", lab.getId()).putExtra("type", "conversation"));
        quick.findViewById(R.id.ivProfileImage).performClick();
        // Tapping the image opens a view whose data uri carries the group's uuid.
        assertTrue(String.valueOf(shadowOf(quick).getNextStartedActivity().getData()).contains(uuid));
        Device.sServer.clockAhead(3000); // the service's clock a little ahead of the phone's
        // The creator adds the third peer through REST.
        p[0].call("PUT", "/conversations/" + uuid + "/add_members.json", "{\"conversation\":{\"receivers\":[{\"layer_id\":\""
                + p[2].layerId + "\"}]}}");
        // The join must show both in the members and as exactly one stored line.
        d.waitUntil("Dave joined", () -> members(lab).contains("Dave") && lines(lab, "Dave joined") == 1, 15000);
        String me = Peer.app().layerId;
        Device.sServer.drop(me); // the app connects again and the control topic replays what came since its token
        d.waitUntil("the control topic rejoined", () -> Device.sServer.joined(me, "control"), 20000);
        // Changes the name and description after the reconnect.
        p[0].call("PATCH", "/conversations/" + uuid + ".json", "{\"conversation\":{\"name\":\"Lab two\",\"description\":\"Room 2\"}}");
        d.waitUntil("the new name", () -> "Lab two".equals(ConversationManager.getInstance().getConversation(uuid).getConvName()), 15000);
        assertEquals("Room 2", ConversationManager.getInstance().getConversation(uuid).getDescription());
        // Still one line after the control topic replayed, so the replay did not store the join
        // twice.
        assertEquals(1, lines(lab, "Dave joined"));
        // The leave call takes a bare JSON string as its body.
        p[1].call("PUT", "/conversations/" + uuid + "/leave.json", "\"Dummy\"");
        d.waitUntil("Carol left", () -> members(lab).equals(Arrays.asList("Bob", "Dave")), 15000);
        p[0].call("PUT", "/conversations/" + uuid + "/leave.json", "\"Dummy\"");
        // Once the creator leaves, the app's user becomes the creator, compared by local contact
        // id.
        d.waitUntil("Ada the admin", () -> ConversationManager.getInstance().getConversation(uuid).getCreator().getId()
                == ContactsManager.getInstance().getSelf(false).getId(), 15000);
    }

    @Test
    public void groupAdminsSyncAtTheNextStart() throws Exception {
        Peer[] p = peers("4155514061", "4155514062");
        signUp("4155514060", p);
        String uuid = groupBy(p[0], "Old group", p[1], Peer.app());
        // The group must be stored before its creator is cleared below.
        d.waitUntil("the group", () -> ConversationManager.getInstance().getConversation(uuid) != null, 15000);
        // as an install from before groups kept their admins: its first sync done, no admins stored, no admin sync run
        DBHelper.getDao(Conversation.class)
                .updateRaw("UPDATE conversations SET creator_id = NULL WHERE uuid = ?", uuid);
        // The first sync counts as done, while the empty admin sync state leaves the admin sync
        // pending for the next launch.
        PrefHelper.setDeviceInitComplete(true);
        PrefHelper.setGroupAdminSyncState("");
        d.launch();
        // The admin sync must report "Done" and restore the creator from the server.
        d.waitUntil("Bob the admin", () -> "Done".equals(PrefHelper.getGroupAdminSyncState())
                && "Bob".equals(ConversationManager.getInstance().getConversation(uuid).getCreator().getFirstName()), 15000);
    }

    @Test
    public void aGroupNeedsMembersAndTheSameMembersOpenTheirGroup() throws Exception {
        Peer[] p = peers("4155514071", "4155514072");
        TabActivity tabs = signUp("4155514070", p);
        tabs.findViewById(R.id.createGroupContainer).performClick();
        Activity create = d.next();
        // With no members picked, continue shows a toast and starts nothing.
        shadowOf(create).clickMenuItem(R.id.continue_button);
        assertEquals(create.getString(R.string.no_members_added), toast());
        assertNull(shadowOf(create).peekNextStartedActivity());
        d.back();
        createGroup(tabs, p[0], "Bob Babbage", "Carol Cray");
        d.back();
        tabs.findViewById(R.id.createGroupContainer).performClick();
        create = d.next();
        // Picking the same two contacts in reverse order still finds the existing group.
        pick((ListView) create.findViewById(android.R.id.list), "Carol Cray");
        pick((ListView) create.findViewById(android.R.id.list), "Bob Babbage");
        shadowOf(create).clickMenuItem(R.id.continue_button);
        Intent opened = shadowOf(create).peekNextStartedActivity();
        // Instead of creating a group, continue opens the existing group's chat by its uuid.
        assertEquals(ChatActivity.MODE_GROUP_CHAT, opened.getIntExtra("mode", 0));
        assertEquals(group(p[0]).get("uuid").getAsString(), opened.getStringExtra("uuid"));
    }

    @Test
    public void onlyTheAdminEditsAndANameIsRequired() throws Exception {
        Peer[] p = peers("4155514081", "4155514082");
        TabActivity tabs = signUp("4155514080", p);
        Activity chat = createGroup(tabs, p[0], "Bob Babbage", "Carol Cray");
        shadowOf(chat).clickMenuItem(R.id.menu_group_settings);
        Activity mine = d.next();
        EditText name = mine.findViewById(R.id.conversation_name);
        // The creator sees no leave button.
        assertEquals(View.GONE, mine.findViewById(R.id.leave_conversation).getVisibility());
        // A name of only a space counts as missing: an error is set and the screen stays open.
        name.setText(" ");
        shadowOf(mine).clickMenuItem(5001);
        assertEquals(mine.getString(R.string.group_name_required_error), name.getError().toString());
        assertFalse(mine.isFinishing());
        d.back();
        // Two backs return from settings and the chat to the tabs.
        d.back();
        groupBy(p[0], "Bob's group", p[1], Peer.app());
        chat = openFromMessages(tabs, "Bob's group");
        shadowOf(chat).clickMenuItem(R.id.menu_group_settings);
        Activity theirs = d.next();
        // In a group the app's user did not create, the description is read-only and leaving is
        // offered.
        assertFalse(theirs.findViewById(R.id.group_description).isEnabled());
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.leave_conversation).getVisibility());
        theirs.findViewById(R.id.avatar).performClick();
        // Tapping the avatar opens no image source dialog.
        assertNull(theirs.getFragmentManager().findFragmentByTag("dialog_fragment"));
        d.back();
        shadowOf(chat).clickMenuItem(R.id.menu_people_group);
        Activity people = d.next();
        ListView list = (ListView) ((ViewGroup) people.findViewById(android.R.id.content)).getChildAt(0);
        d.waitUntil("the members listed", () -> row(list, "Carol Cray") >= 0, 10000);
        int carol = row(list, "Carol Cray");
        // A long-click on a member returns false and opens no confirm dialog.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, carol, carol));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
