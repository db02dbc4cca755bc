// Stand-in for Google Maps (not on the machine): the plain map view has no zoom controls to show or hide.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
