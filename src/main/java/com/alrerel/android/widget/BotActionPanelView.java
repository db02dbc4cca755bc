/*
 * Shows a bot's actions as a two-column grid, loaded by a CompanyBotActionLoader through the
 * activity's LoaderManager, and carries out the action the user taps. setBot, or restart after an
 * actions-updated event, restarts the loader. onLoadFinished copies the results into the adapter's
 * list, and a tap looks up that same list by position. onBotActionSelected notifies the listener
 * first. It then opens an API dialog, a web view, an in-app deep link or a generic data intent,
 * depending on link_type.
 */
package com.alrerel.android.widget;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.events.bot.BotActionsUpdatedEvent;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.ui.ApiResponseDialog;
import com.alrerel.android.ui.WebViewActivity;
import com.alrerel.android.ui.loaders.bots.CompanyBotActionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class BotActionPanelView extends RelativeLayout implements LoaderManager.LoaderCallbacks<List> {

    /**
     * The id is fixed, so each restartLoader call replaces this panel's previous load instead of
     * starting another one.
     */
    private final int LOADER_ID = 10001;
    private Activity mActivity;
    private BotActionAdapter mBotActionAdapter;
    private GridView mBotActionGridView;
    private BotActionListener mListener;
    private Bot mBot;

    public interface BotActionListener {
        void onBackPressed();
        void onBotActionSelected(Bot.BotAction botAction);
    }

    public BotActionPanelView(Activity context, BotActionListener listener) {
        super(context);
        mListener = listener;
        mActivity = context;
        init(context);
    }

    /**
     * This is the same list object the adapter holds, so the click handler indexes into exactly
     * what setData wrote.
     */
    private ArrayList<Bot.BotAction> mGridItems = new ArrayList<>();

    private void init(Context context) {
        View view = inflate(context, R.layout.bot_action_grid, this);
        mBotActionGridView = (GridView) view.findViewById(R.id.bot_action_gridView);
        mBotActionGridView.setNumColumns(2);

        mBotActionAdapter = new BotActionAdapter(context, mGridItems);
        mBotActionGridView.setAdapter(mBotActionAdapter);

        // position indexes mGridItems directly, which works because the adapter shows exactly that
        // list.
        mBotActionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Bot.BotAction model = mGridItems.get(position);
                Timber.d("" + model.name);
                onBotActionSelected(model);
            }
        });
    }

    /**
     * mBot must be set before the loader is created, because onCreateLoader reads its id.
     */
    public void setBot(Bot bot) {
        this.mBot = bot;
        this.mActivity.getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Reloads for the current bot. The event argument is not read.
     */
    public void restart(BotActionsUpdatedEvent argument) {
        this.mActivity.getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * If building the loader throws, including when mBot is null, the stack trace is printed and
     * null is returned.
     */
    public Loader<List> onCreateLoader(int id, Bundle args) {
        CompanyBotActionLoader loader = null;
        try {
            loader = new CompanyBotActionLoader(getContext());
            loader.setBotId(mBot.getId());
        } catch (Exception e) {
            e.printStackTrace();
            loader = null;
        }
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<List> loader, List data) {
        Timber.d("Bot Actions loaded: " + data.size());
        mBotActionAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List> loader) {

    }

    public class BotActionAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private Context mContext;
        private ArrayList<Bot.BotAction> mListItems;

        public BotActionAdapter(Context c, ArrayList<Bot.BotAction> listItems) {
            mContext = c;
            mListItems = listItems;
            mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mListItems.size();
        }

        public Object getItem(int position) {
            return mListItems.get(position);
        }

        /**
         * Every item reports id 0. Items are told apart by position instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView tag;

            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.bot_action_button, null);
                tag = (TextView) view.findViewById(R.id.label);
                view.setTag(tag);
            } else {
                tag = (TextView) view.getTag();
            }

            // Retrieve the View model and populate the UI elements.
            Bot.BotAction model = mListItems.get(position);
            tag.setText(model.name);
            return view;
        }

        /**
         * Clears the shared list, then refills it. Null data leaves the grid empty, and
         * notifyDataSetChanged redraws the grid in both cases.
         */
        public void setData(List data) {
            mListItems.clear();
            if(data != null) {
                mListItems.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The listener runs before the action itself, whatever the link_type.
     */
    public void onBotActionSelected(Bot.BotAction botAction) {
        if (mListener != null) {
            mListener.onBotActionSelected(botAction);
        }
        Timber.d("onBotActionSelected: " + botAction);

        switch (botAction.link_type) {
            case "api_with_html_response":
                ApiResponseDialog.show(mActivity, botAction.link, botAction.auth);
                break;
            case "web_page":
                Intent webIntent = new Intent(getContext(), WebViewActivity.class);
                webIntent.putExtra("url", botAction.link);
                webIntent.putExtra("auth", botAction.auth);
                webIntent.putExtra("title", botAction.name);
                getContext().startActivity(webIntent);
                break;
            case "deeplink":
                // Escapes each '#' as %23 before parsing so that Uri.parse does not treat it as
                // the start of a fragment. A query value of #x stays in the query as %23x.
                Uri deeplinkUri = Uri.parse(botAction.link.replaceAll("#", "%23"));
                Set<String> queryParams = deeplinkUri.getQueryParameterNames();
                Intent intent = new Intent(Intent.ACTION_VIEW, deeplinkUri);
                // For the new-message link, single_top is set to false when the link has query
                // parameters and true when it has none.
                if (botAction.link.startsWith("https://web.messenger.example/messages/new")) {
                    if (queryParams != null && queryParams.size() != 0) {
                        intent.putExtra("single_top", false);
                    } else {
                        intent.putExtra("single_top", true);
                    }
                }
                // Setting the package keeps the deep link inside this app. If no activity matches,
                // the failure is only logged.
                intent.setPackage(getContext().getPackageName());
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                }
                break;
            default:
                // Actions that need auth open in the in-app web view, like web_page. The break
                // leaves the switch before the generic intent is built.
                if (botAction.auth) {
                    Intent authIntent = new Intent(getContext(), WebViewActivity.class);
                    authIntent.putExtra("url", botAction.link);
                    authIntent.putExtra("auth", botAction.auth);
                    authIntent.putExtra("title", botAction.name);
                    getContext().startActivity(authIntent);
                    break;
                }
                // The generic intent carries only the parsed link as its data, with no action and
                // no package. If no activity handles it, the failure is logged instead of thrown.
                Intent botActionIntent = new Intent();
                botActionIntent.setData(Uri.parse(botAction.link));
                try {
                    getContext().startActivity(botActionIntent);
                } catch (ActivityNotFoundException e) {
                    Log.w("URLSpan", "Actvity was not found for intent, " + botActionIntent.toString());
                }
        }
    }

}
