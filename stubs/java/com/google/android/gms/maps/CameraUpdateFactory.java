// Stand-in for the Google Maps SDK's CameraUpdateFactory: only the members this app uses. Our own
// code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on the point, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
    }

    /**
     * Centres on the bounds at the greatest zoom that shows all of them with the padding (pixels)
     * left free on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double west = GoogleMap.mercatorX(bounds.southwest.longitude);
            double east = GoogleMap.mercatorX(bounds.northeast.longitude);
            if (east < west)
                east += 1.0;
            double north = GoogleMap.mercatorY(bounds.northeast.latitude);
            double south = GoogleMap.mercatorY(bounds.southwest.latitude);
            // at zoom z the world is TILE_PX * density * 2^z pixels wide
            double worldPx = GoogleMap.TILE_DP * map.density();
            double fitWidth = (map.widthPx() - 2.0 * padding) / (worldPx * (east - west));
            double fitHeight = (map.heightPx() - 2.0 * padding) / (worldPx * (south - north));
            float zoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
            LatLng centre = new LatLng(GoogleMap.latitudeOf((north + south) / 2), GoogleMap.longitudeOf((west + east) / 2));
            return new CameraPosition(centre, zoom);
        });
    }
}
