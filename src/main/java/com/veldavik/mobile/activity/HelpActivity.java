/*
 * Help screen whose buttons lead to a phone dialer, chat, FAQ, a bug report and the parking
 * history, with four of them shown or hidden by operator settings. initComponents sets that
 * visibility once, on create. The public click handlers then open other screens, most of them
 * through Router.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public class HelpActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupUI(findViewById(R.id.parent));
        initComponents();

    }

    private void initComponents() {
        super.setMenuEnabled(true);
        // Dispute and session-fix use Whitelabel boolean flags, while call and chat use integer
        // flags from MobileApp's settings that must equal 1; any other value hides the button.
        findViewById(R.id.disputeTicketView).setVisibility(Whitelabel.getOperatorSettings().isEnabled("disputeticketenabled") ? View.VISIBLE : View.GONE);
        findViewById(R.id.callButtonView).setVisibility(MobileApp.getOperatorSettings().isCallEnabled() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.chatRequestButtonView).setVisibility(MobileApp.getOperatorSettings().isChatEnabled() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.fixSessionView).setVisibility(Whitelabel.getOperatorSettings().isEnabled("sessionfixenabled") ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.app_version_label)).setText(Strings.get(R.string.ha_version) + " " + Utils.getAppVersion());
    }

    public void onFixSessionButtonClick(View view) {
        ViewUtils.alert(this, Strings.get(R.string.ha_fix_session_process_title), Strings.get(R.string.ha_fix_session_process_message), () -> {
            // The session-fix and dispute buttons each show their own explanation, and both then
            // open the parking history from the root with the PARKING click type.
            Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{ put("clicktype", PSlideMenuItems.ClickType.PARKING); }});
        });
    }

    public void onDisputeTicketButtonClick(View view) {
        ViewUtils.alert(this, Strings.get(R.string.ha_dispute_process_title), Strings.get(R.string.ha_dispute_process_message), () -> {
            Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{ put("clicktype", PSlideMenuItems.ClickType.PARKING); }});
        });
    }

    @SuppressLint("HardwareIds")
    public void onCallButtonClick(View view) {
        callHelpNumber();
    }

    private void callHelpNumber() {
        String helpNumber = MobileApp.getOperatorSettings().getHelpnumber();

        // An empty help number shows the generic API error instead of opening the dialer.
        if (!helpNumber.isEmpty()) {
            final PackageManager pm = getPackageManager();
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + helpNumber));

            // Without a dialer, show the number instead
            if (dialIntent.resolveActivity(pm) != null) {
                startActivity(dialIntent);
            } else {
                // The number is formatted with the operator's country ISO code before it is shown
                // in the alert.
                ViewUtils.alert(this, Strings.get(R.string.ha_call_us), PhoneNumberUtils.formatPhoneNumber(helpNumber, Whitelabel.getOperatorSettings().getString("country_iso_code")));
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    public void onChatRequestClick(View view) {
        // Chat and bug report both receive fromHelpActivity as true; FAQ is opened with no extras.
        Router.go(ChatActivity.class, new HashMap<String, Object>() {{ put("fromHelpActivity", true); }});
    }

    public void onFAQButtonClick(View view) {
        Router.go(FAQActivity.class);
    }

    public void onBugClick(View view) {
        Router.go(SendLogReportActivity.class, new HashMap<String, Object>() {{ put("fromHelpActivity", true); }});
    }
}
