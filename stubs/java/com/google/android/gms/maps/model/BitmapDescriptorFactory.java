// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: only the members this app and the
// clustering stand-in use. Our own code.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    /** The hue of a default marker when none is given. */
    static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, HUE_RED, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, HUE_RED, bitmap);
    }

    /** A default marker tinted with the hue, in degrees [0, 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, ((hue % 360f) + 360f) % 360f, null);
    }
}
