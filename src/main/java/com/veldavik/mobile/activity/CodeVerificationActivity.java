/*
 * Shows a screen where the user types a three-digit code sent by SMS, email or voice call, checks
 * its format locally, and then submits it to the server with the email or phone details carried in
 * activityParams. On success it stores the returned verification key and contact detail in
 * AppData. Depending on whether the server reports an existing PIN, it either continues straight
 * on or first shows a confirmation alert. navigateForward picks the next screen from the stored
 * HAS_PIN flag, and the success path sets that flag before the alert when a PIN exists.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity extends PActivity {

	private EditText codeTextBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_code_verification);

		setupUI(findViewById(R.id.parent));

		initComponents();
	}

	@Override
	public void navigateForward() {
		// verifyCode sets HAS_PIN when the server reports a PIN. Otherwise the user goes to PIN
		// creation with whichever contact detail was passed in, and email takes precedence over
		// the phone prefix.
		if (AppData.getBoolean("HAS_PIN")) {
			Router.goFromRoot(LoginActivity.class);
		} else {
			// The double-brace map is an anonymous HashMap subclass whose initializer reads
			// activityParams; if neither key is present, an empty map is passed.
			Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
					if (activityParams.containsKey("emailAddress")) {
						put("emailAddress", activityParams.getString("emailAddress"));
					} else if (activityParams.containsKey("phonePrefix")) {
						put("phonePrefix", activityParams.getString("phonePrefix"));
					}
				}});
		}
	}

	/**
	 * Input in the wrong format never reaches the server; the alert's callback clears the field
	 * and refocuses it.
	 */
	public void onVerifyButtonClick(View v) {
		if (isCodeValid()) {
			verifyCode();
		} else {
			ViewUtils.alert(this,
					Strings.get(R.string.cvw_invalid_code_title),
					Strings.get(R.string.cvw_invalid_code_message),
					this::clearCode);
		}
	}

	private void initComponents() {
		// Description label text
		String descriptionText = "";

		// A missing or unrecognised method falls through to default, which leaves the description
		// label empty.
		String method = activityParams.getString("verificationMethod", "");

		switch (method) {
			case "SMS":
				descriptionText = Strings.get(R.string.cvw_text_info,
				        PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
				break;
			case "EMAIL":
				// The email text does a literal replace of the token EMAIL rather than using a
				// format argument, so every occurrence in the string is substituted.
				descriptionText = Strings.get(R.string.cvw_email_whats_happening)
						.replace("EMAIL", activityParams.getString("emailAddress", ""));
				break;
			case "VOICE":
				descriptionText = Strings.get(R.string.cvw_call_info,
				        PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
				break;
			default:
				break;
		}
		setViewText(findViewById(R.id.descriptionLabel), descriptionText);

		codeTextBox = findViewById(R.id.codeTextBox);
		codeTextBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The keyboard hides as soon as the text is exactly three digits, but the code is
				// not submitted automatically.
				if (isCodeValid()) hideKeyboard();
			}
		});
	}

	private void verifyCode() {
		showSpinner(Strings.get(R.string.cvw_progress_message));

		// When emailAddress is present, no phone fields are sent; otherwise phoneNumber defaults
		// to an empty string and phonePrefix is added only if given. Three callbacks follow for
		// success, rejected code and any other failure, and each hides the spinner first.
		PRestService.verifyCode(new HashMap<String, String>() {{
			put("code", codeTextBox.getText().toString());
			if (activityParams.containsKey("emailAddress")) {
				put("email", activityParams.getString("emailAddress"));
			} else {
				put("phoneNumber", activityParams.getString("phoneNumber", ""));
				if (activityParams.containsKey("phonePrefix")) {
					put("phonePrefix", activityParams.getString("phonePrefix"));
				}
			}
		}}, response -> {
			hideSpinner();
			try {
				// The server's data object supplies the verification key, the haspin flag and,
				// when a PIN exists, the parker id.
				JSONObject data = (JSONObject) response.opt("data");
				AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));
				if (activityParams.containsKey("emailAddress")) {
					AppData.setString("EMAIL_ADDRESS", activityParams.getString("emailAddress"));
				} else {
					AppData.setString("PHONE_NUMBER", activityParams.getString("phoneNumber", ""));
				}

				// With haspin false the user still has to create a PIN, so navigation happens at
				// once without an alert.
				if (!data.getBoolean("haspin")) { // Code is valid, no parker pin yet
					navigateForward();
				} else { // Code is valid, and parker has pin
					AppData.setString("PARKER_ID", data.getString("parkerid"));
					AppData.setBoolean("HAS_PIN", true);
					ViewUtils.alert(this,
							Strings.get(R.string.cvw_verify_success_title),
							Strings.get(R.string.cvw_verify_success),
							this::navigateForward);
				}
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
				ViewUtils.showApiErrorMessage();
			}
		}, invalidCodeResponse -> {
			hideSpinner();
			// On a rejected code, dismissing the alert clears the field so the user can retype.
			ViewUtils.showApiErrorMessage(invalidCodeResponse,
					Strings.get(R.string.cvw_invalid_code_title),
					Strings.get(R.string.cvw_invalid_code_message),
					this::clearCode);
		}, generalResponse -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(generalResponse);
		});
	}

	private boolean isCodeValid() {
		// The anchors make find() act as a full match of exactly three ASCII digits, so "123"
		// passes while "1234" and "12a" fail.
		return Pattern.compile("^[0-9]{3}$").matcher(codeTextBox.getText().toString()).find();
	}

	private void clearCode() {
		codeTextBox.setText("");
		setFocusShowKeyboard(codeTextBox);
	}
}
