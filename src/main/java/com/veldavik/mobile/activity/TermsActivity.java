package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

/**
 * Shows the operator's terms URL in a WebView with JavaScript enabled.
 */
public class TermsActivity extends PActivity {

	/** WebView to show the Terms of service page. */
	private WebView termsWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner hides on every onPageFinished, including pages reached through links.
		showSpinner(Strings.get(R.string.loading));
		setContentView(R.layout.activity_terms);
		setupUI(findViewById(R.id.parent));
		initComponent();
	}

	@Override
	public void onResume() {
		super.onResume();
		termsWebView.onResume();
	}

	@Override
	protected void onPause() {
		// The WebView is paused before the activity so that it stops its extra processing while
		// hidden.
		termsWebView.onPause();
		super.onPause();
	}

	/**
	 * Method to perform initialization tasks on UI components in this activity.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initComponent() {
		// Hide menu and back button based on where this activity is called
		setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
		setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
		setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

		termsWebView = (WebView) findViewById(R.id.termsWebView);
		// Enable JavaScript and software rendering
		termsWebView.getSettings().setJavaScriptEnabled(true);
		// setLayerType exists only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		termsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this WebView instead of a browser. Returning true tells the
				// WebView the load has already been handled.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideSpinner();
			}

			// Leave SSL errors to the platform's default handling
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
		});
		termsWebView.loadUrl(MobileApp.getOperatorSettings().getTermsURL());
	}

}
