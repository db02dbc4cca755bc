/*
 * Binds wiki page results to inline cards that show a title, an optional first description and a
 * thumbnail with rounded corners. When a page has no thumbnail, a bundled drawable is shown
 * instead. Tapping a card builds a text message from the page's title, extract and full URL,
 * passes it to the message send handler and hides the keyboard. The handler is copied into each
 * holder when it is created, so setMessageSendHandler has to run before the list creates holders.
 */
package com.alrerel.android.ui.adapters.bots;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.ui.loaders.bots.WikiBotDataLoader;
import com.alrerel.android.utils.LetterTileProvider;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.List;

public class WikiBotAdapter extends BotAdapter {
	/**
	 * Holds a copy of the last list given to setData.
	 */
	private List<WikiBotDataLoader.WikiPage> data = new ArrayList<WikiBotDataLoader.WikiPage>();
	private MessageSendHandler messageSendHandler;
	LetterTileProvider letterTileProvider;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                  int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.wiki_inline_card_view, parent,
						false);
		ViewHolder vh = new ViewHolder(v);
		vh.setMessageSendHandler(messageSendHandler);
		// Existing holders keep the handler they were given here, so a later setMessageSendHandler
		// call does not reach them.
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
	                             int position) {
		ViewHolder viewHolder = (ViewHolder) holder;
		WikiBotDataLoader.WikiPage page = data.get(position);
		viewHolder.title.setText(page.title);
		// Stored so that onClick can build the message from the page this card currently shows.
		viewHolder.page = page;
		// The first description is shown only when the terms, the description list and its first
		// entry are all non-null. Otherwise the view is hidden, so a recycled card does not keep
		// the previous page's text.
		if (page.terms != null && page.terms.description != null && page.terms.description.get(0) != null) {
			viewHolder.description.setText(page.terms.description.get(0));
			viewHolder.description.setVisibility(View.VISIBLE);
		} else {
			viewHolder.description.setVisibility(View.GONE);
		}
		if (page.thumbnail != null && page.thumbnail.source != null) {
			// Glide loads the thumbnail as a center-cropped bitmap. The target's setResource is
			// overridden to wrap the bitmap in a RoundedBitmapDrawable with a corner radius of 20,
			// which rounds the corners rather than cutting a full circle.
			Glide.with(AlrerelApp.getContext())
					.load(page.thumbnail.source)
					.asBitmap()
					.centerCrop()
					.into(new BitmapImageViewTarget(viewHolder.icon) {
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable =
									RoundedBitmapDrawableFactory.create(AlrerelApp.getContext().getResources(), resource);
							circularBitmapDrawable.setCornerRadius(20);
							getView().setImageDrawable(circularBitmapDrawable);
						}
					});
		} else {
			// With no thumbnail source, the bundled drawable is set directly.
			viewHolder.icon.setImageResource(R.drawable.wikipedia);
		}
	}
	
	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public void setData(List data) {
		// The list is cleared first, so passing null leaves it empty.
		this.data.clear();
		if (data != null) {
			this.data.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public void setMessageSendHandler(MessageSendHandler messageSendHandler) {
		this.messageSendHandler = messageSendHandler;
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public final TextView title;
		public final TextView description;
		public final ImageView icon;
		public WikiBotDataLoader.WikiPage page;
		private MessageSendHandler messageSendHandler;

		public ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.info_text);
			description = (TextView) itemView.findViewById(R.id.description);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Sends plain text with null as the second argument, tagged with the WIKI bot type.
			messageSendHandler.sendMessageWithContentType(getWikiText(page), null, InlineBotResponseWidget.BOT.WIKI);
			Ui.hideKeyboard(v);
		}

		private String getWikiText(WikiBotDataLoader.WikiPage page){
			// Builds title, extract, a via line and the URL on separate lines. For example, a
			// title "Java", an extract "A language" and a URL u give "Java:\nA language\nvia
			// @wiki\nu". String.format writes a null field as "null".
			return String.format("%s:\n%s\nvia @wiki\n%s", page.title, page.extract, page.fullurl);
		}

		public void setMessageSendHandler(MessageSendHandler messageSendHandler){
			this.messageSendHandler = messageSendHandler;
		}
	}
}
