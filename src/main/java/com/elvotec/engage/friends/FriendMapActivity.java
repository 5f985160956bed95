/*
 * Shows the device's position and the locations of online friends as markers on a Google map, with
 * a slide-up footer describing whichever marker is tapped. onCreate reuses or adds two fragments:
 * the map fragment, and a retained fragment holding the marker-to-user map. onStart obtains the
 * map and positions the camera on the first start only. It then draws cached friends and the last
 * known location, subscribes to location updates, binds the friend service and listens for friend
 * broadcasts. onStop undoes those subscriptions. Each friend update clears and redraws all
 * markers, and marker clicks look users up in the retained map to fill the footer.
 */
package com.elvotec.engage.friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.ImageDownloaderTask;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.friends.FriendService;
import com.elvotec.mobilesdk.friends.User;
import com.elvotec.mobilesdk.location.EngageLocationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Display user's friends on a map
 */
public class FriendMapActivity extends EngageActionBarActivity implements
        LocationListener, GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener {

    private static final String TAG = FriendMapActivity.class
            .getSimpleName();

    /**
     * Key of the parcelable User extra this screen requires; onStart throws if it is absent on the
     * first start.
     */
    public static final String INTENT_EXTRA_FRIEND = "friend";

    /**
     * Shared starting options for a newly created map fragment: normal map type, no zoom buttons
     * or compass, camera at a fixed point at zoom 13 with no tilt or bearing.
     */
    private static GoogleMapOptions mapOptions = new GoogleMapOptions()
            .mapType(GoogleMap.MAP_TYPE_NORMAL)
            .zoomControlsEnabled(false)
            .compassEnabled(false)
            .camera(
                    new CameraPosition(new LatLng(50.1208, -122.9544), 13.0f,
                            0, 0));

    private SupportMapFragment mapFragment;

    private GoogleMap googleMap;

    /**
     * Created lazily by onLocationChanged and re-added after every friend update, because clearing
     * the map removes it.
     */
    private Marker myMarker; // The marker for the current location

    /**
     * Set from the device clock on each location callback and shown as a relative time in the
     * footer for the device's own marker.
     */
    private long myMarkerUpdateTime = 0; // timestamp of the last update of myMarker

    /**
     * Map type applied in onStart; starts as the options default and is replaced by the saved
     * value when the activity is recreated.
     */
    private int mapType = mapOptions.getMapType();

    private Handler autoCloseFriendFooterHandler = new Handler();
    /**
     * Pending footer collapse, kept so that a new marker click can cancel it before scheduling its
     * own.
     */
    private Runnable autoCloseFriendFooterRunnable;
    private static final int FOOTER_HIDE_DELAY_MS = 5000;

    /**
     * Guards the one-time camera positioning in onStart, so only the first start of a fresh launch
     * reads the intent extra.
     */
    private boolean firstActivityOnCreate = true; // false when restored from
                                                  // a saved instance state, or once started
    private RetainedFragment retainedFragment;

    /**
     * A fragment to hold non-view data on activity config changes
     * 
     */
    public static class RetainedFragment extends Fragment {
        /**
         * Links each friend marker drawn by the broadcast receiver to its User so onMarkerClick
         * can fill the footer; held in a retained fragment so it outlives activity recreation.
         */
        private Map<Marker, User> markerUserMap = new HashMap<Marker, User>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this fragment and its map when the activity is
            // recreated on a configuration change.
            this.setRetainInstance(true);
        }
    }

    public FriendMapActivity() {

    }

    // /////////////////////// Activity Methods //////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_map);

        // Restore map fragment from tag
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentByTag("map");

        // After recreation the fragment manager already holds the map fragment under the "map"
        // tag, so only a first launch creates one from mapOptions in the R.id.map container.
        if (mapFragment == null) {
            Log.d(TAG, "Creating map fragment");
            mapFragment = SupportMapFragment.newInstance(mapOptions);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map, mapFragment, "map").commit();
        }

        // Restore retained fragment from tag
        retainedFragment = (RetainedFragment) getSupportFragmentManager()
                .findFragmentByTag("retained");

        // Same reuse-or-create rule for the retained fragment, which is added without a container
        // since it has no view.
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(retainedFragment, "retained").commit();
        }

        // Restore values from bundle
        if (savedInstanceState != null) {
            // A saved state means recreation, so onStart must not re-read the intent extra; the
            // map type saved by onSaveInstanceState is applied again in onStart.
            this.firstActivityOnCreate = false;
            mapType = savedInstanceState.getInt("map_type");
        }

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.color.translucent));
    }

    // Save instance variables
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the type from the map rather than the mapType field because the menu toggles
        // change the map directly.
        outState.putInt("map_type", googleMap.getMapType());
    }

    /**
     * Centers the map on the given lat lng
     * 
     * @param latLng
     */
    public void centerOnLocation(LatLng latLng) {
        // Only the center moves, with animation; the current zoom is kept.
        CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
        googleMap.animateCamera(update);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map is fetched once per activity instance; if the fragment cannot supply one the
        // screen fails immediately with an exception.
        if (googleMap == null) {
            googleMap = mapFragment.getMap();
            if (googleMap == null) {
                throw new IllegalStateException(
                        "Google map not available - Google Play Services not available?");
            }
        }

        // Reapplied on every start so the initial or restored type is in effect.
        googleMap.setMapType(mapType);
        googleMap.setOnMarkerClickListener(this);

        if (firstActivityOnCreate) {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null && extras.containsKey(INTENT_EXTRA_FRIEND)) {
                final User friend = extras.getParcelable(INTENT_EXTRA_FRIEND);

                // With no friend location there is nothing to center on, so the camera is fitted
                // to all online friends plus the device. That waits for the map view's layout,
                // because a bounds update without an explicit size needs a measured map view.
                if (friend == null || friend.location == null) {
                    // We have no data for the passed in friend, just display
                    // friends
                    mapFragment
                            .getView()
                            .getViewTreeObserver()
                            .addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @SuppressLint("NewApi")
                                        @Override
                                        public void onGlobalLayout() {
                                            displayAllFriendsAndMe();
                                            // The listener removes itself so the fit runs only
                                            // once; API 16 renamed the removal method, hence the
                                            // version check.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                mapFragment
                                                        .getView()
                                                        .getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(
                                                                this);
                                            } else {
                                                mapFragment
                                                        .getView()
                                                        .getViewTreeObserver()
                                                        .removeGlobalOnLayoutListener(
                                                                this);
                                            }
                                        }
                                    });
                } else {
                    // Pans to the friend and keeps the default zoom of 13.
                    centerOnLocation(new LatLng(friend.location.getLatitude(), friend.location.getLongitude()));
                }
            } else {
                // Opening this screen without the friend extra is treated as a caller error.
                throw new IllegalArgumentException("Friend Map must contain a friend intent extra!");
            }
            // Later starts of this instance keep the view the user left.
            firstActivityOnCreate = false;
        }

        // Use the latest cached friend data
        Map<User.RELATIONSHIP, Collection<User>> cachedFriendData = EngageFriendService.getCachedFriends();
        // Draws friend markers right away from the service cache instead of waiting for the next
        // fetch broadcast.
        if (cachedFriendData != null) {
            friendUpdateBroadcastReceiver.onReceiveFriendUpdate(cachedFriendData);
        }
        // Fetch the last location if it exists
        EngageLocationManager engageLocationManager = EngageLocationManager.getInstance();
        Location loc = engageLocationManager.getLatestLocation();
        if (loc != null) {
            // Reuses the location callback to place or move the device marker from the last known
            // fix.
            this.onLocationChanged(loc);
        }

        // Begin listening for location updates
        engageLocationManager.addLocationListener(this);
        // Tracking is started only when it is not already on, so an existing tracking session is
        // reused.
        if (!engageLocationManager.isLocationTrackingEnabled()) {
            engageLocationManager.enableLocationTracking(this, this, null);
        }

        // Start listening for friend updates
        Intent intent = new Intent(this, EngageFriendService.class);
        // BIND_AUTO_CREATE starts the service if needed; once its dependencies connect,
        // friendServiceConn requests a fetch whose result arrives through the broadcast receiver.
        bindService(intent, friendServiceConn, Context.BIND_AUTO_CREATE);
        friendUpdateBroadcastReceiver.startListening(this);
    }

    private void displayAllFriendsAndMe() {
        // Fits the camera around the device and every online friend with a location, with 100 px
        // padding. It does nothing until both a device location and non-empty cached friend data
        // exist. getCorners returns (north-east, south-west) while LatLngBounds takes (south-west,
        // north-east), hence the swapped order.
        Map<User.RELATIONSHIP, Collection<User>> cachedFriendData = EngageFriendService.getCachedFriends();
        Location myLocation = EngageLocationManager.getInstance().getLatestLocation();
        if (myLocation != null && cachedFriendData != null && !cachedFriendData.isEmpty()) {
            Pair<LatLng, LatLng> neSwPair = getCorners(myLocation, getUsersToDisplay(cachedFriendData));
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(neSwPair.second, neSwPair.first), 100);
            googleMap.animateCamera(update);
        }
    }

    /**
     * Undoes the subscriptions made in onStart so no updates reach a stopped activity; unbinding
     * happens only if the service reported a connection.
     */
    @Override
    protected void onStop() {
        // Stop listening for location updates
        EngageLocationManager.getInstance().removeLocationListener(this);
        // Stop listening for friend updates
        friendUpdateBroadcastReceiver.stopListening();
        if (friendServiceConn.serviceConnected()) {
            unbindService(friendServiceConn);
        }
        super.onStop();
    }

    /**
     * Updates the screen with the given number of friends
     * 
     * @param numFriends number of friends to display on this activity
     */
    private void setNumFriendsSubtitle(int numFriends) {
        // A plural resource picks the wording for the count; zero clears the subtitle entirely.
        if (numFriends > 0) {
            getSupportActionBar().setSubtitle(
                    getResources().getQuantityString(
                            R.plurals.subtitle_friend_map, numFriends,
                            numFriends));
        } else {
            getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Given a collection of users, return an collection of users that should be
     * displayed on this activity.
     * 
     * @param users data to filter
     * @return list of users to display on this activity
     */
    private Collection<User> getUsersToDisplay(
            Map<User.RELATIONSHIP, Collection<User>> users) {
        // Keeps only users under the FRIEND key that are ONLINE and have a location, so every
        // returned user can be placed on the map; users under other relationship keys are ignored.
        Collection<User> outUsers = new ArrayList<User>();
        for (User user : users.get(User.RELATIONSHIP.FRIEND)) {
            if (user.location != null && user.state == User.STATE.ONLINE) {
                outUsers.add(user);
            }
        }
        return outUsers;
    }

    // /////////////////////// Action Bar //////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friend_map_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Assign the toggle map type menu item titles correctly
        switch (googleMap.getMapType()) {
        // The two toggle items offer the two map types not currently shown. In NORMAL they read
        // Terrain and Satellite, in TERRAIN they read Normal and Satellite, and in HYBRID they
        // read Normal and Terrain. Any other type leaves the titles unchanged.
        case GoogleMap.MAP_TYPE_NORMAL:
            menu.findItem(R.id.menu_map_type_toggle1).setTitle(
                    R.string.menu_map_terrain);
            menu.findItem(R.id.menu_map_type_toggle2).setTitle(
                    R.string.menu_map_satellite);
            break;
        case GoogleMap.MAP_TYPE_TERRAIN:
            menu.findItem(R.id.menu_map_type_toggle1).setTitle(
                    R.string.menu_map_normal);
            menu.findItem(R.id.menu_map_type_toggle2).setTitle(
                    R.string.menu_map_satellite);
            break;
        case GoogleMap.MAP_TYPE_HYBRID:
            menu.findItem(R.id.menu_map_type_toggle1).setTitle(
                    R.string.menu_map_normal);
            menu.findItem(R.id.menu_map_type_toggle2).setTitle(
                    R.string.menu_map_terrain);
            break;
        default:
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.menu_map_type_toggle1:
        case R.id.menu_map_type_toggle2:
            // The target type is recovered from the title that onPrepareOptionsMenu gave the item;
            // the Satellite title selects HYBRID, which is satellite imagery with labels.
            CharSequence title = item.getTitle();
            if (title.equals(getResources().getString(R.string.menu_map_normal))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            else if (title.equals(getResources().getString(R.string.menu_map_terrain))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
            else if (title.equals(getResources().getString(R.string.menu_map_satellite))){
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
            break;
        case R.id.menu_my_location:
            // myMarker exists only after at least one location fix has arrived.
            if (myMarker != null) {
                centerOnLocation(myMarker.getPosition());
            } else {
                Toast.makeText(this, R.string.friend_map_no_location, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.menu_friend_locations:
            // Refits the camera to all online friends and the device, the same as on a first
            // launch without a friend location.
            displayAllFriendsAndMe();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean hasOverlayActionBar() {
        // Declares the action bar as an overlay, matching the translucent background set in
        // onCreate.
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.title_friend_map);
    }

    // /////////////////////// Map Methods //////////////////////////////

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        myMarkerUpdateTime = System.currentTimeMillis();
        LatLng latLng = new LatLng(location.getLatitude(),
                location.getLongitude());
        // The first fix creates the marker; later fixes only move it.
        if (myMarker == null) {
            myMarker = drawMyLocation(latLng);
        } else {
            myMarker.setPosition(latLng);
        }

    }

    /**
     * Draw on the map the current location
     */
    private Marker drawMyLocation(LatLng location) {
        // An anchor of (.5, .5) centers the icon on the position rather than at its bottom-center
        // default.
        MarkerOptions markerOpts = new MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_friend_white_blue))
                .anchor(.5f, .5f);
        markerOpts.position(location);
        return googleMap.addMarker(markerOpts);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Unable to establish a connection
        // Close the activity
        Log.e(TAG,
                "Google Play Services was not available: " + result.toString());
        Toast.makeText(getApplicationContext(),
                "Error: Google Play Services were not available",
                Toast.LENGTH_LONG).show();
        // Without Play Services the map and location features cannot work, so the screen closes
        // after the message.
        this.finish();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        User friend = null;
        // A click falls into one of three cases: the device marker (friend stays null), a known
        // friend marker, or any other marker. For any other marker the method returns false so the
        // map applies its default click handling.
        if (!marker.equals(myMarker)) {

            if (retainedFragment.markerUserMap.containsKey(marker)) {
                friend = retainedFragment.markerUserMap.get(marker);
            } else {
                return false;
            }
        }

        // Create the footer view
        final View footerView = findViewById(R.id.user);
        ImageView leftIcon = (ImageView) footerView.findViewById(R.id.left_icon);
        TextView name = (TextView) footerView.findViewById(R.id.name);
        TextView valueLabel = (TextView) footerView.findViewById(R.id.value_label);
        TextView value = (TextView) footerView.findViewById(R.id.value);

        // Get the appropriate values from the friend object
        long millis;
        String imgUrl = null;
        if (friend == null) {
            // Me
            leftIcon.setImageResource(R.drawable.ic_friend_white_blue);
            name.setText(R.string.friend_me);
            valueLabel.setText(R.string.friend_footer_me_label);
            // The device marker shows the time of its last location callback.
            millis = myMarkerUpdateTime;
            // Load the picture from the profile URL
            imgUrl = AuthenticationManager.getUserInfo().getPicture();
        } else {
            // Not Me
            leftIcon.setImageResource(R.drawable.ic_friend_trans_green);
            name.setText(String.format("%s %s", friend.firstName,
                    friend.lastName));
            valueLabel.setText(R.string.friend_footer_friend_label);
            // Friends here always have a location, since only users passing getUsersToDisplay get
            // markers.
            millis = friend.location.getTime();
            if (friend.userProfile != null) {
                // Load the picture from the profile URL
                imgUrl = friend.userProfile.pictureUrl;
            }
        }

        // The asynchronous download replaces the placeholder icon set above; with no URL the
        // placeholder stays.
        if (imgUrl != null) {
            // Load the image into the view asynchronously
            ImageDownloaderTask imgTask = new ImageDownloaderTask(
                    leftIcon, // View to load into
                    this); // Context
            imgTask.execute(imgUrl);
        }

        // Formats the time relative to now at second resolution, and as a date once it is older
        // than a week.
        value.setText(DateUtils.getRelativeDateTimeString(this, millis,
                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        // Run the slide up animation
        FriendMapActivity.expand(footerView);

        // Cancelling the earlier collapse keeps the footer up for 5000 ms after the latest click
        // rather than the first.
        if (autoCloseFriendFooterRunnable != null) { // If we already had a previous autoclose runnable, remove it from queue
            autoCloseFriendFooterHandler.removeCallbacks(autoCloseFriendFooterRunnable);
        }
        // Set to close the friend footer after some amount of time
        autoCloseFriendFooterRunnable = new Runnable() {
            @Override
            public void run() {
                // Run the slide down animation
                FriendMapActivity.collapse(footerView);
            }
        };

        autoCloseFriendFooterHandler.postDelayed(autoCloseFriendFooterRunnable, FOOTER_HIDE_DELAY_MS);

        // Returning true consumes the click, so the map does not also move the camera or open an
        // info window.
        return true;
    }

    // /////////////////////// Helper Methods //////////////////////////////

    /**
     * Slides the footer view up into sight.
     */
    private static void expand(final View view) {
        // Measures the footer to learn how far it must slide.
        view.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.AT_MOST));
        final int height = view.getMeasuredHeight();
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        final int initialMargin = layoutParams.topMargin;
        // A top margin of -height is where this animation ends, meaning the footer is fully shown,
        // so nothing is redone.
        if (initialMargin == -height) {  // don't redisplay the view if it is already visible
            return;
        }
        else if (initialMargin != 0 && view.getAnimation() != null) { // if somethings currently animating, cancel it
            // An unfinished slide is cancelled; the new one starts from whatever margin the old
            // one had reached, captured in initialMargin.
            view.getAnimation().cancel();
        }
        // Immediately make the view layout properly so we can hide it off screen later
        layoutParams.topMargin = 0;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Moves the margin linearly from initialMargin to -height. With height 200 and
                // initialMargin 0, t = 0.5 gives -100 and t = 1 gives -200.
                layoutParams.topMargin = (int) -(-initialMargin + (height + initialMargin) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that layout changes on each frame.
                return true;
            }
        };

        // Expansion speed of 1dp per 10ms
        a.setDuration((int) (height / view.getContext().getResources()
                .getDisplayMetrics().density * 10));
        // Duration grows with height at 10 ms per dp: 300 px at density 2 is 150 dp, so the slide
        // takes 1500 ms.
        view.startAnimation(a);
    }

    /**
     * Slides the footer view down out of sight.
     */
    private static void collapse(final View view) {
        // Slides from the current margin downward by the full height including padding. From a
        // shown margin of -200 with no padding, it ends at 0.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        final int initialMargin = layoutParams.topMargin;
        final int height = (view.getMeasuredHeight() + view.getPaddingTop() + view.getPaddingBottom());

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                layoutParams.topMargin = initialMargin + (int) (height
                        * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp per 10ms
        a.setDuration((int) (height / view.getContext().getResources()
                .getDisplayMetrics().density) * 10);
        // Duration is the whole dp count times 10 ms: 300 px at density 2 gives 150 × 10 = 1500
        // ms.
        view.startAnimation(a);
    }

    /**
     * Returns a pair of LatLng's that correspond to the NE and SW corner of
     * the square that will display all the user data on the map.
     * 
     * TODO: Handle user-location crossing 180 degrees longitude
     * 
     * @param myLocation Device geo-location
     * @param users List of friends to display on the map
     * @return (ne corner, sw corner) pair
     */
    private Pair<LatLng, LatLng> getCorners(Location myLocation,
            Collection<User> users) {
        // Bounds start inverted, so the first located user replaces every edge. The device
        // location is then merged in. Example: a friend at (49, -123) and the device at (50, -122)
        // give a north-east corner of (50, -122) and a south-west corner of (49, -123). With no
        // located users, both corners equal the device location.
        double neLat = -90, neLong = -180, swLat = 90, swLong = (180 - .0000001);
        for (User user : users) {
            // User must have a location
            if (user.location != null) {
                neLat = Math.max(neLat, user.location.getLatitude());
                neLong = Math.max(neLong,  user.location.getLongitude());
                swLat = Math.min(swLat, user.location.getLatitude());
                swLong = Math.min(swLong, user.location.getLongitude());
            }
        }
        // Include the device's location
        neLat = Math.max(neLat, myLocation.getLatitude());
        neLong = Math.max(neLong, myLocation.getLongitude());
        swLat = Math.min(swLat, myLocation.getLatitude());
        swLong = Math.min(swLong, myLocation.getLongitude());

        // Returned as (north-east, south-west).
        return new Pair<LatLng, LatLng>(new LatLng(neLat, neLong),
                new LatLng(swLat, swLong));
    }

    // /////////////////////// Friend Update Listener //////////////////////

    /**
     * A service connection for the EngageFriendService
     * 
     */
    private MyServiceConnection<EngageFriendService> friendServiceConn = new MyServiceConnection<EngageFriendService>() {

        @Override
        public void onServiceFullyConnected() {
            Log.d(TAG, "Friend service dependencies connected");
            // Runs once the service and its dependencies are connected; the fetched data comes
            // back through friendUpdateBroadcastReceiver rather than here.
            getService().triggerFetchFriends();

        }
    };

    /**
     * Receives friend updates
     * 
     */
    private FriendService.FriendUpdateBroadcastReceiver friendUpdateBroadcastReceiver = new FriendService.FriendUpdateBroadcastReceiver() {
        // Called for each friend broadcast and also directly from onStart with cached data, so it
        // must tolerate repeated calls with the same data.
        @Override
        public void onReceiveFriendUpdate(
                Map<User.RELATIONSHIP, Collection<User>> data) {
            // Friends updated
            Log.d(TAG, "Received friend update");

            // Clear friend data
            googleMap.clear();
            // googleMap.clear() just removed every marker, including myMarker, so the stale marker
            // keys are dropped as well.
            retainedFragment.markerUserMap.clear();

            // Draw the friend markers
            MarkerOptions markerOpts = new MarkerOptions()
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_friend_white_green))
                    .anchor(.5f, .5f);

            // One options object is reused, with only its position changed before each addMarker
            // call.
            for (User friend : getUsersToDisplay(data)) {
                markerOpts.position(new LatLng(friend.location.getLatitude(),
                        friend.location.getLongitude()));
                Marker friendMarker = googleMap.addMarker(markerOpts);
                retainedFragment.markerUserMap.put(friendMarker, friend);
            }
            // The subtitle counts the same filtered users that received markers.
            setNumFriendsSubtitle(getUsersToDisplay(data).size());

            // Redraw my location so it is on top
            if (myMarker != null) {
                // Re-adding restores the device marker removed by clear; drawn last, it sits above
                // the friend markers.
                myMarker = drawMyLocation(myMarker.getPosition());
            }
        }
    };
}
