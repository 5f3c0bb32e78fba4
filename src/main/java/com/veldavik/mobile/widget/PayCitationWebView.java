package com.veldavik.mobile.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView for the citation payment web app. It reports page events to a {@link Listener}, sets
 * session cookies, and answers the page's file inputs with the system file chooser, whose result
 * the hosting activity hands back through {@link #onActivityResult(int, int, Intent)}.
 */
public class PayCitationWebView extends WebView {

	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

		/**
		 * A link the web view cannot show itself, such as tel: or mailto:.
		 */
		void onExternalPageRequest(String url);
	}

	/**
	 * Distinct from the activity's own codes (its document chooser uses 2 and the barcode scanner
	 * 0xc0de).
	 */
	private static final int FILE_CHOOSER_REQUEST_CODE = 51426;

	private Activity activity;
	private Listener listener;
	private ValueCallback<Uri[]> filePathCallback;

	@SuppressLint("SetJavaScriptEnabled")
	public PayCitationWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The page calls into the app through a JavaScript interface and keeps its state in DOM
		// storage.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);

		setWebViewClient(new PayCitationWebViewClient());
		setWebChromeClient(new PayCitationChromeClient());
		setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
			if (listener != null) {
				listener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});
	}

	/**
	 * The activity starts the file chooser and receives its result.
	 */
	public void setListener(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setCookiesEnabled(boolean enabled) {
		CookieManager.getInstance().setAcceptCookie(enabled);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setThirdPartyCookiesEnabled(boolean enabled) {
		CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
	}

	/**
	 * Sets each entry as a "name=value" cookie for the url.
	 */
	public void setCookies(String url, HashMap<String, String> cookies) {
		CookieManager cookieManager = CookieManager.getInstance();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
		}
		cookieManager.flush();
	}

	/**
	 * With preventCaching, a timestamp parameter makes the url unique so no cached copy is shown.
	 */
	public void loadUrl(String url, boolean preventCaching) {
		if (preventCaching) {
			url += (url.contains("?") ? "&" : "?") + "nocache=" + System.currentTimeMillis();
		}
		loadUrl(url);
	}

	/**
	 * Detaches and destroys the web view; it cannot be used afterwards.
	 */
	public void onDestroy() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		removeAllViews();
		destroy();
	}

	/**
	 * Results for other request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
			return;
		}

		Uri[] results = null;
		if (resultCode == Activity.RESULT_OK && intent != null) {
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				results = new Uri[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++) {
					results[i] = clipData.getItemAt(i).getUri();
				}
			} else if (intent.getData() != null) {
				results = new Uri[]{intent.getData()};
			}
		}

		// The page's file input waits until it gets an answer, null for a cancelled choice.
		filePathCallback.onReceiveValue(results);
		filePathCallback = null;
	}

	/**
	 * The web view's own file chooser needs onShowFileChooser, which exists from Lollipop on.
	 */
	public static boolean isFileUploadAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private class PayCitationWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (listener != null) {
				listener.onPageStarted(url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (listener != null) {
				listener.onPageFinished(url);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (listener != null) {
				listener.onPageError(errorCode, description, failingUrl);
			}
		}

		/**
		 * Only errors of the main page are reported, as with the older callback.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (request.isForMainFrame()) {
				onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}
			if (listener != null) {
				listener.onExternalPageRequest(url);
			}
			return true;
		}
	}

	private class PayCitationChromeClient extends WebChromeClient {
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
			if (activity == null) {
				return false;
			}
			// Only one chooser is open at a time; an earlier request is answered with nothing.
			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
			}
			filePathCallback = callback;

			Intent intent = fileChooserParams.createIntent();
			if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			try {
				activity.startActivityForResult(Intent.createChooser(intent, fileChooserParams.getTitle()), FILE_CHOOSER_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				filePathCallback = null;
				return false;
			}
			return true;
		}
	}
}
