/*
 * Shows the first screen with operator-dependent text, links and logo, and sends the user into the
 * login flow once terms are accepted. It also holds a hidden server-mode picker that two long
 * presses on the screen reveal. Choosing staging or VirtualBox asks for a build number or URL, and
 * a confirmed change wipes the login, session and stored data, saves the new mode and restarts the
 * app. blockServerModeChange lets resetServerModeSpinner move the selection back without the
 * listener treating that as a new choice.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.NoDefaultSpinner;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.TextFieldDialog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class WelcomeActivity extends PActivity {
	/**
	 * Pairs each label with a ServerModes constant; list positions match spinner positions.
	 */
	private final ArrayList<CustomSpinnerItem<String, Integer>> serverModes = new ArrayList<>();
	private NoDefaultSpinner serverModeSpinner;
	/**
	 * Long presses counted since the last resume or reveal.
	 */
	private int activityLongClicks = 0;
	/**
	 * While set, the next onItemSelected call is ignored and the flag is cleared.
	 */
	private boolean blockServerModeChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The picker is hidden again on every resume and the press count restarts.
		setViewVisibility(serverModeSpinner, false);
		activityLongClicks = 0;
	}

	private void initComponents() {
		setMenuEnabled(Whitelabel.isWelcomeActivityMenuEnabled());

		if (menuEnabled) {
			ImageView menuButtonView = findViewById(R.id.menuButton);
			// Measured so the main container's top padding clears the button: a 48 px button with
			// 16 px form padding gives 64 px.
			menuButtonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int formPadding = getResources().getDimensionPixelSize(R.dimen.form_padding);
			findViewById(R.id.mainContainer).setPadding(formPadding, menuButtonView.getMeasuredHeightAndState() + formPadding, formPadding, formPadding);
			menuButtonView.setVisibility(View.VISIBLE);
		}

		// Each text block is shown only when its string is present for this build.
		setViewVisibility(findViewById(R.id.welcomeTitle), Strings.isPresent(R.string.ws_welcome_title));
		setViewVisibility(findViewById(R.id.welcomeMessage2), Strings.isPresent(R.string.ws_welcome_message2));
		setViewVisibility(findViewById(R.id.welcomeMessage), Strings.isPresent(R.string.ws_welcome_message));
		setViewVisibility(findViewById(R.id.point1), Strings.isPresent(R.string.ws_point1));
		setViewVisibility(findViewById(R.id.point2), Strings.isPresent(R.string.ws_point2));
		setViewVisibility(findViewById(R.id.point3), Strings.isPresent(R.string.ws_point3));
		setViewVisibility(findViewById(R.id.point4), Strings.isPresent(R.string.ws_point4));
		setViewVisibility(findViewById(R.id.legalMessage), Strings.isPresent(R.string.ws_legal_message));
		// Policy links appear only for ParkChicago's or ParkRight's id.
		setViewVisibility(findViewById(R.id.policyLinks), ArrayUtils.contains(
				new int[] {Whitelabel.ParkChicago.ID, Whitelabel.ParkRight.getId()}, Whitelabel.getId()));
		// The logo needs both a non-zero whitelabel id and the operator setting.
		setViewVisibility(findViewById(R.id.poweredByLogo), (Whitelabel.getId() != 0 &&
				MobileApp.getOperatorSettings().showPoweredByPassportLogo()));

		buildServerModeSpinner();
	}

	public void onSignUpLogInClick(View view) {
		// Acceptance is stored in AppData, which changeServerMode clears, so terms are asked again
		// after a server switch.
		if (!AppData.getBoolean("TERMS_ACCEPTED")) {
			openTCDialog();
		} else {
			goToLoginMethod();
		}
	}

	private void goToLoginMethod() {
		// When only one login method is valid, the method picker is skipped and that method's
		// screen opens directly.
		if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() &&
				MobileApp.getOperatorSettings().isPhoneLoginEnabled()) {
			Router.go(MobileVerificationActivity.class);
		} else if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() &&
				MobileApp.getOperatorSettings().isEmailLoginEnabled()) {
			Router.go(EmailVerificationActivity.class);
		} else {
			Router.go(LoginMethodActivity.class);
		}
	}

	private void openTCDialog() {
		String termURL = MobileApp.getOperatorSettings().getTermsURL();
		String privacyURL = MobileApp.getOperatorSettings().getPrivacyURL();

		// The decline callback does nothing, so the user stays on this screen.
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

	private void buildServerModeSpinner() {
		serverModes.add(new CustomSpinnerItem<>(getString(R.string.production), PRestService.ServerModes.PRODUCTION));
		serverModes.add(new CustomSpinnerItem<>(getString(R.string.staging), PRestService.ServerModes.STAGING));
		serverModes.add(new CustomSpinnerItem<>(getString(R.string.virtual_box), PRestService.ServerModes.VIRTUALBOX));

		serverModeSpinner = findViewById(R.id.serverModeSpinner);
		serverModeSpinner.setAdapter(new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row,
				R.layout.spinner_row, R.id.spinnerRow, serverModes,
				CustomSpinnerItem::getName, CustomSpinnerItem::getName));
		// Selects the stored mode with the block flag off; this happens before the listener below
		// is attached.
		resetServerModeSpinner(false);
		serverModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (blockServerModeChange) {
					blockServerModeChange = false;
				} else {
					// Staging and VirtualBox first ask for extra input; production switches only
					// if the stored mode is not already production.
					switch (serverModes.get(position).getValue()) {
						case PRestService.ServerModes.STAGING:
							showStagingBuildDialog();
						break;

						case PRestService.ServerModes.VIRTUALBOX:
							showVirtualBoxDialog();
						break;

						default:
							// With no saved mode, the stored value falls back to
							// PRestService.getServerMode().
							if (AppData.getInt("SERVER_MODE", PRestService.getServerMode()) != PRestService.ServerModes.PRODUCTION) {
								changeServerMode(PRestService.ServerModes.PRODUCTION, null, null);
							}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A second long press on the screen reveals the hidden server mode picker
		findViewById(R.id.parent).setOnLongClickListener(v -> {
			activityLongClicks++;

			// The second press reveals the picker. Returning false leaves the long click
			// unconsumed.
			if (activityLongClicks > 1) {
				setViewVisibility(serverModeSpinner, true);
				activityLongClicks = 0;
			}

			return false;
		});
	}

	private void resetServerModeSpinner(boolean blockServerModeChange) {
		for (int i = 0; i < serverModes.size(); i++) {
			// The flag is set only when an entry matches the stored mode, so with no match neither
			// the flag nor the selection changes.
			if (serverModes.get(i).getValue() == AppData.getInt("SERVER_MODE", PRestService.getServerMode())) {
				this.blockServerModeChange = blockServerModeChange;
				serverModeSpinner.setSelection(i, false);
			}
		}
	}

	private void changeServerMode(int serverMode, String stagingBuildNumber, String virtualBoxUrl) {
		// The old login, session and all stored data are dropped before the new values are saved,
		// so nothing from the previous server carries over into the restarted app.
		LoginManager.getInstance().logOut();
		Session.clear();
		AppData.clear();
		AppData.setInt("SERVER_MODE", serverMode);
		AppData.setString("STAGING_BUILD_NUMBER", stagingBuildNumber);
		AppData.setString("VIRTUAL_BOX_URL", virtualBoxUrl);
		MobileApp.restart();
	}

	private void showStagingBuildDialog() {
		new TextFieldDialog(getString(R.string.staging_dialog_title),
				getString(R.string.staging_dialog_message),
				buildNumber -> changeServerMode(PRestService.ServerModes.STAGING, buildNumber, null),
				() -> resetServerModeSpinner(true)).show();
	}

	private void showVirtualBoxDialog() {
		new TextFieldDialog(getString(R.string.virtual_box_dialog_title),
				getString(R.string.virtual_box_dialog_message),
				url -> changeServerMode(PRestService.ServerModes.VIRTUALBOX, null, url),
				() -> resetServerModeSpinner(true)).show();
	}
}
