/*
 * Lets the user pick contacts from a loaded list with a chip search box, then hands the chosen
 * ones on. A loader fills mContacts. ContactFilter filters that list locally for each query. When
 * the hosting activity is a CompanyContactSearcher, the filter also starts a server-side company
 * search. updateSearchResults merges server and local results into one list with section headers.
 * Tapping a row toggles an entry in the shared mSelectedUsers map and its chip, and
 * sendContactData posts the selection on the EventBus. onActivityCreated creates the adapters, so
 * it must run before any filtering.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.events.ShareContactEvent;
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
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.ChatComposePanelView;
import com.alrerel.android.widget.ContactChipsTextView;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.alrerel.android.widget.ListItemViewHolder;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.tokenautocomplete.TokenCompleteTextView;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * The fragment is used for share contacts as well as Add Conversation screen
 */
public class AlrerelContactFragment extends AbstractProgressListFragment
        implements LoaderManager.LoaderCallbacks<List<AlrerelContact>>, TokenCompleteTextView.TokenListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mSelectedUsers is static, so resetting it here drops any selection left by an earlier
        // instance.
        companyName = PrefHelper.getCompanyName();
        mSelectedUsers = Maps.newLinkedHashMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateLayout(R.layout.fragment_select_alrerel_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Hides the list while contacts load; an IllegalStateException is only logged, so the
            // adapters and loader are still set up.
            setListShown(false);
        }
        catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        // mAdapter holds the rows and searchAdapter wraps it with section headers, so list
        // positions and mAdapter indices differ once headers exist.
        mAdapter = new ContentAdapter<>(getActivity(), ContactItemHolder.class, mContacts);
        searchAdapter = new SearchAdapter<>(getActivity(), mAdapter, R.layout.contacts_section_header, R.id.title);
        getListView().setAdapter(searchAdapter);

        // Multiple choice mode lets each row show a checked state, which onListItemClick and
        // ContactItemHolder keep in line with mSelectedUsers.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        initializeAutocomplete();

        // The loaded list arrives in onLoadFinished.
        getLoaderManager().initLoader(100, null, this);
    }

    private void initializeAutocomplete() {
        // With a comma tokenizer and threshold 1, filtering starts from the first character typed
        // in the current token; refusing duplicates keeps one chip per contact.
        mSearchBox.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mSearchBox.setAdapter(searchAdapter);
        mSearchBox.setThreshold(1);
        mSearchBox.allowDuplicates(false);

        mSearchBox.setTokenListener(this);

        // Request focus on the search box after a short delay.
        mSearchBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchBox.requestFocus();
            }
        }, 400);
    }

    @Override
    public Loader<List<AlrerelContact>> onCreateLoader(int id, Bundle args) {
        // Loads only ALREREL_ONLY contacts; this is the base list the filter returns for an empty
        // query.
        return new ContactsLoader(getActivity(), ContactsLoader.Criteria.ALREREL_ONLY);
    }

    @Override
    public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> contacts) {
        // Kept in mContacts as well as shown, because ContactFilter returns mContacts whenever the
        // query is empty.
        mContacts = contacts;
        mAdapter.setItems(mContacts);

        try {
            // The list should now be shown.
            setListShownNoAnimation(true);
        }
        catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AlrerelContact>> loader) {
        // Clears the rows with a fresh empty list; mContacts keeps its old value.
        List<AlrerelContact> profiles = Lists.newArrayList();
        mAdapter.setItems(profiles);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The clicked position counts section header rows, so it is mapped to an item index in
        // mAdapter before the lookup.
        int currentPosition = searchAdapter.getIndexForPosition(position);
        AlrerelContact profile = mAdapter.getItem(currentPosition);


        // Uses the alternate contact if one is found. A contact without a uuid is stored with a
        // new GUID, unless one with the same layer id is already stored, in which case that stored
        // copy is used.
        profile = ContactsManager.getInstance().findAlternateContact(profile, false);
        if (profile.getUuid() == null) {
            // Persist the contact if it is not stored yet, otherwise use the stored one.
            AlrerelContact existingAccount = ContactsManager.getInstance().getContactByLayerId(profile.getLayerId());
            if (existingAccount == null) {
                profile.setUuid(Utils.generateGUID());
                try {
                    DBHelper.getDao(AlrerelContact.class).create(profile);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            else {
                profile = existingAccount;
            }
        }

        boolean hasBeenAdded;

        // Selection is keyed by layer id, so a second tap on the same contact deselects it and
        // unchecks the row.
        if (mSelectedUsers.containsKey(profile.getLayerId())) {
            mSelectedUsers.remove(profile.getLayerId());
            listView.setItemChecked(position, false);
            hasBeenAdded = false;
        } else {
            mSelectedUsers.put(profile.getLayerId(), profile);
            listView.setItemChecked(position, true);
            hasBeenAdded = true;
        }

        ContactChipsTextView.ContactModel mCurrentContact = new ContactChipsTextView.ContactModel(profile.getLayerId(),
                profile.getDisplayName());
        // Deletes the text typed for the current token, from its start up to the caret, after
        // marking that range as replaced with its original text, so the chip below takes the place
        // of the query.
        Editable text = mSearchBox.getText();
        int end = mSearchBox.getSelectionEnd();
        int start = mSearchBox.getTokenizer().findTokenStart(text, end);
        String original = TextUtils.substring(text, start, end);
        if (text != null) {
            QwertyKeyListener.markAsReplaced(text, start, end, original);
            text.replace(start, end, "");
        }
        mSearchBox.clearComposingText();

        // The chip follows the map: it is added on select and removed on deselect, built from
        // layer id and display name.
        if (hasBeenAdded) {
            mSearchBox.addObject(mCurrentContact);
        } else {
            mSearchBox.removeObject(mCurrentContact);
        }

        updateComposePanel();
    }

    public void updateComposePanel() {
        // do not show compose panel on adding conversation screen
        if (!isAddConversation) {
            // Shown only while at least one contact is selected.
            mShareComposePanel.setVisibility(!mSelectedUsers.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is attached only between onStart and onStop; onStop dismisses the drop-down
        // before detaching it.
        mSearchBox.setAdapter(searchAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSearchBox.dismissDropDown();
        mSearchBox.setAdapter(null);
    }

    private void sendContactData() {
        List<AlrerelContact> selectedContactList = new ArrayList<>();
        //ask contact manager for any alternative contacts and update
        for (AlrerelContact profile : mSelectedUsers.values()) {
            profile = ContactsManager.getInstance().findAlternateContact(profile, false);
            if (profile.getUuid() == null) {
                AlrerelContact existingAccount = ContactsManager.getInstance().getContactByLayerId(profile.getLayerId());
                if (existingAccount == null) {
                    // Persist the contact if it is not stored yet.
                    profile.setUuid(Utils.generateGUID());
                    try {
                        DBHelper.getDao(AlrerelContact.class).create(profile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            selectedContactList.add(profile);
        }

        // Subscribers get the whole selection at once in one ShareContactEvent.
        EventBus.getDefault().post(new ShareContactEvent(selectedContactList));
    }

    @Override
    public void onTokenAdded(Object o) {
        // Filtering with null takes the empty-query path, so the full contact list comes back
        // after a chip is added.
        searchAdapter.getFilter().filter(null);
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Tokens are cast to ContactModel; a null token is ignored.
        ContactChipsTextView.ContactModel model = (ContactChipsTextView.ContactModel) token;
        if (model != null) {
            mSelectedUsers.remove((model).getUuid());
            searchAdapter.getFilter().filter(null);
        }
    }

    /**
     *
     * Adapters
     *
     */
    @LayoutId(R.layout.select_user_list_item)
    public static class ContactItemHolder extends ListItemViewHolder<AlrerelContact> {

        ProfileImageManager mImageManager = new ProfileImageManager();

        @ViewId(R.id.full_name)
        TextView name;
        @ViewId(R.id.avatar)
        AvatarIcon avatar;
        @ViewId(R.id.contact_source)
        TextView contactSource;
        @ViewId(R.id.alrerel_user)
        ImageView mAlrerelUser;


        public ContactItemHolder(View view) {
            super(view);
        }

        /**
         * Binds one row: the name, the avatar, and a source line and icon that depend on
         * isAlrerelUser.
         */
        @Override
        public void onSetValues(AlrerelContact profile, PositionInfo positionInfo, ListView listView) {
            String name = Strings.nullToEmpty(profile.getDisplayName());
            String unreadCount = Optional.fromNullable(profile.getStatus()).or("0");
            String machineName = Optional.fromNullable(profile.getFirstEmail()).or(Optional.fromNullable(profile.
                    getFirstPhoneNumber()).or(""));

            this.name.setText(name);
            // Registered users show a fixed secondary text and the registered icon; others show
            // their first email or phone with a mail icon.
            if (profile.isAlrerelUser()) {
                contactSource.setText(getContext().getResources().getString(R.string.contact_secondary_text));
                mAlrerelUser.setImageResource(R.drawable.avaamoregistered);
            } else {
                contactSource.setText(profile.getFirstEmailOrPhone());
                mAlrerelUser.setImageResource(R.drawable.mail_icon);
            }
            avatar.setContact(profile);

            // Rows are recycled, so the checked state is set on every bind from mSelectedUsers;
            // getPlusIndex turns the item index into the list position that setItemChecked
            // expects.
            int index = positionInfo.getPosition();
            int newPos = searchAdapter.getPlusIndex(index);
            if (mSelectedUsers.containsKey(profile.getLayerId())) {
                listView.setItemChecked(newPos, true);
            }
            else {
                listView.setItemChecked(newPos, false);
            }
        }
    }

    /**
     * Holds the rows shown in the list; the search box filters through SearchAdapter's
     * ContactFilter.
     */
    public class ContentAdapter<T> extends FilterableListAdapter<T> {
        AlrerelContactFragment.ContactFilter mFilter;

        public ContentAdapter(Context context, Class<? extends ListItemViewHolder> itemViewHolderClass, List<T> listItems) {
            super(context, itemViewHolderClass, listItems);
        }
    }
    /**
     * Section wrapper used by both the ListView and the search box; with sections not cleared on
     * search, updateSearchResults rebuilds getmSections itself on every update.
     */
    public class SearchAdapter<T> extends SimpleSectionAdapter<T> implements Filterable {

        AlrerelContactFragment.ContactFilter mFilter;

        public SearchAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutRes, int sectionHeaderTextViewId) {
            super(context, listAdapter, sectionHeaderLayoutRes, sectionHeaderTextViewId, false, false, true);
            setClearSectionsOnSearch(false);
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so every query goes through the same ContactFilter.
            if (mFilter == null) {
                mFilter = new AlrerelContactFragment.ContactFilter();
            }
            return mFilter;
        }
    }


    /**
     * Only onMessageSend(String, BOT) acts, sending the selection just as the share button does;
     * every other callback does nothing.
     */
    public class PanelListener implements ChatComposePanelView.ChatPanelListener {

        @Override
        public void onMessageTyping() {

        }

        @Override
        public void onEmojiSelected(String emojiCode) {

        }

        @Override
        public void onMessageSend(String text, InlineBotResponseWidget.BOT bot) {
            sendContactData();
        }

        @Override
        public void onAudioNoteAttach(String audioFilePath) {

        }

        @Override
        public void onMessageSend(String text, String url, InlineBotResponseWidget.BOT bot) {

        }

        @Override
        public void onAttachmentSelected() {

        }

        @Override
        public <T extends ModelMessage.GenericAttachment> void onMessageSend(T attachment) {

        }

        @Override
        public void onExpirySettingsChanged() {

        }
    }


    /**
     *
     * Filters
     *
     */
    public class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence query) {
            // performFiltering runs on the Filter's worker thread, so clearing the shared result
            // lists and starting the server search are posted to the UI thread.
            final FilterResults results = new FilterResults();

            AlrerelApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serverSearchResults.clear();
                    localSearchResults.clear();
                    // companySearchOn marks a company search as pending; for an empty query it is
                    // switched off and the server list is emptied.
                    companySearchOn = true;
                    if (!TextUtils.isEmpty(query)) {
                        Activity activity = getActivity();
                        if (activity instanceof CompanyContactSearcher) {
                            CompanyContactSearcher consumer = (CompanyContactSearcher) activity;
                            // The reply comes back through contactSearchResponseHandler and is
                            // matched against this request's query.
                            contactSearchRequest = new ContactSearchRequest(query.toString(), 0, 5);
                            contactSearchRequest.responseHandler = contactSearchResponseHandler;
                            consumer.searchCompanyContact(contactSearchRequest);
                        }
                    } else {
                        companySearchOn = false;
                        updateSearchResults(serverSearchResults, null);
                    }
                }
            });
            // An empty query returns the loaded list unchanged. Any other query goes through
            // ContactsController and is then sorted in place, after results already refers to that
            // list.
            if (TextUtils.isEmpty(query)) {
                results.values = mContacts;
                results.count = mContacts.size();

                isSearching = false;
            } else {
                // isSearching and mLastSearchQuery gate the server responses and feed the
                // empty-list text.
                isSearching = true;
                mLastSearchQuery = query.toString();
                List<AlrerelContact> filteredContacts = ContactsController.instance().filterContacts(query.toString());
                results.count = filteredContacts.size();
                results.values = filteredContacts;
                ContactsLoader.sortOthersAfterAddressBook(filteredContacts);
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The compose panel is refreshed only when something matched. A null server list keeps
            // the server rows already shown, while the local results are added.
            if (results.count != 0) {
                updateComposePanel();
            }

            updateSearchResults(null, (List<AlrerelContact>) results.values);
        }
    }

    /**
     * Static so that the static ContactItemHolder can reach it; each onActivityCreated replaces
     * it.
     */
    private static SearchAdapter<AlrerelContact> searchAdapter;

    /**
     * Stores list of users selected from the search.
     */
    private static LinkedHashMap<String, AlrerelContact> mSelectedUsers = Maps.newLinkedHashMap();

    @BindView(R.id.search)
    ContactChipsTextView mSearchBox;

    @BindView(R.id.share_compose_panel)
    RelativeLayout mShareComposePanel;

    ContentAdapter<AlrerelContact> mAdapter;
    List<AlrerelContact> mContacts = Lists.newArrayList();

    /**
     * When true, updateComposePanel leaves the share panel untouched.
     */
    boolean isAddConversation = false;

    /**
     * True while a company search is outstanding; while it is set, updateSearchResults gives the
     * company section a single null placeholder row.
     */
    private boolean companySearchOn;
    private String companyName;

    /**
     * These lists are reused: updateSearchResults copies into them and rebuilds
     * cumulativeSearchResults as server rows followed by local rows.
     */
    private List<AlrerelContact> serverSearchResults = new ArrayList<>();
    private List<AlrerelContact> localSearchResults = new ArrayList<>();
    private List<AlrerelContact> cumulativeSearchResults = new ArrayList<>();
    private boolean isSearching;
    private ContactSearchRequest contactSearchRequest;
    String mLastSearchQuery = "";

    @OnClick(R.id.share_contact)
    public void onClickDone() {
        sendContactData();
    }

    /**
     * Always empty, so a failed search leaves only the null row that the failure branch appends.
     */
    ArrayList<AlrerelContact> serverSearchFailedResponse = new ArrayList<>();

    AlrerelMessengerService.SearchListener contactSearchResponseHandler = new AlrerelMessengerService.SearchListener() {
        @Override
        public void onSearchFailed(int errorCode) {
            // Failures are ignored once no query is active; otherwise the company section shrinks
            // to one null row flagged as failed.
            if (isSearching) {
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
            // Checked here and again on the UI thread, because a newer query may replace
            // contactSearchRequest or clear isSearching before the posted runnable runs; a
            // response for an older query is dropped.
            if (isSearching && contactSearchRequest != null && contactSearchRequest.query.equals(contactSearchResponse.query)) {
                AlrerelApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (contactSearchRequest == null || !isSearching || !contactSearchRequest.query.equals(contactSearchResponse.query)) {
                            return;
                        }
                        // Each server Contact becomes an unsaved AlrerelContact, and at most 40
                        // are kept; for example, 55 contacts yield the first 40. The display name
                        // joins first and last name with a space.
                        List<AlrerelContact> searchResults = new ArrayList<>(contactSearchResponse.contacts.size());

                        int count = 0;
                        for (Contact contact : contactSearchResponse.contacts) {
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
                            searchResults.add(alrerelContact);
                            if (count == 40) {
                                break;
                            }
                        }

                        companySearchOn = false;
                        updateSearchResults(searchResults, null);
                    }
                });
            }
        }
    };

    /**
     * Shorthand for the non-failed case.
     */
    private void updateSearchResults(List<AlrerelContact> serverSearchResults, List<AlrerelContact> localSearchResults) {
        updateSearchResults(serverSearchResults, localSearchResults, false);
    }

    /**
     * Merges server and local results into mAdapter and recomputes the section header positions. A
     * null server list keeps the current server rows, except that a pending company search
     * replaces them with one null placeholder. Local results are appended, not replaced; the
     * clearing happens in ContactFilter.
     */
    private void updateSearchResults(List<AlrerelContact> serverSearchResults, List<AlrerelContact> localSearchResults, boolean failedSearch) {

        if (serverSearchResults != null) {
            this.serverSearchResults.clear();
            this.serverSearchResults.addAll(serverSearchResults);
            if (failedSearch) {
                // The null entry stands in for the failed company search, and searchFailed is set
                // on the adapter to match.
                this.serverSearchResults.add(null);
                searchAdapter.searchFailed = true;
            }
            else {
                searchAdapter.searchFailed = false;
            }
        }
        else {
            searchAdapter.searchFailed = false;
            if (companyName != null && companySearchOn) {
                this.serverSearchResults.clear();
                this.serverSearchResults.add(null);
            }
        }

        if (localSearchResults != null) {
            this.localSearchResults.addAll(localSearchResults);
        }

        cumulativeSearchResults.clear();
        cumulativeSearchResults.addAll(this.serverSearchResults);

        int botSize = 0;
        int otherSize = 0;

        if (this.localSearchResults != null) {
            cumulativeSearchResults.addAll(this.localSearchResults);
            // botSize counts bot contacts and otherSize counts non-bot contacts with raw contact
            // id 0; the remaining local contacts count as address book entries.
            for (AlrerelContact contact : this.localSearchResults) {
                if(contact.isBotContact()) {
                    botSize ++;
                }
                else if (contact.getRawContactId() == 0) {
                    otherSize++;
                }
            }
        }

        mAdapter.setItems(cumulativeSearchResults);
        int startPos = 0;
        searchAdapter.setSectionFlags(false, isSearching);

        searchAdapter.getmSections().clear();
        // Section positions count header rows: the company header sits at 0 and its s rows follow,
        // so the next header lands at s + 1.
        int pos = startPos;
        int botPos = 0;
        if(this.serverSearchResults.size() == 0 ) {
            pos = 0;
            botPos = 0;
        }
        else {
            pos += this.serverSearchResults.size() + 1;
            botPos += this.serverSearchResults.size() + 1;
        }

        // These positions assume local results are ordered address book, others, then bots.
        // Example: 2 server rows and 5 local rows with 1 bot and 1 other give Address Book at 3
        // and Others at 3 + 1 + 5 - 1 - 1 = 7. botPos is 3 + 4 + 1 = 8, then 9 after Others.
        botPos += this.localSearchResults.size() - botSize;
        botPos += 1;

        if(this.serverSearchResults.size() != 0) {
            searchAdapter.getmSections().put(AlrerelApp.getContext().getString(R.string.company_contacts_label), startPos);
        }

        if(this.localSearchResults.size() > 0 && this.localSearchResults.size() != botSize) {
            // When every non-bot local contact is an Other, only an Others header is used, at the
            // place Address Book would take.
            if (otherSize + botSize == this.localSearchResults.size()) {
                searchAdapter.getmSections().put("Others", pos);
            } else {
                searchAdapter.getmSections().put("Address Book", pos);
                if (otherSize > 0) {
                    searchAdapter.getmSections().put("Others", pos + 1 + this.localSearchResults.size() - otherSize - botSize);
                    botPos++;
                }
            }
        }

        if(botSize != 0 ) {
            // With only bots locally, no local header comes before them, so the slot reserved for
            // one is given back; for example, no server rows and 2 bots put Bots at 0.
            if(this.localSearchResults.size() == botSize) {
                botPos --;
            }
            searchAdapter.getmSections().put("Bots", botPos);
        }

        // The empty text names mLastSearchQuery, the last non-empty query.
        if (cumulativeSearchResults == null || cumulativeSearchResults.size() == 0) {
            setEmptyText(AlrerelApp.getContext().getString(R.string.no_contacts_found_with, mLastSearchQuery));
        }
        searchAdapter.notifyDataSetChanged();
    }

}
