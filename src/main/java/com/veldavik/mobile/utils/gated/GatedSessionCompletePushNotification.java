/*
 * Handles the push notification for the "gated_end_session" action by routing the user to the
 * Parker History Activity with the PARKING click type. On the status-bar path it either returns a
 * direct intent, when an activity context exists and the user is logged in, or records that screen
 * as the alternate landing activity and returns the launcher intent. On click it reloads the
 * parker status first and then navigates, whatever the outcome.
 */
package com.veldavik.mobile.utils.gated;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PushNotification;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Utils;

import java.util.HashMap;

public class GatedSessionCompletePushNotification extends PushNotification {

    private static final String TAG = GatedSessionCompletePushNotification.class.getName();

    public GatedSessionCompletePushNotification(Bundle pushNotificationPayload) throws IllegalArgumentException {
        super(pushNotificationPayload);

        // The literal-first equals also covers a payload with no action, where getString returns
        // null, so that payload is rejected too.
        if (!"gated_end_session".equals(pushNotificationPayload.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds the intent that gets called when the push notification appears on the status bar.
     */
    @Override
    protected Intent createNotificationIntent(Context context) {
        // If the app is in the foreground, go back to ParkerHistoryActivity
        if (MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN")) {
            // The anonymous HashMap fills its one route parameter in an initializer, so the
            // history screen gets the same clicktype whichever path reaches it.
            return Router.newIntent(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                put("clicktype", PSlideMenuItems.ClickType.PARKING);
            }});

        } else {
            // If the app isn't in the foreground, set ParkerHistoryActivity to be the landing activity.
            Bundle params = new Bundle();
            params.putSerializable("clicktype", PSlideMenuItems.ClickType.PARKING);
            // Recording the landing activity is a side effect of building this intent; the
            // returned intent is only the app's launcher intent.
            Utils.setAlternateLandingActivityWithParams(ParkerHistoryActivity.class, params);
            return MobileApp.getLauncherIntent();
        }
    }

    /**
     *
     * Reloads the parker status, then opens the Parker History Activity whatever the result.
     */
    @Override
    public DialogInterface.OnClickListener getClickListener() {

        // Built once per listener and shared by all three callbacks below, so every outcome of the
        // status reload ends in the same navigation.
        final Runnable goToParkerHistory = () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
            put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }});

        return (dialog, which) -> {
            // The three callbacks differ only in log text and level; each posts the navigation
            // through mainHandler instead of running it inside the callback.
            PRestService.getParkerStatus(
                    response -> {
                        PLog.i(TAG, "Gated end session notification -- Active session present. Loading Parking History");
                        mainHandler.post(goToParkerHistory);
                    },
                    response -> {
                        PLog.e(TAG, "Gated end session notification -- No active sessions. Loading Parking History");
                        mainHandler.post(goToParkerHistory);
                    },
                    response -> {
                        PLog.e(TAG, "Gated end session notification -- Could not reload sessions. Still loading Parking History");
                        mainHandler.post(goToParkerHistory);
                    }
            );
        };
    }
}
