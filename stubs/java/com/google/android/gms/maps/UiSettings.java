// Stand-in for the Google Maps SDK's UiSettings: only the members this app uses. Our own code.
package com.google.android.gms.maps;

/** Which controls the map view shows. */
public final class UiSettings {

    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;
    boolean zoomControlsEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    /** The button shows while the my-location layer is enabled too. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateControls();
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.updateControls();
    }
}
