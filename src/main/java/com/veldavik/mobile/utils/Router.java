package com.veldavik.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.veldavik.mobile.MobileApp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Navigation from the current activity. When no activity is current, activities are started
 * from the application context in a new task.
 */
public final class Router {

    private Router() {
    }

    public static Activity currentActivity() {
        return MobileApp.getActivityContext();
    }

    public static Intent newIntent(Class<?> activityClass) {
        return newIntent(activityClass, null);
    }

    /**
     * Built on the application context, so the intent can be kept (after-login intent) or made
     * while no activity is current (push notifications, lock screen).
     */
    public static Intent newIntent(Class<?> activityClass, HashMap<String, Object> extras) {
        final Intent intent = new Intent(MobileApp.getCustomAppContext(), activityClass);
        putExtras(intent, extras);
        return intent;
    }

    public static void go(Class<?> activityClass) {
        go(newIntent(activityClass));
    }

    public static void go(Class<?> activityClass, HashMap<String, Object> extras) {
        go(newIntent(activityClass, extras));
    }

    public static void go(Intent intent) {
        start(intent);
    }

    public static void goFromRoot(Class<?> activityClass) {
        goFromRoot(newIntent(activityClass));
    }

    public static void goFromRoot(Class<?> activityClass, HashMap<String, Object> extras) {
        goFromRoot(newIntent(activityClass, extras));
    }

    /**
     * Starts the intent as the root of a fresh task; every activity below it is finished.
     */
    public static void goFromRoot(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start(intent);
    }

    public static void goForResult(Class<?> activityClass, int requestCode) {
        goForResult(activityClass, requestCode, null);
    }

    /**
     * Needs a current activity to receive the result; without one the screen is opened as with
     * go and no result is delivered.
     */
    public static void goForResult(Class<?> activityClass, int requestCode, HashMap<String, Object> extras) {
        final Intent intent = newIntent(activityClass, extras);
        final Activity activity = currentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            start(intent);
        }
    }

    /**
     * Finishes the current activity.
     */
    public static void back() {
        final Activity activity = currentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Finishes the current activity with the result code and the extras as result data.
     */
    public static void back(int resultCode, HashMap<String, Object> extras) {
        final Activity activity = currentActivity();
        if (activity != null) {
            final Intent data = new Intent();
            putExtras(data, extras);
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    private static void start(Intent intent) {
        final Activity activity = currentActivity();
        final Context context;
        if (activity != null) {
            context = activity;
        } else {
            context = MobileApp.getCustomAppContext();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Copies the map into the intent's extras, keeping each value's type so the receiver can read
     * it with the matching getter (getBoolean, getInt, getParcelable, getSerializable...).
     */
    private static void putExtras(Intent intent, HashMap<String, Object> extras) {
        if (extras == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (value == null) {
                intent.putExtra(key, (String) null);
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (Float) value);
            } else if (value instanceof Parcelable) {
                intent.putExtra(key, (Parcelable) value);
            } else if (value instanceof CharSequence) {
                intent.putExtra(key, (CharSequence) value);
            } else if (value instanceof Serializable) {
                intent.putExtra(key, (Serializable) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
    }
}
