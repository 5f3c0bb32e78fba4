/*
 * Shows the user's eligibility deals in one list with three sections: active, enrolled and still
 * available. On start it fetches the user's own deals on a worker thread, sorts them into active
 * and enrolled, and records their verification ids. It then fetches every available deal and adds
 * only those whose verification id was not recorded. The list and filter state live in fields that
 * the worker threads and the UI thread both touch, and every adapter change is posted with
 * runOnUiThread. Tapping a row either confirms and sets that deal as the default, which reloads
 * the whole list, or opens a detail screen for an available deal.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PEligibility;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EligibilitySystemActivity extends PActivity {

	private ProgressDialog loadProgressDialog;
	private ArrayList<PEligibility> eligibilityListData;
	private PEligibilityListAdapter eligibilityListAdapter;
	/**
	 * Verification ids of the user's own deals. updateUIwithUserDeals rebuilds it on every load,
	 * and updateUIwithAvailableDeals reads it to drop deals the user already has.
	 */
	private ArrayList<String> verificationIdArray;
	/**
	 * Tag of the last tapped row; setActiveDeal sends it to the server once the confirmation
	 * dialog is accepted.
	 */
	private String identifierActiveDeal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eligibility_system);

		setupUI(findViewById(R.id.parent));

		initComponents();
		loadMyDeals();
		// The result stays cancelled, since nothing in this activity sets another one.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Hides the shared loading dialog if it is on screen and swallows any exception from dismiss,
	 * so the response handlers always run to the end.
	 */
	private void dismissDialog() {
		try {
			if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
				loadProgressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	private void setupListView() {

		// A row tag takes one of two forms. A tag with no '<' is a deal identifier, so the user
		// confirms and setActiveDeal runs. Any other tag holds fields joined by '<': for example,
		// "name<id<logo<steps" splits into partner name, verification id, logo URL and signup
		// instructions, which are passed as extras to EligibilityAvailableDealActivity.
		View.OnClickListener activateBtnListener = v -> {
			identifierActiveDeal = v.getTag().toString();

			if (identifierActiveDeal.indexOf('<') == -1) {
				ViewUtils.alertOkCancel(EligibilitySystemActivity.this,
						Strings.get(R.string.eligibility_activate_program_title),
						Strings.get(R.string.eligibility_activate_program_message),
						EligibilitySystemActivity.this::setActiveDeal, null);
			} else {
				String[] values = identifierActiveDeal.split("<");
				String PARTNER_NAME = values[0];
				String VERIFICATION_ID = values[1];
				String VERIFICATION_TYPE_LOGO_URL = values[2];
				String VERIFICATION_SIGNUP_INSTRUCTIONS = values[3];
				PLog.i("--------------" + PARTNER_NAME + VERIFICATION_ID + VERIFICATION_TYPE_LOGO_URL);

				Intent intent = new Intent(EligibilitySystemActivity.this, EligibilityAvailableDealActivity.class);
				intent.putExtra("PARTNER_NAME", PARTNER_NAME);
				intent.putExtra("VERIFICATION_ID", VERIFICATION_ID);
				intent.putExtra("VERIFICATION_TYPE_LOGO_URL", VERIFICATION_TYPE_LOGO_URL);
				intent.putExtra("VERIFICATION_SIGNUP_INSTRUCTIONS", VERIFICATION_SIGNUP_INSTRUCTIONS);
				startActivity(intent);
			}
		};

		// Created here, before loadMyDeals starts, so the user-deal parser can clear it and fill
		// it.
		verificationIdArray = new ArrayList<>();

		eligibilityListAdapter = new PEligibilityListAdapter(getApplicationContext(), eligibilityListData,
				activateBtnListener);
		ListView eligibilityDealsList = findViewById(R.id.eligibilityDealsList);
		eligibilityDealsList.setAdapter(eligibilityListAdapter);

	}

	/**
	 * Shows the dialog on the UI thread, then posts the stored identifier from a worker thread.
	 * The parser reloads the whole list on success.
	 */
	private void setActiveDeal() {
		PLog.i("-------------------------" + identifierActiveDeal);
		loadProgressDialog.show();

		new Thread(() -> {
			PResponse response = PRestService.setDefaultDeal(identifierActiveDeal);
			parseSetActiveDealResponse(response);
		}).start();
	}

	/**
	 * A SUCCESS status shows the server's "message" and reloads the list. NOT_FOUND only closes
	 * the dialog. Any other status, or a missing field, shows the API error, and a null body shows
	 * the generic error.
	 */
	private void parseSetActiveDealResponse(PResponse response) {
		JSONObject jResponse = response.response;

		if (jResponse != null) {
			try {
				int status = jResponse.getInt("status");

				if (status == PRestService.StatusCodes.SUCCESS) {
					dismissDialog();

					PLog.i("" + jResponse.getString("message"));

					String message = jResponse.getString("message");
					ViewUtils.showApiErrorMessage(jResponse, Strings.get(R.string.eligibility_enroll_success_message), message);

					// loadMyDeals shows the dialog, so it is sent back to the UI thread instead of
					// running on this worker.
					runOnUiThread(() -> {
                        loadMyDeals();
                    });

				} else if (status == PRestService.StatusCodes.NOT_FOUND) {
					dismissDialog();

				} else {
					ViewUtils.showApiErrorMessage(jResponse);
					dismissDialog();
				}

			} catch (JSONException e) {
				dismissDialog();
				ViewUtils.showApiErrorMessage(jResponse);
			}
		} else {
			dismissDialog();
			ViewUtils.showApiErrorMessage();
		}
	}

	/**
	 * The dialog and the list data have to exist before setupListView hands the data to the
	 * adapter and before loadMyDeals shows the dialog.
	 */
	private void initComponents() {
		this.loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
		this.eligibilityListData = new ArrayList<PEligibility>();

		setupListView();
	}

	private void loadMyDeals() {
		loadProgressDialog.show();

		new Thread(() -> {
			PResponse response = PRestService.getIdentifiers();
			parseEligibilityGetIdentifiersResponse(response);
		}).start();
	}

	/**
	 * Runs on the worker thread that parsed the user's deals, after verificationIdArray has been
	 * filled, so the filter sees every owned id.
	 */
	private void loadAvailableDeals() {

		dismissDialog();

		new Thread(() -> {
			PResponse response = PRestService.getAllAvailableDeals();
			parseEligibilityAvailableDealsResponse(response);
		}).start();
	}

	private void parseEligibilityAvailableDealsResponse(PResponse response) {

		JSONObject jResponse = response.response;

		if (jResponse != null) {
			try {
				int status = jResponse.getInt("status");

				if (status == PRestService.StatusCodes.SUCCESS) {
					JSONArray jData = jResponse.getJSONArray("data");
					dismissDialog();

					PLog.i("Get all available deals response", jData.toString());

					updateUIwithAvailableDeals(jData);

				} else if (status == PRestService.StatusCodes.NOT_FOUND) {
					dismissDialog();
				} else {
					ViewUtils.showApiErrorMessage(jResponse);
					dismissDialog();
				}

			} catch (JSONException e) {
				dismissDialog();
				ViewUtils.showApiErrorMessage(jResponse);
			}
		} else {
			dismissDialog();
			ViewUtils.showApiErrorMessage();
		}
	}

	/**
	 * On SUCCESS the "data" array goes to updateUIwithUserDeals, which also starts the
	 * available-deals fetch. NOT_FOUND, an error status or a parse failure ends the chain here, so
	 * no available section is added.
	 */
	private void parseEligibilityGetIdentifiersResponse(PResponse response) {

		JSONObject jResponse = response.response;

		if (jResponse != null) {
			try {

				if (jResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
					JSONArray jData = jResponse.getJSONArray("data");
					dismissDialog();

					PLog.i("Get user specific deals response", jData.toString());

					updateUIwithUserDeals(jData);

				} else if (jResponse.getInt("status") == PRestService.StatusCodes.NOT_FOUND) {
					dismissDialog();
				} else {
					ViewUtils.showApiErrorMessage(jResponse);
					dismissDialog();
				}

			} catch (JSONException e) {
				dismissDialog();
				ViewUtils.showApiErrorMessage(jResponse);
			}
		} else {
			dismissDialog();
			ViewUtils.showApiErrorMessage();
		}
	}

	/**
	 * Builds the deals on the calling worker thread and touches the adapter only inside the posted
	 * runnable. For example, if the owned ids are {A, B} and the server returns A and C, only C is
	 * added. The adapter is not cleared here: this section goes under the active and enrolled
	 * sections that updateUIwithUserDeals posted earlier.
	 */
	private void updateUIwithAvailableDeals(JSONArray data) throws JSONException {

		ArrayList<PEligibility> availableDeals = new ArrayList<>();

		availableDeals.clear();
		for (int i = 0; i < data.length(); i++) {
			JSONObject jObj = data.getJSONObject(i);
			PEligibility deal = new PEligibility(jObj);
			if (!verificationIdArray.contains(deal.getVerification_id())) {
				PLog.i("Verification ID = " + deal.getVerification_id());
				availableDeals.add(deal);
				deal.loadImage(eligibilityListAdapter);
			}
		}

        // A header row comes first, then either one placeholder row or the filtered deals.
        runOnUiThread(() -> {
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_available_deals)));

            if (availableDeals.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_available_deals)));
            } else {
                for (PEligibility eli : availableDeals)
                    eligibilityListAdapter.add(eli);
            }

            eligibilityListAdapter.notifyDataSetChanged();
        });
	}

	/**
	 * A deal whose default value is "0" counts as enrolled, and any other value counts as active.
	 * So values "0", "1", "0" give two enrolled deals and one active deal.
	 */
	private void updateUIwithUserDeals(JSONArray data) throws JSONException {

		ArrayList<PEligibility> activeDeals = new ArrayList<>();
		ArrayList<PEligibility> enrolledDeals = new ArrayList<>();

		enrolledDeals.clear();
		activeDeals.clear();
		// Cleared before refilling so that ids from an earlier load, such as the one before a new
		// default was set, are not carried over.
		verificationIdArray.clear();

		for (int i = 0; i < data.length(); i++) {
			JSONObject jObj = data.getJSONObject(i);
			PEligibility deal = new PEligibility(jObj);

			verificationIdArray.add(deal.getVerification_id());

			if (deal.getDefaultValue().equals("0")) {
				enrolledDeals.add(deal);
				deal.loadImage(eligibilityListAdapter);
			} else {
				PLog.i("adding active deals....");
				activeDeals.add(deal);
				deal.loadImage(eligibilityListAdapter);
			}
		}

        runOnUiThread(() -> {
            // Each load rebuilds the list from scratch: two header rows with their rows or
            // placeholders, and the available section is added later.
            eligibilityListAdapter.clear();
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_active_deals)));

            if (activeDeals.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_active_deals)));
            } else {
                for (PEligibility eli : activeDeals)
                    eligibilityListAdapter.add(eli);
            }

            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_enrolled_deals)));

            if (enrolledDeals.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_enrolled_deals)));
            } else {
                for (PEligibility eli : enrolledDeals)
                    eligibilityListAdapter.add(eli);
            }

            eligibilityListAdapter.notifyDataSetChanged();
        });

		// Started only after the runnable above is posted, so the clear and the first two sections
		// reach the UI queue before the available section.
		loadAvailableDeals();
	}
}
