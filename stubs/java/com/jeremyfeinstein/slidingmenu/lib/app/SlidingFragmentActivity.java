// Stand-in for the SlidingMenu library's SlidingFragmentActivity: only the members this app calls
// (PFragmentActivity extends it). Our own code, written from the app's callers.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose window content is a SlidingMenu: setContentView fills the content, and
 * setBehindContentView sets the menu.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingActivityHelper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new SlidingActivityHelper(this);
        helper.onCreate();
    }

    @Override
    public void setContentView(int layoutResID) {
        helper.setContentView(layoutResID);
    }

    public void setBehindContentView(int layoutResID) {
        helper.setBehindContentView(layoutResID);
    }

    public SlidingMenu getSlidingMenu() {
        return helper.getSlidingMenu();
    }

    public void toggle() {
        helper.getSlidingMenu().toggle();
    }
}
