package com.alrerel.android.ui;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import butterknife.ButterKnife;

/**
 * Base of the app's screens. Binds the @BindView fields once the layout is set; the running
 * activities count (runningActivitiesCount) is kept by AbstractAppsUpdatedActivity.
 */
public abstract class AbstractBaseActivity extends AbstractAppsUpdatedActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
    }

    protected void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
