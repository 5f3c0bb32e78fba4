/*
 * Home screen with the side menu enabled, whose buttons route to the map, zone payment, a
 * favorites list, the FAQ and a tutorial. Paying requires login. A logged-out user has the
 * ZoneActivity intent, carrying fromHomeActivity=true, saved in Session and is sent to
 * LoginActivity or WelcomeActivity; a logged-in user opens that intent directly. initComponents
 * measures the menu button first so it can push the main container down below it.
 */
package com.veldavik.mobile.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.tutorials.ParkRightTutorial;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;

import java.util.HashMap;

public class ParkRightHomeActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_park_right_home);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        setMenuEnabled(true);
        ImageView menuButtonView = (ImageView) findViewById(R.id.menuButton);
        // measure(0, 0) passes UNSPECIFIED specs, which gives the button its natural size before
        // layout has run, so its height is already known here.
        menuButtonView.measure(0, 0);

        int formPadding = getResources().getDimensionPixelSize(R.dimen.form_padding);
        // Top padding is the form padding plus the button height. For example, 16 px padding and a
        // 48 px button give 64 px on top and 16 px on the other sides.
        findViewById(R.id.mainContainer).setPadding(formPadding, formPadding +
                menuButtonView.getMeasuredHeightAndState(), formPadding, formPadding);
    }


    public void onGoToMapClick(View v) {
        Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
            put("fromHomeActivity", true);
        }});
    }

    public void onPayToParkClick(View v) {
        Intent zoneActivityIntent = Router.newIntent(ZoneActivity.class,
                new HashMap<String, Object>() {{
                    put("fromHomeActivity", true);
                }});

        boolean isLoggedIn = AppData.getBoolean("USER_IS_LOGGED_IN");
        if (!isLoggedIn) {
            Session.setAfterLoginIntent(zoneActivityIntent);
            Router.go(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class);
        } else {
            Router.go(zoneActivityIntent);
        }
    }

    public void onHelpClick(View v) {
        // When the tutorial finishes, Router.goFromRoot is called with this home activity.
        ParkRightTutorial tutorialManager = new ParkRightTutorial() {
            @Override
            public void onFinish() {
                Router.goFromRoot(ParkRightHomeActivity.class);
            }
        };

        tutorialManager.begin();
    }

    public void onFavoritesClick(View v) {
        // Passes favoritesMode=true as an extra to the zone list screen.
        Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>() {{
            put("favoritesMode", true);
        }});
    }

    public void onAboutClick(View v) {
        Router.go(FAQActivity.class);
    }

}
