/*
 * Drives the app under Robolectric from a signed-in start, picking a zone by typed number,
 * recent-zone row, map marker, nearby list, search or zone info, then checks which activity is
 * current and what Session holds. Each test builds its own AppHost, and the helpers act on the
 * current activity's views, calling settle after each action so posted work runs before the next
 * assertion. GPSService keeps the last fix in static fields, so a teardown clears them by
 * reflection after every test. The map helpers advance the main looper's clock before they read
 * the camera or projection.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Session;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Find a zone and start parking, from the app's start up to the screen after the zone. */
@RunWith(RobolectricTestRunner.class)
public class ZoneJobsTest {

    /** The app's process ends with each test: GPSService keeps the last fix in static fields. */
    @After
    public void forgetLocation() throws ReflectiveOperationException {
        // Each named field is looked up on GPSService itself; getDeclaredField throws if a name no
        // longer exists, which fails the teardown instead of leaving a fix behind.
        for (String name : new String[] {"userLatitude", "userLongitude", "accuracy"}) {
            Field field = GPSService.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target works because the fields are static, and writing null needs them to be
            // reference types, since a primitive field would throw IllegalArgumentException.
            field.set(null, null);
        }
    }

    /**
     * A typed zone that needs no space goes straight to the vehicle list, and the header sentence
     * names the zone's number and street.
     */
    @Test
    public void typedPlateZoneOpensTheVehicleList() {
        AppHost host = new AppHost().startSignedIn();
        host.current(ZoneActivity.class);

        // type returns the host, so the click lands on the same screen right after the text is
        // entered.
        host.type(R.id.zoneTextBox, "101").click(R.id.nextButton);

        host.current(VehicleListActivity.class);
        assertEquals("101", Session.getZone().getZoneNumber());
        // The message argument prints every text on screen, so a failure shows what was actually
        // displayed.
        assertTrue(host.texts().toString(), host.texts().contains("Choose the vehicle to park in zone 101 (Broughton St)."));
    }

    /**
     * Recent zones appear as rows on the zone screen, and a zone that needs a space stops on the
     * space screen until one is entered.
     */
    @Test
    public void recentSpaceZoneAsksForTheSpace() {
        AppHost host = new AppHost().startSignedIn();
        host.current(ZoneActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("101", "201", "102")));

        tap(host, "201");
        host.current(SpaceActivity.class);
        assertTrue(host.texts().contains("Parking Zone 201 - City Market Lot"));
        host.click(R.id.nextButton);
        // Next with the space field still empty must raise a dialog, which is closed before the
        // space is typed.
        assertNotNull("empty space", host.dialog());
        host.dialogClick(R.id.btnOk);

        host.type(R.id.spaceTextBox, "47").click(R.id.nextButton);

        // This only checks that the flow left the space screen, not which screen came next.
        assertFalse(host.current() instanceof SpaceActivity);
        assertEquals("201", Session.getZone().getZoneNumber());
        assertEquals("47", Session.getSpaceNumber());
    }

    /**
     * An unknown number keeps the zone screen with an error dialog, a single-space zone skips
     * space entry, and a gated garage leads to ticket scanning.
     */
    @Test
    public void zoneTypesAndUnknownZone() {
        AppHost host = new AppHost().startSignedIn();

        host.type(R.id.zoneTextBox, "999").click(R.id.nextButton);
        host.current(ZoneActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Zone not found", "Zone 999 does not exist.")));
        host.dialogClick(R.id.btnOk);

        // a single-space zone needs no space entry: its own space is checked
        host.type(R.id.zoneTextBox, "601").click(R.id.nextButton);
        // Being on neither the space nor the zone screen means the flow moved on; the space number
        // 12 comes from the zone, since none was typed.
        assertFalse(host.current() instanceof SpaceActivity || host.current() instanceof ZoneActivity);
        assertEquals("12", Session.getSpaceNumber());
        // back returns to the zone screen, which is checked before the next number is typed.
        host.back();

        // a gated garage explains the gate first, then scans the ticket
        host.current(ZoneActivity.class);
        host.type(R.id.zoneTextBox, "901").click(R.id.nextButton);
        assertTrue(host.texts().toString(), host.texts().contains("Gated Parking"));
        host.dialogClick(R.id.btnOk);
        host.current(GatedScanTicketActivity.class);
        assertEquals("901", Session.getZone().getZoneNumber());
    }

    /**
     * The lockout message shows both when the zone is entered and when the space is submitted.
     */
    @Test
    public void lockoutIsShownAndStopsTheSpaceCheck() {
        AppHost host = new AppHost().startSignedIn();

        host.type(R.id.zoneTextBox, "203").click(R.id.nextButton);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Lot closed", "Closed for the parade today.")));
        host.dialogClick(R.id.btnOk);
        host.current(SpaceActivity.class);

        host.type(R.id.spaceTextBox, "5").click(R.id.nextButton);

        assertTrue(host.texts().toString(), host.texts().contains("Lot closed"));
        host.dialogClick(R.id.btnOk);
        host.current(SpaceActivity.class);
        // A null space number shows the second lockout stopped the check before anything was
        // stored in Session.
        assertNull(Session.getSpaceNumber());
    }

    /**
     * A loading zone shows its notice, then a second message, then the vehicle list; the first
     * vehicle opens a form that refuses Continue until its required fields are filled.
     */
    @Test
    public void nonstandardZoneNoticeThenAdditionalInfo() {
        AppHost host = new AppHost().startSignedIn();

        host.type(R.id.zoneTextBox, "103").click(R.id.nextButton);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Loading Zone", "Commercial loading only, 30 minutes at most.")));
        // Cancel on the notice does not stop the flow: the next message appears right after it.
        host.dialogClick(R.id.btnCancel);
        assertTrue(host.texts().toString(), host.texts().contains("Bull St is down to one lane until Friday."));
        host.dialogClick(R.id.btnOk);
        host.current(VehicleListActivity.class);
        pick(host, R.id.vehicleList, 0);
        host.current(AdditionalInfoActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Delivery company", "Goods")));

        tap(host, "Continue");
        assertTrue(host.texts().toString(), host.texts().contains("Please fill in every required field before you continue."));
        host.dialogClick(R.id.btnOk);
        // The first EditText and first Spinner in the form are filled; the spinner's answer is
        // chosen by position.
        ViewGroup form = host.view(R.id.additionalInfoItemsContainer);
        ((EditText) find(form, EditText.class)).setText("Acme Freight");
        ((Spinner) find(form, Spinner.class)).setSelection(2);
        tap(host, "Continue");

        assertFalse(host.current() instanceof AdditionalInfoActivity);
        // The plate comes from the vehicle picked at position 0 of the list.
        assertEquals("ABC1234", Session.getLicensePlateNumber());
        // driver answers (type 3) wait for the session start; session answers (type 1) went now
        assertEquals("[{\"id\":\"82\",\"response\":\"2\"}]", AdditionalInfoItemController.getInstance().getResponseArray().toString());
    }

    /**
     * With location permission granted and the setting on, a simulated fix is stored in AppData
     * and the zones near it are listed.
     */
    @Test
    public void zonesNearTheDeviceLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // setting is chained before startSignedIn, so the value is in place when the zone screen
        // first starts.
        AppHost host = new AppHost().setting("location_based_zone_selection_enabled", "1").startSignedIn();
        host.current(ZoneActivity.class);
        assertEquals("Select Zone", ((TextView) host.view(R.id.viewHeader)).getText().toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.0816);
        fix.setLongitude(-81.0942);
        fix.setAccuracy(8);
        // setTime gives the fix a current timestamp, as a real fix would carry.
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        // settle lets the location callback and the list it loads run before anything is asserted.
        host.settle();

        // The stored latitude is a string and matches the 32.0816 set on the fix.
        assertEquals("32.0816", AppData.getString("LOCATION_BASED_ZONE_SELECTION_LATITUDE"));
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("101", "902", "601")));
        tap(host, "101");
        host.current(VehicleListActivity.class);
        assertEquals("101", Session.getZone().getZoneNumber());
    }

    /**
     * Without the permission the zone screen asks for location, and OK sends the user to the
     * system location settings.
     */
    @Test
    public void zonesNearYouWithoutLocationPermissionAskForLocation() {
        AppHost host = new AppHost().setting("location_based_zone_selection_enabled", "1").startSignedIn();
        host.current(ZoneActivity.class);

        assertTrue(host.texts().toString(), host.texts().contains("Location Required"));
        host.dialogClick(R.id.btnOk);

        // host.external records intents sent outside the app; the last entry is the one just
        // fired.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(host.external.size() - 1).getAction());
        assertFalse(host.texts().contains("101"));
    }

    /**
     * On the map without permission, the camera starts at the operator's default spot, and a
     * marker's info window leads to the zone info screen and then the vehicle list.
     */
    @Test
    public void mapMarkerInfoWindowLeadsToTheZone() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Find Parking");
        host.current(ParkingMapActivity.class);
        // no location permission: the map asks for it and shows the operator's default spot
        assertTrue(host.texts().contains("Location Required"));
        host.dialogClick(R.id.btnCancel);
        // 32.0790 is the default spot's latitude, compared within 1e-6.
        assertEquals(32.0790, map(host).getCameraPosition().target.latitude, 1e-6);

        // The LatLng is where the Broughton St marker is expected to be drawn.
        View window = openInfoWindow(host, "Broughton St", new LatLng(32.0787, -81.0916));
        window.performClick();
        host.settle();

        host.current(ZoneInfoActivity.class);
        assertEquals("101", Session.getZone().getZoneNumber());
        host.click(R.id.selectZoneButton);
        host.current(VehicleListActivity.class);
    }

    /**
     * Turning a map filter off is saved and stays off when the filters are reopened; the nearby
     * list orders zones by distance, and a row selects its zone.
     */
    @Test
    public void nearbyListAndMapFilters() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Find Parking");
        host.dialogClick(R.id.btnCancel);

        host.click(R.id.filterButton);
        host.current(MapFiltersActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("PARKING TYPE", "On-street", "Garages")));
        // Switching off Garages rewrites the stored filter options, where the garage entry must
        // read enabled false.
        toggle(host, "Garages");
        assertTrue(AppData.getString("MAP_FILTER_OPTIONS"), AppData.getString("MAP_FILTER_OPTIONS").contains("{\"name\":\"garage\",\"enabled\":false}"));
        host.back();
        host.click(R.id.filterButton);
        // Index 1 picks the second ToggleSwitch in layout order inside the filter sections.
        assertFalse(((ToggleSwitch) find(host.current().findViewById(R.id.filterSectionsContainer), ToggleSwitch.class, 1)).isEnabled());
        host.back();

        host.click(R.id.locationListModeIcon);
        host.current(NearbyZoneListActivity.class);
        List<String> texts = host.texts();
        // nearest first
        assertTrue(texts.toString(), texts.indexOf("Broughton St") < texts.indexOf("Liberty St Lot"));
        tap(host, "River St");
        host.current(VehicleListActivity.class);
        assertEquals("102", Session.getZone().getZoneNumber());
    }

    /**
     * Touching the search bar lists zones, a typed place moves the camera and is saved to history,
     * and a typed zone number selects that zone.
     */
    @Test
    public void placeSearchMovesTheMapAndZoneSearchSelects() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Find Parking");
        host.dialogClick(R.id.btnCancel);

        touch(host, R.id.mapSearchBarInput);
        // Zone suggestions appear as soon as the bar is touched, before anything is typed.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Parking Zone 101", "Parking Zone 201")));
        // Done on the empty bar does nothing
        host.<EditText>view(R.id.mapSearchBarInput).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // settle returns the host, so the check that the map is still current follows the Done
        // action directly.
        host.settle().current(ParkingMapActivity.class);
        host.type(R.id.mapSearchBarInput, "Forsyth");
        // 600 ms on the looper's clock lets the typing pause pass, so the suggestions load.
        wait(host, 600);
        ListView suggestions = host.view(R.id.mapSearchList);
        assertEquals(3, suggestions.getAdapter().getCount());
        // The row view is built fresh from the adapter, and the item id passed is 0.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        host.settle();

        // The camera now centres on the picked place, at latitude 32.0679.
        assertEquals(32.0679, map(host).getCameraPosition().target.latitude, 1e-6);
        assertTrue(AppData.getString("MAP_SEARCH_HISTORY").contains("Forsyth Park"));

        touch(host, R.id.mapSearchBarInput);
        host.type(R.id.mapSearchBarInput, "102");
        wait(host, 600);
        tap(host, "Parking Zone 102");
        host.current(VehicleListActivity.class);
        assertEquals("102", Session.getZone().getZoneNumber());
    }

    /**
     * Zone info shows the zone's details and address, sends a directions intent, and selects the
     * zone.
     */
    @Test
    public void zoneInfoShowsTheZoneGivesDirectionsAndSelectsIt() {
        AppHost host = new AppHost().startSignedIn();
        host.type(R.id.zoneTextBox, "102").click(R.id.zoneInfoButton);

        host.current(ZoneInfoActivity.class);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("River St", "Zone number: 102", "Available spaces: 19")));
        WebView info = host.view(R.id.zoneInfoWebView);
        // The shadow records the last loadDataWithBaseURL call, so the HTML can be checked for the
        // address.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("1-400 E River St"));

        host.click(R.id.getDirectionsButton);
        Intent directions = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions go out as a VIEW intent whose maps URL carries two coordinate pairs, checked
        // exactly as formatted.
        assertEquals("https://www.google.com/maps/dir/32.079,-81.092/32.081,-81.0893/", directions.getDataString());

        host.click(R.id.selectZoneButton);
        host.current(VehicleListActivity.class);
        assertEquals("102", Session.getZone().getZoneNumber());

        // a single-space zone is selected by its space number
        host = new AppHost().startSignedIn();
        // A fresh AppHost starts a new signed-in run, and the chain selects zone 602 from its info
        // screen.
        host.type(R.id.zoneTextBox, "602").click(R.id.zoneInfoButton).click(R.id.selectZoneButton);
        // Only leaving the info screen is checked, not which screen follows.
        assertFalse(host.texts().toString(), host.current() instanceof ZoneInfoActivity);
    }

    // ---- helpers: what a user's finger does on these screens

    /** Taps the visible view showing this text (a list row, a button without an id). */
    private static void tap(AppHost host, String text) {
        // The search covers the whole activity window depth-first, and the first visible exact
        // match wins.
        View view = findText(host.current().getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on screen: " + host.texts(), view);
        // Parents are climbed until one is clickable; a ListView parent ends the climb, since list
        // rows fire the list's item listener through performItemClick, not through their own
        // performClick.
        while (!view.isClickable() && view.getParent() instanceof View) {
            ListView list = view.getParent() instanceof ListView ? (ListView) view.getParent() : null;
            if (list != null) {
                // getPositionForView maps the row view back to its adapter position.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                host.settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        host.settle();
    }

    /**
     * Depth-first search that skips any view not VISIBLE together with its whole subtree and
     * compares the full text exactly.
     */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match in pre-order, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        return find(view, type, 0);
    }

    /**
     * Collects every instance in pre-order and returns the one at index, or null when there are
     * fewer; the cast holds because only instances of type were collected.
     */
    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type, int index) {
        List<View> found = new ArrayList<>();
        collect(view, v -> type.isInstance(v), found);
        return found.size() > index ? (T) found.get(index) : null;
    }

    /**
     * Pre-order walk that tests the root itself before its children.
     */
    private static void collect(View view, java.util.function.Predicate<View> test, List<View> out) {
        if (test.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), test, out);
            }
        }
    }

    /** A finger put down and lifted in the middle of the view. */
    private static void touch(AppHost host, int viewId) {
        // Down then up at the view's centre, sent straight to the view with event times of 0.
        View view = host.view(viewId);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        host.settle();
    }

    /**
     * Builds the row view from the adapter and clicks it through the list, with the adapter's own
     * item id.
     */
    private static void pick(AppHost host, int listId, int position) {
        ListView list = host.view(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        host.settle();
    }

    private static void toggle(AppHost host, String label) {
        // Climbs from the label until its parent holds a ToggleSwitch, then clicks that switch's
        // inner switchContainer.
        View row = findText(host.current().getWindow().getDecorView(), label);
        while (find((View) row.getParent(), ToggleSwitch.class) == null) {
            row = (View) row.getParent();
        }
        ((ToggleSwitch) find((View) row.getParent(), ToggleSwitch.class)).findViewById(R.id.switchContainer).performClick();
        host.settle();
    }

    /** Lets the main looper's clock run on (typing pauses, debounced searches). */
    private static void wait(AppHost host, long millis) {
        // idleFor advances the paused main looper's clock and runs every task that falls due in
        // that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static GoogleMap map(AppHost host) {
        // A one-element array lets the lambda hand the map out; it stays null if the callback has
        // not run by the time settle returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((ParkingMapActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        host.settle();
        return map[0];
    }

    /** Taps the marker drawn at the zone's spot (a cluster zooms in) until the zone's info window opens. */
    private static View openInfoWindow(AppHost host, String zoneName, LatLng spot) {
        // Clicking a cluster zooms in, so up to 10 rounds are made, each tapping the marker
        // nearest the spot until an info window with a title appears.
        for (int round = 0; round < 10; round++) {
            // the map takes a camera stop within 500 ms of the last one for the same stop
            wait(host, 600);
            // The spot is projected again each round because the previous click may have moved the
            // camera.
            Point target = map(host).getProjection().toScreenLocation(spot);
            List<View> markers = new ArrayList<>();
            // Marker views are recognised by a content description of m followed by digits and a z
            // of 0.
            collect(host.current().getWindow().getDecorView(), v -> v.getContentDescription() != null
                    && v.getContentDescription().toString().matches("m[0-9]+") && v.getZ() == 0f, markers);
            View nearest = null;
            for (View marker : markers) {
                if (nearest == null || distance(marker, target) < distance(nearest, target)) {
                    nearest = marker;
                }
            }
            nearest.performClick();
            host.settle();
            // A title view exists only while an info window is open; its text must start with the
            // zone name, and the title's parent is returned as the window to click.
            TextView title = host.current().findViewById(R.id.title);
            if (title != null) {
                assertTrue(title.getText().toString(), title.getText().toString().startsWith(zoneName));
                return (View) title.getParent();
            }
        }
        // Ten rounds without an info window fail the test.
        throw new AssertionError("no marker for " + zoneName);
    }

    /** From the point a marker's image hangs from (its bottom centre). */
    private static double distance(View marker, Point point) {
        // Translation gives the marker's left and top, so adding half the width and the full
        // height gives its bottom centre; at translation (100, 200) with size 40 by 60 that is
        // (120, 260), which is 10 from a point at (120, 250).
        return Math.hypot(marker.getTranslationX() + marker.getWidth() / 2f - point.x, marker.getTranslationY() + marker.getHeight() - point.y);
    }
}
