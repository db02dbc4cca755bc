/*
 * Binds business results to inline cards. Each card shows a name, a line with category, distance
 * and address, a rating image loaded through Picasso, a review count and a rounded thumbnail
 * loaded through Glide. setData also receives error signals as the first list element: a
 * RetrofitError can show a toast, and the Integer LOCATION_NOT_FOUND either stores a fixed
 * location or opens an activity, depending on Google Play services. Tapping a card builds a star
 * string and a font-tagged description and sends them with a link attachment. setRecyclerView has
 * to be called before setData meets an error, because those branches dereference the weak
 * reference it sets.
 */
package com.alrerel.android.ui.adapters.bots;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.ui.AdvancedStatsActivity;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.ui.loaders.bots.YelpBotDataLoader;
import com.alrerel.android.utils.LetterTileProvider;
import com.alrerel.android.utils.LocationUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class YelpBotAdapter extends BotAdapter {
	private static final int PLACE_PICKER_REQUEST = 1099;
	/**
	 * Compared with equals against an Integer at the head of the list given to setData.
	 */
	private static final Integer LOCATION_NOT_FOUND = 0;
	/**
	 * Used as the link image when a business has no image URL of its own.
	 */
	private static String DEFAULT_SHOWCASE_URL = "http://www.chatapp.example/app/yelp.png";
	/**
	 * Left raw because setData may receive error markers, but only lists of businesses are ever
	 * stored here.
	 */
	private List data = new ArrayList();
	LetterTileProvider letterTileProvider;
	private MessageSendHandler messageSendHandler;
	/**
	 * Weakly held so the adapter does not keep the widget alive. It supplies the context for the
	 * toast and for starting the activity in setData.
	 */
	WeakReference<RecyclerView> recyclerViewWeakReference;

	public void setRecyclerView(InlineBotResponseWidget inlineBotResponseWidget){
		recyclerViewWeakReference = new WeakReference<RecyclerView>(inlineBotResponseWidget);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                  int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.yelp_inline_card_view, parent,
						false);
		ViewHolder vh = new ViewHolder(v);
		vh.setMessageSendHandler(messageSendHandler);
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
	                             int position) {
		ViewHolder viewHolder = (ViewHolder) holder;
		// The cast holds because setData stores a list only when its first element is neither a
		// RetrofitError nor an Integer.
		YelpBotDataLoader.Business business = (YelpBotDataLoader.Business) data.get(position);
		viewHolder.title.setText(business.name);
		viewHolder.business = business;
		// The description is shown only with at least one category and a location, and is hidden
		// otherwise.
		if (business.categories != null && business.categories.size() > 0 && business.location != null) {
			viewHolder.description.setText(getDescription(viewHolder.business));
			viewHolder.description.setVisibility(View.VISIBLE);
		} else {
			viewHolder.description.setVisibility(View.GONE);
		}
		if (business.rating_img_url != null) {
			// Picasso fits the rating image into the view with centerInside. The view is hidden
			// when there is no rating image URL.
			AlrerelApp.getPicasso().load(business.rating_img_url).fit().centerInside().into(viewHolder.ratingImg);
			viewHolder.ratingImg.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ratingImg.setVisibility(View.GONE);
		}
		// The review count is always shown, even when it is zero.
		viewHolder.reviewText.setText(business.review_count + " reviews");


		if (business.image_url != null) {
			Glide.with(AlrerelApp.getContext())
					.load(business.image_url)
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
			// The icon is made visible again in case it was hidden elsewhere.
			viewHolder.icon.setVisibility(View.VISIBLE);
		} else {
			// Clearing cancels any pending Glide load for this view, so a late result for the
			// card's previous business cannot replace the default drawable.
			Glide.clear(viewHolder.icon);
			viewHolder.icon.setImageResource(R.drawable.yelp);
		}
	}

	/**
	 * Builds a line of the form category, distance in miles, then address. For example, with a
	 * first category "Pizza", 2414 m away and the address lines "1 Main St" and "City", it gives
	 * "Pizza - 1.5mi, 1 Main St, City". The stored location preference is tried first, and
	 * LocationUtils is used only when that is null.
	 */
	private static String getDescription(YelpBotDataLoader.Business business){
		// Takes the first entry of the first category list.
		String desc = business.categories != null && business.categories.size() > 0 ? business.categories.get(0).get(0) + " - " : "";
		if (business.location != null && business.location.coordinate != null) {
			LatLng currentLocation = PrefHelper.getLocationForYelp(true);
			if (currentLocation == null) {
				currentLocation = LocationUtils.getLocation();
			}
			float[] distance = new float[1];
			Location.distanceBetween(business.location.coordinate.latitude, business.location.coordinate.longitude,
					currentLocation.latitude, currentLocation.longitude, distance);
			// The pattern prints at most two decimals and drops trailing zeros, so 1.50 prints as
			// "1.5" and 3.0 prints as "3".
			DecimalFormat df = new DecimalFormat("#.##");
			// metres to miles
			double miles = distance[0] / 1609.344;
			desc += df.format(miles) + "mi, ";
		}
		if (business.location != null) {
			desc += getCommaSeparatedAddress(business.location.display_address);
		}
		return desc;
	}

	/**
	 * Appends ", " after every part, then removes the last divider. For example, ["1 Main St",
	 * "City"] gives "1 Main St, City". An empty list gives "", and a list holding only one empty
	 * string leaves ", " in place, because its length is not above 2.
	 */
	private static String getCommaSeparatedAddress(List<String> display_address) {
		String divider = ", ";
		StringBuilder commaStr = new StringBuilder();
		for (String address : display_address) {
			commaStr.append(address).append(divider);
		}
		if (commaStr.length() > 2)
			commaStr.delete(commaStr.length() - divider.length(), commaStr.length());
		return commaStr.toString();
	}
	
	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public void setData(List data) {
		// The list is always cleared first, so every error signal also empties the cards.
		this.data.clear();
		if (data != null && data.size() > 0) {
			// The error body is parsed as JSON. A toast appears only when error.id equals
			// UNAVAILABLE_FOR_LOCATION and the widget is still alive; any other error just leaves
			// the list empty.
			if (data.get(0) instanceof RetrofitError) {
				RetrofitError error = (RetrofitError) data.get(0);
				JsonObject body = (JsonObject) error.getBodyAs(JsonObject.class);
				RecyclerView recyclerView = recyclerViewWeakReference.get();
				if (recyclerView != null) {
					if (body != null && body.getAsJsonObject("error") != null
							&& "UNAVAILABLE_FOR_LOCATION".equals(body.getAsJsonObject("error").get("id").getAsString())) {
						Toast.makeText(recyclerView.getContext(), R.string.error_yelp_unavailable, Toast.LENGTH_LONG).show();
					}
				}
			} else if (data.get(0) instanceof Integer) {
				Integer errCode = (Integer) data.get(0);
				if (LOCATION_NOT_FOUND.equals(errCode)) {

					GoogleApiAvailability api = GoogleApiAvailability.getInstance();
					int result = api.isGooglePlayServicesAvailable(AlrerelApp.getContext());

					// The stored coordinates are the ones getDescription reads through PrefHelper
					// on later binds.
					if (result != ConnectionResult.SUCCESS) {
						// fall back to a fixed default location
						PrefHelper.storeLocationForYelp(40.7236528, -74.0050567);
					} else {
						// When Play services are available and the widget is still alive, an
						// activity is started with the extra "what" set to 14. The method then
						// returns here, skipping the notifyDataSetChanged call below.
						InlineBotResponseWidget recyclerView = (InlineBotResponseWidget) recyclerViewWeakReference.get();
						if (recyclerView != null) {
							Intent intent = new Intent(recyclerView.getContext(), AdvancedStatsActivity.class);
							intent.putExtra("what", 14);
							recyclerView.getContext().startActivity(intent);
							return;
						}
					}
				}
			} else {
				// Any other first element means the whole list is taken as businesses.
				this.data.addAll(data);
			}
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
		public final TextView reviewText;
		public final ImageView ratingImg;
		public YelpBotDataLoader.Business business;
		private MessageSendHandler messageSendHandler;

		public ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.info_text);
			description = (TextView) itemView.findViewById(R.id.description);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			ratingImg  = (ImageView) itemView.findViewById(R.id.rating);
			reviewText = (TextView) itemView.findViewById(R.id.reviewText);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			String rating = "" ;
			for(int i = 0; i < (int) business.rating; i++){
				rating += "\u2605";
			}
			if (business.rating > ((int) business.rating)) {
				rating += "\u2607";
			}
			while (rating.length() < 5) {
				rating += "\u2606";
			}
			// Wraps the stars, the review count and the getDescription line in font tags for the
			// link's description.
			String description = String.format("<font face='icomoon-2' size=16 color='#1BACCA'>%s</font><font face='Avenir-Book' size=17 color='#666666'> %d reviews <br>%s</font>", rating, business.review_count, YelpBotAdapter.getDescription(business));
			String url = business.image_url;
			if (url == null) {
				url = DEFAULT_SHOWCASE_URL;
			}
			// Each message gets a fresh GUID. The mobile URL is used as the link target, the image
			// URL or the default as its picture, and the label identifies the bot.
			messageSendHandler.sendLinkMessage(new MessageAttachments.Link(Utils.generateGUID(), business.name, description, url, business.mobile_url, "via @yelp",InlineBotResponseWidget.BOT.YELP));
			Ui.hideKeyboard(v);
		}

		public void setMessageSendHandler(MessageSendHandler messageSendHandler){
			this.messageSendHandler = messageSendHandler;
		}
	}
}
