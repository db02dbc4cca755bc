/*
 * Shows the selected images in a pager with a horizontal thumbnail strip and keeps one caption per
 * image in an array matched to the file paths. The caption box shows only the current page's
 * caption: on each page change the typed text is stored under the old index and the new page's
 * caption is loaded. The array and the current index survive recreation through the saved state,
 * and sending stores the box once more before returning paths and captions.
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.utils.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Captions photos before they are sent: a pager of the images, a strip of thumbnails when there
 * are several, and one caption per image.
 */
public class CaptionImageAttachmentActivity extends CaptionAttachmentActivity {

    @BindView(R.id.rvThumbnails)
    RecyclerView rvThumbnails;
    @BindView(R.id.vpImages)
    ViewPager vpImages;
    private EditText mCaptionEditText;
    /**
     * Same length and order as filePaths; entry i is the caption of image i.
     */
    private String[] mCaptions;
    /**
     * Index of the page whose caption the edit box holds.
     */
    private int mCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caption_image_attachment);
        mCaptionEditText = (EditText) findViewById(R.id.caption_text);
        // Every caption starts empty rather than null, so the result list has a string for each
        // image.
        mCaptions = new String[filePaths.size()];
        Arrays.fill(mCaptions, "");
        // Restored captions replace the fresh array, together with the index of the page they were
        // typed for.
        if (savedInstanceState != null && savedInstanceState.getStringArray("captions") != null) {
            mCaptions = savedInstanceState.getStringArray("captions");
            mCurrent = savedInstanceState.getInt("current_caption");
        }
        // Each page is a plain ImageView filled by Picasso and removed on destroy; the view itself
        // is the page key, so isViewFromObject is an identity check.
        vpImages.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return filePaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                container.addView(image);
                AlrerelApp.getPicasso().load(new File(filePaths.get(position))).fit().centerInside().into(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        vpImages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This must run before mCurrent changes. Moving from page 0 to page 2 saves the
                // box into captions[0], then shows captions[2].
                mCaptions[mCurrent] = mCaptionEditText.getText().toString();
                mCurrent = position;
                mCaptionEditText.setText(mCaptions[position]);
            }
        });
        rvThumbnails.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvThumbnails.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView thumb = new ImageView(parent.getContext());
                thumb.setLayoutParams(new RecyclerView.LayoutParams(Ui.dp(56), Ui.dp(56)));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return new RecyclerView.ViewHolder(thumb) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                AlrerelApp.getPicasso().load(new File(filePaths.get(position))).resize(Ui.dp(56), Ui.dp(56))
                        .centerCrop().into((ImageView) holder.itemView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position is read at click time, so a recycled holder jumps
                        // to the image it currently shows.
                        vpImages.setCurrentItem(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return filePaths.size();
            }
        });
        // Runs once at start so the strip is hidden for a single image before any keyboard change
        // is seen.
        onKeyboardHidden();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The box text is written back first, since it is only copied into the array on page
        // changes.
        mCaptions[mCurrent] = mCaptionEditText.getText().toString();
        outState.putStringArray("captions", mCaptions);
        outState.putInt("current_caption", mCurrent);
    }

    @Override
    protected void onKeyboardVisible() {
        rvThumbnails.setVisibility(View.GONE);
    }

    @Override
    protected void onKeyboardHidden() {
        // One image needs no strip: with 1 path it stays gone, and with 2 or more it shows again
        // when the keyboard hides.
        rvThumbnails.setVisibility(filePaths.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void sendButtonClicked() {
        // The current page's text is held only in the edit box until here.
        mCaptions[mCurrent] = mCaptionEditText.getText().toString();
        Intent result = new Intent();
        result.putStringArrayListExtra("medias", filePaths);
        result.putStringArrayListExtra("captions", new ArrayList<>(Arrays.asList(mCaptions)));
        sendButtonClicked(result);
    }
}
