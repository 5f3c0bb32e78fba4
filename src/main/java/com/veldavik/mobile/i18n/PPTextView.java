/*
 * A TextView that, when inflated from XML outside the layout editor, replaces its android:text
 * with the string Strings.get returns for that resource id and then sets one of five typefaces
 * chosen by the first attribute of the PPTextView styleable. Each constructor calls build after
 * the superclass constructor. Without attributes, the view keeps its default text and typeface,
 * and getFontType returns null.
 */
package com.veldavik.mobile.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class PPTextView extends TextView {

    /**
     * The font code read from XML. It is null unless the attribute was given.
     */
    private String fontType;

    public PPTextView(Context context) {
        super(context);
        build(context, null);
    }

    public PPTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        build(context, attributeSet);
    }

    public PPTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        build(context, attributeSet);
    }

    @TargetApi(21)
    public PPTextView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        build(context, attributeSet);
    }

    /**
     * Both steps read XML attributes, so they are skipped in the editor preview and when no
     * attribute set exists.
     */
    private void build(Context context, AttributeSet attributeSet) {
        /* Check to not execute this code in edit mode in Android Studio */
        if (!isInEditMode() && attributeSet != null) {
            this.printAttributeValues(attributeSet);
            this.setStyle(context, attributeSet);
        }
    }

    private void printAttributeValues(AttributeSet attributeSet) {
        // This takes the resource id behind android:text. A literal string or a missing attribute
        // yields -1 and leaves the superclass text in place.
        int id = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
        if (id != -1) {
            this.setText(Strings.get(id));
        }
    }

    private void setStyle(Context context, AttributeSet attributeSet) {
        // Index 0 is the first attribute of the PPTextView styleable. The array is recycled before
        // the font is applied.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PPTextView);
        String customFontType = typedArray.getString(0);
        typedArray.recycle();
        if (customFontType != null) {
            fontType = customFontType;
            this.applyFont(context, customFontType);
        }
    }

    /**
     * Exact, case-sensitive match against four codes. Anything else, such as "regular" or "", gets
     * the default typeface.
     */
    private void applyFont(Context context, String customFontType) {
        if (customFontType.equals("bold")) {
            setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (customFontType.equals("heavy")) {
            setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (customFontType.equals("light")) {
            setTypeface(ViewUtils.getDefaultLightTypeFace(context));
        } else if (customFontType.equals("light_condensed")) {
            setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
        } else {
            setTypeface(ViewUtils.getDefaultTypeFace(context));
        }
    }

    public String getFontType() {
        return fontType;
    }
}
