/*
 * Shows the notification options as a checkable list below a header row, with a blank spacer entry
 * before the sound option. Each row is a NotificationSettings model filled from PrefHelper; a tap
 * toggles the model, and onResume copies each model's enabled flag into the list's checked state.
 * Because the header takes list position 0, list position p maps to mSettings index p - 1.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.alrerel.android.R;
import com.alrerel.android.model.NotificationSettings;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;

import java.util.List;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class NotificationActivity extends AbstractBaseActivity {

    /**
     * Order matters: list rows and the spacer check in ConfigurationHolder depend on these
     * indexes.
     */
    List<NotificationSettings> mSettings = Lists.newArrayList();
    @BindView(R.id.config_items_lv)
    ListView mListview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_layout);
        enableHomeUp();

        View headerView = getLayoutInflater().inflate(R.layout.notif_config_headerview, null);
        mListview.addHeaderView(headerView);
        // Multiple choice lets each row's checked state be set independently with setItemChecked.
        mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setContentList();
    }

    private void setContentList() {
        mSettings.add(new NotificationSettings(getString(R.string.new_message),
            "new message", PrefHelper.getNewMessageStatus()));

        mSettings.add(new NotificationSettings(getString(R.string.new_secret_message),
            "new secret message", PrefHelper.getNewSecretMessageStatus()));

        mSettings.add(new NotificationSettings(getString(R.string.contact_joined_alrerel),
            "contact joined alrerel", PrefHelper.getContactJoinedStatus()));

        mSettings.add(new NotificationSettings(getString(R.string.news_and_features),
            "news and features", PrefHelper.getNewsFeaturesStatus()));

        //This is done to maintain the gap between check box items
        mSettings.add(new NotificationSettings(" ", "-", false));

        mSettings.add(new NotificationSettings(getString(R.string.play_sounds),
            "play sounds", PrefHelper.getPlaySoundsStatus()));

        EasyAdapter<NotificationSettings> easyAdapter =
            new EasyAdapter<>(this, ConfigurationHolder.class, mSettings);
        mListview.setAdapter(easyAdapter);

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position < 1) {
                    return;
                }
                // Example: tapping list position 2 toggles mSettings index 1, the secret message
                // setting; tapping the spacer row at position 5 toggles the spacer model as well.
                NotificationSettings settings = mSettings.get(position - 1);
                settings.toggle();
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        for (int itemPosition = 0; itemPosition < mSettings.size(); itemPosition++) {
            // Adds 1 for the header, e.g. index 0 sets list position 1.
            mListview.setItemChecked(itemPosition+1, mSettings.get(itemPosition).isEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button just closes the screen.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @LayoutId(R.layout.notif_config_items)
    public static class ConfigurationHolder extends ItemViewHolder<NotificationSettings> {

        @ViewId(R.id.notif_name)
        TextView notifLabel;
        @ViewId(R.id.checkbox)
        CheckBox checkBox;

        public ConfigurationHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(NotificationSettings model, PositionInfo positionInfo) {
            notifLabel.setText(model.getLabel());
            // Position here is the adapter position, which excludes the header, so 4 is the spacer
            // entry; INVISIBLE hides its checkbox but keeps the row layout, and every other row
            // sets it visible again because row views are reused.
            if (positionInfo.getPosition() == 4) {
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
            }
        }
    }
}
