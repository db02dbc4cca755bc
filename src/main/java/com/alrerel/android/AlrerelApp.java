/*
 * Sets up process-wide services when the application starts and hands them out through static
 * getters: the application context, two Retrofit REST clients, the background job queue, a
 * main-thread Handler, the user's time zone and the default preferences. onCreate has to run
 * before any getter is used, since the context, the clients and the job queue stay null until it
 * does. Both REST clients are built by one helper: an offline check before each call, Gson with
 * underscore field names, and auth-token and device-id headers added to every request. logout and
 * resetApp clear user data on a background thread and then restart the UI at the landing or
 * syncing screen, while clearApplicationData empties the app's data folder on the calling thread.
 */
package com.alrerel.android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alrerel.android.common.CrashLoggingTree;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.network.tracking.TrackingToolsManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.PhoenixResponse;
import com.alrerel.android.ui.AlrerelSyncingActivity;
import com.alrerel.android.ui.LandingActivity;
import com.alrerel.android.utils.Constants;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import bolts.Task;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.TypedInput;
import timber.log.Timber;

public class AlrerelApp extends Application {

    /**
     * The "DS" endpoint that takes a chat message over REST when the socket cannot push it.
     */
    public interface DSRestApi {
        /**
         * The body is a raw TypedInput, so Retrofit sends the caller's bytes as they are instead
         * of running them through the Gson converter; only the reply is converted into a
         * PhoenixResponse.
         */
        @POST("/messages.json")
        PhoenixResponse sendMessage(@Body TypedInput message);
    }

    public static boolean isInSelectionMode = false;

    /**
     * The application context, which lives as long as the process; onCreate sets it before
     * anything else reads it.
     */
    private static Context sContext;
    private static RestApi sApi;
    private static DSRestApi sDSRestApi;
    private static JobManager sJobManager;
    /**
     * Starts as the device's zone when the class loads, and setUserTimeZone replaces it for the
     * whole process; nothing here persists it.
     */
    private static TimeZone sUserTimeZone = TimeZone.getDefault();
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because restAdapter and the static getters all read sContext.
        sContext = getApplicationContext();
        String server = System.getProperty("alrerel.server");
        // The property is split at its last colon, so "proxyhost:8888" gives host "proxyhost" and
        // port 8888; a value with no colon makes lastIndexOf return -1 and substring throw.
        // Without the property no proxy is installed.
        if (server != null) {
            // Every connection goes through the stand-in server at host:port, addresses unchanged.
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
                    server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))));
            // The proxy is installed as the process default ProxySelector before any REST client
            // is built below, so connections that consult the default selector all get the same
            // single proxy.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(proxy);
                }

                // Failed connections are not reported anywhere, so the same proxy keeps being
                // returned on the next attempt.
                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
        }
        // Debug builds log to logcat and release builds to CrashLoggingTree; it is planted early
        // so the setup steps that follow can already log.
        Timber.plant(BuildConfig.DEBUG ? new Timber.DebugTree() : new CrashLoggingTree());
        DBHelper.init(sContext);
        // Both adapters come from the same helper and differ only in their endpoint.
        sApi = restAdapter(Constants.BASE_URL).create(RestApi.class);
        sDSRestApi = restAdapter(Constants.DS_BASE_URL).create(DSRestApi.class);
        sJobManager = new JobManager(new Configuration.Builder(sContext).build());
        // Zero means no install time has been recorded yet, so only the first launch stores the
        // current time in milliseconds, and later launches keep that value.
        if (PrefHelper.getAppInstalledOn() == 0) {
            PrefHelper.setAppInstalledOn(System.currentTimeMillis());
        }
        TrackingToolsManager.getInstance(sContext).enableCrashLogging();
    }

    @Override
    public void onTerminate() {
        // Only emulated processes (tests) get here; a device kills the process instead.
        sJobManager.stop();
        DBHelper.shutdown();
        Timber.uprootAll();
        super.onTerminate();
    }

    /**
     * Each call builds its own OkHttpClient and ConnectionManager, so the two APIs do not share a
     * connection pool. The naming policy maps Java fields to JSON keys, so lastMsgTime is read and
     * written as last_msg_time.
     */
    private static RestAdapter restAdapter(String endpoint) {
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(new ConnectivityAwareHttpClient(new OkClient(new OkHttpClient()), new ConnectionManager(sContext)))
                .setConverter(new GsonConverter(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .setDateFormat(Utils.TIMESTAMP_DATE_FORMAT)
                        .create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The token is read again on every request, so a token stored after
                        // startup is sent without rebuilding the adapter.
                        request.addHeader(Constants.KEY_AUTH_TOKEN, AuthTokenManager.getInstance(sContext).get());
                        // Installation.id returns the same value for the whole life of the
                        // install, so the server sees one device id.
                        request.addHeader(Constants.KEY_DEVICE_ID, Installation.id(sContext));
                    }
                })
                .build();
    }

    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    public static RestApi getApi() {
        return sApi;
    }

    public static DSRestApi getmDSRestApi() {
        return sDSRestApi;
    }

    public static JobManager getJobManager() {
        return sJobManager;
    }

    public static Picasso getPicasso() {
        return Picasso.with(sContext);
    }

    public static void runOnUiThread(Runnable runnable) {
        // post only queues the runnable, even when called on the main thread, so it runs after the
        // current work instead of inline.
        sHandler.post(runnable);
    }

    public static void runOnUiThreadWithDelay(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    public static TimeZone getUserTimeZone() {
        return sUserTimeZone;
    }

    public static void setUserTimeZone(TimeZone timeZone) {
        sUserTimeZone = timeZone;
    }

    public static void clearPrefs() {
        // commit writes synchronously, so the preferences are already empty when the next step
        // runs; logout depends on this.
        getPrefs().edit().clear().commit();
    }

    /**
     * Ends the session: the socket service stops, the token, preferences, queued jobs, notifications
     * and stored data go, and the sign-up screen opens as the only task. The profile keeps its
     * phone for the new-profile check at the next sign-in.
     */
    public static void logout() {
        // Stopping the socket service is requested on the calling thread, before the background
        // wipe begins.
        sContext.stopService(new Intent(sContext, AlrerelMessengerService.class));
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Queued jobs are dropped before the profile, preferences and tables are cleared,
                // so none of them runs against data that is being removed.
                sJobManager.clear();
                ProfileManager.getInstance().logout();
                clearPrefs();
                wipeDatabase();
                ((NotificationManager) sContext.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context, and CLEAR_TASK removes the existing activities, so Back cannot return
                // to the signed-in screens.
                sContext.startActivity(new Intent(sContext, LandingActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return null;
            }
        });
    }

    /**
     * Keeps the signed-in profile but drops every stored row and sync state, then runs the first
     * sync again.
     */
    public static void resetApp() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                sJobManager.clear();
                wipeDatabase();
                // These flags and sync states are reset so the syncing screen, started with the
                // "reset" extra, runs the first sync from scratch against the emptied tables.
                PrefHelper.setDataReset(true);
                PrefHelper.setDeviceInitComplete(false);
                PrefHelper.setDeviceInitalizationStatus(false);
                PrefHelper.setDeviceInitalizationActive(false);
                PrefHelper.markContactsSynced(false);
                PrefHelper.setBotsSyncState("");
                PrefHelper.setCompanyBotsSyncState("");
                PrefHelper.setGroupAdminSyncState("");
                PrefHelper.setAvatarOnlyContactsSyncState("");
                PrefHelper.setOwnConversationsSyncState("");
                sContext.startActivity(new Intent(sContext, AlrerelSyncingActivity.class).putExtra("reset", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return null;
            }
        });
    }

    /**
     * Deletes everything under the app's data folder except the native libraries.
     */
    public static void clearApplicationData() {
        // The preferences are cleared through the API first, which also empties the in-memory copy
        // that deleting the file alone would leave behind.
        clearPrefs();
        // The cache directory's parent is the app's data folder, which holds folders such as
        // databases, files and shared_prefs.
        File appDir = sContext.getCacheDir().getParentFile();
        for (String name : appDir.list()) {
            // Only an entry named exactly "lib" is kept; every other file or folder is deleted
            // recursively.
            if (!name.equals("lib")) {
                deleteFile(new File(appDir, name));
            }
        }
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file, which is then deleted directly; a directory's
        // children are deleted first because File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    private static void wipeDatabase() {
        SQLiteDatabase db = DBHelper.getWriteableDatabase();
        // sqlite_master lists every table; the two system tables Android and SQLite keep for their
        // own use are left out.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        try {
            while (cursor.moveToNext()) {
                // DELETE empties each table but keeps its schema, so the database needs no rebuild
                // afterwards; the backticks quote the table name as SQL.
                db.execSQL("DELETE FROM `" + cursor.getString(0) + "`");
            }
        } finally {
            // The cursor is closed even when a DELETE throws, and that exception then propagates
            // to the caller.
            cursor.close();
        }
        Timber.d("Database wiped");
    }
}
