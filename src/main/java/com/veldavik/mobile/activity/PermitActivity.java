/*
 * Shows the permits web page in a WebView that is signed in through cookies. The subdomain comes
 * from stored app data, and the intent can override it. A parking-flow flag in the intent chooses
 * between the back button and the side menu, and it changes what back does. initWebView sets the
 * session and verification cookies on the subdomain-qualified domain, then loads an https URL that
 * marks the request as coming from the app. getIntentData must run before setTitleButton and
 * initWebView, because both read the fields it sets.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermitActivity extends PActivity {
	
	private WebView permitWebView;
	/**
	 * Stays false unless the intent has a "fromParkingFlow" extra; it decides the title button and
	 * the behavior of navigateBack.
	 */
	private boolean fromParkingFlow = false;
	private String subdomain = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permit);
		
		TextView viewHeader = (TextView) findViewById(R.id.viewHeader);
    	viewHeader.setText(Strings.get(R.string.permits_title));
		// Default subdomain; getIntentData replaces it when the intent has a "subdomain" extra.
		subdomain = AppData.getString("PERMITS_SUBDOMAIN");
    	getIntentData();
		setTitleButton();
		initWebView();
	}

	@Override
	public void onResume() {
        super.onResume();
        permitWebView.onResume();
    }
	
	@Override
	protected void onPause() {
		permitWebView.onPause();
		super.onPause();
	}
	
	private void getIntentData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if(bundle.containsKey("fromParkingFlow")) {
				fromParkingFlow = bundle.getBoolean("fromParkingFlow");
			}
			if(bundle.containsKey("subdomain")) {
				subdomain = bundle.getString("subdomain");
			}
		}
	}
	
	private void setTitleButton() {
		// In the parking flow only the back button shows and the menu stays as it was; otherwise
		// the menu button shows and the menu is enabled.
		if (fromParkingFlow) {
			findViewById(R.id.menuButton).setVisibility(View.GONE);
			findViewById(R.id.backButton).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.backButton).setVisibility(View.GONE);
			findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
			this.setMenuEnabled(true);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		permitWebView = (WebView) findViewById(R.id.permitWebView);
		permitWebView.getSettings().setJavaScriptEnabled(true);
		permitWebView.getSettings().setAppCacheEnabled(true);
		permitWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
		permitWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself, so navigation stays
				// inside this screen.
				return false;
			}

			@Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Calls the default handler, which cancels loads that have certificate errors.
				super.onReceivedSslError(view, handler, error);
            }
	    });
		
		HashMap<String, String> cookies = new HashMap<>();
		cookies.put("ppsessiondata", AppData.getString("SESSION_KEY"));
		cookies.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
		
		setCookies(cookies);
		
		HashMap<String, String> params = new HashMap<>();
		params.put("parkingapprequest", "1");
		permitWebView.loadUrl(getUrl(params));
	}
	
	private void setCookies(HashMap<String, String> cookies) {
		String url = "";
		// For example subdomain "city" gives "city." plus the domain from resources; an empty or
		// blank subdomain gives the bare domain, with no scheme.
		if (!subdomain.trim().isEmpty())
			url += subdomain + ".";
		url+=this.getString(R.string.prod_rmc_domain);	
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// setAcceptThirdPartyCookies exists only from API 21, so older versions skip it.
		if (Build.VERSION.SDK_INT >= 21) 
			cookieManager.setAcceptThirdPartyCookies(permitWebView, true);
		
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			// Each cookie is set on its own; values are Uri-encoded and names are not.
			cookieManager.setCookie(url, cookie.getKey()+"="+Uri.encode(cookie.getValue()));
		}
	}
	
	private String getUrl(HashMap<String, String> params) {
		String url  = "https://";
		if (!subdomain.trim().isEmpty())
			url += subdomain + ".";
		url += this.getString(R.string.prod_rmc_domain);
		if (params.size() > 0) {
			url += "?";
			// The explicit iterator lets "&" go only between pairs, not after the last one.
			for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> param = iterator.next();
				url += param.getKey() + "=" + param.getValue();
				if (iterator.hasNext())
					url += "&";
			}		
		}
		return url;
	}
	
	@Override
	public void navigateBack() {
		// From the parking flow, back calls RateShortcutUtils.getRateShortcuts instead of the
		// default navigation.
		if (fromParkingFlow)
			RateShortcutUtils.getRateShortcuts();
		else
			super.navigateBack();
	}

}
