/*
 * Holds the request codes and permission groups the app asks for, and checks whether a set of
 * runtime permissions is already granted, using the application context.
 */
package com.veldavik.mobile.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.veldavik.mobile.MobileApp;

public class Permissions {

    public static int REQUEST_LOCATION = 99;
    public static int REQUEST_CAMERA_ACCESS = 88;
    public static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public static String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Below API 23 permissions are granted at install, so this returns true. Otherwise the first
     * permission not granted returns false. A null or empty list counts as granted.
     */
    public static boolean isGranted(String... permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(MobileApp.getCustomAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        } else {
            return true;
        }
        return true;
    }
}
