package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;

import com.alrerel.android.R;

import timber.log.Timber;

public class WelcomeDashboardUserActivity extends AbstractBaseActivity {

  private WelcomeDashboardUserFragment mWelcomeDashboardUserFragment;

  @Override
  @SuppressLint("MissingSuperCall")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome_dashboard_user);
    // This runs on every create, including recreation, so each time a new fragment replaces
    // whatever the container holds under the same tag.
    openDashboardFragment();
  }

  private void openDashboardFragment() {
    Timber.d("Opening dashboard fragment");
    mWelcomeDashboardUserFragment = new WelcomeDashboardUserFragment();
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.beginTransaction().replace(R.id.fragment_main_content, mWelcomeDashboardUserFragment,
        "welcome_dashboard_fragment").commit();
  }
}
