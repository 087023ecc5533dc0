package com.ixterio.lullaby;

/** A menu row: its icon, which also names its action, and its title. */
public class ListItem {
    /**
     * A drawable resource id and a string resource id.
     */
    public final int listItemImage;
    public final int listItemTitle;

    public ListItem(int listItemImage, int listItemTitle) {
        this.listItemImage = listItemImage;
        this.listItemTitle = listItemTitle;
    }
}
