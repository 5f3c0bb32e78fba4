/*
 * Shown when there is no network connection. It offers the system wireless settings, and its retry
 * button either restarts the app when this screen is the task root or returns to the previous
 * screen once a connection exists.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Router;

public class NoConnectionActivity extends PActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connection);
		setupUI(findViewById(R.id.parent));
	}

	@Override
    public void navigateBack() {
	    // Back is ignored unless this activity is the root of its task.
	    if (Router.currentActivity().isTaskRoot()) {
	        super.navigateBack();
        }
    }

    /**
     * Navigates to wireless settings.
     */
    public void onSettingsButtonClick(View view) {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public void onTryAgainButtonClick(View view) {
        if (Router.currentActivity().isTaskRoot()) {
            MobileApp.restart();
        } else {
            // While still offline, retry does nothing and the user stays on this screen.
            if (MobileApp.isConnectedToNetwork()) {
                Router.back();
            }
        }
    }

}
