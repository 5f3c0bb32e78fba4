package com.veldavik.mobile.utils;

import com.veldavik.mobile.MobileApp;

import org.slf4j.LoggerFactory;

/**
 * Logs through slf4j under a logger named after the current activity, not the calling class.
 */
public class PLog {
	// flag that determines we are testing or on production
	public static final boolean debug = false;
	private static final String TAG = "PassportMobile";
	
	public static void i(String msg) {
		LoggerFactory.getLogger(getContext()).info(msg);
	}
    public static void e(String msg) {
    	LoggerFactory.getLogger(getContext()).error(msg);
    }

    public static void i(String TAG, String msg) {
    	LoggerFactory.getLogger(getContext()).info(msg);
	}
    public static void e(String TAG, String msg) {
    	LoggerFactory.getLogger(getContext()).error(msg);
    }

	// helper method to get current context informaton to add to the
	// logging message
	private static String getContext() {
		// Class.toString adds a "class " prefix, e.g. "class com.example.MainActivity". With no
		// current activity, a fixed name is used.
		return (MobileApp.getActivityContext() != null ? MobileApp.getActivityContext().getClass().toString() : "non activity class");
	}
}
