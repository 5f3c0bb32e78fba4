package com.veldavik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.utils.AppData;
import com.veldavik.standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
    /** Intents for other apps (browser, dialer, settings, store): recorded, not started. */
    public final List<Intent> external = new ArrayList<>();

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
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(1, now - last), TimeUnit.MILLISECONDS);
            last = now;
            boolean busy = reapFinished() | launchNext() | appThreadsRunning();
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

    private boolean launchNext() {
        ShadowActivity.IntentForResult next = null;
        if (current() != null) {
            next = shadowOf(current()).getNextStartedActivityForResult();
        } else {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                next = new ShadowActivity.IntentForResult(intent, -1);
            }
        }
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
        if (intent.getComponent() != null) {
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (type == null) {
            external.add(intent);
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
        if (!stack.isEmpty()) {
            cover(stack.get(stack.size() - 1));
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Entry(controller, requester, requestCode));
        controller.setup();
    }

    /** Finished activities leave the stack; a result goes to the one that asked for it. */
    private boolean reapFinished() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                Entry entry = stack.remove(i);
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
