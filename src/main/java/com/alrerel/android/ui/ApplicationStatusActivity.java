/*
 * Shows a read-only list of app facts as name/value rows: version name, build code, connection
 * state, install time and last update time. onCreate fills mStatusList first and only then wraps
 * it in an EasyAdapter, so the order of the rows fixes the positions the click listener reacts to.
 * Tapping the build row feeds a counter, used only in debug builds, that copies the database to
 * external storage. Tapping the connection row twenty times throws a RuntimeException.
 * AppStatusHolder binds each AppStatus to its two text views.
 */
package com.alrerel.android.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.BuildConfig;
import com.alrerel.android.R;
import com.alrerel.android.model.AppStatus;
import com.alrerel.android.utils.DBUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;

import java.util.List;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class ApplicationStatusActivity extends AbstractBaseActivity {

    /**
     * The list view whose adapter is built from mStatusList in setupAdapter.
     */
    @BindView(R.id.app_status_lv) ListView mStatusListView;

    /**
     * Rows in display order; the click listener relies on index 1 being the build row and index 2
     * the connection-status row.
     */
    List<AppStatus> mStatusList = Lists.newArrayList();

    /**
     * Taps on the connection-status row; compared against 20 in the click listener and never
     * reset.
     */
    private int tapCount = 0;
    /**
     * Taps on the build row, counted only in debug builds and reset to zero after each database
     * copy.
     */
    private int droptapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_status);

        enableHomeUp();

        // Must run before setupAdapter, which hands this same list to the adapter.
        setStatusList();
        setupAdapter();
    }

    private void setStatusList() {
        // Stays a dash when no update time has been stored, meaning a stored value of zero or
        // less.
        String appLastUpdatedOn = "-";
        if (PrefHelper.getAppLastUpdatedOn() > 0) {
            // Formats the stored millisecond timestamp as a phrase relative to now, such as "5
            // minutes ago".
            appLastUpdatedOn = DateUtils.getRelativeTimeSpanString(this,
                    PrefHelper.getAppLastUpdatedOn()).toString();
        }
        // The install time is formatted without the positive check applied to the update time.
        String appInstalledOn = DateUtils.getRelativeTimeSpanString(this,
                PrefHelper.getAppInstalledOn()).toString();

        mStatusList.add(new AppStatus(getResources().getString(R.string.version),
                getPkgInfo().versionName));
        mStatusList.add(new AppStatus(getResources().getString(R.string.build),
                String.valueOf(getPkgInfo().versionCode)));
        mStatusList.add(new AppStatus(getResources().getString(R.string.connection_status),
                Utils.getConnectionStatus(this)));
        // These two labels are literal strings, unlike the first three rows, which use string
        // resources.
        mStatusList.add(new AppStatus("Installed", appInstalledOn));
        mStatusList.add(new AppStatus("Last updated", appLastUpdatedOn));

    }

    private void setupAdapter() {
        EasyAdapter<AppStatus> easyAdapter =
                new EasyAdapter<>(this, AppStatusHolder.class, mStatusList);
        mStatusListView.setAdapter(easyAdapter);

        setupEasterEggForCheckingCrash();
    }

    /**
     * Looks up this app's own package with no flags; on NameNotFoundException it prints the trace
     * and returns null.
     */
    private PackageInfo getPkgInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen, and the event is still passed to the superclass
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @LayoutId(R.layout.app_status_list_items)
    public static class AppStatusHolder extends ItemViewHolder<AppStatus> {

        @ViewId(R.id.status_name) TextView statusName;
        @ViewId(R.id.status_value) TextView statusValue;

        public AppStatusHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(AppStatus appStatus, PositionInfo positionInfo) {
            // A row whose value is null shows the no_network string instead.
            if (appStatus != null) {
                statusName.setText(appStatus.getStatusName());

                String statVal = appStatus.getStatusValue();
                if (statVal != null) {
                    statusValue.setText(statVal);
                } else {
                    statusValue.setText(AlrerelApp.getContext().getResources().getString(R.string.no_network));
                }
            }
        }
    }

    private void setupEasterEggForCheckingCrash() {
        mStatusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the adapter position: 1 is the build row, 2 the connection-status row, and
                // taps on any other row are ignored.
                switch (i) {
                    case 1:
                        dropEasterEgg();
                        break;
                    case 2:
                        tapCount++;
                        // The check is for equality, so exactly the 20th tap throws, and the
                        // exception propagates out of the click handler.
                        if (tapCount == 20) {
                            throw new RuntimeException("EASTER EGG");
                        }
                        break;
                }
            }
        });
    }

    private void dropEasterEgg() {
        // Release builds return at once, so the counter stays at zero there.
        if (!BuildConfig.DEBUG) {
            return;
        }
        droptapCount++;

        // In debug builds, copies the database on the 25th tap, then resets so the next copy needs another 25 taps.
        if(droptapCount > 24){
            DBUtils.copyDatabaseToSDCard(ApplicationStatusActivity.this);
            Ui.toast(this, "Easter egg dropped");
            droptapCount = 0;
        }
    }
}
