/*
 * Fills a SlidingMenu with the items from PSlideMenuItems and handles taps on them and on the
 * profile header. The constructor sets up the menu, builds the item list once and then calls init,
 * which binds the list adapter and click handling. A tapped item goes to the listener when it
 * names an activity, otherwise runs its own Runnable, opens a browser link, or launches or offers
 * the app whose package name it holds. The header shows stored profile data from AppData and hides
 * itself when there is none.
 */
package com.veldavik.mobile.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.SlideMenuAdapter;
import com.veldavik.mobile.utils.AppData;

import java.util.HashMap;
import java.util.List;

public class MenuHelper {

    /**
     * The item's package name is appended to form the store page address.
     */
    private final static String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
    private final SlidingMenu menu;
    private final SlideMenuInterface.OnSlideMenuItemClickListener callback;
    /**
     * Order matches the adapter's rows, since the click handler indexes this list by row position.
     */
    private final List<SlideMenuItem> menuItemList;

    private Typeface font;

    public MenuHelper(SlidingMenu slidingMenu, Context context, Activity act, SlideMenuInterface.OnSlideMenuItemClickListener onSlideMenuItemClick) {
        menu = slidingMenu;
        callback = onSlideMenuItemClick;
        PSlideMenuItems slideMenu = new PSlideMenuItems();
        menuItemList = slideMenu.createMenuItems();

        // With a scroll scale of 0 the view behind the menu stays still while the menu slides.
        this.menu.setFadeEnabled(false);
        this.menu.setBehindScrollScale(0.0f);
        // Called last because the listeners set up in init read menu and callback.
        init(context, act);
    }

    private void init(final Context context, Activity act) {

        // The list is looked up in the activity's layout, which must already hold menu_listview.
        ListView list = (ListView) act.findViewById(R.id.menu_listview);

        SlideMenuAdapter menuAdapter = new SlideMenuAdapter(act, menuItemList, font);
        list.setAdapter(menuAdapter);

        list.setOnItemClickListener((parent, view, position, id) -> {
            // Without a listener every tap is ignored, including links and items that have their
            // own Runnable.
            if (callback != null) {
                SlideMenuItem currentItem = menuItemList.get(position);

                // Branches are tried in this order and the first match wins, so an item with both
                // an activity and a url only reaches the listener.
                if (currentItem.activityToOpen != null) {
                    callback.onSlideMenuItemClick(currentItem);
                    menu.toggle();
                    // Redirection internal to application using an activity
                } else if (currentItem.callback != null) {
                    // The item's own action runs and then the menu closes; the link and package
                    // branches below leave the menu open.
                    currentItem.callback.run();
                    menu.toggle();
                } else if (currentItem.menuType == MenuTypes.LINK) {
                    // if menu type is link, redirect to internet browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentItem.url));
                    // For LINK items url holds a web address.
                    context.startActivity(browserIntent);
                } else if (!"".equals(currentItem.url)) {
                    // Check if application has url as a package name installed on android device
                    if (isPackageExisted(currentItem.url, context)) {
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        PackageManager packageManager = context.getPackageManager();
                        // Returns null for a package with no launcher activity, and then the tap
                        // does nothing.
                        Intent i = packageManager.getLaunchIntentForPackage(currentItem.url);
                        if (i != null) {
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            context.startActivity(i);
                        }
                    } else {
                        //if doesn't exist, redirect to google play store with download link
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL + currentItem.url));
                        // The app is not installed, so its store page opens instead.
                        context.startActivity(browserIntent);
                    }
                }
            }
        });


        //Facebook details
        final ProfilePictureView profilePictureView = (ProfilePictureView) menu.findViewById(R.id.profile_picture);
        // The header views are found in the menu's own views, not the activity's.
        final TextView tvProfileHeader = (TextView) menu.findViewById(R.id.profile_name);

        // The header is shown only when a stored profile id exists; the name falls back to the
        // first name, and if neither is stored the text keeps its layout value.
        if(AppData.has("FACEBOOK_ID")) {
            profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
            //set name using facebook name saved preference or parker first name if facebook name is unavailable
            if(AppData.has("FACEBOOK_NAME"))
                tvProfileHeader.setText(AppData.getString("FACEBOOK_NAME"));
            else if(AppData.has("USER_FIRST_NAME"))
                tvProfileHeader.setText(AppData.getString("USER_FIRST_NAME"));

            // Either header view notifies the listener when one is set and always closes the menu.
            profilePictureView.setOnClickListener((view) -> {
                if (callback != null) {
                    callback.onFbInfoClick();
                }

                menu.toggle();
            });

            tvProfileHeader.setOnClickListener((view) -> {
                if (callback != null) {
                    callback.onFbInfoClick();
                }

                menu.toggle();
            });

            profilePictureView.setVisibility(View.VISIBLE);
            tvProfileHeader.setVisibility(View.VISIBLE);
        }
        else {
            profilePictureView.setVisibility(View.GONE);
            tvProfileHeader.setVisibility(View.GONE);
        }

    }

    // Method check if app with package name is installed on android device
    private boolean isPackageExisted(String targetPackage, Context context) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed; any
        // other result counts as installed.
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    // Basic information about menu item
    public static class SlideMenuItem {
        public int id;
        public int parentId;
        public String label;
        public String url = ""; //holds a link or the package name of an android application
        public Drawable icon;
        public boolean forceNavigation;
        /**
         * Package-private, so only code in this package sets or reads the item type.
         */
        MenuTypes menuType;
        public Class<?> activityToOpen; // This variable is used in application to call direct activity from menu
        public Runnable callback;
        public PSlideMenuItems.ClickType clickType;
        /**
         * Null unless the item builder fills it.
         */
        public HashMap<String, Object> additionalParams = null;
    }

    /**
     * Of these values only LINK is checked by the click handler here.
     */
    enum MenuTypes {
        HEADER,
        ITEM,
        LINK
    }
}
