/*
 * A labelled drop-down field. build inflates spinner_input_field into this view, takes the
 * container, label and Spinner from it, styles and translates the label, and attaches an adapter
 * with an empty list whose items are shown by name. T is the value type of the CustomSpinnerItem
 * entries, which are keyed by a String name, and callers fill the list through getAdapter. build
 * runs from the base constructor, so the adapter exists as soon as construction ends.
 */
package com.veldavik.mobile.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

public class SpinnerInputField<T> extends PPInputField<Spinner> {

  /**
   * Created in build with an empty list and attached to the spinner there.
   */
  private CustomArrayAdapter<CustomSpinnerItem<String, T>> adapter;

  /**
   * Font code for the label only; it is null when the attribute is missing.
   */
  String fontType;

  public SpinnerInputField(Context context) {
    super(context);
  }

  public SpinnerInputField(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public SpinnerInputField(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }

  @TargetApi(21)
  public SpinnerInputField(Context context, AttributeSet attributeSet, int defStyleAttr,
      int defStyleRes) {
    super(context, attributeSet, defStyleAttr, defStyleRes);
  }

  @Override
  protected void build(Context context, AttributeSet attributeSet) {
    // Passing this as the root attaches the inflated views as children, so the findViewById calls
    // below can find them.
    LayoutInflater.from(getContext()).inflate(R.layout.spinner_input_field, this);
    setContainer((LinearLayout) findViewById(R.id.container));
    setLabel((PPTextView) findViewById(R.id.label));
    // This runs before the check below, so it also runs in the editor preview and with a null
    // attribute set.
    this.setStyle(context, attributeSet);
    // The default here is 0, not -1, and the id goes to Strings.get unchecked. A missing or
    // literal android:text therefore calls Strings.get(0).
    if (!isInEditMode() && attributeSet != null) {
      this.getLabel().setText(Strings.get(attributeSet
          .getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0)));
    }
    setField((Spinner) findViewById(R.id.spinnerField));
    // Two layouts, the spinnerRow view id and the same getName function twice are handed to
    // CustomArrayAdapter, so each item is displayed by its name.
    adapter = new CustomArrayAdapter<>(
        getContext(),
        R.layout.spinner_drop_down_row,
        R.layout.spinner_row,
        R.id.spinnerRow,
        new ArrayList<>(),
        CustomSpinnerItem::getName,
        CustomSpinnerItem::getName);
    getField().setAdapter(adapter);
  }

  public CustomArrayAdapter<CustomSpinnerItem<String, T>> getAdapter() {
    return adapter;
  }

  private void setStyle(Context context, AttributeSet attributeSet) {
    // This reads the shared PPInputField styleable, not a spinner-specific one. Index 0 is its
    // first attribute.
    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PPInputField);
    String customFontType = typedArray.getString(0);
    typedArray.recycle();
    if (customFontType != null) {
      fontType = customFontType;
      this.applyFont(context, customFontType);
    }
  }

  /**
   * Only the label's typeface changes; the spinner and its rows are not restyled here.
   * Unrecognised codes get the default face.
   */
  private void applyFont(Context context, String customFontType) {
    if (customFontType.equals("bold")) {
      getLabel().setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
    } else if (customFontType.equals("heavy")) {
      getLabel().setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
    } else if (customFontType.equals("light")) {
      getLabel().setTypeface(ViewUtils.getDefaultLightTypeFace(context));
    } else if (customFontType.equals("light_condensed")) {
      getLabel().setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
    } else {
      getLabel().setTypeface(ViewUtils.getDefaultTypeFace(context));
    }
  }

  public String getFontType() {
    return fontType;
  }
}
