/*
 * Runs the app's account screens under Robolectric through AppHost, from the launcher onward. Each
 * test starts a fresh backend server and checks both the texts on screen and the keys the app
 * leaves in AppData. The click, type, dialogClick and menu calls each settle the main looper
 * before they return, so a chained call always sees the screen the app reached, and current(Class)
 * asserts which activity is on top. AppData survives across the several AppHost starts within one
 * test, which is how the tests check login state across restarts. knownAccount seeds AppData
 * before a start, and startWith serves a changed copy of the data file for one start only.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.CodeVerificationActivity;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.CreatePinActivity;
import com.veldavik.mobile.activity.EligibilityAvailableDealActivity;
import com.veldavik.mobile.activity.EligibilitySystemActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.OptionsActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashPurchaseActivity;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCountry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Sign-up, sign-in and account jobs, each driven from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Shown both on the third wrong PIN and on any later login while the attempt count stays at
     * its limit.
     */
    private static final String LOCKED = "Your account is locked after too many attempts. Reset your PIN to continue.";

    @Test
    @Config(qualifiers = "en")
    public void firstRunWithoutADeviceCountryAsksForOne() {
        AppHost host = new AppHost().start();

        // With no country stored, the launcher leads here. Item 1 of the spinner must be Canada
        // for the selection below to store "CA".
        Spinner countries = host.current(CountrySelectionActivity.class).findViewById(R.id.countrySpinner);
        assertEquals("Canada", ((PCountry) countries.getAdapter().getItem(1)).getName());
        countries.setSelection(1);
        // Continuing stores the chosen ISO code and loads the server strings, and only then does
        // the welcome screen show its "Log In" text.
        host.click(R.id.continueButton).current(WelcomeActivity.class);
        assertEquals("CA", AppData.getString("COUNTRY_ISO_CODE"));
        assertTrue(AppData.has("SERVER_STRINGS"));
        assertTrue(host.texts().contains("Log In"));
    }

    @Test
    public void signUpByPhoneReachesTheLandingScreen() {
        AppHost host = new AppHost().start();

        signUpByPhone(host);
        assertTrue(host.texts().contains("Your account has been created. Use your PIN to log in next time."));
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
        // TERMS_ACCEPTED comes from the terms dialog accepted inside signUpByPhone, not from this
        // dialog.
        assertTrue(AppData.getBoolean("TERMS_ACCEPTED"));
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
        assertEquals("9125550177", AppData.getString("PHONE_NUMBER"));
        // A new contact is a new parker, not the stand-in's known one.
        assertNotEquals("1001", AppData.getString("PARKER_ID"));
    }

    @Test
    public void signUpScreensRejectWhatTheyCheck() {
        AppHost host = new AppHost().start();

        // Declining the terms keeps the user on the welcome screen and stores no acceptance, so
        // the next tap asks again.
        host.click(R.id.signUpLogInButton).dialogClick(R.id.btnCancel).current(WelcomeActivity.class);
        assertFalse(AppData.getBoolean("TERMS_ACCEPTED"));
        host.click(R.id.signUpLogInButton).dialogClick(R.id.btnOk).click(R.id.phoneButton);
        // "555" is too short to be a phone number, so the screen refuses it before any code is
        // sent.
        host.type(R.id.phoneTextBox, "555").click(R.id.textMeButton);
        assertTrue(host.texts().contains("Please enter a valid phone number."));
        // The call path confirms with its own dialog and a message that differs from the
        // text-message one checked in signUpByPhone.
        host.dialogClick(R.id.btnOk).type(R.id.phoneTextBox, "9125550177").click(R.id.callMeButton).dialogClick(R.id.btnOk);
        host.current(CodeVerificationActivity.class);
        assertTrue(host.texts().contains("We are calling (912) 555-0177 with your verification code. Enter it below."));
        // A 2-digit code is refused locally; the 3-digit "123" below is accepted by the server.
        host.type(R.id.codeTextBox, "12").click(R.id.verifyButton);
        assertTrue(host.texts().contains("The code you entered is not valid. Please try again."));
        host.dialogClick(R.id.btnOk).type(R.id.codeTextBox, "123").click(R.id.verifyButton).current(CreatePinActivity.class);
        // The two PIN boxes must hold the same digits; "4321" against "4322" differs only in the
        // last one.
        host.type(R.id.pinTextBox, "4321").type(R.id.confirmPinTextBox, "4322").click(R.id.createPinButton);
        assertTrue(host.texts().contains("The PINs do not match. Please try again."));
        // The confirm box still holds "4322", yet the length message is the one shown for a
        // 2-digit PIN.
        host.dialogClick(R.id.btnOk).type(R.id.pinTextBox, "43").click(R.id.createPinButton);
        assertTrue(host.texts().contains("Please enter a 4-digit PIN."));
        host.dialogClick(R.id.btnOk).current(CreatePinActivity.class);
        // While the PIN is refused, no parker is created.
        assertFalse(AppData.has("PARKER_ID"));
    }

    @Test
    public void signUpByEmail() {
        AppHost host = new AppHost().start();

        // An empty address is refused with its own message, separate from the format check below.
        host.click(R.id.signUpLogInButton).dialogClick(R.id.btnOk).click(R.id.emailButton).click(R.id.sendButton);
        assertTrue(host.texts().contains("Please enter your email address."));
        // An address without a dot after the "@" part is refused as invalid.
        host.dialogClick(R.id.btnOk).type(R.id.emailTextBox, "new.parker@example").click(R.id.sendButton);
        assertTrue(host.texts().contains("Please enter a valid email address."));
        host.dialogClick(R.id.btnOk).type(R.id.emailTextBox, "new.parker@example.com").click(R.id.sendButton).dialogClick(R.id.btnOk);
        host.current(CodeVerificationActivity.class);
        assertTrue(host.texts().contains("We sent a verification code to new.parker@example.com. Enter it below."));
        host.type(R.id.codeTextBox, "123").click(R.id.verifyButton).current(CreatePinActivity.class);
        // The address is stored once the code is verified, before the PIN is chosen.
        assertEquals("new.parker@example.com", AppData.getString("EMAIL_ADDRESS"));
        host.type(R.id.pinTextBox, "4321").type(R.id.confirmPinTextBox, "4321").click(R.id.createPinButton);
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
    }

    @Test
    public void pinLoginAndLogInAutomaticallyAtTheNextStart() {
        knownAccount();
        AppHost host = new AppHost().start();

        host.current(LoginActivity.class);
        // An empty PIN and a PIN of the wrong length each get their own message.
        host.click(R.id.signInButton);
        assertTrue(host.texts().contains("Please enter your PIN."));
        host.dialogClick(R.id.btnOk).type(R.id.pinTextBox, "12").click(R.id.signInButton);
        assertTrue(host.texts().contains("Your PIN must be 4 digits."));
        // Without the auto-login toggle, the login stores neither the flag nor the PIN.
        host.dialogClick(R.id.btnOk).type(R.id.pinTextBox, "1234").click(R.id.signInButton).current(ZoneActivity.class);
        assertFalse(AppData.getBoolean("LOGIN_AUTOMATICALLY"));
        assertFalse(AppData.has("PIN"));

        // A second start with the same AppData shows the auto-login toggle on the login screen.
        host = new AppHost().start();
        assertTrue(host.current(LoginActivity.class).findViewById(R.id.autoLoginToggleSetting).isShown());
        toggle(host, R.id.autoLoginToggleSetting);
        // With the toggle on, the login stores the flag and the PIN, so the third start can log in
        // by itself.
        host.type(R.id.pinTextBox, "1234").click(R.id.signInButton).current(ZoneActivity.class);
        assertTrue(AppData.getBoolean("LOGIN_AUTOMATICALLY"));
        assertEquals("1234", AppData.getString("PIN"));

        // This start goes straight to the zone screen and leaves no progress dialog showing.
        host = new AppHost().start();
        host.current(ZoneActivity.class);
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
        assertNull("the start's spinner is gone", host.dialog());
    }

    @Test
    public void wrongPinsAreCountedAndLockTheAccount() throws IOException {
        knownAccount();
        // The PIN travels encrypted, so the stand-in can't compare it: a parker with no PIN set
        // on the server is one whose every PIN is wrong.
        AppHost host = startWith(false, data -> data.getAsJsonObject("parker").addProperty("has_pin", false));

        // Each pass types a wrong PIN and closes one message. Three passes take the count from 0
        // to 3, and only the third shows the lock.
        String[] messages = {"The PIN you entered is not correct.", "Incorrect PIN. 1 attempts left before your account is locked.", LOCKED};
        for (String message : messages) {
            host.type(R.id.pinTextBox, "1111").click(R.id.signInButton);
            assertTrue(host.texts().toString(), host.texts().contains(message));
            host.dialogClick(R.id.btnOk);
        }
        // The attempt count lives in AppData, so it outlives this AppHost.
        assertEquals(3, AppData.getInt("LOGIN_ATTEMPTS"));

        // The lock is kept on the device: a later start with a server that would take the PIN
        // still refuses before asking it.
        host = new AppHost().start();
        // The correct PIN "1234" still gets the lock message, and the user stays on the login
        // screen.
        host.current(LoginActivity.class);
        host.type(R.id.pinTextBox, "1234").click(R.id.signInButton);
        assertTrue(host.texts().contains(LOCKED));
        host.dialogClick(R.id.btnOk).current(LoginActivity.class);
    }

    @Test
    public void resetForgottenPinWithBypassId() {
        knownAccount();
        // Three attempts is the lock state reached in the test above; the reset must still work
        // from there.
        AppData.setInt("LOGIN_ATTEMPTS", 3);
        AppHost host = new AppHost().start();

        host.current(LoginActivity.class);
        // With the data file's parker as served, the reset skips the card check and goes straight
        // to a new PIN.
        host.click(R.id.resetPinLink);
        assertTrue(host.texts().contains("You can now choose a new PIN."));
        host.dialogClick(R.id.btnOk).current(CreatePinActivity.class);
        assertTrue(host.texts().contains("Choose a new PIN for your account."));
        host.type(R.id.pinTextBox, "5555").type(R.id.confirmPinTextBox, "5555").click(R.id.createPinButton);
        assertTrue(host.texts().contains("Your PIN has been saved."));
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
        // Saving the new PIN removes the attempt count, which lifts the lock.
        assertFalse(AppData.has("LOGIN_ATTEMPTS"));
    }

    @Test
    public void resetForgottenPinByConfirmingTheCardOnFile() throws IOException {
        knownAccount();
        // With the bypass off, the reset first asks for the card on file.
        AppHost host = startWith(false, data -> data.getAsJsonObject("parker").addProperty("pin_reset_bypass", false));

        host.current(LoginActivity.class);
        host.click(R.id.resetPinLink);
        assertTrue(host.texts().contains("To reset your PIN, confirm the payment card on your account."));
        host.dialogClick(R.id.btnOk).current(CardUpdateActivity.class);
        assertTrue(host.texts().contains("To reset your PIN, enter the details of the card ending in 1111 that is on your account."));
        // A card that is not the one on file is refused, and the user stays on the card screen to
        // try again.
        enterCard(host, "5555555555554444");
        assertTrue(host.texts().contains("The card could not be saved. Please check the card details."));
        host.dialogClick(R.id.btnOk);
        // This number ends in 1111, as the message above asks, so the card is accepted and the PIN
        // screen follows.
        enterCard(host, "4111111111111111");
        assertTrue(host.texts().contains("Your card has been saved."));
        host.dialogClick(R.id.btnOk).current(CreatePinActivity.class);
        host.type(R.id.pinTextBox, "5555").type(R.id.confirmPinTextBox, "5555").click(R.id.createPinButton);
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
    }

    @Test
    public void updatedTermsAtLoginThenLogOut() throws IOException {
        // Starts signed in with one pending terms entry added to the parker, so the automatic
        // login stops at a terms dialog.
        AppHost host = startWith(true, data -> {
            JsonObject terms = new JsonObject();
            terms.addProperty("term_url", "{base}/pages/terms");
            terms.addProperty("condition_url", "{base}/pages/privacy");
            data.getAsJsonObject("parker").getAsJsonArray("pending_terms").add(terms);
        });

        assertTrue(host.texts().contains("Our terms have changed. Please review and accept them to continue."));
        assertTrue(host.texts().contains("Terms and Conditions"));
        // Declined at the automatic login: the login screen; the terms come back at the next login.
        host.dialogClick(R.id.btnCancel).current(LoginActivity.class);
        host.type(R.id.pinTextBox, "1234").click(R.id.signInButton);
        assertTrue(host.texts().contains("Our terms have changed. Please review and accept them to continue."));
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);

        // Logging out removes the session, the auto-login flag and the PIN, but keeps PARKER_ID,
        // so the next start offers the PIN login.
        host.menu("Log Out").current(LoginActivity.class);
        assertFalse(AppData.has("SESSION_KEY"));
        assertFalse(AppData.getBoolean("LOGIN_AUTOMATICALLY"));
        assertFalse(AppData.has("PIN"));
        assertEquals("1001", AppData.getString("PARKER_ID"));
    }

    @Test
    public void walletOnlySignupBuysAWalletBeforeParking() throws IOException {
        AppHost host = startWith(false, data -> {
            // The wallet-only sign-up setting and an empty wallet list together make the app
            // require a wallet purchase before parking.
            data.getAsJsonObject("operator_settings").addProperty("whitelabel_zonecash_only_signup", 1);
            data.add("wallets", new JsonArray());
        });

        signUpByPhone(host);
        // In this mode, account creation leads to the profile screen instead of the zone screen.
        host.dialogClick(R.id.btnOk).current(ProfileActivity.class);
        host.click(R.id.saveProfileButton).current(ZoneCashPurchaseActivity.class);
        assertTrue(host.texts().contains("Load money into your Park Savannah wallet to pay for parking."));
        ((Spinner) host.view(R.id.purchaseAmountSpinner)).setSelection(1);
        // settle runs the looper so the spinner's selection reaches the screen before the recharge
        // tap.
        host.settle().click(R.id.offerRechargeButton).click(R.id.ccButton).current(CardUpdateActivity.class);
        enterCard(host, "4111111111111111");
        // The confirmation shows the amount picked at index 1 of the purchase spinner, both as the
        // charge and as the credit.
        assertTrue(host.texts().contains("Your card will be charged $20.00 and $20.00 will be added to your wallet. Continue?"));
        host.dialogClick(R.id.btnOk);
        assertTrue(host.texts().contains("$20.00 was added to your wallet."));
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
    }

    @Test
    public void profileShowsTheAccountAndSavesWithItsRequiredFields() {
        // startSignedIn stores the PIN and the auto-login flag, so the start lands on the zone
        // screen with its side menu.
        AppHost host = new AppHost().startSignedIn();

        host.menu("Profile").current(ProfilePreviewActivity.class);
        assertTrue(host.texts().containsAll(List.of("Dana Parker", "dana.parker@example.com", "1001")));
        host.click(R.id.update).current(ProfileActivity.class);
        List<String> texts = host.texts();
        // The profile's own additional item (sort index -8) is placed after the fifth input, the email.
        assertTrue(texts.toString(), texts.indexOf("dana.parker@example.com") < texts.indexOf("Company (for receipts)")
                && texts.indexOf("Company (for receipts)") < texts.indexOf("Mailing Address"));
        // field finds the input by the text it currently shows, here the stored first name.
        EditText firstName = field(host.current(), "Dana");
        // A blank required field blocks saving; filling it in lets the same button save and go
        // back to the preview.
        firstName.setText("");
        host.click(R.id.saveProfileButton);
        assertTrue(host.texts().contains("Please fill in all required fields correctly."));
        host.dialogClick(R.id.btnOk);
        firstName.setText("Dee");
        host.click(R.id.saveProfileButton);
        assertTrue(host.texts().contains("Your profile has been saved."));
        host.dialogClick(R.id.btnOk).current(ProfilePreviewActivity.class);
        assertEquals("Dee", AppData.getString("USER_FIRST_NAME"));
    }

    @Test
    public void optionsSaveEachSettingAndALanguageReloadsTheScreen() throws IOException {
        // Two enabled languages make the language spinner visible on the options screen.
        AppHost host = startWith(true, data -> data.getAsJsonObject("operator_settings").addProperty("languagesenabled", "en_US,es_US"));

        // Kept so the end of the test can check that a language change rebuilt the screen as a new
        // activity.
        Activity options = host.menu("Options").current(OptionsActivity.class);
        assertTrue(switchOf(host, R.id.emailReceiptToggleSetting).isEnabled());
        // Email receipts start on, so one tap turns them off.
        toggle(host, R.id.emailReceiptToggleSetting);
        assertFalse(AppData.getBoolean("EMAIL_RECEIPT"));

        // Turning text reminders off needs no confirmation, but turning them on asks for typed
        // text in a dialog.
        toggle(host, R.id.smsRemindersToggleSetting);
        assertFalse(AppData.getBoolean("SMS_REMINDERS_ENABLED"));
        toggle(host, R.id.smsRemindersToggleSetting);
        ((EditText) host.dialog().findViewById(R.id.textField)).setText("yes please");
        host.dialogClick(R.id.btnOk);
        // Wrong confirmation text leaves reminders off, and the switch then reports itself as not
        // enabled.
        assertTrue(host.texts().contains("The confirmation text did not match. Text reminders were not enabled."));
        host.dialogClick(R.id.btnOk);
        assertFalse(switchOf(host, R.id.smsRemindersToggleSetting).isEnabled());
        toggle(host, R.id.smsRemindersToggleSetting);
        ((EditText) host.dialog().findViewById(R.id.textField)).setText("YES");
        host.dialogClick(R.id.btnOk);
        assertTrue(AppData.getBoolean("SMS_REMINDERS_ENABLED"));

        // Text offers only need the dialog's OK to turn on.
        toggle(host, R.id.smsOffersToggleSetting);
        host.dialogClick(R.id.btnOk);
        assertTrue(AppData.getBoolean("SMS_OFFERS_ENABLED"));
        toggle(host, R.id.applicationRemindersToggleSetting);
        assertTrue(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"));
        toggle(host, R.id.reminderSoundToggleSetting);
        assertTrue(AppData.getBoolean("REMINDER_SOUND"));

        Spinner languages = host.view(R.id.languageSpinner);
        assertEquals(View.VISIBLE, languages.getVisibility());
        // Picking the second language stores its code and recreates the options screen, so
        // current() returns a different instance.
        languages.setSelection(1);
        host.settle();
        assertEquals("es_US", AppData.getString("IN_APP_LANGUAGE_SETTING"));
        assertNotSame(options, host.current(OptionsActivity.class));
    }

    @Test
    public void eligibilityEnrolsInAProgramAndActivatesIt() {
        AppHost host = new AppHost().startSignedIn();

        host.menu("Profile").click(R.id.eligibilityButton).current(EligibilitySystemActivity.class);
        ListView list = host.view(R.id.eligibilityDealsList);
        View scad = null;
        List<String> rows = new ArrayList<>();
        // The list is not laid out, so each row is built from the adapter. scad ends as the last
        // row showing the program's name, and stays null if none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = texts(row);
            rows.addAll(texts);
            scad = texts.contains("SCAD Students") ? row : scad;
        }
        assertTrue(rows.toString(), rows.containsAll(List.of("No active programs", "No enrolled programs", "Downtown Residents", "Discount: 20%")));
        // Tapping that row's activate button opens the program's enrolment screen.
        scad.findViewById(R.id.activateEligibility).performClick();
        host.settle().current(EligibilityAvailableDealActivity.class);
        assertTrue(host.texts().contains("Use the 7-digit ID printed on your student card."));

        // Searching with an empty identification field is refused.
        host.click(R.id.findEligibilityButton);
        assertTrue(host.texts().contains("Please fill in the required information."));
        host.dialogClick(R.id.btnOk).type(R.id.eligibilityIdentificationTextBox, "1234567").click(R.id.findEligibilityButton);
        // The first dialog after the search is closed first, and only then do the verification
        // message and the enrolled ID show.
        host.dialogClick(R.id.btnOk);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Your eligibility has been verified.", "SCAD Students No . 1234567")));
        host.dialogClick(R.id.btnOk).click(R.id.navigateToProfileButton).current(ProfilePreviewActivity.class);
    }

    @Test
    public void facebookLoginRunsToTheSdkLoginScreen() throws IOException {
        AppHost host = new AppHost().start();
        host.click(R.id.signUpLogInButton).dialogClick(R.id.btnOk);
        // By default the server's settings leave the Facebook button hidden.
        assertFalse(host.current(LoginMethodActivity.class).findViewById(R.id.fbLoginButton).isShown());

        host = startWith(false, data -> data.getAsJsonObject("operator_settings").addProperty("fbloginenabled", 1));
        // No terms dialog comes here, because the first start in this test already stored the
        // acceptance in AppData.
        host.click(R.id.signUpLogInButton).click(R.id.fbLoginButton);
        // The tap opens the SDK's login screen (FacebookActivity), whose login fragment ran. It
        // needs Facebook to go on; here (no calling package) it closes at once without a
        // result, which leaves the user on the method screen.
        assertFalse(ShadowLog.getLogsForTag("LoginFragment").isEmpty());
        host.current(LoginMethodActivity.class);
    }

    @Test
    public void hiddenServerPickerSwitchesTheServerAndRestarts() {
        AppHost host = new AppHost().start();
        // Set only to show that switching servers clears the acceptance.
        AppData.setBoolean("TERMS_ACCEPTED", true);

        View screen = host.view(R.id.parent);
        // Two long presses on the screen's root view reveal the server picker.
        screen.performLongClick();
        screen.performLongClick();
        Spinner picker = host.settle().view(R.id.serverModeSpinner);
        assertTrue(picker.isShown());
        // Index 2 of the picker is stored as mode 3, and it asks for the server address in a
        // dialog.
        picker.setSelection(2);
        ((EditText) host.settle().dialog().findViewById(R.id.textField)).setText(AppHost.server().hostPort());
        // Confirming restarts the app on the welcome screen with the new mode and address stored.
        host.dialogClick(R.id.btnOk).current(WelcomeActivity.class);
        assertEquals(3, AppData.getInt("SERVER_MODE"));
        assertEquals(AppHost.server().hostPort(), AppData.getString("VIRTUAL_BOX_URL"));
        assertFalse(AppData.getBoolean("TERMS_ACCEPTED"));
    }

    /** Welcome, terms, phone, text me, code and a new PIN, up to the "account created" dialog. */
    private static void signUpByPhone(AppHost host) {
        host.current(WelcomeActivity.class);
        host.click(R.id.signUpLogInButton);
        assertTrue(host.texts().contains("You must accept the terms to use the app."));
        host.dialogClick(R.id.btnOk).current(LoginMethodActivity.class);
        host.click(R.id.phoneButton).type(R.id.phoneTextBox, "9125550177");
        // The phone box formats the digits as they are typed, so the stored value and the shown
        // value differ.
        assertEquals("(912) 555-0177", ((TextView) host.view(R.id.phoneTextBox)).getText().toString());
        // Tapping "text me" brings up a confirmation dialog before the code screen.
        host.click(R.id.textMeButton).dialogClick(R.id.btnOk).current(CodeVerificationActivity.class);
        assertTrue(host.texts().contains("We sent a text message with your verification code to (912) 555-0177. Enter it below."));
        host.type(R.id.codeTextBox, "123").click(R.id.verifyButton).current(CreatePinActivity.class);
        host.type(R.id.pinTextBox, "4321").type(R.id.confirmPinTextBox, "4321").click(R.id.createPinButton);
    }

    /** The keys phone verification leaves for a parker with a PIN, without "log in automatically". */
    private static void knownAccount() {
        // Sets the same keys as AppHost.startSignedIn, minus the auto-login flag and the PIN, so a
        // start stops at the PIN login.
        AppData.setString("PARKER_ID", "1001");
        AppData.setString("VERIFICATION_KEY", "verified-1001");
        AppData.setBoolean("HAS_PIN", true);
    }

    /**
     * Starts against a stand-in whose data.json is changed as given: an operator set up
     * otherwise, or an account in another state.
     */
    private static AppHost startWith(boolean signedIn, Consumer<JsonObject> change) throws IOException {
        // Resolved against the working directory, so the tests must run from the module root.
        Path original = Paths.get("stubs/backend/data.json");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(original), StandardCharsets.UTF_8)).getAsJsonObject();
        // The change edits the parsed tree in place, before it is written out.
        change.accept(data);
        Path file = Files.createTempFile("standin-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The property and the temp file exist only while this start runs. The finally block
        // clears one and deletes the other, so later starts in the same test run without the
        // property.
        System.setProperty("standin.data", file.toString());
        try {
            return signedIn ? new AppHost().startSignedIn() : new AppHost().start();
        } finally {
            System.clearProperty("standin.data");
            Files.delete(file);
        }
    }

    private static ToggleSwitch switchOf(AppHost host, int settingId) {
        // Throws ClassCastException if the id is not a ToggleSetting.
        return ((ToggleSetting) host.view(settingId)).getField();
    }

    /** Taps a setting's switch, as the user does. */
    private static void toggle(AppHost host, int settingId) {
        // The tap goes to the switch's container, not to the setting row, so the setting's own
        // click handling runs. settle then lets any dialog or save finish.
        switchOf(host, settingId).findViewById(R.id.switchContainer).performClick();
        host.settle();
    }

    private static void enterCard(AppHost host, String number) {
        // Only the card number varies between calls. The ZIP code, the CVV and year index 1 stay
        // fixed.
        host.type(R.id.cardNumberTextBox, number).type(R.id.zipCodeTextBox, "31401").type(R.id.cvvTextBox, "123");
        ((Spinner) host.view(R.id.yearSpinner)).setSelection(1);
        host.click(R.id.saveCardButton);
    }

    /**
     * Walks the window's views breadth first and returns the first EditText whose text equals the
     * given one, throwing AssertionError if none does.
     */
    private static EditText field(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) {
                return (EditText) view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no field showing " + text);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Unlike AppHost's text collection, this keeps empty texts and only checks each view's own
        // visibility. That is why it also works on adapter rows that are not attached to a window.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
