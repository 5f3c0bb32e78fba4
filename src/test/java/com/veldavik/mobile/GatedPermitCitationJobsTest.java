/*
 * Drives the signed-in app through AppHost across gated garages, FastPass, permits and citations,
 * and checks which screen is current and what text it shows. Each test moves through menus,
 * dialogs and camera scans. Gate and plate events come from AppHost.server(), PubNub publishes and
 * pushed Bundles. Before each test the process-wide static state is reset. After it, the data-file
 * system property goes back to its earlier value, because startSignedInWith points it at a
 * rewritten copy. Private helpers build these inputs and read results back, such as the text a
 * shown QR code decodes to.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.GatedParkingExitActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.WebAppInterface;
import com.veldavik.mobile.utils.gated.GatedUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gated garages (paper ticket, QR gates), FastPass, permits and citations. */
@RunWith(RobolectricTestRunner.class)
public class GatedPermitCitationJobsTest {

    /**
     * Intent action that delivers push messages; it is passed to host.playServices together with
     * each Bundle built by push().
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * JUnit builds a new instance for each test, so this holds the property as it was before this
     * test changed it; null means it was unset.
     */
    private final String dataFile = System.getProperty("standin.data");

    /**
     * Each test is a new app process. Robolectric keeps the app's classes across tests, with the
     * static state an earlier test left: its parking flow, and GatedUtils' once-per-process
     * subscription.
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // Clearing Session and the start-parking flag keeps a flow left by an earlier test from
        // steering this one.
        Session.clear();
        Session.setStartParkingAttempt(false);
        // isSetup is private and static, so reflection is the only way to reach it; setting it
        // false lets GatedUtils set up again for this test's gate messages.
        Field isSetup = GatedUtils.class.getDeclaredField("isSetup");
        isSetup.setAccessible(true);
        isSetup.set(null, false);
    }

    @After
    public void restoreData() {
        // System.setProperty throws on a null value, so an unset property is restored by clearing
        // it.
        if (dataFile == null) {
            System.clearProperty("standin.data");
        } else {
            System.setProperty("standin.data", dataFile);
        }
    }

    @Test
    public void scannedPaperTicketIsPaidAndRunsAsGatedSession() {
        // With a flash reported, the scanner shows the torch toggle that the test checks and taps.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AppHost host = new AppHost().startSignedIn().menu("Scan Ticket");
        assertTrue(host.texts().toString(), host.texts().contains("Gated Parking"));
        // OK on the gated-parking intro dialog opens the ticket scanner.
        host.dialogClick(R.id.btnOk).current(GatedScanTicketActivity.class);
        assertEquals(View.VISIBLE, host.view(R.id.torchToggle).getVisibility());
        host.click(R.id.torchToggle);

        // The scanned CODE_128 ticket number leads straight to choosing a payment method.
        host.cameraSees("901000070011", BarcodeFormat.CODE_128).current(PaymentMethodActivity.class);
        host.click(R.id.ccButton);
        // Picks the first saved card.
        pick(host, R.id.cardList, 0);
        // 95 minutes in the garage at $2.50 per started hour
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Confirm Gated Parking", "Confirm")));
        // 95 minutes starts two hours, so the total is 2 × $2.50 = $5.00.
        assertTrue(dialogText(host), dialogText(host).contains("Ticket 901000070011") && dialogText(host).contains("Total $5.00"));
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);
        // "01" and "35" are the same 95 minutes shown as 1 h 35 min.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Whitaker St Garage (Zone 901)", "01", "35", "$5.00")));
    }

    @Test
    public void typedTicketNumberNeedsTextAndAUsedTicketKeepsScanning() throws IOException {
        // every ticket the parker holds is paid: the next one scanned is a used one
        AppHost host = startSignedInWith("gated_tickets", "[]").menu("Scan Ticket").dialogClick(R.id.btnCancel);
        // Two spaces: input made only of whitespace counts as no ticket number.
        host.type(R.id.ticketNumberField, "  ").click(R.id.continueButton);
        assertTrue(host.texts().toString(), host.texts().contains("Please enter a valid ticket number."));
        host.dialogClick(R.id.btnOk);

        host.type(R.id.ticketNumberField, "901000070011").click(R.id.continueButton);
        assertTrue(host.texts().toString(), host.texts().contains("This ticket has already been used."));
        // After OK the parker stays on the scan screen and can try another ticket.
        host.dialogClick(R.id.btnOk).current(GatedScanTicketActivity.class);
    }

    @Test
    public void qrGateEntryOpensSessionAndExitEndsInHistory() throws Exception {
        AppHost host = new AppHost().startSignedIn().menu("Gated Parking");
        host.current(GatedParkingEntryActivity.class);
        assertTrue(host.texts().toString(), host.texts().contains("Payment connected: Visa-1111"));
        // Reads the code from the image the way a gate scanner would.
        String entryCode = qr(host.view(R.id.gatedQrCode));
        assertTrue(entryCode, entryCode.startsWith("SAVGATE:"));

        // The server matches the code at zone 902's gate and returns an entry id; the assertion
        // treats 0 as no match.
        int entryId = AppHost.server().gateEntry("902", entryCode);
        assertNotEquals(0, entryId);
        // The gate's PubNub message, not the server call, is what moves the app to the session
        // screen.
        gate(host, "entry", entryId).current(SessionActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("State St Garage (Zone 902)", "Exit Garage")));

        host.click(R.id.btnExitGarage).current(GatedParkingExitActivity.class);
        String exitCode = qr(host.view(R.id.gatedQrCode));
        // Exit shows a fresh code, and the server must still resolve it to the same entry.
        assertNotEquals(entryCode, exitCode);
        assertEquals(entryId, AppHost.server().gateExit("902", exitCode));
        gate(host, "exit", entryId).current(ParkerHistoryActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Gated", "Zone 902", "902 - State St Garage", "Ended")));

        host.playServices(RECEIVE, push("gated_end_session", "Thanks for parking", "Your garage session has ended."));
        assertTrue(host.texts().toString(), host.texts().contains("Your garage session has ended."));
        ok(host).current(ParkerHistoryActivity.class);
        // After OK no other dialog is left, so the push raised a single alert.
        assertEquals(null, host.dialog());
    }

    @Test
    public void qrEntryWithoutCardAsksForOneFirst() throws IOException {
        // An empty card list sends the parker to add a card before any QR code is shown.
        AppHost host = startSignedInWith("cards", "[]").menu("Gated Parking");
        host.current(CardUpdateActivity.class);
    }

    @Test
    public void fastPassReadinessSessionAndEndWhileAppIsClosed() {
        AppHost host = new AppHost().startSignedIn().menu("FastPass");
        host.current(FastPassActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("FastPass set-up is complete.",
                "Wallet funded by Visa ending in 1111. Balance: $25.00", "ABC1234 (GA) - Blue Civic")));
        // The wallet and vehicle buttons each open their own screen, and back returns to FastPass.
        host.click(R.id.fastPassWalletButton).current(ZoneCashDetailActivity.class);
        host.back().click(R.id.fastPassVehiclesButton).current(VehicleListActivity.class);
        host.back();

        int entryId = AppHost.server().plateEntry("101", "ABC1234");
        host.playServices(RECEIVE, push("fastpass_start_session", "FastPass", "Parking started for ABC1234."));
        ok(host).current(SessionActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Broughton St (Zone 101)", "GA ABC1234")));

        // Closing first means the end-of-session push arrives with no screen open; tapping its
        // notification must then open history.
        host.close();
        assertEquals(entryId, AppHost.server().plateExit("ABC1234"));
        host.playServices(RECEIVE, push("fastpass_end_session", "FastPass", "Parking ended for ABC1234."));
        host.tapNotification().current(ParkerHistoryActivity.class);
    }

    @Test
    public void permitSiteFromMenuAndFromAZoneWithPermits() {
        AppHost host = new AppHost().startSignedIn().menu("Permits");
        host.current(PermitActivity.class);
        // The permit site is loaded with the parking-app request flag in its query.
        assertEquals("https://savannah.rmcpay.invalid?parkingapprequest=1", shadowOf((WebView) host.view(R.id.permitWebView)).getLastLoadedUrl());
        String site = host.page(R.id.permitWebView);
        assertTrue(site, site != null && site.contains("Residential permits"));
        // Back from permits returns to ZoneActivity, the screen the menu was opened from.
        host.back().current(ZoneActivity.class);

        host.menu("New Parking Session").current(ZoneActivity.class);
        host.type(R.id.zoneTextBox, "140").click(R.id.nextButton);
        pick(host, R.id.vehicleList, 0);
        host.current(DurationShortcutActivity.class);
        host.click(R.id.permitButton).current(PermitActivity.class);
        // When reached from the duration screen, the permit page shows a back button that returns
        // there.
        assertEquals(View.VISIBLE, host.view(R.id.backButton).getVisibility());
        host.click(R.id.backButton).current(DurationShortcutActivity.class);
    }

    @Test
    public void citationNotFoundByNumberButFoundByScanOpensPaymentPage() {
        AppHost host = new AppHost().startSignedIn().menu("Pay Citation");
        host.current(PayCitationActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Search by citation number", "Search by licence plate", "Georgia")));

        host.type(R.id.citation_number, "SV999999").click(R.id.searchButton);
        assertTrue(host.texts().toString(), host.texts().contains("No open citations match your search."));
        // Clearing the field makes sure the number checked after the scan comes from the scan.
        host.dialogClick(R.id.btnOk).type(R.id.citation_number, "");

        host.click(R.id.scanButton).current(CaptureActivity.class);
        host.cameraSees("SV100234", BarcodeFormat.CODE_128).current(PayCitationActivity.class);
        assertEquals("SV100234", ((TextView) host.view(R.id.citation_number)).getText().toString());
        // Idling the main looper for a second lets a delayed page load run before the WebView is
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView page = host.view(R.id.pay_citation_webview);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The query carries the scanned ticket number, and the prefix check ignores the parameters
        // after it.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(
                "https://savannah.rmcpay.invalid/#results?parkingapprequest=1&ticketnumber=SV100234&"));

        // the page talks to the app through its JavaScript bridge
        WebAppInterface bridge = (WebAppInterface) shadowOf(page).getJavascriptInterface("PPInApp");
        // The bridge is called from the test thread; settle lets the header change reach the
        // screen.
        bridge.setHeading("Citation SV100234");
        host.settle();
        assertEquals("Citation SV100234", ((TextView) host.view(R.id.viewHeader)).getText().toString());
        bridge.doneWithTicketing();
        // the menu's screen was the only one: the app closes
        assertEquals(null, host.settle().current());
    }

    /** Starts signed in against a stand-in whose data file has this top-level entry replaced. */
    private AppHost startSignedInWith(String key, String json) throws IOException {
        // The default data path is used when the property is unset.
        Path source = Paths.get(dataFile != null ? dataFile : "stubs/backend/data.json");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(source), StandardCharsets.UTF_8)).getAsJsonObject();
        // Gson's add replaces an existing member of the same name, so for example ("cards", "[]")
        // leaves the parker with no cards.
        data.add(key, JsonParser.parseString(json));
        Path file = Files.createTempFile("standin-data", ".json");
        // The copy is removed when the JVM exits.
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before the host is started, so the app that starts next is given
        // this file.
        System.setProperty("standin.data", file.toString());
        return new AppHost().startSignedIn();
    }

    private static void pick(AppHost host, int listId, int position) {
        ListView list = host.view(listId);
        // getView with a null convertView builds a fresh row for the click, and the adapter
        // supplies the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // settle lets the screen the click leads to come up before the caller checks it.
        host.settle();
    }

    private static String dialogText(AppHost host) {
        // Throws NullPointerException if no dialog is showing.
        return ((TextView) host.dialog().findViewById(R.id.message)).getText().toString();
    }

    /** The gate's message on the installation's PubNub channel, published with the operator's keys. */
    private static AppHost gate(AppHost host, String type, int entryId) throws Exception {
        // The channel is specific to this installation; entryId 42 with type "entry" publishes
        // {"parkerentry":"42","type":"entry"}, and the empty Callback ignores the result.
        new Pubnub("pub-c-savannah-512", "sub-c-savannah-512").publish("savannah-gates-" + Utils.getInstallationId(),
                new JSONObject().put("parkerentry", String.valueOf(entryId)).put("type", type), new Callback() { });
        // Publishing is asynchronous, so the sleep gives the message time to arrive before the
        // host settles.
        Thread.sleep(200);
        return host.settle();
    }

    private static Bundle push(String action, String title, String message) {
        Bundle data = new Bundle();
        // The keys mirror a push message: sender, the action the app dispatches on, and the
        // alert's title and body.
        data.putString("from", "gcm-sender");
        data.putString("action", action);
        data.putString("ppnotification_title", title);
        data.putString("ppnotification", message);
        return data;
    }

    /** OK on the push message's alert. */
    private static AppHost ok(AppHost host) {
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cast fails if the current dialog is not an AlertDialog.
        return host.settle();
    }

    /** The text of the QR code an ImageView shows, read as a gate's scanner reads it. */
    private static String qr(ImageView view) throws Exception {
        // Assumes the view holds a BitmapDrawable; any other drawable fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Fills pixels as ARGB ints, row by row, with a stride of one bitmap width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // the code is drawn on a transparent background: the screen behind it is white
            pixels[i] = (pixels[i] >>> 24) < 128 ? 0xFFFFFFFF : pixels[i];
        }
        // HybridBinarizer turns the luminance into black and white for the reader.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        // PURE_BARCODE tells the reader the image holds only the code; an unreadable image makes
        // decode throw, hence throws Exception.
        return new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
