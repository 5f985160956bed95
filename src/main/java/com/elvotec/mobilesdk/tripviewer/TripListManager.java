/*
 * Each public method builds a path and a Parser and hands them to query. query sends an
 * authenticated GET and, on HTTP 200, runs the parser on the body; the parser calls the matching
 * callback method itself. A non-200 code or a JSONException sends the response to onError instead.
 * The access token is read from AuthenticationManager when each request is sent.
 */
package com.elvotec.mobilesdk.tripviewer;

import android.util.Log;

import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.EngageWebClientRequest;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.IEngageWebClientCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the logged-in user's trips on the web API and hands the parsed results to the callback,
 * on the main thread; a failed or unreadable answer goes to onError.
 */
public class TripListManager {

    private static final String TAG = TripListManager.class.getSimpleName();

    /**
     * Package-visible because TripService posts new trips to this same path.
     */
    static final String URL_TRIPS = "/me/trips.json";
    /**
     * %s is the trip id, inserted unchanged.
     */
    private static final String URL_TRIP_META_FORMAT = "/me/trips/%s/meta.json";
    private static final String URL_TRIP_RUNS_FORMAT = "/me/trips/%s/runs.json";

    private final ITripListQueryCallback callback;

    public TripListManager(ITripListQueryCallback callback) {
        this.callback = callback;
    }

    /** The trips, newest first. */
    public void getTripList() {
        query(URL_TRIPS, null, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray json = new JSONArray(body);
                // Presized to the array length, since every element becomes one Trip.
                List<Trip> trips = new ArrayList<Trip>(json.length());
                for (int i = 0; i < json.length(); i++) {
                    // One malformed trip throws and fails the whole list, so no partial list is
                    // delivered.
                    trips.add(new Trip(json.getJSONObject(i)));
                }
                callback.onGotTripList(trips);
            }
        });
    }

    public void getTripMetaData(String tripId) {
        query(String.format(URL_TRIP_META_FORMAT, tripId), null, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                callback.onGotTripMeta(new TripMeta(new JSONObject(body)));
            }
        });
    }

    /**
     * @param size the most samples each run's speed and altitude series may hold
     */
    public void getAllRuns(String tripId, String size) {
        Map<String, String> params = new HashMap<String, String>();
        // size is sent as a request parameter exactly as the caller gave it.
        params.put("size", size);
        query(String.format(URL_TRIP_RUNS_FORMAT, tripId), params, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray json = new JSONArray(body);
                List<Run> runs = new ArrayList<Run>(json.length());
                for (int i = 0; i < json.length(); i++) {
                    runs.add(new Run(json.getJSONObject(i)));
                }
                callback.onGotAllRuns(runs);
            }
        });
    }

    /**
     * Parses a 200 body and delivers the result. Throwing JSONException makes query call onError
     * instead.
     */
    private interface Parser {
        void parse(String body) throws JSONException;
    }

    private void query(final String path, Map<String, String> params, final Parser parser) {
        new EngageWebClient(new IEngageWebClientCallback() {
            @Override
            public void onConnectionFinished(EngageWebResponse response) {
                // Any code other than 200, including other 2xx codes, counts as a failure, and the
                // body is not parsed.
                if (response.mResponseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, String.format("Web returned HTTP %d for %s", response.mResponseCode, path));
                    callback.onError(response);
                    return;
                }
                try {
                    parser.parse(response.mResponseString);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse " + path + ": " + e.getMessage());
                    // The same response object goes to onError. The callback can tell a parse
                    // failure from an HTTP error only because its code is 200.
                    callback.onError(response);
                }
            }
        }).sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.GET, path,
                AuthenticationManager.getUserInfo().getAccessToken(), params);
    }
}
