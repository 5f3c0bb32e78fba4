package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PActivity {
    private static final int MAX_LOGIN_ATTEMPTS = 3;
    private static final int MIN_LOGIN_ATTMEPTS = 1;
    private ToggleSwitch autoLoginToggleSwitch;
    private EditText pinTextBox;
    private int loginAttempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setupUI(findViewById(R.id.parent));

        AppData.remove("USER_IS_LOGGED_IN");

        initComponents();
    }

    /** {@inheritDoc} */
    @Override
    public void navigateBack() {
        if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            MobileApp.restart();
        } else {
            finish();
        }
    }

    private void initComponents() {
        setMenuEnabled(Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

        pinTextBox = findViewById(R.id.pinTextBox);
        pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    hideKeyboard();
                }
            }
        });

        ToggleSetting autoLoginToggleSetting = findViewById(R.id.autoLoginToggleSetting);
        autoLoginToggleSwitch = autoLoginToggleSetting.getField();

        loginAttempts = AppData.getInt("LOGIN_ATTEMPTS");

        PLog.i(getTag(), "current login attempts = " + loginAttempts);
    }

    /**
     * Validate the input and display appropriate messages before attempting to log in to the server
     * when the 'SIGNIN' button is tapped
     * @param view the tapped view, given to the tap action by the on-click event
     */
    public void onSignInButtonClick(View view) {
        // if user entered more than the maximum number of attempts
        if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
            ViewUtils.alert(this, Strings.get(R.string.lw_locked_title), Strings.get(R.string.lw_locked_message), () -> pinTextBox.setText(""));
        }
        // if user has entered 4 characters, try and log in...
        else if (pinTextBox.getText().length() == 4) {
            logInWithPin(pinTextBox.getText().toString());
        }
        // if user has entered something but less than 4 characters...
        else if (pinTextBox.getText().length() > 0) {
            ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_invalid_pin_length),
                    this::clearInput);
        }
        // if user hasn't entered anything...
        else {
            ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_empty_pin),
                    this::clearInput);
        }
    }

    /**
     * Make a call to the server to start the PIN reset process once user taps the 'reset pin' text
     * on the screen
     * @param view the tapped view, given to the tap action by the on-click event
     */
    public void beginPinResetProcess(View view) {

        showSpinner(Strings.get(R.string.loading));
        PRestService.beginPinReset(response -> {
            hideSpinner();
            try {
                // Get the data object if there is one, exit if not
                final JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    ViewUtils.showApiErrorMessage();
                    return;
                }

                // If we get a bypass ID back from the server, go to
                // the create new pin screen so the user can enter a new pin
                if (data.has("bypassid")) {
                    final Intent createPinIntent = Router.newIntent(CreatePinActivity.class, new HashMap<String, Object>() {{
                        put("isPinResetFlow", true);
                        put("pinResetBypassId", data.getString("bypassid"));
                    }});
                    // Show the dialog on the UI thread
                    runOnUiThread(() -> {
                        final PDialog dialog = new PDialog(this, Strings.get(R.string.pin_reset_bypass_title), Strings.get(R.string.pin_reset_bypass_message), () -> Router.goFromRoot(createPinIntent));
                        dialog.setPositiveButtonText(Strings.get(R.string.continueword));
                        dialog.show();
                    });
                }
                // If the user's operator is a Fleet op and they don't have a bypass ID to reset their pin, tell user to ask admin
                // for one via help number.
                else if (Whitelabel.isFleetApp()) {
                    final String formattedHelpNumber = PhoneNumberUtils.formatPhoneNumber(MobileApp.getOperatorSettings().getHelpnumber(), Whitelabel.getOperatorSettings().getString("country_iso_code"));
                    ViewUtils.alert(this, Strings.get(R.string.pin_reset_bypass_request_title), Strings.get(R.string.pin_reset_bypass_request_message, formattedHelpNumber));
                }
                // If the user doesn't have a bypass ID from the server, get new card details (card update screen)
                else {
                    final Intent cardUpdateIntent = Router.newIntent(CardUpdateActivity.class, new HashMap<String, Object>() {{
                        put("isPinResetFlow", true);
                        put("newCardOK", data.has("newCardOk") && data.getBoolean("newCardOk"));
                        if (data.has("cardDetails")) {
                            put("confirmCardTail", data.getJSONObject("cardDetails").optString("tail"));
                        }
                    }});
                    ViewUtils.alertOkCancel(this, Strings.get(R.string.lw_reset_pin_title), Strings.get(R.string.lw_reset_pin_message), () -> Router.go(cardUpdateIntent), null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    // NETWORK

    /**
     * Log in to the server using the pin code the user has provided
     * @param pin the user's pin
     */
    private void logInWithPin(String pin) {
        showSpinner(Strings.get(R.string.lw_progress_message));

        LoginUtils.logInWithPin(pin,
                () -> {
            hideSpinner();
            loginComplete();
        },
                () -> {
                    hideSpinner();
                    handleFailure();
                },
                this::hideSpinner);
    }

    /**
     * Handle a PIN login success
     */
    private void loginComplete() {
        AppData.remove("LOGIN_ATTEMPTS");
        AppData.setBoolean("LOGIN_AUTOMATICALLY", autoLoginToggleSwitch.isEnabled());
        if(autoLoginToggleSwitch.isEnabled()){
            AppData.setString("PIN",pinTextBox.getText().toString());
        }
        else{
            AppData.remove("PIN");
        }

        LoginUtils.loginComplete();
    }

    /**
     * Handle a login failure
     */
    private void handleFailure() {
        //increment login attempts
        loginAttempts++;
        AppData.setInt("LOGIN_ATTEMPTS", loginAttempts);

        // Clear the saved auto-login settings
        AppData.remove("LOGIN_AUTOMATICALLY", "PIN");

        runOnUiThread(() ->
                autoLoginToggleSwitch.toggle(false)
        );

        if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
            // lock the user's pin on the server
            PRestService.updateParkerPin(new HashMap<String, String>() {{
                put("pinCode", "LOCK");
            }},
                    // do nothing on success
                    response -> {
                    },
                    // do nothing on failure
                    response -> {
                    });

            ViewUtils.alert(this, Strings.get(R.string.lw_locked_title), Strings.get(R.string.lw_locked_message), () -> pinTextBox.setText(""));
        } else if (loginAttempts > MIN_LOGIN_ATTMEPTS && loginAttempts <= MAX_LOGIN_ATTEMPTS) {
            ViewUtils.alert(this, Strings.get(R.string.lw_warning_title), Strings.get(R.string.lw_warning_message, MAX_LOGIN_ATTEMPTS - loginAttempts), this::clearInput);
        } else {
            ViewUtils.alert(this, Strings.get(R.string.lw_error_title), Strings.get(R.string.lw_error_message), this::clearInput);
        }
    }

    /**
     * Clear previous text entries and bring the keyboard to the pin.
     * This method is called when an alert is dismissed.
     */
    private void clearInput() {
        pinTextBox.setText("");
        setFocusShowKeyboard(pinTextBox);
    }
}
