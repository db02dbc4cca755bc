/*
 * Shows a five-star rating control and keeps the chosen count as a decimal string in
 * userEnteredValue. One shared click listener maps the tapped star's id to a rating from 1 to 5
 * and calls updateRating, which repaints the stars and calls updateDB. getView restores a
 * submitted answer and then disables the stars, else an earlier entry, else defaultValue.
 * getResponse reports the stored string, or an error and null when validation is on and nothing
 * was picked.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;

import java.lang.ref.WeakReference;

public class RatingInput extends CardInput {
    public String hint;
    @Override
    public View getView(Context context, ViewGroup viewGroup, CardResponse.Response inputsResponse) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_rating_view, viewGroup, false);
        view.setTag(this);
        final TextView title = (TextView) view.findViewById(R.id.title);
        setTitle(title);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every star carries the same ViewHolder as its tag, set in the ViewHolder
                // constructor, so the listener reaches all five image views from whichever one was
                // tapped.
                ViewHolder holder = (ViewHolder) v.getTag();
                switch(v.getId()) {
                    case R.id.star1:
                        updateRating(holder, 1);
                        break;
                    case R.id.star2:
                        updateRating(holder, 2);
                        break;
                    case R.id.star3:
                        updateRating(holder, 3);
                        break;
                    case R.id.star4:
                        updateRating(holder, 4);
                        break;
                    case R.id.star5:
                        updateRating(holder, 5);
                        break;
                }
                // Any tap on a star clears a validation error shown on the title.
                title.setError(null);
            }
        };

        final ViewHolder holder = new ViewHolder(view, clickListener);
        if (inputsResponse != null && inputsResponse instanceof CardResponse.StringResponse) {
            CardResponse.StringResponse response = (CardResponse.StringResponse) inputsResponse;
            if (response.answer != null) {
                // Stored answers are parsed back with Integer.parseInt, so they are expected as
                // plain integer strings such as "4".
                updateRating(holder, Integer.parseInt(response.answer));
            }
            // Stars are disabled after the rating is drawn, so a submitted answer is shown but
            // cannot be changed.
            holder.disableAll();
        } else if (userEnteredValue != null) {
            updateRating(holder, Integer.parseInt(userEnteredValue));
        } else {
            if (defaultValue != null) {
                updateRating(holder, Integer.parseInt(defaultValue));
            }
        }

        inputView = new WeakReference<>(view);
        return view;
    }

    private void updateRating(ViewHolder holder, int rating) {
        // Also runs while restoring, so restoring writes userEnteredValue and calls updateDB as
        // well.
        userEnteredValue = String.valueOf(rating);
        for(int i=0; i < holder.ratingViews.length; i++) {
            // Star i (0-based) is full when rating > i: rating 3 fills indices 0, 1 and 2 and
            // empties 3 and 4.
            if(rating > i) {
                holder.ratingViews[i].setImageResource(R.drawable.star_full);
            } else {
                holder.ratingViews[i].setImageResource(R.drawable.star_empty);
            }
        }
        updateDB();
    }

    @Override
    public CardResponse.Response getResponse() {
        CardResponse.Response response;
        if (shouldValidate && userEnteredValue == null) {
            showError("Rating cannot be zero");
            response = null;
        } else {
            response = new CardResponse.StringResponse(title, uuid, type, userEnteredValue, position).setShouldValidate(shouldValidate);
        }
        return response;
    }

    /**
     * Holds the five star ImageViews in order, so ratingViews[i] is star i+1, matching the ids the
     * click listener switches on.
     */
    private static class ViewHolder {
        private final ImageView rating1;
        private final ImageView rating2;
        private final ImageView rating3;
        private final ImageView rating4;
        private final ImageView rating5;
        private final ImageView[] ratingViews;

        public ViewHolder(View view, View.OnClickListener clickListener) {
            rating1 = (ImageView) view.findViewById(R.id.star1);
            rating2 = (ImageView) view.findViewById(R.id.star2);
            rating3 = (ImageView) view.findViewById(R.id.star3);
            rating4 = (ImageView) view.findViewById(R.id.star4);
            rating5 = (ImageView) view.findViewById(R.id.star5);

            ratingViews = new ImageView[] {rating1, rating2, rating3, rating4, rating5};
            for (ImageView ratingView : ratingViews) {
                ratingView.setTag(this);
                ratingView.setOnClickListener(clickListener);
            }
        }

        public void disableAll() {
            for (ImageView ratingView : ratingViews) {
                ratingView.setEnabled(false);
            }
        }
    }
}
