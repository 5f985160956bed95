/*
 * Shows a user's trips: a list in the activity's right drawer grouped by month, and for the chosen
 * trip a map route, stat views, two pie charts, weather and an image pager. The worker fragment
 * found or created in onCreateView fetches data; onWorkerReady starts the fetch and onGotTripList
 * fills the list and clicks the stored position, which redraws everything through updateMap,
 * updateStats and updateImagePager. The static map fragment and bitmap cache are shared by all
 * instances, while mapType and selectedActivityIndex are kept across recreation through the saved
 * state. A touch listener on the scroll view routes gestures over the transparent area to the map.
 * A long click deletes a trip, and onTripDeleted fetches the list again and reopens the drawer.
 */
package com.elvotec.engage.activities;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.elvotec.engage.AlertDialogFragment;
import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.EngageFragment;
import com.elvotec.engage.MainActivity;
import com.elvotec.engage.R;
import com.elvotec.engage.activities.ActivityItem.Activity;
import com.elvotec.engage.activities.ActivityItem.DateSeparator;
import com.elvotec.engage.activities.ActivityItem.LineSeparator;
import com.elvotec.engage.activities.PieChartStatFragment.PieChartStat;
import com.elvotec.engage.views.MyStatView;
import com.elvotec.engage.views.WeatherView;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.tripviewer.Run;
import com.elvotec.mobilesdk.tripviewer.RunMeta.SEGMENT_TYPE;
import com.elvotec.mobilesdk.tripviewer.Trip;
import com.elvotec.mobilesdk.tripviewer.Trip.Media;
import com.elvotec.mobilesdk.tripviewer.Trip.Media.ASSET_TYPE;
import com.elvotec.mobilesdk.tripviewer.Trip.Weather;
import com.elvotec.mobilesdk.tripviewer.Trip.Weather.ICON;
import com.elvotec.mobilesdk.tripviewer.TripMeta;
import com.elvotec.mobilesdk.tripviewer.UserBest;
import com.viewpagerindicator.PageIndicator;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class ActivitiesFragment extends EngageFragment implements ActivitiesWorkerFragment.ICallback {
	private static final String TAG = ActivitiesFragment.class.getSimpleName();

	/**
	 * The %s takes a trip id or resort id and the %d is 0 or 1, appended to the API server
	 * address; resort id "12" gives "/trips/hero/12.jpg?resort=1".
	 */
	private static final String IMAGE_URL_FORMAT = "/trips/hero/%s.jpg?resort=%d";

	/**
	 * Static and shared by every instance; setupMap replaces it each time a view is built, and
	 * onStart reads the map from it.
	 */
	private static SupportMapFragment mapFragment;
	/**
	 * Hybrid tiles with no zoom controls or compass, starting at a fixed point at zoom 13 until a
	 * route moves the camera.
	 */
	private static GoogleMapOptions mapOptions = new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_HYBRID)
			.zoomControlsEnabled(false).compassEnabled(false)
			.camera(new CameraPosition(new LatLng(50.1208, -122.95440), 13.0f, 0.0f, 0.0f));

	/**
	 * Obtained once in onStart; onPrepareOptionsMenu and onSaveInstanceState use it without a null
	 * check, so they rely on onStart having run.
	 */
	private GoogleMap googleMap;
	/**
	 * Restored in onActivityCreated and applied in onStart, but only when the map object is first
	 * obtained.
	 */
	private int mapType = GoogleMap.MAP_TYPE_HYBRID;

	private ViewPager imagePager;
	private ViewPager pieChartPager;

	private ListView activityList;
	private ActivitiesWorkerFragment activityWorker;
	private ActivityListAdapter activityListAdapter;

	/**
	 * Adapter position including separators, not a trip index; -1 means none chosen, and since
	 * each list starts with a separator, the first trip is at 1.
	 */
	private int selectedActivityIndex = -1;

	/**
	 * Read in onCreate and again in onStart, so a unit change made elsewhere shows the next time
	 * the fragment starts.
	 */
	private UserInfo.UNIT_TYPE unitType;

	private WeatherView weatherView;

	/**
	 * Created by the first onCreate that finds it null and destroyed in onCleanup, so instances in
	 * between share one cache.
	 */
	static BitmapLruCache<String> bitmapCache;

    
    /**
     * Set by onTripDeleted and cleared by the next onGotTripList after it reopens the drawer.
     */
    private boolean tripdeleted = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unitType = AuthenticationManager.getUserInfo().getMeasurementUnit();
		if (bitmapCache == null) {
			int availableMemKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// One eighth of the maximum heap, in kilobytes: a 64 MB limit gives 65536 kB available
			// and an 8192 kB cache.
			int cacheSizeKb = availableMemKb / 8;
			Log.i(TAG, "Available mem: " + availableMemKb + " kB");
			Log.i(TAG, "Bitmap cache size: " + cacheSizeKb + " kB");
			bitmapCache = new BitmapLruCache<String>(cacheSizeKb);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_activities, container, false);
		
		weatherView = (WeatherView) v.findViewById(R.id.weather_view);

		// The map fragment must exist here because onStart reads the map from it; setupRightDrawer
		// needs unitType, set in onCreate.
		setupMap(v);
		setupPagers(v);
		setupRightDrawer();

		// Looked up by tag so that an existing worker is reused instead of a second one being
		// added.
		activityWorker = (ActivitiesWorkerFragment) getFragmentManager().findFragmentByTag(
				ActivitiesWorkerFragment.class.getSimpleName());

		if (activityWorker == null) {
			activityWorker = new ActivitiesWorkerFragment();
			// The commit is asynchronous; fetching starts only when the worker calls back through
			// onWorkerReady.
			getFragmentManager().beginTransaction()
					.add(activityWorker, ActivitiesWorkerFragment.class.getSimpleName()).commit();
		}

		((EngageActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.title_activities_loading);
		((EngageActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.translucent));

		// Runs after the pagers and map are set up because the listeners capture views from the
		// inflated layout.
		initTouchListeners(v);
		
	
		return v;
	}

	private void setupMap(View v) {
		// A map fragment already held by the child manager under "map" is reused, so its state
		// survives recreation.
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");

		if (mapFragment == null) {
			Log.d(TAG, "Creating map fragment");
			mapFragment = SupportMapFragment.newInstance(mapOptions);
			getChildFragmentManager().beginTransaction().add(R.id.map_layout, mapFragment, "map").commit();
			// Runs the add at once so the fragment is attached before onStart asks it for the map.
			getChildFragmentManager().executePendingTransactions();
		}
	}

	private void setupPagers(View v) {
		imagePager = (ViewPager) v.findViewById(R.id.image_pager);

		pieChartPager = (ViewPager) v.findViewById(R.id.pie_chart_pager);

		Resources r = getResources();
		// Each page starts as one "no data" slice at 100 until updatePieChart installs a new
		// adapter with real values.
		PieChartStat[] trailSummary = {new PieChartStat(r.getString(R.string.stat_no_data), 100,
				r.getColor(R.color.stat_no_data))};
		PieChartStat[] timeBreakdown = {new PieChartStat(r.getString(R.string.stat_no_data), 100,
				r.getColor(R.color.stat_no_data))};
		pieChartPager.setAdapter(new PieChartStatPagerAdapter(getChildFragmentManager(), trailSummary, timeBreakdown));

		PageIndicator pieChartIndicator = (PageIndicator) v.findViewById(R.id.pie_chart_pager_indicator);
		pieChartIndicator.setViewPager(pieChartPager);
	}

	private void setupRightDrawer() {
		// The list belongs to the activity's drawer, not to this layout; a new empty adapter is
		// attached each time the view is built.
		activityList = ((MainActivity) getActivity()).getRightDrawer();
		activityList.setOnItemClickListener(activityClickListener);
		activityList.setOnItemLongClickListener(activityLongClickListener);
		activityListAdapter = new ActivityListAdapter(getActivity(), new ArrayList<ActivityItem>(), unitType);
		activityList.setAdapter(activityListAdapter);
		// Single choice keeps one row checked, which is the row performItemClick or a tap last
		// selected.
		activityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	private void initTouchListeners(View v) {
		 
		
		final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
		final View rootView = v.findViewById(R.id.fragment_root);
		final View mapLayout = v.findViewById(R.id.map_layout);
		final View statsHeader = v.findViewById(R.id.stats_header);
		final View clickThrough = v.findViewById(R.id.click_through);

		 // Heights are zero before layout, so sizing and the first scroll wait for the first
		 // global layout pass.
		 ViewTreeObserver vto = rootView.getViewTreeObserver(); 
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		        @SuppressLint("NewApi")
				@Override 
		        public void onGlobalLayout() {      		        	
		        	
                int fullScreenHeight = rootView.getHeight(); 
                int headerHeight = statsHeader.getHeight();
                int actionBarHeight =((MainActivity) getActivity()).getSupportActionBar().getHeight();  
                Log.d(TAG, "Stats header height: " + headerHeight);
                
             	// Makes the transparent click-through area fill the screen below the action bar
             	// and above the header: 1800 - 300 - 150 gives 1350 pixels.
             	int newHeight = fullScreenHeight - headerHeight - actionBarHeight;
        		clickThrough.getLayoutParams().height = newHeight;
 
                    // Removing itself keeps the height change and scroll from being reapplied on
                    // every later layout.
                    ViewTreeObserver obs = mapLayout.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists only from API 16; older releases use the
                    // older spelling of the same call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }                   
                    
                    View mSpeed = rootView.findViewById(R.id.speed_view);         
                    View mDistance = rootView.findViewById(R.id.distance_view); 
                    // Starts the page scrolled past the speed view and half the distance view plus
                    // two margins: heights 200 and 150 with a margin of 16 give 200 + 75 + 32 =
                    // 307.
                    scrollView.smoothScrollTo(0, (int) (mSpeed.getHeight()+mDistance.getHeight()/2 + 2*getResources().getDimension(R.dimen.activities_stat_margin)));
                    
                    TextView timeStart = (TextView) rootView.findViewById(R.id.time_start);
                    timeStart.setText(timeStart.getText()); 
		        } 
		}); 

		scrollView.setOnTouchListener(new OnTouchListener() {

			// Set by an ACTION_DOWN inside the click-through area, so a drag that starts on the
			// map keeps going to the map after the finger leaves that area.
			boolean mapInFocus = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The flag is cleared before the region check, so an UP or CANCEL reaches the map
				// only if it lands inside the click-through area.
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					mapInFocus = false;
				}
				if (inRegion(event, statsHeader)) {
					// The header sees events in its bounds so its gesture detector can detect
					// taps; the method then carries on.
					statsHeader.dispatchTouchEvent(event);
				}
				if (inRegion(event, clickThrough) || mapInFocus) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mapInFocus = true;
					}
					mapLayout.dispatchTouchEvent(event);
					// Returning true consumes the event, so the scroll view does not move while
					// the map has the gesture.
					return true; // dont allow scroll view to move when we have
									// focus on map
				}
				// Returning false lets the scroll view handle the event and scroll normally.
				return false;
			}
		});
		
		// A single tap on the header toggles between the top of the page and the scroll position
		// where the header sits just under the action bar.
		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						int scrollY =  scrollView.getScrollY();
						int top = statsHeader.getTop() - ((MainActivity) getActivity()).getSupportActionBar().getHeight();			
						// Within 5 pixels counts as already at the header: with top 1200, scrollY
						// 1203 scrolls to 0, while scrollY 600 scrolls to 1200.
						if(scrollY > top-5 && scrollY < top+5)
							scrollView.smoothScrollTo(0, 0);
						else
							scrollView.smoothScrollTo(0, top);

						return true;
					}
				});

		statsHeader.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false lets the header's other touch handling go on after the detector
				// has seen the event.
				return false;
			}
		});
	}

	/**
	 * Compares the event's raw screen coordinates with the view's on-screen bounds; the checks are
	 * strict, so a touch exactly on an edge counts as outside.
	 */
	private boolean inRegion(MotionEvent event, View v) {
		int[] mCoordBuffer = new int[2];
		
		v.getLocationOnScreen(mCoordBuffer);

		if ((mCoordBuffer[0] + v.getWidth() > event.getRawX()) && (mCoordBuffer[1] + v.getHeight() > event.getRawY())
				&& (mCoordBuffer[0] < event.getRawX()) && (mCoordBuffer[1] < event.getRawY())) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((MainActivity) getActivity()).setRightDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// Runs before onStart, so the restored mapType is in place when the map is first set up.
		if (savedInstanceState != null) {
			mapType = savedInstanceState.getInt("map_type");
			selectedActivityIndex = savedInstanceState.getInt("selected_activity_index");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (googleMap == null) {
			// getMap returns null when the map service is unavailable, so the fragment fails fast
			// instead of drawing on a null map.
			googleMap = mapFragment.getMap();

			if (googleMap == null) {
				throw new IllegalStateException("Google map not available - Google Play Services not available?");
			}
			googleMap.setMapType(mapType);
			// The padding is in pixels; the large bottom inset shifts where routes are fitted by
			// the camera update in updateMap.
			googleMap.setPadding(20, 20, 20, 200);
		}

		// The menu is turned on here and turned off by displayNoTripsView and onError.
		setHasOptionsMenu(true);
		unitType = AuthenticationManager.getUserInfo().getMeasurementUnit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activities_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Each toggle is titled with a map type other than the current one; onOptionsItemSelected
		// chooses the new type by matching these titles, and "satellite" maps to HYBRID.
		switch (googleMap.getMapType()) {
			case GoogleMap.MAP_TYPE_NORMAL:
				menu.findItem(R.id.menu_map_type_toggle1).setTitle(R.string.menu_map_terrain);
				menu.findItem(R.id.menu_map_type_toggle2).setTitle(R.string.menu_map_satellite);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				menu.findItem(R.id.menu_map_type_toggle1).setTitle(R.string.menu_map_normal);
				menu.findItem(R.id.menu_map_type_toggle2).setTitle(R.string.menu_map_satellite);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				menu.findItem(R.id.menu_map_type_toggle1).setTitle(R.string.menu_map_normal);
				menu.findItem(R.id.menu_map_type_toggle2).setTitle(R.string.menu_map_terrain);
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the live map type so a choice made from the menu survives recreation.
		outState.putInt("map_type", googleMap.getMapType());
		outState.putInt("selected_activity_index", selectedActivityIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_right_drawer:
				DrawerLayout dl = ((MainActivity) getActivity()).getDrawerLayout();
				if (dl.isDrawerOpen(Gravity.RIGHT)) {
					dl.closeDrawer(Gravity.RIGHT);
				} else {
					dl.openDrawer(Gravity.RIGHT);
				}
				return true;
			case R.id.menu_map_type_toggle1:
			case R.id.menu_map_type_toggle2:
				// Titles are compared with the same string resources used in onPrepareOptionsMenu,
				// so both must use identical strings.
				CharSequence type = item.getTitle();

				if (type.equals(getResources().getString(R.string.menu_map_normal))) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				} else if (type.equals(getResources().getString(R.string.menu_map_terrain))) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				} else if (type.equals(getResources().getString(R.string.menu_map_satellite))) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}

				return true;
		}

		// Items this fragment does not handle go to the activity.
		return getActivity().onOptionsItemSelected(item);
	}

	/**
	 * Clicking a separator still records its position and clears the map but changes nothing else,
	 * since only Activity items are drawn.
	 */
	private AdapterView.OnItemClickListener activityClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedActivityIndex = position;

			if (googleMap != null) {
				// Removes the previous trip's polyline and markers before the new route is drawn.
				googleMap.clear();
			}

			Object item = parent.getItemAtPosition(position);
			if (item instanceof Activity) {
				Activity a = (Activity) item;
				Trip trip = a.getTrip();

				// The action bar title is the resort name, or the city when the resort is empty.
				if (!TextUtils.isEmpty(trip.trip_resort))
					((EngageActionBarActivity) getActivity()).getSupportActionBar().setTitle(trip.trip_resort);
				else
					((EngageActionBarActivity) getActivity()).getSupportActionBar().setTitle(trip.trip_city);

				updateMap(trip.polyline);
				updateStats(trip);
				updateImagePager(trip);

				((MainActivity) getActivity()).getDrawerLayout().closeDrawer(Gravity.RIGHT);
			}
		}
	};

	/**
	 * The progress bar is looked up in the activity's view hierarchy, so it must be attached when
	 * this is called.
	 */
	private void setFetchingTripList(boolean inProgress) {
		getActivity().findViewById(R.id.map_progress_bar).setVisibility(inProgress ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onWorkerReady() {
		// Passes false here, while onTripDeleted passes true when it asks for the list again.
		activityWorker.fetchTripList(false);
		setFetchingTripList(true);
	}

    @Override
    public void onGotUserBest(UserBest ub) {
    }

    @Override
	public void onGotTripList(List<Trip> trips) {
		Log.d(TAG, "Got trip list");
		setFetchingTripList(false);

		// Sized for a separator and an activity per trip; the trailing separator may grow it by
		// one.
		List<ActivityItem> activities = new ArrayList<ActivityItem>(trips.size() * 2);

		// Uses the device time zone for grouping by month, while updateStats uses the trip's own
		// zone.
		Calendar cal = Calendar.getInstance();
		int month = -1;

		for (Trip t : trips) {
			// The timestamp is a string of milliseconds; a non-numeric value throws
			// NumberFormatException and stops the list build.
			cal.setTimeInMillis(Long.valueOf(t.trip_day_first_timestamp));
			int newMonth = cal.get(Calendar.MONTH);

			// Only the month is compared: trips from January, January and December give
			// DateSeparator, Activity, LineSeparator, Activity, DateSeparator, Activity.
			if (month != newMonth) {
				activities.add(new DateSeparator(cal.getTime()));
				month = newMonth;
			} else {
				activities.add(new LineSeparator());
			}
			activities.add(new Activity(t));
		}
		// Closes the list with a line under the last activity.
		activities.add(new LineSeparator());

		activityListAdapter.clear();
		activityListAdapter.addAll(activities);
		activityListAdapter.notifyDataSetChanged();

		if (!trips.isEmpty()) {
			// An index beyond the new list, as after a deletion, falls back to 1, the first
			// activity because the list begins with a separator.
			if (selectedActivityIndex == -1 || selectedActivityIndex >= activities.size()) {
				// In case this is the first time, autoselect the first activity
				selectedActivityIndex = 1;
			}
	
			// Runs activityClickListener as a real tap would, so the map, stats and images show
			// the chosen trip; getView with null views builds a fresh row.
			activityList.performItemClick(activityListAdapter.getView(selectedActivityIndex, null, null),
					selectedActivityIndex, activityListAdapter.getItemId(selectedActivityIndex));
			
			// After a deletion the drawer opens again so the user sees the updated list.
			if(tripdeleted){
				((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.RIGHT);
				tripdeleted = false;
			}			
		} else {
			displayNoTripsView();
		}
	}

	private void displayNoTripsView() {
		MainActivity mActivity = ((MainActivity) getActivity());
		((EngageActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(null);
		// The empty-state view lives in the activity layout and stays visible from here on.
		View noTripsView = mActivity.findViewById(R.id.no_trips_available);
		noTripsView.setVisibility(View.VISIBLE);

		// Touch listener to prevent click through to map
		noTripsView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps the map underneath from panning.
				return true;
			}
		});

		// With no trips the map type menu and drawer are disabled.
		setHasOptionsMenu(false);
		mActivity.setRightDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

    @Override
    public void onGotTripMeta(TripMeta trip) {
    }

    @Override
    public void onGotRun(Run run) {
    }

	@Override
	public void onGotAllRuns(List<Run> runs) {
	}

	@Override
	public void onError(EngageWebResponse response) {
		Log.w(TAG, "Error: " + response.mResponseString);
		AlertDialogFragment.newInstance("Connection Error", "Please try again later.", "OK").show(
				getChildFragmentManager(), "web_error");
		// Hides the menu and spinner and clears the "loading" subtitle so no stale status remains.
		setHasOptionsMenu(false);
		setFetchingTripList(false);
		((EngageActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(null);
	}

	@Override
	public Bundle getSavedInstanceState() {
		return null;
	}

	@Override
	public void onCleanup() {
		((EngageActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.engage_action_bar_color));
		// Removing the worker and dropping the static cache lets the next onCreate build a fresh
		// cache.
		getFragmentManager().beginTransaction().remove(activityWorker).commit();
		if (bitmapCache != null) {
			bitmapCache.evictAll();
			bitmapCache = null;
		}
	}

	private void updateImagePager(Trip trip) {
		List<URL> urls = new ArrayList<URL>(trip.trip_media.size() + 1);

		// The fallback image is added only when the media list is empty; if media exist but none
		// is a photo, the pager gets no URLs.
		if (trip.trip_media.isEmpty()) {
			StringBuilder url = new StringBuilder("http://" + EngageWebClient.getApiServerUrl());
			// A resort id of "-1" uses the trip id with flag 0: trip 42 gives
			// "/trips/hero/42.jpg?resort=0".
			if (trip.trip_resort_id.equals("-1")) {
				url.append(String.format(IMAGE_URL_FORMAT, trip.trip_id, 0));
			} else {
				url.append(String.format(IMAGE_URL_FORMAT, trip.trip_resort_id, 1));
			}

			try {
				urls.add(new URL(url.toString()));
			} catch (MalformedURLException e) {
				Log.w(TAG, "Media URL from Engage could not be parsed: " + e.getMessage());
			}
		}

		for (Media media : trip.trip_media) {
			// Only photo assets go to the pager; an unparseable URL is logged and skipped, not
			// fatal.
			if (media.asset_type == ASSET_TYPE.PHOTO) {
				try {
					urls.add(new URL(media.media_url));
				} catch (MalformedURLException e) {
					Log.w(TAG, "Media URL from Engage could not be parsed: " + e.getMessage());
				}
			}
		}
		Log.d(TAG, "Displaying " + urls.size() + " trip images");
		imagePager.setAdapter(new ImageViewPagerAdapter(getChildFragmentManager(), urls.toArray(new URL[urls.size()])));
	}

	private void updateMap(String polyline) {
		// With a null polyline the map stays empty, as the click listener has already cleared it.
		if (polyline != null) {
			// PolyUtil.decode reads the Google encoded polyline format into coordinates.
			List<LatLng> decodedPoints = PolyUtil.decode(polyline);
			List<LatLng> points = parsePointsForPolyline(decodedPoints);

			// Draw the route
			PolylineOptions polyOpts = new PolylineOptions();
			polyOpts.color(getResources().getColor(R.color.map_polyline_color));
			polyOpts.width(getResources().getDimension(R.dimen.map_polyline_width));
			polyOpts.addAll(points);
			googleMap.addPolyline(polyOpts);

			// Add start/end markers
			MarkerOptions start = new MarkerOptions().position(points.get(0))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_start)).anchor(0.5f, 0.5f);
			MarkerOptions end = new MarkerOptions().position(points.get(points.size() - 1))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_end)).anchor(0.5f, 0.5f);
			googleMap.addMarker(start);
			googleMap.addMarker(end);

			// Move and zoom map to show entire polyline
			LatLngBounds.Builder bounds = LatLngBounds.builder();
			for (LatLng point : points) {
				bounds.include(point);
			}

			// Bounds cover every drawn point; the 100 pixel padding keeps the route away from the
			// map edges.
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100);
			googleMap.animateCamera(update);
		}
	}

	/**
	 * Returns a copy of the points with a small random offset added to each
	 * one, so that the whole polyline is drawn above ground.
	 */
	private List<LatLng> parsePointsForPolyline(List<LatLng> points) {
		List<LatLng> polylineSafePoints = new ArrayList<LatLng>();
		Random random = new Random();

		for (LatLng point : points) {
			// nextDouble is in [0, 1), so each point moves by less than 0.00001 degrees, the same
			// amount on latitude and longitude; a draw of 0.5 adds 0.000005.
			double randomOffset = random.nextDouble() / 100000;
			polylineSafePoints.add(new LatLng(point.latitude + randomOffset, point.longitude + randomOffset));
		}

		return polylineSafePoints;
	}

	private void updateStats(Trip trip) {
		TextView numRuns = (TextView) getActivity().findViewById(R.id.num_runs);
		numRuns.setVisibility(View.VISIBLE);
		// Pluralisation compares the string: "1" gives "1 Run" and "3" gives "3 Runs".
		numRuns.setText(String.format("%s Run%s", trip.trip_num_segments,
                trip.trip_num_segments.equals("1") ? "" : "s"));

		// Times are computed in the trip's own zone; an unknown zone id makes TimeZone.getTimeZone
		// return GMT.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(trip.trip_time_zone_id));

		cal.setTimeInMillis(Long.valueOf(trip.trip_day_first_timestamp));
		Date start = cal.getTime();

		// Duration is in seconds; adding it to the start gives the end time shown in the header.
		int duration = Integer.valueOf(trip.trip_duration);
		cal.add(Calendar.SECOND, duration);
		Date end = cal.getTime();

		setHeaderTimeValues(duration, start, end, cal.getTimeZone());

		// Subtitle is day, full month name and four-digit year, in the trip's zone.
		SimpleDateFormat dayMonthYear = new SimpleDateFormat("d MMMM yyyy", Locale.CANADA);
		dayMonthYear.setTimeZone(cal.getTimeZone());
		((EngageActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(dayMonthYear.format(start));

		// All stats arrive as strings; any non-numeric value throws NumberFormatException here.
		setStatValues(unitType, Float.valueOf(trip.trip_max_speed), Float.valueOf(trip.trip_total_vertical),
				Float.valueOf(trip.trip_total_distance), Float.valueOf(trip.trip_max_alt), 
				Integer.valueOf(trip.trip_num_jumps));

		((View) pieChartPager.getParent()).setVisibility(View.VISIBLE);
		updatePieChart(trip);

		updateWeatherStats(trip);
	}

	private void updatePieChart(Trip trip) {
		Resources r = getResources();

		// Time breakdown pie chart fragment
		List<PieChartStat> timeBreakdown = new ArrayList<PieChartStat>();
		float percent;
		float sum = 0;

		// Values are added as percentages; segment types other than the three listed add nothing
		// to the chart or the sum.
		for (Map.Entry<SEGMENT_TYPE, Float> segmentRatio : trip.segment_ratio.entrySet()) {
			percent = segmentRatio.getValue();
			SEGMENT_TYPE type = segmentRatio.getKey();

			switch (type) {
				case ON_LIFT:
					sum += percent;
					timeBreakdown.add(new PieChartStat(r.getString(R.string.stat_on_lift), percent,
							r.getColor(R.color.stat_on_lift)));
					break;
				case ON_TRAIL:
					sum += percent;
					timeBreakdown.add(new PieChartStat(r.getString(R.string.stat_on_trail), percent,
							r.getColor(R.color.stat_on_trail)));
					break;
				case STATIONARY:
					sum += percent;
					timeBreakdown.add(new PieChartStat(r.getString(R.string.stat_on_stationary), percent,
							r.getColor(R.color.stat_on_stationary)));
					break;
				default:
					break;
			}
		}

		// Make sure total reaches 100%
		if (Math.round(sum) != 100)
			timeBreakdown.add(new PieChartStat(r.getString(R.string.stat_no_data), 100 - sum, r
					.getColor(R.color.stat_no_data)));

		// Trail summary pie chart fragment
		Map<String, Pair<Integer, Integer>> nameTimeColorPairMap = new HashMap<String, Pair<Integer, Integer>>();
		sum = 0;

		for (Trip.Feature feature : trip.feature_time) {
			String name;
			int color;
			switch (feature.type) {
				case GREEN_TRAIL:
				case GREEN_TRUNK:
					name = r.getString(R.string.stat_trail_green);
					color = r.getColor(R.color.stat_green_trail);
					break;
				case BLUE_TRAIL:
				case BLUE_TRUNK:
					name = r.getString(R.string.stat_trail_blue);
					color = r.getColor(R.color.stat_blue_trail);
					break;
				case RED_TRAIL:
				case RED_TRUNK:
					name = r.getString(R.string.stat_trail_red);
					color = r.getColor(R.color.stat_red_trail);
					break;
				case BLACK_TRAIL:
				case BLACK_TRUNK:
					name = r.getString(R.string.stat_trail_black);
					color = r.getColor(R.color.stat_black_trail);
					break;
				case DBLBLCK_TRAIL:
				case DBLBLCK_TRUNK:
					name = r.getString(R.string.stat_trail_double_black);
					color = r.getColor(R.color.stat_double_black_trail);
					break;
				// Features of any other type are skipped and not counted in the sum.
				default:
					// Discard unused or unsupported trail classifications
					continue;
			}

			int totalTime;
			Pair<Integer, Integer> prevVal = nameTimeColorPairMap.get(name);
			if (prevVal != null) {
				totalTime = prevVal.first + feature.time;
			} else {
				totalTime = feature.time;
			}

			// The sum covers only classified features, so shares below add up to 100.
			sum += feature.time;
			nameTimeColorPairMap.put(name, new Pair<Integer, Integer>(totalTime, color));
		}

		List<PieChartStat> trailSummary = new ArrayList<PieChartStat>();

		// With no classified time the chart shows one "no data" slice instead of dividing by zero.
		if (sum == 0) {
			trailSummary.add(new PieChartStat(r.getString(R.string.stat_no_data), 100, r.getColor(R.color.stat_no_data)));
		} else {
			for (Map.Entry<String, Pair<Integer, Integer>> nameTimeColorPairEntry : nameTimeColorPairMap.entrySet()) {
				// Each share is time times 100 over the sum: green 180 and blue 420 over 600 give
				// 30 and 70.
				trailSummary.add(new PieChartStat(nameTimeColorPairEntry.getKey(),
						(nameTimeColorPairEntry.getValue().first * 100f) / sum, nameTimeColorPairEntry.getValue().second));
			}
		}

		// Sort categories by value, largest first
		Collections.sort(timeBreakdown);
		Collections.reverse(timeBreakdown);
		Collections.sort(trailSummary);
		Collections.reverse(trailSummary);

		// The current page is restored after the adapter is replaced, so switching trips does not
		// jump back to the first chart.
		int oldPageNum = pieChartPager.getCurrentItem();
		pieChartPager.setAdapter(new PieChartStatPagerAdapter(getChildFragmentManager(), trailSummary
				.toArray(new PieChartStat[trailSummary.size()]), timeBreakdown.toArray(new PieChartStat[timeBreakdown
				.size()])));
		pieChartPager.setCurrentItem(oldPageNum);
	}

	private void updateWeatherStats(Trip trip) {
		// Placeholder values shown when the trip has no weather samples.
		int lowTemp = -273;
		int highTemp = -273;
		String weatherSummary = "-";
		int weatherIconRes = R.drawable.partly_cloudy_day;

		if (!trip.weather.isEmpty()) {
			// Low starts at MAX_VALUE and high at -MAX_VALUE so the first sample sets both.
			lowTemp = Integer.MAX_VALUE;
			highTemp = -Integer.MAX_VALUE;

			Map<ICON, Integer> occurrences = new HashMap<ICON, Integer>();

			for (Weather w : trip.weather) {
				if (w.temperature < lowTemp) {
					lowTemp = (int) Math.round(w.temperature);
				}
				if (w.temperature > highTemp) {
					highTemp = (int) Math.round(w.temperature);
				}

				// Counts samples per icon so the most frequent one can be shown.
				if (occurrences.containsKey(w.icon)) {
					int count = occurrences.get(w.icon) + 1;
					occurrences.put(w.icon, count);
				} else {
					occurrences.put(w.icon, 1);
				}
			}

			int maxCount = 0;
			ICON maxCountIcon = ICON.UNSUPPORTED;
			// Picks the most frequent icon; any sample has count at least 1, so one is always
			// chosen, and ties follow HashMap iteration order.
			for (Map.Entry<ICON, Integer> entry : occurrences.entrySet()) {
				if (entry.getValue() > maxCount) {
					maxCount = entry.getValue();
					maxCountIcon = entry.getKey();
				}
			}

			TypedArray icons = getResources().obtainTypedArray(R.array.weather_icons);
			// The enum ordinal indexes the two parallel arrays, so their entries must follow the
			// ICON declaration order; a missing icon gives -1.
			weatherIconRes = icons.getResourceId(maxCountIcon.ordinal(), -1);
			icons.recycle();
			weatherSummary = getResources().getStringArray(R.array.weather_names)[maxCountIcon.ordinal()];
		}

		weatherView.setWeatherDescription(weatherSummary);
		weatherView.setWeatherIcon(weatherIconRes);
		weatherView.setTemperatures(lowTemp, highTemp, unitType);
	}

	private void setHeaderTimeValues(int duration, Date start, Date end, TimeZone tripZone) {
		// Times are formatted in the trip's zone and lower-cased, so "9:05AM" shows as "9:05am".
		SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("h:mma", Locale.CANADA);
		hourMinuteFormat.setTimeZone(tripZone);
		// Seconds are dropped: 5430 seconds gives 5430/3600 = 1 hour and 1830/60 = 30 minutes,
		// shown as "1hr 30m".
		String durationText = String.format(Locale.CANADA, "%dhr %dm", duration / 3600, (duration % 3600) / 60);
		String startText = hourMinuteFormat.format(start).toLowerCase(Locale.CANADA);
		String endText = hourMinuteFormat.format(end).toLowerCase(Locale.CANADA);

		((TextView) getActivity().findViewById(R.id.time_duration)).setText(durationText);
		((TextView) getActivity().findViewById(R.id.time_start)).setText(startText);
		((TextView) getActivity().findViewById(R.id.time_end)).setText(endText);
	}

	private void setStatValues(UserInfo.UNIT_TYPE unitType, float speed, float vertical, float distance,
			float altitude, int jumps) {

// Speed, Drop, Distance, Altitude, Jump
		MyStatView mSpeed = (MyStatView) getActivity().findViewById(R.id.speed_view);         
		MyStatView mVertical = (MyStatView) getActivity().findViewById(R.id.vertical_view);         
		MyStatView mDistance = (MyStatView) getActivity().findViewById(R.id.distance_view);         
		MyStatView mAltitude = (MyStatView) getActivity().findViewById(R.id.altitude_view);         
		MyStatView mJumps = (MyStatView) getActivity().findViewById(R.id.jump_view);
		
		// Only METRIC and IMPERIAL set the four unit-dependent views; the jump count is set after
		// the switch either way.
		switch (unitType) {
			case METRIC:
				mSpeed.setMainText(String.format("%.1f", speed));				
				mSpeed.setFooterText("km/h");
				
				// The absolute value is shown, so a negative total vertical still reads as a drop.
				mVertical.setMainText(String.format("%.0f", Math.abs(vertical))); 
		
				mVertical.setFooterText("meters drop");
			
				// Distance arrives in metres: 12345 shows as "12.3" km.
				mDistance.setMainText(String.format("%.1f", distance / 1000));				
				mDistance.setFooterText("km");
				
				mAltitude.setMainText(String.format("%.0f", altitude));				
				mAltitude.setFooterText("meters");		
				break;
			case IMPERIAL:
				// 0.621371 converts km/h to mph, 3.28084 metres to feet and 1609.344 metres to
				// miles below.
				mSpeed.setMainText(String.format("%.1f", 0.621371f * speed));				
				mSpeed.setFooterText("mph");
				
				// 1000 metres of drop shows as "3281" feet; 50 km/h above shows as "31.1" mph.
				mVertical.setMainText(String.format("%.0f", Math.abs(vertical) * 3.28084f));				
				mVertical.setFooterText("feet drop");
				
				// 16093.44 metres shows as "10.0" miles.
				mDistance.setMainText(String.format("%.1f", distance / 1609.344f));				
				mDistance.setFooterText("miles");
				
				mAltitude.setMainText(String.format("%.0f", altitude * 3.28084f));				
				mAltitude.setFooterText("feet");		
				break;
		}
		
		mJumps.setMainText(String.valueOf(jumps));				
		mJumps.setFooterText("total");
	}

	/**
	 * Any long press on a trip row asks the worker to delete it at once; separators return false,
	 * leaving the event unconsumed.
	 */
	private AdapterView.OnItemLongClickListener activityLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			boolean active = false;
			if (item instanceof Activity) {
				Activity a = (Activity) item;
				Trip trip = a.getTrip();
				
				// Deletion completes asynchronously; the worker reports back through
				// onTripDeleted.
				activityWorker.deleteTrip(trip.trip_id);				
				active = true;				
			}
			return active;
		}
	};

	@Override
	public void onTripDeleted() {
		// The flag makes the next onGotTripList reopen the drawer; the stored position is clicked
		// again, or reset to 1 if it now lies beyond the list.
		tripdeleted = true;
		activityWorker.fetchTripList(true);
	}
}
