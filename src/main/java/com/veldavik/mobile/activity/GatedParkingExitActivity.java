/*
 * Shows a summary of a parking session and a QR code built from a token that the caller passes in,
 * so no network call is made here. The caller's extras hold the session rows as a JSON list and
 * the token. onCreate decodes them once, reads the operator prefix and finds the row container.
 * Each onStart clears and rebuilds the rows and redraws the QR code from the prefix plus the
 * token.
 */
package com.veldavik.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.List;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedParkingExitActivity extends PActivity {

    /**
     * Rows to display; the list is empty when the caller passed no confirmationItems extra.
     */
    private List<PConfirmationItem> confirmationItems;
    /**
     * Stays empty without a qrToken extra, and the QR code then holds only the prefix.
     */
    private String qrToken = "";
    private LinearLayout sessionDetails;

    private String prefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_parking_exit);
        setupUI(findViewById(R.id.parent));

        // Extras are read before initComponents and before onStart, which uses both fields.
        readActivityParams();
        getGatedSetup();
        initComponents();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run many times; setupConfirmationItems removes the old views first so rows
        // are not added twice.
        setupConfirmationItems();
        displayQRCode(calculateQRCode());
    }

    private void readActivityParams() {
        confirmationItems = activityParams.containsKey("confirmationItems") ? getConfirmationItems() : new ArrayList<>();
        qrToken = activityParams.containsKey("qrToken") ? activityParams.getString("qrToken") : "";
    }

    private ArrayList<PConfirmationItem> getConfirmationItems() {
        String jsonConfirmationItems = activityParams.getString("confirmationItems");

        Gson gson = new Gson();
        // The extra must be a JSON array of PConfirmationItem objects. The anonymous TypeToken
        // subclass keeps the generic element type, so Gson builds PConfirmationItem elements.
        ArrayList<PConfirmationItem> result = gson.fromJson(jsonConfirmationItems, new TypeToken<ArrayList<PConfirmationItem>>() {
        }.getType());
        return result;
    }

    private void initComponents() {
        super.setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        super.setViewVisibility(findViewById(R.id.menuImageView), super.menuEnabled);
        super.setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        sessionDetails = (LinearLayout) findViewById(R.id.sessionDetails);

        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.gated_parking_window_title));
    }

    private void setupConfirmationItems() {
        sessionDetails.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        Typeface labelFont = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
        Typeface valueFont = ViewUtils.getDefaultTypeFace(getApplicationContext());

        for (PConfirmationItem confirmItem : confirmationItems) {
            // Each row is inflated fresh from session_detail_item with no parent and attached only
            // by the addView below.
            View view  = inflater.inflate(R.layout.session_detail_item, null);

            TextView label = (TextView) view.findViewById(R.id.label);
            // Labels use the bold default font and values the regular one; both fonts are fetched
            // once, before the loop.
            label.setTypeface(labelFont);
            TextView value = (TextView) view.findViewById(R.id.value);
            value.setTypeface(valueFont);

            label.setText(confirmItem.getLabel());

            // Image values stand for a PayPal payment method
            if (confirmItem.getValue().startsWith("<img src=")) {
                // Such values are markup, so a localized text is shown in place of the raw value.
                value.setText(Strings.get(R.string.payment_method_paypal));
            } else {
                value.setText(confirmItem.getValue());
            }

            sessionDetails.addView(view);
        }
    }

    private String calculateQRCode() {
        // e.g. prefix "AB" and token "x9" give "ABx9"; with no token the result is just "AB".
        return prefix + qrToken;
    }

    private void displayQRCode(String qrCodeContent) {
        ImageView qrCode = (ImageView) findViewById(R.id.gatedQrCode);
        // 220 dp in pixels for this screen, drawn as a square with black modules on a transparent
        // background.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, this.getResources().getDisplayMetrics());

        Bitmap myBitmap = QRCode.from(qrCodeContent)
                .withColor(ContextCompat.getColor(this, R.color.black), Color.TRANSPARENT)
                .withSize(pixels, pixels)
                .bitmap();
        qrCode.setImageBitmap(myBitmap);
    }

    private void getGatedSetup() {
        try {
            String setupString = Whitelabel.getOperatorSettings().getString("gated_parking");
            // The gated_parking setting is JSON text; if it cannot be parsed or has no prefix key,
            // prefix stays empty.
            prefix = new JSONObject(setupString).getString("prefix");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
