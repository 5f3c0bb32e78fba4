/*
 * Describes one profile question and builds the Android view that asks it. The caller fills the
 * public fields and calls buildInputField, which creates a text field or a spinner list from
 * inputType. getResponse later reads the answer back. previousResponse pre-fills the text, or
 * preselects the list option with a matching id. updateListOptions refreshes a list in place, and
 * a separate centred header label can be built for section headings.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.SpinnerInputField;
import com.veldavik.mobile.i18n.TextInputField;

import java.util.ArrayList;
import java.util.List;

public class ProfileInput {
  public String itemName;
  /**
   * One of the InputFieldType values; it picks the widget that is built and how getResponse reads
   * it.
   */
  public int inputType;
  /**
   * 0 means unset and falls back to plain text. Any other value, such as those in KeyboardType, is
   * passed to setInputType, with the text class added when it carries no class bits.
   */
  public int keyboardType = 0;
  public String labelText;
  public String headerText;
  /**
   * Read only by isEnabled; building the text field looks at disabled instead.
   */
  public boolean enabled;
  public boolean disabled;
  public boolean required;
  /**
   * Text fields show it as their initial text; lists select the option whose id equals it.
   */
  public String previousResponse;
  /**
   * Each option's text is shown in the spinner, and its id is returned as the response.
   */
  public List<ProfileInputListOption> listOptions = new ArrayList<>();
  private LinearLayout sectionHeaderLabelContainer;

  private PPInputField inputField;

  /**
   * Meant for keyboardType. EMAIL is 32, and 32 & 0xF is 0, so it has no class bits and the field
   * gets 32 | 1 = 33. PHONE is 3, which already has class bits, so it is used as is.
   */
  public static class KeyboardType {
    public static final int TEXT = 1;
    public static final int PHONE = 3;
    public static final int EMAIL = 32;
    public static final int POSTAL = 112;
  }

  public static class InputFieldType {
    public static final int TEXT = 1;
    public static final int LIST = 2;
  }

  public static class ProfileInputListOption {
    public String id;
    public String text;

    public ProfileInputListOption(String id, String text) {
      this.id = id;
      this.text = text;
    }
  }

  /**
   * Returns null until buildInputField has produced a field, and for unknown input types.
   */
  public String getResponse() {
    if (inputField == null) {
      return null;
    }

    String response;

    switch (inputType) {
      case InputFieldType.TEXT:
        response = ((PPEditText)inputField.getField()).getText().toString().trim();
        // Text that is empty after trimming, including whitespace-only input, counts as no answer.
        response = (response.length() > 0) ? response : null;

        break;
      case InputFieldType.LIST:
        // Index 0 is the placeholder with a null value, so a list the user never touched also
        // yields null.
        response = (String)((CustomSpinnerItem)((Spinner)inputField.getField()).getSelectedItem())
            .getValue();

        break;
      default:
        response = null;
    }

    return response;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public PPInputField getInputField() {
    return inputField;
  }

  public void updateListOptions(List<ProfileInputListOption> listOptions) {
    // Unless the built field is a spinner, nothing happens, and the new options are not even
    // stored.
    if (this.inputField instanceof SpinnerInputField) {
      SpinnerInputField<String> inputSpinnerField = (SpinnerInputField<String>)this.inputField;

      CustomArrayAdapter<CustomSpinnerItem<String, String>> adapter = inputSpinnerField.getAdapter();

      this.listOptions = listOptions;

      // The adapter is cleared first because setListInputFieldAdapter only appends; otherwise the
      // old placeholder and options would stay.
      adapter.clear();
      // Refills the adapter with the placeholder plus the new options and reselects
      // previousResponse.
      setListInputFieldAdapter(inputSpinnerField, this);
      adapter.notifyDataSetChanged();
    }
  }

  public void buildInputField(Context context) {
    this.inputField = buildInputField(context, this);
  }

  /**
   * Returns null for an inputType that is neither TEXT nor LIST.
   */
  private static PPInputField buildInputField(Context context, ProfileInput profileInput) {
    PPInputField inputField;

    switch (profileInput.inputType) {
      case InputFieldType.TEXT:
        inputField = buildTextInputField(context, profileInput);
        break;
      case InputFieldType.LIST:
        inputField = buildListInputField(context, profileInput);
        break;
      default:
        inputField = null;
    }

    return inputField;
  }

  private static PPInputField buildTextInputField(Context context, ProfileInput profileInput) {
    TextInputField inputField = new TextInputField(context);
    inputField.getLabel().setText(profileInput.labelText);

    if (profileInput.required) {
      // The hint shows only while the field is empty.
      inputField.getField().setHint(Strings.get(R.string.required));
    }

    if (profileInput.previousResponse != null) {
      inputField.getField().setText(profileInput.previousResponse);
    }

    if (profileInput.disabled) {
      inputField.getField().setEnabled(false);
      inputField.getField().setTextColor(context.getResources().getColor(R.color.disabled));
    }

    // TYPE_MASK_CLASS covers the low four bits. POSTAL is 112 (0x70), which has none of them set,
    // so the field gets 113.
    inputField.getField().setInputType(
        ((profileInput.keyboardType & InputType.TYPE_MASK_CLASS) == 0) ?
            (profileInput.keyboardType | InputType.TYPE_CLASS_TEXT) : profileInput.keyboardType);

    return inputField;
  }

  private static PPInputField buildListInputField(Context context, ProfileInput profileInput) {
    SpinnerInputField<String> inputField = new SpinnerInputField<>(context);
    inputField.getLabel().setText(profileInput.labelText);

    setListInputFieldAdapter(inputField, profileInput);

    return inputField;
  }

  private static void setListInputFieldAdapter(SpinnerInputField<String> inputField,
                                               ProfileInput profileInput) {
    // The placeholder is always item 0 and has a null value. Its label is the select string,
    // followed by the required string in brackets when the question is required.
    inputField.getAdapter().add(new CustomSpinnerItem<String, String>(Strings.get(R.string.select) +
                                                                          ((profileInput.required) ? " (" +
                                                                              Strings.get(
                                                                                  R.string.required) +
                                                                              ")" : ""), null));

    for (ProfileInputListOption option : profileInput.listOptions) {
      inputField.getAdapter().add(new CustomSpinnerItem<>(option.text, option.id));
    }

    // Selection goes back to the placeholder before the search, so an index left from an earlier
    // fill is not kept.
    inputField.getField().setSelection(0);

    // The search runs only when there is at least one real option. The first option whose id
    // equals previousResponse wins; with no match the placeholder stays selected.
    if (1 < inputField.getAdapter().getCount() && profileInput.previousResponse != null) {
      for (int i = 1; i < inputField.getAdapter().getCount(); i++) {
        CustomSpinnerItem<String, String> option;
        option = inputField.getAdapter().getItem(i);
        if (option != null && profileInput.previousResponse.equals(option.getValue())) {
          inputField.getField().setSelection(i);
          break;
        }
      }
    }
  }

  /**
   * Builds a full-width vertical container holding one centred bold label showing headerText;
   * getSectionHeaderLabelContainer returns null until this runs.
   */
  public void buildSectionHeaderLabelContainer(Context context) {
    this.sectionHeaderLabelContainer = new LinearLayout(context);
    this.sectionHeaderLabelContainer.setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                      LinearLayout.LayoutParams.WRAP_CONTENT));
    this.sectionHeaderLabelContainer.setOrientation(LinearLayout.VERTICAL);

    PPTextView labelView = new PPTextView(context);
    labelView.setGravity(Gravity.CENTER);
    // setTextAppearance without a Context exists from API 23; older versions need the Context
    // overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      labelView.setTextAppearance(R.style.label_style);
    } else {
      labelView.setTextAppearance(context, R.style.label_style);
    }
    labelView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
    labelView.setText(this.headerText);

    this.sectionHeaderLabelContainer.addView(labelView);
  }

  public LinearLayout getSectionHeaderLabelContainer() {
    return this.sectionHeaderLabelContainer;
  }
}
