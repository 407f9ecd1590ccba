/*
 * Shows a seconds counter as MM:SS text, optionally followed by a units string, and steps it by
 * one each second, either up or down. A Handler posts the countDownTick Runnable one second ahead.
 * Each tick changes currentTimeInSeconds, redraws through updateLabel, and reposts itself only
 * while countDownPaused is false. start, stop and removeCallbacks drive the countDownPaused and
 * isStarted flags. setValue, setUnits and each tick all end in updateLabel, which also reports the
 * value to the optional CountDownLabelValue listener.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class CountdownLabel extends TextView {
	private static final String DEBUG_TAG = "CountdownLabel";
	public static final int COUNTDOWN_DIRECTION_UP = 1;
	public static final int COUNTDOWN_DIRECTION_DOWN = 2;

	/**
	 * Whole seconds on display; setValue and updateLabel both raise any negative value to 0.
	 */
	private long currentTimeInSeconds;
	private int countDownDirection;
	private boolean countDownPaused;
	private String countDownUnits;

	private Handler countDownHandler;
	private Runnable countDownTick;
	/**
	 * True from start until a tick finds the count paused or stop runs, so a repeated start cannot
	 * begin a second tick chain.
	 */
	private boolean isStarted;

	public interface CountDownLabelValue{
		public void countdownLabelUpdated(long seconds);
	}
	private CountDownLabelValue countDownLabelValue;

	public CountdownLabel(Context context) {
		super(context);
		init();

	}
	public CountdownLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}
	public CountdownLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	private void init() {
		this.countDownDirection = COUNTDOWN_DIRECTION_UP;
		currentTimeInSeconds = 0;
		countDownPaused = true;
		countDownUnits = "";

		// Handler() binds to the looper of the thread that builds the view, so every tick runs on
		// that thread.
		countDownHandler = new Handler();
		countDownTick = new Runnable() {

			@Override
			public void run() {
				countDownTicked();
			}
		};
		Log.d(DEBUG_TAG,"Countdown Label initialised.");
	}

	/*
   The count down has ticked to the next second. Update the timer.
   */
	private void countDownTicked() {
		Log.d(DEBUG_TAG,"tick:"+currentTimeInSeconds);
		switch (countDownDirection) {
			case COUNTDOWN_DIRECTION_UP:
				currentTimeInSeconds ++;
				updateLabel();
				break;
			case COUNTDOWN_DIRECTION_DOWN :
				currentTimeInSeconds --;
				// Counting down halts at zero: a tick from 1 reaches 0, sets paused, shows 00:00
				// and posts nothing further.
				if (currentTimeInSeconds <= 0) {
					countDownPaused = true;
				}
				updateLabel();
			default:
				break;
		}
		// Reposting from inside the tick keeps a single chain of delayed callbacks alive; once
		// paused the chain ends and isStarted is cleared so start can begin a new one.
		if (countDownPaused == false) {
			countDownHandler.postDelayed(countDownTick, 1000);
		}
		else {
			isStarted = false;
		}
	}

	private void updateLabel() {
		if(currentTimeInSeconds < 0){
			currentTimeInSeconds = 0;
		}
		// Example: 125 seconds gives minutes 2 and seconds 5, shown as 02:05; minutes are padded
		// only below 10, so 6000 seconds shows 100:00.
		long minutes = currentTimeInSeconds / 60;
		String timeString = minutes < 10 ? "0" + minutes : minutes + "";
		long seconds = currentTimeInSeconds % 60;
		timeString += ":";
		timeString += (seconds < 10) ? "0" + seconds : seconds + "";


		// A null units string adds no suffix.
		if (countDownUnits != null) {
			timeString += " " + countDownUnits;
		}
		setText(timeString);
		if(countDownLabelValue!=null)
			countDownLabelValue.countdownLabelUpdated(currentTimeInSeconds);

	}
	/*
   Set the starting value of the countdown timer.
   */
	public void setValue(long value) {
		if (value < 0) {
			value = 0;
		}
		currentTimeInSeconds = value;
		updateLabel();
	}
	public void start(){
		// A start while already running returns here, keeping one tick chain.
		if(isStarted){
			return;
		}
		Log.d(DEBUG_TAG,"started");
		isStarted = true;
		countDownPaused = false;
		// A tick left pending by stop() would otherwise carry on beside this one.
		countDownHandler.removeCallbacks(countDownTick);
		countDownHandler.postDelayed(countDownTick, 1000);
	}
	public void stop(){
		// Only flags change here; a tick already posted still runs once, applies its step, and
		// then posts no further tick.
		countDownPaused = true;
		isStarted = false;
	}
	public void removeCallbacks(){
		stop();
		// Also cancels the pending tick, so unlike stop no further step is applied.
		countDownHandler.removeCallbacks(countDownTick);
	}

	/*
   Change the direction of the countdown timer. 
   */
	public void setCountDownDirection(int newDirection) {
		// Other values are ignored, so the direction stays one of the two constants the tick
		// switch handles.
		if ((newDirection == COUNTDOWN_DIRECTION_UP) || (newDirection == COUNTDOWN_DIRECTION_DOWN)) {
			countDownDirection = newDirection;
		}
	}

	/*
   Set additional units text.
   */
	public void setUnits(String units) {
		countDownUnits = units;
		updateLabel();
	}

	public void setCountdownLabelValueListener(CountDownLabelValue listener){
		this.countDownLabelValue = listener;
	}
}
