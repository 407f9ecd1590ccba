package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * One bar of a bar graph, clipped to a rounded (half-circle) top. Its host adds it to a
 * RelativeLayout and sets its size and background; it sets no layout params of its own.
 */
public class RounderBarView extends View {

    private final Path clipPath = new Path();

    public RounderBarView(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        float width = getWidth();
        clipPath.reset();
        clipPath.addArc(new RectF(0, 0, width, width), 180, 180);
        clipPath.lineTo(width, getHeight());
        clipPath.lineTo(0, getHeight());
        clipPath.close();
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }
}
