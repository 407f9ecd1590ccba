/*
 * Stacks a value label above a SeekBar in a vertical LinearLayout and keeps the label showing the
 * bar's progress times valueFactor, placed along x from the thumb's bounds. Every constructor
 * builds both children. initSeekBar then sets margins, the default progress and max, and registers
 * this view as the bar's change listener. initValueOverlay sizes the label, resets the factor to 1
 * and hides it. Progress changes and the start of a touch run updateValueOverlay, which shows and
 * moves the label and notifies the optional SeekbarValueListener. setLevel also defers a repeat of
 * the placement to the next layout, and getValue returns the same scaled number the label shows.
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

public class CustomSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener{
    private static final String DEBUG_TAG = "CustomSeekBar";
    SeekBar mSeekBar;
    TextView valueOverlay;
    /**
     * Label width in dp, passed through Common.convertDpToPixels in initValueOverlay.
     */
    public static final int VALUE_OVERLAY_WIDTH = 60;
    public static final int SEEK_BAR_MARGIN = 8;
    private static final int DEFAULT_MAX_VALUE = 10;
    public static final int DEFAULT_SEEKBAR_VALUE = 5;
    private static final int DEFAULT_VALUE_FACTOR = 1;

    public interface SeekbarValueListener
    {
        public void valueChanged();
    }

    /**
     * Stored only to pass to setMax; the bar's own max is what limits progress.
     */
    int maxValue;
    /**
     * Multiplier from progress to the shown and returned value; 1 after construction.
     */
    int valueFactor;

    private SeekbarValueListener seekbarValueChangeListener;

    public CustomSeekBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        valueOverlay = new TextView(context);
        mSeekBar = new SeekBar(context);

        initSeekBar(context);
        initValueOverlay(context);

        addView(valueOverlay);
        addView(mSeekBar);
    }
    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context,attrs);
        setOrientation(VERTICAL);
        // The attributes given to this view are passed to both children as well.
        valueOverlay = new TextView(context, attrs);
        mSeekBar = new SeekBar(context, attrs);

        initSeekBar(context);
        initValueOverlay(context);

        addView(valueOverlay);
        addView(mSeekBar);
    }
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        setOrientation(VERTICAL);
        valueOverlay = new TextView(context, attrs,defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so the addView calls below can place it after the label,
        // keeping the label above the bar.
        mSeekBar = (SeekBar) layoutInflater.inflate(R.layout.seek_bar,this,false);

        initSeekBar(context);
        initValueOverlay(context);

        addView(valueOverlay);
        addView(mSeekBar);
    }

    public void initSeekBar(Context context){
        LayoutParams standardParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        standardParams.setMargins(Common.convertDpToPixels(context, SEEK_BAR_MARGIN), 0, Common.convertDpToPixels(context, SEEK_BAR_MARGIN), 0);
        // Progress is set before this view becomes the listener, so the default value triggers no
        // callback here.
        mSeekBar.setProgress(DEFAULT_SEEKBAR_VALUE);
        mSeekBar.setLayoutParams(standardParams);
        valueOverlay.setTextColor(getResources().getColor(R.color.text_black_color));
        mSeekBar.setOnSeekBarChangeListener(this);
        // Max 10 with progress 5 puts the thumb at the middle by default.
        mSeekBar.setMax(DEFAULT_MAX_VALUE);
    }
    public void setSeekBarValueChangedListener(SeekbarValueListener listener){
        this.seekbarValueChangeListener=listener;
    }
    public void initValueOverlay(Context context){

        LayoutParams valueOverlayParams =  new LayoutParams(Common.convertDpToPixels(context, VALUE_OVERLAY_WIDTH), LayoutParams.WRAP_CONTENT);
        valueOverlay.setLayoutParams(valueOverlayParams);
        valueOverlay.setTextSize(14);
        valueOverlay.setTypeface(null, Typeface.BOLD);
        valueOverlay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        valueFactor=DEFAULT_VALUE_FACTOR;
        // Hidden until updateValueOverlay or a deferred layout pass first shows it.
        valueOverlay.setVisibility(View.INVISIBLE);

    }
    public void setValueFactor(int factor)
    {
        // The label is not redrawn here; getValue uses the new factor at once, while the label
        // shows it at the next progress change or setLevel.
        this.valueFactor = factor;
    }

    public void setLevel(int level){
        // setProgress already runs onProgressChanged when the value changes; setValueOverlay then
        // repeats the placement after the next layout pass.
        mSeekBar.setProgress(level);
        setValueOverlay();
    }

    private void setValueOverlay() {

        ViewTreeObserver vto = mSeekBar.getViewTreeObserver();
        // Each call adds a listener that removes itself after its first run, so every setLevel
        // places the label once more after layout.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                valueOverlay.setVisibility(View.VISIBLE);
                valueOverlay.setText(mSeekBar.getProgress() * valueFactor + "");
                float thumbPosition = mSeekBar.getThumb().getBounds().centerX();
                valueOverlay.setX(thumbPosition - (valueOverlay.getWidth() / 2 - mSeekBar.getThumb().getBounds().width() / 2));
                Log.d(DEBUG_TAG,"thumbPosition:"+thumbPosition+" overlay width:"+valueOverlay.getWidth());
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions need the
                // older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    mSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }

        });
    }

    public void setOverlayBackground(Drawable background){
        valueOverlay.setBackground(background);
    }
    public void setThumbBackground(Drawable background){
        mSeekBar.setThumb(background);
    }

    public void setSliderProgressBackground(Drawable background){
        mSeekBar.setProgressDrawable(background);
    }
    public void setMaxValue(int max){
        maxValue=max;
        mSeekBar.setMax(maxValue);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both user drags and programmatic setProgress, since fromUser is not checked.
        updateValueOverlay();
    }
    public void updateValueOverlay()
    {
        valueOverlay.setVisibility(View.VISIBLE);
        valueOverlay.setText(mSeekBar.getProgress() * valueFactor + "");
        float thumbPosition = mSeekBar.getThumb().getBounds().centerX();
        // Example: thumb centre 120, label 60 pixels wide and thumb 20 wide give x = 120 - (30 -
        // 10) = 100; the halves use integer division.
        valueOverlay.setX(thumbPosition - (valueOverlay.getWidth() / 2 - mSeekBar.getThumb().getBounds().width() / 2));
        Log.d(DEBUG_TAG,"thumbPosition:"+thumbPosition+" overlay width:"+valueOverlay.getWidth());
        // valueChanged carries no arguments, and it also fires when a touch starts, before
        // progress has changed.
        if(seekbarValueChangeListener!=null)
            seekbarValueChangeListener.valueChanged();
    }
    public int getValue()
    {
        // Example: progress 7 with factor 10 returns 70.
        return mSeekBar.getProgress() * valueFactor;
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        updateValueOverlay();

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
