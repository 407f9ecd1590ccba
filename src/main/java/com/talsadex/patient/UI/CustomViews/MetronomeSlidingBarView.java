/*
 * Slides a bar across its container and back, one leg per metronome interval, and fades it out
 * mid-sweep. Each layout pass rebuilds the animator to match the current width, so startAnimation
 * only has something to start after the first layout. setInterval sets the sweep duration for the
 * current animator and for those rebuilt later.
 */
package com.talsadex.patient.UI.CustomViews;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talsadex.patient.R;

public class MetronomeSlidingBarView extends LinearLayout {
    private LinearLayout container;
    private View bar;
    private ObjectAnimator objectAnimator;

    /**
     * Sweep duration in ms, kept so that animators rebuilt in onLayout use it.
     */
    private long interval;

    public MetronomeSlidingBarView(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public MetronomeSlidingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public MetronomeSlidingBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.metronome_sliding_bar_view, this);
        container = (LinearLayout) view.findViewById(R.id.metronome_sliding_container);
        bar = view.findViewById(R.id.metronome_bar);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The target x puts the bar's right edge on the container's right edge; given one value,
        // ObjectAnimator takes the bar's current x as the start.
        float translateX = container.getWidth()-bar.getWidth();
        // A sweep already running is cancelled and the new one, over the new width, takes its place.
        boolean running = objectAnimator != null && objectAnimator.isStarted();
        if (running) {
            objectAnimator.cancel();
        }

        objectAnimator = ObjectAnimator.ofFloat(bar, "x", translateX);
        objectAnimator.setDuration(interval);
        // Infinite REVERSE repeats move the bar back and forth, each leg lasting interval ms.
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.addUpdateListener(animatorUpdateListener);
        if (running) {
            objectAnimator.start();
        }
    }

    // Fades the bar out towards the middle of the sweep and back in at the ends
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
            // For example, a fraction of 0 or 1 gives alpha 1, 0.25 gives 0.5 and 0.5 gives 0.
            double fraction = (double)valueAnimator.getAnimatedFraction();
            if (fraction >= 0.5){
                bar.setAlpha((float)((fraction-0.5)*2));
            } else {
                bar.setAlpha((float)((0.5-fraction)*2));
            }
        }
    };

    public void startAnimation(){
        // The guard is needed because the animator exists only after the first layout.
        if (objectAnimator != null){
            objectAnimator.start();
        }
    }

    public void stopAnimation(){
        if (objectAnimator != null){
            objectAnimator.end();
            objectAnimator.cancel();
        }
    }

    public void setInterval(long interval) {
        // MetronomeContainerView calls this on each of its layouts with 60000/BPM.
        this.interval = interval;
        if (objectAnimator != null){
            objectAnimator.setDuration(interval);
        }
    }
}
