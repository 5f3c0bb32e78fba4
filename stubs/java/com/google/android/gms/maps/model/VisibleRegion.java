// Stand-in for the Google Maps SDK's VisibleRegion: only the member this app uses. Our own code.
package com.google.android.gms.maps.model;

/** The part of the earth the map shows. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
