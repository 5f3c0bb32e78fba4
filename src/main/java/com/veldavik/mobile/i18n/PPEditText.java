/*
 * An EditText that, when inflated from XML outside the layout editor, replaces its android:hint
 * with the string Strings.get returns for that resource id and sets one of five typefaces chosen
 * by the first attribute of the PPEditText styleable. It also changes focus navigation: when the
 * view found in a direction is disabled or hidden, the search continues from that view instead of
 * returning it.
 */
package com.veldavik.mobile.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class PPEditText extends EditText {

    /**
     * Font code from XML. It stays null when the attribute is absent or the view was built without
     * attributes.
     */
    private String fontType;

    public PPEditText(Context context) {
        super(context);
        build(context, null);
    }

    public PPEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        build(context, attributeSet);
    }

    public PPEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        build(context, attributeSet);
    }

    @TargetApi(21)
    public PPEditText(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        build(context, attributeSet);
    }

    /**
     * This method skips only one step here. If the found view is disabled or not shown, that
     * view's own focusSearch decides the result, and this method does not check that result again.
     * Null means there is no candidate in that direction.
     */
    @Override
    public View focusSearch(int direction) {
        View nextView = super.focusSearch(direction);
        if (nextView != null) {
            if (nextView.isEnabled() && nextView.isShown()) {
                return nextView;
            } else {
                return nextView.focusSearch(direction);
            }
        } else {
            return null;
        }
    }

    /**
     * Both steps read XML attributes, so they are skipped without an attribute set and in the
     * editor preview.
     */
    private void build(Context context, AttributeSet attributeSet) {
        /* Check to not execute this code in edit mode in Android Studio */
        if (!isInEditMode() && attributeSet != null) {
            this.printAttributeValues(attributeSet);
            this.setStyle(context, attributeSet);
        }
    }

    private void printAttributeValues(AttributeSet attributeSet) {
        // Only the hint is translated; android:text on this field stays as the superclass set it.
        // A literal hint string gives -1, and that hint is kept.
        int id = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", -1);
        if (id != -1) {
            this.setHint(Strings.get(id));
        }
    }

    private void setStyle(Context context, AttributeSet attributeSet) {
        // Index 0 refers to the first attribute of the styleable. The array is released before the
        // font is applied.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PPEditText);
        String customFontType = typedArray.getString(0);
        typedArray.recycle();
        if (customFontType != null) {
            fontType = customFontType;
            this.applyFont(context, customFontType);
        }
    }

    /**
     * Unknown codes, including empty ones, get the default typeface. Matching is exact, so "Light"
     * does not match "light".
     */
    private void applyFont(Context context, String fontCode) {
        if (fontCode.equals("bold")) {
            setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (fontCode.equals("heavy")) {
            setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (fontCode.equals("light")) {
            setTypeface(ViewUtils.getDefaultLightTypeFace(context));
        } else if (fontCode.equals("light_condensed")) {
            setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
        } else {
            setTypeface(ViewUtils.getDefaultTypeFace(context));
        }
    }

    public String getFontType() {
        return fontType;
    }
}
