/*
 * Base activity for the app's screens. It turns the intent extras into activityParams, builds a
 * left sliding side menu, and wraps common UI chores: a progress spinner, the keyboard, a help
 * overlay, and visibility or text changes run through runOnUiThread. setContentView is intercepted
 * so a zone's override color is applied to shared drawables before the layout inflates, and to the
 * title bar, timer and label views afterwards. Back goes first to an optional override runnable,
 * then closes the help overlay, then either returns to zone entry or finishes. A side-menu click
 * is routed from root unless a subclass blocks it; the blocked item is kept so
 * forceAttemptedNavigationWithSideMenu can replay it.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.slidemenu.MenuHelper;
import com.veldavik.mobile.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PPProgressDialog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;
import java.util.Map;

public abstract class PActivity extends SlidingActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {
    /**
     * Static, so it is shared by every PActivity in the process. The first activity that reaches
     * the override-color branch sets it to false, so the SessionActivity restart happens at most
     * once per process.
     */
    private static boolean REHANDLE_NONSTANDARD_ZONE_PRERENDER = true;
    /**
     * Never null after onCreate: it falls back to an empty Bundle, so the getBoolean and
     * containsKey calls elsewhere return their defaults.
     */
    Bundle activityParams;
    /**
     * Set by onHelpButtonClick and cleared by onHelpOverlayClicked; navigateBack checks it so the
     * first back press only closes the overlay.
     */
    boolean helpOverlayShowing = false;
    private SlidingMenu menu;
    private boolean isActive;
    /**
     * When non-null, onBackPressed runs this instead of navigateBack; passing null to the setter
     * restores the default behaviour.
     */
    private Runnable onBackPressedOverride;
    private PPProgressDialog spinner;
    public MenuHelper menuHelper;
    /**
     * Holds the last side-menu item whose click isNavigateWithSideMenuAllowed refused;
     * forceAttemptedNavigationWithSideMenu replays it.
     */
    private MenuHelper.SlideMenuItem attemptedMenuItem = null;
    /**
     * One-shot bypass: set just before a replay and cleared inside the click handler once
     * navigation proceeds.
     */
    private boolean skipSideMenuNavigationPermissionCheck = false;

    /**
     * Tracks the enabled state given to setMenuEnabled; onKeyUp opens the menu with the hardware
     * menu key only while this is true.
     */
    protected boolean menuEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(getTag(), "PActivity onCreate Called");
        activityParams = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }
        isActive = true;
        // The default result is cancelled, so a caller waiting for a result sees a cancellation
        // unless a subclass sets another one.
        setResult(Activity.RESULT_CANCELED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The menu must exist before the listeners below are attached to it.
        setupSlidingMenu();
        getSlidingMenu().setOnOpenListener(this::sideMenuWillOpen);
        getSlidingMenu().setOnOpenedListener(this::sideMenuDidOpen);
        getSlidingMenu().setOnCloseListener(this::sideMenuWillClose);
        getSlidingMenu().setOnClosedListener(this::sideMenuDidClose);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Drawables are recolored before inflation so the views built from them pick up the zone
        // color; the title bar and labels exist only after inflation, so they are colored in the
        // second step.
        handleNonstandardZonePreRender();
        super.setContentView(layoutResID);
        handleNonstandardZonePostRender();
    }

    public void showSpinner(String message) {
        // Any earlier dialog is dismissed first. Both the dismiss and the show go through
        // runOnUiThread in call order, so the field holds at most one spinner.
        hideSpinner();
        // Checked after hideSpinner, so a call made while finishing, or with disableSpinner in the
        // extras, still clears an old spinner.
        if (isFinishing() || activityParams.getBoolean("disableSpinner", false)) return;

        runOnUiThread(() -> {
            spinner = new PPProgressDialog(PActivity.this);
            spinner.setMessage(message);
            spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot cancel it; only hideSpinner removes it.
            spinner.setCancelable(false);
            spinner.show();
        });
    }

    public void hideSpinner() {
        runOnUiThread(() -> {
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        });
    }

    private void setupSlidingMenu() {
        setBehindContentView(R.layout.menu);
        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        // Swiping starts off; setMenuEnabled(true) switches to full-screen touch.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        int mWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The behind offset is the width of content left visible while the menu is open. For
        // example, a 1080 px screen with an 800 px menu_width gives 280 px, so the menu shows
        // exactly menu_width wide.
        int offset = width - mWidth;
        menu.setBehindOffset(offset);

        // The helper is rebuilt whenever the menu is set up, and again in onResume.
        initMenuHelper();
    }

    protected void setMenuEnabled(boolean enabled) {
        // Enabling allows a swipe from anywhere on screen; disabling turns swiping off.
        setMenuEnabled(enabled, enabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    private void setMenuEnabled(boolean enabled, int touchMode) {
        menuEnabled = enabled;
        if (menu != null)
            this.menu.setTouchModeAbove(touchMode);
    }

    public void refreshSideMenu() {
        // setupSlidingMenu resets touch mode to none, so after a refresh swiping stays off until
        // setMenuEnabled is called again.
        runOnUiThread(() -> setupSlidingMenu());
    }

    protected void initMenuHelper() {
        if (menu != null)
            menuHelper = new MenuHelper(menu, this, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        initMenuHelper();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Activity start and stop are reported to analytics only when the application supplies a
        // tracker.
        if (getDefaultTracker().isPresent())
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getDefaultTracker().isPresent())
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the tutorial back animation is used for the closing
        // transition.
        if (activityParams.getBoolean("tutorialFlow", false))
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedOverride != null)
            onBackPressedOverride.run();
        else
            navigateBack();
    }

    public void setOnBackPressedOverride(Runnable callback) {
        this.onBackPressedOverride = callback;
    }

    public void navigateBack() {
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        }
        else {
            // When this is the last activity in its task and not the zone entry screen, back opens
            // zone entry for a logged-in user or when the operator's informational flow is on. In
            // every other case the activity finishes.
            if (isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) &&
                (AppData.getBoolean("USER_IS_LOGGED_IN") || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))) {
                Utils.goToZoneEntry();
            }
            else
                finish();
        }
    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    /**
     * Empty hook for subclasses.
     */
    public void navigateForward() {

    }

    // Hides the keyboard if the user taps anywhere except on an EditText,
    // since tapping an EditText brings up the keyboard
    protected void setupUI(View view) {
        // Recurses through the whole view tree. The listener returns false, so each view still
        // handles the touch itself after the keyboard is hidden.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }

        if(view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void setChildrenVisibility(ViewGroup parent, boolean visible) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);

            // The help overlay is never made visible here
            childView.setVisibility((visible && childView.getId() != R.id.helpOverlay) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void hideComponents() {
        // Expects a ViewGroup with id parent in the layout. Only its direct children change, and
        // INVISIBLE keeps their layout space.
        runOnUiThread(() -> setChildrenVisibility((ViewGroup) findViewById(R.id.parent), false));
    }

    protected void showComponents() {
        runOnUiThread(() -> setChildrenVisibility((ViewGroup) findViewById(R.id.parent), true));
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onShowMenu(View view) {
        toggle();
    }

    @Override
    public void toggle() {
        // The keyboard is hidden before the menu slides so it does not stay over the menu.
        hideKeyboard();
        super.toggle();
    }

    protected void sideMenuWillOpen() { }
    protected void sideMenuDidOpen() { }
    protected void sideMenuWillClose() { }
    protected void sideMenuDidClose() { }

    void setFocusShowKeyboard(View inputView) {
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
        // hideKeyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();

        if (view != null) {
            // Focus is cleared as well as the keyboard hidden, so a focused field does not keep
            // the cursor.
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem menuItem) {
        // Proceeds when the subclass allows navigation or when this is a replay from
        // forceAttemptedNavigationWithSideMenu.
        if (isNavigateWithSideMenuAllowed() || skipSideMenuNavigationPermissionCheck) {
            Session.resetParkingFlow();

            skipSideMenuNavigationPermissionCheck = false;
            attemptedMenuItem = null;

            PLog.i("Menu", "menuItem = " + menuItem);

            // Base routing keys are put first; additionalParams are added afterwards, so an item's
            // own entry under the same key replaces the base value.
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("clicktype", menuItem.clickType);
                put("fromSideMenu", true);
                put("parkerentryid", menuItem.id);
                put("forceNavigation", menuItem.forceNavigation);
            }};

            if (menuItem.additionalParams != null)
                params.putAll(menuItem.additionalParams);

            Router.goFromRoot(menuItem.activityToOpen, params);
        }
        else {
            // Only the latest blocked item is kept, and nothing navigates until
            // forceAttemptedNavigationWithSideMenu is called.
            attemptedMenuItem = menuItem;
        }
    }

    boolean isNavigateWithSideMenuAllowed() {
        // Allows every side-menu click; subclasses override it to return false and hold clicks
        // back.
        return true;
    }

    void forceAttemptedNavigationWithSideMenu() {
        // Does nothing when no click has been blocked.
        if (attemptedMenuItem != null) {
            skipSideMenuNavigationPermissionCheck = true;
            onSlideMenuItemClick(attemptedMenuItem);
        }
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cleared so getActivityIsActive reports false after destruction; the spinner is dismissed
        // so no dialog outlives the activity.
        isActive = false;
        setDialogsToNull();
        hideSpinner();
    }

    public boolean getActivityIsActive(){
        PLog.i(getTag(), "getactivity is active called..: " + isActive);
        return isActive;

    }

    /**
     * Hook for subclasses to drop their dialog references on destroy.
     */
    protected void setDialogsToNull() {

    }

    private Optional<Tracker> getDefaultTracker() {
        MobileApp app = (MobileApp) getApplication();
        return app.getDefaultTracker();
    }

    void sendAnalyticsEvent(Map<String, String> params) {
        MobileApp app = (MobileApp) getApplication();
        Optional<Tracker> tracker = app.getDefaultTracker();
        // Events are silently dropped when no tracker is configured.
        if (!tracker.isPresent()) return;

        // Build and send analytics event
        tracker.get().send(params);
    }

    protected void setViewVisibility(View view, final boolean visible) {
        // Hidden views use GONE, so they also give up their layout space.
        runOnUiThread(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewEnabled(View view, final boolean enabled) {
        runOnUiThread(() -> view.setEnabled(enabled));
    }

    protected void setViewText(View view, final String text) {
        // Views that are not TextViews are ignored.
        if(view instanceof TextView)
            runOnUiThread(() -> ((TextView) view).setText(text));
    }

    public void onHelpButtonClick(View view) {
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        // bringToFront makes the overlay draw above its siblings; it runs after the visibility
        // change because both go through runOnUiThread in order.
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        // The flag is set at once on the calling thread, while the view change may still be
        // queued.
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View view) {
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    protected void showHelpOverlay() {
        // Automatic, one-time show of help overlay
        if (!Utils.wasHelpOverlayShown(this.getClass().getSimpleName())) {
            onHelpButtonClick(null);

            // Set one-time show boolean to true
            Utils.setHelpOverlayShown(this.getClass().getSimpleName());
        }
    }

    String getTag() {
        // Used as the log tag and compared with the zone entry class name in navigateBack.
        return this.getClass().getSimpleName();
    }

    protected void showGPSDialog() {
        Runnable doNothing = () -> { };
        showGPSDialog(doNothing, doNothing);
    }

    protected void showGPSDialog(Runnable successCallback, Runnable cancelCallback) {
        // Records that the GPS dialog was requested before it is shown.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
        ViewUtils.alertOkCancel(this,
                Strings.get(R.string.gps_required_title),
                Strings.get(R.string.gps_required_message),
                () -> {
                    // The settings screen opens before successCallback runs.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    successCallback.run();
                },
                () -> {
                    cancelCallback.run();
                }
        );
    }

    private PZone getCurrentZone() {
        PZone zone = null;

        // In a payment flow, or with no parkerentryid extra, the session zone is used. Otherwise
        // only SessionActivity and AdditionalInfoActivity look up the zone from the session with
        // that id; other activities get null and keep the default colors.
        if (activityParams.getBoolean("paymentFlow", false) || !activityParams.containsKey("parkerentryid")) {
            zone = Session.getZone();
        }
        else if (this instanceof SessionActivity || this instanceof AdditionalInfoActivity) {
            if (activityParams.containsKey("parkerentryid")) {
                PSession currentSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
                if (currentSession != null)
                    zone = currentSession.getZoneInfo();
            }
        }

        return zone;
    }

    private void handleNonstandardZonePreRender() {
        PZone currentZone = getCurrentZone();
        GradientDrawable button = (GradientDrawable) ViewUtils.getDrawable(this, R.drawable.button);
        GradientDrawable toggleSwitchBackgroundOn = (GradientDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_background_on);
        GradientDrawable toggleSwitchBackgroundOff = (GradientDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_background_off);
        // In the slider's layer list, only layer 1 is recolored.
        GradientDrawable toggleSwitchSlider = (GradientDrawable) ((LayerDrawable)ViewUtils.getDrawable(this, R.drawable.toggle_switch_slider)).getDrawable(1);
        // Converts 1 dp to pixels; at density 2.0 this gives 2 px.
        int strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        // A missing zone, missing attributes, or an override color of 0 all mean no override, and
        // the resource colors are applied.
        if (currentZone == null || currentZone.getNonstandardAttributes() == null || currentZone.getNonstandardAttributes().getOverrideColor() == 0) {
            button.setColor(ViewUtils.getColor(this, R.color.button_color));
            toggleSwitchBackgroundOn.setColor(ViewUtils.getColor(this, R.color.toggle_switch_on_fill_color));
            toggleSwitchBackgroundOn.setStroke(strokeWidth, ViewUtils.getColor(this, R.color.toggle_switch_on_border_color));
            toggleSwitchBackgroundOff.setStroke(strokeWidth, ViewUtils.getColor(this, R.color.toggle_switch_off_border_color));
            toggleSwitchSlider.setColor(ViewUtils.getColor(this, R.color.toggle_switch_slider_color));
        }
        else {
            button.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchBackgroundOn.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchBackgroundOn.setStroke(strokeWidth, currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchBackgroundOff.setStroke(strokeWidth, currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchSlider.setColor(currentZone.getNonstandardAttributes().getOverrideColor());

            // Restart the session screen once so it renders with the override color
            if (REHANDLE_NONSTANDARD_ZONE_PRERENDER) {
                REHANDLE_NONSTANDARD_ZONE_PRERENDER = false;
                // The flag is used up by the first activity that reaches here, but only a
                // SessionActivity relaunches its own intent and finishes.
                if (this instanceof SessionActivity) {
                    Router.go(getIntent());
                    finish();
                }
            }
        }
    }

    private void handleNonstandardZonePostRender() {
        PZone currentZone = getCurrentZone();

        // Without nonstandard attributes nothing is changed; with them, the label below is filled
        // in even when the override color is 0.
        if (currentZone == null || currentZone.getNonstandardAttributes() == null)
            return;

        int overrideColor = currentZone.getNonstandardAttributes().getOverrideColor();

        View titleBar = findViewById(R.id.titleBar);
        // Layouts without a titleBar are skipped.
        if (titleBar != null && overrideColor != 0)
            titleBar.setBackgroundColor(overrideColor);

        if (this instanceof SessionActivity && overrideColor != 0) {
            View timerView = findViewById(R.id.timerView);
            if (timerView != null)
                timerView.setBackgroundColor(overrideColor);

            View sessionOptionsBar = findViewById(R.id.session_options);
            if (sessionOptionsBar != null)
                sessionOptionsBar.setBackgroundColor(overrideColor);
        }

        // A layout that has this id must declare it as a PPTextView, or the cast fails.
        PPTextView nonstandardZoneLabelType = (PPTextView)findViewById(R.id.nonstandardZoneLabelType);
        if (nonstandardZoneLabelType != null) {
            nonstandardZoneLabelType.setText(currentZone.getNonstandardAttributes().getCategoryName());
            if (overrideColor != 0)
                nonstandardZoneLabelType.setTextColor(overrideColor);

            // Made visible only for zones that have nonstandard attributes, showing their category
            // name.
            nonstandardZoneLabelType.setVisibility(View.VISIBLE);
        }
    }
}
