// Stand-in for the Google Maps SDK's LatLngBounds: only the members this app uses. Our own code.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. When southwest.longitude is greater than northeast.longitude the
 * rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
            return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof LatLngBounds))
            return false;
        LatLngBounds that = (LatLngBounds) other;
        return southwest.equals(that.southwest) && northeast.equals(that.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** The smallest rectangle holding every included point. */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // Longitudes here only widen by plain minimum and maximum, so a built rectangle never
            // crosses the 180th meridian. The Google Maps SDK's builder instead extends whichever
            // side gives the narrower span, which can wrap across it.
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north)
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
