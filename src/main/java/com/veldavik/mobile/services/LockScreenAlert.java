package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;

import java.util.HashMap;

/**
 * Reminder dialog shown over the lock screen when a session is expiring. It is started by
 * ReminderReceiver.
 */
public class LockScreenAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showAlertDialog();
    }


    private void showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(Strings.get(R.string.reminder_title));
        alertDialogBuilder.setMessage(Strings.get(R.string.notification_expires));
        alertDialogBuilder.setPositiveButton(Strings.get(R.string.ok), (dialog, which) -> {
            // 0 means no entry id; OK then only closes the dialog.
            final int parkerEntryId = getIntent().getExtras() != null ? getIntent().getExtras().getInt("parkerentryid", 0) : 0;

            if (parkerEntryId != 0) {
                Intent intent = new Intent(this, SessionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("parkerentryid", parkerEntryId);

                // If the app instance is not valid, the session screen is saved to open after
                // login, and the launcher is opened instead.
                if (!MobileApp.isInstanceValid()) {
                    Session.setAfterLoginIntent(Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {
                        {
                            put("parkerentryid", parkerEntryId);
                        }
                    }));
                    intent = MobileApp.getLauncherIntent();
                }
                startActivity(intent);
            }
            finish();
        });
        // Not cancelable, so OK is the only way out and finish() always runs.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets this window show over the keyguard and turns the screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
