/*
 * Shows a strip of image thumbnails from file paths followed by a single "add more" tile. That
 * tile is the "NEW" sentinel that setItems appends, and addItems keeps it last by inserting new
 * paths just before it. onBindViewHolder loads real paths from disk with Glide and highlights the
 * selected position, while the sentinel gets the add-image drawable. Clicks report the adapter
 * position through ThumbClickListener.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrerel.android.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class MediaThumbAdapter extends RecyclerView.Adapter<MediaThumbAdapter.MediaViewHolder> {

	private List<String> items;
	private Context context;

	private int selected;

	public MediaThumbAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<String> items) {
		this.items = items;
		// Appends the sentinel to the caller's own list, so that list must be modifiable.
		this.items.add("NEW");
	}

	public void setSelected(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_media_thumb, null);
		// The listener is captured when the holder is created, so holders made before
		// setOnClickListener keep whatever listener was set then.
		MediaViewHolder mediaViewHolder = new MediaViewHolder(view, thumbClickListener);
		return mediaViewHolder;
	}

	@Override
	public void onBindViewHolder(MediaViewHolder mediaViewHolder, int position) {
		String path = items.get(position);
		if (!path.equals("NEW")) {
			mediaViewHolder.ivImage.setScaleType(ImageView.ScaleType.CENTER);
			Glide.with(context).load(Uri.fromFile(new File(path))).into(mediaViewHolder.ivImage);
			mediaViewHolder.itemView.setBackgroundResource(R.drawable.bg_thumb);
			// Only real thumbnails can appear selected. The sentinel tile never does.
			mediaViewHolder.itemView.setSelected(position == selected);
		} else {
			mediaViewHolder.itemView.setBackgroundResource(R.drawable.bg_thumb_add_more);
			mediaViewHolder.ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mediaViewHolder.ivImage.setImageResource(R.drawable.add_image);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void addItems(List<String> newImages) {
		for (String str : newImages) {
			// getItemCount() - 1 is the sentinel's index. Starting from [a, NEW], adding b and c
			// gives [a, b, NEW] and then [a, b, c, NEW], which keeps the new images in order.
			items.add(getItemCount() - 1, str);
		}
		notifyDataSetChanged();
	}

	public void remove(int currentPosition) {
		items.remove(currentPosition);
		notifyDataSetChanged();
	}

	class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView ivImage;
		private ThumbClickListener listener;

		public MediaViewHolder(View v, ThumbClickListener listener) {
			super(v);
			ivImage = (ImageView) v.findViewById(R.id.ivImage);
			this.listener = listener;
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be NO_POSITION (-1) while the layout is changing, and it is
			// passed to the listener unchanged.
			if (listener != null) listener.onItemClicked(getAdapterPosition());
		}
	}

	private ThumbClickListener thumbClickListener;

	public interface ThumbClickListener {
		void onItemClicked(int position);
	}

	public void setOnClickListener(ThumbClickListener thumbClickListener) {
		this.thumbClickListener = thumbClickListener;
	}

}
