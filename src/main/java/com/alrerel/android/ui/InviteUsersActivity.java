package com.alrerel.android.ui;

import android.os.Bundle;

/**
 * Invites coworkers who are not on the app yet, picked in SelectInviteUsersFragment.
 */
public class InviteUsersActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeUp();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SelectInviteUsersFragment(), "fragment").commit();
        }
    }
}
