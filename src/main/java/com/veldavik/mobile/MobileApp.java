/*
 * Process-wide application class that keeps static handles to the app context, the activity in
 * front and shared objects such as the operator settings, chat adapter and PubNub client. It
 * registers itself for activity lifecycle callbacks in onCreate, and those callbacks keep
 * currentActivity and activeActivity up to date for the static getters. Callers can set one-shot
 * callbacks, one fired on the next resume and one on the next save-instance-state, and each is
 * cleared after it runs. On every resume it also checks that an API base URL is set, and it
 * relaunches the app from its launcher intent when the URL is empty.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.annimon.stream.Optional;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.adapters.ChatAdapter;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PubNubClient;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Whitelabel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both Application and the lifecycle listener, so the one instance that onCreate registers drives
 * all the static activity fields.
 */
public class MobileApp extends Application implements Application.ActivityLifecycleCallbacks {

    @SuppressLint("StaticFieldLeak")
    private static Context applicationContext;

    /**
     * Non-null only between an activity's resume and its pause, which is how isApplicationPaused
     * tells foreground from background.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activeActivity = null;

    /**
     * One-shot callback run by onActivityResumed, then set back to null.
     */
    private static Interfaces.OnActivityEvent onNewActivityStarted;
    /**
     * One-shot callback run by onActivitySaveInstanceState, not by any layout event, then set back
     * to null.
     */
    private static Interfaces.OnActivityEvent onActivityLayoutComplete;

    /**
     * Last activity that was created, started or resumed; unlike activeActivity it is kept through
     * pause and cleared only when that same activity is destroyed.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity = null;
    @SuppressLint("StaticFieldLeak")
    private static ChatAdapter chatAdapter = null;

    /**
     * Starts as default settings, so getOperatorSettings never returns null, even before
     * loadOperatorSettings runs.
     */
    private static POperatorSettings operatorSettings = new POperatorSettings();

    /**
     * Made on first use, once the operator settings with the PubNub keys have loaded.
     */
    private static PubNubClient pubNubClient;

    @Override
    public void onCreate() {
        super.onCreate();

        MobileApp.applicationContext = getApplicationContext();
        // Registration must happen here so currentActivity and activeActivity are tracked from the
        // first activity on.
        registerActivityLifecycleCallbacks(this);

        startFacebook();
    }

    private void startFacebook() {

        // The Facebook SDK is started only for the whitelabel whose id matches ParkMontreal; every
        // other build returns here.
        if (Whitelabel.getId() != Whitelabel.ParkMontreal.getId()) return;

        FacebookSdk.sdkInitialize(applicationContext);
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, before onCreate, so classes in secondary dex
        // files can be loaded from then on.
        MultiDex.install(this);
    }

    public static Context getCustomAppContext() {
        return MobileApp.applicationContext;
    }

    public static void setCustomAppContext(Context customAppContext) {
        MobileApp.applicationContext = customAppContext;
    }

    public static boolean isApplicationPaused() {
        return MobileApp.activeActivity == null;
    }

    public static Activity getActivityContext() {
        return MobileApp.currentActivity;
    }

    /**
     * Needs applicationContext to be set, which onCreate does; returns false when no network is
     * active.
     */
    public static boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MobileApp.getCustomAppContext().getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * If the JSON cannot be parsed, the stack trace is printed and the settings fall back to
     * defaults instead of keeping the old values.
     */
    public static void loadOperatorSettings(JSONObject jsonOperatorSettings) {
        try {
            operatorSettings = new POperatorSettings(jsonOperatorSettings);
        } catch (JSONException e) {
            e.printStackTrace();
            operatorSettings = new POperatorSettings();
        }
    }

    public static POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    /**
     * Created lazily from PubNubClient.getShared() on first call and reused after that.
     */
    public static PubNubClient getPubNubClient() {
        if (pubNubClient == null) {
            pubNubClient = PubNubClient.getShared();
        }
        return pubNubClient;
    }

    public static Intent getLauncherIntent() {
        return MobileApp.getCustomAppContext().getPackageManager().getLaunchIntentForPackage(MobileApp.getCustomAppContext().getPackageName());
    }

    public static void setChatActivityAdapter(ChatAdapter adapter) {
        MobileApp.chatAdapter = adapter;
    }

    public static ChatAdapter getChatActivityAdapter() {
        return chatAdapter;
    }

    public synchronized Optional<Tracker> getDefaultTracker() {
        return Whitelabel.getAnalyticsTracker();
    }

    public static void notifyNewActivityStarted(Interfaces.OnActivityEvent cb) {
        onNewActivityStarted = cb;
    }

    public static void notifyActivityLayoutComplete(Interfaces.OnActivityEvent cb) {
        onActivityLayoutComplete = cb;
    }

    /**
     * An empty API base URL counts as an invalid instance, and onActivityResumed reacts to that
     * with a restart.
     */
    public static boolean isInstanceValid() {
        return !"".equals(PRestService.getApiBaseUrl());
    }

    public static void restart() {
        Router.goFromRoot(MobileApp.getLauncherIntent());
    }

    /**
     * Does nothing when the current activity is null or is neither a PActivity nor a
     * PFragmentActivity.
     */
    public static void refreshSideMenu() {
        if (MobileApp.getActivityContext() instanceof PActivity) {
            ((PActivity) MobileApp.getActivityContext()).refreshSideMenu();
        } else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
            ((PFragmentActivity) MobileApp.getActivityContext()).refreshSideMenu();
        }
    }
    
    /**
     * Reads the package manager through the current activity, so it needs an activity to be
     * tracked or the call fails.
     */
    public static boolean hasCameraFlash() {
        return (MobileApp.getActivityContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MobileApp.activeActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MobileApp.currentActivity = activity;
        // Marks the app as in the foreground until the next onActivityPaused.
        MobileApp.activeActivity = currentActivity;

        if (onNewActivityStarted != null) {
            // Runs on the first resume after the callback was set, so it fires at most once.
            onNewActivityStarted.onEvent(currentActivity);
            MobileApp.onNewActivityStarted = null;
        }

        // Checked on every resume, so returning to the app with no base URL relaunches it from the
        // launcher intent.
        if (!MobileApp.isInstanceValid()) {
            MobileApp.restart();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (onActivityLayoutComplete != null) {
            // Gets currentActivity, which need not be the activity that is saving state.
            onActivityLayoutComplete.onEvent(currentActivity);
            MobileApp.onActivityLayoutComplete = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no-op
    }
}
