/*
 * Lets the user pick a parking duration, either for a new session or to extend an existing one
 * found through the "parkerentryid" parameter. initComponents reads the minimum and maximum (in
 * seconds) and the increment and default (in minutes) from activityParams. It then configures the
 * picker and registers durationChanged, which clamps each picked value into logOffSeconds.
 * onNextButtonClick checks logOffSeconds, stores it in Session, and then either requests an
 * extension rate or starts payment method selection. navigateBack either ends a renew attempt or
 * goes to quote cancellation or rate shortcuts.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.widget.DurationPicker;

public class DurationActivity extends PActivity {

	/**
	 * Non-null only when extending; selects the extend texts here and the extension path on Next.
	 */
	private PSession currentSession;
	private int minTime;
	private int maxTime;
	/**
	 * Chosen duration in seconds; this value, not the raw picker value, is stored in Session on
	 * Next.
	 */
	private int logOffSeconds;
	private DurationPicker durationPicker;
	private TextView durationText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duration);
		setupUI(findViewById(R.id.parent));
		
		this.initComponents();
	}

	private void initComponents() {
		// A missing id falls back to 0 and is looked up like any other id; a null result means a
		// new session.
		currentSession = ParkingSessionUtils.getSessionById(this.activityParams.getInt("parkerentryid", 0));
		TextView viewHeader = (TextView)this.findViewById(R.id.viewHeader);
		TextView durationTextDescription = (TextView)this.findViewById(R.id.durationDescriptionTextView);

		if (currentSession != null) {
			viewHeader.setText(Strings.get(R.string.dpa_extend_title));
			durationTextDescription.setText(Strings.get(R.string.dpa_extend_info));
			((Button)this.findViewById(R.id.duration_next_btn)).setText(Strings.get(R.string.dpa_extend_button));
		} else {
			viewHeader.setText(Strings.get(R.string.dpa_duration_title));
			durationTextDescription.setText(Strings.get(R.string.dpa_duration_info));
		}

		durationText = (TextView)this.findViewById(R.id.durationText);
		TextView convFeeWaiverText = (TextView)this.findViewById(R.id.convFeeWaiverText);
		durationPicker = (DurationPicker)this.findViewById(R.id.duration_picker);
		maxTime = this.activityParams.getInt("maximumSeconds", 0);
		minTime = this.activityParams.getInt("minimumSeconds", 0);

		int defaultTimeInMinutes = this.activityParams.getInt("defaultTimeInMinutes", 0);
		// Seeding logOffSeconds from the default lets Next work before the picker is touched; for
		// example, a default of 30 minutes gives 1800 seconds.
		logOffSeconds = defaultTimeInMinutes * 60;

		durationPicker.setDurationDefaults(
			minTime,
			maxTime,
			this.activityParams.getInt("incrementalMinutes", 0),
			defaultTimeInMinutes
		);

		durationPicker.addDurationChangeListener(this::durationChanged);

		String temp = ViewUtils.toWords(logOffSeconds / 60);
		this.durationText.setText(temp);

		// With no zone set, the fee waiver text keeps its layout visibility; otherwise it is shown
		// only for a positive threshold in minutes.
		if (Session.getZone() != null) {
			PZone currentlySelectedZone = Session.getZone();
			if (currentlySelectedZone.getConvinenceFeeThresholdMinutes() > 0) {
				convFeeWaiverText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(currentlySelectedZone.getConvinenceFeeThresholdMinutes())));
				convFeeWaiverText.setVisibility(View.VISIBLE);
			} else {
				convFeeWaiverText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Accepts a positive duration at or above minTime that is within maxTime, any length when
	 * maxTime is 0, or up to one minute over a maxTime that is not a whole minute. For example,
	 * maxTime 5430 seconds accepts 5460 (91 minutes), because the limit becomes 5490.
	 */
	public void onNextButtonClick(View v) {
		// validate selection
		if (logOffSeconds > 0 && logOffSeconds >= minTime && (logOffSeconds <= maxTime || maxTime == 0 || logOffSeconds <= maxTime + (maxTime % 60 == 0 ? 0 : 60))) {
			// adjust selection to max if over
			if (logOffSeconds >= maxTime && maxTime != 0) {
				// Takes back the one-minute allowance, so 5460 is stored as 5430.
				logOffSeconds = maxTime;
			}

			Session.setLogOffTimeInSeconds(logOffSeconds);
			Session.setExitTime(null);

			if (currentSession != null) {
				SessionHelper sessionHelper = new SessionHelper(this, this);
				sessionHelper.calculateExtensionRate(logOffSeconds, currentSession);
			} else {
				ParkingSessionUtils.beginPaymentMethodSelection();
			}
		} else if (logOffSeconds == 0) {
			// Reached when the default was 0, or when the picker was clamped to a minTime of 0.
			ViewUtils.toast(this, Strings.get(R.string.dpa_no_duration_set), Toast.LENGTH_SHORT);
		} else {
			ViewUtils.toast(this, Strings.get(R.string.dpa_duration_error), Toast.LENGTH_SHORT);
		}
	}

	private int getDuration() {
		return durationPicker.getValue();
	}

	/**
	 * Receives minutes; the clamping reads getDuration again and compares it with minTime and
	 * maxTime divided by 60.
	 */
	private void durationChanged(int newDurationInMinutes) {
		PLog.i("durationchanged: " + newDurationInMinutes);
        String zoneNumber;
		// The zone number for toasts comes from the extended session, else the parent zone, else
		// the selected zone, which must then be non-null.
		if (currentSession != null){
          zoneNumber = this.currentSession.getZoneNumber();
		}
        else {
          if(Session.getParentZone() != null){
            zoneNumber = Session.getParentZone().getZoneNumber();
          } else {
            zoneNumber = Session.getZone().getZoneNumber();
          }
        }

		int currentDuration = getDuration();
		// At or below the minimum, including exactly at it, the duration becomes minTime and a
		// toast names the minimum. For example, minTime 600 with 10 picked stores 600 and still
		// shows the toast, and 630 seconds is named as 11 minutes.
		if(currentDuration <= minTime / 60) {
			PLog.i("currentDuration <= minTime / 60 : " + currentDuration);
			logOffSeconds = minTime;
			if(minTime != 0) {
				showDurationToast(Strings.get(R.string.dpa_min_time_error, zoneNumber, ViewUtils.toWords((int) Math.ceil(minTime / 60.0))));
			} else {
				showZeroMinDuration(zoneNumber);
			}
		} else if(currentDuration >= maxTime / 60 && maxTime != 0) {
			PLog.i("currentDuration >= maxTime / 60 && maxTime != 0 : " + currentDuration);

			// When maxTime is not a whole minute, the picker can reach one minute past maxTime /
			// 60. For example, maxTime 5430 gives 90, so picking 90 or 91 stores 5430 and the
			// toast names 91 minutes.
			if(maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1) {
				PLog.i("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : " + currentDuration + " Maxtime" +  maxTime);
				logOffSeconds = maxTime;
				showDurationToast(Strings.get(R.string.dpa_max_time_error, zoneNumber, ViewUtils.toWords((int)Math.ceil(maxTime / 60) + 1)));
			} else {
				PLog.i("else : " +  currentDuration);
				logOffSeconds = maxTime;
				// When maxTime is a whole minute, such as 5400, the toast names 90 minutes.
				showDurationToast(Strings.get(R.string.dpa_max_time_error, zoneNumber, ViewUtils.toWords((int)Math.ceil(maxTime / 60))));
			}

		} else {
			// Between the limits, the picked minutes are stored as seconds; for example, 45
			// becomes 2700.
			logOffSeconds = currentDuration * 60;
		}

		// The label is built from the minutes passed in by the picker, independently of the
		// clamped logOffSeconds.
		String temp = ViewUtils.toWords(newDurationInMinutes);
		this.durationText.setText(temp);
	}

	/**
	 * Builds "0 " followed by the first enabled picker unit, checking minutes, then hours, then
	 * days; with no unit enabled the text stays "0 ".
	 */
	private void showZeroMinDuration(String zoneNumber) {
		String durationString = "0 ";
		if (durationPicker.minutesEnabled()) {
			durationString += Strings.get(R.string.duration_minutes);
		} else if (durationPicker.hoursEnabled()) {
			durationString += Strings.get(R.string.duration_hours);
		} else if (durationPicker.daysEnabled()) {
			durationString += Strings.get(R.string.days);
		}
		showDurationToast(Strings.get(R.string.dpa_min_time_error, zoneNumber, durationString));
	}

	private void showDurationToast(CharSequence toShow) {
		ViewUtils.toast(this, toShow.toString(), Toast.LENGTH_LONG);
	}

	@Override
	public void navigateBack() {
		// A renew attempt is ended by clearing its flag and entry id and finishing this screen.
		if (Session.isRenewParkingAttempt()) {
			// Clean up renew data.
			Session.setRenewParkingAttempt(false);
			Session.setRenewParkingEntryId(null);
			this.finish();
		} else {
			boolean isExtending = (currentSession != null);
			// Otherwise the quote is cancelled when shortcuts are skipped; if not, rate shortcuts
			// are requested for the same session, which is null for a new one.
			if(RateShortcutUtils.shouldSkipShortcuts(isExtending)) {
				ParkingSessionUtils.cancelQuote(currentSession);
			} else {
				RateShortcutUtils.getRateShortcuts(currentSession);
			}
		}
	}
	
}
