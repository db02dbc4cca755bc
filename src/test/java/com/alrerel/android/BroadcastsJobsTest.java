package com.alrerel.android;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class BroadcastsJobsTest {

    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Test
    public void sendersCardsAreFetchedShownAndMarkedRead() throws Exception {
        TabActivity tab = signUp("4155517000");
        ListView list = messages(tab);
        int row = row(list, "Example News");
        assertEquals("1", badge(tab));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        d.idle();
        Activity cards = d.next();
        assertTrue(cards instanceof BroadcastCardActivity);
        View digest = card(cards, "Weekly digest");
        assertEquals("The five stories most read this week.", text(digest, R.id.body));
        card(cards, "Welcome");
        d.waitUntil("the cards marked read", () -> DBHelper.getAllByFieldValue("acknowledged", false, BroadcastCard.class).isEmpty(), 15000);
        assertEquals(0, sender("Example News").getUnreadCardCount());
        for (com.google.gson.JsonElement c : Peer.device(PrefHelper.getAuthToken()).call("GET", "/broadcast/senders/"
                + sender("Example News").getUuid() + "/cards.json?page=1&per_page=10", null).getAsJsonArray("entries")) {
            assertTrue(c.getAsJsonObject().get("acknowledged").getAsBoolean());
        }
        d.waitUntil("the showcase image saved", () -> cardRow("Weekly digest").getShowcaseFileLocalPath() != null, 15000);
        d.back();
        assertEquals("", badge(tab));
    }

    // ---- helpers ----

    /**
     * Signs up through the screens as Device.signUp does, but the profile and sync screens, which bind
     * no realtime service, are opened without it, as on a device: so the first sync runs its jobs.
     */
    TabActivity signUp(String number) throws Exception {
        final Activity landing = d.launch();
        ((EditText) landing.findViewById(R.id.phone_number)).setText(number);
        landing.findViewById(R.id.signup_user).performClick();
        d.waitUntil("the PIN screen", () -> shadowOf(landing).peekNextStartedActivity() != null, 10000);
        final Activity pin = d.next();
        ((EditText) pin.findViewById(R.id.control_input)).setText(Device.sServer.pinFor("+1" + number));
        d.waitUntil("the PIN accepted", pin::isFinishing, 10000);
        d.back();
        final Activity profile = unbound();
        ((EditText) profile.findViewById(R.id.first_name)).setText("Ada");
        ((EditText) profile.findViewById(R.id.last_name)).setText("Lovelace");
        shadowOf(profile).clickMenuItem(R.id.continue_button);
        d.waitUntil("the profile saved", () -> shadowOf(profile).peekNextStartedActivity() != null, 10000);
        final Activity sync = unbound();
        d.waitUntil("the first sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 20000);
        return (TabActivity) d.next();
    }

    @SuppressWarnings("unchecked")
    Activity unbound() throws Exception {
        Intent intent = shadowOf(d.top()).getNextStartedActivity();
        d.stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        d.idle();
        return d.top();
    }

    ListView messages(TabActivity tab) {
        for (Fragment f : tab.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                return ((ConversationListFragment) f).getListView();
            }
        }
        throw new AssertionError("no Messages tab");
    }

    /** The list position of a broadcast sender's row, once it is listed. */
    int row(ListView list, String name) throws Exception {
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
        TextView badge = (TextView) ((android.view.ViewGroup) tab.getTabs().getChildAt(0)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The card row that shows this headline, once the list shows it. */
    View card(Activity cards, String headline) throws Exception {
        RecyclerView recycler = cards.findViewById(R.id.recycler);
        View[] found = {null};
        d.waitUntil("the card " + headline, () -> {
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View v = recycler.getChildAt(i);
                View t = v.findViewById(R.id.headline) != null ? v.findViewById(R.id.headline) : v.findViewById(R.id.title);
                if (t != null && headline.equals(((TextView) t).getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        }, 15000);
        return found[0];
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static BroadcastSender sender(String name) throws Exception {
        return DBHelper.getByFieldValue(BroadcastSender.Columns.DISPLAY_NAME, name, BroadcastSender.class);
    }

    static BroadcastCard cardRow(String headline) throws Exception {
        return DBHelper.getByFieldValue(BroadcastCard.Columns.HEADLINE, headline, BroadcastCard.class);
    }
}
