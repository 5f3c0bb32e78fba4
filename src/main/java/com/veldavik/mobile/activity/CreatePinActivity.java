/*
 * Collects a four-character PIN twice and, when both entries match, either registers a new parker
 * or updates the existing parker's PIN, depending on the isPinResetFlow parameter, then logs in
 * with that PIN. Focus moves from the first box to the confirm box once four characters are typed,
 * and the keyboard hides when the confirmation reaches four. The spinner shown in
 * saveOrUpdateParker stays up across the request and the following login, and each terminal
 * callback hides it. Labels and the final success dialog switch between account-created and reset
 * wording according to the same flag.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;

public class CreatePinActivity extends PActivity {

	private EditText pinTextBox;
	private EditText confirmPinTextBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_pin);

		// Components stay hidden while views are bound and relabelled, then are shown.
		hideComponents();
		setupUI(findViewById(R.id.parent));
		initComponents();
		showComponents();
	}

	private void initComponents() {
		pinTextBox = findViewById(R.id.pinTextBox);
		pinTextBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Reaching four characters moves focus to the confirm box.
				if (s.length() == 4) confirmPinTextBox.requestFocus();
			}
		});

		confirmPinTextBox = findViewById(R.id.confirmPinTextBox);
		confirmPinTextBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 4) hideKeyboard();
			}
		});

		setViewText(findViewById(R.id.createPinPromptLabel), Strings.get(R.string.cpw_create_label));
		// isPinResetFlow defaults to false, so without it the screen keeps its create-account
		// wording.
		if (activityParams.getBoolean("isPinResetFlow", false)) {
			// Button
			setViewText(findViewById(R.id.createPinButton), Strings.get(R.string.cpw_reset_pin));
			// Explanation label
			setViewText(findViewById(R.id.pinExplanation), Strings.get(R.string.cpw_why_reset));
			// Toolbar title
			setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.rpna_title));
		}
	}

	public void onCreatePinButtonClick(View v) {
		String pin = pinTextBox.getText().toString();
		String confirmPin = confirmPinTextBox.getText().toString();

		// Length is checked before equality, so "123" against "1234" shows the no-PIN alert rather
		// than the try-again one; both alerts clear both boxes.
		if (pin.length() == 4 && confirmPin.length() == 4) {
			if (pin.equals(confirmPin)) {
				saveOrUpdateParker();
			} else {
				ViewUtils.alert(this,
						Strings.get(R.string.cpw_try_again_title),
						Strings.get(R.string.cpw_try_again_message),
						this::clearInput);
			}
		} else {
			ViewUtils.alert(this,
					Strings.get(R.string.cpw_no_pin_title),
					Strings.get(R.string.cpw_no_pin_message),
					this::clearInput);
		}
	}

	private void clearInput() {
		pinTextBox.setText("");
		confirmPinTextBox.setText("");
		setFocusShowKeyboard(pinTextBox);
	}

	private void saveOrUpdateParker() {
		// The spinner is hidden only by later callbacks, either on failure or once login resolves.
		showSpinner(Strings.get(R.string.cpw_saving_pin));

		if (activityParams.getBoolean("isPinResetFlow", false)) {
			updateParker();
		} else {
			saveParker();
		}
	}

	private void saveParker() {
		PRestService.saveParker(new HashMap<String, String>() {{
			put("pinCode", pinTextBox.getText().toString());
			if (activityParams.containsKey("emailAddress")) {
				put("emailAddress", activityParams.getString("emailAddress"));
			} else {
				// Phone sign-up takes the prefix from activityParams but the number from AppData,
				// which the code-verification screen writes on success.
				put("prefix", activityParams.getString("phonePrefix", ""));
				put("phone", AppData.getString("PHONE_NUMBER"));
			}
		}}, response -> {
			try {
				// The returned parker id and the HAS_PIN flag are stored before logging in.
				AppData.setString("PARKER_ID", response.getJSONObject("data").getString("parkerid"));
				AppData.setBoolean("HAS_PIN", true);
				logInWithPin(pinTextBox.getText().toString());
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
				hideSpinner();
				ViewUtils.showApiErrorMessage();
			}
		}, response -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(response);
		});
	}

	private void updateParker() {
		PRestService.updateParkerPin(new HashMap<String, String>() {{
			put("pinCode", pinTextBox.getText().toString());
			// A bypass id is sent only when the parameter is present and non-empty.
			if (!("").equals(activityParams.getString("pinResetBypassId", ""))) {
				put("pinResetBypassId", activityParams.getString("pinResetBypassId", ""));
			}
		}}, response -> {
			// A successful reset clears the stored LOGIN_ATTEMPTS value before logging in.
			AppData.remove("LOGIN_ATTEMPTS");
			AppData.setBoolean("HAS_PIN", true);
			logInWithPin(pinTextBox.getText().toString());
		}, response -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(response);
		});
	}

	private void logInWithPin(String pin) {
		// LoginUtils.logInWithPin takes three callbacks: completion, error, and a third that ends
		// on the login screen.
		LoginUtils.logInWithPin(
                pin,
                () -> {
                    hideSpinner();
                    // A reset always shows the success dialog. A new account skips the dialog only
                    // when the operator's setting equals 1.
                    if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1
                            && !activityParams.getBoolean("isPinResetFlow", false)) {
                        LoginUtils.loginComplete();
                    } else {
                        showSuccessDialog(LoginUtils::loginComplete);
                    }
                },
                () -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage();
                },
                () -> {
                    hideSpinner();
                    if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1
                            && !activityParams.getBoolean("isPinResetFlow", false)) {
                        Router.goFromRoot(LoginActivity.class);
                    } else {
                        showSuccessDialog(() -> Router.goFromRoot(LoginActivity.class));
                    }
                });
	}

	private void showSuccessDialog(Runnable runnable) {
		String title = Strings.get(R.string.cpw_account_created_title);
		String message = Strings.get(R.string.cpw_account_created_message);
		// The reset flow replaces the account-created title and message with the success wording.
		if ((activityParams.getBoolean("isPinResetFlow", false))) {
			title = Strings.get(R.string.cpw_success_title);
			message = Strings.get(R.string.cpw_success_message);
		}
		ViewUtils.alert(this, title, message, runnable);
	}
}
