/*
 * A toggle button that, while unchecked, shows its background resource with the drawable
 * "add_sounds_circle" painted over it, and when checked passes the resource to the normal
 * background handling. mergeImages decodes both resources and sizes a new ARGB_8888 bitmap from
 * the background, or from the overlay if the background did not decode. It then draws the
 * background and the overlay at the origin and recycles the decoded sources.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatToggleButton;

public class AddSoundToggleButton extends AppCompatToggleButton {

    /**
     * Kept only to supply the package name for the drawable lookup by name.
     */
    final Context context;

    public AddSoundToggleButton(Context context) {
        super(context);

        this.context = context;
    }

    public AddSoundToggleButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public Bitmap mergeImages(int backgroundDrawableId, int frontDrawableId) {
        Bitmap background = BitmapFactory.decodeResource(this.getResources(), backgroundDrawableId);
        Bitmap overlay = BitmapFactory.decodeResource(this.getResources(), frontDrawableId);
        int w;
        int h;
        // The combined bitmap takes the background's size, so a larger overlay is clipped at the
        // right and bottom edges.
        if (background != null) {
            w = background.getWidth();
            h = background.getHeight();
        } else {
            w = overlay.getWidth();
            h = overlay.getHeight();
        }
        Bitmap combined = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);

        try {
            if (background != null) {
                canvas.drawBitmap(background, 0, 0, null);
                // Each source is recycled right after drawing, since the combined bitmap holds its
                // own copy of the pixels.
                background.recycle();
            }
            if (overlay != null) {
                canvas.drawBitmap(overlay, 0, 0, null);
                overlay.recycle();
            }
        } catch (Exception e) {
        }

        return combined;
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The checked state is read only when a resource is set, so toggling the button alone does
        // not switch between the merged and the plain background.
        if (!this.isChecked()) {
            int addSoundsCircleId = this.getResources().getIdentifier("add_sounds_circle", "drawable", context.getPackageName());
            Bitmap b = mergeImages(resid, addSoundsCircleId);

            this.setBackgroundDrawable(new BitmapDrawable(this.getResources(), b));
        } else {
            super.setBackgroundResource(resid);
        }
    }
}
