/*
 * Shows the broadcast intro layout and, on the ok button, returns to the tab screen at its first
 * tab and closes itself.
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alrerel.android.R;

/**
 * Explains broadcasts and leads to the messages tab, where broadcast senders are listed.
 */
public class BroadcastIntroActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_intro);
        enableHomeUp();
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP together with SINGLE_TOP reuses a running tab screen and closes what
                // is above it, instead of stacking a new one.
                startActivity(new Intent(BroadcastIntroActivity.this, TabActivity.class).putExtra("tab_position", 0)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });
    }
}
