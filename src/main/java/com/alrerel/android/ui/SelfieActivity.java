/*
 * Activity with no behaviour of its own; onCreate only calls the superclass.
 */
package com.alrerel.android.ui;

import android.os.Bundle;

public class SelfieActivity extends AbstractAppsUpdatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
