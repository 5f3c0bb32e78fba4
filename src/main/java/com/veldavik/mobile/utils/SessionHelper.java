/*
 * Runs the parking-fee quote and confirmation flow, both for starting a new session and for
 * extending an existing one. startParking reads the zone, duration or exit time and billing type
 * from Session. It asks PRestService for a rate on a worker thread. Back on the UI thread, it
 * builds the confirmation text and a payment-options JSON array, stores the array in Session, and
 * opens SessionActivity once the user confirms. The two extension entry points follow a parallel
 * path that ends in extendParkingConfirmed, and instance fields carry values from each quote step
 * into the later dialogs, while the transaction id and picked offer are static and shared across
 * instances.
 */
package com.veldavik.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one quote-and-confirm flow; the instance fields set by an entry point are
 * read later by the dialog callbacks and worker threads it starts.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SessionHelper {
	// Request codes
	public static final int ADD_PAYMENT_CARD = 112;
	public static final int PICK_CARD = 114;
	public static final int PICK_ZONE_CASH = 115;
	public static final int SCAN_CARD = 117;
	public static final int UPDATE_VEHICLE = 121;
	public static final int ADD_PAYPAL = 123;
	public static final int ADD_PAYPAL_SUCCESS = 124;
	public static final int ADD_PAYPAL_CANCELED = 125;
	public static final int ADD_PAYPAL_ERROR = 126;
	public static final int PICK_FAMILY = 129;

	// context builds progress dialogs and intents; activity is used for runOnUiThread, alert
	// dialogs, starting SessionActivity and finishing itself.
	private Context context;
	private Activity activity;

	// A non-zero value makes startParking quote by duration; zero makes it quote by exit time. The
	// value is also written to Session as the duration when the user confirms.
	private int logOffSeconds;
	private Date exitTime;
	private PZone zone;
	// Copied from the zone in startParking so the rate worker threads can read it without touching
	// Session's zone.
	private String zoneIdToCalculateRate;
	private String billingtypeid;
	// Replaced with an empty array at the start of startParking, then filled by createPaymentJSON.
	// The extension entry points do not reset it, and extendParkingConfirmed sends it as it stands
	// in the date-time extension request.
	private JSONArray paymentOptionsArray = new JSONArray();
	// Greater than zero selects extendTime in extendParkingConfirmed;
	// calculateExtensionRateByDateTime sets it to 0 to select extendTimeByDateTime instead.
	private int extendSecs;
	// Set only by the two extension entry points. During a plain start flow it keeps whatever an
	// earlier extension left, or null, and that value is what cancelTransaction receives.
	private PSession currentSession;

	// Both dialogs are recreated just before each show, so the dismiss calls in the parse methods
	// act on the dialog that was actually displayed.
	private ProgressDialog calculateFeeDialog;
	private ProgressDialog extendParkingDialog;

	// Payment identifiers are set by callers before a quote. While null, the matching key is left
	// out of the rate request and out of the payment options.
	private String cardId = null;
	private String zoneCashId = null;
	private String offerId = null;
	private boolean usingDefaultCard = false;

	// Static, so it is shared by every helper instance; a successful extension clears it to null.
	private static String transactionUuid;

	// Static picked offer; a non-null PayPal id on it switches the zone-cash billing type to "5"
	// in startParking.
	private static PParkerZoneCash pickedOffer;

	/*
	 * Creates a new session helper and calls init()
	 * 
	 * @param context The context calling SessionHelper
	 * @param activity The activity creating an instance of SessionHelper
	 */
	public SessionHelper(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;

		// init needs context to already be assigned, because it builds the progress dialogs from
		// it.
		init();
	}

	// Rebinds context and activity without rebuilding the dialogs. Every calculate method and
	// extendParkingConfirmed creates a fresh dialog from the current context, so later flows pick
	// up the new context.
	public void setParams(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	/* Creates properly formatted progress dialogs */
	private void init() {
		// These first instances are only shown once a calculation replaces them; until then they
		// serve as targets for the isShowing check in the parse methods.
		calculateFeeDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.dpa_retrieve_rate));

		extendParkingDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.sa_extending_session));
	}

	/***************************************************************
	 * 
	 * 
	 * Start parking fee calculations Begins @ startParking()
	 * 
	 * 
	 ***************************************************************/

	public void startParking() {

		// A fresh array keeps a repeated startParking call from appending a second payment option
		// to the previous quote's options.
		paymentOptionsArray = new JSONArray();
		logOffSeconds = Session.getLogOffTimeInSeconds();
		exitTime = Session.getExitTime();
		zone = Session.getZone();
		// Captured once for the rate request, whereas createPaymentJSON reads the billing type
		// from Session again when the response arrives.
		billingtypeid = Session.getBillingTypeId();// billing type, 1 = card, 2
													// = zone cash, ect..
		String validationcode = Session.getValidationCode();
		// The zone is dereferenced here with no null check, so Session must already hold a zone
		// before startParking is called.
		zoneIdToCalculateRate = zone.getZoneId();

		// Apparently I'm supposed to use a different billingtypeid for PayPal
		// ZC
		if (getPickedOffer() != null && getPickedOffer().getPaypalId() != null) {
			Session.setZCBillingType("5");
		} else {
			Session.setZCBillingType("1");
		}

		// Zone type "1" is the case showConfirmationMessage treats as gated. It sends no rate
		// request: it stores a 0-cent payment option, quotes the gated session, and then shows a
		// confirmation built from GatedSessionController's items with no recharge prompt.
		if (zone.getZoneTypeId().equals("1")) {
			// create canned payment json that says 0 is covered and move on.
			createPaymentJSON("0");
			ParkingSessionUtils
					.quoteGatedParking(() -> showConfirmationMessage(Strings
							.get(R.string.gated_session_confirmation_dialog_title),
							PConfirmationItem
									.messageBuilder(GatedSessionController
											.getInstance()
											.getConfirmationItems()), false));
		} else if (logOffSeconds != 0) {
			Log.v("Weber", "logoffseconds");
			calculateRate(logOffSeconds, validationcode);
		} else {
			Log.v("Weber", "datetime");
			calculateRateByDateTime(exitTime, validationcode);
		}
	}

	/*
	 * This method performs a HTTP call to start the fee Calculation
	 * 
	 * @param logOffSeconds
	 * 
	 * @param validationcode
	 */
	private void calculateRate(int logOffSeconds, String validationcode) {
		// A new dialog is built on each call, so the dialog that parseResponse dismisses is always
		// the one shown here.
		calculateFeeDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.dpa_retrieve_rate));

		calculateFeeDialog.show();

		// The blocking network call runs off the UI thread; parseResponse hops back onto the UI
		// thread before touching any views.
		new Thread(() -> {
			HashMap<String, String> params = new HashMap<>();
			params.put("zoneid", zoneIdToCalculateRate);
			params.put("durationinsecs", Integer.toString(logOffSeconds));
			params.put("licenseplatenumber", Session.getLicensePlateNumber());
			params.put("stateabbreviation", Session.getLicensePlateState());
			params.put("spacenumber", Session.getSpaceNumber());

			// Formatted with Locale.US so the digits and separators the server receives do not
			// depend on the device locale; the formatter is created inside the thread, so no
			// thread shares it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			params.put("entrytime", sdf.format(Session.getEntryTime()));
			params.put("billingtype_id", billingtypeid);

			// A null or empty validation code is left out of the request entirely.
			if (validationcode != null && !"".equals(validationcode)) {
				params.put("validationcode", validationcode);
			}

			if (cardId != null) {
				params.put("cardid", cardId);
			}

			if (zoneCashId != null) {
				params.put("zonecashid", zoneCashId);
			}

			// Family payments also send the family account id so the server can price against that
			// account.
			if (Session.isPayingWithFamily()) {
				params.put("familyAccountId", Session.getCurrentFamilyId());
			}

			PResponse response = PRestService.calculateRate(params);

			parseResponse(response);

		}).start();
	}

	/**
	 * This method calculates the rate of a starting parking session, using the
	 * exit time selected by the user.
	 * 
	 * @param exittime
	 * 
	 * @param validationcode
	 */
	@SuppressLint("SimpleDateFormat")
	private void calculateRateByDateTime(Date exittime, String validationcode) {
		calculateFeeDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.dpa_retrieve_rate));

		calculateFeeDialog.show();

		new Thread(() -> {
			HashMap<String, String> params = new HashMap<>();
			params.put("zoneid", zoneIdToCalculateRate);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			// This request differs from calculateRate mainly in sending an exittime instead of
			// durationinsecs.
			params.put("exittime", sdf.format(exittime));
			params.put("entrytime", sdf.format(Session.getEntryTime()));
			params.put("licenseplatenumber", Session.getLicensePlateNumber());
			params.put("stateabbreviation", Session.getLicensePlateState());
			params.put("spacenumber", Session.getSpaceNumber());
			params.put("billingtype_id", billingtypeid);// billing type, 1 =
														// card, 2 = zone cash,
														// ect..

			if (cardId != null) {
				params.put("cardid", cardId);
			}

			if (zoneCashId != null) {
				params.put("zonecashid", zoneCashId);
			}

			if (validationcode != null && !"".equals(validationcode)) {
				params.put("validationcode", validationcode);
			}

			if (Session.isPayingWithFamily()) {
				params.put("familyAccountId", Session.getCurrentFamilyId());
			}

			PResponse response = PRestService.calculateRateByDateTime(params);

			parseResponse(response);

		}).start();
	}

	/*
	 * This method parses the responses for both the normal and date time edit
	 * fee caluclations
	 * 
	 * @param response
	 */
	private void parseResponse(PResponse response) {
		// Every step below runs on the UI thread, because the method shows dialogs and alerts.
		activity.runOnUiThread(() -> {
			try {
				// Any exception thrown while dismissing is printed and swallowed so that parsing
				// still goes ahead.
				if (calculateFeeDialog != null && calculateFeeDialog.isShowing()) {
					calculateFeeDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			int totalFeeInCents = 0;
			// When the response body or its data is missing, the progress dialog closes and
			// nothing else happens: no error message is shown and no payment options are stored.
			JSONObject jsonResponse = response.response;

			if (jsonResponse != null) {
				// The check compares against the literal text "null" because optString renders a
				// JSON null that way.
				if (jsonResponse.has("data")
						&& !jsonResponse.optString("data").equals("null")) {
					JSONObject data = (JSONObject) jsonResponse.opt("data");
					// When the server reports insufficient validation funds as "1", the flow stops
					// after the alert, before the entry time or payment options are touched.
					if (data.has("insufficientvalidationfunds")) {
						if ("1".equals(data
								.optString("insufficientvalidationfunds"))) {
							showInsufficientFundsMessage();
							return;
						}
					}
					
					// set entrytime anyways to ensur accurate values
					try {
						// The entry time is overwritten with the server's value; if parsing fails,
						// the entry time already in Session is kept.
						Session.setEntryTime(Utils.parseDateTime(data
								.optString("entrytime")));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					JSONArray confirmationItems = data
							.optJSONArray("confirmationitems");

					// Fleet builds merge pending session details into the confirmation items
					// before the message is built.
					if (Whitelabel.isFleetApp()) {
						confirmationItems = (PConfirmationItem
								.mergePendingSessionAdditionalInfo(confirmationItems));
					}

					String confirmationMessage = "";

					// The header and a blank line are prepended only when the string resource
					// exists.
					confirmationMessage += (Strings
							.isPresent(R.string.csa_confirm_header)) ? Strings
							.get(R.string.csa_confirm_header) + "\n\n" : "";

					confirmationMessage += PConfirmationItem
							.messageBuilder(confirmationItems);

					// The convenience fee is added only when the rate is positive. It defaults to
					// the zone's mobile-use fee and is overridden by the response. For example,
					// rateincents 250 with conveniencefeeincents 35 gives 285; with rateincents 0,
					// the total stays 0 even if a fee is present.
					if (data.optInt("rateincents") > 0) {
						// add conveniencefeeincents
						int convfee = zone.getMobileUseFeeInCents();
						if (data.has("conveniencefeeincents")) {
							convfee = data.optInt("conveniencefeeincents");
						}
						totalFeeInCents = data.optInt("rateincents") + convfee;
					}

					createPaymentJSON(totalFeeInCents + "");

					// A zonecashrechargerequired value above 0 makes confirmRecharge show a second
					// dialog.
					showConfirmationMessage(Strings.get(R.string.csa_please_confirm),
							confirmationMessage,
							data.optInt("zonecashrechargerequired") > 0);
				}
			}
		});
	}

	private void showInsufficientFundsMessage() {
		// The alert is skipped when the activity is already finishing, since there is nothing left
		// to show it on.
		if (activity.isFinishing()) {
			return;
		}
		
		ViewUtils.alert(activity,
				Strings.get(R.string.vw_code_insufficient_funds_title),
				Strings.get(R.string.vw_code_insufficient_funds_message));
	}

	/**
	 * This method displays the confirmation dialog message after the calculate
	 * rate call has been made.
	 * 
	 * @param title
	 *            The dialog title
	 * @param message
	 *            The confirmation item message to display
	 * @param rechargeRequired
	 *            if a zone cash charge will occur during this session, ask the
	 *            user for additional confirmation.
	 */
	private void showConfirmationMessage(String title, String message,
			boolean rechargeRequired) {
		// The zone is read from Session rather than from the zone field, so this also works in the
		// gated path.
		PZone currentZone = Session.getZone();
		boolean isGatedParking = currentZone.getZoneTypeId().equals("1");
		PDialog dialog;
		// The default-card variant adds a neutral button that clears the flag and routes to
		// PaymentMethodActivity, and its negative action goes through onRateDialogDismiss. The
		// other variant's negative action cancels the transaction directly.
		if (usingDefaultCard) {
			dialog = new PDialog(activity,
					title,
					message,
					() -> confirmRecharge(rechargeRequired),
					this::onRateDialogDismiss,
					() -> {
						usingDefaultCard = false;
						Router.go(PaymentMethodActivity.class);
					});

			dialog.setNeutralButtonText(Strings.get(R.string.csa_change_payment_method));
		} else {
			dialog = new PDialog(activity,
					title,
					message,
					() -> confirmRecharge(rechargeRequired),
					() -> ParkingSessionUtils.cancelTransaction(currentSession));
		}

		dialog.setDismissListener(this::onRateDialogDismiss);

		// Buttons are stacked for gated zones, which use longer labels, and for the three-button
		// default-card dialog.
		dialog.setShouldStackButtons(isGatedParking || usingDefaultCard);

		if (isGatedParking) {
			dialog.setPositiveButtonText(Strings.get(R.string.gated_session_confirmation_dialog_button_positive));
			dialog.setNegativeButtonText(Strings.get(R.string.gated_session_confirmation_dialog_button_negative));
		} else {
			dialog.setPositiveButtonText(Strings.get(R.string.yes));
			dialog.setNegativeButtonText(Strings.get(R.string.no));
		}
				// For non-standard zones, the title names the category, a notice is appended to
				// the message, and the title colour is overridden whenever the override colour is
				// not 0.
				if (currentZone.getNonstandardAttributes() != null) {
						dialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title,
								currentZone.getNonstandardAttributes().getCategoryName()));

						dialog.setMessage(dialog.getMessage() + "\n\n" + Strings.get(R.string.nonstandard_zone_confirmation_message,
								currentZone.getNonstandardAttributes().getCategoryName()));

						if (currentZone.getNonstandardAttributes().getOverrideColor() != 0) {
								dialog.setTitleTextColor(currentZone.getNonstandardAttributes().getOverrideColor());
							}
					}
		
		dialog.show();
	}

	private void confirmRecharge(boolean rechargeRequired) {
		if (rechargeRequired) {
			String title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
			String message = Strings.get(R.string.zcp_zone_cash_confirmation_message);

			// A null zone-cash billing type is treated as "1". Any value other than "1" or "5"
			// keeps the generic title and message set just above.
			String zcBillingType = (Session.getZCBillingType() != null) ? Session.getZCBillingType() : "1";
			switch (zcBillingType) {
			case "1":
				title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
				message = Strings.get(R.string.zcp_zone_cash_parking_confirmation_message);
				break;

			case "5":
				title = Strings.get(R.string.zcp_confirm_paypal_charge_title);
				message = Strings.get(R.string.zcp_confirm_paypal_charge_message);
				break;
			}

			PDialog dialog = new PDialog(activity,
					title,
					message,
					() -> {
						// The session is started only after this second confirmation: the duration
						// and the start flag are stored in Session before SessionActivity opens.
						Session.setDurationInSeconds(logOffSeconds);
						Session.setStartParking(true);
						openSessionActivity();
					},
					this::onRateDialogDismiss);
			dialog.setPositiveButtonText(Strings.get(R.string.yes));
			dialog.setNegativeButtonText(Strings.get(R.string.no));
			dialog.setDismissListener(this::onRateDialogDismiss);
			dialog.show();
		} else {
			// Without a recharge, the same three steps run immediately, with no extra dialog.
			Session.setDurationInSeconds(logOffSeconds);
			Session.setStartParking(true);
			openSessionActivity();
		}
	}

	// Dismissing or declining cancels the pending transaction, except during a renew attempt.
	private void onRateDialogDismiss() {
		if (!Session.isRenewParkingAttempt()) {
			ParkingSessionUtils.cancelTransaction(currentSession);
		}
	}

	/**
	 * Creates a global JSON object of paymentoptions for calling
	 * startparkingcall
	 * 
	 * @param totalFeeInCents
	 *            total amount to be charged in cents, i.e. $0.25 as 25
	 */
	private void createPaymentJSON(String totalFeeInCents) {
		// A billing type matching none of the cases adds nothing, yet the array is still stored.
		// The switch is on a String, so a null billing type throws.
		switch (Session.getBillingTypeId()) {
		case "1": // BillingTypeId for credit card
			// For cards, the offer is "0" and the card id comes from setCardId.
			getPaymentJSON(Session.getBillingTypeId(), totalFeeInCents, "0",
					null, null, getCardId());
			break;
		case "2": // BillingTypeId for zone cash
			// Zone cash paid from a family wallet uses the family builder; otherwise the offer id
			// and zone cash id are sent.
			if (Session.isPayingWithFamily()) {
				getPaymentJSONFamily(Session.getBillingTypeId(),
						totalFeeInCents, getZoneCashId());
			} else {
				getPaymentJSON(Session.getBillingTypeId(), totalFeeInCents,
						getOfferId(), null, getZoneCashId(), null);
			}
			break;
		case "3": // BillingTypeId for parking code
			getPaymentJSON(Session.getBillingTypeId(), totalFeeInCents, "0",
					Session.getValidationCode(), null, null);
			break;
		case "4":
			getPaymentJSON(Session.getBillingTypeId(), totalFeeInCents, "0",
					null, null, null);
			break;
		case "5": // BillingTypeId for PayPal
			getPaymentJSON(Session.getBillingTypeId(), totalFeeInCents, "0",
					null, null, null);
			break;

		}
		PLog.i("payment options = " + paymentOptionsArray.toString());
		// Stored as a JSON string in Session for the later start-parking request.
		Session.setPaymentOptions(paymentOptionsArray.toString());
	}

	// Builds the family-wallet payment option. A null value passed to put removes that key, and
	// any exception drops this option silently.
	private void getPaymentJSONFamily(String billingTypeId,
			String amountInCents, String zoneCashId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("amountincents", amountInCents);
			obj.put("billingtypeid", billingTypeId);
			obj.put("familyaccountid", Session.getCurrentFamilyId());
			obj.put("familywallet", "true");
			obj.put("zonecashid", zoneCashId);

			paymentOptionsArray.put(obj);
		} catch (Exception e) {
		}
	}

	// The validationcode argument acts only as a switch: the value written comes from Session.
	// Null ids and a null offerId leave their keys out, and any exception drops the option without
	// an error.
	private void getPaymentJSON(String billingTypeId, String amountInCents,
			String offerId, String validationcode, String zoneCashId,
			String cardId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("billingtypeid", billingTypeId);
			obj.put("amountincents", amountInCents);
			obj.put("offerid", offerId);

			if (validationcode != null) {
				obj.put("validationcode", Session.getValidationCode());
			}

			if (zoneCashId != null) {
				obj.put("zonecashid", zoneCashId);
			}

			if (cardId != null) {
				obj.put("cardid", cardId);
			}

			paymentOptionsArray.put(obj);
		} catch (Exception e) {
		}
	}

	private void openSessionActivity() {
		PLog.i("openSessionActivity");

		Intent intent = new Intent(context, SessionActivity.class);

		// CLEAR_TOP brings back an existing SessionActivity below in the task, rather than
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The entry id is added only when an extension session is set, which tells SessionActivity
		// which session to show.
		if (currentSession != null) {
			intent.putExtra("parkerentryid", currentSession.getEntryId());
		}

		activity.startActivity(intent);
		// The calling activity is finished, so pressing back does not return to the quote screen.
		activity.finish();

	}

	/***************************************************************
	 * 
	 * 
	 * Extend parking fee calculations Begins @ calculateExtensionRate()
	 * 
	 * 
	 ***************************************************************/
	public void calculateExtensionRate(int extendSeconds,
			PSession currentSession) {
		// The duration and session are saved in fields because extendParkingConfirmed reads them
		// after the user confirms.
		extendSecs = extendSeconds;
		this.currentSession = currentSession;
		PLog.i("calculateExtensionRate", Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();

		new Thread(() -> {
			HashMap<String, String> params = new HashMap<>();
			// The plate number and state are added only when they are non-empty.
			params.put("parkerentryid", "" + currentSession.getEntryId());
			params.put("durationinseconds", "" + extendSecs);
			// plate details are only sent when present
			if (Session.getLicensePlateNumber() != null
					&& !"".equals(Session.getLicensePlateNumber())) {
				params.put("licenseplatenumber",
						Session.getLicensePlateNumber());
			}
			if (Session.getLicensePlateState() != null
					&& !"".equals(Session.getLicensePlateState())) {
				params.put("stateabbreviation", Session.getLicensePlateState());
			}

			PResponse response = PRestService.calculateExtensionRate(params);

			parseCalculateRateResponse(response);
		}).start();
	}

	/**
	 * 
	 * Creates the progress dialog we use when calculating a new rate for a
	 * starting extension
	 * 
	 * @param exitTime
	 */
	@SuppressLint("SimpleDateFormat")
	void calculateExtensionRateByDateTime(Date exitTime,
			PSession currentSession) {
		this.exitTime = exitTime;
		this.currentSession = currentSession;
		// Setting extendSecs to 0 marks this as a date-time extension, so extendParkingConfirmed
		// sends the exit time.
		extendSecs = 0;

		calculateFeeDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();

		new Thread(() -> {
			HashMap<String, String> params = new HashMap<>();
			params.put("parkerentryid", currentSession.getEntryId() + "");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			params.put("exittime", sdf.format(exitTime));
			if (Session.getLicensePlateNumber() != null
					&& !"".equals(Session.getLicensePlateNumber())) {
				params.put("licenseplatenumber",
						Session.getLicensePlateNumber());
			}
			if (Session.getLicensePlateState() != null
					&& !"".equals(Session.getLicensePlateState())) {
				params.put("stateabbreviation", Session.getLicensePlateState());
			}

			PResponse response = PRestService
					.calculateExtensionRateByDateTime(params);

			parseCalculateRateResponse(response);
		}).start();
	}

	/*
	 * Parses the response from the extend calculation calls
	 * 
	 * @param response The response from either calculateExtensionRate or
	 * calculateExtensionRateByDateTime
	 */
	private void parseCalculateRateResponse(PResponse response) {
		// A null body shows a generic error. EXTEND_PARKING_ERROR shows a max-time message and
		// cancels the quote on dismissal. A SUCCESS status leads to the confirmation, any other
		// status shows the server's error, and a missing status throws JSONException, which shows
		// the generic error.
		activity.runOnUiThread(() -> {
			try {
				if (calculateFeeDialog != null && calculateFeeDialog.isShowing()) {
					calculateFeeDialog.dismiss();
				}
			} catch (Exception e) {
			}

			JSONObject jsonResponse = response.response;
			if (jsonResponse == null) {
				ViewUtils.showApiErrorMessage();
				return;
			} else {
				try {
					if (jsonResponse.has("errorcode")
							&& jsonResponse.getInt("errorcode") == PRestService.StatusCodes.EXTEND_PARKING_ERROR) {
						ViewUtils.showApiErrorMessage(
								jsonResponse,
								Strings.get(R.string.sw_extend_parking_time_error_message_title),
								Strings.get(R.string.sw_extend_parking_max_time_error_message),
								() -> ParkingSessionUtils.cancelQuote(currentSession));
						return;
					}

					if (jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
						String confirmationMessage = (Strings
								.isPresent(R.string.csa_confirm_header)) ? Strings
								.get(R.string.csa_confirm_header) + "\n\n" : "";

						// In this response, the confirmation items are read from the top level
						// rather than from a data object.
						confirmationMessage += PConfirmationItem
								.messageBuilder(jsonResponse
										.optJSONArray("confirmationitems"));

						confirmExtension(confirmationMessage, jsonResponse.optInt("zonecashrechargerequired") > 0);
					} else {
						ViewUtils.showApiErrorMessage(jsonResponse);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ViewUtils.showApiErrorMessage();
				}
			}
		});
	}

	// This second confirmation appears only when the extension requires a zone-cash recharge;
	// declining or dismissing it cancels the transaction.
	private void confirmExtensionCharge() {
		PDialog dialog = new PDialog(activity,
				Strings.get(R.string.zcp_zone_cash_confirmation_title),
				Strings.get(R.string.zcp_zone_cash_parking_confirmation_message),
				this::extendParkingConfirmed,
				() -> ParkingSessionUtils.cancelTransaction(currentSession));

		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));
		dialog.show();
	}

	/*
	 * Confirms the extension with additional charge notifications
	 * 
	 * @param message The confirmation message
	 * 
	 * @param rechargeRequired If there is an additional charge
	 */
	private void confirmExtension(String message, boolean rechargeRequired) {
		PLog.i("confirmExtensionWithCharge", "confirm extension with charge");

		PDialog dialog = new PDialog(activity,
				Strings.get(R.string.sw_extend_parking_confirmation),
				message,
				() -> {
					// Any recharge must be confirmed in a second dialog before the extension
					// request is sent.
					if (rechargeRequired) {
						confirmExtensionCharge();
					} else {
						extendParkingConfirmed();
					}
				},
				() -> ParkingSessionUtils.cancelTransaction(currentSession));

		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));

		dialog.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));

		// The zone comes from the session being extended and is null-checked before its
		// non-standard attributes are read.
		PZone currentZone = currentSession.getZoneInfo();

		if (currentZone != null && currentZone.getNonstandardAttributes() != null) {
			dialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title,
					currentZone.getNonstandardAttributes().getCategoryName()));

			dialog.setMessage(dialog.getMessage() + "\n\n" + Strings.get(R.string.nonstandard_zone_confirmation_message,
					currentZone.getNonstandardAttributes().getCategoryName()));

			if (currentZone.getNonstandardAttributes().getOverrideColor() != 0) {
				dialog.setTitleTextColor(currentZone.getNonstandardAttributes().getOverrideColor());
			}
		}

		dialog.show();
	}

	/*
	 * Calls extendTime() or extendTimeByDateTime() depending on which extension
	 * method was called
	 */
	@SuppressLint("SimpleDateFormat")
	private void extendParkingConfirmed() {
		PLog.i("extend parking confirmed");
		extendParkingDialog = ViewUtils.createProgressDialog(context,
				Strings.get(R.string.sa_extending_session));
		extendParkingDialog.show();

		new Thread(() -> {
			PResponse response;
			// Example: an extension of 1800 seconds calls extendTime with the entry id and 1800.
			// Otherwise the stored payment options, plate and exitTime are posted instead.
			if (extendSecs > 0) {
				response = PRestService.extendTime(
						Integer.toString(currentSession.getEntryId().intValue()),
						extendSecs);
			} else {
				HashMap<String, String> params = new HashMap<>();
				params.put("parkerentryid", currentSession.getEntryId() + "");
				params.put("paymentoptions", paymentOptionsArray.toString());
				params.put("licenseplatenumber",
						Session.getLicensePlateNumber());
				params.put("stateabbreviation", Session.getLicensePlateState());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US);
				params.put("exittime", sdf.format(exitTime));

				response = PRestService.extendTimeByDateTime(params);
			}

			// Parsing is sent back to the UI thread because it shows dialogs and may start an
			// activity.
			activity.runOnUiThread(() -> parseExtendParkingResponse(response));
		}).start();
	}

	/* Parse the extend parking confirmation result */
	private void parseExtendParkingResponse(PResponse response) {
		PLog.i("parseextendparkingresponse");
		JSONObject jsonResponse;

		try {
			if (extendParkingDialog != null && extendParkingDialog.isShowing()) {
				extendParkingDialog.dismiss();// dismiss progress dialog
			}
		} catch (Exception e1) {
		}

		jsonResponse = response.response;
		if (jsonResponse == null) {
			ViewUtils.showApiErrorMessage();
		} else {
			try {
				// Without a status key, nothing is shown. The status is compared with an Integer
				// 200, so a status parsed as any other type goes down the error branch.
				if (jsonResponse.has("status")) {
					if (jsonResponse.get("status").equals(200)) {
						// On success, SessionActivity opens, the shared transaction id is cleared,
						// and the activity finishes.
						openSessionActivity();
						setTransactionUuid(null);
						activity.finish();// finish this activity
					} else {
						// A missing or non-numeric errorcode throws; the exception handler below
						// shows a generic error and finishes the activity.
						switch (Integer.parseInt(jsonResponse.get("errorcode")
								.toString())) {
						case PRestService.StatusCodes.NOT_ENOUGH_BALANCE:
							ViewUtils.showApiErrorMessage(jsonResponse,
									Strings.get(R.string.sw_not_enough_balance_error_title),
									Strings.get(R.string.sw_not_enough_balance_error_message));
							break;
						case PRestService.StatusCodes.DECLINED:
							String authErrorMessage;
							if (Whitelabel.isFleetApp()) {
								authErrorMessage = Strings.get(R.string.csa_sp_auth_error_fleet);
							} else {
								authErrorMessage = Strings.get(R.string.csa_sp_auth_error);
							}

							ViewUtils.showApiErrorMessage(jsonResponse,
									Strings.get(R.string.csa_sp_auth_error_title),
									authErrorMessage);
							break;
						case PRestService.StatusCodes.NO_PAYMENT_CARD:
							ViewUtils.showApiErrorMessage(jsonResponse,
									Strings.get(R.string.csa_sp_card_error_title),
									Strings.get(R.string.csa_sp_card_error));
							break;
						case PRestService.StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED:
							ViewUtils.showApiErrorMessage(jsonResponse,
									Strings.get(R.string.fleet_membership_required_dialog_title),
									Strings.get(R.string.fleet_membership_required_dialog_message),
									() -> LoginUtils.logout());
							break;
						case PRestService.StatusCodes.ZONE_LOCKOUT:
							// The lockout messages appear only when data has both entrytime and
							// exittime; otherwise nothing is shown for these codes.
							if (((JSONObject) jsonResponse.get("data"))
									.has("entrytime")
									&& ((JSONObject) jsonResponse.get("data"))
											.has("exittime")) {
								ViewUtils.showApiErrorMessage(jsonResponse,
										Strings.get(R.string.csa_sp_zone_lock_error_title),
										Strings.get(R.string.csa_sp_zone_lock_error));
							}
							break;
						case PRestService.StatusCodes.SPACE_LOCKOUT:
							if (((JSONObject) jsonResponse.get("data"))
									.has("entrytime")
									&& ((JSONObject) jsonResponse.get("data"))
											.has("exittime")) {
								ViewUtils.showApiErrorMessage(jsonResponse,
										Strings.get(R.string.csa_sp_space_lock_error_title),
										Strings.get(R.string.csa_sp_space_lock_error));
							}
							break;
						case PRestService.StatusCodes.REPARK_SPACE_TIME:
							if (((JSONObject) jsonResponse.get("data"))
									.has("reparktimeinmins")) {
								// The server's repark wait time is inserted into the message, for
								// example "15" minutes.
								String reparkTimeInMinutes = ((JSONObject) jsonResponse
										.get("data")).get("reparktimeinmins")
										.toString();
								ViewUtils
										.showApiErrorMessage(
												jsonResponse,
												Strings.get(R.string.csa_zone_repark_error_title),
												Strings.get(R.string.sw_repark_time_error,
														reparkTimeInMinutes));
							}
							break;
						case PRestService.StatusCodes.REPARK_ZONE_TIME:
							if (((JSONObject) jsonResponse.get("data"))
									.has("reparktimeinmins")) {
								String reparkTimeInMinutes = ((JSONObject) jsonResponse
										.get("data")).get("reparktimeinmins")
										.toString();
								ViewUtils
										.showApiErrorMessage(
												jsonResponse,
												Strings.get(R.string.csa_zone_repark_error_title),
												Strings.get(R.string.sw_repark_time_error,
														reparkTimeInMinutes));
							}
							break;
						case PRestService.StatusCodes.INVALID_PARKING_SESSION:
							ViewUtils
									.showApiErrorMessage(
											jsonResponse,
											Strings.get(R.string.sa_invalid_session_error_title),
											Strings.get(R.string.sw_no_session_error_message));
							break;
						case PRestService.StatusCodes.MAX_PARK_TIME_ERROR:
							ViewUtils
									.showApiErrorMessage(
											jsonResponse,
											Strings.get(R.string.sw_extend_parking_time_error_message_title),
											Strings.get(R.string.sw_extend_parking_time_error_message));
							break;
						case PRestService.StatusCodes.INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION:
							ViewUtils
									.showApiErrorMessage(
											jsonResponse,
											Strings.get(R.string.sa_insufficient_val_amount_extension_title),
											Strings.get(R.string.sa_insufficient_val_amount_extension_message));

							break;
						default:
							ViewUtils.showApiErrorMessage(jsonResponse);
							break;
						}
					}
				}
			} catch (JSONException e) {
				// JSON errors show the generic error and finish the activity once the message is
				// dismissed.
				ViewUtils.showApiErrorMessage(null, () -> activity.finish());
			}
		}
	}

	/***************************************************************
	 * 
	 * 
	 * 
	 * 
	 * 
	 * Getter/Setter methods
	 * 
	 * 
	 * 
	 * 
	 * 
	 ***************************************************************/

	private String getCardId() {
		// This getter and the other private ones feed createPaymentJSON, so the setters must be
		// called before a quote to take effect.
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	private String getZoneCashId() {
		return zoneCashId;
	}

	public void setZoneCashId(String zoneCashId) {
		this.zoneCashId = zoneCashId;
	}

	private String getOfferId() {
		return offerId;
	}

	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	public static String getTransactionUuid() {
		return transactionUuid;
	}

	public static void setTransactionUuid(String transactionUuid) {
		SessionHelper.transactionUuid = transactionUuid;
	}


	public static PParkerZoneCash getPickedOffer() {
		return pickedOffer;
	}

	public static void setPickedOffer(PParkerZoneCash pickedOffer) {
		SessionHelper.pickedOffer = pickedOffer;
	}

	// Package-private switch that selects the three-button confirmation dialog in
	// showConfirmationMessage.
	void setUsingDefaultCard(boolean usingDefaultCard) {
		this.usingDefaultCard = usingDefaultCard;
	}
}
