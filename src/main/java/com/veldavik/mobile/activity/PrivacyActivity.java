/*
 * Shows the operator's privacy page, taken from MobileApp.getOperatorSettings(), in a WebView. A
 * loading spinner is shown before the layout is set and hidden when a page finishes. The
 * "fromSideMenu" parameter chooses between the menu icon and the back button.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class PrivacyActivity extends PActivity {

	private WebView termsWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSpinner(Strings.get(R.string.loading));
	    setContentView(R.layout.activity_privacy);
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
		termsWebView.onPause();
		super.onPause();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initComponent(){
		// A missing parameter counts as false, which hides the menu icon and shows the back
		// button.
		setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
		setViewVisibility(findViewById(R.id.menuImageView), this.menuEnabled);
		setViewVisibility(findViewById(R.id.backButton), !this.menuEnabled);
		
		
		termsWebView = (WebView) findViewById(R.id.termsWebView);
		WebSettings settings = termsWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// The WebView is drawn with a software layer on API 11 and above.
		if (Build.VERSION.SDK_INT >= 11) {
			termsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		termsWebView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	            // Every link opens in this same WebView, and returning true marks the URL as
	            // handled here.
	            view.loadUrl(url);
	            return true;
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	            // Runs after every finished page, including links followed later, so the spinner
	            // from onCreate is cleared.
	            hideSpinner();
	        }
	        
	        @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Calls the default handler, which cancels loads that have certificate errors.
				super.onReceivedSslError(view, handler, error);
            }
	    });
		termsWebView.loadUrl(MobileApp.getOperatorSettings().getPrivacyURL());
	}
}
