package com.veldavik.mobile.utils.fastpass;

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

/**
 *
 * Push notification for the "fastpass_end_session" action.
 * When clicked, the parker status is reloaded and the Parker History Activity is opened.
 * From the status bar, the notification launches the Parker History Activity.
 *
 */
public class StopFastpassSessionPushNotification extends PushNotification {

    private static final String TAG = StopFastpassSessionPushNotification.class.getName();

    /**
     * Only accepts a payload whose "action" is "fastpass_end_session"; any other action, or a
     * missing one, makes the constructor throw.
     */
    public StopFastpassSessionPushNotification(Bundle pushNotificationPayload) throws IllegalArgumentException {
        super(pushNotificationPayload);

        if (!"fastpass_end_session".equals(pushNotificationPayload.getString("action"))) {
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
            // The app has a visible activity and a logged-in user here, so Parker History can be
            // opened directly on the parking click type.
            return Router.newIntent(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                put("clicktype", PSlideMenuItems.ClickType.PARKING);
            }});

        } else {
        // If the app isn't in the foreground, set ParkerHistoryActivity to be the landing activity.
            Bundle params = new Bundle();
            // The click type goes into the Bundle through putSerializable. It is stored with the
            // landing activity so the launcher start-up ends on Parker History.
            params.putSerializable("clicktype", PSlideMenuItems.ClickType.PARKING);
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

        // Built once and shared by all three callbacks, so each outcome opens the same screen with
        // the same click type.
        final Runnable goToParkerHistory = () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
            put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }});

        // The status reload refreshes sessions first. Navigation follows whether a session is
        // found, none is, or the call fails, and is posted through mainHandler.
        return (dialog, which) -> {
            PRestService.getParkerStatus(
                    response -> {
                        PLog.i(TAG, "Fastpass stop session notification -- Active session present. Loading Parking History");
                        mainHandler.post(goToParkerHistory);
                    },
                    response -> {
                        PLog.e(TAG, "Fastpass stop session notification -- No active sessions. Loading Parking History");
                        mainHandler.post(goToParkerHistory);
                    },
                    response -> {
                        PLog.e(TAG, "Fastpass stop session notification -- Could not reload sessions. Still loading Parking History");
                        mainHandler.post(goToParkerHistory);
                    }
            );
        };
    }
}
