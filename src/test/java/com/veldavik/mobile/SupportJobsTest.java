/*
 * Drives the app's menu, help, chat, log report, push, connectivity, version, rating and
 * whitelabel paths through AppHost. Tests check shown texts, opened screens and the intents the
 * app hands to other apps, which are collected in host.external. Chat tests put a PubNub client on
 * the support channel whose callback fills a thread-safe list, and until settles the host
 * repeatedly until a condition holds or 10 s pass. After each test, Whitelabel's static
 * home-screen settings and the uploads property are reset, and TemporaryFolder gives each test a
 * fresh directory.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.veldavik.mobile.activity.ChatActivity;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.HelpActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.OptionsActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.SendLogReportActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.activity.home.GoParkCityHomeActivity;
import com.veldavik.mobile.activity.home.ParkRightHomeActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    /**
     * Fresh directory per test; the log report test points uploads into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetFlavour() {
        // Whitelabel is static: what another flavour's launcher sets must not reach other tests.
        Whitelabel.setHasHomeActivity(false);
        Whitelabel.setHasHomeActivityClass(null);
        // Set only by the log report test, and cleared so it does not carry into later tests.
        System.clearProperty("standin.uploads");
    }

    @Test
    public void menuShowsTheOperatorsConfigurationAndOpensEachScreen() {
        AppHost host = new AppHost().startSignedIn();

        // The full menu for the signed-in operator configuration, in order. Section headers are in
        // capitals and two empty labels come at the end.
        assertEquals(Arrays.asList("PARKING", "New Parking Session", "Find Parking", "Scan Ticket", "Gated Parking",
                "FastPass", "Parking History", "Pay Citation", "Permits", "SETTINGS", "Profile", "Payment", "Options", "Wallet",
                "Family Account", "Vehicles", "LINKS", "Pay a parking citation online", "Renew a residential permit",
                "TRANSIT", "CAT Transit", "HELP", "Help", "Chat Support", "Send Report", "FAQ", "Terms of Use",
                "Privacy Policy", "Log Out", "", ""),
                menuLabels(host));
        // LinkedHashMap keeps insertion order, so Chat Support is opened last, and its dialog is
        // the one declined after the loop.
        Map<String, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put("Find Parking", ParkingMapActivity.class);
        screens.put("Scan Ticket", GatedScanTicketActivity.class);
        screens.put("Gated Parking", GatedParkingEntryActivity.class);
        screens.put("FastPass", FastPassActivity.class);
        screens.put("Parking History", ParkerHistoryActivity.class);
        screens.put("Pay Citation", PayCitationActivity.class);
        screens.put("Profile", ProfilePreviewActivity.class);
        screens.put("Payment", CardPreviewActivity.class);
        screens.put("Options", OptionsActivity.class);
        screens.put("Wallet", ZoneCashDetailActivity.class);
        screens.put("Family Account", FamilyAccountSelectActivity.class);
        screens.put("Vehicles", VehicleListActivity.class);
        screens.put("Help", HelpActivity.class);
        screens.put("Send Report", SendLogReportActivity.class);
        screens.put("FAQ", FAQActivity.class);
        screens.put("Terms of Use", TermsActivity.class);
        screens.put("Privacy Policy", PrivacyActivity.class);
        screens.put("New Parking Session", ZoneActivity.class);
        screens.put("Chat Support", ChatActivity.class);
        for (Map.Entry<String, Class<? extends Activity>> screen : screens.entrySet()) {
            // Each label is opened from the menu of whichever screen is current.
            host.menu(screen.getKey());
            host.current(screen.getValue());
        }
        // declining the chat leaves it for zone entry; a link opens in the browser
        host.dialogClick(R.id.btnCancel).current(ZoneActivity.class);
        host.menu("Pay a parking citation online");
        // A link item hands the browser an intent with the page URL on the host's server.
        assertEquals(page("citations"), last(host.external).getDataString());
        host.menu("Log Out").current(LoginActivity.class);
    }

    @Test
    public void withoutConfigurationTheDefaultMenuShowsLoggedOutItemsAndTheTransitLink() {
        // An empty configuration setting makes the app fall back to its default menu, shown signed
        // out.
        AppHost host = new AppHost().setting("whitelabel_sidemenu_configuration", "").start();

        host.current(WelcomeActivity.class);
        // Signed out, the default menu shows fewer items, with Log In in place of Log Out.
        assertEquals(Arrays.asList("PARKING", "Pay Citation", "TRANSIT", "CAT Transit", "HELP", "Help", "Send Report",
                "FAQ", "Terms of Use", "Privacy Policy", "Log In", "", ""), menuLabels(host));
        // the transit app is not installed: its store page opens; once installed, the app itself
        host.menu("CAT Transit");
        // With the package not installed, the transit item opens its store page.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.cattransit", last(host.external).getDataString());
        PackageInfo transit = new PackageInfo();
        transit.packageName = "org.example.cattransit";
        // Installs the package and registers a launcher activity for it, so a launch intent for
        // that package resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(transit);
        ResolveInfo launcher = activity("org.example.cattransit", "org.example.cattransit.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.cattransit"), launcher);
        host.menu("CAT Transit");
        // Now the intent targets the app's launcher activity by component.
        assertEquals("org.example.cattransit.MainActivity", last(host.external).getComponent().getClassName());
        host.menu("Log In").current(WelcomeActivity.class);
    }

    @Test
    public void helpHubCallsFixesASessionAndShowsTheFaqTermsAndPrivacyPages() {
        AppHost host = new AppHost().startSignedIn();
        // Registers a dialer for ACTION_DIAL on the help number so the call intent resolves.
        ResolveInfo dialer = activity("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+19125550100")), dialer);

        host.menu("Help");
        assertTrue(host.texts().containsAll(Arrays.asList("Fix a Session", "Dispute a Ticket", "Call Us", "Chat Support",
                "FAQ", "Send Report", "Version 4.0.6")));
        // Call Us hands the dialer the tel: URI.
        host.click(R.id.callButtonView);
        assertEquals(Intent.ACTION_DIAL, last(host.external).getAction());
        assertEquals("tel:+19125550100", last(host.external).getDataString());
        host.click(R.id.faqButtonView);
        // FAQ loads the host server's faq page into its WebView.
        assertEquals(page("faq"), loadedUrl(host, R.id.faqWebView));
        host.back().current(HelpActivity.class);
        // Fix a Session asks for confirmation, then opens parking history.
        host.click(R.id.fixSessionView).dialogClick(R.id.btnOk).current(ParkerHistoryActivity.class);
        host.menu("Terms of Use");
        // Terms and Privacy are both checked through the termsWebView id on their screens.
        assertEquals(page("terms"), loadedUrl(host, R.id.termsWebView));
        host.menu("Privacy Policy");
        assertEquals(page("privacy"), loadedUrl(host, R.id.termsWebView));
    }

    @Test
    public void chatReachesSupportShowsTheReplyAndEmailsTheTranscriptAfterSilence() throws Exception {
        AppHost host = new AppHost().startSignedIn();
        // Copy-on-write because PubNub's callback thread adds to the list while the test thread
        // reads it.
        List<JSONObject> atSupport = new CopyOnWriteArrayList<>();
        Pubnub support = supportListeningInto(atSupport);
        try {
            host.menu("Help").click(R.id.chatRequestButtonView).dialogClick(R.id.btnOk);
            // The request reaches support as chat_request from user 1001.
            until(host, () -> atSupport.size() == 1);
            assertEquals("chat_request", atSupport.get(0).getString("publish_type"));
            assertEquals("1001", atSupport.get(0).getString("from_user_id"));
            // Until support answers, the chat shows Connecting….
            assertTrue(host.texts().contains("Connecting…"));

            // Support accepts, addressed to parker 1001.
            support.publish("savannah-support", toParker("chat_accepted", null), new Callback() { });
            until(host, () -> host.texts().contains("You are now connected to a support agent."));
            // Dismisses the connected notice before typing.
            host.dialogClick(R.id.btnOk);
            host.type(R.id.messageTextField, "My session shows the wrong zone").click(R.id.sendChatButton);
            support.publish("savannah-support", toParker("chat_message", "We will move it to zone 101"), new Callback() { });
            until(host, () -> host.texts().contains("We will move it to zone 101"));
            // The parker's own message stays in the chat beside the reply.
            assertTrue(host.texts().contains("My session shows the wrong zone"));

            // chat_support_noresponse_timeout_in_secs passes with no word from either side
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
            // Idling past the timeout makes the app close the chat, tell the parker, and publish
            // chat_end to support.
            until(host, () -> host.texts().contains("This chat has expired. A transcript was sent to your email address."));
            until(host, () -> "chat_end".equals(last(atSupport).optString("publish_type")));
        } finally {
            support.unsubscribeAllChannels();
        }
    }

    @Test
    public void leavingAChatWithBackEndsItOnce() throws Exception {
        AppHost host = new AppHost().startSignedIn();
        List<JSONObject> atSupport = new CopyOnWriteArrayList<>();
        Pubnub support = supportListeningInto(atSupport);
        try {
            host.menu("Help").click(R.id.chatRequestButtonView).dialogClick(R.id.btnOk);
            until(host, () -> atSupport.size() == 1);
            // Back on the chat asks whether to leave, and OK ends it.
            host.back().dialogClick(R.id.btnOk);
            until(host, () -> "chat_end".equals(last(atSupport).optString("publish_type")));
            // a message of support's own arrives after anything else the app sent
            support.publish("savannah-support", toParker("chat_message", "marker"), new Callback() { });
            // Support's own marker arrives after the app's messages, so once it is in the list,
            // any second chat_end would already be there too.
            until(host, () -> "marker".equals(last(atSupport).optString("message")));
            // chat_request, one chat_end and the marker make 3 entries, so leaving published
            // chat_end only once.
            assertEquals(3, atSupport.size());
            assertFalse(host.current() instanceof ChatActivity);
        } finally {
            support.unsubscribeAllChannels();
        }
    }

    @Test
    public void logReportNeedsADescriptionAndUploadsItWithTheLog() throws Exception {
        // Uploads go to the temporary folder; the property is set before the host starts.
        System.setProperty("standin.uploads", folder.getRoot().getPath());
        AppHost host = new AppHost().startSignedIn();

        host.menu("Send Report").click(R.id.sendReportButton);
        assertTrue(host.texts().toString(), host.texts().contains("Please describe the problem."));
        // Without a description nothing is uploaded.
        assertEquals(0, folder.getRoot().list().length);
        host.dialogClick(R.id.btnOk).type(R.id.commentsText, "The map froze on zone 101").click(R.id.sendReportButton);

        assertTrue(host.texts().contains("Thank you. Your report has been sent."));
        // The comment box is cleared once the report is sent.
        assertEquals("", host.<TextView>view(R.id.commentsText).getText().toString());
        String report = upload("report.txt");
        // The report opens with the phone details header and ends with the typed description under
        // its own header.
        assertTrue(report, report.startsWith("PHONE DETAILS\n") && report.endsWith("ISSUE DESCRIPTION\nThe map froze on zone 101"));
        // parkerid.txt holds the signed-in parker's id.
        assertEquals("1001", upload("parkerid.txt"));
        // The uploaded log records requests made to the host's server, such as the parker status
        // call.
        assertTrue(upload(".log").contains("Request: http://" + AppHost.server().hostPort() + "/api/parkerstatus2"));
    }

    @Test
    public void pushRegistersAtLoginAndOnTokenRefreshAndShowsAMessageInTheForeground() {
        AppHost host = new AppHost().startSignedIn();
        // Signing in registers for push.
        assertTrue(AppData.getBoolean("REGISTERED_FOR_PUSH"));
        AppData.setBoolean("REGISTERED_FOR_PUSH", false);
        // With the flag cleared, a token refresh intent must register again.
        host.playServices("com.google.android.gms.iid.InstanceID", null);
        assertTrue(AppData.getBoolean("REGISTERED_FOR_PUSH"));

        // A message delivered while the app is in the foreground.
        host.playServices("com.google.android.c2dm.intent.RECEIVE", operatorMessage());

        // It is shown as a dialog over the current screen, and no notification is posted.
        host.current(ZoneActivity.class);
        assertTrue(host.texts().containsAll(Arrays.asList("Street sweeping", "Move your car before 8 AM.", "OK")));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushInTheBackgroundPostsANotification() {
        // home() sends the app to the background before the message arrives.
        AppHost host = new AppHost().startSignedIn().home();

        host.playServices("com.google.android.c2dm.intent.RECEIVE", operatorMessage());

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("Street sweeping", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Move your car before 8 AM.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent targets the session screen.
        assertEquals(SessionActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // Nothing about the message is shown inside the app itself.
        assertFalse(host.texts().contains("Street sweeping"));
    }

    @Test
    public void noConnectionScreenOpensSettingsAndGoesBackOnceTheNetworkIsUp() {
        AppHost host = new AppHost().startSignedIn();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device appear offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Submitting a zone while offline raises a dialog whose OK leads to the no-connection
        // screen.
        host.type(R.id.zoneTextBox, "101").click(R.id.nextButton).dialogClick(R.id.btnOk);
        host.current(NoConnectionActivity.class);
        assertEquals(List.of("No internet connection", "Network Settings", "Try Again"), host.texts());
        host.click(R.id.settingsButton);
        // Network Settings opens the system wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, last(host.external).getAction());
        // Try Again while still offline stays on the same screen.
        host.click(R.id.tryAgainButton).current(NoConnectionActivity.class);
        // Back does not leave it either.
        host.back().current(NoConnectionActivity.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, Try Again returns to zone entry.
        host.click(R.id.tryAgainButton).current(ZoneActivity.class);
    }

    @Test
    public void offlineAtTheStartTryAgainRestartsTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline before the app starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AppHost host = new AppHost().start().dialogClick(R.id.btnOk);
        // the launcher keeps no history, so the no-connection screen is the task's root
        host.current(NoConnectionActivity.class);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, Try Again restarts the app, which ends on the welcome screen.
        host.click(R.id.tryAgainButton).current(WelcomeActivity.class);
    }

    @Test
    public void anAppOlderThanTheOperatorsMinimumVersionOpensTheStore() {
        // A minimum of 4,0,7 is above the app's 4.0.6 (the version Help shows), so the start opens
        // the store and no screen stays current.
        AppHost host = new AppHost().setting("android_minversion", "4,0,7").start();

        assertNull(host.current());
        assertEquals(page("store"), last(host.external).getDataString());

        // the same version as the minimum passes
        new AppHost().setting("android_minversion", "4,0,6").start().current(WelcomeActivity.class);
    }

    @Test
    public void secondParkAsksToRateTheAppAndTheSessionJoinsTheMenu() {
        // this phone has parked once before
        AppData.setInt("NUMBER_OF_TIMES_PARKED", 1);
        AppHost host = new AppHost().startSignedIn();
        host.type(R.id.zoneTextBox, "102").click(R.id.nextButton);
        tapFirst(host, R.id.vehicleList);
        host.click(R.id.duration_next_btn).click(R.id.ccButton);
        tapFirst(host, R.id.cardList);
        host.dialogClick(R.id.btnOk).current(SessionActivity.class);

        // On this second park, the rate prompt shows over the session screen.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Rate This App",
                "Enjoying the app? Please take a moment to rate it.", "Remind Me Later")));
        // Rating opens the store page and records RATED_THE_APP.
        host.dialogClick(R.id.btnOk);
        assertEquals(page("store"), last(host.external).getDataString());
        assertTrue(AppData.getBoolean("RATED_THE_APP"));

        // The active session now appears as a menu item, reached here from Help.
        host.menu("Help").menu("Active Session").current(SessionActivity.class);
        assertTrue(host.texts().toString(), host.texts().contains("River St (Zone 102)"));
    }

    @Test
    public void otherFlavoursHomeScreensOpenWhenWhitelabelNamesThem() {
        // Whitelabel is static, so these settings reach every host started in this test;
        // resetFlavour clears them afterwards.
        Whitelabel.setHasHomeActivity(true);
        Whitelabel.setHasHomeActivityClass(ParkRightHomeActivity.class);
        AppHost host = new AppHost().start();

        host.current(ParkRightHomeActivity.class);
        host.click(R.id.tutorialButton).current(ParkingMapActivity.class);
        assertTrue(host.texts().containsAll(Arrays.asList("Swipe to see the next step.", "Tap Close to leave the tutorial.")));
        host.click(R.id.tutorialCloseButton).current(ParkRightHomeActivity.class);

        // Only the class changes; the home-activity flag set above stays true.
        Whitelabel.setHasHomeActivityClass(GoParkCityHomeActivity.class);
        host = new AppHost().start();
        host.current(GoParkCityHomeActivity.class);
        // Sign Up / Log In asks first, then opens the login method choice.
        host.click(R.id.signUpLogInButton).dialogClick(R.id.btnOk).current(LoginMethodActivity.class);
    }

    private static List<String> menuLabels(AppHost host) {
        // Reads the menu list from the current screen's layout.
        ListView list = host.current().findViewById(R.id.menu_listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter rather than reading the list's children, so rows
            // that are not laid out are included too.
            View row = list.getAdapter().getView(i, null, list);
            // Header rows are a bare TextView; item rows hold their label under menu_label.
            TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.menu_label);
            labels.add(label.getText().toString());
        }
        return labels;
    }

    /**
     * A ResolveInfo naming one activity, for registering with the package manager shadow.
     */
    private static ResolveInfo activity(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    private static void tapFirst(AppHost host, int listId) {
        ListView list = host.view(listId);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        host.settle();
    }

    /** A support agent's client on the support channel, collecting what arrives there. */
    private static Pubnub supportListeningInto(List<JSONObject> atSupport) throws Exception {
        // Client with the keys shown. Subscribing to the support channel collects every message
        // published there, the app's and the client's own.
        Pubnub support = new Pubnub("pub-c-savannah-512", "sub-c-savannah-512");
        support.subscribe("savannah-support", new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                // Each message must arrive as a JSONObject; any other type fails this cast inside
                // the callback.
                atSupport.add((JSONObject) message);
            }
        });
        return support;
    }

    private static <T> T last(List<T> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    private static String page(String name) {
        // Pages are served by the host's server under /pages/.
        return "http://" + AppHost.server().hostPort() + "/pages/" + name;
    }

    private static String loadedUrl(AppHost host, int webViewId) {
        // The last URL the WebView was asked to load.
        return shadowOf(host.<WebView>view(webViewId)).getLastLoadedUrl();
    }

    /** Settles the host until the condition holds (messages cross the PubNub stand-in's own thread). */
    private static void until(AppHost host, BooleanSupplier condition) {
        // The 10 s deadline uses the wall clock because PubNub messages arrive on another thread
        // and do not follow the looper's clock.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails with the current texts once the deadline passes.
            assertTrue("timed out; texts: " + host.texts(), System.currentTimeMillis() < deadline);
            host.settle();
        }
    }

    private static JSONObject toParker(String type, String message) throws Exception {
        // Addresses parker 1001 as a user. The message field is added only when one is given.
        JSONObject json = new JSONObject().put("publish_type", type).put("to_user_id", "1001").put("to_user_type", "user");
        return message == null ? json : json.put("message", message);
    }

    private String upload(String suffix) throws Exception {
        // Returns the first file whose name ends with suffix. listFiles has no set order, so each
        // suffix should match only one file.
        for (File file : folder.getRoot().listFiles()) {
            if (file.getName().endsWith(suffix)) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        // Lists the folder's files when none matches.
        throw new AssertionError("no upload *" + suffix + " in " + Arrays.toString(folder.getRoot().list()));
    }

    private static Bundle operatorMessage() {
        // Push payload: ppnotification_title and ppnotification are the title and text the tests
        // expect to see.
        Bundle data = new Bundle();
        data.putString("from", "100000000000");
        data.putString("ppnotification_title", "Street sweeping");
        data.putString("ppnotification", "Move your car before 8 AM.");
        return data;
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far.
        return shadowOf(manager).getAllNotifications();
    }
}
