package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics library's tracker: it keeps every hit it is sent in memory instead
 * of sending it to an analytics service.
 */
public class Tracker {

    private final List<Map<String, String>> mHits = new ArrayList<>();

    public synchronized void send(Map<String, String> params) {
        mHits.add(new HashMap<>(params));
    }
}
