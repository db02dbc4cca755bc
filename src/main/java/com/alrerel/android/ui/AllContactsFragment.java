/*
 * Shows the user's contacts in a sectioned list fed by a ContactsLoader on loader id 0, and
 * switches between an all-contacts view and a company view whose loaded rows and section counts
 * are cached separately. onLoadFinished turns the null markers in each load into recent,
 * address-book and other section positions. setContactData then copies the rows, moves Alrerel
 * users first and builds or refreshes the SearchAdapter wrapper. Typing in the search field runs
 * query, which filters local contacts through ContactFilter's database lookup and, when the host
 * activity is a CompanyContactSearcher, also sends a company server search whose answer
 * updateSearchResults merges ahead of the local rows. EventBus handlers and the SMS receiver,
 * registered in onStart and removed in onStop, update invite state, refresh spinners and the
 * verified-company label, while two local broadcast receivers live from creation to onDestroy.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.contacts.DeviceContactsObserver;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.AttachContactEvent;
import com.alrerel.android.events.AlrerelContactSyncEvent;
import com.alrerel.android.events.CompanyAssignedEvent;
import com.alrerel.android.events.CompanyContactSyncSuccessEvent;
import com.alrerel.android.events.CompanyContactsErrorEvent;
import com.alrerel.android.events.CompanyContactsEvent;
import com.alrerel.android.events.ContactInviteEvent;
import com.alrerel.android.events.ContactSyncErrorEvent;
import com.alrerel.android.events.ContactSyncSuccessEvent;
import com.alrerel.android.events.InvitationFailureEvent;
import com.alrerel.android.events.InvitationSuccessEvent;
import com.alrerel.android.events.InviteConfirmationEvent;
import com.alrerel.android.events.NewAlrerelMembersEvent;
import com.alrerel.android.events.NewAlrerelMembersFailedEvent;
import com.alrerel.android.events.RequestEndEvent;
import com.alrerel.android.events.RequestStartEvent;
import com.alrerel.android.model.Chat;
import com.alrerel.android.model.ContactInvitation;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.contacts.ContactEmail;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.request.model.EmailInviteRequest;
import com.alrerel.android.response.model.CompanyContactsCountResponse;
import com.alrerel.android.response.model.Contact;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.response.model.Invitations;
import com.alrerel.android.ui.adapters.SimpleSectionAdapter;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.ui.interfaces.InviteAction;
import com.alrerel.android.ui.interfaces.Sectionizer;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.SideSelector;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.EmptyContactsView;
import com.alrerel.android.widget.ScrollableSwipeRefreshLayout;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * Contacts list with recent, address-book, other, company and bot sections, plus local and company
 * server search. The same fragment serves normal, share, send-contact and Alrerel-only modes,
 * chosen from its arguments.
 */
public class AllContactsFragment extends SearchableFragment
        implements LoaderManager.LoaderCallbacks<List<AlrerelContact>>,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = AllContactsFragment.class.getName();

    private static int ALL_CONTACTS_LOADER_ID = 1000;

    /**
     * Value of the "show_mode" argument that selects the Alrerel-only mode: share-style rows, the
     * create-group container instead of the button container, ALREREL_ONLY loader criteria and no
     * Others section.
     */
    public static final int SHOW_MODE_ALREREL_ONLY = 100;
    /**
     * Static because the row holder classes are static and have no reference to the fragment, so
     * avatar taps reach it through this field.
     */
    private static  AvatarIconListener listener;

    /**
     * Conversation and broadcast-sender taps need no handling on this screen; only contact avatars
     * act.
     */
    @Override
    public void onClick(Conversation conversation) {

    }

    /**
     * Avatar taps from ContactListHolder rows arrive here through the static listener and are
     * passed to showContactAvatarPreview.
     */
    @Override
    public void onClick(AlrerelContact contact) {
        showContactAvatarPreview(contact);
    }

    @Override
    public void onClick(BroadcastSender broadcastSender) {

    }

    /**
     * Row used in share and Alrerel-only modes (see getWrappedSectionAdapter): name, first email
     * or else first phone, avatar, and a badge for Alrerel users, with no action buttons.
     */
    @LayoutId(R.layout.all_share_contacts_list_item)
    public static class ShareContactListHolder extends ItemViewHolder<AlrerelContact> {

        @ViewId(R.id.full_name)
        TextView name;

        @ViewId(R.id.contact_source)
        TextView contactSource;
        @ViewId(R.id.alrerel_user)
        ImageView alrerelUser;
        @ViewId(R.id.avatar)
        AvatarIcon avatar;

        public ShareContactListHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(AlrerelContact alrerelContact, PositionInfo positionInfo) {
            setContactDetails(alrerelContact);
        }

        /**
         * A null contact leaves the recycled row's views as they were from the previous bind.
         */
        private void setContactDetails(final AlrerelContact contact) {
            if (contact != null) {
                String contactName = Strings.nullToEmpty(contact.getDisplayName());
                String online = Optional.fromNullable(contact.getStatus()).or("0");
                String layerId = contact.getLayerId();
                boolean inviting = contact.isContactInviting();

                // The first email wins, then the first phone number, then an empty string, so
                // setText never receives null. Example: no email but a phone shows the phone;
                // neither shows an empty line.
                String emailOrPhone = Optional.fromNullable(contact.getFirstEmail())
                        .or(Optional.fromNullable(contact.getFirstPhoneNumber())
                                .or(""));
                name.setText(contactName);

                contactSource.setText(emailOrPhone);
                avatar.setContact(contact);

                if (contact.isAlrerelUser()) {
                    alrerelUser.setVisibility(View.VISIBLE);
                } else {
                    alrerelUser.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onSetListeners() {
            super.onSetListeners();
        }
    }

    /**
     * Row for the normal contacts list. Its email and SMS buttons carry the bound contact as a
     * view tag, so the click listeners read the contact from the tapped view rather than from a
     * captured variable.
     */
    @LayoutId(R.layout.all_contacts_list_item)
    public static class ContactListHolder extends ContactItemViewHolder {

        @ViewId(R.id.full_name)
        TextView name;

        @ViewId(R.id.contact_source)
        TextView contactSource;

        @ViewId(R.id.contact_email)
        ImageView mEmailButton;

        @ViewId(R.id.contact_sms)
        ImageView mSmsButton;

        @ViewId(R.id.alrerel_user)
        ImageView mAlrerelRegUserView;

        @ViewId(R.id.communication_layout)
        LinearLayout mCommLayout;

        @ViewId(R.id.avatar)
        AvatarIcon avatar;


        public ContactListHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(AlrerelContact alrerelContact, PositionInfo positionInfo) {
            setContactDetails(alrerelContact);
        }

        /**
         * The company view shows just the name and the email or phone. Otherwise Alrerel users get
         * the registered badge, and other contacts get the email and SMS buttons. The SMS button
         * is also shown when there is neither phone nor email. The phone check uses the first
         * phone number, while the email check uses getEmail().
         */
        private void setContactDetails(final AlrerelContact contact) {
            if (contact != null) {
                String contactName = Strings.nullToEmpty(contact.getDisplayName());
                String online = Optional.fromNullable(contact.getStatus()).or("0");
                String layerId = contact.getLayerId();
                boolean inviting = contact.isContactInviting();

                String emailOrPhone = Optional.fromNullable(contact.getFirstEmail())
                        .or(Optional.fromNullable(contact.getFirstPhoneNumber())
                                .or(""));
                name.setText(contactName);

                // isCompanyViewSelected reads the stored preference, so every row follows the
                // saved company-view flag rather than the fragment's mShowMyCompany field.
                if(isCompanyViewSelected()) {
                    mCommLayout.setVisibility(View.GONE);
                    mAlrerelRegUserView.setVisibility(View.GONE);
                    contactSource.setText(emailOrPhone);
                } else {
                    if (contact.isAlrerelUser()) {
                        contactSource.setText(emailOrPhone);
                        mCommLayout.setVisibility(View.GONE);
                        mAlrerelRegUserView.setVisibility(View.VISIBLE);
                    } else {
                        mCommLayout.setVisibility(View.VISIBLE);
                        mAlrerelRegUserView.setVisibility(View.GONE);
                        contactSource.setText(emailOrPhone);
                        // Worked cases: email and phone show both buttons; email only shows just
                        // the email button; phone only shows just SMS.
                        boolean phone = (contact.getFirstPhoneNumber() == null) ? false : true;
                        boolean email = (contact.getEmail() == null) ? false : true;


                        if (email && phone) {
                            mEmailButton.setVisibility(View.VISIBLE);
                            mSmsButton.setVisibility(View.VISIBLE);
                        } else if (email && !phone) {
                            mSmsButton.setVisibility(View.GONE);
                            mEmailButton.setVisibility(View.VISIBLE);
                        } else {
                            mSmsButton.setVisibility(View.VISIBLE);
                            mEmailButton.setVisibility(View.GONE);
                        }

                        // Tags are set only on non-user rows; the listeners below cast the tag
                        // back, so a row's buttons act on the contact last bound to that row.
                        mSmsButton.setTag(contact);
                        mEmailButton.setTag(contact);
                    }
                }
                avatar.setContact(contact);

                // The static listener is read at tap time, so the tap reaches whichever fragment
                // holds it then, and does nothing after onDestroy has cleared it.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(contact);
                        }
                    }
                });
            }

            // These listeners are attached on every bind, even for a null contact or hidden
            // buttons, and replace the listeners set by the previous bind.
            mSmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlrerelContact contact = (AlrerelContact) view.getTag();
                    // The SMS button starts an invite with origin 11, the value the fragment's
                    // invitation event handlers filter on.
                    new ContactInvitation(getContext()).initialInvite(contact, 11);
                }
            });
            mEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlrerelContact contact = (AlrerelContact) view.getTag();
                    // The cast of getContext() to Activity throws ClassCastException if the row
                    // was inflated with a non-Activity context; the adapter is built with
                    // getActivity().
                    ChatActivity.open((Activity) getContext(), 106,
                            contact.getUuid(), contact);
                }
            });
        }
    }

    /**
     * Static and reassigned from ContactsManager.getInstance() in each onCreate; used by the
     * sync-success handler and the company-saved receiver.
     */
    static ContactsManager mContactsManager;

    /**
     * Rotating refresh image built by getActionView on its first call and reused on later calls.
     */
    private ImageView iv;
    /**
     * Registered in onCreate for the contact-joined broadcast and unregistered in onDestroy.
     */
    ContactUpdatedReceiver mContactUpdatedReceiver;
    /**
     * Created in onCreate but registered only in onActivityCreated, once getActivity() is
     * available for the listener; unregistered in onDestroy.
     */
    CompanyContactSavedReceiver mCompanyContactSavedReceiver;

    /**
     * onLoadingView swaps this progress panel and the list container so only one of them is
     * visible.
     */
    @BindView(R.id.progress_container)
    LinearLayout mProgressLayout;

    @BindView(R.id.list_container)
    FrameLayout mFrameLayout;

    @BindView(R.id.progress_text)
    TextView mProgressText;

    /**
     * Invite-coworkers container; setContactData shows it only in the verified company view with
     * rows.
     */
    @BindView(R.id.invite_coworkers_container)
    View mDontSeeTextView;

    @BindView(R.id.createGroupContainer)
    RelativeLayout mCreateGroupContainer;

    @BindView(R.id.button_container)
    RelativeLayout mButtonContainer;

    /**
     * Tapping it runs displayCompanyContacts; shown in the normal list while the company email is
     * unverified.
     */
    @BindView(R.id.discover_coworkers_container)
    View mDiscoverCoWorkers;

    @BindView(R.id.invite_coworkers)
    Button mInviteCoWorkers;

    @BindView(R.id.side_selector)
    SideSelector mSideSelector;

    /**
     * Enabled only while the list is at its top, no search is active and the all-contacts view is
     * shown (see initSwipeLayout); loader start and empty states switch it off.
     */
    @BindView(R.id.swipe)
    ScrollableSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set in onCreateOptionsMenu and null before it, so every menu helper checks it first.
     */
    private Menu mMenu;
    /**
     * The "contact" argument; the value "contactAttach" makes list taps post an AttachContactEvent
     * instead of opening a chat.
     */
    private String mContactAttach;

    /**
     * Looked up lazily from mMenu in onStart and onStop; shown on start unless the company view is
     * active and hidden on stop.
     */
    private MenuItem refreshItem;

    /**
     * Number of recent rows at the top of recentContacts, taken from the first null marker of a
     * load or from the cached section counts.
     */
    private int recentContactsCount;

    /**
     * From the "for_share" argument: share rows, share loader criteria, no add menu item, and the
     * activity finishes after a chat opens.
     */
    private boolean isForShareAction = false;

    /**
     * From the "show_mode" argument; 0 when absent, and only SHOW_MODE_ALREREL_ONLY changes
     * behaviour here.
     */
    private int showMode;
    /**
     * Registered for the "SMS_SENT" action in onStart and unregistered in onStop; turns send
     * results into invitation events.
     */
    SMSSentReceiver mSMSSentReceiver = new SMSSentReceiver();

    /**
     * True while the search field holds non-blank text; it gates pull-to-refresh, section flags
     * and acceptance of server and filter results.
     */
    private boolean isSearchActive = false;


    /**
     * Rows last handed to setContactData, with Alrerel users moved first; the invite handlers
     * search it by id and the share-mode adapter is first built on it.
     */
    List<AlrerelContact> mAllAlrerelContacts = Lists.newArrayList();
    /**
     * All-contacts rows without the recent block; notifiedViewChanged shows them and ContactFilter
     * returns them for an empty constraint.
     */
    List<AlrerelContact> mAllContacts = Lists.newArrayList();
    /**
     * Company-view rows, recent entries included.
     */
    List<AlrerelContact> mMyCompanyContacts = Lists.newArrayList();
    /**
     * ContactUpdatedReceiver clears both flags to force a reload on the next view switch;
     * mAllContactLoaded is also cleared when an unverified company view comes back empty before
     * contacts are synced.
     */
    private boolean mAllContactLoaded = false, mMyCompanyLoaded = false;
    // The rows and section counts (recent, address book) of each view's last unfiltered load, so
    // that notifiedViewChanged shows a cached view with its own sections.
    private List<AlrerelContact> mAllContactsRows, mMyCompanyRows;
    private int[] mAllContactsSections, mMyCompanySections;

    /**
     * True while the company view is shown; set through setmShowMyCompany, which also re-enables
     * pull-to-refresh.
     */
    boolean mShowMyCompany;

    /**
     * Current search text, or null when no search runs; onLoadFinished caches rows only while it
     * is null, and ContactFilter results apply only when they match it.
     */
    private String mSearchText = null;
    /**
     * Built in onAttach and shown from the contact_filter menu item, which onCreateOptionsMenu
     * hides.
     */
    private ContactFilterMenu mContactFilterMenu;


    /**
     * Created by the first setupAdapter call and reused after; setupAdapter, query and
     * updateSearchResults replace the items of the EasyAdapter it wraps.
     */
    SearchAdapter<AlrerelContact> mSectionAdapter;
    /**
     * Start time taken in onCreateLoader, used only to log how long a load took.
     */
    private long start = 0;
    /**
     * Set when a list tap opens another screen so the next onResume skips rebuilding the list;
     * onResume then clears it.
     */
    private boolean isDetailedClicked = false;
    /**
     * From the "for_send_contact" argument; with rows present, setContactData hides the bottom
     * panel and the add and refresh items.
     */
    private boolean mIsForSendContact = false;

    /**
     * Backing list for the normal-mode adapter: the whole last load (recent, address book, others)
     * without markers, cleared and refilled in place.
     */
    private ArrayList<AlrerelContact> recentContacts = new ArrayList<>();

    private EditText searchView;
    /**
     * Summary of company, personal and bot counts, hidden while a search runs.
     */
    private TextView searchCountLabel;

    /**
     * Company name from preferences; null hides the verified label and stops the pending-company
     * placeholder row in search results.
     */
    private String companyName;
    private TextView verifiedView;
    private View verifiedViewContainer;

    /**
     * True from sending a company server search until its response or failure arrives; meanwhile a
     * local result update shows a placeholder row for the pending company block.
     */
    private boolean companySearchOn;
    /**
     * Server results, local results and their concatenation (server first) that the adapter shows
     * during a search; query clears the first two on every text change.
     */
    private List<AlrerelContact> serverSearchResults = new ArrayList<>();
    private List<AlrerelContact> localSearchResults = new ArrayList<>();
    private List<AlrerelContact> cumulativeSearchResults = new ArrayList<>();
    /**
     * Latest company search request; responses whose query differs from it are dropped.
     */
    private ContactSearchRequest contactSearchRequest;

    private ArrayList<AlrerelContact> addressBookContacts = new ArrayList<>();

    /**
     * Size of the address-book block of the last load: -1 until a load reports one, 0 when the
     * rows after the recent block are all others.
     */
    private int addressBookContactsCount = -1;
    /**
     * Stays empty; on a server search failure it is passed so that updateSearchResults shows only
     * a null retry row ahead of the local results.
     */
    ArrayList<AlrerelContact> serverSearchFailedResponse = new ArrayList<>();

    /**
     * Arguments for attach and send-contact use; show_mode is not set, so the normal list is used.
     */
    public static AllContactsFragment getInstance(String contactAttach, boolean forSendContact) {
        AllContactsFragment allContactsFragment = new AllContactsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("contact", contactAttach);
        bundle.putBoolean("for_send_contact", forSendContact);

        allContactsFragment.setArguments(bundle);
        return allContactsFragment;
    }

    /**
     * Arguments carry only the show mode, for example SHOW_MODE_ALREREL_ONLY.
     */
    public static AllContactsFragment getInstance(int showMode) {
        AllContactsFragment allContactsFragment = new AllContactsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("show_mode", showMode);
        allContactsFragment.setArguments(bundle);
        return allContactsFragment;
    }

    /**
     * setupSearch(3) is a different overload from the private no-argument setupSearch, which wires
     * the text field once the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSearch(3);
        mContactsManager = ContactsManager.getInstance();
        mContactUpdatedReceiver = new ContactUpdatedReceiver();
        mContactUpdatedReceiver.register();
        mCompanyContactSavedReceiver = new CompanyContactSavedReceiver();

        setHasOptionsMenu(true);
    }

    /**
     * Registers with EventBus here, so the onEventMainThread handlers run only between onStart and
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (refreshItem == null && mMenu != null) {
            refreshItem = mMenu.findItem(R.id.menu_refresh);
        }
        if (refreshItem != null && !mShowMyCompany) {
            refreshItem.setVisible(true);
        }
        EventBus.getDefault().register(this);

        // The SMS receiver is registered on the activity, and onStop unregisters the same
        // instance.
        getActivity().registerReceiver(mSMSSentReceiver, new IntentFilter("SMS_SENT"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshItem == null && mMenu != null) {
            refreshItem = mMenu.findItem(R.id.menu_refresh);
        }
        if (refreshItem != null) {
            refreshItem.setVisible(false);
        }
        EventBus.getDefault().unregister(this);

        getActivity().unregisterReceiver(mSMSSentReceiver);
    }

    /**
     * Resets to the all-contacts view and refreshes the action bar title.
     */
    private void determineContactLoadCriteria() {
        setmShowMyCompany(false);
        refreshActionBarTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Mode arguments are read before inflating because the verified-label rule below depends
        // on them; onActivityCreated reads them again.
        if (getArguments() != null) {
            isForShareAction = getArguments().getBoolean("for_share");
            showMode = getArguments().getInt("show_mode");
            mIsForSendContact = getArguments().getBoolean("for_send_contact");
        }

        View view = inflateLayout(R.layout.all_contacts, container);
        companyName = PrefHelper.getCompanyName();
        verifiedView = (TextView) view.findViewById(R.id.verified_label);

        verifiedViewContainer = view.findViewById(R.id.verified_label_container);
        // The verified-company label is hidden in Alrerel-only, send-contact and share modes and
        // when no company name is stored. The same rule is repeated in onResume, the
        // CompanyAssignedEvent handler and toggleButtonsWhenSearching.
        if (companyName == null  ||
                (showMode == SHOW_MODE_ALREREL_ONLY
                        || mIsForSendContact || isForShareAction)) {
            verifiedViewContainer.setVisibility(View.GONE);
        } else {
            verifiedView.setText(String.format(AlrerelApp.getContext().getString(R.string.verified_user),
                            PrefHelper.getCompanyName()));

            verifiedView.setVisibility(View.VISIBLE);
            verifiedViewContainer.setVisibility(View.VISIBLE);
        }

        searchView = (EditText) view.findViewById(R.id.contact_search_view);
        setupSearch();

        searchCountLabel = (TextView) view.findViewById(R.id.contacts_search_count);
        // A stored company count above zero selects the three-count format; otherwise the
        // personal-and-bots format is used.
        int companyContactsCount = PrefHelper.getCompanyContactsCount(0);
        if (companyContactsCount > 0) {
            searchCountLabel.setText(String.format(AlrerelApp.getContext().getString(R.string.contacts_search_count),
                            companyContactsCount,
                            ContactsController.instance().getAllAddressBookContacts().size(),
                            ContactsController.instance().getBotsCount()));
        } else {
            searchCountLabel.setText(String.format(AlrerelApp.getContext().getString(R.string.personal_contacts_search_count),
                    ContactsController.instance().getAllAddressBookContacts().size(),
                    ContactsController.instance().getBotsCount()));
        }

        // These replacements drop the personal-contacts phrase when its count is 0; they match
        // literal English text, so a translated format string is left as it is.
        searchCountLabel.setText(searchCountLabel.getText().toString().replace(", 0 personal contacts", ""));
        searchCountLabel.setText(searchCountLabel.getText().toString().replace("0 personal contacts and ", ""));

        // May fetch the company count in the background and rewrite this label when it returns.
        checkAndFetchTotalCompanyContacts();

        // Tapping the corporate layout opens email verification
        mCorporateLayout = (RelativeLayout) view.findViewById(R.id.layout);
        mCorporateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.startActivity(getActivity(), VerifyEmailActivity.class, 1000);
            }
        });

        return view;
    }

    /**
     * Every text change runs query with the whole text, so each keystroke clears and rebuilds the
     * search results.
     */
    private void setupSearch() {
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                query(s.toString());
            }
        });

        // Only ACTION_UP touches landing within the right-hand padding plus 10 dp clear the field;
        // other touches return false so the EditText still handles focus and typing.
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // Touch on the right drawable clears the search
                        if(event.getRawX() >= (searchView.getRight() - searchView.getTotalPaddingRight() - Ui.dp(10))) {
                            // Setting empty text fires afterTextChanged, so query("") restores the
                            // unfiltered list and the hidden controls.
                            searchView.setText("");
                            searchView.clearFocus();
                            Ui.hideKeyboard(searchView);


                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Runs after onCreateView, so the bound views exist for initSwipeLayout, receiver registration
     * and the container toggles.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            isForShareAction = getArguments().getBoolean("for_share");
            showMode = getArguments().getInt("show_mode");
        }
        // Every mode except Alrerel-only is reset to the all-contacts view.
        if  (showMode != SHOW_MODE_ALREREL_ONLY) {
            determineContactLoadCriteria();
        }
        initSwipeLayout();


        if (getArguments() != null) {
            mContactAttach = getArguments().getString("contact");

        }

        // Outside share mode the company flag is forced off, so the first load from onResume never
        // uses COMPANY criteria.
        if (getArguments() != null) {
            mIsForSendContact = getArguments().getBoolean("for_send_contact");
            if (!isForShareAction) {
                setmShowMyCompany(false);
            }
        }


        // setListShown throws IllegalStateException when the list content is unavailable; the
        // exception is printed and set-up continues.
        try {
            setListShown(false);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        mCompanyContactSavedReceiver.register();

        if (showMode == SHOW_MODE_ALREREL_ONLY) {
            mCreateGroupContainer.setVisibility(View.VISIBLE);
            mButtonContainer.setVisibility(View.GONE);
        } else {
            mCreateGroupContainer.setVisibility(View.GONE);
        }

        // Avatar taps in ContactListHolder go through this static field. The fragment that most
        // recently reached onActivityCreated receives them until it is destroyed.
        listener = this;
    }


    /**
     * getColor returns color ints, matching setColorSchemeColors, which takes colors rather than
     * resource ids.
     */
    private void initSwipeLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        int firstColorRes = getActivity().getResources().getColor(R.color.alrerel_theme_color);
        int secondColorRes = getActivity().getResources().getColor(R.color.green);
        int thirdColorRes = getActivity().getResources().getColor(R.color.logout_red);
        int fourthColorRes = getActivity().getResources().getColor(R.color.alrerel_theme_color);

        mSwipeRefreshLayout.setColorSchemeColors(
                firstColorRes, secondColorRes, thirdColorRes, fourthColorRes);

        // Any scroll state change hides the keyboard, when the fragment is still attached.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Activity activity = getActivity();
                if (activity != null) {
                    Ui.hideKeyboard(activity);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only with the first row visible, outside search and
                // outside the company view.
                if (firstVisibleItem == 0 && !isSearchActive && !mShowMyCompany) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

            }
        });
        // Long presses on rows open the contact context menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /**
     * The list is rebuilt only when no detail screen was just opened and no search text is held,
     * so returning from a chat keeps its rows and an active search keeps its results.
     */
    @Override
    public void onResume() {
        super.onResume();

        provideActionBarItems();
        if (!isDetailedClicked && TextUtils.isEmpty(mSearchText)) {
            initializeViewOnResume();
        }
        isDetailedClicked = false;

        // A verified company email hides the corporate prompt; the verified label is filled here
        // only if companyName was still null, using the same mode rule as onCreateView.
        if (PrefHelper.isCompanyEmailVerified()) {
            showCorporateLayout(false);
            if (companyName == null) {
                companyName = PrefHelper.getCompanyName();
                if (companyName == null  ||
                        (showMode == SHOW_MODE_ALREREL_ONLY
                                || mIsForSendContact || isForShareAction)) {
                    ;
                } else {
                    verifiedView.setText(String.format(AlrerelApp.getContext().getString(R.string.verified_user),
                            PrefHelper.getCompanyName()));

                    verifiedView.setVisibility(View.VISIBLE);
                    verifiedViewContainer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            showCorporateLayout(true);
        }
        // Reapplies the search-mode visibility so the action bar and labels match isSearchActive
        // after returning.
        toggleButtonsWhenSearching(isSearchActive);
    }

    /**
     * Besides reporting, clears the field when a search runs; the cleared text triggers query(""),
     * which ends the search. Returns true only in that case.
     */
    @Override
    public boolean isSearchActive() {
        boolean result = false;
        if (isSearchActive) {
            searchView.setText("");
            result = true;
        }

        return result;
    }

    RelativeLayout mCorporateLayout;
    /**
     * Shows or hides the corporate verification prompt bound in onCreateView.
     */
    public void showCorporateLayout(boolean value){
        if (value) {
            mCorporateLayout.setVisibility(View.VISIBLE);
        } else {
            mCorporateLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Chooses between first load, reload and cached view. Example: company view with the
     * recent-company-card preference set restarts loader 0 and clears the preference; a loaded
     * view shows its cache; all-contacts view not loaded while company is loaded does nothing.
     */
    private void initializeViewOnResume() {
        if (!mMyCompanyLoaded && !mAllContactLoaded) {
            //Very first time
            getLoaderManager().initLoader(0, null, this);
        } else if (mShowMyCompany) {
            //For company contacts
            if (PrefHelper.isResentCompanyCardUpdated()) {
                getLoaderManager().restartLoader(0, null, this);
                PrefHelper.setResentCompanyCardUpdated(false);
            } else {
                if (!mMyCompanyLoaded) {
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    notifiedViewChanged();
                }
            }
        } else if (mAllContactLoaded) {
            notifiedViewChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Turns block sizes into header positions in the wrapped list, where each earlier header takes
     * one position.
     */
    private void setRecentSections() {
        int recentRange = 0;
        // Example: 2 recent, 3 address book, 7 rows in all gives Recent at 0, Address Book at 3
        // (header 0, rows 1-2) and Others at 2 + 3 + 2 = 7.
        int addressBookRange = (addressBookContactsCount > 0) ? recentContactsCount + 1 : -1;
        int othersRange = (recentContactsCount + addressBookContactsCount == recentContacts.size()) ?
                -1 : recentContactsCount + addressBookContactsCount + 1 + 1;


        // With no address-book block, Others follows the recent rows and one header. Example: 2
        // recent of 5 rows puts Others at 3.
        if (addressBookContactsCount == 0) {
            othersRange--;
        }
        // All rows recent keeps only the Recent header; no recent rows shift the other headers up
        // by one. Example: 0 recent, 3 address book, 5 rows gives Address Book at 0 and Others at
        // 4.
        if (recentContacts.size() == recentContactsCount) {
            recentRange = 0;
            addressBookRange = -1;
            othersRange = -1;
        } else if (recentContactsCount == 0 ){
            recentRange = -1;
            addressBookRange--;
            othersRange--;
        }

        // Sections are rebuilt from scratch on every call, and a negative position leaves that
        // section out. Others is never shown in Alrerel-only mode.
        mSectionAdapter.getmSections().clear();
        mSectionAdapter.setSectionFlags(false, isSearchActive);
        if (recentRange == 0) {
            mSectionAdapter.getmSections().put(
                    AlrerelApp.getContext().getString(R.string.recent_section_label), 0);
        }

        if (addressBookRange >= 0 ) {
            mSectionAdapter.getmSections().put(
                    "Address Book", addressBookRange);
        }

        if (othersRange >= 0 && showMode != SHOW_MODE_ALREREL_ONLY) {
            mSectionAdapter.getmSections().put(
                    "Others", othersRange);
        }

    }

    /**
     * Later calls keep the ListView's adapter and only replace items and headers; the first call
     * builds the wrapper. Later calls set recentContacts as the items in every mode.
     */
    private void setupAdapter() {
        if (getListAdapter() != null) {
            Timber.d("Adapter is already set, updating its data %s" + recentContacts.size());

            EasyAdapter<AlrerelContact> adapter = ((EasyAdapter<AlrerelContact>)mSectionAdapter.getListAdapter());
            if (adapter != null) {
                adapter.setItems(recentContacts);
                setRecentSections();
                mSectionAdapter.notifyDataSetChanged();
            }
        } else {
            mSectionAdapter = getWrappedSectionAdapter();
            setListAdapter(mSectionAdapter);
            setRecentSections();
            mSectionAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Share and Alrerel-only modes use ShareContactListHolder rows over mAllAlrerelContacts; other
     * modes use ContactListHolder rows over recentContacts, with headers from
     * contacts_section_header.
     */
    private SearchAdapter<AlrerelContact> getWrappedSectionAdapter() {

        Timber.d("size of all contacts--->" + mAllAlrerelContacts.size());
        EasyAdapter<AlrerelContact> listAdapter = null;
        if (isForShareAction || showMode == SHOW_MODE_ALREREL_ONLY ) {
            listAdapter = new EasyAdapter<>(getActivity(), ShareContactListHolder.class,
                    mAllAlrerelContacts);
        } else {
            listAdapter = new EasyAdapter<>(getActivity(), ContactListHolder.class, recentContacts);
        }
        SearchAdapter<AlrerelContact> adapter =
                new SearchAdapter<>(getActivity(),
                        listAdapter, R.layout.contacts_section_header, R.id.title);
        return adapter;
    }

    /**
     * Callbacks that choose address-book criteria unless searching, sharing or in Alrerel-only
     * mode. Their onLoadFinished stores the raw result, markers included, in mAllContacts and
     * updates the view only outside the company view.
     */
    private LoaderManager.LoaderCallbacks<List<AlrerelContact>> mAllContactLoaderCallback =
            new LoaderManager.LoaderCallbacks<List<AlrerelContact>>() {
                @Override
                public Loader<List<AlrerelContact>> onCreateLoader(int id, Bundle bundle) {
                    AllContactsFragment.this.onLoadingView(true, getString(R.string.loading_please_wait));
                    mSwipeRefreshLayout.setEnabled(false);

                    ContactsLoader.Criteria criteria = ContactsLoader.Criteria.ADDRESS_BOOK;
                    if (bundle != null) {
                        String searchText = bundle.getString("searchText", "");
                        if (!TextUtils.isEmpty(searchText)) {
                            criteria = ContactsLoader.Criteria.SEARCH;
                        }
                    } else {
                        if (isForShareAction) {
                            criteria = ContactsLoader.Criteria.RECENTLY_CONTACTED_ALREREL_USERS_FOR_SHARE;
                        } else if (showMode == SHOW_MODE_ALREREL_ONLY ) {
                            criteria = ContactsLoader.Criteria.ALREREL_ONLY;
                        }
                    }

                    return new ContactsLoader(getActivity(), criteria, Optional.fromNullable(bundle).or(new Bundle()).getString("searchText"));
                }

                @Override
                public void onLoadFinished(Loader<List<AlrerelContact>> loader,
                                           List<AlrerelContact> alrerelContacts) {
                    mAllContacts = alrerelContacts;
                    mAllContactLoaded = true;
                    if (!mShowMyCompany) {
                        updateViewOnLoadFinished(alrerelContacts);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<AlrerelContact>> loader) {

                }
            };


    /**
     * Every load shows the progress panel and disables pull-to-refresh until
     * updateViewOnLoadFinished re-enables it. A missing "searchText" key gives the loader a null
     * search text.
     */
    @Override
    public Loader<List<AlrerelContact>> onCreateLoader(int loaderId, Bundle args) {
        start = Utils.startTime();

        AllContactsFragment.this.onLoadingView(true, getString(R.string.loading_please_wait));
        mSwipeRefreshLayout.setEnabled(false);
        return new ContactsLoader(getActivity(), getContactLoadCriteria(args),
                Optional.fromNullable(args).or(new Bundle()).getString("searchText"));
    }


    /**
     * Search text takes precedence over the "addressbook" key, and arguments carrying neither give
     * null. Without arguments the current view picks the criteria: company, share, Alrerel-only,
     * and otherwise the recently contacted list.
     */
    private ContactsLoader.Criteria getContactLoadCriteria(Bundle args) {
        ContactsLoader.Criteria criteria = null;
        if (args != null) {
            String searchText = args.getString("searchText", "");
            if (!TextUtils.isEmpty(searchText)) {
                criteria = ContactsLoader.Criteria.SEARCH;
            } else if (args.containsKey("addressbook")) {
                criteria = ContactsLoader.Criteria.ADDRESS_BOOK;
            }
        } else {
            if (mShowMyCompany) {
                criteria = ContactsLoader.Criteria.COMPANY;
            } else if (isForShareAction) {
                criteria = ContactsLoader.Criteria.RECENTLY_CONTACTED_ALREREL_USERS_FOR_SHARE;
            } else if (showMode == SHOW_MODE_ALREREL_ONLY) {
                criteria = ContactsLoader.Criteria.ALREREL_ONLY;
                // An Alrerel-only load also hides the verified label.
                if (verifiedViewContainer != null) {
                    verifiedViewContainer.setVisibility(View.GONE);
                }
            } else {
                criteria = ContactsLoader.Criteria.RECENTLY_CONTACTED_20;
            }
        }
        return criteria;
    }

    /**
     * Splits the loader result into recent, address-book and remaining contacts and removes the
     * null boundary markers from a copy, so the copy then holds contacts only and the loader's
     * result keeps its markers. Example: [A, B, null,
     * C, D, null, E] gives recentContactsCount 2, then [A, B, C, D, null, E],
     * addressBookContactsCount 4 - 2 = 2, and finally [A, B, C, D, E].
     */
    @Override
    public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> alrerelContacts) {

        Timber.d("^^^ Is show my company " + mShowMyCompany);
        Timber.d("^^^ AllContactsFragment :: Load Finished :: Time taken :: " + Utils.timeElapsed(start));
        alrerelContacts = Lists.newArrayList(alrerelContacts);
        // Null entries separate the recent, address book and other contacts
        recentContactsCount = alrerelContacts.indexOf(null);
        // indexOf gives -1 when no marker exists; recentContactsCount then becomes 0 and
        // addressBookContactsCount keeps the value from the previous load.
        if (recentContactsCount >= 0 ) {
            alrerelContacts.remove(recentContactsCount);
            if (alrerelContacts.indexOf(null) >= 0 ) {
                // Address book contacts present
                addressBookContactsCount = alrerelContacts.indexOf(null) - recentContactsCount;
                alrerelContacts.remove(addressBookContactsCount + recentContactsCount);
            } else {
                // Without a second marker, the tail counts as address book only when its first row
                // has a non-zero raw contact id; otherwise all of it is others. An empty tail
                // leaves the count unchanged.
                if (alrerelContacts.size() > recentContactsCount) {
                    if (alrerelContacts.get(recentContactsCount).getRawContactId() != 0) {
                        addressBookContactsCount = alrerelContacts.size() - recentContactsCount;
                    } else {
                        addressBookContactsCount = 0;
                    }
                }
            }
        } else {
            //No recent contacts found.
            recentContactsCount = 0;
        }
        recentContacts.clear();

        recentContacts.addAll(alrerelContacts);
        // Search loads are not cached, so notifiedViewChanged never restores search rows.
        if (mSearchText == null) {
            if (mShowMyCompany) {
                mMyCompanyLoaded = true;
                mMyCompanyRows = alrerelContacts;
                mMyCompanySections = new int[] {recentContactsCount, addressBookContactsCount};
            } else {
                mAllContactLoaded = true;
                mAllContactsRows = alrerelContacts;
                mAllContactsSections = new int[] {recentContactsCount, addressBookContactsCount};
            }
        }

        if (mShowMyCompany) {
            mMyCompanyContacts = alrerelContacts;
        } else {
            // subList is a view over alrerelContacts, not a copy, and leaves out the recent block.
            // The company list keeps the whole list, recent entries included.
            mAllContacts = alrerelContacts.subList(recentContactsCount, alrerelContacts.size());
        }

        updateViewOnLoadFinished(alrerelContacts);

        Timber.d("^^^ AllContactsFragment :: " +
                "After mSwipeRefreshLayout call :: Time taken since the" +
                " beginning :" + Utils.timeElapsed(start));
    }

    /**
     * The sync footer stays while contacts are unsynced and is removed once they are. Re-enabling
     * pull-to-refresh comes after setContactData, so it overrides the disable done by setEmptyText
     * for an empty list.
     */
    private void updateViewOnLoadFinished(List<AlrerelContact> alrerelContacts) {
        if (!PrefHelper.isContactsSynced()) {
            setFooterView();
        } else {
            hideFooterView();
        }

        setContactData(alrerelContacts);
        AllContactsFragment.this.onLoadingView(false, null);

        if (mShowMyCompany) {
        }
        mSwipeRefreshLayout.setEnabled(true);
    }

    /**
     * Restores the chosen view's cached rows and section counts. Callers check the matching loaded
     * flag first, because the section arrays stay null until an unfiltered load of that view
     * finishes.
     */
    private void notifiedViewChanged() {
        int[] sections = mShowMyCompany ? mMyCompanySections : mAllContactsSections;
        recentContactsCount = sections[0];
        addressBookContactsCount = sections[1];
        recentContacts.clear();
        recentContacts.addAll(mShowMyCompany ? mMyCompanyRows : mAllContactsRows);
        // setContactData receives the company rows or mAllContacts, while the normal-mode adapter
        // shows the recentContacts filled just above.
        if (mShowMyCompany) {
            setContactData(mMyCompanyContacts);
        } else {
            setContactData(mAllContacts);
        }
    }

    /**
     * Moves Alrerel users to the front and keeps the relative order of both groups. Null entries
     * count as non-users and stay in the rest. Example: [a, U1, b, U2] becomes [U1, U2, a, b].
     */
    private void addAlrerelUsersToTheTop() {
        if (!mAllAlrerelContacts.isEmpty()) {
            List<AlrerelContact> listAlrerelUsersOnly = Lists.newArrayList();

            ListIterator<AlrerelContact> iterator = mAllAlrerelContacts.listIterator();

            while (iterator.hasNext()) {
                AlrerelContact ac = iterator.next();
                boolean alrerelUser = (ac == null) ? false : ac.isAlrerelUser();
                boolean move2Top = alrerelUser;
                if (move2Top) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the scan.
                    iterator.remove();
                    listAlrerelUsersOnly.add(ac);
                }
            }
            Timber.d("Total alrerel only users added: "+listAlrerelUsersOnly.size());
            // Inserting the collected users at index 0 keeps their original order ahead of the
            // rest.
            mAllAlrerelContacts.addAll(0, listAlrerelUsersOnly);
        }
    }

    /**
     * Copies the input because addAlrerelUsersToTheTop removes and reinserts entries, and a null
     * input becomes an empty list. The list view's scroll state is saved before the adapter is
     * rebuilt and restored afterwards, so the scroll position survives the refresh.
     */
    private void setContactData(List<AlrerelContact> alrerelContacts) {
        if (alrerelContacts == null) {
            mAllAlrerelContacts = Lists.newArrayList();
        } else {
            List<AlrerelContact> mutableList = Lists.newArrayList(alrerelContacts);
            mAllAlrerelContacts = mutableList;
        }
        addAlrerelUsersToTheTop();
        Parcelable state = null;
        // getListView throws IllegalStateException before the content view exists; each step is
        // guarded on its own so a failed save still lets the list be shown.
        try {
            state = getListView().onSaveInstanceState();
            setupAdapter();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        try {
            getListView().onRestoreInstanceState(state);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        // The list should now be shown.
        try {
            // The fade animation runs only when the fragment is resumed; otherwise the list
            // appears at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        // An empty list hides the bottom panel and picks the empty text by sync state; in the
        // company view with an unverified email the verification panel is shown as well.
        if (mAllAlrerelContacts.isEmpty()) {
            hideBottomPanel();
            if (!PrefHelper.isContactsSynced()) {
                setEmptyText(R.string.syncing_contacts);
            } else {
                setEmptyText(R.string.empty_contacts);
            }

            if (mShowMyCompany && !PrefHelper.isCompanyEmailVerified()) {
                hideBottomPanel();
                // If the company email is not verified, show the email panel
                toggleStub(true);
                if (PrefHelper.isContactsSynced()) {
                } else {
                    // Clearing the flag makes the next onResume load again instead of showing
                    // cached all-contacts rows.
                    mAllContactLoaded = false;
                }
            } else {
                toggleStub(false);
            }
        } else {
            Timber.i("AllContactsFragment SetContactData list "+mIsForSendContact);
            if (showMode != SHOW_MODE_ALREREL_ONLY ) {
            }
            // Send-contact mode hides every bottom control and the add and refresh menu items.
            if (mIsForSendContact) {
                hideBottomPanel();
                toggleButtonVisibility(false);
            } else {
                mDontSeeTextView.setVisibility(View.GONE);
                if (!PrefHelper.isCompanyEmailVerified()) {
                    mDiscoverCoWorkers.setVisibility(View.VISIBLE);
                } else {
                    mDiscoverCoWorkers.setVisibility(View.GONE);
                }
            }
            mInviteCoWorkers.setVisibility(View.GONE);

            // The verified company view shows the invite controls, overriding the choices made
            // above.
            if (mShowMyCompany && PrefHelper.isCompanyEmailVerified()) {
                mDontSeeTextView.setVisibility(View.VISIBLE);
                mInviteCoWorkers.setVisibility(View.VISIBLE);
                mDiscoverCoWorkers.setVisibility(View.GONE);
                toggleStub(false);
            }
        }
    }

    /**
     * Hides the button container and all three coworker controls in one step.
     */
    private void hideBottomPanel() {
        mButtonContainer.setVisibility(View.GONE);
        mDiscoverCoWorkers.setVisibility(View.GONE);
        mInviteCoWorkers.setVisibility(View.GONE);
        mDontSeeTextView.setVisibility(View.GONE);
    }

    /**
     * The email panel is inflated from its stub the first time it is shown; later calls find the
     * inflated panel by id and toggle it. Hiding before inflation does nothing, and once the stub
     * is gone panel_email_view must exist.
     */
    private void toggleStub(boolean show) {
        ViewStub stub = ButterKnife.findById(getActivity(), R.id.stub_email_view);
        View panel = null;

        if (stub == null) {
            panel = ButterKnife.findById(getActivity(), R.id.panel_email_view);
            panel.setVisibility((show) ? View.VISIBLE : View.GONE);
        } else {
            if (show) {
                panel = stub.inflate();
            }
        }


        // The panel is filled only when the profile has an email and the company email is
        // unverified: a PIN button label, the sent-to text naming the email, and a change link
        // opening VerifyEmailActivity with request 1000.
        String emailId = ProfileManager.getInstance().getEmail();
        if (!TextUtils.isEmpty(emailId)) {
            if (!PrefHelper.isCompanyEmailVerified() && panel != null) {
                Button btn = ButterKnife.findById(panel, R.id.verify_email);
                if (btn != null) {
                    btn.setText(R.string.verify_email_pin);
                }

                LinearLayout changeEmailLayout = ButterKnife.findById(panel, R.id.change_email_layout);
                if (changeEmailLayout != null) {
                    changeEmailLayout.setVisibility(View.VISIBLE);

                    TextView emailPinSent = ButterKnife.findById(panel, R.id.sent_email_pin);
                    if (emailPinSent != null) {
                        CharSequence email = Phrase.from(getActivity(), R.string.email_pin_sent)
                                .put("email_id", emailId)
                                .format();
                        emailPinSent.setText(email);
                    }

                    TextView changeWorkEmail = ButterKnife.findById(panel, R.id.change_work_email);
                    if (changeWorkEmail != null) {
                        changeWorkEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Ui.startActivity(getActivity(), VerifyEmailActivity.class, 1000);
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Skipped when the fragment is not attached, because getString needs a context.
     */
    @Override
    public void setEmptyText(int resId) {
        if (isAdded()) {
            CharSequence text = getString(resId);
            setEmptyText(text);
        }
    }

    /**
     * Shows the company empty variant, which ignores the text, or the all-contacts variant with
     * it; either way pull-to-refresh is disabled.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        ListView list = getListView();
        EmptyContactsView emptyView = (EmptyContactsView) ButterKnife.findById(getView(), android.R.id.empty);
        if (emptyView != null) {
            if (mShowMyCompany) {
                emptyView.showCompanyContactsEmptyView();
            } else {
                emptyView.showAllContactsEmptyView(text);
            }
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Same empty view without its image and add-contact button; any exception is swallowed so
     * search can go on.
     */
    private void setEmptyTextForSearchResult(CharSequence text) {
        try {
            setEmptyText(text);
            EmptyContactsView emptyView = (EmptyContactsView) ButterKnife.findById(getView(), android.R.id.empty);
            if (emptyView != null) {
                emptyView.findViewById(R.id.ivEmptyView).setVisibility(View.GONE);
                emptyView.findViewById(R.id.add_contact).setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * From the empty view: the company view opens the coworker invite dialog and shows progress on
     * the event's target button; otherwise the system add-contact screen opens.
     */
    public void onEventMainThread(final EmptyContactsView.AddOrInviteContactEvent event) {
        if (mShowMyCompany) {
            InviteCoworkersDialogFragment.show(getActivity(), new InviteCoworkersDialogFragment.InviteListener() {
                @Override
                public void onInvite(List<String> emails) {
                    sendCoworkerInvite(emails, new InviteAction() {
                        @Override
                        public void before() {
                            event.getTarget().setText(R.string.sending_invites);
                        }

                        @Override
                        public void success() {
                            event.getTarget().setText(R.string.invite_coworkers);
                            Ui.toast(getActivity(), R.string.invite_coworkers_success);
                        }

                        @Override
                        public void failure() {
                            event.getTarget().setText(R.string.invite_coworkers);
                            Ui.toast(getActivity(), R.string.invite_coworker_failed);
                        }
                    });
                }
            });
        }
        else {
            addContactToPhonebook();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AlrerelContact>> loader) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The filter menu needs the activity, so it is built once the fragment is attached.
        mContactFilterMenu = new ContactFilterMenu(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContactUpdatedReceiver.unregister();
        mCompanyContactSavedReceiver.unregister();
        // The static listener is cleared only if it still points here, so a newer fragment keeps
        // receiving avatar taps.
        if (listener == this) {
            listener = null;
        }
    }

    /**
     * In a TabActivity it returns early unless this fragment's class is the current tab, so
     * another tab's action bar is left alone.
     */
    @Override
    public void provideActionBarItems() {
        Activity activity = getActivity();

        if (activity != null) {
            if (activity instanceof TabActivity) {
                TabActivity parent = (TabActivity) activity;
                if (!parent.isCurrentFragment(AllContactsFragment.this.getClass())) {
                    return;
                }
            }

            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);

                refreshActionBarTitle();
            }

        }
    }

    /**
     * Re-reads the stored company-view preference and switches the list to it.
     */
    public void onEventMainThread(ContactNavigation.ContactNavigationChangedEvent event) {
        toggleContactViews(isCompanyViewSelected());

    }

    /**
     * Needs the bound swipe layout, so it must not run before onCreateView has bound the views.
     */
    private void setmShowMyCompany(boolean mShowMyCompany) {
        this.mShowMyCompany = mShowMyCompany;
        mSwipeRefreshLayout.setEnabled(true);
    }

    /**
     * Switches between company and all contacts. Data that is already loaded is shown from cache
     * and a criteria change is broadcast. Unloaded data of either view is fetched by restarting
     * loader 0.
     */
    private void toggleContactViews(boolean isShowMyCompany) {

        setmShowMyCompany(isShowMyCompany);
        // Hides the email verification panel on every switch; setContactData may show it again.
        toggleStub(false);
        if (mShowMyCompany) {
            toggleButtonVisibility(false);

            if (mMyCompanyLoaded) {
                notifiedViewChanged();
                // The broadcast carries COMPANY criteria here and ADDRESS_BOOK below, the latter
                // selected by passing the "addressbook" key to getContactLoadCriteria.
                Ui.sendBroadcast(getActivity(), IntentFactory.criteriaChanged(getContactLoadCriteria(null), false));
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        } else {
            toggleButtonVisibility(true);
            if (mAllContactLoaded) {
                notifiedViewChanged();
                Bundle bundle = new Bundle();
                bundle.putString("addressbook", "true");
                Ui.sendBroadcast(getActivity(), IntentFactory.criteriaChanged(getContactLoadCriteria(bundle), false));
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
        refreshActionBarTitle();
    }

    /**
     * Sets the same all-contacts title in both views, and only while the fragment is visible.
     */
    private void refreshActionBarTitle() {
        if (!getUserVisibleHint()) {
            // The fragment is not visible now, so do nothing.
            Timber.w("Fragment not visible hence not setting title");
        } else {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(getResources().getString(R.string.all_contacts));
            }
        }
    }

    /**
     * Example: stored name N gives N, a space and the contacts string; no stored company gives the
     * my-company string.
     */
    public static String getDisplayCompanyName(Context context) {
        String companyName = PrefHelper.getCompanyName();
        if (companyName == null) {
            return context.getString(R.string.my_company);
        }
        return companyName + " " + context.getString(R.string.contacts);
    }


    /**
     * Keeps the screen on and shows the progress text while a request runs; RequestEndEvent undoes
     * both.
     */
    public void onEventMainThread(RequestStartEvent event) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AllContactsFragment.this.onLoadingView(true, getString(R.string.progress_bar_text));
    }

    public void onEventMainThread(RequestEndEvent event) {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AllContactsFragment.this.onLoadingView(false, null);
    }

    /**
     * Stores server user info, marks the first sync, announces the sync state and tells loader 0
     * its content changed. getLoader(0) is used without a null check, so loader 0 must already
     * exist.
     */
    public void onEventMainThread(ContactSyncSuccessEvent event) {
        LogUtils.crashlyticsLog("Contact Sync Success");
        mContactsManager.updateAlrerelInfo(event.getResult().getContacts());
        PrefHelper.setFirstSync();
        EventBus.getDefault().post(new AlrerelContactSyncEvent(PrefHelper.isContactsSynced()));
        final Loader<List<AlrerelContact>> contactsLoader = getLoaderManager().getLoader(0);
        contactsLoader.onContentChanged();
    }

    /**
     * Shows or hides the add and refresh items, when the menu exists.
     */
    private void toggleButtonVisibility(boolean visible) {
        if (mMenu != null) {
            MenuItem add = mMenu.findItem(R.id.add_to_contact);
            if (add != null) {
                add.setVisible(visible);
            }

            MenuItem refresh = mMenu.findItem(R.id.menu_refresh);
            if (refresh != null) {
                refresh.setVisible(visible);
            }
        }
    }

    /**
     * Opens group creation; the container is visible only in Alrerel-only mode.
     */
    @OnClick(R.id.createGroupContainer)
    public void createGroup() {
        final Intent groupsIntent = new Intent(getActivity(), GroupsCreateActivity.class);
        startActivity(groupsIntent);
    }

    /**
     * Stores the company choice first because toggleContactViews reads it back through
     * isCompanyViewSelected.
     */
    @OnClick(R.id.discover_coworkers_container)
    public void displayCompanyContacts() {
        PrefHelper.setCompanyViewSelected(true);
        toggleContactViews(isCompanyViewSelected());
        mDiscoverCoWorkers.setVisibility(View.GONE);
    }

    /**
     * Reads the stored preference shared with the rows, ContactFilter and the options menu.
     */
    public static boolean isCompanyViewSelected() {
        return PrefHelper.isCompanyViewSelected();
    }

    @OnClick(R.id.invite_coworkers)
    public void inviteCompanyContacts() {
        Intent inviteUsersIntent = new Intent(getActivity(), InviteUsersActivity.class);
        startActivity(inviteUsersIntent);
    }

    /**
     * Builds one EmailInviteRequest per email in order. before runs synchronously; success or
     * failure runs when the API callback fires.
     */
    public void sendCoworkerInvite(List<String> emails, final InviteAction callback) {
        List<EmailInviteRequest> requests =
                FluentIterable.from(emails).transform(new Function<String, EmailInviteRequest>() {
                    @Nullable
                    @Override
                    public EmailInviteRequest apply(@Nullable String email) {
                        return new EmailInviteRequest(email);
                    }
                }).toList();

        callback.before();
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


    /**
     * In the all-contacts view a pull re-reads device contacts. In the company view it needs
     * network and a finished contact sync, then starts a company user sync with 20 unless one
     * runs; a missing company id only stops the spinner. Long.parseLong throws for a non-numeric
     * id.
     */
    @Override
    public void onRefresh() {
        if (!mShowMyCompany) {
            refreshDeviceContacts();
        } else {
            if (Utils.isNetworkAvailable(getActivity())) {
                if (PrefHelper.isContactsSynced()) {
                    if (mShowMyCompany) {
                        String companyId = PrefHelper.getCompanyId();

                        if (TextUtils.isEmpty(companyId)) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            if (!PrefHelper.isCompanyContactsSyncing()) {
                                ContactsController.instance().syncCompanyUsers(Long.parseLong(companyId), 20, false);
                            } else {
                                disableRefresh();
                            }
                        }
                    } else {
                        if (!PrefHelper.isCompanyContactsSyncing()) {
                            ContactsController.instance().getNewAlrerelContacts();
                        } else {
                            disableRefresh();
                        }
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Ui.toast(getActivity(), R.string.no_network_message);
            }
        }
    }

    /**
     * Re-reads device contacts and syncs unsynced ones on the thread pool, with the spinner
     * running from before the work until it ends; nothing runs when the preference disallows
     * device sync.
     */
    private void refreshDeviceContacts() {
        if (PrefHelper.shouldSyncDeviceContacts()) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    DeviceContactsObserver.refreshContacts();
                    return DeviceContactsObserver.syncUnsyncedContacts();
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Tells the user contacts are still loading and stops the spinner when a company sync is
     * already running.
     */
    private void disableRefresh() {
        Toast.makeText(getActivity(), getResources().getString(R.string.loading_contacts), Toast.LENGTH_SHORT).show();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The new-members request finished, so the spinner stops; the failure handler below does the
     * same.
     */
    public void onEventMainThread (NewAlrerelMembersEvent event) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void onEventMainThread (NewAlrerelMembersFailedEvent event) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private View mFooterView;

    /**
     * Removes the sync footer only once contacts are synced.
     */
    private void hideFooterView() {
        if (mFooterView != null && PrefHelper.isContactsSynced()) {
            getListView().removeFooterView(mFooterView);
            mFooterView = null;
        }
    }

    /**
     * Sync errors go to the shared Retrofit error handler with this activity.
     */
    public void onEventMainThread(ContactSyncErrorEvent event) {
        GenericRetrofitErrorHandler handler = new GenericRetrofitErrorHandler(getActivity());
        handler.handle(event.getError());
    }

    /**
     * Company contact errors and sync success both just stop the spinner, when the layout exists.
     */
    public void onEventMainThread(CompanyContactsErrorEvent event) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void onEventMainThread(CompanyContactSyncSuccessEvent event) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Keeps the menu for later visibility changes; the filter item is always hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_menu, menu);
        mMenu = menu;
        MenuItem mi = mMenu.findItem(R.id.contact_filter);
        mi.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The add item is removed in share and Alrerel-only modes, and add and refresh are hidden
        // in company view.
        if (isForShareAction || showMode == SHOW_MODE_ALREREL_ONLY) {
            menu.removeItem(R.id.add_to_contact);
        }
        boolean showAddButton = true;
        if (isCompanyViewSelected()) {
            showAddButton = false;
        }
        toggleButtonVisibility(showAddButton);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The company view reloads loader 0 without search text; the all-contacts view clears the
     * adapter filter, which republishes the cached list.
     */
    private void onSearchClose() {
        mSearchText = null;
        if (mShowMyCompany) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            if (mSectionAdapter != null) {
                mSectionAdapter.getFilter().filter(null);
            }
        }
        isSearchActive = false;
    }

    /**
     * Listens for the company-contact-saved local broadcast. With no company sync in progress the
     * spinner stops; otherwise saved contacts are reloaded through loadContactsAfterSave.
     */
    public class CompanyContactSavedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean isContactsSyncing = PrefHelper.isCompanyContactsSyncing();

            if (!isContactsSyncing) {
                stopRefreshAfterSync();
            }
            else {
                LogUtils.d(getClass().getName(), "reloading...");
                mContactsManager.loadContactsAfterSave().onSuccess(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
                        if (!isContactsSyncing) {
                            stopRefreshAfterSync();
                        }
                        return null;
                    }
                });
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alrerel.action.COMPANY_CONTACT_SAVED");
            Ui.listenBroadcast(getActivity(), CompanyContactSavedReceiver.this, filter);
        }

        public void unregister() {
            Ui.unlistenBroadcast(getActivity(), CompanyContactSavedReceiver.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        switch (item.getItemId()) {
            case R.id.contact_filter:
                mContactFilterMenu.show();
                break;
            case R.id.add_to_contact:
                addContactToPhonebook();
                break;

            case R.id.menu_refresh:
                refreshDeviceContacts();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Builds the rotating refresh image once, then restarts its endless rotation on each call.
     */
    private ImageView getActionView() {
        if (iv != null) {
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);
            return iv;
        } else {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iv = (ImageView) inflater.inflate(R.layout.iv_refresh, null);

            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);

            return iv;
        }
    }

    /**
     * Stops and removes any rotating action view and re-enables the refresh item;
     * ContactUpdatedReceiver calls it after contacts change.
     */
    private void updateRefreshButton() {
        if (mMenu != null) {
            MenuItem refresh = mMenu.findItem(R.id.menu_refresh);
            if (refresh != null) {
                if (refresh.getActionView() != null) {
                    refresh.getActionView().clearAnimation();
                    refresh.setActionView(null);
                }
                refresh.setEnabled(true);
            }
        }
    }

    /**
     * Opens the system editor for a new raw contact.
     */
    protected void addContactToPhonebook() {
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        startActivity(i);
    }

    /**
     * Without a company id, shows the personal count and returns. Otherwise refetches the company
     * count when the stored fetch time is 0 or stale, stores it and rewrites the label on the UI
     * thread.
     */
    private void checkAndFetchTotalCompanyContacts() {
        int lastCount = AlrerelApp.getPrefs().getInt("pref_company_contacts_count_fetched_at", 0);
        //If older than 24 hours then refetch
        final String companyId = PrefHelper.getCompanyId();
        if (TextUtils.isEmpty(companyId)) {
            LogUtils.crashlyticsLog("checkAndFetchTotalCompanyContacts is exited. Company Id does not exist");
            searchCountLabel.setText(String.format(AlrerelApp.getContext().getString(R.string.personal_contacts_search_count),
                    ContactsController.instance().getAllAddressBookContacts().size(),
                    ContactsController.instance().getBotsCount()));
            searchCountLabel.setText(searchCountLabel.getText().toString().replace(", 0 personal contacts", ""));
            searchCountLabel.setText(searchCountLabel.getText().toString().replace("0 personal contacts and ", ""));
            return;
        }
        // The stored time is in seconds, compared with currentTimeMillis / 1000. Example: a time
        // 90000 seconds ago exceeds 86400 and refetches; one 3600 seconds ago does not.
        if (lastCount == 0 ||
                ((System.currentTimeMillis() / 1000) - lastCount) > 86400L ) {
            //Fetch from Server
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The network call runs on the background thread; an exception ends the task
                    // and leaves the label unchanged.
                    final CompanyContactsCountResponse companyContactsResponse =
                            AlrerelApp.getApi().getCompanyContactsCount(companyId);
                    PrefHelper.setCompanyContactsCount(companyContactsResponse.company.users_count);
                    AlrerelApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchCountLabel.setText(String.format(AlrerelApp.getContext().getString(R.string.contacts_search_count),
                                    companyContactsResponse.company.users_count,
                                    ContactsController.instance().getAllAddressBookContacts().size(),
                                    ContactsController.instance().getBotsCount()));
                            searchCountLabel.setText(searchCountLabel.getText().toString().replace(", 0 personal contacts", ""));
                            searchCountLabel.setText(searchCountLabel.getText().toString().replace("0 personal contacts and ", ""));
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Runs performFiltering on the Filter's worker thread. An empty constraint returns the current
     * view's cached list; other text joins name prefix matches with owners of matching emails,
     * removes duplicates and sorts others after address book.
     */
    public class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AlrerelContact> alrerelContacts = null;
            FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                if (mShowMyCompany) {
                    results.values = mMyCompanyContacts;
                    results.count = mMyCompanyContacts.size();
                } else {
                    results.values = mAllContacts;
                    results.count = mAllContacts.size();
                }
            } else {
                try {
                    Dao<AlrerelContact, ?> contactDao = DBHelper.getDao(AlrerelContact.class);
                    QueryBuilder<AlrerelContact, ?> nameQuery = contactDao.queryBuilder();
                    // The text is bound through SelectArg, so it is not parsed as SQL; % and _
                    // inside it still act as LIKE wildcards.
                    nameQuery.where().like("firstname", new SelectArg(constraint + "%"))
                            .or().like("lastname", new SelectArg(constraint + "%"))
                            .or().like("displayName", new SelectArg(constraint + "%"));

                    alrerelContacts = nameQuery.query();

                    final Dao<ContactEmail, ?>  contactEmailsDao = DBHelper.getDao(ContactEmail.class);
                    final QueryBuilder<ContactEmail, ?> contactEmailQueryBuilder = contactEmailsDao.queryBuilder();

                    contactEmailQueryBuilder.where().like("email", new SelectArg(constraint + "%"));
                    contactEmailQueryBuilder.query();

                    List<ContactEmail> contactEmailList = contactEmailQueryBuilder.query();
                    for (ContactEmail ce : contactEmailList) {
                        if (!alrerelContacts.contains(ce.getContact())) {
                            alrerelContacts.add(ce.getContact());
                        }
                    }

                    alrerelContacts = ContactsLoader.removeDuplicateContacts(alrerelContacts);
                    ContactsLoader.sortOthersAfterAddressBook(alrerelContacts);

                    results.count = alrerelContacts.size();
                    results.values = alrerelContacts;
                } catch (Exception e) {
                    LogUtils.crashlyticsLog(e);
                    e.printStackTrace();
                }

            }

            return results;
        }

        /**
         * Runs on the UI thread. Results apply only while a search is active and the constraint
         * still equals mSearchText. Example: typing "ab" then "abc" quickly drops the late "ab"
         * result. Any non-empty search stores the company-view preference as false.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (TextUtils.isEmpty(constraint)) {
                PrefHelper.setCompanyViewSelected(mShowMyCompany);
            } else {
                PrefHelper.setCompanyViewSelected(false);
            }

            if (isSearchActive && mSearchText != null && mSearchText.equals(constraint)) {
                if (results != null && results.values != null) {
                    mAllAlrerelContacts = (List<AlrerelContact>) results.values;

                    updateSearchResults(null, mAllAlrerelContacts);
                }
            }
        }
    }

    /**
     * Section wrapper that supplies one lazily built ContactFilter and keeps sections when a
     * search starts, since this fragment rebuilds them itself. The constructor takes the company
     * and search flags as they are at creation.
     */
    public class SearchAdapter<T> extends SimpleSectionAdapter<T> implements Filterable {
        ContactFilter mFilter;

        public SearchAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId, int sectionHeaderTitleTextViewId) {
            super(context, listAdapter, sectionHeaderLayoutId, sectionHeaderTitleTextViewId, mShowMyCompany, isSearchActive, false);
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
     * On the contact-joined local broadcast both loaded flags are cleared, so toggleContactViews
     * restarts loader 0 for the current view instead of showing the cache.
     */
    public class ContactUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mMyCompanyLoaded = false;
            mAllContactLoaded = false;
            if (getActivity() != null) {
                toggleContactViews(mShowMyCompany);
            }
            updateRefreshButton();

        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alrerel.acton.CONTACT_JOINED");
            Ui.listenBroadcast(getActivity(), ContactUpdatedReceiver.this, filter);
        }

        public void unregister() {
            Ui.unlistenBroadcast(getActivity(), ContactUpdatedReceiver.this);
        }
    }

    /**
     * Marks the search active and hides the bottom buttons outside Alrerel-only mode.
     */
    @Override
    public void onSearchOpened() {
        isSearchActive = true;
        if (showMode != SHOW_MODE_ALREREL_ONLY) {
            mButtonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the same path as clearing the field by hand.
     */
    @Override
    public void onSearchClosed() {
        query("");
    }

    /**
     * Each call starts from empty server and local result lists. Blank text after trim restores
     * the unfiltered rows and headers; other text starts the company search when the host supports
     * it plus the local database filter, and hides the header controls. Nothing happens before the
     * adapter exists.
     */
    public void query(String query) {
        serverSearchResults.clear();
        localSearchResults.clear();

        if (mSectionAdapter != null) {
            if (TextUtils.isEmpty(query.trim())) {
                isSearchActive = false;
                mSearchText = null;
                if (mSectionAdapter != null) {
                }

                EasyAdapter<AlrerelContact> adapter = ((EasyAdapter<AlrerelContact>) mSectionAdapter.getListAdapter());
                adapter.setItems(recentContacts);
                mSectionAdapter.setSectionFlags(mShowMyCompany, isSearchActive);
                setRecentSections();
                mSectionAdapter.notifyDataSetChanged();
                toggleButtonsWhenSearching(false);
            } else {
                Activity activity = getActivity();
                if (activity instanceof CompanyContactSearcher) {
                    companySearchOn = true;
                    CompanyContactSearcher contactSearcher = (CompanyContactSearcher)activity;
                    // Each keystroke sends a new request, replacing the previous one so that its
                    // late response is ignored.
                    contactSearchRequest = new ContactSearchRequest(query, 0 ,5);
                    contactSearchRequest.responseHandler = contactSearchResponseHandler;
                    contactSearcher.searchCompanyContact(contactSearchRequest);
                }

                isSearchActive = true;
                mSearchText = query;
                if (mSectionAdapter != null) {
                    mSectionAdapter.getFilter().filter(mSearchText);
                }
                toggleButtonsWhenSearching(true);
            }
        }
    }

    /**
     * Called off the UI thread. Responses are dropped when no search runs or their query differs
     * from the latest request; the check repeats on the UI thread because a new keystroke may
     * replace the request in between.
     */
    AlrerelMessengerService.SearchListener contactSearchResponseHandler
            = new AlrerelMessengerService.SearchListener() {
        @Override
        public void onSearchComplete(final ContactSearchResponse contactSearchResponse) {
            // Ignore responses for searches that are no longer current
            if (!isSearchActive) {
                return;
            }

            if (contactSearchRequest != null &&
                    contactSearchRequest.query.equals(contactSearchResponse.query)) {
                AlrerelApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactSearchRequest == null || !isSearchActive) {
                            return;
                        }
                        if (contactSearchRequest.query.equals(contactSearchResponse.query)) {
                            List<AlrerelContact> alrerelContacts =
                                    new ArrayList<>(contactSearchResponse.contacts.size());
                            int count = 0;
                            // Converts at most 40 server contacts into unsaved AlrerelContact
                            // rows. Example: 55 results give 40 rows, the loop breaking after the
                            // 40th.
                            for (Contact contact : contactSearchResponse.contacts) {
                                count++;
                                AlrerelContact alrerelContact =new AlrerelContact();
                                alrerelContact.setLayerId(contact.layerId);
                                alrerelContact.setAlrerelId(contact.alrerelId);
                                alrerelContact.setEmail(contact.email);
                                alrerelContact.setFirstName(contact.firstName);
                                alrerelContact.setLastName(contact.lastName);
                                alrerelContact.setPhone(contact.phone);
                                alrerelContact.setDisplayName(contact.firstName + " " + contact.lastName);
                                alrerelContact.setAvatar(true);
                                alrerelContacts.add(alrerelContact);
                                if (count == 40) {
                                    break;
                                }
                            }
                            companySearchOn = false;
                            updateSearchResults(alrerelContacts, null);
                        }
                    }
                });

            }
        }

        // Shows an empty server block with a retry row in place of company results.
        @Override
        public void onSearchFailed(int status) {
            if (!isSearchActive) {
                return;
            }
            AlrerelApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    companySearchOn = false;
                    updateSearchResults(serverSearchFailedResponse, null, true);
                }
            });
        }

    };

    private void updateSearchResults(List<AlrerelContact> serverSearchResults,
                                     List<AlrerelContact> localSearchResults) {

        updateSearchResults(serverSearchResults, localSearchResults, false);
    }

    /**
     * Merges server and local results, server block first, and rebuilds the headers. A null
     * argument keeps that source's stored list. A trailing null in the server block is the retry
     * row after failure, or the placeholder while a company search is pending.
     */
    private void updateSearchResults(List<AlrerelContact> serverSearchResults,
                                     List<AlrerelContact> localSearchResults,
                                     boolean showRetry) {
        if (serverSearchResults != null) {
            this.serverSearchResults.clear();
            this.serverSearchResults.addAll(serverSearchResults);
            if (showRetry) {
                this.serverSearchResults.add(null);
                mSectionAdapter.searchFailed = true;
            } else {
                mSectionAdapter.searchFailed = false;
            }
        } else {
            mSectionAdapter.searchFailed = false;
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
        // Counts bots and others (raw contact id 0) among local results; the rest count as address
        // book.
        int botContacts = 0; int others = 0;
        if (this.localSearchResults != null) {
            cumulativeSearchResults.addAll(this.localSearchResults);
            for (AlrerelContact alrerelContact : this.localSearchResults) {
                if (alrerelContact.isBotContact()) {
                    botContacts++;
                } else if (alrerelContact.getRawContactId() == 0){
                    others++;
                }
            }
        }


        EasyAdapter<AlrerelContact> adapter = ((EasyAdapter<AlrerelContact>)mSectionAdapter.getListAdapter());
        adapter.setItems(cumulativeSearchResults);
        mSectionAdapter.setSectionFlags(mShowMyCompany, isSearchActive);
        mSectionAdapter.getmSections().clear();

        // Get internal Section Indices
        int companyContact = 0;
        // Positions assume local results ordered address book, others, bots. Example: 3 server
        // rows and 6 local with 1 bot and 2 others give Company at 0, Address Book at 4, Others at
        // 4 + 1 + 6 - 2 - 1 = 8, and Bots at 11.
        int myContacts = (this.serverSearchResults.size() == 0) ? 0 : this.serverSearchResults.size() + companyContact + 1;
        int botsIndex = this.localSearchResults.size() + myContacts - botContacts + 1;

        // Set only those needed
        if (this.serverSearchResults.size() != 0) {
            mSectionAdapter.getmSections().put(
                    AlrerelApp.getContext().getString(R.string.company_contacts_label), companyContact);
        }

        if (this.localSearchResults.size() > 0) {
            if (this.localSearchResults.size() != botContacts) {
                if (others + botContacts == this.localSearchResults.size()) {
                    mSectionAdapter.getmSections().put("Others", myContacts);
                } else {
                    mSectionAdapter.getmSections().put("Address Book", myContacts);
                    if (others > 0) {
                        mSectionAdapter.getmSections().put("Others",
                                myContacts + 1 + this.localSearchResults.size() - others - botContacts);
                        botsIndex++;
                    }
                }
            }
        }

        if (botContacts != 0) {
            // When every local result is a bot, Bots takes the position right after the server
            // block.
            if (this.localSearchResults.size() == botContacts) {
                botsIndex--;
            }
            mSectionAdapter.getmSections().put("Bots", botsIndex);
        }

        // An empty merge shows the search empty text naming the query.
        if (cumulativeSearchResults == null || cumulativeSearchResults.size() == 0) {
            setEmptyTextForSearchResult(AlrerelApp.getContext().getString(R.string.no_contacts_found_with, mSearchText));
        }
        mSectionAdapter.notifyDataSetChanged();
    }

    /**
     * While searching, hides the count label, the verified label under the same mode rule as
     * onCreateView, the create-group container in Alrerel-only mode, mTabs when present and the
     * action bar; false shows them again.
     */
    private void toggleButtonsWhenSearching(boolean disable) {
        int status = disable ? View.GONE : View.VISIBLE;

        if (searchCountLabel != null) {
            searchCountLabel.setVisibility(status);
        }

        if (verifiedViewContainer != null && companyName != null
                && showMode != SHOW_MODE_ALREREL_ONLY
                && !mIsForSendContact && !isForShareAction) {
            verifiedViewContainer.setVisibility(status);
        }

        if (showMode == SHOW_MODE_ALREREL_ONLY) {
            mCreateGroupContainer.setVisibility(status);
        }

        if (mTabs != null ) {
            mTabs.setVisibility(status);
        }

        Activity activity = getActivity();
        if (activity != null && activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                if (disable) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
    }

    /**
     * Returns the pager of a TabActivity or ShareTabActivity host, otherwise null.
     */
    public ViewPager getViewPager() {
        Activity activity = getActivity();
        ViewPager pager = null;
        if (activity instanceof TabActivity) {
            return ((TabActivity)activity).getViewPager();
        } else if (activity instanceof ShareTabActivity) {
            return ((ShareTabActivity)activity).getViewPager();
        }
        return pager;
    }


    /**
     * Adds the sync footer once, as a non-selectable row; hideFooterView removes it after sync.
     */
    private void setFooterView() {
        if (mFooterView == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFooterView = inflater.inflate(R.layout.footer_layout, null, false);
            getListView().addFooterView(mFooterView, null, false);
        }
    }

    /**
     * Maps the raw list position through the section adapter to a data index. Null rows, such as
     * the search retry or pending-company row, return early.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, int unmappedPosition, long id) {
        Intent shareIntent = null;
        if (isForShareAction) {
            if (getActivity() instanceof ShareTabActivity) {
                ShareTabActivity parent = (ShareTabActivity) getActivity();
                shareIntent = parent.getShareIntent();
                parent.consumeShareIntent();
            }
        }
        // Check if the view selected is a header only then dont open the activity
        int position = mSectionAdapter.getIndexForPosition(unmappedPosition);

        if (position < mSectionAdapter.getListAdapter().getCount()) {
            AlrerelContact alrerelContact = (AlrerelContact) mSectionAdapter.getListAdapter().getItem(position);
            if (alrerelContact == null) {
                return;
            }
            if (alrerelContact.isAlrerelUser()) {
                // An Alrerel user is replaced by its alternate contact. One without a uuid is
                // looked up by layer id. When no stored contact exists, it gets a new GUID and is
                // saved. A failed save is only logged, and the click goes on with the unsaved
                // contact.
                alrerelContact = ContactsManager.getInstance().findAlternateContact(alrerelContact, false);
                if (alrerelContact.getUuid() == null) {
                    AlrerelContact ac = ContactsManager.getInstance()
                            .getContactByLayerId(alrerelContact.getLayerId());
                    if (ac == null) {
                        alrerelContact.setUuid(Utils.generateGUID());
                        try {
                            Dao<AlrerelContact, ?> alrerelContactDao = DBHelper.getDao(AlrerelContact.class);
                            alrerelContactDao.create(alrerelContact);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } else {
                        alrerelContact = ac;
                    }
                }
                Timber.e("Alternate Contact: %s", alrerelContact);
            }

            // In attach mode the tap posts the contact id and opens no screen.
            if ("contactAttach".equals(mContactAttach)) {

                try {
                    Timber.d("Clicked on contact: " + alrerelContact.toString());
                    EventBus.getDefault().post(new AttachContactEvent(alrerelContact.getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.crashlyticsLog(e);
                }
            } else {
                Timber.d("Clicked on contact: " + alrerelContact.toString() + " and position = " + position);
                alrerelContact.teleportEmailAndPhones();
                if (alrerelContact.isAlrerelUser()) {
                    // Users of type "default_bot" with a bot type other than "dev_managed" open
                    // the web channel intent; other users open a chat carrying any share intent.
                    if (alrerelContact.getType().equals("default_bot") && alrerelContact.getBotType() != null
                            && !alrerelContact.getBotType().equals("dev_managed")) {
                        Intent intent = ContactsManager.getInstance().getWebChannelIntent(alrerelContact, getActivity());
                        startActivity(intent);
                    } else {
                        ChatActivity.open(getActivity(), alrerelContact.getUuid(), alrerelContact, false, null, shareIntent);
                    }
                    // Share and Alrerel-only screens close after opening the chat.
                    if (isForShareAction || showMode == SHOW_MODE_ALREREL_ONLY) {
                        getActivity().finish();
                    }
                    // Marks that another screen opened, so the next onResume keeps the current
                    // list.
                    isDetailedClicked = true;
                } else if (alrerelContact.getEmail() != null) {
                    ChatActivity.open(getActivity(), 106, alrerelContact.getUuid(), alrerelContact);
                    isDetailedClicked = true;
                } else {
                    ContactInvitation ci = new ContactInvitation(getActivity());
                    ci.initialInvite(alrerelContact, 11);
                    isDetailedClicked = true;
                }
            }
        }
    }





    /**
     * Shows either the progress panel with its text or the list container, never both.
     */
    private void onLoadingView(boolean show, String arg) {
        if (show) {
            mFrameLayout.setVisibility(View.GONE);
            mProgressText.setText(arg);
            mProgressLayout.setVisibility(View.VISIBLE);
        } else {
            mProgressLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.VISIBLE);
            mProgressText.setText(arg);

        }

    }

    /**
     * Handles only events with origin 11, the value this screen passes to initialInvite. The
     * contact is found by id in a copy of mAllAlrerelContacts and marked invited. When no id
     * matches, index ends at the list size.
     */
    public void onEventMainThread(InvitationSuccessEvent event) {
        if (event.getFrom() == 11) {
            Toast.makeText(getActivity(), getString(R.string.invite_sent), Toast.LENGTH_SHORT).show();
            AlrerelContact alrerelContact = event.getAlrerelContact();
            alrerelContact.updateContactInvitedOn();
            int index = 0;
            List<AlrerelContact> contactList = Lists.newArrayList();
            contactList.addAll(mAllAlrerelContacts);
            for (AlrerelContact ac:contactList) {
                if (ac.getId() == alrerelContact.getId()) {
                    contactList.get(index).setInvitedOn(Utils.getTimeStampAsLong());
                    contactList.get(index).setContactInviting(false);
                    break;
                }
                index++;
            }

            // Swapping in the updated copy and calling setupAdapter refreshes the rows; the
            // selection is posted so it runs after the list has taken the new data.
            mAllAlrerelContacts = contactList;
            Ui.sendBroadcast(getActivity(), IntentFactory.emptyContactInvited());

            setupAdapter();
            final int position = index;
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(position);
                }
              },1);
        }
    }

    /**
     * Mirrors the success handler: clears invitedOn and the inviting flag of the matching contact,
     * sends no broadcast, then reselects its row.
     */
    public void onEventMainThread(InvitationFailureEvent event) {
        if (event.getFrom() == 11) {
            Toast.makeText(getActivity(), getString(R.string.invite_failed), Toast.LENGTH_SHORT).show();
            AlrerelContact alrerelContact = event.getAlrerelContact();
            int index = 0;
            List<AlrerelContact> contactList = Lists.newArrayList();
            contactList.addAll(mAllAlrerelContacts);
            for (AlrerelContact ac:contactList) {
                if (ac.getId() == alrerelContact.getId()) {
                    contactList.get(index).setInvitedOn(null);
                    contactList.get(index).setContactInviting(false);
                    break;
                }
                index++;
            }

            mAllAlrerelContacts = contactList;
            setupAdapter();
            final int position = index;
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(position);
                }
            },1);
        }
    }

    /**
     * A confirmed invite re-runs initialInvite with origin 11 for that contact.
     */
    public void onEventMainThread(InviteConfirmationEvent event) {
        if (event.getFrom() == 11) {
            AlrerelContact alrerelContact = event.getAlrerelContact();
            ContactInvitation ci = new ContactInvitation(getActivity());
            ci.initialInvite(alrerelContact, 11);
        }
    }

    /**
     * Switches to the company view as if the discover-coworkers panel were tapped.
     */
    public void onEventMainThread(CompanyContactsEvent event) {
        displayCompanyContacts();
    }

    /**
     * A newly assigned company hides the corporate prompt, refreshes the verified label under the
     * usual mode rule and refetches the company count.
     */
    public void onEventMainThread(CompanyAssignedEvent event) {
        showCorporateLayout(false);
        companyName = PrefHelper.getCompanyName();
        if (companyName == null  ||
                (showMode == SHOW_MODE_ALREREL_ONLY
                        || mIsForSendContact || isForShareAction)) {
            verifiedViewContainer.setVisibility(View.GONE);
        } else {
            verifiedView.setText(String.format(getString(R.string.verified_user),
                    PrefHelper.getCompanyName()));

            verifiedView.setVisibility(View.VISIBLE);
            verifiedViewContainer.setVisibility(View.VISIBLE);
        }

        checkAndFetchTotalCompanyContacts();
    }

    /**
     * getResultCode gives the sender's result for SMS_SENT: RESULT_OK becomes an invitation
     * success, anything else a toast and a failure.
     */
    public class SMSSentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    changeViewVisibility(intent, true);
                    break;
                default:
                    Toast.makeText(context, "Cannot send sms now. Try later", Toast.LENGTH_SHORT).show();
                    changeViewVisibility(intent, false);
            }
        }

    }

    /**
     * Only intents whose "from" extra is 11 become events; a null intent leaves from at -1 and
     * posts nothing. The contact comes from the Parceler-wrapped "contact" extra.
     */
    private void changeViewVisibility(Intent intent, boolean status) {
        AlrerelContact alrerelContact = null;
        int from = -1;
        if(intent != null) {
            alrerelContact = Parcels.unwrap(intent.getParcelableExtra("contact"));
            from = intent.getExtras().getInt("from");
        }
        if (from == 11) {
            if (status) {
                EventBus.getDefault().post(new InvitationSuccessEvent(alrerelContact, from));
            } else {
                EventBus.getDefault().post(new InvitationFailureEvent(alrerelContact, from));
            }
        }
    }

    /**
     * Sets the matching contact's inviting flag from the event, rebuilds the adapter and reselects
     * that row.
     */
    public void onEventMainThread(ContactInviteEvent event) {
        if (event.getFrom() == 11) {
            AlrerelContact alrerelContact = event.getAlrerelContact();
            int index = 0;
            List<AlrerelContact> contactList = Lists.newArrayList();
            contactList.addAll(mAllAlrerelContacts);
            for (AlrerelContact ac:contactList) {
                if (ac.getId() == alrerelContact.getId()) {
                    contactList.get(index).setContactInviting(event.isContactInviting());
                    break;
                }
                index++;
            }

            mAllAlrerelContacts = contactList;
            setupAdapter();
            final int position = index;
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(position);
                }
            },1);
        }
    }

    /**
     * Posts to the UI thread so a task continuation can call it; skipped when the layout or
     * activity is gone.
     */
    private void stopRefreshAfterSync() {
        if (mSwipeRefreshLayout != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Sections are the single characters of SideSelector.ALPHABET_STR, and a section maps to a
     * proportional position. Example: 26 sections and 100 items put section 13 at (int)(100 * 0.5)
     * = 50. Every position reports section 0.
     */
    public class IndexingArrayAdapter extends ArrayAdapter<String> implements SectionIndexer {

        /**
         * The pattern (?!^) matches the empty gap before each character except the first, so the
         * split yields one-character strings.
         */
        String[] mSections = TextUtils.split(SideSelector.ALPHABET_STR, Pattern.compile("(?!^)"));

        public IndexingArrayAdapter(Context context, int layoutResourceId, List<String> items) {
            super(context, layoutResourceId, items);
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        @Override
        public int getPositionForSection(int i) {
            return (int) (getCount() * ((float) i / mSections.length));
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }
    }

    /**
     * Call is removed when the contact has no phone numbers. Alrerel users lose invite and email.
     * Other contacts lose off-record and message, and email too when none is stored.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Activity activity = getActivity();
        activity.getMenuInflater().inflate(R.menu.contact_context_menu, menu);

        boolean hasPhoneNo;
        AlrerelContact alrerelContact = getClickedContact(menuInfo);
        // A null contact, such as a header, retry row or out-of-range position, gets an empty
        // menu.
        if (alrerelContact == null) {
            menu.clear();
            return;
        }

        hasPhoneNo = (alrerelContact.getcPhones().size() == 0) ? false : true;
        if (!hasPhoneNo) {
            menu.removeItem(R.id.contact_context_menu_call);
        }
        if (alrerelContact.isAlrerelUser()) {
            menu.removeItem(R.id.contact_context_invite);
            menu.removeItem(R.id.contact_context_menu_email);
        } else {
            menu.removeItem(R.id.contact_context_off_record);
            menu.removeItem(R.id.contact_context_menu_message);
            if (alrerelContact.getEmail() == null) {
                menu.removeItem(R.id.contact_context_menu_email);
            }
        }
    }

    /**
     * Maps the context-menu position through the section adapter; a missing adapter or a negative
     * or out-of-range index gives null.
     */
    private AlrerelContact getClickedContact(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        int newPosition = mSectionAdapter.getIndexForPosition(position);

        EasyAdapter<AlrerelContact> adapter = ((EasyAdapter<AlrerelContact>)mSectionAdapter.getListAdapter());
        return (adapter == null || newPosition < 0 || newPosition >= adapter.getCount())
                ? null : adapter.getItem(newPosition);
    }

    /**
     * Returns false when this fragment is not the visible one, so a menu selection can reach the
     * visible fragment instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }
        boolean result;
        AlrerelContact alrerelContact = getClickedContact(item.getMenuInfo());

        switch(item.getItemId()) {
            case R.id.contact_context_menu_message:

                ChatActivity.open(getActivity(), alrerelContact.getUuid(), alrerelContact, false, null, null);
                result = true;
                break;
            case R.id.contact_context_menu_email:
                ChatActivity.open(getActivity(), 106, alrerelContact.getUuid(), alrerelContact);
                result = true;
                break;
            // Places ACTION_CALL directly to the first phone number, which needs the call
            // permission; with no number nothing happens.
            case R.id.contact_context_menu_call:
                if (alrerelContact != null) {
                    String phoneNo = alrerelContact.getFirstPhoneNumber();
                    if(phoneNo != null)
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo)));
                }
                result = true;
                break;
            // Opens the details screen with request 655, passing both the contact id and the
            // Parceler-wrapped contact.
            case R.id.contact_context_menu_view_contact:
                Intent profileIntent = new Intent(getActivity(), ContactDetailsActivity.class);
                profileIntent.putExtra("contact_id", alrerelContact.getId());
                profileIntent.putExtra("contact", Parcels.wrap(alrerelContact));
                startActivityForResult(profileIntent, 655);
                result = true;
                break;
            case R.id.contact_context_off_record:
                startOffRecordConversation(alrerelContact);
                result = true;
                break;
            case R.id.contact_context_invite:
                ContactInvitation ci = new ContactInvitation(getActivity());
                ci.initialInvite(alrerelContact, 11);
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * For Alrerel users opens a secret chat in display mode 103, tied to the existing conversation
     * when getConversation returns one; other contacts get a toast.
     */
    private void startOffRecordConversation(AlrerelContact alrerelContact) {
        if (alrerelContact.isAlrerelUser()) {
            Conversation c = ConversationManager.getInstance().getConversation(alrerelContact.getUuid(),
                    alrerelContact.getLayerId(), true);
            if(c != null) {
                new Chat.Builder().isSecret(true).setMember(alrerelContact).
                        setConvTableId(c.getId()).setChatId(c.getUuid()).
                        setTitle(c.getConvName()).setDisplayMode(103).
                        build().start(getActivity());
            } else {
                new Chat.Builder().isSecret(true).setMember(alrerelContact).
                        setDisplayMode(103).build().start(getActivity());
            }
        } else {
            Toast.makeText(getActivity(), "Secret conversation is possible only with users on Alrerel.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The title is the upper-cased first character of the display name, else of the first name,
     * else empty.
     */
    class AlphabetSectionizer implements Sectionizer<AlrerelContact> {

        @Override
        public String getSectionTitleForItem(AlrerelContact alrerelContact) {
            String sectionTitle = "";
            String displayName = alrerelContact.getDisplayName();

            if (displayName != null && displayName.length() > 0) {
                if (displayName.toUpperCase().substring(0, 1).length() > 0) {
                    sectionTitle = displayName.toUpperCase().substring(0, 1);
                }
            } else if (alrerelContact.getFirstName() != null && alrerelContact.getFirstName().length() > 0) {
                sectionTitle = alrerelContact.getFirstName().toUpperCase().substring(0, 1);
            }

            return sectionTitle;
        }
    }
}
