package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.CompanyContactsCardActivity;
import com.alrerel.android.ui.ContactCardFragment;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.ui.EmailVerificationActivity;
import com.alrerel.android.ui.InviteUsersActivity;
import com.alrerel.android.utils.PrefHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: work e-mail, coworkers, the company welcome dashboard, inviting coworkers. */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    /** From the main screen's corporate banner: the address, the PIN mailed to it; returns the next screen. */
    private Activity verifyWorkEmail(Activity tab, String email) throws Exception {
        tab.findViewById(R.id.corporate_btn).performClick();
        final Activity verify = d.next();
        ((EditText) verify.findViewById(R.id.email)).setText(email);
        verify.findViewById(R.id.verify_email).performClick();
        d.waitUntil("the PIN mailed", () -> shadowOf(verify).peekNextStartedActivity() != null, 10000);
        final Activity pin = d.next();
        assertTrue(pin instanceof EmailVerificationActivity);
        ((EditText) pin.findViewById(R.id.control_input)).setText(Device.sServer.pinFor(email));
        d.waitUntil("the e-mail verified", pin::isFinishing, 10000);
        return d.next();
    }

    @Test
    public void verifyWorkEmailJoinsTheCompany() throws Exception {
        Activity tab = d.signUp("4155510001", "Ada", "Lovelace");
        Activity cards = verifyWorkEmail(tab, "ada@acme.example");
        assertTrue(cards instanceof CompanyContactsCardActivity);
        assertEquals("1", PrefHelper.getCompanyId());
        assertEquals("Acme Corp", PrefHelper.getCompanyName());
        assertEquals("ada@acme.example", PrefHelper.getCompanyEmail());
        assertTrue(PrefHelper.isCompanyEmailVerified());
    }
    @Test
    public void meetCoworkersAndSayHello() throws Exception {
        Peer bob = Peer.signUp("4155510011", "Bob", "Babbage");
        bob.verifyWorkEmail("bob@acme.example");
        Activity tab = d.signUp("4155510012", "Cleo", "Curie");
        final CompanyContactsCardActivity cards = (CompanyContactsCardActivity) verifyWorkEmail(tab, "cleo@acme.example");
        final ViewPager pager = (ViewPager) cards.findViewById(R.id.pager);
        d.waitUntil("the coworkers' cards", () -> pager.getAdapter() != null, 10000);
        int bobs = -1;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ContactCardFragment card = (ContactCardFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            bobs = bob.layerId.equals(card.getUniqueKey()) ? i : bobs;
        }
        pager.setCurrentItem(bobs);
        d.idle();
        View card = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(bobs).getView();
        assertEquals("Bob", ((TextView) card.findViewById(R.id.user_name)).getText().toString());
        card.findViewById(R.id.say_hello).performClick();
        d.idle();
        DialogFragment hello = (DialogFragment) cards.getFragmentManager().findFragmentByTag("conv_dialog");
        ((EditText) hello.getView().findViewById(R.id.hello_message)).setText("Hi Bob, welcome aboard");
        hello.getView().findViewById(R.id.send).performClick();
        d.waitUntil("the hello sent", () -> card.findViewById(R.id.hello_sent).getVisibility() == View.VISIBLE, 10000);
        d.waitUntil("Bob got it", () -> bob.conversations().toString().contains("Hi Bob, welcome aboard"), 10000);
        d.idle();
        cards.findViewById(R.id.close).performClick();
        assertTrue(d.next() instanceof TabActivity);
    }
    @Test
    public void welcomeDashboardFirstMessageInviteAndViewAll() throws Exception {
        Peer dora = Peer.signUp("4155510021", "Dora", "Dirac");
        dora.verifyWorkEmail("dora@acme.example");
        Activity cards = verifyWorkEmail(d.signUp("4155510022", "Emil", "Euler"), "emil@acme.example");
        d.waitUntil("the coworkers' cards", () -> ((ViewPager) cards.findViewById(R.id.pager)).getAdapter() != null, 10000);
        cards.findViewById(R.id.close).performClick();
        Activity tab = d.next();
        tab.findViewById(R.id.user_profile_container).performClick();
        d.next().findViewById(R.id.advanced_stats).performClick();
        RecyclerView menu = (RecyclerView) d.next().findViewById(R.id.recycler);
        menu.scrollToPosition(13);
        d.idle();
        menu.findViewHolderForAdapterPosition(13).itemView.performClick();
        final Activity dashboard = d.next();
        final ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        d.waitUntil("Dora on the dashboard", () -> row(list, "Dora Dirac") != null, 10000);
        row(list, "Dora Dirac").findViewById(R.id.say_hello).performClick();
        d.idle();
        DialogFragment hello = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag("dialog_fragment");
        ((EditText) hello.getView().findViewById(R.id.hello_message)).setText("Hello Dora");
        hello.getView().findViewById(R.id.send).performClick();
        d.waitUntil("Dora got it", () -> dora.conversations().toString().contains("Hello Dora"), 10000);
        dashboard.findViewById(R.id.invite_coworker).performClick();
        assertTrue(d.next() instanceof InviteUsersActivity);
        d.back();
        dashboard.findViewById(R.id.view_all).performClick();
        TabActivity contacts = (TabActivity) d.next();
        assertEquals(2, contacts.getViewPager().getCurrentItem());
    }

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
    public void workEmailDialogThenCompanyContactsSyncedAndCounted() throws Exception {
        Peer gus = Peer.signUp("4155510031", "Gus", "Gauss");
        Peer hana = Peer.signUp("4155510032", "Hana", "Hopper");
        hana.verifyWorkEmail("hana@acme.example");
        d.signUp("4155510033", "Ivan", "Ito");
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        final String hi = gus.sendTo(me, "Hi Ivan");
        d.waitUntil("Gus's message", () -> DBHelper.getByFieldValue("uuid", hi, ChatMessage.class) != null, 15000);
        Activity reopened = d.launch(); // the app opened again: its saved screen, then the main one
        while (!(reopened instanceof TabActivity)) {
            reopened = d.next();
        }
        final TabActivity tab = (TabActivity) reopened;
        tab.getViewPager().setCurrentItem(2);
        final View discover = tab.findViewById(R.id.discover_coworkers_container);
        d.waitUntil("discover coworkers", () -> discover.getVisibility() == View.VISIBLE, 15000);
        discover.performClick();
        d.waitUntil("the e-mail panel", () -> tab.findViewById(R.id.verify_email) != null, 10000);
        tab.findViewById(R.id.verify_email).performClick();
        d.idle();
        final DialogFragment dialog = (DialogFragment) tab.getFragmentManager().findFragmentByTag("work_email_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.email)).setText("ivan@acme.example");
        dialog.getDialog().findViewById(R.id.ok).performClick();
        d.waitUntil("the PIN page", () -> Device.sServer.pinFor("ivan@acme.example") != null
                && dialog.getDialog().findViewById(R.id.control_input).isShown(), 10000);
        ((EditText) dialog.getDialog().findViewById(R.id.control_input)).setText(Device.sServer.pinFor("ivan@acme.example"));
        d.waitUntil("the e-mail verified", () -> dialog.getDialog() == null, 10000);
        assertEquals("1", PrefHelper.getCompanyId());
        d.waitUntil("Hana synced as a coworker", () -> ContactsManager.getInstance().getAllCompanyContacts().toString()
                .contains(hana.layerId), 15000);
        final TextView count = (TextView) tab.findViewById(R.id.contacts_search_count);
        final int coworkers = hana.call("GET", "/company/1/stats.json", null).getAsJsonObject("company").get("users_count").getAsInt();
        d.waitUntil("the company counted", () -> count.getText().toString().startsWith(coworkers + " co-workers"), 10000);
    }
}
