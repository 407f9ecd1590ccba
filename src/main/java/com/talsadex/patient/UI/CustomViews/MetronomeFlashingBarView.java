/*
 * Flashes a bar from light gray to green and back each time blink is called, which
 * MetronomeContainerView does once per beat. The color animator is built once after the layout is
 * inflated and reused for every blink.
 */
package com.talsadex.patient.UI.CustomViews;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talsadex.patient.R;

public class MetronomeFlashingBarView extends LinearLayout {
    private LinearLayout container;
    private ObjectAnimator objectAnimator;

    /**
     * Flash length in ms; this is shorter than a beat at any rate below 600 BPM, because 60000/600
     * = 100 ms.
     */
    private static final long BLINK_INTERVAL = 100;

    public MetronomeFlashingBarView(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public MetronomeFlashingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public MetronomeFlashingBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.metronome_flashing_bar_view, this);
        container = (LinearLayout) view.findViewById(R.id.metronome_flashing_container);

        // The three keyframes gray, green, gray bring each flash back to the resting color;
        // ArgbEvaluator blends each color channel separately instead of interpolating the packed
        // int.
        objectAnimator = ObjectAnimator.ofInt(container, "backgroundColor", getResources().getColor(R.color.light_gray_color), getResources().getColor(R.color.green_color), getResources().getColor(R.color.light_gray_color));
        objectAnimator.setDuration(BLINK_INTERVAL);
        objectAnimator.setEvaluator(new ArgbEvaluator());

    }

    public void blink(){
        if (objectAnimator != null){
            objectAnimator.start();
        }
    }
}
