/*
 * Shows a question prompt with a CustomSeekBar between an image at each end, and records the
 * answer in the value field. After construction, setupComponent picks the end images and track
 * background from isReversed, sets a value factor of scale / 10 and attaches a listener that
 * copies the bar's value into value. setLevel maps a stored answer back onto the bar by dividing
 * by the same scale / 10 factor.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.patient.R;

public class SliderComponentView extends LinearLayout {

    private TextView promptText;

    private ImageView leftImage;

    private ImageView rightImage;

    private CustomSeekBar customSeekBar;

    /**
     * Null until the seek bar first reports a change through the listener.
     */
    private Float value;

    private int scale;

    public SliderComponentView(Context context) {
        super(context);

        inflateChildViews(context);
    }

    public SliderComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public SliderComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateChildViews(context);
    }

    /**
     * The layout is inflated into this view itself; every constructor calls this before
     * setupComponent can use the fields.
     */
    private void inflateChildViews(Context context) {
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_slider_component, this);

        promptText = (TextView) view.findViewById(R.id.slider_component_text);
        leftImage = (ImageView) view.findViewById(R.id.slider_component_image_left);
        rightImage = (ImageView) view.findViewById(R.id.slider_component_image_right);
        customSeekBar = (CustomSeekBar) view.findViewById(R.id.slider_component_seekbar);

        customSeekBar.setThumbBackground(getResources().getDrawable(R.drawable.slider_thumb));
    }

    /**
     * isReversed decides which end shows which image and which track background is used; the
     * question ID is kept as this view's tag.
     */
    public void setupComponent(String questionID, String text, boolean isReversed, int scale) {

        this.setTag(questionID);
        this.setScale(scale);

        promptText.setText(text);
        int leftImageId;
        int rightImageId;

        // Reversed puts the smile on the left and the hurt image on the right; otherwise the hurt
        // image is on the left.
        if(isReversed) {
            leftImageId = R.drawable.ic_survey_smile;
            rightImageId = R.drawable.ic_survey_hurt;
        } else {
            leftImageId = R.drawable.ic_survey_hurt;
            rightImageId = R.drawable.ic_survey_smile;
        }
        leftImage.setImageResource(leftImageId);
        rightImage.setImageResource(rightImageId);

        Drawable seekBarBackgroundDrawable;

        // Reversed uses slider_bg_non_reversed and non-reversed uses slider_bg_reversed.
        if(isReversed) {
            seekBarBackgroundDrawable = getResources().getDrawable(R.drawable.slider_bg_non_reversed);
        } else {
            seekBarBackgroundDrawable = getResources().getDrawable(R.drawable.slider_bg_reversed);
        }

        customSeekBar.setSliderProgressBackground(seekBarBackgroundDrawable);

        // Integer division: scale 100 gives a factor of 10 and scale 25 gives 2.
        customSeekBar.setValueFactor(scale / 10);

        customSeekBar.setSeekBarValueChangedListener(
                new CustomSeekBar.SeekbarValueListener() {
                    @Override
                    public void valueChanged() {
                        // The bar's value is stored as a Float, so getValue reflects the latest
                        // change.
                        setValue((float) customSeekBar.getValue());
                    }
                }
        );
    }

    /**
     * Sets the slider level based on an answer
     */
    public void setLevel(float level)
    {
        // Inverse of the value factor: with scale 100, level 45 becomes 45 / 10 = 4.5, and the int
        // cast truncates it to step 4.
        customSeekBar.setLevel((int)(level / (this.getScale()/ 10)));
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
}
