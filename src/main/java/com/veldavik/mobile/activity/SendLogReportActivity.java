/*
 * Collects a problem description from the user, plus an email address when none is stored, and
 * uploads it together with the device logs. onSendReportButtonClick checks the inputs in a fixed
 * order and then builds a plain-text report. It configures a PPLogback uploader and hands it
 * uploadCallback, which hides the spinner and reports success or failure. Launch flags decide
 * whether the side menu or a back button is shown. The dispute button leads to the parking history
 * screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.passport.pplogback.PPLogback;
import com.passport.pplogback.UploadResponse;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import org.json.JSONObject;

public class SendLogReportActivity extends PActivity {

	/** Email address input. */
	private TextView emailAddressInput;
	/** Comments text. */
	private TextView commentsText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_log_report);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	/**
	 * Method to initialize the components on this activity.
	 */
	private void initComponents() {
		// The menu is shown only when neither fromHelpActivity nor fromHomeActivity is set;
		// otherwise the back button replaces it.
		setMenuEnabled(
				!activityParams.getBoolean("fromHelpActivity", false) && !activityParams.getBoolean("fromHomeActivity", false));
		setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
		setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
		emailAddressInput = (TextView) findViewById(R.id.emailAddressInput);
		commentsText = (TextView) findViewById(R.id.commentsText);
		// The email field appears only when no address is stored, and the send handler's email
		// checks follow the same condition.
		setViewVisibility(findViewById(R.id.emailContainer), !AppData.has("EMAIL_ADDRESS"));
		setViewVisibility(findViewById(R.id.disputeTicketView), Whitelabel.getOperatorSettings().isEnabled("disputeticketenabled"));
	}

	public void onSendReportButtonClick(View view) {

		String emailAddress = emailAddressInput.getText().toString().trim();
		String commentsString = commentsText.getText().toString().trim();
		// Falls back to the literal "NO_PARKER_ID" so the uploader always gets a user id.
		String parkerId = AppData.has("PARKER_ID") ? AppData.getString("PARKER_ID") : "NO_PARKER_ID";

		// Validate email address
		if (!AppData.has("EMAIL_ADDRESS") && emailAddress.isEmpty()) {
			ViewUtils.alert(this, Strings.get(R.string.evw_empty_email_title),
							Strings.get(R.string.evw_empty_email));
		} else if (!AppData.has("EMAIL_ADDRESS") && !ViewUtils.validateEmail(emailAddress)) {
			ViewUtils.alert(this, Strings.get(R.string.evw_invalid_format_title),
							Strings.get(R.string.evw_invalid_format));
		} else if (commentsString.isEmpty()) {
			ViewUtils.alert(this, Strings.get(R.string.sm_bug_report_missing_description_title),
							Strings.get(R.string.sm_bug_report_missing_description_message));
		} else {
			showSpinner(Strings.get(R.string.sm_bug_report_sending));
            // The report is made of labelled sections separated by blank lines: "PHONE
            // DETAILS\n…\n\nUNREGISTERED EMAIL\n…\n\nISSUE DESCRIPTION\n…". The email section is
            // added only when no address is stored.
            String logReportString = "PHONE DETAILS\n" + ViewUtils.getPhoneDetails();
			if (!AppData.has("EMAIL_ADDRESS"))
				logReportString += "\n\nUNREGISTERED EMAIL\n" + emailAddress;
			logReportString += "\n\nISSUE DESCRIPTION\n" + commentsString;
			PPLogback logback = new PPLogback(this, parkerId, "mobilepayandroid", String.valueOf(Whitelabel.getId()), Utils.getAppVersion());
			// Server mode and upload URL are set before uploadLogs so the upload goes to the
			// endpoint for the current server mode.
			logback.setServerMode(PRestService.getServerMode(), PRestService.getPlogbackUrl());
			logback.setCustomUploadUrl(PRestService.getPlogbackUrl());
			logback.uploadLogs(uploadCallback, logReportString);
		}
	}

	/**
	 * Only response code 200 counts as success; it shows the success alert and clears the comments
	 * so the same text is not sent again. Every other code shows the error alert and keeps the
	 * input.
	 */
	private final UploadResponse uploadCallback = new UploadResponse() {
		@Override
		public void onResponse(JSONObject response, int responseCode) {

			hideSpinner();

			PLog.i("logs upload response code = " + responseCode);
			switch (responseCode) {
			case 200: {
				PLog.i("logs upload response = "+response.toString());
				ViewUtils.alert(SendLogReportActivity.this, Strings.get(R.string.sm_send_report_success_title), Strings.get(R.string.sm_send_report_success_message));
				commentsText.getEditableText().clear();
				break;
			}
			default: {
				PLog.i("log upload failed");
				ViewUtils.alert(SendLogReportActivity.this, Strings.get(R.string.sm_send_report_error_title), Strings.get(R.string.sm_send_report_error_message));
				break;
			}
			}
		}
	};

	public void onDisputeTicketButtonClick(View view) {
		// Explains the dispute process first. The supplied action opens the parking history
		// filtered to PARKING and finishes this screen, so Back does not return here.
		ViewUtils.alert(this, Strings.get(R.string.ha_dispute_process_title),
				Strings.get(R.string.ha_dispute_process_message),
				() -> {
                    final Intent intent = new Intent(SendLogReportActivity.this, ParkerHistoryActivity.class);
                    intent.putExtra("clicktype", PSlideMenuItems.ClickType.PARKING);
                    startActivity(intent);
                    finish();
                });

	}

}
