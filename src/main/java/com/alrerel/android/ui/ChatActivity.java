/*
 * Hosts a single conversation screen, or a contact picker, inside one fragment slot. The static
 * open overloads pack arguments into intent extras. onCreate reads them in a fixed order:
 * deep-link parsing can rewrite the extras, the share payload is read next, and the mode extra
 * then picks a fragment that is always added under the tag "chat_fragment". Each mode handled in
 * configureDisplayMode creates a ServiceBinder for the current conversation uuid; onStart binds it
 * and onStop releases it, together with EventBus and two broadcast receivers. Event-bus callbacks
 * for starting a chat or sharing a contact send a message through the binder and swap in a new
 * ChatViewFragment.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.ShareContactEvent;
import com.alrerel.android.events.StartNewChatEvent;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.utils.BroadcastUtils;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.parceler.Parcels;

import timber.log.Timber;

/**
 * Reused by fragments through CompanyContactSearcher, so they can ask for a company contact search
 * without holding the service binder themselves.
 */
public class ChatActivity extends AbstractBaseActivity implements CompanyContactSearcher {

    private static final String TAG = ChatActivity.class.getName();
    private static final String EXTRA_CONV_UUID = "conversation_uuid";

    private static final String EXTRA_CONTACT_LAYER_ID = "contact_layer_id";

    /**
     * Mode codes travel in the "mode" extra and are read by getModeElseDefault;
     * configureDisplayMode maps each value to an init method, and a value without a case there
     * selects no fragment and creates no binder.
     */
    public static final int MODE_CHOOSE_USERS = 100;
    public static final int MODE_ONE_TO_ONE = 101;
    public static final int MODE_GROUP_CHAT = 102;
    public static final int MODE_SECRET_CHAT = 103;
    public static final int MODE_CHOOSE_ALREREL_USERS = 104;
    public static final int MODE_EMPTY_GROUP_CHAT = 105;
    public static final int MODE_PINNED_INVITATION_CHAT = 106;
    public static final int MODE_CONTACT_SELECT = 107;

    /**
     * Both receivers are registered in onStart and unregistered in onStop, so they only act while
     * the activity is started.
     */
    private UpdateConversationReceiver mUpdateConversationReceiver = new UpdateConversationReceiver();
    private SelfRemoveReceiver mSelfRemoveReceiver = new SelfRemoveReceiver();

    /**
     * Share payload, filled either from the "share_*" extras in setupShareData or by the deep-link
     * parser; a non-null mShareBundle makes the chat init methods use the share-aware
     * ChatViewFragment factory.
     */
    protected String mShareType;
    protected String mShareData;
    protected Bundle mShareBundle;
    protected String mShareAction;
    /**
     * Created by the mode init methods, bound in onStart, released in onStop and pointed at
     * another conversation by changeToken; onStart needs it to exist, so every mode that reaches
     * onStart must have called initServiceBinder.
     */
    ServiceBinder mServiceBinder;
    /**
     * Set only by initOneToOneChat from the "contact" extra; null in group and selection modes,
     * and that null is passed on to the fragments created by the event handlers.
     */
    AlrerelContact mContact;
    protected boolean mIsSecret = false;
    boolean mIsGroupChat;
    /**
     * Uuid of the conversation on screen; UpdateConversationReceiver compares broadcast ids
     * against it, and the event handlers replace it when a new chat starts.
     */
    String mConvUuid;
    /**
     * Bound by ButterKnife.bind in onCreate, which runs before any init method touches these
     * views.
     */
    @BindView(R.id.pinned_invitation_layout)
    RelativeLayout mPinnedInvitationLayout;
    @BindView(R.id.invitation)
    TextView mInvitationText;

    /**
     * Puts false in "group" and sets no "mode", so getModeElseDefault treats the launch as
     * one-to-one.
     */
    @Deprecated
    public static void open(Context context, String uuid, AlrerelContact contact, boolean group, String convId) {
        Bundle parameters = new BundleBuilder()
                .putString("uuid", contact.getUuid())
                .putParcelable("contact", Parcels.wrap(contact))
                .putBoolean("group", false)
                .putString("convId", convId)
                .build();
        Ui.startActivity(context, ChatActivity.class, parameters);
    }

    @Deprecated
    public static void open(Context context, String uuid, AlrerelContact contact, boolean group, String convId, Intent shareIntent, Bundle... extraParams) {
        String share_type = null;
        String share_data = null;
        Bundle share_bundle = null;
        String share_action = null;
        // Each share field stays null unless the share intent carries it; the receiving side tests
        // mShareBundle for null to decide whether to forward a share.
        if (shareIntent != null) {
            if (shareIntent.getExtras() != null) {
                share_bundle = shareIntent.getExtras();
            }
            if (shareIntent.getType() != null) {
                share_type = shareIntent.getType();
            }
            if (shareIntent.getDataString() != null) {
                share_data = shareIntent.getDataString();
            }
            if (shareIntent.getAction() != null) {
                share_action = shareIntent.getAction();
            }
        }
        // Only the first extra bundle is used; any further varargs are dropped.
        Bundle param = null;
        if (extraParams != null && extraParams.length > 0) {
            param = extraParams[0];
        }
        // Contacts for whom isAlrerelUser returns true open a normal one-to-one chat; all others
        // get the pinned invitation layout on top of the one-to-one chat.
        int mode = 0;
        if(contact.isAlrerelUser()){
            mode= ChatActivity.MODE_ONE_TO_ONE;
        }else {
            mode = ChatActivity.MODE_PINNED_INVITATION_CHAT;
        }
        BundleBuilder bundleBuilder = new BundleBuilder()
                .putString("uuid", contact.getUuid())
                .putParcelable("contact", Parcels.wrap(contact))
                .putBoolean("group", false)
                .putString("convId", convId)
                .putString("share_type", share_type)
                .putString("share_data", share_data)
                .putBundle("share_bundle", share_bundle)
                .putString("share_action", share_action)
                .putBundle("extraParams", param)
                .putInt("mode", mode);
        // The single_top flag is copied from the share intent and defaults to false when there is
        // no share intent.
        boolean startedFromSingleTop = shareIntent != null && shareIntent.getBooleanExtra("single_top", false);
        Bundle parameters = bundleBuilder.putBoolean("single_top", startedFromSingleTop).build();
        Ui.startActivity(context, ChatActivity.class, parameters);
    }

    @Deprecated
    public static void open(Context context, String uuid, AlrerelContact contact, boolean isSecretChat, boolean group, String convId, Intent shareIntent) {
        String share_type = null;
        String share_data = null;
        Bundle share_bundle = null;
        String share_action = null;
        // Secret chats start the SecretChatActivity class; the same extras are packed either way.
        Class cls;
        if (isSecretChat)
            cls = SecretChatActivity.class;
        else
            cls = ChatActivity.class;
        if (shareIntent != null) {
            if (shareIntent.getExtras() != null) {
                share_bundle = shareIntent.getExtras();
            }
            if (shareIntent.getType() != null) {
                share_type = shareIntent.getType();
            }
            if (shareIntent.getDataString() != null) {
                share_data = shareIntent.getDataString();
            }
            if (shareIntent.getAction() != null) {
                share_action = shareIntent.getAction();
            }
        }
        // Mode precedence is secret, then group, then one-to-one: isSecretChat true with group
        // true still gives MODE_SECRET_CHAT.
        Bundle parameters = new BundleBuilder()
                .putString("uuid", contact.getUuid())
                .putParcelable("contact", Parcels.wrap(contact))
                .putBoolean("group", group)
                .putInt("mode", isSecretChat ? ChatActivity.MODE_SECRET_CHAT : (group ? ChatActivity.MODE_GROUP_CHAT : ChatActivity.MODE_ONE_TO_ONE))
                .putBoolean("secret", isSecretChat)
                .putString("convId", convId)
                .putString("share_type", share_type)
                .putString("share_data", share_data)
                .putBundle("share_bundle", share_bundle)
                .putString("share_action", share_action)
                .build();

        Ui.startActivity(context, cls, parameters);
    }

    /**
     * Minimal launch with an explicit mode and no contact; initGroupChat and initEmptyGroupChat
     * read the "title" extra it carries.
     */
    @Deprecated
    public static void open(Context context, int mode, String uuid, String title, String convId) {
        Bundle parameters = new BundleBuilder()
                .putInt("mode", mode)
                .putString("uuid", uuid)
                .putString("title", title)
                .putString("convId", convId)
                .build();
        Ui.startActivity(context, ChatActivity.class, parameters);
    }

    /**
     * Same share-intent unpacking as the contact-based overload, but the caller supplies the mode
     * and no contact is packed.
     */
    @Deprecated
    public static void open(Context context, int mode,String uuid, String title, String convId, Intent shareIntent, Bundle... extraParams) {
        String share_type = null;
        String share_data = null;
        Bundle share_bundle = null;
        String share_action = null;
        if (shareIntent != null) {
            if (shareIntent.getExtras() != null) {
                share_bundle = shareIntent.getExtras();
            }
            if (shareIntent.getType() != null) {
                share_type = shareIntent.getType();
            }
            if (shareIntent.getDataString() != null) {
                share_data = shareIntent.getDataString();
            }
            if (shareIntent.getAction() != null) {
                share_action = shareIntent.getAction();
            }
        }
        // As above, only extraParams[0] is forwarded as "extraParams".
        Bundle param = null;
        if (extraParams != null && extraParams.length > 0) {
            param = extraParams[0];
        }
        BundleBuilder bundleBuilder = new BundleBuilder()
                .putInt("mode", mode)
                .putString("uuid", uuid)
                .putString("title", title)
                .putString("convId", convId)
                .putString("share_type", share_type)
                .putString("share_data", share_data)
                .putBundle("share_bundle", share_bundle)
                .putString("share_action", share_action)
                .putBundle("extraParams", param);
        boolean startedFromSingleTop = shareIntent != null && shareIntent.getBooleanExtra("single_top", false);
        Bundle bundleParam = bundleBuilder.putBoolean("single_top", startedFromSingleTop).build();
        Ui.startActivity(context, ChatActivity.class, bundleParam);
    }

    /**
     * The contact list is converted to parcels for the "contacts" extra, which getContacts unwraps
     * for broadcast titles and for the empty group chat fragment.
     */
    @Deprecated
    public static void open(Context context, int mode,String uuid, String title, String convId, List<AlrerelContact> contacts, boolean isEventConversation) {
        for (AlrerelContact contact : contacts) {
            Timber.d("Contact : " + contact);
        }
        Bundle parameters = new BundleBuilder()
                .putInt("mode", mode)
                .putString("uuid", uuid)
                .putString("title", title)
                .putString("convId", convId)
                .putBoolean("is_event_conv", isEventConversation)
                .putParcelableArrayList("contacts", Lists.newArrayList(Utils.toParcelArrayList(contacts)))
                .build();
        Ui.startActivity(context, ChatActivity.class, parameters);
    }
    /**
     * Passes requestCode on to Ui.startActivity; the share-contact handler later calls
     * setResult(RESULT_OK), which is the result this launch path can receive.
     */
    public static void open(Activity activity, int mode, int requestCode, AlrerelContact contact) {
        Bundle parameters = new BundleBuilder()
                .putInt("mode", mode)
                .putParcelable("contact", Parcels.wrap(contact))
                .build();
        Ui.startActivity(activity, ChatActivity.class, requestCode, parameters);
    }

    /**
     * Non-deprecated launch with an explicit mode, conversation uuid and contact, and no share
     * payload.
     */
    public static void open(Activity activity, int mode, String uuid, AlrerelContact contact) {
        Bundle parameters = new BundleBuilder()
                .putInt("mode", mode)
                .putString("uuid", uuid)
                .putParcelable("contact", Parcels.wrap(contact))
                .build();
        Ui.startActivity(activity, ChatActivity.class, parameters);
    }
    /**
     * Same as the previous overload plus a "bot" boolean extra.
     */
    public static void open(Activity activity, int mode, String uuid, AlrerelContact contact, boolean isBot) {
        Bundle parameters = new BundleBuilder()
                .putInt("mode", mode)
                .putString("uuid", uuid)
                .putParcelable("contact", Parcels.wrap(contact))
                .putBoolean("bot", isBot)
                .build();
        Ui.startActivity(activity, ChatActivity.class, parameters);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);
        // Order matters: the deep-link parser writes "share_bundle", "share_action", "mode",
        // "uuid", "contact" and "convId" into getIntent(), and both setupShareData and
        // configureDisplayMode read those extras afterwards.
        extractDeeplinkData();
        setupShareData();
        configureDisplayMode();
        // The support action bar may be absent depending on the theme, so it is checked before
        // enabling the up arrow and title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Checks if activity has been opened from sending message from share options
     */
    private void setupShareData() {
        // For a deep link with query text, this re-reads the share bundle and action that
        // extractDeeplinkData already put into the intent, so the values agree.
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                // mIsSecret comes only from the "secret" extra, which the secret overload of open
                // sets; every other launch leaves it false.
                mShareBundle = intent.getBundleExtra("share_bundle");
                mShareType = intent.getStringExtra("share_type");
                mShareData = intent.getStringExtra("share_data");
                mShareAction = intent.getStringExtra("share_action");
                mIsSecret = intent.getBooleanExtra("secret", false);
            }
        }
    }

    /**
     * Chooses view for the mode of activity
     */
    protected void configureDisplayMode() {
        // Every case except MODE_SECRET_CHAT ends by calling initServiceBinder, directly or
        // through initOneToOneChat.
        int mode = getModeElseDefault();
        switch (mode) {
            case MODE_ONE_TO_ONE:
                initOneToOneChat();
                break;
            case MODE_GROUP_CHAT:
                initGroupChat();
                break;
            case MODE_CHOOSE_USERS:
                initUserSelection();
                break;
            case MODE_CHOOSE_ALREREL_USERS:
                initAlrerelUserSelectionToShare();
                break;
            case MODE_EMPTY_GROUP_CHAT:
                initEmptyGroupChat();
                break;
            case MODE_PINNED_INVITATION_CHAT:
                showPinnedUIInvitation();
                break;
            case MODE_CONTACT_SELECT:
                initOneOnOneSelection();
                break;
        }
    }

    /**
     * @return filtered mode or one to one mode default.
     */
    protected int getModeElseDefault() {
        // A missing "mode" extra yields MODE_ONE_TO_ONE, so launches that never set a mode open a
        // one-to-one chat.
        Timber.d("onCreate GET %s", getIntent().getIntExtra("mode", MODE_ONE_TO_ONE));
        return getIntent().getIntExtra("mode", MODE_ONE_TO_ONE);
    }

    /**
     * A fresh GUID is the conversation uuid for a chat that does not exist yet; the
     * StartNewChatEvent handler later replaces it with the uuid carried by the first message.
     */
    protected void initUserSelection() {
        mConvUuid = Utils.generateGUID();
        setTitle(R.string.new_message);
        showFragment(new SelectChatUsersFragment());
        initServiceBinder();
    }

    private void initAlrerelUserSelectionToShare() {
        setTitle(R.string.choose_users);
        showFragment(new AlrerelContactFragment());
        initServiceBinder();
    }

    /**
     * The value 100 is handed to AllContactsFragment.getInstance as given.
     */
    private void initOneOnOneSelection(){
        setTitle(R.string.select_contact);
        showFragment(AllContactsFragment.getInstance(100));
        initServiceBinder();
    }

    /**
     * The one-to-one init runs first because it sets mContact, which the invitation text below
     * needs.
     */
    private void showPinnedUIInvitation(){
        mPinnedInvitationLayout.setVisibility(View.VISIBLE);
        initOneToOneChat();
        // Uses the contact's own email when present and otherwise asks ContactsManager for one by
        // contact id.
        String emailId=null;
        if(mContact.getEmail()==null){
            emailId = ContactsManager.getInstance().getEmailByContactId(mContact.getId());
        }else {
            emailId = mContact.getEmail();
        }
        // nullToEmpty keeps null out of both placeholders, so a contact with no email or name gets
        // an empty slot in the text.
        CharSequence invitationMsg = Phrase.from(this, R.string.conversation_invitation_text).put("email", Strings.nullToEmpty(emailId)).put("name", Strings.nullToEmpty(mContact.getDisplayName())).format();
        mInvitationText.setText(invitationMsg);

    }

    /**
     * Extracts data fromm uri intent
     */
    private void extractDeeplinkData() {
        // Both contactLayerId and convUuid start as the last path segment, and a query parameter
        // can later override one of them.
        String contactLayerId;
        Uri data = getIntent().getData();
        if (data != null) {
            String userId = "";
            // Replacing every '#' with '/' turns fragment text into path segments, so
            // getLastPathSegment and the query lookup see what came after the '#'.
            data = Uri.parse(data.toString().replace("#", "/"));
            contactLayerId = data.getLastPathSegment();
            String convUuid = data.getLastPathSegment();
            String sendText = null;
            Set<String> paramNames = data.getQueryParameterNames();
            boolean hasParam = false;
            // Walks query parameter names until the first recognised one; a user parameter sets
            // the contact id, a conversation parameter sets the conversation uuid, and the loop
            // stops there.
            for (String paramKey : paramNames) {
                // sendText is set on each pass, so it is non-null exactly when the URI has at
                // least one query parameter; for last segment hello with query user_uuid=42,
                // sendText is hello and contactLayerId is 42.
                sendText = data.getLastPathSegment();
                if (paramKey.equals("user_uuid") || paramKey.contains("user_email")) {
                    hasParam = true;
                    contactLayerId = data.getQueryParameter(paramKey);
                    userId = contactLayerId;
                    break;
                } else if (paramKey.contains("conversation_uuid")) {
                    hasParam = true;
                    convUuid = data.getQueryParameter(paramKey);
                    userId = convUuid;
                    break;
                }
            }

            // With no recognised parameter and a URI starting with the new-message prefix, the
            // link is handed to ShareTabActivity as ACTION_SEND and this activity finishes without
            // further setup.
            if (!hasParam && data.toString().startsWith("https://web.messenger.example/messages/new")) {
                // Clears the static conversation marker in ChatViewFragment before the share
                // screen opens.
                ChatViewFragment.currentConvUUID = null;
                Intent intent = new Intent(this, ShareTabActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.setData(data);
                intent.putExtra("single_top", false);
                startActivity(intent);
                finish();
                return;
            }
            LogUtils.d(TAG, "Send Text: " + sendText);

            // The text is written both to the field and back into the intent extras so
            // setupShareData reads the same payload later.
            if (sendText != null) {
                mShareAction = Intent.ACTION_SEND;
                mShareBundle = new Bundle();
                mShareBundle.putString(Intent.EXTRA_TEXT, sendText);
                getIntent().putExtra("share_bundle", mShareBundle);
                getIntent().putExtra("share_action", Intent.ACTION_SEND);
            }

            try {
                Conversation conv = null;
                // Lookup tries the local uuid first and then the server conversation uuid; a null
                // convUuid skips the local query.
                if (convUuid != null) {
                    conv = DBHelper.getByFieldValue("uuid", convUuid, Conversation.class);
                }
                if (conv == null) {
                    conv = ConversationManager.getInstance().getConversationByServerConvUUID(convUuid);
                }
                // A found conversation decides everything: its name, uuid, id and group flag
                // overwrite the launch extras.
                if (conv != null) {
                    getIntent().putExtra("title", conv.getConvName());
                    getIntent().putExtra("uuid", conv.getUuid());
                    getIntent().putExtra("convId", String.valueOf(conv.getId()));
                    getIntent().putExtra("mode", conv.isGroup() ? ChatActivity.MODE_GROUP_CHAT : ChatActivity.MODE_ONE_TO_ONE);
                    // A one-to-one conversation also needs the other participant as "contact"; if
                    // none is found for the layer id, finish is requested while onCreate still
                    // runs the remaining setup.
                    if (!conv.isGroup()) {
                        AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(conv.getLayerId());
                        if (contact != null) {
                            getIntent().putExtra("contact", Parcels.wrap(contact));
                            getIntent().putExtra("convId", String.valueOf(conv.getId()));
                        } else {
                            finish();
                        }
                    }
                    return;
                }
                // Without a conversation, the id is tried as a contact layer id first and then as
                // a primary email.
                AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(contactLayerId);
                if (contact == null) {
                    contact = ContactsManager.getInstance().getContactByPrimaryEmail(contactLayerId);
                }
                // The alert shows the raw parameter value and only finishes when the user
                // dismisses it.
                if (contact == null) {
                    Ui.alert(this, "Problem with deep link. Not found.\n\n" + userId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }
                // An existing conversation is looked up by the same id; when found, its id is
                // passed as "convId", otherwise the chat opens without one.
                conv = DBHelper.getByFieldValue("uuid", contactLayerId, Conversation.class);
                getIntent().putExtra("mode", ChatActivity.MODE_ONE_TO_ONE);
                getIntent().putExtra("uuid", contact.getUuid());
                getIntent().putExtra("contact", Parcels.wrap(contact));
                getIntent().putExtra("group", false);
                if (conv != null) {
                    getIntent().putExtra("convId", String.valueOf(conv.getId()));
                }
            } catch (SQLException e) {
                // On a database error the extras written so far stay in place and onCreate
                // continues with them.
                e.printStackTrace();
            }
        }
    }

    /**
     * getIntent() is not replaced here, so later reads of extras still see the intent that created
     * the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            // A data URI's last path segment is sent straight away as a message in the visible
            // chat fragment.
            String sendText = intent.getData().getLastPathSegment();
            Fragment fragment = getFragmentManager().findFragmentByTag("chat_fragment");
            if (fragment instanceof ChatViewFragment) {
                ((ChatViewFragment) fragment).sendMessage(null, sendText);
            }
        }

        // if the activity is coming from sharing options (intent) and is already open
        {
            // Shared text arriving while the chat is already open is sent immediately; an intent
            // with both a data URI and shared text sends two messages.
            Bundle shareBundle = intent.getBundleExtra("share_bundle");
            if (shareBundle != null) {
                String mShareText = shareBundle.getString(android.content.Intent.EXTRA_TEXT);
                if (mShareText != null) {
                    Fragment fragment = getFragmentManager().findFragmentByTag("chat_fragment");
                    if (fragment instanceof ChatViewFragment) {
                        ((ChatViewFragment) fragment).sendMessage(null, mShareText);
                    }
                }
            }
        }
    }

    /**
     * The "uuid" extra becomes the conversation uuid; the contact-based open overloads put the
     * contact's uuid there.
     */
    protected void initOneToOneChat() {
        mConvUuid = getUuid();
        mContact = getContact();
        initServiceBinder();
        if(mContact!= null) {
            setTitle(mContact.getDisplayName());
        }
        // A null mContact leaves the fragment slot empty while the title and binder are still set
        // up.
        Bundle param = getIntent().getBundleExtra("extraParams");
        if (mShareBundle == null) {
            if (mContact != null) {
                showFragment(ChatViewFragment.newInstance(mConvUuid, mContact.getLayerId(), mIsSecret, false, mContact, getConvId(), param));
            }
        } else {
            if (mContact != null) {
                showFragment(ChatViewFragment.newInstance(mConvUuid, mContact.getLayerId(), mIsSecret, false, mContact, getConvId(), mShareBundle, mShareType, mShareData, mShareAction, param));
            }
        }
    }

    /**
     * Group chats pass an empty layer id and never pass the secret flag, whatever mIsSecret holds.
     */
    protected void initGroupChat() {
        mConvUuid = getUuid();
        mIsGroupChat = true;
        String title = getConvTitle();
        setTitle(title);
        initServiceBinder();
        Bundle param = getIntent().getBundleExtra("extraParams");
        if (mShareBundle == null)
            showFragment(ChatViewFragment.newInstance(mConvUuid, "", false, mIsGroupChat, mContact, getConvId(), param));
        else
            showFragment(ChatViewFragment.newInstance(mConvUuid, "", false, mIsGroupChat, mContact, getConvId(), mShareBundle, mShareType, mShareData, mShareAction, param));
    }

    /**
     * Used for group chats before they have messages; the fragment gets the member list and the
     * event flag instead of a conversation id.
     */
    protected void initEmptyGroupChat() {
        mConvUuid = getUuid();
        Timber.d("From chat activity: conversation id : " + mConvUuid);
        mIsGroupChat = true;
        String title = getConvTitle();
        // A uuid containing "-broadcast" marks a broadcast list: its title comes from
        // BroadcastUtils and a non-empty member description becomes the subtitle.
        if (mConvUuid.contains("-broadcast")) {
            title = BroadcastUtils.getBroadcastTitle(this, getConvTitle());
            if (getContacts() != null && !getContacts().isEmpty()) {
                String desc = BroadcastUtils.getBroadcastDescription(getContacts());
                if (!TextUtils.isEmpty(desc))
                    getSupportActionBar().setSubtitle(desc);
            }
        }
        setTitle(title);
        initServiceBinder();
        // getContacts unparcels the extra again on each call.
        showFragment(ChatViewFragment.newInstance(mConvUuid, "", true, getContacts(), isEventConv()));
    }

    private String getUuid() {
        String uuid = getIntent().getStringExtra("uuid");
        return uuid;
    }

    /**
     * Returns null when no "title" extra was set, as in the contact-based launches.
     */
    public String getConvTitle() {
        return getIntent().getStringExtra("title");
    }

    protected String getConvId() {
        return getIntent().getStringExtra("convId");
    }

    protected boolean isEventConv() {
        return getIntent().getBooleanExtra("is_event_conv", false);
    }


    /**
     * Unwraps the Parceler wrapper stored under "contact".
     */
    private AlrerelContact getContact() {
        return Parcels.unwrap(getIntent().getParcelableExtra("contact"));
    }

    /**
     * Reads the list written by the contacts overload of open.
     */
    private List<AlrerelContact> getContacts() {
        ArrayList<Parcelable> parcelables = getIntent().getParcelableArrayListExtra("contacts");
        List<AlrerelContact> contacts = Utils.unparcelArrayList(parcelables);
        return contacts;
    }

    /**
     * Replaces any previous binder; the new one is bound only when onStart runs.
     */
    protected void initServiceBinder() {
        mServiceBinder = new ServiceBinder(this, mConvUuid);
    }

    /**
     * The fixed tag is how onNewIntent, the up button and back navigation find the current
     * fragment; commitAllowingStateLoss lets the event handlers swap fragments even after the
     * state has been saved, at the cost of the change being lost if the activity is then
     * recreated.
     */
    protected void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment, "chat_fragment").commitAllowingStateLoss();
    }

    @Override
    public void searchCompanyContact(ContactSearchRequest contactSearchRequest) {
        // Message code 102 carries the search request to the service through the binder.
        getServiceBinder().sendMessage(getServiceBinder().obtainMessage(102, contactSearchRequest));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Throws if no mode init ran, because mServiceBinder would still be null.
        mServiceBinder.startAndBind();
        // Clears a notification with a fixed id when the chat comes to the front.
        Ui.cancelNotificationIfAny(this, 2111101274);
        // Registering here routes the StartNewChatEvent and ShareContactEvent callbacks below to
        // this activity only while it is started.
        EventBus.getDefault().register(this);
        Ui.listenBroadcast(this, mUpdateConversationReceiver, new IntentFilter("com.alrerel.action.CONVERSATION_UPDATED"));
        Ui.listenBroadcast(this, mSelfRemoveReceiver, new IntentFilter("com.alrerel.action.SELF_REMOVE_CONVERSATION"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart so that binder, EventBus subscription and receivers never outlive the
        // visible period.
        mServiceBinder.release();
        EventBus.getDefault().unregister(this);
        Ui.unlistenBroadcast(this, mUpdateConversationReceiver);
        Ui.unlistenBroadcast(this, mSelfRemoveReceiver);
        // Notification counts are recomputed after leaving the chat.
        NotificationDisplayManager.getInstance().refreshNotificationCounts();
    }

    public ServiceBinder getServiceBinder() {
        return mServiceBinder;
    }

    /**
     * Called on the main thread by EventBus; one recipient starts a one-to-one chat and any other
     * count, including zero, starts a group.
     */
    public void onEventMainThread(StartNewChatEvent event) {
        List<AlrerelContact> recipients = event.getRecipients();
        MessageData data = event.getData();

        if (recipients.size() == 1) {
            AlrerelContact contact = recipients.get(0);
            // The conversation uuid from the message replaces the one made in initUserSelection,
            // and changeToken points the binder at it before the message is sent.
            mConvUuid = data.getConversationUuid();
            mServiceBinder.changeToken(mConvUuid);
            data.setLayerId(contact.getLayerId());
            mServiceBinder.sendChatMessage(data);
            setTitle(contact.getDisplayName());
            showFragment(ChatViewFragment.newInstance(mConvUuid, contact.getLayerId(), false, false, mContact, getConvId()));
        } else {
            // Receivers are built from recipients in order; with no recipients the title is just
            // the user's own name.
            List<AlienUserMessageRequest.Receiver> receivers = convertContactsToReceivers(recipients);
            data.setReceivers(receivers);
            ActionBar actionBar = getSupportActionBar();
            // A title the user typed is kept as the group name; the default new-message title is
            // not sent.
            if (actionBar != null && actionBar.getTitle() != null && !(actionBar.getTitle().toString()).equals(getResources().getString(R.string.new_message))){
                data.setTitle(actionBar.getTitle().toString());
            }
            mConvUuid = data.getConversationUuid();
            mServiceBinder.changeToken(mConvUuid);
            mServiceBinder.sendChatMessage(data);
            // Builds "Ann, Bob, Cy" for recipients Ann and Bob when the user's own name is Cy.
            StringBuilder title = new StringBuilder();
            for (AlienUserMessageRequest.Receiver receiver : receivers) {
                title.append(receiver.getDisplayName());
                title.append(", ");
            }
            title.append(ContactsManager.getInstance().getSelf(false).getDisplayName());
            setTitle(title.toString());
            showFragment(ChatViewFragment.newInstance(mConvUuid, "", false, true, mContact, getConvId()));
        }
    }

    /**
     * One receiver per recipient, in the same order.
     */
    private List<AlienUserMessageRequest.Receiver> convertContactsToReceivers(List<AlrerelContact> recipients) {
        List<AlienUserMessageRequest.Receiver> receivers = Lists.newArrayList();
        for (AlrerelContact recipient : recipients) {
            receivers.add(AlienUserMessageRequest.Receiver.create(recipient));
        }
        return receivers;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The draft is saved before finishing so text typed in the chat is not lost on
                // leaving through the up arrow.
                Fragment fragment = getFragmentManager().findFragmentByTag("chat_fragment");
                if (fragment != null && fragment instanceof ChatViewFragment) {
                    ((ChatViewFragment) fragment).checkAndSaveDraftMessage();
                }
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A fragment implementing BackNavigation gets the back press first; returning false falls
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag("chat_fragment");
        if(fragment!=null && fragment instanceof BackNavigation){
            try {
                BackNavigation navigationListener = (BackNavigation) fragment;
                boolean retVal=navigationListener.onBackPressed(this);
                if(!retVal){
                    super.onBackPressed();
                }
            } catch (ClassCastException cce){
                cce.printStackTrace();
            }
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Every finish path, including the receivers and deep-link failures, passes here; a chat
     * opened from a notification first starts TabActivity with CLEAR_TOP so closing it lands on
     * the tab screen.
     */
    @Override
    public void finish() {
        if(getIntent().getBooleanExtra("fromNotification",false)){
            Ui.startActivityWithFlag(this,TabActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        super.finish();
    }

    /**
     * Sends the contact held in the "contact" extra as a contact card to the recipients picked by
     * the user, then reports RESULT_OK to the caller.
     */
    public void onEventMainThread(ShareContactEvent event) {
        AlrerelContact shareContact = getContact();
        // The contact is reloaded by id so the card is built from the stored record rather than
        // the parcelled copy.
        shareContact = ContactsManager.getInstance().getContactById(shareContact.getId());
        List<AlrerelContact> recipients = event.getRecipients();
        MessageData data;
        List<AlienUserMessageRequest.Receiver> receivers;
        if (recipients.size() == 1) {
            AlrerelContact contact = recipients.get(0);
            mConvUuid = contact.getUuid(); // getting uuid for 1-0-1
            // A recipient without a uuid gets a freshly generated one.
            if (mConvUuid == null) {
                mConvUuid = Utils.generateGUID();
            }
            mServiceBinder.changeToken(mConvUuid);
            data = new MessageData(mConvUuid, "", "1-0-1");
            data.setContentType(MessageContentType.CONTACT.value());
            MessageAttachments.ContactInfo attachment1 = new MessageAttachments.ContactInfo();
            attachment1.type = MessageContentType.CONTACT.value();
            attachment1.info = getContactString(shareContact);
            data.addAttachment(attachment1);
            mServiceBinder.sendChatMessage(data);
            setTitle(contact.getDisplayName());
            showFragment(ChatViewFragment.newInstance(mConvUuid, contact.getLayerId(), false, false, null, getIntent().getStringExtra("convId")));
        } else {
            // For several recipients an existing conversation with the same members is reused;
            // otherwise a new GUID starts one.
            receivers = convertContactsToReceivers(recipients);
            Conversation conversation = ConversationManager.getInstance().getConversationByMembers(recipients);
            if (conversation == null)
                mConvUuid = Utils.generateGUID();
            else
                mConvUuid = conversation.getUuid();
            // The message is typed "group" here and "1-0-1" in the single-recipient branch.
            data = new MessageData(mConvUuid, "", "group");
            data.setContentType(MessageContentType.CONTACT.value());
            data.setReceivers(receivers);
            MessageAttachments.ContactInfo attachment1 = new MessageAttachments.ContactInfo();
            attachment1.type = MessageContentType.CONTACT.value();
            attachment1.info = getContactString(shareContact);
            data.addAttachment(attachment1);
            mServiceBinder.sendChatMessage(data);
            // Only a new group gets a title built from first names, like "Ann, Bob, Cy"; an
            // existing one keeps its stored name.
            if (conversation == null) {
                StringBuilder title = new StringBuilder();
                for (AlienUserMessageRequest.Receiver receiver : receivers) {
                    title.append(receiver.getFirstName());
                    title.append(", ");
                }
                title.append(ContactsManager.getInstance().getSelf(false).getFirstName());
                setTitle(title.toString());
            } else {
                setTitle(conversation.getConvName());
            }
            showFragment(ChatViewFragment.newInstance(mConvUuid, "", false, true, null, getIntent().getStringExtra("convId")));
        }
        setResult(RESULT_OK);
    }

    /**
     * Each list holds at most the contact's first email or first phone number and is null when
     * that value is missing, so Gson writes the card without that field.
     */
    private String getContactString(AlrerelContact contact) {
        ContactAttachmentData contactAttachmentData = new ContactAttachmentData(contact.getFirstName(), contact.getLastName(), contact.getLayerId(),
                contact.getFirstEmail() == null ? null : Lists.newArrayList(contact.getFirstEmail()),
                contact.getFirstPhoneNumber() != null ? Lists.newArrayList(contact.getFirstPhoneNumber()) : null, contact.getPosition());
        // The JSON text is stored in the attachment's info field.
        Gson gson = new Gson();
        return gson.toJson(contactAttachmentData);
    }

    /**
     * Finishes on every self-removal broadcast received while started; the intent's extras are not
     * read.
     */
    public class SelfRemoveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    /**
     * Updates the action bar title and subtitle when a broadcast names the conversation currently
     * shown.
     */
    public class UpdateConversationReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String convUuid = intent.getStringExtra("conv_uuid");
                String convTitle = intent.getStringExtra("title");
                String description = intent.getStringExtra("description");
                // Broadcasts without a uuid or title, or for another conversation, are ignored.
                if (convUuid != null && convTitle != null) {
                    if (mConvUuid != null && convUuid.equals(mConvUuid)) {
                        ActionBar actionBar = getSupportActionBar();
                        actionBar.setTitle(convTitle);
                        // An empty description clears the subtitle; a null one also goes to the
                        // else branch, where setSubtitle(null) clears it too.
                        if(TextUtils.equals(description,"")){
                            actionBar.setSubtitle(null);
                        }else
                            actionBar.setSubtitle(description);
                    }
                }

            }
        }
    }

    /**
     * Implemented by fragments that want to intercept back; return true when the press was
     * consumed.
     */
    public interface BackNavigation{
        boolean onBackPressed(Activity activity);
    }

    /**
     * Moves the pinned invitation box only while it is visible: centred when the chat has no
     * messages, otherwise pinned to the top so messages stay readable beneath it.
     */
    public void handlePinnedUiPosition(int noOfMsgs){
        if(mPinnedInvitationLayout!=null && mPinnedInvitationLayout.getVisibility() == View.VISIBLE){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mPinnedInvitationLayout.getLayoutParams();
            // With a message count of 0 the box sits in the middle; with 3 it goes to the top.
            if(noOfMsgs==0) {
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            mPinnedInvitationLayout.setLayoutParams(layoutParams);
        }
    }
}
