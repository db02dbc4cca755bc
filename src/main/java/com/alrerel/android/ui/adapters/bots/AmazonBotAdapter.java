/*
 * Shows product search results as cards in a RecyclerView and turns a tapped card into a link
 * message. setData replaces the list, and onBindViewHolder fills each card's title, price and
 * Picasso thumbnail. It also stores the item on the holder so the holder's click listener can
 * build the message from it. Each holder gets its message handler when onCreateViewHolder runs, so
 * setMessageSendHandler must come before holders are created for taps to reach it. getPrice is
 * shared by binding and clicking, so the card and the message show the same price string.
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
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.ui.loaders.bots.AmazonBotDataLoader;
import com.alrerel.android.utils.LetterTileProvider;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.InlineBotResponseWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AmazonBotAdapter extends BotAdapter {

    private List<AmazonBotDataLoader.SearchItem> data = new ArrayList<AmazonBotDataLoader.SearchItem>();
    private MessageSendHandler messageSendHandler;
    LetterTileProvider letterTileProvider;
    /**
     * Weak, so holding the widget here does not keep it from being garbage collected.
     */
    WeakReference<RecyclerView> recyclerViewWeakReference;
    private static final Integer LOCATION_NOT_FOUND = 0;
    /**
     * Picture URL used in the sent link when the item has no small image of its own.
     */
    private static String DEFAULT_SHOWCASE_URL = "http://www.app-host.example/app/amazon.png";
    private static final int PLACE_PICKER_REQUEST = 1099;

    public void setRecyclerView(InlineBotResponseWidget recyclerView) {
        this.recyclerViewWeakReference = new WeakReference<RecyclerView>(recyclerView);
    }

    /**
     * Walks offers, offer, offerListing and price in turn and returns formattedPrice; if any link
     * in that chain is null it returns an empty string, so the card shows blank text instead of
     * throwing.
     */
    static String getPrice(AmazonBotDataLoader.SearchItem searchItem){
        return (searchItem.offers != null && searchItem.offers.offer != null &&
                searchItem.offers.offer.offerListing != null && searchItem.offers.offer.offerListing.price != null)
                ?searchItem.offers.offer.offerListing.price.formattedPrice:"";
    }

    /**
     * Caches the card's views and the item bound last; the holder is its own click listener, so a
     * tap always acts on whichever searchItem onBindViewHolder stored most recently.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView title;
        public final TextView description;
        public final ImageView icon;
        public AmazonBotDataLoader.SearchItem searchItem;
        private MessageSendHandler messageSendHandler ;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.info_text);
            description = (TextView) itemView.findViewById(R.id.description);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The showcase picture is the first image set's small image; a null at any step leaves
            // showcaseUrl null and the default URL is used instead.
            String showcaseUrl = null;
            if(searchItem.imageSets != null && searchItem.imageSets.get(0) != null && searchItem.imageSets.get(0).smallImage != null) {
                showcaseUrl = searchItem.imageSets.get(0).smallImage.url;
            }
            if(showcaseUrl == null){
                showcaseUrl = DEFAULT_SHOWCASE_URL;
            }
            // Builds the link from a fresh GUID, the item title, an HTML price line and the
            // showcase image, plus the product page URL and the bot tag. getPrice fills the %s, so
            // a formattedPrice of "$9.99" ends up inside the second font tag, and a missing price
            // leaves that tag empty.
            messageSendHandler.sendLinkMessage(new MessageAttachments.Link(Utils.generateGUID(),  searchItem.itemAttributes.title,
                    String.format("<font face='Avenir-Book' size=16 color='#666666'>Current Price </font><font face='Avenir-Heavy' size=17 color='#1BACCA'>%s</font>",getPrice(searchItem)),
                    showcaseUrl, searchItem.productDetailPageUrl, "via @amazon", InlineBotResponseWidget.BOT.AMAZON));
            Ui.hideKeyboard(v);
        }

        public void setMessageSendHandler(MessageSendHandler handler) {
            this.messageSendHandler = handler;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.amazon_inline_card_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The handler is copied into the holder here, so a later setMessageSendHandler call only
        // reaches holders created after it.
        vh.setMessageSendHandler(messageSendHandler);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        AmazonBotDataLoader.SearchItem searchItem = data.get(position);
        viewHolder.searchItem = searchItem;
        viewHolder.title.setText(searchItem.itemAttributes.title);
        // With a small image, Picasso loads it fit and center-cropped. Without one, any pending
        // load on this recycled view is cancelled first, so a late result for an earlier item
        // cannot replace the placeholder.
        if(searchItem.imageSets != null && searchItem.imageSets.get(0) != null && searchItem.imageSets.get(0).smallImage != null) {
            AlrerelApp.getPicasso().load(searchItem.imageSets.get(0).smallImage.url).fit().centerCrop().into(viewHolder.icon);
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            AlrerelApp.getPicasso().cancelRequest(viewHolder.icon);
            viewHolder.icon.setImageResource(R.drawable.amazon);
        }

        viewHolder.description.setText(getPrice(searchItem));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Replaces the contents rather than appending; null or empty input leaves the list empty, and
     * notifyDataSetChanged redraws every row.
     */
    public void setData(List data) {
        this.data.clear();
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public void setMessageSendHandler(MessageSendHandler callback) {
        this.messageSendHandler = callback;
    }
}
