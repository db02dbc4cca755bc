/*
 * Keeps in-memory contact lists loaded from the local database, makes contact-related REST calls
 * that report through the event bus, and filters the lists by name prefix for search. One instance
 * is created on first use. The async loaders read through ContactsManager on a background thread
 * and then replace the list reference; the blocking variants do the same work on the caller's
 * thread. handleContactResponse chains a database update and both reloads before it notifies
 * anyone. The lists are always swapped whole, except that updateContact edits matching entries in
 * place.
 */
package com.alrerel.android.controllers;

import bolts.Continuation;
import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.RestApi;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.events.CompanyContactSyncErrorEvent;
import com.alrerel.android.events.CompanyContactSyncSuccessEvent;
import com.alrerel.android.events.ContactSyncErrorEvent;
import com.alrerel.android.events.ContactSyncSuccessEvent;
import com.alrerel.android.events.NewAlrerelMembersEvent;
import com.alrerel.android.events.NewAlrerelMembersFailedEvent;
import com.alrerel.android.network.response.AllContactsResponse;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.ContactRequestWrapper;
import com.alrerel.android.response.model.ContactSyncResponseWrapper;
import com.alrerel.android.response.model.ContactsSyncResponse;
import com.alrerel.android.response.model.NewAlrerelMemberResponse;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.Ui;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class ContactsController extends AbstractBaseController {
    /**
     * A value of -1 means the bots have not been counted yet. After the first successful count the
     * value is cached and not recounted; if the query fails it stays -1, so the next call tries
     * again.
     */
    private int botCount = -1;
    private RestApi mApi;
    private EventBus mBus;
    /**
     * These references are volatile because the loaders may replace them from a background thread
     * while UI code reads them.
     */
    private volatile List<AlrerelContact> mAllContacts = Lists.newArrayList();
    private volatile List<AlrerelContact> mAllAddressBookContacts = Lists.newArrayList();
    private volatile List<AlrerelContact> mAllCompanyContacts = Lists.newArrayList();
    private volatile List<AlrerelContact> mAllAvatarContacts = Lists.newArrayList();
    /**
     * This list is filled on the first call to getAllDBContacts and never refreshed. It stays null
     * if that read fails.
     */
    private List<AlrerelContact> allDBContacts;
    /**
     * This size is only stored and returned here; the callers set it.
     */
    private int nonAlrerelCompanyListSize = 0;

    private ContactsController(RestApi api, EventBus bus) {
        mApi = api;
        mBus = bus;
    }

    private static ContactsController sInstance;

    public static ContactsController instance() {
        if (sInstance == null) {
            sInstance = new ContactsController(AlrerelApp.getApi(), EventBus.getDefault());
        }
        return sInstance;
    }

    public List<AlrerelContact> getAllAddressBookContacts() {
        return mAllAddressBookContacts;
    }

    /**
     * Counts rows whose type is neither null nor "default". For example, with three rows typed
     * null, "default" and "x", the count is 1.
     */
    public int getBotsCount() {
        if (botCount == -1) {
            try {
                Dao<AlrerelContact, ?> contactDao = DBHelper.getDao(AlrerelContact.class);
                QueryBuilder<AlrerelContact, ?> queryBuilder = contactDao.queryBuilder();
                Where<AlrerelContact, ?> where = queryBuilder.where();
                where.isNotNull("type");
                where.and();
                where.ne("type", "default");
                // countOf returns a long, and the result is narrowed to int.
                botCount = (int) queryBuilder.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return botCount;
    }

    @Override
    protected EventBus getBus() {
        return mBus;
    }

    public void syncContacts(ContactRequestWrapper contacts) {
        fireStartEvent();
        mApi.syncContacts(contacts, mContactCallback);

    }

    /**
     * Only the start event is optional here. mAllContactResponse posts an end event in both
     * branches, even when showLoader is false.
     */
    public void syncCompanyUsers(long companyId,long perPage,boolean showLoader) {
        if (showLoader)
            fireStartEvent();
       mApi.syncCompanyUsers(companyId, perPage, mAllContactResponse);
    }

    /**
     * This is a blocking call on the current thread. A RetrofitError is logged and null is
     * returned, so callers must handle null.
     */
    public AllContactsResponse syncCompUsers(long companyId,long currentPage,long perPage) {
        AllContactsResponse allContact = null;
        try {
            allContact= mApi.syncCompanyUsers(companyId, currentPage, perPage);
        } catch (RetrofitError retrofitError) {
            Timber.e(retrofitError,"retrofitErr");
        }
        return allContact;
    }

    /**
     * No start or end event is posted for this call. The result goes through
     * handleContactResponse, or the failure event is posted.
     */
    public void getNewAlrerelContacts() {
        mApi.getAlrerelContacts(mNewContactsResponse);
    }

    /**
     * The end event is posted before the success or error event.
     */
    private Callback<ContactSyncResponseWrapper> mContactCallback = new Callback<ContactSyncResponseWrapper>() {

        @Override
        public void success(ContactSyncResponseWrapper response, Response rawResponse) {
            fireEndEvent();
            getBus().post(new ContactSyncSuccessEvent(response, rawResponse));
        }

        @Override
        public void failure(RetrofitError error) {
            fireEndEvent();
            getBus().post(new ContactSyncErrorEvent(error));
        }


    };

    private Callback<AllContactsResponse> mAllContactResponse = new Callback<AllContactsResponse>() {

        @Override
        public void success(AllContactsResponse result, Response response) {
            fireEndEvent();
            getBus().post(new CompanyContactSyncSuccessEvent(result, response));
        }

        @Override
        public void failure(RetrofitError error) {
            fireEndEvent();
            getBus().post(new CompanyContactSyncErrorEvent(error));
        }
    };

    private Callback<NewAlrerelMemberResponse> mNewContactsResponse = new Callback<NewAlrerelMemberResponse>() {

        @Override
        public void success(NewAlrerelMemberResponse contactResponse, Response response) {
            Timber.d("response----->" + contactResponse);
            handleContactResponse(contactResponse, response);
        }

        @Override
        public void failure(RetrofitError error) {
            // Only the failure event is posted here, with no end event, matching the missing start
            // event in getNewAlrerelContacts.
            getBus().post(new NewAlrerelMembersFailedEvent(error));
        }
    };

    /**
     * With no entries, the event is posted at once. Otherwise the DB is updated in the background,
     * then the address-book list and then the company list are reloaded. Only after that is the
     * broadcast sent and the event posted. If any step fails, the later onSuccess steps are
     * skipped and NewAlrerelMembersEvent is never posted.
     */
    private void handleContactResponse(final NewAlrerelMemberResponse contactResponse, final Response response) {
        // A null list of entries is treated the same as an empty one.
        final List<ContactsSyncResponse> contacts = contactResponse.getEntries();
        if (contacts == null || contacts.isEmpty()) {
            getBus().post(new NewAlrerelMembersEvent(contactResponse, response));
            return;
        } else {
            Timber.d("Size of contacts----->" + contacts.size());
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    ContactsManager.getInstance().updateAlrerelInfo(contacts);
                    // The value returned here is ignored by the next step, which only needs this
                    // step to succeed.
                    return Task.forResult(null);
                }
            }).onSuccessTask(new Continuation<Object, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Object> objectTask) throws Exception {

                    // Returning the reload task makes the next step wait until the address-book
                    // list has been replaced.
                    return loadContactsFromDB();
                }
            }).onSuccessTask(new Continuation<Void, Task<Void>>() {

                @Override
                public Task<Void> then(Task<Void> voidTask) throws Exception {
                    return loadCompanyContactsFromDB();
                }
            }).onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> objectTask) throws Exception {
                    // The broadcast goes out before the bus event, after both lists hold the
                    // updated data.
                    Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.getContacts());
                    getBus().post(new NewAlrerelMembersEvent(contactResponse, response));
                    return null;
                }
            });
        }
    }

    /**
     * Returns the stored reference itself, so a caller keeps seeing the old list after a later
     * setContacts swap.
     */
    public synchronized List<AlrerelContact> getAllContacts() {
        return mAllContacts;
    }

    /**
     * contacts must be non-null, because its size is read for the log line before it is assigned.
     */
    public synchronized void setContacts(List<AlrerelContact> contacts) {
        Timber.d("ContactsController----------->" + contacts.size());
        this.mAllContacts = contacts;
    }

    /**
     * Matching is by id. A match in the address-book list copies invitedOn and returns without
     * looking at the company list. Otherwise the first company match is updated. No broadcast or
     * event is sent.
     */
    public void updateContact(AlrerelContact contact) {
        if (contact != null) {
            for (AlrerelContact alrerelContact : mAllAddressBookContacts) {
                if (alrerelContact.getId() == contact.getId()) {
                    alrerelContact.setInvitedOn(contact.getInvitedOn());
                    return;
                }
            }

            for (AlrerelContact alrerelContact : mAllCompanyContacts) {
                if (alrerelContact.getId() == contact.getId()) {
                    alrerelContact.setInvitedOn(contact.getInvitedOn());
                    break;
                }
            }
        }
    }


    /**
     * Reads the address-book contacts in the background, then swaps the reference. The three
     * broadcasts are sent only after the swap, so receivers that read getAllAddressBookContacts
     * get the new list.
     */
    public Task<Void> loadContactsFromDB() {

        final ContactsManager manager = ContactsManager.getInstance();

        return Task.callInBackground(new Callable<List<AlrerelContact>>() {
            @Override
            public List<AlrerelContact> call() throws Exception {
                return manager.fetchOnlyAddressBookContacts();
            }
        }).onSuccess(new Continuation<List<AlrerelContact>, Void>() {
            @Override
            public Void then(Task<List<AlrerelContact>> task) throws Exception {
                if (!task.isFaulted() && !task.isCancelled()) {
                    Timber.d("Alrerel app--->" + task.getResult().size());
                    ContactsController.this.mAllAddressBookContacts = task.getResult();
                    Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.contactJoined());
                    Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.messageReceived());
                    Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
                }
                return null;
            }
        });

    }

    /**
     * After the first call this returns the cached list, so rows added to the database later are
     * not included.
     */
    public List<AlrerelContact> getAllDBContacts() {
        if (allDBContacts == null) {
            try {
                allDBContacts = DBHelper.getAll(AlrerelContact.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return allDBContacts;
    }

    /**
     * Blocks the caller and sends no broadcasts, unlike loadContactsFromDB.
     */
    public void loadContactsFromDBBlocking() {

        final ContactsManager manager = ContactsManager.getInstance();
        mAllAddressBookContacts = manager.fetchOnlyAddressBookContacts();
    }

    /**
     * Blocks the caller; the company list is replaced without any broadcast.
     */
    public void loadCompanyContactsFromDBBlocking() {

        final ContactsManager manager = ContactsManager.getInstance();
        setAllCompanyContacts(manager.getAllCompanyContacts());
    }

    /**
     * Unlike the address-book loader, this one sends no broadcast after swapping the list.
     */
    public Task<Void> loadCompanyContactsFromDB() {

        final ContactsManager manager = ContactsManager.getInstance();

        return Task.callInBackground(new Callable<List<AlrerelContact>>() {
            @Override
            public List<AlrerelContact> call() throws Exception {
                return manager.getAllCompanyContacts();
            }
        }).onSuccess(new Continuation<List<AlrerelContact>, Void>() {
            @Override
            public Void then(Task<List<AlrerelContact>> task) throws Exception {
                if (!task.isFaulted() && !task.isCancelled()) {
                    Timber.d("Alrerel app--->" + task.getResult().size());
                    setAllCompanyContacts(task.getResult());
                }
                return null;
            }
        });

    }

    /**
     * The two loads run independently and may finish in either order. Only the address-book load
     * broadcasts, so receivers may run before the company list has been replaced.
     */
    public void reloadContactsAndNotifyUi() {

        instance().loadCompanyContactsFromDB();
        instance().loadContactsFromDB();
    }

    /**
     * Searches the address-book list followed by the company list, so a contact in both can appear
     * twice. The result is an immutable Guava list. A null query throws at query.length(). An
     * empty query keeps every contact that has any non-null name field.
     */
    public List<AlrerelContact> filterContacts(final String query) {

        Timber.d("^^^ Query: %s", query);
        FluentIterable<AlrerelContact> fluentIterable = FluentIterable.from(mAllAddressBookContacts).append(mAllCompanyContacts).filter(new Predicate<AlrerelContact>() {
            @Override
            public boolean apply(@Nullable AlrerelContact contact) {
                if (contact != null) {

                    String displayName = contact.getDisplayName();
                    String firstName = contact.getFirstName();
                    String lastName = contact.getLastName();

                    // A contact is kept when any non-null name starts with the query, ignoring
                    // case. For example, query "an" keeps "Anna" but not "Joan", and a name
                    // shorter than the query never matches.
                    return (
                            (displayName == null || !displayName.regionMatches(true, 0, query, 0, query.length()))
                                    && (firstName == null || !firstName.regionMatches(true, 0, query, 0, query.length()))
                                    && (lastName == null || !lastName.regionMatches(true, 0, query, 0, query.length()))

                    ) ? false : true;
                }
                return false;
            }
        });

        return fluentIterable.toList();
    }

    /**
     * Searches only the given list, also checks the first email, and removes duplicates from the
     * result through ContactsLoader.
     */
    public List<AlrerelContact> filterContacts(final String query, List<AlrerelContact> selectiveContacts) {

        Timber.d("Query: %s", query);

        FluentIterable<AlrerelContact> fluentIterable = FluentIterable.from(selectiveContacts).filter(new Predicate<AlrerelContact>() {
            @Override
            public boolean apply(@Nullable AlrerelContact contact) {

                if (contact != null) {

                    String displayName = contact.getDisplayName();
                    String firstName = contact.getFirstName();
                    String lastName = contact.getLastName();
                    String email = contact.getFirstEmail();

                    return ((displayName == null || !displayName.regionMatches(true, 0, query, 0, query.length()))
                            && (firstName == null || !firstName.regionMatches(true, 0, query, 0, query.length()))
                            && (lastName == null || !lastName.regionMatches(true, 0, query, 0, query.length()))
                            && (email == null || !email.regionMatches(true, 0, query, 0, query.length()))) ? false : true;
                }
                return false;
            }
        });

        return ContactsLoader.removeDuplicateContacts(fluentIterable.toList());
    }

    /**
     * Searches only the company list, using the same prefix rule written as a regex.
     */
    public List<AlrerelContact> filterCompanyContacts(final String query) {

        Timber.d("Query: %s", query);

        FluentIterable<AlrerelContact> fluentIterable = FluentIterable.from(mAllCompanyContacts).filter(new Predicate<AlrerelContact>() {
            @Override
            public boolean apply(@Nullable AlrerelContact contact) {

                if (contact == null) {
                    return false;
                }

                String displayName = contact.getDisplayName();
                String firstName = contact.getFirstName();
                String lastName = contact.getLastName();

                // Pattern.quote makes the query match literally, and (?iu) ignores case using
                // Unicode rules. Because matches() must cover the whole string, the trailing ".*"
                // turns this into a prefix test. For example, query "a.b" matches "A.Bc" but not
                // "axbc".
                if (displayName != null && displayName.matches("(?iu)(" + Pattern.quote(query) + ").*")
                        || firstName != null && firstName.matches("(?iu)(" + Pattern.quote(query) + ").*")
                        || lastName != null && lastName.matches("(?iu)(" + Pattern.quote(query) + ").*")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return fluentIterable.toList();
    }

    public List<AlrerelContact> getAllCompanyContacts() {
        return mAllCompanyContacts;
    }

    /**
     * This replaces the reference without notifying anyone; the UI only learns of the change
     * through a later broadcast.
     */
    public void setAllCompanyContacts(List<AlrerelContact> mAllCompanyContacts) {
        this.mAllCompanyContacts = mAllCompanyContacts;
    }

    public List<AlrerelContact> getAllAvatarContacts() {
        return mAllAvatarContacts;
    }

    public void setAllAvatarContacts(List<AlrerelContact> mAllAvatarContacts) {
        this.mAllAvatarContacts = mAllAvatarContacts;
    }

    public void setNonAlrerelCompanyListSize(int nonAlrerelCompanySize) {
        this.nonAlrerelCompanyListSize = nonAlrerelCompanySize;
    }

    public int getNonAlrerelCompanyListSize() {
        return this.nonAlrerelCompanyListSize;
    }
}
