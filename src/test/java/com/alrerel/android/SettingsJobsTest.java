/*
 * Drives the More tab, settings, notification and media preferences, the advanced stats screens,
 * history restore, the application status screen, the help web view and tip cards end to end under
 * Robolectric against the test server. The navigation helpers chain: more leads to settings,
 * settings to stats, and stats through pick or detail to a details list. That list is read with
 * loaded and entries and tapped with row. Peer accounts send messages or files from outside, and
 * network() fakes the device's connectivity. Tests that go back to the tabs count their d.back
 * calls against the screens they opened, so a change to the screen stack changes those counts.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.TitleCardViewActivity;
import com.alrerel.android.ui.loaders.StatDetailsProviderTask;
import com.alrerel.android.utils.FileUtils;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import com.alrerel.android.common.NotificationSoundService;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.model.NotificationSettings;
import com.alrerel.android.ui.AllBotsActivity;
import com.alrerel.android.ui.AllFilesAttachmentActivity;
import com.alrerel.android.ui.InviteActivity;
import com.alrerel.android.ui.MediaActivity;
import com.alrerel.android.ui.MoreFragment;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The More tab, settings, notification and media preferences, diagnostics, history restore, status, help, tips. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * A fresh Device per test; d.app is the application context used for system services and
     * package info.
     */
    @Rule
    public final Device d = new Device();

    /**
     * Starts the shared server once per class, before any sign-up.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    // The More tab

    @Test
    public void moreTabShowsTheProfileAndAGridWhoseBadgesGoOnceBotsAndFilesAreOpened() throws Exception {
        TabActivity tab = d.signUp("4155519001", "Ada", "Lovelace");
        View more = more(tab);
        assertEquals("Ada Lovelace", text(more, R.id.full_name));
        GridView grid = more.findViewById(R.id.gridView_more);
        // Bots and Files start badged, and the tab itself shows "N" while any cell does.
        assertEquals("[Bots N, Forms, Files N, Broadcast, Help]", cells(grid).toString());
        assertEquals("N", badge(tab));
        grid.performItemClick(null, 0, 0);
        assertEquals(AllBotsActivity.class.getName(), started(tab).getComponent().getClassName());
        // After Bots alone is opened, the tab badge stays, because Files is still badged.
        assertEquals("N", badge(tab));
        grid.performItemClick(null, 2, 2);
        assertEquals(AllFilesAttachmentActivity.class.getName(), started(tab).getComponent().getClassName());
        // Once Files is opened too, no cell is badged and the tab badge hides, so badge returns
        // null.
        assertEquals("[Bots, Forms, Files, Broadcast, Help]", cells(grid).toString());
        assertNull(badge(tab));
        // advanced stats' "Reset More badges" brings them back at the next start
        pick(stats(settings(tab)), 15);
        // Ending and launching again is the next start at which the reset badges show.
        d.end();
        d.launch();
        tab = (TabActivity) d.next();
        assertEquals("N", badge(tab));
        assertEquals("[Bots N, Forms, Files N, Broadcast, Help]", cells((GridView) more(tab).findViewById(R.id.gridView_more)).toString());
    }

    // settings and app information

    @Test
    public void settingsShowTheAccountAndLeadToRatingFeedbackTermsInviteAndTheOwnPhoto() throws Exception {
        // The photo is uploaded for the same phone number before the device signs up with it, so
        // the avatar tap has a photo to open, unlike the test that finds none.
        photo(Peer.signUp("4155519002", "Ada", "Lovelace"));
        Activity settings = settings(d.signUp("4155519002", "Ada", "Lovelace"));
        assertEquals("Ada Lovelace", text(settings.findViewById(android.R.id.content), R.id.full_name));
        assertEquals(View.GONE, settings.findViewById(R.id.email).getVisibility());
        PackageInfo app = d.app.getPackageManager().getPackageInfo(d.app.getPackageName(), 0);
        // The version row joins the package's version name and code, as in "Version 1.2 (34)".
        assertEquals("Version " + app.versionName + " (" + app.versionCode + ")", text(settings.findViewById(android.R.id.content), R.id.version));
        Intent rate = tap(settings, R.id.google_play_store);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.alrerel.android"), rate.getData());
        // The feedback tap starts an intent whose EXTRA_INTENT holds the mailto SENDTO intent, so
        // that inner intent is checked.
        Intent feedback = tap(settings, R.id.feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        assertEquals("feedback@company.example", feedback.getData().getSchemeSpecificPart());
        assertEquals(Uri.parse("http://company.example/terms-of-use/"), tap(settings, R.id.term_service).getData());
        assertEquals(InviteActivity.class.getName(), tap(settings, R.id.invite_contacts).getComponent().getClassName());
        Intent photo = tap(settings, R.id.avatar);
        assertEquals(MediaActivity.class.getName(), photo.getComponent().getClassName());
        // The photo screen gets the user's full name as its title and the medium-size avatar for
        // the user's id as its data.
        assertEquals("Ada Lovelace", photo.getStringExtra("title"));
        assertEquals("https://prod.company.example/s/users/" + ProfileManager.getInstance().getAlrerelId() + "/avatar?size=medium",
                photo.getData().toString());
    }

    // notification preferences

    @Test
    public void playSoundsTurnedOnInNotificationSettingsPlaysAToneWhenAMessageArrives() throws Exception {
        TabActivity tab = d.signUp("4155519003", "Ada", "Lovelace");
        ListView prefs = notificationSettings(tab);
        // Position 6 is Play sounds, off by default; one click checks it and turns the preference
        // on.
        assertEquals("Play sounds", ((NotificationSettings) prefs.getItemAtPosition(6)).getLabel());
        assertFalse(prefs.isItemChecked(6));
        prefs.performItemClick(null, 6, 6);
        assertTrue(prefs.isItemChecked(6));
        assertTrue(PrefHelper.getPlaySoundsStatus());
        // Two backs leave the notification settings and the settings screen, returning to the tabs
        // before the peer's message arrives.
        d.back();
        d.back();
        Peer.signUp("4155519004", "Bob", "Babbage").sendTo(ProfileManager.getInstance().getLayerId(), "Hello Ada");
        // A tone counts as playing while a job for NotificationSoundService is pending.
        d.waitUntil("the tone", this::tonePlays, 15000);
    }

    @Test
    public void withPlaySoundsOffAMessageComesSilentlyAndTheHeaderRowTogglesNothing() throws Exception {
        TabActivity tab = d.signUp("4155519005", "Ada", "Lovelace");
        ListView prefs = notificationSettings(tab);
        // After clicks on positions 0 and 1, new-message notifications are still on and Play
        // sounds still off.
        prefs.performItemClick(null, 0, 0);
        prefs.performItemClick(null, 1, 1);
        assertTrue(PrefHelper.getNewMessageStatus());
        assertFalse(PrefHelper.getPlaySoundsStatus());
        d.back();
        d.back();
        Peer.signUp("4155519006", "Bob", "Babbage").sendTo(ProfileManager.getInstance().getLayerId(), "Hello Ada");
        android.app.NotificationManager notifications = (android.app.NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message must still post a notification, just with no sound job.
        d.waitUntil("the in-app notification", () -> shadowOf(notifications).size() > 0, 15000);
        assertFalse(tonePlays());
    }

    // media auto-download rules

    @Test
    public void filesSetToDownloadOnAnyNetworkComeDownOnMobileDataByThemselves() throws Exception {
        TabActivity tab = d.signUp("4155519010", "Ada", "Lovelace");
        Peer bob = hello(tab, "4155519011");
        settings(tab).findViewById(R.id.media_setting).performClick();
        ListView media = loaded(d.next());
        // Each of the four media types downloads on Wi-Fi by default.
        assertEquals("[Images auto download: Wi-Fi, Audio auto download: Wi-Fi, Videos auto download: Wi-Fi, "
                + "Files auto download: Wi-Fi]", entries(media).toString());
        row(media, "Files auto download");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The choice dialog opens on position 1, Wi-Fi; position 2 is Wi-Fi and Cellular, stored
        // as 2 under file_pref_key (1 is the default when unset).
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        choice.getListView().performItemClick(null, 2, 2);
        assertEquals("Files auto download: Wi-Fi and Cellular", entries(media).get(3));
        assertEquals(2, PrefHelper.getAutoDownloadSetting("file_pref_key", 1));
        d.back();
        d.back();
        // on mobile data (the device's network here) Bob's file comes down by itself
        Activity chat = chat(tab);
        // The peer sends a 16-byte file: "%PDF-1.4 minutes" is 16 ASCII characters.
        String uuid = send(bob, "file", "minutes.pdf", "application/pdf", "%PDF-1.4 minutes".getBytes());
        shown(chat, uuid);
        final Attachment minutes = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getAttachmentsAsList().get(0);
        // The attachment row is reloaded on each poll, since the download updates it in the
        // database; progress 4 marks it downloaded.
        d.waitUntil("the file downloaded", () -> { DBHelper.refresh(minutes); return minutes.getProgress() == 4; }, 15000);
        // The local copy's length must match the 16 bytes sent.
        assertEquals(16, new File(minutes.getLocalUri()).length());
    }

    // advanced stats and diagnostics

    @Test
    public void aMessageThatFailedWithTheSocketOffIsListedAndItsRetrySendsIt() throws Exception {
        TabActivity tab = d.signUp("4155519020", "Ada", "Lovelace");
        final Peer bob = hello(tab, "4155519021");
        final String me = ProfileManager.getInstance().getLayerId();
        Activity stats = stats(settings(tab));
        // Row 18's details hold the socket switch; Disable must make the server see the socket
        // leave.
        row(detail(stats, 18), "Disable");
        d.waitUntil("the socket closed", () -> !Device.sServer.joined(me, "messages"), 10000);
        // Three backs leave the details, stats and settings screens, returning to the tabs.
        d.back();
        d.back();
        d.back();
        // With no active network and the socket off, the send fails; getSent() of 2 is what the
        // wait treats as failed.
        network(false);
        Activity chat = chat(tab);
        ((EditText) chat.findViewById(R.id.chat_message)).setText("Are you there?");
        chat.findViewById(R.id.chat_send).performClick();
        d.waitUntil("the message failed", () -> {
            ChatMessage m = DBHelper.getByFieldValue("content", "Are you there?", ChatMessage.class);
            return m != null && m.getSent() == 2;
        }, 10000);
        // The failure must also be kept as a failed transaction whose id starts with
        // "conversation_", so it can be retried.
        d.waitUntil("kept to send again", () -> DBHelper.getAll(com.alrerel.android.persist.db.common.FailedTransaction.class)
                .stream().anyMatch(t -> t.getUniqueId().startsWith("conversation_")), 10000);
        network(true);
        d.back();
        // Row 4 of the stats lists the failed messages and pending acks.
        final ListView failed = detail(stats(settings(tab)), 4);
        assertEquals("[Are you there?: TEXT, Pending Acks: 1]", entries(failed).toString());
        assertEquals("Will Retry", ((StatDetailsProviderTask.Entry) failed.getItemAtPosition(0)).getExtra1());
        // Tapping the failed message retries it: a "Retrying" toast, then the peer's history holds
        // the text.
        row(failed, "Are you there?");
        assertEquals("Retrying", ShadowToast.getTextOfLatestToast());
        final String conv = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        d.waitUntil("Bob has it", () -> bob.history(conv).toString().contains("Are you there?"), 15000);
        d.back();
        // After the back, the top activity is the stats screen again, and row 18's Enable must
        // bring the socket back.
        row(detail(d.top(), 18), "Enable");
        d.waitUntil("the socket back", () -> Device.sServer.joined(me, "messages"), 15000);
    }

    @Test
    public void statsCountTheDataAndTheirRepairsFixDuplicatesResetCountersAndTestNotifications() throws Exception {
        TabActivity tab = d.signUp("4155519022", "Ada", "Lovelace");
        hello(tab, "4155519023");
        Conversation bob = DBHelper.getByFieldValue("convName", "Bob Babbage", Conversation.class);
        // a glitch left the conversation twice in the database
        DBHelper.getDao(Conversation.class).executeRaw("INSERT INTO conversations (uuid, convName, type, isSecret) "
                + "SELECT uuid, convName, type, isSecret FROM conversations WHERE id = ?", String.valueOf(bob.getId()));
        // The number of rows that share the conversation's uuid; after the raw insert, at least
        // two.
        final long copies = DBHelper.getDao(Conversation.class).queryBuilder().where().eq("uuid", bob.getUuid()).countOf();
        // 95000 ms is 95 s, so the time row must read 1m:35s ahead of server time.
        PrefHelper.storeTimeDifference(95000L);
        final long conversations = DBHelper.getDao(Conversation.class).countOf();
        Activity stats = stats(settings(tab));
        ListView current = detail(stats, 1);
        // The entries are passed as the failure message, so a mismatch prints what was shown.
        assertTrue(entries(current).toString(), entries(current).containsAll(Arrays.asList("Conversations: " + conversations,
                "Messages Received: 1")));
        d.back();
        final ListView duplicates = detail(stats, 5);
        // The duplicates list leads with the fix row, then the conversation's name with its copy
        // count.
        assertEquals(Arrays.asList("Fix Duplicates?: Tap here", "Bob Babbage: " + copies), entries(duplicates).subList(0, 2));
        row(duplicates, "Fix Duplicates?");
        // After the fix, the list reloads and one row per uuid remains.
        d.waitUntil("the list reloaded", () -> "No duplicate groups: -".equals(entries(duplicates).get(0)), 10000);
        assertEquals(1, DBHelper.getDao(Conversation.class).queryBuilder().where().eq("uuid", bob.getUuid()).countOf());
        d.back();
        final ListView time = detail(stats, 6);
        assertEquals("Time Diff:: 1m:35s ahead of server time", entries(time).get(0));
        row(time, "Reset Time difference");
        assertEquals("Time difference is now reset.", ShadowToast.getTextOfLatestToast());
        d.waitUntil("the list reloaded", () -> "Time Diff:: 0".equals(entries(time).get(0)), 10000);
        d.back();
        // Row 3's details include Test Notifications, which must post a notification with that
        // text.
        row(detail(stats, 3), "Test Notifications");
        List<String> shown = new ArrayList<>();
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            shown.add(shadowOf(n).getContentText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Alrerel Test Notification"));
    }

    // restore the full history

    @Test
    public void historyRestorePausedAndResumedBringsEveryMessageBack() throws Exception {
        // The user's account exists on the server first, so two peers can send it two messages
        // each, four in all, before the device signs up.
        Peer ada = Peer.signUp("4155519030", "Ada", "Lovelace");
        for (Peer p : new Peer[]{Peer.signUp("4155519031", "Bob", "Babbage"), Peer.signUp("4155519032", "Cy", "Cray")}) {
            p.sendTo(ada.layerId, "One");
            p.sendTo(ada.layerId, "Two");
        }
        TabActivity tab = d.signUp("4155519030", "Ada", "Lovelace");
        assertEquals(2, restored()); // the last message of each
        Activity stats = stats(settings(tab));
        pick(stats, 9);
        Activity restore = d.next();
        final TextView conversations = restore.findViewById(R.id.tvConvState);
        // Holding the monitor of the server's mBackend keeps the server from answering, so the
        // first conversation stays in flight while Pause is pressed and the button shows
        // "Pausing...".
        Object server = field(Device.sServer, "mBackend");
        synchronized (server) { // the server answers nothing meanwhile: the first conversation is in flight
            restore.findViewById(R.id.btStartHistoryFetch).performClick();
            d.waitUntil("the first conversation", () -> conversations.getText().toString().equals("In progress (1/2)"), 10000);
            restore.findViewById(R.id.btPauseHistoryFetch).performClick();
            assertEquals("Pausing...", text(restore.findViewById(android.R.id.content), R.id.btPauseHistoryFetch));
        }
        // Once the lock is released, the first conversation finishes and the fetch pauses: 2
        // messages from sign-up plus its older one make 3.
        d.waitUntil("paused", () -> conversations.getText().toString().equals("Paused. 1/2"), 15000);
        assertEquals(3, restored());
        Button resume = restore.findViewById(R.id.btStartHistoryFetch);
        assertEquals("Resume", resume.getText().toString());
        resume.performClick();
        // Resuming restores the second conversation's older message: 2 of 2 conversations, 4
        // messages.
        d.waitUntil("complete", () -> conversations.getText().toString().equals("Completed. 2/2 (4)"), 15000);
        assertEquals(4, restored());
        assertEquals(View.GONE, resume.getVisibility());
        d.back();
        // Opening the restore again after completion shows only the completed message.
        pick(stats, 9);
        assertEquals("You have already completed device restore.", text(d.next().findViewById(android.R.id.content), R.id.tvMessage));
    }

    // application status

    @Test
    public void applicationStatusListsTheBuildAndItsHiddenTapsCopyTheDatabaseOrCrash() throws Exception {
        Activity settings = settings(d.signUp("4155519040", "Ada", "Lovelace"));
        // Sets a connected mobile network, so the status list reads "Connection status: MOBILE".
        network(true);
        assertNull(tap(settings, R.id.avatar)); // no photo to show
        settings.findViewById(R.id.version).performClick();
        Activity status = d.next();
        ListView rows = status.findViewById(R.id.app_status_lv);
        PackageInfo app = d.app.getPackageManager().getPackageInfo(d.app.getPackageName(), 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.add(text(row, R.id.status_name) + ": " + text(row, R.id.status_value));
        }
        assertEquals(Arrays.asList("Version: " + app.versionName, "Build: " + app.versionCode, "Connection status: MOBILE"),
                shown.subList(0, 3));
        File copy = new File(FileUtils.getTopLevelFolder(), "com.alrerel.android.db");
        // The copy must not exist before any of the 25 taps on row 1; after the 25th, a toast
        // announces it, and the copy has the database file's length.
        for (int i = 0; i < 25; i++) {
            assertFalse(copy.exists());
            rows.performItemClick(null, 1, 1);
        }
        assertEquals("Easter egg dropped", ShadowToast.getTextOfLatestToast());
        assertEquals(d.app.getDatabasePath("com.alrerel.android.db").length(), copy.length());
        // Nineteen taps on row 2 pass quietly; the twentieth must throw a RuntimeException with
        // message "EASTER EGG".
        for (int i = 1; i < 20; i++) {
            rows.performItemClick(null, 2, 2);
        }
        try {
            rows.performItemClick(null, 2, 2);
            throw new AssertionError("no crash");
        } catch (RuntimeException e) {
            assertEquals("EASTER EGG", e.getMessage());
        }
    }

    // help

    @Test
    public void helpOpensTheHelpCenterAndBackGoesBackThroughItsPages() throws Exception {
        TabActivity tab = d.signUp("4155519050", "Ada", "Lovelace");
        ((GridView) more(tab).findViewById(R.id.gridView_more)).performItemClick(null, 4, 4);
        Activity help = d.next();
        // The help screen's content is a WebView as its first child.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("http://help-center.example", url);
        // Robolectric's WebView loads no pages, so each page is pushed into its history by hand
        // and its HTML is fetched from the server to check the link and the heading.
        shadowOf(page).pushEntryToHistory(url); // the browser shows the page the server has there
        assertTrue(fetch(url).contains("<a href='/articles/restore-history'>Restore your history</a>"));
        String article = "http://help-center.example/articles/restore-history"; // a link tapped in the page
        page.loadUrl(article);
        shadowOf(page).pushEntryToHistory(article);
        assertTrue(fetch(article).contains("<h1>Restore your history</h1>"));
        // With an article in the history, back goes back in the WebView and leaves the activity
        // open; the next back finishes it.
        help.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(help.isFinishing());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    // introduction tip cards

    @Test
    public void theEmojiPanelShowsItsTipCardOnceAndATapDismissesIt() throws Exception {
        TabActivity tab = d.signUp("4155519060", "Ada", "Lovelace");
        hello(tab, "4155519061");
        Activity chat = chat(tab);
        // The first emoji tap starts the tip card with "which" set to emoji; a tap on the card
        // finishes it.
        chat.findViewById(R.id.emoji).performClick();
        d.idle();
        Activity card = d.next();
        assertEquals(TitleCardViewActivity.class, card.getClass());
        assertEquals("emoji", card.getIntent().getStringExtra("which"));
        card.findViewById(R.id.emojiTitleCard).performClick();
        assertTrue(card.isFinishing());
        // Two backs leave the card and the chat; when the chat opens again, the emoji tap starts
        // nothing, since the card was already seen.
        d.back();
        d.back();
        chat = chat(tab);
        chat.findViewById(R.id.emoji).performClick();
        d.idle();
        assertNull(started(chat));
    }

    // helpers

    /** The More tab's view, brought up. */
    private View more(TabActivity tab) {
        // Page 4 is the More tab; idling lets the pager create its fragment before it is looked
        // up.
        tab.getViewPager().setCurrentItem(4);
        d.idle();
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof MoreFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no More tab");
    }

    /** The grid's cells as shown: each label, with " N" where the cell shows its badge. */
    private static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built fresh from the adapter with no view to reuse; a badge is any
            // child tagged "badge".
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(text(cell, R.id.textView) + (cell.findViewWithTag("badge") != null ? " N" : ""));
        }
        return cells;
    }

    /** The More tab's badge, or null when it shows none. */
    private static String badge(TabActivity tab) {
        // Child 4 of the tab strip is the More tab, and its second child is the badge text.
        TextView badge = (TextView) ((ViewGroup) tab.getTabs().getChildAt(4)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** From the More tab's profile header, the settings screen. */
    private Activity settings(TabActivity tab) {
        more(tab).findViewById(R.id.user_profile_container).performClick();
        return d.next();
    }

    /** From settings, the advanced stats screen. */
    private Activity stats(Activity settings) {
        settings.findViewById(R.id.advanced_stats).performClick();
        d.idle();
        return d.next();
    }

    /** Taps a row of the advanced stats screen. */
    private void pick(Activity stats, final int row) throws Exception {
        // The RecyclerView binds only rows near the screen, so it scrolls to the row and waits for
        // its view holder before clicking.
        final android.support.v7.widget.RecyclerView rows = stats.findViewById(R.id.recycler);
        rows.scrollToPosition(row);
        d.waitUntil("the row", () -> rows.findViewHolderForAdapterPosition(row) != null, 5000);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        d.idle();
    }

    private ListView notificationSettings(TabActivity tab) {
        settings(tab).findViewById(R.id.notification_setting).performClick();
        return d.next().findViewById(R.id.config_items_lv);
    }

    /** Taps a view of the screen and returns the activity that it started. */
    private Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        d.idle();
        // Null when the tap started no activity; getNextStartedActivity also removes that intent
        // from the shadow's queue.
        return started(screen);
    }

    private static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean tonePlays() {
        // Scans every pending job for one whose service is NotificationSoundService.
        for (JobInfo job : ((JobScheduler) d.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NotificationSoundService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Bob signs up and says hello; returns once his conversation is listed. */
    private Peer hello(TabActivity tab, String number) throws Exception {
        Peer bob = Peer.signUp(number, "Bob", "Babbage");
        bob.sendTo(ProfileManager.getInstance().getLayerId(), "Hi Ada");
        final ListView list = conversations(tab);
        // Waits up to 20 s, covering the sign-up, the send and the list's refresh.
        d.waitUntil("Bob's conversation listed", () -> bobAt(list) >= 0, 20000);
        return bob;
    }

    private static ListView conversations(TabActivity tab) {
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                return ((ConversationListFragment) f).getListView();
            }
        }
        throw new AssertionError("no conversation list");
    }

    private static int bobAt(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object c = list.getAdapter().getItem(i);
            // A row counts only once its conversation lists its members, so a click never opens a
            // conversation that is still being filled in.
            if (c instanceof Conversation && "Bob Babbage".equals(((Conversation) c).getConvName())
                    && !((Conversation) c).getMembersList().isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Opens Bob's conversation from the list. */
    private Activity chat(TabActivity tab) throws Exception {
        tab.getViewPager().setCurrentItem(0);
        final ListView list = conversations(tab);
        d.waitUntil("Bob's conversation listed", () -> bobAt(list) >= 0, 10000);
        list.performItemClick(null, bobAt(list), 0);
        return ChatJobsTest.loaded(d);
    }

    /** Waits until the message's row is on the chat's screen. */
    private void shown(Activity chat, final String uuid) throws Exception {
        final ListView messages = chat.findViewById(android.R.id.list);
        d.waitUntil("the message shown", () -> {
            for (int i = 0; i < messages.getChildCount(); i++) {
                // Reads the items of the laid-out rows only, offset by the first visible position,
                // so a message counts only when it is on the screen.
                Object m = messages.getItemAtPosition(messages.getFirstVisiblePosition() + i);
                if (m instanceof ChatMessage && uuid.equals(((ChatMessage) m).getUuid())) {
                    return true;
                }
            }
            return false;
        }, 15000);
    }

    /** A stats screen's list, once loaded. */
    private ListView loaded(Activity details) throws Exception {
        final ListView list = details.findViewById(R.id.listView);
        // The adapter is set once the stats screen's data has loaded, so its presence marks the
        // load.
        d.waitUntil("the stats loaded", () -> list.getAdapter() != null, 10000);
        return list;
    }

    /** From the advanced stats screen, the details behind one of its rows. */
    private ListView detail(Activity stats, int row) throws Exception {
        pick(stats, row);
        return loaded(d.next());
    }

    /** The rows of a stats list as "key: value". */
    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StatDetailsProviderTask.Entry e = (StatDetailsProviderTask.Entry) list.getAdapter().getItem(i);
            entries.add(e.getKey() + ": " + e.getValue());
        }
        return entries;
    }

    /** Taps the row of a stats list that has this key. */
    private void row(ListView list, String key) {
        // Clicks the first row with the key and idles; a missing key fails with the list's
        // entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((StatDetailsProviderTask.Entry) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                d.idle();
                return;
            }
        }
        throw new AssertionError("no row " + key + " in " + entries(list));
    }

    /** The device's mobile data connection, up or down. */
    private void network(boolean up) {
        // Builds a connected mobile network info and sets its type name so the app reads "MOBILE";
        // a null active network stands for no connection.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ? mobile : null);
    }

    private static long restored() throws Exception {
        // Counts the stored messages whose content is "One" or "Two", the texts the
        // history-restore peers send.
        return DBHelper.getDao(ChatMessage.class).queryBuilder().where().in("content", "One", "Two").countOf();
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole response body as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Object field(Object of, String name) throws Exception {
        // Given a Class, looks the field up on that class; otherwise on the object's own class, so
        // inherited fields are not found.
        java.lang.reflect.Field f = (of instanceof Class ? (Class<?>) of : of.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The peer sends the app's user a file (uploaded to the file host first, as the app does); returns the message uuid. */
    private static String send(Peer from, String type, String name, String mime, byte[] data) throws Exception {
        // Uploads the file as form part "data" with the peer's token, then takes the server's
        // "file" JSON object as is, to embed in the message.
        RequestBody form = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("data", name,
                RequestBody.create(MediaType.parse(mime), data)).build();
        String file = new JsonParser().parse(new OkHttpClient().newCall(new Request.Builder().url("https://prod.app.example/s/files.json")
                .header("Access-Token", from.token).post(form).build()).execute().body().string()).getAsJsonObject().get("file").toString();
        String uuid = UUID.randomUUID().toString();
        // Posts the message with empty content, the uploaded file as its attachment, created_at in
        // fractional seconds, and the app's user as the sole receiver.
        from.call("POST", "/v1/messages.json", "{\"message\":{\"uuid\":\"" + uuid + "\",\"content\":\"\",\"content_type\":\"" + type
                + "\",\"attachments\":{\"files\":[" + file + "]},\"created_at\":" + System.currentTimeMillis() / 1000.0
                + ",\"conversation\":{\"mode\":false,\"receivers\":[{\"layer_id\":\""
                + ProfileManager.getInstance().getLayerId() + "\"}]}}}");
        return uuid;
    }

    /** Gives a user a profile photo, as the app's profile screen uploads it. */
    static void photo(Peer user) throws Exception {
        // A blank 60 by 60 PNG is uploaded as the form part user[avatar] in a PUT to the user's
        // own record.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        RequestBody form = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("user[avatar]", "me.png",
                RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        new OkHttpClient().newCall(new Request.Builder().url("https://prod.app.example/s/users/" + user.layerId + ".json")
                .header("Access-Token", user.token).put(form).build()).execute().body().close();
    }
}
