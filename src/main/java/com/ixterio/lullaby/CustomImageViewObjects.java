/*
 * An ImageView that scales its drawable uniformly so its width matches the frame width, anchored
 * at the top-left, and crops or leaves space vertically. Like CustomImageView, it reports shown
 * and hidden states to RecyclingBitmapDrawable instances and to those inside LayerDrawable layers,
 * and it clears the drawable on detach. Unlike CustomImageView, its constructors do not set a
 * scale type.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewObjects extends ImageView {
    public CustomImageViewObjects(Context context) {
        super(context);
    }

    /**
     * Private copy of the same marking logic used by CustomImageView.
     */
    private static void setDrawableDisplayed(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            // Tell the drawable that it is being displayed, so that it can tracks its caching state
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // Pass the displayed state on to any drawables within the layer
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int layerCount = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < layerCount; i++) {
                setDrawableDisplayed(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }

    public  CustomImageViewObjects(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public  CustomImageViewObjects(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing here routes through the override below, so the outgoing drawable is marked as
        // not displayed.
        this.setImageDrawable(null);

        super.onDetachedFromWindow();


    }

    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
        // Any exception while computing the matrix is ignored and the frame is still applied.
        try {
            Matrix m = getImageMatrix();
            Drawable d = getDrawable();
            if (m != null && d != null) {
                // Uses the incoming frame's width, so the first layout and a resize scale to it.
                float scale = (float) (frameRight - frameLeft) / d.getIntrinsicWidth();

                // No translation follows, so the image stays at the top-left. For example, a
                // 720-wide frame and a 360-wide drawable give scale 2 on both axes, doubling the
                // height too.
                m.setScale(scale, scale, 0, 0);

                setImageMatrix(m);
            }
        } catch (Exception e) {
        }

        return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable oldDrawable = getDrawable();

        super.setImageDrawable(drawable);

        CustomImageViewObjects.setDrawableDisplayed(drawable, true);
        CustomImageViewObjects.setDrawableDisplayed(oldDrawable, false);
    }
}
