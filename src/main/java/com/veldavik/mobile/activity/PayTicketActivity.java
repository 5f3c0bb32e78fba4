/*
 * Looks up a parking ticket by citation number and then pays it, in two server round trips. A send
 * click stores the citation number and queries the ticket on a new thread. A successful query
 * shows a confirmation with the ticket number and amount, and confirming it starts the pay call on
 * another thread. Both calls use the same parkerEntryId and citationNumber fields and the one
 * progress dialog. Each parse method closes that dialog first, then shows a success dialog or a
 * message chosen by error code, and leads back to the previous screen.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTicketActivity extends PActivity {

	private EditText citationNumberTextBox;
	/**
	 * Failed responses carry an "errorcode" string, and the switches below compare it with these
	 * values; any other code leaves the title and message empty.
	 */
	private static final String ERR_TICKET_NOT_FOUND = "1101", ERR_TICKET_NOT_PAYABLE="1102", ERR_TICKET_EXPIRED="1103", ERR_TICKET_PAID = "1104";
	/**
	 * Set on each send click and read again by the pay request and the confirmation text, so
	 * payment uses the number from the last query.
	 */
	private String citationNumber;
	/**
	 * Read from the "parkerentryid" activity parameter in initComponents and sent with both
	 * requests.
	 */
	private String parkerEntryId;
	/**
	 * Created once, shown before each network call and dismissed at the start of each parse
	 * method; setDialogsToNull may clear it, which dismissProgressDialog checks for.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_ticket);
		setupUI(findViewById(R.id.parent));
		// Must follow setContentView, because initComponents looks up views in that layout.
		initComponents();
	}
	
	private void initComponents(){
		parkerEntryId = activityParams.getString("parkerentryid");
		citationNumberTextBox = (EditText) findViewById(R.id.citationNumberTextBox);
		progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pt_verifying_ticket));
	}
	
	public void onSendButtonClick(View v){
		Boolean errorFlag = false;
		citationNumber = citationNumberTextBox.getText().toString();
		// Only an empty field counts as an error; text made only of spaces is sent to the server
		// as it is.
		if(citationNumber.length() <= 0) {
			errorFlag = true;
		}
		
		if(errorFlag) {
			ViewUtils.toast(this, Strings.get(R.string.pt_empty_message), Toast.LENGTH_SHORT);
		} else {
			progressDialog.show();
			// The query runs off the UI thread, so parseQueryResponse is called on this worker
			// thread.
			new Thread(() -> {
				PResponse response = PRestService.queryTicket(parkerEntryId, citationNumber);
				parseQueryResponse(response);
			}).start();
		}
	}

	private void parseQueryResponse(PResponse response){
		// Dismissing first closes the dialog on every outcome below, including the error paths.
		dismissProgressDialog();
		String title = "";
		String message = "";
		// A null JSON body skips parsing and shows the generic API error.
		JSONObject jsonResponse = response.response;
		if (jsonResponse != null) {
            try {
                if(response.response.getInt("status") == PRestService.StatusCodes.SUCCESS){
                	// The "data" field is read as a string and parsed again; if it is missing or
                	// not valid JSON, the JSONException leads to the generic error.
                	JSONObject data = new JSONObject(jsonResponse.getString("data"));
                	String confirmationMessage = Strings.get(R.string.pt_ticket_number) + " " + citationNumber + "\n";
                	// optInt yields 0 when "amountincents" is missing, so the confirmation then
                	// shows a zero amount rather than failing.
                	String ticketAmountInCents = ViewUtils.getDollarsFromCents(data.optInt("amountincents"));
        			confirmationMessage += Strings.get(R.string.pt_ticket_amount) + " " + ticketAmountInCents + "\n";
        			// Copied into an unchanging local because the lambda below cannot capture
        			// confirmationMessage, which is reassigned.
        			String confirmation = confirmationMessage;
        			runOnUiThread(() -> showConfirmationMessage(confirmation));
                } else {
                	// A failed response with no "errorcode" throws JSONException and ends in the
                	// generic error below.
                	String erroCode = response.response.getString("errorcode");
                	switch (erroCode){
            			case ERR_TICKET_NOT_FOUND:
                			title = Strings.get(R.string.pt_not_found_title);
                			message = Strings.get(R.string.pt_not_found_message);
            				break;
            			case ERR_TICKET_PAID:
                			title = Strings.get(R.string.pt_already_paid_title);
                			message = Strings.get(R.string.pt_already_paid_message);
            				break;
            			case ERR_TICKET_EXPIRED:
                			title = Strings.get(R.string.pt_expired_title);
                			message = Strings.get(R.string.pt_expired_message);
            				break;
            			case ERR_TICKET_NOT_PAYABLE:
                			title = Strings.get(R.string.pt_not_payable_title);
                			message = Strings.get(R.string.pt_not_payable_message);
            				break;
            			default:
            				break;
            		}
                	// Gets the whole response along with the chosen title and message, and
                	// navigates back once the message is closed.
                	ViewUtils.showApiErrorMessage(response.response, title, message, () -> {
                		navigateBack();
                	});
                }
            } catch (JSONException e) {
                ViewUtils.showApiErrorMessage();
            }
        } else {
        	ViewUtils.showApiErrorMessage();
        }
	}

	private void showConfirmationMessage(String message){
		// The third argument is the confirm action: it shows the progress dialog again and starts
		// payTicket on a new thread, with its result handled by parsePayResponse.
		PDialog dialog = new PDialog(this,
				Strings.get(R.string.pt_confirmation_title),
				message,
				() -> {
		    		progressDialog.show();
		    		new Thread(() -> {
		    			PResponse response = PRestService.payTicket(parkerEntryId, citationNumber);
		    			parsePayResponse(response);
		    		}).start();
		    	},
				null
		);
		dialog.setPositiveButtonText(Strings.get(R.string.pt_ok_confirmation));

		dialog.show();

	}

	protected void parsePayResponse(PResponse response){
		dismissProgressDialog();
		String title = "";
		String message = "";
				
		JSONObject jsonResponse = response.response;
		if (jsonResponse != null) {
            try {
                if(response.response.getInt("status") == PRestService.StatusCodes.SUCCESS){
                    // On success the alert's confirming action calls navigateBack, leaving the
                    // screen after payment.
                    ViewUtils.alertOkCancel(PayTicketActivity.this, 
							Strings.get(R.string.pt_success_title), 
							Strings.get(R.string.pt_success_message), 
							this::navigateBack, 
							null);
                } else {
                	// Uses the same error code mapping as parseQueryResponse, so a ticket paid or
                	// expired between the query and payment gets the matching message.
                	String erroCode = response.response.getString("errorcode");
                	switch (erroCode){
            			case ERR_TICKET_NOT_FOUND:
                			title = Strings.get(R.string.pt_not_found_title);
                			message = Strings.get(R.string.pt_not_found_message);
            				break;
            			case ERR_TICKET_PAID:
                			title = Strings.get(R.string.pt_already_paid_title);
                			message = Strings.get(R.string.pt_already_paid_message);
            				break;
            			case ERR_TICKET_EXPIRED:
                			title = Strings.get(R.string.pt_expired_title);
                			message = Strings.get(R.string.pt_expired_message);
            				break;
            			case ERR_TICKET_NOT_PAYABLE:
                			title = Strings.get(R.string.pt_not_payable_title);
                			message = Strings.get(R.string.pt_not_payable_message);
            				break;
            			default:
            				break;
            		}
                	ViewUtils.showApiErrorMessage(response.response, title, message, this::navigateBack);
                }
            } catch (JSONException e) {
                ViewUtils.showApiErrorMessage();
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
	}

	private void dismissProgressDialog(){
    	// Any exception from dismissing is swallowed, and the null check covers the reference
    	// being cleared by setDialogsToNull.
    	try {
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    	} catch (Exception e) {
    		// ignored
    	}
    }
	
	@Override
	public void setDialogsToNull() {
		progressDialog = null;
	}
	
	
}
