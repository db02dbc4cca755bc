/*
 * Robolectric end-to-end tests of the account life cycle, run against the server started through
 * Device.server(). They cover sign-up by SMS PIN, a wrong PIN, the flash call, profile and photo
 * upload, first sync, company app lock, update prompts, and logging out or resetting. Each test
 * drives screens through the Device rule d (launch, next, back, idle, waitUntil) and the helpers
 * here, which follow screens in the order the app opens them. Peer accounts on the same server act
 * as other users or admins. Each test that signs up uses numbers no other test uses, so server
 * state from one test does not affect another.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.common.ActivityState;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.AbstractAppsUpdatedActivity;
import com.alrerel.android.ui.AlrerelSyncingActivity;
import com.alrerel.android.ui.LandingActivity;
import com.alrerel.android.ui.NewProfileActivity;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.widget.DonutSyncProgressView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Sign-up, profile, first sync, app lock, update prompt, log out and reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Per-test rule object; every launch, back step, idle and wait in these tests goes through it.
     */
    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the whole class, not once per test, so accounts made by earlier tests
        // still exist on the server.
        Device.server();
    }

    /** The landing form, with the country picked in the list, up to the PIN screen. */
    private Activity pinScreen(String number) throws Exception {
        // The country-code field opens a separate list screen, which d.next() brings up.
        final Activity landing = d.launch();
        landing.findViewById(R.id.country_code).performClick();
        ListView countries = d.next().findViewById(R.id.list);
        // Every row is scanned and any row named Canada is clicked. Going back closes the list,
        // and the field text then confirms the pick.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Canada".equals(((com.alrerel.android.model.CountryCode) countries.getItemAtPosition(i)).getCountryName())) {
                countries.performItemClick(null, i, i);
            }
        }
        d.back();
        assertEquals("Canada", ((TextView) landing.findViewById(R.id.country_code)).getText().toString());
        ((EditText) landing.findViewById(R.id.phone_number)).setText(number);
        // Submitting starts the PIN screen. The test waits until it is pending as a started
        // activity on the landing screen before d.next() opens it.
        landing.findViewById(R.id.signup_user).performClick();
        d.waitUntil("the PIN screen", () -> shadowOf(landing).peekNextStartedActivity() != null, 10000);
        return d.next();
    }

    /** An SMS arriving as the radio delivers it: one GSM PDU (UCS-2 text) in an SMS_RECEIVED broadcast. */
    private void sms(String text) {
        // UTF-16BE gives the UCS-2 body bytes, and the header's last byte is the body length. For
        // example, a 10-character text gives 20 body bytes and a length byte of 20.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 11, (byte) 0x91, 0x51, 0x55, 0x55, 0x55, 0x55, (byte) 0xF5, 0, 8, 0x71, 0x21, 0x10, 0x31, 0x23, 0x45, 0, (byte) body.length};
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        // The pdus extra is an array holding this one PDU, and the format extra tells the platform
        // how to parse it.
        d.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Idling lets the app's receiver handle the broadcast before the caller checks what it
        // did.
        d.idle();
    }

    @Test
    public void signUpWithThePinFromAnSms() throws Exception {
        Activity pin = pinScreen("4155509001");
        // The test server exposes the PIN it issued, so the test can send the real code without a
        // phone.
        String code = Device.sServer.pinFor("+14155509001");
        sms("Your Alrerel PIN is " + code);
        // The code is never typed here. The PIN screen finishing, and its field holding the code,
        // show that it was read from the SMS and accepted.
        d.waitUntil("the PIN accepted", pin::isFinishing, 10000);
        assertEquals(code, ((EditText) pin.findViewById(R.id.control_input)).getText().toString());
        assertTrue(PrefHelper.getAuthToken().length() > 10);
        assertEquals(PrefHelper.getAuthToken(), AuthTokenManager.getInstance(d.app).get());
        assertNotNull(PrefHelper.getDeviceState());
        assertEquals("+14155509001", ProfileManager.getInstance().getPhone());
        boolean gcm = false;
        // Push registration is checked as a pending scheduled job naming the registration service;
        // the job is not run.
        for (JobInfo job : ((JobScheduler) d.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            gcm |= job.getService().getClassName().equals(RegisterGcmIntentService.class.getName());
        }
        assertTrue(gcm);
        // Leaving the PIN screen must reveal the new-profile form, which is also saved as the
        // screen to resume.
        d.back();
        assertTrue(d.next() instanceof NewProfileActivity);
        assertEquals(NewProfileActivity.class.getName(), ActivityState.getSavedState(d.app).getComponent().getClassName());
    }

    @Test
    public void signUpFormRefusesAnEmptyNumber() {
        Activity landing = d.launch();
        landing.findViewById(R.id.signup_user).performClick();
        d.idle();
        // An empty number is refused on the form itself: the field shows the required error and no
        // screen is started.
        assertEquals(d.app.getString(R.string.registration_phone_required),
                ((EditText) landing.findViewById(R.id.phone_number)).getError().toString());
        assertNull(shadowOf(landing).peekNextStartedActivity());
    }

    @Test
    public void wrongPinShowsTheServersErrorAndClearsTheBox() throws Exception {
        Activity pin = pinScreen("4155509002");
        String right = Device.sServer.pinFor("+14155509002");
        ((EditText) pin.findViewById(R.id.control_input)).setText(right.equals("0000") ? "1111" : "0000");
        d.waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        // The dialog carries the server's message, while the toast carries the app's own string.
        assertEquals("The PIN is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(d.app.getString(R.string.error_pin_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((EditText) pin.findViewById(R.id.control_input)).length());
        assertFalse(pin.isFinishing());
        // A refused PIN leaves no token stored.
        assertNull(PrefHelper.getAuthToken());
    }

    @Test
    public void resendAfterTheCountdownThenTheFlashCallVerifies() throws Exception {
        final Activity pin = pinScreen("4155509003");
        TextView countdown = pin.findViewById(R.id.countdown), resend = pin.findViewById(R.id.resend_pin);
        assertFalse(resend.isShown());
        // Advancing the main looper's clock by 121 seconds runs the countdown's delayed callbacks
        // at once, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // the countdown ended: the resend link shows and a flash call is placed
        assertTrue(resend.isShown());
        assertFalse(countdown.isShown());
        // The app registering a receiver for ringing-call broadcasts is the sign that it is
        // waiting for the flash call.
        d.waitUntil("the flash call", () -> shadowOf(d.app).hasReceiverForIntent(call("+1")), 10000);
        resend.performClick();
        // Resend restarts the countdown, so the countdown showing again means the PIN was sent
        // again.
        d.waitUntil("the PIN sent again", countdown::isShown, 10000);
        assertNotNull(Device.sServer.pinFor("+14155509003"));
        // a call from another number is not the flash call
        d.app.sendBroadcast(call("+14155550000"));
        d.idle();
        // The server reports the number its flash call comes from. A ringing broadcast from that
        // number completes verification, after which the server no longer holds a PIN for the
        // phone.
        d.app.sendBroadcast(call(Device.sServer.flashCallFrom("+14155509003")));
        d.waitUntil("the call verified", pin::isFinishing, 10000);
        assertEquals("+14155509003", ProfileManager.getInstance().getPhone());
        assertNull(Device.sServer.pinFor("+14155509003"));
    }

    private static Intent call(String from) {
        // Builds the broadcast the platform sends when a call rings, carrying the caller's number.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, from);
    }

    @Test
    public void profileWithAPhotoFromTheGalleryCroppedIsSaved() throws Exception {
        Activity pin = pinScreen("4155509004");
        ((EditText) pin.findViewById(R.id.control_input)).setText(Device.sServer.pinFor("+14155509004"));
        d.waitUntil("the PIN accepted", pin::isFinishing, 10000);
        d.back();
        final Activity profile = d.next();
        File photo = new File(d.app.getCacheDir(), "beach.png");
        // A 120 by 90 solid blue PNG in the cache dir is the picture the gallery returns below.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.account_picture).performClick();
        d.idle();
        android.app.DialogFragment choice = (android.app.DialogFragment) profile.getFragmentManager().findFragmentByTag("dialog_fragment");
        ((ListView) choice.getView().findViewById(R.id.set_image_type_listView)).performItemClick(null, 1, 1);
        d.idle();
        // the gallery returns the photo picked
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // A second pending started intent is popped as well, before the pick result is delivered.
        shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivering RESULT_OK with the file's URI to the profile screen starts the cropper.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final Activity cropper = d.next();
        d.waitUntil("the photo to crop", () -> ((ImageView) cropper.findViewById(R.id.image)).getDrawable() != null, 10000);
        // the screen shows the frame: the crop box is drawn
        View screen = cropper.getWindow().getDecorView();
        // Drawing the window once runs the views' drawing, crop frame included, before Done is
        // pressed.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        cropper.findViewById(R.id.done).performClick();
        d.back();
        ((EditText) profile.findViewById(R.id.first_name)).setText("Ada");
        ((EditText) profile.findViewById(R.id.last_name)).setText("Photo");
        shadowOf(profile).clickMenuItem(R.id.continue_button);
        d.waitUntil("the profile saved", () -> shadowOf(profile).peekNextStartedActivity() != null, 10000);
        assertEquals("Photo", ProfileManager.getInstance().getLastName());
        // The locally saved avatar must match, byte for byte, what the server returns for this
        // user, which shows the cropped image was uploaded.
        byte[] uploaded = java.nio.file.Files.readAllBytes(new File(PrefHelper.getMeAvatarPath()).toPath());
        byte[] served = new java.net.URL("https://prod.app.example/s/users/" + ProfileManager.getInstance().getLayerId()
                + "/avatar").openStream().readAllBytes();
        assertTrue(uploaded.length > 0);
        assertTrue(java.util.Arrays.equals(uploaded, served));
    }

    @Test
    public void firstSyncFetchesTheAccountThenASecondStartResumesTheMainScreen() throws Exception {
        // Both accounts exist on the server before this device signs in as the first one. The
        // second account's message creates the conversation whose uuid the sync must bring down.
        Peer ada = Peer.signUp("4155509005", "Ada", "Sync"), bob = Peer.signUp("4155509006", "Bob", "Babbage");
        bob.sendTo(ada.layerId, "Welcome back");
        String conversation = bob.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
        // the same account on this device
        Activity pin = pinScreen("4155509005");
        ((EditText) pin.findViewById(R.id.control_input)).setText(Device.sServer.pinFor("+14155509005"));
        d.waitUntil("the PIN accepted", pin::isFinishing, 10000);
        d.back();
        final Activity profile = d.next();
        // For an existing account, the profile form comes prefilled from the server.
        assertEquals("Sync", ((EditText) profile.findViewById(R.id.last_name)).getText().toString());
        shadowOf(profile).clickMenuItem(R.id.continue_button);
        d.waitUntil("the profile saved", () -> shadowOf(profile).peekNextStartedActivity() != null, 10000);
        final Activity sync = d.next();
        assertEquals(AlrerelSyncingActivity.class.getName(), ActivityState.getSavedState(d.app).getComponent().getClassName());
        // The first sync gets a longer wait, 20 seconds, than the other steps.
        d.waitUntil("the first sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 20000);
        // conversations (1 of 1) fill the third quarter; the broadcast stage starts at 0 of its senders
        assertEquals(75, ((DonutSyncProgressView) sync.findViewById(R.id.syncProgressBar)).getProgress());
        assertEquals("75%", ((TextView) sync.findViewById(R.id.tvProgressPercent)).getText().toString());
        assertTrue(d.next() instanceof TabActivity);
        assertTrue(PrefHelper.isDeviceInitComplete());
        assertNotNull(DBHelper.getByFieldValue("serverConvUuid", conversation, Conversation.class));
        assertTrue(DBHelper.getDao(Bot.class).countOf() > 0);
        assertEquals(TabActivity.class.getName(), ActivityState.getSavedState(d.app).getComponent().getClassName());
        // After the process restarts, the saved state leads straight back to the main tab screen.
        assertTrue(restart() instanceof TabActivity);
    }

    /** The app's process ends, then the app is started from its icon; returns the screen that comes up. */
    private Activity restart() throws Exception {
        d.end();
        assertTrue(d.launch().isFinishing()); // the launcher opens the saved screen
        return d.next();
    }

    @Test
    public void editTheProfileFromSettings() throws Exception {
        // d.signUp runs the whole sign-up flow and returns the main screen.
        TabActivity tab = d.signUp("4155509007", "Ada", "Lovelace");
        Activity settings = settings(tab);
        shadowOf(settings).clickMenuItem(R.id.menu_edit);
        final Activity edit = d.next();
        assertEquals("Lovelace", ((EditText) edit.findViewById(R.id.last_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.last_name)).setText("Byron");
        ((EditText) edit.findViewById(R.id.position)).setText("Analyst");
        shadowOf(edit).clickMenuItem(R.id.save);
        d.waitUntil("the profile saved", edit::isFinishing, 10000);
        d.back();
        assertEquals("Ada Byron", ((TextView) settings.findViewById(R.id.full_name)).getText().toString());
        assertEquals("Analyst", ((TextView) settings.findViewById(R.id.occupation)).getText().toString());
        assertEquals("Analyst", ProfileManager.getInstance().getPosition());
    }

    /** From the main screen's More tab, the settings screen. */
    private Activity settings(TabActivity tab) {
        // Page index 4 of the tab pager is the More tab.
        tab.getViewPager().setCurrentItem(4);
        d.idle();
        tab.findViewById(R.id.user_profile_container).performClick();
        return d.next();
    }

    @Test
    public void companyAppLockAsksToCreateAPinThenForItAtTheNextStart() throws Exception {
        Peer ada = Peer.signUp("4155509008", "Ada", "Vault");
        // The email sign-up and its activation, using the server-issued code, put the account
        // under a company policy before this device signs in.
        ada.call("POST", "/sign_ups.json", "{\"email\":\"ada@vault.example\"}");
        ada.call("POST", "/v1/email_sign_ups/activate.json", "{\"email\":\"ada@vault.example\",\"activation_code\":\""
                + Device.sServer.pinFor("ada@vault.example") + "\"}");
        d.signUp("4155509008", "Ada", "Vault");
        // the company's policy, stored at activation
        assertTrue(PrefHelper.isAppLockPinEnabled());
        assertTrue(PrefHelper.shouldHideCalendarFeature());
        // The lock dialog appears only at the next start, not right after sign-up.
        restart();
        android.support.v7.app.AlertDialog lock = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        // Creating the PIN takes two entries. 1234 then 4321 is refused with a toast and the
        // dialog stays open; 1234 twice stores the PIN and closes it.
        lockPin(lock, "1234");
        lockPin(lock, "4321");
        assertEquals("Pins do not match", ShadowToast.getTextOfLatestToast());
        lockPin(lock, "1234");
        lockPin(lock, "1234");
        assertEquals("1234", PrefHelper.getAppLockPin());
        assertFalse(lock.isShowing());
        restart();
        lock = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // At the next start the stored PIN is asked for: a wrong one leaves the dialog up, and the
        // right one closes it.
        lockPin(lock, "9999");
        assertTrue(lock.isShowing());
        lockPin(lock, "1234");
        assertFalse(lock.isShowing());
    }

    private void lockPin(android.support.v7.app.AlertDialog lock, String pin) {
        ((EditText) lock.findViewById(R.id.control_input)).setText(pin);
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
    }

    /** Signs up; returns once the app's version is registered and its socket takes control events. */
    private TabActivity signUpListening(String number) throws Exception {
        TabActivity tab = d.signUp(number, "Ada", "Version");
        // Waits until the installed build number is recorded as sent to the server, so that later
        // announcements are compared against it.
        d.waitUntil("the version registered", () -> PrefHelper.isCurrentVersionUpdatedToServer(installed()), 10000);
        String me = ProfileManager.getInstance().getLayerId();
        // Update and logout events arrive over the socket, so the tests must wait for this device
        // to join the control channel.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "control"), 15000);
        return tab;
    }

    private int installed() {
        // The installed build number, the base that announced builds are set above.
        return AbstractAppsUpdatedActivity.getVersion(d.app);
    }

    /** A build newer than any the server knows of from this JVM's tests. */
    private static int sNewer;

    @Test
    public void forcedUpdateAnnouncedOverTheSocketCannotBeDismissed() throws Exception {
        final TabActivity tab = signUpListening("4155509009");
        // ++sNewer makes each announced build higher than any earlier one in this run. With an
        // installed build of 40, this test announces 41 and the next one 42.
        Peer.signUp("4155509010", "Release", "Desk").call("POST", "/admin/app_versions.json", "{\"version\":{\"version_code\":"
                + (installed() + ++sNewer) + ",\"version_name\":\"9.1\",\"message\":\"A security fix\",\"force\":true}}");
        d.waitUntil("the prompt", () -> tab.getFragmentManager().findFragmentByTag("update_dialog") != null, 10000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A security fix", shadowOf(prompt).getMessage().toString());
        assertTrue(shadowOf(prompt).getTitle().toString().contains("9.1"));
        // A forced update shows no Later button and cannot be cancelled.
        assertFalse(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(prompt).isCancelable());
    }

    @Test
    public void optionalUpdateClosedWithLaterIsNotOfferedAgain() throws Exception {
        final TabActivity tab = signUpListening("4155509011");
        // another device runs a newer build
        Peer.signUp("4155509012", "Bob", "Newer").call("PUT", "/devices/register_version.json",
                "{\"device\":{\"current_version\":\"9.2\",\"internal_build\":" + (installed() + ++sNewer) + "}}");
        // A newer build reported by another device is enough to bring up the prompt, with no admin
        // release.
        d.waitUntil("the prompt", () -> tab.getFragmentManager().findFragmentByTag("update_dialog") != null, 10000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button, Later, closes the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        d.idle();
        assertNull(tab.getFragmentManager().findFragmentByTag("update_dialog"));
        // Pausing and resuming the top activity re-runs whatever happens on resume; the prompt
        // must still stay away.
        d.stack.get(d.stack.size() - 1).pause().resume();
        d.idle();
        assertNull(tab.getFragmentManager().findFragmentByTag("update_dialog"));
    }

    /** Settings, then the advanced stats list, and a tap on one of its rows. */
    private void advancedStats(TabActivity tab, final int row) throws Exception {
        settings(tab).findViewById(R.id.advanced_stats).performClick();
        final RecyclerView rows = d.next().findViewById(R.id.recycler);
        // Scrolling first makes the recycler create the holder for that position.
        rows.scrollToPosition(row);
        d.waitUntil("the row", () -> rows.findViewHolderForAdapterPosition(row) != null, 5000);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        d.idle();
        // The tapped row asks for confirmation, and OK is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logOutFromAdvancedStatsClearsTheAccountAndShowsTheSignUpForm() throws Exception {
        // Row 17 is the log-out entry and row 16, in the next test, is reset, so both tests depend
        // on the list order.
        advancedStats(d.signUp("4155509013", "Ada", "Leaves"), 17);
        d.waitUntil("the sign-up screen", () -> shadowOf(d.app).peekNextStartedActivity() != null, 10000);
        assertNull(PrefHelper.getAuthToken());
        assertNull(ActivityState.getSavedState(d.app));
        // Logging out also wipes local data, bots included.
        assertEquals(0, DBHelper.getDao(Bot.class).countOf());
        assertTrue(d.next().findViewById(R.id.phone_number).isShown());
    }

    @Test
    public void resetFromAdvancedStatsSyncsTheAccountAgain() throws Exception {
        advancedStats(d.signUp("4155509014", "Ada", "Resets"), 16);
        String token = PrefHelper.getAuthToken();
        d.waitUntil("the sync screen", () -> shadowOf(d.app).peekNextStartedActivity() != null, 10000);
        final Activity sync = d.next();
        assertTrue(sync instanceof AlrerelSyncingActivity);
        d.waitUntil("the sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 20000);
        assertTrue(d.next() instanceof TabActivity);
        // Reset keeps the session: the token is unchanged while the data is synced again.
        assertEquals(token, PrefHelper.getAuthToken());
        assertTrue(DBHelper.getDao(Bot.class).countOf() > 0);
        // Broadcast senders arrive after the main screen appears, so this waits for the sender
        // with one unread card.
        d.waitUntil("the broadcast sender and its unread card", () -> {
            BroadcastSender news = DBHelper.getByFieldValue(BroadcastSender.Columns.DISPLAY_NAME, "Example News", BroadcastSender.class);
            return news != null && news.getUnreadCardCount() == 1;
        }, 15000);
    }

    @Test
    public void logoutFromTheDashboardEndsTheSessionOnTheDevice() throws Exception {
        signUpListening("4155509015");
        // An admin account logs this user out from the server side. The device learns of it over
        // the socket and returns to the landing screen.
        Peer.signUp("4155509016", "Admin", "Desk").call("POST", "/admin/users/" + ProfileManager.getInstance().getLayerId()
                + "/logout.json", "{}");
        d.waitUntil("the sign-up screen", () -> shadowOf(d.app).peekNextStartedActivity() != null, 10000);
        assertNull(PrefHelper.getAuthToken());
        assertTrue(d.next() instanceof LandingActivity);
    }
}
