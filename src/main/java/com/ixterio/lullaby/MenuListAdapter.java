/*
 * Fills a list view from the menu's items, inflating the given row layout when needed and setting
 * each row's icon and title from its position.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows each menu item as its icon and title. */
public class MenuListAdapter extends ArrayAdapter<ListItem> {
    private final int layoutRes;

    public MenuListAdapter(Context context, int layoutRes, ListMenu menu) {
        // The adapter wraps menuListArray itself, so changes to that list appear after
        // notifyDataSetChanged.
        super(context, layoutRes, menu.menuListArray);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only refilled, so the row layout must contain both
        // menu_item_image and menu_item_text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        ListItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(item.listItemImage);
        ((TextView) view.findViewById(R.id.menu_item_text)).setText(item.listItemTitle);
        return view;
    }
}
