/*
 * Loads the signed-in account's profile from the server, builds an editable form whose fields are
 * shown and required according to the operator's profile settings, and saves edits back. loadData
 * fetches account info, then runs the country and state lookups together; only after both settle
 * does it build ProfileInput descriptors, lay them out with interleaved additional-info items,
 * wire the country spinner, and add the remaining additional-info items. The widget fields are
 * filled from the built inputs, stay null when an input has no built field, and each later read
 * checks them for null. Saving gathers those widgets into a string map, validates it, posts it,
 * and on success stores a few values in AppData before routing on or confirming with a dialog.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItem;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.ProfileInput;
import com.veldavik.mobile.utils.ProfileInputSorter;
import com.veldavik.mobile.utils.ProfileInputSorterRunnable;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity result stays RESULT_CANCELED until parseSaveResponse runs, so a caller can tell
 * whether a save went through.
 */
public class ProfileActivity extends PActivity {

  /**
   * These ten widget references are assigned in buildProfileInputs from the built inputs and
   * remain null for any field that was not built, which is what getSaveDataParams, the verify
   * methods and parseSaveResponse test for.
   */
  private EditText firstNameTextBox;
  private EditText lastNameTextBox;
  private EditText phoneNumberTextBox;
  private EditText emailAddressTextBox;
  private EditText mailingAddressStreetTextBox;
  private EditText mailingAddress2TextBox;
  private EditText mailingAddressCityTextBox;
  private Spinner mailingAddressStateSpinner;
  private Spinner mailingAddressCountrySpinner;
  private EditText mailingAddressZipTextBox;
  /**
   * The "data" object from getAccountInfo. The build methods read every prefilled value from it.
   */
  JSONObject userData;
  /**
   * Read once when the activity is constructed. show(key) decides whether an input is enabled, and
   * requires(key) decides whether it is required.
   */
  POperatorSettings.Profile profile = MobileApp.getOperatorSettings().getProfile();
  /**
   * Every parsed additional-info item. A negative sort index places an item inside the main form
   * through the sorter, and any other index places it in the separate additional-info container.
   * For example, indexes -3, -1, 0 and 2 put -3 then -1 in the form and 0 then 2 in the container.
   */
  private List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
  private List<ProfileInput> profileInputs = new ArrayList<>();
  /**
   * Only items that actually got an input field, from either placement path. Validation and the
   * submitted responses use this list alone. loadData clears it before rebuilding.
   */
  private final List<AdditionalInfoItem> additionalInfoItemsWithFields = new ArrayList<>();
  /**
   * Appended to by loadCountryData and never cleared, so it is filled once per load.
   */
  private final ArrayList<PCountry> countries = new ArrayList<>();
  /**
   * Replaced with a new list on each successful state lookup rather than mutated. Options already
   * copied from an older list are unaffected until updateListOptions is called.
   */
  private List<String> states = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    setupUI(findViewById(R.id.parent));
    // Set before any loading so that leaving early reports a cancel.
    setResult(RESULT_CANCELED);
    loadData();
  }

  @Override
  public void navigateBack() {
    // With the signup flag set, backing out logs the user out if a PIN exists, or sends them to
    // create one. The activity finishes in every case.
    if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
      if (AppData.getBoolean("HAS_PIN")) {
        LoginUtils.logout();
      } else {
        startActivity(new Intent(this, CreatePinActivity.class));
      }
    }
    finish();
  }

  /**
   * When the country field is hidden, the promise resolves "skip" at once without a request, and
   * countries stays empty. A JSON error still resolves "done" with whatever countries were parsed
   * before it. An API failure rejects, which makes the combined wait in loadData fail.
   */
  private Promise loadCountryData() {
    Deferred<String, Exception, Double> deferred = new DeferredObject<>();
    if (!profile.show("paddresscountry")) {
      return deferred.resolve("skip");
    }
    PRestService.getCountries((response) -> {
      try {
        JSONArray countriesArray = response.getJSONArray("data");
        for (int i = 0; i < countriesArray.length(); i++) {
          countries.add(new PCountry(countriesArray.getJSONObject(i)));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      deferred.resolve("done");
    }, (failure) -> {
      ViewUtils.showApiErrorMessage(failure);
      deferred.reject(new Exception("apiFailure"));
    });
    return deferred.promise();
  }

  /**
   * Resolves "done" after filling states, resolves "statesNotFound" when the server reports none
   * (so loading continues), and rejects only on a general API failure. When the state field is
   * hidden it resolves "skip" without a request.
   */
  private Promise<String, Exception, Double> loadStateData(String countryIsoCode) {
    Deferred<String, Exception, Double> deferred = new DeferredObject<>();
    if (!profile.show("paddressstateabbreviation")) {
      return deferred.resolve("skip");
    }
    PRestService.getStates(new HashMap<String, String>() {{
      // The country's ISO code is sent as the "isoCode" parameter.
      put("isoCode", countryIsoCode);
    }}, response -> {
      try {
        JSONArray statesArray = response.getJSONObject("data").optJSONArray("stateabbreviation");
        states = new ArrayList<>();
        for (int i = 0; i < statesArray.length(); i++) {
          states.add(statesArray.getString(i));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      deferred.resolve("done");
    }, onStatesNotFound -> {
      ViewUtils.showApiErrorMessage(onStatesNotFound, Strings.get("lpnw_states_error_title"), Strings.get("lpnw_states_error_message"));
      deferred.resolve("statesNotFound");
    }, failure -> {
      ViewUtils.showApiErrorMessage(failure);
      deferred.reject(new Exception("apiFailure"));
    });
    return deferred.promise();
  }

  /**
   * The loading spinner stays up until the whole chain below ends, on either its done or its fail
   * branch, or until the account request itself fails.
   */
  private void loadData() {
    showSpinner(Strings.get(R.string.loading));
    PRestService.getAccountInfo((Response) -> {
      try {
        userData = Response.getJSONObject("data");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Items are parsed before the form is built, because both buildProfileInputs and
      // buildAdditionalInfoItems read this list.
      additionalInfoItems = getAdditionalInfoItems(userData);
      additionalInfoItemsWithFields.clear();
      // In the signup flow the footer is shown, and the save button and header take their signup
      // texts.
      if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
        findViewById(R.id.footertext).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.saveProfileButton)).setText(Strings.get(R.string.pfw_continue));
        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pfw_window_title));
      }
      // when() waits for both lookups. If either rejects, the pipes are skipped and only fail
      // runs, which hides the spinner. The first state lookup uses the operator's countries-state
      // selector, because no country has been chosen yet.
      DefaultDeferredManager deferredManager = new DefaultDeferredManager();
      deferredManager
        .when(loadCountryData(), loadStateData(MobileApp.getOperatorSettings().getCountriesStateSelector()))
        .then(new DonePipe<MultipleResults, String, Exception, Double>() {
          @Override
          public Promise<String, Exception, Double> pipeDone(MultipleResults result) {
            try {
              // Inputs are generated only after both lookups settle, because the state and country
              // options are copied from states and countries at build time.
              return generateProfileInputs();
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // A JSON error while generating still resolves, so layout continues with whatever
            // inputs were added before the error.
            return new DeferredObject<String, Exception, Double>().resolve("skip");
          }
        })
      .then(new DonePipe<String, String, Exception, Double>() {
        @Override
        public Promise<String, Exception, Double> pipeDone(String result) {
          // This order matters. buildProfileInputs assigns mailingAddressCountrySpinner, which
          // setSpinnerListeners needs to be non-null before it can attach the listener.
          buildProfileInputs();
          setSpinnerListeners();
          return buildAdditionalInfoItems();
        }
      })
      .done(result -> hideSpinner())
      .fail(result -> hideSpinner());
    }, (failure) -> {
      hideSpinner();
      ViewUtils.showApiErrorMessage(failure);
    });
  }

  /**
   * The required-info section is added before the address section, and this order of profileInputs
   * is what the sorter receives. The promise resolves "done" unless a JSONException is thrown.
   */
  private Promise<String, Exception, Double> generateProfileInputs() throws JSONException {
    buildRequiredInfoSection();
    buildAddressInfoSection();
    return new DeferredObject<String, Exception, Double>().resolve("done");
  }

  private void buildRequiredInfoSection() throws JSONException {
    // get values
    String firstName = userData.isNull("firstname") ? "" : userData.getString("firstname");
    // isNull is true for both a missing key and a JSON null, so either case becomes an empty
    // string rather than a JSONException.
    String lastName = userData.isNull("lastname") ? "" : userData.getString("lastname");
    String phoneNumber = userData.isNull("phonenumber") ? "" : userData.getString("phonenumber");
    String emailAddress = userData.isNull("emailaddress") ? "" : userData.getString("emailaddress");
    String phoneTypeId = userData.isNull("phonetype_id") ? "" : userData.getString("phonetype_id");
    String emailTypeId = userData.isNull("emailtype_id") ? "" : userData.getString("emailtype_id");

    // build section header
    ProfileInput requiredInfoSectionHeader = new ProfileInput();
    // The section header is enabled only for a non-zero whitelabel id, whatever fields are shown
    // beneath it.
    requiredInfoSectionHeader.enabled = Whitelabel.getId() != 0;
    requiredInfoSectionHeader.headerText = Strings.get("pfw_header_text");
    profileInputs.add(requiredInfoSectionHeader);

    // build inputs
    ProfileInput firstNameProfileInput = new ProfileInput();
    firstNameProfileInput.enabled = profile.show("firstname");
    firstNameProfileInput.required = profile.requires("firstname");
    firstNameProfileInput.inputType = 1;
    firstNameProfileInput.itemName = "firstname";
    firstNameProfileInput.labelText = Strings.get("pfw_fname_hint_text");
    // Prefilled values are trimmed, so stored surrounding whitespace is not shown.
    firstNameProfileInput.previousResponse = firstName.trim();

    profileInputs.add(firstNameProfileInput);

    ProfileInput lastNameProfileInput = new ProfileInput();
    lastNameProfileInput.enabled = profile.show("lastname");
    lastNameProfileInput.required = profile.requires("lastname");
    lastNameProfileInput.inputType = 1;
    lastNameProfileInput.itemName = "lastname";
    lastNameProfileInput.labelText = Strings.get("pfw_lname_hint_text");
    lastNameProfileInput.previousResponse = lastName.trim();
    profileInputs.add(lastNameProfileInput);

    ProfileInput phoneNumberProfileInput = new ProfileInput();
    phoneNumberProfileInput.enabled = profile.show("phonenumber");
    phoneNumberProfileInput.required = profile.requires("phonenumber");
    // The field is enabled by profile settings but made non-editable when phonetype_id is "1" or
    // "2". The email field below uses the same rule with emailtype_id.
    phoneNumberProfileInput.disabled = phoneTypeId.equals("1") || phoneTypeId.equals("2");
    phoneNumberProfileInput.inputType = 1;
    phoneNumberProfileInput.keyboardType = InputType.TYPE_CLASS_PHONE;
    phoneNumberProfileInput.itemName = "phonenumber";
    phoneNumberProfileInput.labelText = Strings.get("pfw_phone");
    // The number is shown formatted. getSaveDataParams deformats it again before sending.
    phoneNumberProfileInput.previousResponse = PhoneNumberUtils.formatPhoneNumber(phoneNumber.trim());
    
    profileInputs.add(phoneNumberProfileInput);

    ProfileInput emailAddressProfileInput = new ProfileInput();
    emailAddressProfileInput.enabled = profile.show("emailaddress");
    emailAddressProfileInput.required = profile.requires("emailaddress");
    emailAddressProfileInput.disabled = emailTypeId.equals("1") || emailTypeId.equals("2");
    emailAddressProfileInput.inputType = 1;
    emailAddressProfileInput.keyboardType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    emailAddressProfileInput.itemName = "emailaddress";
    emailAddressProfileInput.labelText = Strings.get("pfw_email");
    emailAddressProfileInput.previousResponse = emailAddress.trim();
    profileInputs.add(emailAddressProfileInput);
  }

  private void buildAddressInfoSection() throws JSONException {
    // get values
    String mailingAddressStreet = userData.isNull("address") ? "" : userData.getString("address");
    String mailingAddress2 = userData.isNull("address2") ? "" : userData.getString("address2");
    String mailingAddressCity = userData.isNull("city") ? "" : userData.getString("city");
    String mailingAddressState = userData.isNull("stateabbreviation") ? "" : userData.getString("stateabbreviation");
    String mailingAddressCountryIsoCode = userData.isNull("country_abbreviation") ? "" : userData.getString("country_abbreviation");
    String mailingAddressZip = userData.isNull("zipcode") ? "" : userData.getString("zipcode");

    // A stored state wins. Only when it is blank after trimming, and the operator defines a
    // default, does the default preselect. For example, a stored "" with a default of "TX"
    // preselects "TX".
    String mailingAddressDefaultState = mailingAddressState.trim();
    if (mailingAddressDefaultState.length() == 0 && MobileApp.getOperatorSettings().getDefaultState() != null) {
      mailingAddressDefaultState = MobileApp.getOperatorSettings().getDefaultState();
    }

    // build section header
    ProfileInput mailingAddressSectionHeader = new ProfileInput();
    // The address header is enabled if any one of the six address fields is shown.
    mailingAddressSectionHeader.enabled = profile.show("paddress") || profile.show("paddress2") || profile.show("paddresscity") || profile.show("paddressstateabbreviation") || profile.show("paddresscountry") || profile.show("paddresszip");
    mailingAddressSectionHeader.headerText = Strings.get("pfw_mailing_addr");
    profileInputs.add(mailingAddressSectionHeader);

    // build inputs
    ProfileInput mailingAddressStreetProfileInput = new ProfileInput();
    mailingAddressStreetProfileInput.enabled = profile.show("paddress");
    mailingAddressStreetProfileInput.required = profile.requires("paddress");
    mailingAddressStreetProfileInput.inputType = 1;
    mailingAddressStreetProfileInput.keyboardType = InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
    mailingAddressStreetProfileInput.itemName = "paddress";
    mailingAddressStreetProfileInput.labelText = Strings.get("pfw_addr_street_hint_text");
    mailingAddressStreetProfileInput.previousResponse = mailingAddressStreet.trim();
    profileInputs.add(mailingAddressStreetProfileInput);

    ProfileInput mailingAddress2ProfileInput = new ProfileInput();
    mailingAddress2ProfileInput.enabled = profile.show("paddress2");
    mailingAddress2ProfileInput.required = profile.requires("paddress2");
    mailingAddress2ProfileInput.inputType = 1;
    mailingAddress2ProfileInput.keyboardType = InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
    mailingAddress2ProfileInput.itemName = "paddress2";
    // The second address line has an empty label, so it sits under the street field without its
    // own caption.
    mailingAddress2ProfileInput.labelText = "";
    mailingAddress2ProfileInput.previousResponse = mailingAddress2.trim();
    profileInputs.add(mailingAddress2ProfileInput);

    ProfileInput mailingAddressCityProfileInput = new ProfileInput();
    mailingAddressCityProfileInput.enabled = profile.show("paddresscity");
    mailingAddressCityProfileInput.required = profile.requires("paddresscity");
    mailingAddressCityProfileInput.inputType = 1;
    mailingAddressCityProfileInput.itemName = "paddresscity";
    mailingAddressCityProfileInput.labelText = Strings.get("pfw_addr_city_hint_text");
    mailingAddressCityProfileInput.previousResponse = mailingAddressCity.trim();

    profileInputs.add(mailingAddressCityProfileInput);

    ProfileInput mailingAddressStateProfileInput = new ProfileInput();
    mailingAddressStateProfileInput.enabled = profile.show("paddressstateabbreviation");
    mailingAddressStateProfileInput.required = profile.requires("paddressstateabbreviation");
    mailingAddressStateProfileInput.inputType = 2;
    mailingAddressStateProfileInput.itemName = "paddressstateabbreviation";
    mailingAddressStateProfileInput.labelText = Strings.get("pfw_addr_state_hint_text");
    // Each state option uses the abbreviation as both its value and its label. The options are a
    // snapshot of states taken now, and later lookups change them only through updateListOptions.
    mailingAddressStateProfileInput.listOptions = Stream.of(states)
      .<ProfileInput.ProfileInputListOption>map(state -> new ProfileInput.ProfileInputListOption(state, state))
      .collect(Collectors.toCollection(ArrayList::new));
    mailingAddressStateProfileInput.previousResponse = mailingAddressDefaultState;
    profileInputs.add(mailingAddressStateProfileInput);

    ProfileInput mailingAddressCountryProfileInput = new ProfileInput();
    mailingAddressCountryProfileInput.enabled = profile.show("paddresscountry");
    mailingAddressCountryProfileInput.required = profile.requires("paddresscountry");
    mailingAddressCountryProfileInput.inputType = 2;
    mailingAddressCountryProfileInput.itemName = "paddresscountry";
    mailingAddressCountryProfileInput.labelText = Strings.get("pfw_addr_country_hint_text");
    // Country options carry the ISO code as value and the country name as label. previousResponse
    // below is an ISO code, so it matches an option value.
    mailingAddressCountryProfileInput.listOptions = Stream.of(countries)
      .<ProfileInput.ProfileInputListOption>map(country -> new ProfileInput.ProfileInputListOption(country.getIsoCode(), country.getName()))
      .collect(Collectors.toCollection(ArrayList::new));
    mailingAddressCountryProfileInput.previousResponse = mailingAddressCountryIsoCode.trim();
    profileInputs.add(mailingAddressCountryProfileInput);

    ProfileInput mailingAddressZipInput = new ProfileInput();
    mailingAddressZipInput.enabled = profile.show("paddresszip");
    mailingAddressZipInput.required = profile.requires("paddresszip");
    mailingAddressZipInput.inputType = 1;
    mailingAddressZipInput.keyboardType = InputType.TYPE_CLASS_TEXT;
    mailingAddressZipInput.itemName = "paddresszip";
    mailingAddressZipInput.labelText = Strings.get("pfw_addr_zip_hint_text");
    mailingAddressZipInput.previousResponse = mailingAddressZip.trim();

    profileInputs.add(mailingAddressZipInput);
  }

  private void buildProfileInputs() {
    // Only negative sort indexes are kept here, in ascending order. Their complement goes to
    // buildAdditionalInfoItems.
    List<AdditionalInfoItem> filteredAdditionalInfoItems = Stream.of(additionalInfoItems)
      .filter(item -> item.getSortIndex() < 0)
      .sorted((a, b) -> Integer.valueOf(a.getSortIndex()).compareTo(b.getSortIndex()))
      .collect(Collectors.toCollection(ArrayList::new));
    // Disabled inputs, headers included, are left out of the layout entirely.
    List<ProfileInput> filteredInputs = $.filter(profileInputs, ProfileInput::isEnabled);
    // run handles one entry, held in input, which is either a ProfileInput or an
    // AdditionalInfoItem. A header gets a section label with the small bottom margin. Any other
    // entry builds a field with the regular margin and is skipped if no field results.
    ProfileInputSorter sorter = new ProfileInputSorter(filteredAdditionalInfoItems, filteredInputs, new ProfileInputSorterRunnable() {
      @Override
      public void run() {
        LinearLayout profileInputContainer = findViewById(R.id.profileInputContainer);
        int formVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        if (input instanceof ProfileInput) {
          ProfileInput item = (ProfileInput) input;
          if (item.headerText != null) {
            item.buildSectionHeaderLabelContainer(ProfileActivity.this);
            int formVerticalSpacingSmall = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing_small);
            ((LinearLayout.LayoutParams)item.getSectionHeaderLabelContainer().getLayoutParams()).setMargins(0, 0, 0, formVerticalSpacingSmall);
            profileInputContainer.addView(item.getSectionHeaderLabelContainer());
          } else {
            item.buildInputField(ProfileActivity.this);
            if (item.getInputField() == null) { return; }
            ((RelativeLayout.LayoutParams)item.getInputField().getContainer().getLayoutParams()).setMargins(0, 0, 0, formVerticalSpacing);
            profileInputContainer.addView(item.getInputField());
          }
        } else if (input instanceof AdditionalInfoItem) {
          AdditionalInfoItem item = (AdditionalInfoItem) input;
          item.buildInputField(ProfileActivity.this);
          if (item.getInputField() == null) { return; }
          ((RelativeLayout.LayoutParams)item.getInputField().getContainer().getLayoutParams()).setMargins(0, 0, 0, formVerticalSpacing);
          profileInputContainer.addView(item.getInputField());
          // Additional items placed in the main form are recorded too, so they are validated and
          // submitted like those in the separate container.
          additionalInfoItemsWithFields.add(item);
        }
      }
    });
    sorter.sortInputs();
    sorter.buildInputs();

    // All profileInputs are scanned, disabled ones included, but only those with a built field are
    // bound. The casts assume text items render as EditText and the state and country items as
    // Spinner.
    Stream.of(profileInputs).forEach(profileInput -> {
      PPInputField input = profileInput.getInputField();
      if (input == null) {
        return;
      }
      switch (profileInput.itemName) {
        case "paddress":
          mailingAddressStreetTextBox = (EditText) input.getField();
          break;
        case "paddress2":
          mailingAddress2TextBox = (EditText) input.getField();
          break;
        case "paddresscity":
          mailingAddressCityTextBox = (EditText) input.getField();
          break;
        case "paddresscountry":
          mailingAddressCountrySpinner = (Spinner) input.getField();
          break;
        case "emailaddress":
          emailAddressTextBox = (EditText) input.getField();
          break;
        case "firstname":
          firstNameTextBox = (EditText) input.getField();
          break;
        case "lastname":
          lastNameTextBox = (EditText) input.getField();
          break;
        case "phonenumber":
          phoneNumberTextBox = (EditText) input.getField();
          break;
        case "paddressstateabbreviation":
          mailingAddressStateSpinner = (Spinner) input.getField();
          break;
        case "paddresszip":
          mailingAddressZipTextBox = (EditText) input.getField();
          break;
      }
    });

    // The form container is made visible only when something is placed in it. If settings hide
    // every input and no item has a negative index, it keeps its layout visibility.
    if (!filteredInputs.isEmpty() || !filteredAdditionalInfoItems.isEmpty()) {
      findViewById(R.id.profileInputContainer).setVisibility(View.VISIBLE);
    }
  }

  private List<AdditionalInfoItem> getAdditionalInfoItems(JSONObject data) {
    final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    // With no "additionalinfoitems" array the result is an empty list. A malformed entry is logged
    // and skipped without stopping the rest.
    final JSONArray additionalInfoItemsJson = data.optJSONArray("additionalinfoitems");
    if (additionalInfoItemsJson != null) {
      for (int i = 0; i < additionalInfoItemsJson.length(); i++) {
        final AdditionalInfoItem additionalInfoItem;
        try {
          additionalInfoItem = new AdditionalInfoItem(additionalInfoItemsJson.getJSONObject(i));
        } catch (JSONException e) {
          e.printStackTrace();
          continue;
        }

        // Outside the signup flow every item is kept. In it, only items flagged for display during
        // registration are kept.
        if (!activityParams.getBoolean("whitelabelsignupzonecash", false) || additionalInfoItem.isDisplayedDuringRegistration()) {
          additionalInfoItems.add(additionalInfoItem);
        }
      }
    }
    return additionalInfoItems;
  }

  private void setSpinnerListeners() {

    if (mailingAddressCountrySpinner != null) {
      mailingAddressCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parentView, View arg1, int position, long id) {
          // Falls back to the operator's countries-state selector when the spinner has no selected
          // item.
          String selectedCountry = MobileApp.getOperatorSettings().getCountriesStateSelector();
          if (mailingAddressCountrySpinner.getSelectedItem() != null) {
            selectedCountry = (String) ((CustomSpinnerItem) mailingAddressCountrySpinner.getSelectedItem()).getValue();
          }

          loadStateData(selectedCountry)
            .then(result -> {
                // "done" replaces the state options with the freshly loaded list, "statesNotFound"
                // empties them, and "skip" leaves them unchanged.
                if (result == "done") {
                  // update list options if any were found
                  Optional<ProfileInput> stateProfileInput =
                    Stream.of(profileInputs)
                      .filter(item -> item.itemName != null && item.itemName.equals("paddressstateabbreviation"))
                      .findFirst();
                  if (stateProfileInput.isPresent()) {
                    stateProfileInput.get().updateListOptions(
                      Stream.of(states)
                        .<ProfileInput.ProfileInputListOption>map(state -> new ProfileInput.ProfileInputListOption(state, state))
                        .collect(Collectors.toCollection(ArrayList::new))
                    );
                  }
                } else if (result == "statesNotFound") {
                  // set to empty list
                  Optional<ProfileInput> stateProfileInput =
                    Stream.of(profileInputs)
                      .filter(item -> item.itemName != null && item.itemName.equals("paddressstateabbreviation"))
                      .findFirst();
                  stateProfileInput.get().updateListOptions(new ArrayList<>());
                }
            });
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {

        }
      });
    }
  }

  /*
  verifyPhoneNumberInput
  Verify that [phonenumber] is valid.

  @Returns {boolean}
  */
  private boolean verifyPhoneNumberInput() {
    // A phone field that was never built passes. Otherwise it fails only when required and either
    // empty or invalid. An optional invalid number passes here, and getSaveDataParams then sends
    // sendReminder "0" for it.
    if (phoneNumberTextBox == null) {
      return true;
    }
    boolean phoneRequired = MobileApp.getOperatorSettings().getProfile().requires("phonenumber");
    String phoneNumberInput = phoneNumberTextBox.getText().toString();
    return !(phoneRequired && (phoneNumberInput.isEmpty() || !PhoneNumberUtils.phoneNumberIsValid(phoneNumberInput)));
  }

  /*
  verifyEmailAddressInput
  Verify that [emailaddress] is valid.

  @Returns {boolean}
  */
  private boolean verifyEmailAddressInput() {
    // Same rule as the phone check. An optional invalid email passes here and leads to
    // emailReceipts "0".
    if (emailAddressTextBox == null) {
      return true;
    }
    boolean emailRequired = MobileApp.getOperatorSettings().getProfile().requires("emailaddress");
    String emailAddressInput = emailAddressTextBox.getText().toString();
    return !(emailRequired && (emailAddressInput.isEmpty() || !ViewUtils.validateEmail(emailAddressInput)));
  }

  /*
  verifyInputs
  Return false if any required inputs are blank or any validated input is invalid.

  @Param {HashMap<String, String>}
    params (key: profile object key, value: input text value)

  @Returns {boolean}
  */
  private Boolean verifyInputs(HashMap<String, String> params) {
    // Check for required inputs
    Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
    // Only keys present in params are checked. A field with no widget, or a spinner with no
    // selected item, adds no key and so cannot fail this check. Values are trimmed here, so
    // whitespace alone counts as blank.
    while (it.hasNext()) {
      Map.Entry<String, String> e = it.next();
      String input = e.getValue().trim();
      String field = e.getKey();
      if (MobileApp.getOperatorSettings().getProfile().requires(field) && input.length() < 1) {
        return false;
      }
    }

    // Validate phone number input
    if (!verifyPhoneNumberInput()) {
      return false;
    }

    // Validate email address input
    if (!verifyEmailAddressInput()) {
      return false;
    }

    // Validate additional info input
    return validateAdditionalInfoInput();
  }

  /*
  saveData
  Collect profile data and make Update Profile request.
  */
  private void saveData() {
    // Params are built before validation, so the phone and email flags are already computed when
    // verifyInputs reads the same map.
    HashMap<String, String> params = getSaveDataParams();

    // confirm that all required inputs are filled in
    if (verifyInputs(params)) {
      showSpinner(Strings.get(R.string.pfw_saving));

      // The response body is not read. Success alone triggers parseSaveResponse.
      PRestService.updateAccountInfo(params, (response) -> {
        hideSpinner();
        parseSaveResponse();
      }, (failure) -> {
        hideSpinner();
        ViewUtils.showApiErrorMessage(failure);
      });

    } else {
      // Every failed check shows the same generic message, without naming the field.
      ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.pfa_no_data));
    }
  }

  private HashMap<String, String> getSaveDataParams() {
    HashMap<String, String> params = new HashMap<String, String>();

    if (this.firstNameTextBox != null) {
      // Text is sent untrimmed. Trimming happens only inside verifyInputs.
      params.put("firstname", this.firstNameTextBox.getText().toString());
    }
    if (this.lastNameTextBox != null) {
      params.put("lastname", this.lastNameTextBox.getText().toString());
    }
    if (phoneNumberTextBox != null) {
      // Validity is judged on the deformatted number. sendReminder is "1" when the SMS flag is set
      // and the number is valid, and "0" when it is invalid. When it is valid but the flag is
      // unset, the key is omitted.
      params.put("phonenumber", PhoneNumberUtils.deformatPhoneNumber(this.phoneNumberTextBox.getText().toString()));
      final boolean phoneNumberValid = PhoneNumberUtils.phoneNumberIsValid(params.get("phonenumber"));
      if (activityParams.getBoolean("enablingSMSReminders", false) && phoneNumberValid) {
        params.put("sendReminder", "1");
      } else if (!phoneNumberValid) {
        params.put("sendReminder", "0");
      }
    }
    if (emailAddressTextBox != null) {
      params.put("emailaddress", this.emailAddressTextBox.getText().toString());
      final boolean emailValid = ViewUtils.validateEmail(params.get("emailaddress"));
      // Same three outcomes as sendReminder, driven by the email-receipts flag and email validity.
      if (activityParams.getBoolean("enablingEmailReceipts", false) && emailValid) {
        params.put("emailReceipts", "1");
      } else if (!emailValid) {
        params.put("emailReceipts", "0");
      }
    }

    if (mailingAddressStreetTextBox != null) {
      params.put("paddress", mailingAddressStreetTextBox.getText().toString());
    }
    if (mailingAddress2TextBox != null) {
      params.put("paddress2", mailingAddress2TextBox.getText().toString());
    }
    if (mailingAddressCityTextBox != null) {
      params.put("paddresscity", mailingAddressCityTextBox.getText().toString());
    }
    if (mailingAddressStateSpinner != null && mailingAddressStateSpinner.getSelectedItem() != null) {
      // The selected CustomSpinnerItem value is the state abbreviation set as the option value in
      // buildAddressInfoSection.
      String selectedState = (String) ((CustomSpinnerItem) mailingAddressStateSpinner.getSelectedItem()).getValue();;
      if (selectedState != null) {
        params.put("paddressstateabbreviation", selectedState);
      }
    }
    if (mailingAddressCountrySpinner != null && mailingAddressCountrySpinner.getSelectedItem() != null) {
      String selectedCountry = (String)((CustomSpinnerItem)mailingAddressCountrySpinner.getSelectedItem()).getValue();;
      if (selectedCountry != null) {
        params.put("paddresscountry", selectedCountry);
      }
    }
    if (mailingAddressZipTextBox != null) {
      params.put("paddresszip", mailingAddressZipTextBox.getText().toString());
    }

    JSONArray additionalInfoResponseArray = getAdditionalInfoResponseArray();
    // Responses are sent as a single JSON string and only when at least one item produced one.
    if (additionalInfoResponseArray.length() > 0) {
      params.put("additionalInfoResponses", additionalInfoResponseArray.toString());
    }

    return params;
  }

  private void parseSaveResponse() {
    // RESULT_OK replaces the cancel set in onCreate.
    setResult(RESULT_OK);

      if (this.firstNameTextBox != null) {
        AppData.setString("USER_FIRST_NAME", this.firstNameTextBox.getText().toString().trim());
      }
      if (this.lastNameTextBox != null) {
        AppData.setString("USER_LAST_NAME", this.lastNameTextBox.getText().toString().trim());
      }
      if (this.phoneNumberTextBox != null) {
        // Stores whether the entered number is valid rather than the number itself.
        AppData.setBoolean("HAS_PHONE_NUMBER", PhoneNumberUtils.phoneNumberIsValid(this.phoneNumberTextBox.getText().toString()));
      }
      if (this.emailAddressTextBox != null) {
        AppData.setString("EMAIL_ADDRESS", this.emailAddressTextBox.getText().toString().trim());
      }
      // The signup flow moves on to the purchase screen, passing the flag on, and does not finish
      // here. Otherwise a success dialog is shown, and closing it finishes the activity.
      if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
        Router.go(ZoneCashPurchaseActivity.class, new HashMap<String, Object>()  {{
          put("whitelabelsignupzonecash", true);
        }});
      } else {
        // Posted with runOnUiThread so the dialog is created on the UI thread whichever thread
        // calls this, and it is skipped if the activity is already finishing.
        runOnUiThread(() -> {
          if (isFinishing()) return;
          new PDialog(
            this,
            Strings.get(R.string.pfw_save_success_title),
            Strings.get(R.string.pfw_save_success_message),
            this::finish)
            .show();
        });
      }
  }

  private Promise<String, Exception, Double> buildAdditionalInfoItems() {
    // Keeps sort indexes of 0 and above, the exact complement of the negative filter in
    // buildProfileInputs, so each item is placed once. When none remain, the container stays
    // hidden and "skip" is returned.
    List<AdditionalInfoItem> filteredAdditionalInfoItems = Stream.of(additionalInfoItems)
      .filter(item -> -1 < item.getSortIndex())
      .sorted((a, b) -> Integer.valueOf(a.getSortIndex()).compareTo(b.getSortIndex()))
      .collect(Collectors.toCollection(ArrayList::new));
    if (filteredAdditionalInfoItems.isEmpty()) {
      return new DeferredObject<String, Exception, Double>().resolve("skip");
    }
    findViewById(R.id.additionalInfoContainer).setVisibility(View.VISIBLE);

    LinearLayout additionalInfoItemsContainer = findViewById(R.id.additionalInfoItemsContainer);
    int formVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
    for (AdditionalInfoItem additionalInfoItem : filteredAdditionalInfoItems) {
      additionalInfoItem.buildInputField(this);
      // Items that produce no field are left out of additionalInfoItemsWithFields, so they are
      // neither validated nor submitted.
      if (additionalInfoItem.getInputField() == null) { continue; }
      ((RelativeLayout.LayoutParams)additionalInfoItem.getInputField().getContainer().getLayoutParams()).setMargins(0, 0, 0, formVerticalSpacing);
      additionalInfoItemsContainer.addView(additionalInfoItem.getInputField());
      additionalInfoItemsWithFields.add(additionalInfoItem);
    }
    return new DeferredObject<String, Exception, Double>().resolve("done");
  }

  private boolean validateAdditionalInfoInput() {
    // Passes when no built item reports invalid input, so an empty list always passes.
    return $.filter(additionalInfoItemsWithFields, additionalInfoItem -> !additionalInfoItem.validateInput()).isEmpty();
  }

  private JSONArray getAdditionalInfoResponseArray() {
    JSONArray responseArray = new JSONArray();
    for (AdditionalInfoItem additionalInfoItem : additionalInfoItemsWithFields) {
      JSONObject responseItem = additionalInfoItem.getResponseItem();
      // Items returning a null response item are left out of the array.
      if (responseItem != null) {
        responseArray.put(responseItem);
      }
    }
    return responseArray;
  }

  /**
   * The public method taking a View matches the signature that a layout's onClick attribute
   * invokes.
   */
  public void onSaveButtonClick(View view) {
    saveData();
  }

  public void onPrivacyClick(View view) {
    // Opens the privacy screen without affecting form state.
    Router.go(PrivacyActivity.class);
  }
}
