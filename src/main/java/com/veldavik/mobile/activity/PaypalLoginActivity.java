/*
 * Runs the PayPal authorization page in a WebView and reports the outcome to the calling activity
 * through SessionHelper result codes. Setup configures the WebView, shares the app's session key
 * as a cookie for the app's domain, and then loads the PayPal base URL with the token from the
 * intent appended. The nested client watches each finished page URL for success or cancel flags
 * and turns main-frame load errors into an error result with a readable message. The back button
 * reports a cancel. Each result path calls finish.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;

public class PaypalLoginActivity extends PActivity {
    private WebView paypalWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_login);

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        paypalWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before super.onPause, and it is resumed after super.onResume, so
        // it runs only while the activity is active.
        paypalWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        paypalWebView = (WebView) findViewById(R.id.webView1);
        initWebview();

        paypalWebView.setWebViewClient(new PaypalWebViewClient());

        paypalWebView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on touch down or up when the view lacks it; returning false lets the
        // WebView still handle the touch itself.
        paypalWebView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                default:
                    break;
            }
            return false;
        });

        CookieManager.getInstance().setAcceptCookie(true);

        // Share the session with the web page.
        CookieManager.getInstance().setCookie(PRestService.getOurDomain(), "ppsessiondata=" + AppData.getString("SESSION_KEY"));

        // Runs last, so the client, focus handling and cookies are in place before the first page
        // loads.
        startAuth();
    }

    private void startAuth() {
        paypalWebView.setVisibility(View.VISIBLE);

        // The intent must carry extras with a "token" string; it is appended directly to the
        // PayPal base URL with no encoding.
        String token = getIntent().getExtras().getString("token");
        String authUrl = PRestService.getPaypalUrl() + token;
        paypalWebView.loadUrl(authUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        WebSettings webSettings = paypalWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    private void sendSuccessResult() {
        setResult(SessionHelper.ADD_PAYPAL_SUCCESS);
        finish();
    }

    private void sendCanceledResult() {
        setResult(SessionHelper.ADD_PAYPAL_CANCELED);
        finish();
    }

    /**
     * Unlike the other results, this one carries an Intent whose "error" extra holds the message
     * from getErrorMessage.
     */
    private void sendErrorResult(String errorString) {
        Intent data = new Intent();
        data.putExtra("error", errorString);
        setResult(SessionHelper.ADD_PAYPAL_ERROR, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        sendCanceledResult();
    }

    /**
     * Given an error code, return a UI appropriate message.
     *
     * @param errorCode A {@link android.webkit.WebViewClient} error code.
     * @return A user friendly string version of the error
     */
    private static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_TIMEOUT:
                return "Request timeout. Please try again.";
            case WebViewClient.ERROR_CONNECT:
                return "Unable to connect to internet.";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return "Unable to establish a secure connection with Paypal. Please try again.";
            default:
                // Any other WebViewClient code, such as ERROR_HOST_LOOKUP, gets this generic text.
                return "An unknown error occured.";
        }
    }

    private class PaypalWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The spinner is hidden on every finished page before the URL is checked, so it does
            // not stay up if no flag matches.
            hideSpinner();
            // A plain substring check on the full URL, so the flag can appear anywhere in it; the
            // success flag is tested before the cancel flag.
            if (url.contains("paypal_success=1")) {
                sendSuccessResult();
            }
            else if (url.contains("paypal_canceled=1")) {
                sendCanceledResult();
            }
        }

        /**
         * Legacy error callback, also used by the newer overload.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PLog.e("Failing url:" + failingUrl);
            sendErrorResult(getErrorMessage(errorCode));
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Only main-frame failures are passed on, so a failed image or script does not end the
            // flow; the request and error are turned into the legacy arguments.
            if (req.isForMainFrame()) {
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        }

        /**
         * Any certificate error cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown at each page start and hidden in onPageFinished.
            showSpinner(Strings.get(R.string.loading));
            // This client does not override shouldOverrideUrlLoading, so the base WebViewClient
            // decides whether the load is stopped.
            if (shouldOverrideUrlLoading(view, url)) {
                paypalWebView.stopLoading();
            }
        }
    }
}
