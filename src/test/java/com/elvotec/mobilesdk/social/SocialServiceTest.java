/*
 * Drives EngageSocialService with a fake HUD and a stub web server. The HUD asks to share a
 * max-speed stat, and the service first syncs trips by requesting them from the HUD. It then posts
 * the share and answers with an ack carrying a success flag and a message. setUp signs in with
 * trips, binds the trip and social services, runs the main looper and connects the HUD last.
 * Further tests check that a service destroyed early unregisters its HUD receiver, and that
 * Facebook login and logout open and close the SDK's active Session.
 */
package com.elvotec.mobilesdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Pair;

import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.social.facebook.FacebookLoginCallback;
import com.elvotec.mobilesdk.tripviewer.TripSyncMessage;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestTrips;
import com.elvotec.testing.TestWeb;
import com.facebook.Session;
import com.facebook.widget.LoginButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class SocialServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EngageApiServer server;
    private TestHud hud;
    private SocialService social;

    @Before
    public void setUp() throws Exception {
        server = TestTrips.loginWithTrips();
        hud = new TestHud();
        TestApp.bindable(EngageTripService.class);
        social = TestApp.bindable(EngageSocialService.class);
        social.bindDependentServices(msg -> false);
        shadowOf(Looper.getMainLooper()).idle();
        // A connected HUD gets the phone state, battery included.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        hud.connect();
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
        // The Facebook active session is static, so it is cleared to keep one test's login out of
        // the next.
        Session.setActiveSession(null);
    }

    /** The HUD asks to share a new all-time max speed, answers the trip sync with these trips, and reads the ack. */
    private Pair<Boolean, String> shareMaxSpeed(String... hudTrips) throws Exception {
        SocialStatsMessage.SocialStats stats = new SocialStatsMessage.SocialStats();
        // A speed of 72 paired with its time; both the ack text and the posted share carry 72.
        stats.allTimeMaxSpeed = new Pair<Integer, Long>(72, 1394290800L);
        hud.send(TestHud.message(SocialStatsMessage.INTENT, SocialStatsMessage.compose(stats)));
        // The service must request the trip sync before the HUD's trips are sent, and reading the
        // request first keeps that order.
        TestTrips.read(hud, TripSyncMessage.REQUEST_INTENT);
        // The varargs alternate trip id and trip JSON, as in "201", TestTrips.TRIP_201.
        hud.send(TestTrips.hudTrips(hudTrips));
        // The ack's data is parsed into the success flag first, then the message.
        return SocialStatsAckMessage.parse(new String(TestTrips.read(hud, SocialStatsAckMessage.INTENT).getData()));
    }

    @Test
    public void aShareRequestIsSyncedPostedAndAcknowledged() throws Exception {
        Pair<Boolean, String> ack = shareMaxSpeed("201", TestTrips.TRIP_201);
        assertTrue(ack.first);
        assertEquals("New all-time max speed: 72", ack.second);
        String posted = server.lastRequest("/trips/share.json");
        assertTrue(posted.contains("share_type=max_speed") && posted.contains("value=72"));
        // The HUD's trip 201 also reached the trips endpoint while the share was handled.
        assertTrue(server.lastRequest("/me/trips.json").contains("trip_id=201"));
    }

    @Test
    public void aFailedSyncOrPostIsAcknowledgedAsFailed() throws Exception {
        // Trip 202 has an empty body; the share request is still answered, but as failed.
        Pair<Boolean, String> ack = shareMaxSpeed("202", "{}");
        assertFalse(ack.first);
        assertEquals("Facebook post failed", ack.second);

        TestWeb.login(app, "Ann");   // no Facebook account linked
        // Ann has no linked Facebook account, so the ack says so, even with no trips to sync.
        ack = shareMaxSpeed();
        assertFalse(ack.first);
        assertEquals("No Facebook account is linked.", ack.second);
    }

    @Test
    public void aServiceStoppedBeforeItsTripServiceIsBoundStopsHearingTheHud() {
        Intent share = new Intent(SocialStatsMessage.INTENT);
        // The count is taken first because other services have already registered receivers for
        // this action.
        int receivers = shadowOf(app).getReceiversForIntent(share).size();
        Robolectric.buildService(EngageSocialService.class).create().destroy();
        // Created and destroyed without its trip service ever being bound, the service must leave
        // the count where it was, so it unregistered everything it registered.
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(share).size());
    }

    @Test
    public void facebookLoginWithTheServersTokenOpensTheSessionAndLogoutClosesIt() throws Exception {
        String[] completed = { null };
        FacebookManager facebook = social.getFacebookManager();
        facebook.init(new LoginButton(app), new FacebookLoginCallback(null) {
            @Override public void onLoginComplete(String accessToken) { completed[0] = accessToken; }
            @Override public void onLoginFailure(String msg) { }
            @Override public void onLoginAttempt() { }
        });
        // The token comes from the signed-in user's info on the server, and the opened session
        // must hold that same "fb-token".
        facebook.login(AuthenticationManager.getUserInfo().getFacebookAccessToken());
        TestWeb.await(() -> completed[0] != null);
        Session session = Session.getActiveSession();
        assertTrue(session.isOpened());
        assertEquals("fb-token", session.getAccessToken());

        facebook.logout();
        assertTrue(session.isClosed());
        assertNull(Session.getActiveSession());
    }
}
