/*
 * Builds a labelled slider for a question whose answer can have decimal places, by inflating a
 * layout into this LinearLayout and driving a PrecisionSeekBar in whole steps of 10^-precision.
 * setupComponent must run after construction: it stores scale and precision, sizes the bar to
 * scale × 10^precision steps, and attaches a listener that copies the bar's value into the value
 * field. The left and right images act as decrement and increment buttons through onClick, bounded
 * by zero and the scale.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.patient.R;

public class PrecisionSliderComponentView extends LinearLayout implements View.OnClickListener {

    private TextView promptText;

    private ImageView leftImage;

    private ImageView rightImage;

    private PrecisionSeekBar precisionSeekBar;

    /**
     * Last value reported by the seek bar's listener; it stays null until the bar first reports a
     * change, so getValue can return null.
     */
    private Float value;

    /**
     * Top of the answer range, in answer units rather than seek bar steps.
     */
    private int scale;

    /**
     * Number of decimal places, so one seek bar step is 10^-precision; it is 0 until
     * setupComponent runs, which affects setLevel and the click bound.
     */
    private int precision;

    public PrecisionSliderComponentView(Context context)
    {
        super(context);

        inflateChildViews(context);
    }


    public PrecisionSliderComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public PrecisionSliderComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateChildViews(context);
    }

    /**
     * The layout is inflated into this view itself, so the children found belong to this
     * component; every constructor calls this, so the fields are set before setupComponent.
     */
    private void inflateChildViews(Context context) {
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_precision_slider_component, this);

        promptText = (TextView) view.findViewById(R.id.precision_slider_component_text);
        leftImage = (ImageView) view.findViewById(R.id.precision_slider_component_image_left);
        rightImage = (ImageView) view.findViewById(R.id.precision_slider_component_image_right);
        precisionSeekBar = (PrecisionSeekBar) view.findViewById(R.id.precision_slider_component_seekbar);

        precisionSeekBar.setThumbBackground(getResources().getDrawable(R.drawable.slider_thumb));

        // Setup button onClicks
        leftImage.setOnClickListener(this);
        // This view handles both images' clicks, and onClick tells them apart by id.
        rightImage.setOnClickListener(this);
    }

    /**
     * The question ID is kept as this view's tag; scale and precision are stored first because
     * getCalculatedMaxValue and the listener setup read them.
     */
    public void setupComponent(String questionID, String text, boolean isReversed, int scale, int precision) {

        this.setTag(questionID);
        this.setScale(scale);
        this.setPrecision(precision);

        precisionSeekBar.setPrecision(this.getPrecision());

        // The max value is the scale expressed in steps of the given precision
        precisionSeekBar.setMaxValue(getCalculatedMaxValue());
        // Starts the bar at the middle: scale 10 and precision 1 give 100 steps and a default of
        // 50; the int division rounds odd counts down, so 5 steps give 2.
        precisionSeekBar.setDefaultSeekBarValue(getCalculatedMaxValue()/2);

        promptText.setText(text);
        int leftImageId;
        int rightImageId;

        leftImageId = R.drawable.delete;
        rightImageId = R.drawable.ic_btn_add;
        leftImage.setImageResource(leftImageId);
        rightImage.setImageResource(rightImageId);

        precisionSeekBar.setSliderProgressBackground(getResources().getDrawable(R.drawable.slider_bg_reversed));

        precisionSeekBar.setSeekBarValueChangedListener(
                new PrecisionSeekBar.SeekBarValueListener() {
                    @Override
                    public void valueChanged() {
                        // Keeps the value field in step with the bar, so getValue reflects the
                        // latest change.
                        setValue(precisionSeekBar.getValue());
                    }
                }
        );
    }

    private int getCalculatedMaxValue() {

        double scale = this.getScale();

        // For example scale 5 and precision 2 give 5 × 100 = 500 steps; the int cast drops any
        // fractional part left by the double arithmetic.
        double maxValue = scale * Math.pow(10, this.getPrecision());

        return (int)maxValue;
    }

    /**
     * Sets the slider level based on an answer
     */
    public void setLevel(float level)
    {
        // Convert the level to seek bar steps of the current precision
        precisionSeekBar.setLevel((int)Math.round(level * Math.pow(10, this.getPrecision())));
    }

    public Float getValue()
    {
        return value;
    }

    public void setValue(Float value)
    {
        this.value = value;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.precision_slider_component_image_left:
                // Stops the left button from decrementing below zero.
                if(precisionSeekBar.getValue() > 0)
                {
                    precisionSeekBar.decrementValue();
                }
                break;
            case R.id.precision_slider_component_image_right:
                // The max in steps is divided by 10^precision, so the bar's value is compared in
                // answer units with the scale: with 100 steps and precision 1, the right button
                // increments only while the value is below 10.
                if(precisionSeekBar.getValue() < (precisionSeekBar.getMaxValue()/(Math.pow(10, this.getPrecision()))))
                {
                    precisionSeekBar.incrementValue();
                }
                break;
        }

    }
}
