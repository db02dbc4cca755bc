/*
 * Shows a card input for choosing a place. The button hands a LocationListener to the chat
 * fragment, and the fragment starts LocationAttachmentActivity for a result. When a place is
 * selected, its name and vicinity form a description, which is shown and stored with the
 * coordinates in `location`; the change is then persisted with updateDB. getResponse wraps
 * `location` in a LocationAttachmentResponse, or shows an error when a value is required and none
 * was picked.
 */
package com.alrerel.android.model.cards.input;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.Place;
import com.alrerel.android.ui.ChatViewFragment;
import com.alrerel.android.ui.LocationAttachmentActivity;
import com.alrerel.android.ui.listener.LocationListener;

import java.lang.ref.WeakReference;

public class LocationInput  extends CardInput {

    /**
     * The answer value sent back for this card. The constructor leaves title unset, so it stays
     * null unless assigned later.
     */
    public static class LocationResponse {
        public String title;
        public String description;
        public double lat;
        public double lng;

        public LocationResponse(String description, double lat, double lng) {
            this.description = description;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * Null until a place is selected, which makes getResponse fail validation.
     */
    public LocationResponse location;

    @Override
    public View getView(final Context context, ViewGroup parent, CardResponse.Response inputsResponse) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.card_location_view, parent, false);

        rootView.setTag(this);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        setTitle(title);

        final TextView locationView = (TextView) rootView.findViewById(R.id.input_text);
        final Button locationButton = (Button) rootView.findViewById(R.id.select_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickLocation(context, new LocationListener() {
                    @Override
                    public void onLocationSelected(Place place) {
                        // Description, for example: name "Cafe" and vicinity "Main St" give "Cafe
                        // - Main St". Only a vicinity gives " - Main St", and neither gives an
                        // empty string.
                        StringBuilder description = new StringBuilder();
                        if (place.getName() != null && !place.getName().isEmpty()) {
                            description.append(place.getName());
                        }
                        if (place.getVicinity() != null && !place.getVicinity().isEmpty()) {
                            description.append(" - ").append(place.getVicinity());
                        }
                        locationView.setText(description.toString());
                        // Coordinates come from the place geometry, so a place without geometry
                        // would throw here.
                        LocationResponse location = new LocationResponse(description.toString(), place.getGeometry().location.lat, place.getGeometry().location.lng);
                        // The qualified name targets the field, not the local of the same name.
                        LocationInput.this.location = location;
                        updateDB();
                    }
                });
            }
        });

        // A submitted response is shown read-only, but the button is hidden only when that
        // response actually holds a location. Otherwise a locally chosen location, if any, is
        // shown.
        if (inputsResponse != null && inputsResponse instanceof CardResponse.LocationAttachmentResponse) {
            CardResponse.LocationAttachmentResponse locationAttachmentResponse = (CardResponse.LocationAttachmentResponse) inputsResponse;
            if (locationAttachmentResponse.location != null) {
                locationView.setText(locationAttachmentResponse.location.description);
                locationButton.setVisibility(View.GONE);
            }
        } else if (location != null) {
            locationView.setText(location.description);
        }
        inputView = new WeakReference<>(rootView);
        return rootView;
    }

    @Override
    public CardResponse.Response getResponse() {
        CardResponse.Response response;
        if (shouldValidate && location == null) {
            showError("Cannot be empty");
            response = null;
        } else {
            response = new CardResponse.LocationAttachmentResponse(title, uuid, type, location, position).setShouldValidate(shouldValidate);
        }
        return response;
    }

    /**
     * The listener is registered on the fragment before the activity starts, so the fragment can
     * pass the result back. The request is made through the fragment with code 333330, so the
     * result returns to the fragment. When no chat fragment is found, nothing happens.
     */
    private void pickLocation(Context context, LocationListener locationListener) {
        ChatViewFragment fragmentById = getFragment(context);
        if (fragmentById != null) {
            fragmentById.setLocationListener(locationListener);
            Intent locationIntent = new Intent(context, LocationAttachmentActivity.class);
            fragmentById.startActivityForResult(locationIntent, 333330);
        }
    }

    /**
     * Returns the fragment tagged "chat_fragment" only if it is a ChatViewFragment, and null
     * otherwise; the context must be an Activity.
     */
    private ChatViewFragment getFragment (Context context) {
        Fragment fragmentById = ((Activity) context).getFragmentManager().findFragmentByTag("chat_fragment");
        if (fragmentById instanceof ChatViewFragment) {
            fragmentById = ((ChatViewFragment) fragmentById);
        } else {
            fragmentById = null;
        }
        return (ChatViewFragment) fragmentById;
    }
}
