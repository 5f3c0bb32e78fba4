/*
 * Shows rate shortcut buttons for a new parking session, or for an extension of one looked up by
 * "parkerentryid". initComponents builds a header naming the zone and the space or plate, then
 * displayShortcuts fills the container from Session.getShortcuts(). Each button hands its shortcut
 * and the current session to RateShortcutUtils.selectShortcut. The fee waiver note and the permit
 * button appear only when RateShortcutUtils allows them, and openPermits replaces this screen with
 * PermitActivity. Going back cancels the quote.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PShortcut;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class DurationShortcutActivity extends PActivity {

	/**
	 * Null for a new session; selects the header texts and is passed to shortcut selection and
	 * cancelQuote.
	 */
	private PSession currentSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duration_shortcut);
		setupUI(findViewById(R.id.parent));
		
		this.initComponents();
	}

	@Override
	public void navigateBack() {
		ParkingSessionUtils.cancelQuote(currentSession);
	}
	
	private void initComponents() {
		currentSession = ParkingSessionUtils.getSessionById(this.activityParams.getInt("parkerentryid", 0));
		TextView viewHeader = (TextView)this.findViewById(R.id.viewHeader);
		TextView durationHeader = (TextView)this.findViewById(R.id.durationHeader);
		String durationHeaderText;
		
		if (currentSession != null) {
			durationHeaderText = Strings.get(R.string.dsw_select_duration_label_extend);
			viewHeader.setText(Strings.get(R.string.dsw_selection_duration_extend_title));
		} else {
			viewHeader.setText(Strings.get(R.string.dsw_selection_duration_title));
			
			String zoneString;
			
			// When a parent zone is set, it supplies the zone name; a display field of "name"
			// shows only the name, and any other value shows "number, name".
			if (Session.getParentZone() != null) {
				if (ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name"))
					zoneString = Session.getParentZone().getName();
				else
					zoneString = Session.getParentZone().getZoneNumber() + ", " + Session.getParentZone().getName();
			} else {
				if (ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name"))
					zoneString = Session.getZone().getName();
				else
					zoneString = Session.getZone().getZoneNumber() + ", " + Session.getZone().getName();
			}
			
			String spacelpn;
			// Zone type id "2" labels the header with the space number, and any other type uses
			// the plate state and number. Session.getZone() is read here even when a parent zone
			// is set, so a zone must be selected.
			if (Session.getZone().getZoneTypeId().equals("2")) {
				spacelpn = Strings.get(R.string.dsw_space) + " " + Session.getSpaceNumber();
			} else {
				spacelpn = Strings.get(R.string.dsw_plate) + " " + Session.getLicensePlateState() + " " + Session.getLicensePlateNumber();
			}
			
			durationHeaderText = Strings.get(R.string.dsw_select_duration_label_display, zoneString, spacelpn);
		}
		durationHeader.setText(durationHeaderText);
		displayShortcuts();
	}
	
	private void displayShortcuts() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout shortcutsContainer = (LinearLayout)this.findViewById(R.id.rateShortcutsView);
		
		if (shortcutsContainer != null) {
			// Removes earlier buttons so a repeated call does not duplicate them.
			shortcutsContainer.removeAllViews();
			
	        for (PShortcut shortcut : Session.getShortcuts()) { 
	            View shortcutView = inflater.inflate(R.layout.shortcut_zone_item, null);
	            Button shortcutButton = (Button)shortcutView.findViewById(R.id.shortcutButton);
	            // Each lambda captures its own loop variable, so a click selects that button's
	            // shortcut.
	            shortcutButton.setOnClickListener(v -> {
	            	RateShortcutUtils.selectShortcut(shortcut, currentSession);
	            });
	            shortcutButton.setText(shortcut.getFullName());
	            shortcutsContainer.addView(shortcutView);
	        }
		}

		TextView convFeeWaiverText = (TextView)this.findViewById(R.id.convFeeWaiverText);
		if (RateShortcutUtils.shouldConvenienceFeeWaiveOnThreshold()) {
			convFeeWaiverText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(Session.getZone().getConvinenceFeeThresholdMinutes())));
			convFeeWaiverText.setVisibility(View.VISIBLE);
		} else {
			convFeeWaiverText.setVisibility(View.GONE);
		}

		// This code only ever makes the permit button visible; when not allowed, it keeps its
		// layout visibility.
		boolean isExtending = currentSession == null ? false : true;
		if (RateShortcutUtils.shouldShowPermitShorcut(isExtending)) {
			this.findViewById(R.id.permitButton).setVisibility(View.VISIBLE);
		}
	}
	
	public void openPermits(View v) {
		Intent intent = new Intent(this, PermitActivity.class);
		// Flags the permit screen as opened from the parking flow; the subdomain is passed only
		// when the zone has permit options.
		intent.putExtra("fromParkingFlow", true);
		if (Session.getZone().getPermitOptions() != null) {
			intent.putExtra("subdomain", Session.getZone().getPermitOptions().getSubdomain());
		}
		startActivity(intent);
		
		// Close this activity once the permit activity is opened.
		this.finish();
	}
	
}
