/*
 * Estimates download throughput in an AsyncTask. doInBackground opens the URL with the optional
 * headers and reads the body in 16 KB chunks until it ends, the task is cancelled or the time
 * limit passes. It returns the average rate, or null if there was no URL, a status outside
 * 200–299, an exception or no bytes. Running rates go through publishProgress to onProgressUpdate,
 * and onPostExecute picks the completed or failed callback. Set the headers, listener and time
 * limit before execute, because doInBackground reads them on another thread.
 */
package com.talsadex.patient.Utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.talsadex.patient.WebService.Common.WebService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Measures the download speed by fetching the given URL (an exercise video) for at most the time
 * limit. Reports the speed in megabits per second, with the unit "Mbps", to the listener on the
 * main thread: speedUpdated while it runs, then speedTestCompleted, or speedTestFailed when no
 * URL was given or nothing could be read.
 */
public class SpeedTesterTask extends AsyncTask<Void, Float, Float> {

    public static final String SPEED_UNIT = "Mbps";
    private static final long UPDATE_INTERVAL_MS = 500;

    public interface SpeedTestListener {
        void speedUpdated(float speed, String unit);

        void speedTestCompleted(float speed, String unit);

        void speedTestFailed();
    }

    private final String url;
    private HashMap<String, String> headerParams;
    private SpeedTestListener listener;
    /**
     * Defaults to 10 seconds. The deadline is checked only after a read returns, so a stalled read
     * can run past it until the connection's 30-second read timeout.
     */
    private int timeLimitSeconds = 10;

    public SpeedTesterTask(Context context, String url) {
        this.url = url;
    }

    public void setHeaderParams(HashMap<String, String> headerParams) {
        this.headerParams = headerParams;
    }

    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    public void setTimeLimit(int seconds) {
        this.timeLimitSeconds = seconds;
    }

    /** Returns the speed in Mbps, or null when the test failed. */
    @Override
    protected Float doInBackground(Void... params) {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = WebService.openConnection(url, headerParams);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            long start = SystemClock.elapsedRealtime();
            // Timing starts after the response status has arrived, so connection setup and server
            // latency are left out of the rate.
            long deadline = start + timeLimitSeconds * 1000L;
            long lastUpdate = start;
            long bytes = 0;
            byte[] buffer = new byte[16384];
            int count;
            // isCancelled is checked before each read, so cancel stops the loop at the next chunk.
            while (!isCancelled() && (count = inputStream.read(buffer)) != -1) {
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                // At most one update every 500 ms; each update is the average since the start, not
                // the rate of the latest chunk.
                if (now - lastUpdate >= UPDATE_INTERVAL_MS) {
                    publishProgress(megabitsPerSecond(bytes, now - start));
                    lastUpdate = now;
                }
                if (now >= deadline) {
                    break;
                }
            }
            inputStream.close();
            if (bytes == 0) {
                return null;
            }
            return megabitsPerSecond(bytes, SystemClock.elapsedRealtime() - start);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static float megabitsPerSecond(long bytes, long elapsedMs) {
        // Converts bytes to megabits (×8 / 1,000,000) and divides by seconds: 2,500,000 bytes in
        // 4000 ms is 20 Mb / 4 s = 5 Mbps. The elapsed time is at least 1 ms, so an instant read
        // never divides by zero.
        return (bytes * 8f / 1000000f) / (Math.max(elapsedMs, 1) / 1000f);
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        if (listener != null) {
            listener.speedUpdated(values[0], SPEED_UNIT);
        }
    }

    @Override
    protected void onPostExecute(Float speed) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }
        if (speed == null) {
            listener.speedTestFailed();
        } else {
            listener.speedTestCompleted(speed, SPEED_UNIT);
        }
    }
}
