// Stand-in for the Google Maps SDK's map view, as SupportMapFragment shows it: a plain view that
// holds the markers, the info window and the controls of a GoogleMap. Our own code.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Plain frame standing in for the map view, drawing no tiles; each layout has the attached
 * GoogleMap place markers and info window, so attach must precede any layout or tap.
 */
class MapLayout extends FrameLayout {

    private GoogleMap map;
    private final LinearLayout zoomControls;
    private final Button myLocationButton;

    MapLayout(Context context) {
        super(context);
        setBackgroundColor(0xFFE8E4DA);
        setOnClickListener(v -> map.onMapTapped());

        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        Button zoomIn = new Button(context);
        zoomIn.setText("+");
        zoomIn.setOnClickListener(v -> map.zoomBy(1f));
        Button zoomOut = new Button(context);
        zoomOut.setText("\u2212");
        zoomOut.setOnClickListener(v -> map.zoomBy(-1f));
        zoomControls.addView(zoomIn);
        zoomControls.addView(zoomOut);
        zoomControls.setZ(10000f);
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        myLocationButton = new Button(context);
        myLocationButton.setText("\u25CE");
        myLocationButton.setOnClickListener(v -> map.moveToMyLocation());
        myLocationButton.setZ(10000f);
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    void attach(GoogleMap map) {
        this.map = map;
    }

    void showControls(boolean zoom, boolean myLocation) {
        zoomControls.setVisibility(zoom ? View.VISIBLE : View.GONE);
        myLocationButton.setVisibility(myLocation ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.placeViews();
    }
}
