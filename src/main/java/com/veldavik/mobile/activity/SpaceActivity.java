package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Space number entry for zones of type "2", and the zone entry screen of a single-zone operator
 * whose zone is not a plate zone. The space is checked with ParkingSessionUtils.checkSpace, which
 * goes on to additional info or the rate shortcuts. For a zone with child zones, the child zone
 * holding the space is looked up first and selected in its place.
 */
public class SpaceActivity extends PActivity {

    private EditText spaceTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space);
        setupUI(findViewById(R.id.parent));

        // As the single-zone entry screen this is a top-level screen with the menu; otherwise it
        // follows zone entry and shows the back button.
        setMenuEnabled(Whitelabel.hasSingleZoneNumber());
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        if (Whitelabel.hasSingleZoneNumber() && Session.getZone() == null) {
            loadSingleZone();
        } else {
            initComponents();
        }
    }

    private void initComponents() {
        PZone zone = Session.getZone();

        setViewText(findViewById(R.id.zoneLabel), Strings.get(R.string.fp_parking_zone) + " " + zone.getZoneNumber()
                + (zone.getName() != null && !zone.getName().isEmpty() ? " - " + zone.getName() : ""));

        spaceTextBox = findViewById(R.id.spaceTextBox);
        spaceTextBox.setInputType(zone.getAlphanumericSpaces() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * The single zone goes through selectZone like a zone typed on the zone screen, so its
     * lockouts and notifications are shown first.
     */
    private void loadSingleZone() {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(
                new HashMap<String, String>() {{
                    put("zoneNumber", Whitelabel.getSingleZoneNumber());
                }}, response -> {
                    hideSpinner();

                    try {
                        ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")),
                                () -> runOnUiThread(this::initComponents));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    public void onNextButtonClick(View view) {
        // The screen is not set up until the single zone has been selected.
        if (spaceTextBox == null) {
            return;
        }

        String spaceNumber = spaceTextBox.getText().toString().trim();
        if (spaceNumber.isEmpty()) {
            setFocusShowKeyboard(spaceTextBox);
            PDialog dialog = new PDialog(this, Strings.get(R.string.spw_empty_title), Strings.get(R.string.spw_empty_message), null);
            dialog.show();
            return;
        }

        hideKeyboard();
        PZone zone = Session.getZone();
        if (zone.getHasChildren() == 1) {
            selectChildZone(zone, spaceNumber);
        } else {
            ParkingSessionUtils.checkSpace(spaceNumber);
        }
    }

    /**
     * The child zone replaces the zone in Session, with the entered zone kept as its parent, and
     * the space is then checked in the child zone.
     */
    private void selectChildZone(PZone parentZone, String spaceNumber) {
        showSpinner(Strings.get(R.string.spw_verifying_space));

        PRestService.getZoneFromParentAndSpace(
                new HashMap<String, String>() {{
                    put("parentId", parentZone.getZoneId());
                    put("spaceNumber", spaceNumber);
                }}, response -> {
                    hideSpinner();

                    try {
                        PZone childZone = new PZone(response.getJSONObject("data"));
                        ParkingSessionUtils.selectZoneFromParent(parentZone, childZone,
                                () -> ParkingSessionUtils.checkSpace(spaceNumber));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
                });
    }
}
