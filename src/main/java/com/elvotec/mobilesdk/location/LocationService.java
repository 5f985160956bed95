/*
 * Runs as a start-only Android service that posts each location fix to the Engage backend through
 * FriendManager and then broadcasts the posted fix within the app. On create it asks the base
 * class to bind its one dependency, the HUD connectivity service. In the callback it passes, it
 * subscribes to EngageLocationManager and starts tracking with the bound HUD service. A successful
 * post reaches onPostLocationFinished, which sends the broadcast that
 * LocationPostedBroadcastReceiver turns back into a Location.
 */
package com.elvotec.mobilesdk.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.friends.FriendManager;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationService extends EngageSdkService implements LocationListener, FriendManager.OnPostLocationListener{

	private static final String TAG = LocationService.class.getSimpleName();

	private static final String INTENT_LOCATION_POSTED = "com.elvotec.mobilesdk.location.LOCATION_POSTED";
	
	/**
	 * Static, so the HUD service reference is shared by every instance of every subclass; only
	 * hudConnection sets and clears it.
	 */
	private static HUDConnectivityService hudSrvc = null;
	
	private Class<? extends HUDConnectivityService> hudServiceClass ;
	
	public LocationService(Class<? extends HUDConnectivityService> hudClass) {
		super();
		hudServiceClass = hudClass;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bindDependentServices(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {			
				EngageLocationManager locManager = EngageLocationManager.getInstance();
				locManager.addLocationListener(LocationService.this);
				locManager.enableLocationTracking(LocationService.this, locationTrackingConnectionFailed, hudSrvc);
				return false;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Unsubscribes from the shared manager singleton first, then releases the bindings made in
		// onCreate.
		EngageLocationManager.getInstance().removeLocationListener(this);
		unbindDependentServices();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Location Service can only be started and stopped, not bound");
	}

	private GooglePlayServicesClient.OnConnectionFailedListener locationTrackingConnectionFailed = new GooglePlayServicesClient.OnConnectionFailedListener(){

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.w(TAG, "Could not start Location Service: " + result.toString() );
			// A failed Play Services connection stops the whole service, which then runs onDestroy
			// and its cleanup.
			LocationService.this.stopSelf();
		}

	};
	
	private ServiceConnection hudConnection = new ServiceConnection(){

		public void onServiceConnected(ComponentName className, IBinder service) {
	        HUDConnectivityService.LocalBinder binder = (HUDConnectivityService.LocalBinder) service;
	        hudSrvc = binder.getService();
	    }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			hudSrvc = null;
		}

	};


	@Override
	protected List<ServiceDependency> getDependentServices() {
		List<ServiceDependency> deps = new ArrayList<ServiceDependency>();

		// The last argument is whether the static hudSrvc is already set.
		deps.add(new ServiceDependency(hudServiceClass, hudConnection, hudSrvc != null));
		
		return deps;
	}

	@Override
	public void onLocationChanged(Location location) {
		FriendManager.postLocation(this, this, location);
	}

	@Override
	public void onPostLocationFinished(Location location) {
		Intent i = new Intent(INTENT_LOCATION_POSTED);
		// setPackage limits delivery to receivers in this app's own package.
		i.setPackage(getPackageName());
		// Stored under the key "location", which onReceive reads back under the same key.
		i.putExtra("location", location);
		sendBroadcast(i);
	}

	@Override
	public void onError(EngageWebResponse error) {
		Log.d(TAG, "Failed posting location to Engage:" + error.mResponseString);
	}

	@Override
	public void onError(String error) {
		Log.d(TAG, "Failed posting location to Engage: " + error);
	}

	public abstract static class LocationPostedBroadcastReceiver extends BroadcastReceiver{

		private Context registeredContext;

		public void startListening(Context context){
			// Remembers the context so that stopListening unregisters from that same context.
			registeredContext = context;
			context.registerReceiver(this, new IntentFilter(INTENT_LOCATION_POSTED));
		}

		public void stopListening(){
			// Does nothing when not registered, so stopListening may be called more than once.
			if(registeredContext != null){
				registeredContext.unregisterReceiver(this);
				registeredContext = null;
			}
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			Location loc = intent.getParcelableExtra("location");
			onLocationPosted(loc);
		}

		public abstract void onLocationPosted(Location location);

	}

}
