/*
 * Lists the available inline bots and narrows them by the text typed after the mention sign. The
 * adapter itself is the click listener for every row. It reads the holder from the tapped view's
 * tag, reports that bot to the message handler and then empties the visible list. setData keeps
 * the full list in originalData and reapplies the current filter, and reset clears that filter so
 * the next setData shows every bot.
 */
package com.alrerel.android.ui.adapters.bots;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.widget.InlineBotResponseWidget;

import java.util.ArrayList;
import java.util.List;

public class ListOfBotsAdapter extends BotAdapter implements View.OnClickListener {

    private List<InlineBotResponseWidget.BOT> data = new ArrayList();
    private List<InlineBotResponseWidget.BOT> originalData = new ArrayList();
    private MessageSendHandler messageSendHandler;
    private String filter;

    @Override
    public void reset() {
        super.reset();
        filter = null;
    }

    public void setFilter(String filter){
        this.filter = filter;
        data.clear();
        if (!TextUtils.isEmpty(filter)) {
            for (InlineBotResponseWidget.BOT bot : originalData) {
                // Case-sensitive prefix match on replace_text with every '@' removed: "@abc"
                // becomes "abc", which matches "ab" but not "Ab". Bots with a null replace_text
                // are skipped.
                if (bot.replace_text != null && bot.replace_text.replace("@" , "").startsWith(filter)) {
                    data.add(bot);
                }
            }
        }
        else{
            data.addAll(originalData);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView description;
        public final ImageView icon;
        public InlineBotResponseWidget.BOT bot;
        private MessageSendHandler messageSendHandler ;

        public ViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.info_text);
            description = (TextView)itemView.findViewById(R.id.description);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(onClickListener);
            // The tag lets the shared onClick find which holder, and so which bot, was tapped.
            itemView.setTag(this);
        }

        public void setMessageSendHandler(MessageSendHandler handler) {
            this.messageSendHandler = handler;
        }
    }

    @Override
    public void onClick(View v) {
        ListOfBotsAdapter.ViewHolder holder = (ListOfBotsAdapter.ViewHolder)v.getTag();
        messageSendHandler.onBotSelected(holder.bot);
        // Only the filtered list is cleared; originalData stays intact, so a later setFilter or
        // setData brings the rows back.
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inline_bots_list_card_view, parent, false);
        ViewHolder vh = new ViewHolder(v, this);
        vh.setMessageSendHandler(messageSendHandler);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        InlineBotResponseWidget.BOT bot = data.get(position);
        viewHolder.title.setText(bot.title);
        viewHolder.bot = bot;
        // A value of -1 marks a bot without an icon resource. In that case any pending Picasso
        // load for the recycled view is cancelled and the drawable is set to null, so the previous
        // bot's icon does not remain.
        if(bot.icon_drawable != -1) {
            AlrerelApp.getPicasso().load(bot.icon_drawable).fit().centerInside().into(viewHolder.icon);
        } else {
            AlrerelApp.getPicasso().cancelRequest(viewHolder.icon);
            viewHolder.icon.setImageDrawable(null);
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setData(List data) {
        originalData.clear();
        if (data != null) {
            originalData.addAll(data);
        }
        setFilter(filter);
    }

    @Override
    public void setMessageSendHandler(MessageSendHandler callback) {
        this.messageSendHandler = callback;
    }
}
