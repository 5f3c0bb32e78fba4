package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity that allows a user to manage payment methods: payment cards and
 * PayPal.  Information is retrieved through a REST API.
 */
public class CardPreviewActivity extends PActivity {

    /*
     *  LIFECYCLE OVERRIDES
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_preview);
        // Set up UI for touch events.
        setupUI(findViewById(R.id.parent));

        initComponents();
    }


    /*
     *  INITIALIZATION AND SETUP
     */
    // Initialize view components.
    private void initComponents() {
        // Menu is always enabled on this activity.
        setMenuEnabled(true);

        // Show the payment cards button only if card billing or wallet
        // funding by credit card is enabled.
        setViewVisibility(findViewById(R.id.paymentCardsButton),
                          MobileApp.getOperatorSettings().getCardBillingEnabled() == 1 ||
                          MobileApp.getOperatorSettings().isWalletFundingCCEnabled());
        // Show PayPal description option only if notes which
        // will be used as description text.
        setViewVisibility(findViewById(R.id.paypalDescriptionTextView), Strings.isPresent(R.string.cpa_paypal_notes));
    }


    /*
     *  USER INTERACTION METHODS
     */
    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    /**
     * The local PAYPAL_APPROVED flag picks between add and remove; it is set on login result 124
     * and cleared when removal returns status 200.
     */
    public void onPaypalButtonClick(View view) {
        // If PayPal has not been approved yet then attempt to add PayPal
        // to the user's account.
        if (!AppData.getBoolean("PAYPAL_APPROVED")) {
            addPaypal();
        }
        else {
            // Removal happens only after the user confirms; the null negative action means
            // declining just closes the dialog.
            PDialog dialog = new PDialog(this,
                                         Strings.get(R.string.cpa_remove_paypal),
                                         Strings.get(R.string.cpa_remove_paypal_message),
                                         () -> deactivatePaypal(),
                                         null);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        }
    }

    public void onCardsButtonClick(View view) {
        // This flag makes CardListActivity disable its menu and show its back button.
        Router.go(CardListActivity.class, new HashMap<String, Object>() {{ put("fromCardPreviewActivity", true); }});
    }


    /**
     * Only request 123, the PayPal login, is handled; all other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result is coming from adding PayPal then show user
        // a result status.
        if (requestCode == SessionHelper.ADD_PAYPAL) {
            // Marks PayPal approved, so the next tap on the PayPal button offers removal.
            if (resultCode == SessionHelper.ADD_PAYPAL_SUCCESS) {
                ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.paypal_add_success));
                AppData.setBoolean("PAYPAL_APPROVED", true);
            }
            else if(resultCode == SessionHelper.ADD_PAYPAL_ERROR && data != null) {
                // Uses the login screen's error text when it supplies one, otherwise the default
                // access-denied message; code 126 without data shows nothing.
                String errMsg = data.getStringExtra("error") == null ?
                                    Strings.get(R.string.paypal_add_access_denied) :
                                    data.getStringExtra("error");
                ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), errMsg);
            }
        }
    }

    /*
     * This method adds a new PayPal to the account.  If the API call is
     * successful then the paypal login activity will be launched.
     */
    private void addPaypal() {
        // Show progress spinner.
        showSpinner(Strings.get(R.string.loading));
        // The API call is made on a separate thread.
        new Thread(() -> {
            // Call the add PayPal API call
            PResponse response = PRestService.addPaypal();
            // Handle the response;
            parseAddPaypalResponse(response);
        }).start();
    }


    /**
     * Called only from the confirmation dialog's positive action.
     */
    private void deactivatePaypal() {
        // Show progress spinner.
        showSpinner(Strings.get(R.string.loading));
        // The API call is made on a separate thread.
        new Thread(() -> {
            // Call the deactivate PayPal API call
            PResponse response = PRestService.deactivatePaypal();
            // Handle the response;
            parseDeactivatePaypalResponse(response);
        }).start();
    }


    /*
     * Parse the PayPal deactivation response in order to determine which UI
     * to display to the user, based on the response.
     */
    private void parseDeactivatePaypalResponse(PResponse response) {
        // Hide progress spinner
        hideSpinner();
        // A null JSON body gets the generic API error.
        JSONObject responseJson = response.response;

        if (responseJson != null) {
            // Get the status code from the response.
            try {
                // A missing status key throws and shows the API error built from the body.
                int statusCode = responseJson.getInt("status");
                // If status was 200 then PayPal was removed from the user's account.
                if (statusCode == PRestService.StatusCodes.SUCCESS) {
                    // Clear the stored PayPal approval.
                    AppData.remove("PAYPAL_APPROVED");
                }
                else if (statusCode == PRestService.StatusCodes.NOT_FOUND) {
                    // For status 404, only error code 853 shows a message, using the
                    // ongoing-session text.
                    if (responseJson.has("errorcode") && responseJson.getInt("errorcode") == PRestService.StatusCodes.PAYPAL_ACTIVE_SESSION_ERROR) {
                        ViewUtils.showApiErrorMessage(responseJson,
                                                      Strings.get(R.string.error),
                                                      Strings.get(R.string.paypal_ongoing_session_error));
                    }
                }
                else {
                    ViewUtils.showApiErrorMessage(responseJson);
                }
            }
            catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                ViewUtils.showApiErrorMessage(responseJson);
            }
        }
        else {
            ViewUtils.showApiErrorMessage();
        }
    }


    /*
     * Parse the PayPal add response, in order to launch the PayPal authentication activity.
     */
    private void parseAddPaypalResponse(PResponse response) {
        // Hide progress spinner
        hideSpinner();
        JSONObject responseJson = response.response;

        if (responseJson != null) {
            // Get the status code from the response.
            try {
                // Status 200 requires data.token; if it is missing, the catch below shows the API
                // error.
                int statusCode = responseJson.getInt("status");
                // If status was 200 then continue with the PayPal login.
                if (statusCode == PRestService.StatusCodes.SUCCESS) {
                    // PayPal token for authentication.
                    String token = responseJson.getJSONObject("data").getString("token");

                    // Set up the Intent to launch PayPal login activity.
                    Intent intent = new Intent(this, PaypalLoginActivity.class);
                    // The login screen reports back under request code 123 with code 124 or 126.
                    intent.putExtra("token", token);
                    // Launch PayPal login activity.
                    startActivityForResult(intent, SessionHelper.ADD_PAYPAL);
                }
                else if (statusCode == PRestService.StatusCodes.NOT_FOUND) {
                    // Status 404 is handled the same as any other failure status.
                    ViewUtils.showApiErrorMessage(responseJson);
                }
                else {
                    ViewUtils.showApiErrorMessage(responseJson);
                }
            }
            catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                ViewUtils.showApiErrorMessage(responseJson);
            }
        }
        else {
            ViewUtils.showApiErrorMessage();
        }
    }
}
