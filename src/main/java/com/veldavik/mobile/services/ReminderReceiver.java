package com.veldavik.mobile.services;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.NotificationUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;

/**
 * Receiver that is called when a session is running out
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Method called when session is running out. It creates a notification
     * to remind the user to go to the app
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // ReminderUtils puts the session's entry id in "entryid"; it keys the notification and
        // LockScreenAlert.
        generateReminderNotification(context, intent.getIntExtra("entryid", 1));
    }

    /**
     * Generate reminder notification for session
     * @param context
     * @param parkerEntryId
     */
    private void generateReminderNotification(Context context, int parkerEntryId) {
            generateNotification(context,  parkerEntryId, Strings.get(R.string.reminder_title), Strings.get(R.string.notification_expires));
    }

    /**
     * Generate notification centered around session
     * @param context
     * @param parkerEntryId
     * @param title
     * @param text
     */

    private void generateNotification(Context context, int parkerEntryId, String title, String text) {
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = MobileApp.getLauncherIntent();
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The whitelabel's session-expiring sound (R.raw.caralarm unless a flavour sets another).
        NotificationCompat.Builder mBuilder = NotificationUtils.buildNotification(context, title, text, text, null, Uri.parse("android.resource://"
                + context.getPackageName() + "/" + Whitelabel.getSessionExpiringSoundResource()), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT, true);

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The entry id doubles as the notification id, so equal ids replace each other.
        mNotificationManager.notify(parkerEntryId, mBuilder.build());

        // If phone is locked, show the reminder as an activity over the lock screen
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The alert activity is started only while the keyguard restricts input. Otherwise the
        // notification alone is shown.
        if( myKM.inKeyguardRestrictedInputMode()) {
            // it is locked
            Intent push = new Intent(context, LockScreenAlert.class);
            // NEW_TASK is needed to start an activity from a receiver's context.
            push.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            push.putExtra("parkerentryid", parkerEntryId);
            context.startActivity(push);
        }
    }
}
