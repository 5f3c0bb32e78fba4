/*
 * Turns a received push payload into a message the user sees. The constructor requires a title and
 * a message in the Bundle. sendNotification posts a system notification when the app is paused or
 * has no activity; otherwise it shows an alert dialog on the main thread. Subclasses can override
 * createNotificationIntent and getClickListener to change where a tap leads and what the OK button
 * does.
 */
package com.veldavik.mobile.utils;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.SessionActivity;

public class PushNotification {
  private static final int NOTIFICATION_ID = 1;
  /**
   * Dialogs are posted through this handler so they are shown on the main thread, whatever thread
   * sendNotification runs on.
   */
  protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final String title;
  private final String message;

  public PushNotification(Bundle pushNotification) throws IllegalArgumentException {
    this.title = pushNotification.getString("ppnotification_title");
    this.message = pushNotification.getString("ppnotification");

    // If either key is missing, the whole payload is rejected.
    if (this.title == null || this.message == null) {
      throw new IllegalArgumentException();
    }
  }

  private void presentNotification() {
    mainHandler.post(() -> new AlertDialog.Builder(MobileApp.getActivityContext())
        .setTitle(this.title)
        .setMessage(this.message)
        .setPositiveButton(Strings.get(R.string.ok), getClickListener())
        .show()
    );
  }

  protected DialogInterface.OnClickListener getClickListener() {
    // With a null listener the OK button only closes the dialog.
    return null;
  }

  protected Intent createNotificationIntent(Context context) {
    Intent notificationIntent = new Intent();
    notificationIntent.setClass(context, SessionActivity.class);

    return notificationIntent;
  }

  public void sendNotification() {
    // Post a system notification when no activity is in the foreground, otherwise show an alert dialog
    if (MobileApp.isApplicationPaused() || MobileApp.getActivityContext() == null) {
      // Falls back to the application context when there is no activity.
      Context context = MobileApp.getActivityContext() != null ? MobileApp.getActivityContext()
          : MobileApp.getCustomAppContext();
      Intent resultIntent = this.createNotificationIntent(context);

      if (resultIntent == null) {
        // The launcher intent is used when a subclass returns null from createNotificationIntent.
        resultIntent = MobileApp.getLauncherIntent();
      }

      // If the target activity is already in the task, the activities above it are closed.
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // Build notification
      NotificationCompat.Builder mBuilder = NotificationUtils
          .buildNotification(context, this.title, this.message, "",
                             new NotificationCompat.BigTextStyle().bigText(this.message), null, 0, resultIntent,
                             PendingIntent.FLAG_UPDATE_CURRENT, true);

      // Post notification
      NotificationManager notificationManager = (NotificationManager)context
          .getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification ID allows for updating the existing notification
      notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    } else {
      // The dialog needs an activity context, which was non-null when the check above ran.
      presentNotification();
    }
  }

  public String getTitle() {
    return this.title;
  }

  public String getMessage() {
    return this.message;
  }
}
