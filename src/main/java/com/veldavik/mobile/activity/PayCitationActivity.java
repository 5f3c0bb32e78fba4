/*
 * Shows a citation search form whose ticket-number, plate-and-state and VIN panels are switched on
 * by operator settings. A successful search swaps the form for a web view that loads a results
 * page built from BASE_URL and the entered values. Labels and the state list come from two chained
 * REST calls started once the views exist. The activity also fills the ticket field from a barcode
 * scan. When showDocumentPickerDialog has been called, the chosen files are base64-encoded and
 * handed to the page through a javascript: call. Shared state ties the steps together:
 * enabledFields gates every read and request, BASE_URL is reused when building result URLs and
 * when resetting on back, and mCameraPhotoPath carries the camera file from the picker to
 * onActivityResult.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PState;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.WebAppInterface;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.PayCitationWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the web view's listener, so page start, finish, error, download and external-page
 * callbacks arrive here.
 */
@SuppressWarnings("deprecation")
public class PayCitationActivity extends PActivity implements PayCitationWebView.Listener {
  private static final String TAG = "PayCitationActivity";
  public static final String CITATION_LOOKUP_ACTION = "com.veldavik.mobile.citation_lookup";
  /**
   * Static, so every instance shares it, and it stays empty until initComponents assigns it;
   * searchForViolations and onBackPressed rely on it being set by then.
   */
  private static String BASE_URL = "";

  /**
   * Lets onActivityResult tell the document chooser's result apart from the barcode scanner's
   * IntentIntegrator.REQUEST_CODE.
   */
  private static final int EXTERNAL_INPUT_FILE_REQUEST_CODE = 2;

  /**
   * Keys looked up in the JSON held under RMC_PAY_STRINGS or passed to Strings; they must match
   * the keys in that data exactly.
   */
  private static final String SEARCH_BY_LPN_PANEL_HEADER = "search_by_lpn_panel_header";
  private static final String SCB_HELP_LABEL = "scb_help_label";
  private static final String SEARCH_BY_TICKET_PANEL_LABEL = "search_by_ticket_panel_label";
  private static final String SEARCH_BY_TICKET_PANEL_HEADER = "search_by_ticket_panel_header";
  private static final String SEARCH_BY_LPN_PANEL_LABEL = "search_by_lpn_panel_label";
  private static final String SEARCH_BY_VIN_PANEL_LABEL = "search_by_vin_panel_label";
  private static final String SEARCH_BY_VIN_PANEL_HEADER = "search_by_vin_panel_header";
  private static final String NOVIOLOATION_ERRORMSG = "novioloation_errormsg";
  private static final String SEARCH = "search";
  private static final String CITPAY_INVALID_FORM_MESSAGE = "citpay_invalid_form_message";
  private static final String CITPAY_INVALID_FORM_TITLE = "citpay_invalid_form_title";

  private ScrollView scrollView;
  private EditText citationNumberText, lpnText, vinText;
  private View backButton, menuButton;
  private String url;
  /**
   * Built by splitting the operator setting on commas and matched with exact contains checks, so
   * an entry with surrounding spaces, such as " lpn", does not enable its panel.
   */
  private List<String> enabledFields;
  private PayCitationWebView webview;
  /**
   * Stamped in onPageStarted and read in onPageFinished to log how long a page took.
   */
  private long pageLoadTime = 0;
  private ArrayAdapter<PState> adapter;
  private Spinner stateSpinner;
  private PPTextView viewHeader;
  /**
   * Set by showDocumentPickerDialog when a camera file is created; onActivityResult and
   * parseDocumentUpload read it back when the camera returns without data.
   */
  private String  mCameraPhotoPath;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout must be set before initComponents, because every findViewById there depends on
    // it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay_citation);
    setupUI(findViewById(R.id.parent));
    initComponents();
  }
    @SuppressLint("NewApi")
    public void onResume () {
        super.onResume();
        webview.onResume();
    }
    @SuppressLint("NewApi")
    protected void onPause () {
        webview.onPause();
        super.onPause();
    }
    protected void onDestroy () {
        webview.onDestroy();
        super.onDestroy();
    }


    /**
     * Runs once from onCreate and sets the shared state that the other methods rely on:
     * enabledFields, BASE_URL, the web view and the view references.
     */
    @SuppressLint("AddJavascriptInterface")
  private void initComponents() {
    // controls which fields are visible on this page
    enabledFields = Arrays.asList(Whitelabel.getOperatorSettings().getString("rmc_citation_app_query_fields").split(","));
    // The ticket panel is only made visible here and never hidden, so when "number" is absent it
    // keeps its layout visibility; the scan button is also only touched inside this branch.
    if (enabledFields.contains("number")) {
      findViewById(R.id.searchByTicketPanel).setVisibility(View.VISIBLE);
      findViewById(R.id.scanButtonLayout).setVisibility(enabledFields.contains("scan") ? View.VISIBLE : View.GONE);
    }
    findViewById(R.id.searchByLpnPanel).setVisibility(enabledFields.contains("lpn") ? View.VISIBLE : View.GONE);
    findViewById(R.id.searchByVinPanel).setVisibility(enabledFields.contains("vin") ? View.VISIBLE : View.GONE);



    webview = (PayCitationWebView) findViewById(R.id.pay_citation_webview);
        webview.setListener(this, this);
        WebAppInterface webAppInterface = new WebAppInterface(this);
        // Exposes WebAppInterface to scripts in the loaded page under the name PPInApp.
        webview.addJavascriptInterface(webAppInterface, "PPInApp");
        webview.clearCache(true);

            if (!"".equals(Whitelabel.getRmcSubDomain())) {
                BASE_URL = "https://" + Whitelabel.getRmcSubDomain() + "." + getString(R.string.prod_rmc_domain) + "/";
            } else {
                BASE_URL = "https://" + getString(R.string.prod_rmc_domain) + "/";
            }
            webview.setCookiesEnabled(true);
            webview.setThirdPartyCookiesEnabled(true);
            // Session and verification cookies are set for BASE_URL before the first loadUrl, so
            // the initial request already carries them; the map is an anonymous HashMap subclass
            // filled in its initializer block.
            webview.setCookies(BASE_URL, new HashMap<String, String>() {{

                put("ppsessiondata", AppData.getString("SESSION_KEY"));
                put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
            }});
            webview.loadUrl(BASE_URL);


    // The scroll view holds the search form; it and the web view trade visibility in
    // searchForViolations and hideWebView.
    scrollView = (ScrollView) findViewById(R.id.search_citation_scrollview);

    backButton = findViewById(R.id.backButton);
    menuButton = findViewById(R.id.menuImageView);
    stateSpinner = (Spinner) findViewById(R.id.state_spinner);

    // Starts empty and is filled only by loadRmcPayStates, so the state spinner has no items until
    // that call succeeds.
    adapter = new ArrayAdapter<PState>(this, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    stateSpinner.setAdapter(adapter);
    citationNumberText = (EditText) findViewById(R.id.citation_number);
    lpnText = (EditText) findViewById(R.id.lpn_text);
    vinText = (EditText) findViewById(R.id.vin_text);
    viewHeader = (PPTextView) findViewById(R.id.viewHeader);
    // Each callback path of the load chain hides this spinner again, including the failure paths
    // that leave the screen.
    showSpinner(Strings.get(R.string.loading));
    loadRmcPayStrings();
  }


   /**
    * On success, or on failure when AppData still holds strings, labels are applied and, if plates
    * are enabled, the state list is loaded next. On failure with no stored strings the activity
    * navigates back. initLabels reads from AppData, not from the response object.
    */
   private void loadRmcPayStrings() {

     PRestService.getRmcPayStrings(

             response -> {

               // initLabels touches views, so it is posted with runOnUiThread rather than called
               // directly from the callback.
               runOnUiThread(this::initLabels);
               if (enabledFields.contains("lpn")) {
                 loadRmcPayStates();
               } else {
                 hideSpinner();
               }
             }, response -> {
                     if (AppData.has("RMC_PAY_STRINGS")) {
                       runOnUiThread(this::initLabels);
                       if (enabledFields.contains("lpn")) {
                         loadRmcPayStates();
                       } else {
                         hideSpinner();
                       }
                     } else {
                       hideSpinner();
                       navigateBack();
                     }
             }
     );


  }

  /**
   * Hides the spinner first and then turns each entry of the response's "data" array into a
   * PState; for example {"id":"5","name":"N","abbr":"AB"} becomes PState(5, "N", "AB"). A JSON
   * error, or any failure of the call, leaves the screen.
   */
  private void loadRmcPayStates() {


      PRestService.getRmcPayStates(
              response -> {

                  hideSpinner();
                  try {
                      JSONArray data = response.getJSONArray("data");
                      for (int i = 0; i < data.length(); i++) {
                          JSONObject stateObj = data.getJSONObject(i);
                          int id = Integer.parseInt(stateObj.getString("id"));
                          String name = stateObj.getString("name");
                          String abbr = stateObj.getString("abbr");

                          PState state = new PState(id, name, abbr);
                          // Each add is posted separately, and the final notify/setDefaultState
                          // runnable is posted after them, so the default is picked only once
                          // every state is in the adapter.
                          runOnUiThread(() -> adapter.add(state));
                      }

                      runOnUiThread(() -> {
                          adapter.notifyDataSetChanged();
                          setDefaultState();
                      });

                  } catch (JSONException e) {
                      PLog.e(TAG, e.getMessage());
                      navigateBack();
                  }
              }, response -> {
                      hideSpinner();
                      navigateBack();
      }
      );

  }

  /**
   * Each label is replaced only when its key is present, so missing keys keep the layout's text.
   * If the stored JSON can't be parsed, nothing is changed; if a later getString fails, the labels
   * already set stay set.
   */
  private void initLabels() {
    PPTextView searchByLpnPanelHeader = (PPTextView) findViewById(R.id.searchByLpnPanelHeader);
    PPTextView searchByTicketPanelHeader = (PPTextView) findViewById(R.id.searchByTicketPanelHeader);
    PPTextView searchByVinPanelHeader = (PPTextView) findViewById(R.id.searchByVinPanelHeader);
    Button searchButton = (Button) findViewById(R.id.searchButton);
      try {
      JSONObject rmcStringObj = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));
      if (rmcStringObj.has(SEARCH_BY_TICKET_PANEL_HEADER)) {
        searchByTicketPanelHeader.setText(rmcStringObj.getString(SEARCH_BY_TICKET_PANEL_HEADER));
      }
      if (rmcStringObj.has(SEARCH_BY_TICKET_PANEL_LABEL)) {
        citationNumberText.setHint(rmcStringObj.getString(SEARCH_BY_TICKET_PANEL_LABEL));
      }

      if (rmcStringObj.has(SEARCH_BY_LPN_PANEL_HEADER)) {
          searchByLpnPanelHeader.setText(rmcStringObj.getString(SEARCH_BY_LPN_PANEL_HEADER));
      }
      if (rmcStringObj.has(SEARCH_BY_LPN_PANEL_LABEL)) {
        lpnText.setHint(rmcStringObj.getString(SEARCH_BY_LPN_PANEL_LABEL));
      }

      if (rmcStringObj.has(SEARCH_BY_VIN_PANEL_HEADER)) {
        searchByVinPanelHeader.setText(rmcStringObj.getString(SEARCH_BY_VIN_PANEL_HEADER));
      }

      if (rmcStringObj.has(SEARCH_BY_VIN_PANEL_LABEL)) {
          vinText.setHint(rmcStringObj.getString(SEARCH_BY_VIN_PANEL_LABEL));
      }

      if (rmcStringObj.has(SEARCH)) {
          searchButton.setText(rmcStringObj.getString(SEARCH));
      }

    } catch (JSONException e) {
      PLog.e(TAG, e.getMessage());
    }
  }


  /**
   * Reverses the swap made after a successful search; the web view becomes INVISIBLE rather than
   * GONE, so it keeps its place in the layout.
   */
  private void hideWebView() {
    scrollView.setVisibility(View.VISIBLE);
    webview.setVisibility(View.INVISIBLE);
    backButton.setVisibility(View.GONE);
    menuButton.setVisibility(View.VISIBLE);
  }

  /**
   * There is no break, so if several states share the default abbreviation the last match is
   * selected; with no match the spinner keeps its current selection.
   */
  private void setDefaultState() {
    String defaultState = MobileApp.getOperatorSettings().getDefaultState();
    for (int i = 0; i < adapter.getCount(); i++) {
      PState state = adapter.getItem(i);
      if (state != null && state.getAbbr().equals(defaultState)) {
        stateSpinner.setSelection(i);
      }
    }
  }

  public void onScanTicketClick(View v) {
    openCameraActivity();
  }

  /**
   * Starts the ZXing scanner with an unlocked orientation; its result comes back through
   * onActivityResult under IntentIntegrator.REQUEST_CODE.
   */
  private void openCameraActivity() {

    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setPrompt(Strings.get(SCB_HELP_LABEL));
    integrator.setCaptureActivity(CaptureActivity.class);
    integrator.setOrientationLocked(false);
    integrator.initiateScan();
  }

  public void searchPressed(View v) {
    // Disabled fields stay "", so the empty-form check below counts them as blank.
    String number = "", lpn = "", stateId = "", vin = "";

    if (enabledFields.contains("number")) {
      number = citationNumberText.getText().toString().trim();
    }

    if (enabledFields.contains("lpn")) {
      lpn = lpnText.getText().toString().trim();
      PState selectedState = (PState) stateSpinner.getSelectedItem();
      if (selectedState != null) {
        stateId = String.valueOf(selectedState.getId());
      }
    }

    if (enabledFields.contains("vin")) {
      vin = vinText.getText().toString().trim();
    }

    // If only a plate is entered and no state is selected, this check passes, but
    // searchForViolations then leaves out both lpn and stateId.
    if ("".equals(number) && "".equals(lpn) && "".equals(vin)) {
      ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.get(CITPAY_INVALID_FORM_MESSAGE));
    } else {
      searchForViolations(number, lpn, stateId, vin);
    }
  }

  /**
   * Also called from onActivityResult with nulls for the plate, state and VIN, so each value is
   * checked for null as well as for being empty. The request map and the result URL use the same
   * conditions, so the page receives exactly the criteria that were sent.
   */
  public void searchForViolations(String citationNumber, String lpn, String stateId, String vin) {
    showSpinner(Strings.get(R.string.loading));
    PRestService.searchForViolations(
            new HashMap<String, String>() {{
              if (enabledFields.contains("number")
                      && (citationNumber != null
                      && !"".equals(citationNumber))) {
                put("violationNumber", citationNumber);
              }

              if (enabledFields.contains("lpn")
                      && (lpn != null && !"".equals(lpn))
                      && (stateId != null && !"".equals(stateId))) {
                put("lpn", lpn);
                put("stateId", stateId);
              }

              if (enabledFields.contains("vin")
                      && (vin != null && !"".equals(vin))) {
                put("vin", vin);
              }

            }},
            response -> {
              hideSpinner();
              runOnUiThread( () -> {
                // Example for ticket "A 1" with only the number enabled: BASE_URL +
                // "#results?parkingapprequest=1&ticketnumber=A%201&violationid=A%201&violationnumber=A%201&operatorid=…&parkerid=…".
                // The number goes out under three names, and parkerid comes last so the URL has no
                // trailing "&".
                url = BASE_URL + "#results?parkingapprequest=1&";
                if (enabledFields.contains("number")
                        && (citationNumber != null
                        && !"".equals(citationNumber))) {
                  url+="ticketnumber=" + Uri.encode(citationNumber) + "&";
                  url+="violationid=" + Uri.encode(citationNumber) + "&";
                  url+="violationnumber=" + Uri.encode(citationNumber) + "&";
                }

                if (enabledFields.contains("lpn")
                        && (lpn != null && !"".equals(lpn))
                        && (stateId != null && !"".equals(stateId))) {
                  url+="lpn=" + Uri.encode(lpn) + "&";
                  // The state id is not encoded because it comes from PState's integer id.
                  url+="stateid=" + stateId + "&";
                }

                if (enabledFields.contains("vin")
                        && (vin != null && !"".equals(vin))) {
                  url+="vin=" + Uri.encode(vin) + "&";
                }

                url+="operatorid=" + Whitelabel.getId() + "&";
                url+="parkerid=" + AppData.getString("PARKER_ID");
                webview.loadUrl(url, true);
                PLog.i("Loading rmc view: " + url);


                // The swap to the web view is posted 800 ms later, so during that time the form
                // stays on screen while the results page starts loading; the spinner is hidden
                // again when the swap happens.
                new Handler().postDelayed(() -> {
                  scrollView.setVisibility(View.GONE);
                  webview.setVisibility(View.VISIBLE);
                  backButton.setVisibility(View.VISIBLE);
                  menuButton.setVisibility(View.GONE);
                  hideSpinner();

                }, 800);
              });
            }, response -> {
              hideSpinner();
              // A failed search leaves the form visible and shows the API error with the
              // no-violation text.
              ViewUtils.showApiErrorMessage(response, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.getRmcPayString(NOVIOLOATION_ERRORMSG));

            }
    );
  }
    @SuppressLint("NewApi")
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (requestCode == IntentIntegrator.REQUEST_CODE && scanningResult != null) {
        String scanContent = scanningResult.getContents();
      // The text is set even when the content is null, but a search runs only for non-empty
      // content and uses the ticket number alone.
      citationNumberText.setText(scanContent);
      if (scanContent != null && !scanContent.isEmpty()) {
          searchForViolations(citationNumberText.getText().toString().trim(), null, null, null);
      }
      return;
    } else if (resultCode == IntentIntegrator.REQUEST_CODE && scanningResult == null) {
      Toast toast = Toast.makeText(getApplicationContext(), "Unable to scan ticket", Toast.LENGTH_SHORT);
      toast.show();
    }

    // Result of the document chooser
      if (requestCode == EXTERNAL_INPUT_FILE_REQUEST_CODE) {
          boolean cameraImage = false;
          try {
              Uri[] results = null;
              // A camera capture that wrote to EXTRA_OUTPUT comes back as RESULT_OK with no data,
              // so the path saved by showDocumentPickerDialog is used instead.
              if (data == null && resultCode == RESULT_OK) {
                  results = new Uri[]{Uri.fromFile(new File(mCameraPhotoPath))};
                  cameraImage = true;
              } else if (resultCode != RESULT_OK) {
                  results = null;
              } else {
                  results = new Uri[]{data.getData()};
              }

              // When several files are picked they arrive as ClipData, and the list built from it
              // replaces the single data URI.
              if (data != null && data.getClipData() != null
                      && Build.VERSION.SDK_INT >= 16) {
                  final ClipData mClipData = data.getClipData();

                  results = new Uri[mClipData.getItemCount()];

                  for (int i = 0; i < mClipData.getItemCount(); i++) {
                      ClipData.Item item = mClipData.getItemAt(i);
                      Uri uri = item.getUri();
                      results[i] = uri;
                  }
              }

              if (results != null) {
                  parseDocumentUpload(results, cameraImage);
              }
          } catch (Exception ex) {
              // Any failure while collecting URIs is only logged, so nothing is uploaded.
              PLog.e(TAG, ex.getMessage());
          }

      } else {
          webview.onActivityResult(requestCode, resultCode, data);
      }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back is handled on key release and consumed here, so it never reaches the default handling
    // in super.onKeyUp.
    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }


  public void setHeading(String s) {
    viewHeader.setText(s);

  }
  /**
   * Creates an empty .jpg in the public Pictures directory whose name starts with "IMG_", 14
   * timestamp digits and "_", followed by a random part added by createTempFile; an IOException
   * goes to the caller.
   */
  private File createImageFile() throws IOException {
    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    String imageFileName = "IMG_" + timeStamp + "_";


    File storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES);
    return  File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
    );
  }
  @SuppressLint("InlinedApi")
  public void showDocumentPickerDialog() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
      } catch (IOException ex) {
        // Error occurred while creating the File
        PLog.e(TAG, "Unable to create Image File " + ex.getMessage());
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        mCameraPhotoPath = photoFile.getAbsolutePath();
        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
      } else {
        // Without a target file the camera option is dropped, so the chooser shows content sources
        // only.
        takePictureIntent = null;
      }
    }

    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
    if (Build.VERSION.SDK_INT >= 18) {
      contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
    contentSelectionIntent.setType("*/*");

    Intent[] intentArray;
    if (takePictureIntent != null) {
      intentArray = new Intent[]{takePictureIntent};
    } else {
      intentArray = new Intent[0];
    }

    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Document Chooser");
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

    startActivityForResult(chooserIntent, EXTERNAL_INPUT_FILE_REQUEST_CODE);

  }

  /**
   * Reads the MediaStore DATA column from the first row; any exception reaches
   * parseDocumentUpload's catch, which reports the file as missing. The cursor is closed in every
   * case.
   */
  private String getRealPathFromURI(Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] proj = {MediaStore.Images.Media.DATA};
      cursor = getContentResolver().query(contentUri, proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

    /**
     * Prefers the provider's display name for content URIs; otherwise, or when none is found, it
     * takes the last path segment, so "/a/b/photo.jpg" gives "photo.jpg" and a path with no slash
     * is returned whole.
     */
    private String getFileName(Uri selectedImage) {
        String result = null;

        if (selectedImage.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = selectedImage.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

  // Hands each chosen file, base64-encoded, to the web page
  private void parseDocumentUpload(Uri[] uris, boolean cameraImage) {

    // For a camera image every URI maps to the same saved file; other URIs are resolved to a file
    // path first. Each file is sent in its own setImageFile call, and a problem with one file
    // raises an alert without stopping the loop.
    if (uris != null) {
      for (Uri u : uris) {
        try {
          File myFile;
          if (!cameraImage) {
            myFile = new File(getRealPathFromURI(u));
          } else {
            myFile = new File(mCameraPhotoPath);
          }
          if (myFile.exists()) {
            double fileSizeKB = myFile.length() / 1024.0;
            double fileSizeMB = fileSizeKB / 1024.0;
            // The limit is checked in binary megabytes: 3,145,728 bytes is exactly 3.0 and passes,
            // while 3,200,000 bytes is about 3.05 and is refused.
            if (fileSizeMB > 3) {
              ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_size_exceeded));
            } else {
              // The buffer is sized to the whole file.
              byte[] b = new byte[(int) myFile.length()];
              JSONArray arr = new JSONArray();
              FileInputStream fileInputStream = new FileInputStream(myFile);
              fileInputStream.read(b);
              fileInputStream.close();
              String fileString = Base64.encodeToString(b, Base64.DEFAULT);
              String fileName = getFileName(u);
              JSONObject fileObj = new JSONObject();
              fileObj.put("file", fileString);
              // Concatenating with "" turns a null name into the text "null".
              fileObj.put("fileName", "" + fileName);
              arr.put(fileObj);
              String ss = arr.toString();
              // The JSON array goes in as a literal argument, for example
              // setImageFile([{"file":"…","fileName":"a.jpg"}]); JSONArray escapes the line breaks
              // that Base64.DEFAULT inserts, so the script stays valid.
              webview.loadUrl("javascript:setImageFile(" + ss + ")");
            }
          } else {
            ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_does_not_exist));
          }

        } catch (Exception ex) {
          // A failure on one file is logged and reported, and the remaining files are still processed.
          PLog.e(TAG, ex.getMessage());
          ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_does_not_exist));
        }
      }

    }
  }

  @Override
  public void onBackPressed() {

    // The history is copied before goBack, so the index checked below is the one before the step
    // back.
    WebBackForwardList currentList = webview.copyBackForwardList();
    if (webview.canGoBack()) {
      webview.goBack();

      // Going back to the first page shows the search form again
      if (currentList.getSize() >= 2 && currentList.getCurrentIndex() == 1) {

        webview.clearCache(true);

        webview.clearHistory();
        webview.loadUrl(BASE_URL);
        hideWebView();
      }
    } else {
      // With no web history, which is the case while the form is showing, back leaves the
      // activity.
      navigateBack();
    }
  }


  /**
   * The on-screen back button follows the same path as the hardware back key.
   */
  public void onBackButtonClick(View v) {
    onBackPressed();

  }

@Override
  public void onPageStarted (String url, Bitmap favicon) {
    pageLoadTime = System.currentTimeMillis();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onPageFinished (String url) {

    // For example, a start 1500 ms before finishing logs 1.5 seconds.
    PLog.i(TAG, "finished loading page in " + ((System.currentTimeMillis() - pageLoadTime) / 1000.0) + " seconds");
  }

/**
 * Page errors get no handling in this activity.
 */
@Override
  public void onPageError (int code, String description, String failingUrl) {

  }

  /**
   * Downloads asked for by the page are not acted on.
   */
  @Override
  public void onDownloadRequested (String url, String userAgent, String contentDisposition,
                                   String mimetype, long contentLength) {

  }

  /**
   * Requests to open external pages are not acted on.
   */
  @Override
  public void onExternalPageRequest (String url) {

  }
}
