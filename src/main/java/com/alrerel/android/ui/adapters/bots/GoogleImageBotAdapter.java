/*
 * Shows image search results as cards of one fixed height, each scaled to its image's aspect
 * ratio, and sends a tapped image as a file message. onBindViewHolder cancels the holder's earlier
 * requests, then starts a Glide download-only request for the item's link into the holder's
 * CustomTarget. The target stores the resulting file, hides the progress view and shows the image.
 * onClick sends only after that file is set, copying it to a new .jpeg file and passing its path
 * to the handler the holder got at creation.
 */
package com.alrerel.android.ui.adapters.bots;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.ui.loaders.bots.GoogleImageBotDataLoader;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GoogleImageBotAdapter extends BotAdapter {

    private List data = new ArrayList();
    private MessageSendHandler messageSendHandler;

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView icon;
        public final TextView caption;
        public final View progressBar;
        public GoogleImageBotDataLoader.ImageSearchItem imageSearchItem;
        /**
         * Set by CustomTarget when a download finishes, and cleared on every bind before the new
         * request starts.
         */
        public File file;
        private MessageSendHandler messageSendHandler;
        /**
         * Created once per holder and passed to every request, which lets Glide.clear(target)
         * cancel the previous item's pending download.
         */
        private final CustomTarget target;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            caption = (TextView)itemView.findViewById(R.id.caption);
            progressBar = itemView.findViewById(R.id.progress);
            target = new CustomTarget(this);
            itemView.setTag(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(file != null) {
                try {
                    // A new file named from the current millisecond time with a .jpeg suffix
                    // receives a copy of the download; an IOException from creating or copying is
                    // printed, and the tap sends nothing.
                    File destination = AttachmentUtils.createFile(v.getContext(), "" + System.currentTimeMillis(), ".jpeg", "Chatapp %s Pictures");
                    Files.copy(file, destination);
                    messageSendHandler.sendMessage("via " + InlineBotResponseWidget.BOT.GOOGLE_IMAGE_SEARCH.replace_text, destination.getAbsolutePath(), InlineBotResponseWidget.BOT.GOOGLE_IMAGE_SEARCH);
                    Ui.hideKeyboard(v);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void setMessageSendHandler(MessageSendHandler handler) {
            this.messageSendHandler = handler;
        }
    }

    /**
     * Keeps only a weak reference to its holder; once the holder is gone, a finished download is
     * ignored.
     */
    static class CustomTarget extends  SimpleTarget<File> {

        WeakReference<ViewHolder> viewHolderWeakReference;

        CustomTarget(ViewHolder holder){
            this.viewHolderWeakReference = new WeakReference<ViewHolder>(holder);
        }

        @Override
        public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
            ViewHolder viewHolder = viewHolderWeakReference.get();
            if(viewHolder != null){
                viewHolder.file = resource;
                viewHolder.progressBar.setVisibility(View.GONE);
                // Loads the local file into the icon; SOURCE caching stores the original data
                // instead of transformed versions.
                Glide.with(AlrerelApp.getContext())
                        .load(resource)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(viewHolder.icon);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meme_inline_card_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.setMessageSendHandler(messageSendHandler);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        GoogleImageBotDataLoader.ImageSearchItem imageSearchItem = (GoogleImageBotDataLoader.ImageSearchItem)data.get(position);
        viewHolder.imageSearchItem = imageSearchItem;
        // The download target and any display request on the icon are both cleared, and file is
        // reset, before the item is checked. So even an item without an image starts without the
        // previous item's request or file.
        Glide.clear(viewHolder.target);
        Glide.clear(viewHolder.icon);
        viewHolder.file = null;
        /*
         * Check for image to avoid NPE
         */
        if(imageSearchItem != null && imageSearchItem.image != null && imageSearchItem.image.thumbnailLink != null){
            viewHolder.progressBar.setVisibility(View.VISIBLE);

            // Width and height come as ints. expectedHeight is truncated to int before the
            // multiply: a 400x300 image with meme_height 120px gives a ratio of about 1.33 and a
            // card 160px wide and 120px high.
            int width = imageSearchItem.image.width;
            int height = imageSearchItem.image.height;
            float aspectRatio = width / (float)height;
            float expectedHeight = AlrerelApp.getContext().getResources().getDimension(R.dimen.meme_height);
            float expectedWidth = aspectRatio * (int)expectedHeight;
            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            params.height = (int)expectedHeight;
            params.width = (int)expectedWidth;
            viewHolder.itemView.setLayoutParams(params);
            viewHolder.itemView.requestLayout();
            // Downloads the item's link into the target rather than straight into the view; the
            // result arrives in onResourceReady.
            Glide.with(AlrerelApp.getContext())
                    .load(imageSearchItem.link)
                    .downloadOnly(viewHolder.target);

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Replaces every item; a null list leaves the adapter empty.
     */
    public void setData(List data) {
        this.data.clear();
        if(data != null) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public void setMessageSendHandler(MessageSendHandler callback) {
        this.messageSendHandler = callback;
    }
}
