/*
 * Shows the title card layout in a window that blurs whatever lies behind it.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;

import com.alrerel.android.R;

public class TitleCardViewActivity extends AbstractBaseActivity {


    @BindView(R.id.emojiTitleCard)
    ImageView iv;

    private String which;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.title_card_activity);
    }

    /**
     * Takes a View only to fit a click-handler signature; the view is ignored and the activity
     * finishes.
     */
    public void dismiss(View view) {
        finish();
    }

}
