/*
 * Parses one element of the trip list. Required fields use getString and throw JSONException when
 * absent; resort, city, polyline and the four collections are optional. Nested objects are parsed
 * by Media, Weather and Feature. Every enum value from the API goes through parseEnum, so an
 * unknown name never fails the parse but becomes UNSUPPORTED. The fields are final, but the lists
 * and the map are filled in the constructor and stay mutable.
 */
package com.elvotec.mobilesdk.tripviewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One trip of the user's trip list, as the web API sends it. The stats stay the strings the API
 * sends (timestamp in epoch ms, duration in s, speed in km/h, lengths in m); resort and city may be
 * empty, trip_resort_id is "-1" without a resort, and polyline is null when there is no route.
 */
public class Trip {

    public static class Media {
        /**
         * UNSUPPORTED is the fallback for any asset type not listed here.
         */
        public enum ASSET_TYPE { PHOTO, VIDEO, UNSUPPORTED }

        public final ASSET_TYPE asset_type;
        public final String media_url;

        Media(JSONObject json) throws JSONException {
            asset_type = parseEnum(ASSET_TYPE.class, json.getString("asset_type"), ASSET_TYPE.UNSUPPORTED);
            media_url = json.getString("media_url");
        }
    }

    public static class Weather {
        /**
         * Icon names as the API sends them ("partly-cloudy-day"); R.array.weather_icons and
         * R.array.weather_names list one entry per constant, in this order.
         */
        public enum ICON { CLEAR_DAY, CLEAR_NIGHT, RAIN, SNOW, SLEET, WIND, FOG, CLOUDY, PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT, UNSUPPORTED }

        /** Degrees Celsius. */
        public final double temperature;
        public final ICON icon;

        Weather(JSONObject json) throws JSONException {
            temperature = json.getDouble("temperature");
            icon = parseEnum(ICON.class, json.getString("icon"), ICON.UNSUPPORTED);
        }
    }

    /** Time spent on one kind of terrain. */
    public static class Feature {
        public enum FEATURE_TYPE {
            GREEN_TRAIL, GREEN_TRUNK, BLUE_TRAIL, BLUE_TRUNK, RED_TRAIL, RED_TRUNK, BLACK_TRAIL, BLACK_TRUNK,
            /**
             * parseEnum only matches names that uppercase to these constants, such as
             * "dblblck_trail" or "dblblck-trail".
             */
            DBLBLCK_TRAIL, DBLBLCK_TRUNK, UNSUPPORTED
        }

        public final FEATURE_TYPE type;
        /** Seconds. */
        public final int time;

        Feature(JSONObject json) throws JSONException {
            type = parseEnum(FEATURE_TYPE.class, json.getString("type"), FEATURE_TYPE.UNSUPPORTED);
            time = json.getInt("time");
        }
    }

    public final String trip_id;
    public final String trip_resort;
    public final String trip_resort_id;
    public final String trip_city;
    public final String trip_day_first_timestamp;
    public final String trip_time_zone_id;
    public final String trip_duration;
    public final String trip_num_segments;
    public final String trip_max_speed;
    public final String trip_total_vertical;
    public final String trip_total_distance;
    public final String trip_max_alt;
    public final String trip_num_jumps;
    public final String polyline;
    public final List<Media> trip_media = new ArrayList<Media>();
    /** Percent of the trip's time in each segment type. */
    public final Map<RunMeta.SEGMENT_TYPE, Float> segment_ratio = new EnumMap<RunMeta.SEGMENT_TYPE, Float>(RunMeta.SEGMENT_TYPE.class);
    public final List<Feature> feature_time = new ArrayList<Feature>();
    public final List<Weather> weather = new ArrayList<Weather>();

    public Trip(JSONObject json) throws JSONException {
        trip_id = json.getString("trip_id");
        trip_resort = json.optString("trip_resort");
        trip_resort_id = json.optString("trip_resort_id", "-1");
        trip_city = json.optString("trip_city");
        trip_day_first_timestamp = json.getString("trip_day_first_timestamp");
        trip_time_zone_id = json.getString("trip_time_zone_id");
        trip_duration = json.getString("trip_duration");
        trip_num_segments = json.getString("trip_num_segments");
        trip_max_speed = json.getString("trip_max_speed");
        trip_total_vertical = json.getString("trip_total_vertical");
        trip_total_distance = json.getString("trip_total_distance");
        trip_max_alt = json.getString("trip_max_alt");
        trip_num_jumps = json.getString("trip_num_jumps");
        // isNull is true both for a missing key and for a JSON null, so either case gives a null
        // polyline instead of an exception.
        polyline = json.isNull("polyline") ? null : json.getString("polyline");

        JSONArray media = json.optJSONArray("trip_media");
        // optJSONArray returns null for a missing key or a value that isn't an array. The null
        // test in the loop condition then skips the loop and leaves the list empty.
        for (int i = 0; media != null && i < media.length(); i++) {
            trip_media.add(new Media(media.getJSONObject(i)));
        }
        JSONObject ratios = json.optJSONObject("segment_ratio");
        if (ratios != null) {
            // Keys are segment names. Two keys that both map to UNSUPPORTED share one map entry,
            // so only one of their ratios is kept.
            for (Iterator<String> keys = ratios.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Example: key "on_trail" with 42.5 stores ON_TRAIL mapped to 42.5f.
                segment_ratio.put(parseEnum(RunMeta.SEGMENT_TYPE.class, key, RunMeta.SEGMENT_TYPE.UNSUPPORTED),
                        (float) ratios.getDouble(key));
            }
        }
        JSONArray features = json.optJSONArray("feature_time");
        for (int i = 0; features != null && i < features.length(); i++) {
            feature_time.add(new Feature(features.getJSONObject(i)));
        }
        JSONArray readings = json.optJSONArray("weather");
        for (int i = 0; readings != null && i < readings.length(); i++) {
            weather.add(new Weather(readings.getJSONObject(i)));
        }
    }

    /**
     * Reads an API name such as "partly-cloudy-day" or "on_lift" as the constant of that name in
     * capitals; a name with no constant gives the fallback.
     */
    static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
        try {
            // Example: "partly-cloudy-day" becomes "PARTLY-CLOUDY-DAY", then "PARTLY_CLOUDY_DAY".
            // Locale.US keeps the uppercasing from depending on the device locale, such as the
            // Turkish dotted i.
            return Enum.valueOf(type, name.toUpperCase(Locale.US).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
