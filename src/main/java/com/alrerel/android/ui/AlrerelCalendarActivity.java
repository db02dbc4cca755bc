/*
 * Hosts the event calendar screen by placing an EventCalendarFragment in the container layout and
 * turning on the home-up button.
 */
package com.alrerel.android.ui;

import android.os.Bundle;

import com.alrerel.android.R;

public class AlrerelCalendarActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alrerel_calendar);
        // Adds the fragment only on a fresh start, since after recreation the fragment manager
        // restores the existing one and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new EventCalendarFragment())
                    .commit();
        }

        enableHomeUp();
    }
}
