/*
 * Collects static UI helpers: typefaces, error and alert dialogs, single-slot toasts, date,
 * duration and currency formatting, markdown link rendering, device details as JSON, and choosing
 * the first screen of the parking flow. Dialog helpers post their work to a Handler on the main
 * looper and show a dialog only when the target activity reports itself active through
 * isActivityRunning. The two toast methods share the static toastIsBeingShown flag and
 * currentToast, so only one toast is shown at a time. Landing and parking intents are chosen from
 * operator settings, Whitelabel configuration and session state, with fixed precedence.
 */
package com.veldavik.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.services.GPSService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewUtils {

	/**
	 * Bound to the main looper when the class loads, so MobileApp's custom app context must
	 * already exist the first time any member of this class is touched; every dialog helper posts
	 * through it and can be called from any thread.
	 */
	private final static Handler uiThreadHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());

	private static final String TAG = "ViewUtils";

	/**
	 * Set when a toast is shown and cleared by destroyCurrentToast; while it is true, further
	 * toast calls are dropped rather than queued.
	 */
	private static boolean toastIsBeingShown = false;

	private static Toast currentToast;

	/**
	 * Milliseconds before the toast slot is released: 2000 for any length other than
	 * Toast.LENGTH_LONG, 3500 for LENGTH_LONG.
	 */
	private final static int SHORT_DELAY = 2000;
	private final static int LONG_DELAY  = 3500;


	/**
	 * Loads a typeface -  Calls slow File I/O operation
	 */
	public static Typeface getDefaultTypeFace(Context ctx){
		// Each call reads the font asset again with no caching, so callers that need the same face
		// often should keep the returned Typeface; the other getters below behave the same way.
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getDefaultFont());
	}

	public static Typeface getDefaultBoldTypeFace(Context ctx){
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getDefaultFontBold());
	}

	public static Typeface getDefaultHeavyTypeFace(Context ctx){
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getDefaultFontHeavy());
	}

	public static Typeface getDefaultLightTypeFace(Context ctx){
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getDefaultFontLight());
	}

	public static Typeface getDefaultLightCondensedTypeFace(Context ctx){
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getDefaultFontLightCondensed());
	}

	public static Typeface getHelpTypeFace(Context ctx){
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getHelpFont());
	}

	public static Typeface getTitleTypeFace(Context ctx){
		return Typeface.createFromAsset(ctx.getAssets(), Whitelabel.getTitleFont());
	}

	public static void showApiErrorMessage(){
		ViewUtils.showApiErrorMessage(null);
	}

	public static void showApiErrorMessage(JSONObject response){
		ViewUtils.showApiErrorMessage(response, null, null);
	}

	public static void showApiErrorMessage(JSONObject response, Runnable okPressedRunnable){
		ViewUtils.showApiErrorMessage(response, null, null, okPressedRunnable);
	}

	public static void showApiErrorMessage(JSONObject response, String msgTitle, String msgBody){
		ViewUtils.showApiErrorMessage(response, msgTitle, msgBody, null);
	}

	/**
	 * Title precedence, lowest to highest: the error string, msgTitle, then the response's
	 * reasonclienttitle. Message precedence: the api_error string, msgBody, reasonclient, then
	 * reasonclientmsg. Null, blank or whitespace-only values never replace an earlier choice. The
	 * dialog is posted to the main thread and shown only if the current activity is a running
	 * PActivity or PFragmentActivity.
	 */
	public static void showApiErrorMessage(JSONObject response, String msgTitle, String msgBody, final Runnable okPressedRunnable){

		//Set default title and message
		String dialogTitle = Strings.get(R.string.error);
		// Strings.get is used first; it is replaced below by direct context lookups only when no
		// SERVER_STRINGS entry exists in AppData and an activity context is available.
		String dialogMessage = Strings.get(R.string.api_error, Strings.get(R.string.app_name));

		//If cache is not set build the strings using the context directly
		if(!AppData.has("SERVER_STRINGS")){

			//Set message body and dialogTitle using the app context resourcess
			if(MobileApp.getActivityContext()!=null){
				dialogTitle = MobileApp.getActivityContext().getString(R.string.error);
				dialogMessage = MobileApp.getActivityContext().getString(R.string.api_error, MobileApp.getActivityContext().getString(R.string.app_name));
			}

		}

		//Use function param as title if set
		if(msgTitle!=null && msgTitle.trim().length()>0){
			dialogTitle = msgTitle;
		}

		//use backend strings when possible

		//Parse error data
		if(response!=null){

			//options for reasonclienttitle
			if(!response.isNull("reasonclienttitle")){
				// A missing or non-string value raises JSONException, which is swallowed, so the
				// previous title is kept.
				try{
					String reasonClientTitle = response.getString("reasonclienttitle");
					if(reasonClientTitle!=null && reasonClientTitle.trim().length()>0){
						dialogTitle = reasonClientTitle;
					}
				}catch (JSONException e){}

			}

		}

		//use msgBody function param if not null
		if(msgBody!=null && msgBody.trim().length()>0){
			dialogMessage = msgBody;
		}

		//use backend strings when possible
		//Parse error data
		if(response!=null){

			//options for reasonclient
			if(!response.isNull("reasonclient")){
				try {
					String reasonClient = response.getString("reasonclient");

					if(reasonClient!=null && reasonClient.trim().length()>0){
						// reasonclientmsg is checked after this, so when both keys hold text,
						// reasonclientmsg wins.
						dialogMessage = reasonClient;
					}

				} catch (JSONException e) {}
			}

			//options for reasonclientmsg
			if(!response.isNull("reasonclientmsg")){

				try {
					String reasonClientMessage = response.getString("reasonclientmsg");

					if(reasonClientMessage!=null && reasonClientMessage.trim().length()>0){
						dialogMessage = reasonClientMessage;
					}

				} catch (JSONException e) {}
			}
		}

		final String finalDialogTitle = dialogTitle;
		final String finalDialogMessage = dialogMessage;

		// The activity is checked here and then read again inside the posted lambda, so the dialog
		// is built with whatever activity is current when the post runs.
		if(MobileApp.getActivityContext()!=null && isActivityRunning(MobileApp.getActivityContext())){
			uiThreadHandler.post(() -> {
				final PDialog errorMsgDialog = new PDialog(MobileApp.getActivityContext(), finalDialogTitle, finalDialogMessage, okPressedRunnable);
				errorMsgDialog.show();
			});
		}
	}

	/**
	 * Dispatch a new dialog through the UI Thread Handler
	 * @param title - Title
	 * @param body - Message Body
	 */
	public static void alert(Context context, final String title, final String body){
		ViewUtils.alert(context, title, body, null);
	}

	/**
	 * Dispatch a new dialog through the UI Thread Handler
	 * @param title - Title
	 * @param body - Message Body
	 */
	public static void alert(final Context context, final String title, final String body, final Runnable okPressedRunnable){
		// The dialog is built on the main thread. A non-Activity context always shows it. An
		// Activity shows it only when it is a PActivity or PFragmentActivity reporting itself
		// active, so any other Activity subclass silently gets no dialog.
		uiThreadHandler.post(() -> {
			final PDialog dialog = new PDialog(context, title, body, okPressedRunnable);
			if(context instanceof Activity){
				if(isActivityRunning((Activity)context)){
					dialog.show();
				}
			}else{
				dialog.show();
			}
		});
	}

	/**
	 * Same posting and visibility rules as alert, with a second callback for the cancel button.
	 */
	public static void alertOkCancel(Context context, final String title, final String body, final Runnable okPressedRunnable, final Runnable cancelPressedRunnable){
		uiThreadHandler.post(() -> {
			final PDialog dialog = new PDialog(context, title, body, okPressedRunnable, cancelPressedRunnable);
			if(context instanceof Activity){
				if(isActivityRunning((Activity)context)){
					dialog.show();
				}
			}else{
				dialog.show();
			}
		});
	}

	/**
	 * Same posting and visibility rules as alert, with three callbacks passed to PDialog in the
	 * order ok, cancel, remind later.
	 */
	public static void rateTheAppDialog(Context context, final String title, final String body, final Runnable okPressedRunnable, final Runnable cancelPressedRunnable, final Runnable remindLaterPressedRunnable){
		uiThreadHandler.post(() -> {
			final PDialog dialog = new PDialog(context, title, body, okPressedRunnable, cancelPressedRunnable, remindLaterPressedRunnable);
			if(context instanceof Activity){
				if(isActivityRunning((Activity)context)){
					dialog.show();
				}
			}else{
				dialog.show();
			}
		});
	}

	/**
	 * Runs on the activity's UI thread. When another toast still holds the slot, this request is
	 * discarded. Otherwise it shows the toast, takes the slot, and starts a Timer that calls
	 * destroyCurrentToast after SHORT_DELAY or LONG_DELAY milliseconds.
	 */
	public static void toast(Activity activity, final int resId, final int length){
		activity.runOnUiThread(() -> {
			if (!toastIsBeingShown) {
				currentToast = Toast.makeText(activity, resId, length);
				currentToast.show();
				toastIsBeingShown = true;

				final int delay;

				if (length == Toast.LENGTH_LONG) {
					delay = LONG_DELAY;
				} else {
					delay = SHORT_DELAY;
				}

				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						destroyCurrentToast();
					}
				}, delay);
			}
		});
	}
	
	/**
	 * String variant of the resource-id toast, with identical slot and timer handling.
	 */
	public static void toast(Activity activity, final String text, final int length){
		activity.runOnUiThread(() -> {
			if (!toastIsBeingShown) {
				currentToast = Toast.makeText(activity, text, length);
				currentToast.show();
				toastIsBeingShown = true;

				final int delay;

				if (length == Toast.LENGTH_LONG) {
					delay = LONG_DELAY;
				} else {
					delay = SHORT_DELAY;
				}

				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						destroyCurrentToast();
					}
				}, delay);
			}
		});
	}

	/**
	 * Called from the Timer's background thread once the delay ends; it cancels the shown toast
	 * and frees the slot for the next toast call.
	 */
	private static void destroyCurrentToast() {
		currentToast.cancel();
		toastIsBeingShown = false;
	}

    @Deprecated
	public static ProgressDialog createProgressDialog(Context ctx, String message){
		ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

    public static PPProgressDialog createPPProgressDialog(Context ctx, String message){
        PPProgressDialog progressDialog = new PPProgressDialog(ctx);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

	@SuppressLint("SimpleDateFormat")
	static String getFriendlyTimeFromMysqlDateTime(String mysqlDateTimeString) {
		SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat outputDateFormat = new SimpleDateFormat(Strings.get(R.string.dateformat));
		String result = "";
		try {
			Date inputDate = inputDateFormat.parse(mysqlDateTimeString);
			result += outputDateFormat.format(inputDate);
		} catch (ParseException e) {
			result = mysqlDateTimeString;
		}
		return result;
	}

	@SuppressLint("SimpleDateFormat")
	static String getFriendlyTime(Date date) {
		// The pattern is fixed month/day/year and ignores locale, so every date renders as
		// two-digit month and day, then the four-digit year.
		SimpleDateFormat outputDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		return outputDateFormat.format(date);
	}

	@SuppressLint("SimpleDateFormat")
	public static Date getDateFromMysqlDateTime(String mysqlDateTimeString) {
		SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date result = new Date();
		try {
			inputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date inputDate = inputDateFormat.parse(mysqlDateTimeString);
			result = inputDate;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	@SuppressLint("SimpleDateFormat")
	static Date getLocalDateFromMysqlDateTime(String mysqlDateTimeString) {
		Calendar toReturn = Calendar.getInstance();
		Date dateObj = null;

		try {
			SimpleDateFormat sourceFormat;
			sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date parsed = sourceFormat.parse(mysqlDateTimeString);
			toReturn.setTime(parsed);
			dateObj = toReturn.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateObj; 
	}

	@SuppressLint("SimpleDateFormat")
	public static Calendar getLocalCalendarFromMysqlDateTime(String mysqlDateTimeString) {
		Calendar toReturn = Calendar.getInstance();
		try {
			SimpleDateFormat sourceFormat;
			sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date parsed = sourceFormat.parse(mysqlDateTimeString);
			toReturn.setTime(parsed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn; 
	}

	/**
	 * Splits seconds into hours, minutes and seconds and drops the hours field when it is zero.
	 * For example, 3725 gives 1 hour, 125 s left, so 2 minutes and 5 seconds, and formats as
	 * "1:02:05"; 125 alone gives "2:05".
	 */
	public static String getFormattedElapsedTime(long elapsedTimeInSecs) {
		String elapsedTimeFormatted;

		Locale locale = LocaleUtils.getLocale();

		long hours = TimeUnit.SECONDS.toHours(elapsedTimeInSecs);

		long minutes = TimeUnit.SECONDS.toMinutes(elapsedTimeInSecs -
				TimeUnit.HOURS.toSeconds(hours));

		long seconds = elapsedTimeInSecs - TimeUnit.HOURS.toSeconds(hours) -
				TimeUnit.MINUTES.toSeconds(minutes);

		if (hours > 0) {
			elapsedTimeFormatted = String.format(locale, "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
		} else {
			elapsedTimeFormatted = String.format(locale, "%1$d:%2$02d", minutes, seconds);
		}

		return elapsedTimeFormatted;
	}

	private static String convertMarkdownLinksToAnchorTags(String markdownString) {
		Pattern r = Pattern.compile("\\[([^\\]]+)\\]\\(([^\\)\\\"\\s]+)\\)");
		Matcher m = r.matcher(markdownString);

		StringBuffer sb = new StringBuffer();
		boolean replacementMade = false;
		while (m.find()) {
			if (m.groupCount() == 2) {
				String linkText = m.group(1);
				String url = m.group(2);
				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					url = "http://" + url;
				}
				String anchorTag = "<a href=\"" + url + "\">" + linkText + "</a>";

				// quoteReplacement keeps any $ or \ characters in the link text or target from
				// being read as group references by appendReplacement.
				m.appendReplacement(sb, Matcher.quoteReplacement(anchorTag));
				replacementMade = true;
			}
		}

		// The tail is appended only when at least one link was rewritten; with no matches the
		// original string object is returned, which setTextWithMarkdownLinks relies on.
		if (replacementMade) {
			m.appendTail(sb);
			return sb.toString();
		} else {
			return markdownString;
		}
	}

	public static void setTextWithMarkdownLinks (TextView tv, String markDownString) {
		String htmlString = convertMarkdownLinksToAnchorTags(markDownString);

		// Text is rendered as HTML with clickable links only when a link was converted; otherwise
		// it is set as plain text, so characters resembling HTML in link-free text are not
		// interpreted.
		if (!htmlString.equals(markDownString)) {
			Spanned spanned = Html.fromHtml(htmlString);
			tv.setText(spanned);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setLinksClickable(true);
		} else {
			tv.setText(markDownString);
		}
	}

	public static String getDollarsFromCents(String cents) {
		// The string is converted with Utils.stringToInt before formatting.
		return getDollarsFromCents(Utils.stringToInt(cents));
	}

	/**
	 * Formats in the app locale with the operator's currency code, then swaps that currency's own
	 * symbol for the operator's configured symbol. For example, 1234 cents becomes 12.34 before
	 * formatting; the division is in float.
	 */
	public static String getDollarsFromCents(int cents) {
		Locale locale = LocaleUtils.getLocale();
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);

		Currency instance = Currency.getInstance(MobileApp.getOperatorSettings().getCurrencyCode());
		numberFormat.setCurrency(instance);

		String symbol = numberFormat.getCurrency().getSymbol();

		PLog.i("Currency symbol: " + symbol);

		String currency = numberFormat.format(cents / 100f);
		return currency.replace(symbol, MobileApp.getOperatorSettings().getCurrencySymbol());
	}

	/**
	 * Splits a minute count into days, hours and minutes. For example, 1505 gives 1 day (1440), 65
	 * minutes left, so 1 hour and 5 minutes.
	 */
	public static String toWords(int totalMinutes) {

		int days = totalMinutes / 1440;
		int hours = (totalMinutes % 1440) / 60;
		int minutes = (totalMinutes % 1440) % 60;

		return toWords(
				days,
				hours,
				minutes
		);
	}

	/**
	 * Compares up to three integer parts. The current version is split on dots and the minimum on
	 * commas; missing parts stay 0. More than three parts or a non-numeric part raises an
	 * exception that is caught, and the result is false.
	 */
	public static boolean passedMinVersionCheck(String currentVersion, String minimumVersion) {
		try {
			int currentVersionParts[] = new int[3];
			int minimumVersionParts[] = new int[3];

			String versionStrArray[] = currentVersion.split("\\.");
			for (int i = 0; i < versionStrArray.length; i++) {
				currentVersionParts[i] = Integer.parseInt(versionStrArray[i]);
			}

			versionStrArray = minimumVersion.split(",");
			for (int i = 0; i < versionStrArray.length; i++) {
				minimumVersionParts[i] = Integer.parseInt(versionStrArray[i]);
			}

			// Checks the major part first, then the minor part, then the patch part. Equal
			// versions pass, so current "2.1.0" against minimum "2,1,0" returns true, and "2.0.9"
			// against "2,1,0" returns false.
			if (currentVersionParts[0] > minimumVersionParts[0]) {
				return true;
			} else if (currentVersionParts[0] == minimumVersionParts[0]) {
				if (currentVersionParts[1] > minimumVersionParts[1]) {
					return true;
				} else if (currentVersionParts[1] == minimumVersionParts[1]) {
					if (currentVersionParts[2] >= minimumVersionParts[2]) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds a space-separated phrase from the nonzero parts only, adding a plain "s" when a count
	 * is above 1. If all three counts are zero, the result is an empty string.
	 */
	private static String toWords(int days, int hours, int minutes) {

		String durationString = "";

		if (days > 0)  {
			durationString += days + " " + Strings.get(R.string.day);
			if (days > 1) {
				durationString += "s";
			}
		}

		if (hours > 0) {

			if (durationString.length() > 0) {
				durationString += " ";
			}

			durationString += hours + " " + Strings.get(R.string.duration_hour);
			if (hours > 1) {
				durationString += "s";
			}

		}

		if (minutes > 0) {

			if (durationString.length() > 0) {
				durationString += " ";
			}

			durationString += minutes + " " + Strings.get(R.string.duration_minute);
			if (minutes > 1) {
				durationString += "s";
			}

		}

		return durationString;
	}

	/**
	 * Returns a JSON string describing the device, app version, installation id, battery
	 * percentage and, when available, coordinates. If a put fails, the JSONException is swallowed
	 * and whatever was added so far is returned.
	 */
	public static String getPhoneDetails(){

		JSONObject jsonPhoneDetails = new JSONObject();

		try{
			jsonPhoneDetails.put("architecture", System.getProperty("os.arch"));
			jsonPhoneDetails.put("batteryLevel", String.valueOf(getBatteryLevel(MobileApp.getCustomAppContext())));
			jsonPhoneDetails.put("locale", LocaleUtils.getLocale().toString());
			jsonPhoneDetails.put("manufacturer", Build.MANUFACTURER);
			jsonPhoneDetails.put("model", Build.MODEL);
			jsonPhoneDetails.put("kernel", System.getProperty("os.name"));
			jsonPhoneDetails.put("kernelversion", System.getProperty("os.version"));
			jsonPhoneDetails.put("osname", "android");
			jsonPhoneDetails.put("version", Build.VERSION.RELEASE);
			jsonPhoneDetails.put("appversion", Utils.getAppVersion());
			jsonPhoneDetails.put("app_uuid", Utils.getInstallationId());

			String lat = GPSService.getUserLatitude();
			String lng = GPSService.getUserLongitude();
			if(lat != null && lng != null){
				jsonPhoneDetails.put("lat",lat);
				jsonPhoneDetails.put("lng",lng);
			}

			//IF LOCATION_BASED_ZONE_SELECTION IS ENABLED
			if(AppData.hasAll("LOCATION_BASED_ZONE_SELECTION_LATITUDE", "LOCATION_BASED_ZONE_SELECTION_LONGITUDE")){
				jsonPhoneDetails.put("lat",AppData.getString("LOCATION_BASED_ZONE_SELECTION_LATITUDE"));
				jsonPhoneDetails.put("lng",AppData.getString("LOCATION_BASED_ZONE_SELECTION_LONGITUDE"));
			}

		}catch(JSONException e){

		}

		return jsonPhoneDetails.toString();
	}


	/**
	 * Passing a null receiver returns the last sticky battery broadcast without registering
	 * anything. The level is scaled to a percentage, so level 45 of scale 100 gives 45.0; if the
	 * intent or either extra is missing, 50 is reported.
	 */
	private static float getBatteryLevel(Context ctx) {
		Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = -1;
		if (batteryIntent != null) {
			level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		}

		int scale = -1;
		if (batteryIntent != null) {
			scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		}

		if(level == -1 || scale == -1) {
			return 50.0f; // Setting a default
		}

		return ((float)level / (float)scale) * 100.0f;
	}

	/**
	 * Only PActivity and PFragmentActivity can report an active state; every other Activity is
	 * treated as not running.
	 */
	private static boolean isActivityRunning(Activity activity){
		if(activity instanceof PActivity){
			PActivity pActivity = (PActivity)activity;
			return pActivity.getActivityIsActive();
		}else if(activity instanceof PFragmentActivity){
			PFragmentActivity pActivity = (PFragmentActivity)activity;
			return pActivity.getActivityIsActive();
		}else{
			return false;
		}
	}

	/**
	 * Branches in order: zone-cash-only signup without a zone-cash account goes to
	 * ProfileActivity. Zone-cash-only signup without a saved card goes to CardUpdateActivity. Any
	 * parked session opens SessionActivity for the last session in the list. Otherwise the zone
	 * entry intent is used. The first two branches are skipped for fleet apps.
	 */
	public static Intent proceedToParkingFlow(Context context) {
		final ArrayList<PSession> parkedSessions = Session.getParkedSessions();
		Intent sessionZonesActivity;

		if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Whitelabel.isFleetApp() && Session.getWhitelabelZoneCashAccount() == null){
			sessionZonesActivity = new Intent(context, ProfileActivity.class);
			sessionZonesActivity.putExtra("whitelabelsignupzonecash", true);
		}else if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Whitelabel.isFleetApp() && !Session.parkerHasSetCard()){
			sessionZonesActivity = new Intent(context, CardUpdateActivity.class);
			sessionZonesActivity.putExtra("newOfferCardFlow", true);
			sessionZonesActivity.putExtra("zcFundingSourceFlow", true);
			sessionZonesActivity.putExtra("fromZoneCashDetailActivity", true);
			// When the zone-cash-only payment method is also enabled, the account's string form is
			// passed along; this reads the account that the first branch tested for null.
			if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
				sessionZonesActivity.putExtra("zoneCashData", Session.getWhitelabelZoneCashAccount().toString());
			}
		}else if(parkedSessions!=null && parkedSessions.size()>0){

			sessionZonesActivity = new Intent(context, SessionActivity.class);
			// CLEAR_TOP brings an existing SessionActivity forward and closes the activities above
			// it instead of stacking a new copy.
			sessionZonesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			final int entryId = parkedSessions.get(parkedSessions.size() - 1).getEntryId();
			Bundle b = new Bundle();
			b.putInt("parkerentryid", entryId);
			sessionZonesActivity.putExtras(b);
		}else {
			sessionZonesActivity = getZoneEntryIntent();
		}
		return sessionZonesActivity;
	}

	/**
	 * Builds the intent through Router with paymentFlow set to true, targeting whichever class
	 * getZoneEntryClass picks.
	 */
	public static Intent getZoneEntryIntent() {
		return Router.newIntent(
				getZoneEntryClass(),
				new HashMap<String, Object>() {{
					put("paymentFlow", true);
				}}
		);
	}

	/**
	 * Precedence: a whitelabel home activity, then the parking map when informational_flow_enabled
	 * is on, then a single-zone screen, then ZoneActivity. A single zone with zone type id "3"
	 * goes to VehicleListActivity; any other single zone, or a null one, goes to SpaceActivity.
	 */
	public static Class<?> getZoneEntryClass() {
		if (Whitelabel.hasHomeActivity()) {
			return Whitelabel.getHomeActivityClass();
		} else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
			return ParkingMapActivity.class;
		} else {
			if (Whitelabel.hasSingleZoneNumber()) {
				if (Whitelabel.getSingleZone() != null && "3".equals(Whitelabel.getSingleZone().getZoneTypeId())) {
					return VehicleListActivity.class;
				} else {
					return SpaceActivity.class;
				}
			} else {
				return ZoneActivity.class;
			}
		}
	}

	public static boolean validateEmail(String emailAddress){
		String incomingEmail = emailAddress;
		Pattern pattern;
		Matcher matcher;
		String EMAIL_PATTERN = ".+@.+\\..+";
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(incomingEmail);

		return matcher.find();
	}

	/**
	 * A pending alternate landing intent wins and is reset with null parameters before it is
	 * returned. Otherwise parking-enabled operators enter proceedToParkingFlow, and all others log
	 * an error and fall back to the zone entry intent.
	 */
	public static Intent getLandingScreenIntent(Context context) {

		Optional<Intent> alternateLandingActivityIntent = Utils.getAlternateLandingActivityIntent();

		if (alternateLandingActivityIntent.isPresent()) {
			Utils.setAlternateLandingActivityWithParams(null, null);
			return alternateLandingActivityIntent.get();
		} else if (MobileApp.getOperatorSettings().isParkingEnabled()) {
			return proceedToParkingFlow(context);
		} else {
			PLog.e(TAG, "Not Parking nor Transit enabled!!!");
			return getZoneEntryIntent();
		}
	}

	/**
	 * Forwards to the current activity's spinner; any other activity type, or none, makes this a
	 * no-op.
	 */
	static void showCurrentActivitySpinner(String text){
		if(MobileApp.getActivityContext() instanceof PActivity){
			((PActivity)MobileApp.getActivityContext()).showSpinner(text);
		}else if(MobileApp.getActivityContext() instanceof PFragmentActivity){
			((PFragmentActivity)MobileApp.getActivityContext()).showSpinner(text);
		}
	}

	public static void hideCurrentActivitySpinner(){
		if(MobileApp.getActivityContext() instanceof PActivity){
			((PActivity)MobileApp.getActivityContext()).hideSpinner();
		}else if(MobileApp.getActivityContext() instanceof PFragmentActivity){
			((PFragmentActivity)MobileApp.getActivityContext()).hideSpinner();
		}
	}

	public static Drawable getDrawable(Context context, int id) {
		return getDrawable(context, id, null);
	}

	/**
	 * The theme overload is called only on Lollipop and later; older versions use the theme-less
	 * call, so the theme argument is ignored there.
	 */
	public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(id, theme);
		}
		return context.getResources().getDrawable(id);
	}

	public static int getColor(Context context, int id) {
		return getColor(context, id, null);
	}

	/**
	 * The theme overload is called only on Marshmallow and later; older versions ignore the theme.
	 */
	public static int getColor(Context context, int id, Resources.Theme theme) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getResources().getColor(id, theme);
		}
		return context.getResources().getColor(id);
	}

	/**
	 * Returns 0 when the string cannot be parsed, which is also the value of fully transparent
	 * black, so callers cannot tell failure from that color.
	 */
	static int parseColor(final String incomingColor) {
		int returnColor = 0;
		try {
			returnColor = android.graphics.Color.parseColor(incomingColor);
		} catch (Exception e) {
		}
		return returnColor;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
	 * found.
	 */
	public static int getStatusBarHeight(Context context){
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Returns the view's on-screen rectangle, moved up by the status bar height and grown by
	 * padding on every side. For example, a view at (100, 300) with measured size 200×50, status
	 * bar 60 and padding 10 gives left 90, top 230, right 310, bottom 300.
	 */
	public static RectF getViewFrame(Context context, View view, int padding){
		// The view is measured with no size constraints right before reading its size, so the
		// width and height used are the unconstrained measured values, not necessarily its
		// laid-out bounds.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] position = new int[2];
		view.getLocationOnScreen(position);

		int left = position[0] - padding;
		int top = position[1] - ViewUtils.getStatusBarHeight(context) - padding;
		int right = position[0] + view.getMeasuredWidthAndState() + padding;
		int bottom = position[1] + view.getMeasuredHeightAndState() - ViewUtils.getStatusBarHeight(context) + padding;

		return new RectF(left, top, right, bottom);
	}
	
}
