/*
 * Lets the user enter an identification for an eligibility partner deal, verify it with the
 * server, and then make it the default deal. onCreate reads the partner name, verification id,
 * logo URL and signup instructions from the intent, and initComponents fills the views and starts
 * ImageLoadTask for the logo. A click checks for non-empty input, shows the progress dialog and
 * calls getAssociates on a worker thread. parseEligibilityAssociatesResponse handles the reply on
 * the UI thread and, on success, offers activation, which calls setDefaultDeal on another thread.
 * A successful activation replaces the input form with a success panel.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityAvailableDealActivity extends PActivity {
	
	private String partnerName;
	private String verificationId;
	private String verificationTypeLogoUrl;
	private String verificationSignupInstructions;
	/**
	 * One dialog is shared by both requests, and each result branch closes it through
	 * dismissDialog.
	 */
	private ProgressDialog loadProgressDialog;
	private EditText eligibilityIdentificationTextBox;
	private LinearLayout enterVerificationDetails;
	private LinearLayout associateSuccessLayout;
	private TextView associateSuccessIdText;
	private TextView associateSuccessMessage;
	private ImageView availableDealIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eligibility_available_deal);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Without extras all four fields stay null, so the header, the instructions and the logo
		// URL are null.
		if (extras != null) {
			partnerName =(String) extras.get("PARTNER_NAME");
			verificationId =(String) extras.get("VERIFICATION_ID");
			verificationTypeLogoUrl = extras.getString("VERIFICATION_TYPE_LOGO_URL");
			verificationSignupInstructions = extras.getString("VERIFICATION_SIGNUP_INSTRUCTIONS");
		}
		initComponents();
		// The result defaults to cancelled; no code here sets any other result.
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Does nothing when the dialog is null or not showing, and any exception from dismiss is
	 * swallowed.
	 */
	private void dismissDialog() {
		try {
			if (loadProgressDialog != null && loadProgressDialog.isShowing())
				loadProgressDialog.dismiss();
		} catch (Exception ex) {}
	}

	private void initComponents() {
		loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
		enterVerificationDetails = (LinearLayout)this.findViewById(R.id.eligibilityIdentification);
		associateSuccessLayout = (LinearLayout) this.findViewById(R.id.eligibilityAssociateSuccess);
		TextView eligibilitySignupInstructions = (TextView)this.findViewById(R.id.eligibilitySignupInstructions);
		TextView viewHeader = (TextView) this.findViewById(R.id.viewHeader);
		eligibilitySignupInstructions.setText(this.verificationSignupInstructions);
		viewHeader.setText(partnerName);
		eligibilityIdentificationTextBox = (EditText) this.findViewById(R.id.eligibilityIdentificationTextBox);
		associateSuccessIdText = (TextView)this.findViewById(R.id.associateSuccessIdNumber);
		associateSuccessMessage = (TextView)this.findViewById(R.id.associateSuccessMessage);
		availableDealIcon = (ImageView)this.findViewById(R.id.eligibilityAvailableIcon);
		new ImageLoadTask().execute(this.verificationTypeLogoUrl);
	}
	private String getEligibilityIdentification() {
		return eligibilityIdentificationTextBox.getText().toString();
	}
	/**
	 * Posts to the UI thread so that handlers on worker threads can reset the field; focus returns
	 * to the emptied box.
	 */
	private void clearEligibilityIdentification() {
		runOnUiThread(() -> {
			eligibilityIdentificationTextBox.requestFocus();
			eligibilityIdentificationTextBox.setText("");
			eligibilityIdentificationTextBox.setSelection(0);
		});
	}
	/**
	 * Only emptiness is checked, so any non-empty text, spaces included, is sent.
	 */
	private boolean isInputValid() {
		return eligibilityIdentificationTextBox.getText().length() > 0;
	}
	public void onFindEligibilityButtonClick(View v) {
		// The text is read on the UI thread before the worker starts, so the request uses the
		// value from the moment of the click.
		String eligibilityIdentification = getEligibilityIdentification();
		if (isInputValid()) {
			loadProgressDialog.show();
			new Thread(() -> {
				PResponse response = PRestService.getAssociates(eligibilityIdentification, verificationId);
				parseEligibilityAssociatesResponse(response);
			}).start();
		}
		else {
			clearEligibilityIdentification();
			ViewUtils.alert(this, Strings.get(R.string.eligibility_input_error_title), Strings.get(R.string.eligibility_input_error_message));
		}
	}
	/**
	 * The whole handler is posted to the UI thread, so it can touch views and dialogs directly.
	 */
	private void parseEligibilityAssociatesResponse(PResponse response) {
		runOnUiThread(() -> {
			JSONObject jsonResponse = response.response;
			if (jsonResponse != null) {
				try {
					// A missing or non-integer status raises JSONException, which is handled below
					// with the server error message.
					int status = jsonResponse.getInt("status");
					if (status == PRestService.StatusCodes.SUCCESS) {
						dismissDialog();
						// Read again for the activation request; the field is not cleared on
						// success, so it still holds the verified value.
						String eligibilityIdentification = getEligibilityIdentification();

						// The third argument is the action that starts activation; the buttons are
						// relabelled yes and no before the dialog is shown.
						PDialog dialog = new PDialog(this, Strings.get(R.string.eligibility_enroll_success_title),
								Strings.get(R.string.eligibility_enroll_success_message) + " " + Strings.get(R.string.eligibility_activate_program_message), 
								() -> {
									// Runs setDefaultDeal on a new worker thread, and its reply is
									// parsed on that same thread.
									new Thread(() -> {
										PResponse setDefaultResponse = PRestService.setDefaultDeal(eligibilityIdentification);
										parseSetActiveDealResponse(setDefaultResponse);
									}).start();
								}, null);

						dialog.setPositiveButtonText(Strings.get(R.string.yes));
						dialog.setNegativeButtonText(Strings.get(R.string.no));
						dialog.show();
					} else if (status == PRestService.StatusCodes.NOT_FOUND) {
						// NOT_FOUND shows the enrollment failure title and message along with the
						// response; any other status shows the server's error.
						final String title = Strings.get(R.string.eligibility_enrollment_failure_title);
						final String message = Strings.get(R.string.eligibility_enrollment_failure_message);
						dismissDialog();
						ViewUtils.showApiErrorMessage(jsonResponse, title, message);
						clearEligibilityIdentification();
					} else {
						ViewUtils.showApiErrorMessage(jsonResponse);
						dismissDialog();
						clearEligibilityIdentification();
					}
				} catch (JSONException e) {
					dismissDialog();
					clearEligibilityIdentification();
					ViewUtils.showApiErrorMessage(jsonResponse);
				}
			} else {
				dismissDialog();
				clearEligibilityIdentification();
				ViewUtils.showApiErrorMessage();
			}
		});
	}
	/**
	 * Runs on the activation worker thread rather than through runOnUiThread; only
	 * showSuccessAssociation is posted to the UI thread.
	 */
	private void parseSetActiveDealResponse(PResponse response) {
		JSONObject jsonResponse = response.response;
		if (jsonResponse != null) {
			try {
				int status = jsonResponse.getInt("status");
				if (status == PRestService.StatusCodes.SUCCESS) {
					dismissDialog();
					PLog.i("" + jsonResponse.getString("message"));
					// Success is reported through showApiErrorMessage with the activation success
					// title and message, and then the success panel is shown.
					ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.eligibility_activation_success_title),
						Strings.get(R.string.eligibility_activation_success_message));
						runOnUiThread(this::showSuccessAssociation);
				} else if (status == PRestService.StatusCodes.NOT_FOUND) {
					// NOT_FOUND only closes the dialog and shows no message.
					dismissDialog();
				} else {
					ViewUtils.showApiErrorMessage(jsonResponse);
					dismissDialog();
				}
			} catch (JSONException e) {
				dismissDialog();
				ViewUtils.showApiErrorMessage(jsonResponse);
			}
		} else {
			dismissDialog();
			ViewUtils.showApiErrorMessage();
		}
	}
	/**
	 * The identification is read before the field is cleared, so the success line keeps the
	 * entered value; for example, partner "X" and id "123" give "X No . 123".
	 */
	private void showSuccessAssociation() {
		runOnUiThread(() -> {
				enterVerificationDetails.setVisibility(View.GONE);
				associateSuccessMessage.setText(Strings.get(R.string.eligibility_verified));
				associateSuccessIdText.setText(partnerName + " No . " + getEligibilityIdentification());
				clearEligibilityIdentification();
				associateSuccessLayout.setVisibility(View.VISIBLE);
		});
	}
	public void navigateToProfile(View v) {
		Intent intent = new Intent(this, ProfilePreviewActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Downloads the logo off the UI thread; onPostExecute puts it on the icon, and a null bitmap
	 * only logs an error.
	 */
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... param) {
		    try {
				// Any exception from the download yields null.
				return getBitmapFromURL(param[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Bitmap ret) {
			if (ret != null) {
				PLog.i("ImageLoadTask","Successfully loaded image in available deals detail page!");
				availableDealIcon.setImageBitmap(ret);
				
			} else {
				PLog.e("ImageLoadTask","Failed to load image in available deals detail page!");
			}
		}

		/**
		 * Opens a connection, decodes the body with BitmapFactory and disconnects in every case;
		 * try-with-resources closes the stream, and an IOException returns null.
		 */
		Bitmap getBitmapFromURL(String src) {
		    try {
		        URL url = new URL(src);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        try {
		            connection.setDoInput(true);
		            connection.connect();
		            try (InputStream input = connection.getInputStream()) {
		                return BitmapFactory.decodeStream(input);
		            }
		        } finally {
		            connection.disconnect();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		        return null;
		    }
		}
	}
}
