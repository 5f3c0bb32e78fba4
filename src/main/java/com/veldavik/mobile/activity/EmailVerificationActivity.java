/*
 * Asks for an email address, checks that it is non-empty and well formed, has the user confirm it,
 * then requests a verification code for it. A successful request routes to
 * CodeVerificationActivity with the address and the method "EMAIL", and every failure hides the
 * spinner and shows an error dialog.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

public class EmailVerificationActivity extends PActivity {

    private EditText emailTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        emailTextBox = (EditText) findViewById(R.id.emailTextBox);
    }

    /**
     * Each failed check shows an alert whose close action puts the focus back on the box and opens
     * the keyboard, then returns so the later steps don't run.
     */
    public void onSendButtonClick(View view) {

        // check if email is valid
        if (emailTextBox.getText().length() == 0) {
            ViewUtils.alert(this, Strings.get(R.string.evw_empty_email_title), Strings.get(R.string.evw_empty_email), () -> {
                setFocusShowKeyboard(emailTextBox);
            });
            return;
        }

        // Android's built-in address pattern checks the format. The empty case is caught first so
        // that it gets its own message.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailTextBox.getText()).matches()) {
            ViewUtils.alert(this, Strings.get(R.string.evw_invalid_format_title), Strings.get(R.string.evw_invalid_format), () -> {
                setFocusShowKeyboard(emailTextBox);
            });
            return;
        }

        confirmEmail();
    }

    /**
     * The message is built as the prompt, a blank line, the address, a blank line and the
     * question. Yes starts the verification, and No puts the focus back on the email box.
     */
    private void confirmEmail() {
        final String email = emailTextBox.getText().toString();
        // The platform line separator is used twice to make each blank line.
        String lineSeparator = System.getProperty("line.separator");

        String confirmationMessage = Strings.get(R.string.evw_confirmation_message);
        confirmationMessage += lineSeparator + lineSeparator;
        confirmationMessage += email;
        confirmationMessage += lineSeparator + lineSeparator;
        confirmationMessage += Strings.get(R.string.evw_confirmation_message_is_correct);

        // show confirmation dialog
        PDialog confirmationDialog = new PDialog(this,
                Strings.get(R.string.evw_confirmation_title), confirmationMessage, () -> {
                    startVerification(email);
        }, () -> {
                    setFocusShowKeyboard(emailTextBox);
        });

        confirmationDialog.setPositiveButtonText(Strings.get(R.string.yes));
        confirmationDialog.setNegativeButtonText(Strings.get(R.string.no));

        confirmationDialog.show();
    }

    /**
     * Sends the address with type "EMAIL". The first callback routes on success, the second shows
     * the fleet-membership-required title and message, and the third shows the generic API error.
     * Each of them hides the spinner first.
     */
    private void startVerification(final String email) {
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));

        PRestService.requestVerificationCode(new HashMap<String, String>() {{
            put("email", email);
            put("type", "EMAIL");
        }}, response -> {
            hideSpinner();

            Router.go(CodeVerificationActivity.class, new HashMap<String, Object>() {{
                put("emailAddress", email);
                put("verificationMethod", "EMAIL");
            }});
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.fleet_membership_required_dialog_title),
                    Strings.get(R.string.fleet_membership_required_dialog_message));
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }
}
