package com.veldavik.mobile.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PushNotification;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Utils;

import java.util.HashMap;

/**
 *
 * Push notification for the "fastpass_start_session" action.
 * When clicked, the parker status is reloaded and the Session Activity is opened.
 * From the status bar, the notification launches the Session Activity.
 *
 */
public class StartFastpassSessionPushNotification extends PushNotification {

    private static final String TAG = StartFastpassSessionPushNotification.class.getName();

    /**
     * Only accepts a payload whose "action" is "fastpass_start_session"; any other action, or a
     * missing one, makes the constructor throw.
     */
    public StartFastpassSessionPushNotification(Bundle pushNotificationPayload) throws IllegalArgumentException {
        super(pushNotificationPayload);

        if (!"fastpass_start_session".equals(pushNotificationPayload.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds the intent that gets called when the push notification appears on the status bar.
     */
    @Override
    protected Intent createNotificationIntent(Context context) {
        // If the app is in the foreground, go to the Session Activity
        if (MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN")) {
            // The app has a visible activity and a logged-in user here, so the Session Activity
            // can be opened directly.
            return Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                put("show_fastpass_session", true);
            }});

        } else {
        // If the app isn't in the foreground, set the Session Activity to be the landing activity.
            Bundle params = new Bundle();
            params.putBoolean("show_fastpass_session", true);
            // Otherwise the app starts from its launcher, and the stored landing activity and flag
            // route start-up to the Session Activity.
            Utils.setAlternateLandingActivityWithParams(SessionActivity.class, params);
            return MobileApp.getLauncherIntent();
        }
    }

    /**
     * Reloads the parker status, then opens the Session Activity whatever the result.
     */
    @Override
    public DialogInterface.OnClickListener getClickListener() {

        // Built once and shared by all three callbacks, so every outcome opens the same screen
        // with the fastpass flag set.
        final Runnable goToSessionActivity = () -> Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
            put("show_fastpass_session", true);
        }});

        // Navigation happens on success, on no active session and on failure alike. It is posted
        // through mainHandler instead of running inside the callback.
        return (dialog, which) -> {
            PRestService.getParkerStatus(
                    response -> {
                        PLog.i(TAG, "Fastpass start session notification -- Loading active session");
                        mainHandler.post(goToSessionActivity);
                    },
                    response -> {
                        PLog.e(TAG, "Fastpass start session notification -- No active sessions. Still loading Session Activity");
                        mainHandler.post(goToSessionActivity);
                    },
                    response -> {
                        PLog.e(TAG, "Fastpass start session notification -- Could not reload sessions. Still loading Session Activity");
                        mainHandler.post(goToSessionActivity);
                    }
            );
        };
    }
}
