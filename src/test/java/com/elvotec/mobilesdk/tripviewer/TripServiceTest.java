/*
 * Tests TripService's trip sync between a fake HUD and the stub web server. startSyncTripsWithHUD
 * sends a request to the HUD, and the HUD answers with its trips. Trips missing on the web are
 * posted, and ITripSyncCallback reports each post or error and the end of the sync. Deleting a
 * trip reports through the same callback. setUp waits until the dependent services report before
 * registering the callback, and a HUD is connected only in the tests that need one.
 */
package com.elvotec.mobilesdk.tripviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestTrips;
import com.elvotec.testing.TestWeb;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {

    /** Records the sync callbacks: posted trips' answers, failed calls' codes, the end of a sync, deletes. */
    static class SyncEvents implements ITripSyncCallback {
        final List<String> posted = new ArrayList<String>();
        final List<Integer> errors = new ArrayList<Integer>();
        /**
         * A Boolean, so null means the sync has not ended yet; tests set it back to null before
         * each new sync.
         */
        Boolean finished;
        int deleted;

        @Override public void onPostedTrip(EngageWebResponse r) { posted.add(r.mResponseString); }
        @Override public void onFinishedSync(boolean success) { finished = success; }
        @Override public void onErrorSyncTrip(EngageWebResponse r) { errors.add(r.mResponseCode); }
        @Override public void onDeletedTrip() { deleted++; }
    }

    private final SyncEvents events = new SyncEvents();
    private TestHud hud;
    private TripService trips;

    @Before
    public void setUp() throws Exception {
        TestTrips.loginWithTrips();
        hud = new TestHud();
        trips = TestApp.bindable(EngageTripService.class);
        boolean[] connected = { false };
        trips.bindDependentServices(msg -> connected[0] = true);
        // Waits for the first message from the dependent-service binding before any sync starts.
        TestWeb.await(() -> connected[0]);
        trips.addGlobalTripSyncCallback(events);
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    @Test
    public void syncPostsTheHudsNewTripsToTheWeb() throws Exception {
        hud.connect();
        trips.getTripSyncManager().startSyncTripsWithHUD();
        assertTrue(trips.syncInProgress());
        TestTrips.read(hud, TripSyncMessage.REQUEST_INTENT);
        // 101 is on the web already; 201 is new.
        hud.send(TestTrips.hudTrips("101", "{}", "201", TestTrips.TRIP_201));
        TestWeb.await(() -> events.finished != null);

        assertTrue(events.finished);
        assertFalse(trips.syncInProgress());
        // So there is exactly one post, and it is 201's.
        assertEquals(1, events.posted.size());
        assertTrue(events.posted.get(0).contains("\"trip_id\":\"201\""));
        TripListManagerTest.Results list = new TripListManagerTest.Results();
        new TripListManager(list).getTripList();
        TestWeb.await(() -> list.trips != null);
        assertEquals("201", list.trips.get(0).trip_id);
        assertEquals("Cypress", list.trips.get(0).trip_resort);
        // The three trips from the server plus the posted 201, which is now the newest.
        assertEquals(4, list.trips.size());
    }

    @Test
    public void syncFailsWithoutHudOnABadTripAndWhenTheHudIsSilent() throws Exception {
        trips.getTripSyncManager().startSyncTripsWithHUD();
        // With no HUD connected, the sync ends as failed at once, without any wait.
        assertEquals(Boolean.FALSE, events.finished);

        hud.connect();
        events.finished = null;
        trips.getTripSyncManager().startSyncTripsWithHUD();
        TestTrips.read(hud, TripSyncMessage.REQUEST_INTENT);
        // 202 carries only a resort, and the web refuses it with 400; 201 is still posted, but the
        // single error fails the whole sync.
        hud.send(TestTrips.hudTrips("202", "{\"trip_resort\": \"Cypress\"}", "201", TestTrips.TRIP_201));
        TestWeb.await(() -> events.finished != null);
        assertFalse(events.finished);
        assertEquals(List.of(400), events.errors);
        // The one post is 201's from this sync, since the sync without a HUD posted nothing.
        assertEquals(1, events.posted.size());

        events.finished = null;
        trips.getTripSyncManager().startSyncTripsWithHUD();
        TestTrips.read(hud, TripSyncMessage.REQUEST_INTENT);
        // The HUD never answers, so after SYNC_TIMEOUT_MS the sync gives up as failed and no
        // longer counts as in progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TripService.SYNC_TIMEOUT_MS));
        assertEquals(Boolean.FALSE, events.finished);
        assertFalse(trips.syncInProgress());
    }

    @Test
    public void aDeletedTripIsGoneFromTheNextList() throws Exception {
        trips.getTripSyncManager().deleteTrip("101");
        TestWeb.await(() -> events.deleted == 1);
        TripListManagerTest.Results list = new TripListManagerTest.Results();
        new TripListManager(list).getTripList();
        TestWeb.await(() -> list.trips != null);
        // The three trips less the deleted one.
        assertEquals(2, list.trips.size());
        assertFalse(list.trips.get(0).trip_id.equals("101") || list.trips.get(1).trip_id.equals("101"));

        // Deleting the same trip again finds nothing, and the 404 arrives through onErrorSyncTrip
        // rather than onDeletedTrip.
        trips.getTripSyncManager().deleteTrip("101");
        TestWeb.await(() -> !events.errors.isEmpty());
        assertEquals(List.of(404), events.errors);
    }
}
