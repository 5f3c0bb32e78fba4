package com.veldavik.mobile.fragments;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the parking map screen (declared as R.id.mapView in activity_parking_map).
 * It is a plain SupportMapFragment; ParkingMapActivity only calls getMapAsync on it.
 */
public class PMapFragment extends SupportMapFragment {
}
