/*
 * Robolectric tests of the Friends list, Find Friends and friend map screens, run against the stub
 * API server from TestWeb. Each test first sets up users, friendships, requests and locations on
 * the server, using FriendManager calls made as another user through as(). That helper swaps the
 * AuthenticationManager user and restores it afterwards. startMain opens MainActivity online and
 * waits for the first list. rows() and texts() flatten each visible row into one string, so whole
 * lists can be compared as plain strings. myFix starts the real EngageLocationService once and
 * feeds it simulated GPS fixes. setUp clears EngageFriendService's cached friends so each test
 * reads the server afresh. tearDown destroys the location service and the services TestApp
 * started.
 */
package com.elvotec.engage.friends;

import static com.elvotec.testing.TestFriends.run;
import static com.elvotec.testing.TestFriends.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageLocationService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.friends.FriendManager;
import com.elvotec.mobilesdk.friends.User;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestFriends;
import com.elvotec.testing.TestWeb;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EngageApiServer server;
    /**
     * Created lazily by myFix; it stays null in tests that never post a fix of the phone's own,
     * and tearDown checks for that.
     */
    private ServiceController<EngageLocationService> locationService;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestWeb.server();
        EngageFriendService.clearCachedFriends();
    }

    @After
    public void tearDown() {
        if (locationService != null) locationService.destroy();
        TestApp.destroyServices();
    }

    /** Runs one FriendManager call as this user; the logged-in user stays. */
    private static <T> T as(UserInfo who, Consumer<TestFriends.Call> call) throws Exception {
        // The current user is remembered so the screen keeps running as its own user after the
        // call.
        UserInfo me = AuthenticationManager.getUserInfo();
        AuthenticationManager.setUserInfo(who);
        try {
            return run(call);
        } finally {
            // The user is restored in finally, so a failed call cannot leave the wrong user logged
            // in for the rest of the test.
            AuthenticationManager.setUserInfo(me);
        }
    }

    /** The user with this first name as who finds him. */
    private User find(UserInfo who, String firstName) throws Exception {
        Collection<User> found = as(who, c -> FriendManager.searchUsers(app, c, firstName, 10, 0));
        // The first match is taken; if the search finds nobody, next() throws
        // NoSuchElementException.
        return found.iterator().next();
    }

    private void request(UserInfo from, String toFirstName) throws Exception {
        User to = find(from, toFirstName);
        // The target is found from the requester's side, so the User passed on is the one the
        // requester sees.
        as(from, c -> FriendManager.requestFriendship(app, c, to));
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time, so it counts as a fresh position.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The phone's own fix, through the location service the app runs (posted to the server). */
    private void myFix(double lat, double lng) throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        if (locationService == null) {
            if (main == null) {
                TestApp.bindable(EngageHudConnectivityService.class);   // the location service binds it
            }
            locationService = Robolectric.buildService(EngageLocationService.class).create();
            // The fix can only be simulated once the service has registered a listener; before
            // that, simulateLocation would reach nobody.
            TestWeb.await(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        }
        shadowOf(lm).simulateLocation(fix(lat, lng));
    }

    /** MainActivity online, which opens on the Friends screen; waits for its first list. */
    private void startMain() throws Exception {
        controller = TestApp.startMainController(false);
        main = controller.get();
        // The adapter is set only when the first friend list has loaded, so a non-null adapter
        // marks the screen as ready.
        TestWeb.await(() -> list().getAdapter() != null);
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.friends_list);
    }

    /** The row a list's adapter makes at this position, as the list shows it. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view each call, so two calls for the
        // same position return different views.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row of a list as its shown texts joined by spaces; plain separators left out. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String text = texts(row(list, i)).trim();
            // Rows with no visible text, such as plain separators, are dropped, so list indices
            // here need not match adapter positions.
            if (!text.isEmpty()) rows.add(text);
        }
        return rows;
    }

    private static String texts(View v) {
        // A hidden view and all its children contribute nothing, so texts that are set but hidden
        // do not show up in the row strings.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each TextView adds its text plus a space, so nested views join into one space-separated
        // string; rows() trims the trailing space.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private CompoundButton trackingSwitch() {
        // Idling first lets the options menu and its action view be built before the switch is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (CompoundButton) shadowOf(main).getOptionsMenu().findItem(R.id.friends_tracking_toggle).getActionView()
                .findViewById(R.id.switchButton);
    }

    /** Waits until the friend list shows these rows. */
    private void awaitRows(String... expected) throws Exception {
        try {
            TestWeb.await(() -> rows(list()).equals(List.of(expected)));
        } catch (AssertionError timedOut) {
            // On a timeout the comparison is repeated with assertEquals, so the failure shows the
            // expected and actual lists instead of a bare timeout.
            assertEquals(List.of(expected), rows(list()));
        }
    }

    private AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The services started (or stopped) since last asked: their class names without the package. */
    private static Set<String> services(Supplier<Intent> next) {
        Set<String> names = new HashSet<>();
        // Reading stops at the first null, which drains the queue. The greedy pattern strips
        // everything up to the last dot, for example
        // "com.elvotec.engage.services.EngageFriendService" becomes "EngageFriendService".
        for (Intent i = next.get(); i != null; i = next.get()) names.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        return names;
    }

    private String publishedUser() {
        String body = server.lastRequest("/me.json");   // null until the first change reaches the server
        // The body is URL-decoded so JSON fragments such as "buddy_tracking":false can be matched
        // as plain text.
        return body == null ? "" : URLDecoder.decode(body, StandardCharsets.UTF_8);
    }

    private static void assertCamera(GoogleMap map, double lat, double lng) {
        // The tolerance of 1e-9 degrees lets the camera target differ from the expected value only
        // by floating-point error.
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(lng, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void listShowsRequestsOnlineAndOfflineFriendsTheMeRowAndTracking() throws Exception {
        UserInfo bob = user("Bob"), carol = user("Carol"), dave = user("Dave"), ann = user("Ann");
        TestFriends.befriend(ann, bob);
        TestFriends.befriend(ann, dave);
        request(carol, "Ann");
        // Bob's posted location puts him under Online. With no fix of Ann's own yet, his distance
        // shows "No data".
        as(bob, c -> FriendManager.postLocation(app, c, fix(49.26, -123.5)));
        startMain();
        assertEquals(List.of("Friend requests", "Carol Lee Wants to be your friend Respond", "Online",
                "Bob Lee Distance: No data", "Offline", "Dave Lee Last seen: No data"), rows(list()));
        ImageView myPicture = (ImageView) main.findViewById(R.id.left_icon);
        TestWeb.await(() -> myPicture.getDrawable() instanceof BitmapDrawable);

        // my own fix, posted while the screen is up: the me row counts the time since, Bob gets a distance
        TextView me = (TextView) main.findViewById(R.id.value);
        myFix(49.25, -123.5);
        TestWeb.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's text is renewed each second
            return me.getText().toString().endsWith(" ago");
        });
        // Bob is at 49.26 and Ann at 49.25 on the same longitude, so he is 0.01 degrees of
        // latitude, about 1.1 km, to the north.
        assertEquals("Bob Lee Distance: 1.1 km north", rows(list()).get(3));
        // leaving the screen and coming back twice keeps one receiver of my posted fixes
        Intent posted = new Intent("com.elvotec.mobilesdk.location.LOCATION_POSTED");
        // The number of receivers before the restarts is the baseline; going through pause, stop,
        // start and resume twice must not add another one.
        int receivers = shadowOf(app).getReceiversForIntent(posted).size();
        controller.pause().stop().start().resume().pause().stop().start().resume();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(posted).size());

        // Switching tracking off hides the list, shows the empty view and stops both services.
        trackingSwitch().performClick();
        assertEquals(View.GONE, main.findViewById(R.id.view_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals(main.getString(R.string.friend_me_update_disabled), me.getText());
        assertEquals(Set.of("EngageFriendService", "EngageLocationService"), services(shadowOf(app)::getNextStoppedService));
        assertFalse(trackingSwitch().isChecked());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.friends_menu_search).isVisible());
        // The tracking setting also reaches the server as part of the user's data.
        TestWeb.await(() -> publishedUser().contains("\"buddy_tracking\":false"));

        // Clearing the record of started services means only the ones started by switching
        // tracking back on are counted.
        shadowOf(app).clearStartedServices();
        trackingSwitch().performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_container).getVisibility());
        assertEquals(Set.of("EngageFriendService", "EngageLocationService"), services(shadowOf(app)::getNextStartedService));
        assertTrue(trackingSwitch().isChecked());
        TestWeb.await(() -> publishedUser().contains("\"buddy_tracking\":true"));
    }

    @Test
    public void requestsAreAnsweredAndFriendsRemovedThroughTheDialogAndAFailureIsShown() throws Exception {
        UserInfo bob = user("Bob"), carol = user("Carol"), dave = user("Dave"), eve = user("Eve"), ann = user("Ann");
        TestFriends.befriend(ann, bob);
        request(carol, "Ann");
        request(dave, "Ann");
        request(eve, "Ann");
        startMain();
        // The first position is the "Friend requests" header, so position 1 is the first request,
        // Carol's.
        row(list(), 1).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Carol wants to be your friend.", shadowOf(dialog).getMessage().toString());
        // Accepting moves Carol from the requests into the Offline friends.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRows("Friend requests", "Dave Lee Wants to be your friend Respond", "Eve Lee Wants to be your friend Respond",
                "Offline", "Bob Lee Last seen: No data", "Carol Lee Last seen: No data");

        row(list(), 3).performClick();
        // The negative button declines: the request is dropped and no friend is added.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitRows("Friend requests", "Dave Lee Wants to be your friend Respond",
                "Offline", "Bob Lee Last seen: No data", "Carol Lee Last seen: No data");

        // The long click must be consumed, because it is what opens the remove dialog.
        assertTrue(row(list(), 3).performLongClick());
        dialog = latestDialog();
        assertEquals("Remove Bob from your friends?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRows("Friend requests", "Dave Lee Wants to be your friend Respond", "Offline", "Carol Lee Last seen: No data");

        // Dave takes his request back before Ann answers it: her answer fails
        User annForDave = find(dave, "Ann");
        as(dave, c -> FriendManager.unfriend(app, c, annForDave));
        // Dave's request is still on screen, so answering it now fails on the server.
        row(list(), 1).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog may not exist yet, so the poll checks for null before reading its title.
        TestWeb.await(() -> latestDialog() != null && shadowOf(latestDialog()).getTitle().toString().equals(
                main.getString(R.string.friend_update_error_title)));
    }

    @Test
    public void findFriendsListsUsersByNameSendsARequestAndTheListFetchesOnReturn() throws Exception {
        user("Zoe");
        user("Bea");
        user("Cal");
        UserInfo ann = user("Ann");
        // Ann has already asked Cal, so his search result shows "Requested" instead of "Add".
        request(ann, "Cal");
        startMain();
        shadowOf(main).clickMenuItem(R.id.friends_menu_search);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity only records the intent it started, so the test builds FindFriendsActivity
        // from that intent.
        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class, started.intent).setup().get();
        EditText search = (EditText) find.findViewById(R.id.search_field);
        // The last search sent to the server is kept, so the check below can show an empty search
        // sends nothing.
        String searched = server.lastRequest("/users.json");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Search field required", ShadowToast.getTextOfLatestToast());
        assertEquals(searched, server.lastRequest("/users.json"));

        search.setText("lee");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) find.findViewById(R.id.search_results);
        TestWeb.await(() -> results.getVisibility() == View.VISIBLE);
        // Results come back ordered by first name. Cal's pending request shows as "Requested".
        assertEquals(List.of("Bea Lee Add", "Cal Lee Requested", "Zoe Lee Add"), rows(results));

        View zoeRow = row(results, 2);
        zoeRow.performClick();
        // The request is sent in the background; the "Requested" marker shows once it is done.
        TestWeb.await(() -> zoeRow.findViewById(R.id.action_added).getVisibility() == View.VISIBLE);
        assertEquals("Zoe Lee Requested", texts(zoeRow).trim());
        // A second click only shows a toast and sends no new request.
        zoeRow.performClick();
        assertEquals("You already asked Zoe to be friends", ShadowToast.getTextOfLatestToast());

        // Bea's row is reused for Zoe, now without a picture, while Bea's picture still loads: Zoe's row keeps the placeholder.
        // The pictures load one after another, so once a later row shows Bea's, the reused row's load has ended.
        View reused = row(results, 0);
        ((User) results.getAdapter().getItem(2)).userProfile = null;
        // The row Bea's picture is loading into is handed back as convertView for Zoe's position.
        results.getAdapter().getView(2, reused, results);
        ImageView later = (ImageView) row(results, 0).findViewById(R.id.picture);
        // A drawable not created from a resource reports -1, which here means a loaded picture
        // replaced the placeholder.
        TestWeb.await(() -> shadowOf(later.getDrawable()).getCreatedFromResId() == -1);
        ImageView picture = (ImageView) reused.findViewById(R.id.picture);
        assertEquals(R.drawable.ic_friend_trans_grey, shadowOf(picture.getDrawable()).getCreatedFromResId());

        find.finish();
        // Even a cancelled result makes the list fetch again, so both sent requests now appear.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        awaitRows("Offline", "Cal Lee Friend request sent", "Zoe Lee Friend request sent");
    }

    @Test
    public void friendMapShowsOnlineFriendsAndMeWithFooterAndMenu() throws Exception {
        UserInfo bob = user("Bob"), carol = user("Carol"), ann = user("Ann");
        TestFriends.befriend(ann, bob);
        TestFriends.befriend(ann, carol);
        as(bob, c -> FriendManager.postLocation(app, c, fix(49.26, -123.5)));
        startMain();
        // Ann's fix is posted after the screen is up, so the map gets it from the running location
        // service.
        myFix(49.25, -123.4);
        main.findViewById(R.id.me_list_item).performClick();
        FriendMapActivity map = Robolectric.buildActivity(FriendMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GoogleMap gm = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentByTag("map")).getMap();
        // Two markers means Bob and Ann. Carol is offline and has no posted location, so she gets
        // none.
        TestWeb.await(() -> gm.getMarkers().size() == 2);
        // Bob is online with a location, Carol is offline; my marker is drawn last, on top
        assertEquals(new LatLng(49.26, -123.5), gm.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(49.25, -123.4), gm.getMarkers().get(1).getPosition());
        assertEquals("1 friend on the map", map.getActionBar().getSubtitle());
        // The camera starts at the midpoint of the two markers: (49.26 + 49.25) / 2 = 49.255 and
        // (-123.5 + -123.4) / 2 = -123.45.
        assertCamera(gm, 49.255, -123.45);

        // clickMarker returns true when the map handles the click, here by showing Bob in the
        // footer.
        assertTrue(gm.clickMarker(gm.getMarkers().get(0)));
        View footer = map.findViewById(R.id.user);
        assertTrue(texts(footer), texts(footer).startsWith("Bob Lee Last seen: "));
        RelativeLayout.LayoutParams footerPlace = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s the footer's top margin is its negative height, so it has slid up into sight.
        assertEquals(-footer.getHeight(), footerPlace.topMargin); // slid up into sight
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(footerPlace.topMargin >= 0); // and down again after 5 s

        // The options menu is built and prepared by hand, so its items can be selected directly.
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        map.onPrepareOptionsMenu(menu);
        map.onOptionsItemSelected(menu.findItem(R.id.menu_map_type_toggle1));
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, gm.getMapType());
        // Preparing again before the second toggle lets the menu reflect the terrain type just
        // chosen.
        map.onPrepareOptionsMenu(menu);
        map.onOptionsItemSelected(menu.findItem(R.id.menu_map_type_toggle2));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, gm.getMapType());
        map.onOptionsItemSelected(menu.findItem(R.id.menu_my_location));
        // My-location centres the camera on Ann's own fix; friend locations goes back to the
        // midpoint of both markers.
        assertCamera(gm, 49.25, -123.4);
        map.onOptionsItemSelected(menu.findItem(R.id.menu_friend_locations));
        assertCamera(gm, 49.255, -123.45);
    }
}
