/*
 * Shows one contact's details and offers actions on that contact. onCreate first works out the
 * contact, from a deep-link query parameter or from intent extras. It then fills in the views,
 * sets up the invite button and the avatar click, and looks the contact up in the device phonebook
 * to decide which edit and view menu items appear. Invitation progress comes back as EventBus
 * events tagged with source 11, and from an SMS-sent broadcast receiver. Both listeners are active
 * only between onStart and onStop. The chat, secret chat, email, phone and tone controls each open
 * another screen.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.ContactInviteEvent;
import com.alrerel.android.events.InvitationFailureEvent;
import com.alrerel.android.events.InvitationSuccessEvent;
import com.alrerel.android.events.InviteConfirmationEvent;
import com.alrerel.android.model.Chat;
import com.alrerel.android.model.ContactInvitation;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.CustomNotification;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.AvatarIcon;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.parceler.Parcels;

import timber.log.Timber;

public class ContactDetailsActivity extends AbstractBaseActivity {

    /**
     * This is the name of the deep-link query parameter, which differs from the "layer_id" extra
     * read as the fallback.
     */
    private static final String EXTRA_LAYER_ID = "contact_layer_id";

    private static final String TAG = "ContactDetailsActivity";
    /**
     * The share flow opens ChatActivity under this request code, and a successful result closes
     * this screen.
     */
    public static final int SHARE_REQUEST_CODE = 10001;

    @BindView(R.id.invite_contacts) Button mInviteButton;
    @BindView(R.id.progress_bar)    ProgressBar mProgressBar;
    @BindView(R.id.full_name)
    TextView mFullName;
    @BindView(R.id.email)
    TextView mEmail;
    @BindView(R.id.avatar)
    AvatarIcon mAvatar;
    @BindView(R.id.mobile_number)
    TextView mMobileNumber;
    @BindView(R.id.position)
    TextView tvPosition;
    @BindView(R.id.work_place)
    TextView mWorkPlace;

    @BindView(R.id.action_chat)
    ImageView mActionChat;

    @BindView(R.id.secret_chat) ImageView mSecretChat;

    @BindView(R.id.office_number)
    TextView mOfficeNumber;
    @BindView(R.id.tvNotificationName)
    TextView mNotificationToneName;

    ContactsManager mContactsManager;
    // SMS Intent
    SMSSentReceiver mSMSSentReceiver = new SMSSentReceiver();

    CustomNotification mCustomNotification;

    private AlrerelContact mContact;

    /**
     * Set in onCreate from the contact's layer id; it stays null when no contact was found.
     */
    private String cachedFileName;
    /**
     * When the "conversation_id" extra is absent, getLong leaves this at 0.
     */
    private long mConversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details);
        enableHomeUp();

        mContactsManager = ContactsManager.getInstance();

        // The contact is resolved in this order: deep-link layer id, then the "layer_id" extra,
        // then the "contact_id" extra, then a parceled "contact" extra.
        Uri deepLinkData = getIntent().getData();
        String contactLayerId = null;
        if(deepLinkData != null){
            contactLayerId = deepLinkData.getQueryParameter(EXTRA_LAYER_ID);
        }
        Bundle args = getIntent().getExtras();
        // With neither extras nor a usable deep-link id there is nothing to show; the return keeps
        // the rest of onCreate from running.
        if(args == null && TextUtils.isEmpty(contactLayerId)){
            finish();
            return;
        }
        // Reaching here with a null id means the earlier check has already proved that args is
        // non-null.
        if(contactLayerId == null) {
            contactLayerId = args.getString("layer_id");
        }
        // An empty id falls through to the numeric contact id. This is reached with args null only
        // if the deep link gave a non-empty id, and that takes the other branch.
        if (TextUtils.isEmpty(contactLayerId)) {
            // getLong returns 0 when "contact_id" is missing.
            long contactId = args.getLong("contact_id");
            mContact = mContactsManager.getContactById(contactId);
        }else{
            mContact = mContactsManager.getContactByLayerId(contactLayerId);
        }

        // The parceled contact is used only when both manager lookups returned null.
        if(mContact == null && args != null){
            Parcelable parcelable = args.getParcelable("contact");
            mContact = (AlrerelContact)Parcels.unwrap(parcelable);
        }

        if(args!=null) {
            mConversationId = args.getLong("conversation_id");
        }

        if (mContact != null) {

            displayContactDetails(mContact);

            inviteFlowForContact(mContact);
            updateViewForBotContact(mContact);
        }

        // This runs even without a contact; the method does nothing in that case.
        findContactInLocalPhonebook();

        if(mContact != null) {
            mCustomNotification = new CustomNotification(ContactDetailsActivity.this, mContact);
            String fileName = mCustomNotification.getFileName();
            updateNotificationTone(fileName);
            // For example, layer id "abc" gives "contact_medium_abc.jpg".
            cachedFileName = "contact_medium_" + mContact.getLayerId() + ".jpg";
        }else{
            // With no contact there is no CustomNotification, so the tone row is hidden. This also
            // keeps changeSound from being reached.
            View notificationLayout = ButterKnife.findById(this,R.id.notificationLayout);
            notificationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus delivers the onEventMainThread handlers below only while this registration
        // lasts.
        registerReceiver(mSMSSentReceiver, new IntentFilter("SMS_SENT"));
        EventBus.getDefault().register(this);

    }

    /**
     * For bot contacts the detail, chat, bottom and divider sections are hidden.
     */
    private void updateViewForBotContact(AlrerelContact contact) {
        if (contact != null) {
            if (contact.isBotContact()) {
                findViewById(R.id.contact_detail_container).setVisibility(View.GONE);
                findViewById(R.id.action_chat_container).setVisibility(View.GONE);
                findViewById(R.id.bottom_view).setVisibility(View.GONE);
                findViewById(R.id.divider2).setVisibility(View.GONE);
            }
        }
    }

    private void updateNotificationTone(String fileName) {
        // A null file name means no custom tone, which is shown as "Default".
        String tone = (fileName==null)? "Default" : fileName;
        mNotificationToneName.setText(tone);
    }

    private void displayContactDetails(AlrerelContact contact) {

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(contact.getDisplayName());

        String email = contact.getEmail();
        String phone = contact.getFirstPhoneNumber();
        contact.getPhotoUri();
        String position = contact.getPosition();


        mFullName.setText(contact.getDisplayName());
        mAvatar.setContact(contact);
        mEmail.setText(email != null ? email : "");

        // Handle Position section
        phone = phone != null ? phone : "";
        // The position row is shown only when there is a non-empty position; otherwise it is
        // removed from the layout.
        if (position != null &&  !position.isEmpty()) {
            tvPosition.setVisibility(View.VISIBLE);
            tvPosition.setText(position);
        } else {
            tvPosition.setVisibility(View.GONE);
        }

        mMobileNumber.setText(phone);

    }

    private void inviteFlowForContact(AlrerelContact contact) {

        // For Alrerel users, statuses "0", "1" and "2" all hide the invite button, and any other
        // status leaves its visibility unchanged. Non-users see the button, but the bottom action
        // area is hidden.
        if (contact.isAlrerelUser()) {
            if (contact.getStatus().equals("1")) {
                mInviteButton.setVisibility(View.GONE);
            } else if (contact.getStatus().equals("2")) {
                mInviteButton.setVisibility(View.GONE);
            } else if (contact.getStatus().equals("0")) {
                // Status = 0: don't show any button.
                mInviteButton.setVisibility(View.GONE);
            }
        } else {
            mInviteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_view).setVisibility(View.GONE);
        }

        // A recorded invite date switches the button to its orange "invite sent" look. This
        // happens whatever branch above ran.
        if (!TextUtils.isEmpty(contact.getInvitedOn())) {
            mInviteButton.setBackgroundColor(getResources().getColor(R.color.button_orange));
            mInviteButton.setText(getResources().getString(R.string.invite_sent));
        }

        if (TextUtils.isEmpty(contact.getEmail())) {
            mActionChat.setImageDrawable(getResources().getDrawable(R.drawable.action_chat));
        }

        // The first click sends an initial invite and later clicks resend it. Source 11 tags the
        // resulting events so that the handlers below react only to invites from this screen.
        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactInvitation ci = new ContactInvitation(ContactDetailsActivity.this);
                if (TextUtils.isEmpty(contact.getInvitedOn())) {
                    ci.initialInvite(contact, 11);
                } else {
                    ci.resendInvite(contact, 11);
                }
            }
        });

        // Without an avatar, MediaActivity gets only the title. With one, a null photo URI falls
        // back to the remote avatar URL. A local path not starting with "content" becomes a file
        // URI, and a content URI is parsed as it is. The remote URL is added as "original_uri"
        // only when a local photo URI exists.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ContactDetailsActivity.this, MediaActivity.class);
                if(mContact.hasAvatar()){
                    Uri data;
                    if(mContact.getPhotoUri() == null){
                        data = Uri.parse(getPhotoUri(mContact.getAlrerelId()));
                    }else{
                        if(!mContact.getPhotoUri().startsWith("content")){
                            data = Uri.fromFile(
                                    new File(mContact.getPhotoUri()));
                        }else {
                            data = Uri.parse(mContact.getPhotoUri());
                        }
                        intent.putExtra("original_uri", getPhotoUri(mContact.getAlrerelId()));
                    }
                    intent.setData(data);
                }
                intent.putExtra("title", mContact.getDisplayName());
                startActivity(intent);
            }
        });
    }

    private boolean cachedFileExists() {
        File file = getCachedFile();
        return file.exists();
    }

    /**
     * The file lives in the ".cache" directory under cachedFileName; both the path and whether it
     * exists are logged.
     */
    private File getCachedFile() {
        String cacheDir = FileUtils.getDirectory(".cache");
        String filePath = cacheDir + File.separator + cachedFileName;
        LogUtils.d(TAG, "Cached File: " + filePath);
        File file = new File(filePath);
        LogUtils.d(TAG, "Cached File Exists: " + file.exists());
        return file;
    }

    /**
     * Null when the contact has no phonebook entry; onPrepareOptionsMenu then hides the edit and
     * view items.
     */
    Uri mSelectedContactUri = null;

    private void findContactInLocalPhonebook() {
        try {
            if (mContact != null) {
                // The lookup throws IllegalStateException when no phonebook row matches, and that
                // leaves the URI null.
                Long contactId = getContactIdFromLookUpKey(mContact.getLookupKey());
                mSelectedContactUri = ContactsContract.Contacts.getLookupUri(contactId, mContact.getLookupKey());
            }
        } catch (IllegalStateException iexp) {
            Timber.e(iexp, "iexp");
            mSelectedContactUri = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mSMSSentReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The overflow item follows the view and share items. For example, a bot contact with no
        // phonebook entry hides both, so the overflow is hidden too.
        if (mSelectedContactUri == null) {
            MenuItem edit = menu.findItem(R.id.edit_button);
            edit.setVisible(false);
            MenuItem viewContact = menu.findItem(R.id.view_contact);
            viewContact.setVisible(false);
        }

        if (mContact == null || mContact.isBotContact()) {
            MenuItem shareContact = menu.findItem(R.id.share_button);
            shareContact.setVisible(false);
        }

        boolean visViewContact = menu.findItem(R.id.view_contact).isVisible();
        boolean visShareContact = menu.findItem(R.id.share_button).isVisible();

        if (visViewContact || visShareContact) {
            menu.findItem(R.id.menu_overflow_profile).setVisible(true);
        } else {
            menu.findItem(R.id.menu_overflow_profile).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent view;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.edit_button:
                editContact();
                break;

            case R.id.share_button:
                // Sharing needs synced contacts. It opens ChatActivity in mode 104 under
                // SHARE_REQUEST_CODE, and onActivityResult finishes this screen when that result
                // comes back.
                if (PrefHelper.isContactsSynced()) {
                    ChatActivity.open(this, 104, SHARE_REQUEST_CODE, mContact);
                } else {
                    Toast.makeText(ContactDetailsActivity.this, getString(R.string.contact_not_synced_msg), Toast.LENGTH_SHORT).show();
                }
                break;

            // This item is visible only when mSelectedContactUri is non-null, so the intent always
            // has data.
            case R.id.view_contact:
                view = new Intent(Intent.ACTION_VIEW);
                view.setData(mSelectedContactUri);
                startActivity(view);
                break;
        }

        return true;
    }

    @OnClick(R.id.action_chat)
    public void onChat(ImageView v){
        if(mContact != null) {

            // A conversation needs either a layer id or an email; with neither, an alert is shown
            // instead.
            if (TextUtils.isEmpty(mContact.getLayerId()) && TextUtils.isEmpty(mContact.getFirstEmail())) {
                Ui.alert(this, getString(R.string.cannot_start_conversation));
            } else {

                Timber.d("AB UUID: %s", mContact.getUuid());
                // The chat is opened with the alternate contact returned by the manager, not with
                // mContact itself.
                AlrerelContact alternateContact = ContactsManager.getInstance().findAlternateContact(mContact, false);
                Timber.e("Alternate Contact: %s", alternateContact);
                ChatActivity.open(this, alternateContact.getUuid(), alternateContact, false, null);
            }
        }
    }

    @OnClick(R.id.secret_chat)
    public void onSecretChat(ImageView view){
        if(mContact != null){

            // Secret chat is offered only to Alrerel users. An existing secret conversation is
            // reopened with its table id, chat id and name; otherwise a new chat is built with
            // only the member and display mode 103.
            if(mContact.isAlrerelUser()){

                Conversation c = ConversationManager.getInstance().getConversation(mContact.getUuid(), mContact.getLayerId(), true);
                Timber.d("Open secret conv : "+c);

                if(c != null){

                    Timber.d("Existing secret conversation :: Setting chat Id with in Chat as : "+c.getUuid());

                    new Chat.Builder()
                            .isSecret(true)
                            .setMember(mContact)
                            .setConvTableId(c.getId())
                            .setChatId(c.getUuid())
                            .setTitle(c.getConvName())
                            .setDisplayMode(103)
                            .build()
                            .start(this);

                }else{

                    Timber.d("Secret conv with "+mContact.getFirstName()+" does not exist. Creating a new one...");

                    new Chat.Builder()
                            .isSecret(true)
                            .setMember(mContact)
                            .setDisplayMode(103)
                            .build()
                            .start(this);

                }

            }else{
                Toast.makeText(this, "Secret conversation is possible only with users on Alrerel.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void editContact() {

        // This does nothing when no phonebook entry was found. The extra asks the contacts editor
        // to close once it has saved.
        if (mSelectedContactUri != null) {

            Intent intentEdit = new Intent(Intent.ACTION_EDIT);
            intentEdit.setDataAndType(mSelectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intentEdit.putExtra("finishActivityOnSaveCompleted", true);

            startActivity(intentEdit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("result code" + requestCode);
        // Only successful results are handled. Request 5 carries a picked ringtone URI,
        // SHARE_REQUEST_CODE closes the screen, and 655 passes RESULT_OK up before closing.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 5:
                    if (resultCode == RESULT_OK) {
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        mCustomNotification.setNotificationTone(uri);
                        String fileName = mCustomNotification.getFileName(uri);
                        updateNotificationTone(fileName);
                    }
                    break;
                case SHARE_REQUEST_CODE:
                    finish();
                    break;

                case 655:
                    setResult(RESULT_OK);
                    finish();
                    break;
                
            }
        }
    }

    private Long getContactIdFromLookUpKey(String lookUpKey) {

        // The lookup key is appended to the lookup content URI, and only _ID is queried. The first
        // row gives the id, and the cursor is closed on both paths.
        Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + lookUpKey);
        String[] projection = { ContactsContract.Contacts._ID };

        Cursor cursor = getContentResolver().query(uri,
                projection, null, null, null);
        if (cursor.moveToNext()) {
            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            cursor.close();
            return contactId;
        }
        else
        {
            cursor.close();
            throw new IllegalStateException("contact no longer exists for key");
        }
    }

    /**
     * Only RESULT_OK counts as a sent SMS. The listed radio, service and PDU errors, like every
     * other code, show a toast and post a failure event.
     */
    public class SMSSentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (getResultCode()) {

                case Activity.RESULT_OK:

                    changeViewVisibility(intent, true);

                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                default:
                    Toast.makeText(context, "Cannot send sms now. Try later", Toast.LENGTH_SHORT).show();
                    changeViewVisibility(intent, false);
                    break;
            }
        }
    }

    /**
     * As with the other handlers here, events from other sources are ignored. On success the
     * contact's invite date is set and persisted through ContactsController. One broadcast is sent
     * before that update and another after it.
     */
    public void onEventMainThread(InvitationSuccessEvent event){

        if(event.getFrom() == 11){
            mProgressBar.setVisibility(View.GONE);
            mInviteButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.invite_sent), Toast.LENGTH_SHORT).show();
            mContact.updateContactInvitedOn();
            mInviteButton.setBackgroundColor(getResources().getColor(R.color.button_orange));
            mInviteButton.setText(getResources().getString(R.string.invite_sent));
            Ui.sendBroadcast(this, IntentFactory.emptyContactInvited());
            ContactsController.instance().updateContact(mContact);
            Ui.sendBroadcast(this, IntentFactory.contactInvited());
        }
    }

    /**
     * A confirmed invite triggers the initial invite for the contact carried by the event, keeping
     * the event's source.
     */
    public void onEventMainThread(InviteConfirmationEvent event){

        if(event.getFrom() == 11){
            AlrerelContact invitedContact = event.getAlrerelContact();
            ContactInvitation ci = new ContactInvitation(this);
            ci.initialInvite(invitedContact, event.getFrom());
        }
    }

    /**
     * While an invite is in progress the spinner replaces the invite button; the success and
     * failure handlers swap them back.
     */
    public void onEventMainThread(ContactInviteEvent event){

        if(event.getFrom() == 11){
            mProgressBar.setVisibility(View.VISIBLE);
            mInviteButton.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(InvitationFailureEvent event){

        if(event.getFrom() == 11){
            Toast.makeText(this, getString(R.string.invite_failed), Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.GONE);
            mInviteButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The contact and source are read from the broadcast's extras. A null intent posts a null
     * contact with source -1, which the handlers here ignore. A missing "from" extra reads as 0.
     */
    private void changeViewVisibility(Intent intent, boolean invitationSuccess) {

        AlrerelContact invitedContact = null;
        int from = -1;

        if(intent != null) {
            invitedContact = (AlrerelContact)Parcels.unwrap(intent.getParcelableExtra("contact"));
            Bundle b = intent.getExtras();
            from = b.getInt("from");
        }

        if(invitationSuccess){
            EventBus.getDefault().post(new InvitationSuccessEvent(invitedContact, from));
        }else{
            EventBus.getDefault().post(new InvitationFailureEvent(invitedContact, from));
        }

    }

    @OnClick(R.id.email)
    public void openEmailClient(){

        // The recipient is the trimmed text of the email view, so an empty email sends an empty
        // address.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                mEmail.getText().toString().trim()});
        emailIntent.setType("plain/text");
        startActivity(emailIntent);
    }

    @OnClick(R.id.mobile_number)
    public void makeCall(){

        // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; it does not
        // place the call.
        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        callIntent.setData(Uri.parse("tel:" + mMobileNumber.getText().toString().trim()));
        startActivity(callIntent);
    }

    @OnClick(R.id.notificationLayout)
    public void changeSound(RelativeLayout layout){
        // This is reachable only when a contact exists, because onCreate hides the tone row
        // otherwise.
        mCustomNotification.showNotificationTonePicker(ContactDetailsActivity.this);
    }

    private String getPhotoUri(String contactId){

        // A null id gives null; any other id is placed into the medium-size avatar URL.
        return contactId == null?null:"https://prod.app.example/s/users/"+contactId+"/avatar?size=medium";
    }
}
