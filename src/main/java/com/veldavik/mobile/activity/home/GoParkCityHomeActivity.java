/*
 * Home screen that shows a sign-up/log-in button only while the user is logged out, and sends each
 * tap to the map, terms, privacy or login screens through Router. The sign-up path first checks a
 * terms flag in AppData. If the flag is unset, a terms dialog appears, and only its accept
 * callback sets the flag and continues. After that, ZoneActivity is the destination either way: a
 * logged-out user has it saved in Session as the after-login intent before a login screen opens,
 * while a logged-in user goes straight to it.
 */
package com.veldavik.mobile.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;

import java.util.HashMap;

public class GoParkCityHomeActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goparkcity_home);
        setupUI(findViewById(R.id.parent));

        setMenuEnabled(false);
        initHomeActivity();
    }

    public void initHomeActivity() {

        // set visibility on buttons
        setViewVisibility(findViewById(R.id.signUpLogInButton), !AppData.getBoolean("USER_IS_LOGGED_IN"));
        setViewVisibility(findViewById(R.id.policyLinks), true);
        setViewVisibility(findViewById(R.id.poweredByLogo), MobileApp.getOperatorSettings().showPoweredByPassportLogo());
    }

    public void onFindLocationButtonClick(View view) {
        // The double-brace HashMap passes fromHomeActivity=true as an extra to the map screen.
        Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
            put("fromHomeActivity", true);
        }});
    }

    public void onSignUpLogInClick(View view) {
        if (!AppData.getBoolean("TERMS_ACCEPTED")) {
            openTCDialog();
        } else {
            goToLoginMethod();
        }
    }

    private void goToLoginMethod() {
        Intent zoneActivityIntent = Router.newIntent(ZoneActivity.class);

        boolean isLoggedIn = AppData.getBoolean("USER_IS_LOGGED_IN");
        if (!isLoggedIn) {
            // The ZoneActivity intent is stored in Session before routing to a login screen; the
            // logged-in branch below opens the same intent directly.
            Session.setAfterLoginIntent(zoneActivityIntent);
            Router.go(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : LoginMethodActivity.class);
        } else {
            Router.go(zoneActivityIntent);
        }
    }

    private void openTCDialog() {
        String termURL = MobileApp.getOperatorSettings().getTermsURL();
        String privacyURL = MobileApp.getOperatorSettings().getPrivacyURL();

        // Accepting stores TERMS_ACCEPTED before continuing, so later taps skip the dialog. The
        // empty decline callback leaves the flag unset, so the next tap shows the dialog again.
        LoginUtils.promptNewTerms(Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert),
                termURL, privacyURL, () -> {
                    AppData.setBoolean("TERMS_ACCEPTED", true);
                    goToLoginMethod();
                }, () -> {
                });
    }

    public void onTermsButtonClick(View view) {
        Router.go(TermsActivity.class);
    }

    public void onPrivacyButtonClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
