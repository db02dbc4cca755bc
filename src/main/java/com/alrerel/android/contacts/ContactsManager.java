/*
 * Reads, writes and reconciles the app's stored contacts (AlrerelContact rows plus their
 * ContactEmail and ContactPhone child rows) from several sources: the device address book, server
 * sync responses, company rosters, push events, message receivers, calendar attendees and device
 * initialization data. Most write paths end in addOrEditContactToDB. That method first drops any
 * record that matches the current user, then adds only the email and phone rows that are not yet
 * stored. Reads are mostly raw SQL that joins the contact table with its email and phone tables
 * and feeds each row to AlrerelContact(cursor, splitter). Several methods use the static context
 * that getInstance refreshes, so getInstance must have run before them. Many writes finish by
 * asking ContactsController to reload contacts or by sending a broadcast, so the UI picks up the
 * change.
 */
package com.alrerel.android.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.calendar.Attendee;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.CompanySyncProgressEvent;
import com.alrerel.android.jobs.AvatarOnlyContactsSyncJob;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.contacts.ContactEmail;
import com.alrerel.android.persist.db.contacts.ContactPhone;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.pubnub.json.ModelContactJoined;
import com.alrerel.android.pubnub.json.ModelContactUpdated;
import com.alrerel.android.pubnub.json.ModelConversationMember;
import com.alrerel.android.pubnub.json.ModelUserLeftCompany;
import com.alrerel.android.pubnub.json.NodeUser;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.response.model.ContactsSyncResponse;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.ui.AlrerelEmbedActivity;
import com.alrerel.android.utils.FileLogger;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Singleton that reads and writes AlrerelContact rows with their email and phone rows, and keeps
 * the stored current user out of them.
 */
public class ContactsManager implements Serializable  {
    public static final boolean DISABLE_DEVICE_CONTACTS = true;

    private List<AlrerelContact> emptyDeviceContacts = new ArrayList<>();
    /**
     * Created once when the class loads; every caller shares this instance through getInstance.
     */
    private static final ContactsManager contactsManager = new ContactsManager();
    /**
     * Page size for each lookup stage in search. It caps each stage, not the combined result.
     */
    private static final int SEARCH_LIMIT = 10;
    /**
     * Static application context. getInstance sets it, and fetchContactsFromDeviceDuplicate,
     * storeContactsToDeviceDB and getSelf(boolean) read it. Calling those before any getInstance
     * call would see null.
     */
    private static Context mContext;

    private ContactsManager() {
    }

    /**
     * Refreshes the shared static context from AlrerelApp on every call, then returns the single
     * shared instance.
     */
    public static ContactsManager getInstance() {
        mContext = AlrerelApp.getContext();
        return contactsManager;
    }

    /**
     * For a user of the app (isAlrerelUser), looks up the conversation for the contact's layerId.
     * If that conversation has no creator, the first member's contact is returned instead. Any
     * exception, including an empty member list, is printed, and the contact passed in is returned
     * unchanged, because aC is only reassigned after get(0) succeeds.
     */
    public AlrerelContact findAlternateContact(@NonNull AlrerelContact aC, boolean forChatroom) {
        if(aC != null && aC.isAlrerelUser()) {
            try {
                Conversation conv = ConversationManager.getInstance().getConversationByLayerIdAndSecret(aC.getLayerId(), forChatroom);
                if(conv != null) {
                    if(conv.getCreator() == null) {
                        // Replaces the result only when the conversation lacks a creator. A
                        // conversation that has a creator leaves the input contact as the answer.
                        aC = conv.getMembersAsList().get(0).getContact();
                    }
                }
            } catch(Exception se) {
                se.printStackTrace();
            }
        }
        return aC;
    }

    public List<AlrerelContact> getAllContacts() {
        // Contacts come from the database once a sync has completed. Before that the device list
        // is returned.
        return (PrefHelper.isContactsSynced()) ? fetchContactsFromDB() : fetchContactsFromDevice();
    }

    // List of all contacts that are part of your company.
    public List<AlrerelContact> getAllCompanyContacts() {
        List<AlrerelContact> contacts = Lists.newArrayList();
        String currentCompanyId = PrefHelper.getCompanyId();
        // Without a stored company id no query runs and the empty list is returned. Otherwise
        // getRawContactsFromDB filters by that id, which also collapses the rows by layerId.
        if(!TextUtils.isEmpty(currentCompanyId)) {
            contacts = getRawContactsFromDB(currentCompanyId);
        }

        if(contacts == null) { contacts = Lists.newArrayList(); }
        return contacts;
    }

    // Only contacts who are on Alrerel
    public List<AlrerelContact> getAllAlrerelJoinedContacts() {
        List<AlrerelContact> contacts = Lists.newArrayList();
        try {
            // Non-deleted rows whose layerId is set. A database error is printed and turns into an
            // empty list, never null.
            contacts = DBHelper.getAllByFieldValueAndFieldIsNotNull("deleted", false, "layerId", AlrerelContact.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(contacts == null) { contacts = Lists.newArrayList(); }
        return contacts;
    }


    /**
     * Marks an inclusive id range as synced in one raw UPDATE. For example, startId 5 and endId 9
     * flags ids 5 through 9. A start above the end matches no row. Both bounds are longs, so the
     * concatenated SQL holds only digits.
     */
    public void markContactsSynced(long startId, long endId) {
        Dao contactDao = null;
        try {
            contactDao = DBHelper.getDao(new AlrerelContact());
            StringBuilder query = new StringBuilder("update alrerel_contacts SET synced=1 WHERE id>=");
            query.append(startId);
            query.append(" and id<=").append(endId).append(";");
            contactDao.executeRaw(query.toString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches rows by alrerelId rather than by primary key, so every row sharing that alrerelId
     * gets the new photo URI. Both values are bound as parameters. Errors are printed and not
     * rethrown.
     */
    public void updatePhotoUri(String updatedPhotoUri, AlrerelContact c) {
        Dao contactDao = null;
        try {
            contactDao = DBHelper.getDao(c);
            contactDao.executeRaw("update alrerel_contacts SET photoUri= ? WHERE alrerelId = ?", updatedPhotoUri, c.getAlrerelId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs updatePhotoUri on a background thread and returns immediately. The caller gets no task
     * to wait on, and failures stay inside updatePhotoUri.
     */
    public void updatePhotoUriAsync(final String updatedPhotoUri, final AlrerelContact c) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                updatePhotoUri(updatedPhotoUri, c);
                return null;
            }
        });
    }

    /**
     * True when the count of rows not yet synced is zero or less, so any pending row reports
     * false.
     */
    public boolean areContactsSynced() {
        return DBHelper.getCountOfNotSyncedContacts() > 0 ? false : true;
    }

    public List<AlrerelContact> fetchAvatarContactsFromDB() {
        List<AlrerelContact> combined;
        List<AlrerelContact> alrerelContacts = new ArrayList<>();
        combined = DBHelper.getAllAvatarContacts();
        return combined;
    }

    public List<AlrerelContact> fetchSyncedContactsFromDB() {
        List<AlrerelContact> alrerelContacts = fetchContactsFromDB();
        return alrerelContacts;
    }

    public List<AlrerelContact> fetchOnlyAddressBookContacts() {
        return getOnlyAddressBookContactsFromDB();
    }

    /**
     * Lists only contacts that came from the device address book. The per-contact email and phone
     * lists are built with group_concat inside the query, so a single pass over the cursor yields
     * complete contacts.
     */
    private List<AlrerelContact> getOnlyAddressBookContactsFromDB() {
        List<AlrerelContact> alrerelContacts = new ArrayList<>();
        Utils.startTime();

        // The column order must match what the AlrerelContact(cursor, splitter) constructor reads.
        // Emails and phones arrive comma-joined by group_concat and are split on ",". Both joins
        // fan out per contact: 2 emails and 3 phones give 6 joined rows, so each email repeats 3
        // times and each phone twice in the joined strings.
        String sql = "SELECT c.id, c.uuid, c.displayName, c.firstName, c.lastName, c.lookupKey, c.dataVersion, c.photoUri," +
                " c.position, c.companyName, c.companyId, c.layerId, c.alrerelId, c.joinedDate," +
                " c.status, c.statusUpdatedAt, c.synced, c.avatar, c.invitedOn, c.rawContactId, c.presenceUpdatedAt," +
                " group_concat(ce.email), group_concat(cp.phNumber), c.notificationUri, c.type, c.bot_type  ";

        String from = "FROM alrerel_contacts c";
        from = from + " LEFT JOIN contact_emails ce ON c.id=ce.contact_id";
        from = from + " LEFT JOIN contact_phones cp ON c.id=cp.contact_id";
        String query = sql + from;

        // A rawContactId of 0 marks rows that never came from the device, so this filter keeps
        // address book entries only. Soft-deleted rows are excluded too.
        String whereClause = " WHERE c.deleted = 0 AND c.rawContactId <> 0 ";
        query += whereClause;

        // Contacts that have a layerId collapse by layerId. The rest collapse by displayName, so
        // two address book entries without a layerId and with the same name come back as a single
        // contact.
        String groupBy = " GROUP BY CASE WHEN c.layerId IS NULL then c.displayName else c.layerId end ORDER BY c.displayName COLLATE NOCASE";
        query += groupBy;

        String[] params = new String[0];
        Cursor cursor = null;

        SQLiteDatabase db = DBHelper.getReadableDatabase();
        try {
            cursor = db.rawQuery(query, params);
            Splitter split = Splitter.on(",");

            while (cursor.moveToNext()) {
                // Each row is read positionally, so any column added to the SELECT must be added
                // at the matching place in the constructor. Any exception stops the loop, and the
                // contacts read so far are returned.
                AlrerelContact aC = new AlrerelContact(cursor, split);
                alrerelContacts.add(aC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alrerelContacts;
    }
    
    public List<AlrerelContact> fetchContactsFromDB() {
        List<AlrerelContact> alrerelContacts = getRawContactsFromDB(null);
        return alrerelContacts;
    }

    /**
     * Returns every row with synced=0, one row per contact id. Soft-deleted rows and rows of any
     * type are included, unlike the other list queries.
     */
    public List<AlrerelContact> fetchUnSyncedContactsFromDB() {
        List<AlrerelContact> alrerelContacts = new ArrayList<>();
        Utils.startTime();

        String sql = "SELECT c.id, c.uuid, c.displayName, c.firstName, c.lastName, c.lookupKey, c.dataVersion, c.photoUri," +
                " c.position, c.companyName, c.companyId, c.layerId, c.alrerelId, c.joinedDate," +
                " c.status, c.statusUpdatedAt, c.synced, c.avatar, c.invitedOn, c.rawContactId, c.presenceUpdatedAt," +
                " group_concat(ce.email), group_concat(cp.phNumber), c.notificationUri, c.type, c.bot_type  ";

        String from = "FROM alrerel_contacts c";
        from = from + " LEFT JOIN contact_emails ce ON c.id=ce.contact_id";
        from = from + " LEFT JOIN contact_phones cp ON c.id=cp.contact_id";
        String query = sql + from;

        // Grouping by the primary key keeps each stored row separate, so nothing is merged by
        // layerId or name here.
        String whereClause = " WHERE c.synced=0";
        query += whereClause;

        String groupBy = " GROUP BY c.id";
        query += groupBy;

        String[] params = new String[0];
        Cursor cursor = null;

        SQLiteDatabase db = DBHelper.getReadableDatabase();
        // The query runs before the try block, so an exception thrown by rawQuery reaches the
        // caller instead of being printed.
        cursor = db.rawQuery(query, params);
        try {
            Splitter split = Splitter.on(",");

            while (cursor.moveToNext()) {
                AlrerelContact aC = new AlrerelContact(cursor, split);
                alrerelContacts.add(aC);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alrerelContacts;
    }

    /**
     * Non-deleted contacts of type 'default', one row per layerId (per displayName for contacts
     * without one when no company id is given), sorted by name case-insensitively. A non-null
     * company id adds a bound companyId filter.
     */
    private List<AlrerelContact> getRawContactsFromDB(String currentCompanyId) {
        List<AlrerelContact> alrerelContacts = new ArrayList<>();
        Utils.startTime();

        String sql = "SELECT c.id, c.uuid, c.displayName, c.firstName, c.lastName, c.lookupKey, c.dataVersion, c.photoUri," +
                " c.position, c.companyName, c.companyId, c.layerId, c.alrerelId, c.joinedDate," +
                " c.status, c.statusUpdatedAt, c.synced, c.avatar, c.invitedOn, c.rawContactId, c.presenceUpdatedAt," +
                " group_concat(ce.email), group_concat(cp.phNumber), c.notificationUri, c.type, c.bot_type  ";

        String from = "FROM alrerel_contacts c";
        from = from + " LEFT JOIN contact_emails ce ON c.id=ce.contact_id";
        from = from + " LEFT JOIN contact_phones cp ON c.id=cp.contact_id";
        String query = sql + from;

        String whereClause = " WHERE c.deleted = 0 AND c.type='default'";
        query += whereClause;

        String[] params = new String[0];
        // With a company id, that id is the only bound parameter and fills the single placeholder
        // appended here.
        if(currentCompanyId != null) {
            query += " AND c.companyId=?";
            params = new String[]{currentCompanyId};

            // SQLite puts all NULL values into one group. In the company branch, every contact
            // without a layerId therefore collapses into a single returned row.
            String groupBy = " GROUP BY c.layerId ORDER BY c.displayName COLLATE NOCASE";
            query += groupBy;
        } else {
            // Without a company id, contacts lacking a layerId fall back to grouping by
            // displayName, so they are not all merged together.
            String groupBy = " GROUP BY CASE WHEN c.layerId is NULL THEN c.displayName ELSE c.layerId END ORDER BY c.displayName COLLATE NOCASE";
            query += groupBy;
        }
        // Logs the complete SQL text at error level on each call. The bound company id is not part
        // of that text.
        Timber.e("" + query);

        Cursor cursor = null;

        SQLiteDatabase db = DBHelper.getReadableDatabase();
        cursor = db.rawQuery(query, params);
        try {
            Splitter split = Splitter.on(",");

            while (cursor.moveToNext()) {
                AlrerelContact aC = new AlrerelContact(cursor, split);
                alrerelContacts.add(aC);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alrerelContacts;
    }

    /**
     * Builds exactly the same query and grouping as getRawContactsFromDB, including the layerId
     * collapse when a company id is given, but does not log it. It is public so contact sync can
     * read the same rows directly.
     */
    public List<AlrerelContact> getRawContactsFromDBForContactSync(String currentCompanyId) {
        List<AlrerelContact> alrerelContacts = new ArrayList<>();
        Utils.startTime();

        String sql = "SELECT c.id, c.uuid, c.displayName, c.firstName, c.lastName, c.lookupKey, c.dataVersion, c.photoUri," +
                " c.position, c.companyName, c.companyId, c.layerId, c.alrerelId, c.joinedDate," +
                " c.status, c.statusUpdatedAt, c.synced, c.avatar, c.invitedOn, c.rawContactId, c.presenceUpdatedAt," +
                " group_concat(ce.email), group_concat(cp.phNumber), c.notificationUri, c.type, c.bot_type  ";

        String from = "FROM alrerel_contacts c";
        from = from + " LEFT JOIN contact_emails ce ON c.id=ce.contact_id";
        from = from + " LEFT JOIN contact_phones cp ON c.id=cp.contact_id";
        String query = sql + from;

        String whereClause = " WHERE c.deleted = 0 AND c.type='default'";
        query += whereClause;

        String[] params = new String[0];
        if(currentCompanyId != null) {
            query += " AND c.companyId=?";
            params = new String[]{currentCompanyId};

            String groupBy = " GROUP BY c.layerId ORDER BY c.displayName COLLATE NOCASE";
            query += groupBy;
        } else {
            String groupBy = " GROUP BY CASE WHEN c.layerId is NULL THEN c.displayName ELSE c.layerId END ORDER BY c.displayName COLLATE NOCASE";
            query += groupBy;
        }

        Cursor cursor = null;

        SQLiteDatabase db = DBHelper.getReadableDatabase();
        cursor = db.rawQuery(query, params);
        try {
            Splitter split = Splitter.on(",");

            while (cursor.moveToNext()) {
                AlrerelContact aC = new AlrerelContact(cursor, split);
                alrerelContacts.add(aC);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alrerelContacts;
    }

    /**
     * Returns up to limit contacts. Contacts with a layerId come first, ordered by joinedDate. Any
     * remaining slots are filled with other contacts.
     */
    public List<AlrerelContact> fetchInitialContactsFromDB(int limit) {
        List<AlrerelContact> contacts = new ArrayList<>();
        try {

            contacts = DBHelper.getAllByFieldIsNotNull("layerId", AlrerelContact.class, limit, "joinedDate", true);

            // DBHelper may return null; it is replaced so the size checks below can run.
            if(contacts == null) { contacts = Lists.newArrayList(); }
            if(contacts.size() < limit) {
                List<AlrerelContact> contactsSupplemental;
                // If no contact has a layerId, the first limit rows of any kind are taken.
                // Otherwise the ids already chosen are excluded and only the shortfall is
                // requested. For example, limit 20 with 8 joined contacts asks for 12 more.
                if(contacts.isEmpty()) {
                    contactsSupplemental = DBHelper.getAllByLimit(AlrerelContact.class, limit);
                } else {
                    contactsSupplemental = DBHelper.getAllExcluding(
                            AlrerelContact.class,
                            "id",
                            FluentIterable.from(contacts).transform(new Function<AlrerelContact, Long>() {
                                @Nullable
                                @Override
                                public Long apply(@Nullable AlrerelContact input) {
                                    // A null element maps to id -1 so the exclusion list itself
                                    // has no nulls.
                                    return input ==  null ? -1 : input.getId();
                                }
                            }).toList(),
                            (limit - contacts.size()));
                }
                if(contactsSupplemental != null) {
                    contacts.addAll(contactsSupplemental);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * One entry is added per matching email row, so a contact with two matching addresses appears
     * twice. The match is done with a LIKE on the email column through DBHelper. On error, the
     * list built so far is returned.
     */
    public List<AlrerelContact> fetchContactsFromDB(String searchText) {
        List<AlrerelContact> alrerelContacts = new ArrayList<>();
        try {
            List<ContactEmail> cEmails = DBHelper.getByFieldValueLike(false, 0, "email", searchText, ContactEmail.class);

            for(ContactEmail cm : cEmails) {
                alrerelContacts.add(cm.getContact());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return alrerelContacts;
    }


    /**
     * The contacts of the device's address book, one per raw contact.
     */
    public List<AlrerelContact> fetchContactsFromDevice() {
        return new ArrayList<>(fetchContactsFromDeviceDuplicate().values());
    }

    /**
     * Reads phone and email data rows from the device Contacts provider into a map keyed by raw
     * contact id. The map is insertion-ordered, so iteration follows the provider's sort order.
     */
    private Map<Long, AlrerelContact> fetchContactsFromDeviceDuplicate() {
        Utils.startTime();
        ContentResolver cr = mContext.getContentResolver();
        // Names without an '@' sort first, then by name, then by phone number case-insensitively.
        // Entries whose display name is an address end up after real names.
        String sortOrder = "CASE WHEN " + ContactsContract.Data.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.Data.DISPLAY_NAME + ", "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE NOCASE";
        Cursor uCursor = null;
        Map<Long, AlrerelContact> localMap = new LinkedHashMap<>(1000);
        try {
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    "data1",
                    ContactsContract.Data.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                    ContactsContract.RawContacts.VERSION,
                    ContactsContract.Data.RAW_CONTACT_ID
            };

            // Only two data kinds are requested, email and phone, with their MIME types passed as
            // the two selection arguments. For both kinds, data1 holds the address or number.
            String selection = "(" + ContactsContract.Data.MIMETYPE + "=?" + " OR " + ContactsContract.Data.MIMETYPE + "=?)";

            uCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, new String[]{"vnd.android.cursor.item/email_v2", "vnd.android.cursor.item/phone_v2"}, sortOrder);
            if (uCursor != null) {
                int indexDispName = uCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int indexDisplayName = uCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int indexValue = uCursor.getColumnIndex("data1");
                int indexLookup = uCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                int indexPhotoUri = uCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                int indexVersion = uCursor.getColumnIndex(ContactsContract.RawContacts.VERSION);
                int indexRawContactId = uCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

                while (uCursor.moveToNext()) {
                    long id = uCursor.getLong(indexDispName);
                    String name = uCursor.getString(indexDisplayName);
                    String value = uCursor.getString(indexValue);
                    String lookupKey = uCursor.getString(indexLookup);
                    String photoUri = uCursor.getString(indexPhotoUri);
                    String version = uCursor.getString(indexVersion);
                    long rawContactId = uCursor.getInt(indexRawContactId);

                    AlrerelContact aC = localMap.get(id);

                    // Every cursor row builds a fresh contact with a new GUID, carrying the lookup
                    // key, thumbnail URI, raw contact version and raw contact id.
                    AlrerelContact contact = new AlrerelContact(name);
                    contact.setLookupKey(lookupKey);
                    contact.setPhotoUri(photoUri);
                    contact.setUuid(Utils.generateGUID());
                    contact.setDataVersion(version);
                    contact.setRawContactId(rawContactId);

                    // Any value containing '@' is stored as an email, and everything else as a
                    // phone. A null data1 throws here; the outer catch ends the loop, and the rows
                    // read so far are returned.
                    if (value.indexOf("@") > -1) {
                        contact.setEmail(value);
                    } else {
                        contact.setPhone(value);
                    }
                    // Keyed by raw contact id, so a later data row for the same raw contact
                    // replaces the earlier contact. Only the last email or phone seen survives per
                    // raw contact. LinkedHashMap keeps the key's original insertion position.
                    localMap.put(rawContactId, contact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (uCursor != null) {
                uCursor.close();
            }
        }

        return localMap;
    }

    /**
     * Saves every contact through addOrEditContactToDB inside a single ORMLite batch on the
     * contact DAO. An exception from any contact propagates out of callBatchTasks to the caller.
     */
    public void storeContactsToDeviceDB(final List<AlrerelContact> alrerelContacts) throws Exception {
        Dao contactDao = DBHelper.getDao(new AlrerelContact());

        contactDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for(AlrerelContact aC : alrerelContacts) {
                    addOrEditContactToDB(aC);
                }
                // The stored-in-DB flag and the contactsSaved broadcast happen only after the
                // whole loop has finished without throwing.
                PrefHelper.setContactStoredInDb();
                Ui.sendBroadcast(mContext, IntentFactory.contactsSaved());
                return null;
            }
        });
    }

    /**
     * Insert-or-update entry point used by most write paths. It returns null, without writing
     * anything, when the contact matches the current user; in that case any stored copy of the
     * user is also deleted. Otherwise it returns the contact refreshed from the database.
     */
    public AlrerelContact addOrEditContactToDB(AlrerelContact alrerelContact) throws SQLException {
        if(alrerelContact.getUuid() == null) {
            alrerelContact.setUuid(Utils.generateGUID());
        }
        // The self check runs after the UUID is assigned but before any row is written, so the
        // current user never gets a contact row from this path.
        if(checkSelfOrDeleteSelfFromDb(alrerelContact)) {
            return null; // This contact is you. Don't store it in contacts.
        }
        Dao contactDao = DBHelper.getDao(AlrerelContact.class);
        // Gives the contact ORMLite foreign collections for emails and phones, so getcEmails and
        // getcPhones can be read and added to below.
        contactDao.assignEmptyForeignCollection(alrerelContact, "cEmails");
        contactDao.assignEmptyForeignCollection(alrerelContact, "cPhones");

        Set<String> deviceEmails = alrerelContact.getEmails();
        Set<String> localEmails = Sets.newHashSet();

        localEmails.addAll(Collections2.transform(alrerelContact.getcEmails(), new Function<ContactEmail, String>() {
            @Override
            public String apply(ContactEmail input) {
                return input.getEmail();
            }
        }));
        // Only addresses present in getEmails and not yet in cEmails become new ContactEmail rows.
        // For example, {a, b} against stored {a} adds only b. An address stored in cEmails but
        // missing from getEmails is left in place.
        Set<String> changedEmails = Sets.difference(deviceEmails, localEmails);
        for(String eml : changedEmails) {
            ContactEmail cm = new ContactEmail(eml);
            cm.setContact(alrerelContact);
            alrerelContact.setcEmail(cm);
        }

        Set<String> devicePhones = alrerelContact.getPhoneNos();
        Set<String> localPhones = Sets.newHashSet();

        if(alrerelContact.getcPhones()!=null) {
            localPhones.addAll(Collections2.transform(alrerelContact.getcPhones(), new Function<ContactPhone, String>() {
                @Override
                public String apply(ContactPhone input) {
                    return input.getPhNumber();
                }
            }));
        }
        // Phones follow the same one-way difference as emails. Each number not yet present in
        // cPhones becomes a ContactPhone linked back to this contact.
        Set<String> changedPhones = Sets.difference(devicePhones, localPhones);
        for(String ph : changedPhones) {
            ContactPhone cp = new ContactPhone(ph);
            cp.setContact(alrerelContact);
            alrerelContact.setcPhone(cp);
        }

        alrerelContact.setSoftDeleted(false); // If you had a deleted contact that got added back. Undelete it.
        DBHelper.createOrUpdate(alrerelContact);
        // createOrUpdate writes the row, and refresh reloads it, so the returned object carries
        // the stored id and column values.
        DBHelper.refresh(alrerelContact);

        return alrerelContact;
    }
    
    /**
     * Hard-deletes the row and returns the number of rows removed. A database error returns 0.
     */
    public int deleteContactFromDB(AlrerelContact aC) {
        int rowsUpdated = 0;
        try {
            rowsUpdated = DBHelper.delete(aC);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return rowsUpdated;
    }

    /**
     * Applies server sync results to local contacts and returns how many were saved. For example,
     * 5 responses with 1 unmatched and 1 failing with SQLException return 3. A null or empty list
     * returns 0 without touching the database.
     */
    public int updateAlrerelInfo(List<ContactsSyncResponse> contactResponses) {
        int contactsProcessed = 0;
        if (contactResponses != null && contactResponses.size() >= 1) {
            for (ContactsSyncResponse aRC : contactResponses) {

                try {
                    AlrerelContact alrerelContact;
                    // When a response carries an address book UUID, only that UUID is used for
                    // matching, and there is no fallback to layerId, phone or email.
                    if(aRC.getAbUuid() != null) {
                        alrerelContact = DBHelper.getByFieldValue("uuid", aRC.getAbUuid(), AlrerelContact.class);
                    } else {
                        // layerId, then phone, then email
                        alrerelContact = getContactByLayerId(aRC.getLayerId());
                        if(alrerelContact == null) {
                            alrerelContact = getContactByPhone(aRC.getPhone());
                        }
                        if(alrerelContact == null) {
                            alrerelContact = getContactByEmail(aRC.getEmail());
                        }
                    }
                    // An unmatched response is written to the file log and to Timber and then
                    // skipped. It is never created as a new contact.
                    if (alrerelContact == null) {
                        FileLogger.getInstance().logLine("Contact Response Failed - Contact doesn't exist", aRC.toString());
                        Timber.e("Contacts : ERROR :: contact with uuid : " + aRC.getAbUuid() + "  does not exist??");
                        continue;
                    }
                    alrerelContact.setSynced(true);
                    alrerelContact.setAlrerelFields(aRC);
                    alrerelContact.setSoftDeleted(false);

                    // The contact is marked synced and undeleted before saving. If it turns out to
                    // be the current user, addOrEditContactToDB writes nothing, but the counter
                    // still increments.
                    addOrEditContactToDB(alrerelContact);
                    contactsProcessed++;
                } catch (SQLException e) {
                    FileLogger.getInstance().logLine("Contact Response Failed - While Parsing", aRC.toString());
                    e.printStackTrace();
                }
            }
        }
        return contactsProcessed;
    }

    /**
     * Finds the contact only by layerId. When it is found, the event fields are applied, the
     * contact is saved, and conversation titles are renamed. Returns false for a null node, a
     * missing layerId, no match or an SQLException.
     */
    public boolean updateAlrerelInfo(ModelContactUpdated.User contactNode) {
        if (contactNode != null) {
            AlrerelContact avContact = null;
            try {
                if(contactNode.getLayerId()!=null) {
                    avContact = getContactByLayerId(contactNode.getLayerId());
                }
                if (avContact != null) {
                    avContact.setAlrerelFields(contactNode);
                    addOrEditContactToDB(avContact);
                    updateConversationName(avContact);
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sets convName to the contact's display name on every conversation whose uuid equals the
     * contact's uuid, then sends a local broadcast carrying that uuid and title.
     */
    public void updateConversationName(AlrerelContact updatedContact) {
        try {
            Dao conversationDao = DBHelper.getDao(Conversation.class);
            UpdateBuilder<?, ?> builderConv = conversationDao.updateBuilder();
            builderConv.updateColumnValue("convName", new SelectArg(updatedContact.getDisplayName()));
            // SelectArg binds the name as a parameter, so quotes in a display name don't break the
            // UPDATE.
            builderConv.where().eq("uuid", updatedContact.getUuid());
            builderConv.update();

            // The broadcast is sent even when no conversation row matched. Any exception is
            // printed, and the broadcast is then skipped.
            Intent updateIntent = new Intent(IntentFactory.conversationUpdated());
            updateIntent.putExtra("conv_uuid", updatedContact.getUuid());
            updateIntent.putExtra("title", updatedContact.getDisplayName());
            LocalBroadcastManager.getInstance(AlrerelApp.getContext()).sendBroadcast(updateIntent);
        } catch (Exception sE) {
            sE.printStackTrace();
        }
    }

    /**
     * Merges a company roster into local contacts and returns how many were matched or queued for
     * creation. Each entry is matched by layerId, then by company email, then by company phone.
     * Unmatched entries are collected and stored together at the end.
     */
    public int createOrUpdateCompanyContacts(List<AlrerelContact> contacts, boolean broadCastCompanySync) {
        int contactsProcessed = 0;
        boolean matched = false;
        if (contacts != null && contacts.size() >= 1) {
            List<AlrerelContact> alrerelContacts = new ArrayList<>();
            try {
                int i = 0;
                for (AlrerelContact aC : contacts) {
                    // Roster entries that are the current user are skipped. They also skip the
                    // progress counter below, so with 10 entries of which one is the user, the
                    // last progress event reports 9 of 10.
                    if(checkSelfOrDeleteSelfFromDb(aC)) {
                        continue;
                    }
                    AlrerelContact c;
                    matched = false;

                    // A layerId match gets company fields, the company email as primary and
                    // undelete, and is saved with createOrUpdate. The email and phone fallbacks
                    // below run only when this lookup fails.
                    c = getContactByLayerId(aC.getLayerId());
                    if (c != null) {
                        matched = true;
                        c.setSoftDeleted(false);
                        c.setCompanyFields(aC);
                        c.setPrimaryEmail(aC.getCompanyEmail());
                        DBHelper.createOrUpdate(c);
                        contactsProcessed++;
                    }
                    // The email and phone fallbacks save the matched row with update, then set
                    // primary email and phone on the contact found by the roster entry's layerId.
                    if(!matched && aC.getCompanyEmail() != null) {
                        AlrerelContact c2 = getContactByEmail(aC.getCompanyEmail());
                        if(c2 != null) {
                            Timber.d("Matched based on email. Setting company fields");
                            matched = true;
                            c2.setCompanyFields(aC);
                            c2.setSoftDeleted(false);
                            DBHelper.update(c2);
                            contactsProcessed++;
                            // updatePrimaryEmailAndPhone throws NullPointerException when no
                            // contact has that layerId. The outer catch of Throwable then ends the
                            // whole roster loop, so later entries and the batch store are not
                            // reached.
                            updatePrimaryEmailAndPhone(aC.getLayerId(), aC.getCompanyEmail(), aC.getCompanyPhone());
                        }
                    }
                    if(!matched && aC.getCompanyPhone() != null) {
                        AlrerelContact c2 = getContactByPhone(aC.getCompanyPhone());
                        if(c2 != null) {
                            matched = true;
                            c2.setCompanyFields(aC);
                            c2.setSoftDeleted(false);
                            DBHelper.update(c2);
                            contactsProcessed++;
                            updatePrimaryEmailAndPhone(aC.getLayerId(), aC.getCompanyEmail(), aC.getCompanyPhone());
                        }
                    }

                    // New contacts get the roster UUID when it has one, otherwise a fresh GUID.
                    // They are created already synced and undeleted.
                    if (!matched) {
                        AlrerelContact contact = new AlrerelContact();
                        if (TextUtils.isEmpty(aC.getUuid())) {
                            contact.setUuid(Utils.generateGUID());
                        } else {
                            contact.setUuid(aC.getUuid());
                        }

                        contact.setFirstName(aC.getFirstName());
                        contact.setLastName(aC.getLastName());
                        // Display name is first and last name joined by a space. A null part
                        // appears as the text null.
                        contact.setDisplayName(aC.getFirstName() + " " + aC.getLastName());
                        contact.setLayerId(aC.getLayerId());
                        contact.setPosition(aC.getPosition());
                        contact.setEmail(aC.getCompanyEmail());
                        contact.setPhone(aC.getCompanyPhone());
                        contact.setCompanyFields(aC);
                        contact.setAvatar(aC.hasAvatar());
                        contact.setAlrerelId(aC.getAlrerelId());
                        contact.setSynced(true);
                        contact.setSoftDeleted(false);
                        alrerelContacts.add(contact);

                        contactsProcessed++;
                    }
                    // Progress events go to the EventBus only when the caller asks for them. The
                    // total is the full input size, including skipped self entries.
                    if (broadCastCompanySync == true) {
                        EventBus.getDefault().post(new CompanySyncProgressEvent(++i, contacts.size()));
                    }
                }
                // storeContactsToDeviceDB also sets the stored-in-DB flag and sends contactsSaved
                // once every new contact has been saved.
                if(alrerelContacts.size() > 0) {
                    storeContactsToDeviceDB(alrerelContacts);
                }
            } catch (Throwable sE) {
                sE.printStackTrace();
            }
        }
        return contactsProcessed;
    }

    /**
     * Creates a contact from shared contact data unless one already exists. Existing contacts are
     * never updated here. A new contact is saved through addOrEditContactToDB, after which the
     * controller reloads its list.
     */
    public void createOrUpdateContact(ContactAttachmentData contactAttachmentData) {
        boolean contactExists = false;
        // With a layerId, a layerId match settles it. Otherwise, and also when there is no
        // layerId, any matching email counts, and phones are checked only when no email matched.
        if(contactAttachmentData.getLayerId() != null) {
            AlrerelContact alrerelContact = getContactByLayerId(contactAttachmentData.getLayerId());
            if(alrerelContact != null) {
                contactExists = true;
            } else {
                if(contactAttachmentData.getEmails()!=null && contactAttachmentData.getEmails().size()>0){
                    for(String email : contactAttachmentData.getEmails()) {
                        if(getContactByEmail(email) != null) {
                            contactExists = true;
                        }
                    }
                }
                if(!contactExists && contactAttachmentData.getPhones()!=null && contactAttachmentData.getPhones().size()>0){
                    for(String phone : contactAttachmentData.getPhones()) {
                        if(getContactByPhone(phone) != null) {
                            contactExists = true;
                        }
                    }
                }
            }
        } else {
            if(contactAttachmentData.getEmails()!=null && contactAttachmentData.getEmails().size()>0){
                for(String email : contactAttachmentData.getEmails()) {
                    if(getContactByEmail(email) != null) {
                        contactExists = true;
                    }
                }
            }
            if(!contactExists && contactAttachmentData.getPhones()!=null && contactAttachmentData.getPhones().size()>0){
                for(String phone : contactAttachmentData.getPhones()) {
                    if(getContactByPhone(phone) != null) {
                        contactExists = true;
                    }
                }
            }
        }
        // Every email and phone from the attachment is passed to the setters in order. The stored
        // contact gets a fresh GUID and is marked synced.
        if(!contactExists) {

            AlrerelContact contact = new AlrerelContact();
            contact.setUuid(Utils.generateGUID());
            contact.setFirstName(contactAttachmentData.getFirstName());
            contact.setLastName(contactAttachmentData.getLastName());
            contact.setDisplayName(contactAttachmentData.getFirstName() + " " + contactAttachmentData.getLastName());
            contact.setLayerId(contactAttachmentData.getLayerId());
            contact.setPosition(contactAttachmentData.getPosition());
            if(contactAttachmentData.getEmails()!=null && contactAttachmentData.getEmails().size()>0) {
                for (String email : contactAttachmentData.getEmails()) {
                    contact.setEmail(email);
                }
            }
            if(contactAttachmentData.getPhones()!=null && contactAttachmentData.getPhones().size()>0){
                for(String phone: contactAttachmentData.getPhones()) {
                    contact.setPhone(phone);
                }
            }
            contact.setSynced(true);
            try {
                addOrEditContactToDB(contact);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            ContactsController.instance().loadContactsFromDB();
        }
    }

    /**
     * Runs the company merge with progress events on a background thread. It then reloads all
     * contacts, then company contacts, then broadcasts companyContactSynced and completes the
     * returned task. Each step waits for the task returned by the previous one.
     */
    public Task<Void> createOrUpdateCompanyContactsAsync(final List<AlrerelContact> contacts) {

        // The returned task comes from this completion source. If any step fails, the onSuccess
        // continuations are skipped, and no result is set on it.
        final Task<Void>.TaskCompletionSource completeTask = Task.create();
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Task<Void> call() throws Exception {
                // The boolean true turns on the CompanySyncProgressEvent posts during the merge.
                // The returned Task is only the callable's result value, and the next step ignores
                // it.
                createOrUpdateCompanyContacts(contacts, true);
                return Task.forResult(null);
            }
        })
        .onSuccessTask(new Continuation<Object, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Object> task) throws Exception {
                return ContactsController.instance().loadContactsFromDB();
            }
        })
        .onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                return ContactsController.instance().loadCompanyContactsFromDB();
            }
        })
        .onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.companyContactSynced());
                completeTask.setResult(null);
                return null;
            }
        });
        return completeTask.getTask();
    }

    /**
     * Reloads contacts and then company contacts, broadcasts companyContactSynced, and completes
     * the returned task. It does not save anything first.
     */
    public Task<Void> loadContactsAfterSave() {
        final Task<Void>.TaskCompletionSource completeTask = Task.create();
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Task<Void> call() throws Exception {
                // callInBackground does not unwrap a returned Task, so the company reload starts
                // once loadContactsFromDB has returned its task, not when that task finishes.
                return ContactsController.instance().loadContactsFromDB();
            }
        })
            .onSuccessTask(new Continuation<Object, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Object> task) throws Exception {
                    return ContactsController.instance().loadCompanyContactsFromDB();
                }
            })
            .onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.companyContactSynced());
                    completeTask.setResult(null);
                    return null;
                }
            });
        return completeTask.getTask();
    }

    /**
     * Converts a joined-contact push event into a single ContactsSyncResponse and runs it through
     * the list version. If the event has an address book UUID, matching therefore uses only that
     * UUID.
     */
    public void updateAlrerelInfo(ModelContactJoined.PnNative.Contact contactEvent) {
        ContactsSyncResponse contactResponse = new ContactsSyncResponse();
        contactResponse.setAbUuid(contactEvent.getAbUuid());
        contactResponse.setFirstName(contactEvent.getFirstName());
        contactResponse.setLastName(contactEvent.getLastName());
        contactResponse.setLayerId(contactEvent.getLayerId());
        contactResponse.setPosition(contactEvent.getPosition());
        contactResponse.setStatus(String.valueOf(contactEvent.getStatus()));
        contactResponse.setStatusUpdatedAt(contactEvent.getStatusUpdatedAt());
        contactResponse.setAvatar(contactEvent.getAvatar());
        contactResponse.setEmail(contactEvent.getEmail());
        contactResponse.setPhone(contactEvent.getPhone());
        contactResponse.setJoinedDate(contactEvent.getJoinedDate());
        contactResponse.setAlrerelId(contactEvent.getAlrerelId());
        contactResponse.setMyCompany(contactEvent.hasCompany());
        updateAlrerelInfo(Lists.newArrayList(contactResponse));
    }

    /**
     * A database error is swallowed without logging and gives null, the same as a missing UUID.
     */
    public AlrerelContact getContactByUuid(String abUuid) {
        AlrerelContact avContact = null;
        try {
            avContact = DBHelper.getByFieldValue("uuid", abUuid, AlrerelContact.class);
        } catch (SQLException sE) {
        }
        return avContact;
    }

    /**
     * Merges contacts that share a layerId into the first row returned for that layerId. Messages,
     * reply users, members, attachments and conversation creator or last-sender references are
     * repointed to the kept row, and then the extra rows are deleted. The statements run one by
     * one through this connection, so a failure part way keeps the changes already made.
     */
    public void deleteDuplicateContactsNew() {
        try {
            SQLiteDatabase db = DBHelper.getWriteableDatabase();
            Cursor duplicateContactsCursor;
            String duplicateContactsQuery = "select layerId, count, displayName from (select count(1) as count, layerId, displayName from alrerel_contacts" +
                    " where layerId is not null group by layerId) where count > 1;";
            String[] params = new String[0];
            duplicateContactsCursor = db.rawQuery(duplicateContactsQuery, params);

            while (duplicateContactsCursor.moveToNext()) {
                String layerId = duplicateContactsCursor.getString(0);
                // The kept row is the first one in the list DBHelper returns, sorted on companyId
                // with the flag false.
                List<AlrerelContact> alrerelContacts = DBHelper.getAllByFieldValueOrder("layerId", layerId,"companyId", false, AlrerelContact.class);
                AlrerelContact actualContact = alrerelContacts.get(0);
                for (int i = 1; i < alrerelContacts.size(); i++) {
                    AlrerelContact duplicateContact = alrerelContacts.get(i);
                    db.execSQL("update messages set contact_id = ? where contact_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                    db.execSQL("update broadcast_reply_users set alrerel_contacts_id = ? where alrerel_contacts_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                    db.execSQL("update members set contact_id = ? where contact_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                    db.execSQL("update attachments set contact_id = ? where contact_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                    db.execSQL("update conversations set creator_id = ? where creator_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                    // A duplicate's one-to-one conversation takes the kept contact's uuid only
                    // when the kept contact has no conversation of its own yet. Two conversations
                    // never end up with the same uuid.
                    Cursor convCursor = db.rawQuery("select id from conversations where uuid = ?", new String[]{actualContact.getUuid()});
                    boolean actualHasConv = convCursor.moveToNext();
                    convCursor.close();
                    if (!actualHasConv) {
                        db.execSQL("update conversations set uuid = ? where uuid = ?", new String[]{actualContact.getUuid(), duplicateContact.getUuid()});
                    }
                    db.execSQL("update conversations set lastMsgBy_id = ? where lastMsgBy_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                    // Email and phone rows of the duplicate are removed explicitly before the
                    // contact row itself is deleted.
                    db.execSQL("delete from contact_emails where  contact_id = ?", new Long[]{duplicateContact.getId()});
                    db.execSQL("delete from contact_phones where  contact_id = ?", new Long[]{duplicateContact.getId()});
                    DBHelper.delete(duplicateContact);
                }
            }
            // The contact list is reloaded and the UI notified once, after all layerIds are
            // processed. This happens before the outer cursor is closed.
            ContactsController.instance().reloadContactsAndNotifyUi();

            try {
                duplicateContactsCursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
    }

    public AlrerelContact getContactById(long Id) {
        AlrerelContact avContact = null;
        try {
            avContact = DBHelper.getByFieldValue("id", Id, AlrerelContact.class);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return avContact;
    }

    /**
     * Null or empty layerId returns null without querying. When several rows share a layerId, the
     * single row returned is whichever DBHelper.getByFieldValue yields.
     */
    public AlrerelContact getContactByLayerId(String layerId) {
        AlrerelContact avContact = null;
        if(TextUtils.isEmpty(layerId)) {
            return null;
        }
        try {
            avContact = DBHelper.getByFieldValue("layerId", layerId, AlrerelContact.class);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return avContact;
    }

    /**
     * Never returns null: an empty layerId, an error or a null DBHelper result all give an empty
     * list.
     */
    public List<AlrerelContact> getContactsByLayerId(String layerId) {
        List<AlrerelContact> avContacts = Lists.newArrayList();
        if(TextUtils.isEmpty(layerId)) {
            return avContacts;
        }
        try {
            avContacts = DBHelper.getAllByFieldValue("layerId", layerId, AlrerelContact.class);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        avContacts = Optional.fromNullable(avContacts).or(Lists.<AlrerelContact>newArrayList());
        return avContacts;
    }

    /**
     * Exact match on the stored number column, with no formatting applied here, so the same number
     * written differently does not match.
     */
    public AlrerelContact getContactByPhone(String phoneNumber) {
        AlrerelContact aC = null;
        try {
            ContactPhone contact = DBHelper.getByFieldValue(ContactPhone.Contract.PH_NUMBER, phoneNumber, ContactPhone.class);
            if(contact != null) {
                aC = contact.getContact();
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Exact match on a ContactEmail row, returning its owning contact. With the address on several
     * contacts, one of them is returned.
     */
    public AlrerelContact getContactByEmail(String email) {
        AlrerelContact aC = null;
        try {
            ContactEmail contact = DBHelper.getByFieldValue("email", email, ContactEmail.class);

            if(contact != null) {
                aC = contact.getContact();
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Only email rows flagged primaryEmail count, so an address stored without that flag returns
     * null.
     */
    public AlrerelContact getContactByPrimaryEmail(String email) {
        AlrerelContact aC = null;
        try {
            ContactEmail contact = DBHelper.getByFieldValueAnd("email", email, "primaryEmail", true, ContactEmail.class);

            if(contact != null) {
                aC = contact.getContact();
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Returns the address of one email row belonging to the contact id, or null when it has none
     * or the query fails.
     */
    public String getEmailByContactId(long id) {
        String email = null;
        try {
            ContactEmail contact = DBHelper.getByFieldValue("contact_id", id, ContactEmail.class);
            if (contact != null) {
                email = contact.getEmail();
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return email;
    }

    public AlrerelContact getContactByRawContactId(long rawContactId) {
        AlrerelContact ac = null;
        try {
            ac = DBHelper.getByFieldValue("rawContactId", rawContactId, AlrerelContact.class);

            if (ac != null) {
                return ac;
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return null;
    }

    /**
     * Prefix search over firstName, lastName and displayName, then email. Each stage asks for up
     * to SEARCH_LIMIT rows. The combined list can exceed that limit; for example, 6 first-name
     * hits plus 10 last-name hits give 16.
     */
    public List<AlrerelContact> search(String searchTerm) {
        Utils.startTime();
        List<AlrerelContact> combined = new ArrayList<>();
        try {
            // A later stage runs only while the running total is below SEARCH_LIMIT, so once a
            // stage reaches 10 the later stages are skipped.
            List<AlrerelContact> alrerelContactsList = DBHelper.getByFieldValueAndFieldValueStartsWith("deleted", false,  false, SEARCH_LIMIT,"firstName", searchTerm, AlrerelContact.class);
            if(alrerelContactsList.size() < SEARCH_LIMIT) {
                alrerelContactsList.addAll(DBHelper.getByFieldValueAndFieldValueStartsWith("deleted", false, false, SEARCH_LIMIT, "lastName", searchTerm, AlrerelContact.class));
            }
            if(alrerelContactsList.size() < SEARCH_LIMIT) {
                alrerelContactsList.addAll(DBHelper.getByFieldValueAndFieldValueStartsWith("deleted", false, false, SEARCH_LIMIT, "displayName", searchTerm, AlrerelContact.class));
            }
            if(alrerelContactsList.size() < SEARCH_LIMIT) {
                // An email hit is added only when its contact's id is not already in the list. The
                // earlier name stages may still have added the same contact more than once.
                List<ContactEmail> alrerelEmailsList = DBHelper.getByFieldValueStartsWith(false, SEARCH_LIMIT, "email", searchTerm, ContactEmail.class);

                for(ContactEmail ce:alrerelEmailsList) {
                    boolean found = false;
                    for(AlrerelContact ac:alrerelContactsList) {
                        if(ac!=null && ce.getContact()!=null && ac.getId() == ce.getContact().getId()) {
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        alrerelContactsList.add(ce.getContact());
                    }
                }
            }
            // First pass keeps the first contact per non-empty layerId. Contacts without a layerId
            // all pass through, and nulls are dropped.
            List<AlrerelContact> alrerelContactsListNonDuplicate = new ArrayList<>();
            HashMap<String, AlrerelContact> alrerelContactHashMap = new HashMap<String, AlrerelContact>();
            // Deduplicate by layerId, then by uuid
            for(AlrerelContact alrerelContact : alrerelContactsList) {
                if(alrerelContact != null) {
                    if (!TextUtils.isEmpty(alrerelContact.getLayerId())) {
                        if(!alrerelContactHashMap.containsKey(alrerelContact.getLayerId())) {
                            alrerelContactHashMap.put(alrerelContact.getLayerId(), alrerelContact);
                            alrerelContactsListNonDuplicate.add(alrerelContact);
                        }
                    } else {
                        alrerelContactsListNonDuplicate.add(alrerelContact);
                    }
                }
            }
            // Second pass keeps the first contact per non-empty uuid, removing name-stage repeats
            // that have no layerId. Order of first appearance is preserved throughout.
            alrerelContactHashMap = new HashMap<String, AlrerelContact>();
            for(AlrerelContact alrerelContact : alrerelContactsListNonDuplicate) {
                if(!TextUtils.isEmpty(alrerelContact.getUuid())) {
                    if(!alrerelContactHashMap.containsKey(alrerelContact.getUuid())) {
                        alrerelContactHashMap.put(alrerelContact.getUuid(), alrerelContact);
                        combined.add(alrerelContact);
                    }
                } else {
                    combined.add(alrerelContact);
                }
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return combined;
    }

    /**
     * Builds a new ProfileManager on each call from the static context and asks it for the current
     * user as used for messaging or chatrooms.
     */
    public AlrerelContact getSelf(boolean forChatroom) {
        ProfileManager profManager = new ProfileManager(mContext);
        return profManager.getCurrentUserForMessaging(forChatroom);
    }

    /**
     * Reads the current user through the shared ProfileManager instance rather than the messaging
     * variant.
     */
    public AlrerelContact getSelf() {
        return ProfileManager.getInstance().getCurrentUser();
    }

    /**
     * Existing contacts keep their layerId, email and phone when already set; avatar and alrerelId
     * are always overwritten. Receivers with the current user's layerId are left out of the
     * result.
     */
    public List<AlrerelContact> findOrCreateContacts(List<AlienUserMessageRequest.Receiver> recipients) {
        List<AlrerelContact> alrerelContacts = Lists.newArrayList();

        // The current user is read once before the loop. Receivers whose layerId equals it are
        // skipped, so the result can be shorter than the input.
        AlrerelContact self = getSelf(false);
        for(AlienUserMessageRequest.Receiver recipient : recipients) {
            if (recipient.getLayerId() != null && recipient.getLayerId().equals(self.getLayerId())) {
                continue;
            }
            AlrerelContact aContact = getContactByReceiver(recipient);

            // An existing contact always takes the receiver's avatar and alrerelId. Email and
            // phone are added only when the contact has no first email or phone yet, and the
            // result is saved through addOrEditContactToDB.
            if (aContact != null) {
                aContact.setAvatar(recipient.isAvatar());
                if(aContact.getLayerId() == null) {
                    aContact.setLayerId(recipient.getLayerId());
                }
                aContact.setAlrerelId(recipient.getAlrerelId());
                if (aContact.getFirstEmail() == null && recipient.getEmail()!= null) {
                    aContact.setEmail(recipient.getEmail());
                }
                if (aContact.getFirstPhoneNumber() == null && recipient.getPhone() != null) {
                    aContact.setPhone(recipient.getPhone());
                }
                try {
                    // An SQLException is printed and logged through LogUtils, and the loop moves
                    // on with the contact as it was before saving.
                    aContact = addOrEditContactToDB(aContact);
                } catch (SQLException sE) {
                    sE.printStackTrace();
                    LogUtils.crashlyticsLog("findOrCreateContact", "Problem while updating contact");
                    LogUtils.crashlyticsLog(sE);
                }
            } else {
                // A contact that is not found is created and reloaded into the controller. When
                // the receiver has a layerId, its email and phone are then marked primary on the
                // contact stored under that layerId.
                aContact = createContactByReceiver(recipient);
                try {
                    if (recipient.getLayerId() != null) {
                        updatePrimaryEmailAndPhone(recipient.getLayerId(), recipient.getEmail(), recipient.getPhone());
                    }
                } catch (SQLException sE) {
                    sE.printStackTrace();
                }
            }
            alrerelContacts.add(aContact);
        }
        return alrerelContacts;
    }

    /**
     * Receivers matching the current user's layerId are skipped; getSelf is called again for each
     * receiver. Matching is by layerId, then email, then phone, and any receiver not found is
     * created.
     */
    public List<AlrerelContact> findOrCreateContacts(List<ModelConversationMember.Conversation.Receiver> receivers, boolean forChatroom) {
        List<AlrerelContact> alrerelContacts = Lists.newArrayList();
        for(ModelConversationMember.Conversation.Receiver recipient : receivers) {
            if (recipient.getLayerId() != null && recipient.getLayerId().equals(getSelf(false).getLayerId())) {
                continue;
            }
            AlrerelContact rContact = getContactByReceiver(recipient);

            if (rContact != null) {
                rContact.setAvatar(recipient.isAvatar());
                // Only a matched contact that lacks a layerId is written back, gaining layerId,
                // alrerelId and, when given, an email and a phone row. The avatar set just above
                // is otherwise left unsaved.
                if (rContact.getLayerId() == null) {
                    rContact.setLayerId(recipient.getLayerId());
                    rContact.setAlrerelId(recipient.getAlrerelId());
                    if (recipient.getEmail() != null) {
                        ContactEmail cEmail = new ContactEmail();
                        cEmail.setEmail(recipient.getEmail());
                        rContact.setcEmail(cEmail);
                    }
                    if (recipient.getPhone() != null) {
                        ContactPhone cPhone = new ContactPhone();
                        cPhone.setPhNumber(recipient.getPhone());
                        rContact.setcPhone(cPhone);
                    }
                    try {
                        DBHelper.update(rContact);
                    } catch (SQLException sE) {
                        sE.printStackTrace();
                    }
                }
            } else {
                rContact = createContactByReceiver(recipient);
            }
            alrerelContacts.add(rContact);
        }
        return alrerelContacts;
    }

    /**
     * Looks up each reply-to user by layerId only and creates the missing ones. The result keeps
     * the input order.
     */
    public List<AlrerelContact> findOrCreateReplyToContacts(List<ModelBroadcast.Card.ReplyTo> replyToList) {
        List<AlrerelContact> alrerelContacts = Lists.newArrayList();
        boolean conditionForNewContacts = false;
        for(ModelBroadcast.Card.ReplyTo recipient : replyToList) {
            AlrerelContact rContact = getContactByLayerId(recipient.getLayerId());

            if (rContact != null) {
                if (rContact.getLayerId() == null) {
                    rContact.setLayerId(recipient.getLayerId());
                    rContact.setAlrerelId(String.valueOf(recipient.getAlrerelId()));
                    try {
                        DBHelper.update(rContact);
                    } catch (SQLException sE) {
                        sE.printStackTrace();
                    }
                }
            } else {
                rContact = createContactByReplyToUser(recipient);
                conditionForNewContacts = true;
            }
            alrerelContacts.add(rContact);
        }

        // The contact list is reloaded once after the loop, and only when at least one contact was
        // created.
        if(conditionForNewContacts) {
            ContactsController.instance().loadContactsFromDB();
        }
        return alrerelContacts;
    }

    /**
     * Lookup order is layerId, then address book UUID, then email. Phone is tried only when the
     * receiver has a non-empty email that found nothing, so a receiver with only a phone is never
     * matched by phone.
     */
    private AlrerelContact getContactByReceiver(AlienUserMessageRequest.Receiver user) {
        AlrerelContact contact = getContactByLayerId(user.getLayerId());

        if(contact == null) {
            contact = getContactByUuid(user.getAbUuid());
        }

        if(contact == null && !TextUtils.isEmpty(user.getEmail())) {
            contact = getContactByEmail(user.getEmail());

            if(contact == null && !TextUtils.isEmpty(user.getPhone())) {
                contact = getContactByPhone(user.getPhone());
            }
        }
        return contact;
    }

    /**
     * Same cascade as the message-receiver variant without the UUID step. Phone is again reached
     * only through a non-empty, unmatched email.
     */
    private AlrerelContact getContactByReceiver(ModelConversationMember.Conversation.Receiver user) {
        AlrerelContact contact = getContactByLayerId(user.getLayerId());

        if(contact == null && !TextUtils.isEmpty(user.getEmail())) {
            contact = getContactByEmail(user.getEmail());

            if(contact == null && !TextUtils.isEmpty(user.getPhone())) {
                contact = getContactByPhone(user.getPhone());
            }
        }
        return contact;
    }

    /**
     * The receiver's avatar update time is stored as the contact's dataVersion. Saving goes
     * through addOrEditContactToDB, so email and phone rows are created and the self check
     * applies.
     */
    private AlrerelContact createContactByReceiver(AlienUserMessageRequest.Receiver receiver) {
        AlrerelContact aC = new AlrerelContact(receiver.getFirstName() + " " + receiver.getLastName());
        aC.setLayerId(receiver.getLayerId());
        aC.setPhone(receiver.getPhone());
        aC.setEmail(receiver.getEmail());
        aC.setAlrerelId(receiver.getAlrerelId());
        aC.setSynced(true);
        aC.setDataVersion(receiver.getAvatarUpdatedAt());
        aC.setAvatar(receiver.isAvatar());

        try {
            addOrEditContactToDB(aC);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }

        // The contact list reload is skipped while device initialization is running.
        if(PrefHelper.getDeviceInitializationActive() == false) {
            ContactsController.instance().loadContactsFromDB();
        }
        return aC;
    }

    /**
     * Saved directly with DBHelper.createOrUpdate, so addOrEditContactToDB's UUID assignment, self
     * check and child row creation do not run. The numeric alrerelId is converted to text.
     */
    private AlrerelContact createContactByReplyToUser(ModelBroadcast.Card.ReplyTo replyToUser) {
        AlrerelContact aC = new AlrerelContact(replyToUser.getFirstName() + " " + replyToUser.getLastName());
        aC.setSynced(true);
        aC.setLayerId(replyToUser.getLayerId());
        aC.setAlrerelId(String.valueOf(replyToUser.getAlrerelId()));

        try {
            DBHelper.createOrUpdate(aC);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Saves in two steps. The first createOrUpdate stores the contact row; then email and phone
     * are set and addOrEditContactToDB adds their child rows and runs the self check.
     */
    private AlrerelContact createContactByReceiver(ModelConversationMember.Conversation.Receiver rAlrerelUser) {
        AlrerelContact aC = new AlrerelContact(rAlrerelUser.getFirstName() + " " + rAlrerelUser.getLastName());
        aC.setSynced(true);
        aC.setLayerId(rAlrerelUser.getLayerId());
        aC.setAlrerelId(rAlrerelUser.getAlrerelId());
        aC.setAvatar(rAlrerelUser.isAvatar());
        aC.setDataVersion(rAlrerelUser.getAvatarUpdatedAt());

        try {
            DBHelper.createOrUpdate(aC);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        if (rAlrerelUser.getEmail() != null){
            aC.setEmail(rAlrerelUser.getEmail());
        }
        if (rAlrerelUser.getPhone() != null){
            aC.setPhone(rAlrerelUser.getPhone());
        }
        try {
            addOrEditContactToDB(aC);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        // The contact list is reloaded after every creation, even when one of the saves failed.
        ContactsController.instance().loadContactsFromDB();
        return aC;
    }

    /**
     * Display name falls back to a name derived from the email when the attendee has none. The
     * email is stored in lower case. A new contact with a fresh GUID is created each time; no
     * existing match is looked up.
     */
    public AlrerelContact createContactFromCalendar(Attendee attendee) {
        AlrerelContact aC = new AlrerelContact();

        if(attendee.getName() != null) {
            aC.setDisplayName(attendee.getName());
        } else {
            aC.setDisplayName(Utils.getUserNameFromEmail(attendee.getEmail()));
        }

        if(attendee.getEmail()!=null) {
            aC.setEmail(attendee.getEmail().toLowerCase());
        }

        aC.setUuid(Utils.generateGUID());
        aC.setSynced(true);

        try {
            addOrEditContactToDB(aC);
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        ContactsController.instance().loadContactsFromDB();
        return aC;
    }

    /**
     * Precondition: when either value is non-null, a contact with this layerId must exist, or con
     * is null and the call throws NullPointerException. Empty strings are not applied but still
     * lead to an update.
     */
    private void updatePrimaryEmailAndPhone(String layerId, String primaryEmail, String primaryPhone) throws SQLException {
        if(primaryEmail != null || primaryPhone != null) {
            AlrerelContact con = getContactByLayerId(layerId);
            if(primaryEmail != null && !primaryEmail.isEmpty()) {
                con.setPrimaryEmail(primaryEmail);
            }

            if(primaryPhone != null && !primaryPhone.isEmpty()) {
                con.setPrimaryPhone(primaryPhone);
            }
            DBHelper.update(con);
        }
    }

    /**
     * Presence updates are applied only after contacts have been synced. Unknown users and a null
     * presence are ignored. The presence value is stored as the contact's status.
     */
    public void updatePresence(String userId, String presence, String presenceUpdatedAt) {
        try {
            AlrerelContact con = getContactByLayerId(userId);
            if (con != null && presence != null) {
                if(PrefHelper.isContactsSynced()) {
                    con.setStatus(presence);
                    con.setStatusUpdatedAt(presenceUpdatedAt);
                    DBHelper.update(con);
                }
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
    }

    /**
     * Always creates a new contact with a fresh GUID; no existing match is looked up. Primary
     * email and phone are set after addOrEditContactToDB has stored the contact and its child
     * rows, and a second update writes them.
     */
    public AlrerelContact createAlrerelContact(DeviceInitializationResponse.Receiver sender) {
        AlrerelContact aC = new AlrerelContact();
        aC.setUuid(Utils.generateGUID());
        aC.setFirstName(sender.getFirstName());
        aC.setLastName(sender.getLastName());
        aC.setLayerId(sender.getLayerId());
        aC.setDisplayName(sender.getFirstName() + " " + sender.getLastName());
        aC.setStatus(String.valueOf(sender.getStatus()));
        // String.valueOf turns the status and its timestamp into text.
        aC.setStatusUpdatedAt(String.valueOf(sender.getStatusUpdatedAt()));
        aC.setAlrerelId(sender.getAlrerelId());
        aC.setEmail(sender.getEmail());
        aC.setPhone(sender.getPhone());
        aC.setSynced(true);

        try {
            addOrEditContactToDB(aC);
            if (sender.getEmail() != null) {
                aC.setPrimaryEmail(sender.getEmail());
            }
            if (sender.getPhone() != null) {
                aC.setPrimaryPhone(sender.getPhone());
            }
            if (sender.getEmail() != null || sender.getPhone() != null) {
                DBHelper.update(aC);
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Like the device-initialization builder, but also copies avatar, position and joined date,
     * and converts the numeric alrerelId to text. Primary values are set only for non-empty
     * strings, and the second update runs only when one of them was set.
     */
    public AlrerelContact createAlrerelContact(ModelContactJoined.PnNative.Contact prim) {
        AlrerelContact aC = new AlrerelContact();
        aC.setUuid(Utils.generateGUID());
        aC.setFirstName(prim.getFirstName());
        aC.setLastName(prim.getLastName());
        aC.setLayerId(prim.getLayerId());
        aC.setDisplayName(prim.getFirstName() + " " + prim.getLastName());
        aC.setStatus(String.valueOf(prim.getStatus()));
        aC.setStatusUpdatedAt(String.valueOf(prim.getStatusUpdatedAt()));
        aC.setAlrerelId(String.valueOf(prim.getAlrerelId()));
        aC.setEmail(prim.getEmail());
        aC.setPhone(prim.getPhone());
        aC.setAvatar(prim.getAvatar());
        aC.setPosition(prim.getPosition());
        aC.setJoinedDate(prim.getJoinedDate());
        aC.setSynced(true);
        // Company name and id come from the stored preferences, not from the event, whenever the
        // event says the user has a company.
        if(prim.hasCompany()) {
            Timber.d("Has Company : %s, %s ", PrefHelper.getCompanyName(), PrefHelper.getCompanyId());
            aC.setCompanyName(PrefHelper.getCompanyName());
            aC.setCompanyId(PrefHelper.getCompanyId());
        }

        try {
            addOrEditContactToDB(aC);
            boolean updated = false;
            if (!TextUtils.isEmpty(prim.getEmail())) {
                aC.setPrimaryEmail(prim.getEmail());
                updated = true;
            }
            if (!TextUtils.isEmpty(prim.getPhone())) {
                aC.setPrimaryPhone(prim.getPhone());
                updated = true;
            }
            if (updated == true) {
                DBHelper.update(aC);
            }
        } catch (SQLException sE) {
            // SQL failures are logged through LogUtils and printed; the unsaved contact is still
            // returned.
            LogUtils.crashlyticsLog(sE);
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Reuses the contact with this layerId when one exists; otherwise a new one with a fresh GUID
     * is created. Either way the creator's names, email, phone, alrerelId and avatar overwrite the
     * stored values, and status is set to "1".
     */
    public AlrerelContact createAlrerelContact(DeviceInitializationResponse.User convCreator) {
        AlrerelContact aC = getContactByLayerId(convCreator.getLayerId());

        if(aC == null) {
            aC = new AlrerelContact();
            aC.setUuid(Utils.generateGUID());
        }
        aC.setFirstName(convCreator.getFirstName());
        aC.setLastName(convCreator.getLastName());
        aC.setLayerId(convCreator.getLayerId());
        aC.setDisplayName(convCreator.getFirstName() + " " + convCreator.getLastName());
        aC.setStatus("1");
        aC.setEmail(convCreator.getEmail());
        aC.setPhone(convCreator.getPhone());
        aC.setAlrerelId(convCreator.getAlrerelId());
        aC.setSynced(true);
        aC.setAvatar(convCreator.isAvatar());

        try {
            addOrEditContactToDB(aC);
            if (convCreator.getEmail() != null) {
                aC.setPrimaryEmail(convCreator.getEmail());
            }
            if (convCreator.getPhone() != null) {
                aC.setPrimaryPhone(convCreator.getPhone());
            }
            if (convCreator.getEmail() != null || convCreator.getPhone() != null) {
                DBHelper.update(aC);
            }
        } catch (SQLException sE) {
            sE.printStackTrace();
        }
        return aC;
    }

    /**
     * Up to 100 non-deleted contacts that have a layerId, ordered by joinedDate. A null query
     * result becomes an empty list.
     */
    public List<AlrerelContact> recentlyJoinedAlrerel() {
        List<AlrerelContact> contacts = Lists.newArrayList();
        int recentJoiningLimit = 100;
        try {
            contacts = DBHelper.getAllByFieldValueFieldIsNotNullOrdered("deleted", false, "layerId",
                    "joinedDate", recentJoiningLimit, AlrerelContact.class);

            if(contacts == null) { return Lists.newArrayList(); }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Returns -1 for a null user, an unknown layerId or an SQL failure; otherwise the number of
     * rows updated. Company name and id are cleared in every case where a contact is found.
     */
    public int updateCompanyNameAndIdToNull(ModelUserLeftCompany.User leftUser) {
        int rv = -1;
        AlrerelContact contact;
        if(leftUser != null) {
            try {
                contact = getContactByLayerId(leftUser.getLayerId());
                if(contact!=null) {
                    // A contact without a lookup key did not come from the address book, so it is
                    // soft-deleted. Address book contacts stay visible but lose their company.
                    if(TextUtils.isEmpty(contact.getLookupKey())) {
                        contact.setSoftDeleted(true);
                    }
                    contact.setCompanyName(null);
                    contact.setCompanyId(null);
                    rv = DBHelper.update(contact);
                }
            } catch (SQLException sE) {
                sE.printStackTrace();
            }
        }
        return rv;
    }

    /**
     * Counts rows that have a layerId, soft-deleted ones included. Returns -1 if the query fails.
     */
    public long getAlrerelContactsCount() {
        long count = -1;
        try {
            Dao contactDao = DBHelper.getDao(new AlrerelContact());
            String rawSQL = Query.ALREREL_CONTACTS_COUNT;
            count = contactDao.queryRawValue(rawSQL);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    // Checks if any of your addresses appear in the address book, if so you delete that record from your address book
    public boolean checkSelfOrDeleteSelfFromDb(AlrerelContact aC) {
        // Compares the contact's layerId, then first phone, then first email with the current
        // user's. Only the first phone and first email are compared. Any match deletes every
        // stored self record and returns true. A null contact or no current user returns false.
        boolean areYou = false;
        if(aC != null) {
            AlrerelContact self = getSelf(false);
            if(self != null) {
                if (!TextUtils.isEmpty(aC.getLayerId()) && aC.getLayerId().equals(self.getLayerId())) {
                    deleteSelfFromDbIfExist();
                    areYou = true;
                } else if (!TextUtils.isEmpty(aC.getFirstPhoneNumber()) &&
                        aC.getFirstPhoneNumber().equals(self.getFirstPhoneNumber())) {
                    deleteSelfFromDbIfExist();
                    areYou = true;
                } else if (!(TextUtils.isEmpty(aC.getFirstEmail())) && aC.getFirstEmail().equals(self.getFirstEmail())) {
                    deleteSelfFromDbIfExist();
                    areYou = true;
                }
            }
        }
        return areYou;
    }

    /**
     * Deletes up to three rows, one found by each of the current user's layerId, first phone and
     * first email. Returns the total removed, for example 2 when layerId and email each find a row
     * and the phone finds none.
     */
    public int deleteSelfFromDbIfExist() {
        AlrerelContact self = getSelf(false);
        int deleteCount = 0;
        if(self!=null) {
            AlrerelContact aC;
            if (!TextUtils.isEmpty(self.getLayerId())) {
                aC = getContactByLayerId(self.getLayerId());
                deleteCount = deleteContactFromDB(aC, deleteCount);
            }
            if (!TextUtils.isEmpty(self.getFirstPhoneNumber())) {
                aC = getContactByPhone(self.getFirstPhoneNumber());
                deleteCount = deleteContactFromDB(aC, deleteCount);
            }
            if (!TextUtils.isEmpty(self.getFirstEmail())) {
                aC = getContactByEmail(self.getFirstEmail());
                deleteCount = deleteContactFromDB(aC, deleteCount);
            }
        }
        return deleteCount;
    }

    /**
     * Adds the rows removed for aC to the running count. A null contact or a non-positive result
     * leaves the count unchanged.
     */
    private int deleteContactFromDB(AlrerelContact aC, int deleteCount) {
        if (aC != null) {
            int d = deleteContactFromDB(aC);
            if(d > 0) {
                deleteCount += d;
            }
        }
        return deleteCount;
    }

    /**
     * Finds one contact matching any of layerId, alrerelId, email or phone. The query has no ORDER
     * BY, so with several matches the first grouped row returned wins.
     */
    public AlrerelContact findContact(NodeUser nodeUser) {
        SQLiteDatabase db = DBHelper.getReadableDatabase();
        // String.valueOf turns a null field into the text null, which is then compared as a
        // literal value.
        String[] args = new String[]{String.valueOf( nodeUser.getLayerId()), String.valueOf(nodeUser.getAlrerelId()), String.valueOf(nodeUser.getEmail()), String.valueOf(nodeUser.getPhone())};
        Cursor cursor = null;
        try {
                cursor = db.rawQuery(ContactsManager.Query.FIND_CONTACT_OF_MATCHING_VALUES, args);
                if(cursor.moveToFirst()) {
                    AlrerelContact contact = (new AlrerelContact(cursor, Splitter.on(",")));
                    return contact;
                } else {
                    return null;
                }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public int changeNotificationSound(AlrerelContact conv, String uri) {
        int rowCount = 0;
        try {
            // A null contact throws here. That exception is caught below, logged, and 0 is
            // returned.
            Preconditions.checkNotNull(conv);
            conv.setNotificationUri(uri);
            rowCount = DBHelper.update(conv);
        } catch (SQLException sE) {
            sE.printStackTrace();
            LogUtils.crashlyticsLog("SQLEXCEPTION", "changeNotificationSound");
            LogUtils.crashlyticsLog(sE);
        } catch (NullPointerException npe) {
            Timber.e(npe, "Conversation is NULL");
            LogUtils.crashlyticsLog("EXCEPTION", "changeNotificationSound");
            LogUtils.crashlyticsLog(npe);
        }
        return rowCount;
    }

    /**
     * Raw SQL shared by getAlrerelContactsCount and findContact.
     */
    public interface Query {
        String ALREREL_CONTACTS_COUNT = "SELECT count(id) FROM alrerel_contacts WHERE layerId IS NOT NULL;";
        /**
         * WHERE filters join rows before grouping, so the concatenated lists hold only rows that
         * passed. A contact found only by email e1, with phones p1 and p2, yields emails "e1,e1"
         * and phones "p1,p2". A layerId or alrerelId match keeps every row.
         */
        String FIND_CONTACT_OF_MATCHING_VALUES = "SELECT c.id, c.uuid, c.displayName, c.firstName, c.lastName, c.lookupKey, c.dataVersion, c.photoUri," +
                " c.position, c.companyName, c.companyId, c.layerId, c.alrerelId, c.joinedDate," +
                " c.status, c.statusUpdatedAt, c.synced, c.avatar, c.invitedOn, c.rawContactId, c.presenceUpdatedAt," +
                " group_concat(ce.email), group_concat(cp.phNumber), c.notificationUri, c.type, c.bot_type " +
                "FROM alrerel_contacts c " +
                "LEFT OUTER JOIN contact_emails ce ON c.id = ce.contact_id " +
                "LEFT OUTER JOIN contact_phones cp ON c.id = cp.contact_id " +
                "where c.layerId= ? OR c.alrerelId= ? OR ce.email= ? OR cp.phNumber= ? " +
                "GROUP BY c.id";
    }

    /**
     * Queues the avatar-only sync job on the app's job manager and returns without waiting.
     */
    public void syncAvatarOnlyContacts() {
        Timber.d("0=> About to start avatar only contacts sync job");
        AlrerelApp.getJobManager().addJobInBackground(new AvatarOnlyContactsSyncJob());
    }

    // Merges contacts sharing a layerId into the one with the highest companyId
    public static void fixDuplicates(SQLiteDatabase database, boolean doRefreshContacts) {
        try {
            // All merges run in one transaction on the given database. Any exception skips
            // setTransactionSuccessful, so endTransaction rolls every merge back.
            database.beginTransaction();
            Cursor duplicateContactsCursor;
            String duplicateContactsQuery = "select layerId, count, displayName from (select count(1) as count, layerId, displayName from alrerel_contacts" +
                    " where layerId is not null group by layerId) where count > 1;";
            String[] params = new String[0];
            duplicateContactsCursor = database.rawQuery(duplicateContactsQuery, params);

            while (duplicateContactsCursor.moveToNext()) {
                String layerId = duplicateContactsCursor.getString(0);

                // SQLite sorts NULLs last in descending order, so a row with a companyId is kept
                // over one without.
                String query = "select uuid, id from alrerel_contacts where layerId = ? order by companyId desc;";
                Cursor duplicateContactsForLayerId = database.rawQuery(query, new String[]{layerId});

                if (duplicateContactsForLayerId.moveToNext()) {

                    class ContactData {
                        public long id;
                        public String uuid;
                        public ContactData(int id, String uuid) {
                            this.id = id;
                            this.uuid = uuid;
                        }
                        public long getId() {
                            return this.id;
                        }
                        public String getUuid() { return this.uuid; }
                    }

                    ContactData actualContact = new ContactData(duplicateContactsForLayerId.getInt(1), duplicateContactsForLayerId.getString(0));

                    while (duplicateContactsForLayerId.moveToNext()) {
                        ContactData duplicateContact = new ContactData(duplicateContactsForLayerId.getInt(1), duplicateContactsForLayerId.getString(0));
                        long actualConvId = -1;
                        // The kept contact's conversation is checked again for each duplicate.
                        // Once the first duplicate's conversation has taken the kept uuid, later
                        // duplicates keep their own conversations.
                        Cursor convCursor = database.rawQuery("select id from conversations where uuid = ?", new String[]{actualContact.getUuid()});
                        if (convCursor.moveToNext()) {
                            actualConvId = convCursor.getInt(0);
                        }
                        try {
                            convCursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Member rows of the duplicate in conversations the kept contact already
                        // belongs to are deleted first. The repointing below then cannot leave the
                        // kept contact listed twice in one conversation.
                        database.execSQL("delete from members where contact_id = ? and conversation_id in (select conversation_id from members" +
                                " where contact_id = ?);", new Long[]{duplicateContact.getId(), actualContact.getId()});
                        database.execSQL("update messages set contact_id = ? where contact_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                        database.execSQL("update broadcast_reply_users set alrerel_contacts_id = ? where alrerel_contacts_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                        database.execSQL("update members set contact_id = ? where contact_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                        database.execSQL("update attachments set contact_id = ? where contact_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                        database.execSQL("update conversations set creator_id = ? where creator_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                        if (actualConvId == -1) {
                            database.execSQL("update conversations set uuid = ? where uuid = ?", new String[]{actualContact.getUuid(), duplicateContact.getUuid()});
                        }
                        database.execSQL("update conversations set lastMsgBy_id = ? where lastMsgBy_id = ?", new Long[]{actualContact.getId(), duplicateContact.getId()});
                        database.execSQL("delete from contact_emails where  contact_id = ?", new Long[]{duplicateContact.getId()});
                        database.execSQL("delete from contact_phones where  contact_id = ?", new Long[]{duplicateContact.getId()});
                        database.execSQL("delete from alrerel_contacts where id = ?", new Long[]{duplicateContact.getId()});
                    }
                }
                try {
                    duplicateContactsForLayerId.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                duplicateContactsCursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The conversationUpdated broadcast is sent before the transaction is committed.
            if (doRefreshContacts) {
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
            }
            database.setTransactionSuccessful();
        } catch (Exception sE) {
            LogUtils.crashlyticsLog("Exception while db upgrade 95");
            LogUtils.crashlyticsLog(sE);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null unless the contact's alrerelId maps to a bot UUID. Otherwise the intent opens
     * the embed screen with bot uuid, name and layerId.
     */
    public Intent getWebChannelIntent(AlrerelContact ac, Context ctx) {
        String botUuid = BotsManager.getInstance().getBotUuid(ac.getAlrerelId());
        Intent intent = null;
        if (botUuid != null && !botUuid.isEmpty()) {
            intent = new Intent(ctx, AlrerelEmbedActivity.class);
            intent.putExtra("bot_uuid", botUuid);
            intent.putExtra("bot_name", ac.getDisplayableName());
            intent.putExtra("layer_id", ac.getLayerId());
            String convUuid = ac.getLayerId();
            try {
                // conv_uuid defaults to the layerId. Any exception, including a missing
                // conversation, keeps that default.
                convUuid = ConversationManager.getInstance().getConversationByLayerIdAndSecret(ac.getLayerId(), false).getServerConvUuid();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            intent.putExtra("conv_uuid", convUuid);
        }
        return intent;
    }
}
