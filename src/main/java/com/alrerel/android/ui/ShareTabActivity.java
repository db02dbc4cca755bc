/*
 * Routes shared content and deeplinks to a chat: when a conversation or contact can be resolved,
 * it opens ChatActivity with the prepared share intent and finishes; otherwise it shows a pager of
 * conversation and contact tabs so a recipient can be picked. The launching intent is kept as
 * shareIntent, rewritten with an action, extras or stream URIs, and exposed through getShareIntent
 * until consumeShareIntent clears it. Media shares go through a picker chosen by MIME type, whose
 * callbacks fill EXTRA_STREAM and dismiss the progress dialog. The ServiceBinder is bound in
 * onStart and released in onStop, and contact searches are sent over it.
 */
package com.alrerel.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;

import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.custom.view.AlrerelPager;
import com.alrerel.android.custom.view.AlrerelTabStrip;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.ui.adapters.TabsPagerAdapter;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.ForeignCollection;
import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenAudio;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.kbeanie.multipicker.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class ShareTabActivity extends AbstractBaseActivity implements
        ImagePickerCallback,
        VideoPickerCallback,
        AudioPickerCallback,
        FilePickerCallback,
        CompanyContactSearcher{

    private final static String TAG = ShareTabActivity.class.getName();
    /**
     * Built once when the class loads and shared by every instance; both tabs point at the same
     * extras Bundle, which carries "for_share" set to true.
     */
    private static List<TabsPagerAdapter.TabInfo> sTabsList = Lists.newArrayList();
    static {
        Bundle extras = new Bundle();
        extras.putBoolean("for_share", true);

        Bundle extrasForGroup = new Bundle();
        extrasForGroup.putBoolean("for_share", true);
        extrasForGroup.putBoolean("for_group_only", true);

        sTabsList.add(new TabsPagerAdapter.TabInfo(
                ConversationListFragment.class, extras,
                R.drawable.ui_icon_top_bar_messages,
                R.drawable.ui_icon_top_bar_messages,
                11111));

        sTabsList.add(new TabsPagerAdapter.TabInfo(
                AllContactsFragment.class, extras,
                R.drawable.ui_icon_top_bar_contacts,
                R.drawable.ui_icon_top_bar_contacts,
                11113));

    }

    /**
     * Holds the same Intent object as getIntent(), so extras later put on getIntent() also travel
     * with it; it becomes null after consumeShareIntent.
     */
    private Intent shareIntent;

    @BindView(R.id.pager)
    AlrerelPager mPager;

    @BindView(R.id.tabs)
    AlrerelTabStrip mTabs;
    private ServiceBinder mServiceBinder;
    /**
     * Replaced on each showProgressDialog call and set back to null by hideProgressDialog.
     */
    private ProgressDialog pDialog;
    /**
     * action and type are set only when the launching intent has both a MIME type and an action;
     * otherwise type stays null and handleMultipleShares starts no picker.
     */
    private String action;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state leads to the account prompt, and no layout or tabs are set up.
        Intent intent = ActivityState.getSavedState(this);
        // Created before the null check, so onStart and onStop always have a binder to use.
        mServiceBinder = new ServiceBinder(this, "**");

        if (intent == null) {
            showAccountNotSetupPrompt();
        } else {
            setContentView(R.layout.activity_share_tab);
            mPager.setAdapter(new TabsPagerAdapter(this, sTabsList));
            
            // The extra is removed after use, so the shared intent later handed to ChatActivity no
            // longer carries "tab_position".
            mPager.setCurrentItem(getIntent().getIntExtra("tab_position", 0));
            getIntent().removeExtra("tab_position");

            // A limit of 3 is more than the two tabs, so both pages stay alive while switching.
            mPager.setOffscreenPageLimit(3);
            mTabs.setViewPager(mPager);

            shareIntent = getIntent();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setIcon(R.drawable.app_icon);
                actionBar.setTitle(R.string.select_contact);
            }
            if (getIntent() != null && getIntent().getType() != null && getIntent().getAction() != null) {
                type = getIntent().getType();
                action = getIntent().getAction();
                LogUtils.d(this.getClass().getName(), "Share Action: " + action + " Type: " + type);
            }
            String convUUID = getIntent().getStringExtra("conversation_uuid");

            // The "{self}" placeholder is replaced with the value held in
            // ChatViewFragment.currentConvUUID.
            if ("{self}".equals(convUUID)){
                convUUID = ChatViewFragment.currentConvUUID;
            }

            // Lookup tries the local uuid first and then the server uuid. A group opens by
            // conversation id; a one-to-one chat opens with the first member's contact. finish
            // runs whenever a conversation matched, and if none matched the activity stays on the
            // tabs.
            if (!TextUtils.isEmpty(convUUID)) {
                Conversation c = ConversationManager.getInstance().getConversationByUuidAndSecret(convUUID, false);
                if (c == null) {
                    c = ConversationManager.getInstance().getConversationByServerUuidAndSecret(convUUID, false);
                }
                if (c != null) {
                    if (c.isGroup()) {
                        ChatActivity.open(this, 102,
                                convUUID,
                                c.getConvName(),
                                String.valueOf(c.getId()), shareIntent);
                    } else {
                        AlrerelContact contact = null;
                        List<Member> members = c.getMembersAsList();
                        if (!members.isEmpty()) {
                            contact = members.get(0).getContact();
                        }
                        if (contact != null) {
                            ChatActivity.open(this, c.getUuid(), contact, c.isGroup(),
                                    String.valueOf(c.getId()), shareIntent);
                        }
                    }
                    finish();
                }

            } else {
                // Set only in the text deeplink branch, where it decides whether the not-found
                // alert is shown.
                boolean found = false;
                Uri deeplinkData = getIntent().getData();
                LogUtils.d(TAG, "Deeplink URL: "+deeplinkData);
                if (deeplinkData != null) {
                    // Any URI whose text contains "share/attachment" anywhere counts as an
                    // attachment share.
                    boolean isShareIntent = deeplinkData.toString().contains("share/attachment");

                    // Defaults to true; a "single_top" extra overrides it, and only the text
                    // branch forwards it.
                    boolean isSingleTop = true;

                    if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("single_top")){
                        isSingleTop = getIntent().getExtras().getBoolean("single_top");
                    }

                    if (isShareIntent){
                        // Only a null extra falls back to the query parameter; an empty extra
                        // stays empty, so no conversation is looked up.
                        if (convUUID == null){
                            convUUID = deeplinkData.getQueryParameter("conversation_uuid");
                        }
                        if ("{self}".equals(convUUID)){
                            convUUID = ChatViewFragment.currentConvUUID;
                        }
                        // The action is set on shareIntent, and the same value goes into
                        // "share_action" on getIntent(), which is the same object.
                        shareIntent.setAction("action_new_attachment");

                        getIntent().putExtra("share_action", "action_new_attachment");

                        // The last path segment picks "share_type": for example
                        // ".../share/attachment/video" gives 2; a segment not listed leaves
                        // "share_type" unset.
                        String attachmentType = deeplinkData.getLastPathSegment();

                        if ("image".equals(attachmentType)){
                            getIntent().putExtra("share_type", 1);
                        }
                        else if ("video".equals(attachmentType)){
                            getIntent().putExtra("share_type", 2);
                        }
                        else if ("gallery".equals(attachmentType)){
                            getIntent().putExtra("share_type", 3);
                        }
                        else if ("contact".equals(attachmentType)){
                            getIntent().putExtra("share_type", 5);
                        }
                        else if ("file".equals(attachmentType)){
                            getIntent().putExtra("share_type", 11);
                        }
                        else if ("location".equals(attachmentType)){
                            getIntent().putExtra("share_type", 4);
                        }

                        if ("{self}".equals(convUUID)){
                            convUUID = ChatViewFragment.currentConvUUID;
                        }

                        // Same lookup as above, but the first member comes from the collection's
                        // iterator. With no match the activity stays on the tabs, with the
                        // attachment action already set.
                        if (!TextUtils.isEmpty(convUUID)) {
                            Conversation c = ConversationManager.getInstance().getConversationByUuidAndSecret(convUUID, false);
                            if (c == null) {
                                c = ConversationManager.getInstance().getConversationByServerUuidAndSecret(convUUID, false);
                            }

                            if (c != null) {
                                if (c.isGroup()) {
                                    ChatActivity.open(this, 102,
                                            convUUID,
                                            c.getConvName(),
                                            String.valueOf(c.getId()),
                                            shareIntent);
                                } else {
                                    AlrerelContact contact = null;
                                    ForeignCollection<Member> members = c.getMembers();
                                    if (!members.isEmpty()){
                                        contact = members.iterator().next().getContact();
                                    }
                                    if (contact != null) {
                                        ChatActivity.open(this, c.getUuid(), contact, c.isGroup(),
                                                String.valueOf(c.getId()), shareIntent);
                                    }
                                }
                                finish();
                            }
                        }
                    } else {

                        // Text-share deeplinks carry the message as the last path segment,
                        // which Uri already returns URL-decoded. For example, "hello%20there"
                        // becomes "hello there".
                        String sendText = deeplinkData.getLastPathSegment();
                        Timber.d("deeplink: "+sendText);
                        // The first parameter whose name equals "user_uuid" or contains
                        // "user_email" or "conversation_uuid" wins, in the order
                        // getQueryParameterNames yields them; for example "?user_email=a" sets
                        // convUUID to "a".
                        Set<String> queryParams = deeplinkData.getQueryParameterNames();
                        for (String queryParam : queryParams) {
                            if (queryParam.equals("user_uuid") || queryParam.contains("user_email")
                                    || queryParam.contains("conversation_uuid")) {
                                convUUID = deeplinkData.getQueryParameter(queryParam);
                                break;
                            }
                        }
                        LogUtils.d(TAG,"ID: "+convUUID);
                        // Unlike the earlier branches, an empty id here also falls back to
                        // ChatViewFragment.currentConvUUID.
                        if(TextUtils.isEmpty(convUUID) || "{self}".equals(convUUID)){
                            convUUID = ChatViewFragment.currentConvUUID;
                        }
                        // A null segment means the URI has no path, and the share is handled as
                        // media instead.
                        if(sendText != null) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                            shareIntent.putExtra("single_top", isSingleTop);
                            // With no id at all, nothing opens and the tabs remain, with
                            // shareIntent already set up as a text send.
                            if (!TextUtils.isEmpty(convUUID)) {
                                LogUtils.d(TAG,"Checking for conversations");
                                Conversation c = ConversationManager.getInstance().getConversationByUuidAndSecret(convUUID, false);
                                if (c == null) {
                                    c = ConversationManager.getInstance().getConversationByServerUuidAndSecret(convUUID, false);
                                }
                                if (c != null) {
                                    LogUtils.d(TAG,"Conversation Found");
                                    // found becomes true as soon as a conversation matches, so a
                                    // one-to-one conversation with no member contact opens
                                    // nothing, shows no alert and leaves the tabs visible.
                                    found = true;
                                    if (c.isGroup()) {
                                        ChatActivity.open(this, 102,
                                                convUUID,
                                                c.getConvName(),
                                                String.valueOf(c.getId()), shareIntent);
                                        finish();
                                    } else {
                                        AlrerelContact contact = null;
                                        List<Member> members = c.getMembersAsList();
                                        if (!members.isEmpty()) {
                                            contact = members.get(0).getContact();
                                        }
                                        if (contact != null) {
                                            ChatActivity.open(this, c.getUuid(), contact, c.isGroup(),
                                                    String.valueOf(c.getId()), shareIntent);
                                            finish();
                                        }
                                    }

                                } else {
                                    LogUtils.d(TAG,"Checking for Contact");
                                    // With no conversation, the id is tried as a layer id and then
                                    // as a primary email; the chat opens with the contact's uuid
                                    // and a null conversation id.
                                    AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(convUUID);
                                    if (contact == null) {
                                        contact = ContactsManager.getInstance().getContactByPrimaryEmail(convUUID);
                                    }
                                    LogUtils.d(TAG,"Contact: "+(contact == null ? "Contact null" : contact));
                                    if (contact != null) {
                                        found = true;
                                        ChatActivity.open(this, contact.getUuid(), contact, false, null, shareIntent);
                                        finish();
                                    }
                                }
                                if (!found) {
                                    // The alert names the unresolved id, and pressing its button
                                    // closes the activity.
                                    Ui.alert(this, "Problem with deeplink. \n\n" + convUUID + " not found.",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                    return;
                                }

                            }
                        }
                        else {
                            // Reached when the URI has no last path segment; the branch below
                            // handles launches without any deeplink URI.
                            handleMultipleShares();
                        }
                    }
                } else {
                    handleMultipleShares();
                }
            }
        }
    }

    public ServiceBinder getServiceBinder() {
        return mServiceBinder;
    }

    @Override
    public void searchCompanyContact(ContactSearchRequest contactSearchRequest) {
        getServiceBinder().sendMessage(getServiceBinder().obtainMessage(102, contactSearchRequest));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mServiceBinder.startAndBind();
    }

    @Override
    protected void onStop() {
        // Releases what onStart bound; onStop checks for null before doing so.
        if (mServiceBinder != null) {
            mServiceBinder.release();
        }
        super.onStop();
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    public Intent getShareIntent() {
        return shareIntent;
    }

    /**
     * After this call getShareIntent returns null.
     */
    public void consumeShareIntent() {
        this.shareIntent = null;
    }

    private void showAccountNotSetupPrompt() {
        // The transparent theme is set before the dialog is built, so only the dialog appears; its
        // button closes the activity.
        setTheme(R.style.Theme_Transparent);
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.error_no_signup);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    public void openVerifyEmail(View v) {
        Ui.startActivity(this, VerifyEmailActivity.class, 1000);
    }

    public AlrerelTabStrip getTabs() {
        return mTabs;
    }


    /**
     * The dismissal is posted with runOnUiThread, so this callback can arrive on any thread.
     */
    @Override
    public void onError(String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    private void showProgressDialog (String message) {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(R.string.please_wait);
        pDialog.setMessage(message);
        pDialog.show();
    }
    private void hideProgressDialog () {
        // Dismisses only a dialog that is showing, but always drops the reference, so a second
        // call does nothing.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        pDialog = null;
    }

    // Picks the shared media with the picker matching its MIME type; results arrive in the callbacks.
    private void handleMultipleShares() {
        if (type == null) {
            // No MIME type was recorded, so no picker is started.
        } else if (type.startsWith("image")) {
            showProgressDialog(getString(R.string.exporting_file));
            final ImagePicker pickerM = new ImagePicker(this);
            pickerM.setImagePickerCallback(this);
            pickerM.submit(IntentUtils.getPickerIntentForSharing(getIntent()));
        } else if (type.startsWith("video")) {
            showProgressDialog(getString(R.string.exporting_file));
            final VideoPicker pickerM = new VideoPicker(this);
            pickerM.setVideoPickerCallback(this);
            pickerM.submit(IntentUtils.getPickerIntentForSharing(getIntent()));
        } else if (type.startsWith("application") || type.startsWith("file") || type.startsWith("*")) {
            showProgressDialog(getString(R.string.exporting_file));
            final FilePicker pickerM = new FilePicker(this);
            pickerM.setFilePickerCallback(this);
            pickerM.submit(IntentUtils.getPickerIntentForSharing(getIntent()));
        } else if (type.startsWith("audio")) {
            showProgressDialog(getString(R.string.exporting_file));
            final AudioPicker pickerM = new AudioPicker(this);
            pickerM.setAudioPickerCallback(this);
            pickerM.submit(IntentUtils.getPickerIntentForSharing(getIntent()));
        }
        // Runs even when no picker was started; only an intent carrying
        // "multi_select_messages_list" keeps its current action.
        if (!shareIntent.hasExtra("multi_select_messages_list"))
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
    }

    @Override
    public void onAudiosChosen(List<ChosenAudio> list) {
        // Each chosen item's original path goes through Uri.parse, so a plain path such as
        // "/storage/a.mp3" gives a Uri with no scheme. The list replaces any earlier EXTRA_STREAM,
        // and an empty choice stores an empty list.
        shareIntent.putExtra("for_share", true);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < list.size(); i++){
            uris.add(Uri.parse(list.get(i).getOriginalPath()));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        hideProgressDialog();
    }

    @Override
    public void onFilesChosen(List<ChosenFile> list) {
        // Fills EXTRA_STREAM and "for_share" the same way as onAudiosChosen, then closes the
        // progress dialog.
        shareIntent.putExtra("for_share", true);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < list.size(); i++){
            uris.add(Uri.parse(list.get(i).getOriginalPath()));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        hideProgressDialog();
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Fills EXTRA_STREAM and "for_share" the same way as onAudiosChosen, then closes the
        // progress dialog.
        shareIntent.putExtra("for_share", true);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < list.size(); i++){
            uris.add(Uri.parse(list.get(i).getOriginalPath()));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        hideProgressDialog();
    }

    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        // Fills EXTRA_STREAM and "for_share" the same way as onAudiosChosen, then closes the
        // progress dialog.
        shareIntent.putExtra("for_share", true);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < list.size(); i++){
            uris.add(Uri.parse(list.get(i).getOriginalPath()));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        hideProgressDialog();
    }
}
