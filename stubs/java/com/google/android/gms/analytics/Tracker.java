// Stand-in for Play services' analytics Tracker: only the members this app calls (utils/Whitelabel,
// activity/PActivity, MobileApp). Our own code; hits are kept in memory, since nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges its own parameters (set) into each hit and keeps the hits in memory, logging each one.
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> parameters = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean autoActivityTracking = false;
    private boolean sessionEnded = false;

    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    boolean isAutoActivityTracking() {
        return autoActivityTracking;
    }

    /** A parameter that every later hit carries. */
    public synchronized void set(String key, String value) {
        parameters.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(parameters);
        merged.putAll(hit);
        if (sessionEnded) {
            // The first hit after all activities stopped starts a new session.
            merged.put("&sc", "start");
            sessionEnded = false;
        }
        hits.add(merged);
        Log.v(TAG, "Hit: " + merged);
    }

    synchronized void sendScreenView(String screenName) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", screenName);
        send(hit);
    }

    synchronized void endSession() {
        sessionEnded = true;
    }
}
