/*
 * Shows the operator's FAQ page in a WebView, with a loading spinner from creation until a page
 * finishes loading. The WebView is paused and resumed along with the activity.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

public class FAQActivity extends PActivity {

    private WebView faqWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner is shown before the layout is set, and only onPageFinished hides it.
        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_faq);
        setupUI(findViewById(R.id.parent));
        initComponent();
    }

    @Override
    public void onResume() {
        super.onResume();
        faqWebView.onResume();
    }

    @Override
    protected void onPause() {
        faqWebView.onPause();
        super.onPause();
    }

    /**
     * The "fromSideMenu" extra decides whether the menu icon or the back button is visible.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        // set up menu params
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        faqWebView = (WebView) findViewById(R.id.faqWebView);
        faqWebView.getSettings().setJavaScriptEnabled(true);

        // Uses a software layer on API 11 and above; the check skips older versions that have no
        // setLayerType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            faqWebView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

        faqWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this same WebView instead of being handed to another app, and
                // returning true tells the WebView the app took care of the URL.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Leaves it to the default WebViewClient handling, which cancels the load on a
                // certificate error.
                super.onReceivedSslError(view, handler, error);
            }

        });

        faqWebView.loadUrl(MobileApp.getOperatorSettings().getFaqURL());
    }
}
