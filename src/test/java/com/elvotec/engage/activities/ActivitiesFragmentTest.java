/*
 * Robolectric tests of the Activities screen against a stub Engage API server serving a fixed
 * trips file. openActivities sets the phone's zone, writes the trips JSON, logs in, opens main
 * online and picks the second drawer item, then waits for the trip drawer list to fill and keeps
 * the map, list and server in fields for the tests. The texts, pages and row helpers flatten
 * visible views into '|'-joined strings so whole rows and panels compare at once. The graph test
 * builds its own pager on a bare activity instead.
 */
package com.elvotec.engage.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.R;
import com.elvotec.engage.activities.GraphFragment.GraphFragmentData;
import com.elvotec.engage.activities.GraphFragment.STYLE;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jjoe64.graphview.LineGraphView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity main;
    private GoogleMap map;
    private ListView list;
    private EngageApiServer server;

    /**
     * The JVM default zone as found, put back after each test because the tests change it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TestApp.destroyServices();
        TimeZone.setDefault(zone);
    }

    /** Three trips, newest first: 15 and 8 March, 20 February 2014. */
    private static final String TRIPS = "[{'trip_id': '1', 'trip_resort': 'Blackcomb', 'trip_resort_id': '7',"
            + " 'trip_city': 'Whistler', 'trip_day_first_timestamp': '1394902800000', 'trip_time_zone_id': 'America/Vancouver',"
            + " 'trip_duration': '5430', 'trip_num_segments': '1', 'trip_max_speed': '58.2', 'trip_total_vertical': '-2100',"
            + " 'trip_total_distance': '18400', 'trip_max_alt': '2240', 'trip_num_jumps': '2', 'polyline': '_p~iF~ps|U_ulLnnqC_mqNvxq`@',"
            + " 'trip_media': [{'asset_type': 'photo', 'media_url': 'http://HOST/trips/hero/3.jpg?resort=0'},"
            + " {'asset_type': 'video', 'media_url': 'http://HOST/v.mp4'}],"
            + " 'segment_ratio': {'on_lift': 45, 'on_trail': 40, 'stationary': 15},"
            + " 'feature_time': [{'type': 'blue_trail', 'time': 1800}, {'type': 'black_trail', 'time': 600},"
            + " {'type': 'blue_trunk', 'time': 600}, {'type': 'lift', 'time': 900}],"
            + " 'weather': [{'temperature': -8, 'icon': 'snow'}, {'temperature': 1, 'icon': 'clear-day'}, {'temperature': -3, 'icon': 'snow'}]},"
            + " {'trip_id': '2', 'trip_resort': '', 'trip_resort_id': '-1', 'trip_city': 'Vancouver',"
            + " 'trip_day_first_timestamp': '1394308800000', 'trip_time_zone_id': 'America/Vancouver', 'trip_duration': '3600',"
            + " 'trip_num_segments': '3', 'trip_max_speed': '21.0', 'trip_total_vertical': '-40', 'trip_total_distance': '5200',"
            + " 'trip_max_alt': '80', 'trip_num_jumps': '0', 'polyline': null},"
            + " {'trip_id': '3', 'trip_resort': 'Cypress', 'trip_resort_id': '9', 'trip_day_first_timestamp': '1392922800000',"
            + " 'trip_time_zone_id': 'America/Vancouver', 'trip_duration': '7200', 'trip_num_segments': '5', 'trip_max_speed': '44.0',"
            + " 'trip_total_vertical': '-900', 'trip_total_distance': '9000', 'trip_max_alt': '1400', 'trip_num_jumps': '1'}]";

    /** A user in Vancouver logs in to an account holding the three trips and opens Activities from the left drawer. */
    private void openActivities(UserInfo.UNIT_TYPE units) throws Exception {
        // The phone starts in the trips' own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Vancouver"));
        server = TestWeb.server();
        File trips = folder.newFile("trips.json");
        // Single quotes become double quotes and HOST the stub server's address, so the trips'
        // media URLs point at it.
        Files.writeString(trips.toPath(), TRIPS.replace('\'', '"').replace("HOST", "localhost:" + server.getPort()));
        server.setTripsFile(trips.getPath());
        TestWeb.login(RuntimeEnvironment.getApplication(), "Ann");
        AuthenticationManager.getUserInfo().setMeasurementUnit(units);
        // Without tracking no friend update can reach the Friends screen after it is left.
        AuthenticationManager.getUserInfo().setBuddyTrackingEnabled(false);
        // Opens main online; the second drawer item, clicked next, is Activities.
        main = TestApp.startMain(false);
        ((ViewGroup) main.findViewById(R.id.item_container)).getChildAt(1).performClick();
        list = main.getRightDrawer();
        // The trips arrive from the server in the background, so the test waits until the list has
        // rows.
        TestWeb.await(() -> list.getCount() > 0);
        // The map comes from the child fragment tagged "map" in the screen's fragment.
        map = ((SupportMapFragment) main.getUiFragment().getChildFragmentManager().findFragmentByTag("map")).getMap();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the view's visible TextViews in layout order, joined by '|'. */
    private static String texts(View v) {
        // Hidden or gone views add nothing, and neither do their children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // A '|' goes only between two non-empty parts, so empty or hidden children leave no
            // doubled separators.
            s.append(s.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return s.toString();
    }

    private String texts(int id) {
        return texts(main.findViewById(id));
    }

    /** The texts of the pager's pages, in sorted order: the pager adds them in no fixed order. */
    private String pages(int id) {
        ViewGroup pager = (ViewGroup) main.findViewById(id);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(texts(pager.getChildAt(i)));
        }
        Collections.sort(pages);
        return String.join("|", pages);
    }

    private String row(int position) {
        // Builds a fresh row view from the adapter instead of reading what is on screen.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void openingListsTheTripsByMonthAndSelectsTheFirst() throws Exception {
        openActivities(UserInfo.UNIT_TYPE.METRIC);
        // Seven rows for three trips over two months: March's header is row 0, February's row 4,
        // with the trips at rows 1, 3 and 5.
        assertEquals(7, list.getCount());
        assertEquals("March 2014", row(0));
        // The vertical of -2100 shows unsigned, as 2100 m.
        assertEquals("15|SAT.|Blackcomb|Max speed: 58.2 km/h | Vertical: 2100 m", row(1));
        // Trip 2 has an empty resort, so its row shows the city instead.
        assertEquals("8|SAT.|Vancouver|Max speed: 21.0 km/h | Vertical: 40 m", row(3));
        assertEquals("February 2014", row(4));
        // The first trip row is checked and titles the action bar.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("Blackcomb", main.getActionBar().getTitle());
    }

    @Test
    public void selectingATripShowsItsRouteStatsChartsWeatherAndImages() throws Exception {
        openActivities(UserInfo.UNIT_TYPE.IMPERIAL);
        ViewPager images = (ViewPager) main.findViewById(R.id.image_pager);

        // No route, media, weather or ratios: the hero image of the trip, "no data" charts
        shadowOf(list).performItemClick(3);
        // Row 3 is trip 2, which has no resort name, route, media, ratios or weather; idling lets
        // the selection reach the panels.
        idle();
        assertEquals("Vancouver", main.getActionBar().getTitle());
        assertEquals("8 March 2014", main.getActionBar().getSubtitle());
        // With a null polyline there is neither a route line nor start and end markers.
        assertEquals(0, map.getPolylines().size() + map.getMarkers().size());
        assertEquals("-|High -\u00b0  |  Low -\u00b0", texts(R.id.weather_view));
        // With no ratios each pie page shows a single "No data" slice of 100%.
        assertEquals("Time\nBreakdown|No data|100.0%|Trail Summary|No data|100.0%", pages(R.id.pie_chart_pager));
        TestWeb.await(() -> ((ImageView) images.findViewById(R.id.image_view)).getDrawable() != null);
        // The hero image is fetched from the stub server by trip id, 2 here, with resort=0 as its
        // query.
        assertEquals("resort=0", server.lastRequest("/trips/hero/2.jpg"));

        // Times are the trip's local ones, in whatever zone the phone is
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("Blackcomb", main.getActionBar().getTitle());
        assertEquals("15 March 2014", main.getActionBar().getSubtitle());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Three route points, with the markers on the first and the last.
        assertEquals(3, route.size());
        assertEquals(43.252, route.get(2).latitude, 1e-5);
        assertEquals(route.get(0), map.getMarkers().get(0).getPosition());
        assertEquals(route.get(2), map.getMarkers().get(1).getPosition());
        // Start 10:00; a duration of 5430 s is 1 h 30 m 30 s, shown as 1hr 30m and ending at
        // 11:30; one segment gives 1 Run.
        assertEquals("10:00a.m.|1hr 30m|11:30a.m.|1 Run", texts(R.id.stats_header));
        // Imperial conversions: 58.2 km/h is 36.2 mph, 2100 m is 6890 feet, 18400 m is 11.4 miles
        // and 2240 m is 7349 feet; jumps stay a plain count.
        assertEquals("Max speed|36.2|mph|Vertical|6890|feet drop|Distance|11.4|miles|Max altitude|7349|feet|Jumps|2|total",
                texts(R.id.speed_view) + "|" + texts(R.id.vertical_view) + "|" + texts(R.id.distance_view) + "|"
                + texts(R.id.altitude_view) + "|" + texts(R.id.jump_view));
        // Trail summary: blue_trail 1800 s plus blue_trunk 600 s make 2400 s of blue against 600 s
        // of black, 80% to 20%; lift time is left out.
        assertEquals("Time\nBreakdown|On lift|45.0%|On trail|40.0%|Stationary|15.0%|Trail Summary|Blue|80.0%|Black|20.0%",
                pages(R.id.pie_chart_pager));
        // For imperial units the high and low are shown in Fahrenheit, from the trip's readings of
        // -8, 1 and -3 °C.
        assertEquals("Snow|High 33\u00b0  |  Low 18\u00b0", texts(R.id.weather_view));
        assertEquals(R.drawable.snow, shadowOf(((ImageView) main.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId());
        // Trip 1 lists a photo and a video, yet the image pager holds one page.
        assertEquals(1, images.getAdapter().getCount());
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames, so the test makes the one frame's computeScroll. */
    private boolean tripDrawerOpen() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getDrawerLayout().computeScroll();
        idle();
        return main.getDrawerLayout().isDrawerOpen(Gravity.RIGHT);
    }

    private Menu menu() {
        // Rebuilding the options menu each time makes it reflect the current map type and drawer
        // state.
        main.invalidateOptionsMenu();
        idle();
        return shadowOf(main).getOptionsMenu();
    }

    @Test
    public void menuSwitchesTheMapTypeAndTogglesTheTripDrawer() throws Exception {
        openActivities(UserInfo.UNIT_TYPE.METRIC);
        // Each time, the two map type items offer the types not in use
        String[] offered = { "Normal|Terrain", "Terrain|Satellite", "Normal|Satellite", "Normal|Terrain" };
        // Trace: the map starts on the satellite type, so Normal and Terrain are offered; toggle1
        // picks Normal, toggle1 then picks Terrain, and toggle2 picks Satellite, which sets
        // MAP_TYPE_HYBRID and brings the offer back to Normal|Terrain.
        int[] picked = { R.id.menu_map_type_toggle1, R.id.menu_map_type_toggle1, R.id.menu_map_type_toggle2 };
        int[] types = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID };
        for (int i = 0; i < offered.length; i++) {
            Menu menu = menu();
            assertEquals(offered[i], menu.findItem(R.id.menu_map_type_toggle1).getTitle() + "|"
                    + menu.findItem(R.id.menu_map_type_toggle2).getTitle());
            // The last round only checks the offer and picks nothing.
            if (i < picked.length) {
                menu.performIdentifierAction(picked[i], 0);
                assertEquals(types[i], map.getMapType());
            }
        }
        // The same item opens and then closes the trip drawer.
        menu().performIdentifierAction(R.id.action_right_drawer, 0);
        assertTrue(tripDrawerOpen());
        menu().performIdentifierAction(R.id.action_right_drawer, 0);
        assertFalse(tripDrawerOpen());
    }

    @Test
    public void longPressAndOkDeletesTheTripUntilNoneAreLeft() throws Exception {
        openActivities(UserInfo.UNIT_TYPE.METRIC);
        // The last trip is selected: after a deletion its row lies past the list, so the first trip is selected
        shadowOf(list).performItemClick(5);
        idle();
        // Long-press at position 1, the first trip row; the negative button cancels, so no delete
        // request for trip 1 reaches the server and all 7 rows stay.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(server.lastRequest("/me/trips/1.json"));
        assertEquals(7, list.getCount());

        // Each round deletes the trip now at row 1: after the first, trips 2 and 3 remain, after
        // the second only trip 3.
        for (int left = 2; left >= 1; left--) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Rows follow 2 × trips + 1, the same rule that gave 7 rows for three trips.
            int rows = 2 * left + 1;
            TestWeb.await(() -> list.getCount() == rows);
            if (left == 2) {
                // The drawer opens again on the list without the deleted trip
                assertEquals("8|SAT.|Vancouver|Max speed: 21.0 km/h | Vertical: 40 m", row(1));
                assertEquals("Vancouver", main.getActionBar().getTitle());
                assertTrue(tripDrawerOpen());
            }
        }
        // the last trip, deleted from another phone meanwhile, fails to delete while the Friends screen is open;
        // back on Activities none are left
        HttpURLConnection otherPhone = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/me/trips/3.json?phone=other").openConnection();
        // Deletes trip 3 straight on the server with this user's bearer token; the phone=other
        // query marks this request in the server's log.
        otherPhone.setRequestMethod("DELETE");
        otherPhone.setRequestProperty("Authorization", "Bearer " + AuthenticationManager.getUserInfo().getAccessToken());
        assertEquals(200, otherPhone.getResponseCode());
        // A 500 ms delay keeps this phone's delete in flight while the Friends screen is opened.
        server.setDelayMillis(500);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.item_container);
        drawer.getChildAt(0).performClick();
        TestWeb.await(() -> !"phone=other".equals(server.lastRequest("/me/trips/3.json")));   // this phone's delete arrived
        server.setDelayMillis(0);
        // Waits for the failed delete's background work to end before Activities is opened again.
        TestApp.awaitBackgroundTasks();
        drawer.getChildAt(1).performClick();
        idle();
        TestWeb.await(() -> main.findViewById(R.id.no_trips_available).getVisibility() == View.VISIBLE);
        // With no trips the drawer toggle leaves the menu and the trip drawer is locked shut.
        assertNull(menu().findItem(R.id.action_right_drawer));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.getDrawerLayout().getDrawerLockMode(Gravity.RIGHT));
    }

    private LineGraphView graph(ViewPager pager, int position, String title) {
        // instantiateItem hands back the page's fragment, whose view holds the title and the
        // graph.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
        assertEquals(title, ((TextView) page.findViewById(R.id.title)).getText().toString());
        return (LineGraphView) ((ViewGroup) page.findViewById(R.id.graph_container)).getChildAt(0);
    }

    @Test
    public void graphPagesDrawTheSpeedAndAltitudeSeries() throws Exception {
        // A bare imperial login, so the titles read mph and feet.
        AuthenticationManager.setUserInfo(new UserInfo(new JSONObject("{'User': {'id': '1', 'email': 'a@example.com', 'units': 'imperial'}}"), false));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        GraphFragmentData[] speed = { new GraphFragmentData(1, 40.5f), new GraphFragmentData(2, 58.25f), new GraphFragmentData(3, 35) };
        GraphFragmentData[] altitude = { new GraphFragmentData(1, 2240) };
        pager.setAdapter(new GraphViewPagerAdapter(activity.getSupportFragmentManager(), STYLE.MAX_VALUES, speed, altitude));
        idle();

        LineGraphView speedGraph = graph(pager, 0, "Max Speed (mph)");
        assertArrayEquals(speed, speedGraph.getSeries().get(0).getValues());
        // Five labels spread evenly from max to min: (58.25 - 35) / 4 = 5.8125 a step, so 58.25,
        // 52.44, 46.63, 40.81 and 35.0, shown to one decimal.
        assertEquals(List.of("58.3", "52.4", "46.6", "40.8", "35.0"), speedGraph.getVerticalLabels());
        assertTrue(speedGraph.isDrawDataPointIndex());
        // One point: the y axis runs from its value to twice that
        LineGraphView altitudeGraph = graph(pager, 1, "Max Altitude (feet)");
        assertArrayEquals(altitude, altitudeGraph.getSeries().get(0).getValues());
        // From 2240 up to 4480 in four steps of 560, with no decimals.
        assertEquals(List.of("4480", "3920", "3360", "2800", "2240"), altitudeGraph.getVerticalLabels());

        // Metric switches the title to km/h; ALL_VALUES draws a filled area without point markers,
        // in the speed fill color.
        AuthenticationManager.getUserInfo().setMeasurementUnit(UserInfo.UNIT_TYPE.METRIC);
        pager.setAdapter(new GraphViewPagerAdapter(activity.getSupportFragmentManager(), STYLE.ALL_VALUES, speed, altitude));
        idle();
        LineGraphView filled = graph(pager, 0, "Speed (km/h)");
        assertTrue(filled.isDrawBackground() && !filled.isDrawDataPoints());
        assertEquals(activity.getResources().getColor(R.color.stat_max_speed_transparent), filled.getFillColor());
    }
}
