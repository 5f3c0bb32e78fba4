package com.veldavik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part that Android's activity manager plays on a device: it points the app at the
 * backend stand-in through the VirtualBox server mode, launches the manifest's launcher, runs the
 * main looper and starts (and finishes) the activities the app asks for, with their results.
 */
public class AppHost {

    private static StandInServer server;
    private static Application providersCreatedFor;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry requester;
        final int requestCode;
        boolean running = true;

        Entry(ActivityController<? extends Activity> controller, Entry requester, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    /** Intents for other apps (browser, dialer, settings, store): recorded, not started. */
    public final List<Intent> external = new ArrayList<>();
    /** Screens that need a device the host lacks (card.io's scan needs the camera): recorded as external. */
    private static final List<String> DEVICE_SCREENS = Arrays.asList("io.card.payment.CardIOActivity");
    /** Who asked for the last external screen with a result, and under which request code. */
    private Entry externalRequester;
    private int externalRequestCode = -1;
    /** The HTML each WebView shows, as page() and tapLink() fetched it. */
    private final Map<WebView, String> pages = new HashMap<>();

    /** The backend stand-in of the running app: a fresh one, with the data file's state, each start. */
    public static StandInServer server() {
        return server;
    }

    /** Writes the server mode the app's hidden server picker writes, then starts the launcher. */
    public AppHost start() {
        if (server != null) {
            server.stop();
        }
        try {
            server = StandInServer.start();
            settings.forEach(server::setting);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        createProviders();
        AppData.setInt("SERVER_MODE", 3);
        AppData.setString("VIRTUAL_BOX_URL", server().hostPort());
        Intent launcher = MobileApp.getLauncherIntent();
        push(launcher, null, -1);
        settle();
        return this;
    }

    /**
     * Starts as a returning parker who chose "log in automatically": the keys that phone
     * verification and LoginActivity store, so SplashActivity logs in with the stored PIN.
     */
    public AppHost startSignedIn() {
        AppData.setString("PARKER_ID", "1001");
        AppData.setString("VERIFICATION_KEY", "verified-1001");
        AppData.setBoolean("HAS_PIN", true);
        AppData.setBoolean("LOGIN_AUTOMATICALLY", true);
        AppData.setString("PIN", "1234");
        return start();
    }

    /** Signed in against a stand-in whose data.json has one entry (a dotted path) replaced. */
    public static AppHost startWith(String path, String json) {
        try {
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String[] keys = path.split("\\.");
            JsonObject parent = data;
            for (int i = 0; i < keys.length - 1; i++) {
                parent = parent.getAsJsonObject(keys[i]);
            }
            JsonElement value = JsonParser.parseString(json);
            parent.add(keys[keys.length - 1], value);
            File file = File.createTempFile("standin-data", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("standin.data", file.getPath());
            return new AppHost().startSignedIn();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            System.clearProperty("standin.data");
        }
    }

    /**
     * Creates the manifest's content providers (Facebook's SDK initialiser among them) once per
     * app, as the system does when the app's process starts; Robolectric leaves them uncreated.
     */
    private static void createProviders() {
        Application app = RuntimeEnvironment.getApplication();
        if (providersCreatedFor == app) {
            return;
        }
        providersCreatedFor = app;
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An operator setting the stand-in serves from this host's start on, over data.json's. */
    public AppHost setting(String key, String value) {
        settings.put(key, value);
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("on " + (activity == null ? "no screen" : activity.getClass().getSimpleName())
                    + ", not " + type.getSimpleName() + "; texts: " + texts());
        }
        return (T) activity;
    }

    public AppHost click(int viewId) {
        View view = current().findViewById(viewId);
        if (view == null) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(viewId)
                    + " on " + current().getClass().getSimpleName());
        }
        view.performClick();
        settle();
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int viewId) {
        View view = current().findViewById(viewId);
        if (view == null) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(viewId)
                    + " on " + current().getClass().getSimpleName());
        }
        return (T) view;
    }

    public AppHost type(int viewId, String text) {
        TextView field = view(viewId);
        field.setText(text);
        settle();
        return this;
    }

    /** Taps a button of the dialog on top (PDialog: R.id.btnOk, btnCancel, btnNeutral). */
    public AppHost dialogClick(int viewId) {
        if (dialog() == null) {
            throw new AssertionError("no dialog on " + current().getClass().getSimpleName() + "; texts: " + texts());
        }
        dialog().findViewById(viewId).performClick();
        settle();
        return this;
    }

    /** Taps the side-menu row that shows this text, as a user does after opening the menu. */
    public AppHost menu(String label) {
        ListView list = current().findViewById(R.id.menu_listview);
        // Opened first, as the user does, so the item's toggle closes it again.
        for (ViewParent parent = list.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof SlidingMenu) {
                ((SlidingMenu) parent).showMenu();
                break;
            }
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> rowTexts = new ArrayList<>();
            collect(row, rowTexts);
            if (rowTexts.contains(label)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return this;
            }
        }
        throw new AssertionError("no menu item " + label + " on " + current().getClass().getSimpleName());
    }

    /**
     * Ends the last external screen that was asked for a result (card.io's camera scan), as that
     * screen does: its requester's onActivityResult gets the result.
     */
    public AppHost answer(int resultCode, Intent data) {
        if (externalRequester == null || !stack.contains(externalRequester)) {
            throw new AssertionError("no external screen waits to answer; on " + current().getClass().getSimpleName());
        }
        Entry requester = externalRequester;
        externalRequester = null;
        shadowOf(requester.controller.get()).callOnActivityResult(externalRequestCode, resultCode, data);
        settle();
        return this;
    }

    /**
     * Shows the page a WebView was last told to load, as the WebView does: its client hears the
     * page start, the page is fetched over HTTP, and the client hears it finish (or fail). The
     * HTML is returned.
     */
    public String page(int webViewId) {
        WebView web = view(webViewId);
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
            settle();
            return null;
        }
        pages.put(web, html);
        client.onPageFinished(web, url);
        settle();
        return html;
    }

    /** Taps the link (an a element with this id) on the page a WebView shows, and shows its page. */
    public String tapLink(int webViewId, String linkId) {
        WebView web = view(webViewId);
        Matcher link = Pattern.compile("<a [^>]*id=\"" + Pattern.quote(linkId) + "\"[^>]*href=\"([^\"]*)\"").matcher(
                String.valueOf(pages.get(web)));
        if (!link.find()) {
            throw new AssertionError("no link " + linkId + " on " + pages.get(web));
        }
        String base = shadowOf(web).getLastLoadedUrl();
        String url;
        if (link.group(1).startsWith("?")) {
            // a query alone keeps the page's path, as browsers resolve it (java.net resolves as RFC 2396)
            url = base.replaceFirst("[?#].*$", "") + link.group(1);
        } else {
            try {
                url = new URL(new URL(base), link.group(1)).toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        return page(webViewId);
    }

    public AppHost back() {
        current().onBackPressed();
        settle();
        return this;
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown on the top screen, and on a dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper, with the clock, until the app is quiet: no task due, no app code
     * running on a worker thread (a request in flight), no activity to start or finish.
     */
    public AppHost settle() {
        long deadline = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            // work posted from another thread since the last pass (a request's answer) counts as busy:
            // a fast request can start and end between two looks at the threads
            boolean posted = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(1, now - last), TimeUnit.MILLISECONDS);
            last = now;
            boolean busy = posted | reapFinished() | launchNext() | startService() | appThreadsRunning();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /** Creates and starts a service the app asked for, as the system does. */
    @SuppressWarnings("unchecked")
    private boolean startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || intent.getComponent() == null) {
            return false;
        }
        try {
            Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private boolean launchNext() {
        // Robolectric lists each start twice, with and without its request code. Only the first list
        // is read, also with no screen up, so no start handled from it is taken again from the other.
        ShadowActivity.IntentForResult next = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                "getNextStartedActivityForResult");
        if (next == null) {
            return false;
        }
        Entry requester = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        push(next.intent, requester, next.requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, Entry requester, int requestCode) {
        Class<? extends Activity> type = null;
        if (intent.getComponent() != null && !DEVICE_SCREENS.contains(intent.getComponent().getClassName())) {
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (type == null) {
            external.add(intent);
            externalRequester = requestCode >= 0 ? requester : null;
            externalRequestCode = requestCode;
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                pop();
            }
            requester = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).controller.get())) {
                    while (stack.size() > i) {
                        pop();
                    }
                    break;
                }
            }
        }
        Entry covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null && covered.running) {
            covered.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Only the bottom activity is the task's root (Robolectric calls every activity one).
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.add(new Entry(controller, requester, requestCode));
        controller.setup();
        // As on a device, the covered screen stops and saves its state once the new one shows.
        if (covered != null && covered.running) {
            covered.controller.stop().saveInstanceState(new Bundle());
            covered.running = false;
        }
        // A no-history activity (the launcher) leaves the task once another one covers it.
        if (covered != null && (activityFlags(covered.controller.get()) & ActivityInfo.FLAG_NO_HISTORY) != 0) {
            covered.controller.get().finish();
        }
    }

    private static int activityFlags(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Play services starts the app's service that declares this action (a push message with its
     * data, a token refresh), as it does on a device.
     */
    public AppHost playServices(String action, Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        if (service == null) {
            throw new AssertionError("no service of the app handles " + action);
        }
        app.startService(intent.setClassName(app, service.serviceInfo.name));
        settle();
        return this;
    }

    /** The user leaves the app with the Home button: the top screen pauses, stops and saves its state. */
    public AppHost home() {
        Entry top = stack.get(stack.size() - 1);
        if (top.running) {
            cover(top);
            top.controller.saveInstanceState(new Bundle());
        }
        settle();
        return this;
    }

    /**
     * The device's camera shows a barcode to the scanner on screen (zxing's BarcodeView): the
     * scanner gets it as decoded by its decoder thread, if it is decoding. The host has no camera.
     */
    public AppHost cameraSees(String text, com.google.zxing.BarcodeFormat format) {
        List<View> views = new ArrayList<>();
        views.add(current().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof com.journeyapps.barcodescanner.BarcodeView) {
                try {
                    java.lang.reflect.Field decoded = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("resultCallback");
                    decoded.setAccessible(true);
                    // zxing's capture screen beeps on a read: the host's media player plays any sound
                    org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                            source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
                    com.google.zxing.Result result = new com.google.zxing.Result(text, null, null, format);
                    ((android.os.Handler.Callback) decoded.get(view)).handleMessage(android.os.Message.obtain(null,
                            R.id.zxing_decode_succeeded, new com.journeyapps.barcodescanner.BarcodeResult(result, null)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                settle();
                return this;
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    views.add(((ViewGroup) view).getChildAt(c));
                }
            }
        }
        throw new AssertionError("no barcode scanner on " + current().getClass().getSimpleName());
    }

    /** The user swipes the app's task away in the recent screens: every screen is destroyed. */
    public AppHost close() {
        while (!stack.isEmpty()) {
            pop();
        }
        settle();
        return this;
    }

    /** The user taps the app's latest notification in the status bar: its content intent starts. */
    public AppHost tapNotification() {
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
        if (posted.isEmpty() || posted.get(posted.size() - 1).contentIntent == null) {
            throw new AssertionError("no notification to tap; on " + (current() == null ? "no screen" : current().getClass().getSimpleName()));
        }
        push(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent(), null, -1);
        settle();
        return this;
    }

    /** Finished activities leave the stack; a result goes to the one that asked for it. */
    private boolean reapFinished() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                Entry entry = stack.remove(i);
                if (i == 0 && !stack.isEmpty()) {
                    shadowOf(stack.get(0).controller.get()).setIsTaskRoot(true);
                }
                Activity activity = entry.controller.get();
                cover(entry);
                entry.controller.destroy();
                if (entry.requestCode >= 0 && stack.contains(entry.requester)) {
                    shadowOf(entry.requester.controller.get()).callOnActivityResult(entry.requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    Entry top = stack.get(stack.size() - 1);
                    top.controller.restart().resume();
                    top.running = true;
                }
                any = true;
            }
        }
        return any;
    }

    private void pop() {
        Entry entry = stack.remove(stack.size() - 1);
        cover(entry);
        entry.controller.destroy();
    }

    /** Pauses and stops a running activity, as when another one covers it. */
    private static void cover(Entry entry) {
        if (entry.running) {
            entry.controller.pause().stop();
            entry.running = false;
        }
    }

    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.veldavik.mobile.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
