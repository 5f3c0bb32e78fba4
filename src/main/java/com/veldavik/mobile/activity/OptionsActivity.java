/*
 * Settings screen for parking reminders, SMS reminders, SMS offers, email receipts and app
 * language. The two local reminder toggles write straight to AppData and rebuild the scheduled
 * reminders. The three server-backed toggles are refreshed from getParkerStatus on every resume.
 * saveData copies all three switch states into AppData and sends them in one updateAccountInfo
 * call. Turning a server-backed toggle on first passes a gate (typed confirmation, terms dialog,
 * or phone/email check) that either saves or flips the switch back. Picking another language
 * saves, downloads strings and whitelabel settings, then reopens this screen from the root.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.utils.JSONCallback;
import com.veldavik.mobile.services.ReminderUtils;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.TextFieldDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

public class OptionsActivity extends PActivity {

	private ToggleSwitch smsRemindersToggleSwitch;
	private ToggleSwitch smsOffersToggleSwitch;
	private ToggleSwitch emailReceiptToggleSwitch;
	private ToggleSetting reminderSoundToggleSetting;
	/**
	 * Raw locale codes, kept index-aligned with the formatted labels shown in the spinner, so a
	 * spinner position maps back to a code.
	 */
	private final ArrayList<String> locales = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_options);
    	setupUI(findViewById(R.id.parent));
    	initComponents();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	private void initComponents() {
		setMenuEnabled(true);

        final ToggleSetting applicationRemindersToggleSetting = findViewById(R.id.applicationRemindersToggleSetting);
        setViewVisibility(applicationRemindersToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled());
        final ToggleSwitch applicationRemindersToggleSwitch = applicationRemindersToggleSetting.getField();
        applicationRemindersToggleSwitch.setOnToggleCallback(isEnabled -> {
            AppData.setBoolean("APPLICATION_REMINDERS_ENABLED", isEnabled);
            // Reads a field assigned a few lines below. This works because the switch is first
            // toggled only after that assignment.
            reminderSoundToggleSetting.setInputEnabled(isEnabled);
            resetReminders();
        });

        reminderSoundToggleSetting = findViewById(R.id.reminderSoundToggleSetting);
        setViewVisibility(
                reminderSoundToggleSetting,
                MobileApp.getOperatorSettings().isParkingEnabled() && !MobileApp.getOperatorSettings().getAlwaysPlayReminderSound()
        );
        final ToggleSwitch reminderSoundToggleSwitch = reminderSoundToggleSetting.getField();
        reminderSoundToggleSwitch.setOnToggleCallback(isEnabled -> {
            AppData.setBoolean("REMINDER_SOUND", isEnabled);
            resetReminders();
        });

        // Initial states come from AppData, and the sound setting is only editable while reminders
        // are on.
        applicationRemindersToggleSwitch.toggle(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"), true);
        reminderSoundToggleSetting.setInputEnabled(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"));
        reminderSoundToggleSwitch.toggle(AppData.getBoolean("REMINDER_SOUND"), true);

		ToggleSetting smsRemindersToggleSetting = findViewById(R.id.smsRemindersToggleSetting);
        setViewVisibility(smsRemindersToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled() && Whitelabel.getOperatorSettings().isEnabled("enable_sms_reminder_setting"));
		smsRemindersToggleSwitch = smsRemindersToggleSetting.getField();
		smsRemindersToggleSwitch.setOnToggleCallback(isEnabled -> {
			// show dialog asking the user to type the confirmation string to enable SMS reminders
			if (isEnabled) {
				TextFieldDialog smsRemindersDialog = new TextFieldDialog(
						Strings.get(R.string.sms_reminders_enable_dialog_title),
						Strings.get(
								R.string.sms_reminders_enable_dialog_message,
								Strings.get(R.string.sms_reminders_enable_dialog_confirmation_string),
								Strings.get(R.string.sms_reminders_enable_dialog_button_confirm)
						),
						response -> {
							// Exact match against the localized confirmation string. Any other
							// text, including a difference in case, shows the failure alert, whose
							// dismissal turns the switch back off. Cancelling the dialog also
							// turns it off.
							if (response.equals(Strings.get(R.string.sms_reminders_enable_dialog_confirmation_string))) {
								checkPhoneNumberBeforeEnablingSMSReminders();
							} else {
								ViewUtils.alert(
										OptionsActivity.this,
										null,
										Strings.get(R.string.sms_reminders_enable_dialog_failure_message),
										() -> smsRemindersToggleSwitch.toggle(false, true)
								);
							}
						},
						() -> smsRemindersToggleSwitch.toggle(false, true)
				);
				smsRemindersDialog.setPositiveButtonText(Strings.get(R.string.sms_reminders_enable_dialog_button_confirm));
				smsRemindersDialog.setNegativeButtonText(Strings.get(R.string.sms_reminders_enable_dialog_button_cancel));
				smsRemindersDialog.show();
			} else {
				// Turning SMS reminders off saves immediately with no gate. The same holds for the
				// other two server-backed toggles.
				saveData();
			}
		});
		
		ToggleSetting smsOffersToggleSetting = findViewById(R.id.smsOffersToggleSetting);
        setViewVisibility(smsOffersToggleSetting, MobileApp.getOperatorSettings().isSMSOffersEnabled());
		smsOffersToggleSwitch = smsOffersToggleSetting.getField();
		smsOffersToggleSwitch.setOnToggleCallback(isEnabled -> {
			if (isEnabled) {
				showSMSOffersTerms();
			} else {
				saveData();
			}
		});
		
		// Email receipts have no visibility condition, unlike the other settings.
		ToggleSetting emailReceiptToggleSetting = findViewById(R.id.emailReceiptToggleSetting);
		emailReceiptToggleSwitch = emailReceiptToggleSetting.getField();
		emailReceiptToggleSwitch.setOnToggleCallback(isEnabled -> {
			if (isEnabled) {
				checkEmailBeforeEnablingEmailReceipts();
			} else {
				saveData();
			}
		});

        final ArrayList<String> formattedLocales = new ArrayList<>();
        // Entries whose formatted label is "" are dropped from both lists together, keeping the
        // lists aligned. For example, "en,xx" with no label for xx leaves one entry, so the
        // language controls are hidden.
        Stream.of(Arrays.asList(Whitelabel.getOperatorSettings().getString("languagesenabled").split(",")))
                .filter(locale -> !"".equals(LocaleUtils.formatLocale(locale)))
                .forEach(locale -> {
                    locales.add(locale);
                    formattedLocales.add(LocaleUtils.formatLocale(locale));
                });
        final Spinner localeSpinner = findViewById(R.id.languageSpinner);
        // The spinner and its container appear only with two or more usable languages.
        setViewVisibility(localeSpinner, formattedLocales.size() > 1);
        setViewVisibility(findViewById(R.id.languageSelectContainer), (formattedLocales.size() > 1));
        final CustomArrayAdapter<String> localeAdapter = new CustomArrayAdapter<>(
                this,
                R.layout.spinner_drop_down_row,
                R.layout.spinner_row,
                R.id.spinnerRow,
                formattedLocales
        );
        localeSpinner.setAdapter(localeAdapter);
        localeSpinner.setSelection(localeAdapter.getPosition(LocaleUtils.formatLocale(LocaleUtils.getLocale().toString())));
        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the language already in use does nothing, which also covers the callback
                // a Spinner fires for its initial selection.
                if (!locales.get(position).equals(LocaleUtils.getLocale().toString())) {
                    AppData.setString("IN_APP_LANGUAGE_SETTING", locales.get(position));
                    // The spinner shown by saveData stays up through getServerStrings and is
                    // hidden only when the whitelabel settings call ends, or when a step fails.
                    saveData(response -> getServerStrings());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	}

	private void resetReminders() {
	    // Cancels every reminder and schedules again only if reminders are enabled, so both
	    // reminder toggles share one rebuild.
	    ReminderUtils.cancelAllReminder(this);
        if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
            ReminderUtils.createReminder(this);
        }
    }
	
	private void loadData() { // load user SMS reminder, SMS offer and email receipt settings
		showSpinner(Strings.get(R.string.ow_fetching));
		// Switch states are read from AppData after the status call returns and are applied on the
		// UI thread.
		PRestService.getParkerStatus(() -> {
            hideSpinner();
            runOnUiThread(() -> {
                smsRemindersToggleSwitch.toggle(AppData.getBoolean("SMS_REMINDERS_ENABLED"), true);
                smsOffersToggleSwitch.toggle(AppData.getBoolean("SMS_OFFERS_ENABLED"), true);
                emailReceiptToggleSwitch.toggle(AppData.getBoolean("EMAIL_RECEIPT"), true);
            });
        });
	}

	private void saveData(final JSONCallback success) {
		showSpinner(Strings.get(R.string.ow_saving));
		// All three flags are sent together, so changing any one toggle submits the full current
		// state. AppData is updated before the request and is not rolled back on error.
		AppData.setBoolean("SMS_REMINDERS_ENABLED", smsRemindersToggleSwitch.isEnabled());
		AppData.setBoolean("SMS_OFFERS_ENABLED", smsOffersToggleSwitch.isEnabled());
		AppData.setBoolean("EMAIL_RECEIPT", emailReceiptToggleSwitch.isEnabled());
		PRestService.updateAccountInfo(
			new HashMap<String, String>() {{
				// Each flag is sent as "1" or "0".
				put("sendReminder", AppData.getBoolean("SMS_REMINDERS_ENABLED") ? "1" : "0");
				put("setSMSOffers", AppData.getBoolean("SMS_OFFERS_ENABLED") ? "1" : "0");
				put("emailReceipts", AppData.getBoolean("EMAIL_RECEIPT") ? "1" : "0");
			}}, success,
			errorResponse -> {
				hideSpinner();
				ViewUtils.showApiErrorMessage(errorResponse);
			}
		);
	}

	/**
	 * The default success callback only hides the spinner.
	 */
	private void saveData() {
		saveData(response -> {
			hideSpinner();
		});
	}
	
	private void checkPhoneNumberBeforeEnablingSMSReminders() {
		// Without a phone number, nothing is saved here. The dialog's action opens ProfileActivity
		// with enablingSMSReminders set, and the switch stays on.
		if (!AppData.getBoolean("HAS_PHONE_NUMBER")) { // no phone number
			new PDialog(this, Strings.get(R.string.ow_no_phone_number_title), Strings.get(R.string.ow_no_phone_number_message), () -> {
                Router.go(ProfileActivity.class, new HashMap<String, Object>() {{
                    put("enablingSMSReminders", true);
                }});
            }).show();
		} else { // phone number exists
			saveData();
		}
	}
	
	private void checkEmailBeforeEnablingEmailReceipts() {
		// Checks only that the key exists, not what it holds.
		if (!AppData.has("EMAIL_ADDRESS")) { // no email address
			new PDialog(this, Strings.get(R.string.ow_no_email_title), Strings.get(R.string.ow_no_email_message), () -> {
                Router.go(ProfileActivity.class, new HashMap<String, Object>() {{
                    put("enablingEmailReceipts", true);
                }});
            }).show();
		} else { // email address exists
			saveData();
		}
	}
	
	private void showSMSOffersTerms() {
		// Accepting the terms saves, and cancelling turns the offers switch back off.
		PDialog smsOffersDialog = new PDialog(
				this,
				Strings.get(R.string.ow_sms_offers_terms_title),
				Strings.get(R.string.ow_sms_offers_terms_message),
				this::saveData,
				() -> smsOffersToggleSwitch.toggle(false, true)
		);
		smsOffersDialog.setPositiveButtonText(Strings.get(R.string.continueword));
		smsOffersDialog.setNegativeButtonText(Strings.get(R.string.cancel));
		smsOffersDialog.show();
	}

	/**
	 * Retrieves localization strings that change depending on selected language.
	 */
	private void getServerStrings() {
		PRestService.getStrings(
				new HashMap<String, String>() {{
					put("version", "0.0");
				}},
				onSuccessResponse -> getWhitelabelAppSettings(),
				onNoStringsUpdateStatus -> getWhitelabelAppSettings(),
				onFailure -> {
					hideSpinner();
					ViewUtils.showApiErrorMessage(onFailure);
				}
		);
	}

	private void getWhitelabelAppSettings() {
		PRestService.getWhitelabelAppSettings(
				onDownloadSuccess -> {
					hideSpinner();
					try {
						// Stores the side menu links as JSON text. A missing field is ignored, and
						// navigation proceeds either way.
						AppData.setString("SIDEMENU_LINKS", onDownloadSuccess.getJSONObject("data").getJSONArray("sideMenuLinks").toString());
					} catch (JSONException | NullPointerException ignored) {}
					// Both outcomes reopen this screen from the root of the navigation stack.
					Router.goFromRoot(OptionsActivity.class);
				},
				onDownloadFailure -> {
					hideSpinner();
					Router.goFromRoot(OptionsActivity.class);
				}
		);
	}

}
