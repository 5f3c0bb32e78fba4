/*
 * Splash screen for one whitelabel build: its initWhitelabel sets the operator id, the messaging
 * sender id from resources, a Google Analytics tracker built from an XML config, and one font file
 * for every font role.
 */
package com.veldavik.mobile;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.veldavik.mobile.activity.SplashActivity;
import com.veldavik.mobile.utils.Whitelabel;

public class ParkSavannahApp extends SplashActivity {
    @Override
    protected void initWhitelabel() {
        // Same value as BuildConfig.OPERATOR_ID.
        Whitelabel.setId(512);

        Whitelabel.setCloudMessagingSenderId(getString(R.string.gcm_defaultSenderId));
        Whitelabel.setAnalyticsTracker(GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker));

        // Every font role, bold and heavy included, uses the same regular font file.
        Whitelabel.setDefaultFont("Roboto-Regular.ttf");
        Whitelabel.setDefaultFontBold("Roboto-Regular.ttf");
        Whitelabel.setDefaultFontHeavy("Roboto-Regular.ttf");
        Whitelabel.setDefaultFontLight("Roboto-Regular.ttf");
        Whitelabel.setDefaultFontLightCondensed("Roboto-Regular.ttf");
        Whitelabel.setHelpFont("Roboto-Regular.ttf");
        Whitelabel.setTitleFont("Roboto-Regular.ttf");
    }
}
