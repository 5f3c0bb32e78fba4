/*
 * Drives sign-in and sign-out by way of shared AppData keys and the Session object. A PIN login
 * saves the returned session key, then either asks the user to accept new terms or refreshes the
 * parker status. A Facebook login loads the profile, saves it to the server, stores the returned
 * identifiers and then finishes login. Finishing login sets the logged-in flag, registers for push
 * if that has not happened yet, and routes to a pending after-login intent or to the landing
 * screen. Logout clears stored credentials and routes to a start screen chosen by whether a
 * Facebook token is present.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.server.PRestService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtils {

    /**
     * Sets the logged-in flag before anything else, so it is stored even while push registration
     * is still running; navigation is deferred to the registration callback only when
     * REGISTERED_FOR_PUSH is false.
     */
    public static void loginComplete() {

        AppData.setBoolean("USER_IS_LOGGED_IN", true);

        if (!AppData.getBoolean("REGISTERED_FOR_PUSH")) {

            ServiceUtils.registerDevice(() -> navigateForwardAfterLoginComplete());

        } else {

            navigateForwardAfterLoginComplete();
        }
    }

    private static void navigateForwardAfterLoginComplete() {

        // The landing screen is the default; a pending after-login intent stored in Session takes
        // precedence over it.
        Intent i = ViewUtils.getLandingScreenIntent(MobileApp.getActivityContext());

        if (Session.getAfterLoginIntent() != null) {

            i = (Intent) Session.getAfterLoginIntent().clone();
            // The stored intent is cloned and then cleared, so it is used for one login only and a
            // later login goes back to the landing screen.
            Session.setAfterLoginIntent(null);
        }

        Router.goFromRoot(i);
    }

    /**
     * Exactly one path is taken per response: terms prompt, parker-status refresh into
     * successCallback, or failureCallback on a request error or any JSON parse error.
     */
    public static void logInWithPin(String pin,
                                    Runnable successCallback, // for successful api call
                                    Runnable failureCallback, // for failed api calls
                                    Runnable declineTermsCallback // for declining new ts+cs
                                    ) {

        HashMap<String, String> payload = new HashMap<String, String>() {{

            put("pinCode", pin);
        }};

        PRestService.verifyPin(payload, response -> {

            try {

                JSONObject data = response.getJSONObject("data");

                // The session key is written before the terms check, so it stays stored even if
                // the user later declines the terms or parsing fails further on.
                AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));

                // Only the first element of the term array is shown; an empty array skips the
                // prompt, and a missing term key throws and runs failureCallback.
                if (data.getJSONArray("term").length() > 0) {

                    JSONObject terms = data.getJSONArray("term").getJSONObject(0);

                    promptNewTerms(
                            Strings.get(R.string.term_update_acceptance_title),
                            Strings.get(R.string.term_update_acceptance_message),
                            terms.getString("term_url"),
                            terms.getString("condition_url"),
                            successCallback,
                            declineTermsCallback);

                } else {

                    PRestService.getParkerStatus(successCallback);
                }

            } catch (JSONException ex) {

                ex.printStackTrace();
                failureCallback.run();
            }

        }, error -> {

            failureCallback.run();
        });
    }

    /**
     * Builds the dialog on the current activity's UI thread. Accepting posts the acceptance, then
     * refreshes the parker status and lets that call run acceptTermsCallback. If the acceptance
     * request fails, acceptTermsCallback runs directly without a status refresh. Declining logs
     * the choice and runs declineTermsCallback.
     */
    public static void promptNewTerms(String title,
                                      String message,
                                      String termsURL,
                                      String privacyURL,
                                      Runnable acceptTermsCallback,
                                      Runnable declineTermsCallback) {

        MobileApp.getActivityContext().runOnUiThread(() -> {

            PDialog pd = new PDialog(
                    MobileApp.getActivityContext(),
                    title,
                    message,
                    () -> {

                        PRestService.acceptTermsAndConditions(msg -> PRestService.getParkerStatus(acceptTermsCallback),
                                error -> acceptTermsCallback.run());
                    },
                    () -> {

                        PLog.i("user chose to reject new terms and conditions");
                        declineTermsCallback.run();
                    });

            pd.setPositiveButtonText(Strings.get(R.string.term_update_accept));
            pd.setNegativeButtonText(Strings.get(R.string.term_update_decline));
            pd.addLink(Strings.get(R.string.term_update_ts_and_cs_link), termsURL);
            pd.addLink(Strings.get(R.string.term_update_privacy_link), privacyURL);
            pd.show();
        });
    }

    /**
     * Shows a single-button notice first; its button opens promptNewTerms with the decline-alert
     * text and an empty decline callback, so only acceptance leads anywhere.
     */
    public static void promptForcedNewTerms(String title,
                                            String message,
                                            String termsURL,
                                            String privacyURL,
                                            Runnable acceptTermsCallback) {

        MobileApp.getActivityContext().runOnUiThread(() -> {

            PDialog pd = new PDialog(MobileApp.getActivityContext(), title, message, () -> {

                PLog.i("user read the consequence of rejecting new terms and conditions");

                promptNewTerms(Strings.get(R.string.ws_terms),
                               Strings.get(R.string.ta_decline_alert),
                               termsURL,
                               privacyURL,
                               acceptTermsCallback,
                               () -> {});
            });

            pd.setPositiveButtonText(Strings.get(R.string.term_update_understand));
            pd.show();
        });
    }

    /**
     * Checks only that both keys are present, not their values; both are written by the Facebook
     * sync below.
     */
    private static boolean isAccountValid() {

        return
                AppData.has("PARKER_ID") &&
                AppData.has("VERIFICATION_KEY");
    }

    public static boolean isNonFacebookAccountValid() {

        return isAccountValid() &&
                !AppData.getBoolean("LOGGED_IN_THROUGH_FB");
    }

    /**
     * Requires a live Facebook SDK token but does not read LOGGED_IN_THROUGH_FB, so both validity
     * checks can be true at once.
     */
    public static boolean isFacebookAccountValid() {

        return isAccountValid() && AccessToken.getCurrentAccessToken() != null;
    }

    public static void logInWithFacebook() {

        PFacebookUserData.getInstance().loadFbUser(userData -> {

            // When no profile loads, nothing runs and no error is shown.
            if (userData != null) {

                // The chain is: sync the profile, then refresh the parker status, then
                // loginComplete.
                syncParkerWithFacebookProfile(() -> PRestService.getParkerStatus(LoginUtils::loginComplete));
            }
        });
    }

    private static void syncParkerWithFacebookProfile(Runnable callback) {

        PFacebookUserData fbUserData = PFacebookUserData.getInstance();

        HashMap<String, String> payload = new HashMap<String, String>() {{

            put("emailAddress", fbUserData.getEmail());
            put("facebookId", fbUserData.getFacebookId());
            put("firstName", fbUserData.getFirstName());
            put("gender", fbUserData.getGender());
            put("lastName", fbUserData.getLastName());
            put("timezone", fbUserData.getTimeZone());
        }};

        PRestService.saveFacebookParker(
                payload,
                response -> {

                    try {

                        JSONObject data = response.getJSONObject("data");

                        AppData.setString("EMAIL_ADDRESS", fbUserData.getEmail());
                        AppData.setString("PARKER_ID", data.getString("parkerid"));
                        AppData.setString("FACEBOOK_ID", fbUserData.getFacebookId());
                        // First and last name are joined by a newline, e.g. "Ana" and "Lee" become
                        // "Ana\nLee".
                        AppData.setString("FACEBOOK_NAME",
                                fbUserData.getFirstName() + "\n" + fbUserData.getLastName());
                        AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));
                        AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));
                        AppData.setBoolean("LOGGED_IN_THROUGH_FB", true);

                        if (callback != null) {

                            // The callback runs only after every key is stored; a parse error
                            // partway through leaves the earlier keys written and shows the API
                            // error instead.
                            callback.run();
                        }

                    } catch (JSONException ex) {

                        ex.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                ViewUtils::showApiErrorMessage);
    }

    public static void logout() {

        // These four keys are cleared on every logout; VERIFICATION_KEY, EMAIL_ADDRESS and
        // LOGGED_IN_THROUGH_FB are left in place on both paths.
        AppData.remove(
                "LOGIN_AUTOMATICALLY",
                "PIN",
                "SESSION_KEY",
                "USER_IS_LOGGED_IN");

        // isInitialized is checked first, before the SDK's current token is read.
        if (FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null) {

            AppData.remove("FACEBOOK_ID", "PARKER_ID");

            LoginManager.getInstance().logOut();

            Session.clear();

            Router.goFromRoot(Whitelabel.hasHomeActivity() ? Whitelabel.getHomeActivityClass() : WelcomeActivity.class);

        } else {

            // This path does not call Session.clear, so session state survives a non-Facebook
            // logout.
            Router.goFromRoot(LoginActivity.class);
        }
    }
}
