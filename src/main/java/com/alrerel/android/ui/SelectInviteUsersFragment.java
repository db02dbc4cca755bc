/*
 * Shows the contacts that a ContactsLoader returns under its NON_ALREREL_COMPANY criteria as a
 * checkable list, and sends email invites to the ones the user picks. onActivityCreated wraps a
 * ContentAdapter in a SearchAdapter, adds a header view and starts loader 100. onLoadFinished
 * fills the adapter, releases the latch and fills in the header. Taps toggle entries in the static
 * mSelectedUsers map, keyed by uuid, and enable or disable the footer button. The button turns
 * each selected contact's first email into an EmailInviteRequest and posts them through the app
 * API. ContactFilter blocks on the latch, so a search waits until the first load has finished.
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
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.StartNewChatEvent;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.EmailInviteRequest;
import com.alrerel.android.response.model.Invitations;
import com.alrerel.android.ui.adapters.FilterableListAdapter;
import com.alrerel.android.ui.adapters.InviteSectionAdapter;
import com.alrerel.android.ui.interfaces.InviteAction;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.ListItemViewHolder;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * Serves as its own LoaderCallbacks for the contact list. The selection map and the search adapter
 * are static, so one value is shared by every instance.
 */
public class SelectInviteUsersFragment  extends AbstractProgressListFragment
        implements LoaderManager.LoaderCallbacks<List<AlrerelContact>> {

    /**
     * In CHOICE_MODE_SINGLE, taps go to handleSingleUserSelection and ContactItemHolder hides the
     * checkboxes; any other mode goes to handleMultiUserSelection.
     */
    public int mListChoiceMode = ListView.CHOICE_MODE_MULTIPLE;


    @BindView(android.R.id.empty)
    TextView emptyView;
    /**
     * Assigned in onActivityCreated and set back to null in onDestroy. Click handling and
     * ContactFilter.publishResults call it in between.
     */
    public static SearchAdapter<AlrerelContact> mAdapter;
    /**
     * Replaced by the loader's list in onLoadFinished. It is the source list for the filter, the
     * header check and findRightPos.
     */
    List<AlrerelContact> mContacts = Lists.newArrayList();
    /**
     * Starts at a count of one and is counted down in onLoadFinished. Once the count reaches zero,
     * later countDown calls change nothing, so every await after the first load returns at once.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1); // make sure the contacts is loaded
    boolean isFromGroupCreation = false;
    /**
     * Written by performFiltering and read by publishResults, which passes it to setSectionFlags.
     */
    boolean isSearching = false;
    /**
     * Keyed by contact uuid, so a contact is held at most once. Being a LinkedHashMap, getReceipts
     * returns the contacts in the order they were picked.
     */
    protected static LinkedHashMap<String, AlrerelContact> mSelectedUsers =
            Maps.newLinkedHashMap();
    ContentAdapter<AlrerelContact> mContentAdapter;
    @BindView(R.id.progress_container)
    LinearLayout mProgressLayout;
    String mConvUuid;
    View mHeaderView;
    ActionBar mActionBar;
    Button mInviteCoWorkers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is static and would otherwise still hold picks made in an earlier instance of
        // this fragment.
        mSelectedUsers.clear();
        setHasOptionsMenu(true);
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(null != mActionBar) {
            mActionBar.show();
            mActionBar.setTitle(getString(R.string.invite_contacts));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflateLayout(R.layout.fragment_invite_chat_users, container, false);
        View footerView = inflater.inflate(R.layout.invite_selected_footer_layout,null);
        mInviteCoWorkers = (Button) footerView.findViewById(R.id.invite_coworkers);
        mInviteCoWorkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });
        // The footer goes into the layout's bottom_view_container, not into the ListView, and that
        // container is made visible.
        ViewGroup footerContainer = (ViewGroup) layout.findViewById(R.id.bottom_view_container);
        footerContainer.addView(footerView);
        footerContainer.setVisibility(View.VISIBLE);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both adapters must exist before the loader starts, because onLoadFinished writes into
        // mContentAdapter and mAdapter.
        mAdapter = getWrappedSectionAdapter();
        mHeaderView = View.inflate(getActivity(), R.layout.invite_discovered_title, null);
        // The header is added before setAdapter. Its count is subtracted from raw positions in
        // onListItemClick.
        getListView().addHeaderView(mHeaderView);
        getListView().setAdapter(mAdapter);
        getListView().setChoiceMode(mListChoiceMode);
        // If setListShown throws IllegalStateException, the trace is printed and setup carries on.
        try {
            setListShown(true);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        emptyView.setVisibility(View.INVISIBLE);
        // Loader id 100. initLoader reuses an existing loader with that id instead of creating a
        // new one.
        getLoaderManager().initLoader(100, null, this);
    }

    /**
     * Get the domain name from email and set header.
     */
    private void setHeaderForListView() {
        TextView companyDomainTv = (TextView) mHeaderView.findViewById(R.id.company_domain);
        TextView discoveredSubTv = (TextView) mHeaderView.findViewById(R.id.discovered_subtext);

        // With no contacts, the domain line is hidden and a no-contacts message is shown. The
        // early return leaves the header in the list.
        if (mContacts.isEmpty()) {
            companyDomainTv.setVisibility(View.GONE);
            discoveredSubTv.setText(getString(R.string.no_contacts_to_invite));
            return;
        }
        // The domain comes from the signed-in profile's email, not from the listed contacts.
        String email = ProfileManager.getInstance().getEmail();
        String domain = Utils.getDomainFromEmail(email);
        companyDomainTv.setText(domain);
        String discoverString = getActivity().getString(R.string.invite_coworkers_discover_title);
        // The count put into the title comes from ContactsController, not from mContacts.size().
        // For example, a count of 5 fills the format's placeholder with 5.
        String formattedDiscoverString = String.format(discoverString,
                ContactsController.instance().getNonAlrerelCompanyListSize());
        discoveredSubTv.setText(formattedDiscoverString);
        int size = ContactsController.instance().getNonAlrerelCompanyListSize();

        // The header is removed when the controller's count is 0, even if mContacts is not empty.
        if (size == 0) {
            getListView().removeHeaderView(mHeaderView);
        }
    }
    /*
     *  Returns the Section Adapter  for searchfilter
     */
    private SearchAdapter<AlrerelContact> getWrappedSectionAdapter() {
        // ContentAdapter draws each contact with ContactItemHolder. SearchAdapter wraps it and
        // adds section headers built from invite_section_header with their title in R.id.title.
        mContentAdapter = new ContentAdapter<>(getActivity(), ContactItemHolder.class, mContacts);
        SearchAdapter<AlrerelContact> searchAdapter =
                new SearchAdapter<>(
                        getActivity(), mContentAdapter, R.layout.invite_section_header, R.id.title);
        return searchAdapter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.search_menu, menu);
    }

    @Override
    public Loader<List<AlrerelContact>> onCreateLoader(int i, Bundle bundle) {
        // The progress layout replaces the list until onLoadFinished swaps them back.
        mProgressLayout.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);

        return new ContactsLoader(getActivity(), ContactsLoader.Criteria.NON_ALREREL_COMPANY);
    }

    @Override
    public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> contacts) {
        mProgressLayout.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
        setEmptyTextVisible(contacts.size() == 0);
        mContacts = contacts;
        // Releases any ContactFilter thread that is waiting in performFiltering, which then reads
        // the mContacts just assigned.
        countDownLatch.countDown();
        mContentAdapter.setItems(mContacts);
        mContentAdapter.notifyDataSetChanged();
        // Runs after mContacts is assigned, because it checks mContacts.isEmpty().
        setHeaderForListView();
        mAdapter.notifyDataSetChanged();
        try {
            setListShownNoAnimation(true);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AlrerelContact>> loader) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The raw list position counts header views and section rows. The section adapter maps it
        // to a content index, and the header count is then subtracted. For example, with one
        // header view an index of 3 becomes item 2 of mContentAdapter. A tap on the header view
        // itself selects nobody.
        if (position < getListView().getHeaderViewsCount()) {
            return;
        }
        int itemposition = mAdapter.getIndexForPosition(position);
        itemposition -= (getListView().getHeaderViewsCount());
        if (mListChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            handleSingleUserSelection(l, v, itemposition, id, position);
        } else {
            handleMultiUserSelection(l, v, itemposition, id, position);
        }
        // Both adapters are invalidated so every row is drawn again with its new checked state.
        mContentAdapter.notifyDataSetInvalidated();
        mAdapter.notifyDataSetInvalidated();
        // The invite button is enabled only while at least one contact is selected.
        if (mSelectedUsers.isEmpty()) {
            mInviteCoWorkers.setEnabled(false);
        } else {
            mInviteCoWorkers.setEnabled(true);
        }
    }

    /**
     * handleSingleUserSelection : Handles selection or de-selection of the user from the list.
     */
    private void handleSingleUserSelection(ListView l, View v, int position, long id, int listPos) {
        // position is the content index computed in onListItemClick, and listPos is the raw
        // ListView position used for setItemChecked. A tap on a selected contact removes it;
        // otherwise the contact is added.
        AlrerelContact contact = mContentAdapter.getItem(position);
        Timber.d("handleSingleUserSelection: " + contact);
        if (mSelectedUsers.containsKey(contact.getUuid())) {
            mSelectedUsers.remove(contact.getUuid());
            l.setItemChecked(listPos, false);
        } else {
            mSelectedUsers.put(contact.getUuid(), contact);
            l.setItemChecked(listPos, true);
        }
    }

    /**
     * handleMultiUserSelection : Handles selection or de-selection of the user from the list.
     */
    private void handleMultiUserSelection(ListView l, View v, int position, long id, int listPos) {
        AlrerelContact contact = mContentAdapter.getItem(position);
        if (mSelectedUsers.containsKey(contact.getUuid())) {
            mSelectedUsers.remove(contact.getUuid());
            l.setItemChecked(listPos, false);
        } else if (mSelectedUsers.size() >= 99) {
            Ui.toast(getActivity(),
                    Phrase.from(getActivity(), R.string.group_member_limit)
                            .put("count", 100)
                            .format());
            l.setItemChecked(listPos, false);
        } else {
            mSelectedUsers.put(contact.getUuid(), contact);
            if (isSearching) {
            }
            l.setItemChecked(listPos, true);
        }
    }

    /**
     * Returns the index in mContacts of the first contact with the same uuid. It returns 0 both
     * for a match at index 0 and when nothing matches.
     */
    private int findRightPos(AlrerelContact contact) {
        int pos = 0;
        for (int i = 0; i < mContacts.size(); i++)
            if (mContacts.get(i).getUuid().equals(contact.getUuid())) {
                pos = i;
                break;
            }
        return pos;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference to this fragment's adapter.
        mAdapter = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends a new message on any chat
     *
     * @param message
     */
    protected void sendFirstMessage(String message) {
        // Builds the recipient list and MessageData, then posts them as a StartNewChatEvent on the
        // default EventBus.
        List<AlrerelContact> contacts = getReceipts();
        MessageData data = getMessageData(message);
        EventBus.getDefault().post(new StartNewChatEvent(contacts, data));
    }

    public List<AlrerelContact> getReceipts() {
        // Returns a new list, so changes to it do not touch mSelectedUsers.
        return new ArrayList<AlrerelContact>(mSelectedUsers.values());
    }


    /**
     * @return conversationUUID String
     */
    private String getConvUuid() {
        // With exactly one recipient, the conversation uuid is that contact's uuid. With any other
        // count, a new GUID is generated on every call, so two calls with two recipients give
        // different ids.
        if (getReceipts().size() == 1) {
            AlrerelContact contact = getReceipts().get(0);
            Timber.d("selected contact-->" + contact.getUuid());
            mConvUuid = contact.getUuid();
        } else {
            mConvUuid = Utils.generateGUID();
        }
        return mConvUuid;
    }

    private String getChatType() {
        // Returns "1-0-1" only when exactly one user is selected. Zero or several selected users
        // give "group".
        return (mSelectedUsers.size() == 1) ? "1-0-1" : "group";
    }

    private MessageData getMessageData(String message) {
        mConvUuid = getConvUuid();
        MessageData data = new MessageData(mConvUuid, message, getChatType());
        return data;
    }

    /**
     * Formation of the fileType for file message such as Image,Doc.......
     */
    public static String getAttachmentTypeOfGallery(String file) {
        Timber.d("attach Type url %s", file);
        String fileType = null;
        // The lookahead splits only at the last dot. For example, "photo.v2.JPG" splits into
        // "photo.v2" and "JPG". A name with no dot yields one part, so null is returned.
        String[] attachmentSplit = file.split("\\.(?=[^\\.]+$)");
        String extension = null;
        if (attachmentSplit != null && attachmentSplit.length > 1) {
            extension = attachmentSplit[1];
        }
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Crashlytics.log("File Extension: " + extension);
            // The extension is lowercased before lookup. For example, "JPG" becomes "jpg", which
            // maps to "image/jpeg".
            fileType = mime.getMimeTypeFromExtension(extension.toLowerCase());
            if (fileType != null) {
                // Keeps only the top-level type before the slash, so "image/jpeg" gives "image".
                // An unknown extension leaves fileType null.
                String[] split = fileType.split("/");
                if (split != null && split.length > 0) {
                    fileType = split[0];
                }
            }
        }
        return fileType;
    }



    /**
     * dialog will be shown for maximum allowed file size
     *
     */
    private void showMaxAllowedFileSizeMessage() {
        Ui.alert(getActivity(), getString(R.string.title_error),
                getString(R.string.error_max_allowed_file_size), null);
    }

    /**
     * Shows error message to user.
     *
     * @param msgResourceId Message resource id
     */
    private void showAlert(int msgResourceId) {
        Ui.alert(getActivity(), R.string.title_error, msgResourceId);
    }

    /**
     * Hiding uses INVISIBLE, not GONE, so the view keeps its space. Showing it also sets the
     * no_search_results text.
     */
    public void setEmptyTextVisible(boolean visible) {
        if (!visible) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            Activity activity = getActivity();
            if (activity != null) {
                if (this instanceof SelectInviteUsersFragment) {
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
    }

    /**
     * Looks up the raw contact of the picked contact and loads it through the ContactsManager.
     */
    private void attachSharedContact(Uri data) {
        // Reads the picked contact's _ID first, then the first raw contact whose CONTACT_ID equals
        // it, and passes that raw id to ContactsManager. Each cursor is closed before the next
        // query.
        Cursor c = getActivity().getContentResolver().query(data, new String[]{
                ContactsContract.Contacts._ID}, null, null, null);
        c.moveToFirst();
        long contactID = c.getLong(0);
        c.close();
        c = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]
                {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactID)}, null);
        c.moveToFirst();
        long rawContactId = c.getLong(0);
        c.close();
        ContactsManager m = ContactsManager.getInstance();
        m.getContactByRawContactId(rawContactId);
    }

    public void sendInvite() {
        // One email per selected contact, in selection order. With nothing selected, the only
        // action is a log entry.
        final List<String> emails = getSelectedUsersEmail();
        if(emails.isEmpty()) {
            Timber.e("No contact to invite");
        } else {
            getFirstContactName();
            sendCoworkerInvite(emails, new InviteAction() {
                        @Override
                        public void before() {
                            // before() runs synchronously inside sendCoworkerInvite, ahead of the
                            // API call.
                            mInviteCoWorkers.setText(getActivity().getString(R.string.sending));
                        }

                        @Override
                        public void success() {
                            // The button text is reset first. The rest is skipped if the fragment
                            // is no longer attached to an activity.
                            mInviteCoWorkers.setText(R.string.send_invite);
                            if (getActivity() == null) {
                                return;
                            }
                            // The plural form is chosen by the number of emails sent.
                            String invite_user_success_title = getActivity().getResources().getQuantityString(R.plurals.invite_user_success_title, emails.size());
                            InviteSuccessDialogFragment.show(getActivity(),invite_user_success_title);
                            Ui.toast(getActivity(), R.string.invite_coworkers_success);
                        }

                        @Override
                        public void failure() {
                            mInviteCoWorkers.setText(R.string.send_invite);
                            Ui.toast(getActivity(), R.string.invite_coworker_failed);
                        }
                    });
        }
    }

    private List<String> getSelectedUsersEmail() {
        List<AlrerelContact> contacts = getReceipts();
        List<String> emails = com.google.common.collect.Lists.newArrayList();
        for (AlrerelContact contact : contacts) {
            // getFirstEmail's value is added as returned, with no check.
            String email = contact.getFirstEmail();
            emails.add(email);
            Timber.d("getSelectedUsersEmail: " + email);
        }
        return emails;
    }
    /**
     * The loop keeps overwriting displayName, so the result is the display name of the last
     * selected contact, or "" when nothing is selected.
     */
    private String getFirstContactName() {
        List<AlrerelContact> contacts = getReceipts();
        String displayName = "";
        for (AlrerelContact contact : contacts) {
            displayName = contact.getDisplayName();
            Timber.d("getFirstContactName: " + displayName);
       }
        return displayName;
    }

    public void sendCoworkerInvite(final List<String> emails, final InviteAction callback) {
        // Each email becomes one EmailInviteRequest. FluentIterable.toList gives an immutable list
        // in the same order.
        List<EmailInviteRequest> requests = FluentIterable.from(emails)
                .transform(new Function<String, EmailInviteRequest>() {
                    @Nullable
                    @Override
                    public EmailInviteRequest apply(@Nullable String email) {
                        return new EmailInviteRequest(email);
                    }
                })
                .toList();
        callback.before();
        // The Invitations body is not read. Only success or failure is passed on to the
        // InviteAction.
        AlrerelApp.getApi().sendInviteToContact(requests, new Callback<Invitations>() {
            @Override
            public void success(Invitations invitations, Response response) {
                callback.success();
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure();
            }


        });
    }

    /*****************************************************************************
     * Search
     ***********************************************************************************************/
    public class SearchAdapter<T> extends InviteSectionAdapter<T> implements Filterable {
        /**
         * Created on the first getFilter call and reused after that.
         */
        ContactFilter mFilter;
        public SearchAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId, int sectionTitleTextViewId) {
            super(context, listAdapter, sectionHeaderLayoutId, sectionTitleTextViewId, false, false, true);
        }

        @Override
        public Filter getFilter() {
            if(mFilter == null) {
                mFilter = new SelectInviteUsersFragment.ContactFilter();
            }
            return mFilter;
        }
    }

    /**
     * Holds the contact rows. The fragment swaps its items through setItems after each load and
     * after each filter.
     */
    public class ContentAdapter<T>  extends FilterableListAdapter<T> {
        ContactFilter mFilter;

        public ContentAdapter(Context context, Class<? extends ListItemViewHolder> itemViewHolderClass, List<T> listItems) {
            super(context, itemViewHolderClass, listItems);

        }

    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    public class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();
            try {
                // If the wait is interrupted, the trace is printed and filtering goes ahead with
                // whatever mContacts holds at that moment.
                countDownLatch.await(); //wait for the contacts to be loaded
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An empty or null query restores the full list. Any other text is passed to
            // ContactsController.filterContacts with the full list.
            if (TextUtils.isEmpty(query)) {
                isSearching = false;
                results.values = mContacts;
                results.count = mContacts.size();
            } else {
                isSearching = true;
                List<AlrerelContact> filtered = ContactsController.instance().filterContacts(query.toString(), mContacts);
                results.count = filtered.size();
                results.values = filtered;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence query, FilterResults results) {
            // An empty result shows the no-results text; a non-empty one hides it.
            setEmptyTextVisible(results.count == 0);
           // The cast holds because performFiltering always stores a List<AlrerelContact> in
           // values.
           mContentAdapter.setItems((List<AlrerelContact>) results.values);
            mContentAdapter.notifyDataSetChanged();
            // Passes the current search state to the section adapter before it redraws.
            mAdapter.setSectionFlags(false, isSearching);
            mAdapter.notifyDataSetChanged();
        }
    }

    /*****************************************************************************
     * Contact item holder - used for show discovered people to invite in Invite Fragment
     ***********************************************************************************************/
    @LayoutId(R.layout.select_user_list_item)
    public static class ContactItemHolder extends ListItemViewHolder<AlrerelContact> {

        @ViewId(R.id.full_name)
        TitleTextView mContactName;

        @ViewId(R.id.contact_source)
        SecondaryTextView mContactSource;

        @ViewId(R.id.checkbox)
        CheckBox mCheckBox;

        @ViewId(R.id.alrerel_user)
        ImageView mAlrerelUser;

        @ViewId(R.id.avatar)
        AvatarIcon mAvatar;

        /**
         * Filled in the constructor with the online and offline drawables under the keys "1" and
         * "2".
         */
        WeakHashMap<String, Drawable> mPresenceDrawableMap = new WeakHashMap<>();

        public ContactItemHolder(View view) {
            super(view);

            mPresenceDrawableMap.put("1", getDrawable(R.drawable.action_online));
            mPresenceDrawableMap.put("2", getDrawable(R.drawable.action_offline));
            // Hidden when the holder is built. onSetValues only changes the image of this view and
            // never makes it visible again.
            mAlrerelUser.setVisibility(View.GONE);
        }

        private Drawable getDrawable(int resource) {
            return getContext().getResources().getDrawable(resource);
        }

        private int getColor(int id) {
            return getContext().getResources().getColor(id);
        }

        @Override
        public void onSetValues(AlrerelContact contact, PositionInfo positionInfo, ListView lv) {
            // The second line shows the contact's first email, or its phone number.
            mContactName.setText(contact.getDisplayableName());
            mContactSource.setText(contact.getFirstEmailOrPhone());
            if(contact.isAlrerelUser()) {
                mAlrerelUser.setImageResource(R.drawable.avaamoregistered);
            } else {
                mAlrerelUser.setImageResource(R.drawable.mail_icon);
            }
            // The checkbox is hidden in single-choice mode. Nothing here makes it visible again.
            if (lv.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                mCheckBox.setVisibility(View.GONE);
            }
            mAvatar.setContact(contact);
        }
    }
}
