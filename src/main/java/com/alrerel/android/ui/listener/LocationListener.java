/*
 * Callback that receives the Place that was selected.
 */
package com.alrerel.android.ui.listener;

import com.alrerel.android.model.Place;

public interface LocationListener {
    void onLocationSelected(Place p);
}
