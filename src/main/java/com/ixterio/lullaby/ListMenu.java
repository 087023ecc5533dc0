/*
 * Builds the fixed list of main-menu rows, each an icon resource with a title string, in display
 * order; MenuListAdapter shows them exactly in this order.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/** The main menu's items in the order of the adapter rows. */
public class ListMenu {
    public final ArrayList<ListItem> menuListArray = new ArrayList<>();

    public ListMenu(Context context) {
        menuListArray.add(new ListItem(R.drawable.menu_buttons_more, R.string.menu_more_apps));
        menuListArray.add(new ListItem(R.drawable.menu_buttons_share, R.string.menu_share));
        menuListArray.add(new ListItem(R.drawable.menu_buttons_licenses, R.string.menu_licences));
        menuListArray.add(new ListItem(R.drawable.menu_buttons_flag, R.string.menu_language));
        menuListArray.add(new ListItem(R.drawable.menu_buttons_hand, R.string.menu_rate));
        menuListArray.add(new ListItem(R.drawable.menu_buttons_message, R.string.menu_report));
        // The battery row is added only from Android 6.0 (API 23), so on older devices every later
        // row moves up one position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            menuListArray.add(new ListItem(R.drawable.button_menu_battery_opt, R.string.menu_battery));
        menuListArray.add(new ListItem(R.drawable.menu_buttons_termofuse, R.string.menu_terms));
        // The notification row exists only from Android 13, matching
        // requestPostNotificationPermission, which returns at once below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            menuListArray.add(new ListItem(R.drawable.button_menu_notifi_permission, R.string.menu_notifications));
    }
}
