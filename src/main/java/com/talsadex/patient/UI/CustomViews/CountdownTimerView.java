/*
 * Inflates a layout holding one text view and counts an integer down by one per second, showing
 * each new number with a fade-out animation. A Handler reposts the countDownTick Runnable every
 * second while countDownPaused is false. Each tick decrements currentTimeInSeconds, redraws the
 * number unless it has reached zero, and reports the new value to the optional CountdownListener.
 * setValue supplies the starting number, start begins the chain and reports the current value at
 * once, and stop cancels a pending tick.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Fonts;

public class CountdownTimerView extends RelativeLayout {
    private LayoutInflater layoutInflater;

    private boolean isStarted;
    private CountdownListener countdownListener;
    private boolean countDownPaused;
    private Runnable countDownTick;
    /**
     * Not clamped: setValue stores any int, including zero or negative values.
     */
    private int currentTimeInSeconds;
    private TextView timerTextview;
    private Handler countDownHandler;
    private Animation fadeOutAndScaleAnimation;

    public CountdownTimerView(Context context) {
        super(context);
        layoutInflater = LayoutInflater.from(context);
        init(context);
    }



    public CountdownTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        init(context);
    }

    public CountdownTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutInflater = LayoutInflater.from(context);
        init(context);
    }


    private void init(Context context) {

        countDownHandler = new Handler();
        countDownTick = new Runnable() {

            @Override
            public void run() {
                countDownTicked();
            }
        };
        // Attaching to this view places the inflated children under it, so findViewById on this
        // view finds timerTextview.
        layoutInflater.inflate(R.layout.countdown_timer_view, this, true);
        timerTextview=(TextView)findViewById(R.id.timerTextview);
        Fonts.setFont(context,timerTextview, 4);
        // One Animation object is reused; updateLabel restarts it for each new number.
        fadeOutAndScaleAnimation= AnimationUtils.loadAnimation(context, R.anim.countdown_fade_out);

    }


    public void setCountdownListener(CountdownListener listener)
    {
        countdownListener= listener;
    }
    public interface CountdownListener
    {
        public void countdownTicked(int currentTimeInSeconds);
    }

    /*
   The count down has ticked to the next second. Update the timer.
   */
    private void countDownTicked() {

        currentTimeInSeconds --;
        // At zero or below the number is not redrawn, so counting down from a positive start
        // leaves 1 on screen while the listener receives 0.
        if (currentTimeInSeconds <= 0) {
            countDownPaused = true;
        }
        else
            updateLabel();

        if(countdownListener!=null)
            countdownListener.countdownTicked(currentTimeInSeconds);

        // Once paused the chain ends and isStarted is cleared, letting start run again.
        if (!countDownPaused) {
            countDownHandler.postDelayed(countDownTick, 1000);
        }
        else {
            isStarted = false;
        }
    }

    public void start(){
        // A second start while running would otherwise post a second, parallel tick chain.
        if(isStarted){
            return;
        }
        isStarted = true;
        countDownPaused = false;
        countDownHandler.postDelayed(countDownTick, 1000);
        // The listener hears the starting value immediately, one second before the first
        // decrement.
        if(countdownListener!=null)
            countdownListener.countdownTicked(currentTimeInSeconds);
    }
    public void stop(){
        // A pending tick is removed only when running; the flags are reset either way.
        if(isStarted)
            countDownHandler.removeCallbacks(countDownTick);
        countDownPaused = true;
        isStarted = false;
    }


		/*
   Set the starting value of the countdown timer.
   */
    public void setValue(int value) {
        currentTimeInSeconds = value;
        updateLabel();
    }

    private void updateLabel() {
        // The number is shown bare, for example 5 as "5", with no padding or units.
        timerTextview.setText(String.valueOf(currentTimeInSeconds));
        timerTextview.startAnimation(fadeOutAndScaleAnimation);
    }


}
