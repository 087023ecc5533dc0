package com.ixterio.lullaby;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

/**
 * The current sound's photo on the player screen. It puts itself into R.id.images; a swipe on it
 * switches sounds and a tap hides or shows the controls.
 */
public class MyImageSwitcher extends ImageSwitcher implements ImageSwitcher.ViewFactory {
    private final GestureDetector gestureDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public MyImageSwitcher(Context context) {
        super(context);
        ImagesActivity activity = (ImagesActivity) context;
        gestureDetector = new GestureDetector(context, new ImageSwipeGestureListener(activity));
        setFactory(this);
        ((FrameLayout) activity.findViewById(R.id.images)).addView(this,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public View makeView() {
        ImageView view = new RecyclingImageView(getContext());
        view.setScaleType(scaleType);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setScaleType(scaleType);
        }
    }

    // animationControl: '\0' none, '\u0001' slides in the next photo, '\u0002' the previous one.
    public void setActualImage(RecyclingBitmapDrawable drawable, char animationControl) {
        if (animationControl == '\u0001') {
            setInAnimation(slide(1f, 0f));
            setOutAnimation(slide(0f, -1f));
        } else if (animationControl == '\u0002') {
            setInAnimation(slide(-1f, 0f));
            setOutAnimation(slide(0f, 1f));
        } else {
            setInAnimation(null);
            setOutAnimation(null);
        }
        // The view after the displayed one, as ImageSwitcher.setImageDrawable does, but found through
        // getDisplayedChild, which Robolectric's ViewAnimator shadow keeps apart from mWhichChild.
        ((ImageView) getChildAt(1 - getDisplayedChild())).setImageDrawable(drawable);
        showNext();
    }

    // The views tell their drawables they are no longer displayed, which frees the bitmaps.
    public void releaseImages() {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(null);
        }
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(400);
        return animation;
    }
}
