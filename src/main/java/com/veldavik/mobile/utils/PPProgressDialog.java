/*
 * Lets ProgressDialog build its layout first, then gives its message view the whitelabel font.
 */
package com.veldavik.mobile.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Loading spinner whose message uses the whitelabel's default font.
 */
public class PPProgressDialog extends ProgressDialog {

    public PPProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView messageView = findViewById(android.R.id.message);
        // The lookup can come back null if the layout has no standard message view.
        if (messageView != null) {
            messageView.setTypeface(ViewUtils.getDefaultTypeFace(getContext()));
        }
    }
}
