/*
 * Draws a circular progress indicator: each redraw paints a faint full ring, then a round-capped
 * white arc from the top whose sweep is progress out of max; the setters only store a value and
 * request a redraw.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular track progress: a faint ring with an arc from the top, clockwise, for progress / max.
 */
public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress = 0;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.argb(60, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the smaller side, e.g. 10 px for a 120 by 120 view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // Inset by half the stroke, since a stroke is centred on its path; otherwise the ring's
        // outer edge is clipped.
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // Progress 25 of 100 sweeps 90 degrees; values past max draw a full circle, and a max of 0
        // or less draws no arc, avoiding division by zero.
        if (max > 0) canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, arcPaint);
    }
}
