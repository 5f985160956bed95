/*
 * Robolectric tests of the background friend service. It polls the stub server for friend location
 * deltas, merges each delta into a static cache, and broadcasts the merged map to registered
 * receivers. It also pushes online friends to a connected HUD unless buddy tracking is off. Each
 * test builds users and friendships through FriendManager first, then binds the service as the
 * user whose view is checked; the cache is cleared and the receiver registered before each test.
 */
package com.elvotec.mobilesdk.friends;

import static com.elvotec.testing.TestFriends.run;
import static com.elvotec.testing.TestFriends.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;

import com.elvotec.connect.messages.BuddyInfoMessage;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestFriends;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class FriendServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every map the broadcast receiver gets, in arrival order; tests wait on its size to know a
     * poll has finished.
     */
    private final List<Map<User.RELATIONSHIP, Collection<User>>> updates = new ArrayList<>();
    private final FriendService.FriendUpdateBroadcastReceiver receiver = new FriendService.FriendUpdateBroadcastReceiver() {
        @Override
        public void onReceiveFriendUpdate(Map<User.RELATIONSHIP, Collection<User>> friends) {
            updates.add(friends);
        }
    };
    private EngageApiServer server;
    private TestHud hud;
    private FriendService service;

    @Before
    public void setUp() throws Exception {
        server = TestWeb.server();
        // The cache is static, so friends merged in an earlier test would otherwise leak into this
        // one.
        FriendService.clearCachedFriends();
        hud = new TestHud();
        receiver.startListening(app);
    }

    @After
    public void tearDown() {
        receiver.stopListening();
        TestApp.destroyServices();
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current time, so the fix is recent when posted.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void pollsDeltasMergesThemAndBroadcasts() throws Exception {
        UserInfo bob = user("Bob"), carol = user("Carol"), ann = user("Ann");
        TestFriends.befriend(ann, bob);
        AuthenticationManager.setUserInfo(carol);
        Collection<User> found = run(c -> FriendManager.searchUsers(app, c, "Ann", 10, 0));
        // Carol sends Ann a request, so it is part of Ann's first, full poll.
        run(c -> FriendManager.requestFriendship(app, c, found.iterator().next()));
        // the server's epochs are whole seconds: wait one, so the next delta leaves Carol's request out
        Thread.sleep(1100);

        AuthenticationManager.setUserInfo(ann);
        // Binding starts the service, which runs the first poll on its own.
        service = TestApp.bindable(EngageFriendService.class);
        TestWeb.await(() -> updates.size() == 1);
        assertEquals(User.STATE.OFFLINE, updates.get(0).get(User.RELATIONSHIP.FRIEND).iterator().next().state);
        // The first poll asks for everything since 0; Bob has posted no location yet and is
        // OFFLINE.
        assertEquals("delta_since=0", server.lastRequest("/me/friends/locations.json"));

        AuthenticationManager.setUserInfo(bob);
        run(c -> FriendManager.postLocation(app, c, fix(49.25, -123.5)));
        AuthenticationManager.setUserInfo(ann);
        service.triggerFetchFriends();
        TestWeb.await(() -> updates.size() == 2);
        // The second poll asks only for changes since the first poll's epoch.
        assertNotEquals("delta_since=0", server.lastRequest("/me/friends/locations.json"));
        Map<User.RELATIONSHIP, Collection<User>> merged = FriendService.getCachedFriends();
        User bobForAnn = merged.get(User.RELATIONSHIP.FRIEND).iterator().next();
        assertEquals(User.STATE.ONLINE, bobForAnn.state);
        assertEquals(49.25, bobForAnn.location.getLatitude(), 0);
        // Carol's request was left out of the second delta but survives from the first, so the
        // cache merges deltas rather than replacing the map. Bob being counted once shows his
        // entry was updated, not duplicated.
        assertEquals("Carol", merged.get(User.RELATIONSHIP.FRIEND_REQUEST).iterator().next().firstName);
        assertEquals(1, merged.get(User.RELATIONSHIP.FRIEND).size());
    }

    @Test
    public void pushesTheOnlineFriendsToTheConnectedHud() throws Exception {
        UserInfo bob = user("Bob"), carol = user("Carol"), ann = user("Ann");
        TestFriends.befriend(ann, carol);
        TestFriends.befriend(ann, bob);
        AuthenticationManager.setUserInfo(bob);
        run(c -> FriendManager.postLocation(app, c, fix(49.25, -123.5)));
        AuthenticationManager.setUserInfo(ann);
        // Connected before the service is bound, so the service finds the HUD link up when it has
        // friends to push.
        hud.connect();

        service = TestApp.bindable(EngageFriendService.class);
        // The first frame the HUD receives is the buddy list as XML under BuddyInfoMessage.INTENT.
        HUDConnectivityMessage pushed = hud.read();
        assertEquals(BuddyInfoMessage.INTENT, pushed.getIntentFilter());
        String xml = new String(pushed.getData());
        // Carol is a friend too, but offline
        assertTrue(xml, xml.contains("id=\"" + bob.getUserId() + "\" name=\"Bob Lee\" lat=\"49.25\" lng=\"-123.5\""));
        assertFalse(xml, xml.contains("Carol"));
    }

    @Test
    public void withTrackingOffNothingIsPushedAndTheServiceStops() throws Exception {
        UserInfo bob = user("Bob"), ann = user("Ann");
        TestFriends.befriend(ann, bob);
        AuthenticationManager.setUserInfo(bob);
        run(c -> FriendManager.postLocation(app, c, fix(49.25, -123.5)));
        AuthenticationManager.setUserInfo(ann);
        // Tracking is switched off on Ann's user info before the service starts.
        ann.setBuddyTrackingEnabled(false);
        hud.connect();

        service = TestApp.bindable(EngageFriendService.class);
        // The poll still runs and broadcasts once; only the HUD push is skipped, and the service
        // then stops itself.
        TestWeb.await(() -> updates.size() == 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(100); // a frame would be written by the link's own thread
        // Nothing was written to the socket's output, so no frame went to the HUD.
        assertEquals(0, shadowOf(hud.socket).getOutputStreamSink().available());
    }
}
