/*
 * Starts and stops the app's background services and prepares Play services for the device. The
 * security-provider update and device registration report completion through a callback that runs
 * on both success and failure, so startup can go on either way. Starting, restarting and stopping
 * a service each first ask ActivityManager whether that service class is listed as running.
 */
package com.veldavik.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.services.PCloudMessagingService;

public class ServiceUtils {
  private static final String TAG = ServiceUtils.class.getSimpleName();
  /**
   * Request code given to the Play services error dialog for the result of its resolution.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  public static void updateSecurityProviderIfNeeded(Runnable callback) {
    ProviderInstaller.installIfNeededAsync(MobileApp.getCustomAppContext(),
                                           new ProviderInstaller.ProviderInstallListener() {
                                             @Override
                                             public void onProviderInstalled() {
                                               // The callback runs on success and on failure alike,
                                               // so an install failure never blocks the caller.
                                               callback.run();
                                             }

                                             @Override
                                             public void onProviderInstallFailed(int errorCode, Intent intent) {
                                               callback.run();
                                             }
                                           });
  }

  public static void registerDevice(Runnable callback) {
    Activity activity = MobileApp.getActivityContext();
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(activity);

    // Only a resolvable error shows the dialog, and in that case the messaging service is not
    // started. Success, or an error the user can't resolve, starts the service.
    if (result != ConnectionResult.SUCCESS && googleAPI.isUserResolvableError(result)) {
      // The dialog is built and shown on the activity's UI thread.
      activity.runOnUiThread(() -> {
        Dialog errorDialog = googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
        // The callback waits until the user closes the dialog.
        errorDialog.setOnDismissListener(d -> callback.run());
        errorDialog.show();
      });
    } else {
      activity.startService(new Intent(activity, PCloudMessagingService.class));

      callback.run();
    }
  }

  public static void startService(Class<?> serviceClass, Context applicationContext, Activity activityContext) {
    // Does nothing but log when ActivityManager already lists the service.
    if (isServiceRunning(serviceClass, applicationContext)) {
      PLog.i(TAG, "Service is already running");
    } else {
      Intent myIntent = new Intent(applicationContext, serviceClass);
      activityContext.startService(myIntent);
    }
  }

  /**
   * When the service is already running and keepRunning is true, it is stopped and started again
   * with keepRunning true. When it is running and keepRunning is false, nothing happens.
   */
  public static void startGPSService(Class<?> serviceClass, Context applicationContext, Activity activityContext, Boolean keepRunning) {
    if (isServiceRunning(serviceClass, applicationContext)) {
      PLog.i(TAG, "Service is already running");
      if (keepRunning.booleanValue()) {
        stopService(serviceClass, applicationContext, activityContext);

        // stopService returns only once the service is no longer listed, so this call takes the
        // start branch.
        startGPSService(serviceClass, applicationContext, activityContext, Boolean.valueOf(true));
      }
    } else {
      Intent myIntent = new Intent(applicationContext, serviceClass);
      Bundle b = new Bundle();
      // The flag reaches the service as the "keepRunning" extra.
      b.putBoolean("keepRunning", keepRunning.booleanValue());
      myIntent.putExtras(b);
      activityContext.startService(myIntent);
    }
  }

  public static void stopGPSService(Context applicationContext, Activity activityContext) {
    // The client callback is cleared before the service is stopped.
    GPSService.setClientCallback(null);

    stopService(GPSService.class, applicationContext, activityContext);
  }

  private static void stopService(Class<?> serviceClass, Context applicationContext, Activity activityContext) {
    // Stop requests repeat until ActivityManager no longer lists the service, so this call waits
    // for the service to shut down.
    while (isServiceRunning(serviceClass, applicationContext)) {
      Intent myIntent = new Intent(applicationContext, serviceClass);
      activityContext.stopService(myIntent);
    }
  }

  private static boolean isServiceRunning(Class<?> serviceClass, Context applicationContext) {
    ActivityManager activityManager = (ActivityManager)applicationContext.getSystemService(Context.ACTIVITY_SERVICE);

    // Matches the fully qualified class name against every running service returned.
    for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
}
