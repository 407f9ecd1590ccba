/*
 * Wraps a SeekBar with a text label above it that shows the progress as a decimal and follows the
 * thumb. The bar stores integer progress, and precision counts the decimal places, so the shown
 * and returned value is progress / 10^precision. User drags, setLevel and increment/decrement all
 * place the label over the thumb. Only the paths through updateValueOverlay notify the
 * SeekBarValueListener.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;

public class PrecisionSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public static final int VALUE_OVERLAY_WIDTH = 60;
    private SeekBar mSeekBar;
    private TextView valueOverlay;
    private SeekBarValueListener seekBarValueChangeListener;
    public static final int SEEK_BAR_MARGIN = 8;
    /**
     * Decimal places; e.g. precision 1 with progress 25 shows and returns 2.5. Setting it does not
     * refresh the label.
     */
    private int precision;
    /**
     * Maximum in raw progress units, so with precision 1 a max of 100 tops out at 10.0.
     */
    private int maxValue;
    private static final String DEBUG_TAG = "PrecisionSeekBar";

    public interface SeekBarValueListener {
        void valueChanged();
    }

    public PrecisionSeekBar(Context context) {
        super(context);
        setOrientation(VERTICAL);

        valueOverlay = new TextView(context);
        mSeekBar = new SeekBar(context);
        initSeekBar(context);

        initValueOverlay(context);
        // The label is added first so it sits above the bar in the vertical layout.
        addView(valueOverlay);
        addView(mSeekBar);
    }


    public PrecisionSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        valueOverlay = new TextView(context, attrs);
        mSeekBar = new SeekBar(context, attrs);
        initSeekBar(context);

        initValueOverlay(context);
        addView(valueOverlay);
        addView(mSeekBar);
    }

    public PrecisionSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        valueOverlay = new TextView(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Here the bar comes from the seek_bar layout and is not attached on inflation, so addView
        // below can place it after the label.
        mSeekBar = (SeekBar)inflater.inflate(R.layout.seek_bar, this, false);
        initSeekBar(context);

        initValueOverlay(context);
        addView(valueOverlay);
        addView(mSeekBar);
    }

    public void initSeekBar(Context context){
        LayoutParams seekBarLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        seekBarLp.setMargins(Common.convertDpToPixels(context, SEEK_BAR_MARGIN), 0, Common.convertDpToPixels(context, SEEK_BAR_MARGIN), 0);
        mSeekBar.setLayoutParams(seekBarLp);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    public void setSeekBarValueChangedListener(SeekBarValueListener listener) {
        this.seekBarValueChangeListener = listener;
    }

    public void initValueOverlay(Context context){
        LayoutParams overlayLp = new LayoutParams(Common.convertDpToPixels(context, VALUE_OVERLAY_WIDTH), LayoutParams.WRAP_CONTENT);
        valueOverlay.setLayoutParams(overlayLp);
        valueOverlay.setTextSize(14);
        valueOverlay.setTypeface(null, Typeface.BOLD);
        valueOverlay.setTextColor(getResources().getColor(R.color.text_black_color));
        valueOverlay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Hidden until a value is first shown; INVISIBLE still reserves its height.
        valueOverlay.setVisibility(View.INVISIBLE);
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setDefaultSeekBarValue(int value) {
        // Moves the bar without showing or moving the label and without calling the listener,
        // because onProgressChanged ignores changes not made by the user.
        mSeekBar.setProgress(value);
    }

    public void setLevel(int level) {
        // Unlike setDefaultSeekBarValue, this also shows the label, but it does not call the value
        // listener.
        mSeekBar.setProgress(level);
        setValueOverlay();
    }

    public void setMaxValue(int value) {
        maxValue = value;
        mSeekBar.setMax(maxValue);
    }

    public int getMaxValue() {
        return maxValue;
    }

    // Positions the overlay once the seek bar has been laid out and the thumb bounds are known
    private void setValueOverlay() {
        ViewTreeObserver vto = mSeekBar.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                valueOverlay.setVisibility(View.VISIBLE);
                // The resource is formatted with precision to build the pattern, which is then
                // applied to the scaled value.
                String valueFormat = getResources().getString(R.string.value_overlay_text, precision);
                valueOverlay.setText(String.format(valueFormat, mSeekBar.getProgress() / Math.pow(10, precision)));
                float thumbPosition = mSeekBar.getThumb().getBounds().centerX();
                valueOverlay.setX(thumbPosition - (valueOverlay.getWidth() / 2 - mSeekBar.getThumb().getBounds().width() / 2));

                Log.d(DEBUG_TAG, "thumbPosition:" + thumbPosition + " overlay width:" + valueOverlay.getWidth());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing itself makes the positioning happen once;
                    // removeOnGlobalLayoutListener exists from JELLY_BEAN, and older releases use
                    // the deprecated name.
                    mSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    public void setOverlayBackground(Drawable drawable){
        valueOverlay.setBackground(drawable);
    }

    public void setThumbBackground(Drawable drawable){
        mSeekBar.setThumb(drawable);
    }

    public void setSliderProgressBackground(Drawable drawable){
        mSeekBar.setProgressDrawable(drawable);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes are skipped here; the methods that set progress call
        // updateValueOverlay themselves.
        if(fromUser == true)
            updateValueOverlay();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the bar shows the label even before the thumb moves.
        updateValueOverlay();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void updateValueOverlay() {
        valueOverlay.setVisibility(View.VISIBLE);
        String valueFormat = getResources().getString(R.string.value_overlay_text, precision);
        valueOverlay.setText(String.format(valueFormat, mSeekBar.getProgress() / Math.pow(10, precision)));

        float thumbPosition = mSeekBar.getThumb().getBounds().centerX();
        // For example, a thumb center of 200, a label width of 120 and a thumb width of 40 give
        // 200 - (60 - 20) = 160; both halves use integer division.
        valueOverlay.setX(thumbPosition - (valueOverlay.getWidth() / 2 - mSeekBar.getThumb().getBounds().width() / 2));
        Log.d(DEBUG_TAG, "thumbPosition:" + thumbPosition + " overlay width:" + valueOverlay.getWidth());

        if(seekBarValueChangeListener != null){
            seekBarValueChangeListener.valueChanged();
        }
    }

    public float getValue(){
        // The scaling is done in double with Math.pow and then narrowed to float.
        return (float)(mSeekBar.getProgress()/Math.pow(10, precision));
    }

    public void incrementValue() {
        // SeekBar clamps progress to 0 to max, so stepping past either end leaves it unchanged,
        // yet the label still refreshes and the listener is still called.
        mSeekBar.setProgress(mSeekBar.getProgress() + 1);
        updateValueOverlay();
    }

    public void decrementValue() {
        mSeekBar.setProgress(mSeekBar.getProgress() - 1);
        updateValueOverlay();
    }

}
