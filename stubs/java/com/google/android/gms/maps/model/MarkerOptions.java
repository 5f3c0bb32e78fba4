// Stand-in for the Google Maps SDK's MarkerOptions: only the members this app and the clustering
// stand-in use. Our own code.
package com.google.android.gms.maps.model;

/** How a new marker looks: position, stacking order and image. */
public final class MarkerOptions {

    private LatLng position;
    private float zIndex = 0f;
    private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
