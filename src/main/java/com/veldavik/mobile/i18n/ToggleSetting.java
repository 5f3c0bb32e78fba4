/*
 * A labelled on/off row. build inflates toggle_setting into this view, keeps its container,
 * PPTextView label and ToggleSwitch, styles the label with the font code from the PPInputField
 * styleable, and sets the label text from android:text through Strings.get. setInputEnabled dims
 * the label and passes the flag to the switch, which then dims itself and ignores clicks.
 */
package com.veldavik.mobile.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class ToggleSetting extends PPInputField<ToggleSwitch> {

    /**
     * Label font code from XML; it is null when the attribute is absent.
     */
    private String fontType;

    public ToggleSetting(Context context) {
        super(context);
    }

    public ToggleSetting(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ToggleSetting(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @TargetApi(21)
    public ToggleSetting(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    protected void build(Context context, AttributeSet attributeSet) {
        // Inflating into this attaches the layout's children, which the lookups below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_setting, this);
        setContainer((LinearLayout) findViewById(R.id.container));
        setLabel((PPTextView) findViewById(R.id.label));
        // This runs before the null check, so the style is read even in the editor preview and
        // with a null attribute set.
        this.setStyle(context, attributeSet);
        // The default id is 0, so a missing or literal android:text still goes to Strings.get(0).
        if (!isInEditMode() && attributeSet != null) {
            this.getLabel().setText(Strings.get(attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0)));
        }
        // The switch is set last; getField is null before this line.
        setField((ToggleSwitch) findViewById(R.id.toggleSwitch));
    }

    /**
     * Label alpha is 1.0 when enabled and 0.5 when disabled. The switch does its own dimming and
     * click blocking, and its on/off state is left unchanged.
     */
    public void setInputEnabled(boolean enabled) {
        getLabel().setAlpha(enabled ? 1.0f : 0.5f);
        getField().setInputEnabled(enabled);
    }

    private void setStyle(Context context, AttributeSet attributeSet) {
        // This reads index 0 of the shared PPInputField styleable. The array is recycled before
        // the font is applied.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PPInputField);
        String customFontType = typedArray.getString(0);
        typedArray.recycle();
        if (customFontType != null) {
            fontType = customFontType;
            this.applyFont(context, customFontType);
        }
    }

    /**
     * Only the label's typeface is set. Unknown or empty codes get the default typeface.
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
