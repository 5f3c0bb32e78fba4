package com.veldavik.mobile.interfaces;

import android.app.Activity;
import android.location.Location;

/**
 * Small callback types shared across the app.
 */
public final class Interfaces {

    private Interfaces() {
    }

    /**
     * Fired by MobileApp for an activity lifecycle moment.
     */
    public interface OnActivityEvent {
        void onEvent(Activity activity);
    }

    /**
     * Receives a changed user location from GPSService.
     */
    public interface LocationCallback {
        void accept(Location location);
    }

    /**
     * Builds one part of the side menu for the given id.
     */
    public interface FunctionalMapper<T> {
        void accept(T t);
    }
}
