package com.veldavik.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.veldavik.mobile.ParkSavannah";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ParkSavannah";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "4.0.6";
  public static final boolean LOGGING_ENABLED = false;
  public static final int OPERATOR_ID = 512;
  public static final int SERVER_MODE = 1;
  public static final String VIRTUALBOX_URL = "";
  public static final String GIT_COMMIT = "f00f7c55d";
  public static final String BUILD_TIME = "02-09-21 3:58:28 PM EST";
  public static final String STAGING_BUILD_NUMBER = "";
}
