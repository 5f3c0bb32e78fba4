/*
 * Reads a ticket, either by scanning a CODE_128 barcode with the camera or from a typed ticket
 * number, and looks it up on the server. A successful lookup stores the ticket id in the shared
 * GatedSessionController and then selects the zone the server returned. The barcode view is paused
 * whenever scanning must stop: during a request, while the side menu is open, while the number
 * field has focus, and while the activity is paused. The matching callbacks resume it. Camera
 * permission is requested on create if it is not yet granted.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.GatedSessionController;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GatedScanTicketActivity extends PActivity {

    private BarcodeView barcodeView;
    private ViewfinderView viewfinderView;
    private PPEditText ticketNumberField;

    /**
     * Tracks the torch state. It starts off and is flipped on each tap of the toggle.
     */
    private boolean torchOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_scan_ticket);
        setupUI(findViewById(R.id.parent));

        initComponents(savedInstanceState);
        // initComponents runs first so the barcode view exists before onResume resumes it.
        checkPermissions();
    }

    private void checkPermissions() {
        if (!Permissions.isGranted(Permissions.CAMERA_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Permissions.CAMERA_PERMISSIONS, Permissions.REQUEST_CAMERA_ACCESS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera decoding runs only while the activity is in the foreground; onPause stops it
        // again.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void sideMenuWillOpen() {
        super.sideMenuWillOpen();
        // Scanning stops while the side menu covers the preview and restarts when the menu closes.
        barcodeView.pause();
    }

    @Override
    protected void sideMenuDidClose() {
        super.sideMenuDidClose();
        barcodeView.resume();
    }

    private void initComponents(Bundle savedInstanceState) {
        // In the zone select flow the back arrow replaces the menu, and the help dialog below is
        // skipped.
        super.setMenuEnabled(!activityParams.getBoolean("isZoneSelectFlow", false));
        super.setViewVisibility(findViewById(R.id.menuImageView), super.menuEnabled);
        super.setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        barcodeView = findViewById(R.id.barcodeView);
        // Only CODE_128 barcodes are decoded, so other formats in view are ignored.
        List<BarcodeFormat> supportedBarcodeFormats = Arrays.asList(BarcodeFormat.CODE_128);
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(supportedBarcodeFormats));
        // Continuous decoding reports every barcode it reads, so scanGatedTicket pauses the view
        // at once to stop the same ticket from being sent again while a request is pending.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                scanGatedTicket(result.getText(), null);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        viewfinderView = findViewById(R.id.viewfinderView);
        viewfinderView.setCameraPreview(barcodeView);

        if (MobileApp.hasCameraFlash()) {
            // The torch toggle stays hidden on devices without a camera flash.
            findViewById(R.id.torchToggle).setVisibility(View.VISIBLE);
        }


        ticketNumberField = findViewById(R.id.ticketNumberField);
        // Pause scanning while the ticket number is typed in
        ticketNumberField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                barcodeView.pause();
            } else {
                barcodeView.resume();
            }
        });

        // Outside the zone select flow the help dialog appears unless the stored
        // DISABLE_NON_ZONE_GATED_HELP_DIALOG flag is true.
        if (!activityParams.getBoolean("isZoneSelectFlow", false) && !AppData.getBoolean("DISABLE_NON_ZONE_GATED_HELP_DIALOG")) {
            ParkingSessionUtils.showGatedHelpDialog();
        }
    }

    /**
     * Each caller here passes exactly one non-null argument. Only non-null values go into the
     * request map, so a scan sends ticketBarcode and a typed number sends ticketVendorId.
     */
    private void scanGatedTicket(String ticketBarcode, String ticketNumber) {
        barcodeView.pause();
        showSpinner(Strings.get(R.string.loading));

        PRestService.scanGatedTicket(new HashMap<String, String>() {
            {
                if (ticketBarcode != null) { put("ticketBarcode", ticketBarcode); }
                if (ticketNumber != null) { put("ticketVendorId", ticketNumber); }
            }
        }, response -> {
            hideSpinner();

            try {
                // The response must carry ticket.id and zone_data. The ticket id is stored before
                // the zone built from zone_data is selected, and a missing key shows the generic
                // error.
                GatedSessionController.getInstance().setTicketId(response.getJSONObject("ticket").getString("id"));
                ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("zone_data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, ticketAlreadyUsed -> {
            hideSpinner();

            // Both the already-used and the failure dialogs get a callback that resumes the
            // scanner, while a successful lookup does not resume it here.
            ViewUtils.showApiErrorMessage(ticketAlreadyUsed, null, Strings.get(R.string.gated_scan_ticket_used_dialog_message), () -> barcodeView.resume());
        }, failure -> {
            hideSpinner();
            PLog.i(getTag(), "Couldn't scan gated ticket: " + failure);

            ViewUtils.showApiErrorMessage(failure, Strings.get(R.string.gated_scan_ticket_failure_dialog_title), Strings.get(R.string.gated_scan_ticket_failure_dialog_message), () -> barcodeView.resume());
        });
    }

    public void onContinueClick(View view) {
        // Input is trimmed, so a field holding only spaces counts as empty.
        String ticketNumber = ticketNumberField.getText().toString().trim();

        if ("".equals(ticketNumber))
        {
            // Scanning is paused while the invalid-input dialog is open, and the dialog's callback
            // resumes it.
            barcodeView.pause();
            new PDialog(this, null, Strings.get(R.string.gated_scan_ticket_invalid_input_dialog_message), () -> barcodeView.resume()).show();
        } else {
            scanGatedTicket(null, ticketNumber);
        }
    }

    public void onTorchToggleClick(View view) {
        torchOn = !torchOn;
        barcodeView.setTorch(torchOn);
    }
}
