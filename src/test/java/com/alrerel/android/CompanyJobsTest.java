/*
 * Robolectric tests that drive the app's screens for work e-mail, coworkers, the company dashboard
 * and coworker invites against a test server started once for the class. Each test signs up a
 * fresh user through the Device rule and often first creates other accounts as Peer objects, so
 * that a company and its members exist before the user joins. The helpers chain: mailPin submits
 * an address from the corporate banner and returns the PIN screen, and verifyWorkEmail then types
 * the PIN the server recorded for that address. The row and first helpers search view trees for
 * the rows and fields the tests click or fill.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.CompanyContactsCardActivity;
import com.alrerel.android.ui.ContactCardFragment;
import com.alrerel.android.ui.EmailVerificationActivity;
import com.alrerel.android.ui.InviteUsersActivity;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Work e-mail, coworkers, the company welcome dashboard, inviting coworkers. */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    /**
     * JUnit applies this rule around every test, so each test drives its own Device, and all the
     * screen stepping below goes through d.
     */
    @org.junit.Rule
    public final Device d = new Device();

    /**
     * Runs once before any test in the class, so all tests and their Peer accounts share one
     * server and its recorded PINs.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    /** The address typed on the screen that the main screen's corporate banner opens; returns the PIN screen. */
    static Activity mailPin(Device d, Activity tab, String email) throws Exception {
        tab.findViewById(R.id.corporate_btn).performClick();
        // The verification screen is the activity started by the banner click, so it is taken
        // before any field is filled.
        final Activity verify = d.next();
        ((EditText) verify.findViewById(R.id.email)).setText(email);
        verify.findViewById(R.id.verify_email).performClick();
        // A started activity on the verify screen shows that the address was accepted and a PIN
        // requested; taking d.next() before that would not yield the PIN screen.
        d.waitUntil("the PIN mailed", () -> shadowOf(verify).peekNextStartedActivity() != null, 10000);
        Activity pin = d.next();
        // Fails at once if the address led anywhere other than the PIN screen, so callers can rely
        // on the returned screen.
        assertTrue(pin instanceof EmailVerificationActivity);
        return pin;
    }

    /** The work e-mail verified from the corporate banner with the PIN mailed to it; returns the next screen. */
    static Activity verifyWorkEmail(Device d, Activity tab, String email) throws Exception {
        final Activity pin = mailPin(d, tab, email);
        ((EditText) pin.findViewById(R.id.control_input)).setText(Device.sServer.pinFor(email));
        // The PIN screen finishing is the sign that the server accepted the PIN; only then is the
        // following screen taken.
        d.waitUntil("the e-mail verified", pin::isFinishing, 10000);
        return d.next();
    }

    @Test
    public void verifyWorkEmailJoinsTheCompany() throws Exception {
        Activity tab = d.signUp("4155510001", "Ada", "Lovelace");
        Activity cards = verifyWorkEmail(d, tab, "ada@acme.example");
        assertTrue(cards instanceof CompanyContactsCardActivity);
        // These values come from the test server: it places acme.example addresses in company "1",
        // named "Acme Corp".
        assertEquals("1", PrefHelper.getCompanyId());
        assertEquals("Acme Corp", PrefHelper.getCompanyName());
        assertEquals("ada@acme.example", PrefHelper.getCompanyEmail());
        assertTrue(PrefHelper.isCompanyEmailVerified());
    }

    @Test
    public void meetCoworkersAndSayHello() throws Exception {
        // Bob joins the company first, so Cleo finds at least one coworker card when she verifies.
        Peer bob = Peer.signUp("4155510011", "Bob", "Babbage");
        bob.verifyWorkEmail("bob@acme.example");
        Activity tab = d.signUp("4155510012", "Cleo", "Curie");
        final CompanyContactsCardActivity cards = (CompanyContactsCardActivity) verifyWorkEmail(d, tab, "cleo@acme.example");
        final ViewPager pager = (ViewPager) cards.findViewById(R.id.pager);
        // The pager gets its adapter only once the coworkers' cards have loaded, so counting
        // before that would fail.
        d.waitUntil("the coworkers' cards", () -> pager.getAdapter() != null, 10000);
        // Starts at -1 and takes the index of every card whose key is Bob's layer id, keeping the
        // earlier value otherwise; with Bob on the third card it ends at 2.
        int bobs = -1;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ContactCardFragment card = (ContactCardFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            bobs = bob.layerId.equals(card.getUniqueKey()) ? i : bobs;
        }
        pager.setCurrentItem(bobs);
        // Idling lets the pager lay out the selected card, so its view exists when it is read
        // below.
        d.idle();
        View card = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(bobs).getView();
        assertEquals("Bob", ((TextView) card.findViewById(R.id.user_name)).getText().toString());
        card.findViewById(R.id.say_hello).performClick();
        d.idle();
        // The cards screen shows its hello dialog under the tag "conv_dialog"; the dashboard below
        // uses a different tag.
        DialogFragment hello = (DialogFragment) cards.getFragmentManager().findFragmentByTag("conv_dialog");
        ((EditText) hello.getView().findViewById(R.id.hello_message)).setText("Hi Bob, welcome aboard");
        hello.getView().findViewById(R.id.send).performClick();
        // The first wait checks the sender's own card marker; the second checks that the message
        // reached Bob's conversations on the server side.
        d.waitUntil("the hello sent", () -> card.findViewById(R.id.hello_sent).getVisibility() == View.VISIBLE, 10000);
        d.waitUntil("Bob got it", () -> bob.conversations().toString().contains("Hi Bob, welcome aboard"), 10000);
        cards.findViewById(R.id.close).performClick();
        // Closing the cards screen leads back to the main tab screen.
        assertTrue(d.next() instanceof TabActivity);
    }

    @Test
    public void welcomeDashboardFirstMessageInviteAndViewAll() throws Exception {
        Peer dora = Peer.signUp("4155510021", "Dora", "Dirac");
        dora.verifyWorkEmail("dora@acme.example");
        Activity cards = verifyWorkEmail(d, d.signUp("4155510022", "Emil", "Euler"), "emil@acme.example");
        // Waits for the cards to load before closing, so the company membership is in place when
        // the dashboard is opened.
        d.waitUntil("the coworkers' cards", () -> ((ViewPager) cards.findViewById(R.id.pager)).getAdapter() != null, 10000);
        cards.findViewById(R.id.close).performClick();
        Activity tab = d.next();
        // The dashboard is reached through the profile, then advanced stats, then item 13 of that
        // screen's menu.
        tab.findViewById(R.id.user_profile_container).performClick();
        d.next().findViewById(R.id.advanced_stats).performClick();
        RecyclerView menu = (RecyclerView) d.next().findViewById(R.id.recycler);
        menu.scrollToPosition(13);
        // Scrolling and then idling makes the RecyclerView bind position 13; without it
        // findViewHolderForAdapterPosition returns null for an item not laid out.
        d.idle();
        menu.findViewHolderForAdapterPosition(13).itemView.performClick();
        final Activity dashboard = d.next();
        final ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        // row only sees rows attached to the list, so the wait polls until Dora's row has been
        // drawn.
        d.waitUntil("Dora on the dashboard", () -> row(list, "Dora Dirac") != null, 10000);
        row(list, "Dora Dirac").findViewById(R.id.say_hello).performClick();
        d.idle();
        DialogFragment hello = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag("dialog_fragment");
        ((EditText) hello.getView().findViewById(R.id.hello_message)).setText("Hello Dora");
        hello.getView().findViewById(R.id.send).performClick();
        d.waitUntil("Dora got it", () -> dora.conversations().toString().contains("Hello Dora"), 10000);
        dashboard.findViewById(R.id.invite_coworker).performClick();
        final Activity invite = d.next();
        assertTrue(invite instanceof InviteUsersActivity);
        final ListView coworkers = (ListView) invite.findViewById(android.R.id.list);
        // A non-empty subtext is taken as the sign that the coworker list has loaded before a row
        // is clicked.
        d.waitUntil("the coworkers loaded", () -> ((TextView) invite.findViewById(R.id.discovered_subtext)).length() > 0, 10000);
        // Position 0 is the header row, so the click selects no coworker before going back.
        coworkers.performItemClick(coworkers.getAdapter().getView(0, null, coworkers), 0, 0); // the header row: no one
        d.idle();
        d.back();
        dashboard.findViewById(R.id.view_all).performClick();
        TabActivity contacts = (TabActivity) d.next();
        // View all opens the main tab screen on page index 2, which the assertion checks.
        assertEquals(2, contacts.getViewPager().getCurrentItem());
    }

    /**
     * Scans only the list's current child views, so rows not drawn are never found; contentEquals
     * compares the CharSequence from getText with the name, and null means no drawn row matched,
     * which the callers poll on.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.full_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The in-place variant: Contacts → discover coworkers → the e-mail panel → the work e-mail dialog. */
    @Test
    public void workEmailDialogThenCompanyContactsKeptInSyncAndCounted() throws Exception {
        // Gus stays without a work e-mail while Hana joins the company, so Hana is the coworker
        // expected to sync later.
        Peer gus = Peer.signUp("4155510031", "Gus", "Gauss");
        Peer hana = Peer.signUp("4155510032", "Hana", "Hopper");
        hana.verifyWorkEmail("hana@acme.example");
        d.signUp("4155510033", "Ivan", "Ito");
        final String me = ProfileManager.getInstance().getLayerId();
        // Waiting until the socket has joined "messages" makes sure Gus's message arrives while
        // the device is listening.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String hi = gus.sendTo(me, "Hi Ivan");
        // Both the stored message, looked up by its uuid, and a non-empty recent-contacts list are
        // needed before the app is left.
        d.waitUntil("Gus's message", () -> DBHelper.getByFieldValue("uuid", hi, ChatMessage.class) != null
                && !ConversationManager.getInstance().getRecentContacts(20).isEmpty(), 15000);
        d.end(); // left, so that the earlier screens no longer take the company's events
        Activity reopened = d.launch(); // the app opened again: its saved screen, then the main one
        // Skips every screen the relaunch shows until the main tab screen appears.
        while (!(reopened instanceof TabActivity)) {
            reopened = d.next();
        }
        final TabActivity tab = (TabActivity) reopened;
        // Page index 2 holds the contacts page with the discover-coworkers panel.
        tab.getViewPager().setCurrentItem(2);
        final View discover = tab.findViewById(R.id.discover_coworkers_container);
        d.waitUntil("discover coworkers", () -> discover.getVisibility() == View.VISIBLE, 15000);
        discover.performClick();
        d.waitUntil("the e-mail panel", () -> tab.findViewById(R.id.verify_email) != null, 10000);
        tab.findViewById(R.id.verify_email).performClick();
        d.idle();
        final DialogFragment dialog = (DialogFragment) tab.getFragmentManager().findFragmentByTag("work_email_dialog");
        final EditText email = (EditText) dialog.getDialog().findViewById(R.id.email);
        email.setText("ivan@acme-corp.example");
        dialog.getDialog().findViewById(R.id.ok).performClick();
        // No error on the field means the first address passed the dialog's format check.
        assertNull(email.getError());
        d.waitUntil("the PIN page for the first address", () -> Device.sServer.pinFor("ivan@acme-corp.example") != null
                && dialog.getDialog().findViewById(R.id.control_input).isShown(), 10000);
        // After the PIN page for the first address shows, the address is changed, so two verifiers
        // have been started before the PIN is entered.
        dialog.getDialog().findViewById(R.id.change_work_email).performClick();
        email.setText("ivan@acme.example");
        dialog.getDialog().findViewById(R.id.ok).performClick();
        d.waitUntil("the PIN page", () -> Device.sServer.pinFor("ivan@acme.example") != null
                && dialog.getDialog().findViewById(R.id.control_input).isShown(), 10000);
        dialog.getDialog().findViewById(R.id.resend_pin).performClick();
        d.waitUntil("the PIN mailed again", () -> "PIN sent successfully".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Counting after the resend toast means the check below sees only toasts raised by the
        // verification itself.
        final int toasts = ShadowToast.shownToastCount();
        ((EditText) dialog.getDialog().findViewById(R.id.control_input)).setText(Device.sServer.pinFor("ivan@acme.example"));
        d.waitUntil("the e-mail verified", () -> dialog.getDialog() == null, 10000);
        // the verifier of the first address left with it: one success, told once
        assertEquals("Email verification success", ShadowToast.getTextOfLatestToast());
        // Exactly one toast more than before: a second success message would mean the first
        // address's verifier also reported.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("1", PrefHelper.getCompanyId());
        d.waitUntil("Hana synced as a coworker", () -> ContactsManager.getInstance().getAllCompanyContacts().toString()
                .contains(hana.layerId), 15000);
        final TextView count = (TextView) tab.findViewById(R.id.contacts_search_count);
        // The expected number is read from the server's company stats through Hana's account, so
        // the check holds however many users the server has, for example "3 co-workers".
        final int coworkers = hana.call("GET", "/company/1/stats.json", null).getAsJsonObject("company").get("users_count").getAsInt();
        d.waitUntil("the company counted", () -> count.getText().toString().startsWith(coworkers + " co-workers"), 15000);
        final Peer jack = Peer.signUp("4155510034", "Jack", "Joule");
        jack.verifyWorkEmail("jack@acme.example"); // the server tells the coworkers: company_contacts_refresh
        d.waitUntil("Jack synced as a coworker", () -> ContactsManager.getInstance().getAllCompanyContacts().toString()
                .contains(jack.layerId), 15000);
    }

    @Test
    public void inviteCoworkersByEmailFromTheSecretTab() throws Exception {
        TabActivity tab = d.signUp("4155510041", "Jo", "Joule");
        // Page index 3 holds the invite-colleagues button.
        tab.getViewPager().setCurrentItem(3);
        d.idle();
        tab.findViewById(R.id.invite_colleagues).performClick();
        d.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) tab.getFragmentManager().findFragmentByTag("invite_coworkers_dialog")).getDialog();
        // The e-mail field is found by walking the dialog's view tree, since the test has no id
        // for it.
        EditText emails = first(dialog.getWindow().getDecorView(), EditText.class);
        // "lee@acme" has no top-level domain, so the whole input is refused with an error and the
        // dialog stays open.
        emails.setText("kim@acme.example, lee@acme");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(tab.getString(R.string.email_id_is_invalid_text), emails.getError().toString());
        assertTrue(dialog.isShowing());
        emails.setText("kim@acme.example, lee@acme.example");
        // With both addresses valid, the success toast is awaited and the dialog must have closed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitUntil("the invites sent", () -> tab.getString(R.string.invite_coworkers_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search that returns root itself when it has the wanted type, otherwise the first
     * match among its descendants in child order; leaf views fail the loop condition at once, and
     * null means no view of that type exists.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void workEmailMistakesAndAnAddressOfNoCompany() throws Exception {
        TabActivity tab = d.signUp("4155510051", "Kai", "Kepler");
        tab.findViewById(R.id.corporate_btn).performClick();
        final Activity verify = d.next();
        EditText email = (EditText) verify.findViewById(R.id.email);
        email.setText("kai@");
        verify.findViewById(R.id.verify_email).performClick();
        // "kai@" fails the format check on the device, and the null PIN shows no request reached
        // the server.
        assertEquals(verify.getString(R.string.email_id_is_invalid_text), email.getError().toString());
        assertNull(Device.sServer.pinFor("kai@"));
        // A well-formed address whose domain belongs to no company on the test server.
        email.setText("kai@example.org");
        verify.findViewById(R.id.verify_email).performClick();
        d.waitUntil("the PIN mailed", () -> shadowOf(verify).peekNextStartedActivity() != null, 10000);
        final Activity pin = d.next();
        String right = Device.sServer.pinFor("kai@example.org");
        final EditText box = (EditText) pin.findViewById(R.id.control_input);
        // Picks a PIN sure to differ from the right one: "1111" when the right PIN is "0000",
        // otherwise "0000".
        box.setText(right.equals("0000") ? "1111" : "0000");
        d.waitUntil("the PIN refused", () -> pin.getString(R.string.error_pin_text).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A refused PIN clears the box and keeps the screen open for another try.
        assertEquals("", box.getText().toString());
        assertFalse(pin.isFinishing());
        box.setText(right);
        d.waitUntil("the e-mail verified", pin::isFinishing, 10000);
        // The address is verified, yet no company is stored, since its domain matches none.
        assertNull(PrefHelper.getCompanyId());
        assertFalse(PrefHelper.isCompanyEmailVerified());
    }

    @Test
    public void workEmailOfAnotherAccountSwitchesToItAndResetsTheApp() throws Exception {
        Peer lena = Peer.signUp("4155510061", "Lena", "Lamarr");
        lena.verifyWorkEmail("lena@acme.example");
        // The device signs up with a new phone number but submits the work e-mail already owned by
        // Lena's Peer account.
        Activity pin = mailPin(d, d.signUp("4155510062", "Lena", "Lamarr"), "lena@acme.example");
        ((EditText) pin.findViewById(R.id.control_input)).setText(Device.sServer.pinFor("lena@acme.example"));
        // Verifying another account's address resets the app's data, after which the profile takes
        // Lena's layer id.
        d.waitUntil("the app reset", PrefHelper::isDataReset, 10000);
        assertEquals(lena.layerId, ProfileManager.getInstance().getLayerId());
        // The app then restarts its first sync, marked by a started activity carrying the "reset"
        // extra set to true.
        d.waitUntil("the first sync again", () -> {
            Intent next = Device.shadowApp().peekNextStartedActivity();
            return next != null && next.getBooleanExtra("reset", false);
        }, 10000);
    }
}
