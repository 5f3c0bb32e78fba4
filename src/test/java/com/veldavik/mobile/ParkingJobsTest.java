/*
 * Drives paid parking end to end through AppHost, which starts the app signed in and exposes its
 * current screen, views, dialogs and taps. Each test builds a fresh host and checks shown text and
 * the parked sessions that Session holds. Shared helpers chain the usual path: toDuration enters a
 * zone and picks a vehicle, payByCard picks the first card, and parked completes a purchase at the
 * default duration. End times are read as UTC strings through utcMillis and compared with the
 * countdown read off the session screen.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.ValidationActivity;
import com.veldavik.mobile.activity.ValidationPaymentActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.services.LockScreenAlert;
import com.veldavik.mobile.slidemenu.SlidingUpPanelLayout;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.widget.DurationPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Pay and park: duration, payment method, start, the active session, extend, stop,
 * renew, validation and the expiry reminder, each from the app's start against the stand-in.
 * Zones (stubs/backend/data.json): 102 one picker rate (60 min default, 2 h max), 104 a 2-hour
 * rate and an "until 11 PM" rate (24 h max), 105 a picker rate (60 min default, 15 min steps,
 * 90 min max) that keeps a vehicle out for 30 minutes after a session ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobsTest {

    @Test
    public void pickerStaysWithinZoneLimitsAndShortcutsQuoteTheirEnd() throws InterruptedException {
        // Start of the test, used only to size the sleep below so that at least 3.6 s pass before
        // the next toast is expected.
        long began = System.currentTimeMillis();
        AppHost host = toDuration(new AppHost().startSignedIn(), "105");
        host.current(DurationActivity.class);
        assertEquals("1 hour", text(host, R.id.durationText));
        // The picker's third child is taken as the minutes column. One tap on its up button adds
        // one 15-minute step, so 60 becomes 75 minutes.
        View minutes = ((ViewGroup) host.view(R.id.duration_picker)).getChildAt(2);
        minutes.findViewById(R.id.spinner_up_button).performClick();
        assertEquals("1 hour 15 minutes", text(host, R.id.durationText));
        // ViewUtils shows one toast at a time for up to 3.5 s (real time): one of an earlier test may hold it.
        Thread.sleep(Math.max(0, began + 3600 - System.currentTimeMillis()));
        // Two more steps would give 90 and then 105 minutes. The second is capped at the 90-minute
        // maximum, which leaves the label at 1 hour 30 minutes and raises the maximum-time toast.
        minutes.findViewById(R.id.spinner_up_button).performClick();
        minutes.findViewById(R.id.spinner_up_button).performClick();
        // Settles the host before the checks read the label and the latest toast.
        host.settle();
        assertEquals("1 hour 30 minutes", text(host, R.id.durationText));
        assertEquals("The maximum time for zone 105 is 1 hour 30 minutes.", ShadowToast.getTextOfLatestToast());
        // The picker's own value is in minutes, so the cap must hold there and not only in the
        // label.
        assertEquals(90, ((DurationPicker) host.view(R.id.duration_picker)).getValue());
        host.click(R.id.duration_next_btn).current(PaymentMethodActivity.class);

        // A fresh host for zone 104, whose rates are offered as shortcut buttons instead of a
        // picker.
        host = toDuration(new AppHost().startSignedIn(), "104");
        host.current(DurationShortcutActivity.class);
        List<String> buttons = host.texts();
        // Both the priced shortcut label and the header sentence naming zone, street and plate
        // must be shown. The whole list is the failure message.
        assertTrue(buttons.toString(), buttons.contains("2 Hours - $2.00") && buttons.contains("Zone 104, Drayton St, Plate SC XYZ789: choose how long you want to park."));
        // Matched by prefix because the price follows the dash in the label.
        clickText(host, R.id.rateShortcutsView, "Until 11:00 PM - ");
        payByCard(host);
        // (?s) lets .* cross line breaks, and \S+ accepts whatever day word the app puts before
        // 11:00 PM, since that depends on when the test runs.
        assertTrue(dialogText(host), dialogText(host).matches("(?s)Please review your parking details\\.\n\nZone 104 - Drayton St\nEnds \\S+ 11:00 PM\n.*"));
        // Cancelling the review returns to the shortcut screen with nothing bought.
        host.dialogClick(R.id.btnCancel).current(DurationShortcutActivity.class);
    }

    @Test
    public void cardPaymentStartsSessionShowingTimeLeftAndOptions() {
        AppHost host = toDuration(new AppHost().startSignedIn(), "104");
        clickText(host, R.id.rateShortcutsView, "2 Hours - $2.00");
        host.current(PaymentMethodActivity.class);
        // All three payment methods must be offered; containsAll ignores their order.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Wallet", "Payment Card", "Validation Code")));
        payByCard(host);
        assertEquals("Please Confirm", ((TextView) host.dialog().findViewById(R.id.title)).getText().toString());
        // The quote adds a $0.35 convenience fee to the $2.00 rate: 2.00 + 0.35 = 2.35.
        assertTrue(dialogText(host), dialogText(host).endsWith("Parking $2.00\nConvenience fee $0.35\nTotal $2.35"));
        host.dialogClick(R.id.btnOk);

        SessionActivity screen = host.current(SessionActivity.class);
        PSession session = Session.getParkedSessions().get(0);
        assertTrue(host.texts().containsAll(List.of("Drayton St (Zone 104)", "Total", "$2.35", "Plate", "SC XYZ789")));
        // A two-hour session shows about 7200 s. The expected value is computed from the stored
        // UTC end and the current clock.
        long left = shownSecondsLeft(host);
        long expected = (utcMillis(session.getExittimeInUTC()) - System.currentTimeMillis()) / 1000;
        // Allowing 5 s between the two readings covers the clock ticking. More than 7100 s means
        // at most 100 s of the two hours has passed.
        assertTrue(left + " shown, " + expected + " left", Math.abs(left - expected) <= 5 && left > 7100);
        // The session options live in a sliding panel: the options tap expands it and Back
        // collapses it.
        SlidingUpPanelLayout panel = host.view(R.id.slidinguppanel);
        host.click(R.id.session_options);
        assertTrue(panel.isExpanded());
        host.back();
        // Back must only collapse the panel and keep the same session screen instance.
        assertTrue(!panel.isExpanded() && host.current() == screen);
    }

    @Test
    public void defaultCardQuoteOffersAnotherPaymentMethod() {
        // With use_default_card set to 1, Next goes straight to a quote on the card on file and
        // skips the payment method screen.
        AppHost host = toDuration(new AppHost().setting("use_default_card", "1").startSignedIn(), "102");
        host.click(R.id.duration_next_btn);
        assertTrue(dialogText(host), dialogText(host).contains("Total $2.35"));
        // The quote's neutral button leads to choosing another payment method.
        host.dialogClick(R.id.btnNeutral).current(PaymentMethodActivity.class);
    }

    @Test
    public void extensionMovesTheEndUntilTheZoneMaximum() {
        // Zone 102 allows 2 hours, and the parked session uses the 60-minute default, which leaves
        // one hour to add.
        AppHost host = parked("102");
        String end = Session.getParkedSessions().get(0).getExittimeInUTC();
        host.click(R.id.btnExtendParking).current(DurationActivity.class);
        assertTrue(host.texts().containsAll(List.of("Extend Parking", "How much time would you like to add?", "Extend")));
        host.click(R.id.duration_next_btn);
        assertTrue(dialogText(host), dialogText(host).contains("Extension $2.00"));
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // The default extension adds 60 minutes, so the new end is the old one plus 3,600,000 ms.
        assertEquals(utcMillis(end) + 3600000, utcMillis(Session.getParkedSessions().get(0).getExittimeInUTC()));
        // About an hour was left and an hour was added, so the countdown shows over 7100 s again.
        assertTrue(shownSecondsLeft(host) > 7100);

        // Now at the 2-hour maximum, Extend answers directly with the refusal dialog.
        host.click(R.id.btnExtendParking);
        assertTrue(dialogText(host), dialogText(host).contains("You have reached the maximum parking time for this zone."));
    }

    @Test
    public void extensionPastTheZoneMaximumIsRefused() {
        // Zone 105 caps parking at 90 minutes, and the session already holds its 60-minute
        // default.
        AppHost host = parked("105");
        String end = Session.getParkedSessions().get(0).getExittimeInUTC();
        host.click(R.id.btnExtendParking).click(R.id.duration_next_btn);
        // The extension chosen on Next would go past the 90-minute cap, so the app refuses it.
        assertTrue(dialogText(host), dialogText(host).contains("You have reached the maximum parking time for this zone."));
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // Refused: the stored end is the same string as before.
        assertEquals(end, Session.getParkedSessions().get(0).getExittimeInUTC());
    }

    @Test
    public void stoppedSessionEndsAndTheZoneRefusesAReparkTooSoon() {
        AppHost host = parked("105");
        // Stop is reached through the options panel and asks for confirmation first.
        host.click(R.id.session_options).click(R.id.btnStopParking);
        assertTrue(dialogText(host).contains("Do you want to stop this parking session now?"));
        host.dialogClick(R.id.btnOk);
        assertTrue(dialogText(host), dialogText(host).contains("Your parking session was canceled."));
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
        assertTrue(Session.getParkedSessions().isEmpty());

        // Parking again in zone 105 right after stopping runs into its 30-minute hold on the
        // vehicle.
        toDuration(host, "105").click(R.id.duration_next_btn);
        payByCard(host);
        host.dialogClick(R.id.btnOk);
        // 29 or 30 is accepted because seconds pass between the stop and the retry, and the test
        // does not pin how the app rounds the remaining hold.
        assertTrue(dialogText(host), dialogText(host).matches("(?s).*You can park here again in (29|30) minutes\\..*"));
        host.dialogClick(R.id.btnOk).current(ZoneActivity.class);
    }

    @Test
    public void renewalStartsANewSessionInTheSameZone() {
        AppHost host = parked("102");
        // The first session's entry id, kept to tell the renewal's session apart.
        int first = Session.getParkedSessions().get(0).getEntryId();
        // In a picker zone, Renew opens a duration screen headed Duration rather than the
        // extension screen.
        host.click(R.id.renewButton).current(DurationActivity.class);
        assertEquals("Duration", text(host, R.id.viewHeader));
        host.click(R.id.duration_next_btn);
        payByCard(host);
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // Renewal adds a second session instead of moving the first one's end.
        assertEquals(2, Session.getParkedSessions().size());
        assertTrue(host.texts().toString(), host.texts().contains("Active Session 2") && Session.getParkedSessions().get(1).getEntryId() != first);

        // in a zone of rate shortcuts the renewal is a new start too, not an extension
        host = toDuration(new AppHost().startSignedIn(), "104");
        clickText(host, R.id.rateShortcutsView, "2 Hours - $2.00");
        payByCard(host);
        // Confirms the purchase and then taps Renew in one chain. In this zone Renew opens the
        // shortcut screen again.
        host.dialogClick(R.id.btnOk).click(R.id.renewButton).current(DurationShortcutActivity.class);
        clickText(host, R.id.rateShortcutsView, "2 Hours - $2.00");
        payByCard(host);
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // Two sessions again, which shows the renewal started a new session rather than extending
        // the first.
        assertEquals(2, Session.getParkedSessions().size());
    }

    @Test
    public void validationCodeDiscountsTheActiveSession() {
        AppHost host = parked("102");
        host.click(R.id.btnValidateParking).current(ValidationActivity.class);
        // Validating with an empty box must prompt for a code.
        host.click(R.id.validateButton);
        assertTrue(dialogText(host).contains("Please enter a validation code."));
        host.dialogClick(R.id.btnOk);
        host.type(R.id.validationTextBox, "SHOP200").click(R.id.validateButton);
        assertTrue(dialogText(host), dialogText(host).contains("Your validation has been applied."));
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // After validation the session screen shows Validated, with the $2.00 rate and the $0.35
        // fee.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Validated", "$2.00", "$0.35")));
        // The validate button must be gone (View.GONE), not just disabled.
        assertEquals(View.GONE, host.view(R.id.btnValidateParking).getVisibility());
    }

    @Test
    public void validationCodePaysForANewSession() {
        AppHost host = toDuration(new AppHost().startSignedIn(), "102");
        // From the payment method screen, the validation button opens the screen that pays with a
        // code.
        host.click(R.id.duration_next_btn).click(R.id.validationButton).current(ValidationPaymentActivity.class);
        host.type(R.id.validationTextBox, "DINE500").click(R.id.validateButton);
        assertTrue(dialogText(host), dialogText(host).contains("Zone 102 - River St"));
        // The payment options string must name billing type 3 and then the code, in that order, as
        // the regex requires.
        assertTrue(Session.getPaymentOptions(), Session.getPaymentOptions().matches(".*\"billingtypeid\":\"3\".*\"validationcode\":\"DINE500\".*"));
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // The code alone pays for exactly one session.
        assertEquals(1, Session.getParkedSessions().size());
    }

    @Test
    public void reminderFiresBeforeExpiryAndOpensTheSessionOverTheLockScreen() {
        // Reminder lead time is set to 10 minutes before the host starts.
        AppHost host = new AppHost().setting("reminderinminutes", "10").startSignedIn();
        host.menu("Options");
        // Turns reminders on from Options, so the session bought next schedules the alarm checked
        // below.
        host.view(R.id.applicationRemindersToggleSetting).findViewById(R.id.switchContainer).performClick();
        host.menu("New Parking Session");
        toDuration(host, "102").click(R.id.duration_next_btn);
        payByCard(host);
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        PSession session = Session.getParkedSessions().get(0);

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time is the stored end minus 10 × 60000 = 600000 ms.
        assertEquals(utcMillis(session.getExittimeInUTC()) - 10 * 60000, alarm.triggerAtTime);

        // Restricted input mode makes the keyguard report a locked screen, so firing the alarm
        // leads to the lock-screen alert.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        alarms.fireAlarm(alarm);
        host.settle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(session.getEntryId());
        assertNotNull(notification);
        assertEquals("Your parking session is about to expire.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.current(LockScreenAlert.class);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle().current(SessionActivity.class);
        // The opened screen's intent must carry the session's entry id in parkerentryid. 0 is the
        // value returned when that extra is missing.
        assertEquals((int) session.getEntryId(), host.current().getIntent().getIntExtra("parkerentryid", 0));
    }

    // ---- steps -------------------------------------------------------------------------------

    /**
     * Zone entry, then the newest vehicle (the last row; the stand-in, which can't read the
     * encrypted plate, parks the newest vehicle): the app goes on to the zone's duration screen.
     */
    private static AppHost toDuration(AppHost host, String zone) {
        host.current(ZoneActivity.class);
        // Types the zone number and submits it, after which the vehicle list appears.
        host.type(R.id.zoneTextBox, zone).click(R.id.nextButton);
        ListView list = host.view(R.id.vehicleList);
        // Index of the last row; the list must not be empty.
        int last = list.getAdapter().getCount() - 1;
        // performItemClick gets the row view, its position and its id, as a real tap would pass
        // them to the listener.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getAdapter().getItemId(last));
        // Settles the host so the duration screen is current when the caller continues.
        host.settle();
        return host;
    }

    /** "Payment Card", then the first card on file: the quote confirmation follows. */
    private static void payByCard(AppHost host) {
        host.click(R.id.ccButton);
        ListView list = host.view(R.id.cardList);
        // Row 0 is the first card on file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        host.settle();
    }

    /** A session in the zone with its default duration, paid by card. */
    private static AppHost parked(String zone) {
        // Next accepts the zone's default duration.
        AppHost host = toDuration(new AppHost().startSignedIn(), zone).click(R.id.duration_next_btn);
        payByCard(host);
        // Confirming the quote must land on the session screen.
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        return host;
    }

    /**
     * Looks through the container's children for the first whose shortcutButton text starts with
     * prefix, taps it and settles. If none matches, the test fails with every text shown.
     */
    private static void clickText(AppHost host, int containerId, String prefix) {
        ViewGroup container = host.view(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each child row holds its button under shortcutButton.
            TextView button = container.getChildAt(i).findViewById(R.id.shortcutButton);
            if (button.getText().toString().startsWith(prefix)) {
                button.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no button " + prefix + " in " + host.texts());
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * Message of the dialog on top. The test fails, listing the screen's texts, when no dialog is
     * shown.
     */
    private static String dialogText(AppHost host) {
        assertNotNull("no dialog; texts: " + host.texts(), host.dialog());
        return ((TextView) host.dialog().findViewById(R.id.message)).getText().toString();
    }

    /**
     * Adds up the three countdown fields: hours 01, minutes 59 and seconds 30 give 3600 + 3540 +
     * 30 = 7170 s.
     */
    private static long shownSecondsLeft(AppHost host) {
        return Long.parseLong(text(host, R.id.durationTimerHours)) * 3600 + Long.parseLong(text(host, R.id.durationTimerMinutes)) * 60
                + Long.parseLong(text(host, R.id.durationTimerSeconds));
    }

    /**
     * Parses the app's stored end strings as UTC milliseconds. A string not in yyyy-MM-dd HH:mm:ss
     * form fails the test, with that string as the message.
     */
    private static long utcMillis(String mysql) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Stored times are UTC; without this the parse would use the JVM's zone and shift the
        // result.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(mysql).getTime();
        } catch (ParseException e) {
            throw new AssertionError(mysql, e);
        }
    }
}
