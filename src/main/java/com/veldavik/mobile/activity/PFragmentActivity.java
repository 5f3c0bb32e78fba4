/*
 * Abstract base activity that reads the launching intent's extras into activityParams, attaches a
 * left sliding menu whose visible width comes from R.dimen.menu_width, and routes menu item clicks
 * through Router. Back handling runs from onBackPressed to an optional override Runnable, or else
 * to navigateBack, which closes the help overlay first, may send a root activity to the zone entry
 * screen, and otherwise finishes. The spinner, overlay and view helpers post their work with
 * runOnUiThread, so worker threads can call them. The tutorialFlow extra picks matching animations
 * in onCreate and finish.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.slidemenu.MenuHelper;
import com.veldavik.mobile.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PPProgressDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public abstract class PFragmentActivity extends SlidingFragmentActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {
    /**
     * Never null once onCreate has run; with no extras it is an empty Bundle, so lookups such as
     * tutorialFlow and disableSpinner fall back to false. finish and showSpinner depend on
     * onCreate having set it.
     */
    Bundle activityParams;
    private SlidingMenu menu;
    public MenuHelper menuHelper;

    /**
     * True from onCreate until onDestroy; getActivityIsActive reports it.
     */
    private boolean isActive = false;
    /**
     * Gates only the hardware menu key in onKeyUp; onShowMenu and toggle open the menu regardless.
     */
    boolean menuEnabled = false;
    private boolean helpOverlayShowing = false;

    /**
     * Created, dismissed and cleared only inside runOnUiThread lambdas, so every access happens on
     * the UI thread.
     */
    private PPProgressDialog spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PLog.i(getTag(), "PFragmentActivity onCreate Called");

        activityParams = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();
        if(activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }

        isActive = true;
        
        // Callers that started this screen for a result get RESULT_CANCELED unless a subclass sets
        // another result.
        setResult(RESULT_CANCELED);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setupSlidingMenu();
    }

    @Override
    public void onDestroy() {
        PLog.i("pactivity activity destroyed");
        super.onDestroy();
        isActive = false;

        setDialogsToNull();
    }

    private void setupSlidingMenu() {
        setBehindContentView(R.layout.menu);
        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        // With TOUCHMODE_NONE, swiping cannot open the menu; only toggle opens it until
        // setMenuEnabled(true) switches to full-screen touch.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        int mWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The behind offset is the part of the screen left uncovered, so the menu's visible width
        // equals menu_width; for example, a 1080px screen and a 300px menu give an offset of 780
        // and 300px of menu.
        menu.setBehindOffset((int) (width - mWidth));

        initMenuHelper();
    }

    protected void setMenuEnabled(boolean isEnabled) {
        // true maps to TOUCHMODE_FULLSCREEN and false to TOUCHMODE_NONE, keeping the key gate and
        // swipe gesture in step.
        setMenuEnabled(isEnabled, isEnabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }
    void setMenuEnabled(boolean isEnabled, int touchMode) {
        menuEnabled = isEnabled;
        // The flag is stored even when menu is still null; the touch mode is applied only once a
        // menu exists.
        if (menu != null) {
            menu.setTouchModeAbove(touchMode);
        }
    }

    /*
     *	Rebuilds the side menu on the UI thread
     */
    public void refreshSideMenu() {
        // setupSlidingMenu re-inflates R.layout.menu and builds a new MenuHelper, so the rebuild
        // has to run on the UI thread.
        runOnUiThread(this::setupSlidingMenu);
    }

    private void initMenuHelper() {
        if (menu != null) {
            menuHelper = new MenuHelper(menu, this, this, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces menuHelper with a fresh instance built on the same menu.
        initMenuHelper();
    }

    @Override
    public void finish() {
        super.finish();
        // The tutorial back animation is applied right after super.finish, so it replaces the
        // default exit transition.
        if(activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    /**
     * When set, this replaces navigateBack entirely, including closing the help overlay; passing
     * null restores the default.
     */
    private Runnable onBackPressedOverride = null;

    @Override
    public void onBackPressed() {
        if (onBackPressedOverride != null) {
            onBackPressedOverride.run();
        } else {
            navigateBack();
        }
    }

    public void setOnBackPressedOverride(Runnable override) {
        this.onBackPressedOverride = override;
    }

    public void navigateBack() {
        if (helpOverlayShowing) {
            // Back closes an open help overlay instead of leaving the screen.
            onHelpOverlayClicked(null);
        } else if (isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) && (AppData.getBoolean("USER_IS_LOGGED_IN") || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))) {
            // Reached only when this activity is the task root, is not itself the zone entry
            // class, and the user is logged in or the operator enables informational_flow_enabled;
            // the zone entry screen then opens instead of the last activity finishing.
            Utils.goToZoneEntry();
        } else {
            this.finish();
        }
    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    /**
     * Empty hook for subclasses.
     */
    public void navigateForward() {}

    protected void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // The listener returns false, so the touch still reaches the view's normal handling
            // after the keyboard is hidden.
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }

        try {
            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                // Containers get no typeface; the recursion reaches every descendant, and each
                // child's call has its own try, so one failing child does not stop its siblings.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            } else if (view instanceof EditText || (view instanceof PPTextView && "bold".equals(((PPTextView) view).getFontType()))) {
                ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
            } else if (view instanceof Button) {
                ((TextView) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this));
            }
        } catch (RuntimeException ignored) {
            // do nothing
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only consumes the menu key while menuEnabled; other keys, and the menu key while
        // disabled, go to the superclass.
        if(keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    public void onShowMenu(View v) {
        toggle();
    }

    @Override
    public void toggle() {
        // hide the current focus (keyboard before menu is opened, so it doesn't look weird)
        hideKeyboard();

        super.toggle();
    }

    /**
     * Hides the keyboard if it has focus.
     */
    void hideKeyboard() {
        // With no focused view, nothing is cleared or hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Business logic goes here from the slider
     * @param slideMenuItem The slider item that was selected
     */
    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem slideMenuItem) {
        Log.i("SlideMenu", "clicked item: parentId = " + slideMenuItem.parentId + ", itemId = " + slideMenuItem.id + " --> " + slideMenuItem.activityToOpen.toString());
        // The double-brace map passes the item's id under parkerentryid, the same key
        // ParkerDisputeActivity reads from its extras.
        Router.goFromRoot(slideMenuItem.activityToOpen, new HashMap<String,Object>() {{
            put("clicktype", slideMenuItem.clickType);
            put("fromSideMenu", true);
            put("parkerentryid", slideMenuItem.id);
        }});
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    private void setDialogsToNull() {
        hideSpinner();
    }

    public boolean getActivityIsActive() { return isActive; }

    public void showSpinner(String msg) {
        // The hide is posted before the new spinner is created, so runOnUiThread ordering
        // dismisses any earlier spinner first; with disableSpinner set, the call only hides.
        hideSpinner();
        if (activityParams.getBoolean("disableSpinner", false)) return;
        runOnUiThread(() -> {
            spinner = new PPProgressDialog(this);
            spinner.setMessage(msg);
            spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            spinner.setCancelable(false);
            spinner.show();
        });
    }

    public void hideSpinner() {
        runOnUiThread(() -> {
            // The null check runs on the UI thread, so repeated hides do nothing after the first.
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        });
    }

    void setViewVisibility(View v, boolean visible){
        runOnUiThread(() -> v.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewText(View v, String text){
        if(v instanceof TextView) {
            runOnUiThread(() -> ((TextView) v).setText(text));
        }
    }

    public void onHelpButtonClick(View v) {
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        // Posted after the visibility change, so the overlay is visible before it is raised above
        // its siblings.
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View v) {
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    private String getTag() {
        // Simple class name, used for logging and compared with the zone entry class name in
        // navigateBack.
        return getClass().getSimpleName();
    }

    /**
     * Asks user to enable GPS.
     */
    protected void showGPSDialog() {
        // The flag is stored before the dialog appears; OK opens the system location settings, and
        // Cancel does nothing.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
        ViewUtils.alertOkCancel(this, Strings.get(R.string.gps_required_title), Strings.get(R.string.gps_required_message), () -> {
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }, () -> {});
    }

}
