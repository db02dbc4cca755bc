/*
 * Lists a bot's actions and narrows them by a typed prefix. setData stores the full list in
 * originalData and then reapplies the current filter, so the visible list is always rebuilt from
 * originalData and the last filter. Tapping a row passes its action to the message handler that
 * each holder received when it was created.
 */
package com.alrerel.android.ui.adapters.bots;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.ui.interfaces.MessageSendHandler;

import java.util.ArrayList;
import java.util.List;

public class CompanyBotActionAdapter extends BotAdapter {

    private List<Bot.BotAction> data = new ArrayList();
    /**
     * Unfiltered source list; data is cleared and refilled from it on every setFilter call.
     */
    private List<Bot.BotAction> originalData = new ArrayList();
    private MessageSendHandler messageSendHandler;
    private String filter;

    public void setFilter(String filter){
        this.filter = filter;
        data.clear();
        if (!TextUtils.isEmpty(filter)) {
            for (Bot.BotAction bot : originalData) {
                // Case-insensitive prefix match after every slash is removed from the name. With
                // name "/Track" and filter "tr", the name becomes "track", which starts with "tr",
                // so the action is kept; actions with a null name never match.
                if (bot.name != null && bot.name.toLowerCase().replace("/" , "").startsWith(filter.toLowerCase())) {
                    data.add(bot);
                }
            }
        }
        else{
            // A null or empty filter shows every action.
            data.addAll(originalData);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView title;
        public final TextView description;
        public Bot.BotAction botAction;
        private MessageSendHandler messageSendHandler ;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.info_text);
            description = (TextView)itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            messageSendHandler.onBotActionSelected(botAction);
        }

        public void setMessageSendHandler(MessageSendHandler handler) {
            this.messageSendHandler = handler;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.company_bots_list_card_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.setMessageSendHandler(messageSendHandler);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        Bot.BotAction botAction = data.get(position);
        viewHolder.title.setText(botAction.name);
        viewHolder.description.setText(botAction.description);
        viewHolder.botAction = botAction;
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
        // Reapplies the last filter so new data arrives already narrowed; before any filter is
        // set, filter is null and every action is shown.
        setFilter(filter);
    }

    @Override
    public void setMessageSendHandler(MessageSendHandler callback) {
        this.messageSendHandler = callback;
    }
}
