/*
 * Shows one active parking session and lets the user act on it. onCreate decides whether to start
 * a new or renewed session, or to load an existing one. Starting goes through a worker thread and
 * parseResponse. Stopping goes through parseStopParkingResponse, and loading through
 * loadCurrentParkingSession. Each path ends by reselecting selectedParkerSession and calling
 * updateUI. updateUI fetches server time to drive either a count-down or a count-up timer, then
 * rebuilds the details list and option buttons. A local EXTEND_EVENT broadcast refreshes the shown
 * session when its entry id matches, and onDestroy cancels both timers and sets activityDestroyed
 * so a late countdown finish shows no dialog.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.underscore.$;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPButton;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.ReminderUtils;
import com.veldavik.mobile.slidemenu.SlidingUpPanelLayout;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.GatedSessionController;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PValidation;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single parking session; the public methods taking a View have the signature Android
 * uses for layout onClick handlers, and they act on selectedParkerSession.
 */
public class SessionActivity extends PActivity {
	/**
	 * Passed only by onValidationClick; the card-update activities are started with request code
	 * 0, so only a validation result makes onActivityResult reload the session.
	 */
	private static final int VALIDATION_REQUEST_CODE = 1;
	private LinearLayout sessionDetails;
	/**
	 * Count-down for timed sessions; initCountDownTimer cancels and replaces it on every refresh,
	 * and onDestroy cancels it.
	 */
	private CountDownTimer durationTimer;
	private TextView durationTimerDaysString;
	private TextView durationTimerHoursString;
	private TextView durationTimerMinutesString;
	private TextView durationTimerSecondsString;
	/**
	 * Used only to hold a base time for open-ended sessions; the digits on screen are written by
	 * updateCountTimerDuration, which reads this chronometer's base every second.
	 */
	private Chronometer countUpTimer;
	/**
	 * java.util.Timer runs its task on its own thread, which is why the task posts each update to
	 * the UI thread.
	 */
	private Timer countUpRefreshTimer;
	private final int MILLISECONDS_IN_SECOND = 1000;
	/**
	 * Milliseconds until the exit time, set by startTimer from server time; it stays 0 until a
	 * server time has been parsed.
	 */
	private Long remainingTime = Long.parseLong("0");
	/**
	 * Milliseconds since the entry time, set by startTimer and used as the count-up starting point
	 * for open-ended sessions.
	 */
	private Long elapsedTime = Long.parseLong("0");
	private SlidingUpPanelLayout mSlidingUpPanelLayout;
	private TextView locationText;
	private TextView zoneText;
	private LinearLayout timeSectionDayView;
	private LinearLayout timeSectionViewDayHourPadding;
	private LinearLayout timeSectionViewMinuteSecondPadding;
	private LinearLayout timeSectionSecondView;
	/**
	 * Action string for the local broadcast registered in onCreate; a matching broadcast with a
	 * "parkerentryid" extra triggers a reload.
	 */
	private static final String EXTEND_EVENT = "EXTEND_EVENT";
	/**
	 * Set in onDestroy so a CountDownTimer that finishes afterwards does not open dialogs for this
	 * activity.
	 */
	private boolean activityDestroyed = false;
	/**
	 * Keeps the rate prompt to one showing per activity instance, because updateUI runs on every
	 * resume and every reload.
	 */
	private boolean rateAppDialogShown;
	private WebView zoneInfoWebView;
	/**
	 * The session on screen; it is null until onCreate or loadCurrentParkingSession picks one, and
	 * most option checks below treat null as "option off".
	 */
	private PSession selectedParkerSession;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built from the base context before the layout exists; only its base time is used, so it
		// never needs to be placed in the view tree.
		countUpTimer = new Chronometer(getBaseContext());
		super.onCreate(savedInstanceState);

		// On API 29 (Q) and later, content is laid out behind the navigation bar with stable
		// insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
		setContentView(R.layout.activity_session);
		
		setupUI(findViewById(R.id.parent));
		
		initComponents();
		// Registered for the whole lifetime of the activity, including while it is paused, and
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(EXTEND_EVENT));

		// A given entry id wins unless a renewal is in progress; it selects that cached session
		// and refreshes it with a spinner. For example, with the renew flag set and no start
		// attempt in flight, the third branch runs startParking even if "parkerentryid" is
		// present.
		if (!Session.isRenewParkingAttempt() && activityParams.containsKey("parkerentryid")){
			selectedParkerSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
			setSessionTitle();
			loadCurrentParkingSession(true);
		}else if (activityParams.getBoolean("show_fastpass_session", false)) {
			loadCurrentParkingSession(true);
		}
		else if ((Session.isStartParking() || Session.isRenewParkingAttempt()) && !Session.isStartParkingAttempt())
			startParking();
		else
			loadCurrentParkingSession(true);
	}
	/**
	 * Reloads only when the broadcast names the session on screen; the "isExtend" extra selects a
	 * reload that shows a spinner.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PLog.i("Broadcast received");
			if (intent.hasExtra("parkerentryid")){
				int entryID = intent.getIntExtra("parkerentryid", 0);
				// Broadcasts for other entry ids are ignored, so several sessions can each receive
				// their own updates.
				if (entryID == selectedParkerSession.getEntryId()) {
					PLog.i("parkerentry id matches from broadcast.. refreshing ");
					if (intent.hasExtra("isExtend"))
						loadCurrentParkingSession(true);
					else
						loadCurrentParkingSession();
				}
			}
		}
	};
	@Override
	public void onStart() {
		super.onStart();
		PLog.i("session activity started");
	}

	@Override
	public void onStop() {
		super.onStop();
		PLog.i("session activity stopped");
	}

	@Override
	public void onResume() {
		super.onResume();
		PLog.i("**** session activity resumed updating UI ****");
		// Each resume recreates reminders, refetches server time and restarts the timers, so the
		// display resyncs after the app was in the background.
		updateUI();
		if (zoneInfoWebView != null)
			zoneInfoWebView.onResume();
	}

	@Override
	public void onPause() {
		// The WebView is paused before the activity itself, so page scripts and timers stop while
		// the screen is hidden.
		if (zoneInfoWebView != null)
			zoneInfoWebView.onPause();
		super.onPause();
		// Hides any progress dialog so it is not left showing once the user leaves the screen.
		hideSpinner();
		PLog.i("session activity paused");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy and before the timers are cancelled, so a tick already queued
		// still sees the activity as destroyed.
		activityDestroyed = true;
		if (durationTimer != null)
			durationTimer.cancel();
		if (countUpRefreshTimer != null)
			countUpRefreshTimer.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		PLog.i("session activity destroyed");
	}

	/**
	 * Numbers the title by the session's position in the parked list. The first session (index 0
	 * gives 1) shows the plain title; the second gets " 2" appended. A session not found gives -1
	 * + 1 = 0, which also shows the plain title.
	 */
	private void setSessionTitle() {
		int sessionNumber = Session.getParkedSessions().indexOf(selectedParkerSession) + 1;
		setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.sm_active_session) + (sessionNumber > 1 ? " " + sessionNumber : ""));
	}

	/**
	 * Fleet apps skip card entry; the extra tells CardUpdateActivity that no card is on file.
	 */
	private void openPaymentActivity() {
		if (Whitelabel.isFleetApp())
			return;
		Intent intent = new Intent(this, CardUpdateActivity.class);
		intent.putExtra("missingCardOnFile",true);
		startActivityForResult(intent, 0);
	}

	/**
	 * Same as openPaymentActivity, plus a flag telling the card screen that the last charge was
	 * declined.
	 */
	private void openPaymentActivityOnDeclinedCardTransaction() {
		if (Whitelabel.isFleetApp())
			return;
		Intent intent = new Intent(this, CardUpdateActivity.class);
		intent.putExtra("missingCardOnFile",true);
		intent.putExtra("declinedCardTransaction",true);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PLog.i(getTag(), "on activity result called");
		// Only the validation screen's result reloads the session, so a newly applied discount
		// appears; results from the other activities started here are ignored.
		if (requestCode == VALIDATION_REQUEST_CODE)
			loadCurrentParkingSession();
	}

	/**
	 * The stop request runs on a new thread because PRestService.stopParking returns its PResponse
	 * directly; the parsing that follows also runs on that thread.
	 */
	private void stopParking() {
		PLog.i("call to stopParking()");
		showSpinner(Strings.get(R.string.sw_stop_parking));

		(new Thread(() -> {
			// hit App Server to stop parking
			PResponse response = PRestService.stopParking(Integer
					.toString(selectedParkerSession.getEntryId()));
			parseStopParkingResponse(response);
		})).start();
	}

	/**
	 * The result is picked in stages. A null body gives a generic error. A success status gives a
	 * "canceled" text, which the command "STOP" upgrades to a "stopped" text plus confirmation
	 * items. Any other status keeps the rate-calculation failure text, except STOP_PARKING_DENIED,
	 * which has its own text.
	 */
	private void parseStopParkingResponse(PResponse response) {
		JSONObject jsonResponse = response.response;

		hideSpinner();

		if (jsonResponse == null) {
			ViewUtils.showApiErrorMessage();
			return;
		}

		try {
			// These defaults are what the user sees for any failure code other than
			// STOP_PARKING_DENIED.
			String alertTitle = Strings.get(R.string.rate_calculation_failure_title);
			String alertMessage = Strings.get(R.string.rate_calculation_failure);

			if (jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
				String command = jsonResponse.getJSONObject("data").getString("command");

				alertTitle = Strings.get(R.string.parking_session_canceled_title);
				alertMessage = Strings.get(R.string.parking_session_canceled);

				if (command.equals("STOP")) {
					alertTitle = Strings.get(R.string.parking_session_stopped_title);
					alertMessage = Strings.get(R.string.parking_session_stopped);
					String confirmationItemsMessage = PConfirmationItem.messageBuilder(
							jsonResponse.getJSONObject("data").optJSONArray("confirmationitems")
					);

					// The confirmation block is appended after a blank line only when the builder
					// returned text, so an empty list leaves the stopped message unchanged.
					if (!"".equals(confirmationItemsMessage)) {
						alertMessage += "\n\n" + confirmationItemsMessage;
					}
				}

				// The action passed with the alert cancels this session's reminder and reloads
				// with noActive=true, so the next selection does not look up the stopped entry
				// again.
				ViewUtils.alert(this, alertTitle, alertMessage, new Thread(() -> {
					ReminderUtils.cancelReminder(
							SessionActivity.this,
							selectedParkerSession.getEntryId()
					);
					loadCurrentParkingSession(true, true);
				}));
			} else {
				// The error code is read twice: once through toString for the log and once by a
				// direct int cast at 269. The cast throws if the JSON value is not an Integer, and
				// the catch below then shows the generic error.
				PLog.i("error code received: "
						+ Integer.parseInt(jsonResponse.get("errorcode").toString()));

				if ((int) jsonResponse.get("errorcode") == PRestService.StatusCodes.STOP_PARKING_DENIED) {
					alertTitle = Strings.get(R.string.stop_parking_denied_title);
					alertMessage = Strings.get(R.string.stop_parking_denied);
				}

				ViewUtils.showApiErrorMessage(
						jsonResponse, alertTitle, alertMessage
				);
			}
		} catch (Exception e) {
			// Any missing JSON key or failed cast ends up here and shows the generic API error.
			e.printStackTrace();
			ViewUtils.showApiErrorMessage();
		}
	}

	private void startParking() {
		PLog.i("call to startParking()");
		// Session widgets stay hidden until parseResponse succeeds and calls showComponents.
		hideComponents();
		showSpinner(Strings.get(R.string.sw_start_parking));

		(new Thread(() -> {
			PResponse response = null;

			PZone currentlySelectedZone = Session.getZone();
			String logOffTimeInSeconds = null;

			Date exitTime = Session.getExitTime();
			Date entryTime = Session.getEntryTime();

			// A missing exit time means a duration-based start, which sends the duration in
			// seconds, with zero or negative values sent as "0". For example, -30 becomes "0" and
			// 3600 stays "3600". With an exit time, logOffTimeInSeconds stays null and the
			// date-time call is used.
			if (exitTime == null) {
				int durationInSeconds = Session.getDurationInSeconds();

				logOffTimeInSeconds = (durationInSeconds <= 0) ?
						Integer.toString(0) : Integer.toString(durationInSeconds);
			}

			// Marks a start as in flight; onCreate checks this flag before starting again, and
			// parseResponse clears it whatever the outcome.
			Session.setStartParkingAttempt(true);
			// A renewal sends the entry id of the session being renewed; a fresh start sends null.
			String entry_id = Session.isRenewParkingAttempt() ? String.valueOf(Session.getRenewParkingEntryId()) : null;
			// Zone type "1" takes the gated call with a ticket id. Otherwise a space number
			// selects space-based parking with null plate fields, and no space number selects
			// plate-based parking with a null space. The exit time then chooses startParking or
			// startParkingByDateTime, which gives four non-gated combinations.
			if (currentlySelectedZone.getZoneTypeId().equals("1"))
				response = PRestService.startGatedParking(Session.getPaymentOptions(), GatedSessionController.getInstance().getTicketId());
			else if (Session.getSpaceNumber() != null) {
				if (exitTime == null) {
					response = PRestService.startParking(currentlySelectedZone.getZoneNumber(),
							currentlySelectedZone.getZoneId(), Session.getSpaceNumber(), entry_id, null, null,
							entryTime, logOffTimeInSeconds, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
				} else {
					PLog.i("parking by date time" + exitTime);
					response = PRestService.startParkingByDateTime(currentlySelectedZone.getZoneNumber(),
							currentlySelectedZone.getZoneId(), Session.getSpaceNumber(), entry_id, null, null, entryTime, exitTime, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
				}
			} else if (exitTime == null) {
				response = PRestService.startParking(currentlySelectedZone.getZoneNumber(),
						currentlySelectedZone.getZoneId(), null, entry_id, Session.getLicensePlateState(), Session.getLicensePlateNumber(),
						entryTime, logOffTimeInSeconds, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
			} else {
				response = PRestService.startParkingByDateTime(currentlySelectedZone.getZoneNumber(),
						currentlySelectedZone.getZoneId(), null, entry_id, Session.getLicensePlateState(), Session.getLicensePlateNumber(),
						entryTime, exitTime, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
			}

			// Runs on the worker thread, like the stop path.
			parseResponse(response);
		})).start();
	}

	private void parseResponse(PResponse response) {
		// parse response from app server
		JSONObject jsonResponse = response.response;
		// Both attempt flags are cleared before the body is checked, so a null or failed response
		// still lets the user try again.
		Session.setStartParkingAttempt(false);
		Session.setRenewParkingAttempt(false);

		if (jsonResponse == null) {
			ViewUtils.showApiErrorMessage();
			return;
		}

		try {
			// Only a boxed Integer equal to 200 counts as success, because equals compares against
			// an int literal autoboxed to Integer.
			if (jsonResponse.get("status").equals(200)) {
				Session.setStartParking(false);
				// The park counter drives the rate-app prompt in updateUI and the profile prompt
				// in onHelpOverlayClicked.
				AppData.setInt("NUMBER_OF_TIMES_PARKED", AppData.getInt("NUMBER_OF_TIMES_PARKED") + 1);
				// Clears the id that onExtendParkingClick created, so the next extend gets a fresh
				// one.
				SessionHelper.setTransactionUuid(null);
				showComponents();
				// Reloads without a spinner, because the start spinner is still showing and
				// hideSpinner runs in the status callback.
				loadCurrentParkingSession();
			} else {
				hideSpinner();
				PLog.i("error code received: "
						+ Integer.parseInt(jsonResponse.get("errorcode")
						.toString()));
				int errorCode = (int) jsonResponse.get("errorcode");
				// Shared by the three card failures (CARD_NOT_ACCEPTED, DECLINED,
				// TRANSACTION_ERROR), so fleet users see wording without card advice.
				String authErrorMessage = Whitelabel.isFleetApp() ? Strings.get(R.string.csa_sp_auth_error_fleet) : Strings.get(R.string.csa_sp_auth_error);
				// Each known code sets its own title, message and follow-up action; most
				// follow-ups return to zone entry so the user can adjust the request.
				switch (errorCode) {
					case PRestService.StatusCodes.FAMILY_WALLET_INSUFFICIENT_FUNDING:
						PLog.i("Error code invalid family wallet funding: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.csa_sp_family_funding_error_title),
								Strings.get(R.string.csa_sp_family_funding_error),
								Utils::goToZoneEntry
						);
						break;
					case PRestService.StatusCodes.ZONECASH_PAYMENT_FAILURE:
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.sp_zonecash_payment_error_title),
								Strings.get(R.string.sp_zonecash_payment_error_message),
								this::openZoneCashDetailActivity
						);
						break;
					case PRestService.StatusCodes.INSUFFICIENT_BALANCE_RECHARGE_DISABLED:
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.zc_insufficient_balance),
								Strings.get(R.string.zc_insufficient_balance_no_recharge),
								this::openZoneCashDetailActivity
						);
						break;
					case PRestService.StatusCodes.ZONECASH_AUTO_RECHARGE_DISABLED:
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.error),
								Strings.get(R.string.zc_insufficient_balance_no_recharge),
								Utils::goToZoneEntry
						);
						break;
					case PRestService.StatusCodes.NO_PAYMENT_CARD:
						PLog.i("Error code no payment card: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.csa_no_card_error_title),
								Strings.get(R.string.csa_sp_card_error),
								() -> {
							// When the operator allows only zone cash (setting value 1), the fix
							// is to fund that account; otherwise the user is sent to add a card.
							if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()
									== 1)
								openZoneCashDetailActivity();
							else
								openPaymentActivity();
						}
						);
						break;
					case PRestService.StatusCodes.CARD_NOT_ACCEPTED:
						PLog.i("Error code transaction error: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.csa_sp_auth_error_title),
								authErrorMessage,
								() -> {
									// Fleet apps get the dialog with no follow-up; the other apps
									// choose between zone cash and a card as in the no-card case.
									if (!Whitelabel.isFleetApp()) {
										if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()
												== 1)
											openZoneCashDetailActivity();
										else
											openPaymentActivity();
									}
								}
						);
						break;
					case PRestService.StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED:
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.fleet_membership_required_dialog_title),
								Strings.get(R.string.fleet_membership_required_dialog_message),
								() -> {
									// Logs the user out after the membership dialog.
									LoginUtils.logout();
								}
						);
						break;
					case PRestService.StatusCodes.DECLINED:
						PLog.i("Error code transaction error: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.csa_sp_auth_error_title),
								authErrorMessage,
								() -> {
									if (!Whitelabel.isFleetApp()) {
										if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()
												== 1)
											openZoneCashDetailActivity();
										else
											openPaymentActivityOnDeclinedCardTransaction();
									}
								}
						);
						break;
					case PRestService.StatusCodes.TRANSACTION_ERROR:
						PLog.i("Error code transaction error: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.csa_sp_auth_error_title),
								authErrorMessage,
								() -> {
									if (!Whitelabel.isFleetApp()) {
										if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()
												== 1)
											openZoneCashDetailActivity();
										else
											openPaymentActivity();
									}
								}
						);
						break;
					case PRestService.StatusCodes.INVALID_SPACE:
						PLog.i("Error code invalid space: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.csa_sp_space_error_title),
								Strings.get(R.string.csa_sp_space_error),
								Utils::goToZoneEntry
						);
						break;
					case PRestService.StatusCodes.INVALID_PARKING_SESSION:
						PLog.i("Error code invalid session: " + errorCode);
						// No dialog is shown; the session is reloaded so the screen shows whatever
						// the server now reports.
						loadCurrentParkingSession();
						break;
					case PRestService.StatusCodes.MIN_PARK_TIME_ERROR:
						PLog.i("Error code min park time error: " + errorCode);
						// A dialog appears only when the server sent the minimum; without that
						// key, this branch shows nothing beyond the already hidden spinner.
						if (((JSONObject) jsonResponse.get("data"))
								.has("minparkingtimeinmins")) {
							String minParkingInMinutes = ((JSONObject) jsonResponse
									.get("data"))
									.get("minparkingtimeinmins").toString();
							ViewUtils.showApiErrorMessage(
									jsonResponse,
									Strings.get(R.string.csa_sp_duration_error_title),
									Strings.get(R.string.csa_sp_duration_min_error,
											minParkingInMinutes),
									Utils::goToZoneEntry
							);
						}
						break;
					case PRestService.StatusCodes.MAX_PARK_TIME_ERROR:
						PLog.i("Error code max time error: " + errorCode);
						if (((JSONObject) jsonResponse.get("data"))
								.has("maxparkingtimeinsecs")) {
							String maxParkingInSeconds = ((JSONObject) jsonResponse
									.get("data"))
									.get("maxparkingtimeinsecs").toString();

							// Integer division truncates to whole minutes: 5400 seconds gives 90,
							// and 59 seconds gives 0.
							Integer maxParkingInMinutes = Integer
									.parseInt(maxParkingInSeconds) / 60;

							ViewUtils.showApiErrorMessage(
									jsonResponse,
									Strings.get(R.string.csa_sp_duration_error_title),
									Strings.get(R.string.csa_sp_duration_max_error,
											ViewUtils.toWords(maxParkingInMinutes)),
									Utils::goToZoneEntry
							);
						}
						break;
					case PRestService.StatusCodes.SPACE_LOCKOUT: {
						PLog.i("Error code space lockout: " + errorCode);
						String lockoutMsg;
						String lockoutTitle;

						// Server-supplied lockout text is used when present, and lockouttitle must
						// then also be present or getString throws into the catch. Otherwise the
						// local zone-lock message is shown under the space-lock title.
						if (((JSONObject) jsonResponse.get("data")).has("lockoutmessage")) {
							lockoutMsg = ((JSONObject) jsonResponse.get("data")).getString("lockoutmessage");
							lockoutTitle = ((JSONObject) jsonResponse.get("data")).getString("lockouttitle");
						} else {
							lockoutMsg = Strings.get(R.string.csa_sp_zone_lock_error);
							lockoutTitle = Strings.get(R.string.csa_sp_space_lock_error_title);
						}

						ViewUtils.showApiErrorMessage(
								jsonResponse,
								lockoutTitle,
								lockoutMsg,
								Utils::goToZoneEntry
						);

						break;
					}
					case PRestService.StatusCodes.ZONE_LOCKOUT: {
						PLog.i("Error code zone lockout: " + errorCode);
						String lockoutMsg;
						String lockoutTitle;

						// Same rule as the space lockout, but the fallback title is the zone-lock
						// title.
						if (((JSONObject) jsonResponse.get("data")).has("lockoutmessage")) {
							lockoutMsg = ((JSONObject) jsonResponse.get("data")).getString("lockoutmessage");
							lockoutTitle = ((JSONObject) jsonResponse.get("data")).getString("lockouttitle");
						} else {
							lockoutMsg = Strings.get(R.string.csa_sp_zone_lock_error);
							lockoutTitle = Strings.get(R.string.csa_sp_zone_lock_error_title);
						}

						ViewUtils.showApiErrorMessage(
								jsonResponse,
								lockoutTitle,
								lockoutMsg,
								Utils::goToZoneEntry
						);

						break;
					}
					case PRestService.StatusCodes.REPARK_SPACE_TIME:
						PLog.i("Error code repark space time: " + errorCode);
						if (((JSONObject) jsonResponse.get("data"))
								.has("reparktime")) {
							String strReparkValue = ((JSONObject) jsonResponse
									.get("data"))
									.get("reparktime").toString();

							// Converts the repark wait from seconds to whole minutes; for example,
							// "1800" becomes "30".
							String strReparkValueInMin = getTimeInMinutes(strReparkValue);
							ViewUtils.showApiErrorMessage(
									jsonResponse,
									Strings.get(R.string.csa_zone_repark_error_title),
									Strings.get(R.string.sw_repark_time_error,
											strReparkValueInMin),
									Utils::goToZoneEntry
							);
						}
						break;
					case PRestService.StatusCodes.REPARK_ZONE_TIME:
						PLog.i("Error code repark zone time: " + errorCode);
						if (((JSONObject) jsonResponse.get("data"))
								.has("reparktime")) {
							String strReparkValue = ((JSONObject) jsonResponse
									.get("data"))
									.get("reparktime").toString();
							String strReparkValueInMin = getTimeInMinutes(strReparkValue);
							ViewUtils.showApiErrorMessage(
									jsonResponse,
									Strings.get(R.string.csa_zone_repark_error_title),
									Strings.get(R.string.sw_repark_time_error,
											strReparkValueInMin),
									Utils::goToZoneEntry
							);
						}
						break;
					case PRestService.StatusCodes.QUOTED_PRICES_EXPIRED:
						PLog.i("Error code quoted prices expired: " + errorCode);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.sa_quoted_time_expired_title),
								Strings.get(R.string.sa_quoted_time_expired_message),
								() -> ParkingSessionUtils.cancelTransaction(null)
						);
						break;
					case PRestService.StatusCodes.BLACKLISTED_PARKER:
						// The company name resource fills the placeholder in the blacklist
						// message.
						String companyName = Strings.get(R.string.company_name);
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.blacklist_title),
								Strings.get(R.string.blacklist_message,
										companyName),
								Utils::goToZoneEntry
						);
						break;
					default:
						PLog.i("Error code default: " + errorCode);
						ViewUtils.showApiErrorMessage(jsonResponse,
								Utils::goToZoneEntry);
						break;
				}
				PLog.i("Error code processed: " + errorCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure in the error branch falls back to the generic message and then
			// zone entry.
			ViewUtils.showApiErrorMessage(null, Utils::goToZoneEntry);
		}
	}


	/**
	 * The account id comes from the whitelabel zone-cash account when the operator allows only
	 * zone cash and that account exists. Otherwise it comes from the picked offer, and when
	 * neither exists no id is sent. Unlike the card screen, this screen is not started for a
	 * result and this activity finishes.
	 */
	private void openZoneCashDetailActivity(){
		if (Whitelabel.isFleetApp())
			return;

		Intent intent = new Intent(this, ZoneCashDetailActivity.class);
		if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()
				== 1 && Session.getWhitelabelZoneCashAccount() != null)
			intent.putExtra("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
		else if (SessionHelper.getPickedOffer() != null)
			intent.putExtra("zoneCashAccountId", SessionHelper.getPickedOffer().getId());

		this.startActivity(intent);
		this.finish();
	}

	@Override
	public void navigateBack() {
		// Back first closes an open options panel and leaves the screen only on a second press.
		if (mSlidingUpPanelLayout.isExpanded())
			mSlidingUpPanelLayout.collapse();
		else
			super.navigateBack();
	}

	public void onSessionOptionsClick(View view) {
		if (mSlidingUpPanelLayout.isExpanded())
			mSlidingUpPanelLayout.collapse();
		else
			mSlidingUpPanelLayout.expand();
	}

	/**
	 * The placeholder is replaced with fixed text. Continuing opts in directly when a phone number
	 * is already stored; otherwise it first asks for one.
	 */
	private void showSMSOffersTerms() {
		runOnUiThread(() -> {
			String message = Strings.get(R.string.ow_sms_offers_terms_message).replace("%1$s", "the website for full details") + "\n\n";
			PDialog dialog = new PDialog(this, Strings.get(R.string.ow_sms_offers_terms_title), message, () -> {
				if (AppData.getBoolean("HAS_PHONE_NUMBER"))
					updateAccountInfo(true, null);
				else
					showPhoneInputDialog();
			}, null);
			dialog.setPositiveButtonText(Strings.get(R.string.continueword));
			dialog.setNegativeButtonText(Strings.get(R.string.cancel));
			dialog.show();
		});
	}

	/**
	 * "Yes" goes on to the terms dialog, while "No" records the opt-out right away with no phone
	 * number.
	 */
	private void showSMSOfferPopup() {
		runOnUiThread(() -> {
			PDialog dialog = new PDialog(
				this,
				Strings.get(R.string.zw_sms_offer_prompt_title),
				Strings.get(R.string.zw_sms_offer_prompt_message),
				this::showSMSOffersTerms,
				() -> updateAccountInfo(false, null)
			);
			dialog.setPositiveButtonText(Strings.get(R.string.yes));
			dialog.setNegativeButtonText(Strings.get(R.string.no));
			dialog.show();
		});
	}

	@SuppressLint("InflateParams")
	private void showPhoneInputDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialog_enter_phone, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
			.findViewById(R.id.userPhoneInput);

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("Update",
				(dialog, id) -> {
					// The number is checked by checkPhoneNumber before anything is sent, so only
					// digit-only input reaches updateAccountInfo.
					String phoneNumber = userInput.getText().toString();
					if (this.checkPhoneNumber(phoneNumber))
						updateAccountInfo(true, phoneNumber);
					else{
						this.runOnUiThread(()-> {
							ViewUtils.toast(this, Strings.get(R.string.zw_phone_error_invalid),Toast.LENGTH_SHORT);
							showPhoneInputDialog();
						});

					}
				})
			.setNegativeButton("Cancel",
				(dialog,id) -> {
					dialog.cancel();
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Sends the opt-in flag as "1" or "0" and adds the phone number only when one was entered. The
	 * map is an anonymous HashMap subclass filled in its initializer.
	 */
	private void updateAccountInfo(boolean setSMSOffers, String phoneNumber) {
		PRestService.updateAccountInfo(
			new HashMap<String, String>() {{
				put("setSMSOffers", setSMSOffers ? "1" : "0");
				if (phoneNumber != null) put("phoneNumber", phoneNumber);
			}},
			response -> ViewUtils.toast(this, Strings.get(R.string.ow_save_success_message), Toast.LENGTH_SHORT),
			ViewUtils::showApiErrorMessage
		);
	}

	/**
	 * Accepts only a non-empty run of ASCII digits; for example, "12345" passes, while "12-34" or
	 * "+12" fail.
	 */
	private boolean checkPhoneNumber(String number){
		if (!number.isEmpty()){
			String regex = "\\d+";
			return number.matches(regex);
		}
		return false;
	}

	public void onStopParkingClick(View view) {
		collapseSessionOptions();
		// Stopping only happens after the user confirms; cancelling the dialog does nothing.
		ViewUtils.alertOkCancel(this, Strings.get(R.string.stop_parking_confirmation_title), Strings.get(R.string.stop_parking_confirmation), () -> {
			PLog.i(getTag(), "Stop Parking called");
			stopParking();
		}, null);
	}

	/**
	 * Must run after setContentView, since every lookup here reads the inflated layout; the timer
	 * text views found here are later written on every tick.
	 */
	private void initComponents() {
		setMenuEnabled(true);
		mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidinguppanel);
		mSlidingUpPanelLayout.setInterceptingPanelEvents(true);
		// The options view becomes the drag handle at the panel_height dimension;
		// updateSessionOptionsUI removes it when the compact panel is used.
		mSlidingUpPanelLayout.setDraggerView(findViewById(R.id.session_options), getResources().getDimensionPixelSize(R.dimen.panel_height));
		mSlidingUpPanelLayout.setMaxContentHeightRatio(0.74f);

		locationText = (TextView) findViewById(R.id.locationText);
		zoneText = (TextView) findViewById(R.id.zoneText);
		sessionDetails = (LinearLayout) findViewById(R.id.sessionDetails);

		timeSectionDayView = (LinearLayout) findViewById(R.id.timeSectionDayView);
		timeSectionViewDayHourPadding = (LinearLayout) findViewById(R.id.timeSectionViewDayHourPadding);
		timeSectionViewMinuteSecondPadding = (LinearLayout) findViewById(R.id.timeSectionViewMinuteSecondPadding);
		timeSectionSecondView = (LinearLayout) findViewById(R.id.timeSectionSecondView);

		durationTimerDaysString = (TextView) findViewById(R.id.durationTimerDays);
		durationTimerHoursString = (TextView) findViewById(R.id.durationTimerHours);
		durationTimerMinutesString = (TextView) findViewById(R.id.durationTimerMinutes);
		durationTimerSecondsString = (TextView) findViewById(R.id.durationTimerSeconds);

		Typeface font = ViewUtils.getHelpTypeFace(getApplicationContext());
		((TextView)findViewById(R.id.overlay_header)).setTypeface(font);
		((TextView)findViewById(R.id.overlay_description)).setTypeface(font);
		((TextView)findViewById(R.id.overlay_tap_to_close)).setTypeface(font);
		((TextView)findViewById(R.id.overlay_options)).setTypeface(font);
	}

	@SuppressLint("SimpleDateFormat")
	private void updateUI() {
		runOnUiThread(() -> {
			try {
				setSessionTitle();
				// Reminders are cancelled and recreated on each refresh so they follow the latest
				// session times.
				ReminderUtils.cancelAllReminder(SessionActivity.this);
				ReminderUtils.createReminder(SessionActivity.this);

				// The timers use the server clock, so a wrong device clock does not change the
				// remaining time shown.
				PRestService.getServerTime(response -> {
					try {
						startTimer(response.getString("servertime"));
					} catch (JSONException e) {
						e.printStackTrace();
						ViewUtils.showApiErrorMessage();
					}
				}, ViewUtils::showApiErrorMessage);

				// Detail rows are rebuilt from scratch each time, so repeated refreshes do not
				// duplicate them.
				sessionDetails.removeAllViews();

				if (selectedParkerSession != null && selectedParkerSession.getConfirmationItems().size() > 0) {
					LayoutInflater inflater = LayoutInflater.from(this);
					Typeface labelFont = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
					Typeface valueFont = ViewUtils.getDefaultTypeFace(getApplicationContext());

					for (PConfirmationItem confirmItem : selectedParkerSession.getConfirmationItems()) {
						View view = inflater.inflate(R.layout.session_detail_item, null);
						TextView label = (TextView) view.findViewById(R.id.label);
						label.setTypeface(labelFont);
						TextView value = (TextView) view.findViewById(R.id.value);
						value.setTypeface(valueFont);
						label.setText(confirmItem.getLabel());
						// A value that starts with an image tag is shown as a fixed payment-method
						// label instead of raw markup.
						if (confirmItem.getValue().startsWith("<img src="))
							value.setText(Strings.get(R.string.payment_method_paypal));
						else
							value.setText(confirmItem.getValue());
						sessionDetails.addView(view);
					}
				}

				// Zone label rules: no session gives empty strings. The "no_parent" setting pairs
				// the zone name with the parent number, as the code reads. Any other setting
				// prefers the parent name and number, each falling back to the zone's own value
				// when null.
				String zname;
				String znumber;
				if (selectedParkerSession == null) {
					zname = "";
					znumber = "";
				} else if (MobileApp.getOperatorSettings().getRecentZonesType().equals("no_parent")) {
					zname = selectedParkerSession.getZoneName();
					znumber = selectedParkerSession.getZoneparentnumber();
				} else {
					//If you are setting up parents then use the parent name if available - if not use the original zone name
					if (selectedParkerSession.getZoneparentname() == null)
						zname = selectedParkerSession.getZoneName();
					else
						zname = selectedParkerSession.getZoneparentname();
					if (selectedParkerSession.getZoneparentnumber() == null)
						znumber = selectedParkerSession.getZoneNumber();
					else
						znumber = selectedParkerSession.getZoneparentnumber();

				}
				if (selectedParkerSession != null) {
					locationText.setText(Strings.get(R.string.sa_parking_location, selectedParkerSession.getCity(), selectedParkerSession.getState()));
					// Whitelabels with a single zone number leave the zone line unset.
					if (!Whitelabel.hasSingleZoneNumber())
						zoneText.setText(Strings.get(R.string.sa_parking_zone, zname, znumber));
				}
				// The prompt appears when the park count is exactly 2, or a positive multiple of 5
				// after "remind me later". For example, 10 with the flag set prompts, and 10
				// without it does not. It never appears once RATED_THE_APP is set.
				if (!AppData.getBoolean("RATED_THE_APP") && !rateAppDialogShown) {
					int parkedCount = AppData.getInt("NUMBER_OF_TIMES_PARKED");
					boolean remindMeLater = AppData.getBoolean("REMIND_ME_LATER");
					if (parkedCount == 2 || (parkedCount > 0 && parkedCount % 5 == 0 && remindMeLater)) {
						rateAppDialogShown = true;
						rateThisApp();
					}
				}
				// Overlay text: the extend hint, a discount hint only when validation applies,
				// then any numbered extra info strings.
				String overlayOptionsString = Strings.get(R.string.sh_extend_your_stay).trim();
				if (isValidationEnabled())
					overlayOptionsString += " " + Strings.get(R.string.sh_discount_your_parking).trim();

				overlayOptionsString += getAdditionalSessionInfo();

				setViewText(findViewById(R.id.overlay_options), overlayOptionsString);

				// Option buttons and the help overlay depend on session data, so they are skipped
				// while no session is selected.
				if (selectedParkerSession != null) {
					updateSessionOptionsUI();
					showHelpOverlay();
				}

				// Offered only when the operator and the session's zone both enable SMS offers and
				// the user has not enabled them yet; it is asked again on each refresh until one
				// of those changes.
				if (MobileApp.getOperatorSettings().isSMSOffersEnabled()
						&& selectedParkerSession != null
						&& selectedParkerSession.getZoneInfo().getSMSOffersStatus().equals("1")
						&& !AppData.getBoolean("SMS_OFFERS_ENABLED")
				)
					showSMSOfferPopup();

			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Appends string resources sh_additional_info_1, _2 and so on, each after a blank line,
	 * stopping at the first missing number. If _1 and _2 exist and _3 does not, two blocks are
	 * added; if _1 is missing, the result is empty.
	 */
	private String getAdditionalSessionInfo() {
		String additionalSessionInfo = "";
		int seriesNumber = 1;

		while (Strings.isPresent("sh_additional_info_" + seriesNumber)) {
			additionalSessionInfo += "\n\n" + Strings.get("sh_additional_info_" + seriesNumber).trim();
			seriesNumber++;
		}

		return additionalSessionInfo;
	}

	/**
	 * Needs a non-null selectedParkerSession; updateUI only calls it under that check.
	 */
	private void updateSessionOptionsUI() {

		// Zone type "6" relabels both info buttons with the space-info title.
		if (selectedParkerSession.getZoneInfo().getZoneTypeId().equals("6")){
			String spaceInfoButtonText = Strings.get(R.string.sw_space_info_button_title);
			((PPButton) findViewById(R.id.zoneInfoButton)).setText(spaceInfoButtonText);
			((PPButton) findViewById(R.id.btnZoneInfoOnly)).setText(spaceInfoButtonText);
		}

		// The sliding panel is used when stop or discount is available and the session is not
		// QR-gated. Otherwise the drag handle is removed and the compact row is shown.
		if (shutterPanelEnabled()) {
			setViewVisibility(findViewById(R.id.session_options), true);
			setViewVisibility(findViewById(R.id.zoneInfoButton), infoOptionEnabled());
			setViewVisibility(findViewById(R.id.btnExtendParking), extendOptionEnabled());
			setViewVisibility(findViewById(R.id.btnValidateParking), discountOptionEnabled());
			setViewVisibility(findViewById(R.id.btnStopParking), stopOptionEnabled());
			setViewVisibility(findViewById(R.id.btnUpdateAdditionalInfo), isUpdateAdditionalInfoOptionEnabled());
		} else {
			mSlidingUpPanelLayout.setDraggerView(null, 0);
			setViewVisibility(findViewById(R.id.panelCompact), true);
			// Because infoOptionEnabled is always true, the standalone info button shows exactly
			// when extend is off and the session is not QR-gated. With extend on, the compact info
			// button sits beside it instead.
			setViewVisibility(findViewById(R.id.btnZoneInfoOnly), infoOptionEnabled() && !extendOptionEnabled() && !isQrGatedSession());
			setViewVisibility(findViewById(R.id.btnZoneInfoCompact), infoOptionEnabled() && extendOptionEnabled());
			setViewVisibility(findViewById(R.id.btnExtendParkingCompact), extendOptionEnabled());
			setViewVisibility(findViewById(R.id.btnUpdateAdditionalInfoCompact), isUpdateAdditionalInfoOptionEnabled());
		}
		// QR-gated sessions also get the exit-garage button and the embedded zone info page.
		if (isQrGatedSession()) {
			String buttonText = Strings.get(R.string.qrgated_exit_garage_button_title);
			PPButton exitGarageButton = (PPButton) findViewById(R.id.btnExitGarage);
			exitGarageButton.setText(buttonText);
			exitGarageButton.setVisibility(View.VISIBLE);
			setupWebview();

		}
		// Renewal is shown only when the operator setting is enabled, whatever the session type.
		setViewVisibility(findViewById(R.id.renewButton), Whitelabel.getOperatorSettings().isEnabled("allow_parking_session_renewal"));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebview(){
		runOnUiThread(() -> {
			String url = PRestService.getApiBaseUrl();
			url += "getzoneinfowebviewcontent" + "?zoneid=" + selectedParkerSession.getZoneId() + "&operator_id="+ selectedParkerSession.getOperatorId() + "&locale="+ LocaleUtils.getLocale();


			zoneInfoWebView = (WebView) findViewById(R.id.zoneInfoWebView);
			zoneInfoWebView.setWebViewClient(new WebViewClient() {
												 @Override
												 public void  onPageFinished(WebView view, String url) {
													 view.setVisibility(View.VISIBLE);
												 }
												 @Override
												 public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
													 handler.cancel();
												 }
											 }
			);

			zoneInfoWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					ViewUtils.alert(MobileApp.getActivityContext(), "", message);
					result.cancel();
					return true;
				}
			});
			zoneInfoWebView.getSettings().setJavaScriptEnabled(true);
			zoneInfoWebView.getSettings().setDefaultTextEncodingName("utf-8");
			zoneInfoWebView.loadUrl(url);
		});
	}

	/**
	 * QR-gated sessions never use the sliding panel, even when stop or discount is allowed.
	 */
	private boolean shutterPanelEnabled() {
		return (stopOptionEnabled() || discountOptionEnabled()) &&
				!isQrGatedSession();
	}

	private boolean infoOptionEnabled() {
		return true;
	}

	/**
	 * Open-ended sessions have no exit time to push back, so extension is off for them whatever
	 * the zone allows.
	 */
	private boolean extendOptionEnabled() {
		return selectedParkerSession != null && selectedParkerSession.getZoneInfo().isExtensionsEnabled() && !isOpenEndedSession();
	}

	private boolean discountOptionEnabled() {
		// Discount is offered only while no validated amount exists; after a validation of, say,
		// 500 cents the button hides.
		return isValidationEnabled() && getValidatedAmount() == 0;
	}

	private boolean stopOptionEnabled() {
		return selectedParkerSession != null && selectedParkerSession.getZoneInfo().getEnableStopParking() == 1;
	}

	private boolean isUpdateAdditionalInfoOptionEnabled() {
		return Whitelabel.isFleetApp() && selectedParkerSession != null && selectedParkerSession.getAdditionalInfoItems().size() > 0;
	}

	private boolean isValidationEnabled() {
		return selectedParkerSession != null
				&& selectedParkerSession.getOperatorSettings() != null
				&& selectedParkerSession.getOperatorSettings().isValidationEnabled()
				&& selectedParkerSession.getZoneInfo() != null
				&& selectedParkerSession.getZoneInfo().getEnablevalidation() == 1;
	}

	private boolean isFastPassSession() {
		// Entry/exit types "fastpass" and "qrgated", and zone type "1", mark the session kinds
		// that count up instead of down.
		return selectedParkerSession != null && selectedParkerSession.getEntryExitType().equals("fastpass");
	}

	private boolean isGatedSession() {
		return selectedParkerSession != null && selectedParkerSession.getZoneInfo().getZoneTypeId().equals("1");
	}

	private boolean isQrGatedSession() {
		return selectedParkerSession != null && selectedParkerSession.getEntryExitType().equals("qrgated");
	}

	/**
	 * Open-ended sessions show elapsed time in startTimer and cannot be extended.
	 */
	private boolean isOpenEndedSession() {
		return isFastPassSession() || isGatedSession() || isQrGatedSession();
	}

	private void rateThisApp() {
		// There are three outcomes: rating and declining both set RATED_THE_APP and clear the
		// reminder flag, while "later" sets REMIND_ME_LATER, which turns on the every-fifth-park
		// rule in updateUI.
		ViewUtils.rateTheAppDialog(this, Strings.get(R.string.ratethisapp_title), Strings.get(R.string.ratethisapp_message), () -> {
			PLog.i("user rating the app");
			AppData.setBoolean("RATED_THE_APP", true);
			AppData.remove("REMIND_ME_LATER");
			try {
				// The store link comes from the session's operator settings; any failure to build
				// or launch the intent is printed and ignored.
				if (selectedParkerSession.getOperatorSettings() != null) {
					Intent i = new Intent( "android.intent.action.VIEW" );
					i.setData(Uri.parse(selectedParkerSession.getOperatorSettings().getAndroidAppStoreURL()));
					startActivity(i);
				} else {
					PLog.i("couldn't get operator settings / app store url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, () -> {
			PLog.i("user doesn't want to rate the app");
			AppData.setBoolean("RATED_THE_APP", true);
			AppData.remove("REMIND_ME_LATER");
		}, () -> {
			PLog.i("user chose to remind later");
			AppData.setBoolean("REMIND_ME_LATER", true);
		});
	}

	private void updateProfile(){
		// "Yes" opens the profile screen; "later" only logs.
		PDialog dialog = new PDialog(
				this,
				Strings.get(R.string.sa_update_email_notification_title),
				Strings.get(R.string.sa_update_email_notification_message),
				() -> {
					Intent intent = new Intent(this, ProfileActivity.class);
					startActivity(intent);
				},
				() -> PLog.i("user chose to do it later")
		);
		dialog.setPositiveButtonText(Strings.get(R.string.sa_update_email_yes));
		dialog.setNegativeButtonText(Strings.get(R.string.sa_update_email_no));
		dialog.show();
	}

	private void loadCurrentParkingSession() {
		loadCurrentParkingSession(false, false);
	}

	private void loadCurrentParkingSession(boolean withSpinner) {
		loadCurrentParkingSession(withSpinner, false);
	}

	/**
	 * After a successful status call, a normal reload looks up the current entry id again. With no
	 * session yet, or with noActive set, it picks the spark session, else the last parked one, and
	 * writes that id into this activity's intent. No active sessions return to zone entry, and a
	 * failure shows the error and then finishes.
	 */
	private void loadCurrentParkingSession(boolean withSpinner, boolean noActive) {
		PLog.i("---- Load current parking session----");
		if (withSpinner)
			showSpinner(Strings.get(R.string.sw_refresh_parking_dialog));
		PRestService.getParkerStatus(
				onSuccess -> {
					hideSpinner();
					if (selectedParkerSession != null && !noActive)
						selectedParkerSession = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
					else {
						selectedParkerSession = ParkingSessionUtils.getSparkSession();
						if (selectedParkerSession == null)
							selectedParkerSession = $.last(Session.getParkedSessions());
						getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
					}
					updateUI();
				},
				onNoActiveSessions -> {
					hideSpinner();
					Utils.goToZoneEntry();
				},
				onFailure -> {
					hideSpinner();
					ViewUtils.showApiErrorMessage(onFailure, this::finish);
				});
	}

	/**
	 * A new transaction id is created for each extend attempt; parseResponse clears it after a
	 * successful start.
	 */
	public void onExtendParkingClick(View view) {
		sendAnalyticsEvent(
				new HitBuilders.EventBuilder()
						.setCategory("session_screen")
						.setAction("button_click")
						.setLabel("extend_parking")
						.setValue(view.getId())
						.build()
		);
		SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
		extendParking();
		collapseSessionOptions();
	}

	private void extendParking() {
		int extendMinutesLeft;

		try {
			// The session length in minutes is (exit - entry) / 60000. For example, 12:00 to 13:30
			// gives 90.
			long currentParkingDurationInMinutes = (ViewUtils
					.getDateFromMysqlDateTime(
							selectedParkerSession.getExitTime())
					.getTime() - ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntryTime()).getTime()) / 60000L;
			int zoneMaxParkingTimeInMins = Integer.parseInt(selectedParkerSession.getZoneMaxParkingTimeInSecs()) / 60;
			// A zone maximum of 0 uses the fixed value 142560 in place of a computed remainder;
			// otherwise the remainder is maximum minus current length. For example, a 7200-second
			// maximum is 120 minutes, so a 90-minute session leaves 30.
			if (zoneMaxParkingTimeInMins == 0) {
				extendMinutesLeft = 142560;
			} else
				extendMinutesLeft = (int) (zoneMaxParkingTimeInMins - currentParkingDurationInMinutes);

			// Session zone and plate are set only when the calculation succeeds, so the rate
			// shortcuts request works on this session.
			Session.setZone(selectedParkerSession.getZoneInfo());
			Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());

			PLog.i("current Parking duration in mins = "
					+ currentParkingDurationInMinutes);
			PLog.i("zone max time in mins = " + zoneMaxParkingTimeInMins);

		} catch (NullPointerException e) {
			e.printStackTrace();
			// A missing time or zone value ends in the same max-time alert as a zero remainder.
			extendMinutesLeft = 0;
		}
		// Only a remainder of exactly 0 shows the alert; any other value goes on to the rate
		// shortcuts.
		if (extendMinutesLeft == 0)
			ViewUtils.alert(this,
					Strings.get(R.string.sw_extend_parking_time_error_message_title),
					Strings.get(R.string.sw_extend_parking_max_time_error_message));
		else
			RateShortcutUtils.getRateShortcuts(selectedParkerSession);
	}

	private int getValidatedAmount() {
		// Returns the validated amount in cents, or 0 when there is no session or no validation.
		int amt = 0;

		if (selectedParkerSession != null) {
			PValidation validationInfo = selectedParkerSession.getValidation();
			if (validationInfo != null)
				amt = Integer.parseInt(validationInfo.getValidatedAmountInCents());
		}

		return amt;
	}

	public void onValidationClick(View view) {
		collapseSessionOptions();
		sendAnalyticsEvent(
				new HitBuilders.EventBuilder()
						.setCategory("session_screen")
						.setAction("button_click")
						.setLabel("discount")
						.setValue(view.getId())
						.build()
		);

		Intent intent = new Intent(this, ValidationActivity.class);
		intent.putExtra("parkerentryid", selectedParkerSession.getEntryId());
		intent.putExtra("zoneid", selectedParkerSession.getZoneId());

		// Started for a result with VALIDATION_REQUEST_CODE so that returning from this screen
		// reloads the session.
		startActivityForResult(intent, VALIDATION_REQUEST_CODE);
	}

	private void startTimer(String currentTimeFromServer) {
		if (selectedParkerSession == null)
			return;

		// UTC entry and exit times are compared with the server's time, so the device's clock and
		// time zone play no part.
		Date exittime = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExittimeInUTC());
		Date entrytime = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntrytimeInUTC());
		Date currenttime = ViewUtils.getDateFromMysqlDateTime(currentTimeFromServer);

		try {
			// Remaining = exit - now and elapsed = now - entry. For example, exit 12:30 and now
			// 12:00 give 1,800,000 ms. The string round trip leaves each value unchanged.
			remainingTime = Long.parseLong(String.valueOf((exittime.getTime() - currenttime.getTime())));
			elapsedTime = Long.parseLong(String.valueOf(currenttime.getTime() - entrytime.getTime()));

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		runOnUiThread(() -> {
			// Open-ended sessions count up from the elapsed time. A past exit time gives a
			// zero-length countdown, which finishes at once and shows the expiry dialog.
			if (isOpenEndedSession()) {
				initCountUpTimer(elapsedTime);
			} else {
				if (remainingTime > 0) {
					initCountDownTimer(remainingTime, MILLISECONDS_IN_SECOND);
				} else {
					initCountDownTimer(0, MILLISECONDS_IN_SECOND);
				}
			}
		});
	}

	private void initCountDownTimer(long timerDuration, int durationInterval) {
		PLog.i("duration timer value in ms= " + timerDuration);
		if (durationTimer != null)
			durationTimer.cancel();

		// Ticks every durationInterval ms until timerDuration runs out; onFinish checks
		// activityDestroyed first so nothing appears after the activity is gone.
		durationTimer = new CountDownTimer(timerDuration, durationInterval) {
			@Override
			public void onTick(long durationInMilliSecs) {
				updateCountTimerDuration(durationInMilliSecs);
			}

			@Override
			public void onFinish() {
				if (!activityDestroyed) {
						// For fleet apps, when shouldPromptForAdditionalInfoCompletion is false,
						// the user is offered the session-end info flow or zone entry. Every other
						// case shows the expiry alert, then refreshes parker status before going
						// to zone entry.
						if (Whitelabel.isFleetApp()
							&& selectedParkerSession != null
							&& !selectedParkerSession.shouldPromptForAdditionalInfoCompletion()
						) {
							PDialog dialog = new PDialog(
							MobileApp.getActivityContext(),
								Strings.get(R.string.addtl_info_incomplete_session_end_dialog_title),
								Strings.get(R.string.addtl_info_incomplete_session_end_dialog_message),
								() -> updateAdditionalInfo(true),
								Utils::goToZoneEntry
							);

							dialog.setPositiveButtonText(Strings.get(R.string.addtl_info_incomplete_session_end_dialog_button_positive));
							dialog.setNegativeButtonText(Strings.get(R.string.addtl_info_incomplete_session_end_dialog_button_negative));
							dialog.show();
						} else {
							ViewUtils.alert(
								SessionActivity.this,
								Strings.get(R.string.sw_expired_session_message_title),
								Strings.get(R.string.sw_expired_session_message,
										Strings.get(R.string.company_name)),
										() -> PRestService.getParkerStatus(Utils::goToZoneEntry)
							);
						}

				}
			}
		};
		durationTimer.start();

	}

	@SuppressLint("DefaultLocale")
	private void updateCountTimerDuration(long durationToBeDisplayed) {
		String strSecondDuration;
		String strMinuteDuration;
		String strHourDuration;
		String strDayDuration;
		// Splits the milliseconds into days, hours, minutes and seconds, each padded to two
		// digits. For example, 93,784,000 ms gives "01", "02", "03", "04". Counts of 100 days or
		// more print three digits.
		int durationValueSecond = (int) (durationToBeDisplayed / MILLISECONDS_IN_SECOND) % 60;
		int durationValueMinute = (int) ((durationToBeDisplayed / (MILLISECONDS_IN_SECOND * 60)) % 60);
		int durationValueHour = (int) ((durationToBeDisplayed / (MILLISECONDS_IN_SECOND * 60 * 60)) % 24);
		int durationValueDay = (int) (durationToBeDisplayed / (MILLISECONDS_IN_SECOND * 60 * 60 * 24));
		strSecondDuration = durationValueSecond >= 10 ? "" + durationValueSecond : "0" + durationValueSecond;
		strMinuteDuration = durationValueMinute >= 10 ? "" + durationValueMinute : "0" + durationValueMinute;
		strHourDuration = durationValueHour >= 10 ? "" + durationValueHour : "0" + durationValueHour;
		strDayDuration = durationValueDay >= 10 ? "" + durationValueDay : "0" + durationValueDay;
		durationTimerDaysString.setText(strDayDuration);
		durationTimerHoursString.setText(strHourDuration);
		durationTimerMinutesString.setText(strMinuteDuration);
		durationTimerSecondsString.setText(strSecondDuration);
		// All four fields are always written; the flip only chooses which of them are visible.
		durationCountFlipDaysOrSeconds(durationToBeDisplayed);
	}

	private void durationCountFlipDaysOrSeconds(long durationToBeDisplayed) {
		// From one full day upward, the display shows days, hours and minutes without seconds;
		// below that, it shows hours, minutes and seconds without days.
		int durationValueDay = (int) (durationToBeDisplayed / (MILLISECONDS_IN_SECOND * 60 * 60 * 24));
		if (durationValueDay >= 1) {
			timeSectionDayView.setVisibility(View.VISIBLE);
			timeSectionViewDayHourPadding.setVisibility(View.VISIBLE);
			timeSectionViewMinuteSecondPadding.setVisibility(View.GONE);
			timeSectionSecondView.setVisibility(View.GONE);
		} else {
			timeSectionDayView.setVisibility(View.GONE);
			timeSectionViewDayHourPadding.setVisibility(View.GONE);
			timeSectionViewMinuteSecondPadding.setVisibility(View.VISIBLE);
			timeSectionSecondView.setVisibility(View.VISIBLE);
		}
	}

	private void initCountUpTimer(long startTime) {

		// Sets the base to now minus the elapsed time, so elapsedRealtime() - base is the elapsed
		// time plus however long this screen has been running.
		countUpTimer.setBase(SystemClock.elapsedRealtime() - startTime);
		countUpTimer.start();
		// Any earlier refresh timer is cancelled so repeated refreshes do not stack several update
		// loops.
		if (countUpRefreshTimer != null)
			countUpRefreshTimer.cancel();
		countUpRefreshTimer = new Timer();
		// Starts with no delay and repeats every 1000 ms; the task posts each update back to the
		// UI thread.
		countUpRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(() -> updateCountTimerDuration(SystemClock.elapsedRealtime() - countUpTimer.getBase()));
			}
		}, 0, 1000);
	}

	public void onExitGarageButtonClick(View view) {
		Intent intent = new Intent(this, GatedParkingExitActivity.class);
		Gson gson = new Gson();
		// The exit screen receives the confirmation items as a Gson JSON string and the QR token
		// as extras.
		String jsonConfirmationItems = gson.toJson(selectedParkerSession.getConfirmationItems());
		selectedParkerSession.getEntryId();
		intent.putExtra("confirmationItems", jsonConfirmationItems);
		intent.putExtra("qrToken", selectedParkerSession.getQrToken());
		startActivity(intent);
	}

	public void onRenewButtonClick(View view) {
		// Copies the session's zone, plate, state and space into Session and flags a renewal with
		// this entry id. The rate shortcuts request follows, and with these flags set, onCreate
		// runs startParking on its next launch.
		Session.setZone(selectedParkerSession.getZoneInfo());
		Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());
		Session.setLicensePlateState(selectedParkerSession.getState());
		Session.setSpaceNumber(selectedParkerSession.getSpacenumber());
		Session.setRenewParkingAttempt(true);
		Session.setRenewParkingEntryId(selectedParkerSession.getEntryId());
		PLog.i("Proceeding for session renewal. Refreshing rate shortcut.");
		RateShortcutUtils.getRateShortcuts(selectedParkerSession);
	}

	public void onInfoButtonClick(View v) {
		// Closes the options panel and shows a spinner, then asks the server for the zone's info.
		collapseSessionOptions();
		showSpinner(Strings.get(R.string.loading));

		// hit app server to get the zone info
		PRestService.zoneCheck(new HashMap<String, String>() {
			{
				// Single-space zones are looked up by their single space number; other zones by
				// the zone number.
				if (selectedParkerSession.getZoneInfo().isSingleSpaceZone())
					put("zoneNumber", selectedParkerSession.getZoneInfo().getSingleSpaceNumber());
				else
					put("zoneNumber", selectedParkerSession.getZoneNumber());
			}
		},
		response -> {
			hideSpinner();

			try {
				// The fetched zone becomes the Session zone. The operator setting value 1 opens
				// the full info screen with zone selection disabled; any other value shows the
				// info text in an alert.
				PZone zone = new PZone(response.getJSONObject("data"));
				Session.setZone(zone);
				if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1)
					Router.go(ZoneInfoActivity.class, new HashMap<String, Object>() {{
						put("disableZoneSelect", true);
					}});
				else
					ViewUtils.alert(this, Strings.get(R.string.zi_title), zone.getInfo());
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		},
		response -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(
					response,
					Strings.get(R.string.zw_error_title),
					Strings.get(R.string.zw_error_message)
			);
		}
		);
	}

	public void onUpdateAdditionalInfoClick(View v) {
		// Called from the options button, so it opens the info flow mid-session (isSessionEnd
		// false) with every item included.
		collapseSessionOptions();
		updateAdditionalInfo(false);
	}

	private void updateAdditionalInfo(boolean isSessionEnd) {
		if (selectedParkerSession == null)
			return;

		// At session end, only items flagged to prompt before session end are passed on;
		// mid-session, every item is. The controller's list is then read by the info screen.
		AdditionalInfoItemController.getInstance().setAdditionalInfoItems(
			$.filter(
				selectedParkerSession.getAdditionalInfoItems(),
				item -> (
					!isSessionEnd
					|| item.shouldPromptResponseBeforeSessionEnd()
				)
			)
		);

		Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {{
			put("isSessionEnd", isSessionEnd);
			put("isUpdateSessionInfoFlow", true);
			// The entry id is passed as a String in the route parameters.
			put("parkerentryid", String.valueOf(selectedParkerSession.getEntryId()));
		}});
	}

	@Override
	public void onHelpOverlayClicked(View v) {
		super.onHelpOverlayClicked(v);
		PLog.i("onOverlayClickedTimes Parked:" + AppData.getInt("NUMBER_OF_TIMES_PARKED"));

		// Asks at most once, and only to users with one park or fewer and no stored email. The
		// flag is set before the dialog so it will not be asked again.
		if (AppData.getInt("NUMBER_OF_TIMES_PARKED") <= 1
				&& !AppData.has("EMAIL_ADDRESS")
				&& !AppData.getBoolean("ASKED_TO_UPDATE_PROFILE")
		) {
			AppData.setBoolean("ASKED_TO_UPDATE_PROFILE", true);
			updateProfile();
		}
	}

	/**
	 * Converts seconds to whole minutes as a string; for example, "90" gives "1", "59" gives "0",
	 * and text that is not a number gives "0".
	 */
	private static String getTimeInMinutes(String value){
		String value1, valueInMinutes = "0";
		int intTimeInMinutes;
		try {
			intTimeInMinutes = Integer.parseInt(value);
			intTimeInMinutes = (intTimeInMinutes / 60);
			valueInMinutes = "" + intTimeInMinutes;
			value1 = valueInMinutes;
			return value1;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return valueInMinutes;
	}

	private void collapseSessionOptions() {
		// Posts to the UI thread so it can be called from any thread, and does nothing if the
		// panel is not set up or is already collapsed.
		runOnUiThread(() -> {
			if (mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isExpanded())
				mSlidingUpPanelLayout.collapse();
		});
	}

}
