/*
 * Parses one element of the runs array: its meta object, plus two numeric arrays turned into float
 * arrays of the same length.
 */
package com.elvotec.mobilesdk.tripviewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One run of a trip: its summary and its speed (km/h) and altitude (m) samples, as many as the
 * size asked of TripListManager.getAllRuns at most.
 */
public class Run {
    public final RunMeta meta;
    public final float[] speed;
    public final float[] altitude;

    public Run(JSONObject json) throws JSONException {
        meta = new RunMeta(json.getJSONObject("meta"));
        speed = samples(json.getJSONArray("speed"));
        altitude = samples(json.getJSONArray("altitude"));
    }

    private static float[] samples(JSONArray json) throws JSONException {
        float[] values = new float[json.length()];
        for (int i = 0; i < values.length; i++) {
            // getDouble accepts numbers and numeric strings. Any other value throws JSONException
            // and fails the whole Run. Each value is narrowed to float.
            values[i] = (float) json.getDouble(i);
        }
        return values;
    }
}
