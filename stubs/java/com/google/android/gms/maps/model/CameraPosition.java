// Stand-in for the Google Maps SDK's CameraPosition: only the members this app uses. Our own code.
package com.google.android.gms.maps.model;

/** Where the map camera looks: the target at the centre of the map and the zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
