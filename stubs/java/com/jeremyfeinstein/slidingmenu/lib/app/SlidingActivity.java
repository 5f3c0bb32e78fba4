// Stand-in for the SlidingMenu library's SlidingActivity: only the members this app calls
// (PActivity extends it). Our own code, written from the app's callers.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An Activity whose window content is a SlidingMenu: setContentView fills the content, and
 * setBehindContentView sets the menu.
 */
public class SlidingActivity extends Activity {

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
