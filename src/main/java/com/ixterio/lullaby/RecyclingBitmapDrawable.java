package com.ixterio.lullaby;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Counts the views that display it and recycles its bitmap once the last one lets it go. A
 * drawable that was never displayed keeps its bitmap.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Synchronized, so the count change and the recycle check happen together.
     */
    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            displayCount++;
            hasBeenDisplayed = true;
        } else {
            displayCount--;
        }
        Bitmap bitmap = getBitmap();
        // Once recycled the bitmap cannot be drawn, so this drawable must not be shown again.
        if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }
}
