/*
 * Takes a user from picking a parking zone to starting a paid session. Zone, space and vehicle
 * choices pass through lockout, notification and one-time message dialogs, and each dialog
 * continues through a Runnable callback. The confirmed choice is written into the shared Session
 * store before the code routes onward. Routing after a zone depends on login state and the zone
 * type id. Space and vehicle checks then ask the server about duplicate sessions, additional info
 * or rate shortcuts follow, and beginPaymentMethodSelection either picks a billing path or opens
 * the payment method screen. Zone messages the user suppresses are kept in AppData as a
 * comma-joined list of zone ids.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.VehicleUpdateActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.server.PRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingSessionUtils {

    public static void selectZone(final PZone zone, final Runnable callback) {
        // Runs only after every dialog on the way has been accepted. It replaces the selected
        // zone, clears the parent zone and plate, and starts a fresh random transaction UUID, so a
        // new selection never keeps a previous zone's vehicle or transaction id.
        final Runnable confirmCallback = () -> {

            Session.setZone(zone);
            Session.setParentZone(null);
            // Zone type "6" carries its own single space number, so it is filled in here. Any
            // other type clears the space so that it must be picked later.
            if (!Session.getZone().getZoneTypeId().equals("6")) {
                Session.setSpaceNumber(null);
            } else {
                Session.setSpaceNumber(zone.getSingleSpaceNumber());
            }
            Session.setLicensePlateNumber(null);
            SessionHelper.setTransactionUuid(UUID.randomUUID().toString());

            callback.run();
        };
        // A lockout takes priority. Only the first lockout is shown, and dismissing it still runs
        // confirmCallback, so notifications and the one-time messages are skipped for this zone.
        if (!zone.getLockouts().isEmpty()) {
            showLockout(zone.getLockouts().get(0), confirmCallback);
        } else {

            // Zones the user has chosen not to be told about again are kept in DISABLED_ZONE_SELECT_MESSAGE_IDS
            if (zone.getZoneTypeId().equals("1") && !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) {

                // When the ticket scan screen is already current, the help dialog is not shown and
                // control falls through to the notification check below.
                if (!(MobileApp.getActivityContext() instanceof GatedScanTicketActivity)) {
                    showGatedHelpDialog(zone, () -> {
                        if (!zone.getNotifications().isEmpty()) {
                            showNotification(zone.getNotifications().get(0), confirmCallback);
                        } else {
                            confirmCallback.run();
                        }
                    });
                    // Returning here stops the notification handling below from running a second
                    // time, because the dialog's callback already does it.
                    return;
                }
            } else if (zone.getNonstandardAttributes() != null && !zone.getNonstandardAttributes().getMessage().isEmpty() && !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) {
                // A zone with a nonstandard message shows it unless its id is in the suppressed
                // list. As on the type "1" path, accepting chains into the first notification and
                // then confirmCallback.
                showNonstandardZoneSelectDialog(zone, () -> {
                    if (!zone.getNotifications().isEmpty()) {
                        showNotification(zone.getNotifications().get(0), confirmCallback);
                    } else {
                        confirmCallback.run();
                    }
                });
                return;
            }
            // Reached by zones with no one-time message, by suppressed ids, and by type "1" zones
            // when the scan screen is current.
            if (!zone.getNotifications().isEmpty()) {
                showNotification(zone.getNotifications().get(0), confirmCallback);
            } else {
                confirmCallback.run();
            }
        }
    }

    /**
     * Unlike selectZone, a lockout here ends the flow: showLockout is called with an empty
     * callback, so the session and the callback are left untouched. Otherwise the parent and child
     * zones are stored once the first notification, if any, is accepted. Space, plate and
     * transaction id are not reset here.
     */
    public static void selectZoneFromParent(final PZone parentZone, final PZone childZone, final Runnable callback) {
        if (!childZone.getLockouts().isEmpty()) {
            showLockout(childZone.getLockouts().get(0));
        } else {
            final Runnable confirmCallback = () -> {
                Session.setParentZone(parentZone);
                Session.setZone(childZone);
                callback.run();
            };
            if (!childZone.getNotifications().isEmpty()) {
                showNotification(childZone.getNotifications().get(0), confirmCallback);
            } else {
                confirmCallback.run();
            }
        }
    }

    /**
     * Shows a lockout whose dismissal does nothing further.
     */
    private static void showLockout(PLockout lockout) {
        showLockout(lockout, () -> {
        });
    }

    private static void showLockout(PLockout lockout, final Runnable callback) {
        String lockoutTitle;
        String lockoutMessage;
        // An empty title or description falls back to the generic lockout strings. A null value is
        // not equal to "" and is passed through as it is.
        if (!"".equals(lockout.getTitle())) {
            lockoutTitle = lockout.getTitle();
        } else {
            lockoutTitle = Strings.get(R.string.zw_lockout_title);
        }
        if (!"".equals(lockout.getDescription())) {
            lockoutMessage = lockout.getDescription();
        } else {
            lockoutMessage = Strings.get(R.string.zw_lockout_description);
        }

        ViewUtils.alert(MobileApp.getActivityContext(), lockoutTitle, lockoutMessage, callback);
    }

    /**
     * Entry point with no zone. Here the suppress action sets DISABLE_NON_ZONE_GATED_HELP_DIALOG
     * instead of adding a zone id, and no callback runs after any action.
     */
    public static void showGatedHelpDialog() {
        showGatedHelpDialog(null, null);
    }

    private static void showGatedHelpDialog(final PZone zone, final Runnable callback) {
        StringBuilder message = new StringBuilder();
        // The steps are nested, so a step is appended only while every earlier step exists. A
        // missing step 2 drops steps 3 and 4 even if they are present. The message begins with two
        // newlines before step 1.
        if (Strings.isPresent(R.string.gated_help_dialog_message_step_1)) {
            message.append("\n\n").append(Strings.get(R.string.gated_help_dialog_message_step_1));
            if (Strings.isPresent(R.string.gated_help_dialog_message_step_2)) {
                message.append("\n").append(Strings.get(R.string.gated_help_dialog_message_step_2));
                if (Strings.isPresent(R.string.gated_help_dialog_message_step_3)) {
                    message.append("\n").append(Strings.get(R.string.gated_help_dialog_message_step_3));
                    if (Strings.isPresent(R.string.gated_help_dialog_message_step_4)) {
                        message.append("\n").append(Strings.get(R.string.gated_help_dialog_message_step_4));
                    }
                }
            }
        }

        // Actions are passed in this order: the plain callback, the suppress action, then an
        // action that leaves the scan screen when it is the current activity.
        PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                Strings.get(R.string.gated_help_dialog_title),
                message.toString(),
                callback,
                () -> {
                    if (zone != null) {
                        // Suppressing appends this zone's id to the comma-joined list that
                        // selectZone reads, so the help dialog is skipped for that zone next time.
                        // Repeated ids are not removed, which does not change the contains test.
                        ArrayList<String> disabledZoneSelectMessageIds = new ArrayList<>(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                        disabledZoneSelectMessageIds.add(zone.getZoneId());
                        AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", disabledZoneSelectMessageIds));
                    } else {
                        AppData.setBoolean("DISABLE_NON_ZONE_GATED_HELP_DIALOG", true);
                    }
                    // The callback is null when the dialog is opened from the public overload.
                    if (callback != null) {
                        callback.run();
                    }
                },
                () -> {
                    if (MobileApp.getActivityContext() instanceof GatedScanTicketActivity) {
                        ((GatedScanTicketActivity) MobileApp.getActivityContext()).navigateBack();
                    }
                }
        );
        dialog.setPositiveButtonText(Strings.get(R.string.gated_help_dialog_button_positive));
        dialog.setNegativeButtonText(Strings.get(R.string.gated_help_dialog_button_positive_suppress));
        dialog.setNeutralButtonText(Strings.get(R.string.gated_help_dialog_button_negative));
        // The image is looked up by resource name at runtime. If no drawable has that name,
        // getIdentifier returns 0.
        dialog.setImageResourceId(MobileApp.getActivityContext().getResources().getIdentifier("gated_help_dialog_image", "drawable", MobileApp.getActivityContext().getPackageName()));
        dialog.show();
    }

    private static void showNonstandardZoneSelectDialog(final PZone zone, final Runnable callback) {

        // The dialog is built and shown on the current activity's UI thread, so callers on other
        // threads can use this method.
        MobileApp.getActivityContext().runOnUiThread(() -> {
            // The first action is null. The second continues with callback. The third also adds
            // the zone id to the suppressed list before continuing.
            PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                    zone.getNonstandardAttributes().getCategoryName(),
                    zone.getNonstandardAttributes().getMessage(),
                    null,
                    callback,
                    () -> {
                        ArrayList<String> disabledZoneSelectMessageIds = new ArrayList<>(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                        disabledZoneSelectMessageIds.add(zone.getZoneId());
                        AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", disabledZoneSelectMessageIds));
                        callback.run();
                    });
            dialog.setPositiveButtonText(Strings.get(R.string.cancel));
            dialog.setNegativeButtonText(Strings.get(R.string.continueword));
            dialog.setNeutralButtonText(Strings.get(R.string.zone_select_dialog_button_accept_dimiss));
            // An override colour of 0 means none, and the dialog keeps its default title and
            // button colours.
            if (zone.getNonstandardAttributes().getOverrideColor() != 0) {
                dialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
            }
            dialog.show();
        });
    }

    /**
     * Uses the same title and description fallback as showLockout. The continue action runs
     * callback and the other action is null, so cancelling stops the selection.
     */
    private static void showNotification(PLockout notification, final Runnable callback) {
        MobileApp.getActivityContext().runOnUiThread(() -> {
            String notificationTitle;
            String notificationMessage;
            if (!"".equals(notification.getTitle())) {
                notificationTitle = notification.getTitle();
            } else {
                notificationTitle = Strings.get(R.string.zw_lockout_title);
            }
            if (!"".equals(notification.getDescription())) {
                notificationMessage = notification.getDescription();
            } else {
                notificationMessage = Strings.get(R.string.zw_lockout_description);
            }

            PDialog dialog = new PDialog(MobileApp.getActivityContext(), notificationTitle, notificationMessage, callback, null);

            dialog.setPositiveButtonText(Strings.get(R.string.continueword));
            dialog.setNegativeButtonText(Strings.get(R.string.cancel));
            dialog.show();

        });
    }

    /**
     * Chooses the next screen from login state and the current zone's type id, which must not be
     * null. Logged-out users go to login or welcome, and a screen to resume after login is stored
     * for types "2" and "3" only. A logged-in type "1" user goes to payment if a ticket is held,
     * or to ticket scanning otherwise. Type "6" checks its preset space. Any other type id does
     * nothing when the user is logged in.
     */
    public static void navigateForwardAfterSelectZone() {
        // Built before the branches because both the logged-out and the logged-in paths may use
        // it. It opens the vehicle list in payment mode.
        final Intent vehicleListActivityIntent = Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{
            put("paymentFlow", true);
        }});

        if (!AppData.getBoolean("USER_IS_LOGGED_IN")) {
            if (Session.getZone().getZoneTypeId().equals("2")) {
                Session.setAfterLoginIntent(Router.newIntent(SpaceActivity.class));
            } else if (Session.getZone().getZoneTypeId().equals("3")) {
                Session.setAfterLoginIntent(vehicleListActivityIntent);
            }
            if (LoginUtils.isNonFacebookAccountValid()) {
                Router.go(LoginActivity.class);
            } else {
                Router.go(WelcomeActivity.class);
            }
        } else {
            if (Session.getZone().getZoneTypeId().equals("1")) {
                if (GatedSessionController.getInstance().hasTicket()) {
                    beginPaymentMethodSelection();
                } else {
                    Router.go(GatedScanTicketActivity.class, new HashMap<String, Object>() {{
                        put("isZoneSelectFlow", true);
                    }});
                }
            } else if (Session.getZone().getZoneTypeId().equals("2")) {
                Router.go(SpaceActivity.class);
            } else if (Session.getZone().getZoneTypeId().equals("3")) {
                Router.go(vehicleListActivityIntent);
            } else if (Session.getZone().getZoneTypeId().equals("6")) {
                checkSpace(Session.getSpaceNumber());
            }
        }
    }

    /**
     * Asks the server whether the space exists in the current zone. A spinner stays up until
     * either response callback hides it. Otherwise the duplicatesession flag and the first
     * notification, if any, decide how confirmSelectSpace is reached. Malformed JSON shows a
     * generic API error.
     */
    public static void checkSpace(final String spaceNumber) {

        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.spw_verifying_space));

        PRestService.spaceExists(new HashMap<String, String>() {{
            put("zoneNumber", Session.getZone().getZoneNumber());
            put("spaceNumber", spaceNumber);
        }}, response -> {
            ViewUtils.hideCurrentActivitySpinner();

            try {
                JSONObject data = response.getJSONObject("data");

                final JSONArray lockouts = data.getJSONArray("currentlockouts");

                // Example: for a type "2" zone, a reply with one current lockout shows that
                // lockout and stops. The same reply for a type "6" zone ignores the lockout and
                // goes on to notifications.
                if (lockouts.length() > 0 && !Session.getZone().getZoneTypeId().equals("6")) {
                    PLockout lockout = new PLockout(lockouts.getJSONObject(0));
                    showLockout(lockout);

                } else {
                    // The server sends this flag as a string, and only "1" counts as a duplicate.
                    final boolean duplicateSession = "1".equals(data.getString("duplicatesession"));

                    JSONArray notifications = data.getJSONArray("currentnotifications");

                    if (notifications.length() > 0) {
                        PLockout notification = new PLockout(notifications.getJSONObject(0));
                        showNotification(notification, () -> confirmSelectSpace(spaceNumber, duplicateSession));
                    } else {
                        confirmSelectSpace(spaceNumber, duplicateSession);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            ViewUtils.hideCurrentActivitySpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
        });
    }

    /**
     * With a duplicate, the space is stored only after the user confirms through the positive
     * action. The other action just closes the dialog.
     */
    public static void confirmSelectSpace(final String spaceNumber, final boolean duplicateSession) {
        if (duplicateSession) {
            MobileApp.getActivityContext().runOnUiThread(() -> {

                PDialog duplicateSessionDialog = new PDialog(MobileApp.getActivityContext(),
                        Strings.get(R.string.spw_duplicate_session),
                        Strings.get(R.string.spw_duplicate_session_message),
                        () -> confirmSpaceSelection(spaceNumber),
                        null);
                duplicateSessionDialog.setPositiveButtonText(Strings.get(R.string.yes));
                duplicateSessionDialog.setNegativeButtonText(Strings.get(R.string.no));
                duplicateSessionDialog.show();
            });
        } else {
            confirmSpaceSelection(spaceNumber);
        }
    }


    /**
     * Stores the space, then continues with additional info or rate shortcuts.
     */
    private static void confirmSpaceSelection(String spaceNumber) {
        Session.setSpaceNumber(spaceNumber);

        checkAdditionalInfoThenGetQuote();
    }


    /**
     * If the operator requires a vehicle type and this vehicle's type is 0, the update screen
     * opens for result under UPDATE_VEHICLE and selection stops here. Otherwise the server checks
     * for a duplicate session on the plate, state and zone, and shows the same kind of confirm
     * dialog used for spaces.
     */
    public static void selectVehicle(final PVehicle vehicle) {

        if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")) {


            if (vehicle.getType() == 0) {

                Router.goForResult(VehicleUpdateActivity.class, SessionHelper.UPDATE_VEHICLE, new HashMap<String, Object>() {{
                    put("vehicleTypeRequired", true);
                    put("vehicleJsonData", vehicle.getJsonData());
                }});
                return;
            }
        }

        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));

        PRestService.checkDuplicateVehicleSession(new HashMap<String, String>() {{
            put("lpn", vehicle.getLpn());
            // The state is sent only when it is known.
            if (vehicle.getStateAbbreviation() != null) {
                put("stateAbbreviation", vehicle.getStateAbbreviation());
            }
            put("zoneNumber", Session.getZone().getZoneNumber());
        }}, (JSONObject response) -> {
            ViewUtils.hideCurrentActivitySpinner();

            try {

                final JSONObject data = response.getJSONObject("data");

                // Here the flag is read as an int, whereas checkSpace compares it as a string.
                if (data.getInt("duplicatesession") == 1) {
                    MobileApp.getActivityContext().runOnUiThread(() -> {

                        PDialog duplicateSessionDialog = new PDialog(MobileApp.getActivityContext(),
                                Strings.get(R.string.spw_duplicate_session),
                                Strings.get(R.string.spw_duplicate_session_lpn_message),
                                () -> confirmVehicleSelection(vehicle),
                                null);
                        duplicateSessionDialog.setPositiveButtonText(Strings.get(R.string.yes));
                        duplicateSessionDialog.setNegativeButtonText(Strings.get(R.string.no));
                        duplicateSessionDialog.show();
                    });
                } else {
                    confirmVehicleSelection(vehicle);
                }

            } catch (JSONException e) {
                // A parse failure only logs here. The spinner is already hidden and no message is
                // shown.
                e.printStackTrace();
            }
        }, response -> {
            ViewUtils.hideCurrentActivitySpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    /**
     * Stores the plate and state, then continues the same way confirmSpaceSelection does.
     */
    private static void confirmVehicleSelection(PVehicle vehicle) {

        Session.setLicensePlateNumber(vehicle.getLpn());
        Session.setLicensePlateState(vehicle.getStateAbbreviation());

        checkAdditionalInfoThenGetQuote();
    }


    /**
     * A zone with additional info items hands them to the controller and opens the info screen in
     * payment mode. Otherwise the flow goes straight to fetching rate shortcuts, and a null zone
     * takes that path too.
     */
    private static void checkAdditionalInfoThenGetQuote() {
        if ((Session.getZone() != null) && (Session.getZone().getAdditionalInfoItems().size() > 0)) {
            AdditionalInfoItemController.getInstance().setAdditionalInfoItems(Session.getZone().getAdditionalInfoItems());
            Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }});
        } else {
            RateShortcutUtils.getRateShortcuts();
        }
    }


    /**
     * Operator settings on the current zone win over the app-wide ones whenever the zone has them.
     */
    public static POperatorSettings getOperatorSettings() {
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            return Session.getZone().getOperatorSettings();
        }
        return MobileApp.getOperatorSettings();
    }

    /**
     * Linear search over parked sessions by entry id. Returns the first match, or null when none
     * matches.
     */
    public static PSession getSessionById(int id) {
        for (PSession session : Session.getParkedSessions()) {
            if (session.getEntryId().intValue() == id) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns the first parked session whose entry/exit type is "fastpass", or null.
     */
    public static PSession getSparkSession() {
        for (PSession session : Session.getParkedSessions()) {
            if (session.getEntryExitType().equals("fastpass")) {
                return session;
            }
        }
        return null;
    }


    /**
     * Resets the back stack to the space screen for type "2" or to the vehicle list for type "3".
     * Any other type, or no zone, returns to zone entry.
     */
    public static void goToSpaceOrVehicleActivity() {
        if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("2")) {
            Router.goFromRoot(SpaceActivity.class);
        } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("3")) {
            Router.goFromRoot(Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }}));
        } else {
            Utils.goToZoneEntry();
        }
    }


    public static void beginPaymentMethodSelection() {
        beginPaymentMethodSelection(null);
    }

    /**
     * Tries automatic billing paths in order before falling back to the payment method screen. The
     * order is operator-enforced zone cash, then a free shortcut, then the default card when
     * use_default_card is enabled. The zone cash check reads the zone-aware getOperatorSettings,
     * while the default card check reads Whitelabel's settings. Each automatic path sets a billing
     * type and calls startParking on a new SessionHelper.
     */
    static void beginPaymentMethodSelection(final PShortcut shortcut) {

        PCard defaultCard = Utils.getDefaultCard();
        String cardId = defaultCard != null ? defaultCard.getId() : null;

        // Cleared first so a family id from an earlier payment does not stay set. Only the fleet
        // zone cash path sets it again.
        Session.clearCurrentFamilyId();

        if (getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId("2");
            Session.setValidationCode(null);

            if (Whitelabel.isFleetApp()) {

                // In a fleet app with no family zone cash account, the user is logged out and no
                // parking starts.
                if (Session.getFamilyZoneCashAccount() == null) {

                    LoginUtils.logout();
                    return;
                }
                Session.setCurrentFamilyId(Session.getFamilyZoneCashAccount().getFamilyId());
            } else {

                // An offer card takes precedence over a PayPal id for the ZC billing type. With
                // neither, the billing type is left as it was.
                if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null) {
                    Session.setZCBillingType("1");
                } else if (Session.getWhitelabelZoneCashAccount().getPaypalId() != null) {
                    Session.setZCBillingType("5");
                }
                SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                sessionHelper.setOfferId(Session.getWhitelabelZoneCashAccount().getOfferId());
            }

            // The same fleet test picks whose id is used. The fleet branch above has already
            // returned if that account is null.
            sessionHelper.setZoneCashId(Whitelabel.isFleetApp() ? Session.getFamilyZoneCashAccount().getZoneCashId() : Session.getWhitelabelZoneCashAccount().getId());
            sessionHelper.startParking();

        } else if (shortcut != null && shortcut.getTotalRateInCents() == 0) {
            // Example: a shortcut whose getTotalRateInCents() is 0 starts parking with billing
            // type "1" and no card.
            SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId("1");
            sessionHelper.startParking();

        } else if (cardId != null && Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
            SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId("1");
            sessionHelper.setCardId(cardId);
            sessionHelper.setUsingDefaultCard(true);
            sessionHelper.startParking();

        } else {

            Router.go(PaymentMethodActivity.class);
        }
    }

    /**
     * A non-null session means this is an extension of that session. When shortcuts are skipped
     * and the duration picker is not the destination, the quote is cancelled. Otherwise rate
     * shortcuts are fetched again for the session, or for a new one.
     */
    public static void cancelTransaction(final PSession currentSession) {

        boolean gatedExtend = currentSession != null;

        if (RateShortcutUtils.shouldSkipShortcuts(gatedExtend) && !RateShortcutUtils.shouldSkipShortcutsAndGoToDurationPicker(gatedExtend)) {

            cancelQuote(currentSession);
        } else {

            RateShortcutUtils.getRateShortcuts(currentSession);
        }
    }

    /**
     * With a session, the back stack is reset to that session's screen. Otherwise a zone with no
     * additional info goes back to space or vehicle selection, and anything else, including no
     * zone, returns to zone entry.
     */
    public static void cancelQuote(final PSession currentSession) {

        if (currentSession != null) {

            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
                put("parkerentryid", currentSession.getEntryId());
            }});
        } else {

            if (Session.getZone() != null && Session.getZone().getAdditionalInfoItems().isEmpty()) {

                goToSpaceOrVehicleActivity();
            } else {

                Utils.goToZoneEntry();
            }
        }
    }

    /**
     * Requests a gated quote for the held ticket using the session's payment options. The returned
     * confirmation items are stored before callback runs. The error path hides the spinner, but
     * the success path does not hide one itself.
     */
    static void quoteGatedParking(final Runnable callback) {

        PRestService.quoteGatedParking(new HashMap<String, String>() {{
            put("paymentOptions", Session.getPaymentOptions());
            put("ticketId", GatedSessionController.getInstance().getTicketId());
        }}, (JSONObject response) -> {

            try {
                // callback runs only if confirmationitems parsed. A parse failure shows a generic
                // error instead.
                GatedSessionController.getInstance().setConfirmationItems(response.getJSONArray("confirmationitems"));
                callback.run();
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }

        }, errorResponse -> {
            ViewUtils.hideCurrentActivitySpinner();
            ViewUtils.showApiErrorMessage(errorResponse);
        });
    }

}
