/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.veldavik.mobile;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.veldavik.mobile.ParkSavannah.permission.C2D_MESSAGE";
  }
}
