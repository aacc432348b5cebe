package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics Tracker: each hit sent is kept with the screen name set before it.
 */
public class Tracker {

    /** Screen names of the hits sent, oldest first, from every tracker. */
    public static final List<String> sentScreens = new ArrayList<>();

    private final Map<String, String> _fields = new HashMap<>();

    public void setAppName(String appName) {
        _fields.put("&an", appName);
    }

    public void setScreenName(String screenName) {
        _fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        synchronized (sentScreens) {
            sentScreens.add(_fields.get("&cd"));
        }
    }
}
