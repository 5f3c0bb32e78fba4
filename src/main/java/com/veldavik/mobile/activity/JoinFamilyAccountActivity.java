/*
 * Lets the user join a family account with an invite code. The code is checked locally and then
 * sent to the server on a new thread. On success the family counts are set to 1, the success
 * screen opens and this screen closes. Back navigation always goes to the family account choice
 * screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinFamilyAccountActivity extends PActivity {
    private EditText code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family);
        setupUI(findViewById(R.id.parent));
        init();
    }

    private void init() {
        this.code = (EditText) findViewById(R.id.joinFamilyTextBox);
    }

    public void onJoinFamily(View view) {
        if (verifyInviteCode(code.getText().toString())) {
            joinFamilyAccount();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_invalid_message));
        }
    }

    // Invite codes are 10 alphanumeric characters
    private boolean verifyInviteCode(String inviteCode) {
        // e.g. "AB12CD34EF" passes; "AB12-CD34E" fails the alphanumeric check, and a 9-character
        // code fails here.
        if (inviteCode.length() != 10) {
            return false;
        }

        if (!StringUtils.isAlphanumeric(inviteCode)) {
            return false;
        }

        return true;
    }

    private void joinFamilyAccount() {
        new Thread(() -> {
            // The request runs off the main thread, and the field text is read again here instead
            // of reusing the value that was checked.
            PResponse response = PRestService.joinFamilyAccount(code.getText().toString());
            parseResponse(response);
        }).start();
    }

    private void parseResponse(PResponse response) {
        JSONObject jsonResponse = response.response;
        try {
            // Any status other than SUCCESS shows the API error with the join error title and
            // message.
            if (jsonResponse.getInt("status") != PRestService.StatusCodes.SUCCESS) {
                ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_message));
            }
            else {
                // Both counts are set to 1 locally, with no further server call, before the
                // success screen opens.
                Session.setCurrentFamilyCount(1);
                Session.setCurrentMemberFamilyCount(1);
                Intent intent = new Intent(this, JoinFamilyAccountSuccessActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (JSONException e) {
            // A response without "status" is logged and the join error is shown.
            e.printStackTrace();
            ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_message));
        }
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
