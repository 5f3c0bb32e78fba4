// Stand-in for the Google Maps SDK's GoogleMap: only the members this app and the clustering
// stand-in use. Our own code: no tiles are drawn, but the camera, markers, info windows and
// listeners behave as the app expects, on a plain view (see MapLayout).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of one SupportMapFragment. Camera moves take effect at once and are followed by one
 * camera-idle event on the main thread. Tapping a marker's view goes to the marker-click listener;
 * when that does not consume it, the camera centres on the marker and its info window opens.
 * Tapping the info window goes to the info-window-click listener; tapping the map closes it.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Supplies an info window: the whole window, or else only its contents, or null for the default. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Width of the whole world at zoom 0, in dp. */
    static final double TILE_DP = 256.0;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapLayout layout;
    private final UiSettings uiSettings = new UiSettings(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void removeMarker(Marker marker) {
            GoogleMap.this.removeMarker(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int nextMarkerId = 0;
    private boolean myLocationEnabled = false;
    private boolean idlePending = false;

    private Marker infoWindowMarker;
    private View infoWindow;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(MapLayout layout) {
        this.layout = layout;
        layout.attach(this);
        updateControls();
    }

    // ---- Web Mercator: x and y in [0, 1] across the world, y growing southwards

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    float density() {
        return layout.getResources().getDisplayMetrics().density;
    }

    /** The view's size, or the screen's before the view has been laid out. */
    int widthPx() {
        return layout.getWidth() > 0 ? layout.getWidth() : layout.getResources().getDisplayMetrics().widthPixels;
    }

    int heightPx() {
        return layout.getHeight() > 0 ? layout.getHeight() : layout.getResources().getDisplayMetrics().heightPixels;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.move.apply(this));
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update.move.apply(this));
    }

    private void applyCamera(CameraPosition position) {
        float zoom = Float.isNaN(position.zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom);
        layout.requestLayout();
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null)
                    onCameraIdleListener.onCameraIdle();
            });
        }
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Enables the my-location button, which centres the map on the device's last known location. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateControls();
    }

    void updateControls() {
        layout.showControls(uiSettings.zoomControlsEnabled, myLocationEnabled && uiSettings.myLocationButtonEnabled);
    }

    void zoomBy(float amount) {
        applyCamera(new CameraPosition(cameraPosition.target, cameraPosition.zoom + amount));
    }

    @SuppressWarnings("MissingPermission")
    void moveToMyLocation() {
        LocationManager manager = (LocationManager) layout.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        if (best != null)
            applyCamera(new CameraPosition(new LatLng(best.getLatitude(), best.getLongitude()), cameraPosition.zoom));
    }

    // ---- listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- markers

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options.getPosition(), markerHost);
        ImageView view = new ImageView(layout.getContext());
        view.setImageDrawable(options.getIcon().toDrawable(layout.getContext()));
        view.setContentDescription(marker.getId());
        view.setZ(options.getZIndex());
        view.setOnClickListener(v -> onMarkerTapped(marker));
        markers.put(marker, view);
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    private void removeMarker(Marker marker) {
        ImageView view = markers.remove(marker);
        if (view == null)
            return;
        if (marker == infoWindowMarker)
            hideInfoWindow();
        layout.removeView(view);
    }

    private void onMarkerTapped(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
            return;
        applyCamera(new CameraPosition(marker.getPosition(), cameraPosition.zoom));
        showInfoWindow(marker);
    }

    void onMapTapped() {
        hideInfoWindow();
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.containsKey(marker))
            return;
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                // The default window shows the title; a marker without one has no window.
                if (marker.getTitle() == null)
                    return;
                TextView title = new TextView(layout.getContext());
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(layout.getContext());
            int padding = Math.round(8 * density());
            frame.setPadding(padding, padding, padding, padding);
            frame.setBackgroundColor(0xFFFFFFFF);
            frame.addView(contents);
            window = frame;
        }
        window.setZ(10000f);
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null)
                onInfoWindowClickListener.onInfoWindowClick(marker);
        });
        infoWindowMarker = marker;
        infoWindow = window;
        layout.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null)
            layout.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** Puts every marker image and the info window where the camera shows their positions. */
    void placeViews() {
        Projection projection = getProjection();
        for (Map.Entry<Marker, ImageView> entry : markers.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            View view = entry.getValue();
            boolean placeable = position != null && !Double.isNaN(position.latitude) && !Double.isNaN(position.longitude);
            view.setVisibility(placeable ? View.VISIBLE : View.GONE);
            if (!placeable)
                continue;
            // a marker image hangs from its bottom centre
            Point point = projection.toScreenLocation(position);
            view.setTranslationX(point.x - view.getWidth() / 2f);
            view.setTranslationY(point.y - view.getHeight());
        }
        if (infoWindow != null) {
            View markerView = markers.get(infoWindowMarker);
            float anchorX = markerView.getTranslationX() + infoWindowMarker.getInfoWindowAnchorU() * markerView.getWidth();
            float anchorY = markerView.getTranslationY() + infoWindowMarker.getInfoWindowAnchorV() * markerView.getHeight();
            infoWindow.setTranslationX(anchorX - infoWindow.getWidth() / 2f);
            infoWindow.setTranslationY(anchorY - infoWindow.getHeight());
        }
    }
}
