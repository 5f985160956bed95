/*
 * Receives share requests from the HUD as broadcasts, queues the parsed stats, and shares each one
 * once a trip sync with the HUD finishes successfully; if the sync or a share fails, it pushes a
 * failure ack back to the HUD. It binds the HUD connectivity and trip services through
 * getDependentServices. When the trip service's own dependencies are bound, it registers the
 * global sync callback. The queue is shared by the receiver that fills it, the HUD state listener
 * that empties it on CONNECTING or DISCONNECTED, and the callback that drains it after every
 * finished sync. onCreate registers the receiver and listener, and onDestroy undoes them in
 * reverse.
 */
package com.elvotec.mobilesdk.social;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.PhoneStateListener;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;
import com.elvotec.mobilesdk.tripviewer.ITripSyncCallback;
import com.elvotec.mobilesdk.tripviewer.TripService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class SocialService extends EngageSdkService {
	static final String TAG = SocialService.class.getSimpleName();
	/**
	 * Text of every failure ack, sent both when the sync fails and when a share throws.
	 */
	private static final String HUD_SYNC_FAIL_ERROR = "Facebook post failed";

	/**
	 * Concrete classes passed to the constructor, so the subclass decides which services get
	 * bound.
	 */
	private Class<? extends HUDConnectivityService> hudServiceClass;
	private Class<? extends TripService> tripServiceClass;
		
	/**
	 * Created on first use by getFacebookManager.
	 */
	private FacebookManager facebookManagerSingleton;
	
	/**
	 * Stats waiting for the next finished sync; only the broadcast receiver adds to it.
	 */
	private List<SocialStatsMessage.SocialStats> pendingStatsToShare = new LinkedList<SocialStatsMessage.SocialStats>();
	
	/**
	 * Null until bound and again after a disconnect or onDestroy.
	 */
	HUDConnectivityService hudSrvc;
	TripService tripSrvc;
		
	private ServiceConnection hudServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SocialService.this.hudSrvc = ((HUDConnectivityService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.w(TAG, "HUD service disconnected");
			SocialService.this.hudSrvc = null;			
		}
	};
	
	private ServiceConnection tripServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The trip service hands back the generic EngageSdkService binder, so its service is
			// cast down to TripService.
			SocialService.this.tripSrvc = (TripService) ((EngageSdkService.LocalBinder)service).getService();
			//set complete() clause, then add global callback from there so that there is no race condition
			SocialService.this.tripSrvc.bindDependentServices(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					SocialService.this.tripSrvc.addGlobalTripSyncCallback(tripSyncCallback);
					// Shares that arrived before the trip service was bound are sent after a sync,
					// started now unless one already runs.
					if(!pendingStatsToShare.isEmpty() && !SocialService.this.tripSrvc.syncInProgress()) {
						SocialService.this.tripSrvc.getTripSyncManager().startSyncTripsWithHUD();
					}
					return false;
				}
			});			
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.w(TAG, "Trip service disconnected");
			SocialService.this.tripSrvc = null;
		}
	};
	
	private BroadcastReceiver socialBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SocialStatsMessage.INTENT)) {
				Log.i(TAG, "Received Facebook share request from HUD...");

				// the social stat object passed from the HUD
				HUDConnectivityMessage msg = new HUDConnectivityMessage(intent.getByteArrayExtra("message"));
				// The payload bytes are decoded with the platform default charset into the XML
				// that SocialStatsMessage.parse reads.
				SocialStatsMessage.SocialStats ss = SocialStatsMessage.parse(new String(msg.getData()));

				Log.d(TAG, "SocialStat received: " + ss.toString());

				// Queued before the branch so whichever sync finishes next shares it; two requests
				// that arrive during one sync are both shared when it ends.
				pendingStatsToShare.add(ss);
				// No sync is started here; the trip connection's callback starts one after binding
				// if the queue is non-empty.
				if(tripSrvc == null) {
					Log.d(TAG, "Trip service not bound, will sync trips and send Facebook share once it is");
				}
				else if(!tripSrvc.syncInProgress()) {
					Log.d(TAG, "Starting new trip sync, will send Facebook share on completion");
					tripSrvc.getTripSyncManager().startSyncTripsWithHUD();
				}
				else {
					Log.d(TAG, "Trip list sync already in progress, will send Facebook share on completion");
				}
			}
		}
	};
			
	HUDStateUpdateListener stateListener = new HUDStateUpdateListener() {
		@Override
		public void onHUDStateUpdate(HUDStateUpdateListener.HUD_STATE state) {
			switch(state) {
				case CONNECTED:
					//send current phone state to the HUD
				    PhoneStateListener.sendCurrentPhoneState(SocialService.this);
					break;
				case CONNECTING:
				case DISCONNECTED:
					// discard all pending share requests
					pendingStatsToShare.clear();
					break;
				default:
					// all other states can be ignored
					break;
			}
		}
	};
	
	private ITripSyncCallback tripSyncCallback = new ITripSyncCallback() {
		@Override
		public void onPostedTrip(EngageWebResponse response) {}

		@Override
		public void onFinishedSync(boolean success) {
			Log.d(TAG, "onFinishedSync, success: "+success);
			
			// On success each queued stat is shared with a null second argument, and no ack is
			// sent from here.
			if(success) {
				try {
					for(SocialStatsMessage.SocialStats ss : pendingStatsToShare)
						getFacebookManager().share(ss, null);
				}
                catch(Exception e) {
					// The first exception ends the loop, so later stats in the queue are not
					// tried; one failure ack goes out, and the queue is still cleared below.
					Log.e(TAG, "Could not complete facebook share: " + e.getMessage());
					sendShareAckMessage(false, HUD_SYNC_FAIL_ERROR);
				}
            }
			else if(!pendingStatsToShare.isEmpty()) {
				// A failure ack goes out only if something was waiting, so failed syncs with an
				// empty queue stay silent.
				Log.e(TAG, "Sync error syncing trips.");
				sendShareAckMessage(false, HUD_SYNC_FAIL_ERROR);
			}
			// Cleared on every path, so each request is tried at most once.
			pendingStatsToShare.clear();
		}

		@Override
		public void onErrorSyncTrip(EngageWebResponse response) {

			// Only logs; the queue is left for onFinishedSync to handle.
			Log.e(TAG, String.format("Web error %d syncing trips: %s", response.mResponseCode, response.mResponseString));
			
		}

		@Override
		public void onDeletedTrip() {};
	};

	public SocialService(Class<? extends HUDConnectivityService> hudServiceClass, Class<? extends TripService> tripServiceClass) {
		super();
		this.hudServiceClass = hudServiceClass;
		this.tripServiceClass = tripServiceClass;
	}
	
	@Override
	public List<ServiceDependency> getDependentServices() {
		List<ServiceDependency> deps = new ArrayList<ServiceDependency>();
		// The third argument reports whether the service is currently bound, judged by its
		// reference being non-null.
		deps.add(new ServiceDependency(hudServiceClass, hudServiceConnection, hudSrvc != null));
		deps.add(new ServiceDependency(tripServiceClass, tripServiceConnection, tripSrvc != null));
		return deps;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(socialBroadcastReceiver, new IntentFilter(SocialStatsMessage.INTENT));	
		stateListener.startListening(this);
	}

	@Override
	public void onDestroy() {
						
		// The callback is removed while tripSrvc is still set, before unbinding clears it.
		if(tripSrvc != null) {
			tripSrvc.removeGlobalTripSyncCallback(tripSyncCallback);
		}

		stateListener.stopListening(this);
		unregisterReceiver(socialBroadcastReceiver);

		unbindDependentServices();
		this.hudSrvc = null;
		this.tripSrvc = null;
		
		super.onDestroy();
	}
	
	public FacebookManager getFacebookManager() {
		if(facebookManagerSingleton == null)
			facebookManagerSingleton = new FacebookManager(this);
		return facebookManagerSingleton;
	}

	void sendShareAckMessage(boolean isSuccess, String message) {
		HUDConnectivityMessage msg = new HUDConnectivityMessage();
		msg.setSender(SocialService.class.getCanonicalName());
		// Routes the ack to SocialStatsAckMessage.INTENT on the HUD.
		msg.setIntentFilter(SocialStatsAckMessage.INTENT);
		
		String xmlMsg = SocialStatsAckMessage.compose(isSuccess, message);
		
		msg.setData(xmlMsg.getBytes());
		// hudSrvc must be bound here, because it is dereferenced without a null check.
		hudSrvc.push(msg, HUDConnectivityService.Channel.OBJECT_CHANNEL);
	}
}
