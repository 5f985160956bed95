/*
 * Abstract background service that polls the friend web call every 30 seconds while a user is
 * logged in and buddy tracking is on. It merges each delta into a process-wide static cache and
 * broadcasts the merged map within the app. Online friends that have locations are also pushed to
 * the HUD when it is connected. Polling starts only once bindDependentServices invokes its
 * callback, and it runs on fetchFriendsHandler, where DoPeriodicFromWebRunnable reschedules itself
 * after each run. The service is its own fetch listener, and clients read the cache statically or
 * through FriendUpdateBroadcastReceiver.
 */
package com.elvotec.mobilesdk.friends;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.elvotec.connect.messages.BuddyInfoMessage;
import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FriendService extends EngageSdkService implements FriendManager.OnFetchFriendsListener {

    // time period in ms between fetching new friend data from Engage Web
    private final static int FRIEND_FETCH_PERIOD_MS = 30 * 1000; // 30 seconds


    /**
     * Action of the broadcast sent after every successful fetch; setPackage limits delivery to
     * this app's package.
     */
    public final static String INTENT_NEW_FRIEND_DATA = "com.elvotec.engage.NEW_FRIEND_DATA";
    private final static String INTENT_NEW_FRIEND_DATA_EXTRA = "friend_data";

    private static final String TAG = FriendService.class.getSimpleName();

    // manager to periodically poll for new data
    private Handler fetchFriendsHandler = new Handler();

    // epoch timestamp (seconds) to use as a base for delta updates
    private static int friendsTimestampSec = 0;

    /**
     * hudServiceClass names the HUD service to bind as a dependency; subclasses supply the
     * concrete class.
     */
    public FriendService(Class<? extends HUDConnectivityService> hudServiceClass) {
        this.hudServiceClass = hudServiceClass;
    }


    @Override
    public List<ServiceDependency> getDependentServices() {
        List<ServiceDependency> deps = new ArrayList<ServiceDependency>();
        // The HUD service is the only dependency, given with its connection; the third argument is
        // whether a HUD service reference is currently held.
        deps.add(new ServiceDependency(hudServiceClass, hudConnection, hudSrvc != null));
        return deps;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Running without a login is treated as an error: the service refuses to start rather than
        // waiting for one.
        if (!AuthenticationManager.isLoggedIn()) {
            throw new IllegalStateException("No user logged in, FriendService should not be running");
        }

        bindDependentServices(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // start polling for new friend data
                Log.i(TAG, "Starting friend data polling...");
                // The first fetch goes through the handler queue; later fetches are scheduled by
                // the runnable itself.
                fetchFriendsHandler.post(fetchFromWebRunnable);
                return false;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop polling for new friend data
        Log.i(TAG, "Stopping friend data polling...");
        unbindDependentServices();
        // Removing the queued runnable ends the polling chain, since each run only schedules the
        // next one.
        fetchFromWebRunnable.stopPeriodicCallbacks();
    }


    public void triggerFetchFriends() {
        Log.d(TAG, "manual fetching friends...");
        // Removing the pending run first keeps a single chain; the immediate run then schedules
        // the next one 30 seconds later, so the period restarts from now.
        fetchFromWebRunnable.stopPeriodicCallbacks();
        fetchFriendsHandler.post(fetchFromWebRunnable);
    }
   
    // cache of the latest friend data, available to outside callers
    private static Map<User.RELATIONSHIP, Collection<User>> friends = null;
    
    /**
     * Callers get a read-only view of the map, but the collections and User objects inside it are
     * the live cached ones. The result is null until the first fetch completes or after
     * clearCachedFriends.
     */
    public static Map<User.RELATIONSHIP, Collection<User>> getCachedFriends() {
    	return friends == null ? null : Collections.unmodifiableMap(friends);
    }
    
    public static void clearCachedFriends() {
    	// Resetting the timestamp to 0 makes the next fetch ask for everything instead of a delta,
    	// matching the emptied cache.
    	friendsTimestampSec = 0;
    	friends = null;
    }


    //.--------------------.
    //| Delegates.         |
    //'--------------------'

    @Override
    public void onFetchFriendsFinished(int timestamp, Map<User.RELATIONSHIP, Collection<User>> friends) {
        // save off this timestamp so we can make delta requests in the future
        friendsTimestampSec = timestamp;

        // The parameter friends shadows the static cache field, so the code below names
        // FriendService.friends explicitly when it wants the merged map.
        mergeFriendData(friends);

        // broadcast the merged friend data
        Intent intent = new Intent(INTENT_NEW_FRIEND_DATA);
        intent.setPackage(getPackageName());
        Bundle bundle = new Bundle();
        // The merged cache is broadcast, not the delta; the cast requires that map to be
        // Serializable.
        bundle.putSerializable(INTENT_NEW_FRIEND_DATA_EXTRA, (Serializable)FriendService.friends);
        intent.putExtras(bundle);
        this.sendBroadcast(intent);

        // give friend data to HUD if it is connected
        if (AuthenticationManager.isLoggedIn() && AuthenticationManager.getUserInfo().isBuddyTrackingEnabled()
                && hudSrvc != null && hudSrvc.getConnectionState() == HUDStateUpdateListener.HUD_STATE.CONNECTED) {
            // Here friends is the parameter, so the HUD receives only the users from this delta,
            // not the whole cache.
            updateHudFriendsData(friends);
        }
    }
	/**
	 * Both error forms are dropped; the runnable keeps its schedule whether or not the fetch
	 * succeeded.
	 */
	@Override
	public void onError(EngageWebResponse errResponse) {
		// ignored here; polling continues
	}
	@Override
	public void onError(String errMsg) {
		// ignored here; polling continues
	}


    //.--------------------.
    //| Private.           |
    //'--------------------'
    private Class<? extends HUDConnectivityService> hudServiceClass;
    /**
     * Set and cleared by hudConnection, and null whenever the HUD service is not bound;
     * onFetchFriendsFinished checks it before sending.
     */
    private HUDConnectivityService hudSrvc;
    private ServiceConnection hudConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            hudSrvc = ((HUDConnectivityService.LocalBinder)service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            hudSrvc = null;
        }
    };
    // runnable to make a web call for new friend data
    private class DoPeriodicFromWebRunnable implements Runnable {
        @Override
        public void run() {
            // When nobody is logged in no request is made, but the runnable still reschedules, so
            // polling resumes after a later login.
            if (AuthenticationManager.isLoggedIn()) {
                // request an update (call will fail silently if no connectivity)
                Log.d(TAG, "fetching friends...");
                // The fetch is asynchronous and its result arrives in onFetchFriendsFinished,
                // which moves friendsTimestampSec forward for the next run; a failed precondition
                // just reaches the ignored onError.
                FriendManager.fetchFriends(FriendService.this, FriendService.this, friendsTimestampSec);
                
                // stop if buddy tracking gets turned off
                if(!AuthenticationManager.getUserInfo().isBuddyTrackingEnabled())
                {
                	Log.i(TAG, "Buddy tracking disabled, stopping FriendService");
                	// The tracking flag is checked after the request is sent, so one last fetch
                	// still goes out; returning skips the reschedule and ends the chain.
                	stopSelf();
                	return;
                }
            }

            // call me again after the period
            startPeriodicCallbacks();
        }

        public void startPeriodicCallbacks() {
            // Posts the same runnable instance that stopPeriodicCallbacks removes, so the two stay
            // paired.
            fetchFriendsHandler.postDelayed(fetchFromWebRunnable, FRIEND_FETCH_PERIOD_MS);
        }

        public void stopPeriodicCallbacks() {
            fetchFriendsHandler.removeCallbacks(fetchFromWebRunnable);
        }
    };
    private DoPeriodicFromWebRunnable fetchFromWebRunnable = new DoPeriodicFromWebRunnable();

    /**
     * Merges a delta into the cache by user id. Every cached user is indexed, and each new user
     * replaces the entry with the same id, inheriting its userProfile if it has none. The map is
     * then rebuilt with a list for every RELATIONSHIP. Users absent from the delta keep their old
     * state; nothing leaves the cache except through clearCachedFriends.
     */
    private void mergeFriendData(Map<User.RELATIONSHIP, Collection<User>> newData) {

    	if (friends == null) {
    		// On the first fetch the delta map itself becomes the cache, skipping the rebuild that
    		// gives every relationship a list.
    		friends = newData;
    	}
    	else {
        	SparseArray<User> allOldFriends = new SparseArray<User>();
        	for (Collection<User> friendList : friends.values()) {
        		for (User f : friendList) {
        			allOldFriends.put(f.id, f);
        		}
        	}

        	// Updates do not have the same UserProfile subobject, so add that in if needed
        	for (Collection<User> newFriendData : newData.values()) {
        		for (User f : newFriendData) {
        			// For example, cached id 7 is FRIEND with a profile, and the delta has id 7 as
        			// FRIEND_REMOVED without one: the merged cache holds id 7 only under
        			// FRIEND_REMOVED, with the old profile.
        			if (f.userProfile == null && allOldFriends.get(f.id) != null) {
        				f.userProfile = allOldFriends.get(f.id).userProfile;
        			}
        			allOldFriends.put(f.id, f);
        		}
        	}

        	friends = new HashMap<User.RELATIONSHIP, Collection<User>>();
        	for (User.RELATIONSHIP rel : User.RELATIONSHIP.values()) {
        		friends.put(rel, new ArrayList<User>());
        	}

        	// SparseArray iterates by ascending key, so each rebuilt list is ordered by user id.
        	for (int i = 0; i < allOldFriends.size(); i++) {
        		final User f = allOldFriends.valueAt(i);
        		friends.get(f.relationship).add(f);
        	}
    	}
    }

    //.--------------------.
    //| Helpers for sending HUD the data.
    //'--------------------'
    private void updateHudFriendsData(Map<User.RELATIONSHIP, Collection<User>> friendDelta) {
        // send only friends that are online with location data
        Collection<User> friends = friendDelta.get(User.RELATIONSHIP.FRIEND);

        List<BuddyInfoMessage.BuddyInfo> friendInfo = new ArrayList<BuddyInfoMessage.BuddyInfo>();

        // Only ONLINE users that have a location are sent, and the location time goes out in
        // milliseconds as getTime returns it.
        for(User f : friends) {
            if(f.state == User.STATE.ONLINE &&
                    f.location != null) {
                friendInfo.add(new BuddyInfoMessage.BuddyInfo(f.id,
                        f.firstName + " " + f.lastName,
                        f.location.getLatitude(),
                        f.location.getLongitude(),
                        f.location.getTime()));
            }
        }

        // Nothing is pushed when no friend qualifies.
        if(!friendInfo.isEmpty()) {
            Log.d(TAG, String.format("Sending %d Friend update(s) to HUD, no updates to send.", friendInfo.size()));
            sendHudFriendData(friendInfo);
        } else {
            Log.d(TAG, "Skipping sending Friend update to HUD, no updates to send.");
        }
    }
    private void sendHudFriendData(List<BuddyInfoMessage.BuddyInfo> friendInfo) {
        // Friends location messages
        HUDConnectivityMessage msg  = new HUDConnectivityMessage();
        msg.setSender(FriendService.class.getCanonicalName());
        // The message carries this filter string and the sender's class name alongside the bytes
        // of the composed BuddyInfoMessage.
        msg.setIntentFilter("RECON_FRIENDS_LOCATION_UPDATE");
        BuddyInfoMessage message    = new BuddyInfoMessage();
        msg.setData(message.compose(friendInfo).getBytes());
        // hudSrvc must be non-null here; the only path to this call runs after
        // onFetchFriendsFinished has confirmed a connected HUD.
        hudSrvc.push(msg, HUDConnectivityService.Channel.OBJECT_CHANNEL);
    }
    /**
     * Base receiver for clients: subclasses implement onReceiveFriendUpdate and call
     * startListening and stopListening around their own lifetime.
     */
    public static abstract class FriendUpdateBroadcastReceiver extends BroadcastReceiver {

        private Context registeredContext;

        /**
         * Remembers the context so that stopListening unregisters from the same one.
         */
        public void startListening(Context context) {
            registeredContext = context;
            // Only the app's own FriendService, holding the private permission, is heard.
            context.registerReceiver(this, new IntentFilter(FriendService.INTENT_NEW_FRIEND_DATA),
                    EngageSdkService.PERMISSION_PRIVATE, null);
        }
        /**
         * A second call does nothing, because the remembered context is cleared after
         * unregistering.
         */
        public void stopListening() {
            if (registeredContext != null) {
                registeredContext.unregisterReceiver(this);
                registeredContext = null;
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            @SuppressWarnings("unchecked")
            Map<User.RELATIONSHIP, Collection<User>> friends = (Map<User.RELATIONSHIP, Collection<User>>)
                    data.getSerializable(INTENT_NEW_FRIEND_DATA_EXTRA);
            // onReceive is final so the unchecked cast of the extra happens in one place;
            // subclasses receive the merged map, or null if the extra is absent.
            onReceiveFriendUpdate(friends);
        }

        abstract public void onReceiveFriendUpdate(Map<User.RELATIONSHIP, Collection<User>> friends);
    }
}
