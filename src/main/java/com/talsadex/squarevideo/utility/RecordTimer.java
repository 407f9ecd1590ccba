/*
 * Counts recording time on a background java.util.Timer and reports it to a listener as an
 * HH:MM:SS string. startTimer schedules a fixed-rate task that adds the interval to elapsedTime on
 * each tick and passes the formatted total to the listener. stopTimer cancels and drops the timer
 * and flags it, so the next startTimer builds a fresh one.
 */
package com.talsadex.squarevideo.utility;

import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

public class RecordTimer
{
    private static final String TIMER_NAME = "audioTimer";
    /**
     * Created up front so the first startTimer can schedule on it directly.
     */
    private Timer timer = new Timer(TIMER_NAME);
    private TickListener tickListener;
    /**
     * Milliseconds counted so far. It is written on the timer thread and reset only in stopTimer.
     */
    private long       elapsedTime;
    private TimeFormatter timeFormatter;
    /**
     * Set by stopTimer. Once true, each later startTimer creates a new Timer.
     */
    private boolean timerCancelled;

    public RecordTimer(TickListener tickListener)
    {
        this.tickListener = tickListener;
        timeFormatter = new TimeFormatter();
    }

    /**
     * The first tick fires after one interval. With 1000 ms the listener gets "00:00:01" first,
     * then "00:00:02", and so on. onTick runs on the timer thread, not the UI thread.
     */
    public void startTimer(final long repeatInterval)
    {
        if (timerCancelled) {
            timer = new Timer(TIMER_NAME);
        }
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                // advance the elapsed time
                elapsedTime = elapsedTime + repeatInterval;
                // notify the listener
                if (tickListener != null) {
                    tickListener.onTick(timeFormatter.formatTime(elapsedTime));
                }
            }
        }, repeatInterval, repeatInterval);
    }

    public void stopTimer()
    {
        // Below Android N the count restarts from zero. On N and later, the next startTimer
        // continues from the previous total.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            elapsedTime = 0L;
        }
        timerCancelled = true;
        timer.cancel();
        timer.purge();
        timer = null;
    }

    public interface TickListener
    {
        public void onTick(String formattedTime);
    }

    /**
     * Reuses one StringBuilder that is cleared on each call, so one formatter should not be used
     * from two threads at once.
     */
    private static class TimeFormatter
    {
        private static final String COLON = ":";
        private StringBuilder builder = new StringBuilder();

        /**
         * For example, 3725000 ms gives 3725 s, 62 min and 1 h. Seconds and minutes are taken
         * modulo 60, giving "01:02:05". Hours are not wrapped, so 100 hours print as "100".
         */
        public String formatTime(long timeInMillis)
        {
            builder.setLength(0);
            long seconds = getSeconds(timeInMillis);
            long minutes = getMinutes(seconds);
            long hours   = getHours(minutes);
            builder.append(getFormattedHours(hours));
            builder.append(COLON);
            builder.append(getFormattedMinutes(minutes));
            builder.append(COLON);
            builder.append(getFormattedSeconds(seconds));
            return builder.toString();

        }

        private long getSeconds(long timeInMillis)
        {
            return timeInMillis / 1000;
        }

        private long getMinutes(long seconds)
        {
            return seconds / 60;
        }

        private long getHours(long minutes)
        {
            return minutes / 60;
        }

        private String getFormattedSeconds(long seconds)
        {
            return String.format("%02d", seconds%60);
        }

        private String getFormattedMinutes(long minutes)
        {
            return String.format("%02d", minutes%60);
        }

        private String getFormattedHours(long hours)
        {
            return String.format("%02d", hours);
        }
    }
}
