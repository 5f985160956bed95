/*
 * Parses a trip's meta response. trip_id and the runs array are required, and each run becomes a
 * RunMeta in array order; any missing field makes the constructor throw.
 */
package com.elvotec.mobilesdk.tripviewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip's details beyond the list entry: the summary of each of its runs, in order.
 */
public class TripMeta {
    public final String trip_id;
    public final List<RunMeta> runs = new ArrayList<RunMeta>();

    public TripMeta(JSONObject json) throws JSONException {
        trip_id = json.getString("trip_id");
        JSONArray jsonRuns = json.getJSONArray("runs");
        for (int i = 0; i < jsonRuns.length(); i++) {
            runs.add(new RunMeta(jsonRuns.getJSONObject(i)));
        }
    }
}
