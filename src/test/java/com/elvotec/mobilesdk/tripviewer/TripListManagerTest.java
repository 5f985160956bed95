/*
 * Checks how TripListManager turns the stub server's trip data into Trip, TripMeta and Run
 * objects, which are delivered through ITripListQueryCallback. Every query is asynchronous, so
 * each test starts it, waits until the matching Results field is no longer null, and then asserts.
 * TripServiceTest also uses Results to read the trip list after a sync.
 */
package com.elvotec.mobilesdk.tripviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.testing.TestTrips;
import com.elvotec.testing.TestWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripListManagerTest {

    /** Records what the queries end in. */
    static class Results implements ITripListQueryCallback {
        /**
         * Each field stays null until its callback fires, and that is what the tests wait on;
         * onGotUserBest and onGotRun are ignored.
         */
        List<Trip> trips;
        TripMeta meta;
        List<Run> runs;
        EngageWebResponse error;

        @Override public void onGotUserBest(UserBest userBest) { }
        @Override public void onGotTripList(List<Trip> tripList) { trips = tripList; }
        @Override public void onGotTripMeta(TripMeta tripMeta) { meta = tripMeta; }
        @Override public void onGotRun(Run run) { }
        @Override public void onGotAllRuns(List<Run> someRuns) { runs = someRuns; }
        @Override public void onError(EngageWebResponse response) { error = response; }
    }

    private final Results results = new Results();
    /**
     * A new pair is made per test, since JUnit creates a fresh test instance for each method.
     */
    private final TripListManager manager = new TripListManager(results);

    @Before
    public void setUp() throws Exception {
        TestTrips.loginWithTrips();
    }

    @Test
    public void tripListComesAsTripsNewestFirst() throws Exception {
        manager.getTripList();
        TestWeb.await(() -> results.trips != null);

        List<String> ids = new ArrayList<String>();
        for (Trip t : results.trips) ids.add(t.trip_id);
        // Newest first: 102 comes before 101, and 103, the oldest, is last.
        assertEquals(Arrays.asList("102", "101", "103"), ids);

        Trip whistler = results.trips.get(0);
        assertEquals("Whistler", whistler.trip_resort);
        // The max speed and the day's first timestamp are both kept as strings.
        assertEquals("72.5", whistler.trip_max_speed);
        assertEquals("1394290800000", whistler.trip_day_first_timestamp);
        assertEquals(Trip.Media.ASSET_TYPE.PHOTO, whistler.trip_media.get(0).asset_type);
        assertEquals(Trip.Media.ASSET_TYPE.VIDEO, whistler.trip_media.get(1).asset_type);
        assertEquals(40.5f, whistler.segment_ratio.get(RunMeta.SEGMENT_TYPE.ON_LIFT), 0.001f);
        assertEquals(Trip.Feature.FEATURE_TYPE.BLUE_TRUNK, whistler.feature_time.get(1).type);
        assertEquals(2400, whistler.feature_time.get(1).time);
        // Names the app has no constant for fall back to UNSUPPORTED.
        assertEquals(Trip.Feature.FEATURE_TYPE.UNSUPPORTED, whistler.feature_time.get(2).type);
        assertEquals(Trip.Weather.ICON.PARTLY_CLOUDY_DAY, whistler.weather.get(0).icon);
        assertEquals(-5.5, whistler.weather.get(0).temperature, 0.001);
        // An unknown weather icon falls back to UNSUPPORTED, the same way an unknown feature name
        // does.
        assertEquals(Trip.Weather.ICON.UNSUPPORTED, whistler.weather.get(1).icon);

        // A city trip without a resort: an empty resort name, a "-1" resort id, no polyline, and
        // an empty rather than null ratio map and weather list.
        Trip city = results.trips.get(2);
        assertEquals("", city.trip_resort);
        assertEquals("-1", city.trip_resort_id);
        assertEquals("Vancouver", city.trip_city);
        assertNull(city.polyline);
        assertTrue(city.segment_ratio.isEmpty() && city.weather.isEmpty());
    }

    @Test
    public void metaAndRunsOfATripAndAnUnknownTrip() throws Exception {
        manager.getTripMetaData("101");
        manager.getAllRuns("101", "3");
        // Both calls are in flight at once, so the wait needs both fields to be set.
        TestWeb.await(() -> results.meta != null && results.runs != null);
        assertEquals(RunMeta.SEGMENT_TYPE.ON_TRAIL, results.meta.runs.get(0).segment_type);
        assertEquals("58.2", results.meta.runs.get(0).max_speed);
        // Six samples come down to the three asked for.
        assertArrayEquals(new float[] {10, 35, 40}, results.runs.get(0).speed, 0.001f);
        assertArrayEquals(new float[] {2240, 1950, 1650}, results.runs.get(0).altitude, 0.001f);

        // results is reused here: meta and runs keep their earlier values, and only error is new.
        manager.getTripMetaData("999");
        TestWeb.await(() -> results.error != null);
        // The server's 404 reaches onError, not onGotTripMeta.
        assertEquals(404, results.error.mResponseCode);
    }
}
