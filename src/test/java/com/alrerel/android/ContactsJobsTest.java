/*
 * End-to-end Robolectric tests of the contacts tab. A server is started once for the class, a fake
 * phone address book is filled per test, and other accounts are created on the server as Peers.
 * Each test signs up the device user, opens the contacts tab and polls list rows, stored contacts,
 * prefs or started intents until the expected state appears. The helpers at the end find the
 * contacts fragment, locate rows by display name, render row views and simulate taps and
 * context-menu picks. Every wait has a timeout in milliseconds and fails with its label.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.ui.AllContactsFragment;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Device rule shared by all tests and helpers: it signs up the device user and drives
     * activities through signUp, next, open, idle, stack and waitUntil.
     */
    @org.junit.Rule
    public final Device d = new Device();
    /**
     * Replaced before each test; add(id, name, phone-or-email) returns the book, so rows can be
     * chained.
     */
    private AddressBook mBook;

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, before any test signs up a device or a Peer.
        Device.server();
    }

    @Before
    public void addressBook() throws Exception {
        // Installed before each test, so every test fills its own phone book.
        mBook = AddressBook.install();
    }

    @Test
    public void addressBookIsSyncedAndItsMembersMarked() throws Exception {
        // Bob signs up on the server before Ada's phone book syncs, so the sync can match his
        // number to an account.
        Peer bob = Peer.signUp("4155516001", "Bob", "Babbage");
        mBook.add(1, "Bob Babbage", "(415) 551-6001").add(2, "Carol Clerk", "carol@example.org");
        AllContactsFragment list = contacts(d.signUp("4155516000", "Ada", "Lovelace"));
        // The mark only appears after the book reaches the server and the answer comes back, so it
        // is polled for up to 20 s.
        d.waitUntil("Bob marked as a user", () -> view(list, "Bob Babbage").findViewById(R.id.alrerel_user).getVisibility() == View.VISIBLE, 20000);
        // The contact stored locally must carry the layer id the server gave Bob.
        assertEquals(bob.layerId, contact("Bob Babbage").getLayerId());
        View carolRow = view(list, "Carol Clerk");
        // Carol has only an email and no account, so her row gets no user mark but shows the email
        // view.
        assertEquals(View.GONE, carolRow.findViewById(R.id.alrerel_user).getVisibility());
        assertEquals(View.VISIBLE, carolRow.findViewById(R.id.contact_email).getVisibility());
        // The server's copy of Ada's address book must include non-users, checked here by Carol's
        // email.
        assertTrue(Device.sServer.addressBook(me()).contains("carol@example.org"));
    }

    @Test
    public void searchFindsTheAddressBookAndTheDirectoryOnTheServer() throws Exception {
        // Eve is not in the phone book; she only shares the globex.example work domain with Ada on
        // the server.
        Peer.signUp("4155516021", "Eve", "Evergreen").verifyWorkEmail("eve@globex.example");
        mBook.add(1, "Bob Bookish", "bob@example.org").add(2, "Cy Cobb", "cy@example.org").add(3, "Ivo Ilic", "(415) 551-6022");
        // Ada's work email is verified through the company test's helper, and the screen it
        // returns is closed so the tab activity comes next.
        CompanyJobsTest.verifyWorkEmail(d, d.signUp("4155516020", "Ada", "Lovelace"), "ada@globex.example")
                .findViewById(R.id.close).performClick();
        TabActivity tab = (TabActivity) d.next();
        AllContactsFragment list = contacts(tab);
        // Waiting for a phone-book row ensures the list has loaded before the search text changes.
        view(list, "Bob Bookish");
        EditText search = list.getView().findViewById(R.id.contact_search_view);
        // Eve can only come from the server's directory, since the phone book has no such name.
        search.setText("Evergreen");
        view(list, "Eve Evergreen");
        search.setText("Bob");
        view(list, "Bob Bookish");
        d.waitUntil("Eve Evergreen filtered out", () -> row(list, "Eve Evergreen") == -1, 5000); // the filter publishes on its own thread
        search.setText("");
        d.idle();
        // With an empty query the search count view stays visible.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.contacts_search_count).getVisibility());
        filter(tab, R.id.my_company); // laid out with the headers that this list reaches
        view(list, "Eve Evergreen");
        // The company filter drops phone-book contacts such as Bob.
        assertEquals(-1, row(list, "Bob Bookish"));
        filter(tab, R.id.my_contacts);
        view(list, "Bob Bookish");
        // A second switch to the company list must show Eve again without Bob.
        filter(tab, R.id.my_company);
        view(list, "Eve Evergreen");
        assertEquals(-1, row(list, "Bob Bookish"));
        // a phone-book contact joins while "My company" is shown: "My contacts" loads its list again
        d.waitUntil("the address book synced", PrefHelper::isContactsSynced, 15000);
        // Ivo is already row 3 of Ada's phone book, so his signup is a join the app must pick up.
        Peer ivo = Peer.signUp("4155516022", "Ivo", "Ilic");
        d.waitUntil("Ivo marked as a user", () -> contact("Ivo Ilic") != null && ivo.layerId.equals(contact("Ivo Ilic").getLayerId()), 15000);
        long told = System.currentTimeMillis() + 5000; // the screens hear of it 4 s after the contacts reload
        // Used as a sleep: the condition turns true once the deadline passes, with a 10 s upper
        // bound.
        d.waitUntil("the join told to the screens", () -> System.currentTimeMillis() > told, 10000);
        // After the join, "My contacts" must still list the phone-book contacts once reloaded.
        filter(tab, R.id.my_contacts);
        view(list, "Bob Bookish");
    }

    @Test
    public void contactAddedToThePhoneBookIsPickedUpWhileTheAppRuns() throws Exception {
        Peer fay = Peer.signUp("4155516011", "Fay", "Faraday");
        mBook.add(1, "Gil Grey", "gil@example.org");
        d.signUp("4155516010", "Ada", "Lovelace");
        // The initial sync finishes before the restart, so the restarted app starts from a synced
        // state.
        d.waitUntil("the address book synced", PrefHelper::isContactsSynced, 15000);
        d.restartMessenger();
        AllContactsFragment list = contacts((TabActivity) d.open(new Intent(d.app, TabActivity.class)));
        // The add menu item only starts the system insert screen; the test checks that intent and
        // then adds the row itself.
        shadowOf(list.getActivity()).clickMenuItem(R.id.add_to_contact);
        Intent insert = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        // Fay is added straight to the phone book while the app runs; the app must notice the
        // change, match her number and store her layer id, allowed 30 s.
        mBook.add(7, "Fay Faraday", "+14155516011");
        d.waitUntil("the new contact synced", () -> contact("Fay Faraday") != null
                && fay.layerId.equals(contact("Fay Faraday").getLayerId()), 30000);
        // The new contact must also reach the open list.
        view(list, "Fay Faraday");
        // Renaming an existing row and tapping refresh must store the contact under the new name.
        mBook.rename(1, "Gil Greyson");
        shadowOf(list.getActivity()).clickMenuItem(R.id.menu_refresh);
        d.waitUntil("the renamed contact", () -> contact("Gil Greyson") != null, 15000);
    }

    @Test
    public void contactWhoJoinsIsMarkedAsAMember() throws Exception {
        mBook.add(1, "Carol Clerk", "(415) 551-6111");
        AllContactsFragment list = contacts(d.signUp("4155516110", "Ada", "Lovelace"));
        d.waitUntil("the address book synced", PrefHelper::isContactsSynced, 15000);
        // Before Carol signs up her row has no user mark.
        assertEquals(View.GONE, view(list, "Carol Clerk").findViewById(R.id.alrerel_user).getVisibility());
        Peer carol = Peer.signUp("4155516111", "Carol", "Clerk"); // the server tells Ada: contact_joined
        d.waitUntil("Carol marked as a user", () -> view(list, "Carol Clerk").findViewById(R.id.alrerel_user).getVisibility() == View.VISIBLE, 15000);
        assertEquals(carol.layerId, contact("Carol Clerk").getLayerId());
    }

    @Test
    public void contactsPhotosComeWithTheAvatarSyncAtTheNextStart() throws Exception {
        Peer bob = Peer.signUp("4155516121", "Bob", "Bright");
        mBook.add(1, "Bob Bright", "+14155516121");
        // Waits until Bob is listed, so the first sync has run before the app is ended.
        view(contacts(d.signUp("4155516120", "Ada", "Lovelace")), "Bob Bright");
        d.end();
        d.restartMessenger();
        SettingsJobsTest.photo(bob); // while the app is gone
        PrefHelper.setAvatarOnlyContactsSyncState(""); // as an install from before the avatar sync
        d.open(new Intent(d.app, TabActivity.class));
        // The avatar-only sync marks completion by storing "Done" in prefs.
        d.waitUntil("the avatar sync", () -> "Done".equals(PrefHelper.getAvatarOnlyContactsSyncState()), 15000);
        AllContactsFragment list = contacts((TabActivity) d.open(new Intent(d.app, TabActivity.class))); // nothing tells an open list
        // The row's contact is read from the adapter on each poll, since its avatar flag only
        // changes once the list reloads.
        d.waitUntil("Bob listed with his photo", () -> ((AlrerelContact) list.getListAdapter().getItem(row(list, "Bob Bright"))).hasAvatar(), 15000);
        // The stored Alrerel id is Bob's numeric server id as a string.
        assertEquals(String.valueOf(bob.id), contact("Bob Bright").getAlrerelId());
    }

    @Test
    public void contactDetailsOffersChatCallMailEditAndTone() throws Exception {
        Peer bob = Peer.signUp("4155516031", "Bob", "Bright");
        mBook.add(1, "Bob Bright", "+14155516031");
        AllContactsFragment list = contacts(d.signUp("4155516030", "Ada", "Lovelace"));
        // The details screen is opened through the row's context menu, not a tap.
        contextItem(list, "Bob Bright", R.id.contact_context_menu_view_contact);
        Activity details = d.next();
        assertEquals("Bob Bright", ((TextView) details.findViewById(R.id.full_name)).getText().toString());
        details.findViewById(R.id.mobile_number).performClick();
        // Tapping the mobile number dials it as a tel: URI with the stored number.
        assertEquals("tel:+14155516031", shadowOf(details).getNextStartedActivity().getDataString());
        // Pending work runs between clicks before the next button is pressed.
        d.idle();
        details.findViewById(R.id.action_chat).performClick();
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(com.alrerel.android.ui.ChatActivity.class.getName(), chat.getComponent().getClassName());
        d.idle();
        details.findViewById(R.id.secret_chat).performClick();
        assertEquals(com.alrerel.android.ui.SecretChatActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Edit is a menu item and opens the system editor with ACTION_EDIT; its data must contain
        // "key1".
        shadowOf(details).clickMenuItem(R.id.edit_button);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue(edit.getDataString().contains("key1"));
        d.idle();
        details.findViewById(R.id.notificationLayout).performClick();
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker's result is fed back by hand; the chosen ringtone URI must be saved on the
        // contact.
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("content://media/internal/audio/media/7")));
        assertEquals("content://media/internal/audio/media/7", contact("Bob Bright").getNotificationUri());
        // A deep link carrying contact_layer_id must open the same details for Bob.
        Activity link = d.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("alrerel://contact?contact_layer_id=" + bob.layerId))
                .setClass(d.app, com.alrerel.android.ui.ContactDetailsActivity.class));
        assertEquals("Bob Bright", ((TextView) link.findViewById(R.id.full_name)).getText().toString());
    }

    @Test
    public void contactCardIsSharedIntoAChat() throws Exception {
        Peer.signUp("4155516501", "Bob", "Bright");
        Peer cy = Peer.signUp("4155516502", "Cy", "Clark");
        mBook.add(1, "Bob Bright", "+14155516501").add(2, "Cy Clark", "+14155516502");
        AllContactsFragment list = contacts(d.signUp("4155516500", "Ada", "Lovelace"));
        // Both Bob and Cy must be synced as users before sharing, so Cy can appear in the picker.
        d.waitUntil("the address book synced", PrefHelper::isContactsSynced, 15000);
        contextItem(list, "Bob Bright", R.id.contact_context_menu_view_contact);
        shadowOf(d.next()).clickMenuItem(R.id.share_button);
        Activity picker = d.next();
        android.widget.ListView users = picker.findViewById(android.R.id.list);
        // The picker's adapter is searched with the same row helper, which treats its items as
        // contacts.
        d.waitUntil("Cy in the picker", () -> row(users.getAdapter(), "Cy Clark") >= 0, 15000);
        int pos = row(users.getAdapter(), "Cy Clark");
        // Clicking Cy's row selects him before the share button is pressed.
        users.performItemClick(users.getAdapter().getView(pos, null, users), pos, pos);
        d.idle();
        picker.findViewById(R.id.share_contact).performClick();
        // The card is checked on the server from Cy's side: exactly one conversation must reach
        // him.
        d.waitUntil("the card sent to Cy", () -> cy.conversations().size() == 1, 15000);
        // Path to the shared card: Cy's first conversation, its first message, the first
        // attachment, the first contact in it.
        JsonObject card = cy.history(cy.conversations().get(0).getAsJsonObject().get("uuid").getAsString()).get(0)
                .getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject().getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Bob", card.get("first_name").getAsString());
        assertEquals("+14155516501", card.getAsJsonArray("phones").get(0).getAsString());
    }

    @Test
    public void avatarPreviewLeadsToChatCallAndDetails() throws Exception {
        Peer.signUp("4155516051", "Bob", "Bright");
        mBook.add(1, "Bob Bright", "+14155516051");
        AllContactsFragment list = contacts(d.signUp("4155516050", "Ada", "Lovelace"));
        // Tapping a row's avatar opens a quick profile view, not the details screen.
        view(list, "Bob Bright").findViewById(R.id.avatar).performClick();
        Activity quick = d.next();
        assertEquals("Bob Bright", ((TextView) quick.findViewById(R.id.tvProfileName)).getText().toString());
        assertEquals(View.VISIBLE, quick.findViewById(R.id.layoutCall).getVisibility());
        quick.findViewById(R.id.layoutInfo).performClick();
        Activity details = d.next();
        assertEquals("Bob Bright", ((TextView) details.findViewById(R.id.full_name)).getText().toString());
        // Going back returns to the quick view, whose chat action is tested next.
        d.back();
        d.idle();
        quick.findViewById(R.id.layoutChat).performClick();
        assertEquals(com.alrerel.android.ui.ChatActivity.class.getName(),
                shadowOf(quick).getNextStartedActivity().getComponent().getClassName());
        // The quick view finishes itself after starting the chat.
        assertTrue(quick.isFinishing());
        d.idle();
    }

    @Test
    public void nonUserWithAnEmailGetsTheInvitationChat() throws Exception {
        mBook.add(1, "Carol Clerk", "carol@example.org");
        AllContactsFragment list = contacts(d.signUp("4155516060", "Ada", "Lovelace"));
        // A plain tap on a non-user with an email opens a chat with a pinned invitation.
        tap(list, "Carol Clerk");
        Activity chat = d.next();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.pinned_invitation_layout).getVisibility());
        assertEquals("Carol Clerk (carol@example.org) is not on Alrerel yet. Invite them to chat.",
                ((TextView) chat.findViewById(R.id.invitation)).getText().toString());
        d.waitUntil("the chat loaded", () -> ((android.widget.ListView) chat.findViewById(android.R.id.list)).getAdapter() != null, 10000);
        // Counts local MESSAGE_SENT broadcasts, which the chat receives once the server accepts a
        // message.
        final java.util.concurrent.atomic.AtomicInteger accepted = new java.util.concurrent.atomic.AtomicInteger();
        android.support.v4.content.LocalBroadcastManager.getInstance(d.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                accepted.incrementAndGet();
            }
        }, new android.content.IntentFilter("com.alrerel.action.MESSAGE_SENT"));
        // Each message is sent and waited on before the next, so each must reach the server
        // exactly once and be shown in the chat.
        for (String text : new String[] {"Hi Carol", "Join me here"}) {
            ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
            chat.findViewById(R.id.chat_send).performClick();
            d.waitUntil(text + " sent", () -> ChatJobsTest.sent(text) == 1 && ChatJobsTest.shown(chat, text), 15000);
        }
        // The server keeps both messages, in send order, under Carol's email.
        assertEquals("[Hi Carol, Join me here]", Device.sServer.messagesTo("carol@example.org").toString());
        // One broadcast per accepted message gives two.
        d.waitUntil("each accepted by the server, as the chat is told", () -> accepted.get() == 2, 10000);
    }

    @Test
    public void phoneBookContactIsInvitedByEmailAndBySms() throws Exception {
        mBook.add(1, "Carol Clerk", "carol@example.org").add(2, "Dan Dial", "+14155516099");
        AllContactsFragment list = contacts(d.signUp("4155516070", "Ada", "Lovelace"));
        contextItem(list, "Carol Clerk", R.id.contact_context_invite);
        // The invite context item asks for confirmation in an alert dialog.
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A sent invite stores a date on the contact.
        d.waitUntil("the invite sent", () -> contact("Carol Clerk").getInvitedOn() != null, 15000);
        assertEquals("Invite sent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        view(list, "Dan Dial").findViewById(R.id.contact_sms).performClick();
        d.idle();
        // The screen is recreated while the SMS dialog shows, so the confirm button comes from the
        // rebuilt dialog.
        confirm = (android.app.AlertDialog) turnedDialog().getDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        Intent sms = Device.shadowApp().getNextStartedActivity();
        // The plus sign is encoded first, so the check holds whether or not the URI already
        // encoded it.
        assertEquals("sms:%2B14155516099", sms.getDataString().replace("+", "%2B"));
        assertTrue(sms.getStringExtra("sms_body").length() > 0);
        // invited already, Carol is asked about again from her details
        contextItem(contacts((TabActivity) d.top()), "Carol Clerk", R.id.contact_context_menu_view_contact);
        d.next().findViewById(R.id.invite_contacts).performClick();
        d.idle();
        turnedDialog().getView().findViewById(R.id.send).performClick();
        d.idle();
        // The latest alert must name Carol's email, the address the repeat invite goes to.
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("carol@example.org"));
    }

    /** The top screen turned while its dialog shows: the system builds both again; returns the dialog. */
    private android.app.DialogFragment turnedDialog() throws Exception {
        // Recreates the top activity of the device stack and waits until its work settles.
        Activity turned = d.stack.get(d.stack.size() - 1).recreate().get();
        d.idle();
        // The dialog is found by the "dialog_fragment" tag on the rebuilt activity.
        return (android.app.DialogFragment) turned.getFragmentManager().findFragmentByTag("dialog_fragment");
    }

    @Test
    public void friendsAreInvitedThroughOtherApps() throws Exception {
        TabActivity tab = d.signUp("4155516080", "Ada", "Lovelace");
        // Switches the pager to page 4, where menu item 111 opens the invite screen.
        tab.getViewPager().setCurrentItem(4);
        d.idle();
        shadowOf(tab).clickMenuItem(111);
        Activity invite = d.next();
        invite.findViewById(R.id.invite_via_sms).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        // The SMS invite carries no recipient, only a body.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").length() > 0);
        d.idle();
        invite.findViewById(R.id.invite_via_email).performClick();
        Intent mail = shadowOf(invite).getNextStartedActivity();
        // The email invite has no address but must carry a subject.
        assertEquals("mailto:", mail.getDataString());
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
        d.idle();
    }

    @Test
    public void invitesAndChatsNeedAWayToReachTheContact() throws Exception {
        mBook.add(1, "Dan Dial", "+14155516099");
        AllContactsFragment list = contacts(d.signUp("4155516100", "Ada", "Lovelace"));
        // Without a SIM the SMS invite cannot be sent.
        shadowOf((android.telephony.TelephonyManager) d.app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
        // The invite option is set so the row's SMS button goes straight to sending.
        PrefHelper.setUserInviteOption(true);
        view(list, "Dan Dial").findViewById(R.id.contact_sms).performClick();
        d.idle();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("No SIM card found"));
        assertEquals("The invite could not be sent.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No SMS app was started after the failure.
        assertEquals(null, Device.shadowApp().getNextStartedActivity());
        contextItem(list, "Dan Dial", R.id.contact_context_menu_view_contact);
        Activity details = d.next();
        details.findViewById(R.id.action_chat).performClick();
        d.idle();
        // A contact with only a phone number and no account cannot be chatted with.
        assertEquals("A conversation with this contact cannot be started.",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ---- helpers ----

    private AllContactsFragment contacts(TabActivity tab) {
        // Page 2 of the pager holds the contacts tab; idling lets its fragment attach before the
        // search.
        tab.getViewPager().setCurrentItem(2);
        d.idle();
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof AllContactsFragment) {
                return (AllContactsFragment) f;
            }
        }
        // Fails the test rather than returning null when no contacts fragment is attached.
        throw new AssertionError("no contacts tab");
    }

    /** Picks an item of the contacts filter menu (its action-bar item is hidden: through the menu's own handler). */
    private void filter(TabActivity tab, int id) throws Exception {
        new com.alrerel.android.ui.ContactFilterMenu(tab).onMenuItemClick(new RoboMenuItem(id));
        d.idle();
    }

    /** The list position of the row showing a contact, or -1. */
    private static int row(AllContactsFragment list, String name) {
        return row(list.getListAdapter(), name);
    }

    /**
     * Skips disabled positions and treats a missing adapter as empty; the first enabled row with
     * an equal display name wins.
     */
    private static int row(ListAdapter a, String name) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Every enabled item is cast to a contact, so adapters holding other item types are
            // not supported.
            if (a.isEnabled(i) && name.equals(((AlrerelContact) a.getItem(i)).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    private View view(AllContactsFragment list, String name) throws Exception {
        // Polls up to 15 s for the row, then builds a new view for it with no recycled view.
        d.waitUntil(name + " listed", () -> row(list, name) >= 0, 15000);
        return list.getListAdapter().getView(row(list, name), null, list.getListView());
    }

    private void tap(AllContactsFragment list, String name) throws Exception {
        View v = view(list, name);
        int pos = row(list, name);
        // Passes the adapter's own item id, as a real click on the row does.
        list.getListView().performItemClick(v, pos, list.getListAdapter().getItemId(pos));
        d.idle();
    }

    /** Picks an item of a row's context menu, as a long press and a tap on the item do. */
    private void contextItem(AllContactsFragment list, String name, int id) throws Exception {
        View v = view(list, name);
        // The menu info carries the row's position and view, which the fragment's handler uses to
        // pick the contact.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(v, row(list, name), 0);
        // The fragment's handler is called directly with a menu item returning that info, standing
        // in for the long press.
        list.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        d.idle();
    }

    private static String me() {
        // The signed-in user's layer id, used to look up Ada's address book on the server.
        return com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
    }

    private static AlrerelContact contact(String name) throws Exception {
        // Looks the contact up in the local database by display name; tests poll it until it stops
        // being null.
        return com.alrerel.android.persist.db.DBHelper.getByFieldValue("displayName", name, AlrerelContact.class);
    }
}
