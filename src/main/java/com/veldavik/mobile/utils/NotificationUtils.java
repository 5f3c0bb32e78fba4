/*
 * Builds a notification with the given title, text, style, sound and tap intent, posts it at once,
 * and returns the builder. On Android O and later it first creates a high-importance channel with
 * vibration, which must exist before notifying on that channel ID.
 */
package com.veldavik.mobile.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.R;

/**
 * Functions to build use case specific notifications.
 */
public class NotificationUtils {

    /**
     * Every call posts under the fixed ID 1, so a new notification replaces the one currently
     * shown. The builder is returned even if building or posting threw, in which case it may be
     * only partly configured.
     */
    public static NotificationCompat.Builder buildNotification(Context context, String contentTitle, String message,
                        String ticker, NotificationCompat.Style style, Uri customNotification,
                        int requestCode, Intent resultIntent, int notificationFlag,
                        boolean shouldAutoCancel) {

        NotificationCompat.Builder mBuilder = null;
        Notification notification = null;
        int NOTIFICATION_ID = 1;
        String CHANNEL_ID = "notification_channel_01";
        CharSequence name = "notification_channel";
        String Description = "Alert & Alarm Notification Channel";

        mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(Description);
                mChannel.enableVibration(true);
                // The pattern starts with no delay, then alternates 300 ms of vibration with 1000
                // ms pauses, four times; the same pattern is set on the builder below for versions
                // before channels.
                mChannel.setVibrationPattern(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});
                mChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            mBuilder.setContentTitle(contentTitle);

            mBuilder.setContentText(message);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_notification);
            }

            // Only an exactly empty string is skipped; a null ticker is still passed to setTicker.
            if (!"".equals(ticker)) {

                mBuilder.setTicker(ticker);
            }

            if (style != null) {

                mBuilder.setStyle(style);
            }

            mBuilder.setVibrate(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setPriority(Notification.PRIORITY_MAX);
            }

            // The custom sound is used only when a URI is given and the REMINDER_SOUND preference
            // is on; otherwise the channel or default sound applies.
            if (customNotification != null && AppData.getBoolean("REMINDER_SOUND")) {

                mBuilder.setSound(customNotification);
            }

            // The requestCode and flags go straight to PendingIntent.getActivity, so callers
            // control whether an existing pending intent with the same code is reused or updated.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, requestCode, resultIntent, notificationFlag));

            mBuilder.setAutoCancel(shouldAutoCancel);

            notification = mBuilder.build();

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception exception) {

            PLog.e("NotificationUtils", "Exception in generating builder");
        }

        return mBuilder;
    }
}
