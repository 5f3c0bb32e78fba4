// Stand-in for the Google Maps SDK's OnMapReadyCallback. Our own code.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
