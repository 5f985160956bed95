// Stand-in for the Google Analytics v3 MapBuilder: builds a plain map of hit parameters.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    /** Keys: "hitType" = "event", "category", "action", and "label" / "value" when not null. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        // Keys are plain names here, while the library uses its Fields keys, such as &t and &ec.
        return new MapBuilder().set("hitType", "event").set("category", category).set("action", action)
                .set("label", label).set("value", value == null ? null : value.toString());
    }

    /** A null value removes the key. */
    public MapBuilder set(String key, String value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
