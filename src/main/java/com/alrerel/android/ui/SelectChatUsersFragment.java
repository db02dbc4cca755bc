/*
 * Lets the user pick chat recipients from the Alrerel contacts list and from a chip-style search
 * box, then starts a new chat by posting a StartNewChatEvent carrying a first text, emoji or
 * attachment message. ContactsLoader fills mContacts, and a one-shot latch holds back filtering
 * until that first load arrives. Each keystroke runs ContactFilter, which may start a company
 * search through the hosting activity and also filters the local contacts on a worker thread. Both
 * results feed updateSearchResults, which merges them and places the section headers. The chosen
 * contacts live in the static mSelectedUsers map and are mirrored as chips. That map decides
 * whether the compose panel shows and whether a message is "1-0-1" or "group".
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.events.StartNewChatEvent;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.model.Place;
import com.alrerel.android.model.Size;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.response.model.Contact;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.ui.adapters.FilterableListAdapter;
import com.alrerel.android.ui.adapters.SimpleSectionAdapter;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.ui.listener.AttachmentListener;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.MultiPickerUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.ChatComposePanelView;
import com.alrerel.android.widget.ContactChipsTextView;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.alrerel.android.widget.ListItemViewHolder;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.squareup.phrase.Phrase;
import com.tokenautocomplete.TokenCompleteTextView;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * Acts as the contacts loader callback, the chip listener, the attachment-dialog listener and the
 * callback for every picker it creates, so all selection and attachment flows end in methods of
 * this one class.
 */
public class SelectChatUsersFragment extends AbstractProgressListFragment
        implements LoaderManager.LoaderCallbacks<List<AlrerelContact>>,
        ChatActivity.BackNavigation , TokenCompleteTextView.TokenListener,
        AttachmentListener, AttachDialogListener, ImagePickerCallback,
        MediaPickerCallback, VideoPickerCallback, FilePickerCallback{

    /**
     * Created in onActivityCreated and wired to PanelListener, so text sends, emoji taps and the
     * attachment button all come back into this fragment.
     */
    ChatComposePanelView mComposePanelView;

    /**
     * Request codes passed to startActivityForResult when the attach dialog asks for a location or
     * a contact attachment activity.
     */
    public static final int ACTION_CODE_LOCATION = 333330;
    public static final int ACTION_CODE_CONTACT = 222220;
    @BindView(android.R.id.empty)
    TextView emptyView;

    @BindView(R.id.search)
    ContactChipsTextView mSearchBox;

    @BindView(R.id.progress_container)
    LinearLayout mProgressLayout;

    /**
     * Static, so every instance of this fragment and the static ContactItemHolder share the same
     * selection. Keys are layer ids, and insertion order is kept, so getReceipts returns
     * recipients in the order they were picked. onCreate clears it for each new fragment.
     */
    protected static LinkedHashMap<String, AlrerelContact> mSelectedUsers = Maps.newLinkedHashMap();

    /**
     * Static so that ContactItemHolder, a static class, can call getPlusIndex on it while binding
     * rows. It is replaced each time onActivityCreated runs.
     */
    public static SearchAdapter<AlrerelContact> mAdapter;

    /**
     * Picks which click handler runs: CHOICE_MODE_SINGLE keeps at most one chip in the box, and
     * any other mode toggles contacts into a group.
     */
    public int mListChoiceMode = ListView.CHOICE_MODE_MULTIPLE;

    /**
     * Full contact list from the last loader result; ContactFilter filters from this list, and an
     * empty query shows it unchanged.
     */
    List<AlrerelContact> mContacts = Lists.newArrayList();

    boolean isAddConversation = false;
    /**
     * Volatile because both the filter worker thread and UI-thread runnables write it;
     * updateSearchResults reads it to build the "no contacts found" text.
     */
    volatile String mLastSearchQuery = "";

    /**
     * Count of one: performFiltering blocks on it until onLoadFinished has run once. Later loads
     * call countDown again with no effect, so the wait happens only before the first result.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Company search results, possibly holding a null placeholder row while a search is pending or
     * after it fails.
     */
    private List<AlrerelContact> serverSearchResults = new ArrayList<>();
    /**
     * Local matches for the current filtering pass. It is cleared when each pass starts and only
     * appended to afterwards.
     */
    private List<AlrerelContact> localSearchResults = new ArrayList<>();
    /**
     * Server rows followed by local rows; this list becomes the content adapter's items.
     */
    private List<AlrerelContact> cumulativeSearchResults = new ArrayList<>();

    /**
     * Latest company search sent. Responses whose query differs from this one are dropped, so a
     * slow reply to an older query cannot overwrite newer results.
     */
    private ContactSearchRequest contactSearchRequest;
    private String companyName;
    /**
     * True from the start of a non-empty filtering pass until the company search answers or fails;
     * while it is true, a pending null row is shown under the company header.
     */
    private boolean companySearchOn;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears the shared selection before anything else, so a new fragment never inherits chips
        // from an earlier one. A missing arguments bundle throws the caught NullPointerException
        // and leaves both flags false.
        super.onCreate(savedInstanceState);
        mSelectedUsers.clear();
        try {
            isAddConversation = getArguments().getBoolean("add_conversation");
            isFromGroupCreation = getArguments().getBoolean("from_group_creation");
        }catch (NullPointerException npe){
            npe.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read here, before the search can run, because updateSearchResults only adds the
        // pending-company placeholder when this is non-null.
        companyName = PrefHelper.getCompanyName();
        return inflateLayout(R.layout.fragment_select_chat_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initializeAutocomplete hands it to the search box and
        // before the loader can deliver results into mContentAdapter.
        mAdapter = getWrappedSectionAdapter();
        getListView().setAdapter(mAdapter);
        getListView().setChoiceMode(mListChoiceMode);

        try {
            // Any IllegalStateException is printed and swallowed so the rest of the setup below
            // still runs.
            setListShown(true);
        }catch (IllegalStateException ise){
            ise.printStackTrace();
        }

        initializeAutocomplete();

        mComposePanelView = new ChatComposePanelView();
        // The third argument tells the panel whether the host is a SecretChatActivity.
        mComposePanelView.init(getActivity(), getView(),
                getActivity() instanceof SecretChatActivity,false);

        mComposePanelView.setChatPanelListener(new PanelListener());
        mComposePanelView.hideEmojiButton();

        emptyView.setVisibility(View.INVISIBLE);

        // Starts the contacts load; onCreateLoader shows the progress view until onLoadFinished
        // swaps it back.
        getLoaderManager().initLoader(100, null, this);
        // Sets the panel's first state. With an empty selection it is hidden, unless
        // add-conversation mode leaves it as it was.
        updateComposePanel();
    }

    ContentAdapter<AlrerelContact> mContentAdapter;
    /**
     * The content adapter holds only contact rows, and SearchAdapter wraps it with section header
     * rows, so list positions and content indexes differ and must be converted in both directions.
     */
    private SearchAdapter<AlrerelContact> getWrappedSectionAdapter() {
        mContentAdapter = new ContentAdapter<>(getActivity(),ContactItemHolder.class, mContacts);
        SearchAdapter<AlrerelContact> searchAdapter = new SearchAdapter<>(getActivity(), mContentAdapter,
                R.layout.contacts_section_header, R.id.title);
        return searchAdapter;
    }

    private void initializeAutocomplete() {
        // Comma tokens, a threshold of 1 so filtering starts after the first typed character, and
        // no duplicate chips. Focus is requested after a 400 ms delay.
        mSearchBox.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mSearchBox.setAdapter(mAdapter);
        mSearchBox.setThreshold(1);
        mSearchBox.allowDuplicates(false);
        mSearchBox.setTokenListener(this);
        mSearchBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchBox.requestFocus();
            }
        }, 400);

    }

    @Override
    public Loader<List<AlrerelContact>> onCreateLoader(int i, Bundle bundle) {
        // Hides the list behind the progress layout; onLoadFinished reverses both views.
        mProgressLayout.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
        return new ContactsLoader(getActivity() ,ContactsLoader.Criteria.ALREREL_ONLY);
    }

    @Override
    public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> contacts) {
        mProgressLayout.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
        // Shows the empty text when the loader returns no contacts at all.
        setEmptyTextVisible(contacts.size() == 0);
        mContacts = contacts;
        // Releases any filtering pass already waiting in performFiltering; it then reads
        // mContacts, which was assigned just above.
        countDownLatch.countDown();
        // Both adapters are notified, because the wrapping section adapter caches positions
        // derived from the inner one.
        mContentAdapter.setItems(mContacts);
        mContentAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();
        try {
            setListShownNoAnimation(true);
        }catch (IllegalStateException ise){
            ise.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AlrerelContact>> loader) {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the clicked list position, which counts header rows, into an index into
        // mContentAdapter. The raw position is still passed on for setItemChecked.
        int itemposition = mAdapter.getIndexForPosition(position);
        if(mListChoiceMode == ListView.CHOICE_MODE_SINGLE){
            handleSingleUserSelection(l, v, itemposition, id, position);
        }else {
            handleMultiUserSelection(l, v, itemposition, id, position);
        }
        // Invalidating both adapters makes every visible row rebind, so ContactItemHolder re-reads
        // mSelectedUsers for its checked state.
        mContentAdapter.notifyDataSetInvalidated();
        mAdapter.notifyDataSetInvalidated();
        updateComposePanel();
    }

    /**
     * Clears all chips and typed text first, then toggles the tapped contact in the map. A chip is
     * added only when the contact becomes selected.
     */
    private void handleSingleUserSelection(ListView l, View v, int position, long id, int listPos) {
        AlrerelContact contact = mContentAdapter.getItem(position);
        mSearchBox.clearTokens();
        mSearchBox.clearTypedText();
        mSearchBox.clearComposingText();

        ContactChipsTextView.ContactModel model = new ContactChipsTextView.ContactModel(contact.getLayerId(), contact.getDisplayableName());
        if(mSelectedUsers.containsKey(contact.getLayerId())){
            mSelectedUsers.remove(contact.getLayerId());
            l.setItemChecked(listPos, false);
        }else{
            mSelectedUsers.put(contact.getLayerId(), contact);
            mSearchBox.addObject(model);
            l.setItemChecked(listPos, true);
        }
    }

    /**
     * Multi-select toggle. Before toggling, the contact is swapped for its alternate and given a
     * stored identity, so the map key and chip match a saved contact.
     */
    private void handleMultiUserSelection(ListView l, View v, int position, long id, int listPos) {
        boolean isSelected;
        AlrerelContact contact = mContentAdapter.getItem(position);
        contact = ContactsManager.getInstance().findAlternateContact(contact, false);
        // A contact without a uuid is replaced by the stored contact with the same layer id. If
        // there is none, it gets a fresh GUID and is inserted. An SQLException is only printed,
        // and the selection still proceeds.
        if (contact.getUuid() == null) {
            AlrerelContact existingContact = ContactsManager.getInstance().getContactByLayerId(contact.getLayerId());
            if (existingContact == null) {
                contact.setUuid(Utils.generateGUID());
                try {
                    DBHelper.getDao(AlrerelContact.class).create(contact);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                contact = existingContact;
            }
        }
        if(mSelectedUsers.containsKey(contact.getLayerId())){
            mSelectedUsers.remove(contact.getLayerId());
            l.setItemChecked(listPos, false);
            isSelected = false;
        }else{
            // The selection grows only while fewer than 99 contacts are held. With 99 already
            // chosen, the next tap shows the group-limit toast, unchecks the row and returns
            // before any chip changes.
            if(mSelectedUsers.size() < 99) {
                mSelectedUsers.put(contact.getLayerId(), contact);

                if (isSearching) {
                }
                l.setItemChecked(listPos, true);
                isSelected = true;
            } else {
                Ui.toast(getActivity() , Phrase.from(getActivity(), R.string.group_member_limit).put("count" , 100).format());
                l.setItemChecked(listPos, false);
                return;
            }
        }
        ContactChipsTextView.ContactModel model = new ContactChipsTextView.ContactModel(contact.getLayerId(), contact.getDisplayableName());
        Editable text = mSearchBox.getText();
        // Finds the partial token at the cursor. With "Ann, jo" and the cursor at the end, the
        // comma tokenizer gives the start of "jo", so only the typed search text is removed and
        // existing chips remain.
        int end = mSearchBox.getSelectionEnd();
        int start = mSearchBox.getTokenizer().findTokenStart(text, end);
        String original = TextUtils.substring(text, start, end);
        if (text != null) {
            // Records the original text as replaced and then deletes it, so the typed query does
            // not stay behind next to the new chip.
            QwertyKeyListener.markAsReplaced(text, start, end, original);
            text.replace(start, end, "");
        }
        mSearchBox.clearComposingText();

        if(isSelected){
            mSearchBox.addObject(model);
        }else{
            mSearchBox.removeObject(model);
        }
    }

    /**
     * Linear scan by uuid that returns the first matching index. When nothing matches it also
     * returns 0, so a 0 result cannot tell a match at the top from no match.
     */
    private int findRightPos(AlrerelContact contact) {
        int pos = 0;
        for(int i =0 ; i<mContacts.size(); i++){
            if(mContacts.get(i).getUuid().equals(contact.getUuid())){
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Group-creation mode always hides the panel. Add-conversation mode leaves it untouched.
     * Otherwise the panel is shown exactly when at least one contact is selected.
     */
    public void updateComposePanel(){
        if(isFromGroupCreation){
            mComposePanelView.hideComposePanel();
        } else{
            if (!isAddConversation){
                if(mSelectedUsers.isEmpty()){
                    mComposePanelView.hideComposePanel();
                }else{
                    mComposePanelView.showComposePanel();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open suggestion dropdown when the fragment stops.
        mSearchBox.dismissDropDown();
    }

    protected void sendFirstMessage(String message) {

        // Recipients and message data are taken from the selection at send time; opening the chat
        // is left to whoever handles StartNewChatEvent.
        List<AlrerelContact> contacts = getReceipts();
        MessageData data = getMessageData(message);
        EventBus.getDefault().post(new StartNewChatEvent(contacts, data));

    }

    public List<AlrerelContact> getReceipts() {
        // Returns a new list, so callers can change it without touching the shared map, and the
        // order follows selection order.
        return new ArrayList<>(mSelectedUsers.values());
    }

    @Override
    public boolean onBackPressed(Activity activity) {
        // Back is consumed only to close an open emoji popup; otherwise the caller handles it.
        boolean isBackConsumed = false;
        if(mComposePanelView.isEmojiPopupVisible()){
            mComposePanelView.hideEmojiPopup();
            isBackConsumed = true;
        }
        return isBackConsumed;
    }

    String mConvUuid;
    /**
     * With exactly one recipient, the conversation id is that contact's uuid, so repeated
     * one-to-one sends share an id. With zero or several recipients, each call makes a new GUID,
     * so two group sends get different ids.
     */
    private String getConvUuid() {
        if(getReceipts().size() == 1){
            AlrerelContact contact = getReceipts().get(0);
            Timber.d("selected contact-->" + contact.getUuid());
            mConvUuid = contact.getUuid();
            return mConvUuid;
        }else{
            mConvUuid = Utils.generateGUID();
            return mConvUuid;
        }
    }

    @Override
    public void onTokenAdded(Object o) {
        // Filtering with a null query takes the empty-query path in ContactFilter and restores the
        // full contact list after a chip is added.
        mAdapter.getFilter().filter(null);
    }

    @Override
    public void onTokenRemoved(Object o) {
        // Removes the map entry keyed by the chip's getUuid(), refreshes the list to all contacts
        // and updates the panel. A null token is ignored.
        ContactChipsTextView.ContactModel model = (ContactChipsTextView.ContactModel) o;
        if(model != null) {
            mSelectedUsers.remove(model.getUuid());
            mAdapter.getFilter().filter(null);
            updateComposePanel();
        }
    }

    @Override
    public void attached(final int attachId, final String filePath, boolean promptCaption) {
        Timber.e("ChatViewFragment on attached...%s == %s", attachId, filePath);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Timber.e("Sending attachment message...");

                String attachmentType = getAttachmentType(attachId);

                // A gallery pick is typed from its file extension. A top-level MIME type equal to
                // VIDEO's value stays as it is, "image" becomes IMAGE's value, and anything else,
                // or an unknown extension, returns without sending.
                if ("attach_gallery".equals(attachmentType)) {
                    attachmentType = getAttachmentTypeOfGallery(filePath);

                    if (attachmentType == null) return;

                    if(MessageContentType.VIDEO.value().equals(attachmentType)) {
                        attachmentType = MessageContentType.VIDEO.value();
                    }else if("image".equals(attachmentType)) {
                        attachmentType = MessageContentType.IMAGE.value();
                    } else {
                        return;
                    }
                }
                MessageData data = getMessageData("");
                data.setContentType(attachmentType);
                MessageAttachments.File file = new MessageAttachments.File();
                file.type = attachmentType;
                file.filePath = filePath;
                // Height and width come from Ui.getBitmapHeightWidth on the same path and are
                // stored on the file attachment.
                Size size = Ui.getBitmapHeightWidth(filePath);
                file.height = size.height;
                file.width = size.width;
                data.addAttachment(file);
                EventBus.getDefault().post(new StartNewChatEvent(getReceipts(), data));
            }
        }, 200);

    }

    @Override
    public void attached(final int attachId, final AlrerelContact contact) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String attachMentType = getAttachmentType(attachId);
                Timber.d("Attachment Type : " + attachMentType);

                MessageData data = getMessageData("");
                data.setContentType(attachMentType);
                MessageAttachments.ContactInfo contactInfo = new MessageAttachments.ContactInfo();
                contactInfo.type = attachMentType;
                contactInfo.info = getContactString(contact);
                data.addAttachment(contactInfo);

                Timber.e("Sending attachment chat...");
                EventBus.getDefault().post(new StartNewChatEvent(getReceipts(), data));
            }
        }, 200);
    }

    @Override
    public void attached(final int attachId, final Place place) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String attachMentType = getAttachmentType(attachId);
                Timber.d("Attachment Type : " + attachMentType);

                MessageData data = getMessageData("");
                data.setContentType(attachMentType);
                MessageAttachments.LocationInfo locationInfo = new MessageAttachments.LocationInfo();
                locationInfo.type = attachMentType;
                locationInfo.info = getLocationString(place);
                data.addAttachment(locationInfo);
                Timber.e("Sending  location attachment chat...");

                EventBus.getDefault().post(new StartNewChatEvent(getReceipts(), data));
            }
        }, 200);

    }

    @Override
    public void action(int type) {
    }

    private String getChatType() {
        // Exactly one selected contact gives "1-0-1"; zero or several give "group".
        return mSelectedUsers.size() == 1 ? "1-0-1" : "group";
    }

    private MessageData getMessageData(String message) {
        // getConvUuid both returns the id and stores it in mConvUuid, so the field always holds
        // the id of the last message built.
        mConvUuid = getConvUuid();
        MessageData data = new MessageData(mConvUuid, message, getChatType());
        return data;
    }

    private String getLocationString(Place place) {
        // Coordinates are sent as Double.toString strings, for example 12.5 becomes "12.5",
        // together with the place's name and vicinity.
        String lat = Double.toString(place.getGeometry().location.lat);
        String lon = Double.toString(place.getGeometry().location.lng);
        LocationAttachmentData data = new LocationAttachmentData(lat, lon, place.getName(), place.getVicinity());
        return new Gson().toJson(data);
    }

    private String getContactString(AlrerelContact contact) {
        // Email and phone are each wrapped in a one-element list, or passed as null when the
        // contact has none.
        ContactAttachmentData data = new ContactAttachmentData(contact.getFirstName(),contact.getLastName(),
                contact.getLayerId(),contact.getFirstEmail() == null ? null : com.google.common.collect.Lists.newArrayList(contact.getFirstEmail()),
                (contact.getFirstPhoneNumber() != null ? Lists.newArrayList(contact.getFirstPhoneNumber()) : null), contact.getPosition());
        return new Gson().toJson(data);
    }

    public void sendEmoji(String message) {
        Timber.d("Message: %s", message);
        MessageData data = getMessageData(message);
        // Emoji sends are typed MIXED, and the popup is closed before the event is posted.
        data.setContentType(MessageContentType.MIXED.value());
        mComposePanelView.hideEmojiPopup();
        EventBus.getDefault().post(new StartNewChatEvent(getReceipts(), data));
    }

    public static String getAttachmentTypeOfGallery(final String url) {
        Timber.d("attach Type url %s", url);
        String type = null;
        String extension = null;
        // Splits only at the last dot, because the lookahead requires that no further dot follows.
        // "clip.final.MP4" gives ["clip.final", "MP4"], which is lowercased to "mp4" and mapped to
        // "video/mp4", and the part before the slash, "video", is returned.
        String[] attachmentSplit = url.split("\\.(?=[^\\.]+$)");
        // A name with no dot gives a single element, so the extension stays null and the method
        // returns null.
        if (attachmentSplit != null && attachmentSplit.length > 1) {
            extension = attachmentSplit[1];
        }
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Crashlytics.log("File Extension: " + extension);
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            // An extension that MimeTypeMap does not know also yields null, which makes the
            // gallery branch of attached drop the file.
            if (type != null) {
                String[] split = type.split("/");
                if (split != null && split.length > 0) {
                    type = split[0];
                }
            }
        }
        return type;
    }

    private String getAttachmentType(int attachId) {
        String attachmentType;
        // Maps attach ids to content types: 1 image, 2 video, 3 a gallery marker resolved later
        // from the file name, 4 location, 5 contact, 6 audio. Every other id, including the 11
        // used for files, becomes FILE.
        switch (attachId) {
            case 1:
                attachmentType = MessageContentType.IMAGE.value();
                break;
            case 2:
                attachmentType = MessageContentType.VIDEO.value();
                break;
            case 3:
                attachmentType = "attach_gallery";
                break;
            case 4:
                attachmentType = MessageContentType.LOCATION.value();
                break;
            case 5:
                attachmentType = MessageContentType.CONTACT.value();
                break;
            case 6:
                attachmentType = MessageContentType.AUDIO.value();
                break;
            default:
                attachmentType = MessageContentType.FILE.value();
                break;
        }
        return attachmentType;
    }

    private void showMaxAllowedFileSizeMessage() {
        Ui.alert(getActivity(), getString(R.string.title_error), getString(R.string.error_max_allowed_file_size), null);
    }

    private void showAlert(final int msgResourceId) {
        Ui.alert(getActivity(), R.string.title_error, msgResourceId);
    }

    @Override
    public void onError(final String s) {
        // Picker error callbacks are moved to the UI thread before the alert dialog is shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert(R.string.attachment_failed);
                Timber.d("File Chosen: Error - " + s);
            }
        });
    }

    @Override
    public void onItemSelected(int what) {
        // Handles options from the attach dialog. The camera options store the picker's output
        // path in the static chooserPath, so onActivityResult can rebuild the picker if this
        // instance was recreated.
        switch (what) {
            case 1:
                cameraImagePicker = MultiPickerUtils.getCameraImagePicker(this, this);
                chooserPath = cameraImagePicker.pickImage();
                break;
            case 3:
                // The media picker allows multiple picks with no previews or thumbnails. Any
                // exception from pickMedia is printed and logged, and no media flow starts.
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
            case 11:
                filePicker = MultiPickerUtils.getFilePicker(this, this);
                filePicker.pickFile();
                break;
            case 2:
                cameraVideoPicker = MultiPickerUtils.getCameraVideoPicker(this, this);
                chooserPath = cameraVideoPicker.pickVideo();
                break;
            case 4:
                Intent intentLocation = new Intent(getActivity(), LocationAttachmentActivity.class);
                // Location and contact attachments are picked in separate activities started for a
                // result with the codes above.
                startActivityForResult(intentLocation, ACTION_CODE_LOCATION);
                break;
            case 5:
                Intent intent = new Intent(getActivity(), ContactsAttachmentActivity.class);
                startActivityForResult(intent, ACTION_CODE_CONTACT);
                break;
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first chosen image is sent, as attach id 1.
        ChosenImage chosenImage = list.get(0);
        String filePath = chosenImage.getOriginalPath();
        attached(1, filePath, true);
    }

    @Override
    public void onMediaChosen(List<ChosenImage> images, List<ChosenVideo> videos) {
        // Each chosen image is sent as id 1 and each video as id 2, and every item posts its own
        // StartNewChatEvent. Null lists are skipped.
        if(images != null) {
            for (ChosenImage image:images) {
                LogUtils.crashlyticsLog("onMediaChosen: ",image.getOriginalPath());
                attached(1, image.getOriginalPath(), false);
            }
        }
        if(videos != null) {
            for (ChosenVideo video:videos) {
                LogUtils.crashlyticsLog("onMediaChosen: ",video.getOriginalPath());
                attached(2, video.getOriginalPath(), false);
            }
        }
    }

    @Override
    public void onVideosChosen(List<ChosenVideo> videos) {
        if(videos != null) {
            for (ChosenVideo video:videos) {
                LogUtils.crashlyticsLog("onMediaChosen: ",video.getOriginalPath());
                attached(2, video.getOriginalPath(), false);
            }
        }
    }

    @Override
    public void onFilesChosen(List<ChosenFile> files) {
        if(files != null) {
            for (ChosenFile file:files) {
                // Id 11 falls through getAttachmentType to FILE.
                attached(11, file.getOriginalPath(), false);
            }
        }
    }

    private FilePicker filePicker;
    private CameraImagePicker cameraImagePicker;
    private MediaPicker mediaPicker;
    private CameraVideoPicker cameraVideoPicker;
    /**
     * Static so the path taken when the camera picker starts is still available after the fragment
     * is recreated, when onActivityResult reinitializes the camera pickers with it.
     */
    private static String chooserPath = null;
    private static int chooserType = 0;

    private void showAttachDialog() {
        // The dialog gets this fragment as both target and listener, so the chosen option comes
        // back through onItemSelected.
        AttachmentDialogFragment dialogFrag = AttachmentDialogFragment.newInstance();
        dialogFrag.setDialogListener(this);
        dialogFrag.setTargetFragment(this, 0);
        dialogFrag.show(getFragmentManager().beginTransaction(), "attach_dialog");
    }

    boolean isFromGroupCreation = false;

    /**
     * The empty view is made visible with its text set to no_search_results; the color depends on
     * whether this is a SecretChatRecipientFragment. Hiding just makes it invisible.
     */
    public void setEmptyTextVisible(boolean visible) {
        if (!visible) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            Activity activity = getActivity();
            if (activity != null) {
                if (this instanceof SecretChatRecipientFragment) {
                    emptyView.setTextColor(activity.getResources().getColor(R.color.white_card_color));
                } else {
                    emptyView.setTextColor(activity.getResources().getColor(R.color.alrerel_black));
                }
            }

            emptyView.setText(R.string.no_search_results);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7555) {
            if (resultCode == Activity.RESULT_OK) {
                // A result whose data string starts with the contacts provider prefix is treated
                // as a shared contact; any other result goes to the file picker.
                if (data.getDataString().startsWith("content://com.android.contacts/")) {
                    attachSharedContact(data.getData());
                } else {
                    if (filePicker == null) {
                        filePicker = MultiPickerUtils.getFilePicker(this, this);
                    }
                    filePicker.submit(data);
                }
            }
        } else if (requestCode == 10888) {
            if (resultCode == Activity.RESULT_OK) {
                if (mediaPicker == null) {
                    mediaPicker = new MediaPicker(this);
                    mediaPicker.setMediaPickerCallback(this);
                }
                mediaPicker.submit(data);
            }
        } else if (requestCode == 4222) {
            if (resultCode == Activity.RESULT_OK) {
                if (cameraImagePicker == null) {
                    cameraImagePicker = MultiPickerUtils.getCameraImagePicker(this, this);
                    // The camera pickers are reinitialized with the saved chooserPath only when
                    // rebuilt, because a new picker does not know where its capture was written.
                    cameraImagePicker.reinitialize(chooserPath);
                }
                cameraImagePicker.submit(data);
            }
        } else if (requestCode == 6444) {
            if (resultCode == Activity.RESULT_OK) {
                if (cameraVideoPicker == null) {
                    cameraVideoPicker = MultiPickerUtils.getCameraVideoPicker(this, this);
                    cameraVideoPicker.reinitialize(chooserPath);
                }
                cameraVideoPicker.submit(data);
            }
        }
    }

    private void attachSharedContact(Uri uri) {
        // Resolves the picked contact to its id, then takes the first raw contact with that
        // contact_id to find the stored AlrerelContact.
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        c.moveToFirst();
        long contactID = c.getLong(0);
        c.close();

        Cursor c1 = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{"_id"}, "contact_id=?", new String[]{String.valueOf(contactID)}, null);
        c1.moveToFirst();
        long rawContactId = c1.getLong(0);
        c1.close();
        ContactsManager m = ContactsManager.getInstance();
        AlrerelContact contact = m.getContactByRawContactId(rawContactId);
        // Sends the found contact with attach id 5, which getAttachmentType maps to CONTACT.
        attached(5, contact);
    }

    private void setEmptyTextForSearchResult(CharSequence text) {
        // Any exception is swallowed, so a failure here only leaves the old empty text and does
        // not interrupt updateSearchResults.
        try {
            setEmptyText(text);
            TextView emptyView = (TextView) ButterKnife.findById(getView(), android.R.id.empty);
        } catch (Exception e) {
        }
    }

    /**
     * Each pass does two things. A UI-thread runnable resets the result lists and may start a
     * company search, while the worker thread waits for the first contacts load and filters
     * mContacts locally. publishResults then merges the local matches into the list.
     */
    public class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence query) {
            FilterResults results = new FilterResults();

            // The reset and the search request run on the UI thread, because they touch fields
            // that response callbacks and updateSearchResults also use there.
            AlrerelApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serverSearchResults.clear();
                    localSearchResults.clear();
                    companySearchOn = true;
                    isSearching = !TextUtils.isEmpty(query);
                    mLastSearchQuery = isSearching ? query.toString() : "";
                    if (!TextUtils.isEmpty(query)) {
                        Activity activity = getActivity();
                        // A company search is made only when the host activity implements
                        // CompanyContactSearcher; otherwise only local matches appear.
                        if (activity instanceof CompanyContactSearcher) {
                            CompanyContactSearcher companyContactSearcher = (CompanyContactSearcher) activity;
                            contactSearchRequest = new ContactSearchRequest(query.toString(), 0, 5);
                            // The request keeps the shared response handler, and that handler
                            // compares the request's query with each response's query.
                            contactSearchRequest.responseHandler = contactSearchResponseHandler;
                            companyContactSearcher.searchCompanyContact(contactSearchRequest);
                        }
                    } else {
                        //Show all local contacts
                        companySearchOn = false;
                        // With an empty query, an empty non-null server list is passed, so old
                        // company results are cleared and no placeholder is added.
                        updateSearchResults(serverSearchResults, null);
                    }
                }
            });

            // Wait until the contacts loader has delivered its first result
            try {
                // An interrupt only prints the trace, and filtering continues with whatever
                // mContacts holds.
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An empty query returns the full loaded list. Otherwise ContactsController filters
            // mContacts by the query text.
            if (TextUtils.isEmpty(query)) {
                isSearching = false;
                results.values = mContacts;
                results.count = mContacts.size();
                mLastSearchQuery = "";
            } else {
                isSearching = true;

                //Search code
                mLastSearchQuery = query.toString();
                List<AlrerelContact> filtered = ContactsController.instance().filterContacts(query.toString(), mContacts);
                results.count = filtered.size();
                results.values = filtered;
                //Others go after the address book items
                ContactsLoader.sortOthersAfterAddressBook(filtered);
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence query, FilterResults results) {
            // A null server list keeps the current server rows, or the pending placeholder, and
            // appends this pass's local matches.
            updateSearchResults(null, (List) results.values);
            updateComposePanel();
        }
    }

    ArrayList<AlrerelContact> serverSearchFailedResponse = new ArrayList<>();
    private void updateSearchResults(List<AlrerelContact> serverSearchResults, List<AlrerelContact> localSearchResults) {
        updateSearchResults(serverSearchResults, localSearchResults, false);
    }

    /**
     * A null server list keeps what is there; a non-null one replaces it, with a null row appended
     * when searchFailed is true. A null local list keeps the current matches; a non-null one is
     * appended. The merged list and its section headers are then rebuilt.
     */
    private void updateSearchResults(List<AlrerelContact> serverSearchResults, List<AlrerelContact> localSearchResults, boolean searchFailed) {
        int totalSearchResultSize = 0;
        if (serverSearchResults != null)
            totalSearchResultSize += serverSearchResults.size();
        if (localSearchResults != null)
            totalSearchResultSize += localSearchResults.size();

        //Show the empty text if there are zero results
        setEmptyTextVisible(totalSearchResultSize == 0);

        //Set, or clear Server results
        if (serverSearchResults != null) {
            this.serverSearchResults.clear();
            this.serverSearchResults.addAll(serverSearchResults);
            if (searchFailed) {
                this.serverSearchResults.add(null);
                mAdapter.searchFailed = true;
            } else {
                mAdapter.searchFailed = false;
            }
        } else {
            mAdapter.searchFailed = false;
            //Placeholder row while a company search is still pending
            if (companyName != null && companySearchOn) {
                this.serverSearchResults.clear();
                this.serverSearchResults.add(null);
            }
        }

        //Add Local results to accumulated list
        if (localSearchResults != null) {
            // Because local matches are only appended, a later server response, which passes null
            // here, reuses this pass's local rows.
            this.localSearchResults.addAll(localSearchResults);
        }

        //Add both server and client results together
        cumulativeSearchResults.clear();
        cumulativeSearchResults.addAll(this.serverSearchResults);

        int bots = 0;
        int localNotCount = 0;

        if (this.localSearchResults != null) {
            cumulativeSearchResults.addAll(this.localSearchResults);
            // Counts bot contacts and non-bot contacts with raw contact id 0. The rest are treated
            // as address book entries when placing headers.
            for (AlrerelContact contact : this.localSearchResults) {
                if (contact.isBotContact()) {
                    bots++;
                } else {
                    if (contact.getRawContactId() == 0) {
                        localNotCount++;
                    }
                }
            }
        }

        //These are used to figure out the section index. Note that if there are no server results,
        //the indexes start at 0.
        int webSectionIndex = this.serverSearchResults.size() == 0 ? 0 : this.serverSearchResults.size() + 1;
        int botSectionIndex = this.localSearchResults.size() + webSectionIndex - bots + 1;

        mContentAdapter.setItems(cumulativeSearchResults);

        mAdapter.setSectionFlags(false, isSearching);
        // Sections are cleared and rebuilt on every update, so headers never outlive the rows they
        // label.
        mAdapter.getmSections().clear();

        //Show company results only if there are server results
        if (this.serverSearchResults.size() != 0) {
            mAdapter.getmSections().put(AlrerelApp.getContext().getString(R.string.company_contacts_label), 0);
        }
        //If no server results, the index starts at 0; otherwise, it is at serverResults.size() + 1
        //The following code changes the section header of the local results depending if they are address book items or "others".
        if (this.localSearchResults.size() > 0 && this.localSearchResults.size() != bots) {
            // When every non-bot local match has raw contact id 0, the whole local block is
            // labelled "Others" and no "Address Book" header appears.
            if ((localNotCount + bots) == this.localSearchResults.size()) { //all items are local other. i.e, no address book items
                mAdapter.getmSections().put("Others", webSectionIndex);
            } else { //there are home contacts
                mAdapter.getmSections().put("Address Book", webSectionIndex);
                if (localNotCount > 0) {
                    mAdapter.getmSections().put("Others", webSectionIndex + 1 + this.localSearchResults.size() - localNotCount - bots);
                    botSectionIndex++;
                }
            }
        }
        if (bots != 0) {
            //Shift if this is the only local result type
            if (this.localSearchResults.size() == bots)
                botSectionIndex--;
            mAdapter.getmSections().put("Bots", botSectionIndex);
        }

        // The query-specific empty text is used only when there are no rows and the query is not
        // blank.
        if ((cumulativeSearchResults == null || cumulativeSearchResults.size() == 0) && !mLastSearchQuery.trim().isEmpty()) {
            String emptyText = AlrerelApp.getContext().getString(R.string.no_contacts_found_with, mLastSearchQuery);
            setEmptyTextForSearchResult(emptyText);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Header-wrapping adapter that also serves as the search box's adapter. Its ContactFilter is
     * created on first request and reused for later queries.
     */
    public class SearchAdapter<T> extends SimpleSectionAdapter<T> implements Filterable {
        ContactFilter mFilter;
        public SearchAdapter(Context context, BaseAdapter listAdapter,
                             int sectionHeaderLayoutId, int sectionTitleTextViewId) {
            super(context, listAdapter, sectionHeaderLayoutId, sectionTitleTextViewId, false, false, true);
            setClearSectionsOnSearch(false);
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ContactFilter();
            }
            return mFilter;
        }
    }

    /**
     * Shared by every company search request. It acts only while a search is active, and it sends
     * its results to the UI thread before touching the result lists.
     */
    AlrerelMessengerService.SearchListener contactSearchResponseHandler = new AlrerelMessengerService.SearchListener() {
        @Override
        public void onSearchFailed(int errorCode) {
            //search failed
            if (isSearching) {
                // A failure clears the pending state and passes an empty server list with
                // searchFailed set, which leaves a single null row under the company header.
                AlrerelApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        companySearchOn = false;
                        updateSearchResults(serverSearchFailedResponse, null, true);
                    }
                });
            }
        }

        @Override
        public void onSearchComplete(final ContactSearchResponse contactSearchResponse) {
            // The query is checked on the calling thread and again on the UI thread, because a
            // newer query may replace contactSearchRequest between the two checks.
            if (isSearching && contactSearchRequest != null && contactSearchRequest.query.equals(contactSearchResponse.query))
                AlrerelApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactSearchRequest != null && isSearching && contactSearchRequest.query.equals(contactSearchResponse.query)) {

                            // Server contacts are turned into unsaved AlrerelContacts carrying only
                            // the fields copied below.
                            List<AlrerelContact> alrerelContacts = new ArrayList<>(contactSearchResponse.contacts.size());
                            int count = 0;
                            for (Contact contact : contactSearchResponse.contacts) {
                                // The count goes up before each add and the loop stops right after
                                // the 40th add, so at most 40 server contacts are kept.
                                count++;
                                AlrerelContact alrerelContact = new AlrerelContact();
                                alrerelContact.setLayerId(contact.layerId);
                                alrerelContact.setAlrerelId(contact.alrerelId);
                                alrerelContact.setEmail(contact.email);
                                alrerelContact.setFirstName(contact.firstName);
                                alrerelContact.setLastName(contact.lastName);
                                alrerelContact.setPhone(contact.phone);
                                alrerelContact.setDisplayName(contact.firstName + " " + contact.lastName);
                                alrerelContact.setAvatar(true);
                                alrerelContacts.add(alrerelContact);
                                //At most 40 company contacts are shown
                                if (count == 40)
                                    break;
                            }
                            companySearchOn = false;
                            updateSearchResults(alrerelContacts, null);
                        }
                    }
                });

        }
    };

    /**
     * Volatile because the filter worker thread, UI-thread runnables and search callbacks read and
     * write it.
     */
    volatile boolean isSearching = false;

    public class ContentAdapter<T> extends FilterableListAdapter<T>{
        ContactFilter mFilter;
        public ContentAdapter(Context context, Class<? extends ListItemViewHolder> itemViewHolderClass, List<T> listItems) {
            super(context, itemViewHolderClass, listItems);
        }
    }

    @LayoutId(R.layout.select_user_list_item)
    public static class ContactItemHolder extends ListItemViewHolder<AlrerelContact> {

        @ViewId(R.id.full_name)
        TitleTextView mContactName;

        @ViewId(R.id.contact_source)
        SecondaryTextView mContactSource;

        @ViewId(R.id.alrerel_user)
        ImageView mAlrerelUser;

        @ViewId(R.id.avatar)
        AvatarIcon mAvatar;

        @ViewId(R.id.checkbox)
        CheckBox mCheckBox;

        WeakHashMap<String, Drawable> mPresenceDrawableMap;

        public ContactItemHolder(View v) {
            super(v);
            mPresenceDrawableMap = new WeakHashMap<>();
            // Each holder creates its own presence drawable map from two drawables; the shown
            // binding code does not read it.
            mPresenceDrawableMap.put("1", getDrawable(R.drawable.action_online));
            mPresenceDrawableMap.put("2", getDrawable(R.drawable.action_offline));
        }

        private Drawable getDrawable(int resource) {
            return getContext().getResources().getDrawable(resource);
        }

        private int getColor(int id) {
            return getContext().getResources().getColor(id);
        }

        @Override
        public void onSetValues(AlrerelContact contact, PositionInfo pi, ListView lv) {
            mContactName.setText(contact.getDisplayableName());

            mContactSource.setText(contact.getFirstEmailOrPhone());

            if(contact.isAlrerelUser()){
                mAlrerelUser.setImageResource(R.drawable.avaamoregistered);
            }else{
                mAlrerelUser.setImageResource(R.drawable.mail_icon);
            }
            if(lv.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
                mCheckBox.setVisibility(View.GONE);
            }
            String photoUri = contact.getPhotoUri();
            Timber.d("photo uri--->" + photoUri);
            mAvatar.setContact(contact);

            // The content position is converted to the list's position, which also counts header
            // rows, before the row is checked from mSelectedUsers.
            int newPos = mAdapter.getPlusIndex(pi.getPosition());
            lv.setItemChecked(newPos,mSelectedUsers.containsKey(contact.getLayerId()));
        }

    }

    /**
     * Acts on only three panel callbacks: text sends, the attachment button and emoji picks. The
     * rest are intentionally empty.
     */
    public class PanelListener implements ChatComposePanelView.ChatPanelListener {
        @Override
        public void onMessageSend(String message, InlineBotResponseWidget.BOT bot) {
            // Text sends go straight to sendFirstMessage, and the bot argument is not used.
            sendFirstMessage(message);
        }

        @Override
        public void onMessageSend(String message, String Url, InlineBotResponseWidget.BOT bot) {
            //do nothing
        }

        @Override
        public <T extends ModelMessage.GenericAttachment> void onMessageSend(T attachment) {
            //do nothing
        }

        @Override
        public void onMessageTyping() {
            //do nothing
        }

        @Override
        public void onAttachmentSelected() {
            // Opens the attachment options dialog; the chosen option comes back through
            // onItemSelected.
            showAttachDialog();
        }

        @Override
        public void onExpirySettingsChanged() {
            //do nothing
        }

        @Override
        public void onAudioNoteAttach(String abandonedAudioResourceId) {

        }


        @Override
        public void onEmojiSelected(String emoji) {
            // An emoji tap is sent at once as its own MIXED message instead of being inserted into
            // the text.
            sendEmoji(emoji);
        }
    }

}
