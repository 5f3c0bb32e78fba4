package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FamilyAccountDetailsActivity allows a parker to leave a family account they are apart of.
 */
public class FamilyAccountDetailsActivity extends PActivity {

    /**
     * Both IDs stay null unless the launching intent carries the matching extra.
     */
    private String familyId;
    private String ownerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_details);

        // Set up the UI for the activity
        setupUI(findViewById(R.id.parent));

        // Initialize the components of the activity
        initComponents();
    }

    /**
     * Initializes the components of the activity based on the provided intent extras.
     */
    private void initComponents() {
        Intent previousIntent = getIntent();
        Bundle extras = previousIntent.getExtras();

        // Without extras no owner request is made, and the owner fields keep their layout
        // defaults.
        if (extras != null) {
            if (extras.containsKey("familyName")) {
                // Set the family name text view
                setFamilyNameText(extras.getString("familyName"));
            }
            if (extras.containsKey("familyId")) {
                familyId = extras.getString("familyId");
            }
            if (extras.containsKey("ownerId")) {
                ownerId = extras.getString("ownerId");
            }
            // Fetch the family account owner's details
            new Thread(() -> {
                // Call getFamilyAccountOwnerDetails to retrieve owner details
                PResponse response = PRestService.getFamilyAccountOwnerDetails(ownerId);
                // This runs on the worker thread. parseOwnerResponse moves to the UI thread itself
                // before touching views.
                parseOwnerResponse(response);
            }).start();
        }
    }

    /**
     * Sets the family name text view with the provided name.
     *
     * @param name The family name.
     */
    private void setFamilyNameText(String name) {
        TextView mTextView = (TextView) findViewById(R.id.familyNameText);

        mTextView.setText(name);
    }

    /**
     * Handles the "Leave Family" button click.
     *
     * @param view The button view.
     */
    public void onLeaveFamilyButtonClick(View view) {
        PDialog dialog = new PDialog(
                this,
                Strings.get(R.string.fagd_leave_confirm_btn),
                Strings.get(R.string.fagd_leave_family_confirmation_message),
                () -> {
                    new Thread(this::leaveFamilyAccount).start();
                },
                null
        );
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * Leaves the family account.
     */
    private void leaveFamilyAccount() {
        new Thread(() -> {
            // Call leaveFamily to request leaving the family account
            PResponse response = PRestService.leaveFamily(familyId);
            parseLeaveResponse(response);
        }).start();
    }

    /**
     * Parses the response of the get family account owner details request.
     *
     * @param response The server response.
     */
    private void parseOwnerResponse(PResponse response) {
        // Views may only be changed on the UI thread, and this method is called from a background
        // thread.
        runOnUiThread(() -> {
            JSONObject jsonResponse = response.response;
            if (jsonResponse == null) {
                ViewUtils.showApiErrorMessage(); // Show an error message if the response is null
                return;
            }
            try {
                int status = jsonResponse.getInt("status");
                // A 302 status is treated as success, the same as 200.
                if (status == PRestService.StatusCodes.SUCCESS || status == 302) {
                    // Request succeeded
                    // Parse owner details and update UI
                    JSONObject resp = jsonResponse.getJSONObject("data");
                    TextView mTextView = (TextView) findViewById(R.id.ownerNameText);
                    PPTextView ownersNameLabel = (PPTextView) findViewById(R.id.ownerNameTextLabel);
                    String name = "";
                    name += JSONObject.NULL.equals(resp.get("first_name")) ? "" : resp.getString("first_name");
                    name += " ";
                    name+= JSONObject.NULL.equals(resp.get("last_name")) ? "" : resp.getString("last_name");
                    // A JSON null name part is added as empty text. For example, first "Ann" with
                    // a null last name gives "Ann ", which becomes "Ann" after the trim.
                    name = name.trim();

                    // The label and the value are hidden or shown together, so the label never
                    // appears without a name.
                    if(name.isEmpty()) {
                        ownersNameLabel.setVisibility(View.GONE);
                        mTextView.setVisibility(View.GONE);
                    } else {
                        ownersNameLabel.setVisibility(View.VISIBLE);
                        mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(name);
                    }

                    // The contact text is set whether or not a name was found.
                    TextView contactText = (TextView) findViewById(R.id.ownerContactText);
                    contactText.setText(resp.getString("contact_info"));
                } else {
                    ViewUtils.showApiErrorMessage(jsonResponse); // Show an error message if the request failed
                }
            } catch (JSONException e) {
                // A JSON failure is only logged. Any fields already set before the failure keep
                // their new values.
                e.printStackTrace();
            }
        });
    }

    /**
     * Parses the response of the leave family account request.
     *
     * @param response The server response.
     */
    private void parseLeaveResponse(PResponse response) {
        runOnUiThread(() -> {
            JSONObject jsonResponse = response.response;
            if (jsonResponse == null) {
                ViewUtils.showApiErrorMessage(); // Show an error message if the response is null
                return;
            }
            try {
                int status = jsonResponse.getInt("status");
                // On success the selection screen is started and this one finished, so back does
                // not return to the family that was left.
                if (status == PRestService.StatusCodes.SUCCESS || status == 302) {
                    // Request succeeded
                    // Navigate back to the family account selection activity
                    Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ViewUtils.showApiErrorMessage(jsonResponse); // Show an error message if the request failed
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Navigates back to the FamilyAccountSelectActivity.
     */
    @Override
    public void navigateBack() {
        // Back starts a new selection screen rather than returning to the previous activity.
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
