/*
 * Shows details for the current parking zone and loads extra HTML for it from the API into a
 * WebView. Most whitelabels fill the fields from the session's zone. One whitelabel fills them
 * from an availability item instead, either the session's item or a bundled tutorial mock. Whether
 * that item is set decides which API path, zone-check parameters and coordinates are used. The
 * HTML is fetched on a background thread and handed to the UI thread. Buttons let the user select
 * the zone through a zone check, open map directions, or toggle the item's favorite state.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPButton;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfoActivity extends PActivity {

    /**
     * The zone is always read from the session, even when the availability item drives the screen.
     */
    private PZone zone;
    /**
     * Set only in the item-based branch. When it is non-null, it takes priority in the content
     * URL, the zone check and the directions.
     */
    private AvailabilityZoneItem availabilityZoneItem;
    /**
     * Null until web content arrives, so the lifecycle forwarding below skips it until then.
     */
    private WebView zoneInfoWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_info);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (zoneInfoWebView != null) {
            // Forwarding the resume to the WebView restarts what its onPause stopped.
            zoneInfoWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onPause();
        }

        super.onPause();
    }

    private void initComponents() {
        zone = Session.getZone();
        // The whitelabel id picks which set of zone info fields is built.
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            buildParkRightZoneInfoOptions();
        } else {
            buildDefaultZoneInfoOptions();
        }

        // The content fetch starts after either branch, so it can see whether availabilityZoneItem
        // was set.
        getWebViewContent();
    }

    private void buildDefaultZoneInfoOptions() {
        if (isSingleSpaceZone()) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zi_space_title));
        }

        ((TextView) findViewById(R.id.zoneName)).setText(zone.getName());
        ((TextView) findViewById(R.id.zoneOperator)).setText(Strings.get(R.string.zi_operator_label,
                zone.getOperatorName()));

        ((TextView) findViewById(R.id.zoneNumber)).setText(Strings.get(R.string.zi_zone_number_label,
                zone.getZoneNumber()));

        final String city = zone.getCity();
        final String state = zone.getStateAbbreviation();

        // City and state must each be non-null, non-empty and not the literal text "null".
        // Otherwise the address line stays in its layout state.
        if (city != null && !city.isEmpty() && !city.equals("null") && state != null
                && !state.isEmpty() && !state.equals("null")) {

            final TextView address = (TextView) findViewById(R.id.zoneAddress);
            address.setText(Strings.get(R.string.zi_address_label, city, state));
            address.setVisibility(View.VISIBLE);
        }

        // The contact number is formatted with the operator's country code, and any missing result
        // falls back to the N/A text.
        String phoneNumber = PhoneNumberUtils.formatPhoneNumber(
                zone.getContactNumber(), Whitelabel.getOperatorSettings().getString("country_iso_code"));
        if (phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.equals("null")) {
            phoneNumber = Strings.get(R.string.na);
        }
        ((TextView) findViewById(R.id.zoneContact)).setText(Strings.get(
                R.string.zi_phone_number_label,
                phoneNumber));

        final String occupancy = getOccupancyText();
        // An empty string means the occupancy method gave nothing to show, so the line stays
        // hidden.
        if (!"".equals(occupancy)) {
            final TextView occupancyText = (TextView) findViewById(R.id.zoneOccupancy);
            // The placeholder is replaced as plain text, so the occupancy value, whether a count
            // or a phrase, is inserted as it is.
            occupancyText.setText(Strings.get(R.string.zi_occupied_spaces).replace("%1$s", occupancy));
            occupancyText.setVisibility(View.VISIBLE);
        }

        // Any negative count hides the line, while 0 is still shown.
        if (zone.getAvailableSpaces() > -1) {
            final TextView availableSpaces = (TextView) findViewById(R.id.zoneAvailableSpaces);
            availableSpaces.setText(Strings.get(R.string.zi_available_spaces, zone.getAvailableSpaces()));
            availableSpaces.setVisibility(View.VISIBLE);
        }

        if (zone.getFreeFormInfo() != null && !zone.getFreeFormInfo().equals("") && !zone.getFreeFormInfo()
                .equals("null")) {
            final TextView freeFormInfo = (TextView) findViewById(R.id.zoneFreeFormInfo);
            freeFormInfo.setText(Strings.get(zone.getFreeFormInfo()));
            freeFormInfo.setVisibility(View.VISIBLE);
        }

        final PPButton selectZoneButton = (PPButton) findViewById(R.id.selectZoneButton);
        // Zone type "1" relabels the select button with the scan-ticket text.
        if (zone.getZoneTypeId().equals("1")) {
            selectZoneButton.setText(Strings.get("zi_scan_ticket_button_text"));
        }

        // The select button is removed for zones that are not mobile, or when the caller disabled
        // zone selection.
        if (zone.getMobile() == 0 || activityParams.getBoolean("disableZoneSelect", false)) {
            selectZoneButton.setVisibility(View.GONE);
        }

        // Directions need both the get-directions setting and the find-parking setting to be
        // enabled.
        if (!zone.getOperatorSettings().isGetDirectionsEnabled() || !zone.getOperatorSettings().isFindParkingEnabled()) {
            findViewById(R.id.getDirectionsButton).setVisibility(View.GONE);
        }

        // The same operator flag also clears the WebView margins once content loads.
        if (zone.getOperatorSettings().isHideZoneInfoOptionsEnabled()) {
            findViewById(R.id.zoneInfoItemsContainer).setVisibility(View.GONE);
        }
    }

    private void buildParkRightZoneInfoOptions() {
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // In the tutorial flow the item comes from a bundled raw resource instead of the
                // session.
                availabilityZoneItem = new AvailabilityZoneItem(new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_zone_info)));
            } catch (Exception e) {
                // do nothing
            }
        } else {
            availabilityZoneItem = (AvailabilityZoneItem)Session.getZoneItem();
        }

        ((TextView) findViewById(R.id.zoneName)).setText(availabilityZoneItem.getZoneName());
        // The tutorial always shows the favorite icon as enabled.
        if (availabilityZoneItem.isFavorited() || activityParams.getBoolean("tutorialFlow", false)) {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_enabled);
        } else {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_disabled);
        }

        if (availabilityZoneItem.isPaid()) {
            findViewById(R.id.payButton).setVisibility(View.VISIBLE);
        }
    }

    private void getWebViewContent() {
        // The network request runs off the UI thread, and any view work happens only after
        // initZoneInfoWebView posts to the UI thread.
        new Thread(() -> {
            try {
                String url = PRestService.getApiBaseUrl();
                // For example, zone id 12 with operator 3 gives the path
                // "getzoneinfowebviewcontent?zoneid=12&operator_id=3", with the space number
                // appended for single-space zones. The interface, installation id and locale are
                // then added to both forms of the URL.
                if (availabilityZoneItem != null) { // for Parkopedia garages/spaces
                    url += "getparkopediaspaceinfo?operatorId=" + Whitelabel.getId() + "&parkopedia_id="
                            + availabilityZoneItem.getParkopediaId();
                } else {
                    url += "getzoneinfowebviewcontent?zoneid=" + zone.getZoneId() + "&operator_id="
                            + zone.getOperatorId();
                    if (isSingleSpaceZone()) {
                        url += "&spacenumber=" + zone.getSingleSpaceNumber();
                    }
                }
                url += "&interface=android&app_uuid=" + Utils.getInstallationId() + "&locale="
                        + LocaleUtils.getLocale();

                HttpResponse response = (new DefaultHttpClient()).execute(new HttpGet(url));
                String responseString = convertInputStreamToString(response.getEntity().getContent());
                // An empty body leaves the WebView untouched, and zoneInfoWebView stays null.
                if (responseString.length() > 0) {
                    initZoneInfoWebView(responseString);
                }
            } catch (Exception ex) {
                // Do nothing - this is a best effort
            }
        }).start();
    }

    /**
     * Returns "" for a null stream, and otherwise joins the lines with no separators between them.
     * For example, the lines "<p>a" and "b</p>" become "<p>ab</p>". The stream is closed even if a
     * read fails.
     */
    private static String convertInputStreamToString(final InputStream inputStream)
            throws IOException {
        if (inputStream == null) {
            return "";
        }

        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } finally {
            inputStream.close();
        }
        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initZoneInfoWebView(final String responseString) {
        // All WebView setup runs on the UI thread because the caller is the background fetch
        // thread.
        runOnUiThread(() -> {
            zoneInfoWebView = (WebView) findViewById(R.id.zoneInfoWebView);

            if (shouldRemoveWebViewMargins()) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                zoneInfoWebView.setLayoutParams(layoutParams);
            }

            zoneInfoWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    // The view is made visible only when the page finishes loading.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                               final SslError error) {
                    // SSL errors are left to the default WebViewClient handling.
                    super.onReceivedSslError(view, handler, error);
                }
            });

            zoneInfoWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(final WebView webview, final String url, final String message,
                                         final JsResult jsResult) {
                    // JavaScript alerts are shown as a native dialog. Cancelling the result and
                    // returning true tells the WebView that the alert was handled.
                    ViewUtils.alert(MobileApp.getActivityContext(), "", message);

                    jsResult.cancel();
                    return true;
                }
            });

            zoneInfoWebView.getSettings().setJavaScriptEnabled(true);
            zoneInfoWebView.getSettings().setDefaultTextEncodingName("utf-8");
            // A null base URL is passed, and the HTML string is loaded directly as UTF-8.
            zoneInfoWebView.loadDataWithBaseURL(null, responseString, "text/html; charset=utf-8", "UTF-8", null);
        });
    }

    private String getOccupancyText() {
        String result;

        // If the operator gives us number of occupied spaces and the total number of spaces, use that.
        // Otherwise, go with whatever qualitative statement they made.
        switch (zone.getOccupancyInputMethodId()) {
            // For methods 2 and 3, a total of 50 with 12 occupied gives "12". A total of 0 or an
            // occupied count below 0 falls back to the low-occupancy text.
            case "2":
            case "3":
                if (zone.getTotalSpaces() > 0 && zone.getOccupiedSpaces() > -1) {
                    result = "" + zone.getOccupiedSpaces();
                } else {
                    result = Strings.get(R.string.fp_occupancy_low);
                }
                break;
            case "4":
                result = Strings.get(R.string.fp_occupancy_low);
                break;
            case "5":
                result = Strings.get(R.string.fp_occupancy_medium);
                break;
            case "6":
                result = Strings.get(R.string.fp_occupancy_high);
                break;
            // Any other method id yields "", which hides the occupancy line.
            default:
                result = "";
                break;
        }

        return result;
    }

    private boolean isSingleSpaceZone() {
        // Returns false when there is no zone, so callers can use it without their own null check.
        return zone != null && zone.isSingleSpaceZone();
    }

    private boolean shouldRemoveWebViewMargins() {
        return zone != null && zone.getOperatorSettings().isHideZoneInfoOptionsEnabled();
    }

    public void onSelectZoneButtonClick(final View view) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        // Parameter priority: the availability item's zone id first, then a single-space zone's
        // number as "zoneNumber", and otherwise the zone's id.
        PRestService.zoneCheck(
                new HashMap<String, String>() {{
                    if (availabilityZoneItem != null) {
                        put("zoneId", availabilityZoneItem.getZoneId());
                    } else if (isSingleSpaceZone()) {
                        put("zoneNumber", zone.getSingleSpaceNumber());
                    } else {
                        put("zoneId", zone.getZoneId());
                    }
                }},
                response -> {
                    hideSpinner();
                    try {
                        // The zone returned by the server is what gets selected, and the callback
                        // then moves the flow forward.
                        ParkingSessionUtils.selectZone(
                                new PZone(response.getJSONObject("data")),
                                ParkingSessionUtils::navigateForwardAfterSelectZone);
                    } catch (final JSONException e) {
                        // A parse failure is only printed. The indicator has already been hidden,
                        // and no message is shown.
                        ThrowableExtension.printStackTrace(e);
                    }
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response,
                            Strings.get(R.string.zw_error_title),
                            Strings.get(R.string.zw_error_message));
                });
    }

    public void onDirectionsButtonClick(final View view) {
        // The user's location is used without a null check, so a location must be available.
        LatLng userLocation = LocaleUtils.getUserLocation();

        double zoneLatitude, zoneLongitude;
        if (availabilityZoneItem != null) {
            zoneLatitude = availabilityZoneItem.getPosition().latitude;
            zoneLongitude = availabilityZoneItem.getPosition().longitude;
        } else {
            zoneLatitude = zone.getLatitude();
            zoneLongitude = zone.getLongitude();
        }

        // The map directions URL lists the user's position first and the zone's position second,
        // each as "lat,lng".
        Intent intent = new Intent(
                android.content.Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/" + userLocation.latitude
                        + "," + userLocation.longitude + "/" + zoneLatitude + "," + zoneLongitude + "/"));
        startActivity(intent);
    }

    public void onToggleFavorite(final View view) {
        // The icon is redrawn from the item's new favorite state after the toggle.
        availabilityZoneItem.toggleFavorited();
        ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(availabilityZoneItem.isFavorited()
                ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
    }
}
