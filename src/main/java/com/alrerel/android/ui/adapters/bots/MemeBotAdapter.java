/*
 * Binds meme results to cards in the inline bot response list, sizing each card from the meme's
 * aspect ratio and downloading its image through Glide into a file that is then shown in the card.
 * A caption set on the adapter replaces every card's text; otherwise each card shows its meme
 * name, and either text is always upper-cased. Tapping a card triples its size once and enlarges
 * the caption. The card's draw listener then captures the redrawn view as a bitmap and passes it
 * to the message send handler. The handler is copied into each holder when it is created, so
 * setMessageSendHandler has to run before the list creates holders.
 */
package com.alrerel.android.ui.adapters.bots;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.ui.loaders.bots.MemeBotDataLoader;
import com.alrerel.android.utils.ImageUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.DrawListeningCardView;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MemeBotAdapter extends BotAdapter {
	/**
	 * Holds a copy of the last list given to setData; adapter positions index straight into it.
	 */
	private List<MemeBotDataLoader.Meme> data = new ArrayList<MemeBotDataLoader.Meme>();
	/**
	 * Replaces the meme names on every card while it is non-empty. It is stored as given and
	 * upper-cased only when displayed.
	 */
	private String caption;
	private MessageSendHandler messageSendHandler;

	/**
	 * Stores the caption and rewrites the text of the cards already on screen, without rebinding
	 * them, so their images are not reloaded. The visible cards are updated only when the widget
	 * uses a LinearLayoutManager; with any other layout manager the new caption appears only on
	 * the next bind.
	 */
	public void setCaption(String caption, final InlineBotResponseWidget recyclerView) {
		this.caption = caption;
		if (recyclerView != null) {
			final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				final LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
				int firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
				int lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
				// Walks every visible position and stops at the first one without a view. For
				// example, with positions 2 to 5 visible, four cards are updated.
				for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
					View view = manager.findViewByPosition(i);
					if (view == null) {
						break;
					}
					// The holder is found through the tag that the ViewHolder constructor sets on
					// its item view.
					final MemeBotAdapter.ViewHolder viewHolder = (MemeBotAdapter.ViewHolder) view.getTag();
					if (caption != null) {
						// Only the parameter is upper-cased here; the field keeps the original
						// text, and onBindViewHolder upper-cases it again.
						caption = caption.toUpperCase();
					}
					if (!TextUtils.isEmpty(caption)) {
						viewHolder.caption.setText(caption);
					} else {
						// A null or empty caption restores each card's own meme name.
						viewHolder.caption.setText(((MemeBotAdapter.ViewHolder) view.getTag()).meme.name.toUpperCase());
					}
				}

			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                  int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.meme_inline_card_view, parent,
						false);
		ViewHolder vh = new ViewHolder(v);
		// Existing holders keep this reference, so a later setMessageSendHandler call does not
		// reach them.
		vh.setMessageSendHandler(messageSendHandler);
		return vh;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
	                             int position) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		final MemeBotDataLoader.Meme meme = data.get(position);
		viewHolder.meme = meme;
		// Holders are recycled, so the enlarged flag and the caption size from an earlier tap are
		// reset before a new meme is shown.
		viewHolder.enlarged = false;
		viewHolder.caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.defaultTextSize);
		if (!TextUtils.isEmpty(caption)) {
			viewHolder.caption.setText(caption.toUpperCase());
		} else {
			viewHolder.caption.setText(data.get(position).name.toUpperCase());
		}

		// Only memes with a URL are resized and loaded. The others get back the layout sizes
		// captured in the holder constructor.
		if (meme.url != null) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			// The width follows the meme's aspect ratio at a fixed height. For example, a 600x400
			// meme gives a ratio of 1.5; if meme_height resolves to 200 px, the card becomes 300
			// px wide and 200 px tall. The height is cast to int before the multiply, so its
			// fractional pixels are dropped.
			float ratio = (float) meme.width / (float) meme.height;
			float expectedHeight = AlrerelApp.getContext().getResources().getDimension(R.dimen.meme_height);
			float expectedWidth = ratio * (int) expectedHeight;
			ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
			params.height = (int) expectedHeight;
			params.width = (int) expectedWidth;
			viewHolder.itemView.setLayoutParams(params);
			viewHolder.itemView.requestLayout();
			// downloadOnly delivers a file to the holder's CustomTarget instead of drawing into
			// the view. The target hides the progress indicator and displays the file.
			Glide.with(AlrerelApp.getContext()).load(meme.url).downloadOnly(viewHolder.target);


		} else {
			ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
			params.width = viewHolder.defaultWidth;
			params.height = viewHolder.defaultHeight;
			viewHolder.itemView.setLayoutParams(params);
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

	/**
	 * Receives the downloaded file. Its weak reference keeps a pending download from holding on to
	 * the holder, and a result that arrives after the holder is collected is dropped.
	 */
	static class CustomTarget extends SimpleTarget<File> {
		WeakReference<ViewHolder> viewHolderWeakReference;

		CustomTarget(ViewHolder viewHolder) {
			viewHolderWeakReference = new WeakReference<ViewHolder>(viewHolder);
		}

		@Override
		public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
			MemeBotAdapter.ViewHolder viewHolder = viewHolderWeakReference.get();
			if (viewHolder != null) {
				viewHolder.file = resource;
				viewHolder.progressBar.setVisibility(View.GONE);
				// Loads the local file into the icon, using source-level disk caching.
				Glide.with(AlrerelApp.getContext()).load(resource).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.icon);
			}
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public final TextView caption;
		public final ImageView icon;
		private final CustomTarget target;

		public MemeBotDataLoader.Meme meme;
		public File file;

		private MessageSendHandler messageSendHandler;
		public final View progressBar;

		/**
		 * Runs after each draw of a DrawListeningCardView. It sends only on the first draw after a
		 * tap, so the captured bitmap shows the enlarged card with its larger caption, sized to
		 * the item view's current width and height.
		 */
		private DrawListeningCardView.OnDrawListener listener = new DrawListeningCardView.OnDrawListener() {
			@Override
			public void onDrawFinish() {
				if (clicked) {
					clicked = false;
					messageSendHandler.sendMessage("via " + InlineBotResponseWidget.BOT.MEME.replace_text,ImageUtils.loadBitmapFromView(itemView, itemView.getWidth(), itemView.getHeight()), InlineBotResponseWidget.BOT.MEME);
					Ui.hideKeyboard(itemView);
				}
			}
		};
		/**
		 * Set by onClick and cleared by the draw listener, so each tap sends at most one message.
		 */
		private boolean clicked;
		private boolean enlarged;
		private final int defaultWidth;
		private final int defaultHeight;
		private final float defaultTextSize;

		public ViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			caption = (TextView) itemView.findViewById(R.id.caption);
			target = new CustomTarget(this);
			progressBar = itemView.findViewById(R.id.progress);
			// The sizes from the inflated layout are captured before any bind changes them. They
			// are used to restore cards whose meme has no URL.
			ViewGroup.LayoutParams defaultParams = itemView.getLayoutParams();
			defaultWidth = defaultParams.width;
			defaultHeight = defaultParams.height;
			defaultTextSize = caption.getTextSize();
			// The draw listener is attached only to this card type. On any other item view a tap
			// still enlarges the card, but nothing is sent.
			if (itemView instanceof DrawListeningCardView) {
				DrawListeningCardView view = (DrawListeningCardView) itemView;
				view.setListener(listener);
			}
			// This tag is what setCaption reads to reach the holder from a visible view.
			itemView.setTag(this);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			// The card is tripled only once per bind; for example, 300x200 becomes 900x600. Later
			// taps keep that size but still set the caption size and the clicked flag.
			if (!enlarged) {
				params.width = params.width * 3;
				params.height = params.height * 3;
				enlarged = true;
			}
			caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
			itemView.setLayoutParams(params);
			// Relayout and invalidation make the card draw again, which fires the draw listener
			// that sends the message.
			itemView.requestLayout();
			itemView.invalidate();
			clicked = true;
		}

		public void setMessageSendHandler(MessageSendHandler messageSendHandler){
			this.messageSendHandler = messageSendHandler;
		}
	}
}
