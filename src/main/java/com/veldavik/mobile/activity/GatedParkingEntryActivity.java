/*
 * Shows a QR code built from a server-issued token for the user's payment card, together with a
 * label naming that card. onCreate first reads an operator prefix and then the default card.
 * onStart then either shows the card label and requests a token, or, when there is no card, starts
 * the card update screen. Card screens report back through onActivityResult, which replaces
 * paymentCard. The QR content is always the prefix followed by the token.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedParkingEntryActivity extends PActivity {

    private PCard paymentCard;
    private String qrToken;
    /**
     * Starts empty, so when the operator setting cannot be parsed the QR content is just the
     * token.
     */
    private String prefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_parking_entry);
        setupUI(findViewById(R.id.parent));
        // getGatedSetup runs first so prefix is set before onStart requests the token;
        // initComponents loads the default card that onStart checks.
        getGatedSetup();
        initComponents();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null card means no default card was found and none has come back from a card screen
        // yet, so the card update screen is started for a result instead of requesting a token.
        if (paymentCard != null) {
            setupPaymentTextView();
            setupQrCode();
        } else {
            Intent intent = new Intent(this, CardUpdateActivity.class);
            intent.putExtra("paymentFlow", true);
            intent.putExtra("fromGatedActivity", true);
            startActivityForResult(intent, SessionHelper.ADD_PAYMENT_CARD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 112: card added, 114: card changed from the card list
        if ((requestCode == SessionHelper.ADD_PAYMENT_CARD || requestCode == SessionHelper.PICK_CARD)
                && (resultCode == SessionHelper.ADD_PAYMENT_CARD || resultCode == SessionHelper.PICK_CARD)) {
            // Both the request code and the result code must be one of the two card constants,
            // otherwise paymentCard is left unchanged. onStart runs again when the activity
            // returns to the foreground after being stopped, and it shows the new card then.
            paymentCard = (PCard) data.getExtras().get("card");
        }
    }

    private void initComponents() {
        paymentCard = Utils.getDefaultCard();

        // The menu is shown unless the caller passed fromHomeActivity as true, in which case the
        // back arrow replaces it; a missing extra counts as false.
        super.setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        super.setViewVisibility(findViewById(R.id.menuImageView), super.menuEnabled);
        super.setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.gated_parking_window_title));
    }

    private void setupPaymentTextView() {
        // Type and tail are joined by a hyphen, e.g. type "T" with tail "1234" gives "T-1234".
        String connectedPayment = String.format(Strings.get(R.string.qrgated_payment_connected_label), paymentCard.getCardType() + "-" + paymentCard.getCardTail());
        ((TextView) findViewById(R.id.gatedQrPaymentLabel)).setText(connectedPayment);
    }

    private void setupQrCode() {
        String sessionData = AppData.getString("SESSION_KEY");
        String cardId = paymentCard.getId();
        String deviceId = Utils.getInstallationId();
        String parkerId = AppData.getString("PARKER_ID");

        // The request sends the stored session key, the card id, the installation id and the
        // parker id. On failure the API error is shown and the image is not redrawn.
        PRestService.getGatedToken(sessionData, cardId, deviceId, parkerId,
                response -> displayQRCode(calculateQRCode(response)),
                response -> ViewUtils.showApiErrorMessage(response));
    }

    private String calculateQRCode(JSONObject response) {
        try {
            // Expects the token at data.userToken and keeps it in qrToken as well.
            qrToken = response.getJSONObject("data").getString("userToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prefix + qrToken;
    }

    private void displayQRCode(String qrCodeContent) {
        ImageView qrCode = (ImageView) findViewById(R.id.gatedQrCode);
        // 220 dp is converted to pixels for this screen, e.g. 440 px at a density of 2.0, so the
        // code keeps the same physical size.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, this.getResources().getDisplayMetrics());

        Bitmap myBitmap = QRCode.from(qrCodeContent)
                .withColor(ContextCompat.getColor(this, R.color.black), Color.TRANSPARENT)
                .withSize(pixels, pixels)
                .bitmap();
        qrCode.setImageBitmap(myBitmap);
    }

    private void getGatedSetup() {
        try {
            // The gated_parking setting is itself JSON text, and its prefix goes in front of every
            // token, e.g. "AB" and "x9" give "ABx9". A parse error or a missing key leaves prefix
            // empty.
            String setupString = Whitelabel.getOperatorSettings().getString("gated_parking");
            prefix = new JSONObject(setupString).getString("prefix");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void onEditPaymentDetailsButtonClick(View view) {
        // A card chosen in the list comes back through onActivityResult under the PICK_CARD
        // request.
        Intent intent = new Intent(this, CardListActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, SessionHelper.PICK_CARD);
    }
}
