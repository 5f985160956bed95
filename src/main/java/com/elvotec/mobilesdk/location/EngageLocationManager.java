/*
 * Process-wide singleton. enableLocationTracking registers one platform listener on every enabled
 * provider except the passive one. Each location that listener receives is stored as the latest
 * and passed to the registered Play Services LocationListener objects. Updates arrive on the main
 * looper, so the listeners are called on the main thread.
 */
package com.elvotec.mobilesdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the phone's latest location and hands every new fix to its listeners on the main thread.
 * Fixes come from android.location.LocationManager's enabled providers (passive excepted); when
 * none is enabled, or locations are not permitted, tracking fails with SERVICE_DISABLED.
 * Tracking stays on once enabled: no caller turns it off. The HUD service passed to
 * enableLocationTracking is not used: nothing the callers show says what it would add.
 */
public class EngageLocationManager {

	private static final String TAG = EngageLocationManager.class.getSimpleName();

	/**
	 * Passed as requestLocationUpdates' minimum time and distance: at most one update per 10
	 * seconds, and only after 10 meters of movement.
	 */
	private static final long MIN_TIME_MS = 10 * 1000;
	private static final float MIN_DISTANCE_M = 10;

	private static EngageLocationManager instance;

	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private Location latestLocation;
	private boolean trackingEnabled = false;

	private EngageLocationManager() {}

	/**
	 * Synchronized so that concurrent first calls create exactly one instance.
	 */
	public static synchronized EngageLocationManager getInstance() {
		if (instance == null) {
			instance = new EngageLocationManager();
		}
		return instance;
	}

	public Location getLatestLocation() {
		return latestLocation;
	}

	public void addLocationListener(LocationListener listener) {
		// Duplicate adds are ignored, so each listener is called once per location.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeLocationListener(LocationListener listener) {
		// Removing a listener that was never added does nothing.
		listeners.remove(listener);
	}

	public boolean isLocationTrackingEnabled() {
		return trackingEnabled;
	}

	public void enableLocationTracking(Context context, GooglePlayServicesClient.OnConnectionFailedListener failedListener,
			HUDConnectivityService hudService) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		int requested = 0;
		try {
			// getProviders(true) lists only enabled providers. With gps and network enabled, two
			// requests are made and requested reaches 2.
			for (String provider : lm.getProviders(true)) {
				// The passive provider is skipped and not counted, so it alone never enables
				// tracking.
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, phoneListener, Looper.getMainLooper());
					requested++;
				}
			}
		} catch (SecurityException e) {
			// A SecurityException stops the loop. Providers requested before it keep the count
			// above zero, so tracking still counts as enabled.
			Log.w(TAG, "Locations not permitted: " + e.getMessage());
		}
		// Tracking is on only if at least one provider accepted the request.
		trackingEnabled = requested > 0;
		if (!trackingEnabled) {
			// Reported as a Play Services ConnectionResult, so callers handle it like a failed
			// location client connection. failedListener must be non-null on this path.
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_DISABLED));
		}
	}

	private android.location.LocationListener phoneListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Stored before the listeners run, so they can call getLatestLocation and see this
			// location.
			latestLocation = location;
			for (LocationListener listener : listeners) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};
}
