// Stand-in for the Google Maps SDK's Projection: only the members this app and the clustering
// stand-in use. Our own code.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Converts between the earth and the map view's pixels, for the camera at the time it was made. */
public final class Projection {

    private final double centreX;
    private final double centreY;
    private final double worldPx;
    private final int width;
    private final int height;

    Projection(GoogleMap map) {
        LatLng target = map.getCameraPosition().target;
        worldPx = GoogleMap.TILE_DP * map.density() * Math.pow(2, map.getCameraPosition().zoom);
        centreX = GoogleMap.mercatorX(target.longitude) * worldPx;
        centreY = GoogleMap.mercatorY(target.latitude) * worldPx;
        width = map.widthPx();
        height = map.heightPx();
    }

    /** The view pixel of the point (which may lie outside the view). */
    public Point toScreenLocation(LatLng location) {
        double x = GoogleMap.mercatorX(location.longitude) * worldPx - centreX;
        // take the shorter way round the world
        if (x > worldPx / 2)
            x -= worldPx;
        else if (x < -worldPx / 2)
            x += worldPx;
        double y = GoogleMap.mercatorY(location.latitude) * worldPx - centreY;
        return new Point((int) Math.round(x + width / 2.0), (int) Math.round(y + height / 2.0));
    }

    LatLng fromScreenLocation(double x, double y) {
        double worldX = (centreX + x - width / 2.0) / worldPx;
        double worldY = (centreY + y - height / 2.0) / worldPx;
        return new LatLng(GoogleMap.latitudeOf(Math.max(0, Math.min(1, worldY))), GoogleMap.longitudeOf(worldX));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(0, height);
        LatLng northeast = fromScreenLocation(width, 0);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
