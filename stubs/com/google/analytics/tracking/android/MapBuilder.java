package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics library's hit builder: it builds the parameter map of one hit.
 */
public class MapBuilder {

    private final Map<String, String> mParams = new HashMap<>();

    private MapBuilder set(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * A hit that reports an exception with its description and whether it ended the app.
     */
    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder()
                .set("hitType", "exception")
                .set("exDescription", description)
                .set("exFatal", String.valueOf(Boolean.TRUE.equals(fatal)));
    }

    public Map<String, String> build() {
        return new HashMap<>(mParams);
    }
}
