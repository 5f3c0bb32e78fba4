/*
 * Builds the ordered list of slide-menu entries from the section-to-items layout returned by
 * SlideMenuUtils. Each section can become a header and each item can become zero or more entries.
 * createMenuItems walks that layout, numbering sections from 1, and sends each section and item
 * through two lookup maps to a builder method that appends to the shared menu list. Builders
 * decide whether to add anything from the login state and informational-flow flag captured at
 * construction, plus operator settings and stored data read at call time. The static helpers at
 * the end fill in the SlideMenuItem fields for headers, activity entries, callback entries and
 * external links.
 */
package com.veldavik.mobile.slidemenu;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.ChatActivity;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.activity.FamilyAccountStartActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.HelpActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.OptionsActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.SendLogReportActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSlideMenuItems {
    /**
     * Shared output list that every builder appends to, so call order is menu order.
     * createMenuItems returns this same list, so a second call on one instance appends again after
     * the first run's entries.
     */
    private List<MenuHelper.SlideMenuItem> menu = new ArrayList<>();
    /**
     * Read once when the instance is created, so a later login or logout is not seen here; a new
     * instance picks up the current state.
     */
    private boolean isLoggedIn = AppData.getBoolean("USER_IS_LOGGED_IN");
    /**
     * Captured at construction like isLoggedIn; only buildInfoMapItem reads it.
     */
    private boolean infoFlowEnabled = Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled");
    /**
     * Login and Logout both map to buildLoginOrLogout, so this flag is set after the first run and
     * stops a layout that lists both from adding the group twice.
     */
    private boolean hasLoginOrLogout;

    PSlideMenuItems() {
    }

    /**
     * Value for an entry's clickType; among these builders, only the history entry sets it.
     */
    public enum ClickType {
        PARKING
    }

    /**
     * Maps each section to the builder that receives its section number. createMenuItems looks
     * sections up here, so a section missing from this map makes get return null and the accept
     * call throw NullPointerException.
     */
    private Map<MenuSection, Interfaces.FunctionalMapper<Integer>> sectionToBuildingFunctionMapping = new HashMap<MenuSection, Interfaces.FunctionalMapper<Integer>>() {{
        put(MenuSection.Help, PSlideMenuItems.this::setupHelpSection);
        put(MenuSection.Links, PSlideMenuItems.this::setupLinksSection);
        put(MenuSection.Parking, PSlideMenuItems.this::setupParkingSection);
        put(MenuSection.Settings, PSlideMenuItems.this::setupSettingsSection);
        put(MenuSection.TransitLink, PSlideMenuItems.this::setupTransitDeepLinkSection);
    }};

    /**
     * Maps each item to its builder, which receives the number of the section it sits in. The same
     * rule applies: every item the layout can return needs an entry here, or the lookup yields
     * null and throws.
     */
    private Map<MenuItem, Interfaces.FunctionalMapper<Integer>> itemToBuildingFunctionMapping = new HashMap<MenuItem, Interfaces.FunctionalMapper<Integer>>() {{
        put(MenuItem.BugReport, PSlideMenuItems.this::buildBugReportItem);
        put(MenuItem.Chat, PSlideMenuItems.this::buildChatItem);
        put(MenuItem.CitationPayment, PSlideMenuItems.this::buildCitationItem);
        put(MenuItem.FamilyAccountStart, PSlideMenuItems.this::buildFamilyAccountItem);
        put(MenuItem.FAQ, PSlideMenuItems.this::buildFaqItem);
        put(MenuItem.FastPass, PSlideMenuItems.this::buildFastPassItem);
        put(MenuItem.Gated, PSlideMenuItems.this::buildGatedItem);
        put(MenuItem.Help, PSlideMenuItems.this::buildHelpItem);
        put(MenuItem.InfoMap, PSlideMenuItems.this::buildInfoMapItem);
        put(MenuItem.Login, PSlideMenuItems.this::buildLoginOrLogout);
        put(MenuItem.Logout, PSlideMenuItems.this::buildLoginOrLogout);
        put(MenuItem.Options, PSlideMenuItems.this::buildOptionsItem);
        put(MenuItem.ParkerHistory, PSlideMenuItems.this::buildHistoryItem);
        put(MenuItem.PaymentInfo, PSlideMenuItems.this::buildPaymentItem);
        put(MenuItem.Permits, PSlideMenuItems.this::buildPermitsItem);
        put(MenuItem.PrivacyView, PSlideMenuItems.this::buildPrivacyItem);
        put(MenuItem.ProfilePreview, PSlideMenuItems.this::buildProfilePreviewItem);
        put(MenuItem.SessionView, PSlideMenuItems.this::buildActiveParkingSessions);
        put(MenuItem.Terms, PSlideMenuItems.this::buildTermsItem);
        put(MenuItem.VehicleManagement, PSlideMenuItems.this::buildVehicleManagementItem);
        put(MenuItem.Zone, PSlideMenuItems.this::buildNewSessionItem);
        put(MenuItem.ZoneCash, PSlideMenuItems.this::buildZoneCashItem);
    }};

    /**
     * Sections are numbered by their position in the layout's entrySet iteration: the first gets
     * 1, the second 2, and so on. The counter advances even when a section builder adds no header,
     * so a hidden settings header still uses up its number. Its items still get that number as
     * parentId.
     */
    public List<MenuHelper.SlideMenuItem> createMenuItems() {
        int i = 0;
        for (Map.Entry<MenuSection, MenuItem[]> entry : SlideMenuUtils.getSideMenuItemsAndSections().entrySet()) {
            i++;
            MenuSection section = entry.getKey();
            MenuItem[] items = entry.getValue();
            // The section builder runs before its items so any header lands directly above them in
            // the list.
            sectionToBuildingFunctionMapping.get(section).accept(i);
            for (MenuItem item : items) {
                itemToBuildingFunctionMapping.get(item).accept(i);
            }
        }
        return menu;
    }

    private void setupParkingSection(int id) {
        menu.add(buildSectionHeader(id, R.string.sm_header_parking_android));
    }

    private void setupHelpSection(int id) {
        menu.add(buildSectionHeader(id, R.string.sm_header_help_android));
    }

    private void buildChatItem(int id) {
        // The chat setting is an int, and only the value 1 shows the entry.
        if (MobileApp.getOperatorSettings().isChatEnabled() == 1) {
            menu.add(buildItem(ChatActivity.class, R.drawable.sm_chat_icon, R.string.sm_chat_support, id));
        }
    }

    private void buildHelpItem(int id) {
        if (Whitelabel.getOperatorSettings().isEnabled("side_menu_item_help_enabled")) {
            menu.add(buildItem(HelpActivity.class, R.drawable.sm_help_icon, R.string.help, id));
        }
    }

    private void buildBugReportItem(int id) {
        menu.add(buildItem(SendLogReportActivity.class, R.drawable.sm_bug_report_icon, R.string.sm_send_report, id));
    }

    private void buildFaqItem(int id) {
        menu.add(buildItem(FAQActivity.class, R.drawable.sm_faq_icon, R.string.sm_faq, id));
    }

    private void buildTermsItem(int id) {
        menu.add(buildItem(TermsActivity.class, R.drawable.sm_terms_icon, R.string.sm_terms, id));
    }

    private void buildPrivacyItem(int id) {
        menu.add(buildItem(PrivacyActivity.class, R.drawable.sm_privacy_icon, R.string.sm_privacy_policy, id));
    }

    private void buildProfilePreviewItem(int id) {
        if (isLoggedIn) {
            menu.add(buildItem(ProfilePreviewActivity.class, R.drawable.sm_profile_icon, R.string.sm_profile, id));
        }
    }

    /**
     * Signed-in users get a logout entry whose callback runs LoginUtils.logout. Others get a login
     * entry that opens LoginActivity when LoginUtils.isNonFacebookAccountValid() is true, and
     * WelcomeActivity otherwise.
     */
    private void buildLoginOrLogout(int id) {
        if (hasLoginOrLogout) {
            return;
        }

        if (isLoggedIn) {
            menu.add(buildCallbackItem(R.drawable.sm_logout_icon, R.string.sm_logout, id, LoginUtils::logout));
        } else {
            menu.add(buildItem(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class,
                    R.drawable.sm_logout_icon, R.string.sm_login, id));
        }
        // Two more entries follow under the same parent, each with no icon (icon 0 skips the
        // drawable), an empty label and a callback that does nothing.
        menu.add(buildCallbackItem(0, "", id, () -> {
                }
        ));
        menu.add(buildCallbackItem(0, "", id, () -> {
                }
        ));
        hasLoginOrLogout = true;
    }

    /**
     * Enabled only when the transit_deeplink_alias setting is non-empty and Strings.isPresent also
     * accepts it.
     */
    private boolean isTransitDeepLinkEnabled() {
        String alias = Whitelabel.getOperatorSettings().getString("transit_deeplink_alias");
        return (!alias.isEmpty() && Strings.isPresent(alias));
    }

    private void buildNewSessionItem(int id) {
        // When Whitelabel.ParkRight.getId() equals 512, the new-session entry shows even to a
        // signed-out user.
        Boolean isParkRight = Whitelabel.ParkRight.getId() == 512;
        if ((isLoggedIn || isParkRight)) {
            // paymentFlow=true goes with the entry as additionalParams to the zone entry screen
            // chosen by ViewUtils.getZoneEntryClass().
            HashMap hm = new HashMap() {{
                put("paymentFlow", true);
            }};
            menu.add(buildItem(ViewUtils.getZoneEntryClass(), R.drawable.sm_new_parking_session_icon,
                    R.string.sm_new_session, id, hm));
        }
    }

    private void buildActiveParkingSessions(int id) { // Active sessions
        // Adds one entry per parked session in list order; a null list, or a signed-out user, adds
        // nothing.
        if (isLoggedIn && Session.getParkedSessions() != null) {
            for (int i = 0; i < Session.getParkedSessions().size(); i++) {
                PSession ps = Session.getParkedSessions().get(i);
                menu.add(getParkingSessionItem(i, ps, id));
            }
        }
    }

    private void buildInfoMapItem(int id) {
        Boolean isFindParkingEnabled = MobileApp.getOperatorSettings().isFindParkingEnabled();
        Boolean isParkRight = Whitelabel.ParkRight.getId() == 512;
        // This expression is true exactly when find-parking is enabled and the user is either
        // logged in or has the informational flow on.
        if (isFindParkingEnabled && (isLoggedIn || infoFlowEnabled || (isLoggedIn && infoFlowEnabled && isParkRight))) {
            menu.add(buildItem(ParkingMapActivity.class, R.drawable.sm_map_icon, R.string.sm_wayfinding, id));
        }
    }

    private void buildGatedItem(int id) {
        String setting = Whitelabel.getOperatorSettings().getString("gated_parking");
        // The checks are substring matches. A value containing both "ticket" and "qrCode" adds
        // both entries, ticket scanning first, and an empty value adds neither.
        if (!setting.isEmpty()) {
            if (setting.contains("ticket")) {
                menu.add(buildItem(GatedScanTicketActivity.class, R.drawable.sm_gated_scan_ticket,
                        R.string.sm_gated_scan_ticket, id));
            }
            if (setting.contains("qrCode")) {
                menu.add(buildItem(GatedParkingEntryActivity.class, R.drawable.sm_gated,
                        R.string.sm_gated_parking, id));
            }
        }
    }

    private void buildFastPassItem(int id) {
        if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
            menu.add(buildItem(FastPassActivity.class, R.drawable.sm_spark_icon, R.string.sm_fast_pass, id));
        }
    }

    private void buildCitationItem(int id) {
        if (MobileApp.getOperatorSettings().isParkingAppCitationPaymentsEnabled()) {
            menu.add(buildItem(PayCitationActivity.class, R.drawable.sm_citation_icon, R.string.sm_citation_payment, id));
        }
    }
    
    private void buildPermitsItem(int id) {
        // Unlike most items, this flag comes from AppData rather than the operator settings.
        if (AppData.getBoolean("PERMITS_ENABLED")) {
            menu.add(buildItem(PermitActivity.class, R.drawable.sm_permit_icon, R.string.sm_permits, id));
        }
    }

    /**
     * Builds an entry for one parked session, using the gated icon when the entry/exit type is
     * "qrgated". The first session's label has no suffix, and later ones append index + 1: index 0
     * gives "Active session" and index 2 gives "Active session 3", assuming that is the string's
     * text.
     */
    private MenuHelper.SlideMenuItem getParkingSessionItem(int index, PSession ps, int id) {
        int icon = ps.getEntryExitType().equals("qrgated") ?
                R.drawable.sm_gated : R.drawable.sm_active_parking_session_icon;
        String label = Strings.get(R.string.sm_active_session) + (index > 0 ? " " + (index + 1) : "");
        MenuHelper.SlideMenuItem item = buildItem(SessionActivity.class, icon, label, id);
        // buildItem leaves id unset, so it is filled here with the session's entry id. That lets
        // each of several session entries carry its own session, while parentId still holds the
        // section number.
        item.id = ps.getEntryId();
        return item;
    }

    private void buildHistoryItem(int id) {
        if (isLoggedIn) {
            MenuHelper.SlideMenuItem item = buildItem(ParkerHistoryActivity.class, R.drawable.sm_history_icon,
                R.string.sm_parker_history, id);
            // The history entry is tagged PARKING so the click handler can treat it differently
            // from plain activity entries.
            item.clickType = ClickType.PARKING;
            menu.add(item);
        }
    }

    private void setupTransitDeepLinkSection(int id) {
        // The header and the link entry are added together, so the section is either fully present
        // or absent. The link's label is the alias setting passed through Strings.get.
        if (isTransitDeepLinkEnabled()) {
            menu.add(buildSectionHeader(id, R.string.transit_sm_header_transit_android));
            menu.add(buildCallbackItem(R.drawable.sm_link_globe_icon, Strings.get(Whitelabel.getOperatorSettings().getString("transit_deeplink_alias")),
                    id, () -> {
                // The settings are read when the entry is clicked, not when it is built. If the
                // package resolves to a launch intent, that app opens; otherwise a VIEW intent
                // opens the configured store URL.
                String packageName = Whitelabel.getOperatorSettings().getString("transit_deeplink_android");
                Intent launchIntent = MobileApp.getActivityContext().getPackageManager().getLaunchIntentForPackage(packageName);
                Intent appStoreIntent;
                if (launchIntent != null) {
                    appStoreIntent = launchIntent;
                } else {
                    appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Whitelabel.getOperatorSettings().getString("transit_deeplink_android_playstore_url")));
                }
                MobileApp.getActivityContext().startActivity(appStoreIntent);
            }));
        }
    }

    private void setupSettingsSection(int id) { // settings section
        // Only the header depends on login here; each item in the section applies its own login
        // check.
        if (isLoggedIn) {
            menu.add(buildSectionHeader(id, R.string.sm_header_settings_android));
        }
    }

    private void buildPaymentItem(int id) {
        // Hidden when the zonecash-only payment method setting is anything other than 0. When
        // shown, PayPal enabled (== 1) or PayPal wallet funding opens CardPreviewActivity;
        // otherwise it opens CardListActivity.
        if (isLoggedIn && MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 0) {
            menu.add(buildItem((MobileApp.getOperatorSettings().getPaypalEnabled() == 1 ||
                            MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled()) ?
                            CardPreviewActivity.class : CardListActivity.class,
                    R.drawable.sm_payment_icon, R.string.sm_payment, id));
        }
    }

    private void buildZoneCashItem(int id) {
        // Requires zonecash enabled (== 1) and a non-fleet app. A zonecash-only payment method of
        // 1 opens the single-wallet detail screen, and any other value opens the account list.
        if (isLoggedIn && MobileApp.getOperatorSettings().getZonecashEnabled() == 1 && !Whitelabel.isFleetApp()) {
            menu.add(buildItem((MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 ?
                    ZoneCashDetailActivity.class : ZoneCashAccountListActivity.class),
                    R.drawable.sm_wallet_icon, R.string.sm_zonecash,
                    id));
        }
    }

    private void buildVehicleManagementItem(int id) {
        if (isLoggedIn && MobileApp.getOperatorSettings().getVehiclesEnabled()) {
            menu.add(buildItem(VehicleListActivity.class, R.drawable.sm_vehicle_icon, R.string.sm_vehicles, id));
        }
    }

    private void buildOptionsItem(int id) {
        if (isLoggedIn) {
            menu.add(buildItem(OptionsActivity.class, R.drawable.sm_options_icon, R.string.sm_options, id));
        }
    }

    private void buildFamilyAccountItem(int id) {
        if (isLoggedIn && MobileApp.getOperatorSettings().getFamilyAccountEnabled() == 1) {
            // A current family count above 0 opens the selection screen; zero or less opens the
            // start screen.
            menu.add(buildItem((Session.getCurrentFamilyCount() > 0 ? FamilyAccountSelectActivity.class
                            : FamilyAccountStartActivity.class), R.drawable.sm_family_icon,
                    R.string.sm_family_account, id));
        }
    }

    /**
     * SIDEMENU_LINKS holds a JSON array of objects, each with "icon", "title" and "link" keys. An
     * empty string or an empty array adds nothing, not even the header. A missing key makes
     * getString throw JSONException.
     */
    private void setupLinksSection(int id) {
        if (!isLoggedIn) {
            return;
        }
        try {
            String unparsedSideMenuLinks = AppData.getString("SIDEMENU_LINKS");
            if (!unparsedSideMenuLinks.equals("")) {
                JSONArray sideMenuLinks = new JSONArray(unparsedSideMenuLinks);
                if (sideMenuLinks.length() > 0) {
                    menu.add(buildSectionHeader(id, R.string.sm_header_links_android));
                    for (int i = 0; i < sideMenuLinks.length(); i++) {
                        JSONObject link = sideMenuLinks.getJSONObject(i);
                        menu.add(buildLinkItem(getResourceIdForFile(link.getString("icon")), link.getString("title"),
                                link.getString("link"), id));
                    }
                }
            }
        } catch (JSONException e) {
            // Entries appended before the exception stay in the menu, so a bad element leaves the
            // header and any earlier links in place while later ones are dropped.
            e.printStackTrace();
        }
    }

    /**
     * Resolves the string resource and builds the header.
     */
    private static MenuHelper.SlideMenuItem buildSectionHeader(int id, int resId) {
        return buildSectionHeader(id, Strings.get(resId));
    }

    private static MenuHelper.SlideMenuItem buildSectionHeader(int id, String label) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();
        item.id = id;
        item.label = label;
        item.menuType = MenuHelper.MenuTypes.HEADER;
        // A header takes the section number as its own id and parentId 0. Items of that section
        // point back to it through parentId.
        item.parentId = 0;
        return item;
    }

    /**
     * Convenience overloads that resolve a string resource through Strings.get and default
     * forceNavigation to false and additionalParams to null where those arguments are not passed.
     */
    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int icon, int resId, int id, HashMap<String, Object> hm) {
        return buildItem(activityToOpen, icon, Strings.get(resId), id, false, hm);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int icon, int resId, int id) {
        return buildItem(activityToOpen, icon, Strings.get(resId), id, false, null);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int icon, int resId, int id, boolean forceNvaigation) {
        return buildItem(activityToOpen, icon, Strings.get(resId), id, forceNvaigation, null);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int icon, String label, int id) {
        return buildItem(activityToOpen, icon, label, id, false, null);
    }

    /**
     * Builds an entry that opens an activity. The icon resource is always loaded as a drawable, so
     * callers must pass a real drawable id. The id argument becomes parentId, not id.
     */
    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int icon, String label, int id, boolean forceNavigation, HashMap<String, Object> additionalParams) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();
        item.activityToOpen = activityToOpen;
        item.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), icon, null);
        item.label = label;
        item.menuType = MenuHelper.MenuTypes.ITEM;
        item.parentId = id;
        item.forceNavigation = forceNavigation;
        item.additionalParams = additionalParams;
        return item;
    }

    private static MenuHelper.SlideMenuItem buildCallbackItem(int icon, int resId, int id, Runnable clickCallback) {
        return buildCallbackItem(icon, Strings.get(resId), id, clickCallback);
    }

    /**
     * Builds an entry that runs clickCallback instead of opening an activity. An icon of 0 leaves
     * item.icon unset rather than loading a resource.
     */
    private static MenuHelper.SlideMenuItem buildCallbackItem(int icon, String label, int id, Runnable clickCallback) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();
        item.callback = clickCallback;
        if (icon != 0) {
            item.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), icon, null);
        }
        item.label = label;
        item.menuType = MenuHelper.MenuTypes.ITEM;
        item.parentId = id;
        return item;
    }

    /**
     * Builds an entry of type LINK that carries its url, with no activity or callback set.
     */
    private static MenuHelper.SlideMenuItem buildLinkItem(int icon, String title, String url, int id) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();
        item.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), icon, null);
        item.label = title;
        item.menuType = MenuHelper.MenuTypes.LINK;
        item.parentId = id;
        item.url = url;
        return item;
    }

    /**
     * Maps an icon file name from the SIDEMENU_LINKS JSON to a bundled drawable. For example,
     * "pay_icon.png" gives sm_link_pay_icon, and any unlisted name falls back to the globe icon.
     */
    private static int getResourceIdForFile(String fileName) {
        switch (fileName) {
            case "renew_icon.png":
                return R.drawable.sm_link_renew_icon;
            case "pay_icon.png":
                return R.drawable.sm_link_pay_icon;
            case "gotransit_icon.png":
                return R.drawable.sm_link_gotransit_icon;
        }
        return R.drawable.sm_link_globe_icon;
    }
}
