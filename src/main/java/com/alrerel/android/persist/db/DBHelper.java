/*
 * Static access layer over ORMLite for the app's SQLite database. init() gets one DBUtil helper
 * from OpenHelperManager and keeps it in a static field. Most methods first call checkIfInited,
 * then ask that helper for the DAO of an entity class and build a QueryBuilder, DeleteBuilder or
 * UpdateBuilder from the column names and values passed in. Most list queries turn a null result
 * into an empty list. A group of methods works on specific tables (conversations, messages,
 * contacts, attachments) with raw SQL or Android cursors, and several counters catch SQLException
 * and return 0 or -1 instead of throwing. init() must run before any other call, and shutdown()
 * releases the helper so a later init() can get it again.
 */
package com.alrerel.android.persist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * This class works as a facade over the ORMLite implementation.
 */
public class DBHelper {

    /**
     * Used as the log tag for the LogUtils call in getByFieldValueAnd.
     */
    private static final String TAG = DBHelper.class.getName();

    /**
     * The one helper shared by every method. It is null before init() and after shutdown(), and
     * checkIfInited keys off that null.
     */
    private static DBUtil databaseHelper = null;

    /**
     * Runs only while no helper is held, so repeated calls are harmless. A context passed on a
     * later call is ignored until shutdown() clears the field.
     */
    public static void init(Context aContext){
        if (databaseHelper == null) {
            // OpenHelperManager keeps a usage count for the helper it hands out. Because this runs
            // once per init cycle, the single releaseHelper in shutdown() balances it.
            databaseHelper = OpenHelperManager.getHelper(aContext, DBUtil.class);
        }
    }

    /**
     * Releases the helper only if one is held and then clears the field, so calling shutdown twice
     * does not release twice. Afterwards every checked method throws until init() runs again.
     */
    public static void shutdown() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * The DAO is looked up by the object's runtime class, so an instance of a subclass is routed
     * to the subclass's DAO. The same dispatch is used by create, update, delete and refresh
     * below.
     */
    public static<T> T createOrUpdate(T ob) throws SQLException {
        checkIfInited();
        Dao dao = databaseHelper.getDao(ob.getClass());
        return (T) dao.createOrUpdate(ob);
    }

    public static<T> int create(T ob) throws SQLException{
        checkIfInited();
        Dao dao = databaseHelper.getDao(ob.getClass());
        return dao.create(ob);
    }

    public static <T> int update(T ob) throws SQLException{
        checkIfInited();
        Dao dao = databaseHelper.getDao(ob.getClass());
        return dao.update(ob);
    }

    public static <T> int delete(T ob) throws SQLException{
        checkIfInited();
        Dao dao = databaseHelper.getDao(ob.getClass());
        return dao.delete(ob);
    }

    /**
     * Reloads the object's fields from its stored row. The DAO matches the row by the object's id,
     * and the returned int is the DAO's row count.
     */
    public static <T> int refresh(T ob) throws SQLException{
        checkIfInited();
        Dao dao = databaseHelper.getDao(ob.getClass());
        return dao.refresh(ob);
    }

    /**
     * Same lookup as the Class overload, taking the class from the instance. It reads
     * databaseHelper directly, so init() must already have run.
     */
    public static <T> Dao<T, ?> getDao(T ob) throws SQLException {
        Dao<T, ?> dao = databaseHelper.getDao((Class<T>) ob.getClass());
        return dao;
    }


    public static <T> Dao<T, ?> getDao(Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, ?> dao = databaseHelper.getDao(clazz);
        return dao;
    }

    /**
     * The id type is left as Object, so the caller must pass a value of the entity's real id type.
     * The result is null when no row has that id.
     */
    public static <T> T getById(Object aId, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        return dao.queryForId(aId);
    }

    /**
     * Builds "WHERE column = value" and returns only the first row of the result list, or null
     * when nothing matches. There is no ORDER BY, so when several rows match, which one comes
     * first is up to SQLite.
     */
    public static <T> T getByFieldValue(String column, Object value, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return result==null || result.size() == 0 ? null : result.get(0);
    }

    /**
     * Like getByFieldValue with a second equality joined by AND. For example, ("companyId", 5,
     * "synced", true) selects rows with both values and returns the first.
     */
    public static <T> T getByFieldValueAnd(String column, Object value, String andColumn, Object andValue, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value).and().eq(andColumn, andValue);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        LogUtils.d(TAG, "Fetched contacts: "+result.size());
        return result==null || result.size() == 0 ? null : result.get(0);
    }

    /**
     * Sorts descending by orderBy, so the largest values come first. A maxRows of zero or less
     * adds no LIMIT: 20 returns at most 20 rows, 0 returns every match.
     */
    public static <T> List<T> getByFieldValueOrdered(String column, Object value, String orderBy, long maxRows, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        queryBuilder.orderBy(orderBy, false);
        if (maxRows > 0) {
            queryBuilder.limit(maxRows);
        }
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * The varargs become an SQL IN list, so ("id", 1, 2, 3) selects rows whose id is 1, 2 or 3.
     */
    public static <T> List<T> getByFieldValueIn(Class<T> clazz, String column, Object... value) throws SQLException {
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().in(column, value);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Filters with IN, then sorts by two keys: order2 only decides between rows that tie on order.
     * The prepared SQL is logged before the query runs.
     */
    public static <T> List<T> getByFieldValueInOrder(Class<T> clazz, String column, String order, boolean orderAsc, String order2, boolean orderAsc2, Object... value) throws SQLException {
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().in(column, value);

        queryBuilder.orderBy(order, orderAsc).orderBy(order2, orderAsc2);

        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        Timber.d("Query--- %s", preparedQuery.getStatement());
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * value must be a List of Long, since it is cast unchecked here. The query groups matching
     * rows by conversation_id and keeps a group only when its row count equals the list size. For
     * ids [4, 7], a conversation with rows for both 4 and 7 counts 2 and is kept, while one with
     * only 4 counts 1 and is dropped. The entity must therefore have a conversation_id column.
     */
    public static <T> List<T> getByFieldValueInGroupHaving(String column, Object value, Class<T> clazz) throws SQLException {
        checkIfInited();
        List<Long>  contactIds = (List<Long>) value;
        Timber.d("---- column : " + column);
        Timber.d("----value : " + contactIds);
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().in(column, contactIds);
        // The HAVING text is built by string concatenation, but only from the list size, which is
        // an int.
        queryBuilder.groupBy("conversation_id").having("count(*)="+contactIds.size());
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }


    /**
     * The value is wrapped as "%value%", which matches anywhere in the column. With notLike true
     * the filter is just NOT LIKE. With notLike false it also requires synced = true, so unsynced
     * rows never match. A rowLimit of zero or less means no limit.
     */
    public static<T> List<T> getByFieldValueLike(boolean notLike, int rowLimit, String column, Object value, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        if (notLike) {
            queryBuilder.where().not().like(column, "%"+value+"%");
        } else {
            queryBuilder.where().like(column, "%"+value+"%").and().eq("synced", true);
        }

        if(rowLimit > 0) {
            queryBuilder.limit(rowLimit);
        }

        PreparedQuery<T> preparedQuery = queryBuilder.prepare();

        // The raw DAO result is returned as is, unlike the sibling methods that wrap it in
        // Optional.
        List<T> result = dao.query(preparedQuery);
        return result;
    }

    /**
     * Matches value anywhere in the column, with no synced filter. For "ann", both "Anna" and
     * "Joanne" can match under SQLite's default case-insensitive LIKE for ASCII letters.
     */
    public static<T> List<T> getByFieldValueLikeForSearch(int rowLimit, String column, Object value, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().like(column, "%"+value+"%");


        if(rowLimit > 0) {
            queryBuilder.limit(Long.valueOf(rowLimit));
        }

        PreparedQuery<T> preparedQuery = queryBuilder.prepare();

        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    //Fetch by searched value
    public static<T> List<T> getByFieldValueStartsWith(boolean forSearch, int rowLimit, String column, Object value, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        if (forSearch) {
            queryBuilder.where().not().like(column, value+"%");
        } else {
            queryBuilder.where().like(column, value+"%");
        }

        if(rowLimit > 0) {
            queryBuilder.limit(Long.valueOf(rowLimit));
        }

        PreparedQuery<T> preparedQuery = queryBuilder.prepare();

        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Always requires field = fieldValue. When search is true it then keeps rows whose searchField
     * does not start with searchValue; when false it keeps rows that do start with it.
     */
    public static<T> List<T> getByFieldValueAndFieldValueStartsWith(String field, Object fieldValue, boolean search, int rowLimit, String searchField, Object searchValue, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();

        if (search) {
            queryBuilder.where().eq(field, fieldValue).and().not().like(searchField, searchValue+"%");
        } else {
            queryBuilder.where().eq(field, fieldValue).and().like(searchField, searchValue+"%");
        }

        if(rowLimit > 0) {
            queryBuilder.limit(Long.valueOf(rowLimit));
        }

        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Every row where column equals value, in no set order. A null DAO result becomes an empty
     * list.
     */
    public static<T> List<T> getAllByFieldValue(String column, Object value, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Always descending on orderBy. Use getAllByFieldValueOrder when the direction has to be
     * chosen.
     */
    public static<T> List<T> getAllByFieldValueOrdered(String column, Object value, String orderBy, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        queryBuilder.orderBy(orderBy, false);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    public static<T> List<T> getAllByFieldValueOrder(String column, Object value, String orderBy, boolean ascent, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        queryBuilder.orderBy(orderBy, ascent);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Two equalities joined by AND, sorted on a single column in the chosen direction.
     */
    public static<T> List<T> getAllByFieldValueMultipleValueOrder(String column1, Object value1, String column2,
                                                                  Object value2, String orderBy, boolean ascent,
                                                                  Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column1, value1).and().eq(column2, value2);
        queryBuilder.orderBy(orderBy, ascent);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * orderBy1 breaks ties only among rows that share the same orderBy value.
     */
    public static<T> List<T> getAllByFieldValueMultipleOrder(String column, Object value, String orderBy, boolean ascent,
                                                             String orderBy1, boolean ascendings, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        queryBuilder.orderBy(orderBy, ascent);
        queryBuilder.orderBy(orderBy1, ascendings);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }


    /**
     * Unlike the rowLimit overloads, limit is applied as given with no zero check. The LIMIT
     * clause is set before the ORDER BY, but the builder places each clause where SQL requires it,
     * so the call order here makes no difference.
     */
    public static<T> List<T> getAllByFieldIsNotNull(String column, Class<T> clazz, int limit, String orderBy, boolean ascent) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().isNotNull(column);
        queryBuilder.limit((long) limit);
        queryBuilder.orderBy(orderBy, ascent);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Every row whose column holds a value. Rows where that column is NULL are left out.
     */
    public static<T> List<T> getAllByFieldIsNotNull(String column, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().isNotNull(column);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Combines an equality with a non-null check on a second column, for example rows of a given
     * conversation that have a non-null attachment column.
     */
    public static<T> List<T>getAllByFieldValueAndFieldIsNotNull(String column, Object value, String notNullcolumn, Class<T> clazz)
            throws SQLException{
        checkIfInited();

        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value).and().isNotNull(notNullcolumn);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Descending by orderBy, limited to limit rows, so it returns the newest or largest non-null
     * entries first.
     */
    public static<T> List<T> getAllByFieldIsNotNullOrdered(String column, String orderBy, int limit , Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().isNotNull(column);
        queryBuilder.orderBy(orderBy, false);
        queryBuilder.limit((long) limit);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    public static<T> List<T> getAllByFieldValueFieldIsNotNullOrdered(String column, Object value, String notNullcolumn, String orderBy, int limit , Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value).and().isNotNull(notNullcolumn);
        queryBuilder.orderBy(orderBy, false);
        queryBuilder.limit((long) limit);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * List form of getByFieldValueAnd: every row matching both equalities is returned, not just
     * the first.
     */
    public static<T> List<T> getAllByFieldValueAnd(String column, Object value, String andColumn, Object andValue, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value).and().eq(andColumn, andValue);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    public static<T> List<T> getAllByFieldValueAndOrdered(String column, Object value, String andColumn, Object andValue, String orderBy, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value).and().eq(andColumn, andValue);
        queryBuilder.orderBy(orderBy, false);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Three equalities joined by AND. A row must satisfy all three to be returned.
     */
    public static<T> List<T> getAllByFieldValueMultipleAnd(String column, Object value, String andColumn, Object andValue,
                                                           String twoColumn, Object twoValue, Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value).and().eq(andColumn, andValue).and().eq(twoColumn, twoValue);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Returns the DAO's queryForAll result directly, with no null-to-empty wrapping.
     */
    public static<T> List<T> getAll(Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, ?> dao = databaseHelper.getDao(clazz);
        return dao.queryForAll();
    }

    public static<T> List<T> getAllByOrder(Class<T> clazz, String orderColumn, boolean ascending) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.orderBy(orderColumn, ascending);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Takes the first count rows in whatever order SQLite returns them, since no ORDER BY is set.
     */
    public static<T> List<T> getAllByLimit(Class<T> clazz, int count) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.limit((long) count);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    public static<T> List<T> getAllByOrderAndLimit(Class<T> clazz, String orderColumn, boolean ascending, long count) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.limit(count);
        queryBuilder.orderBy(orderColumn, ascending);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * The sort column is fixed to created_at, descending, so clazz must map a created_at column.
     * With count 10 it returns the ten most recent matching rows.
     */
    public static<T> List<T> getAllByFieldValueLimit(String column, Object value, long count,Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq(column, value);
        queryBuilder.limit(count);
        queryBuilder.orderBy("created_at", false);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * Keeps rows whose fieldToMatch value is not in ids, capped at count rows.
     */
    public static <T> List<T> getAllExcluding(Class<T> clazz, String fieldToMatch, Iterable<?> ids, long count) throws SQLException {
        checkIfInited();
        Dao<T, Object> dao = databaseHelper.getDao(clazz);
        QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();
        Where<T, Object> where = queryBuilder.where();
        where.notIn(fieldToMatch, ids);
        queryBuilder.limit(count);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> result = dao.query(preparedQuery);
        return Optional.fromNullable(result).or(new ArrayList<T>());
    }

    /**
     * A DeleteBuilder with no WHERE clause deletes every row in the table. The return value is the
     * number of rows removed.
     */
    public static<T> int deleteAll(Class<T> clazz) throws SQLException{
        checkIfInited();
        Dao<T, ?> dao = databaseHelper.getDao(clazz);
        return dao.deleteBuilder().delete();
    }

    /**
     * The exception is thrown from a method with no throws clause, so it is unchecked and reaches
     * callers without being declared.
     */
    private static void checkIfInited(){
        if(databaseHelper == null) {
            throw new DBManagerNotInitializedException("DBManager is not initialized! Call DBManager.init(context) to initialize it.");
        }
    }

    /**
     * Logs the target, then deletes every row where column equals value and returns how many rows
     * were removed (0 when none match).
     */
    public static <T> int deleteByFieldValue(String column, Object value, Class<T> clazz) throws SQLException {
        checkIfInited();
        Timber.d("Deleting "+clazz.getSimpleName()+" with "+column+"="+value);
        Dao<T, ?> dao = databaseHelper.getDao(clazz);
        DeleteBuilder<T, ?> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq(column, value);
        int deleteCount = deleteBuilder.delete();
        return deleteCount;
    }


    /**
     * A SQLException is printed and the method returns 0, so a failed count looks the same as an
     * empty table.
     */
    public static <T> long getCount(Class<T> clazz) {
        checkIfInited();
        long count = 0;
        try{
            Dao<T, ?> dao = databaseHelper.getDao(clazz);
            count = dao.countOf();
        } catch(SQLException sqe) {
            sqe.printStackTrace();
        }
        return count;
    }

    /**
     * Counts conversations whose isSecret column is 0. On SQLException it returns 0.
     */
    public static long getNonSecretChatsCount() {
        checkIfInited();
        long count = 0;
        try{
            Dao<Conversation, ?> dao = databaseHelper.getDao(Conversation.class);
            count = dao.queryRawValue("SELECT COUNT(1) FROM conversations WHERE isSecret = 0");
        } catch(SQLException sqe) {
            sqe.printStackTrace();
        }
        return count;
    }

    /**
     * Adds the non-secret conversation count to the total row count of broadcast_senders. count is
     * assigned only after both queries succeed, so if either one fails the result stays 0 rather
     * than a partial sum.
     */
    public static long getNonSecretChatsAndBroadcastsCount() {
        checkIfInited();
        long count = 0;
        try{

            Dao<Conversation, ?> dao = databaseHelper.getDao(Conversation.class);
            long chatsCount = dao.queryRawValue("SELECT COUNT(1) FROM conversations WHERE isSecret = 0");
            long broadcastsCount = dao.queryRawValue("SELECT COUNT(1) FROM broadcast_senders");
            count = chatsCount+broadcastsCount;
        } catch(SQLException sqe) {
            sqe.printStackTrace();
        }
        return count;
    }

    /**
     * Counts contacts with synced = false by running the builder's SQL as a raw query and taking
     * the size of the row list. A SQLException gives -1, which callers can tell apart from a real
     * 0.
     */
    public static int getCountOfNotSyncedContacts(){

        int count = 0;
        checkIfInited();
        try{
            Dao<AlrerelContact, Integer> dao = databaseHelper.getDao(AlrerelContact.class);
            QueryBuilder<AlrerelContact,Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("synced", false);

            Timber.d("String query---->"+queryBuilder.prepareStatementString());

            GenericRawResults<String[]> rawResults =
                    dao.queryRaw(queryBuilder.prepareStatementString());
            List<String[]> notSyncedContacts =  rawResults.getResults();
            Timber.d("size of not saynced contacts---->"+notSyncedContacts.size());
            if(notSyncedContacts != null)
                count = notSyncedContacts.size();

        }catch (SQLException sqe){
            sqe.printStackTrace();
            count = -1;
        }
        return count;
    }


    /**
     * Contacts flagged avatar = true. A SQLException or a null result both produce a new empty
     * list, so callers never receive null.
     */
    public static List<AlrerelContact> getAllAvatarContacts(){
        checkIfInited();
        try {
            Dao<AlrerelContact, ?> dao = databaseHelper.getDao(AlrerelContact.class);
            QueryBuilder<AlrerelContact,?> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("avatar", true);

            Timber.d("String query---->"+queryBuilder.prepareStatementString());

            PreparedQuery<AlrerelContact> preparedQuery = queryBuilder.prepare();
            List<AlrerelContact> avatarContacts = dao.query(preparedQuery);

            if(avatarContacts != null){
                return avatarContacts;
            }

        } catch (SQLException sqe) {
            sqe.printStackTrace();

        }
        return Lists.newArrayList();
    }

    /**
     * Gives direct SQLite access that bypasses ORMLite. It reads databaseHelper without the init
     * check.
     */
    public static SQLiteDatabase getReadableDatabase(){
        return databaseHelper.getReadableDatabase();
    }

    public static SQLiteDatabase getWriteableDatabase(){
        return databaseHelper.getWritableDatabase();
    }

    /**
     * Order matters: imported company contacts are deleted first, because that delete selects rows
     * by companyId, and the update below clears companyId on every row. The update has no WHERE
     * clause, so all remaining contacts lose companyId and companyName. Returns the updated row
     * count, or -1 on SQLException.
     */
    public static int updateCompanyIdAndNameToNull() {
        checkIfInited();
        int updateCount;
        try {
            Dao<AlrerelContact, ?> dao = databaseHelper.getDao(AlrerelContact.class);

            // First delete the company's contacts that have no lookup key
            deleteImportedCompanyContacts(dao);

            UpdateBuilder<AlrerelContact, ?> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("companyId", null);
            updateBuilder.updateColumnValue("companyName", null);
            Timber.d("String Update query---->"+updateBuilder.prepareStatementString());
            updateCount = dao.update(updateBuilder.prepare());

        } catch (SQLException sqe) {
            sqe.printStackTrace();
            updateCount = -1;
        }

        return updateCount;
    }

    /**
     * Deletes contacts whose companyId equals the stored company id and whose lookupKey is NULL.
     * Child rows in contact_emails and contact_phones are removed first, since their subqueries
     * find the contacts by those same columns and would match nothing once the contacts are gone.
     * Returns true only if at least one contact row was deleted; zero deletions or a SQLException
     * give false.
     */
    private static boolean deleteImportedCompanyContacts(Dao<AlrerelContact, ?> dao) {
        String openmoxtId = PrefHelper.getCompanyId();
        boolean flag;
        try {
            flag = true;

            //Remove  contact info from contact_emails and contact_phones tables
            // that belong to contacts which will be deleted
            dao.updateRaw("DELETE from contact_emails where contact_id IN (SELECT id from alrerel_contacts " +
                    "where companyId = ? and lookupKey IS NULL)", openmoxtId);
            // Same subquery as the emails delete, applied to contact_phones.
            dao.updateRaw("DELETE from contact_phones where contact_id IN (SELECT id from alrerel_contacts " +
                    "where companyId = ? and lookupKey IS NULL)", openmoxtId);

            // Now delete the contacts
            int deleteCount = dao.updateRaw("DELETE from alrerel_contacts where companyId = ? and lookupKey IS NULL", openmoxtId);
            // Only the contact delete decides the flag. The child-table deletes may remove rows
            // even when this count is zero.
            if (deleteCount <= 0) flag = false;
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Has a side effect on every call: all messages with sent = 3 are first reset to sent = 0. It
     * then returns the conversations that own at least one message with sent other than 1, a null
     * contact_id and message_type "normal".
     */
    public static List<Conversation> getConvesationsForUnsentMessages() throws SQLException {
        checkIfInited();
        Dao<Conversation, ?> convDao = databaseHelper.getDao(Conversation.class);
        Dao<ChatMessage, ?>  msgDao = databaseHelper.getDao(ChatMessage.class);

        UpdateBuilder<ChatMessage,?> updateBuilder = msgDao.updateBuilder();
        updateBuilder.updateColumnValue("sent", 0);
        updateBuilder.where().eq("sent", 3);
        updateBuilder.update();

        QueryBuilder cQb = convDao.queryBuilder();
        QueryBuilder mQb = msgDao.queryBuilder();
        // The subquery returns distinct conversation ids, used below as the IN list for the
        // conversations query.
        mQb.distinct().selectColumns("conversation_id");
        // ORMLite's where.and(3) combines the three clauses added just before it into one AND
        // group, so all three must stay directly above it.
        Where where = mQb.where();
        where.ne("sent", 1);
        where.isNull("contact_id");
        where.eq("message_type", "normal");
        where.and(3);

        // The subquery is embedded as "id IN (SELECT DISTINCT conversation_id ...)", so a single
        // SQL statement runs.
        cQb.where().in("id", mQb);

        PreparedQuery<Conversation> preparedQuery = cQb.prepare();
        Timber.d("Query: %s", preparedQuery.getStatement());
        return Optional.fromNullable(convDao.query(preparedQuery)).or(new ArrayList<Conversation>());
    }

    /**
     * Raw SQL with conversationId bound to the placeholder. It picks a message that is not sent
     * (sent other than 1), has no contact_id and is of type normal. When attachment = 1, the CASE
     * also requires that attachment's tryCount to be below 3, so a message whose attachment has
     * failed three times is skipped. Returns null when nothing qualifies.
     */
    public static ChatMessage getFirstFailedMessageForConversation(long conversationId) throws SQLException {
        checkIfInited();
        Dao<ChatMessage, ?>  msgDao = databaseHelper.getDao(ChatMessage.class);
        String query = "select * from messages m where  sent <> 1 " +
                "and contact_id is null  and conversation_id= ? " +
                " and message_type = 'normal'  and    " +
                " case when attachment = 1        then (select tryCount from attachments where message_id =  m.id) < 3  " +
                "      else 1=1    end  limit 1;";
        // The DAO's raw row mapper turns each result row into a ChatMessage by column name, which
        // is why the query selects * from messages.
        GenericRawResults<ChatMessage> genericRawResults = msgDao.queryRaw(query, msgDao.getRawRowMapper(), String.valueOf(conversationId));
        List<ChatMessage> results = genericRawResults.getResults();
        results = Optional.fromNullable(results).or(new ArrayList<ChatMessage>());
        if (results.isEmpty()) return null;
        else return results.get(0);
    }

    public static Conversation getConversationFromMessageId(long id) {
        Conversation conv = null;
        String query = "select conversation_id from messages where id = ?";
        String selectionArgs[] = {id + ""};
        // Uses an Android cursor on the readable database instead of a DAO, so init() must already
        // have run.
        Cursor cursor = getReadableDatabase().rawQuery(query, selectionArgs);
        // Stays -1 when the cursor has no row. Only a positive id triggers the lookup below, so a
        // missing message returns null.
        long convId = -1;
        if (cursor.moveToFirst()){
            convId = cursor.getLong(0);
        }
        // The cursor is closed before the manager lookup so it is not left open during that call.
        cursor.close();

        if (convId > 0){
            conv = ConversationManager.getInstance().getConversationById(convId);
        }
        Timber.d("Conversation Found %s for message ID : %s", conv, id);
        return conv;
    }

    /**
     * endTime is a millisecond timestamp given as a double and truncated toward zero, so 1500.7
     * becomes 1500 ms. It is formatted as "yyyy-MM-dd HH:mm:ss.SSS" and written to the created_at
     * column of the messages row with that id.
     */
    public static void updateMessageCreatedAt(long messageId, double endTime) {
        java.util.Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis((long) (endTime));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String msg = dateFormat.format(c.getTime());
        Timber.d("Updating message created at: "+ msg);
        String whereClause = "id"
                + " = ?";
        String[] whereArgs = { messageId + "" };
        ContentValues values = new ContentValues();
        values.put("created_at", msg);
        // The number of rows updated is ignored, so an unknown messageId passes silently.
        getReadableDatabase().update("messages", values,
                whereClause, whereArgs);
    }
}
