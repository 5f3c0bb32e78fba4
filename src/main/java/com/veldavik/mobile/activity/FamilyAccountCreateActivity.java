/*
 * Collects a family account name, a contact email and a funding wallet, then creates the account
 * on the server. Picking a wallet leaves for ZoneCashAccountListActivity with the typed name and
 * email. When the flow comes back, init reads them from the extras along with the chosen wallet
 * JSON and card type. The create button validates in a fixed order, the request runs on a worker
 * thread, and the reply is handled on the UI thread, which returns to FamilyAccountSelectActivity
 * after success.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountCreateActivity extends PActivity {
    /**
     * Set only by init when a "wallet" extra arrives; onCreateFamilyBtnClick will not create the
     * account without it.
     */
    private boolean walletAdded = false;
    private String cardType;
    private EditText nameBox;
    private EditText emailBox;
    /**
     * Raw wallet JSON from the extra; createFamily parses it again to read "id".
     */
    private String walletData;
    private ProgressDialog processDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_create);

        setupUI(findViewById(R.id.parent));

        init();
    }

    /**
     * The stored address fills the email box first, and a "familyEmail" extra replaces it because
     * it is applied later. If the wallet JSON fails to parse, the error is printed but walletAdded
     * has already been set to true.
     */
    private void init() {

        this.nameBox = (EditText) findViewById(R.id.createFamilyNameTextBox);
        this.emailBox = (EditText) findViewById(R.id.createFamilyEmailTextBox);
        processDialog = ViewUtils.createProgressDialog(FamilyAccountCreateActivity.this, Strings.get(R.string.pfw_saving));


        if (AppData.has("EMAIL_ADDRESS")) {
            this.emailBox.setText(AppData.getString("EMAIL_ADDRESS"));
        }

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("cardType")) {
                this.cardType = b.getString("cardType");
            }
            if (b.containsKey("wallet")) {
                walletAdded = true;
                walletData = b.getString("wallet");
                try {
                    JSONObject wallet = new JSONObject(walletData);
                    setWalletText(wallet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (b.containsKey("familyName")) {
                nameBox.setText(b.getString("familyName"));
            }
            if (b.containsKey("familyEmail")) {
                emailBox.setText(b.getString("familyEmail"));
            }
        }
    }

    /**
     * The button text comes from wallet.offer.name. The icon is picked from cardType without
     * regard to case, and a null or unknown card type clears the icons.
     */
    private void setWalletText(JSONObject wallet) {
        Button walletSourceButton = findViewById(R.id.createFamilyWalletAddBtn);
        try {
            walletSourceButton.setText(wallet.getJSONObject("offer").getString("name"));
            if (cardType == null) {
                walletSourceButton.setCompoundDrawables(null, null, null, null);
            } else {
                Drawable mDrawable;
                ScaleDrawable sd;
                switch (cardType.toLowerCase()) {
                    case "visa":
                        mDrawable = getResources().getDrawable(R.drawable.card_visa);
                        if (mDrawable != null) {
                            // setCompoundDrawables draws with the bounds as set, so halving them
                            // here sets the icon size: a 120x80 drawable is drawn at 60x40. The
                            // int cast truncates, so 75 becomes 37. ScaleDrawable.getDrawable
                            // returns the wrapped drawable, so the icon is mDrawable itself with
                            // these bounds.
                            mDrawable.setBounds(0, 0, (int) (mDrawable.getIntrinsicWidth() * 0.5), (int) (mDrawable.getIntrinsicHeight() * 0.5));
                            sd = new ScaleDrawable(mDrawable, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                            Drawable dIcon = sd.getDrawable();
                            walletSourceButton.setCompoundDrawables(dIcon, null, null, null);
                        }
                        break;
                    case "mastercard":
                        mDrawable = getResources().getDrawable(R.drawable.card_mastercard);
                        if (mDrawable != null) {
                            mDrawable.setBounds(0, 0, (int) (mDrawable.getIntrinsicWidth() * 0.5), (int) (mDrawable.getIntrinsicHeight() * 0.5));
                            sd = new ScaleDrawable(mDrawable, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                            Drawable dIcon = sd.getDrawable();
                            walletSourceButton.setCompoundDrawables(dIcon, null, null, null);
                        }
                        break;
                    case "americanexpress":
                        mDrawable = getResources().getDrawable(R.drawable.card_amex);
                        if (mDrawable != null) {
                            mDrawable.setBounds(0, 0, (int) (mDrawable.getIntrinsicWidth() * 0.5), (int) (mDrawable.getIntrinsicHeight() * 0.5));
                            sd = new ScaleDrawable(mDrawable, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                            Drawable dIcon = sd.getDrawable();
                            walletSourceButton.setCompoundDrawables(dIcon, null, null, null);
                        }
                        break;
                    default:
                        walletSourceButton.setCompoundDrawables(null, null, null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current text under the same keys that init reads, so the name and email survive
     * the trip to the wallet list. It also sets familyFlow to true for that screen.
     */
    private void selectFamilyWallet() {
        String name = nameBox.getText().toString();
        String email = emailBox.getText().toString();
        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("familyFlow", true);
        intent.putExtra("familyName", name);
        intent.putExtra("familyEmail", email);
        startActivity(intent);
    }

    public void onAddWalletBtnClick(View view) {
        selectFamilyWallet();
    }

    private boolean checkFamilyName(String name) {
        return name.length() > 0;
    }

    private boolean checkFamilyEmail(String email) {
        // define the RegEx pattern for email validation
        String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Shows the dialog on the UI thread. A worker then reads the fields, takes the wallet id from
     * the stored JSON and sends the request, and the parser moves back to the UI thread. If the
     * wallet JSON cannot be parsed, the exception is printed and no request is sent.
     */
    private void createFamily(){
        processDialog.show();

        new Thread(() -> {
            try {
                String name = nameBox.getText().toString();
                JSONObject wallet = new JSONObject(walletData);
                String walletId = wallet.getString("id");
                // This is the same view as emailBox.
                EditText familyEmailBox = findViewById(R.id.createFamilyEmailTextBox);
                String contactEmail = familyEmailBox.getText().toString();

                PResponse response = PRestService.createFamilyAccount(name, walletId, contactEmail);
                parseCreateFamilyResponse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Runs on the UI thread because it closes and opens dialogs; the progress dialog is closed
     * first. A null body shows the generic error. SUCCESS shows an alert whose close action calls
     * navigateBack. Any other status shows the API error with the duplicate-name title and message
     * as arguments.
     */
    private void parseCreateFamilyResponse(PResponse response) {
        this.runOnUiThread(() -> {
            try {
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
            } catch (Exception e) {
            }
            JSONObject jResponse = response.response;
            if (jResponse == null) {
                ViewUtils.showApiErrorMessage();
                return;
            }
            try {
                if (jResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                    // show success dialog
                    ViewUtils.alert(this, Strings.get(R.string.fac_account_created_title),
                            Strings.get(R.string.fac_account_created_message), this::navigateBack);

                } else {
                    ViewUtils.showApiErrorMessage(jResponse, Strings.get(R.string.fac_invalid_group_name_duplicate_title),
                            Strings.get(R.string.fac_invalid_group_name_duplicate_message));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Checks run in this order: blank name, blank email, malformed email, no wallet. The first
     * failure shows its alert and nothing further happens, and createFamily runs only when every
     * check passes.
     */
    public void onCreateFamilyBtnClick(View view) {
        String name = nameBox.getText().toString();
        boolean validName = checkFamilyName(name);

        String email = emailBox.getText().toString();
        boolean validEmail = checkFamilyEmail(email);

        if (!validName) {
            ViewUtils.alert(this, Strings.get(R.string.fac_invalid_group_name_title),
                    Strings.get(R.string.fac_invalid_group_name_blank_message));
        } else if (email.length() == 0) {
            ViewUtils.alert(this, Strings.get(R.string.fac_invalid_email_title),
                    Strings.get(R.string.fac_invalid_email_blank_message));
        } else if (!validEmail) {
            ViewUtils.alert(this, Strings.get(R.string.fac_invalid_email_title),
                    Strings.get(R.string.fac_invalid_email_message));
        } else if (!walletAdded) {
            ViewUtils.alert(this, Strings.get(R.string.fac_invalid_funding_source_title),
                    Strings.get(R.string.fac_invalid_funding_source_message));
        } else {
            createFamily();
        }
    }

    /**
     * Back opens FamilyAccountSelectActivity and finishes this screen. The success alert uses the
     * same method as its close action.
     */
    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
