/*
 * Tracks a sync through syncInProgress, a main-thread timeout and the counters in TripSyncManager.
 * startSyncTripsWithHUD arms the timeout and pushes the request. The receiver hands the HUD's
 * answer to postTrips, which cancels the timeout and starts one POST per trip. The last POST
 * answer calls finishSync, the only place that clears syncInProgress and sends onFinishedSync. The
 * receiver is registered from onCreate to onDestroy, so answers are only received between them.
 */
package com.elvotec.mobilesdk.tripviewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.EngageWebClientRequest;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.IEngageWebClientCallback;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Syncs the trips held on the HUD to the web account, and deletes trips from it.
 *
 * A sync asks the HUD for its trips over the HUD link (a TripSyncMessage request on the object
 * channel). The HUD's answer arrives as the broadcast TripSyncMessage.INTENT with the message in
 * extra "message", and each trip in it is posted to the web (POST /me/trips.json with trip_id and
 * trip_data). The web answers 409 for a trip it already has or had, which counts as synced and is
 * not reported. Each posted trip gives onPostedTrip and each failed post onErrorSyncTrip; the sync
 * ends with onFinishedSync(true) when no post failed. With no HUD connected, no login, or no answer
 * from the HUD within SYNC_TIMEOUT_MS, it ends with onFinishedSync(false).
 * How the HUD keeps its trips and how the web knows the ones it has isn't visible from the callers:
 * this is the least sync they need. Every callback goes to all global ITripSyncCallbacks, on the
 * main thread.
 */
public abstract class TripService extends EngageSdkService {
    private static final String TAG = TripService.class.getSimpleName();
    private static final String URL_TRIP_FORMAT = "/me/trips/%s.json";
    /**
     * 30000 ms is 30 s, counted from when the request is pushed.
     */
    static final long SYNC_TIMEOUT_MS = 30000;

    private final Class<? extends HUDConnectivityService> hudServiceClass;
    private HUDConnectivityService hudSrvc;

    /**
     * CopyOnWriteArrayList lets a callback add or remove listeners while the list is being looped
     * over; the running loop keeps the old snapshot.
     */
    private final List<ITripSyncCallback> globalCallbacks = new CopyOnWriteArrayList<ITripSyncCallback>();
    private final TripSyncManager tripSyncManager = new TripSyncManager();
    /**
     * Bound to the main looper, so the timeout runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by startSyncTripsWithHUD and cleared only by finishSync. The receiver reads it to
     * drop late answers.
     */
    private boolean syncInProgress;

    private ServiceConnection hudServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            hudSrvc = ((HUDConnectivityService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "HUD service disconnected");
            hudSrvc = null;
        }
    };

    private BroadcastReceiver hudTripsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An answer that comes after the sync ended is dropped.
            if (syncInProgress) {
                // The extra holds the serialized HUD message. Its data bytes are the
                // TripSyncMessage text, decoded with the platform default charset.
                HUDConnectivityMessage msg = new HUDConnectivityMessage(intent.getByteArrayExtra("message"));
                // postTrips takes the parsed result as a map of trip id to trip data.
                tripSyncManager.postTrips(TripSyncMessage.parse(new String(msg.getData())));
            }
        }
    };

    private Runnable hudAnswerTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "The HUD did not answer the trips request");
            // Ends the sync as failed. An answer the HUD sends after this is dropped, because
            // syncInProgress is now false.
            tripSyncManager.finishSync(false);
        }
    };

    public TripService(Class<? extends HUDConnectivityService> hudServiceClass) {
        super();
        this.hudServiceClass = hudServiceClass;
    }

    @Override
    public List<ServiceDependency> getDependentServices() {
        List<ServiceDependency> deps = new ArrayList<ServiceDependency>();
        // Whether the HUD service is connected is read at each call.
        deps.add(new ServiceDependency(hudServiceClass, hudServiceConnection, hudSrvc != null));
        return deps;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(hudTripsReceiver, new IntentFilter(TripSyncMessage.INTENT));
    }

    @Override
    public void onDestroy() {
        // The pending timeout is removed first, so it can't run after the service is gone.
        handler.removeCallbacks(hudAnswerTimeout);
        unregisterReceiver(hudTripsReceiver);
        unbindDependentServices();
        // Unbinding doesn't call onServiceDisconnected, so the reference is cleared here.
        hudSrvc = null;
        super.onDestroy();
    }

    public void addGlobalTripSyncCallback(ITripSyncCallback callback) {
        globalCallbacks.add(callback);
    }

    /** A callback may remove itself while it is being called. */
    public void removeGlobalTripSyncCallback(ITripSyncCallback callback) {
        globalCallbacks.remove(callback);
    }

    public boolean syncInProgress() {
        return syncInProgress;
    }

    public TripSyncManager getTripSyncManager() {
        return tripSyncManager;
    }

    public class TripSyncManager {
        /**
         * Counts the POST answers still awaited; the answer that brings it to zero ends the sync.
         */
        private int pendingPosts;
        /**
         * Stays true unless some POST answered with neither 201 nor 409.
         */
        private boolean allPosted;

        public void startSyncTripsWithHUD() {
            // If any check fails, the sync ends at once with onFinishedSync(false), and no timeout
            // is armed.
            if (hudSrvc == null || hudSrvc.getConnectionState() != HUDStateUpdateListener.HUD_STATE.CONNECTED
                    || !AuthenticationManager.isLoggedIn()) {
                Log.w(TAG, "Cannot sync trips: HUD not connected or user not logged in");
                finishSync(false);
                return;
            }
            // Set before the push, so the receiver accepts the answer.
            syncInProgress = true;
            // Armed before the push. postTrips or finishSync removes it.
            handler.postDelayed(hudAnswerTimeout, SYNC_TIMEOUT_MS);

            HUDConnectivityMessage msg = new HUDConnectivityMessage();
            msg.setSender(TripService.class.getCanonicalName());
            msg.setIntentFilter(TripSyncMessage.REQUEST_INTENT);
            // getBytes uses the platform default charset, the same one the receiver uses to decode
            // the answer.
            msg.setData(TripSyncMessage.composeRequest().getBytes());
            hudSrvc.push(msg, HUDConnectivityService.Channel.OBJECT_CHANNEL);
        }

        public void deleteTrip(String tripId) {
            new EngageWebClient(new IEngageWebClientCallback() {
                @Override
                public void onConnectionFinished(EngageWebResponse response) {
                    for (ITripSyncCallback cb : globalCallbacks) {
                        // Only HTTP 200 counts as deleted. Each global callback gets the result,
                        // and the sync state is left unchanged.
                        if (response.mResponseCode == HttpURLConnection.HTTP_OK) cb.onDeletedTrip();
                        else cb.onErrorSyncTrip(response);
                    }
                }
            }).sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.DELETE, String.format(URL_TRIP_FORMAT, tripId),
                    AuthenticationManager.getUserInfo().getAccessToken(), null);
        }

        private void postTrips(Map<String, String> trips) {
            // Cancelled first: once the HUD has answered, the sync waits for the web answers, with
            // no time limit.
            handler.removeCallbacks(hudAnswerTimeout);
            Log.d(TAG, "The HUD holds " + trips.size() + " trips");
            // Set to the trip count before any request starts, so early answers can't reach zero
            // too soon.
            pendingPosts = trips.size();
            allPosted = true;
            // With no trips, no POST will answer, so the sync must end here; the loop below then
            // does nothing.
            if (trips.isEmpty()) {
                finishSync(true);
            }
            for (Map.Entry<String, String> trip : trips.entrySet()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("trip_id", trip.getKey());
                params.put("trip_data", trip.getValue());
                new EngageWebClient(new IEngageWebClientCallback() {
                    @Override
                    public void onConnectionFinished(EngageWebResponse response) {
                        // 201 means a new trip. 409 skips both callbacks but still counts down.
                        // Example: 3 trips answering 201, 409 and 500 give one onPostedTrip, one
                        // onErrorSyncTrip and then onFinishedSync(false).
                        if (response.mResponseCode == HttpURLConnection.HTTP_CREATED) {
                            for (ITripSyncCallback cb : globalCallbacks) cb.onPostedTrip(response);
                        } else if (response.mResponseCode != HttpURLConnection.HTTP_CONFLICT) {
                            Log.w(TAG, String.format("Web returned HTTP %d posting a trip", response.mResponseCode));
                            allPosted = false;
                            for (ITripSyncCallback cb : globalCallbacks) cb.onErrorSyncTrip(response);
                        }
                        // Decremented for every answer whatever its code, so the sync ends only
                        // after all the POSTs have answered.
                        if (--pendingPosts == 0) {
                            finishSync(allPosted);
                        }
                    }
                }).sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.POST, TripListManager.URL_TRIPS,
                        AuthenticationManager.getUserInfo().getAccessToken(), params);
            }
        }

        private void finishSync(boolean success) {
            // Removed here too, so a sync ended by a failed check or by postTrips leaves no
            // timeout pending.
            handler.removeCallbacks(hudAnswerTimeout);
            syncInProgress = false;
            // Every global callback gets onFinishedSync, even for a sync that never started.
            for (ITripSyncCallback cb : globalCallbacks) cb.onFinishedSync(success);
        }
    }
}
