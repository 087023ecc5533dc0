/*
 * An ImageView that scales its drawable to cover the whole frame, centred horizontally and aligned
 * to the bottom, by rewriting the image matrix in setFrame. Every constructor sets
 * ScaleType.MATRIX, without which ImageView would not use that matrix. It also reports shown and
 * hidden states to RecyclingBitmapDrawable instances, recursing into LayerDrawable layers. On
 * detach the drawable is cleared so the last one is marked as not displayed.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
    public CustomImageView(Context context) {
        super(context);
        this.setScaleType(ScaleType.MATRIX);
    }

    /**
     * Package-visible and static, so other classes in the package can mark drawables the same way.
     */
    static void setDrawableDisplayed(Drawable drawable, boolean isDisplayed) {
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

    public  CustomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setScaleType(ScaleType.MATRIX);
    }

    public  CustomImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Goes through the overridden setImageDrawable, which marks the outgoing drawable as not
        // displayed.
        this.setImageDrawable(null);

        super.onDetachedFromWindow();


    }

    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
        float frameWidth = frameRight - frameLeft;
        float frameHeight = frameBottom - frameTop;
        Drawable d = getDrawable();

        if (d != null) {
            float intrinsicWidth = d.getIntrinsicWidth();
            float intrinsicHeight = d.getIntrinsicHeight();
            float scaleWidth = frameWidth / intrinsicWidth;
            float scaleHeight = frameHeight / intrinsicHeight;
            // The larger factor makes the image fill both dimensions and overflow in one. For
            // example, a 1080x1920 frame and a 540x1200 drawable give factors 2 and 1.6, so scale
            // is 2 and the image becomes 1080x2400.
            float scale = Math.max(scaleWidth, scaleHeight);

            Matrix m = getImageMatrix();
            m.setScale(scale, scale, 0, 0);
            // Half the horizontal excess is shifted left, which centres it; the vertical excess is
            // not halved. In the example, diffWidth is 0 and diffHeight is -480, so the top 480
            // pixels are cut off and the bottom edge lines up.
            float diffWidth = (frameWidth - (intrinsicWidth * scale)) / 2;
            float diffHeight = frameHeight - (intrinsicHeight * scale);

            m.postTranslate(diffWidth, diffHeight);

            setImageMatrix(m);
        }

        // The matrix is set before the frame is committed, so the new frame is drawn with the
        // matching scale.
        return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable oldDrawable = getDrawable();

        super.setImageDrawable(drawable);

        CustomImageView.setDrawableDisplayed(drawable, true);
        CustomImageView.setDrawableDisplayed(oldDrawable, false);
    }
}
