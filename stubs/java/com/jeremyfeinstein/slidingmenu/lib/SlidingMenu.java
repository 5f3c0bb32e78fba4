// Stand-in for the SlidingMenu library's SlidingMenu view: only the members this app calls.
// Our own code, written from the app's callers (PActivity, PFragmentActivity, slidemenu/MenuHelper).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content and the menu ("behind") view. The menu lies under the content on
 * the left; showing it makes it visible and shifts the content right by the menu width, which is
 * the view's width less the behind offset. Showing and hiding are immediate.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;

    /** A horizontal swipe anywhere over the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /**
     * Swipes never open the menu. ParkingMapActivity passes the literal 2 for its map screen, where
     * a swipe has to pan the map, so 2 is this mode.
     */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behindFrame;
    private final FrameLayout contentFrame;

    private boolean menuShowing = false;
    private boolean slidingEnabled = true;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_NONE;
    private int behindOffset = 0;
    private boolean fadeEnabled = true;
    private float behindScrollScale = 0.33f;

    private OnOpenListener onOpenListener;
    private OnOpenedListener onOpenedListener;
    private OnCloseListener onCloseListener;
    private OnClosedListener onClosedListener;

    private final int touchSlop;
    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behindFrame = new FrameLayout(context);
        behindFrame.setVisibility(View.GONE);
        contentFrame = new FrameLayout(context);
        addView(behindFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyBehindLayout();
    }

    /** Replaces the menu view. */
    public void setMenu(View menu) {
        behindFrame.removeAllViews();
        behindFrame.addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The frame that holds the activity's content views. */
    public ViewGroup getContent() {
        return contentFrame;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
        applyBehindLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** The part of the screen the open menu leaves uncovered, in pixels. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        applyBehindLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    /** How far the menu moves along with the content while it slides in (0 keeps it still). */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void toggle() {
        if (menuShowing)
            showContent();
        else
            showMenu();
    }

    public void showMenu() {
        if (menuShowing)
            return;
        if (onOpenListener != null)
            onOpenListener.onOpen();
        menuShowing = true;
        int width = menuWidth();
        behindFrame.setVisibility(View.VISIBLE);
        contentFrame.setTranslationX(mode == LEFT ? width : -width);
        if (fadeEnabled) {
            behindFrame.setAlpha(0f);
            behindFrame.animate().alpha(1f);
        }
        if (behindScrollScale > 0f) {
            behindFrame.setTranslationX((mode == LEFT ? -width : width) * behindScrollScale);
            behindFrame.animate().translationX(0f);
        }
        if (onOpenedListener != null)
            onOpenedListener.onOpened();
    }

    public void showContent() {
        if (!menuShowing)
            return;
        if (onCloseListener != null)
            onCloseListener.onClose();
        menuShowing = false;
        behindFrame.animate().cancel();
        behindFrame.setVisibility(View.GONE);
        contentFrame.setTranslationX(0f);
        if (onClosedListener != null)
            onClosedListener.onClosed();
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - behindOffset);
    }

    private void applyBehindLayout() {
        LayoutParams params = (LayoutParams) behindFrame.getLayoutParams();
        params.gravity = mode == LEFT ? Gravity.START : Gravity.END;
        params.leftMargin = mode == LEFT ? 0 : behindOffset;
        params.rightMargin = mode == LEFT ? behindOffset : 0;
        behindFrame.setLayoutParams(params);
        if (menuShowing)
            contentFrame.setTranslationX(mode == LEFT ? menuWidth() : -menuWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (menuShowing)
            contentFrame.setTranslationX(mode == LEFT ? menuWidth() : -menuWidth());
    }

    /** True when x lies over the part of the content that the open menu leaves showing. */
    private boolean overContent(float x) {
        return mode == LEFT ? x >= menuWidth() : x <= getWidth() - menuWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A touch on the uncovered content closes the open menu.
                return menuShowing && overContent(downX);
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy))
                    return false;
                boolean towardsMenu = mode == LEFT ? dx > 0 : dx < 0;
                if (!menuShowing && towardsMenu && slidingEnabled && touchModeAbove == TOUCHMODE_FULLSCREEN) {
                    showMenu();
                    return true;
                }
                if (menuShowing && !towardsMenu) {
                    showContent();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && menuShowing && overContent(event.getX())) {
            showContent();
            return true;
        }
        return menuShowing || super.onTouchEvent(event);
    }
}
