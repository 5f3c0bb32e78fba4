/*
 * Lists the parker's recent parking history and lets the user act on the expanded entry: email a
 * receipt, dispute or pay a ticket, update additional info, or cancel a session that is still
 * inside its grace time. Startup reads the id of the entry to expand, builds the adapter with
 * callbacks into this activity, and refreshes parker status before loading history. Nearly every
 * action reads the adapter's currently expanded entry, so it relies on one entry being expanded.
 * Cancelling runs getSessionDetails, then showSession to reveal the button and start the
 * countdown, then onCancelSession to confirm, then cancelParking to send the stop request.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerHistoryListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkerHistoryActivity extends PActivity {

	/**
	 * Backing list shared with the adapter; getParkerHistory appends to it and then notifies the
	 * adapter.
	 */
	private final ArrayList<PParkerHistory> parkerHistoryList = new ArrayList<>();
	private RecyclerView parkerHistoryListView;

	private LinearLayoutManager parkerHistoryListViewLayoutManager;
	private ParkerHistoryListAdapter parkerHistoryListAdapter;
	/**
	 * Entry id taken from the activity params; any loaded entry whose id equals it starts out
	 * expanded.
	 */
	private String itemToExpand = "";
	/**
	 * Session matched to the expanded entry when the cancel button was shown; it is removed from
	 * the parked sessions after a successful cancel.
	 */
	private PSession currentSelectedSession;
	/**
	 * Single countdown: initTimer replaces it and onDestroy cancels it so no ticks reach views
	 * after the activity is gone.
	 */
	private CountDownTimer durationTimer;
	/**
	 * Cancel button of the expanded row; the timer callbacks write to whatever button this field
	 * holds.
	 */
	private Button cancelSessionBtn;

	private final int MILLISECONDS_IN_SECOND = 1000;
	/**
	 * Matched in onActivityResult to resume emailing a receipt after the profile screen returns.
	 */
	private final int UPDATE_REQUEST_CODE = 325; // request code for returning from the profile
                                                 // screen to email the receipt

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parker_history);
		setupUI(findViewById(R.id.parent));
		// Must run before initComponents, because the history load started there compares ids
		// against itemToExpand.
		getItemToExpand();
		initComponents();
	}

	@Override
	protected void onDestroy() {
		if (durationTimer != null) {
			durationTimer.cancel();
			durationTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void navigateBack() {
		// Back first collapses an expanded entry, unless the help overlay is showing; the next
		// back press leaves the screen.
		PParkerHistory currentItem = parkerHistoryListAdapter.getCurrentExpandedObject();
		if (currentItem != null && currentItem.isExpanded && !helpOverlayShowing) {
			currentItem.isExpanded = false;
			parkerHistoryListAdapter.notifyDataSetChanged();
		} else {
			super.navigateBack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ParkerHistory", "result code = " + resultCode);
		// The receipt is sent only if the profile screen returned OK and an email address is now
		// stored; otherwise nothing happens.
		if (requestCode == UPDATE_REQUEST_CODE && resultCode == RESULT_OK) {
			// user went to profile, and updated info. Let's now continue to
			// email receipt
			if (AppData.has("EMAIL_ADDRESS")) {
				emailReceipt();
			}
		}
	}

	/** Get the id of the history item we want to expand by default */
	private void getItemToExpand() {
		itemToExpand = activityParams.getString("itemToExpand", "");
	}

	/** Initialize the UI components */
	private void initComponents() {
		setMenuEnabled(true);

		TextView txt = (TextView) findViewById(R.id.overlay_text);
		txt.setTypeface(ViewUtils.getHelpTypeFace(getApplicationContext()));

		setViewText(findViewById(R.id.limitedOnlineLabel),
				Strings.get(R.string.phh_limited) + "\n" + Strings.get(R.string.phh_limited_online));
		parkerHistoryListAdapter = new ParkerHistoryListAdapter(this, parkerHistoryList,
				() -> getSessionDetails(), () -> onEmailReceptClick(), () -> onDisputeTicketClick(),
				() -> onPayTicketClick(), () -> onUpdateAdditionalInfoClick());
		parkerHistoryListView = (RecyclerView) findViewById(R.id.parker_history_list);

		parkerHistoryListViewLayoutManager = new LinearLayoutManager(this);
		parkerHistoryListView.setLayoutManager(parkerHistoryListViewLayoutManager);
		parkerHistoryListView.setAdapter(parkerHistoryListAdapter);
		setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.ph_window_title));
		setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.ph_nohistory));

		showSpinner(Strings.get(R.string.ph_retrieving_history));
		// History is loaded whether the status refresh succeeds or fails, since both callbacks
		// call getParkerHistory.
		PRestService.getParkerStatus((response) -> getParkerHistory(),
				(response) -> getParkerHistory());
	}

	/** Retrieve the parker's history from the server */
	private void getParkerHistory() {
		PRestService.getParkerHistory(new HashMap<>(), (response) -> {
			hideSpinner();
			try {
				JSONArray items = response.getJSONArray("data");
				// Only the first ten entries are kept; for example, 25 entries from the server
				// yield 10 rows.
				int maxHistoryItems = 10;
				for (int i = 0; i < items.length() && i < maxHistoryItems; i++) {
					PParkerHistory historyItem = new PParkerHistory(items.getJSONObject(i));
					checkIfShouldBeExpanded(historyItem);
					parkerHistoryList.add(historyItem);
				}

				setViewVisibility(parkerHistoryListView, true);
				setViewVisibility(findViewById(R.id.limitedOnlineLabel), true);
				// The adapter is notified on the UI thread after the list has been filled.
				runOnUiThread(() -> parkerHistoryListAdapter.notifyDataSetChanged());
				showHelpOverlay();
			} catch (JSONException e) {
				e.printStackTrace();
				setViewVisibility(findViewById(R.id.no_parker_history), true);
			}
		}, (response) -> {
			hideSpinner();
			setViewVisibility(findViewById(R.id.no_parker_history), true);
		});
	}

	/**
	 * Check if the parker item should be expanded.
	 * 
	 * @param item
	 *            : parker item
	 */
	private void checkIfShouldBeExpanded(PParkerHistory item) {
		// Exact string match on the entry id decides the initial expansion.
		if (item.getId().equals(itemToExpand)) {
			item.isExpanded = true;
		}
	}

	/** Initiates send receipt email */
	public void onEmailReceptClick() {
		// Without a stored email address the user is alerted and then sent to the profile screen
		// for a result, which onActivityResult handles.
		if (AppData.has("EMAIL_ADDRESS")) {
			emailReceipt();
		} else {
			ViewUtils.alert(this, Strings.get(R.string.ph_no_email_title), Strings.get(R.string.ph_no_email_message),
					() -> Router.goForResult(ProfileActivity.class, UPDATE_REQUEST_CODE));
		}
	}

	/** This method sends the email receipt of the selected parking session */
	private void emailReceipt() {
		showSpinner(Strings.get(R.string.ph_emailing_receipt));
		// The expanded entry is captured on the calling thread before the request moves to a
		// background thread.
		final PParkerHistory currentItem = parkerHistoryListAdapter.getCurrentExpandedObject();
		// The network call and the parsing both run on the new thread, not the UI thread.
		new Thread(() -> parseEmailReceiptResponse(PRestService.sendParkingReceipt(currentItem.getId()))).start();
	}

	/**
	 * Parses response from sending parking receipt end point
	 * 
	 * @param response
	 *            Response containing JSON data
	 */
	private void parseEmailReceiptResponse(PResponse response) {
		hideSpinner();

		JSONObject result = response.response;

		// A missing JSON body gets the generic API error and no status checks.
		if (result == null) {
			ViewUtils.showApiErrorMessage();
			return;
		}

		try {
			// On success the confirmation names the email address returned by the server; on
			// failure errorcode separates an unknown address from other errors.
			if (result.getInt("status") == PRestService.StatusCodes.SUCCESS) {

				ViewUtils.showApiErrorMessage(result, Strings.get(R.string.ph_receipt_sent_title), Strings
						.get(R.string.ph_receipt_sent_message, result.getString("email"), Strings.get(R.string.company_name)));
			} else {

				// check the error code first
				if (result.getInt("errorcode") == PRestService.StatusCodes.EMAIL_ADDRESS_NOT_FOUND) {
					ViewUtils.toast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
				} else {
					ViewUtils.toast(this, Strings.get(R.string.ph_email_error_message), Toast.LENGTH_SHORT);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ViewUtils.showApiErrorMessage();
		}
	}

	/** Disputes a parking ticket */
	public void onDisputeTicketClick() {
		// The anonymous map initializer passes the expanded entry's id to the dispute screen.
		Router.go(ParkerDisputeActivity.class, new HashMap<String, Object>() {
			{
				put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
			}
		});
	}

	/** Initiate pay ticket flow */
	public void onPayTicketClick() {
		Router.go(PayTicketActivity.class, new HashMap<String, Object>() {
			{
				put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
			}
		});
	}

	/**
	 * Starts the additional information gathering activity to update history
	 * session info.
	 */
	public void onUpdateAdditionalInfoClick() {
		// The expanded entry's additional info items are handed to the singleton controller before
		// navigating, and the flag marks this as the update flow for that entry.
		AdditionalInfoItemController.getInstance()
				.setAdditionalInfoItems(parkerHistoryListAdapter.getCurrentExpandedObject().getAdditionalInfoItems());
		Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {
			{
				put("isUpdateHistorySessionInfoFlow", true);
				put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
			}
		});
	}

	/**
	 * Checks if the current parking history item is an active parked session.
	 * In this case, show that session
	 */
	private void getSessionDetails() {
		// Status is refreshed so the parked sessions are current, then searched for the session
		// whose entry id matches the expanded entry; if none matches, nothing is shown, and on a
		// failed request an error is shown and the activity finishes.
		PRestService.getParkerStatus((response) -> {
			PSession parkerSession;

			if (Session.getParkedSessions() != null) {
				for (Iterator<PSession> it = Session.getParkedSessions().iterator(); it.hasNext();) {
					parkerSession = it.next();
					// The expanded entry's string id is parsed to int on each iteration; a
					// non-numeric id throws NumberFormatException here.
					int currentEntryId = Integer.parseInt(parkerHistoryListAdapter.getCurrentExpandedObject().getId());
					if (parkerSession.getEntryId().intValue() == currentEntryId) {
						showSession(parkerSession);
						return;
					}
				}
			}
		}, (response) -> ViewUtils.showApiErrorMessage(response, () -> finish()));
	}

	/**
	 * Shows the cancel parking session button and sets up the timer, if the
	 * session is still within the grace time and session fix is enabled
	 * 
	 * @param parkerSession
	 *            : session details
	 */
	private void showSession(final PSession parkerSession) {
		// View lookups and visibility changes are posted to the UI thread.
		this.runOnUiThread(() -> {
			String entryId = parkerHistoryListAdapter.getCurrentExpandedObject().getId();
			int selectedPosition = parkerHistoryListAdapter.getPositionByEntryId(entryId);
			int currentFirstPosition = parkerHistoryListViewLayoutManager.findFirstVisibleItemPosition();
			int currentLastPosition = parkerHistoryListViewLayoutManager.findLastVisibleItemPosition();
			// A visible row is found by its offset from the first visible position; for example,
			// first visible 3 and selected 5 gives child index 2.
			if (selectedPosition >= currentFirstPosition && selectedPosition <= currentLastPosition) {
				cancelSessionBtn = (Button) parkerHistoryListView.getChildAt(selectedPosition - currentFirstPosition)
						.findViewById(R.id.cancel_session);
			} else {
				// Otherwise the layout manager is asked directly; a null row means it is not laid
				// out, so the button is left untouched.
				View selectedRow = parkerHistoryListViewLayoutManager.findViewByPosition(selectedPosition);
				if (selectedRow == null) {
					return;
				}
				cancelSessionBtn = (Button) selectedRow.findViewById(R.id.cancel_session);
			}
			if (cancelSessionBtn != null) {
				boolean isFixEnabled = parkerHistoryListAdapter.getCurrentExpandedObject().getOperatorSettings()
						.isEnabled("sessionfixenabled");

				// The button appears only while the parked duration is within the zone grace time
				// and the operator enables session fixes; for example, grace 300 s and duration
				// 120 s leave 180 s, so the timer gets 180000 ms.
				if (parkerSession.getParkingDurationInSeconds() <= parkerSession.getZoneGraceTimeInSecs()
						&& isFixEnabled) {
					currentSelectedSession = parkerSession;
					cancelSessionBtn.setVisibility(View.VISIBLE);

					// initiate timer
					int remainingGraceTimeInSecs = parkerSession.getZoneGraceTimeInSecs()
							- parkerSession.getParkingDurationInSeconds();
					initTimer(remainingGraceTimeInSecs * MILLISECONDS_IN_SECOND);

				} else {
					cancelSessionBtn.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * Initiates the timer to count down the time remaining for the user to stop
	 * their parking
	 * 
	 * @param timerDurationInMilliSecs
	 *            remaining time in milliseconds
	 */
	private void initTimer(int timerDurationInMilliSecs) {
		// cancel timer if it's already running to start a new one after
		// cancelation
		if (durationTimer != null) {
			durationTimer.cancel();
		}

		durationTimer = new CountDownTimer(timerDurationInMilliSecs, MILLISECONDS_IN_SECOND) {

			public void onTick(long millisUntilFinished) {
				// Remaining time is split into minutes and seconds with leading zeros; for
				// example, 125000 ms gives 2 minutes 5 seconds, shown as "02:05", and whole hours
				// are dropped by the modulo.
				int seconds = (int) (millisUntilFinished / MILLISECONDS_IN_SECOND) % 60;
				int minutes = (int) ((millisUntilFinished / (MILLISECONDS_IN_SECOND * 60)) % 60);

				cancelSessionBtn.setText(Strings.get(R.string.sa_grace_button, ((minutes < 10) ? "0" + minutes : minutes)
						+ ":" + ((seconds < 10) ? "0" + seconds : seconds)));

			}

			// The button disappears once the grace time runs out.
			public void onFinish() {
				cancelSessionBtn.setVisibility(View.GONE);
			}
		};
		durationTimer.start();

	}

	/** Click listener for the cancel button */
	@SuppressWarnings("unused")
	// Used in Layout XML
	public void onCancelSession(View view) {
		// The confirmation's OK action calls cancelParking.
		ViewUtils.alertOkCancel(this, Strings.get(R.string.sa_parking_cancelled_confirm_title),
				Strings.get(R.string.sa_parking_cancelled_confirm_message), () -> cancelParking(), null);
	}

	/** Cancels the active session */
	private void cancelParking() {
		showSpinner(Strings.get(R.string.ph_cancel_parking));
		// The stop request for the expanded entry's id runs on a background thread, and its
		// response is parsed there too.
		new Thread(() -> parseCancelResponse(PRestService.stopParking(parkerHistoryListAdapter.getCurrentExpandedObject().getId())))
				.start();
	}

	/**
	 * Parses parking cancel response
	 * 
	 * @param response
	 *            the parking cancel response
	 */
	private void parseCancelResponse(PResponse response) {
		hideSpinner();
		try {
			JSONObject result = response.response;
			// A null result counts as a failure rather than throwing.
			boolean isResponseOK = result != null && result.getInt("status") == PRestService.StatusCodes.SUCCESS;
			if (isResponseOK) {
				ViewUtils.showApiErrorMessage(result, Strings.get(R.string.ph_cancel_parking_success_title),
						Strings.get(R.string.ph_cancel_parking_success_message), () -> {
							durationTimer.cancel();
							Session.getParkedSessions().remove(currentSelectedSession);
							Utils.goToZoneEntry();
						});
			} else {
				ViewUtils.showApiErrorMessage(result, Strings.get(R.string.zcp_startparking_error_title),
						Strings.get(R.string.ph_cancel_parking_failure_message));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ViewUtils.showApiErrorMessage();
		}
	}
}
