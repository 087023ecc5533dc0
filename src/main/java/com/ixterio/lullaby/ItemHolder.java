package com.ixterio.lullaby;

/** A gallery row: thumbnail, title, its size on screen and the sound position. */
public class ItemHolder extends BaseMediaHolder {
    public final int itemResId;
    public final int index;
    public final String itemText;
    public final int imgSizeWidth;
    public final int imgSizeHeight;
    public final int sndPosition;

    /**
     * All fields are final; a changed row needs a new holder.
     */
    public ItemHolder(int itemResId, int index, String itemText, int imgSizeWidth, int imgSizeHeight, int sndPosition) {
        this.itemResId = itemResId;
        this.index = index;
        this.itemText = itemText;
        this.imgSizeWidth = imgSizeWidth;
        this.imgSizeHeight = imgSizeHeight;
        this.sndPosition = sndPosition;
    }
}
