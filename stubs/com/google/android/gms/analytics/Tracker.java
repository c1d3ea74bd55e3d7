// Plain stand-in for Google Analytics (play-services-analytics Tracker): keeps its settings and the hits given to it, sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    public String screenName;
    public String clientId;
    public boolean autoActivityTracking;
    public boolean advertisingIdCollection;
    public final List<Map<String, String>> hits = new ArrayList<>();

    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /**
     * Only the screen name is added here; the real Tracker also puts its tracking id and client id
     * in each hit.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }
}
