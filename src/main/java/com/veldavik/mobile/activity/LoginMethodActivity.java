/*
 * Presents the login choices allowed by the operator settings (phone, email, Facebook) and routes
 * to the matching flow. Phone and email taps clear the Facebook flag and open their verification
 * screens. The Facebook button's result comes back through onActivityResult, which forwards it to
 * the Facebook SDK before completing the login. When Facebook is the only valid method, the screen
 * hides its components and starts Facebook login at once, and any result other than OK sends the
 * user back.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;

import java.util.Arrays;

public class LoginMethodActivity extends PActivity {

    // CONSTRUCTION / DESTRUCTION

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppData.remove("USER_IS_LOGGED_IN");

        setContentView(R.layout.activity_login_method);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    /**
     * Initialize the screen's components
     */
    private void initComponents() {
        setViewText(findViewById(R.id.loginTypeHeader), Strings.get(R.string.lt_message, Strings.get(R.string.company_name)));

        // Each button's visibility follows its own operator flag, so the buttons shown can be any
        // mix of the three.
        setViewVisibility(findViewById(R.id.phoneButton), MobileApp.getOperatorSettings().isPhoneLoginEnabled());
        setViewVisibility(findViewById(R.id.emailButton), MobileApp.getOperatorSettings().isEmailLoginEnabled());
        LoginButton fbLoginButton = findViewById(R.id.fbLoginButton);
        setViewVisibility(fbLoginButton, MobileApp.getOperatorSettings().isFbLoginEnabled());

        if (MobileApp.getOperatorSettings().isFbLoginEnabled()) {
            PLog.i(getTag(), "requesting facebook permissions");
            // Permissions are set before any click, including the click made in code below, so the
            // Facebook login request carries them.
            fbLoginButton.setReadPermissions(Arrays.asList(
                    "public_profile"
                    , "email"
                    , "user_birthday"
                    , "user_friends"));
        }

        // With Facebook as the sole method there is nothing to choose, so the other views are
        // hidden and the button is clicked in code to open Facebook login straight away.
        if (MobileApp.getOperatorSettings().isFbLoginEnabled() && MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod()) {
            hideComponents();
            fbLoginButton.performClick();
        }
    }

    // BUTTONS

    /**
     * This method is run when the phone login button
     * is clicked
     * @param view view
     */
    public void onPhoneButtonClick(View view){
        // Clear the logged-in-through-facebook flag
        AppData.remove("LOGGED_IN_THROUGH_FB");

        Router.go(MobileVerificationActivity.class);
    }

    /**
     * This method is run when the email login button
     * is clicked
     * @param view view
     */
    public void onEmailButtonClick(View view){
        // Clear the logged-in-through-facebook flag
        AppData.remove("LOGGED_IN_THROUGH_FB");

        Router.go(EmailVerificationActivity.class);
    }

    // FACEBOOK

    /**
     * Capture the facebook result after passing it back to the facebook api
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result is passed to a new CallbackManager and then to
        // LoginUtils.logInWithFacebook. Any other result leaves the user on this screen, except in
        // Facebook-only mode, where no other method is offered and the screen navigates back.
        if (resultCode == RESULT_OK) {
            CallbackManager callbackManager = CallbackManager.Factory.create();
            callbackManager.onActivityResult(requestCode, resultCode, data);
            LoginUtils.logInWithFacebook();
        } else if (MobileApp.getOperatorSettings().isFbLoginEnabled() && MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod()) {
            navigateBack();
        }
    }
}
