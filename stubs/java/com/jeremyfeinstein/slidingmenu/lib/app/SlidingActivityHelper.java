// Stand-in for the SlidingMenu library's activity plumbing: shared by the two activity stand-ins
// beside it. Our own code, written from the app's callers.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Makes a SlidingMenu the activity's whole window content, so setContentView fills the menu's
 * content frame and the behind view is part of the activity's view tree (findViewById finds both).
 */
class SlidingActivityHelper {

    private final Activity activity;
    private final SlidingMenu slidingMenu;

    SlidingActivityHelper(Activity activity) {
        this.activity = activity;
        slidingMenu = new SlidingMenu(activity);
    }

    void onCreate() {
        activity.getWindow().setContentView(slidingMenu);
    }

    SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    void setContentView(int layoutResID) {
        slidingMenu.getContent().removeAllViews();
        activity.getLayoutInflater().inflate(layoutResID, slidingMenu.getContent(), true);
        activity.onContentChanged();
    }

    void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(activity.getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }
}
