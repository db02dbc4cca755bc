/*
 * Runs one conversation screen: it lists stored messages from a ChatMessagesLoader and sends text,
 * emoji, attachments, card responses, forms and forwarded content through the parent
 * ChatActivity's service binder. A newInstance factory packs the arguments, onCreate unpacks them,
 * onActivityCreated builds the adapters, header and compose panel, and initDataLoader finds the
 * stored conversation before starting the loader whose results onLoadFinished shows. EventBus
 * handlers add incoming messages, stage changes, typing status and the send sound, while
 * onActivityResult routes picker, caption, contact, location and form results into the attached
 * and sendAttachmentWithCaption paths. Scroll and check callbacks drive the floating date label
 * and multi-select actions.
 */
package com.alrerel.android.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.conversations.MessageHistoryManager;
import com.alrerel.android.conversations.OnDemandMessageHistorySyncTask;
import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.events.NewMessageEvent;
import com.alrerel.android.events.PlaySoundEvent;
import com.alrerel.android.events.ReceiveComposingEvent;
import com.alrerel.android.events.ReceiveConversationEvent;
import com.alrerel.android.events.RetryMessageEvent;
import com.alrerel.android.events.ServiceUpEvent;
import com.alrerel.android.events.UpdateAckEvent;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.Chat;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.model.Place;
import com.alrerel.android.model.Size;
import com.alrerel.android.model.UserPresenceInfo;
import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.response.model.ConversationResponse;
import com.alrerel.android.ui.adapters.ChatMessageAdapter;
import com.alrerel.android.ui.adapters.ChatMessageSlideAdapter;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.ui.listener.AttachmentListener;
import com.alrerel.android.ui.listener.LocationListener;
import com.alrerel.android.ui.loaders.ChatMessagesLoader;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.BroadcastUtils;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.MultiPickerUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.ChatComposePanelView;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.alrerel.android.widget.attachments.ChatView;
import com.alrerel.android.widget.chat.AbstractRowItem;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.rockerhieu.emojicon.EmojiconRecentsManager;

import de.greenrobot.event.EventBus;

import garin.artemiy.quickaction.library.QuickAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class ChatViewFragment extends AbstractProgressListFragment implements LoaderManager.LoaderCallbacks<ChatMessagesLoader.MessagesLoaderResult>,
        AttachmentListener, ChatActivity.BackNavigation, AttachDialogListener, MediaPickerCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ServiceBinder.ConnectedCallback,
        ImagePickerCallback, FilePickerCallback, VideoPickerCallback {


    /**
     * Share action value; when the arguments carry it, processIncomingSharedData reads the int
     * "share_type" from the share bundle and opens the matching picker through onItemSelected
     * instead of sending anything.
     */
    public static final String ACTION_NEW_ATTACHMENT = "action_new_attachment";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: the caption
     * screen returns "medias" and "captions" lists, the contact screen a "contact_id" long, and
     * the location screen a serializable "place".
     */
    public static final int ACTION_CODE_CAPTION = 444440;
    public static final int ACTION_CODE_CONTACT = 222220;
    public static final int ACTION_CODE_LOCATION = 333330;

    /**
     * Argument keys written by the newInstance factories and read back in onCreate; KEY_MSG_ID and
     * KEY_SEARCH_QUERY are also the keys looked up in the optional search bundle a caller passes
     * to those factories.
     */
    private static final String KEY_CONV_ID = "convId";
    private static final String KEY_FROM_EVENT = "from_event";
    private static final String KEY_GROUP = "group";
    private static final String KEY_LAYER_ID = "layer_id";
    public static final String KEY_MSG_ID = "message_id";
    public static final String KEY_SEARCH_QUERY = "search_query";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_SHARE_ACTION = "share_action";
    private static final String KEY_SHARE_BUNDLE = "share_bundle";
    private static final String KEY_SHARE_DATA = "share_data";
    private static final String KEY_SHARE_TYPE = "share_type";
    private static final String KEY_UUID = "uuid";
    /**
     * Id of the single ChatMessagesLoader; the load-more header, the history-synced handler,
     * onResume and hideSyncMessageHistory all fetch the loader by this id, and the group branch of
     * initDataLoader passes the same value as a literal.
     */
    public static final int LOADER_ID = 2000;
    private static final String TAG = ChatViewFragment.class.getSimpleName();

    /**
     * Static so it outlives the fragment: it holds the output path returned by the camera pickers,
     * is saved in onSaveInstanceState and restored in onActivityCreated, and onActivityResult
     * passes it to reinitialize when a camera picker has to be rebuilt after recreation.
     */
    private static String chooserPath;
    /**
     * Set to this fragment's conversation uuid in onResume; as a public static it is shared by
     * every instance, and the shown code does not clear it when the fragment pauses.
     */
    public static String currentConvUUID;
    /**
     * Compared with whole minutes from getLastApiCallTime: a stored presence stamp whose age comes
     * to 2 or more minutes makes PresenceTask request presence again.
     */
    static final long TWO_MINUTES = 2;
    /**
     * Request code for FormActivity; its result is handled whenever data is present, whatever the
     * result code.
     */
    private static final int RC_FORM_CREATE = 10101;
    /**
     * Static and written by the three argument-based factories (the event-conversation one sets it
     * to null, the config factory leaves it alone), so the most recent factory call decides the
     * contact that openCaptionsActivity, openSecretConversation and openContactDetails see in
     * every instance.
     */
    static AlrerelContact mAlrerelContact;

    /**
     * Marker value that ModeCallback adds to its list once per checked non-text message; while the
     * list holds any marker the copy action is hidden.
     */
    static final int NOT_TEXT = 0;

    /**
     * Sync-history banner views bound by ButterKnife; showSyncHistoryMessage and
     * syncHistoryNow(Button) swap the icon for the progress bar and disable the button while a
     * sync runs, and hideSyncMessageHistory hides the whole banner.
     */
    @BindView(R.id.ivSyncHistory)
    ImageView ivSyncHistory;
    @BindView(R.id.sync_message_history_btn)
    Button mSyncHistoryButton;
    @BindView(R.id.sync_message_history)
    RelativeLayout mSyncHistoryMessage;
    @BindView(R.id.pbSyncHistory)
    ProgressBar pbSyncHistory;

    /**
     * Hold the same values as the literal request codes used by openConversationMembers (5741) and
     * openConversationSettings (2511) and checked in onActivityResult.
     */
    final int updateTitleCode = 5741;
    final int checkInternetCode = 2511;

    /**
     * Set only on the config path, from the Chat request's conversation table id turned into a
     * string.
     */
    String mConversationId;
    /**
     * Number of messages in the last load result; when the loader has to be created again, a value
     * of 0 makes the chat count start at 20 (or 50 after a history sync) instead of this count.
     */
    int mLastLoadCount = 0;
    int mLastScrollPosition = 0;
    boolean mIsSecretChat;
    boolean mIsGroupChat;
    String mConvUuid;
    String mLayerId;
    View mHeaderView;
    ChatUiManager mUiManager;
    ChatActivity mParentActivity;
    /**
     * List adapter set on the ListView; it wraps mChatMessageAdapter with the info and status
     * container ids and receives new items, typing status and stage events.
     */
    ChatMessageSlideAdapter mAdapter;
    /**
     * Replaced, not merged, by each load result, and read for its size by the pinned-layout and
     * header logic.
     */
    List<ChatMessage> mMessages = Lists.newArrayList();
    /**
     * Its pending callbacks are all removed whenever a load finishes.
     */
    Handler mMessageRemoverHandler = new Handler();

    private ModeCallback modeCallback;
    private ChatMessageAdapter mChatMessageAdapter;
    private ChatComposePanelView mComposePanelView;
    /**
     * Adapter position (list position minus the header row) of the message last toggled in action
     * mode, used by the single-message delete.
     */
    private int mPosition;
    /**
     * Message last checked or unchecked in action mode; the context menu, the action mode menu and
     * forwardContent read it.
     */
    private ChatMessage mChatMessage;
    /**
     * Compared with mChatMessage's id before the single-message delete in onContextItemSelected;
     * the shown code assigns it only here.
     */
    private long mChatMessageId = -1L;
    /**
     * Share data handed in through the arguments; processIncomingSharedData consumes them after a
     * load finishes and sets them back to null so they are acted on once.
     */
    private Bundle mShareBundle;
    private String mShareAction;
    private String mShareType;
    private String mShareData;
    /**
     * Non-null only when the fragment was built from a Chat config; several lookups prefer its
     * table id and recipient.
     */
    private Chat mChatRequest;
    /**
     * Receiver that hides the sync-history banner on the first history-synced, message-received or
     * message-saved broadcast; onDestroy unsubscribes it.
     */
    private MessageSavedReceiver mMessageSaved = new MessageSavedReceiver();
    /**
     * True for conversations opened from an event; getMessageData then puts a title, and for
     * broadcast uuids a description, on every outgoing message.
     */
    boolean mIsEventConv;
    /**
     * Stored conversation found by uuid and secret flag in initDataLoader; it can stay null for a
     * conversation that does not exist locally yet, and many menu, header and draft decisions
     * check for that.
     */
    private Conversation mConversation = null;
    /**
     * Tri-state cache: null until onPrepareOptionsMenu first works out whether the one-to-one
     * contact has a phone number, then reused for every later menu preparation.
     */
    private Boolean isPhoneNumberPresent = null;
    /**
     * Set when the fragment stops or a child screen returns a result; onResume then reloads the
     * loader one second later and clears it.
     */
    private boolean shouldReloadData = false;
    /**
     * Guards the typing-status subscription in onResume; onPause clears it and ServiceUpEvent sets
     * it, so a service-up event arriving before resume skips the subscription for that cycle.
     */
    private boolean initialized;
    /**
     * Posted with a 5 second delay after each typing event and removed on the next one, so the
     * typing indicator clears only after 5 seconds without a new event.
     */
    private Runnable mTypingStatusRemover = new Runnable() {
        @Override
        public void run() {
            mAdapter.clearTypingStatus();
        }
    };
    /**
     * Message id and query from the search bundle; the id goes to the loader and is cleared after
     * the first load that uses it, the query is handed to the adapter for highlighting matches.
     */
    private String searchedMsgID;
    private String searchedQuery;
    /**
     * Once showHeaderView finds unsynced history it sets this to true; from then on the header
     * shows the server text and a tap starts a server sync instead of a larger local load. The
     * shown code never sets it back.
     */
    private boolean shouldLoadFromServer;
    /**
     * True when the activity intent has the "bot" extra or the layer id belongs to a known bot; it
     * hides the call and add-person items and allows slash commands.
     */
    private boolean mBotConversation;
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    private CameraVideoPicker cameraVideoPicker;
    private FilePicker filePicker;
    /**
     * Makes the bot user-visit request go out on the first ServiceUpEvent only, for the life of
     * this instance.
     */
    private boolean firstUpEvent = false;
    /**
     * Cleared after the first load so that only that load jumps to the bottom and opens the
     * image-load window.
     */
    private boolean isFirstLoad = true;
    private Bot mBot;

    /**
     * Padding in pixels equal to 5 dp, applied on all sides of the load-more header while it is
     * shown and reset to 0 when hidden.
     */
    int headerViewPadding = 0;
    /**
     * Opened for 3 seconds by setListenToImageLoads(true) and closed by the delayed reset it
     * posts.
     */
    private boolean listenToImageLoads;
    /**
     * The load-more text view inside the header; showHeaderView looks it up again on every call
     * and the history-synced handler sets its text.
     */
    private TextView loadMore;
    // Form Data variable
    private ArrayList<MessageData> formData;
    /**
     * Height and top of the floating date label, measured on the first scroll-state change while
     * still 0; slideUpAnimate moves the label up by their sum so it leaves the screen.
     */
    private float heightOfFloatingState = 0, topFloatingState = 0;
    /**
     * True while the floating label is shown, so onScroll starts the slide-down animation only
     * once per appearance.
     */
    private boolean isFloatingHeaderVisible;
    private TextView tvDateFloating;
    /**
     * UTC time in milliseconds of the last scroll state other than idle; the idle timer hides the
     * label only when more than 5 seconds have passed since.
     */
    private long lastUserScrolled;

    private LocationListener locationListener;
    /**
     * Updated on every scroll; true when the last adapter row is on screen, so new messages and
     * sent attachments scroll the list down only when the user is already at the bottom.
     */
    private boolean isLastItemVisible = true;
    private MediaPicker mediaPicker;
    /**
     * Set after a rich-text send so scrollToBottomWithDelay scrolls even when the user is not at
     * the bottom; scrollToBottomWithDelayOnceMore clears it.
     */
    private boolean didJustSendMessage = false;
    /**
     * SoundPool sample id of the pop sound, passed to stop in onDestroy.
     */
    private int mSoundId;
    private SoundPool mSoundPool;
    /**
     * Send-sound gate: each send path resets it to 0, and the first PlaySoundEvent after that sets
     * it to 1 and plays, so one send plays the sound once.
     */
    private int mSoundCount;
    /**
     * Current contextual action mode; onPause finishes it so a selection does not survive leaving
     * the screen.
     */
    private ActionMode actionMode;
    /**
     * Contains the position and messageIds of the selected objects.
     */
    HashMap<Integer, Long> mSelectedMessages = new HashMap<Integer, Long>();
    /**
     * Reference to the mInitialConversation object.
     */
    Conversation mInitialConversation = null;

    /**
     * Contact whose layer id matches this bot conversation, handed to the message adapter; null
     * for conversations without a known bot.
     */
    private AlrerelContact mBotContact;
    /**
     * Receivers attached to the next outgoing message by populateReceiverIfAvailable and then
     * cleared; filled from the event-conversation arguments or from conversation members by
     * getConvPeople.
     */
    List<AlrerelContact> mRecipients = Lists.newArrayList();

    /**
     * Progress dialog shown while the file picker copies a chosen file; onFilesChosen dismisses it
     * and nulls the field.
     */
    private ProgressDialog pDialogAttachment;

    /**
     * Builds a fragment for an existing or new chat; only the first search bundle is read, and an
     * absent or null one leaves the message id and query null. Unlike the other factories this one
     * registers the fragment with EventBus at once, and onStart checks isRegistered so it is not
     * registered twice.
     */
    public static ChatViewFragment newInstance(String uuid, String layerId, boolean secret, boolean isGroup,
                                               AlrerelContact contact, String conversationId, Bundle... searchParam) {
        ChatViewFragment fragment = new ChatViewFragment();
        mAlrerelContact = contact;
        String messageID = null, searchQuery = null;
        if(searchParam != null && searchParam.length > 0) {
            Bundle bundle = searchParam[0];
            if(bundle != null) {
                messageID = bundle.getString(KEY_MSG_ID);
                searchQuery = bundle.getString(KEY_SEARCH_QUERY);
            }
        }
        fragment.setArguments(new BundleBuilder()
                .putString(KEY_UUID, uuid)
                .putString(KEY_LAYER_ID, layerId)
                .putBoolean(KEY_GROUP, isGroup)
                .putBoolean(KEY_SECRET, secret)
                .putString(KEY_CONV_ID, conversationId)
                .putString(KEY_MSG_ID, messageID)
                .putString(KEY_SEARCH_QUERY, searchQuery)
                .build());

        EventBus.getDefault().register(fragment);

        return fragment;
    }

    /**
     * Variant that also carries share data (bundle, type, data and action), which onCreate copies
     * into fields and onLoadFinished hands to processIncomingSharedData. This one does not
     * register with EventBus; onStart does it.
     */
    public static ChatViewFragment newInstance(String uuid, String layerId, boolean secret, boolean isGroup,
                                               AlrerelContact contact, String conversationId, Bundle shareBundle,
                                               String shareType, String shareData, String action, Bundle... searchParam) {
        ChatViewFragment fragment = new ChatViewFragment();
        mAlrerelContact = contact;
        String messageID = null, searchQuery = null;
        if(searchParam != null && searchParam.length > 0) {
            Bundle bundle = searchParam[0];
            if(bundle != null) {
                messageID = bundle.getString(KEY_MSG_ID);
                searchQuery = bundle.getString(KEY_SEARCH_QUERY);
            }
        }
        fragment.setArguments(new BundleBuilder()
                .putString(KEY_UUID, uuid)
                .putString(KEY_LAYER_ID, layerId)
                .putBoolean(KEY_GROUP, isGroup)
                .putBoolean(KEY_SECRET, secret)
                .putBundle(KEY_SHARE_BUNDLE, shareBundle)
                .putString(KEY_SHARE_TYPE, shareType)
                .putString(KEY_SHARE_DATA, shareData)
                .putString(KEY_SHARE_ACTION, action)
                .putString(KEY_CONV_ID, conversationId)
                .putString(KEY_MSG_ID, messageID)
                .putString(KEY_SEARCH_QUERY, searchQuery)
                .build());
        return fragment;
    }

    /**
     * Builds a fragment for an event conversation: the contacts reach mRecipients through the
     * parcelable "contacts" list, the chat is never secret, no conversation id is stored, and the
     * shared static contact is cleared.
     */
    public static ChatViewFragment newInstance(String uuid,
                                               String layerId,
                                               boolean isGroup,
                                               List<AlrerelContact> contacts,
                                               boolean isEventConv) {
        ChatViewFragment fragment = new ChatViewFragment();
        mAlrerelContact = null;
        Timber.e("CREATING EVENT CONV");
        fragment.setArguments(new BundleBuilder()
                .putString(KEY_UUID, uuid)
                .putString(KEY_LAYER_ID, layerId)
                .putBoolean(KEY_GROUP, isGroup)
                .putParcelableArrayList("contacts", Lists.newArrayList(Utils.toParcelArrayList(contacts)))
                .putBoolean(KEY_SECRET, false)
                .putBoolean(KEY_FROM_EVENT, isEventConv)
                .putString(KEY_CONV_ID, null)
                .build());

        return fragment;
    }

    /**
     * Builds a fragment from a Chat config; the "using_config" flag tells onCreate to rebuild the
     * Chat with Chat.fromParcel instead of reading the individual keys.
     */
    public static ChatViewFragment newInstance(Chat chatConfig) {
        ChatViewFragment fragment = new ChatViewFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("using_config", true);
        fragment.setArguments(chatConfig.toBundle(bundle));
        return fragment;
    }

    /**
     * Returns the top-level MIME type for the path's extension, or null. The regex splits only at
     * the last dot, so "dir/clip.old.JPG" gives "JPG", lowercased to "jpg", mapped by MimeTypeMap
     * to "image/jpeg" and cut at the slash to "image". A path without a dot, one ending in a dot,
     * or an extension MimeTypeMap does not know gives null.
     */
    public static String getAttachmentTypeOfGallery(final String url) {
        Timber.d("attach Type url %s", url);
        String type = null;
        String[] attachmentSplit;
        String attachmentType = null;

        attachmentSplit = url.split("\\.(?=[^\\.]+$)");
        if (attachmentSplit != null && attachmentSplit.length > 1) {
            attachmentType = attachmentSplit[1];
        }
        if (attachmentType != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            LogUtils.crashlyticsLog("File Extension: " + attachmentType);
            type = mime.getMimeTypeFromExtension(attachmentType.toLowerCase());
            if (type != null) {
                String[] split = type.split("/");
                if (split != null && split.length > 0) {
                    type = split[0];
                }
            }
        }
        return type;
    }

    /**
     * Reads the arguments in one of two layouts: the config path takes everything from the Chat
     * request, the other reads individual keys, including search and recipient data. A bot found
     * by layer id forces the bot flag on even without the intent extra. mParentActivity is already
     * set here because onAttach runs before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().getBoolean("using_config", false)) {
            mChatRequest = Chat.fromParcel(getArguments());
            mConversationId = String.valueOf(mChatRequest.getConvTableId());
            mConvUuid = mChatRequest.getChatId();
            mLayerId = mChatRequest.getLayerId();
            mIsGroupChat = mChatRequest.isGroupChat();
            mIsSecretChat = mChatRequest.isSecretChat();
            mShareBundle = mChatRequest.getShareBundle();
            mShareType = mChatRequest.getShareType();
            mShareData = mChatRequest.getShareData();
            mShareAction = mChatRequest.getShareAction();
            mIsEventConv = false;
        } else {
            mConvUuid = getArguments().getString(KEY_UUID);
            mLayerId = getArguments().getString(KEY_LAYER_ID);
            mIsSecretChat = getArguments().getBoolean(KEY_SECRET);
            mIsGroupChat = getArguments().getBoolean(KEY_GROUP);
            mShareBundle = getArguments().getBundle(KEY_SHARE_BUNDLE);
            mShareType = getArguments().getString(KEY_SHARE_TYPE);
            mShareData = getArguments().getString(KEY_SHARE_DATA);
            mShareAction = getArguments().getString(KEY_SHARE_ACTION);
            mIsEventConv = getArguments().getBoolean(KEY_FROM_EVENT, false);
            searchedMsgID = getArguments().getString(KEY_MSG_ID);
            searchedQuery = getArguments().getString(KEY_SEARCH_QUERY);

            try {
                // Only the event-conversation factory supplies a "contacts" list; if unparceling
                // throws for a missing list, the catch keeps mRecipients as its initial empty
                // list.
                mRecipients = Utils.unparcelArrayList(getArguments().getParcelableArrayList("contacts"));
            } catch (NullPointerException npe){
                npe.printStackTrace();
            }
        }
        mBotConversation = getActivity().getIntent().getBooleanExtra("bot", false);
        mBot = BotsManager.getInstance().getBotByLayerId(mLayerId);
        if (mBot != null) {
            mBotContact = ContactsManager.getInstance().getContactByLayerId(mLayerId);
            mBotConversation = true;
        }
        // The UI manager gets the Chat request, which is null on the non-config path, and the
        // activity's current service binder.
        mUiManager = new ChatUiManager(getActivity(), mChatRequest, mParentActivity.getServiceBinder());
        // A pool of at most one stream on the music stream, used only for the send sound.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the message layout through the base class and keeps the floating date label, whose
     * height initDataLoader and onScrollStateChanged read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(R.layout.fragment_chat_messages, container, false);
        //floating date label
        tvDateFloating = (TextView) view.findViewById(R.id.date_floating);

        return view;
    }

    /**
     * Keeps the host as ChatActivity and, when its binder exists, registers this fragment as the
     * connection callback so onServiceConnected can flush queued form messages. A host of another
     * type only prints the cast failure and leaves mParentActivity null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 5 dp in pixels; showHeaderView computes the same value again when it creates the header.
        headerViewPadding = (int) Utils.dp2Px(activity, 5); // 5 dp away the pinned layout

        try {
            mParentActivity = (ChatActivity) activity;
            if(mParentActivity.getServiceBinder() != null) {
                mParentActivity.getServiceBinder().setListener(this);
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    /**
     * Builds the list side once the view exists: adapters, header, multi-select mode, touch
     * handling, the compose panel and finally the loader. The order matters: the compose panel
     * must exist before initDataLoader writes the draft into it, and the header is added before
     * setListAdapter because ListView on older platform versions refuses addHeaderView once an
     * adapter is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the camera output path saved by onSaveInstanceState so a picker rebuilt in
        // onActivityResult can find the captured file.
        if (savedInstanceState != null && savedInstanceState.containsKey("chooser_path")) {
            chooserPath = savedInstanceState.getString("chooser_path");
            LogUtils.crashlyticsLog("ICL", "Activity Created, Restoring stuff");
            LogUtils.crashlyticsLog("ICL", "Chooser Path: " + chooserPath);
        }

        mChatMessageAdapter = new ChatMessageAdapter(getActivity(), mMessages, mBotContact);
        mChatMessageAdapter.setSearchQuery(searchedQuery);
        showHeaderView(true);
        // The sync-history banner and multi-select apply only to non-secret chats.
        if (!mIsSecretChat) {
            //Making appearing the sync Message history.
            showSyncHistoryMessage();
        }
        final ListView lv = getListView();
        lv.setItemsCanFocus(true);
        if (!mIsSecretChat) {
            lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            modeCallback = new ModeCallback();
            lv.setMultiChoiceModeListener(modeCallback);
        }
        lv.setOnItemClickListener(this);

        // Hides the keyboard on any touch of the list and returns false so the list still handles
        // the event itself.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Activity activity = getActivity();
                if (activity != null) {
                    Ui.hideKeyboard(activity);
                }
                return false;
            }
        });

        mAdapter = new ChatMessageSlideAdapter(mChatMessageAdapter, R.id.info_container, R.id.message_status_container);

        setListAdapter(mAdapter);
        // setListShown throws IllegalStateException when the base class has no progress container;
        // the catch then also skips attaching the scroll listener.
        try {
            setListShown(true);
            getListView().setOnScrollListener(this);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        // Needs getView(), so it cannot run before onCreateView has returned.
        mComposePanelView = new ChatComposePanelView();
        mComposePanelView.init(getActivity(), getView(), mIsSecretChat, true);
        mComposePanelView.setChatPanelListener(new PanelListener());

        boolean activated = activateSlashCommand();

        LogUtils.d("Activated slash command: ", activated + "");
        initDataLoader();
    }

    /**
     * Allows slash commands only for bot conversations whose bot type is not "inline"; the result
     * comes from the compose panel and is only logged by the caller.
     */
    private boolean activateSlashCommand() {
        boolean activated = false;
        Timber.d("Bot company: " + mBotConversation + " has actions: " + mBot);
        if (mBotConversation && mBot != null) {
            // Inline bots do not get slash commands
            if (mBot.getType().equals("inline")) {
                Timber.d("Bot type inline");
            } else {
                activated = mComposePanelView.activateSlashCommand(mBot);

            }
        }
        return activated;
    }

    /**
     * Finds the stored conversation, loads its draft into the compose box, refreshes its details
     * from the server when needed, then starts the loader. Group chats do the lookup on the thread
     * pool and start the loader in onPostExecute only while still attached; other chats do it on
     * the calling thread. The crash-log lines at the end run right after, so in the group case
     * mConversation may not be set yet when they log.
     */
    private void initDataLoader() {
        if (mIsGroupChat) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    mConversation = ConversationManager.getInstance()
                            .getConversationByUuidAndSecret(getConversationUuid(), mIsSecretChat);
                    if (mConversation != null && mConversation.isGroup()) {
                        checkAndUpdateConversationIfRequired(mConversation);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (mConversation != null) {
                        mComposePanelView.setDraftMessage(mConversation.getDraft_msg());
                    }
                    if (ChatViewFragment.this.getActivity() != null) {
                        getLoaderManager().initLoader(2000, null, ChatViewFragment.this);
                        // Can read 0 when the label has not been laid out yet;
                        // onScrollStateChanged measures it again in that case.
                        heightOfFloatingState = tvDateFloating.getHeight();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            mConversation = ConversationManager.getInstance()
                    .getConversationByUuidAndSecret(getConversationUuid(), mIsSecretChat);
            if (mConversation != null) {
                mComposePanelView.setDraftMessage(mConversation.getDraft_msg());
                checkAndUpdateConversationIfRequired(mConversation);
            }
            getLoaderManager().initLoader(LOADER_ID, null, this);
            heightOfFloatingState = tvDateFloating.getHeight();
        }
        LogUtils.crashlyticsLog("Opened Conversation");
        if (mConversation != null) {
            LogUtils.crashlyticsLog("Conversation: " + mConversation.getConvName()
                    + " Type: " + mConversation.getType()
                    + " Bot: " + (mBotContact == null ? "No" : "True"));
        }
        LogUtils.crashlyticsLog("Secret: " + mIsSecretChat);
    }

    /**
     * The first service-up event sends a user visit for bot conversations when the binder is
     * bound, using the server conversation uuid from getConvUuidForForm. Setting initialized here
     * makes onResume skip subscribeTypingStatus until the next pause.
     */
    public void onEventMainThread(ServiceUpEvent event) {
        if (!initialized) {
            initialized = true;
        }
        if (!firstUpEvent) {
            firstUpEvent = true;
            Timber.d("send user visit on resume");
            if (mBot != null) {
                ServiceBinder serviceBinder = mParentActivity.getServiceBinder();
                Timber.d("send user visit on resume: " + (serviceBinder != null && serviceBinder.ismBound()));
                if (serviceBinder != null && serviceBinder.ismBound()) {
                    serviceBinder.sendUserVisit(getConvUuidForForm(), mBot.getLayerId());
                }
            }
        }
    }

    /**
     * Marks unseen messages seen and acks them again whenever this event arrives.
     */
    public void onEventMainThread(UpdateAckEvent event) {
        updateSeenAndSendAckAsync();
    }

    /**
     * Gallery images go to the caption screen as attachment id 1 with their original paths.
     */
    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        ArrayList<String> filePaths = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            filePaths.add(list.get(i).getOriginalPath());
        }
        openCaptionsActivity(filePaths, 1);
    }

    /**
     * Dismisses the progress dialog opened when a picked file was submitted, then routes each file
     * by MIME type through notifyUI.
     */
    @Override
    public void onFilesChosen(List<ChosenFile> list) {
        dismissAttachingProgressDialog();
        for (ChosenFile aList : list) {
            notifyUI(aList);
            LogUtils.d(TAG, "File Chosen: " + aList.getOriginalPath());
        }
    }

    /**
     * Videos go to the caption screen as attachment id 2.
     */
    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        ArrayList<String> filePaths = new ArrayList<>();
        for (ChosenVideo video : list) {
            filePaths.add(video.getOriginalPath());
        }
        openCaptionsActivity(filePaths, 2);
    }


    /**
     * The next location result goes to this listener instead of being sent, and onActivityResult
     * drops the listener after that one use.
     */
    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    /**
     * Runs off the UI thread through Bolts: finds the conversation, stores it as
     * mInitialConversation and refreshes the menu on the UI thread, marks its unseen messages seen
     * in one ORMLite batch, announces the unread-count change, then sends one ack per message
     * carrying the user's layer id and names. A failure in the lookup or update is printed and
     * leaves unSeenMsgs as far as it got, possibly empty; the continuation only logs whether the
     * task faulted.
     */
    protected void updateSeenAndSendAckAsync() {
        final ConversationManager cManager = ConversationManager.getInstance();

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Timber.d(">>> Updating the messages seen to true for conversation : " + mConvUuid);
                List<ChatMessage> unSeenMsgs = Lists.newArrayList();

                try {
                    Conversation c = cManager.getConversationByUuidAndSecret(mConvUuid, mIsSecretChat);
                    if (c != null) {
                        // Menu items such as group settings and members depend on this being
                        // non-null, hence the menu refresh below.
                        mInitialConversation = c;
                        AlrerelApp.runOnUiThread(new Runnable() {
                            public void run() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.invalidateOptionsMenu();
                                }
                            }
                        });
                        Timber.d(">>> Got conversation with uuid : " + mConvUuid + " Has conversation id : " + c.getId());
                        unSeenMsgs = cManager.getUnseenMessagesByConversationId(c.getId(), mIsSecretChat);
                        Dao<ChatMessage, ?> msgDao = DBHelper.getDao(ChatMessage.class);
                        // callBatchTasks runs CustomUpdateCallable as one batch, so the seen
                        // flags, notification deletes and unread count update are written
                        // together.
                        msgDao.callBatchTasks(new CustomUpdateCallable(unSeenMsgs));
                    } else {
                        Timber.d(">>> Got empty conversation for uuid : " + mConvUuid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Timber.d("-----Done updating to seen ----");

                // The broadcast goes out only when at least one message changed: 3 unseen messages
                // give one broadcast and 3 acks, 0 give neither.
                if (unSeenMsgs != null && unSeenMsgs.size() > 0) {
                    AlrerelApp.runOnUiThread(new Runnable() {
                        public void run() {
                            Ui.sendBroadcast(getActivity(), IntentFactory.unreadCountChanged());
                        }
                    });
                }

                // Acks are sent from the background thread through the binder; the self contact is
                // looked up once for all of them.
                if (unSeenMsgs != null) {
                    AlrerelContact self = ContactsManager.getInstance().getSelf(false);
                    for (ChatMessage msg : unSeenMsgs) {
                        Timber.d(">>> Sending ack for Message in Fragment : " + msg);
                        mParentActivity.getServiceBinder().sendMessageAck(msg.getUuid(),
                                self.getLayerId(), self.getFirstName(), self.getLastName());
                    }
                }
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isFaulted()) {
                    Timber.e(task.getError(), "Error while updating message seen");
                } else {
                    Timber.d("Message acks sent successfully");
                }
                return null;
            }
        });
    }

    /**
     * Remembers the conversation uuid in preferences; when this fragment has none, it takes the
     * remembered one and clears it, so a uuid stored by an earlier loader creation is used once.
     */
    @Override
    public Loader<ChatMessagesLoader.MessagesLoaderResult> onCreateLoader(int id, Bundle bundle) {
        if (mConvUuid != null) {
            PrefHelper.setConvUuid(mConvUuid);
        } else {
            mConvUuid = PrefHelper.getConvUuid();
            PrefHelper.setConvUuid(null);
        }
        return new ChatMessagesLoader(getActivity(), mConvUuid, mLayerId, mIsSecretChat,searchedMsgID);
    }

    /**
     * Shows a new load result: cancels one stored notification, marks messages seen, records
     * whether all history is downloaded, swaps the adapter items while keeping the scroll anchor,
     * then handles search, shared data, the pinned layout, the menu and the first-load jump to the
     * bottom.
     */
    @Override
    public void onLoadFinished(Loader<ChatMessagesLoader.MessagesLoaderResult> loader,
                               ChatMessagesLoader.MessagesLoaderResult messages) {
        NotificationDisplayManager.getInstance().cancel(2111101274);
        updateSeenAndSendAckAsync();
        try {
            // A failure here, such as a missing conversation, is logged and the load is still
            // shown.
            mConversation.setSecret(mIsSecretChat);
            mConversation.setMessagesSynced(messages.hasDownloadedAllMessages());
        } catch (Exception e) {
            Timber.e("Exception", e.getMessage());
            e.printStackTrace();
        }
        if (messages != null) {
            Timber.d("Num of Messages loaded: %d", messages.getMessages().size());
            mMessages = messages.getMessages();
        } else {
            mMessages = Lists.newArrayList();
        }
        int diff = mMessages.size() - mLastLoadCount;
        // The first visible position and its view's top offset are taken before the items change
        // and restored with setSelectionFromTop, so position 4 at -12 px stays position 4 at -12
        // px after the swap.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top;
        if (v == null) {
            top = 0;
        } else {
            top = v.getTop();
        }

        // Shows the load-more header when the loader reports more local messages; when none
        // remain, showHeaderView may still show the server text for unsynced history.
        showHeaderView(messages.hasMoreLocalMessages());

        mAdapter.setItems(messages.getMessages());
        try {
            // Animates the list in only when the fragment is resumed; otherwise it appears without
            // animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        // Drops every pending callback on the shared handler once the new list is in place.
        mMessageRemoverHandler.removeCallbacksAndMessages(null);
        mLastLoadCount = mMessages.size();
        // A search result jumps to the first row once, then the id is cleared so later loads keep
        // the user's position, and the header is shown so older messages can be loaded.
        if(searchedMsgID != null) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    try{
                        getListView().setSelection(0);
                    } catch (IllegalStateException  e) {
                        Timber.e(e, "exp- view not created");
                    }
                }
            });
            searchedMsgID = null;
            showHeaderView(true);
        }else
            //Set selection to same position
            getListView().setSelectionFromTop(index, top);
        // Shared data is handled 100 ms after the load so the list is in place;
        // processIncomingSharedData clears the share fields, so most share kinds are not repeated
        // on later loads.
        if (mShareBundle != null && mShareAction != null) {
            getView().postDelayed(new Runnable() {
                public void run() {
                    processIncomingSharedData();
                }
            }, 100);
        }

        if (mParentActivity != null && mParentActivity instanceof ChatActivity) {
            mParentActivity.handlePinnedUiPosition(mMessages.size());
        }
        getActivity().invalidateOptionsMenu();
        // With no messages at all the header is hidden again.
        if(mChatMessageAdapter.getCount() == 0)
            showHeaderView(false);

        // Only the first load jumps to the end, posts a second delayed scroll, and opens the 3
        // second window in which image loads are tracked.
        if(isFirstLoad) {
            getListView().setSelection(getListAdapter().getCount());
            scrollToBottomWithDelay();
            setListenToImageLoads(true);
            isFirstLoad =false;
        }

        LogUtils.d(TAG, "On Load Finished");
    }

    /**
     * Keeps the list at the bottom when the image that finished loading belongs to the last
     * message; any failure is ignored because the list may already be gone.
     */
    public void onImageLoaded(long id) {
        try {
            long lastMessageChatId = mChatMessageAdapter.getLastChatMessageId();
            if (id == lastMessageChatId) {
                scrollToBottom();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the load-more header, which is added once and reused. Visible and non-secret:
     * shown with the server text if shouldLoadFromServer is set, else the local text. Otherwise it
     * is shown with the server text only when the conversation exists, is not secret, has unsynced
     * history and at least one message is loaded, which also sets shouldLoadFromServer; in every
     * other case it is hidden with zero padding.
     */
    private void showHeaderView(boolean visible) {
        // Add the header view only once and then just show/hide it.
        if (mHeaderView == null) {
            mHeaderView = addHeaderView();
            getListView().addHeaderView(mHeaderView, null, true);
            headerViewPadding = (int) Utils.dp2Px(getActivity(), 5); // 5 dp away the pinned layout
        }
        // Looked up on every call, so loadMore always points at the header's own view.
        loadMore = (TextView) ButterKnife.findById(mHeaderView, R.id.load_more);
        if (!mIsSecretChat && visible) {
            loadMore.setVisibility(View.VISIBLE);
            if(shouldLoadFromServer)
                loadMore.setText(R.string.load_from_server);
            else
                loadMore.setText(R.string.load_more);
            mHeaderView.setPadding(headerViewPadding, headerViewPadding, headerViewPadding, headerViewPadding);
        } else {
            if(mConversation == null) {
                loadMore.setVisibility(View.GONE);
                mHeaderView.setPadding(0, 0, 0, 0);
            }
            if(!mIsSecretChat && mConversation != null
                    && !mConversation.isMessagesSynced() && mMessages != null && mMessages.size() > 0) {
                loadMore.setText(R.string.load_from_server);
                shouldLoadFromServer = true;
                loadMore.setVisibility(View.VISIBLE);
                mHeaderView.setPadding(headerViewPadding, headerViewPadding, headerViewPadding, headerViewPadding);
            }else {
                loadMore.setVisibility(View.GONE);
                mHeaderView.setPadding(0, 0, 0, 0);
            }

        }
    }

    /**
     * Inflates the load-more header and wires its click: with shouldLoadFromServer it asks for a
     * server history sync; otherwise it grows the loader's window by 20 messages, or creates the
     * loader with the last load count (20 when nothing loaded yet), and forces a reload.
     */
    private View addHeaderView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_load_more, null);
        ButterKnife.findById(view, R.id.load_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                tv.setText(R.string.loading_please_wait);

                mLastScrollPosition = 20;

                if(shouldLoadFromServer) {
                    syncHistoryNow();
                }
                else {
                    Loader loader = getLoaderManager().getLoader(LOADER_ID);
                    if (loader == null) {
                        loader = getLoaderManager().initLoader(LOADER_ID, null, ChatViewFragment.this);
                        ((ChatMessagesLoader) loader).setChatCount(mLastLoadCount == 0 ?
                                20 : mLastLoadCount);
                    } else {
                        ((ChatMessagesLoader) loader).incrementChatCount(20);
                    }
                    // onContentChanged makes the loader deliver again with the new count, so a
                    // window of 40 becomes 60.
                    loader.onContentChanged();
                }
            }
        });
        return view;
    }

    /**
     * Empties the adapter when the loader is reset so no rows from the old data stay.
     */
    @Override
    public void onLoaderReset(Loader<ChatMessagesLoader.MessagesLoaderResult> loader) {
        mAdapter.setItems(null);
    }

    /**
     * Marks this conversation as current, shows its name and presence in the action bar, focuses
     * the compose box, subscribes to typing status once per resume cycle, reloads a second after
     * returning from another screen, and cancels one stored notification when the conversation
     * exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        currentConvUUID = mConvUuid;
        Conversation c = ConversationManager.getInstance().getConversationByUuidAndSecret(mConvUuid, mIsSecretChat);

        if (c != null && c.getConvName() != null && mParentActivity.getSupportActionBar() != null) {

            Timber.i("Activity Title/fragment : onResume");

            mParentActivity.getSupportActionBar().setTitle(c.getConvName());

            setUserPresenceInfo(c);
        }

        if(mComposePanelView != null) {
            mComposePanelView.setFocusOnMessageBox(true);
        }

        if (!initialized) {
            mParentActivity.getServiceBinder().subscribeTypingStatus();
            initialized = true;
        }

        // Delayed by one second and checked against getActivity() so a fragment that has left its
        // activity does not touch the loader.
        if (shouldReloadData) {
            AlrerelApp.runOnUiThreadWithDelay(new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        Loader loader = getLoaderManager().getLoader(LOADER_ID);
                        if (loader != null) {
                            loader.onContentChanged();
                        }
                    }
                }
            }, 1000);
            shouldReloadData = false;
        }

        if (c != null) {
            NotificationDisplayManager.getInstance().cancel(2111101276);
        }
    }

    /**
     * isAdded is checked because getString needs an attached fragment.
     */
    private void showUserOnline() {
        if (mParentActivity != null && isAdded()) {
            mParentActivity.getSupportActionBar().setSubtitle(getString(R.string.online));
        }
    }

    /**
     * Shows "last seen" with a relative time. The stamp is parsed as seconds, possibly with a
     * fraction that is dropped, and turned into milliseconds: "12.9" gives 12 and then 12000 ms.
     * An empty stamp is only logged; a value that does not parse is caught and printed.
     */
    private void showUserLastSeen(String statusUpdateAt) {
        if (TextUtils.isEmpty(statusUpdateAt)) {
            Timber.d("showUserLastSeen statusUpdateAt is null");
        } else {
            try {
                long time = Double.valueOf(statusUpdateAt).longValue() * 1000;
                CharSequence seq = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);

                mParentActivity.getSupportActionBar().setSubtitle(getString(R.string.last_seen) + " " +
                        seq.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the check of the visible row holding the same message as chatview; rows outside the
     * visible range are not searched. The temporary touch listener consumes the rest of the
     * current gesture so it does not also click or scroll, and on ACTION_UP sets the list's touch
     * listener to null, which also removes the keyboard-hiding listener from onActivityCreated.
     */
    public void toggleItemChecked(ChatView chatview) {

        int firstVisible = getListView().getFirstVisiblePosition();
        int lastVisible = getListView().getLastVisiblePosition();
        for (int index = firstVisible; index <= lastVisible; index++) {
            Object item = getListView().getItemAtPosition(index);
            if (item instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) item;
                if (chatMessage.getId() == chatview.getChatMessage().getId()) {
                    getListView().setItemChecked(index, !getListView().isItemChecked(index));
                    getListView().setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                getListView().setOnTouchListener(null);
                            return true;
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Same search as toggleItemChecked, but the row is always checked instead of flipped.
     */
    public void onListItemChecked(ChatView chatview) {

        int firstVisible = getListView().getFirstVisiblePosition();
        int lastVisible = getListView().getLastVisiblePosition();
        for (int index = firstVisible; index <= lastVisible; index++) {
            Object item = getListView().getItemAtPosition(index);
            if (item instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) item;
                if (chatMessage.getId() == chatview.getChatMessage().getId()) {
                    getListView().setItemChecked(index, true);
                    getListView().setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                getListView().setOnTouchListener(null);
                            return true;
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Routes picked media: only images go to the image caption screen, only videos to the video
     * caption screen, and a mix is sent at once with empty captions, images first. When both lists
     * are empty nothing is sent.
     */
    @Override
    public void onMediaChosen(List<ChosenImage> images, List<ChosenVideo> videos) {

        ArrayList<String> filePathsImages = new ArrayList<String>();
        ArrayList<String> filePathsVideos = new ArrayList<String>();

        if (images != null) {
            for (ChosenImage chosenImage : images) {
                filePathsImages.add(chosenImage.getOriginalPath());
                LogUtils.crashlyticsLog("onMediaChosen: ", chosenImage.getOriginalPath());
            }
        }

        if (videos != null) {
            for (ChosenVideo chosenVideo : videos) {
                filePathsVideos.add(chosenVideo.getOriginalPath());
                LogUtils.crashlyticsLog("onMediaChosen: ", chosenVideo.getOriginalPath());
            }
        }

        if (filePathsImages.size() == 0 && filePathsVideos.size() > 0) {
            openCaptionsActivity(filePathsVideos, 2);
        } else if (filePathsImages.size() > 0 && filePathsVideos.size() == 0) {
            openCaptionsActivity(filePathsImages, 1);
        } else {
            for (String filePathImage : filePathsImages) {
                sendAttachmentWithCaption("", 1, filePathImage);
            }

            for (String filePathVideo : filePathsVideos) {
                sendAttachmentWithCaption("", 2, filePathVideo);
            }
        }
    }

    /**
     * Groups show their description as subtitle when it is not empty; one-to-one chats with a
     * layer id start PresenceTask.
     */
    private void setUserPresenceInfo(Conversation c) {

        if (c.isGroup()) {
            if (!TextUtils.isEmpty(c.getDescription())) {
                mParentActivity.getSupportActionBar().setSubtitle(c.getDescription());
            }
        } else {
            if (!TextUtils.isEmpty(mLayerId))
                new PresenceTask(c).execute();
        }
    }

    /**
     * Requests presence for the conversation's layer id; a non-null answer is stored on the
     * contact and shown as subtitle. Failures are ignored, so the subtitle keeps its previous
     * value.
     */
    private void makeApiCall() {
        AlrerelApp.getApi().getUserPresenceInformation(mConversation.getLayerId(),
                new Callback<UserPresenceInfo>() {
                    @Override
                    public void success(UserPresenceInfo userPresenceInfo, Response response) {
                        if (userPresenceInfo != null) {
                            storePresenceInfo(userPresenceInfo);
                            String status = userPresenceInfo.getUser().getStatusName();
                            String statusUpdatedAt = userPresenceInfo.getUser().getStatusUpdatedAt();
                            LogUtils.d(" USER PRESENCE API CALL STATUS  " + status
                                    , " status updated at " + statusUpdatedAt);
                            updateLastSeenString(status, statusUpdatedAt);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });

    }

    /**
     * Minutes since the conversation's last message time, through getLastApiCallTime, or -1 when
     * the conversation has no last sender.
     */
    private int getLastReceivedMessageTime(Conversation conversation) {
        int time = -1;
        if (conversation.getLastMsgBy() != null) {
            Date lastMessageTime = conversation.getLastMsgTime();
            time = getLastApiCallTime(lastMessageTime.getTime());
        }
        return time;
    }

    /**
     * Clears initialized so the next onResume subscribes to typing status again, finishes any open
     * selection mode, and saves the typed text as draft.
     */
    @Override
    public void onPause() {
        super.onPause();
        initialized = false;
        if(mComposePanelView != null) {
            mComposePanelView.setFocusOnMessageBox(false);
        }
        if (modeCallback != null && actionMode != null) {
            actionMode.finish();
        }
        checkAndSaveDraftMessage();
    }

    /**
     * Posts the jump so it runs after pending layout. With the header row counted, a position
     * equal to the adapter count is the last row. Nothing is posted once the activity is
     * finishing.
     */
    final void scrollToBottom() {
        LogUtils.d(getClass().getSimpleName(), "Scrolling to bottom");
        try {
            Activity activity = getActivity();
            if(activity != null && !activity.isFinishing()) {
                final ListView listView = getListView();
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(getListAdapter().getCount());
                    }
                });
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

    }

    /**
     * Scrolls after 100 ms only when the user is already at the bottom or has just sent a message,
     * so reading older messages is not interrupted.
     */
    private void scrollToBottomWithDelay() {
        if (isLastItemVisible || didJustSendMessage) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 100);
        }
    }

    /**
     * A later 700 ms scroll that also ends the just-sent state.
     */
    private void scrollToBottomWithDelayOnceMore() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToBottom();
                didJustSendMessage = false;
            }
        }, 700);
    }

    /**
     * Chat type string sent with every message.
     */
    private String getChatType() {
        return mIsGroupChat ? "group" : "1-0-1";
    }

    /**
     * Builds the outgoing message for this chat. Secret chats get the expiry time from
     * preferences; event conversations get the activity title, replaced by the broadcast title and
     * description when the uuid contains "-broadcast". Other chats set an empty title, except when
     * the action bar shows the new-message label, where no title is set here.
     */
    private MessageData getMessageData(String message) {
        MessageData data;
        if (mIsSecretChat) {
            data = new MessageData(mConvUuid, message, getChatType(), true, PrefHelper.getExpiryTime(), "");
        } else {
            data = new MessageData(mConvUuid, message, getChatType());
        }
        if (mIsEventConv) {
            String title = mParentActivity.getConvTitle();
            // Broadcast conversations are recognised by "-broadcast" in the uuid, and their
            // description is built from the conversation's people.
            if (mConvUuid.contains("-broadcast")) {
                title = BroadcastUtils.getBroadcastTitle(mParentActivity, mParentActivity.getConvTitle());
                String description = BroadcastUtils.getBroadcastDescription(getConvPeople());
                if (!TextUtils.isEmpty(description)) {
                    data.setmGroupDesc(description);
                }
            }
            data.setTitle(title);
        } else {
            if (mParentActivity.getSupportActionBar() != null) {
                try {
                    // A null bar title or any title other than the new-message label gives an
                    // empty title.
                    if (mParentActivity.getSupportActionBar().getTitle() == null) {
                        data.setTitle("");
                    } else if (!mParentActivity.getSupportActionBar().getTitle().toString()
                            .equals(getResources().getString(R.string.new_message))) {
                        data.setTitle("");
                    }
                } catch (IllegalStateException e){
                    Timber.e(e, "ise");
                }
            }
        }
        return data;
    }

    /**
     * Public entry for the compose panel; the message goes out with no explicit content type.
     */
    public void sendMessage(InlineBotResponseWidget.BOT bot, String message) {
        sendMessage(message, null, bot);
    }

    private void sendMessage(String message, String contentType, InlineBotResponseWidget.BOT bot) {
        Timber.d("Message: %s and content type: %s", message, contentType);
        mSoundCount = 0;
        MessageData data = getMessageData(message);
        data.setLayerId(mLayerId);
        if (bot != null) {
            data.setExternalSource("inline::" + (bot.replace_text != null ? bot.replace_text.replace("@", "").trim() : ""));
        }
        if (contentType != null) {
            data.setContentType(contentType);
        }
        // Receivers are attached before sending and then cleared, so only this message carries
        // them.
        populateReceiverIfAvailable(data);
        mParentActivity.getServiceBinder().sendChatMessage(data);
        mParentActivity.invalidateOptionsMenu();
    }

    /**
     * Sends a card response as its own message. Files from uploadable responses at the top level,
     * and from uploadable responses inside a section that is itself inside a section, are added as
     * extra attachments; other nesting levels are not walked.
     */
    public void onEventMainThread(CardResponse cardResponse) {
        MessageData data = new MessageData(mConvUuid, "Card Response", getChatType());
        data.setLayerId(mLayerId);

        MessageAttachments.CardResponseAttachment cardResponseAttachment = new MessageAttachments.CardResponseAttachment();
        cardResponseAttachment.cardResponse = cardResponse;
        cardResponseAttachment.type = MessageContentType.CARD_RESPONSE.value();

        data.addAttachment(cardResponseAttachment);

        for (CardResponse.Response responseItem : cardResponseAttachment.cardResponse.response) {
            if (responseItem instanceof CardResponse.UploadableAttachmentResponse) {
                CardResponse.UploadableAttachmentResponse fileAttachment = (CardResponse.UploadableAttachmentResponse) responseItem;
                if (fileAttachment.attachments != null && fileAttachment.attachments.size() > 0) {
                    for (UploadableAttachment attachment : fileAttachment.attachments) {
                        data.addAttachment(attachment);
                    }
                }
            }

            if (responseItem instanceof CardResponse.SectionResponse) {
                CardResponse.SectionResponse item = (CardResponse.SectionResponse) responseItem;

                if (item.sectionResponse != null) {
                    for (CardResponse.Response response : item.sectionResponse) {
                        if (response instanceof CardResponse.SectionResponse) {
                            CardResponse.SectionResponse innerSection = (CardResponse.SectionResponse) response;
                            for (CardResponse.Response sectionResponse : innerSection.sectionResponse) {
                                if (sectionResponse instanceof CardResponse.UploadableAttachmentResponse) {
                                    CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) sectionResponse;
                                    if (uploadableAttachmentResponse.attachments != null && uploadableAttachmentResponse.attachments.size() > 0) {
                                        for (UploadableAttachment attachment : uploadableAttachmentResponse.attachments) {
                                            data.addAttachment(attachment);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        data.setContentType(MessageContentType.CARD_RESPONSE.value());
        populateReceiverIfAvailable(data);
        mParentActivity.getServiceBinder().sendChatMessage(data);
        scrollToBottomWithDelay();
    }

    /**
     * Sends an emoji as mixed content, resetting the sound gate like the other send paths.
     */
    public void sendEmoji(String message) {
        Timber.d("Message: %s", message);
        mSoundCount = 0;
        MessageData data = getMessageData(message);

        data.setContentType(MessageContentType.MIXED.value());
        populateReceiverIfAvailable(data);
        mParentActivity.getServiceBinder().sendChatMessage(data);
    }

    /**
     * One-shot: the pending recipients go onto this message and the list is emptied, so the next
     * message has none unless the list is filled again.
     */
    private void populateReceiverIfAvailable(MessageData data) {
        if (!mRecipients.isEmpty()) {
            data.setReceivers(convertContactsToReceivers(mRecipients));
            mRecipients.clear();
        }
    }

    /**
     * Null contacts are skipped, so two contacts and a null give two receivers.
     */
    private List<AlienUserMessageRequest.Receiver> convertContactsToReceivers(List<AlrerelContact> recipients) {
        List<AlienUserMessageRequest.Receiver> receivers = Lists.newArrayList();
        for (AlrerelContact recipient : recipients) {
            if (recipient != null) {
                receivers.add(AlienUserMessageRequest.Receiver.create(recipient));
            }
        }
        return receivers;
    }

    /**
     * Typing status goes out only when a stored conversation exists and the chat is not secret.
     */
    public void sendComposingStatus() {
        if (mConversation != null && !mIsSecretChat) {
            Timber.d("typing status");
            mParentActivity.getServiceBinder().sendTypingStatus(mConvUuid, mLayerId, mIsGroupChat, mIsSecretChat);
        }
    }

    /**
     * Shows the sender's typing text and restarts the 5 second clear timer: events at 0 s and 3 s
     * clear the indicator at 8 s.
     */
    public void onEventMainThread(ReceiveComposingEvent event) {
        mAdapter.showTypingStatus(event.getMessage());
        getListView().removeCallbacks(mTypingStatusRemover);
        getListView().postDelayed(mTypingStatusRemover, 5000);
    }


    /**
     * Opening the window also posts a reset 3 seconds later; each call posts its own reset, so an
     * earlier reset can close a window opened by a later call.
     */
    public void setListenToImageLoads(boolean listenToImageLoads) {
        this.listenToImageLoads = listenToImageLoads;
        if(listenToImageLoads) {
            AlrerelApp.runOnUiThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    ChatViewFragment.this.listenToImageLoads = false;
                }
            }, 3000);
        }
    }

    /**
     * Adds a live message for this conversation. The banner is hidden first, which can also
     * trigger a reload. Messages with no contact, and messages arriving while the user is at the
     * bottom, scroll the list, except card responses.
     */
    public void onEventMainThread(NewMessageEvent event) {
        ChatMessage message = event.getMessage();
        // The secret flag must match too, so a message of the other kind is not added here.
        if (message != null && message.getConversation().getUuid().equals(getConversationUuid()) && message.isSecret() == mIsSecretChat) {
            hideSyncMessageHistory();

            mAdapter.addItem(message, true);
            if (message.getContact() == null || isLastItemVisible) {
                if (!MessageContentType.CARD_RESPONSE.value().equals(message.getContentType())) {
                    setListenToImageLoads(true);
                    scrollToBottom();
                }
            }
        }
    }

    /**
     * Passes the stage change to the adapter unless it is a card-response message from another
     * conversation; a null message is passed on as well.
     */
    public void onEventMainThread(ChatMessageStageChanged event) {
        ChatMessage message = event.message;
        if (message == null || message.getConversation().getUuid().equals(getConversationUuid()) || !MessageContentType.CARD_RESPONSE.value().equals(message.getContentType())) {
            mAdapter.onEventMainThread(event);
        }
    }


    /**
     * Registers for EventBus events unless the factory already did.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        LogUtils.d(TAG, "onStart");
    }

    /**
     * Unregisters before stopping and marks the data for a reload on the next resume, since events
     * are not received while stopped.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        shouldReloadData = true;
        super.onStop();
        LogUtils.d(TAG, "onStop");
    }


    /**
     * Releases the sound pool and nulls it so a pending load callback skips playing, tears down
     * the compose panel and UI manager, and saves recent emoji.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMessageSaved != null) {
            mMessageSaved.unsubscribe(getActivity());
        }

        if (mSoundPool != null) {
            mSoundPool.stop(mSoundId);
            mSoundPool.release();
            mSoundPool = null;
        }
        mComposePanelView.destroy();
        mUiManager.destroy();

        // For saving the recent set icon
        EmojiconRecentsManager.getInstance(getActivity()).saveRecents();
    }

    /**
     * Group chats get their own menu resource.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(mIsGroupChat){
            inflater.inflate(R.menu.chat_menu_group,menu);
        }else {
            inflater.inflate(R.menu.chat_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets item visibility from the chat state: add person and off-record start hidden, clear only
     * with messages, group settings and members only once mInitialConversation is known. For
     * one-to-one chats that are not secret and have a conversation id or a known conversation,
     * call shows only with a phone number and never for bots; other one-to-one chats hide add
     * person, files, off-record and call.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem addPersonMenuItem = menu.findItem(R.id.menu_add_person);
        if (addPersonMenuItem != null) {
            addPersonMenuItem.setVisible(false);
        }

        MenuItem clearMenu = menu.findItem(R.id.menu_clear_messages);
        if(clearMenu != null){
            if(mAdapter.getCount() == 0)
                clearMenu.setVisible(false);
            else
                clearMenu.setVisible(true);
        }

        MenuItem groupSettingsMenu = menu.findItem(R.id.menu_group_settings);
        if (groupSettingsMenu != null) {
            if (mInitialConversation == null)
                groupSettingsMenu.setVisible(false);
            else
                groupSettingsMenu.setVisible(true);
        }

        MenuItem otrItem = menu.findItem(R.id.menu_off_record);
        if (otrItem != null) {
            otrItem.setVisible(false);
        }

        if (mIsGroupChat) {
            MenuItem openConversationMembers = menu.findItem(R.id.menu_people_group);
            if (mInitialConversation == null) {
                openConversationMembers.setVisible(false);
            } else {
                openConversationMembers.setVisible(true);
            }
        }

        if (!mIsGroupChat) {
            if (!mIsSecretChat && (!TextUtils.isEmpty(mParentActivity.getConvId()) || mInitialConversation != null)) {
                // The phone lookup runs once and is cached in isPhoneNumberPresent.
                if (isPhoneNumberPresent == null)
                    isPhoneNumberPresent = isPhoneNumberPresent();
                if (isPhoneNumberPresent)
                    menu.findItem(R.id.menu_call).setVisible(true);
                else {
                    menu.findItem(R.id.menu_call).setVisible(false);
                    menu.findItem(R.id.menu_add_person).setVisible(false);
                }

                if (mIsSecretChat) {
                    menu.findItem(R.id.menu_files).setVisible(false);
                }
                if (mIsSecretChat || mBotConversation) {
                    menu.findItem(R.id.menu_add_person).setVisible(false);
                    menu.findItem(R.id.menu_off_record).setVisible(false);
                }

                if (mBotConversation) {
                    menu.findItem(R.id.menu_call).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menu_add_person).setVisible(false);
                menu.findItem(R.id.menu_files).setVisible(false);
                menu.findItem(R.id.menu_off_record).setVisible(false);
                menu.findItem(R.id.menu_call).setVisible(false);
            }
        }
    }

    /**
     * Handles menu items; only call reports the event as consumed. Clear messages uses the group
     * path for groups and the conversation-id path for every other chat. Sync asks the server for
     * 50 messages when history is not synced, not already syncing and the device is online.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_call:
                AlrerelContact contact = getConversationContact();
                doPhoneCall(contact);
                return true;
            case R.id.menu_profile:
                openContactDetails();
                break;
            case R.id.menu_add_person:
                openAddMemberActivity();
                break;
            case R.id.menu_files:
            case R.id.menu_files_group:
                openConversationFiles();
                break;
            case R.id.menu_off_record:
                openSecretConversation();
                break;
            case R.id.menu_clear_messages:
                // Non-group chats go through deleteAllSecretMessages whatever the secret flag,
                // with the multiple-message confirmation text.
                if (mIsGroupChat) {
                    deleteMessagesInGroup();
                }else {
                    deleteAllSecretMessages(true);
                }
                break;
            case R.id.menu_show_more:
                Activity activity = getActivity();
                if (activity != null) {
                    Ui.hideKeyboard(activity);
                }
                break;
            case R.id.menu_people_group:
                openConversationMembers();
                break;
            case R.id.menu_sync_messages:
                // Nothing happens when the conversation is unknown or already synced.
                if(mConversation !=null && !mConversation.isMessagesSynced()) {
                    if (mConversation.isHistorySyncing()) {
                        Ui.toast(getActivity(), R.string.syncing_messages);
                    } else {
                        if (Connectivity.isConnected(getActivity())) {
                            Ui.toast(getActivity(), R.string.message_sync_toast);
                            MessageHistoryManager.getInstance().syncOnDemand(mConversation.getUuid(), 50);
                        } else {
                            Ui.toast(getActivity(), R.string.no_network_message);
                        }

                    }
                }
                break;
            case R.id.menu_group_settings:
                openConversationSettings();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * ACTION_CALL dials the contact's first number directly and needs the CALL_PHONE permission;
     * nothing happens without a contact or number.
     */
    private void doPhoneCall(AlrerelContact contact) {
        if (contact != null) {
            String phoneNo = contact.getFirstPhoneNumber();
            if (phoneNo != null) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo)));
            }
        }
    }

    /**
     * True when the single conversation member has at least one entry in its phone list.
     */
    private boolean isPhoneNumberPresent() {
        boolean isPhoneNumberPresent = false;
        AlrerelContact contact = getConversationContact();

        if (contact != null) {
            Timber.i("Phone numbers = " + contact.getPhoneNos() + "getcPhones " + contact.getcPhones().size() + " getFirstPhoneNo = " + contact.getFirstPhoneNumber());
            if (contact.getcPhones().size() != 0)
                isPhoneNumberPresent = true;
        }
        return isPhoneNumberPresent;
    }

    /**
     * Returns the contact only when the conversation has exactly one member; groups and unknown
     * conversations give null.
     */
    private AlrerelContact getConversationContact() {
        AlrerelContact contact = null;
        Conversation conv = ConversationManager.getInstance().getConversation(mConvUuid);
        if(conv != null) {
            List<Member> memberList = conv.getMembersAsList();
            if (memberList.size() == 1)
                contact = memberList.get(0).getContact();
        }
        return contact;
    }

    /**
     * Listener entry with no caption and no bot.
     */
    @Override
    public void attached(int attachId, String filePath, boolean promptCaption) {
        attached(attachId, filePath, promptCaption, null);
    }

    /**
     * Audio (6) and plain files (11) never prompt for a caption; other ids with promptCaption open
     * the caption screen, where the passed caption and bot are not used. Without the prompt the
     * file is sent with the given caption and bot.
     */
    public void attached(int attachId, String filePath, boolean promptCaption, String caption, InlineBotResponseWidget.BOT bot) {
        if (attachId != 11 &&
                attachId != 6
                && promptCaption) {
            ArrayList<String> filePaths = new ArrayList<String>();
            filePaths.add(filePath);
            openCaptionsActivity(filePaths, attachId);
        } else {
            sendAttachmentWithCaption(caption, attachId, filePath, bot);
        }
    }

    public void attached(int attachId, String filePath, boolean promptCaption, String caption) {
        attached(attachId, filePath, promptCaption, caption, null);
    }

    /**
     * Opens the caption screen for attachment id 1 (image screen, type 0) or 2 (video screen, type
     * 1). The name shown is the conversation name, else the shared static contact's display name,
     * else an empty string. The result comes back under ACTION_CODE_CAPTION.
     */
    private void openCaptionsActivity(ArrayList<String> filePaths, int attachId) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = null;
            int type = 0;
            if (attachId == 1) {
                type = 0;
                intent = new Intent(activity, CaptionImageAttachmentActivity.class);
            }

            if (attachId == 2) {
                type = 1;
                intent = new Intent(activity, CaptionVideoAttachmentActivity.class);
            }

            intent.putExtra("files_selected", filePaths);
            intent.putExtra("type", type);
            intent.putExtra("attachId", attachId);
            intent.putExtra("name", mConversation == null ? mAlrerelContact == null ? "" : mAlrerelContact.getDisplayName() : mConversation.getConvName());
            startActivityForResult(intent, ACTION_CODE_CAPTION);
        }
    }

    public void sendAttachmentWithCaption(String caption, int attachId, String filePath) {
        sendAttachmentWithCaption(caption, attachId, filePath, null);
    }

    /**
     * Sends one file 200 ms later on the calling thread's looper. Gallery id 3 is narrowed to
     * video, image or audio from the extension, and any other or unknown type drops the send
     * without a message. A file below the size limit gets its dimensions, an optional bot tag and
     * pending receivers and is sent; a larger one shows the size alert.
     */
    public void sendAttachmentWithCaption(final String caption, final int attachId, final String filePath,
                                          final InlineBotResponseWidget.BOT bot) {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                //Prevent Sound duplication.
                mSoundCount = 0;
                Timber.e("Sending attachment message...");
                String attachMentType = getAttachmentType(attachId);
                // Gallery picks carry no type of their own, so it is taken from the file
                // extension.
                if ("attach_gallery".equals(attachMentType)) {
                    attachMentType = getAttachmentTypeOfGallery(filePath);
                    if (attachMentType != null) {
                        if (MessageContentType.VIDEO.value().equals(attachMentType)) {
                            attachMentType = MessageContentType.VIDEO.value();
                        } else if ("image".equals(attachMentType)) {
                            attachMentType = MessageContentType.IMAGE.value();
                        } else if ("audio".equals(attachMentType)) {
                            attachMentType = MessageContentType.AUDIO.value();
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                File fileReference = new File(Uri.parse(filePath).getPath());

                Log.i("Temp", "Size: " + fileReference.length());
                // A file of exactly MAX_ALLOWED_FILE_SIZE (30 MiB) is accepted here and there,
                // since the other checks reject only strictly larger sizes.
                // File.length() returns 0 for a path that does not exist, so an unresolvable path
                // also passes this check.
                if (fileReference.length() < AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
                    MessageData data = getMessageData(caption);

                    Timber.d(" ---> attachment Type : " + attachMentType);
                    data.setContentType(attachMentType);

                    MessageAttachments.File file = new MessageAttachments.File();
                    file.type = attachMentType;
                    file.filePath = filePath;

                    // Width and height are set only when Ui.getBitmapHeightWidth returns a size.
                    Size size = Ui.getBitmapHeightWidth(filePath);
                    if (size != null) {
                        file.height = size.height;
                        file.width = size.width;
                    }

                    data.addAttachment(file);

                    if (bot != null) {
                        data.setExternalSource("inline::" + (bot.replace_text != null ? bot.replace_text.replace("@", "").trim() : ""));
                    }

                    populateReceiverIfAvailable(data);
                    Timber.e("Sending attachment chat..." + caption);
                    mParentActivity.getServiceBinder().sendChatMessage(data);
                    scrollToBottomWithDelay();
                } else {
                    showMaxAllowedFileSizeMessage();
                }
            }
        }, 200);
    }

    /**
     * Sends a contact card 500 ms later; a null contact sends nothing. The card body is the JSON
     * from getContactString.
     */
    @Override
    public void attached(final int attachId, final AlrerelContact contact) {
        if (contact != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mSoundCount = 0;
                    String attachMentType = getAttachmentType(attachId);
                    Timber.d("Attachment Type : " + attachMentType);
                    MessageData data = getMessageData("");
                    data.setContentType(attachMentType);

                    MessageAttachments.ContactInfo contactInfo = new MessageAttachments.ContactInfo();
                    contactInfo.type = attachMentType;
                    contactInfo.info = getContactString(contact);

                    data.addAttachment(contactInfo);

                    populateReceiverIfAvailable(data);
                    Timber.e("Sending attachment chat...");
                    mParentActivity.getServiceBinder().sendChatMessage(data);
                }
            }, 500);
        }
    }

    /**
     * Sends a location 500 ms later; a null place gives no location string and nothing is sent.
     */
    @Override
    public void attached(final int attachId, final Place place) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSoundCount = 0;
                String attachMentType = getAttachmentType(attachId);
                MessageData data = getMessageData("");
                data.setContentType(attachMentType);

                MessageAttachments.LocationInfo locationInfo = new MessageAttachments.LocationInfo();
                locationInfo.type = attachMentType;

                String locationString = getLocationString(place);
                if (locationString != null) {
                    locationInfo.info = getLocationString(place);
                    data.addAttachment(locationInfo);
                    mParentActivity.getServiceBinder().sendChatMessage(data);
                }
            }
        }, 500);
    }

    /**
     * Rebuilds a place from forwarded JSON with keys lat, lon, title and description (used for
     * both vicinity and address) and sends it as attachment id 4. Since attached adds its own 500
     * ms delay, the send happens about a second after this call. A missing key or bad JSON is
     * logged and nothing is sent.
     */
    public void forwardLocation(final String json) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSoundCount = 0;
                try {
                    JSONObject jsonPlace = new JSONObject(json);

                    Place place = new Place();
                    Place.Geometry geo = new Place.Geometry();
                    Place.Location location = new Place.Location();
                    location.lat = jsonPlace.getDouble("lat");
                    location.lng = jsonPlace.getDouble("lon");
                    geo.location = location;
                    place.setGeometry(geo);
                    place.setName(jsonPlace.getString("title"));
                    place.setVicinity(jsonPlace.getString("description"));
                    place.setFormatted_address(jsonPlace.getString("description"));
                    attached(4, place);
                } catch (Exception e) {
                    LogUtils.crashlyticsLog(e);
                }
            }
        }, 500);
    }

    /**
     * Resends the message text as rich text 300 ms later.
     */
    private void forwardRichTextContent(final ChatMessage message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(message.getContent(), MessageContentType.RICH_TEXT.value(), null);
            }
        }, 300);
    }

    /**
     * Forwards a stored link attachment as a new message with fresh GUIDs for the link and the
     * message. Nothing is sent while the binder is not bound; a database error is only printed.
     */
    public void forwardLinkAttachment(final long attachmentId) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    Attachment attachment = DBHelper.getById(attachmentId, Attachment.class);
                    MessageAttachments.Link link = new MessageAttachments.Link(Utils.generateGUID(),
                            attachment.getAttachmentName(),
                            attachment.getDescription(),
                            attachment.getLinkShowCaseUrl(),
                            attachment.getLinkUrl(),
                            attachment.getInfo(),
                            null);

                    String attachMentType = MessageContentType.LINK.value();
                    link.type = attachMentType;

                    MessageData messageData = getMessageData(link.info);
                    messageData.setContentType(attachMentType);
                    messageData.msgUUID = Utils.generateGUID();

                    messageData.addAttachment(link);
                    populateReceiverIfAvailable(messageData);
                    ServiceBinder serviceBinder = mParentActivity.getServiceBinder();
                    if (serviceBinder != null && serviceBinder.ismBound()) {
                        serviceBinder.sendChatMessage(messageData);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Forwards a stored form 500 ms later, sending the server uuid as reference, the server uri as
     * uuid and the attachment name as title; an unknown id sends nothing.
     */
    public void forwardForm(final long formID) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSoundCount = 0;
                String attachMentType = MessageContentType.FORM.value();
                MessageData data = getMessageData("");
                data.setContentType(attachMentType);
                try {
                    Attachment attachment = DBHelper.getById(formID, Attachment.class);
                    if (attachment != null) {
                        MessageAttachments.Form form = new MessageAttachments.Form();
                        form.type = attachMentType;
                        form.reference = String.valueOf(attachment.getServerUuid());
                        form.uuid = attachment.getServerUri();
                        form.form_title = attachment.getAttachmentName();
                        data.addAttachment(form);
                        mParentActivity.getServiceBinder().sendChatMessage(data);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }, 500);
    }

    @Override
    public void action(int type) {
    }

    /**
     * Serialises latitude, longitude, name and vicinity to JSON with Gson; coordinates use
     * Double.toString, so 12.5 becomes "12.5". Returns null for a null place.
     */
    private String getLocationString(Place place) {
        String string;
        if (place == null) {
            string = null;
        } else {

            String lat;
            String lon;

            lat = Double.toString(place.getGeometry().location.lat);
            lon = Double.toString(place.getGeometry().location.lng);


            LocationAttachmentData data = new LocationAttachmentData(lat, lon, place.getName(), place.getVicinity());
            Gson gson = new Gson();
            string = gson.toJson(data);
        }
        return string;
    }

    /**
     * Only the first email and first phone number are sent, each as a one-element list, or null
     * when absent.
     */
    private String getContactString(AlrerelContact contact) {

        ContactAttachmentData data;
        data = new ContactAttachmentData(contact.getFirstName(),
                contact.getLastName(),
                contact.getLayerId(),
                contact.getFirstEmail() == null ? null : Lists.newArrayList(contact.getFirstEmail()),
                contact.getFirstPhoneNumber() != null ? Lists.newArrayList(contact.getFirstPhoneNumber()) : null,
                contact.getPosition());

        Gson gson = new Gson();
        String string = gson.toJson(data);
        return string;
    }

    /**
     * Maps attachment ids to content types: 1 image, 2 video, 3 gallery (resolved later by
     * extension), 4 location, 5 contact, 6 audio; every other id, including 11, is a plain file.
     */
    public static String getAttachmentType(int attachId) {
        String attachMentType;
        switch (attachId) {
            case 1:
                attachMentType = MessageContentType.IMAGE.value();
                break;

            case 2:
                attachMentType = MessageContentType.VIDEO.value();
                break;

            case 3:
                attachMentType = "attach_gallery";
                break;

            case 4:
                attachMentType = MessageContentType.LOCATION.value();
                break;

            case 5:
                attachMentType = MessageContentType.CONTACT.value();
                break;

            case 6:
                attachMentType = MessageContentType.AUDIO.value();
                break;

            default:
                attachMentType = MessageContentType.FILE.value();
                break;
        }

        return attachMentType;
    }

    /**
     * Returns true when the back press was used by the media viewer or to close the emoji popup,
     * so the activity does not go back.
     */
    @Override
    public boolean onBackPressed(Activity activity) {
        boolean isStartedActivity = false;
        if (MediaViewer.instance().isVisible()) {
            isStartedActivity = MediaViewer.instance().onBackPressed(activity);
        } else if (mComposePanelView.isEmojiPopupVisible()) {
            mComposePanelView.hideEmojiPopup();
            isStartedActivity = true;
        }
        return isStartedActivity;
    }

    /**
     * Any non-null typed text, including an empty one, overwrites the stored draft when a
     * conversation exists.
     */
    public void checkAndSaveDraftMessage() {
        if(mComposePanelView != null) {
            String msg = mComposePanelView.getTypedMessage();
            if (msg != null && mConversation != null) {
                mConversation.setDraft_msg(msg);
                ConversationManager.getInstance().updateDraftMsgToConversation(msg, mConversation);
            }
        }
    }

    /**
     * Picker failure: shows both an alert and a toast and logs the chooser path, but only while
     * attached to an activity.
     */
    @Override
    public void onError(String errorMessage) {
        Activity activity = getActivity();
        if (activity != null) {
            showAlert(R.string.attachment_failed);
            LogUtils.crashlyticsLog("On Error - " + errorMessage);
            LogUtils.crashlyticsLog("Chooser Path: " + chooserPath);
            LogUtils.crashlyticsLog(new Exception("Failed to Handle this file"));
            Timber.d("File Chosen: Error - " + errorMessage);
            Ui.toast(getActivity(), R.string.attachment_failed);
        }

    }

    /**
     * Tells the activity how many messages are loaded so it can place its pinned layout.
     */
    private void changePinnedLayoutPosition() {
        if (mParentActivity != null && mParentActivity instanceof ChatActivity){
            mParentActivity.handlePinnedUiPosition(mMessages.size());
        }
    }

    /**
     * The dialog gets this fragment as listener and target so the user's choice comes back through
     * onItemSelected.
     */
    private void showAttachDialog() {
        AttachmentDialogFragment dialogFrag = AttachmentDialogFragment.newInstance();
        dialogFrag.setDialogListener(this);
        dialogFrag.setTargetFragment(this, 0);
        dialogFrag.show(getFragmentManager(), "attach_dialog");
    }

    /**
     * Opens the secret chat with the shared static contact, falling back to the first member of
     * the known conversation. An existing secret conversation is opened with its id, uuid and
     * name; otherwise a new one starts, reusing the uuid of the normal conversation when there is
     * one. Contacts who are not app users get a toast instead.
     */
    protected void openSecretConversation() {
        if (mAlrerelContact == null && mInitialConversation != null) {
            mAlrerelContact = mInitialConversation.getMembersAsList().get(0).getContact();
        }
        if (mAlrerelContact.isAlrerelUser()) {
            Conversation c = ConversationManager.getInstance().getConversation(mAlrerelContact.getUuid(), mAlrerelContact.getLayerId(), true);
            Timber.d("Open secret conv : " + c);
            Conversation c2 = null;
            if (c == null) {
                c2 = ConversationManager.getInstance().getConversation(mAlrerelContact.getUuid(), mAlrerelContact.getLayerId());
            }
            if (c != null) {
                Timber.d("Existing secret conversation :: Setting chat Id with in Chat as : " + c.getUuid());
                new Chat.Builder()
                        .isSecret(true)
                        .setMember(mAlrerelContact)
                        .setConvTableId(c.getId())
                        .setChatId(c.getUuid())
                        .setTitle(c.getConvName())
                        .setDisplayMode(103)
                        .build()
                        .start(getActivity());
            } else {
                Timber.d("Secret conv with " + mAlrerelContact.getFirstName() + " does not exist. Creating a new one...");
                new Chat.Builder()
                        .isSecret(true)
                        .setMember(mAlrerelContact)
                        .setChatId(c2 != null ? c2.getUuid() : null)
                        .setDisplayMode(103)
                        .build()
                        .start(getActivity());
            }
        } else {
            Toast.makeText(getActivity(), "Secret conversation is possible only with users on Alrerel.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens contact details. The contact comes from the static contact, the Chat request's
     * recipient, or the first member; the conversation id from the stored conversation, or from
     * mInitialConversation when it has exactly one member, which then also fixes the contact.
     * Non-secret chats wait for a result under request code 655.
     */
    protected void openContactDetails() {
        long contactId = -1, conversationId = -1;
        AlrerelContact contact = mAlrerelContact;
        if(contact == null) {
            if (mChatRequest != null) {
                contact = mChatRequest.getRecipient();
            } else if (mConversation != null) {
                contact = mConversation.getMembersAsList().get(0).getContact();
            }
        }

        if (contact != null) {
            contactId = contact.getId();
        }


        Conversation c = null;
        final String convUuid = getConversationUuid();
        if (convUuid != null) {
            c = ConversationManager.getInstance().getConversation(convUuid);
        }

        if (c != null) {
            conversationId = c.getId();
        } else if (mInitialConversation != null) {
            List<Member> members = new ArrayList<Member>(mInitialConversation.getMembers());
            if (!members.isEmpty()) {
                if (members.size() == 1) {
                    contactId = members.get(0).getContact().getId();
                    conversationId = mInitialConversation.getId();
                }
            }
        }

        if (contactId == -1 && mAlrerelContact != null) {
            contactId = mAlrerelContact.getId();
        }
        Intent profileIntent = new Intent(getActivity(), ContactDetailsActivity.class);
        profileIntent.putExtra("contact_id", contactId);
        profileIntent.putExtra("conversation_id", conversationId);
        if(mIsSecretChat){
            startActivity(profileIntent);
        } else {
            startActivityForResult(profileIntent, 655);
        }
    }

    /**
     * Passes the current title and uuid; request code 2511 lets onActivityResult update the title
     * or finish.
     */
    protected void openConversationSettings() {
        Intent intent = new Intent(mParentActivity, GroupSettingsActivity.class);
        ActionBar actionBar = mParentActivity.getSupportActionBar();
        if (actionBar != null) {
            CharSequence title = actionBar.getTitle();
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
        }
        intent.putExtra("convUuid", getConversationUuid());
        startActivityForResult(intent, 2511);
    }

    /**
     * Request code 655 shares the result handling with contact details.
     */
    protected void openConversationFiles(){
        Intent intent = new Intent(mParentActivity, ConversationFilesActivity.class);
        intent.putExtra("conversation_id",getConversationId());
        startActivityForResult(intent,655);
    }

    /**
     * Passing getConvPeople also fills mRecipients from the members, so the next outgoing message
     * carries them as receivers.
     */
    protected void openConversationMembers() {
        Intent intent = new Intent(mParentActivity, ConversationPeopleActivity.class);
        intent.putExtra("conversation_id",getConversationId());
        intent.putExtra("convUuid", getConversationUuid());
        intent.putParcelableArrayListExtra("contacts", Lists.newArrayList(Utils.toParcelArrayList(getConvPeople())));
        startActivityForResult(intent, 5741);
    }

    /**
     * Prefers the argument id and falls back to mInitialConversation's id; a missing argument
     * bundle is caught and printed.
     */
    private String getConversationId() {
        String convId = null;
        try {
            convId = getArguments().getString(KEY_CONV_ID);
        }catch (NullPointerException npe){
            npe.printStackTrace();
        }
        if (TextUtils.isEmpty(convId) && mInitialConversation != null)
            convId = String.valueOf(mInitialConversation.getId());
        return convId;
    }

    /**
     * Starts add-member as group creation from this one-to-one chat, with the conversation id from
     * the activity or from mInitialConversation.
     */
    private void openAddMemberActivity() {
        String convId = mParentActivity.getConvId();
        if (TextUtils.isEmpty(convId) && mInitialConversation != null) {
            convId = String.valueOf(mInitialConversation.getId());
        }

        Intent intent = new Intent(mParentActivity, AddMemberActivity.class);
        intent.putExtra("conversation_type", "1-0-1");
        intent.putExtra("convId", convId);
        intent.putExtra("from_group_creation", true);
        intent.putExtra("convUuid", mConvUuid);
        startActivity(intent);
    }

    /**
     * Fills mConvUuid lazily from mInitialConversation when it is empty, so later calls see the
     * same uuid.
     */
    private String getConversationUuid() {
        if (TextUtils.isEmpty(mConvUuid) && mInitialConversation != null) {
            mConvUuid = mInitialConversation.getUuid();
        }
        return mConvUuid;
    }

    /**
     * Fills mRecipients from mInitialConversation's members only while it is empty; the field
     * itself is returned, so callers share it with populateReceiverIfAvailable.
     */
    private List<AlrerelContact> getConvPeople() {
        if (mRecipients.isEmpty() && mInitialConversation != null) {
            List<Member> memberList = mInitialConversation.getMembersAsList();
            if (!memberList.isEmpty()) {
                for (Member member : memberList) {
                    AlrerelContact co = member.getContact();
                    mRecipients.add(co);
                }
            }
        }
        return mRecipients;
    }

    /**
     * Starts a file pick; the picker stays in filePicker, which the file branch of
     * onActivityResult reuses when set.
     */
    public void showFilePickerDialog(FilePickerCallback listener) {
        filePicker = MultiPickerUtils.getFilePicker(listener, this);
        filePicker.pickFile();
    }

    /**
     * Starts a camera capture; unlike onItemSelected, the returned output path is not stored in
     * chooserPath.
     */
    public void showCameraImagePickerDialog(ImagePickerCallback listener) {
        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(listener);
        cameraImagePicker.pickImage();
    }

    /**
     * Starts a multi-select gallery pick; onActivityResult submits the result to this picker and
     * then drops it.
     */
    public void showImagePickerDialog(ImagePickerCallback listener) {
        imagePicker = new ImagePicker(this);
        imagePicker.allowMultiple();
        imagePicker.setImagePickerCallback(listener);
        imagePicker.pickImage();
    }

    /**
     * Drops the file and media pickers so a later result builds fresh ones.
     */
    public void removeFilePickerListener() {
        filePicker = null;
        mediaPicker = null;
    }

    /**
     * Routes every child-screen result. shouldReloadData is set first so the next onResume reloads
     * the list whatever the result. Several branches rebuild their picker when the fragment was
     * recreated in between, using the saved chooserPath for camera pickers.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shouldReloadData = true;
        super.onActivityResult(requestCode, resultCode, data);

        // Result from contact details or files: OK opens the attach dialog, 5492 finishes the
        // chat.
        if (requestCode == 655) {
            ChatActivity mParentActivity = this.mParentActivity;
            if (resultCode == Activity.RESULT_OK) {

                showAttachDialog();
            }
            if (resultCode == 5492) {
                this.mParentActivity.finish();
            }
        }

        // File pick result: contacts URIs are sent as contact cards; other files are checked
        // against the size limit before the picker copies them with the progress dialog showing.
        if (requestCode == 7555 && resultCode == Activity.RESULT_OK) {
            if (data.getDataString().startsWith("content://com.android.contacts/")) {
                attachSharedContact(data.getData());
            } else {
                if (filePicker == null) {
                    filePicker = MultiPickerUtils.getFilePicker(this, this);
                }
                if (FileUtils.querySizeOfFile(data.getData(), getActivity()) > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
                    showMaxAllowedFileSizeMessage();
                } else {
                    showAttachingProgressDialog();
                    filePicker.submit(data);
                }
            }
        }

        // Settings result: OK with data sets the returned title, or an empty one when absent; OK
        // without data shows an alert; 5492 finishes the chat.
        if (requestCode == 2511) {
            ChatActivity mParentActivity = this.mParentActivity;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String title = Optional.fromNullable(data.getStringExtra("conv_title")).or("");

                    if (this.mParentActivity.getSupportActionBar() != null) {
                        this.mParentActivity.getSupportActionBar().setTitle(title);
                    }
                } else {
                    showAlert(R.string.not_update_title);
                }
            }

            if (resultCode == 5492) {
                this.mParentActivity.finish();
            }
        }

        // Image results go to the gallery picker while it is still set, else to the camera picker,
        // rebuilt with the saved path when needed.
        if ((requestCode == 4222 || requestCode == 3111) && resultCode == Activity.RESULT_OK) {
            if (imagePicker != null) {
                imagePicker.submit(data);
                imagePicker = null;
            } else {
                if (cameraImagePicker == null) {
                    cameraImagePicker = MultiPickerUtils.getCameraImagePicker(this, this);
                    // A picker rebuilt after recreation has to be told the path the camera wrote
                    // to.
                    cameraImagePicker.reinitialize(chooserPath);
                }
                cameraImagePicker.submit(data);
            }
        }

        // Camera video result, with the picker rebuilt from the saved path when the fragment was
        // recreated.
        if (requestCode == 6444 && resultCode == Activity.RESULT_OK) {
            if (cameraVideoPicker == null) {
                cameraVideoPicker = MultiPickerUtils.getCameraVideoPicker(this, this);
                cameraVideoPicker.reinitialize(chooserPath);
            }
            cameraVideoPicker.submit(data);
        }

        // Gallery media result; a rebuilt picker does not turn off previews and thumbnails as the
        // one from onItemSelected does.
        if (requestCode == 10888 && resultCode == Activity.RESULT_OK) {
            if (mediaPicker == null) {
                mediaPicker = new MediaPicker(this);
                mediaPicker.setMediaPickerCallback(this);
            }
            mediaPicker.submit(data);
        }

        // A result of 5492 from the members screen finishes the chat.
        if(requestCode == 5741 && resultCode == 5492) {
            mParentActivity.finish();
        }

        // Contact screen result: an id above 0 is looked up and sent as a contact card.
        if (requestCode == ACTION_CODE_CONTACT && resultCode == Activity.RESULT_OK) {
            Long alrerelContactId = data.getLongExtra("contact_id", 0);

            if (alrerelContactId > 0) {
                AlrerelContact alrerelContact = ContactsManager.getInstance().getContactById(alrerelContactId);
                attached(5, alrerelContact);
                scrollToBottomWithDelay();
            }

        }
        // Location result goes to the one-time listener if set, otherwise it is sent as attachment
        // id 4 and the list scrolls; a null place sends nothing.
        if (requestCode == ACTION_CODE_LOCATION && resultCode == Activity.RESULT_OK) {
            Place place = (Place) data.getSerializableExtra("place");
            if (place != null) {
                Timber.d("place----->" + place.getGeometry().location.lat);
                Timber.d("place Name----->" + place.getName());
            }
            if (locationListener != null) {
                locationListener.onLocationSelected(place);
                locationListener = null;
            } else {
                attached(4, place);
                scrollToBottomWithDelay();
            }
        }

        // Caption screen result: files and captions are parallel lists, so file i goes out with
        // caption i and the returned attachment id.
        if (requestCode == ACTION_CODE_CAPTION && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ArrayList<String> images = data.getStringArrayListExtra("medias");
                ArrayList<String> captions = data.getStringArrayListExtra("captions");
                int attachmentId = data.getIntExtra("attachId", -1);
                for (int i = 0; i < images.size(); i++) {
                    String captionSent = captions.get(i);
                    String filePath = images.get(i);
                    sendAttachmentWithCaption(captionSent, attachmentId, filePath);
                }
            }
        }
        // Form screen result: any returned data triggers createAndSendForm with its form title,
        // whatever the result code.
        if (requestCode == RC_FORM_CREATE) {
            if (data != null) {
                createAndSendForm(data.getStringExtra("form_title"));
            }
        }
    }

    /**
     * Reads the form payload FormActivity left in private storage, joins its lines without
     * separators, deletes the file, adds message.conversation.uuid and writes the updated payload
     * back. The form message reuses the payload's message uuid and names the payload file as its
     * info. Messages wait in formData until the binder is bound; they are flushed here if it is,
     * otherwise onServiceConnected sends them.
     */
    private void createAndSendForm(String formName) {
        StringBuilder payloadBuffer;
        BufferedReader br;
        String nextLine, payload;
        try {
            payloadBuffer = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(AlrerelApp.getContext().openFileInput(FormActivity.PAYLOAD_FILE_NAME)));
            while ((nextLine = br.readLine()) != null) {
                payloadBuffer.append(nextLine);
            }
            br.close();
            payload = payloadBuffer.toString();
            payloadBuffer.setLength(0);

            AlrerelApp.getContext().deleteFile(FormActivity.PAYLOAD_FILE_NAME);

            JSONObject jsonObject = new JSONObject(payload);
            String uuid = jsonObject.getJSONObject("message").getString("uuid");
            JSONObject jsonConvNode = new JSONObject();
            jsonConvNode.put("uuid", getConvUuidForForm());
            jsonObject.getJSONObject("message").put("conversation", jsonConvNode);

            FileUtils.writeToFile(FormActivity.PAYLOAD_FILE_NAME, jsonObject.toString());

            String attachmentType = MessageContentType.FORM.value();
            MessageData messageData = getMessageData(formName);
            messageData.setContentType(attachmentType);
            messageData.msgUUID = uuid;
            MessageAttachments.Form form = new MessageAttachments.Form();
            form.form_title = formName;
            form.type = attachmentType;
            form.info = FormActivity.PAYLOAD_FILE_NAME;
            messageData.addAttachment(form);

            populateReceiverIfAvailable(messageData);
            if (formData == null) {
                formData = new ArrayList<>();
            }
            // Registers this fragment as the connection callback so queued forms go out when the
            // service connects.
            mParentActivity.getServiceBinder().setListener(this);
            formData.add(messageData);
            ServiceBinder serviceBinder = mParentActivity.getServiceBinder();
            if (serviceBinder != null && serviceBinder.ismBound()) {
                for (MessageData data : formData) {
                    serviceBinder.sendChatMessage(data);
                }
                formData.clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every queued form message once the service connects and empties the queue.
     */
    @Override
    public void onServiceConnected() {
        if (formData != null && formData.size() > 0) {
            for (MessageData messageData : formData) {
                mParentActivity.getServiceBinder().sendChatMessage(messageData);
            }
            formData.clear();
        }
    }

    private void showAlert(int msgResourceId) {
        Ui.alert(mParentActivity, R.string.title_error, msgResourceId);
    }

    /**
     * Stores the conversation from the event and refreshes the menu, whose items depend on it.
     */
    public void onEventMainThread(ReceiveConversationEvent event) {
        mInitialConversation = event.getReceivedConversation();
        getActivity().invalidateOptionsMenu();
    }

    /* Play sound after a message is sent. */

    public void onEventMainThread(PlaySoundEvent event) {
        // Plays once per send, since only send paths reset the gate. The sound is loaded again for
        // each play and started when loading reports status 0; a pool released in onDestroy skips
        // playback.
        if (mSoundCount == 0) {
            mSoundCount = 1;
            if (mSoundPool != null) {
                mSoundId = mSoundPool.load(getActivity(), R.raw.pop, 1);
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (status == 0) {
                            if (mSoundPool != null) {
                                mSoundPool.play(mSoundId, 0.5f, 0.5f, 0, 0, 1f);
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Asks the service to resend a failed message.
     */
    public void onEventMainThread(RetryMessageEvent event) {
        mParentActivity.getServiceBinder().retryChatMessage(event.getChatMessage());
    }

    /**
     * Acts on share data. A new-attachment action opens the requested picker; a multi-select
     * forward resends the listed messages; otherwise the share type and bundle keys choose between
     * new form, stored form, location, stream, emoji, contact and plain text. The share fields are
     * cleared afterwards so later loads do not repeat it.
     */
    private void processIncomingSharedData() {
        if (mShareAction == null) {
            // With no action only the bundle is cleared.
            mShareBundle = null;
        } else if (ACTION_NEW_ATTACHMENT.equals(mShareAction)) {
            int attachmentType = mShareBundle.getInt("share_type");
            onItemSelected(attachmentType);
            mShareAction = null;
            mShareBundle = null;
        } else {
            if (mShareAction.equals("forward_multiple_select")) {
                // The forward needs the id list under this key; without it nothing is sent.
                if(mShareBundle.containsKey("multi_select_messages_list")) {
                    LogUtils.crashlyticsLog("Type is multi select");
                    ArrayList<Long> msgIds = (ArrayList<Long>) mShareBundle.get("multi_select_messages_list");
                    processMultiSelectForwardData(msgIds);
                }
            }else if(mShareBundle != null) {
                LogUtils.crashlyticsLog("Incoming Share");
                // A new form is sent and the method returns before the share fields below are
                // cleared.
                if ("newform".equals(mShareType)) {
                    LogUtils.crashlyticsLog("Type is form");
                    createAndSendForm(mShareBundle.getString("form_title"));
                    return;
                }

                if (MessageContentType.FORM.value().equals(mShareType)) {
                    LogUtils.crashlyticsLog("Type is form");
                    forwardForm(mShareBundle.getLong(Intent.EXTRA_TEXT));
                } else if (MessageContentType.LOCATION.value().equals(mShareType)) {
                    forwardLocation(mShareBundle.getString(Intent.EXTRA_STREAM, null));
                } else if (mShareBundle.containsKey(Intent.EXTRA_STREAM)) {
                    LogUtils.crashlyticsLog("Type is stream");
                    processSharedItem();
                } else if (mShareBundle.containsKey(Intent.EXTRA_TEXT)) {
                    LogUtils.crashlyticsLog("Type is text");
                    if (mShareType != null) {
                        if (mShareType.equals(MessageContentType.MIXED.value())) {
                            sendEmoji(mShareBundle.getString(Intent.EXTRA_TEXT));
                        } else if (mShareType.equals(MessageContentType.CONTACT.value())) {
                            AlrerelContact contact = getmAlrerelContactFromSharedContact(mShareBundle.getString(Intent.EXTRA_TEXT));
                            attached(5, contact);
                        } else {
                            // sendMessage(null, text) is the bot overload, so the text goes out
                            // with no bot tag.
                            sendMessage(null, mShareBundle.getString(Intent.EXTRA_TEXT));
                        }
                    } else {
                        sendMessage(null, mShareBundle.getString(Intent.EXTRA_TEXT));
                    }
                }
            }

            Timber.d("Bundle %s", mShareBundle);
            Timber.d(mShareData);
            Timber.d(mShareType);

            mShareBundle = null;
            mShareData = null;
            mShareType = null;
            mShareAction = null;
        }
    }

    /**
     * Reloads the selected messages in creation order with a raw query and resends each by content
     * type with a 100 ms pause between them. Task.call without an executor runs the callable on
     * the calling thread. A failure for one message is printed and the loop moves on.
     */
    private void processMultiSelectForwardData(final ArrayList<Long> msgIds) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                List<ChatMessage> messages = new ArrayList<>();
                try {
                    String inClause = Joiner.on(",").join(msgIds);
                    // The ids are longs joined by commas, so [7, 3] gives "where id in (7,3)", and
                    // rows come back ordered by created_at.
                    String sql = "select content, contentType, created_at, id from messages where id in (" + inClause + ") order by created_at";
                    Cursor cursor = DBHelper.getReadableDatabase().rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        ChatMessage msg = new ChatMessage();
                        msg.setContent(cursor.getString(0));
                        msg.setContentType(cursor.getString(1));
                        msg.setMessageId(cursor.getLong(3));
                        messages.add(msg);
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean showCaption = false;
                // Only a single forwarded image or video asks for a caption; with several, their
                // stored text is sent as the caption.
                if(messages.size() == 1){
                    showCaption = true;
                }

                for (final ChatMessage message : messages) {
                    try {
                        Attachment attachment = DBHelper.getByFieldValue("message_id", message.getId(), Attachment.class);
                        String contentType = message.getContentType();
                        Timber.d("---Message Forward: Content: %s (%s)", message.getContent(), message.getContentType());

                        // Dispatch is by prefix of the stored content type; image and photo share
                        // the image path, and each branch reads the attachment row for its file,
                        // info or id.
                        if (contentType.startsWith("image") || contentType.startsWith("photo")) {
                            attachSharedImage(Uri.parse(attachment.getAttachmentUri()), showCaption, message.getContent());
                        } else if (contentType.startsWith("video")) {
                            attachSharedVideo(Uri.parse(attachment.getAttachmentUri()), showCaption, message.getContent());
                        } else if (contentType.startsWith("text")) {
                            //send as normal text
                            sendMessage(null, message.getContent());
                        } else if (contentType.startsWith("audio")) {
                            attached(6, attachment.getAttachmentUri(), false);
                        } else if (contentType.startsWith("location")) {
                            String info = attachment.getInfo();
                            JSONObject jsonPlace = new JSONObject(info);

                            Place place = new Place();
                            Place.Geometry geo = new Place.Geometry();
                            Place.Location location = new Place.Location();
                            location.lat = jsonPlace.getDouble("lat");
                            location.lng = jsonPlace.getDouble("lon");
                            geo.location = location;
                            place.setGeometry(geo);
                            place.setName(jsonPlace.getString("title"));
                            place.setVicinity(jsonPlace.getString("description"));
                            place.setFormatted_address(jsonPlace.getString("description"));
                            attached(4, place);
                        } else if (contentType.startsWith("mixed")) {
                            sendEmoji(message.getContent());
                        } else if (contentType.startsWith("contact")) {
                            AlrerelContact contact = getmAlrerelContactFromSharedContact(attachment.getInfo());
                            attached(5, contact);
                        } else if (contentType.startsWith("file")) {
                            attachSharedFile(Uri.fromFile(new File(attachment.getAttachmentUri())));
                        } else if (contentType.startsWith(MessageContentType.FORM.value())) {
                            forwardForm(attachment.getId());
                        } else if (contentType.startsWith(MessageContentType.LINK.value())) {
                            forwardLinkAttachment(attachment.getId());
                        } else if (contentType.startsWith(MessageContentType.RICH_TEXT.value())) {
                            forwardRichTextContent(message);
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The pause runs after every message, including failed ones.
                        Thread.sleep(100);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Handles stream shares. A single send picks the path by type prefix: image, file, video,
     * audio, vCard contact, other application or text types as files, emoji and contact. A
     * multiple send opens one caption screen for all images, one caption screen per video, and
     * sends application, audio, text or wildcard types as files. It ends with a delayed scroll to
     * the bottom.
     */
    private void processSharedItem() {
        LogUtils.crashlyticsLog("Type: " + mShareType);
        if (mShareType != null) {
            // Actions other than ACTION_SEND and ACTION_SEND_MULTIPLE do nothing but the final
            // scroll.
            if (mShareAction.equals(Intent.ACTION_SEND)) {
                LogUtils.crashlyticsLog("Action Send");
                Uri uri = (Uri) mShareBundle.getParcelable(Intent.EXTRA_STREAM);
                LogUtils.crashlyticsLog("Uri: " + uri.getPath());
                if (mShareType.startsWith("image")) {
                    attachSharedImage(uri, true);
                } else if (mShareType.startsWith("file")) {
                    attachSharedFile(uri);
                } else if (mShareType.startsWith("video")) {
                    attachSharedVideo(uri, true);
                } else if (mShareType.startsWith("audio")) {
                    attached(6, uri.getPath(), false);
                } else if (mShareType.startsWith("text/x-vcard")) {
                    //contacts
                    attachSharedContact(uri);
                } else if (mShareType.startsWith("application/") || mShareType.startsWith("audio")
                        || mShareType.startsWith("text/")) {
                    attachSharedFile(uri);
                } else if (mShareType.startsWith("mixed")) {
                    sendEmoji(mShareBundle.getString(Intent.EXTRA_TEXT));
                } else if (mShareType.startsWith("contact")) {
                    AlrerelContact contact = getmAlrerelContactFromSharedContact(mShareBundle.getString(Intent.EXTRA_TEXT));
                    attached(5, contact);

                }
            } else if (mShareAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                LogUtils.crashlyticsLog("Action Send Multiple");
                ArrayList<Uri> uris = mShareBundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                if (uris != null) {
                    // All images go to one caption screen together.
                    if (mShareType.startsWith("image")) {
                        ArrayList<String> filePaths = new ArrayList<>();
                        for (Uri uri : uris) {
                            filePaths.add(uri.toString());
                        }
                        openCaptionsActivity(filePaths, 1);
                    }
                    for (Uri uri : uris) {
                        if (mShareType.startsWith("video")) {
                            ArrayList<String> filePaths = new ArrayList<>();
                            filePaths.add(uri.toString());
                            openCaptionsActivity(filePaths, 2);
                        } else if (mShareType.startsWith("application/") || mShareType.startsWith("audio")
                                || mShareType.startsWith("text/") || mShareType.startsWith("*")) {
                            attachSharedFile(uri);
                        }
                    }
                }
            }
            scrollToBottomWithDelay();
        }
    }

    /**
     * file: URIs are sent by path; other URIs are first copied by the file picker, and each copy's
     * size is checked again. A URI without a scheme is treated as a file path.
     */
    private void attachSharedFile(Uri uri) {
        if (FileUtils.querySizeOfFile(uri, getActivity()) > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
            showMaxAllowedFileSizeMessage();
        } else {
            if (uri.toString().startsWith("file")) {
                attached(11, uri.getPath(), false);
            } else {
                FilePicker picker = MultiPickerUtils.getFilePicker(new FilePickerCallback() {
                    @Override
                    public void onFilesChosen(List<ChosenFile> list) {
                        for (ChosenFile chosenFile : list) {
                            File file = new File(Uri.parse(chosenFile.getOriginalPath()).getPath());
                            if (file.exists() && file.length() > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
                                showMaxAllowedFileSizeMessage();
                            } else {
                                attached(11, Uri.parse(chosenFile.getOriginalPath()).getPath(), false);
                            }
                        }
                    }

                    @Override
                    public void onError(String s) {
                        Ui.toast(getActivity(), R.string.attachment_failed);
                    }

                }, this);

                Intent shareIntent = new Intent();
                // A scheme-less URI is a bare path, so it is wrapped as a file URI for the picker.
                shareIntent.setData(uri.getScheme() == null ? Uri.fromFile(new File(uri.getPath())) : uri);
                picker.submit(shareIntent);
            }
        }
    }

    /**
     * Maps a contacts URI to its contact id, then to the first raw contact id, and sends the
     * matching stored contact. Any failure, such as an empty cursor, shows an alert instead.
     */
    private void attachSharedContact(Uri uri) {
        try {
            Cursor c = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            long contactID;
            try {
                c.moveToFirst();
                contactID = c.getLong(0); // ! this is NOT raw contact id
            } finally {
                c.close();
            }
            // query raw contact id
            Cursor c1 = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactID)}, null);
            c1.moveToFirst();
            long rawContactId = c1.getLong(0);
            c1.close();
            // Now we have the raw contact id, we can get the contact instance
            ContactsManager m = ContactsManager.getInstance();
            AlrerelContact contact = m.getContactByRawContactId(rawContactId);
            attached(5, contact);
        } catch (Exception e) {
            LogUtils.crashlyticsLog("attachSharedContact", "Problem sending shared contact");
            LogUtils.crashlyticsLog(new Exception("Unable to share contact"));
            Ui.alert(getActivity(), R.string.label_problem_sharing_contact);
        }
    }

    /**
     * Local images (file: URIs or paths that exist) are attached directly with the caption and
     * bot; other URIs are copied by the image picker first, and those copies are attached without
     * the caption or bot.
     */
    private void attachSharedImage(final Uri uri, final boolean promptCaption, final String caption, final InlineBotResponseWidget.BOT bot) {
        if (FileUtils.querySizeOfFile(uri, getActivity()) > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
            showMaxAllowedFileSizeMessage();
        } else {
            if (uri.toString().startsWith("file") || new File(uri.getPath()).exists()) {
                attached(1, uri.getPath(), promptCaption, caption, bot);
            } else {
                ImagePicker picker = MultiPickerUtils.getImagePicker(new ImagePickerCallback() {
                    @Override
                    public void onImagesChosen(List<ChosenImage> list) {
                        for (ChosenImage chosenImage : list) {
                            String filePath = chosenImage.getOriginalPath();
                            Timber.d("Processed image: %s", filePath);
                            attached(1, filePath, promptCaption);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        LogUtils.crashlyticsLog(this.getClass().getName(), errorMessage);
                        Ui.toast(getActivity(), R.string.attachment_failed);
                    }
                }, this);

                Intent shareIntent = new Intent();
                shareIntent.setData(uri);
                picker.submit(shareIntent);
            }
        }
    }

    private void attachSharedImage(final Uri uri, final boolean promptCaption, final String caption) {
        attachSharedImage(uri, promptCaption, caption, null);
    }

    private void attachSharedImage(final Uri uri, final boolean promptCaption) {
        attachSharedImage(uri, promptCaption, null);
    }

    /**
     * file: URIs are attached by path; other URIs are copied by the video picker, then either
     * every copy goes to the caption screen or only the first copy is sent without one.
     */
    private void attachSharedVideo(final Uri uri, final boolean promptCaption, final String caption) {

        if (FileUtils.querySizeOfFile(uri, getActivity()) > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
            showMaxAllowedFileSizeMessage();
        } else {
            if (uri.toString().startsWith("file")) {
                attached(2, uri.getPath(), promptCaption, caption);
            } else {
                // A scheme-less URI is a bare path, so it is wrapped as a file URI for the picker.
                Uri fileUri = uri.getScheme() == null ? Uri.fromFile(new File(uri.getPath())) : uri;
                VideoPicker picker = MultiPickerUtils.getVideoPicker(new VideoPickerCallback() {
                    @Override
                    public void onVideosChosen(List<ChosenVideo> list) {
                        ArrayList<String> filePaths = new ArrayList<String>();
                        for (ChosenVideo chosenVideo : list) {
                            String filePath = chosenVideo.getOriginalPath();
                            filePaths.add(filePath);
                        }
                        if (promptCaption) {
                            openCaptionsActivity(filePaths, 2);
                        } else {
                            attached(2, filePaths.get(0), false);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Ui.toast(getActivity(), R.string.attachment_failed);
                    }
                }, this);

                Intent shareIntent = new Intent();
                shareIntent.setData(fileUri);
                picker.submit(shareIntent);
            }
        }
    }

    private void attachSharedVideo(final Uri uri, final boolean promptCaption) {
        attachSharedVideo(uri, promptCaption, null);
    }

    /**
     * Picks the attachment path from the file's MIME type, filling gaps from the extension: a null
     * type with extension "pdf" becomes "application/pdf", a type "image" with extension "png"
     * becomes "image/png". Images and videos prompt for a caption, audio and everything else are
     * sent directly, and files above the size limit show an alert.
     */
    private void notifyUI(ChosenFile file) {

        String fileType = file.getMimeType();
        file.getExtension();
        if (fileType == null) {
            fileType = "application/" + file.getExtension();
        }
        if (!fileType.contains("/") && file.getExtension() != null) {
            fileType = fileType + "/" + file.getExtension();
        }

        File fileForSize = new File(Uri.parse(file.getOriginalPath()).getPath());
        Timber.d("File Type: " + fileType);
        Timber.d("File Size: " + fileForSize.length());
        if (fileForSize.length() > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
            showMaxAllowedFileSizeMessage();
        } else {
            if (fileType != null) {
                if (fileType.startsWith("image")) {
                    attached(1, file.getOriginalPath(), true);
                } else if (fileType.startsWith("video")) {
                    attached(2, file.getOriginalPath(), true);
                } else if (fileType.startsWith("audio")) {
                    attached(6, file.getOriginalPath(), false);
                } else {
                    attached(11, file.getOriginalPath(), false);
                }
            } else {
                attached(11, file.getOriginalPath(), false);
            }
        }
    }

    /**
     * Cannot be cancelled by touch or back, so it stays until dismissAttachingProgressDialog.
     */
    private void showProgressDialog(String progressTitle,
                                    String progressMessage){
        pDialogAttachment = new ProgressDialog(getActivity());
        pDialogAttachment.setTitle(progressTitle);
        pDialogAttachment.setMessage(progressMessage);
        pDialogAttachment.setCanceledOnTouchOutside(false);
        pDialogAttachment.setCancelable(false);
        pDialogAttachment.show();
    }

    private void showAttachingProgressDialog() {
        showProgressDialog(getString(R.string.please_wait), getString(R.string.exporting_file));
    }

    /**
     * Safe to call when no dialog is showing; it then does nothing.
     */
    public void dismissAttachingProgressDialog() {
        if (pDialogAttachment != null && pDialogAttachment.isShowing()) {
            pDialogAttachment.dismiss();
            pDialogAttachment = null;
        }
    }
    private void showMaxAllowedFileSizeMessage() {
        if (mParentActivity != null) {
            Ui.alert(mParentActivity,
                    getString(R.string.title_error),
                    getString(R.string.error_max_allowed_file_size), null);
        }
    }

    /**
     * Clears all messages of the stored group conversation after confirmation; nothing happens
     * without one.
     */
    private void deleteMessagesInGroup() {
        if(mConversation != null){
            clearMessages(mConversation.getId(), true);
        }
    }

    /**
     * Finds the conversation table id: by layer id and secret flag without a Chat request, else
     * from the request, falling back to the recipient's secret conversation when the request's id
     * is 0. Only a positive id is cleared.
     */
    private void deleteAllSecretMessages(boolean multipleMode) {
        long convId = -1;
        if (mChatRequest == null) {
            Conversation c = ConversationManager.getInstance().getConversationByLayerIdAndSecret(mLayerId, mIsSecretChat);
            if (c != null) {
                convId = c.getId();
            }
        } else {
            convId = mChatRequest.getConvTableId();
            if (convId == 0) {
                AlrerelContact contact = mChatRequest.getRecipient();
                if (contact != null) {
                    Conversation c = ConversationManager.getInstance()
                            .getConversation(contact.getUuid(), contact.getLayerId(), true);
                    if (c != null) {
                        convId = c.getId();
                    }
                }
            }
        }

        if(convId > 0) {
            clearMessages(convId, multipleMode);
        }
    }

    /**
     * Asks for confirmation, then empties the adapter, deletes the conversation's messages and
     * their attachments, resets the stored summary (last message, count, synced flag) and
     * announces the change by EventBus event and broadcast.
     */
    private void clearMessages(final long convId, boolean multipleText) {
        int titleResId = multipleText ? R.string.clear_message_text_multiple : R.string.clear_message_text_single;
        Ui.confirmDelete(getActivity(), getResources().getString(titleResId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button deletes; any button dismisses the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mChatMessageAdapter.clearAllMsgs();
                    List<Long> msgIds = Utils.getMessageIds(convId);
                    ConversationManager.getInstance().deleteSecretMessagesFromConversation(convId, msgIds);
                    if (mConversation != null) {
                        mConversation.setLastMessageUuid(null);
                        mConversation.setLastMsg(null);
                        mConversation.setMessagesSynced(true);
                        mConversation.setMessageCount(0);
                        try {
                            DBHelper.update(mConversation);
                            Attachment.deleteAttachmentsForMessages(msgIds);
                            EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(mConversation));
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.crashlyticsLog(e);
                        }

                    }
                    getActivity().invalidateOptionsMenu();
                    Ui.sendBroadcast(getActivity(), IntentFactory.messageRemoved());
                }
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Status "1" shows online and "2" shows last seen; other values leave the subtitle as it is.
     */
    public void updateLastSeenString(String status, String statusUpdatedAt) {
        Timber.d("Status " + status + " and status updated at " + statusUpdatedAt);
        try {
            if (isAdded() && status != null) {
                if (status.equals("1")) {
                    showUserOnline();
                } else if (status.equals("2")) {
                    showUserLastSeen(statusUpdatedAt);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores presence on the matching contact: a null status counts as "2", and values are written
     * only when an update time is present and not the string "null". presenceUpdatedAt is set to
     * the current time in ms, which PresenceTask later compares with TWO_MINUTES.
     */
    public void storePresenceInfo(UserPresenceInfo userPresenceInfo) {
        if (userPresenceInfo != null) {
            try {
                AlrerelContact contact = getContactByLayerId(mLayerId);
                if (contact != null && userPresenceInfo != null) {
                    String status = userPresenceInfo.getUser().getStatusName();
                    String statusUpdatedAt = userPresenceInfo.getUser().getStatusUpdatedAt();
                    if (status == null)
                        status = "2";
                    // Skips storing when the server gives no usable update time, so the old cached
                    // values stay.
                    if ((status != null && (status.equals("1") || status.equals("2")))
                            && (statusUpdatedAt != null && !statusUpdatedAt.equals("null"))) {
                        contact.setStatus(status);
                        contact.setStatusUpdatedAt(statusUpdatedAt);
                        contact.setPresenceUpdatedAt(String.valueOf(System.currentTimeMillis()));
                        DBHelper.update(contact);
                        Timber.d("Updated the presence of contact : " + contact + " with presence : " + status);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns null for an empty layer id or a database error.
     */
    public AlrerelContact getContactByLayerId(String layerId) {
        AlrerelContact contact;
        if (TextUtils.isEmpty(layerId)) {
            contact = null;
        } else {
            try {
                contact = DBHelper.getByFieldValue("layerId", layerId, AlrerelContact.class);
            } catch (SQLException e) {
                e.printStackTrace();
                contact = null;
            }

        }
        return contact;
    }

    /**
     * Looks up the contact off the UI thread, then, when online and the contact is an app user,
     * shows the cached status and requests presence again when the stored stamp is missing or at
     * least TWO_MINUTES old. The constructor argument is not used.
     */
    private class PresenceTask extends AsyncTask<Void, Void, AlrerelContact> {
        public PresenceTask(Conversation c) {

        }

        @Override
        protected AlrerelContact doInBackground(Void... voids) {
            AlrerelContact contact = null;
            if (!TextUtils.isEmpty(mLayerId)) {
                contact = getContactByLayerId(mLayerId);
            }
            return contact;
        }

        @Override
        protected void onPostExecute(AlrerelContact contact) {
            try {
                if (contact != null && Connectivity.isConnected(mParentActivity)) {
                    if (contact.isAlrerelUser()) {
                        String presenceUpdatedAt = contact.getPresenceUpdatedAt();
                        String statusUpdateAt = contact.getStatusUpdatedAt();
                        String status = contact.getStatus();
                        Timber.d("presenceUpdatedAt: " + presenceUpdatedAt);
                        Timber.d("status: " + status);

                        if (status != null && (status.equals("1") || status.equals("2")))
                            if (status.equals("1")) {
                                showUserOnline();
                            } else if (status.equals("2")) {
                                showUserLastSeen(statusUpdateAt);
                            }

                        if (presenceUpdatedAt != null) {
                            // A stored stamp with a fraction is cut to a whole number before the
                            // age check.
                            long timeStamp = Double.valueOf(presenceUpdatedAt).longValue();
                            int lastApiCallTime = getLastApiCallTime(timeStamp);
                            // Stamps 2 or more whole minutes old refresh presence; a missing stamp
                            // always does.
                            if (lastApiCallTime >= TWO_MINUTES) {
                                makeApiCall();
                            }
                        } else {
                            makeApiCall();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Divides the elapsed value by 60000 with integer division, so 179999 gives 2 and 119999 gives
     * 1.
     */
    public int getLastApiCallTime(long timeinMillis) {
        long timeElapsedMs = Utils.timeElapsed(timeinMillis);
        Timber.d("GEtLastApiCall time in Mills = " + timeElapsedMs);
        int mins = (int) (timeElapsedMs / (60 * 1000));
        Timber.d("GEtLastApiCall time in minutes = " + mins);
        return mins;
    }

    /**
     * Starts the picker chosen in the attach dialog: 1 camera photo, 2 camera video, 3 gallery
     * media, 4 location, 5 contact, 11 file, 12 form. Camera pickers return their output path,
     * kept in chooserPath for recreation. The form screen gets the group uuid, the one-to-one
     * conversation's server uuid, or a generated one-to-one uuid plus the receiver's layer id.
     */
    @Override
    public void onItemSelected(int what) {
        switch (what) {
            case 1:
                cameraImagePicker = MultiPickerUtils.getCameraImagePicker(this, this);
                chooserPath = cameraImagePicker.pickImage();
                break;
            case 2:
                cameraVideoPicker = MultiPickerUtils.getCameraVideoPicker(this, this);
                chooserPath = cameraVideoPicker.pickVideo();
                break;
            case 3:
                mediaPicker = new MediaPicker(this);
                mediaPicker.shouldGeneratePreviewImages(false);
                mediaPicker.shouldGenerateThumbnails(false);
                mediaPicker.allowMultiple();
                mediaPicker.setMediaPickerCallback(this);
                try {
                    mediaPicker.pickMedia();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.crashlyticsLog(e);
                }
                break;
            case 4:
                Intent intentLocation = new Intent(getActivity(), LocationAttachmentActivity.class);
                startActivityForResult(intentLocation, ACTION_CODE_LOCATION);
                break;
            case 5:
                Intent intent = new Intent(getActivity(), ContactsAttachmentActivity.class);
                startActivityForResult(intent, ACTION_CODE_CONTACT);
                break;
            case 11:
                filePicker = MultiPickerUtils.getFilePicker(this, this);
                filePicker.pickFile();
                break;
            case 12:
                Intent formsIntent = new Intent(getActivity(), FormActivity.class);
                // Same uuid choice as getConvUuidForForm, with the receiver's layer id added when
                // the uuid is generated.
                if(this.mIsGroupChat) {
                    formsIntent.putExtra("extra_conv_id", mConvUuid);
                } else  {
                    if(mConversation != null) {
                        formsIntent.putExtra("extra_conv_id", mConversation.getServerConvUuid());
                    } else {
                        AlrerelContact self = ContactsManager.getInstance().getSelf(false);
                        formsIntent.putExtra("extra_conv_id", ConversationManager.getInstance()
                                .generateOneToOneConvUuid(self, ContactsManager.getInstance().getContactByLayerId(mLayerId)));
                        formsIntent.putExtra("extra_receiver_layer_id", mLayerId);
                    }
                }
                startActivityForResult(formsIntent, RC_FORM_CREATE);
                break;
        }
    }

    /**
     * Group chats use their own uuid; one-to-one chats use the stored conversation's server uuid
     * or one generated from the user and the other contact. The local variable shadows the field
     * and leaves it unchanged.
     */
    private String getConvUuidForForm() {
        String mConvUuid ;
        if(mIsGroupChat) {
            mConvUuid = this.mConvUuid;
        } else {
            if(mConversation != null) {
                mConvUuid = mConversation.getServerConvUuid();
            } else {
                AlrerelContact self = ContactsManager.getInstance().getSelf(false);
                mConvUuid = ConversationManager.getInstance()
                        .generateOneToOneConvUuid(self, ContactsManager.getInstance().getContactByLayerId(mLayerId));
            }
        }
        return mConvUuid;
    }

    /**
     * Shows the date label only when it has text; an empty label stays as it is.
     */
    private void slideDownAnimate() {
        if (tvDateFloating.getText() == null
                || tvDateFloating.getText().toString().isEmpty()) {

        } else { // if there is some text show the floating header
            isFloatingHeaderVisible = true;
            tvDateFloating.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(tvDateFloating, "translationY", 0);
            animator.start();
        }
    }

    /**
     * Moves the label up by its height plus top; without a delay the move takes 1 ms, otherwise
     * the animator's default duration.
     */
    private void slideUpAnimate(boolean isDelayed) {
        isFloatingHeaderVisible = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(tvDateFloating, "translationY", -(heightOfFloatingState + topFloatingState));
        if (!isDelayed)
            animator.setDuration(1);// Slide up instantly after up scroll
        animator.start();
    }

    /**
     * The first call measures the label and then hides it at once. Each non-idle state records the
     * time; on idle, a check 5 seconds later hides the label only if no scroll began since, so
     * idle at 0 s and a new scroll at 3 s keeps it shown at the 5 s check.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Get height of floating layout
        if (heightOfFloatingState == 0) {
            tvDateFloating.setVisibility(View.VISIBLE);
            heightOfFloatingState = tvDateFloating.getMeasuredHeight();
            topFloatingState = tvDateFloating.getTop();
            slideUpAnimate(false);
        }

        if (scrollState == SCROLL_STATE_IDLE) {
            tvDateFloating.postDelayed(
                    new Runnable() {
                        public void run() {
                            if (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() - lastUserScrolled > 5000) {
                                slideUpAnimate(true);
                            }
                        }
                    }, 5000);


        } else {
            lastUserScrolled = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        }
    }

    /**
     * Tracks whether the last row is on screen and drives the floating date from the first visible
     * row, whose index counts the header. The header was added with null data, so while it is
     * first visible getItem returns null and the label hides.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemcount, int totalItemCount) {


        // First 10, 8 visible and 18 total gives true; scrolling up one row gives 9 + 8 = 17 and
        // false.
        isLastItemVisible = (firstVisibleItem + visibleItemcount == totalItemCount);

        // Handles the floating header
        Object o = null;
        try {
             o = getListView().getAdapter().getItem(firstVisibleItem);
        } catch (Exception e) {
        }
        if (o != null) {
            if (o instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) o;
                // Separator rows hide the floating label; other rows set it from the sent time, or
                // from the creation time when the sent time is null.
                if ("separator".equals(message.getContentType()) == false) {
                    if (!isFloatingHeaderVisible)
                        slideDownAnimate();
                    // set the date label for floating header
                    String when = Utils.getElapsedTimeForChatView(message.getSentAt() == null ?
                            message.getCreated_at_withTimeFix() : message.getSentAt(), getActivity());
                    tvDateFloating.setText(when);
                } else {
                    slideUpAnimate(false);
                }
            }

        } else  {
            slideUpAnimate(false);
        }

    }

    /**
     * Taps run the row's own action only outside selection mode.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Timber.d("Tapped on List Item: %s %s", position, view.getClass().getName());
        if (!AlrerelApp.isInSelectionMode) {
            if (view instanceof AbstractRowItem) {
                ((AbstractRowItem) view).performItemAction();
            }
        }
    }

    /**
     * Copy stays only for text messages, and forward is shown for text, image and video.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mParentActivity.getMenuInflater().inflate(R.menu.chat_message_context_menu, menu);
        if (mChatMessage != null) {
            if (!mChatMessage.getContentType().equals(MessageContentType.TEXT.value())) {
                menu.removeItem(R.id.context_menu_copy);
            }

            String contentType = mChatMessage.getContentType();

            if (MessageContentType.TEXT.value().equals(contentType)
                    || contentType.equals(MessageContentType.IMAGE.value())
                    || contentType.equals(MessageContentType.VIDEO.value())) {
                MenuItem forward = menu.findItem(R.id.context_menu_forward);
                forward.setVisible(true);
            }
        }

    }

    /**
     * Single-message actions. Delete asks for confirmation and removes the message from adapter
     * and storage only when its id equals mChatMessageId.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_menu_delete_msg:
                if (mChatMessage != null) {
                    if (mChatMessage.getId() == mChatMessageId) {
                        Ui.confirmDelete(getActivity(), getResources().getString(R.string.clear_message_text_single), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    mChatMessageAdapter.removeSelectedMessage(mPosition);
                                    ConversationManager.getInstance().deleteMessageFromConversation(mChatMessage.getId());
                                }
                                dialogInterface.dismiss();
                            }
                        });
                    }
                }
                break;
            case R.id.context_menu_copy:
                if (mChatMessage != null) {
                    copyToClipboard(mChatMessage.getContent());
                }

                break;
            case R.id.context_menu_forward:
                forwardContent();
                break;

        }
        return false;
    }

    /**
     * Saves the camera output path so onActivityCreated can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (chooserPath != null) {
            outState.putString("chooser_path", chooserPath);
            LogUtils.crashlyticsLog("ICL", "Activity Destroyed, Saving stuff");
            LogUtils.crashlyticsLog("ICL", "Chooser Path: " + chooserPath);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Puts the text on the clipboard as plain text with no label.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Forwards the selected message through the share screen: text and emoji as text, image,
     * video, audio and file as stream URIs, form by attachment id, location by id and info,
     * contact by info.
     */
    private void forwardContent() {
        Intent sendIntent = new Intent(getActivity(), ShareTabActivity.class);
        sendIntent.setAction(Intent.ACTION_SEND);
        Attachment a = mChatMessage.gettAttachment();
        if (mChatMessage.getContentType().equals(MessageContentType.TEXT.value())) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, mChatMessage.getContent());
            sendIntent.setType(mChatMessage.getContentType());
        } else if (mChatMessage.getContentType().equals(MessageContentType.IMAGE.value())) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(a.getAttachmentUri()));
            sendIntent.setType("image");
        } else if (mChatMessage.getContentType().equals(MessageContentType.VIDEO.value())) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(a.getAttachmentUri()));
            sendIntent.setType("video");
        } else if (mChatMessage.getContentType().equals(MessageContentType.AUDIO.value())) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(a.getAttachmentUri()));
            sendIntent.setType("audio");
        } else if (mChatMessage.getContentType().equals(MessageContentType.FORM.value())) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, a.getId());
            sendIntent.setType(MessageContentType.FORM.value());
        } else if (mChatMessage.getContentType().equals(MessageContentType.LOCATION.value())) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, a.getId());
            sendIntent.putExtra(Intent.EXTRA_STREAM, a.getInfo());
            sendIntent.setType(MessageContentType.LOCATION.value());
        } else if (mChatMessage.getContentType().equals(MessageContentType.MIXED.value())) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, mChatMessage.getContent());
            sendIntent.setType(MessageContentType.MIXED.value());
        } else if (mChatMessage.getContentType().equals(MessageContentType.CONTACT.value())) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, a.getInfo());
            sendIntent.setType(MessageContentType.CONTACT.value());
        } else if (mChatMessage.getContentType().equals(MessageContentType.FILE.value())) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(a.getAttachmentUri()));
            sendIntent.setType(MessageContentType.FILE.value());
        }
        startActivity(sendIntent);
    }

    /**
     * Counts as up to date when it has members and is marked synced.
     */
    private boolean isConversationUpdatedLocally(Conversation conversation) {
        return conversation.getMembersAsList() != null
                && !conversation.getMembersAsList().isEmpty() && conversation.isSynced();
    }

    /**
     * Fetches conversation details in the background when the stored conversation lacks members or
     * sync; groups are looked up by uuid, others by server uuid. On success groups get description
     * and creator, and the conversation is marked synced and saved; errors are logged. The check
     * reads mConversation, which both callers pass as the argument.
     */
    private void checkAndUpdateConversationIfRequired(final Conversation conversation) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (!isConversationUpdatedLocally(mConversation)) {
                    String s;
                    if (conversation.isGroup()) {
                        s = conversation.getUuid();
                    } else {
                        s = conversation.getServerConvUuid();
                    }
                    AlrerelApp.getApi().getConversationDetails(s, new Callback<ConversationResponse>() {
                        @Override
                        public void success(ConversationResponse conversationResponse, Response response) {
                            try {
                                ContactsManager contactManager = ContactsManager.getInstance();
                                AlrerelContact conversationCreator = contactManager.createAlrerelContact(conversationResponse.conversation.getUser());
                                if (mConversation.isGroup()) {
                                    mConversation.setDescription(conversationResponse.getConversation().getDescription());

                                    mConversation.setCreator(conversationCreator);
                                }
                                mConversation.setSynced(true);
                                DBHelper.update(mConversation);
                                Timber.d("GROUP UPDATE: Creator is: " + conversationCreator.getFirstName());
                            } catch (Exception e) {
                                Timber.d("Unable to update group creator");
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            LogUtils.crashlyticsLog("ConversationFetch", error.getMessage());
                        }
                    });
                }
                return null;
            }
        });
    }

    /**
     * Logs the tap and defers to the base class.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Timber.d("Tapped on List Item: %s %s", id, v.getClass().getName());
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Sorts the checked ids in ascending order and opens the share screen with the
     * forward_multiple_select action, which the receiving chat handles in
     * processMultiSelectForwardData.
     */
    private void initiateForwardForMultiSelect(long[] array) {
        ArrayList<Long> messagesIdList = new ArrayList<Long>();
        // A null or empty array gives an empty list.
        if(array != null && array.length > 0){
            for (Long id : array) {
                messagesIdList.add(id);
            }
        }

        Collections.sort(messagesIdList);
        Intent sendIntent = new Intent(getActivity(), ShareTabActivity.class);
        sendIntent.setAction("forward_multiple_select");
        sendIntent.setType("*/*");
        sendIntent.putExtra("multi_select_messages_list", messagesIdList);
        startActivity(sendIntent);
    }

    /**
     * Copies the checked messages' text ordered by creation time, each followed by a newline: "hi"
     * and "ok" give "hi\nok\n".
     */
    private void initiateCopyForMultiSelect(final long[] array, int[] positionsList) {
       StringBuilder sb = new StringBuilder();
        List<Long> msgIDs = new ArrayList<>();
        for (long msid: array){
            msgIDs.add(msid);
        }
        String inClause = Joiner.on(",").join(msgIDs);
        String sql = "select content, contentType, created_at from messages where id in (" + inClause + ") order by created_at";
        Cursor cursor = DBHelper.getReadableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            ChatMessage msg = new ChatMessage();
            msg.setContent(cursor.getString(0));
            sb.append(msg.getContent());
            sb.append("\n");
        }
        cursor.close();

        copyToClipboard(sb.toString());
    }

    /**
     * Fills mSelectedMessages, keyed by adapter position, with row ids; list positions include the
     * header, so list position 5 becomes 4 and the header row is skipped. Nothing is added when no
     * ids are checked.
     */
    private void fillSelectedMessagesList(long[] array, int[] mSelectedMsgsPositionsList) {
        if(array != null && array.length > 0){
            for (int index = 0; index < mSelectedMsgsPositionsList.length; index++) {
                int position = mSelectedMsgsPositionsList[index];
                position = position - 1;
                // The row id tells apart messages not yet stored, which all have message id 0.
                if(position != -1){
                    mSelectedMessages.put(position, mChatMessageAdapter.getItemId(position));
                }
            }
        }
    }

    /**
     * Asks for confirmation with HTML-formatted text; mOkClickListener does the delete, and
     * nothing is asked when no message was collected.
     */
    private void deleteMultiSelectedMessages() {
        if (mSelectedMessages.size() > 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(Html.fromHtml(getResources().getString(R.string.clear_message_multiple_selection)));
            b.setCancelable(false);
            b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.setPositiveButton(R.string.yes, mOkClickListener);
            b.show();
        }
    }
    /**
     * The positive button on the popup.
     */
    DialogInterface.OnClickListener mOkClickListener = new DialogInterface.OnClickListener() {

        // Deletes the chosen messages from the adapter and from storage, then closes the dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {

            Set<Long> positions = new HashSet<>();
            List<Long> ids = new ArrayList<>();
            Iterator<Integer> it = mSelectedMessages.keySet().iterator();
            while (it.hasNext()) {
                int position = it.next();
                long messageId = mSelectedMessages.get(position);
                ids.add(messageId);
                positions.add(messageId);
            }
            // Both collections receive row ids, which are the message ids of stored messages. The
            // set passed to the adapter therefore holds ids, with duplicates collapsed.
            mChatMessageAdapter.removeSelectedMessages(positions);
            ConversationManager.getInstance().deleteMessagesFromConversation(ids, mConversation);
            dialog.dismiss();
        }
    };

    /**
     * After an on-demand sync of this conversation, widens the loader window by 50 (or creates the
     * loader with the last count, 50 if none), hides the banner and reloads.
     */
    public void onEventMainThread(OnDemandMessageHistorySyncTask.HistorySynced object) {
        Timber.d("History Synced: %s", object.getId());
        // Syncs of other conversations, and any sync before the conversation is known, are
        // ignored.
        if(mConversation != null && object.getId() == mConversation.getId()) {
            Timber.d("History Synced: %s", "Processing");
            loadMore.setText(R.string.loading_please_wait);
            mLastScrollPosition = 20;
            Loader loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                loader = getLoaderManager().initLoader(LOADER_ID, null, ChatViewFragment.this);
                ((ChatMessagesLoader) loader).setChatCount(mLastLoadCount == 0 ?
                        50 : mLastLoadCount);
            } else {
                ((ChatMessagesLoader) loader).incrementChatCount(50);
            }
            hideSyncMessageHistory();
            loader.onContentChanged();
        }
    }
    /**
     * Asks the server for 50 older messages when online, otherwise shows a toast.
     */
    public void syncHistoryNow() {
        if (Connectivity.isConnected(getActivity())) {
            MessageHistoryManager.getInstance().syncOnDemand(mConvUuid, 50);
        } else {
            Ui.toast(getActivity(), R.string.no_network_message);
        }
    }

    /**
     * Rebuilds a contact from shared JSON: first_name and last_name are required, layer_id, emails
     * and phones optional. A missing required key or bad JSON returns null; duplicate entries in
     * the arrays collapse in the sets.
     */
    private AlrerelContact getmAlrerelContactFromSharedContact(String json) {
        AlrerelContact contact = null;
        try {
            JSONObject jsonContact = new JSONObject(json);
            JSONArray emails = jsonContact.has("emails") ? jsonContact.getJSONArray("emails") : null;
            String firstName = jsonContact.getString("first_name");
            String lastName = jsonContact.getString("last_name");
            String layerId = jsonContact.has("layer_id") ? jsonContact.getString("layer_id") : null;
            JSONArray phones = jsonContact.has("phones") ? jsonContact.getJSONArray("phones") : null;
            contact = new AlrerelContact();
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            if (layerId != null) {
                contact.setLayerId(layerId);
            }
            if (emails != null) {
                Set<String> emailSet = new HashSet<>();
                for (int i = 0; i < emails.length(); i++) {
                    emailSet.add(emails.get(i).toString());
                }
                contact.setEmails(emailSet);
            }

            if (phones != null) {
                Set<String> phoneSet = new HashSet<>();
                for (int i = 0; i < phones.length(); i++) {
                    phoneSet.add(phones.get(i).toString());
                }
                contact.setPhoneNos(phoneSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.crashlyticsLog("CONTACT_SHARE", "Problem sharing contact ");
        }
        return contact;
    }

    /**
     * Shows the sync banner for display modes 101 (the default) and 102 when the conversation has
     * unsynced history, no loaded messages and no last message; the lookup runs in the background
     * and the views change on the UI thread. While a sync already runs, the button is disabled and
     * the progress bar replaces the icon.
     */
    private void showSyncHistoryMessage() {
        int currentMode = getActivity().getIntent().getIntExtra("mode", 101);
        if ( (currentMode == 102 ) || ( currentMode == 101 ) ) {

            Task<Conversation> task = Task.callInBackground(new Callable<Conversation>() {
                @Override
                public Conversation call() throws Exception {
                    return ConversationManager.getInstance().getConversation(mConvUuid);
                }
            });
            task.onSuccess(new Continuation<Conversation, Object>() {

                @Override
                public Object then(Task<Conversation> task) throws Exception {
                    Conversation conversation = task.getResult();
                    if (conversation != null && !conversation.isMessagesSynced() &&
                            mChatMessageAdapter.getCount() == 0 && conversation.getLastMessage() == null) {
                        mSyncHistoryMessage.setVisibility(View.VISIBLE);
                        if (conversation.isHistorySyncing() && mSyncHistoryButton != null) {
                            mSyncHistoryButton.setEnabled(false);
                            mSyncHistoryButton.setText(R.string.syncing_messages);
                            ivSyncHistory.setVisibility(View.GONE);
                            pbSyncHistory.setVisibility(View.VISIBLE);
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Banner button: starts a 50-message server sync when online and switches the banner to its
     * syncing state, else shows a toast.
     */
    @OnClick(R.id.sync_message_history_btn)
    public void syncHistoryNow(Button btn) {
        if (Connectivity.isConnected(getActivity())) {
            Ui.toast(getActivity(), R.string.message_sync_toast);
            MessageHistoryManager.getInstance().syncOnDemand(mConvUuid, 50);
            ivSyncHistory.setVisibility(View.GONE);
            pbSyncHistory.setVisibility(View.VISIBLE);
            mSyncHistoryButton.setEnabled(false);
            mSyncHistoryButton.setText(R.string.syncing_messages);
        } else {
            Ui.toast(getActivity(), R.string.no_network_message);
        }

    }
    /**
     * Compose-panel callbacks that forward to the send and attach paths of the fragment.
     */
    class PanelListener implements ChatComposePanelView.ChatPanelListener {

        @Override
        public void onAttachmentSelected() {
            showAttachDialog();
        }

        @Override
        public void onEmojiSelected(String emoji) {
            Timber.e("Emoji sending: %s", emoji);
            sendEmoji(emoji);
        }

        @Override
        public void onMessageSend(String message, InlineBotResponseWidget.BOT bot) {
            Timber.d("Message to be sent: %s", message);
            changePinnedLayoutPosition();
            sendMessage(bot, message);
            mLastScrollPosition = 0;
        }

        /**
         * Only link attachments are handled; they get a new message GUID, an optional bot tag and
         * pending receivers, and go out only while the binder is bound.
         */
        @Override
        public <T extends ModelMessage.GenericAttachment> void onMessageSend(T object) {
            if(object != null && object instanceof MessageAttachments.Link) {
                MessageAttachments.Link link = (MessageAttachments.Link) object;
                String attachMentType = MessageContentType.LINK.value();
                link.type = attachMentType;

                MessageData messageData = getMessageData(link.info);
                messageData.setContentType(attachMentType);
                messageData.msgUUID = Utils.generateGUID();

                if(link.bot != null) {
                    messageData.setExternalSource("inline::" + (link.bot.replace_text != null ? link.bot.replace_text.replace("@","").trim() : ""));
                }
                messageData.addAttachment(link);
                populateReceiverIfAvailable(messageData);
                ServiceBinder serviceBinder = mParentActivity.getServiceBinder();
                if (serviceBinder != null && serviceBinder.ismBound()) {
                    serviceBinder.sendChatMessage(messageData);
                }
            }
        }

        /**
         * A null path sends text, the path "richtext" marks rich text and also sets the just-sent
         * flag, and any other path is sent as an image with the caption and bot, without a caption
         * prompt.
         */
        @Override
        public void onMessageSend(String caption, String filePath, InlineBotResponseWidget.BOT bot) {
            if (filePath == null) {
                onMessageSend(caption, bot);
            } else if ("richtext".equals(filePath)) {
                Timber.d("Message to be sent: %s", caption);
                changePinnedLayoutPosition();
                sendMessage(caption, filePath, bot);
                mLastScrollPosition = 0;
                didJustSendMessage = true;
            } else {
                attachSharedImage(Uri.fromFile(new File(filePath)), false, caption, bot);

            }
        }

        @Override
        public void onMessageTyping() {
            Timber.d("Message typing...");
            sendComposingStatus();
        }

        @Override
        public void onExpirySettingsChanged() {

        }

        @Override
        public void onAudioNoteAttach(String path) {
            attached(6, path, false);
        }
    }

    /**
     * A callback implementation to provide callback functionality on the action made on the action bar items
     * during clicks on the list items.
     *
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * One NOT_TEXT entry per checked non-text message; unchecking such a message removes one
         * entry, so copy comes back when the count reaches zero.
         */
        ArrayList<Integer> mMessageContentList = new ArrayList<Integer>();

        /**
         * Starts a fresh selection: stores the mode so onPause can finish it and clears earlier
         * selection state before the menu is built.
         */
        public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            actionMode = mode;
            mMessageContentList.clear();
            final MenuInflater inflater = mode.getMenuInflater();
            // Clear the already selected messages.
            mSelectedMessages.clear();
            // Inflate the menu defined for the contextual menu here.
            inflater.inflate(R.menu.chat_message_context_menu, menu);

            return true;
        }

        /**
         * Marks the app as in selection mode, which stops row taps; returns true only once a
         * message has been toggled, after showing forward and delete and showing copy only for an
         * all-text selection.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean result = false;
            AlrerelApp.isInSelectionMode = true;
            if (mChatMessage != null) {
                final MenuItem copy = menu.findItem(R.id.context_menu_copy);
                if (mMessageContentList.contains(NOT_TEXT)) {
                    copy.setVisible(false);
                } else {
                    copy.setVisible(true);
                }


               String contentType = mChatMessage.getContentType();

                final MenuItem forward = menu.findItem(R.id.context_menu_forward);

                forward.setVisible(true);

                final MenuItem delete = menu.findItem(R.id.context_menu_delete_msg);
                delete.setVisible(true);
                result = true;
            }
            return result;
        }

        /**
         * Builds the checked positions and ids, then runs the action. The positions array has one
         * slot per entry of the sparse array; entries that are no longer checked stay 0, which
         * fillSelectedMessagesList drops as the header row.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            SparseBooleanArray positionsArray = getListView().getCheckedItemPositions();
            int[] positions = new int[positionsArray.size()];
            for (int i = 0; i < positionsArray.size(); i++) {
                if (positionsArray.valueAt(i)) {
                    positions[i] = positionsArray.keyAt(i);
                }
            }
            long[] array = getListView().getCheckedItemIds();

            switch (item.getItemId()) {
                case R.id.context_menu_delete_msg:
                    fillSelectedMessagesList(array, positions);
                    mode.finish();
                    deleteMultiSelectedMessages();
                    break;
                case R.id.context_menu_copy:
                    initiateCopyForMultiSelect(array, positions);
                    mode.finish();
                    break;
                case R.id.context_menu_forward:
                    initiateForwardForMultiSelect(array);
                    mode.finish();
                    break;
                default:
                    Toast.makeText(getActivity(), "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }

        /**
         * Leaving selection lets row taps work again.
         */
        public void onDestroyActionMode(ActionMode mode) {
            // Here you can make any necessary updates to the activity when the CAB is removed. By default, selected items are deselected/unchecked.
            actionMode = mode;
            AlrerelApp.isInSelectionMode = false;
        }

        /**
         * Tracks the toggled message (list position minus the header) and refuses to check media
         * whose file is not downloaded or was deleted, unchecking it with a toast. Otherwise it
         * updates the count title and the non-text tally used for the copy action.
         */
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (mChatMessageAdapter != null) {

                // Minus one because row 0 of the list is the load-more header.
                mPosition = position - 1;
                mChatMessage = mChatMessageAdapter.retrieveSelectedMessage(position - 1);
                String contentType = mChatMessage.getContentType();
                if (checked) {
                    // Only media types are checked for a local file, and only when a row is being
                    // checked.
                    if (contentType.equalsIgnoreCase(MessageContentType.FILE.value())
                            || contentType.equalsIgnoreCase(MessageContentType.IMAGE.value())
                            || contentType.equalsIgnoreCase(MessageContentType.PHOTO.value())
                            || contentType.equalsIgnoreCase(MessageContentType.AUDIO.value())
                            || contentType.equalsIgnoreCase(MessageContentType.VIDEO.value())) {
                        try {
                            DBHelper.refresh(mChatMessage.gettAttachment());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Progress 6 marks a deleted attachment file
                        if ((mChatMessage.gettAttachment().getLocalUri() == null
                                || mChatMessage.gettAttachment().getLocalUri().isEmpty())
                                || (mChatMessage.gettAttachment().getProgress() == 6)) {
                            if (mChatMessage.gettAttachment().getProgress() != 6)
                                Ui.toast(getActivity(), "Cannot forward this message. Please download it before forwarding.");
                            else
                                Ui.toast(getActivity(), "Cannot forward this message. The file has been deleted.");
                            getListView().setItemChecked(position, false);
                            return;
                        }
                    }
                }
            }
            // The title shows the number checked, for example 3; at zero only the subtitle is
            // cleared.
            final int checkedCount = getListView().getCheckedItemCount();

            // Set the CAB title according to total checked items
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setTitle("" + 1);
                    break;
                default:
                    mode.setTitle("" + checkedCount);
                    break;
            }
            String contentType = mChatMessage.getContentType();

            if (checked) {

                // Unchecking any non-text message removes one marker, whichever message added it.
                if (!contentType.equals(MessageContentType.TEXT.value())) {
                    mMessageContentList.add(Integer.valueOf(NOT_TEXT));
                }
            } else {
                if (!contentType.equals(MessageContentType.TEXT.value())) {
                    if (mMessageContentList.size() > 0) {
                        mMessageContentList.remove(0);
                    }
                }
            }
            mode.invalidate();
        }
    }

      /**
       * Runs inside the ORMLite batch: marks each message seen, deletes its unread notifications
       * by message uuid, then recomputes the unread count once, for the conversation of the first
       * message; an empty list changes nothing.
       */
      private static class CustomUpdateCallable implements Callable<Void> {
        private List<ChatMessage> messageList;

        public CustomUpdateCallable(List<ChatMessage> messageList) {
            this.messageList = messageList;
        }

        @Override
        public Void call() throws Exception {
            Dao<ChatMessage, ?> msgDao = DBHelper.getDao(ChatMessage.class);
            Dao<UnreadNotification, ?> unreadNotificationDao = DBHelper.getDao(UnreadNotification.class);
            for (ChatMessage chatMessage : this.messageList) {
                chatMessage.setSeen(true);
                msgDao.update(chatMessage);

                DeleteBuilder<UnreadNotification, ?> deleteBuilder = unreadNotificationDao.deleteBuilder();
                deleteBuilder.where().eq("msg_uuid", chatMessage.getUuid());
                deleteBuilder.delete();
            }

            if (this.messageList.size() > 0) {
                ConversationManager.getInstance().updateUnreadCountForConversation(this.messageList.get(0).getConversation().getId());
            }

            return null;
        }
    }

    /**
     * Shows the first-message intro popup 4 seconds later, anchored at the sent-status view, while
     * the preference says it has not been completed; errors are ignored since the screen may be
     * gone by then.
     */
    private void showIntroFirstMessageSent() {
        this.getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!PrefHelper.isIPFirstMessageOneOneComplete()) {
                        RelativeLayout customLayout = (RelativeLayout) getActivity()
                                .getLayoutInflater().inflate(R.layout.popup_layout, null);

                        String messageFormat = ChatViewFragment.this.getString(R.string.first_message_one_one_intro);
                        String message = String.format(messageFormat, "Alex Sample");

                        QuickAction qa = new QuickAction(getActivity(), R.style.PopupAnimation, customLayout, customLayout, message);

                        qa.setPopupDismissedListener(new QuickAction.PopupDismissedListener() {
                            public void onDismiss(boolean info) {
                            }

                        });
                        View view = getActivity().findViewById(R.id.sent_status);
                        qa.show(view);
                    }
                } catch (Exception e) {
                    // Ignore in case if ui is not visible
                }
            }
        }, 4 * 1000);
    }

    /**
     * Hides the sync banner on the first history-synced, message-received or message-saved
     * broadcast and then unsubscribes, so it fires once per subscribe.
     */
    public class MessageSavedReceiver extends BroadcastReceiver {
        public void subscribe(Context c) {
            IntentFilter filter = Ui.createIntentFilter("com.alrerel.action.HISTORY_SYNCED");
            IntentFilter filter2 = Ui.createIntentFilter("com.alrerel.action.MESSAGE_RECEIVED");
            IntentFilter filter3 = Ui.createIntentFilter("com.alrerel.action.MESSAGE_SAVED");
            Ui.listenBroadcast(c, this, filter);
            Ui.listenBroadcast(c, this, filter2);
            Ui.listenBroadcast(c, this, filter3);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            hideSyncMessageHistory();

            unsubscribe(context);
        }

        public void unsubscribe(Context c) {
            Ui.unlistenBroadcast(c, this);
        }
        
    }
    /**
     * Hides the banner and, only when it was visible, reloads messages: an existing loader reloads
     * after one second, else a new loader starts with the last load count, or 20 when nothing was
     * loaded.
     */
    public void hideSyncMessageHistory(){

        boolean wasSyncMessageHistoryVisible = false;

        if(mSyncHistoryMessage != null) {
            wasSyncMessageHistoryVisible = mSyncHistoryMessage.getVisibility() == View.VISIBLE;
            mSyncHistoryMessage.setVisibility(View.GONE);
        }
        if (wasSyncMessageHistoryVisible) {

            final Loader loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader != null) {
                AlrerelApp.runOnUiThreadWithDelay(new Runnable() {
                    public void run() {
                        loader.onContentChanged();
                    }
                }, 1000);
            } else {
                Loader<ChatMessagesLoader.MessagesLoaderResult> newLoader =
                        getLoaderManager().initLoader(LOADER_ID, null, ChatViewFragment.this);
                ((ChatMessagesLoader) newLoader).setChatCount(mLastLoadCount == 0 ?
                        20 : mLastLoadCount);
            }
        }
    }

}
