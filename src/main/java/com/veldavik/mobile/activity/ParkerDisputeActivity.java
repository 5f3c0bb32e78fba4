/*
 * Screen for disputing a ticket, prefilled with the parker's account details. onCreate reads
 * parkerentryid from the extras, shows the email field only when no EMAIL_ADDRESS is stored, and
 * fetches account info on a worker thread to fill the name, parker ID, phone, email and session
 * labels. The send button checks the citation and email, then posts the dispute on a worker
 * thread; parseResponse shows the outcome and passes navigateBack as the callback. Separate
 * progress dialogs cover loading and sending, and both dismiss helpers tolerate null after
 * setDialogsToNull.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides ui access for disputing a ticket. We get the parker info from the
 * server's account info.
 */
public class ParkerDisputeActivity extends PActivity {

    private TextView nameText;
    private TextView passportIdText;
    private TextView phonenumber;
    private TextView emailText;
    private TextView sessionNumberText;
    /**
     * Stays null when the extra is absent; it is shown as the session number and sent with each
     * dispute.
     */
    private String parkerEntryId;
    private ProgressDialog progressDialog;

    private EditText emailTextBox;
    private EditText citationIdentifier;
    private EditText commentsTextBox;

    /**
     * Kept apart from progressDialog so that loading and sending are shown and dismissed
     * independently.
     */
    private ProgressDialog loadProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parker_dispute);
		setupUI(findViewById(R.id.parent));

        initComponents();
        loadData();
	}

    private void initComponents() {
        Bundle extras;
        // Assignment inside the condition: extras is fetched once, and parkerEntryId is set only
        // if the key exists.
        if ((extras = getIntent().getExtras()) != null && extras.containsKey("parkerentryid")) {
            parkerEntryId = extras.getString("parkerentryid");
        }

        LinearLayout emailView = (LinearLayout) findViewById(R.id.emailView);

        emailTextBox = (EditText) findViewById(R.id.emailTextBox);
        citationIdentifier = (EditText) findViewById(R.id.citationIdentifier);
        commentsTextBox = (EditText) findViewById(R.id.commentsTextBox);

        progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pd_send_progress_message));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));

        // A stored address hides the input, so onSendButtonClick falls back to the email loaded
        // from the account.
        if (AppData.has("EMAIL_ADDRESS")) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
        }

        nameText = (TextView) findViewById(R.id.parkername);
        passportIdText = (TextView) findViewById(R.id.parkerid);
        phonenumber = (TextView) findViewById(R.id.parkerphone);
        emailText = (TextView) findViewById(R.id.parkeremail);
        sessionNumberText = (TextView) findViewById(R.id.parkersessionnumber);
    }

    private void loadData() {
        loadProgressDialog.show();
        // The request runs off the main thread, and parseLoadResponse runs on that same worker
        // thread.
        new Thread(() -> {
            PResponse pResponse = PRestService.getAccountInfo();
            parseLoadResponse(pResponse);
        }).start();
    }

    private void parseLoadResponse(PResponse pResponse) {
        final JSONObject response = pResponse.response;
        if (response != null) {
            try {
                if (response.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                    JSONObject data = response.getJSONObject("data");
                    // Android's JSONObject.isNull is true for both a missing key and JSON null, so
                    // either case leaves an empty string.
                    String firstname = "";
                    String lastname = "";
                    String phoneNumber = "";
                    String emailAddress = "";
                    if (!data.isNull("firstname")) {
                        firstname = data.getString("firstname");
                    }
                    if (!data.isNull("lastname")) {
                        lastname = data.getString("lastname");
                    }
                    if (!data.isNull("phonenumber")) {
                        phoneNumber = data.getString("phonenumber");
                    }
                    if (!data.isNull("emailaddress")) {
                        emailAddress = data.getString("emailaddress");
                    }

                    // The mutable locals are copied into effectively final ones so the lambda
                    // below can capture them.
                    String firstNameParkerText = firstname;
                    String lastNameParkerText = lastname;
                    String phoneNumberParkerText = phoneNumber;
                    String emailParkerText = emailAddress;
                    runOnUiThread(() -> {
                        // Only the first name is trimmed; firstname "Ana " with lastname "Lee"
                        // gives "Ana Lee", and an empty first name gives " Lee".
                        nameText.setText(firstNameParkerText.trim() + " " + lastNameParkerText);
                        passportIdText.setText(AppData.getString("PARKER_ID"));
                        phonenumber.setText(PhoneNumberUtils.formatPhoneNumber(phoneNumberParkerText));

                        emailText.setText(emailParkerText);
                        sessionNumberText.setText(parkerEntryId);

                        dismissLoadDialog();
                    });
                } else {
                    dismissLoadDialog();
                    ViewUtils.showApiErrorMessage(response);
                }
            } catch (JSONException e) {
                dismissLoadDialog();
                ViewUtils.showApiErrorMessage();
            }
        } else {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void dismissLoadDialog() {
        // Any exception from checking or dismissing the dialog is swallowed.
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Utilize local vars to perform network task. The view is validated before
     * doing anything.
     */
    public void onSendButtonClick(View v) {
        String emailAddress = emailTextBox.getText().toString();
        // A typed address wins; otherwise the account email label is used, which is empty if
        // loading never succeeded.
        if (emailAddress.length() == 0) { //email Address wasn't input
            emailAddress = emailText.getText().toString();
        }
        String citationNumber = citationIdentifier.getText().toString();
        String parkerComments = commentsTextBox.getText().toString();

        // The citation is checked first, so a missing ticket number is reported even when the
        // email is also invalid.
        if (!checkCitationNumber(citationNumber)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text),
                    Strings.get(R.string.ph_dispute_missing_ticket_message));
        } else if (!ViewUtils.validateEmail(emailAddress)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text),
                    Strings.get(R.string.ph_dispute_missing_email_message));
        } else if (emailAddress.length() > 0) {
            disputeTicket(emailAddress, citationNumber, parkerComments);
        } else {
            disputeTicket(citationNumber, parkerComments);
        }
    }

    /**
     * Call dispute API with email Address and optional comments.
     */
    private void disputeTicket(String emailAddress, String citationNumber, String parkerComments) {
        // Shown on the UI thread from the click; parseResponse dismisses it from the worker
        // thread.
        progressDialog.show();
        new Thread(() -> {
            // parkerEntryId may be null when the screen was opened without the extra.
            PResponse pResponse = PRestService.parkerDispute(parkerEntryId, citationNumber, parkerComments, emailAddress);
            parseResponse(pResponse);
        }).start();
    }

    /**
     * Call dispute API with optional comments.
     */
    private void disputeTicket(String citationNumber, String parkerComments) {
        progressDialog.show();
        new Thread(() -> {
            PResponse pResponse = PRestService.parkerDispute(parkerEntryId, citationNumber, parkerComments);
            parseResponse(pResponse);
        }).start();
    }

    /**
     * Simple check for a citation number entered.
     *
     * @param citationNumber
     */
    private boolean checkCitationNumber(String citationNumber) {
        // Any non-empty text passes, including whitespace only.
        if (citationNumber.length() > 0)
            return true;
        else
            return false;
    }

    private void parseResponse(PResponse pResponse) {
        try {
            // The null check covers the case where setDialogsToNull has already cleared the
            // dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

        final JSONObject response = pResponse.response;
        if (response != null) {
            try {
                // Both outcomes pass navigateBack; only the title and message strings differ,
                // success getting the dispute strings and any other status the already-submitted
                // strings.
                if (response.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.ph_dispute_ticket_title),
                            Strings.get(R.string.ph_dispute_ticket_message), this::navigateBack);
                } else {
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.ph_dispute_already_submitted_title),
                            Strings.get(R.string.ph_dispute_already_submitted_message), this::navigateBack);
                }
            } catch (JSONException e) {
                ViewUtils.showApiErrorMessage(response);
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void setDialogsToNull() {
        // Only clears the references; the null checks in dismissLoadDialog and parseResponse then
        // skip these dialogs.
        progressDialog = null;
        loadProgressDialog = null;
    }
}
