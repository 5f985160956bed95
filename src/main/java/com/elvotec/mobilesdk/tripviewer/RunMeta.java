/*
 * Parses one run summary. Every field is required, except that an unknown segment_type falls back
 * to UNSUPPORTED instead of failing.
 */
package com.elvotec.mobilesdk.tripviewer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The summary of one segment (run) of a trip: what it was, how long (s), its top speed (km/h),
 * vertical and distance (m), as strings like Trip's stats.
 */
public class RunMeta {

    public enum SEGMENT_TYPE { ON_LIFT, ON_TRAIL, STATIONARY, UNSUPPORTED }

    public final SEGMENT_TYPE segment_type;
    public final String duration;
    public final String max_speed;
    public final String vertical;
    public final String distance;

    public RunMeta(JSONObject json) throws JSONException {
        // Example: "on_lift" becomes ON_LIFT. "gondola" matches no constant and gives UNSUPPORTED.
        segment_type = Trip.parseEnum(SEGMENT_TYPE.class, json.getString("segment_type"), SEGMENT_TYPE.UNSUPPORTED);
        duration = json.getString("duration");
        max_speed = json.getString("max_speed");
        vertical = json.getString("vertical");
        distance = json.getString("distance");
    }
}
