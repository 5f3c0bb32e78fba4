/*
 * Robolectric tests that drive the app from a signed-in start through the side menu to manage
 * vehicles and payment cards, link and unlink PayPal, expand parking-history items, email
 * receipts, file disputes and pay tickets. Each test builds its own AppHost, acts on views by id,
 * and checks what is on screen through host.texts(), dialogs and toasts. The static helpers read
 * list rows by building each row from the adapter, tap a row by its text, and pick spinner entries
 * by their string form. Every helper that clicks calls host.settle() before anything is read.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.activity.CardDetailActivity;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.ParkerDisputeActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.PayTicketActivity;
import com.veldavik.mobile.activity.PaypalLoginActivity;
import com.veldavik.mobile.activity.VehicleAddActivity;
import com.veldavik.mobile.activity.VehicleDetailActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.VehicleUpdateActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Vehicles, payment cards, PayPal, parking history, receipts, disputes and paying a
 * ticket, each from the signed-in start through the side menu. card.io's classes are instrumented
 * so the JVM can verify them (they ship without stack map frames).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.common", "io.card.payment"})
public class VehicleCardHistoryJobsTest {

    // Resolves a string resource with format arguments, so assertions compare against the app's
    // own messages rather than copied text.
    private static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The main text of each row of a list (a vehicle's full name, a card's description). */
    private static List<String> rows(AppHost host, int listId) {
        // Each row is built fresh with a null convertView, so the text read is what the adapter
        // binds for that position, whatever rows are on screen.
        ListView list = host.view(listId);
        // Only the card list and the vehicle list are read this way: any list id other than
        // cardList is taken to hold vehicle rows.
        int textId = listId == R.id.cardList ? R.id.cardDescriptionText : R.id.vehicleName;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast and findViewById assume every row has the chosen text view; a row without
            // it fails here with a NullPointerException, not an assertion.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void tapRow(AppHost host, int listId, String text) {
        ListView list = host.view(listId);
        // indexOf takes the first row with exactly this text, so with duplicate rows the earliest
        // one is tapped.
        int i = rows(host, listId).indexOf(text);
        // The failure message lists all rows, which shows whether the text is missing or only
        // worded differently.
        assertTrue(text + " in " + rows(host, listId), i >= 0);
        // The click goes through the ListView with the adapter's own id for that position, so the
        // activity's item-click listener runs as it would on a real tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        host.settle();
    }

    // Matches on toString so both strings and numbers can be passed, e.g. an Integer 8 matches a
    // spinner item whose text is "8".
    private static void select(AppHost host, int spinnerId, Object item) {
        Spinner spinner = host.view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item.toString())) {
                spinner.setSelection(i);
                host.settle();
                return;
            }
        }
        // With no match, no selection changes and the test fails.
        throw new AssertionError("no " + item + " in spinner");
    }

    // ---- vehicles ----------------------------------------------------------------------------

    @Test
    public void addVehicleChecksPlateAndTypeThenListsIt() {
        // The setting makes the vehicle type mandatory, which is what makes the second save below
        // fail on the type rather than succeed.
        AppHost host = new AppHost().setting("save_vehicle_type_required", "1").startSignedIn();
        host.menu("Vehicles");
        host.current(VehicleListActivity.class);
        host.click(R.id.newVehicleButton);
        host.current(VehicleAddActivity.class);
        Spinner state = host.view(R.id.stateSpinner);
        // The state spinner starts on GA, which is why the listed vehicle ends with "(GA)".
        assertEquals("GA", state.getSelectedItem());

        // Saving with an empty plate shows the invalid-plate alert; it must be dismissed before
        // the form takes more input.
        host.click(R.id.saveVehicleButton);
        assertTrue(host.texts().contains(s(R.string.vehicle_enter_valid_lpn)));
        host.dialogClick(R.id.btnOk);

        host.type(R.id.lpnBox, "ga12345");
        // The plate box upper-cases what is typed: "ga12345" reads back as "GA12345".
        assertEquals("GA12345", host.<TextView>view(R.id.lpnBox).getText().toString());
        host.click(R.id.saveVehicleButton);
        assertTrue(host.texts().contains(s(R.string.vehicle_type_error_message)));
        host.dialogClick(R.id.btnOk);

        // the plate travels encrypted: the stand-in registers data.json's next waiting vehicle, this one
        select(host, R.id.typeSpinner, "Car");
        host.type(R.id.vehicleFriendlyName, "Rental");
        host.click(R.id.saveVehicleButton);
        host.current(VehicleListActivity.class);
        // The list shows plate, state in brackets, then the friendly name: "GA12345 (GA) -
        // Rental".
        assertTrue(host.texts().toString(), host.texts().contains("GA12345 (GA) - Rental"));
    }

    @Test
    public void updateReturnsTheVehicleWithCode121AndDeleteDropsIt() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Vehicles");
        // The vehicle is found by its displayed text, not its position, so a change in list order
        // does not change which vehicle is opened.
        tapRow(host, R.id.vehicleList, "XYZ789 (SC) - Work truck");
        host.current(VehicleDetailActivity.class);

        host.click(R.id.updateVehicleBtn);
        host.current(VehicleUpdateActivity.class);
        // the new name travels encrypted: data.json's waiting vehicle_updates holds it for the newest vehicle
        host.type(R.id.vehicleFriendlyNameBox, "Family car");
        host.click(R.id.updateVehicleButton);
        // The OK on the confirmation has to be tapped before the update screen closes and the
        // detail screen is current again.
        host.dialogClick(R.id.btnOk);
        // the update screen hands the stored vehicle back under result code 121
        host.current(VehicleDetailActivity.class);
        assertEquals("XYZ789 (SC) - Family car", host.<TextView>view(R.id.vehicleName).getText().toString());

        host.click(R.id.deleteVehicleBtn);
        host.dialogClick(R.id.btnOk);
        host.current(VehicleListActivity.class);
        // The other vehicle stays listed, so the delete removed one entry and did not clear the
        // list.
        assertTrue(host.texts().contains("ABC1234 (GA) - Blue Civic"));
        assertFalse(host.texts().toString(), host.texts().toString().contains("XYZ789"));
    }

    // ---- cards -------------------------------------------------------------------------------

    private static AppHost openAddCard(AppHost host) {
        // Cards are reached through the payment preview screen's cards button, then the list's
        // new-card button, each step checked with current().
        host.menu("Payment");
        host.current(CardPreviewActivity.class);
        host.click(R.id.paymentCardsButton);
        host.current(CardListActivity.class);
        host.click(R.id.newCardButton);
        host.current(CardUpdateActivity.class);
        return host;
    }

    /** Taps save; the texts shown then (an alert's among them), the alert dismissed. */
    private static List<String> save(AppHost host) {
        // texts() is read before the alert is dismissed, so an alert's message is part of the
        // returned list.
        host.click(R.id.saveCardButton);
        List<String> shown = host.texts();
        // Not every save shows an alert; a save that moves to another screen leaves nothing to
        // dismiss.
        if (host.dialog() != null) {
            host.dialogClick(R.id.btnOk);
        }
        return shown;
    }

    @Test
    public void cardFormChecksNumberTypeExpiryZipAndCvv() {
        // Only Visa and Mastercard are accepted, which is what the 15-digit number below is
        // rejected against.
        AppHost host = openAddCard(new AppHost().setting("acceptedcardtypes", "visa,mastercard").startSignedIn());
        // A valid zip and CVV are typed first so the first saves fail only on the card number.
        host.type(R.id.zipCodeTextBox, "31401");
        host.type(R.id.cvvTextBox, "123");

        // This number differs from the one accepted later only in its last digit, yet it is
        // refused as invalid.
        host.type(R.id.cardNumberTextBox, "4111111111111112");
        // The number box groups digits as they are typed: sixteen digits become four groups of
        // four.
        assertEquals("4111 1111 1111 1112", host.<TextView>view(R.id.cardNumberTextBox).getText().toString());
        assertTrue(save(host).contains(s(R.string.pa_invalid_card_message)));

        host.type(R.id.cardNumberTextBox, "378282246310005");
        // A 15-digit number is grouped 4-6-5, and its type is outside the accepted list, whose
        // message joins the types as "visa, mastercard".
        assertEquals("3782 822463 10005", host.<TextView>view(R.id.cardNumberTextBox).getText().toString());
        assertTrue(save(host).contains(s(R.string.cpa_card_not_accepted, "visa, mastercard")));

        host.type(R.id.cardNumberTextBox, "4111111111111111");
        // A valid number fills the card name with its type and last four digits.
        assertEquals("Visa-1111", host.<TextView>view(R.id.cardNameTextBox).getText().toString());
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so its value is the number of the previous month: in May
        // it is 4, picking April of this year, already past. In January it is 0, no earlier month
        // of this year exists, and the check is skipped.
        if (now.get(Calendar.MONTH) > 0) {
            select(host, R.id.monthSpinner, now.get(Calendar.MONTH));
            select(host, R.id.yearSpinner, now.get(Calendar.YEAR));
            assertTrue(save(host).contains(s(R.string.pa_expiration_off)));
        }
        // Next year makes the expiry valid for the remaining checks, whichever month stays
        // selected.
        select(host, R.id.yearSpinner, now.get(Calendar.YEAR) + 1);

        // A one-digit zip is refused; the valid zip is restored before the CVV check so only the
        // CVV is wrong.
        host.type(R.id.zipCodeTextBox, "3");
        assertTrue(save(host).contains(s(R.string.pa_invalid_zip)));
        host.type(R.id.zipCodeTextBox, "31401");
        host.type(R.id.cvvTextBox, "1234");
        assertTrue(save(host).contains(s(R.string.pa_invalid_cvv)));
        // Every save here failed, so the form is still open.
        host.current(CardUpdateActivity.class);
    }

    @Test
    public void scannedCardIsStoredThroughTheCardStoreAndListed() {
        AppHost host = openAddCard(new AppHost().startSignedIn());
        host.click(R.id.scanButtonLayout);
        // host.external records launched intents; the last one must target card.io's scanner, so
        // the scan goes out of the app.
        assertEquals(CardIOActivity.class.getName(), host.external.get(host.external.size() - 1).getComponent().getClassName());
        Intent scan = new Intent();
        // The scan result carries month 8 and a year two ahead, so the expiry it fills in is
        // always in the future.
        scan.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("6011111111111117", 8, Calendar.getInstance().get(Calendar.YEAR) + 2, null, null, null));
        // The scanner's result is handed back with card.io's card-info result code, as the scanner
        // would.
        host.answer(CardIOActivity.RESULT_CARD_INFO, scan);
        assertEquals("6011 1111 1111 1117", host.<TextView>view(R.id.cardNumberTextBox).getText().toString());
        // The month spinner's selected item is the Integer from the scan, not its text.
        assertEquals(8, host.<Spinner>view(R.id.monthSpinner).getSelectedItem());

        host.type(R.id.zipCodeTextBox, "31401");
        host.type(R.id.cvvTextBox, "123");
        // Zip and CVV are not part of a scan and must be typed before the card can be saved.
        save(host);
        host.current(CardListActivity.class);
        // A number beginning 6011 is listed as Discover with its last four digits.
        assertTrue(host.texts().toString(), host.texts().contains("Discover-1117"));
    }

    @Test
    public void cardMadeDefaultIsInUseAndCanBeDeleted() {
        // The setting enables default cards, which the detail screen's switch below relies on.
        AppHost host = new AppHost().setting("use_default_card", "1").startSignedIn();
        host.menu("Payment");
        host.click(R.id.paymentCardsButton);
        tapRow(host, R.id.cardList, "Mastercard-4444");
        host.current(CardDetailActivity.class);
        // Tapping the switch container makes this card the default; going back shows the list with
        // that state.
        host.click(R.id.switchContainer);
        host.back();
        ListView list = host.view(R.id.cardList);
        // Built with a null convertView, so the in-use label comes only from the card being the
        // default.
        View mastercard = list.getAdapter().getView(rows(host, R.id.cardList).indexOf("Mastercard-4444"), null, list);
        assertEquals(View.VISIBLE, mastercard.findViewById(R.id.cardInUseText).getVisibility());
        // a row reused for another card shows no label
        View visa = list.getAdapter().getView(rows(host, R.id.cardList).indexOf("Visa-1111"), mastercard, list);
        assertEquals(View.GONE, visa.findViewById(R.id.cardInUseText).getVisibility());

        tapRow(host, R.id.cardList, "Mastercard-4444");
        host.click(R.id.deleteCardButton);
        host.dialogClick(R.id.btnOk);
        host.current(CardListActivity.class);
        // Two cards are listed at the start; after deleting one, only the Visa row is left.
        assertEquals("[Visa-1111]", rows(host, R.id.cardList).toString());
    }

    // ---- PayPal ------------------------------------------------------------------------------

    @Test
    public void paypalIsLinkedOnItsPageAndUnlinked() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Payment");
        host.click(R.id.paypalButton);
        host.current(PaypalLoginActivity.class);
        // The PayPal page is loaded into the web view and must contain an element with id
        // "approve" before it can be tapped.
        assertTrue(host.page(R.id.webView1).contains("id=\"approve\""));
        host.tapLink(R.id.webView1, "approve");
        // result 124: linked
        host.current(CardPreviewActivity.class);
        // Returning linked shows the success alert on the payment preview screen.
        assertTrue(host.texts().contains(s(R.string.paypal_add_success)));
        host.dialogClick(R.id.btnOk);

        host.click(R.id.paypalButton);
        // While linked, the same button asks to remove the link instead of opening the login page.
        assertTrue(host.texts().contains(s(R.string.cpa_remove_paypal)));
        host.dialogClick(R.id.btnOk);
        // unlinked: the button links again, and leaving the PayPal page (result 125) says nothing
        host.click(R.id.paypalButton);
        host.current(PaypalLoginActivity.class);
        host.back();
        host.current(CardPreviewActivity.class);
        // Leaving the login page without approving shows no alert.
        assertNull(host.dialog());
    }

    // ---- history -----------------------------------------------------------------------------

    private static RecyclerView history(AppHost host) {
        // Opens parking history, dismisses the help overlay, expects three items and expands the
        // first, so callers start with one open item.
        host.menu("Parking History");
        host.current(ParkerHistoryActivity.class);
        // the first visit explains the screen over it; a tap puts that away
        assertTrue(host.texts().contains(s(R.string.ph_help_overlay)));
        host.click(R.id.helpOverlay);
        RecyclerView list = host.view(R.id.parker_history_list);
        // getChildCount counts laid-out item views, so all three items must fit on screen at once
        // for this to hold.
        assertEquals(3, list.getChildCount());
        // Clicking the first item view expands it and shows its compact action buttons, which the
        // callers click next.
        list.getChildAt(0).performClick();
        host.settle();
        return list;
    }

    @Test
    public void historyItemExpandsAndEmailsItsReceipt() {
        AppHost host = new AppHost().startSignedIn();
        RecyclerView list = history(host);
        // The expanded item's detail view is visible after the helper's tap.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.parker_history_detail_view).getVisibility());
        // only the tapped item shows its details
        assertTrue(host.texts().contains("GA ABC1234"));
        assertFalse(host.texts().contains("SC XYZ789"));

        host.click(R.id.email_receipt_compact);
        // The receipt message names the parker's email address and the company name resource.
        assertTrue(host.texts().contains(s(R.string.ph_receipt_sent_message, "dana.parker@example.com", s(R.string.company_name))));
        host.dialogClick(R.id.btnOk);

        // back first folds the open item
        host.back();
        host.current(ParkerHistoryActivity.class);
        // Folding leaves the screen open, and the item's vehicle text is no longer shown.
        assertFalse(host.texts().contains("GA ABC1234"));
    }

    @Test
    public void disputeNeedsATicketNumberAndIsTakenOnce() {
        AppHost host = new AppHost().startSignedIn();
        history(host);
        // The same ticket is disputed twice: the first pass also checks the missing-number alert,
        // the second expects the already-submitted title.
        for (int attempt = 0; attempt < 2; attempt++) {
            host.click(R.id.dispute_ticket_compact);
            host.current(ParkerDisputeActivity.class);
            // The dispute form fills in the parker's name, account details and email from the
            // signed-in data.
            assertTrue(host.texts().containsAll(List.of("Dana Parker", "1001", "dana.parker@example.com", "8801")));
            if (attempt == 0) {
                host.click(R.id.sendButton);
                // Sending with no ticket number shows an alert and leaves the form open.
                assertTrue(host.texts().contains(s(R.string.ph_dispute_missing_ticket_message)));
                host.dialogClick(R.id.btnOk);
            }
            host.type(R.id.citationIdentifier, "SV100234");
            host.type(R.id.commentsTextBox, "The meter was broken");
            host.click(R.id.sendButton);
            // Each pass ends with an alert and returns to history, so the next loop starts by
            // clicking the dispute button again.
            assertTrue(host.texts().contains(s(attempt == 0 ? R.string.ph_dispute_ticket_title : R.string.ph_dispute_already_submitted_title)));
            host.dialogClick(R.id.btnOk);
            host.current(ParkerHistoryActivity.class);
        }
    }

    @Test
    public void parkerWithoutEmailGivesOneToDispute() {
        // Starts with the parker's email address given as null in the start data.
        AppHost host = AppHost.startWith("parker.emailaddress", "null");
        history(host);
        host.click(R.id.dispute_ticket_compact).current(ParkerDisputeActivity.class);
        // With no email on file, the form shows an email field, and the dispute is sent only after
        // one is typed.
        assertEquals(View.VISIBLE, host.view(R.id.emailView).getVisibility());
        host.type(R.id.emailTextBox, "dana@example.com").type(R.id.citationIdentifier, "SV100234").click(R.id.sendButton);
        assertTrue(host.texts().contains(s(R.string.ph_dispute_ticket_title)));
    }

    @Test
    public void payTicketLooksTheTicketUpAndIsPaidOnce() {
        AppHost host = new AppHost().startSignedIn();
        history(host);
        // The ticket is paid twice: the first pass checks the empty-number toast and the amount
        // confirmation, the second goes straight to already-paid.
        for (int attempt = 0; attempt < 2; attempt++) {
            host.click(R.id.pay_ticket).current(PayTicketActivity.class);
            if (attempt == 0) {
                host.click(R.id.sendButton);
                // An empty number shows a toast, not a dialog, so nothing needs dismissing.
                assertEquals(s(R.string.pt_empty_message), ShadowToast.getTextOfLatestToast());
            }
            host.type(R.id.citationNumberTextBox, "SV100871").click(R.id.sendButton);
            if (attempt == 0) {
                // The confirmation holds two lines, each a label resource, a space and a value,
                // ending in a newline: the ticket number, then the amount $45.00.
                assertTrue(host.texts().contains(s(R.string.pt_ticket_number) + " SV100871\n" + s(R.string.pt_ticket_amount) + " $45.00\n"));
                host.dialogClick(R.id.btnOk);
            }
            // On the first pass this is the success alert after confirming; on the second no
            // confirmation comes first.
            assertTrue(host.texts().contains(s(attempt == 0 ? R.string.pt_success_title : R.string.pt_already_paid_title)));
            host.dialogClick(R.id.btnOk);
            host.current(ParkerHistoryActivity.class);
        }
    }
}
