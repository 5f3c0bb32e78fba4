package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.FormattedPhoneNumberTextWatcher;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MobileVerificationActivity extends PActivity {
    private EditText                      phoneTextBox;
    private TextView contactLabel;
    private Spinner                       countrySpinner;
    private final ArrayList<PCountry> countries = new ArrayList<>();
    private CustomArrayAdapter<PCountry>  countryAdapter;
    private String                        selectedPrefix = "";

    // CONSTRUCTION / DESTRUCTION

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_verification);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    // BUTTONS

    /**
     * When the text-me button is clicked, handle the text phone input
     * @param view button that was clicked
     */
    public void onTextMeButtonClick(final View view) {
        verifyInput("SMS");
    }

    /**
     * When the call-me button is clicked, handle the call phone input
     * @param view button that was clicked
     */
    public void onCallMeButtonClick(final View view) {
        verifyInput("VOICE");
    }

    /**
     * Check to see if the phone number typed into the phone text box is not empty or otherwise
     * wrong. Show pertinent messages accordingly and confirm the phone number with the user if
     * everything is correct.
     * @param type SMS or VOICE
     */
    private void verifyInput(String type) {
        final String phoneNumber = getPhoneNumberInput();
        if (PhoneNumberUtils.parsePhoneNumber(phoneNumber, selectedPrefix)) {
            confirmPhoneNumber(type);
        } else {
            ViewUtils.alert(this, Strings.get(R.string.mvw_phonenumber_error_title), Strings.get(R.string.mvw_invalid_format), () -> setFocusShowKeyboard(phoneTextBox));
        }
    }

    // PRIVATE METHODS

    /**
     * Program the UI elements with the appropriate event handlers and settings
     */
    private void initComponents() {
        AppData.remove("PHONE_COUNTRY_ISO_CODE");

        phoneTextBox = findViewById(R.id.phoneTextBox);
        phoneTextBox.addTextChangedListener(new FormattedPhoneNumberTextWatcher());


        contactLabel = findViewById(R.id.contactLabel);

        countryAdapter = new CustomArrayAdapter<>(this,R.layout.spinner_drop_down_row,
                R.layout.spinner_row, R.id.spinnerRow,countries,c-> c.getPhonePrefix() + " - " + c.getName(),PCountry::getPhonePrefix);

        countrySpinner = findViewById(R.id.prefixSpinner);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final PCountry selectedCountry = countries.get(i);
                selectedPrefix = countries.get(i).getPhonePrefix();
                AppData.setString("PHONE_COUNTRY_ISO_CODE", selectedCountry.getIsoCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        populatePrefixSpinner();
    }

    // DIALOGS / ALERTS

    /**
     * Display a confirmation to ask user if the phone number they input is correct.
     * @param type SMS or VOICE
     */
    private void confirmPhoneNumber(String type) {
        final String message = Strings.get("SMS".equals(type) ? R.string.mvw_text_confirm : R.string.mvw_call_confirm, PhoneNumberUtils.formatPhoneNumber(getPhoneNumberInput()));
        final PDialog dialog = new PDialog(this
                , Strings.get(R.string.mvw_please_confirm)
                , message
                , () -> requestVerificationCode(type, selectedPrefix, getPhoneNumberInput())
                , () -> setFocusShowKeyboard(phoneTextBox));
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * Return the current phone number the user typed into the phone text box.
     * Note that the formatted text watcher will set the text automatically, so we need to clean
     * the number before submitting it to the server.
     * @return phone text box content, stripped of non-digit
     */
    private String getPhoneNumberInput() {
        return phoneTextBox.getText().toString().replaceAll("[^0-9]","");
    }

    // NETWORK


    /**
     * Request a verification code from the server. If successful, passes phoneNumber and
     * verificationMethod flow parameters to CodeVerificationActivity.
     * @param verificationMethod 'SMS' or 'VOICE'
     * @param phonePrefix the prefix for the chosen country
     * @param phoneNumber phone number to request verification code for
     */
    private void requestVerificationCode(final String verificationMethod, final String phonePrefix, final String phoneNumber) {
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));

        final HashMap<String, String> request = new HashMap<String, String>(){{
            put("phoneNumber", phoneNumber);
            put("phonePrefix", phonePrefix);
            put("type", verificationMethod);
        }};

        PRestService.requestVerificationCode(request,
                // success, go to code verification screen with flow parameters
                response -> {
            hideSpinner();
            Router.go(CodeVerificationActivity.class, new HashMap<String, Object>(){{
                put("phoneNumber", phoneNumber);
                put("phonePrefix", phonePrefix);
                put("verificationMethod", verificationMethod);
            }});
        },
                // forbidden error
                response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response
                    , Strings.get(R.string.fleet_membership_required_dialog_title)
                    , Strings.get(R.string.fleet_membership_required_dialog_message));
        },
                // validation error
                response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, ()->setFocusShowKeyboard(phoneTextBox));
        });
    }

    /**
     * Populates the prefix spinner with the countries from the
     * country prefixes resource
     */
    private void populatePrefixSpinner(){
        try {
            final JSONArray jsonCountries = new JSONArray(Utils.loadRawString(R.raw.country_prefixes));
            for(int i=0;i<jsonCountries.length();i++){
                final PCountry newCountry = new PCountry(jsonCountries.getJSONObject(i));
                countries.add(newCountry);
                if(newCountry.getIsoCode().equalsIgnoreCase(LocaleUtils.getCountryCode())) {
                    countrySpinner.setSelection(i);
                    selectedPrefix = newCountry.getPhonePrefix();
                }
            }

            runOnUiThread(()->countryAdapter.notifyDataSetChanged());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
