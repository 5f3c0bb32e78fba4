// Stand-in for the Google Maps SDK's Marker: only the members this app uses. Our own code.
package com.google.android.gms.maps.model;

/**
 * A marker on a map. The map that made it (its Host) draws it and its info window.
 */
public final class Marker {

    /** What a marker asks of the map that holds it. */
    public interface Host {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String id;
    private final LatLng position;
    private final Host host;
    private String title;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0f;

    public Marker(String id, LatLng position, Host host) {
        this.id = id;
        this.position = position;
        this.host = host;
    }

    /** Unique among the markers of one map, e.g. "m3". */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The point of the marker image the info window's bottom centre sits on, as fractions of the
     * image's width (u) and height (v); (0.5, 0) is the middle of its top edge.
     */
    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " at " + position + "}";
    }
}
