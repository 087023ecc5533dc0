/*
 * An image view that reports through CustomImageView.setDrawableDisplayed each drawable it starts
 * showing and each it lets go, including its last one when it leaves the window.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** Tells its RecyclingBitmapDrawables when they are shown and when they are let go. */
public class RecyclingImageView extends AppCompatImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable oldDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is reported shown before the old one is reported let go, so setting the
        // current drawable again is counted up before down.
        CustomImageView.setDrawableDisplayed(drawable, true);
        CustomImageView.setDrawableDisplayed(oldDrawable, false);
    }
}
