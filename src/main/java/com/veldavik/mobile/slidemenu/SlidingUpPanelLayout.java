package com.veldavik.mobile.slidemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Layout with two children: the main content (first child) and a panel (second child) that sits
 * over the bottom of the content and slides up.
 * <p>
 * Collapsed, only the dragger strip at the top of the panel shows, draggerHeight pixels tall, and
 * the content ends above it. Expanded, the whole panel shows; it is as tall as its content but at
 * most maxContentHeightRatio of this layout. The panel is dragged by its dragger view; a tap on
 * the dragger still reaches the dragger's own click handler.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int SLIDE_DURATION_MS = 250;

    private final int touchSlop;

    private View draggerView;
    private int draggerHeight = 0;
    private float maxContentHeightRatio = 1f;
    private boolean interceptingPanelEvents = false;

    /**
     * 0 is collapsed and 1 is expanded.
     */
    private float slideOffset = 0f;
    private boolean expanded = false;
    private ValueAnimator slideAnimator;

    private boolean touchOnDragger = false;
    private boolean dragging = false;
    private float touchStartY;
    private float dragStartOffset;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * When true, a vertical drag that starts on the dragger view moves the panel instead of
     * reaching the views inside it.
     */
    public void setInterceptingPanelEvents(boolean interceptingPanelEvents) {
        this.interceptingPanelEvents = interceptingPanelEvents;
    }

    /**
     * A null dragger with height 0 hides the panel completely while it is collapsed and turns
     * dragging off.
     */
    public void setDraggerView(View draggerView, int draggerHeight) {
        this.draggerView = draggerView;
        this.draggerHeight = draggerHeight;
        requestLayout();
    }

    public void setMaxContentHeightRatio(float maxContentHeightRatio) {
        this.maxContentHeightRatio = maxContentHeightRatio;
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        slideTo(1f);
    }

    public void collapse() {
        slideTo(0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        View content = getChildAt(0);
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - draggerHeight), MeasureSpec.EXACTLY));
        }

        View panel = getChildAt(1);
        if (panel != null) {
            int maxPanelHeight = Math.max(draggerHeight, (int) (height * maxContentHeightRatio));
            panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        View content = getChildAt(0);
        if (content != null) {
            content.layout(0, 0, width, content.getMeasuredHeight());
        }

        View panel = getChildAt(1);
        if (panel != null) {
            // The panel is laid out fully open and moved down by translation, so sliding needs no
            // new layout.
            panel.layout(0, height - panel.getMeasuredHeight(), width, height);
            applySlideOffset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleDrag(event, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleDrag(event, true);
    }

    /**
     * Shared by both touch callbacks. The intercept side takes over a gesture once it moves past
     * the touch slop; the touch side also keeps a gesture that no child consumed.
     */
    private boolean handleDrag(MotionEvent event, boolean ownTouch) {
        if (!interceptingPanelEvents || draggerView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOnDragger = isOnDragger(event);
                dragging = false;
                touchStartY = event.getY();
                return ownTouch && touchOnDragger;

            case MotionEvent.ACTION_MOVE:
                if (!touchOnDragger) {
                    return false;
                }
                if (!dragging && Math.abs(event.getY() - touchStartY) > touchSlop) {
                    dragging = true;
                    dragStartOffset = slideOffset;
                    if (slideAnimator != null) {
                        slideAnimator.cancel();
                    }
                }
                if (dragging && ownTouch) {
                    int range = getSlideRange();
                    if (range > 0) {
                        // Moving up by the whole range goes from collapsed to expanded.
                        slideOffset = Math.max(0f, Math.min(1f, dragStartOffset + (touchStartY - event.getY()) / range));
                        applySlideOffset();
                    }
                }
                return dragging;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                touchOnDragger = false;
                if (wasDragging) {
                    // The panel settles on the nearer end.
                    slideTo(slideOffset >= 0.5f ? 1f : 0f);
                }
                return wasDragging;

            default:
                return dragging;
        }
    }

    private boolean isOnDragger(MotionEvent event) {
        if (draggerView.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        draggerView.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x < location[0] + draggerView.getWidth()
                && y >= location[1] && y < location[1] + draggerView.getHeight();
    }

    private int getSlideRange() {
        View panel = getChildAt(1);
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - draggerHeight);
    }

    private void applySlideOffset() {
        View panel = getChildAt(1);
        if (panel != null) {
            panel.setTranslationY((1f - slideOffset) * getSlideRange());
        }
    }

    private void slideTo(float targetOffset) {
        expanded = targetOffset > 0f;
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        slideAnimator = ValueAnimator.ofFloat(slideOffset, targetOffset);
        slideAnimator.setDuration(SLIDE_DURATION_MS);
        slideAnimator.addUpdateListener(animator -> {
            slideOffset = (float) animator.getAnimatedValue();
            applySlideOffset();
        });
        slideAnimator.start();
    }
}
