package com.veldavik.mobile.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands a list row's detail view: the view is made visible at startHeight and grows to the height
 * it needs for its content, then goes back to wrap_content.
 */
public class PListExpandAnimation extends Animation {

    private final View view;
    private final int startHeight;
    private final int targetHeight;

    public PListExpandAnimation(View view, int startHeight) {
        this.view = view;
        this.startHeight = startHeight;

        // Measured at the parent's width when it is known, otherwise without a width limit.
        View parent = (View) view.getParent();
        int widthSpec = (parent != null && parent.getWidth() > 0)
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        targetHeight = view.getMeasuredHeight();

        // A GONE view is never drawn, so the animation could not run; it starts visible at
        // startHeight.
        view.getLayoutParams().height = startHeight;
        view.setVisibility(View.VISIBLE);
        view.requestLayout();

        setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime >= 1) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            view.getLayoutParams().height = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
