/*
 * Methods exposed to JavaScript in the pay-citation web page, which forward heading changes,
 * file-attach requests and completion to the owning activity. JavascriptInterface calls arrive off
 * the UI thread, so heading and picker work is posted to it.
 */
package com.veldavik.mobile.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.widget.PayCitationWebView;

public class WebAppInterface {
    private final PayCitationActivity parent;
    private final Handler handler = new Handler();

    public WebAppInterface(final PayCitationActivity parent) {
        this.parent = parent;
    }

    @JavascriptInterface
    public void setHeading(final String unformattedHeading) {
        parent.runOnUiThread(() -> parent.setHeading(unformattedHeading));
    }

    @JavascriptInterface
    public void attachFiles() {
        // Returns without opening the picker when the web view reports that file upload is
        // available.
        if (PayCitationWebView.isFileUploadAvailable()) {
            return;
        }

        // Wait briefly, then open the file picker on the main thread
        handler.postDelayed(() -> parent.runOnUiThread(parent::showDocumentPickerDialog), 500);
    }

    @JavascriptInterface
    public void doneWithTicketing() {
        parent.finish();
    }
}
