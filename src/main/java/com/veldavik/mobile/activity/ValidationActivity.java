/*
 * Lets the user apply a validation code to a parker entry and, when the operator allows it, shows
 * an HTML list of validation merchants above the input. onCreate reads the entry and zone ids from
 * the intent extras, then initComponents builds the dialogs and help overlay and starts a
 * background fetch of the merchant HTML. The fetched HTML is passed back to the UI thread and
 * rendered in the WebView. Pressing validate sends the code on a worker thread, and parseResponse
 * either shows a success alert that closes the screen or shows an error and clears the input.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class ValidationActivity extends PActivity {
	private EditText validationTextBox;
	private ProgressDialog validateDialog;
	private ProgressDialog facebookSignupDialog;

	// passed into activity as extra -- the parker entry id to validate against
	private String parkerEntryId;
	private WebView validationMerchantsWebView;
	private ProgressBar webViewSpinner;

	private String zoneId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
		setupUI(findViewById(R.id.parent));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so an absent id becomes "0". If there are
			// no extras at all, both fields stay null and the merchant URL ends in "zoneid=null".
			parkerEntryId = extras.getInt("parkerentryid") + "";
			zoneId = extras.getInt("zoneid") + "";
			PLog.i("extra zoneid: " + zoneId);
		}

		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView follows the activity lifecycle, so it is resumed here and paused in onPause
		// before super.
		validationMerchantsWebView.onResume();
	}

	@Override
	protected void onPause() {
		validationMerchantsWebView.onPause();
		super.onPause();
	}

	private void initComponents() {
		validationTextBox = (EditText) findViewById(R.id.validationTextBox);
		validateDialog = ViewUtils.createProgressDialog(this,
		        Strings.get(R.string.vw_progress_message));

		Typeface font = ViewUtils.getHelpTypeFace(getApplicationContext());
		TextView overlayHeader = (TextView) findViewById(R.id.overlay_header);
		overlayHeader.setTypeface(font);
		TextView overlayDesc = (TextView) findViewById(R.id.overlay_description);
		overlayDesc.setTypeface(font);

		facebookSignupDialog = ViewUtils.createProgressDialog(this,
		        Strings.get(R.string.suw_fbsu_fb_progress));

		showHelpOverlay();

		validationMerchantsWebView = (WebView) findViewById(R.id.validationMerchantsWebView);
		webViewSpinner = (ProgressBar) findViewById(R.id.webViewSpinner);
		webViewSpinner.setVisibility(View.GONE);

		// The merchant list is fetched only when this setting is exactly 1; otherwise the WebView
		// and spinner are left as the layout and initComponents set them.
		if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
			String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent" + "?operatorid="
			        + Whitelabel.getId() + "&zoneid=" + zoneId;
			PLog.i("url: " + url);
			getWebViewContent(url);
		}

	}

	/**
	 * The spinner is shown on the caller's thread before the request starts. Every outcome of the
	 * worker, whether content, an empty body, a null stream or an exception, hides it again
	 * through runOnUiThread, because views may only be touched on the UI thread.
	 */
	private void getWebViewContent(String url) {
		webViewSpinner.setVisibility(View.VISIBLE);
		new Thread(() -> {
			try {

				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// make GET request to the given URL
				HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

				// receive response as inputStream
				InputStream inputStream = httpResponse.getEntity().getContent();

				// convert inputstream to string
				if (inputStream != null) {
					String result = convertInputStreamToString(inputStream);
					PLog.i("Result: " + result);
					// An empty body hides the whole WebView, not just the spinner, so no blank
					// area is left on screen.
					if (result.length() > 0) {
						final String content = result;
						runOnUiThread(() -> {
							webViewSpinner.setVisibility(View.GONE);
							initMerchantWebView(content);
						});
					} else {
						runOnUiThread(() -> {
							validationMerchantsWebView.setVisibility(View.GONE);
							webViewSpinner.setVisibility(View.GONE);
						});
					}
				} else {
					PLog.i("No response received");
					runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
				}

			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
			}
		}).start();
	}

	/**
	 * Reads the whole stream and drops line breaks, so "a\nb" becomes "ab". The stream is closed
	 * whether or not reading completes.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String result = "";
		try {
			for (String line; (line = bufferedReader.readLine()) != null; )
				result += line;
		} finally {
			inputStream.close();
		}
		return result;
	}

	private void initMerchantWebView(String content) {
		// Once the page has rendered, the spinner is hidden, the WebView is made visible and its
		// background is set to fully transparent ARGB so the layout shows through.
		validationMerchantsWebView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				ValidationActivity.this.webViewSpinner.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				view.getSettings();

				view.setBackgroundColor(0x00000000);
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
			        final SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
		});
		// The HTML string is rendered directly with UTF-8 encoding. With a null base URL, relative
		// links in the content have nothing to resolve against.
		validationMerchantsWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	public void onValidateButtonClick(View view) {

		// The analytics event is sent on every click, before the input is checked, so empty
		// submissions are counted too.
		sendAnalyticsEvent(new HitBuilders.EventBuilder().setCategory("discount_screen")
		        .setAction("button_click").setLabel("discount_me")
		        .setValue(2131231370L).build());

		// Only emptiness is checked: a code of spaces passes and goes to the server.
		if (isInputValid())
			validate();
		else {
			clearValidateTextBox();
			ViewUtils.alert(this, Strings.get(R.string.vw_error_title),
			        Strings.get(R.string.vw_input_error_message));
		}
	}

	/**
	 * The progress dialog is shown on the UI thread, while the request and parseResponse run on
	 * the worker. The dialog is dismissed only after parseResponse returns, and the null check
	 * covers setDialogsToNull having cleared the field in the meantime.
	 */
	private void validate() {
		validateDialog.show();
		PLog.i("parkeentryid = " + parkerEntryId);

		new Thread(() -> {
			PResponse response = PRestService.validate(validationTextBox.getText().toString(),
				        parkerEntryId);
			parseResponse(response);
			try {
				if (validateDialog != null && validateDialog.isShowing())
					validateDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * There are three outcomes: a SUCCESS status shows an alert whose callback finishes the
	 * activity; any other status clears the box and shows the server's error with fallback texts;
	 * a null body or unreadable status shows the generic API error.
	 */
	private void parseResponse(PResponse response) {
		if (response.response != null) {
			try {
				// getInt throws JSONException when "status" is missing or not numeric, which leads
				// to the generic error.
				if (response.response.getInt("status") == PRestService.StatusCodes.SUCCESS)
					ViewUtils.alert(this, Strings.get(R.string.vw_success_title),
					        Strings.get(R.string.vw_success_message), this::finish);
				else {
					clearValidateTextBox();
					ViewUtils.showApiErrorMessage(response.response,
					        Strings.get(R.string.vw_verify_failure_title),
					        Strings.get(R.string.vw_code_error_message));
				}
			} catch (JSONException e) {
				ViewUtils.showApiErrorMessage();
			}
		} else
			ViewUtils.showApiErrorMessage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is only logged, and any other result dismisses the Facebook progress dialog.
		if (resultCode == RESULT_OK) {
			PLog.i("fb session");
		} else
			dismissFacebookDialog();

	}

	private void clearValidateTextBox() {
		// The work is posted to the UI thread because this is called both from the click handler
		// and from parseResponse on the worker thread.
		runOnUiThread(() -> {
			validationTextBox.requestFocus();
			validationTextBox.setText("");
			validationTextBox.setSelection(0);

			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
		});
	}

	private boolean isInputValid() {
		return (validationTextBox.getText().length() > 0);
	}

	/**
	 * Nulls both dialog references; validate and dismissFacebookDialog check for null before using
	 * them.
	 */
	@Override
	public void setDialogsToNull() {
		validateDialog = null;
		facebookSignupDialog = null;
	}

	private void dismissFacebookDialog() {
		// Any exception thrown by isShowing or dismiss is swallowed, so a failed dismiss does not
		// reach the caller.
		try {
			if (facebookSignupDialog != null && facebookSignupDialog.isShowing())
				facebookSignupDialog.dismiss();
		} catch (Exception e) {
		}
	}
}
