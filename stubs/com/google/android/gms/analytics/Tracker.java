// Stand-in for Google Analytics' Tracker (Google's servers can't be reached here): keeps its
// settings, the screen name and the last hit, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Takes a hit made by HitBuilders, tagged with the current screen name.
     */
    public void send(Map<String, String> hit) {
        lastHit = new HashMap<>(hit);
        lastHit.put("screenName", screenName);
    }
}
