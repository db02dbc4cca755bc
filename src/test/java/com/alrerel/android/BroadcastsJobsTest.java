/*
 * End-to-end Robolectric tests of broadcasts: a signed-up device finds a broadcast sender in the
 * Messages tab, opens its cards, and the tests check reading, acknowledging, copying, replying,
 * deleting, smart web cards, and cards arriving over the socket or by push. Each test drives
 * screens through the per-test `Device` rule `d`, whose `waitUntil` polls a condition until a time
 * limit. `Peer` accounts act on the shared server over HTTP, through `call`, `sendTo`,
 * `conversations` and `history`. State is read back from the local database through `DBHelper`.
 * The helpers at the bottom find sender rows, card rows and badges, and `server()` must run before
 * any test.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.ui.BroadcastCardActivity;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every test runs with the JobScheduling shadow installed; the push test runs the work it has
 * queued by calling JobScheduling.run(d).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobScheduling.class)
public class BroadcastsJobsTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh Device, while the
     * server below is shared; that is why every test signs up its own phone numbers.
     */
    @org.junit.Rule
    public final Device d = new Device();

    /**
     * Runs once for the class, before any rule or test, so all tests talk to one server process.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Test
    public void sendersCardsAreFetchedShownAndMarkedRead() throws Exception {
        // A new account already holds one unread card from the sender, so the Messages badge
        // starts at "1".
        TabActivity tab = signUp("4155517000");
        row(messages(tab), "Example News");
        assertEquals("1", badge(tab));
        Activity cards = open(tab, "Example News");
        assertTrue(cards instanceof BroadcastCardActivity);
        // card() scrolls the list until it finds the row, so both cards are shown to the user
        // before the read state is checked.
        View digest = card(cards, "Weekly digest");
        assertEquals("The five stories most read this week.", text(digest, R.id.body));
        card(cards, "Welcome");
        // Viewing the cards must flip every local BroadcastCard to acknowledged; the query for
        // acknowledged == false is empty only then.
        d.waitUntil("the cards marked read", () -> DBHelper.getAllByFieldValue("acknowledged", false, BroadcastCard.class).isEmpty(), 15000);
        d.waitUntil("the sender's count", () -> sender("Example News").getUnreadCardCount() == 0, 5000);
        // Asks the server, with the device's own token, for the sender's first page of up to ten
        // cards, and requires each one to be acknowledged there too, so the reads were sent up and
        // not only stored locally.
        for (com.google.gson.JsonElement c : Peer.device(PrefHelper.getAuthToken()).call("GET", "/broadcast/senders/"
                + sender("Example News").getUuid() + "/cards.json?page=1&per_page=10", null).getAsJsonArray("entries")) {
            assertTrue(c.getAsJsonObject().get("acknowledged").getAsBoolean());
        }
        // The showcase image is saved in the background; its local path stays null until the
        // download finishes.
        d.waitUntil("the showcase image saved", () -> cardRow("Weekly digest").getShowcaseFileLocalPath() != null, 15000);
        d.back();
        // badge() returns "" when the badge view is not visible, so this asserts that the badge is
        // hidden once nothing is unread.
        assertEquals("", badge(tab));
    }

    @Test
    public void cardIsCopiedRepliedToDeletedAndItsAttachmentsOpened() throws Exception {
        Peer bob = Peer.signUp("4155517011", "Bob", "Editor");
        // The card names the peer as its only reply-to user and carries two attachments, a PDF
        // file and a link whose url has no scheme.
        publish(bob, "Example News", "{\"headline\":\"Town hall\",\"body\":\"Questions to Bob\",\"reply_to\":[\""
                + bob.layerId + "\"],\"attachments\":[{\"name\":\"Agenda\",\"attachment_type\":\"file\",\"content_type\":"
                + "\"application/pdf\",\"size\":1200},{\"name\":\"Live stream\",\"attachment_type\":\"link\",\"url\":\"stream.example/live\"}]}");
        Activity cards = open(signUp("4155517010"), "Example News");
        // Waiting for the Welcome card first makes sure the list has loaded before the new card is
        // looked up.
        card(cards, "Welcome");
        assertEquals("Bob Editor", text(card(cards, "Town hall"), R.id.reply_to_users));
        // Item 0 of the long-press menu copies; the clip is the headline, a blank line, then the
        // body.
        action(card(cards, "Town hall"), 0);
        assertEquals("Town hall\n\nQuestions to Bob", ((android.content.ClipboardManager) d.app.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // The file row is read at child 0 and the link row at child 2, not at 1.
        android.view.ViewGroup attachments = card(cards, "Town hall").findViewById(R.id.attachments_container);
        assertEquals("Agenda", text(attachments.getChildAt(0), R.id.att_name));
        attachments.getChildAt(2).findViewById(R.id.root).performClick();
        // The schemeless attachment url is opened with https prefixed.
        assertEquals("https://stream.example/live", shadowOf(cards).getNextStartedActivity().getDataString());
        d.idle();
        // Tapping the file row starts a download; the attachment's stored download id becomes
        // positive once the download is queued.
        attachments.getChildAt(0).findViewById(R.id.root).performClick();
        d.waitUntil("the file downloading", () -> DBHelper.getByFieldValue("name", "Agenda",
                com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment.class).getDownloadId() > 0, 10000);
        d.idle();
        // Tapping the reply-to names opens a one-to-one chat with the card's reply-to user.
        card(cards, "Town hall").findViewById(R.id.reply_to_users).performClick();
        d.waitUntil("the reply chat", () -> shadowOf(cards).peekNextStartedActivity() != null, 10000);
        Activity chat = d.next();
        ((EditText) chat.findViewById(R.id.chat_message)).setText("I have a question");
        chat.findViewById(R.id.chat_send).performClick();
        // The reply reaches the peer only through the server, so the test waits for the peer to
        // hold a conversation and then reads the first message of its history.
        d.waitUntil("Bob has the reply", () -> bob.conversations().size() > 0, 15000);
        assertEquals("I have a question", bob.history(bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString())
                .get(0).getAsJsonObject().get("content").getAsString());
        d.back();
        // Item 1 of the long-press menu deletes, after a confirmation dialog whose positive button
        // is clicked next.
        action(card(cards, "Town hall"), 1);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The other card must still be listed, so the list did not simply empty itself.
        d.waitUntil("the card gone", () -> shown(cards, "Weekly digest") != null && shown(cards, "Town hall") == null, 10000);
        // The deleted card stays in the local table with deleted set to true rather than being
        // removed.
        assertNotNull(DBHelper.getByFieldValueAnd("headline", "Town hall", "deleted", true, BroadcastCard.class));
    }

    @Test
    public void smartCardsShowTheirPageAndOlderOnesCollapse() throws Exception {
        Peer bob = Peer.signUp("4155517021", "Bob", "Editor");
        // expires_in counts hours: 48 hours shows as "EXPIRES IN 2 DAYS" and 720 hours as "EXPIRES
        // IN 30 DAYS".
        publish(bob, "Example News", "{\"headline\":\"Lunch poll\",\"type\":\"poll\",\"expires_in\":48}");
        publish(bob, "Example News", "{\"headline\":\"Quarter survey\",\"type\":\"poll\",\"expires_in\":720}");
        // A location_request card is published last, so it is the last list item, which smart()
        // scrolls to.
        publish(bob, "Example News", "{\"headline\":\"Where are you?\",\"type\":\"location_request\"}");
        Activity cards = open(signUp("4155517020"), "Example News");
        View poll = card(cards, "Lunch poll");
        assertEquals("EXPIRES IN 2 DAYS", text(poll, R.id.message_expiry));
        assertEquals("EXPIRES IN 30 DAYS", text(card(cards, "Quarter survey"), R.id.message_expiry));
        android.webkit.WebView page = smart(cards);
        String where = cardRow("Where are you?").getUuid();
        // The web page's address is built from the card's uuid, and it is loaded with the user's
        // auth token in an Access-Token header.
        assertEquals("https://prod.service.example/s/broadcast/cards/" + where + ".html", shadowOf(page).getLastLoadedUrl());
        assertEquals(PrefHelper.getAuthToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("Access-Token"));
        // The page asks for a location through the app's own URL scheme; the WebViewClient
        // intercepts it and starts a place picker for result, passing the lat parameter through as
        // an extra.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alrerel://attach/location?lat=37.77&long=-122.41&q=1");
        Intent pick = shadowOf(cards).getNextStartedActivityForResult().intent;
        assertEquals("37.77", pick.getStringExtra("lat"));
        // Builds the Place that the picker would return, with a name, a vicinity and a latitude.
        com.alrerel.android.model.Place place = new com.alrerel.android.model.Place();
        place.setName("Ferry Building");
        place.setVicinity("San Francisco");
        place.setGeometry(new com.alrerel.android.model.Place.Geometry());
        place.getGeometry().location = new com.alrerel.android.model.Place.Location();
        place.getGeometry().location.lat = 37.79;
        shadowOf(cards).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("place", place));
        // The app answers the page by loading a javascript:setLocation call whose description is
        // the name and the vicinity joined by " - ".
        assertTrue(shadowOf(page).getLastLoadedUrl().matches("javascript:setLocation\\(.*\"description\":\"Ferry Building - San Francisco\".*"));
        d.idle();
        // Tapping a poll card opens a screen with only that card, which loads the same kind of
        // page address.
        card(cards, "Lunch poll").performClick();
        Activity one = d.next();
        assertEquals("https://prod.service.example/s/broadcast/cards/" + cardRow("Lunch poll").getUuid() + ".html",
                shadowOf(smart(one)).getLastLoadedUrl());
        // not loaded in time, the page goes to the browser, without the app's credentials
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PrefHelper.getBrowserTimer()));
        // Once PrefHelper's browser timer has elapsed, a dialog offers the browser, and its
        // positive button opens the page there.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        Intent browser = shadowOf(one).getNextStartedActivity();
        assertTrue(browser.getDataString().endsWith(".html?inBrowser=true"));
        assertFalse(browser.hasExtra("com.android.browser.headers"));
    }

    @Test
    public void broadcastsAreIntroducedFromMoreThenShown() throws Exception {
        TabActivity tab = signUp("4155517030");
        // Page 4 of the tabs is the More grid; the item at position 3 opens the broadcast
        // introduction.
        tab.getViewPager().setCurrentItem(4);
        d.idle();
        android.widget.GridView grid = tab.findViewById(R.id.gridView_more);
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        Activity intro = d.next();
        assertTrue(intro instanceof com.alrerel.android.ui.BroadcastIntroActivity);
        // Confirming starts TabActivity again, with an intent that is handed over by hand below.
        intro.findViewById(R.id.ok).performClick();
        Intent show = shadowOf(intro).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), show.getComponent().getClassName());
        // Going back finishes the introduction, so the top of the stack is the original
        // TabActivity.
        d.back();
        d.stack.get(d.stack.size() - 1).newIntent(show); // the system hands the running main screen (single top) the intent
        // The intent switches the pager to page 0, the Messages tab, where the sender must be
        // listed.
        assertEquals(0, tab.getViewPager().getCurrentItem());
        row(messages(tab), "Example News");
    }

    @Test
    public void newCardArrivesOverTheSocketIsCountedAckedAndNotified() throws Exception {
        TabActivity tab = signUp("4155517040");
        Peer bob = Peer.signUp("4155517041", "Bob", "Editor");
        row(messages(tab), "Example News");
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        // The card is pushed only to sockets that have joined the "broadcast" channel, so
        // publishing any earlier could miss this device.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "broadcast"), 15000);
        // Addressed only to this user, so devices left from earlier tests on the shared server do
        // not receive it.
        publish(bob, "Example News", "{\"headline\":\"Breaking\",\"body\":\"Read all about it\"}", me);
        // The badge goes from the one unread Welcome card to 2 once the new card is stored.
        d.waitUntil("the card stored", () -> cardRow("Breaking") != null && "2".equals(badge(tab)), 15000);
        assertEquals("New Broadcast Received", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Breaking", sender("Example News").getLastCardHeadline());
        assertEquals(2, sender("Example News").getUnreadCardCount());
        // Receiving the card creates a delivery-ack row of type 1 keyed by the card uuid, marked
        // delivered once the ack is sent.
        d.waitUntil("the delivery acked", () -> ack(cardRow("Breaking").getUuid()).delivered, 15000);
        assertEquals(1, ack(cardRow("Breaking").getUuid()).type);
        d.stack.get(d.stack.size() - 1).pause().stop(); // the user leaves the app
        d.idle();
        publish(bob, "Example News", "{\"headline\":\"Later news\"}", me);
        // With no activity in front, the card is announced as a system notification titled
        // "Broadcast from" and the sender's name, with the headline as its text.
        d.waitUntil("the notification", () -> notified().contains("Later news"), 15000);
        assertEquals("Broadcast from Example News: Later news\n", notified());
    }

    @Test
    public void newCardArrivesByPushIsStoredCountedAndNotifiedOnlyOnce() throws Exception {
        TabActivity tab = signUp("4155517050");
        Peer bob = Peer.signUp("4155517051", "Bob", "Editor");
        row(messages(tab), "Example News");
        JobScheduling.run(d); // the push registration that the sign-up asked for
        assertNotNull(PrefHelper.getGCMRegistrationId());
        d.restartMessenger(); // the app's realtime service is gone: the card comes by push
        // An empty audience means no socket delivery; the returned card JSON becomes the push's
        // "card" extra.
        com.google.gson.JsonObject card = publish(bob, "Example News", "{\"headline\":\"Pushed\",\"body\":\"By GCM\"}");
        android.os.Bundle data = new android.os.Bundle();
        data.putString("type", "broadcast");
        data.putString("card", card.toString());
        data.putString("title", "Broadcast card from Example News");
        data.putString("summary", "Pushed");
        // push() sends the ordered broadcast, lets the receiver run, then runs the jobs it queued.
        push(data);
        d.waitUntil("the card stored", () -> cardRow("Pushed") != null && notified().contains("Pushed"), 15000);
        assertEquals("Broadcast from Example News: Pushed\n", notified());
        d.waitUntil("the badge", () -> "2".equals(badge(tab)), 10000);
        // The ack row exists at once with type 1, but its delivered flag is only checked after the
        // app is reopened, at the end of the test.
        assertEquals(1, ack(card.get("uuid").getAsString()).type);
        // the notification dismissed, a push without a card and the same card pushed again change nothing
        ((android.app.NotificationManager) d.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        // The stored card's updatedAt is captured so the repeated push can be seen to store the
        // card again.
        final java.util.Date stored = cardRow("Pushed").getUpdatedAt();
        android.os.Bundle none = new android.os.Bundle(data);
        none.remove("card");
        // A push with no "card" extra is sent first, then the same card again.
        push(none);
        push(data);
        // The repeated card is written again, so updatedAt moves past the captured value.
        d.waitUntil("the card stored again", () -> cardRow("Pushed").getUpdatedAt().after(stored), 15000);
        final long moment = System.currentTimeMillis() + 500; // the time a notification would take to follow
        d.waitUntil("a moment", () -> System.currentTimeMillis() > moment, 2000);
        // Notifications were cancelled above, so an empty result means neither push raised a new
        // one.
        assertEquals("", notified());
        // The repeated card updates its existing row instead of adding a second one, and the badge
        // stays at 2.
        assertEquals(1, DBHelper.getAllByFieldValue("headline", "Pushed", BroadcastCard.class).size());
        assertEquals("2", badge(tab));
        d.open(new Intent(d.app, TabActivity.class)); // the app opened again
        d.waitUntil("the delivery acked once the service is back", () -> ack(card.get("uuid").getAsString()).delivered, 20000);
    }

    @Test
    public void cardReadOnAnotherDeviceIsMarkedReadHere() throws Exception {
        TabActivity tab = signUp("4155517060");
        row(messages(tab), "Example News");
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "broadcast"), 15000);
        assertEquals("1", badge(tab));
        final String recent = sender("Example News").getLastCardUuid();
        // Marks the newest card read through the server as another device would, with read_at in
        // epoch seconds (milliseconds divided by 1000).
        Peer.device(PrefHelper.getAuthToken()).call("PUT", "/broadcast/cards/bulk_read.json", "{\"read_acks\":[{\"uuid\":\""
                + recent + "\",\"read_at\":" + System.currentTimeMillis() / 1000 + "}]}");
        // The server relays the read to this device, which must mark the card acknowledged locally
        // and hide the badge.
        d.waitUntil("the card marked read", () -> DBHelper.getByFieldValue("uuid", recent, BroadcastCard.class).isAcknowledged()
                && "".equals(badge(tab)), 15000);
        assertEquals(0, sender("Example News").getUnreadCardCount());
    }

    @Test
    public void cardScreenNeedsASenderAndTheNetworkAndRepliesGoToOthers() throws Exception {
        TabActivity tab = signUp("4155517090");
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        // The user publishes through their own device token, with themselves as the only reply-to
        // user.
        publish(Peer.device(PrefHelper.getAuthToken()), "Example News", "{\"headline\":\"Note to self\",\"reply_to\":[\"" + me + "\"]}");
        // Opened with no sender in its intent, the card screen finishes at once and shows a toast.
        Activity none = d.open(new Intent(d.app, BroadcastCardActivity.class));
        assertTrue(none.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("The broadcast could not be loaded."));
        Activity cards = open(tab, "Example News");
        // The only reply-to user is the user, so tapping the names must start nothing; the test
        // waits half a second before checking.
        card(cards, "Note to self").findViewById(R.id.reply_to_users).performClick();
        final long moment = System.currentTimeMillis() + 500;
        d.waitUntil("a moment", () -> System.currentTimeMillis() > moment, 2000);
        assertEquals(null, shadowOf(cards).peekNextStartedActivity());
        // With no active network, reopening the same intent shows the network-failure view and an
        // empty adapter.
        shadowOf((android.net.ConnectivityManager) d.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = d.open(cards.getIntent());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.network_failure).getVisibility());
        assertEquals(0, ((RecyclerView) offline.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** GCM delivers a push (its data as extras) to the app: an ordered broadcast; then the work it enqueued runs. */
    void push(android.os.Bundle data) throws Exception {
        // Category and package are both set to the app's own package, so only the app's receiver
        // gets the push; no receiver permission is required.
        d.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(d.app.getPackageName())
                .setPackage(d.app.getPackageName()).putExtras(data), null);
        d.idle();
        // The receiver only enqueues work, so it has to be run here before the card can be stored.
        JobScheduling.run(d);
    }

    static com.alrerel.android.request.model.DeliveryAckRequest.DeliveryAckModel ack(String uuid) throws Exception {
        // Returns the delivery-ack row for a message uuid, or whatever DBHelper gives when none is
        // stored yet.
        return DBHelper.getByFieldValue("message_uuid", uuid, com.alrerel.android.request.model.DeliveryAckRequest.DeliveryAckModel.class);
    }

    /** The texts of the notifications shown. */
    String notified() {
        // Appends one "title: text" line for each notification shown, or returns "" when there are
        // none, so the tests can compare exact strings.
        StringBuilder all = new StringBuilder();
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) d.app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            all.append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
        }
        return all.toString();
    }

    /** The page of the smart card the list shows. */
    android.webkit.WebView smart(Activity cards) throws Exception {
        // The smart card is the list's last item; each poll scrolls there again because the
        // adapter may grow while the cards load.
        RecyclerView r = cards.findViewById(R.id.recycler);
        d.waitUntil("the smart card", () -> {
            scroll(r, r.getAdapter().getItemCount() - 1);
            return r.getChildCount() > 0 && r.getChildAt(r.getChildCount() - 1).findViewById(R.id.smart_view) != null;
        }, 15000);
        return r.getChildAt(r.getChildCount() - 1).findViewById(R.id.smart_view);
    }

    /**
     * A sender publishes a card through the stand-in's admin route (the JSON holds its fields); it is
     * pushed to the users named (the apps of earlier tests, whose sockets may outlive them, are not).
     */
    static com.google.gson.JsonObject publish(Peer peer, String sender, String card, String... to) throws Exception {
        // Turns the names into a JSON array: no names gives [], and "u1","u2" gives ["u1","u2"].
        String audience = to.length == 0 ? "[]" : "[\"" + String.join("\",\"", to) + "\"]";
        // Only the first 50 senders are searched for a matching display name.
        for (com.google.gson.JsonElement s : peer.call("GET", "/broadcast/senders.json?page=1&per_page=50", null).getAsJsonArray("entries")) {
            if (sender.equals(s.getAsJsonObject().get("display_name").getAsString())) {
                // Inserts the audience before the card's closing brace, so {"headline":"X"}
                // becomes {"headline":"X","to":[]}, wrapped as {"card":...}; the card JSON has to
                // end in "}".
                return peer.call("POST", "/admin/broadcast/senders/" + s.getAsJsonObject().get("uuid").getAsString() + "/cards.json",
                        "{\"card\":" + card.replaceFirst("\\}$", ",\"to\":" + audience + "}") + "}");
            }
        }
        throw new AssertionError("no sender " + sender);
    }

    /** Taps a sender's row in the Messages tab; returns its cards screen. */
    Activity open(TabActivity tab, String sender) throws Exception {
        // row() waits until the sender is listed, so the click always hits a real row.
        ListView list = messages(tab);
        int row = row(list, sender);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        d.idle();
        return d.next();
    }

    /** Long-presses a card and picks an action (0 copy, 1 delete). */
    void action(View card, int which) {
        // The long press opens the action dialog; clickOnItem picks by position.
        card.performLongClick();
        d.idle();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        d.idle();
    }

    /**
     * Signs up through the screens as Device.signUp does, but the profile and sync screens, which bind
     * no realtime service, are opened without it, as on a device: so the first sync runs its jobs.
     */
    TabActivity signUp(String number) throws Exception {
        return d.signUp(number, "Ada", "Lovelace");
    }


    ListView messages(TabActivity tab) {
        // Searches the tab's fragments for the conversation list and fails the test when there is
        // none.
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                return ((ConversationListFragment) f).getListView();
            }
        }
        throw new AssertionError("no Messages tab");
    }

    /** The list position of a broadcast sender's row, once it is listed. */
    int row(ListView list, String name) throws Exception {
        // A one-element array holds the position because the lambda cannot assign a local; it
        // stays -1 until a matching sender is found.
        int[] at = {-1};
        d.waitUntil(name + " listed", () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof BroadcastSender && name.equals(((BroadcastSender) item).getDisplayName())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 15000);
        return at[0];
    }

    /** The Messages tab's badge text. */
    static String badge(TabActivity tab) {
        // The badge is child 1 of the first tab's view; it counts as "" when not visible.
        TextView badge = (TextView) ((android.view.ViewGroup) tab.getTabs().getChildAt(0)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The card row that shows this headline, once the list shows it. */
    View card(Activity cards, String headline) throws Exception {
        // Looks the row up again after the wait, because scrolling may have rebound the views.
        d.waitUntil("the card " + headline, () -> shown(cards, headline) != null, 15000);
        return shown(cards, headline);
    }

    /** The card row showing this headline, the list scrolled to it as a user does; or null. */
    static View shown(Activity cards, String headline) {
        // Scans positions from last to first, scrolling and laying out at each one, so it returns
        // the match nearest the end and leaves the list at that position, or at 0 when nothing
        // matches.
        RecyclerView r = cards.findViewById(R.id.recycler);
        for (int p = r.getAdapter().getItemCount() - 1; p >= 0; p--) {
            scroll(r, p);
            View v = showing(r, headline);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static void scroll(RecyclerView r, int position) {
        // scrollToPosition only requests a scroll; measuring and laying out at the current size
        // makes the child views for that position exist right away.
        r.scrollToPosition(position);
        r.measure(View.MeasureSpec.makeMeasureSpec(r.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(r.getHeight(), View.MeasureSpec.EXACTLY));
        r.layout(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
    }

    static View showing(RecyclerView recycler, String headline) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View v = recycler.getChildAt(i);
            // Plain cards show their text in a headline view and smart cards in a title view, so
            // either one is checked.
            View t = v.findViewById(R.id.headline) != null ? v.findViewById(R.id.headline) : v.findViewById(R.id.title);
            if (t != null && headline.equals(((TextView) t).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static BroadcastSender sender(String name) throws Exception {
        // First sender row with this display name, or null when none is stored.
        return DBHelper.getByFieldValue(BroadcastSender.Columns.DISPLAY_NAME, name, BroadcastSender.class);
    }

    static BroadcastCard cardRow(String headline) throws Exception {
        // First card row with this headline, or null when none is stored; callers such as the
        // socket test poll on that null.
        return DBHelper.getByFieldValue(BroadcastCard.Columns.HEADLINE, headline, BroadcastCard.class);
    }
}
