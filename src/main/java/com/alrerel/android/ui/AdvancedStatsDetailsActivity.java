package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.PubnubConfig;
import com.alrerel.android.ui.loaders.AvatarsLoader;
import com.alrerel.android.ui.loaders.CurrentStatDetailsProviderTask;
import com.alrerel.android.ui.loaders.DuplicateGroupsLoader;
import com.alrerel.android.ui.loaders.FailedMessagesLoader;
import com.alrerel.android.ui.loaders.MediaAutoDownloadSettingsTask;
import com.alrerel.android.ui.loaders.OwnConversationsLoader;
import com.alrerel.android.ui.loaders.StatDetailsProviderTask;
import com.alrerel.android.ui.loaders.SyncStatDetailsProviderTask;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.DuplicateConvRemoverTask;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.TabCountPrefHelper;
import com.alrerel.android.utils.Ui;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

public class AdvancedStatsDetailsActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<List<StatDetailsProviderTask.Entry>>{

    @BindView(R.id.listView)
    ListView listview;

    StatDetailsAdapter mAdapter;

    @BindView(R.id.progress)
    LinearLayout pBar;

    public static final int MEDIA_SETTINGS_INDEX = 10101;


    private static final String RESET_CONNECTION_COUNT = "reset_connection_count";

    private int what;
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_stats_details);
        ButterKnife.bind(this);
        enableHomeUp();

        what = getIntent().getExtras().getInt("what");
        listview.setEmptyView(pBar);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final StatDetailsProviderTask.Entry entry = (StatDetailsProviderTask.Entry) mAdapter.getItem(position);
                if (entry != null && entry.getKey().equals("Test Notifications")){
                    showTestNotification();
                } else if(entry!=null && entry.getObject().equals("failed_transactions")){
                    showRetryOption(entry);
                } else if (entry != null && entry.getObject().equals("duplicates")) {
                    fixDuplicateGroups();
                } else if (entry != null && (entry.getKey().equals("Audio auto download")
                        || entry.getKey().equals("Files auto download")
                        || entry.getKey().equals("Images auto download")
                        || entry.getKey().equals("Videos auto download"))) {
                    showMediaDownloadSettingPopup(entry);
                } else if (entry != null && entry.getKey().equals("Reset Time difference")) {
                    PrefHelper.storeTimeDifference(0L);
                    getLoaderManager().restartLoader(what, null, AdvancedStatsDetailsActivity.this);
                    Toast.makeText(AdvancedStatsDetailsActivity.this,"Time difference is now reset.",Toast.LENGTH_LONG).show();
                }else if(entry!=null && entry.getKey().equals("RESET")){
                    PrefHelper.resetFG_BG_Source_Count();
                    getLoaderManager().restartLoader(what,null,AdvancedStatsDetailsActivity.this);
                }else if(entry!=null && entry.getValue().equals(RESET_CONNECTION_COUNT)){
                    PrefHelper.resetPhoenixConnectionCount();
                    getLoaderManager().restartLoader(what,null,AdvancedStatsDetailsActivity.this);
                }

                if(entry!=null && entry.getOnClickListener() != null) {
                    entry.getOnClickListener().onClick(entry.getKey());
                }
            }
        });

        getLoaderManager().initLoader(0, null, this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showMediaDownloadSettingPopup(final StatDetailsProviderTask.Entry entry) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(entry.getKey());

        CharSequence[] items = MediaAutoDownloadSettingsTask.MEDIA_SETTING.getDisplayNamesArray();
        builder.setSingleChoiceItems(items, Integer.parseInt(entry.getObject()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String prefKey = "image_pref_key";
                if (entry.getKey().equals("Videos auto download")) {
                    prefKey = "video_pref_key";
                } else if (entry.getKey().equals("Audio auto download")) {
                    prefKey = "audio_pref_key";
                } else if (entry.getKey().equals("Files auto download")) {
                    prefKey = "file_pref_key";
                }
                PrefHelper.setAutoDownloadSetting(prefKey, which);
                entry.setValue(MediaAutoDownloadSettingsTask.MEDIA_SETTING.values()[which].getDisplayName());
                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
                entry.setObject(String.valueOf(which));
            }
        });
        builder.create().show();
    }

    private StatDetailsProviderTask task;
    @Override
    public Loader<List<StatDetailsProviderTask.Entry>> onCreateLoader(int id, Bundle args) {
        switch (what){
            case 0:
                task = new SyncStatDetailsProviderTask(this);
                break;
            case 1:
                task = new CurrentStatDetailsProviderTask(this);
                break;

            case 2: {
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        List<StatDetailsProviderTask.Entry> items = Lists.newArrayList();

                        int running = AlrerelMessengerService.isRunning() ? R.string.yes : R.string.no;
                        items.add(new StatDetailsProviderTask.Entry("Service Running",
                                AdvancedStatsDetailsActivity.this.getString(running)));
                        items.add(new StatDetailsProviderTask.Entry("Times connected",
                                PubnubConfig.getConnectCount() + ""));

                        items.add(new StatDetailsProviderTask.Entry("Times disconnected",
                                PubnubConfig.getDisconnectCount() + ""));

                        return items;
                    }
                };
                break;
            }

            case 3:{
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        List<StatDetailsProviderTask.Entry> items = Lists.newArrayList();
                        items.add(new StatDetailsProviderTask.Entry("Test Notifications", ""));
                        List<UnreadNotification> unreadNotificationList = NotificationDisplayManager.getInstance().getAllUnreadNotification();


                        int unreadNotificationsCount = unreadNotificationList.size();
                        items.add(new StatDetailsProviderTask.Entry("Unread message notifications",
                                String.valueOf(unreadNotificationsCount)));

                        int unreadCount = 0;
                        try {
                            Dao<ChatMessage,?> dao = DBHelper.getDao(ChatMessage.class);
                            GenericRawResults<String[]> rawResults = dao.queryRaw("SELECT id FROM messages WHERE seen = 0 and deleted = 0");
                            if(rawResults!=null)
                                unreadCount =  rawResults.getResults().size();

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        items.add(new StatDetailsProviderTask.Entry("Unread messages",
                                String.valueOf(unreadCount)));

                        int totUnreadCount = TabCountPrefHelper.getTotalUnreadCount()+
                                TabCountPrefHelper.getSecretUnreadCount();
                        totUnreadCount -=TabCountPrefHelper.getBroadcastUnreadCount();
                        items.add(new StatDetailsProviderTask.Entry("Messages badge count",
                                String.valueOf(totUnreadCount)));
                        return items;
                    }
                };

                break;
            }
            case 4:
                task = new FailedMessagesLoader(this);
                break;
            case 5:
                task = new DuplicateGroupsLoader(this);
                break;
            case 6:{
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        List<StatDetailsProviderTask.Entry> items = Lists.newArrayList();
                        long timeDiff = PrefHelper.getTimeDifference()/1000;
                        String timeStr = "0";
                        if(timeDiff > 0) {
                            timeStr = timeDiff / 60 + "m:" + (timeDiff % 60) + "s ahead of server time";
                        } else if (timeDiff < 0) {
                            timeDiff = -1 * timeDiff;
                            timeStr = timeDiff / 60 + "m:" + (timeDiff % 60) + "s behind server time";
                        }

                        items.add(new StatDetailsProviderTask.Entry("Time Diff:", timeStr));
                        items.add(new StatDetailsProviderTask.Entry("Time Diff updated at:",
                                PrefHelper.getTimeDifferenceUpdatedAt()));
                        items.add(new StatDetailsProviderTask.Entry("Reset Time difference",""));
                        return items;
                    }
                };
                break;
            }
            case 7: {
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        items.add(new StatDetailsProviderTask.Entry("Device Contacts:",
                                "" + ContactsManager.getInstance().fetchContactsFromDevice().size()));
                        try {
                            items.add(new StatDetailsProviderTask.Entry("Alrerel Addressbook:",
                                    "" + DBHelper.getDao(AlrerelContact.class).countOf()));

                            final SQLiteDatabase db = DBHelper.getReadableDatabase();

                            String query = "select layerId, count, displayName from (" +
                                    "select count(1) as count, layerId, displayName from alrerel_contacts where layerId is not null group by layerId) where count > 1;";

                            Cursor cursor = db.rawQuery(query, new String[]{});

                            try {
                                int duplicateCount = cursor.getCount();
                                if (duplicateCount > 0) {
                                    items.add(new StatDetailsProviderTask.Entry("Duplicate Contacts count: ",
                                            String.valueOf(duplicateCount)));
                                    while (cursor.moveToNext()) {
                                        items.add(new StatDetailsProviderTask.Entry("" + cursor.getString(2),
                                                cursor.getString(1)));
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return items;
                    }
                };
                break;
            }
            case 10: {
                task = new AvatarsLoader(this);
                break;
            }

            case 11:{
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        items.add(new StatDetailsProviderTask.Entry("FG_GCM_BROADCAST_COUNT",
                                AlrerelApp.getPrefs().getInt("FG_GCM_broadcast_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("BG_GCM_BROADCAST_COUNT",
                                AlrerelApp.getPrefs().getInt("BG_GCM_broadcast_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("FG_GCM_MESSAGE_COUNT",
                                AlrerelApp.getPrefs().getInt("FG_GCM_message_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("BG_GCM_MESSAGE_COUNT",
                                AlrerelApp.getPrefs().getInt("BG_GCM_message_count",0)+""));

                        items.add(new StatDetailsProviderTask.Entry("FG_SERVER_BROADCAST_COUNT",
                                AlrerelApp.getPrefs().getInt("FG_PUBNUB_broadcast_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("BG_SERVER_BROADCAST_COUNT",
                                AlrerelApp.getPrefs().getInt("BG_PUBNUB_broadcast_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("FG_SERVER_MESSAGE_COUNT",
                                AlrerelApp.getPrefs().getInt("FG_PUBNUB_message_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("BG_SERVER_MESSAGE_COUNT",
                                AlrerelApp.getPrefs().getInt("BG_PUBNUB_message_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("RESET",""));
                        return items;
                    }
                };

                break;
            }

            case 12: {
                task = new OwnConversationsLoader(this);
                break;
            }

            case MEDIA_SETTINGS_INDEX: {
                task = new MediaAutoDownloadSettingsTask(this);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(R.string.media_setting);
                }
                break;
            }
            case 19201:
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        items.add(new StatDetailsProviderTask.Entry("Socket connection count",
                                AlrerelApp.getPrefs().getInt("pref_phoenix_connect_count",0)+""));
                        items.add(new StatDetailsProviderTask.Entry("Reset Socket Connection count",
                                RESET_CONNECTION_COUNT));
                        return items;
                    }
                };
                break;
            case 18:
                task = new StatDetailsProviderTask(this) {
                    public static final String ENABLE_PHOENIX = "Enable";
                    public static final String DISABLE_PHOENIX = "Disable";
                    public static final String ENABLE_PHOENIX_LOGS = "Enable Phoenix Socket Logs";
                    public static final String DISABLE_PHOENIX_LOGS = "Disable Phoenix Socket Logs";
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        items.add(new StatDetailsProviderTask.Entry("Enable/Disable Phoenix", ""));
                        final StatDetailsProviderTask.OnClickListener onClickListener = new StatDetailsProviderTask.OnClickListener() {
                            @Override
                            public void onClick(String key) {
                                if (key != null) {
                                    AlrerelMessengerService.PhoenixLogEnableEvent phoenixLogEnabledEvent;
                                    switch (key) {
                                        case ENABLE_PHOENIX:
                                            EventBus.getDefault().post(new AlrerelMessengerService.ReconnectPhoenixEvent());
                                            break;
                                        case DISABLE_PHOENIX:
                                            EventBus.getDefault().post(new AlrerelMessengerService.DisconnectPhoenixEvent());
                                            break;
                                        case ENABLE_PHOENIX_LOGS:
                                            phoenixLogEnabledEvent = new AlrerelMessengerService.PhoenixLogEnableEvent();
                                            phoenixLogEnabledEvent.logEnabled = true;
                                            EventBus.getDefault().post(phoenixLogEnabledEvent);
                                            break;
                                        case DISABLE_PHOENIX_LOGS:
                                            phoenixLogEnabledEvent = new AlrerelMessengerService.PhoenixLogEnableEvent();
                                            phoenixLogEnabledEvent.logEnabled = false;
                                            EventBus.getDefault().post(phoenixLogEnabledEvent);
                                            break;
                                    }
                                }
                            }
                        };
                        items.add(new StatDetailsProviderTask.Entry(ENABLE_PHOENIX,onClickListener));
                        items.add(new StatDetailsProviderTask.Entry(DISABLE_PHOENIX,onClickListener));
                        items.add(new StatDetailsProviderTask.Entry(ENABLE_PHOENIX_LOGS,onClickListener));
                        items.add(new StatDetailsProviderTask.Entry(DISABLE_PHOENIX_LOGS,onClickListener));
                        return items;
                    }
                };
            break;
            case 19202:{
                task = new StatDetailsProviderTask(this) {
                    @Override
                    public List<StatDetailsProviderTask.Entry> loadInBackground() {
                        PackageManager pm = AdvancedStatsDetailsActivity.this.getPackageManager();
                        List<ApplicationInfo> packages =
                                pm.getInstalledApplications(PackageManager.GET_META_DATA);

                        //find this app's UID
                        int UID = -1;
                        for (ApplicationInfo packageInfo : packages) {
                            if (packageInfo.packageName.equals(AlrerelApp.getContext().getPackageName())) {
                                UID = packageInfo.uid;
                                break;
                            }
                        }

                        long totalSent = TrafficStats.getUidTxBytes(UID);
                        long totalReceived = TrafficStats.getUidRxBytes(UID);

                        long yesterdaySent = PrefHelper.getNetworkSentTillYesterday();
                        if(yesterdaySent == 0 || yesterdaySent > totalSent) {
                            yesterdaySent = totalSent;
                        }
                        long yesterdayReceived = PrefHelper.getNetworkReceivedTillYesterday();
                        if(yesterdayReceived == 0 || yesterdayReceived > totalReceived) {
                            yesterdayReceived = totalReceived;
                        }

                        items.add(new StatDetailsProviderTask.Entry("Network Usage Today", ""));
                        items.add(new StatDetailsProviderTask.Entry("Sent",
                                AttachmentUtils.humanReadableByteCount(totalSent-yesterdaySent,false)));
                        items.add(new StatDetailsProviderTask.Entry("Received",
                                AttachmentUtils.humanReadableByteCount(totalReceived-yesterdayReceived,false)));
                        return items;
                    }
                };
                break;
            }
        }
        return task;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void showTestNotification(){
        NotificationDisplayManager.getInstance().displayGenericNotification(getString(R.string.app_name),"Alrerel Test Notification",null);
    }

    @Override
    public void onLoadFinished(Loader<List<StatDetailsProviderTask.Entry>> loader, List<StatDetailsProviderTask.Entry> data) {
        mAdapter = new StatDetailsAdapter(this,data);
        listview.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<List<StatDetailsProviderTask.Entry>> loader) {

    }

    static class ViewHolder {
        @BindView(R.id.tvKey)
        TextView tvKey;
        @BindView(R.id.tvValue)
        TextView tvValue;
        @BindView(R.id.tvExtra)
        TextView tvExtra;
        @BindView(R.id.tvExtra1)
        TextView tvExtra1;
        @BindView(R.id.ivRightArrow)
        ImageView ivRightArrow;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    class StatDetailsAdapter extends BaseAdapter {

        private Context context;
        private List<StatDetailsProviderTask.Entry> items;

        public StatDetailsAdapter(Context context, List<StatDetailsProviderTask.Entry> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StatDetailsProviderTask.Entry entry = (StatDetailsProviderTask.Entry) getItem(position);
            ViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_stat_details, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvKey.setText(entry.getKey());
            holder.tvValue.setText(entry.getValue());
            if (entry.getExtra() != null && !entry.getExtra().isEmpty()) {
                holder.tvExtra.setText(entry.getExtra());
                holder.tvExtra.setVisibility(View.VISIBLE);
            } else {
                holder.tvExtra.setVisibility(View.GONE);
            }
            if (entry.getExtra1() != null && !entry.getExtra1().isEmpty()) {
                holder.tvExtra1.setText(entry.getExtra1());
                holder.tvExtra1.setVisibility(View.VISIBLE);
            } else {
                holder.tvExtra1.setVisibility(View.GONE);
            }

            if (entry.getKey().equals("Audio auto download")
                    || entry.getKey().equals("Files auto download")
                    || entry.getKey().equals("Images auto download")
                    || entry.getKey().equals("Videos auto download")) {
                holder.ivRightArrow.setVisibility(View.VISIBLE);
            } else {
                holder.ivRightArrow.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    private void showRetryOption(final StatDetailsProviderTask.Entry entry) {
        Ui.toast(this, "Retrying");
        try{
            final ChatMessage msg = DBHelper.getByFieldValue("id",entry.getId(),ChatMessage.class);
            if(!entry.getValue().equals("TEXT")){
                final Attachment attachment = DBHelper.getByFieldValue("message_id",entry.getId(),Attachment.class);
                attachment.setTryCount(0);
                DBHelper.update(attachment);
            }
            if(msg!=null)
                EventBus.getDefault().post(msg);
        } catch (Exception e){
            LogUtils.crashlyticsLog(e);
        }
    }

    private void fixDuplicateGroups(){
        DuplicateConvRemoverTask task = new DuplicateConvRemoverTask();
        task.execute(new Void[]{null});
    }

    public void onEventMainThread(DuplicateConvRemoverTask.DuplicateRemoved removed) {
        if (removed.shouldReload()) {
            getLoaderManager().restartLoader(what, null, this);
        }
    }
}
