package com.veldavik.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.utils.PLog;

/**
 * Started service that keeps the most accurate fix from the GPS and network providers in static
 * fields. Lower getAccuracy() means a better fix.
 */
public class GPSService  extends Service {
    private static final String TAG = "GPSService";

    private final Handler handler = new Handler();

    /**
     * Static so the values outlive the service. They stay null until the first fix.
     */
    private static String userLatitude;
    private static String userLongitude;
    private static String accuracy;
    private static Interfaces.LocationCallback clientCallback;
    private LocationManager locationManager;
    private Location gpsLocation;
    private Location networkLocation;
    private boolean keepRunning;
    private int timesGpsLocationChanged = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLog.i(TAG, "gps service started");
        // Without the "keepRunning" extra, or on a restart with a null intent, the service stops
        // itself after 50000 ms, i.e. 50 s.
        keepRunning = intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("keepRunning", false);
        getLocation();
        if ( ! keepRunning) {
            handler.postDelayed(this::stopSelf, 50000);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        return START_STICKY_COMPATIBILITY;
    }

    public void onDestroy() {
        PLog.i(TAG, "gps service stopped");
        if (locationManager != null) {
            if (gpsLocationListener != null) {
                locationManager.removeUpdates(gpsLocationListener);
            }
            if (networkLocationListener != null) {
                locationManager.removeUpdates(networkLocationListener);
            }
        }
        super.onDestroy();
    }

    /**
     * A fix is kept only if it is at least as accurate as the last GPS fix. It is published only
     * if it also beats or ties the current network fix. On ties the newest fix wins.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location currentLocation) {
            PLog.i(TAG, "gps location changed");

            if (gpsLocation == null || currentLocation.getAccuracy() <= gpsLocation.getAccuracy()) {
                gpsLocation = currentLocation;

                if (networkLocation == null || gpsLocation.getAccuracy() <= networkLocation.getAccuracy()){
                    updateUserCoordinates(gpsLocation);
                }
            }

            // Counts every callback, accepted or not. After 5 of them, unless keepRunning, GPS
            // updates stop while network updates continue until onDestroy.
            timesGpsLocationChanged++;

            if ( ! keepRunning && timesGpsLocationChanged == 5) {
                timesGpsLocationChanged = 0;
                locationManager.removeUpdates(gpsLocationListener);
            }
        }

        public void onProviderDisabled(String provider) {
            PLog.i(TAG, "gps provider disabled");
        }

        public void onProviderEnabled(String provider) {
            PLog.i(TAG, "gps provider enabled" + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Same selection rule as the GPS listener, but with no callback limit.
     */
    private final LocationListener networkLocationListener = new LocationListener() {
        public void onLocationChanged(Location currentLocation) {
            PLog.i(TAG, "net location changed");

            if (networkLocation == null || currentLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                networkLocation = currentLocation;

                if (gpsLocation == null || networkLocation.getAccuracy() <= gpsLocation.getAccuracy()) {
                    updateUserCoordinates(networkLocation);
                }
            }
        }

        public void onProviderDisabled(String provider) {
            PLog.i(TAG, "net provider disabled");
        }

        public void onProviderEnabled(String provider) {
            PLog.i(TAG, "net provider enabled" + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @SuppressWarnings({"ResourceType"})
    private void getLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        Criteria criteria = new Criteria();
        // enabledOnly is false, so the best provider may be disabled. The last known fix is
        // published whatever its accuracy. It is not stored in gpsLocation or networkLocation, so
        // the first live fix always replaces it.
        Location lastKnownLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        if (lastKnownLocation != null) {
            updateUserCoordinates(lastKnownLocation);
        }
        if (locationManager.isProviderEnabled("gps")) {
            // Minimum interval 10 ms, minimum distance 2 m.
            locationManager.requestLocationUpdates("gps", 10L, 2.0F, gpsLocationListener);
        }
        if (locationManager.isProviderEnabled("network")) {
            locationManager.requestLocationUpdates("network", 10L, 2.0F, networkLocationListener);
        }
    }

    /**
     * The callback fires only when the latitude or longitude text changes. A change in accuracy
     * alone updates the field silently.
     */
    private void updateUserCoordinates(Location location) {
        Boolean shouldNotifyAboutChanges = false;
        String newUserLatitude = Double.toString(location.getLatitude());
        String newUserLongitude = Double.toString(location.getLongitude());
        String newAccuracy = Double.toString(location.getAccuracy());
        if (!newUserLatitude.equals(userLatitude) || !newUserLongitude.equals(userLongitude)) {
            shouldNotifyAboutChanges = true;
        }
        userLatitude = newUserLatitude;
        userLongitude = newUserLongitude;
        accuracy = newAccuracy;

        PLog.i(TAG, "saved lat => " + userLatitude);
        PLog.i(TAG, "saved long => " + userLongitude);

        if (shouldNotifyAboutChanges && clientCallbackIsSet()) {
            clientCallback.accept(location);
        }
    }

    public static String getUserLatitude() {
        return userLatitude;
    }

    public static String getUserLongitude() {
        return userLongitude;
    }

    public static String getLocationAccuracy() {
        return accuracy;
    }

    /**
     * Returns null before any fix, because parsing null throws and is caught.
     */
    public static LatLng getUserLocation() {
        try {
            return new LatLng(Double.parseDouble(userLatitude), Double.parseDouble(userLongitude));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only one callback is held. Setting a new one replaces the old, and null clears it.
     */
    public static void setClientCallback(Interfaces.LocationCallback callback) {
        clientCallback = callback;
    }

    public static Boolean clientCallbackIsSet() {
        return clientCallback != null;
    }
}
