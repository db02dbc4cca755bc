package com.alrerel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.SecretChatActivity;
import com.alrerel.android.ui.SecretMessageFragment;
import com.alrerel.android.ui.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SecretChatJobsTest {

    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        d.waitUntil("time", () -> System.currentTimeMillis() > end, ms + 1000);
    }

    ChatMessage msg(String uuid) throws Exception {
        return DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
    }

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        
        TabActivity tabs = d.signUp("4155515011", "Ada", "Lovelace");
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        Peer bob = Peer.signUp("4155515012", "Bob", "Babbage");
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages"), 15000);
        String conv = UUID.randomUUID().toString();
        final String one = bob.sendSecretTo(me, conv, "one", 1);
        d.waitUntil("the message stored", () -> msg(one) != null, 15000);
        long ts = System.currentTimeMillis();
        try { d.waitUntil("synced", com.alrerel.android.utils.PrefHelper::isContactsSynced, 30000); } catch (AssertionError e) { System.out.println("XX never synced"); }
        System.out.println("XX synced after " + (System.currentTimeMillis() - ts));
        tabs.getViewPager().setCurrentItem(3);
        d.idle();
        SecretMessageFragment f = null;
        for (Fragment x : tabs.getFragmentManager().getFragments()) if (x instanceof SecretMessageFragment) f = (SecretMessageFragment) x;
        final ListView list = f.getListView();
        d.waitUntil("row", () -> list.getCount() > 0, 5000);
        System.out.println("XX rows " + list.getCount() + " fab " + f.getView().findViewById(R.id.button_floating_action).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        System.out.println("XX row title " + ((android.widget.TextView) row.findViewById(R.id.title)).getText() + " / " + ((android.widget.TextView) row.findViewById(R.id.message)).getText());
        list.performItemClick(row, 0, 0);
        d.idle();
        System.out.println("XX toast " + ShadowToast.getTextOfLatestToast() + " synced " + com.alrerel.android.utils.PrefHelper.isContactsSynced());
        Activity chat = d.next();
        System.out.println("XX chat " + chat);
        d.waitUntil("seen", () -> msg(one).getExpiresAt() > 0, 5000);
        ListView chatList = chat.findViewById(android.R.id.list);
        System.out.println("XX chat rows " + chatList.getCount() + " expiry btn " + chat.findViewById(R.id.message_expiry).getVisibility() + " send " + chat.findViewById(R.id.chat_send).getVisibility());
        System.out.println("XX expiresAt " + msg(one).getExpiresAt() + " now " + System.currentTimeMillis());
        d.waitUntil("real time passes expiry", () -> System.currentTimeMillis() >= msg(one).getExpiresAt(), 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        d.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        d.idle();
        d.waitUntil("gone", () -> msg(one) == null, 5000);
        run(1000);
        System.out.println("XX chat rows after tick " + chatList.getCount());
        // second message while open
        final String two = bob.sendSecretTo(me, conv, "two", 1);
        d.waitUntil("two stored", () -> msg(two) != null, 15000);
        run(1500);
        System.out.println("XX two " + msg(two) + " rows " + chatList.getCount());
        // expiry dialog
        chat.findViewById(R.id.message_expiry).performClick();
        d.idle();
        System.out.println("XX dialog " + ShadowDialog.getLatestDialog() + " frag " + chat.getFragmentManager().findFragmentByTag("expiry"));
        d.back();
        AlarmManager am = (AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE);
        System.out.println("XX alarms " + shadowOf(am).getScheduledAlarms().size() + " " + (shadowOf(am).getScheduledAlarms().isEmpty() ? "" : shadowOf(am).getScheduledAlarms().get(0).getTriggerAtMs() + " now " + android.os.SystemClock.elapsedRealtime()));
        d.waitUntil("two seen", () -> msg(two).getExpiresAt() > 0, 5000);
        d.waitUntil("real time passes expiry", () -> System.currentTimeMillis() >= msg(two).getExpiresAt(), 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        d.idle();
        System.out.println("XX two after alarm " + msg(two));
        d.waitUntil("two gone", () -> msg(two) == null, 5000);
        // delete conversation
        d.waitUntil("row", () -> list.getCount() > 0, 5000);
        System.out.println("XX children " + list.getChildCount());
        View r = list.getChildAt(0);
        boolean shown = r.performLongClick();
        d.idle();
        System.out.println("XX ctx shown " + shown + " dialog " + ShadowDialog.getLatestDialog());
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg instanceof android.app.AlertDialog) { ListView lv = ((android.app.AlertDialog) dlg).getListView(); System.out.println("XX items " + (lv == null ? null : lv.getCount())); 
          if (lv != null) { shadowOf(lv).performItemClick(0); d.idle(); System.out.println("XX confirm " + ShadowDialog.getLatestDialog() + " " + (ShadowDialog.getLatestDialog() != dlg));
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); d.idle(); run(1000);
            System.out.println("XX after delete rows " + list.getCount() + " convs " + DBHelper.getAll(Conversation.class)); } }
    }
}
