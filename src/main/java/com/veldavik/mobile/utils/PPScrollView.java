/*
 * Scroll view that never measures taller than 200 dp, so longer content scrolls inside that
 * height.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class PPScrollView extends ScrollView {
	
	private static final int maxHeight = 200;

	public PPScrollView(Context context) {
		super(context);
	}

	public PPScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PPScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The parent's height spec is replaced by AT_MOST the cap while the width spec passes through
	 * unchanged; at a density of 2.0 the cap is 400 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// caps the height at maxHeight dp
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                		dpToPx(this.getResources(), maxHeight), MeasureSpec.AT_MOST));
	}

	private int dpToPx(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, res.getDisplayMetrics());
	}

}
