package com.veldavik.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PermitOptions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.gated.GatedUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;

/**
 * Start-up screen of every flavour. The flavour's launcher sets its whitelabel first; then the
 * server mode, operator settings and server strings are loaded before the user is routed on.
 */
public abstract class SplashActivity extends PActivity {

    protected abstract void initWhitelabel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything after this reads Whitelabel, the menu set up by PActivity included.
        initWhitelabel();
        super.onCreate(savedInstanceState);

        // Must run before the first resume: an empty API base URL makes MobileApp restart the app.
        PRestService.setServerMode();
        AppData.setString("SESSION_ID", UUID.randomUUID().toString());
        Strings.mapFromAppData(false);

        // With no stored country and none known from the device, the user picks one; that screen
        // loads the settings and strings itself.
        if (!AppData.has("COUNTRY_ISO_CODE") && LocaleUtils.getCountryCode().isEmpty()) {
            Router.goFromRoot(CountrySelectionActivity.class);
            return;
        }

        showSpinner(Strings.get(R.string.loading));
        Whitelabel.loadOperatorSettings(this::checkMinimumVersion, () -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage();
        });
    }

    private void checkMinimumVersion() {
        if (!ViewUtils.passedMinVersionCheck(Utils.getAppVersion(), MobileApp.getOperatorSettings().getMinimumVersion())) {
            hideSpinner();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL())));
            finish();
            return;
        }
        PRestService.getStrings(new HashMap<String, String>() {{
            put("version", "0.0");
        }}, onSuccess -> getWhitelabelAppSettings(), onNoStringsUpdate -> getWhitelabelAppSettings(), onFailure -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(onFailure);
        });
    }

    private void getWhitelabelAppSettings() {
        PRestService.getWhitelabelAppSettings(response -> {
            try {
                // As in OptionsActivity: without links the stored ones stay.
                AppData.setString("SIDEMENU_LINKS", response.getJSONObject("data").getJSONArray("sideMenuLinks").toString());
            } catch (JSONException | NullPointerException ignored) {}
            try {
                // The app settings' permit options turn on the Permits menu item and name its site.
                PermitOptions permitOptions = new PermitOptions(response.getJSONObject("data").getJSONObject(PRestService.JSONKeys.PERMIT_OPTIONS));
                AppData.setBoolean("PERMITS_ENABLED", permitOptions.isEnabledInApp());
                AppData.setString("PERMITS_SUBDOMAIN", permitOptions.getSubdomain());
            } catch (JSONException | NullPointerException ignored) {}
            route();
        }, failure -> route());
    }

    /**
     * Auto-login with the stored PIN, then the login screen for a known account, then the
     * informational map or the welcome screen, as CountrySelectionActivity routes.
     */
    private void route() {
        hideSpinner();
        GatedUtils.setupPubNub();
        if (LoginUtils.isNonFacebookAccountValid() && AppData.getBoolean("LOGIN_AUTOMATICALLY") && AppData.has("PIN")) {
            showSpinner(Strings.get(R.string.loading));
            Runnable toLogin = () -> {
                hideSpinner();
                Router.goFromRoot(LoginActivity.class);
            };
            LoginUtils.logInWithPin(AppData.getString("PIN"), () -> {
                hideSpinner();
                LoginUtils.loginComplete();
            }, toLogin, toLogin);
        } else if (FacebookSdk.isInitialized() && LoginUtils.isFacebookAccountValid()) {
            LoginUtils.logInWithFacebook();
        } else if (LoginUtils.isNonFacebookAccountValid()) {
            Router.goFromRoot(LoginActivity.class);
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            Router.goFromRoot(ParkingMapActivity.class);
        } else {
            Router.goFromRoot(Whitelabel.hasHomeActivity() ? Whitelabel.getHomeActivityClass() : WelcomeActivity.class);
        }
    }
}
