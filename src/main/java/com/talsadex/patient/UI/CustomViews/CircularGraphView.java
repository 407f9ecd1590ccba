/*
 * Animates a progress ring: a full grey circle with a gradient-colored arc drawn over it.
 * onSizeChanged derives the bounds, radius and the angle range from the view size and stroke
 * width, and sets up both paints. changePercentage clamps the target, resets the arc to its start
 * angle and starts a background thread that moves the arc one degree per step, asking for a redraw
 * each time. onDraw reads the shared progress angle to draw the arc.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talsadex.patient.R;

public class CircularGraphView extends View {
    /**
     * Angle range for the arc in degrees; 0 percent maps to minAngle and 100 percent to maxAngle.
     */
    private int maxAngle;
    private int minAngle;
    private int radius;
    private int progress;
    private int percentage;
    private boolean running;
    public int duration = 10;
    public int strokeWidth = 15;
    /**
     * Field initializers run after the super constructor, so resources and context are already
     * available here.
     */
    public int backgroundCircleColor = getResources().getColor(R.color.stats_circle_bg_color);
    private RectF circleBounds = new RectF();
    private Paint maskPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    /**
     * With no positions given to the sweep gradient, these five colors are spaced evenly around
     * the ring.
     */
    private int[] colors = {
            ContextCompat.getColor(getContext(), R.color.color1),
            ContextCompat.getColor(getContext(), R.color.color2),
            ContextCompat.getColor(getContext(), R.color.color3),
            ContextCompat.getColor(getContext(), R.color.color4),
            ContextCompat.getColor(getContext(), R.color.color5)};

    public CircularGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircularGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularGraphView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        setUpPaints();
        // Insetting by half the stroke keeps the whole stroke inside the view.
        circleBounds = new RectF(strokeWidth / 2, strokeWidth / 2, width - strokeWidth / 2, height - strokeWidth / 2);
        radius = (width - strokeWidth) / 2;
        // For a 300 px view with a 15 px stroke: radius 142, then (15 * 45 / 142 + 3) / 2 = 7.75 /
        // 2, which truncates to 3, so maxAngle is 357.
        minAngle = (int) (strokeWidth * 90.0f * 0.5 / radius + 3.0) / 2;
        maxAngle = 360 - minAngle;
        // The arc shows the percentage already given, which is 0 (an empty arc) until the first
        // changePercentage.
        progress = angleForPercentage(percentage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is a full circle; the progress arc starts at minAngle - 90, just
        // clockwise of 12 o'clock, and sweeps progress - minAngle degrees.
        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        canvas.save();
        canvas.drawArc(circleBounds, minAngle - 90, progress - minAngle, false, maskPaint);
        canvas.restore();
    }

    private void setUpPaints() {
        backgroundPaint.setColor(backgroundCircleColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeWidth(strokeWidth);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        // Added to Set Colors to stroke of arc
        SweepGradient s = new SweepGradient(getWidth()/2.0f, getHeight()/2.0f, colors, null);
        Matrix m = new Matrix();
        m.preRotate(269, getWidth()/2.0f, getHeight()/2.0f);
        s.setLocalMatrix(m);
        maskPaint.setShader(s);
    }

    private int angleForPercentage(int percentage) {
        // With the 3..357 range, 50 percent gives (int)(354 * 0.5) + 3 = 180.
        return (int) ((maxAngle - minAngle) * percentage * 0.01) + minAngle;
    }

    public void changePercentage(int percentage) {
        // Calls made while an animation is running are ignored.
        if (!running) {
            // Each new value animates from an empty arc rather than from the previous value.
            progress = minAngle;
            if (percentage < 0) {
                percentage = 0;
            } else if(percentage > 100){
                percentage = 100;
            }
            this.percentage = percentage;
            invalidate();
            new Thread(runnable).start();
        }
    }

    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int begin;
            int end;
            running = true;
            if (percentage >= 0) {
                end = angleForPercentage(percentage);
                if (end != progress) {
                    begin = progress;
                    while (begin < end) {
                        // postInvalidate is used because this runs off the UI thread; each step
                        // grows the arc by one degree.
                        postInvalidate();progress++;
                        begin = progress;
                        try {
                            // With duration 10, reaching 50 percent from empty takes 177 steps,
                            // about 1.8 seconds.
                            Thread.sleep(duration);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Steps down one degree at a time when progress is above the target.
                    while (begin > end) {
                        postInvalidate();
                        progress--;
                        begin = progress;
                        try {
                            Thread.sleep(duration);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            running = false;
        }
    };
}
