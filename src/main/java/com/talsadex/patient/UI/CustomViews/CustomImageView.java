/*
 * Lets the user move and pinch-zoom the image by touch, editing a Matrix and applying it through
 * setImageMatrix after every event. On the first finger down the current matrix and touch point
 * are saved and mode becomes DRAG. A second finger landing more than 10 pixels from the first
 * saves the matrix again with the midpoint and finger distance and switches to ZOOM. Each move
 * rebuilds the matrix from savedMatrix plus the offset or scale since the gesture began, so steps
 * never compound. Every handled action is also pushed onto eventStack, which isTapEvent sizes and
 * then clears.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Stack;

public class CustomImageView extends ImageView implements View.OnTouchListener {

    static Paint paint = new Paint();
    Canvas canvas;

    /**
     * Grows by one entry per touch action, moves included, until isTapEvent empties it.
     */
    private Stack<Integer> eventStack = new Stack<Integer>();

    private Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix at the start of the current drag or zoom; each move starts again from it.
     */
    private Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Set on finger down and reset to NONE when any finger lifts, so lifting one of two fingers
     * ends the gesture until the next first-finger down.
     */
    private int mode = NONE;

    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger distance when the zoom began; the divisor for every later scale factor.
     */
    private float oldDist = 1f;
    private float oldRot = 0f;
    private float newRot = 0f;
    private float[] lastEvent = null;

    public CustomImageView(final Context context, final Point point, final int imageResource, final int roomNumber) {
        super(context);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                eventStack.push(MotionEvent.ACTION_DOWN);

                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_UP:
                // No break follows, so a last finger up also records ACTION_POINTER_UP and runs
                // the reset below.
                eventStack.push(MotionEvent.ACTION_UP);

            case MotionEvent.ACTION_POINTER_UP:
                eventStack.push(MotionEvent.ACTION_POINTER_UP);

                mode = NONE;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                eventStack.push(MotionEvent.ACTION_POINTER_DOWN);

                oldDist = spacing(event);
                // Fingers closer than 10 pixels start no zoom, which keeps a tiny oldDist out of
                // the scale divisor.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                // Stored as x0, x1, y0, y1; any non-null value lets a three-pointer move reach the
                // rotation branch.
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                break;

            case MotionEvent.ACTION_MOVE:
                eventStack.push(MotionEvent.ACTION_MOVE);

                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // Offsets are measured from the first touch, not from the previous move, which
                    // is why the matrix is reset to savedMatrix first.
                    float dx = event.getX() - start.x;
                    float dy = event.getY() - start.y;
                    matrix.postTranslate(dx, dy);

                }
                if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: fingers 100 pixels apart at the start and 150 now give scale
                        // 1.5 about the starting midpoint.
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                    if (lastEvent != null && event.getPointerCount() == 3) {
                        // The rotation angle comes from newRot minus oldRot, measured around the view
                        // centre scaled by the x scale.
                        float r = newRot - oldRot;
                        float[] values = new float[9];
                        matrix.getValues(values);
                        float tx = values[Matrix.MTRANS_X];
                        float ty = values[Matrix.MTRANS_Y];
                        float sx = values[Matrix.MSCALE_X];
                        float xc = (getWidth() / 2) * sx;
                        float yc = (getHeight() / 2) * sx;
                        matrix.postRotate(r, tx + xc, ty + yc);

                        setImageMatrix(matrix);
                    }
                }

                break;
        }
        // Applied after every action, even ones that changed nothing, and the touch is always
        // reported as consumed.
        setImageMatrix(matrix);
        return true; // indicate event was handled
    }

    public void clearCanvas(){

    }
    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Example: fingers at (0,0) and (30,40) are 50 pixels apart.
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private boolean isTapEvent() {
        // A sequence of 3 to 8 recorded actions counts as a tap; for example DOWN, MOVE, UP plus
        // the extra POINTER_UP make 4. The stack is cleared either way.
        if (eventStack.size() > 8 || eventStack.size() < 3) {
            eventStack.removeAllElements();
            return false;
        } else {
            eventStack.removeAllElements();
            return true;
        }
    }

}
