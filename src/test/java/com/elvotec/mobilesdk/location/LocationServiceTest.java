/*
 * Drives EngageLocationService under Robolectric against a stub web server. A simulated GPS fix
 * must be posted to /me/locations.json, kept as the latest location and broadcast to a
 * LocationPostedBroadcastReceiver. With location turned off, the service must stop itself. setUp
 * starts the server and signs in a user before any service is created, and tearDown destroys the
 * services TestApp bound so none of them carries over into the next test.
 */
package com.elvotec.mobilesdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageLocationService;
import com.elvotec.testing.TestFriends;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EngageApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestWeb.server();
        TestFriends.user("Ann");
        TestApp.bindable(EngageHudConnectivityService.class);
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    @Test
    public void aFixIsPostedAndBroadcast() throws Exception {
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals; it stays null until a broadcast arrives.
        final Location[] posted = { null };
        LocationService.LocationPostedBroadcastReceiver receiver = new LocationService.LocationPostedBroadcastReceiver() {
            @Override
            public void onLocationPosted(Location location) {
                posted[0] = location;
            }
        };
        receiver.startListening(app);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        ServiceController<EngageLocationService> service = Robolectric.buildService(EngageLocationService.class).create();
        // The fix is simulated only once the service has registered a listener with the shadow
        // LocationManager; a fix simulated earlier would reach no one.
        TestWeb.await(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.25);
        fix.setLongitude(-123.5);
        // The time is in milliseconds, and the posted body carries it in seconds: 1700000000000 /
        // 1000 = 1700000000.
        fix.setTime(1700000000000L);
        shadowOf(lm).simulateLocation(fix);
        TestWeb.await(() -> posted[0] != null);
        assertEquals(49.25, posted[0].getLatitude(), 0);
        // assertSame rather than assertEquals: the broadcast hands out the very Location object
        // the manager keeps as its latest.
        assertSame(posted[0], EngageLocationManager.getInstance().getLatestLocation());
        String body = server.lastRequest("/me/locations.json");
        assertTrue(body, body.contains("longitude=-123.5") && body.contains("location_time=1700000000")
                && body.contains("provider=phone_gps"));
        // Stopping the receiver as well keeps it from hearing broadcasts sent by later tests.
        service.destroy();
        receiver.stopListening();
    }

    @Test
    public void serviceStopsWhenNoProviderIsOn() throws Exception {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ServiceController<EngageLocationService> service = Robolectric.buildService(EngageLocationService.class).create();
        TestWeb.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(EngageLocationManager.getInstance().isLocationTrackingEnabled());
    }
}
