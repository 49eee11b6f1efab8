/*
 * Draws a grey full ring as the track and a blue arc over it whose sweep follows the clamped
 * progress; setProgress stores the value and redraws.
 */
package com.dorvino.neptu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows a percentage, clockwise from the top: setProgress(75.0) fills three
 * quarters of it.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private double progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Takes a percentage; values outside 0 to 100 are clamped. */
    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side but at least 4 px, so a 120 px view gets 10
        // px. The oval is inset by half the stroke so the ring is not cut off at the edges.
        float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x2E, 0x7D, 0xD2));
        // The sweep is 3.6 degrees per percent, starting at -90, the top: 75 sweeps 270 degrees
        // clockwise.
        canvas.drawArc(oval, -90, (float) (progress * 3.6), false, paint);
    }
}
