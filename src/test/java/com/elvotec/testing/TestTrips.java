/*
 * Holds test data and helpers for trip sync. It provides an account on the test server seeded from
 * a trips file, the XML message the HUD returns to a trips request, and a reader that skips ahead
 * to the next phone-to-HUD message with a given intent filter. TRIP_201 is a trip body as the HUD
 * stores it, meant to be passed to hudTrips.
 */
package com.elvotec.testing;

import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.mobilesdk.tripviewer.TripSyncMessage;

import org.robolectric.RuntimeEnvironment;

import stubserver.EngageApiServer;

/** Trips on both ends: an account with the sample trips file, the HUD's trips answer. */
public final class TestTrips {

    /** A trip as the HUD's trip file holds it: new to the web. */
    public static final String TRIP_201 = "{\"trip_resort\": \"Cypress\", \"trip_resort_id\": \"9\", \"trip_day_first_timestamp\": \"1394895600000\","
            + " \"trip_time_zone_id\": \"America/Vancouver\", \"trip_duration\": \"7200\", \"trip_num_segments\": \"5\","
            + " \"trip_max_speed\": \"44.0\", \"trip_total_vertical\": \"-900\", \"trip_total_distance\": \"9000\","
            + " \"trip_max_alt\": \"1400\", \"trip_num_jumps\": \"1\"}";

    private TestTrips() { }

    /** Logs in (with Facebook) to a new account of the stand-in server, which starts with the trips of the sample file. */
    public static EngageApiServer loginWithTrips() throws Exception {
        // server() resets the server, so the trips file is set after the reset and applies to the
        // account logged in below.
        EngageApiServer server = TestWeb.server();
        server.setTripsFile("stubs/server/trips.json");
        // Clearing the user first keeps isLoggedIn false until the Facebook login finishes, so the
        // wait cannot pass on an earlier user.
        AuthenticationManager.setUserInfo(null);
        AuthenticationManager.loginToEngageWithFacebook(RuntimeEnvironment.getApplication(), null, "fb-token", "id", "secret", null);
        TestWeb.await(AuthenticationManager::isLoggedIn);
        return server;
    }

    /** The HUD's answer to a trips request: one trip element per id and data pair. */
    public static HUDConnectivityMessage hudTrips(String... idAndData) {
        // For example, hudTrips("201", TRIP_201) gives the recon element holding <trip id="201">
        // with TRIP_201 as its text; ids and data are inserted as they stand.
        StringBuilder xml = new StringBuilder("<recon intent=\"" + TripSyncMessage.INTENT + "\">");
        // Arguments come in id and data pairs; an odd count throws ArrayIndexOutOfBoundsException
        // when it reaches the last id.
        for (int i = 0; i < idAndData.length; i += 2) {
            xml.append("<trip id=\"").append(idAndData[i]).append("\">").append(idAndData[i + 1]).append("</trip>");
        }
        return TestHud.message(TripSyncMessage.INTENT, xml.append("</recon>").toString());
    }

    /** The next message the phone sent the HUD under this intent filter, skipping others. */
    public static HUDConnectivityMessage read(TestHud hud, String intentFilter) throws Exception {
        HUDConnectivityMessage m;
        // Each skipped message is consumed; if no match ever comes, hud.read fails once no further
        // frame header arrives within 15 s.
        while (!(m = hud.read()).getIntentFilter().equals(intentFilter)) { }
        return m;
    }
}
