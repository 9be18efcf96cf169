// Stand-in for Google Analytics' Tracker: a hit is logged under the tag "GAv4", with the tracking
// id, the screen name set last and the hit's own fields.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        hit.put("&cd", screenName);
        hit.put("&tid", trackingId);
        Log.i("GAv4", "hit " + hit);
    }
}
