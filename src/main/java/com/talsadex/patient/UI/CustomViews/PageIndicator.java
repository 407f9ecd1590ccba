/*
 * Draws a row of page dots, one per page, with the selected page's dot in a different bitmap.
 * initialize loads both bitmaps, sets the spacing and works out where the row starts around a
 * given center x. onDraw then paints the dots left to right along the top of the view, and
 * setSelectedPosition changes the highlighted dot and redraws.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.talsadex.patient.R;

public class PageIndicator  extends View {
    private int mNumberOfPages;
    private int mSelectedPosition = 0;
    private Paint paint;
    private Bitmap pageUnselected;
    private Bitmap pageSelected;
    private int mLeft;
    private Context mContext;
    int separation;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * A BitmapDrawable returns its own bitmap; any other drawable is rendered into a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public void initialize(int numberOfPages, int center){
        paint = new Paint();
        this.mNumberOfPages = numberOfPages;

        pageUnselected = drawableToBitmap(mContext.getResources().getDrawable(R.drawable.page_indicator_normal));
        pageSelected = drawableToBitmap(mContext.getResources().getDrawable(R.drawable.page_indicator_selected));
        int npages = numberOfPages;

        // With zero pages the row start is computed as if there were five, though drawSlider then
        // draws nothing.
        if (numberOfPages==0) npages = 5;
        // Dots are spaced at twice the selected dot's width; e.g. 4 pages with a 10 px dot give a
        // separation of 20 and a start of center - 40.
        separation = pageSelected.getWidth() * 2;
        mLeft = center - (npages * separation)/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until initialize runs the page count is 0, so nothing is drawn and the unset bitmaps and
        // paint are never touched.
        drawSlider(canvas, mSelectedPosition);
    }

    private void drawSlider(Canvas canvas, int selectedPosition) {
        int mleft = mLeft;

        for (int index = 0; index < mNumberOfPages; index++) {
            Bitmap page = pageUnselected;
            // A selected position outside 0 to count-1 leaves every dot unselected.
            if (selectedPosition == index){
                page = pageSelected;
            }
            canvas.drawBitmap(page, mleft, 0, paint);
            mleft += separation;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int mSelectedPosition) {
        this.mSelectedPosition = mSelectedPosition;
        invalidate();
        requestLayout();
    }
}
