/*
 * Accepts a validation code as a way to pay for parking: the code and a billing type id are stored
 * in Session and SessionHelper.startParking is called, without a direct validation request. The
 * zone comes from Session.getZone rather than from intent extras. The merchant HTML is fetched on
 * a worker thread as in the plain validation screen. Here the spinner stays up on success until
 * the page finishes or the WebView reports an error. The SessionHelper is created in
 * initComponents and re-bound to this activity on each resume.
 */
package com.veldavik.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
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

public class ValidationPaymentActivity extends PActivity {
	private EditText validationTextBox;
	private WebView validationMerchantsWebView;
	private ProgressBar webViewSpinner;

	private SessionHelper sessionHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation_payment);
		setupUI(findViewById(R.id.parent));

		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sessionHelper != null)
			sessionHelper.setParams(this, this);
		validationMerchantsWebView.onResume();
	}

	@Override
	protected void onPause() {
		validationMerchantsWebView.onPause();
		super.onPause();
	}

	private void initComponents() {
		sessionHelper = new SessionHelper(this, this);
		validationTextBox = (EditText) findViewById(R.id.validationTextBox);
		validationMerchantsWebView = (WebView) findViewById(R.id.validationMerchantsWebView);
		webViewSpinner = (ProgressBar) findViewById(R.id.webViewSpinner);

		// When the merchant list is enabled, Session.getZone must return a zone, because getZoneId
		// is called on it without a null check.
		PZone zone = Session.getZone();
		if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
			String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent" + "?operatorid="
			        + Whitelabel.getId() + "&zoneid=" + zone.getZoneId();
			PLog.i("url: " + url);
			getWebViewContent(url);
		}

	}

	private void getWebViewContent(String url) {
		webViewSpinner.setVisibility(View.VISIBLE);
		new Thread(() -> {
			// result is declared outside the try so the check after the catch can see it. It stays
			// "" for a null stream, an exception or an empty body, and each of these hides the
			// spinner. A non-empty result leaves the spinner to onPageFinished or onReceivedError.
			String result = "";
			try {

				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// make GET request to the given URL
				HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

				// receive response as inputStream
				InputStream inputStream = httpResponse.getEntity().getContent();

				// convert inputstream to string
				if (inputStream != null) {
					result = convertInputStreamToString(inputStream);
					PLog.i(getTag(), "Result: " + result);
					if (result.length() > 0) {
						final String content = result;
						runOnUiThread(() -> initMerchantWebView(content));
					}
				} else
					PLog.i(getTag(), "No response received");

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result.length() == 0)
				runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
		}).start();
	}

	/**
	 * Reads the whole stream and drops line breaks, so "a\nb" becomes "ab"; the stream is closed
	 * even if reading fails.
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
		validationMerchantsWebView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				ValidationPaymentActivity.this.webViewSpinner.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				view.getSettings();
				view.setBackgroundColor(0x00000000);
			}

			// A load error only hides the spinner; unlike onPageFinished it leaves the WebView's
			// visibility unchanged.
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView webview, int errorCode, String description,
			        String failingUrl) {
				webViewSpinner.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
			        final SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
		});
		validationMerchantsWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	public void onValidateButtonClick(View view) {
		if (isInputValid())
			validate();
		else {
			clearValidateTextBox();
			ViewUtils.alert(this, Strings.get(R.string.vw_error_title),
			        Strings.get(R.string.vw_input_error_message));
		}
	}

	/**
	 * Both Session values are set before startParking is called. No server call is made here and
	 * the input box is not cleared.
	 */
	private void validate() {
		Session.setBillingTypeId("3");
		Session.setValidationCode(validationTextBox.getText().toString());
		sessionHelper.startParking();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void clearValidateTextBox() {
		// Runs on the calling thread without runOnUiThread, since its only caller is the click
		// handler on the UI thread.
		validationTextBox.requestFocus();
		validationTextBox.setText("");
		validationTextBox.setSelection(0);
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
	}

	private boolean isInputValid() {
		// Only emptiness is checked, so a code of spaces is accepted and stored in Session.
		return (validationTextBox.getText().length() > 0);
	}
}
