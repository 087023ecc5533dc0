/*
 * Turns touch gestures on an ImagesActivity into calls on that activity. A mostly horizontal fling
 * calls onSwitchNext or onSwitchBack depending on its direction. A confirmed single tap toggles
 * the components when it lands below the addSounds view, or whenever the buttons are hidden.
 */
package com.ixterio.lullaby;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class ImageSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private ImagesActivity activity;

    public ImageSwipeGestureListener(ImagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture, so the detector keeps delivering events and can
        // report flings and taps.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        try {
            // Flings that drift more than 400 pixels vertically are ignored, so vertical scrolls
            // never switch.
            if (Math.abs(e1.getY() - e2.getY()) > 400) {
                return false;
            }
            // right to left swipe
            if (e1.getX() - e2.getX() > 80&& Math.abs(velocityX) > 70) {
                activity.onSwitchNext();
            } else if (e2.getX() - e1.getX() > 80&& Math.abs(velocityX) > 70) {
                activity.onSwitchBack();
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Rect animRect = new Rect();
        this.activity.findViewById(R.id.addSounds).getGlobalVisibleRect(animRect);
        if (e.getRawY() > animRect.bottom || !activity.areButtonsVisible()) {
            activity.showHideComponents();
        }
        return super.onSingleTapConfirmed(e);
    }
}
