/*
 * Provides a card input with no view that answers with the device's current location.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alrerel.android.model.CardResponse;
import com.alrerel.android.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

public class AutoCheckinInput extends CardInput {

    private LatLng location;

    @Override
    public View getView(Context context, ViewGroup container, CardResponse.Response cardInputsResponse) {
        // Only samples the location; returning null means nothing is drawn for this input.
        location = LocationUtils.getLocation();
        return null;
    }

    @Override
    public CardResponse.Response getResponse() {
        // Tries once more at submit time; a plain Response with a message means no location is
        // available.
        if (location == null) {
            location = LocationUtils.getLocation();
            if (location == null) {
                return new CardResponse.Response("This card requires location. Please enable to proceed.");
            }
        }
        // The location answer has an empty name and the sampled coordinates.
        return new CardResponse.LocationAttachmentResponse(title, uuid, type, new LocationInput.LocationResponse("", location.latitude, location.longitude), position).setShouldValidate(shouldValidate);
    }
}
