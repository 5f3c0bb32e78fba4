/*
 * Loads the rate shortcuts for a zone from the server and turns the chosen one, or the only one,
 * into session timing. getRateShortcuts fills the shared Session shortcut list, then either
 * selects a shortcut itself or opens the list screen. selectShortcut resets and sets the entry,
 * exit and log-off times. It then moves on to duration picking, extension pricing or payment
 * method selection. The remaining boolean helpers answer questions about the loaded list and the
 * zone's permit options.
 */
package com.veldavik.mobile.utils;

import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.server.PRestService;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class RateShortcutUtils {

  /**
   * Starts the flow for a new session, with no current session.
   */
  public static void getRateShortcuts() {
    getRateShortcuts(null);
  }

  /**
   * Fetches rate shortcuts for a new session (session null, or a renewal) or for an extension of
   * session, and fills Session.getShortcuts(). It then either selects one automatically or
   * opens the shortcut list.
   */
  public static void getRateShortcuts(final PSession session) {
    // A renewal is fetched and selected like a new start, with no current session.
    final PSession currentSession = Session.isRenewParkingAttempt() ? null : session;
    // Each of the three callbacks below hides this spinner first.
    ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));

    PRestService.getRateShortcuts(
        new HashMap<String, String>() {
          {
            // An extension is identified by its entry and zone IDs; a new session sends only the
            // zone chosen in Session.
            if ((currentSession != null) && (!Session.isRenewParkingAttempt())) {
              put("parkerEntryId", Integer.toString(currentSession.getEntryId().intValue()));
              put("zoneId", Integer.toString(currentSession.getZoneId().intValue()));
            } else {
              put("zoneId", Session.getZone().getZoneId());
            }

            put("licensePlateNumber", Session.getLicensePlateNumber());
            put("spaceNumber", Session.getSpaceNumber());
            put("stateAbbreviation", Session.getLicensePlateState());
          }
        }, response -> {
          ViewUtils.hideCurrentActivitySpinner();

          // The list is cleared before parsing, so a JSON error leaves it empty or only partly
          // filled.
          Session.getShortcuts().clear();

          try {
            JSONArray shortcutsAsJSONArray = response.getJSONArray(
                "data");
            // Ends up holding the last shortcut in the array, or null when the array is empty.
            PShortcut shortcut = null;

            for (int i = 0; i < shortcutsAsJSONArray.length(); i++) {
              shortcut = new PShortcut(shortcutsAsJSONArray.optJSONObject(i));
              Session.getShortcuts().add(shortcut);
            }

            // Type 2 is a duration shortcut
            if ((Session.isRenewParkingAttempt()) && (shortcut != null) &&
                (shortcut.getType() == 2)) {
              // A renewal goes straight to selection only when the last shortcut is a duration
              // type. selectShortcut gets no session, so it sets the entry time.
              RateShortcutUtils.selectShortcut(shortcut, null);
            } else if ((Session.getShortcuts().size() == 1) &&
                (ParkingSessionUtils.getOperatorSettings()
                    .getSingleRateForwardEnabled() ==
                     1) &&
                (!RateShortcutUtils.shouldShowPermitShorcut(currentSession != null))) {
              // Auto-selects only when there is exactly one shortcut, the operator enables
              // single-rate forwarding and no permit option is offered.
              RateShortcutUtils.selectShortcut(
                  $.first(Session.getShortcuts()),
                  currentSession);
            } else {
              // In every other case, including an empty list, the user picks from the shortcut
              // screen; the entry ID, when present, marks an extension.
              Router.goFromRoot(DurationShortcutActivity.class,
                                new HashMap<String, Object>() {
                                  {
                                    if (currentSession != null) {
                                      put("parkerentryid", currentSession.getEntryId());
                                    }

                                    put("paymentFlow", true);
                                  }
                                });
            }
          } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
          }
        }, onExtensionMaxTimeReached -> {
          // Runs when the extension would pass the maximum parking time.
          ViewUtils.hideCurrentActivitySpinner();
          ViewUtils.showApiErrorMessage(onExtensionMaxTimeReached,
                                        Strings.get(R.string.sw_extend_parking_time_error_message_title),
                                        Strings.get(
                                            R.string.sw_extend_parking_max_time_error_message));
        }, failure -> {
          ViewUtils.hideCurrentActivitySpinner();

          // The error wording differs between extending and starting parking.
          if (currentSession != null) {
            ViewUtils.showApiErrorMessage(failure,
                Strings.get(R.string.spw_no_shortcuts_title),
                Strings.get(R.string.spw_no_shortcuts_message));
          } else {
            ViewUtils.showApiErrorMessage(failure,
                Strings.get(R.string.spw_start_parking_no_shortcuts_title),
                Strings.get(R.string.spw_start_parking_no_shortcuts_message));
          }
        });
  }

  /**
   * Every call clears the previous timing first. With no current session, the entry time comes
   * from the shortcut's quoted local time; if that fails to parse, an error is shown and the
   * method stops.
   */
  public static void selectShortcut(final PShortcut shortcut, PSession currentSession) {
    Session.setEntryTime(null);
    Session.setExitTime(null);
    Session.setLogOffTimeInSeconds(0);

    if (currentSession == null) {
      try {
        Session.setEntryTime(Utils.parseDateTime(shortcut.getQuotedlocaltime()));
      } catch (ParseException e) {
        e.printStackTrace();
        ViewUtils.showApiErrorMessage();

        return;
      }
    }

    // Duration shortcut: let the user pick the duration
    if (shortcut.getType() == 2) {
      HashMap<String, Object> params = new HashMap<>();
      // The duration screen gets the shortcut's default time and increment in minutes, and its
      // maximum and minimum in seconds.
      params.put("defaultTimeInMinutes", shortcut.getDefaultTimeInMinutes());
      params.put("incrementalMinutes", shortcut.getIncrementalMinutes());
      params.put("maximumSeconds", shortcut.getMaxtimeInSeconds());
      params.put("minimumSeconds", shortcut.getMintimeInSeconds());

      if (currentSession != null) {
        params.put("parkerentryid", currentSession.getEntryId());
      }

      params.put("paymentFlow", true);

      // A renewal opens the picker with Router.go, every other flow with Router.goFromRoot.
      if (Session.isRenewParkingAttempt()) {
        Router.go(DurationActivity.class, params);
      } else {
        Router.goFromRoot(DurationActivity.class, params);
      }

      return;
    }

    // Type 1 carries a length of time, other types an exit date and time
    if (shortcut.getType() == 1) {
      // The shortcut's seconds string is converted with Utils.stringToInt; exit and entry times
      // stay null on this path.
      Session.setLogOffTimeInSeconds(Utils.stringToInt(
          shortcut.getValueInSeconds()));
    } else {
      try {
        Session.setExitTime(Utils.parseDateTime(shortcut.getValue()));
      } catch (ParseException e) {
        e.printStackTrace();
        ViewUtils.showApiErrorMessage();

        return;
      }
    }

    // An extension is priced by its extra seconds or by its new exit time, split by type as above.
    // A new session goes on to payment method selection.
    if (currentSession != null) {
      if (shortcut.getType() == 1) {
        new SessionHelper(MobileApp.getActivityContext(),
                          MobileApp.getActivityContext())
            .calculateExtensionRate(Session.getLogOffTimeInSeconds(), currentSession);
      } else {
        new SessionHelper(MobileApp.getActivityContext(),
                          MobileApp.getActivityContext())
            .calculateExtensionRateByDateTime(Session.getExitTime(), currentSession);
      }
    } else {
      ParkingSessionUtils.beginPaymentMethodSelection(shortcut);
    }
  }

  /**
   * False for extensions and for zones without permit options enabled in the app.
   */
  public static boolean shouldShowPermitShorcut(boolean isExtension) {
    return (Session.getZone() != null) &&
               (Session.getZone().getPermitOptions() != null) &&
               (Session.getZone().getPermitOptions().isEnabledInApp()) &&
               (!isExtension);
  }

  public static boolean shouldSkipShortcuts(boolean isExtension) {
    // Unlike the auto-select check in getRateShortcuts, an empty list also passes here.
    return (Session.getShortcuts().size() <= 1) &&
               (ParkingSessionUtils.getOperatorSettings()
                   .getSingleRateForwardEnabled() ==
                    1) &&
               (!shouldShowPermitShorcut(isExtension));
  }

  /**
   * True only when skipping applies and the single shortcut is a duration type, so the duration
   * picker comes next.
   */
  static boolean shouldSkipShortcutsAndGoToDurationPicker(boolean isExtension) {
    return (shouldSkipShortcuts(isExtension)) &&
               (Session.getShortcuts().size() == 1) &&
               ($.first(Session.getShortcuts())
                   .getType() ==
                    2);
  }

  public static boolean shouldConvenienceFeeWaiveOnThreshold() {
    // True when at least one loaded shortcut has its convenience fee break based on a threshold.
    return $.size($.filter(Session.getShortcuts(),
                           PShortcut::isConvFeeBreakBasedOnThreshold)) >
               0;
  }
}
