/*
 * Hosts the welcome dashboard by inflating the activity layout and putting one
 * WelcomeDashboardUserFragment into the main content container under a fixed tag. After
 * recreation, the tag lets the instance the system restored be found again.
 */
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
    // On first create a new fragment is added; on recreation the restored fragment is reused
    // from the container under the same tag.
    if (savedInstanceState == null) {
      openDashboardFragment();
    } else {
      mWelcomeDashboardUserFragment = (WelcomeDashboardUserFragment) getFragmentManager()
          .findFragmentByTag("welcome_dashboard_fragment");
    }
  }

  /**
   * replace() keeps one dashboard fragment in the container. The tag given here must match the one
   * used by findFragmentByTag in onCreate.
   */
  private void openDashboardFragment() {
    Timber.d("Opening dashboard fragment");
    mWelcomeDashboardUserFragment = new WelcomeDashboardUserFragment();
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.beginTransaction().replace(R.id.fragment_main_content, mWelcomeDashboardUserFragment,
        "welcome_dashboard_fragment").commit();
  }
}
