/*
 * Builds the side menu layout as an ordered map from section to item array.
 * getSideMenuItemsAndSections reads the operator's configuration string and either parses it
 * through mapStringToMenuMap or falls back to the built-in default order. Insertion order of the
 * LinkedHashMap carries the section order.
 */
package com.veldavik.mobile.slidemenu;

import com.google.gson.Gson;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Provides static utility methods.
 */
public class SlideMenuUtils {
  /**
   * Built-in layout of five sections in insertion order, with Links and TransitLink mapped to
   * empty arrays. Every fallback returns this same static instance, so a change made through one
   * reference is seen by all callers.
   */
  private static LinkedHashMap<MenuSection, MenuItem[]> defaultMenuItemOrder =
      new LinkedHashMap<MenuSection, MenuItem[]>() {
    {
      put(MenuSection.Parking, new MenuItem[]{MenuItem.Zone, MenuItem.SessionView,
          MenuItem.InfoMap, MenuItem.ParkerHistory, MenuItem.CitationPayment});
      put(MenuSection.Settings, new MenuItem[]{MenuItem.ProfilePreview, MenuItem.PaymentInfo,
          MenuItem.Options, MenuItem.ZoneCash, MenuItem.VehicleManagement});
      put(MenuSection.Links, new MenuItem[] {});
      put(MenuSection.TransitLink, new MenuItem[] {});
      put(MenuSection.Help, new MenuItem[] { MenuItem.Help, MenuItem.BugReport, MenuItem.FAQ, MenuItem.Terms, MenuItem.PrivacyView, MenuItem.Logout});
    }
  };

  public static LinkedHashMap<MenuSection, MenuItem[]> getSideMenuItemsAndSections() {
    String config = Whitelabel.getOperatorSettings().getString("whitelabel_sidemenu_configuration");
    // An empty string, an empty JSON array and an empty JSON object all mean no custom layout.
    if ("".equals(config) || "[]".equals(config) || "{}".equals(config)) {
      return defaultMenuItemOrder;
    }

    LinkedHashMap<MenuSection, MenuItem[]> menuItemOrder = mapStringToMenuMap(config);
    // An empty Order list parses to an empty map, which also falls back to the defaults.
    return menuItemOrder.size() > 0 ? menuItemOrder : defaultMenuItemOrder;
  }

  public static LinkedHashMap<MenuSection,MenuItem[]> mapStringToMenuMap(String config) {
    LinkedHashMap<MenuSection,MenuItem[]> menuMap = new LinkedHashMap<>();
    Gson gson = new Gson();

    // Expected shape: an "Order" array of section names plus one array of item names per section.
    // For example {"Order":["Help","Parking"],"Help":["FAQ"],"Parking":["Zone"]} gives Help→[FAQ]
    // followed by Parking→[Zone].
    LinkedHashMap<String, List<String>>  stringMap = gson.fromJson(config, LinkedHashMap.class);

    List<String> orderedKeys = stringMap.get("Order");

    for (String key : orderedKeys) {
      List<MenuItem> newItems = new ArrayList<>();
      List<String> items = stringMap.get(key);

      for (String item : items) {
        // valueOf throws IllegalArgumentException for any name that is not a MenuItem constant, so
        // one unknown name aborts the whole parse.
        newItems.add(MenuItem.valueOf(item));
      }

      MenuItem[] itemsArray = new MenuItem[newItems.size()];
      itemsArray = newItems.toArray(itemsArray);

      MenuSection sectionName = MenuSection.valueOf(key);

      // A key listed twice in Order keeps its first position, and the later put only replaces its
      // array.
      menuMap.put(sectionName, itemsArray);
    }

    return menuMap;
  }
}
