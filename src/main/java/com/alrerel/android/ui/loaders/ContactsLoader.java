/*
 * Loads a list of contacts on a background thread for one selection criterion, picking, filtering,
 * de-duplicating and ordering entries from the contacts controller, the contacts manager, the
 * database and recent conversations. loadInBackground switches on mFilterType, and some criteria
 * insert null entries into the list as markers between groups. Each delivered result is cached in
 * mContacts. onStartLoading redelivers that cache and registers two broadcast receivers, whose
 * broadcasts call onContentChanged to trigger a reload. onReset cancels work, drops the cache and
 * unregisters the receivers, so the next start registers them again.
 */
package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import timber.log.Timber;

public class ContactsLoader extends AsyncTaskLoader<List<AlrerelContact>> {
    ContactsManager mContactsManager;
    ContactsController mContactsController;
    /**
     * Chosen at construction and replaced at runtime by a CRITERIA_SAVED broadcast; it is read
     * once at the top of each load, so a change affects only loads started afterwards.
     */
    Criteria mFilterType;
    /**
     * Only the three-argument constructor sets this; while it is null the SEARCH criterion returns
     * an empty list.
     */
    String mSearchText;

    /**
     * The last result passed to deliverResult, redelivered by onStartLoading and cleared by
     * onReset; null means there is no result yet, which forces a load on start.
     */
    List<AlrerelContact> mContacts;

    /**
     * Both receivers are created lazily by loadChangeMonitors and set back to null by
     * unloadChangeMonitors, so a null field means that receiver is not registered.
     */
    SystemIntentsReceiver mSysIntentObserver;
    IntraAppIntentsReceiver mAppIntentObserver;

    /**
     * Kept across starts so that only configuration changes since the previous check trigger a
     * reload.
     */
    final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

    /**
     * Positions matter: a CRITERIA_SAVED broadcast picks a value by index into values(), so
     * reordering or inserting constants changes which criterion an existing index selects.
     */
    public enum Criteria {
        ALL,
        COMPANY,
        SEARCH,
        ALREREL_ONLY,
        JOINED_ALREREL,
        ALREREL_OR_EMAIL,
        RECENTLY_CONTACTED_ALREREL_USERS_FOR_SHARE,
        ADDRESS_BOOK,
        COMPOSE,
        NON_ALREREL_COMPANY,
        RECENTLY_CONTACTED_20
    }

    /**
     * Creates an instance of the loader.
     */
    public ContactsLoader(Context context, Criteria filterType) {
        super(context);
        this.mContactsManager = ContactsManager.getInstance();
        this.mContactsController = ContactsController.instance();
        this.mFilterType = filterType;
    }

    public ContactsLoader(Context context, Criteria filterType, String searchText) {
        super(context);
        this.mContactsManager = ContactsManager.getInstance();
        this.mContactsController = ContactsController.instance();
        this.mFilterType = filterType;
        this.mSearchText = searchText;
    }


    /**
     * Runs on a worker thread and builds a new list for the current mFilterType; an unhandled
     * criterion yields an empty list. Some results contain null entries as section separators, so
     * anything reading them must allow null.
     */
    @Override public List<AlrerelContact> loadInBackground() {
        Timber.d("Loading Contacts: %s", mFilterType);
        // Called before any branch so every query below reads the database as it stands after this
        // call.
        ContactsManager.getInstance().deleteSelfFromDbIfExist();
        List<AlrerelContact> result = null;
        switch (mFilterType) {
            case ADDRESS_BOOK:
                // Until the contacts sync flag is set, the database copy of synced contacts is
                // used instead of the controller's address book.
                result = PrefHelper.isContactsSynced() ? mContactsController.getAllAddressBookContacts() : mContactsManager.fetchSyncedContactsFromDB();
                break;
            case ALL:
                long l = Utils.startTime();
                if(PrefHelper.isContactsSynced()) {
                    // The list is freshly created, so the block below runs on every synced ALL
                    // load and stores the address book count plus the company count, duplicates
                    // included.
                    List<AlrerelContact> companyContacts = Lists.newArrayList();

                    if(companyContacts.isEmpty()) {
                        companyContacts.addAll(mContactsController.getAllAddressBookContacts());
                        companyContacts.addAll(mContactsController.getAllCompanyContacts());
                        PrefHelper.setAllContactSize(companyContacts.size());
                    }

                    int recentlyJoinedSize = mContactsManager.recentlyJoinedAlrerel().size();
                    // Caps the stored count at 100: 130 recently joined contacts store 100, while
                    // 40 store 40.
                    PrefHelper.setRecentContactSize(Math.min(100, recentlyJoinedSize));
                    List<AlrerelContact> list;

                    try {
                        List<AlrerelContact> allContacts = DBHelper.getDao(AlrerelContact.class).queryForAll();
                        List<AlrerelContact> manager = ConversationManager.getInstance().getRecentContacts(20);
                        // The null entry separates every database contact from the recent contacts
                        // returned by getRecentContacts(20), which are appended after it; on a
                        // database error the whole result is an empty list.
                        allContacts.add(null);
                        allContacts.addAll(manager);
                        list = allContacts;
                    } catch (SQLException e) {
                        e.printStackTrace();
                        list = new ArrayList<AlrerelContact>();
                    }
                    result = list;

                } else {
                    result = mContactsManager.fetchSyncedContactsFromDB();
                }
                break;
            case COMPANY:
                Timber.d("^^^------ Fetching company contacts --------- ");
                // Without a verified company email this branch returns an empty list before
                // touching either contact source.
                if (!PrefHelper.isCompanyEmailVerified()) {
                    result = Lists.newArrayList();
                    break;
                }

                List<AlrerelContact> companyContacts = mContactsController.getAllCompanyContacts();
                // Falls back to the contacts manager only when the controller returns no company
                // contacts.
                if(companyContacts.isEmpty()) {
                    companyContacts = mContactsManager.getAllCompanyContacts();
                }
                result = companyContacts;
                break;
            case SEARCH:
                Timber.d("^^^------ Fetching search contacts --------- ");
                if (mSearchText != null) {
                    result = mContactsManager.search(mSearchText);
                } else {
                    result = Lists.newArrayList();
                }
                break;
            case ALREREL_ONLY:
                Timber.d("^^^------ Fetching Alrerel Only contacts --------- ");

                // Joins address book and company contacts, keeps only Alrerel users, sorts them by
                // first name and then drops duplicates; because de-duplication runs after sorting,
                // the entry that comes first in name order is the one kept.
                result = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllAddressBookContacts())
                        .append(mContactsController.getAllCompanyContacts())
                        .filter(new Predicate<AlrerelContact>() {
                            @Override
                            public boolean apply(@Nullable AlrerelContact input) {
                                return input != null && input.isAlrerelUser();
                            }
                        })
                        .toSortedList(customContactsComparator));

                break;
            case JOINED_ALREREL:
                result = mContactsManager.getAllAlrerelJoinedContacts();
                break;
            case ALREREL_OR_EMAIL:
                // Unlike ALREREL_ONLY, this list is not sorted. Address book entries come first,
                // then company entries, and the first occurrence of each duplicate is kept.
                result = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllAddressBookContacts())
                        .append(mContactsController.getAllCompanyContacts())
                        .filter(new Predicate<AlrerelContact>() {
                            @Override
                            public boolean apply(@Nullable AlrerelContact input) {
                                return input != null && (input.isAlrerelUser() || !TextUtils.isEmpty(input.getFirstEmail()));
                            }
                        }).toList());
                break;
            case RECENTLY_CONTACTED_ALREREL_USERS_FOR_SHARE:
                // Starts from recent conversation contacts. If contacts are not synced yet, this
                // is replaced by the database contacts with no sections at all.
                List<AlrerelContact> list = ConversationManager.getInstance().getRecentContacts(20);
                if(!PrefHelper.isContactsSynced()) {
                    list = mContactsManager.fetchSyncedContactsFromDB();
                } else {
                    List<AlrerelContact> addressBookContacts = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllAddressBookContacts())
                            .filter(new Predicate<AlrerelContact>() {
                                @Override
                                public boolean apply(@Nullable AlrerelContact input) {
                                    return input != null && input.isAlrerelUser();
                                }
                            }).toSortedList(customContactsComparator));

                    List<AlrerelContact> companyContacts1 = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllCompanyContacts())
                            .filter(new Predicate<AlrerelContact>() {
                                @Override
                                public boolean apply(@Nullable AlrerelContact input) {
                                    return input != null && input.isAlrerelUser();
                                }
                            }).toSortedList(customContactsComparator));

                    // Appends two sections after the recent contacts, each preceded by a null
                    // marker: address book Alrerel users in name order, then company Alrerel users
                    // reordered by sortOthersAfterAddressBook. The list returned by
                    // getRecentContacts is extended in place.
                    list.add(null);
                    list.addAll(addressBookContacts);
                    list.add(null);
                    list.addAll(sortOthersAfterAddressBook(companyContacts1));
                }

                result = list;
                break;
            case RECENTLY_CONTACTED_20:
                // Same layout as the share criterion, but neither section is limited to Alrerel
                // users and the company section keeps plain name order.
                List<AlrerelContact> recentlyContacted = ConversationManager.getInstance().getRecentContacts(20);
                if(!PrefHelper.isContactsSynced()) {
                    recentlyContacted = mContactsManager.fetchSyncedContactsFromDB();
                } else {
                    List<AlrerelContact> addressBookContacts = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllAddressBookContacts())
                            .toSortedList(customContactsComparator));

                    List<AlrerelContact> companyContacts1 = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllCompanyContacts())
                            .toSortedList(customContactsComparator));

                    recentlyContacted.add(null);
                    recentlyContacted.addAll(addressBookContacts);
                    recentlyContacted.add(null);
                    recentlyContacted.addAll(companyContacts1);
                }

                result = recentlyContacted;
                break;
            case COMPOSE:
                // Without a verified company email, the result keeps Alrerel users with no company
                // id and non-users with an email, taken from address book then company contacts,
                // de-duplicated in that source order and not sorted.
                if(!PrefHelper.isCompanyEmailVerified()) {
                    result = removeDuplicateContacts(FluentIterable.from(mContactsController.getAllAddressBookContacts())
                            .append(mContactsController.getAllCompanyContacts())
                            .filter(new Predicate<AlrerelContact>() {
                                @Override
                                public boolean apply(@Nullable AlrerelContact input) {
                                    return input != null && (
                                            (input.isAlrerelUser() && input.getCompanyId() == null)
                                                    || (!input.isAlrerelUser() && !TextUtils.isEmpty(input.getFirstEmail())));
                                }
                            }).toList());

                    break;
                }
                // With a verified company email, every company contact comes first, followed by
                // the contacts manager's contacts that pass the same test; this branch does not
                // de-duplicate, so one contact can appear in both parts.
                List<AlrerelContact> companyList2 = mContactsController.getAllCompanyContacts();
                List<AlrerelContact> newList = Lists.newArrayList();
                newList.addAll(companyList2);
                List<AlrerelContact> otherEmailAddressBookContactsList = FluentIterable.from(Lists.newArrayList(mContactsManager.getAllContacts())).filter(new Predicate<AlrerelContact>() {
                    @Override
                    public boolean apply(@Nullable AlrerelContact input) {
                        return input != null && (
                                (input.isAlrerelUser() && input.getCompanyId() == null)
                                        || (!input.isAlrerelUser() && !TextUtils.isEmpty(input.getFirstEmail())));
                    }
                }).toList();
                // Inserting at companyList2.size() places the second part directly after the
                // company contacts, which is the current end of newList.
                newList.addAll(companyList2.size(), otherEmailAddressBookContactsList);
                result = newList;
                break;
            case NON_ALREREL_COMPANY:
                // The profile email's domain is matched as a substring of each contact's first
                // email, and only address book non-users with an email are considered.
                String domain = Utils.getDomainFromEmail(ProfileManager.getInstance().getEmail());
                List<AlrerelContact> nonAlrerelCompanyContacts = Lists.newArrayList();
                List<AlrerelContact> list1 = FluentIterable.from(mContactsController.getAllAddressBookContacts())
                        .filter(new Predicate<AlrerelContact>() {
                            @Override
                            public boolean apply(@Nullable AlrerelContact input) {
                                return input != null && !input.isAlrerelUser() && !TextUtils.isEmpty(input.getFirstEmail()) && input.getFirstEmail().contains(domain);
                            }
                        }).toList();
                // Stores where the matching part ends: with 3 matching contacts and 5 other
                // non-users with an email, 3 is stored and the result holds 8 entries, the 3
                // matching ones first.
                ContactsController.instance().setNonAlrerelCompanyListSize(list1.size());
                nonAlrerelCompanyContacts.addAll(list1);
                List<AlrerelContact> list2 = FluentIterable.from(mContactsController.getAllAddressBookContacts())
                        .filter(new Predicate<AlrerelContact>() {
                            @Override
                            public boolean apply(@Nullable AlrerelContact input) {
                                return input != null && !input.isAlrerelUser() && !TextUtils.isEmpty(input.getFirstEmail()) && !input.getFirstEmail().contains(domain);
                            }
                        }).toList();
                Timber.d("nonAlrerelNonCompany: " + list2.size());
                nonAlrerelCompanyContacts.addAll(list1.size(), list2);
                result = nonAlrerelCompanyContacts;
                break;
            default:
                result = Lists.newArrayList();
        }

        return result;
    }

    /**
     * Keeps the first contact for each key and preserves input order. The key is the layer id when
     * it is non-empty, else the raw contact id as text when it is non-zero; contacts with neither
     * are always kept, and both kinds of key share one map. Example: [A layer "x", B layer "x", C
     * raw 5, D raw 5, E no ids] gives [A, C, E]. Every element must be non-null because each one
     * is dereferenced.
     */
    public static List<AlrerelContact> removeDuplicateContacts(List<AlrerelContact> allList) {
        HashMap<String, AlrerelContact> all = new HashMap<>();
        List<AlrerelContact> newList = new ArrayList<>();
        for(AlrerelContact contact : allList) {
            if(!TextUtils.isEmpty(contact.getLayerId())) {
                if(!all.containsKey(contact.getLayerId())) {
                    all.put(contact.getLayerId(), contact);
                    newList.add(contact);
                }
            } else if(contact.getRawContactId() != 0) {
                if(!all.containsKey(contact.getRawContactId()+"")) {
                    all.put(contact.getRawContactId()+"", contact);
                    newList.add(contact);
                }
            } else {
                newList.add(contact);
            }
        }
        return newList;
    }

    /**
     * Puts non-bot contacts before bot contacts, and among non-bots puts those with a non-zero raw
     * contact id before those with zero; each group is ordered by first name. An ArrayList
     * argument is sorted in place and returned, while any other list is copied first.
     */
    public static List<AlrerelContact> sortOthersAfterAddressBook(List<AlrerelContact> companyList) {
        List<AlrerelContact> list = companyList instanceof ArrayList ? companyList : new ArrayList<AlrerelContact>(companyList);
        Collections.sort(list, new Comparator<AlrerelContact>() {
            @Override
            public int compare(AlrerelContact lhs, AlrerelContact rhs) {
                int result;
                if (lhs.isBotContact()) {
                    if (rhs.isBotContact())
                        result = customCompareStrings(lhs.getFirstName(), rhs.getFirstName());
                    else
                        result = 1;
                } else {
                    if (rhs.isBotContact())
                        result = -1;
                    else {
                        if (lhs.getRawContactId() == 0) {
                            if (rhs.getRawContactId() == 0)
                                result = customCompareStrings(lhs.getFirstName(), rhs.getFirstName());
                            else
                                result = 1;
                        } else if (rhs.getRawContactId() == 0) {
                            result = -1;
                        } else {
                            result = customCompareStrings(lhs.getFirstName(), rhs.getFirstName());
                        }
                    }
                }

                return result;
            }

            // Empty names first, then names starting with a letter, then the rest
            private int customCompareStrings(String lhs, String rhs) {
                // For example "", "bob", "Alice" and "7eleven" sort as "", "Alice", "bob",
                // "7eleven"; within a group names compare ignoring case, and a null name counts as
                // empty.
                if (TextUtils.isEmpty(lhs)) {
                    return TextUtils.isEmpty(rhs) ? 0 : -1;
                }
                if (TextUtils.isEmpty(rhs)) {
                    return 1;
                } else {
                    if(Character.isLetter(lhs.charAt(0))) {
                        if(Character.isLetter(rhs.charAt(0))) {
                            return lhs.compareToIgnoreCase(rhs);
                        } else {
                            return -1;
                        }
                    } else {
                        if(!Character.isLetter(rhs.charAt(0))) {
                            return lhs.compareToIgnoreCase(rhs);
                        } else {
                            return 1;
                        }
                    }
                }
            }
        });
        return list;
    }

    private String getProfileUserEmail() {
        ProfileManager pm = new ProfileManager(getContext());
        return pm.getEmail();
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(List<AlrerelContact> contacts) {
        // Even after this release the method continues, replacing mContacts and releasing the
        // previous list.
        if (isReset() && contacts != null) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            onReleaseResources(contacts);
        }
        // The previous list is held until the new one has been handed over, and only then
        // released.
        List<AlrerelContact> oldApps = mContacts;
        mContacts = contacts;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(contacts);
        }

        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mContacts != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mContacts);
        }

        // Start watching for changes in the contact data.
        loadChangeMonitors();

        // Has something interesting in the configuration changed since we
        // last built the contact list?
        boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

        // takeContentChanged consumes a change that onContentChanged flagged while the loader was
        // stopped.
        if (takeContentChanged() || mContacts == null || configChange) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Each receiver registers itself in its constructor, so the null checks stop repeated starts
     * from registering a second receiver.
     */
    private void loadChangeMonitors() {
        // Start monitoring the system intents for changes.
        if (mSysIntentObserver == null)
            mSysIntentObserver = new SystemIntentsReceiver(this);

        // Start monitoring the application intents for changes.
        if(mAppIntentObserver == null)
            mAppIntentObserver = new IntraAppIntentsReceiver(this);
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<AlrerelContact> contacts) {
        super.onCanceled(contacts);

        // At this point we can release the resources associated with 'contacts'
        // if needed.
        onReleaseResources(contacts);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Called after super.onReset so that any running load is cancelled before the cache is
        // released and cleared.
        onStopLoading();

        // At this point we can release the resources associated with 'mContacts'
        // if needed.
        if (mContacts != null) {
            onReleaseResources(mContacts);
            mContacts = null;
        }

        // Stop monitoring for changes.
        if(mSysIntentObserver != null || mAppIntentObserver != null)
            unloadChangeMonitors();
    }

    /**
     * Setting each field to null after unregistering lets the next onStartLoading register a new
     * receiver.
     */
    private void unloadChangeMonitors() {
        if(mSysIntentObserver != null) {
            mSysIntentObserver.unregister();
            mSysIntentObserver = null;
        }

        if(mAppIntentObserver != null) {
            mAppIntentObserver.unregister();
            mAppIntentObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<AlrerelContact> oldApps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    // Receiver registered with the context using an empty filter.
    public static class SystemIntentsReceiver extends BroadcastReceiver {

        final ContactsLoader mLoader;

        public SystemIntentsReceiver(ContactsLoader loader) {
            mLoader = loader;
            final IntentFilter filter = new IntentFilter();

            mLoader.getContext().registerReceiver(this, filter);
        }


        @Override
        public void onReceive(final Context c, final Intent intent) {
            // Loader reloads immediately when started; otherwise the change is remembered and
            // picked up by takeContentChanged on the next start.
            mLoader.onContentChanged();
        }

        public void unregister() {
            mLoader.getContext()
                   .unregisterReceiver(this);
        }
    }

    // Listens for local broadcasts about profile and contact changes
    // and for criteria changes of this loader.
    public class IntraAppIntentsReceiver extends BroadcastReceiver {
        final ContactsLoader mLoader;

        /**
         * Registered with the app-local LocalBroadcastManager rather than the context, so it hears
         * only broadcasts sent through that manager.
         */
        public IntraAppIntentsReceiver(ContactsLoader loader) {
            mLoader = loader;

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.alrerel.action.PROFILE_UPDATED");
            filter.addAction("com.alrerel.action.CONTACT_SYNCED");
            filter.addAction("com.alrerel.action.CONTACT_GET");
            filter.addAction("com.alrerel.action.COMPANY_CONTACTS_SYNCED");
            filter.addAction("com.alrerel.action.CONTACT_INVITED");
            filter.addAction("com.alrerel.acton.CONTACT_JOINED");
            filter.addAction("com.alrerel.action.CRITERIA_SAVED"); //listen for criteria changes, so this loader mFilterType can be updated
            getBroadcastManager().registerReceiver(this, filter);
        }

        private LocalBroadcastManager getBroadcastManager() {
            return LocalBroadcastManager.getInstance(mLoader.getContext());
        }

        @Override
        public void onReceive(final Context c, final Intent intent) {
            String action = intent.getAction();
            Timber.d("Loader action------->" + action);
            if (!TextUtils.isEmpty(action)) {
                if("com.alrerel.action.CRITERIA_SAVED".equals(action)) {
                    // The extra is an index into Criteria.values(): 2 selects SEARCH, while -1 or
                    // a missing extra leaves the criterion unchanged, and 11 or more throws
                    // ArrayIndexOutOfBoundsException. Without "reload" set to true the new
                    // criterion only applies to the next load.
                    int criteria = intent.getIntExtra("criteria", -1);
                    if(criteria > -1) {
                        // This writes the enclosing loader's field directly, which is the same
                        // loader passed as mLoader by loadChangeMonitors.
                        mFilterType = Criteria.values()[criteria];
                    }
                    if(intent.getBooleanExtra("reload", false)) {
                        mLoader.onContentChanged();
                    }

                } else {
                    // Every other registered action triggers a reload unconditionally.
                    mLoader.onContentChanged();
                }
            }
        }

        private boolean matches(String receivedAction, String targetAction) {
            return targetAction.equals(receivedAction);
        }

        /**
         * Called by unloadChangeMonitors, which pairs it with the registration done in the
         * constructor.
         */
        private void unregister() {
            getBroadcastManager().unregisterReceiver(this);
        }
    }

    /**
     * Helper for determining if the configuration has changed in an interesting
     * way so we need to rebuild the contact list.
     */
    public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;

        /**
         * updateFrom copies the current configuration into mLastConfiguration and returns the
         * changed bits. A reload is reported for a density change or for a locale, UI mode or
         * screen layout change, and mLastDensity is updated only when true is returned.
         */
        boolean applyNewConfig(Resources res) {
            int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }

    /**
     * Raw Comparator used by toSortedList in loadInBackground; it orders by first name alone, with
     * the same rules as the name comparison in sortOthersAfterAddressBook.
     */
    public Comparator customContactsComparator = new Comparator<AlrerelContact>() {
        @Override
        public int compare(AlrerelContact lhs, AlrerelContact rhs) {
            return customCompareStrings(lhs.getFirstName(), rhs.getFirstName());
        }

        // Empty names first, then names starting with a letter, then the rest
        private int customCompareStrings(String lhs, String rhs) {
            if(!TextUtils.isEmpty(lhs)) {
                if(!TextUtils.isEmpty(rhs)) {
                    if(Character.isLetter(lhs.charAt(0))) {
                        if(Character.isLetter(rhs.charAt(0))) {
                            return lhs.compareToIgnoreCase(rhs);
                        } else {
                            return -1;
                        }
                    } else {
                        if(!Character.isLetter(rhs.charAt(0))) {
                            return lhs.compareToIgnoreCase(rhs);
                        } else {
                            return 1;
                        }
                    }
                } else{
                    return 1;
                }
            }
            // Reached when lhs is empty or null: equal if rhs is also empty, otherwise lhs sorts
            // first.
            return TextUtils.isEmpty(rhs) ? 0 : -1;
        }
    };

}
