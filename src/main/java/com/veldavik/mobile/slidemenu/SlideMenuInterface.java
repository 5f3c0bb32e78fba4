package com.veldavik.mobile.slidemenu;

/**
 * Callbacks of the side menu.
 */
public interface SlideMenuInterface {

    interface OnSlideMenuItemClickListener {
        void onSlideMenuItemClick(MenuHelper.SlideMenuItem item);

        void onFbInfoClick();
    }
}
