/*
 * Base activity that, on creation, queues a registration job and sends the installed version code
 * and name when a logged-in user's current version is not yet marked as sent. It then starts the
 * group admin, avatar-only contact, company bot and default bot syncs whose stored state is
 * neither "In process" nor "Done". A static count of started activities lets the first start
 * create the shared avatar pools and ask for the app lock PIN, and lets the last stop drop the
 * pools. Each resume checks the rooted-device block and the pending-update prompt, and registers
 * an app-updated receiver that onPause removes.
 */
package com.alrerel.android.ui;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.util.Pools;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.DeviceController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.RootUtil;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.ConversationIconView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import timber.log.Timber;

public abstract class AbstractAppsUpdatedActivity extends AppCompatActivity {
    /**
     * Counts activities of this type between onStart and onStop, shared by all subclasses. Android
     * starts the next screen before stopping the previous one, so opening B from A goes 1, 2, 1
     * and never back to 0. The pools and the PIN prompt are therefore not redone while moving
     * between screens.
     */
    public static int runningActivitiesCount = 0;

    // __________________________________
    //
    // Constants
    // __________________________________

    private static final String TAG = AbstractAppsUpdatedActivity.class.getName();


    // __________________________________
    //
    // Instance Attributes
    // __________________________________

    private BroadcastReceiver mAppsUpdatedRec;


    // __________________________________
    //
    // Overriden Methods
    // __________________________________

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The job is queued and the version recorded only when shouldRegisterVersion holds: a
        // stored auth token, a nonzero version code, this version not yet marked as sent, and
        // enableUpdateApp returning true.
        if (shouldRegisterVersion()) {
            Timber.d("Request to register to version");
            Intent i = new Intent();
            ComponentName comp = new ComponentName(getPackageName(), RegisterGcmIntentService.class.getName());
            i.setComponent(comp);
            // The job id is read from an integer resource, so every enqueue for this service uses
            // the same id.
            JobIntentService.enqueueWork(this, comp, this.getResources().getInteger(R.integer.register_gcm_service), i);
            final DeviceController controller = DeviceController.getInstance();
            controller.updateCurrentVersion(getVersion(this), getVersionString(this));
            // Stored as epoch milliseconds; the UTC calendar makes the zone explicit but does not
            // change the millisecond value.
            PrefHelper.setAppLastUpdatedOn(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
        }
        Timber.d("Is device init complete: " + PrefHelper.isDeviceInitComplete());
        // Syncs run once device init is complete, or on the run where a new version is being
        // registered.
        if (PrefHelper.isDeviceInitComplete() || shouldRegisterVersion()) {
            String groupAdminSyncState = PrefHelper.getGroupAdminSyncState();
            Timber.d("Group admins sync state: " + groupAdminSyncState);
            // Each of these guards skips a sync whose stored state is "In process" or "Done"; any
            // other stored value starts that sync.
            if (!groupAdminSyncState.equals("In process") && !groupAdminSyncState.equals("Done")) {
                    ConversationManager.getInstance().syncGroupAdmins();
            }
            // Avatar-only contacts are synced only after the main contact sync has been recorded.
            if (PrefHelper.isContactsSynced()) {
                String avatarOnlyContactsSync = PrefHelper.getAvatarOnlyContactsSyncState();
                if (!avatarOnlyContactsSync.equals("In process") && !avatarOnlyContactsSync.equals("Done")) {
                    ContactsManager.getInstance().syncAvatarOnlyContacts();
                }
            }
            String companyBotsSyncState = PrefHelper.getCompanyBotsSyncState();
            String deafultBotsSyncState = PrefHelper.getBotsSyncState();
            String resyncBots = PrefHelper.isBotsResyncForBotTypeDone();
            // Clears the stored company bot state on every pass through here, while the value read
            // above still guards this pass.
            PrefHelper.setCompanyBotsSyncState("");
            // Until the bot-type resync state is "In process" or "Done", the company state read
            // above is discarded, so syncCompanyBots runs. Once it is, the saved company state
            // decides.
            if (!resyncBots.equals("In process") && !resyncBots.equals("Done")) {
                companyBotsSyncState = "";
            }
            if (!companyBotsSyncState.equals("In process") && !companyBotsSyncState.equals("Done")) {
                    BotsManager.getInstance().syncCompanyBots();
            }
            Timber.d("defaultBots sync state: " + deafultBotsSyncState);
            if (!deafultBotsSyncState.equals("In process") && !deafultBotsSyncState.equals("Done")) {
                    BotsManager.getInstance().syncDefaultBots();
            }
        }

        //Use UP arrow instead of back arrow
        if (!(this instanceof CompanyContactsCardActivity)) {
            ActionBar bar = getSupportActionBar();
            // Sets the custom up indicator only from JELLY_BEAN_MR2 on, matching the TargetApi on
            // onCreate, and never for tab activities or the contacts card activity.
            if (bar != null && !(this instanceof TabActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                bar.setHomeAsUpIndicator(R.drawable.backbutton2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The rooted check runs before the update prompt on each resume, so both dialogs can show.
        showRootedBlockedPopupIfRequired();

        showUpdateAppPopupIfRequired();

        // The field is null after every onPause, so a fresh receiver is registered on each resume.
        if (mAppsUpdatedRec == null) {
            registerReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        runningActivitiesCount++;
        // Only the step from 0 to 1 builds new pools of 20 entries each and asks for the PIN;
        // later starts reuse what exists.
        if (runningActivitiesCount == 1) {
            ConversationIconView.normalAvatarPool = new Pools.SimplePool<>(20);
            ConversationIconView.tinyAvatarPool = new Pools.SimplePool<>(20);
            if (PrefHelper.isAppLockPinEnabled()) {
                String appLockPin = PrefHelper.getAppLockPin();
                // The lock is enabled but no PIN is stored yet, so the create flow runs instead of
                // verification.
                if (appLockPin == null) {
                    createAppLockPin();
                } else {
                    showAppPinVerifyDialog();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable, heavily dimmed dialog that stays open until the typed text equals
     * the stored PIN; a wrong entry only clears the field.
     */
    private void showAppPinVerifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogview = LayoutInflater.from(this).inflate( R.layout.app_pin_verify_dialog, null);
        builder.setView(dialogview);
        builder.setTitle(R.string.confirm_pin_title);
        builder.setCancelable(false);
        // The button gets a null listener here and its real listener in onShow, so a click does
        // not close the dialog by default and closing is left to that listener.
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // The four circles show how many characters have been typed; the text watcher below
        // refreshes them after each change.
        final List<ImageView> mCircles = new ArrayList<>(4);
        mCircles.add( (ImageView)dialogview.findViewById( R.id.circle1 ));
        mCircles.add((ImageView)dialogview.findViewById( R.id.circle2 ));
        mCircles.add( (ImageView)dialogview.findViewById( R.id.circle3 ));
        mCircles.add((ImageView)dialogview.findViewById( R.id.circle4 ));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.9f);
        EditText input = (EditText) dialogview.findViewById( R.id.control_input);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Asks for the soft keyboard whenever focus on the input changes.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });
        input.requestFocus();
        Ui.showKeyboard(dialogview);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed length fills the circles from the left. With "12" typed, circles 0
                // and 1 get the filled drawable and 2 and 3 the empty one; any length of four or
                // more fills all four.
                int length = s.toString().trim().length();
                for (int i = 0; i < mCircles.size(); i++) {
                    if(i<length) {
                        mCircles.get(i).setBackgroundResource(R.drawable.phone_verification_pin);
                    } else {
                        mCircles.get(i).setBackgroundResource(R.drawable.ui_cell_pin);
                    }
                }
            }
        });

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final AlertDialog alertDialog = (AlertDialog) dialog;
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EditText input = (EditText) alertDialog.findViewById(R.id.control_input);
                        // The check is an exact string match. On a mismatch the field is cleared,
                        // which also empties the circles through the text watcher.
                        if(input.getText().toString().equals(PrefHelper.getAppLockPin())) {
                            alertDialog.dismiss();
                        } else {
                            input.setText("");
                        }
                    }
                });
            }
        });
        // Set before show so the keyboard can come up with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    /**
     * Uses the same dialog layout as verification but in two steps. A first four-character entry
     * is kept and the title switches to confirm, and a second matching entry is saved as the app
     * lock PIN.
     */
    private void createAppLockPin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogview = LayoutInflater.from(this).inflate( R.layout.app_pin_verify_dialog, null);
        builder.setView(dialogview);
        builder.setTitle(R.string.create_pin_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.create();
        final List<ImageView> mCircles = new ArrayList<>(4);
        mCircles.add( (ImageView)dialogview.findViewById( R.id.circle1 ));
        mCircles.add((ImageView)dialogview.findViewById( R.id.circle2 ));
        mCircles.add( (ImageView)dialogview.findViewById( R.id.circle3 ));
        mCircles.add((ImageView)dialogview.findViewById( R.id.circle4 ));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.9f);
        EditText input = (EditText) dialogview.findViewById( R.id.control_input);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });
        input.requestFocus();
        Ui.showKeyboard(dialogview);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.toString().trim().length();
                for (int i = 0; i < mCircles.size(); i++) {
                    if(i<length) {
                        mCircles.get(i).setBackgroundResource(R.drawable.phone_verification_pin);
                    } else {
                        mCircles.get(i).setBackgroundResource(R.drawable.ui_cell_pin);
                    }
                }
            }
        });

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final AlertDialog alertDialog = (AlertDialog) dialog;
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    // State of the two-step entry, kept per dialog: whether a first entry was
                    // accepted, and what it was.
                    boolean reConfirming = false;
                    String previousPin;
                    @Override
                    public void onClick(View view) {
                        EditText input = (EditText) alertDialog.findViewById(R.id.control_input);
                        String pin = input.getText().toString();
                        // Any entry that is not exactly four characters long is cleared, and the
                        // current step is kept.
                        if(pin.length() ==4) {
                            if(reConfirming) {
                                if(pin.equals(previousPin)) {
                                    PrefHelper.setAppLockPin(pin);
                                    Toast.makeText(AbstractAppsUpdatedActivity.this, "Pin created successfully!", Toast.LENGTH_LONG).show();
                                    alertDialog.dismiss();
                                } else {
                                    // A mismatch returns to the first step. For example, 1234
                                    // followed by 1243 shows "Pins do not match", clears the field
                                    // and restores the create title.
                                    Toast.makeText(AbstractAppsUpdatedActivity.this, "Pins do not match", Toast.LENGTH_LONG).show();
                                    reConfirming = false;
                                    previousPin = null;
                                    input.setText("");
                                    alertDialog.setTitle(R.string.create_pin_title);
                                }
                            } else {
                                // First accepted entry: remember it and ask for it again under the
                                // confirm title.
                                reConfirming = true;
                                input.setText("");
                                alertDialog.setTitle(R.string.confirm_pin_title);
                                previousPin = pin;
                            }
                        } else {
                            input.setText("");
                        }
                    }
                });
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }



    @Override
    protected void onStop() {

        // Decremented before super.onStop. When the last started activity stops, the pools are
        // dropped and the next first start creates new ones.
        runningActivitiesCount--;
        if (runningActivitiesCount == 0) {
            ConversationIconView.normalAvatarPool = null;
            ConversationIconView.tinyAvatarPool = null;
        }
        super.onStop();

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Unregisters and clears the receiver, so update broadcasts are handled only while the
        // activity is resumed.
        if (mAppsUpdatedRec != null) {
            Ui.unlistenBroadcast(this, mAppsUpdatedRec);
            mAppsUpdatedRec = null;
        }
    }


    // __________________________________
    //
    // Custom Methods
    // __________________________________


    private boolean shouldRegisterVersion() {
        final int version = getVersion(this);
        // False when no auth token is stored, when the version code could not be read (0), when
        // this version is already marked as sent, or when a subclass disables updates.
        return !TextUtils.isEmpty(PrefHelper.getAuthToken()) && !PrefHelper.isCurrentVersionUpdatedToServer(getVersion(this)) && version != 0 && enableUpdateApp();
    }

    private void registerReceiver() {
        // Every app-updated broadcast rechecks the update prompt with the same rules as onResume.
        mAppsUpdatedRec = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                showUpdateAppPopupIfRequired();
            }
        };
        Ui.listenBroadcast(this, mAppsUpdatedRec, new IntentFilter("com.alrerel.action.ACTION_APPLICATION_UPDATED"));
    }

    public static int getVersion(final Context context) {

        // Stays 0 if the package lookup fails; shouldRegisterVersion treats 0 as an unknown
        // version.
        int v = 0;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.crashlyticsLog(e);
        }
        return v;
    }

    public static String getVersionString(final Context context) {

        // Returns null when the lookup fails, whereas getVersionName returns an empty string.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtils.crashlyticsLog(context.getClass().getName(), "Fetching version name error");
            LogUtils.crashlyticsLog(e);
        }
        return versionName;
    }

    protected String getVersionName() {
        // Any exception from the lookup is ignored and the empty string is returned.
        String name = "";
        try {
            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {

        }
        return name;
    }

    private void showRootedBlockedPopupIfRequired() {
        // When rooted devices are blocked and this device is rooted, app data is cleared on a
        // background task, ignoring any exception. A fully dimmed, non-cancelable dialog with no
        // buttons is then shown over the screen.
        if (PrefHelper.shouldBlockRootedDevices(false) && RootUtil.isDeviceRooted()) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        AlrerelApp.clearApplicationData();
                    } catch ( Exception e) {
                    }
                    return null;
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.rooted_blocked);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(1f);
            dialog.show();
        }
    }


    private void showUpdateAppPopupIfRequired() {
        // The prompt needs a pushed version code above the installed one and a pushed name, and
        // then a forced update or a prompt the user has not closed. For example, with 40 installed
        // and 42 pushed, not forced and already closed, nothing is shown.
        if (PrefHelper.getPushAppVersionCode() > getVersion(this)) {
            if (PrefHelper.getPushAppVersionName() != null && (PrefHelper.getPushAppVersionForce() || !PrefHelper.getPushAppVersionUserClosed())) {
                DialogFragment dialogFragment = AppUpdatedDialogFragment.newInstance();
                dialogFragment.show(getFragmentManager(), "update_dialog");
            }
        }
    }

    /**
     * Subclasses can return false to skip version registration on create; the syncs still run when
     * device init is complete.
     */
    public boolean enableUpdateApp() {
        return true;
    }
}
