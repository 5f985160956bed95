package com.elvotec.engage.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.ProgressDialogFragment;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.tripviewer.ITripListQueryCallback;
import com.elvotec.mobilesdk.tripviewer.ITripSyncCallback;
import com.elvotec.mobilesdk.tripviewer.Run;
import com.elvotec.mobilesdk.tripviewer.Trip;
import com.elvotec.mobilesdk.tripviewer.TripListManager;
import com.elvotec.mobilesdk.tripviewer.TripMeta;
import com.elvotec.mobilesdk.tripviewer.UserBest;

import java.util.List;

/**
 * A retained worker fragment.
 *
 * It retains its internal state (in particular, the results from the trip query), and is responsible for
 * querying trips and relaying the results to the UI fragment of the containing activity.
 */
public class ActivitiesWorkerFragment extends Fragment {
    private static final String TAG = ActivitiesWorkerFragment.class.getSimpleName();
    private TripListManager tripListManager;
    ProgressDialogFragment progressDialog;
    private EngageTripService tripSrvc;

    private MainActivity containingActivity;

    // Cache local so that if the user navigates away then back, we don't have to re-fetch the data.
    private List<Trip> trips;
    private TripMeta tripMeta;
    private List<Run> runs;

    /**
     * The UI fragment of MainActivity must implement this, since every relay casts to it.
     */
    public interface ICallback extends ITripListQueryCallback {
        /** Called once a trip has been successfully deleted */
        public void onTripDeleted();

        /** Called by worker fragment once it's ready to accept queries */
        public void onWorkerReady();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The connection arrives asynchronously, and tripSrvc stays null until then, so a delete
        // confirmed before that does nothing. Bound through the application context, so each
        // activity this retained fragment attaches to renews one binding that onDestroy releases.
        activity.getApplicationContext().bindService(new Intent(activity, EngageTripService.class),
                tripServiceConnection, Context.BIND_AUTO_CREATE);

        // The host must be a MainActivity, or this cast throws.
        this.containingActivity = (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Retained, so tripListManager and the cached trips, meta and runs survive the activity
        // being recreated.
        setRetainInstance(true);

        // Initially the trip data is not available
        // Create the Data Manager with a callback to this fragment
        tripListManager = new TripListManager(tripListCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point the activity's UI fragment is expected to exist, because onWorkerReady is
        // called on it without a null check.
        super.onActivityCreated(savedInstanceState);
        // Fragments are attached after the call to onAttach so it should now be non-null
        ((ICallback)containingActivity.getUiFragment()).onWorkerReady();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so query results arriving while detached are dropped instead of sent to a gone
        // activity.
        containingActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbind from the trip service, bound in onAttach, whether or not it is connected
        getActivity().getApplicationContext().unbindService(tripServiceConnection);
        Log.d(TAG, "onDestroy()");
    }

    // Intercept query callback for accessing the UI attached fragment
    private ITripListQueryCallback tripListCallback = new ITripListQueryCallback() {
        @Override
        public void onGotUserBest(UserBest userBest) {
            // Each relay is dropped while detached. The list, meta and runs are cached only when
            // they are delivered, so results that arrive while detached are not cached either.
            if (containingActivity != null) {
                ((ITripListQueryCallback) containingActivity.getUiFragment()).onGotUserBest(userBest);
            }
        }

        @Override
        public void onGotTripMeta(TripMeta tripMeta) {
            if (containingActivity != null) {
                ActivitiesWorkerFragment.this.tripMeta = tripMeta;
                ((ITripListQueryCallback) containingActivity.getUiFragment()).onGotTripMeta(tripMeta);
            }
        }

        @Override
        public void onGotTripList(List<Trip> aTrips) {
            if (containingActivity != null) {
                trips = aTrips;
                ((ITripListQueryCallback) containingActivity.getUiFragment()).onGotTripList(trips);
            }
        }

        @Override
        public void onGotRun(Run run) {
            if (containingActivity != null) {
                ((ITripListQueryCallback) containingActivity.getUiFragment()).onGotRun(run);
            }
        }

        @Override
        public void onGotAllRuns(List<Run> someRuns) {
            if (containingActivity != null) {
                ActivitiesWorkerFragment.this.runs = someRuns;
                ((ITripListQueryCallback) containingActivity.getUiFragment()).onGotAllRuns(someRuns);
            }
        }

        @Override
        public void onError(EngageWebResponse engageWebResponse) {
            if (containingActivity != null) {
                ((ITripListQueryCallback) containingActivity.getUiFragment()).onError(engageWebResponse);
            }
        }
    };

    // Inline code for callback executed once a trip is deleted
    private ITripSyncCallback tripDeletedCallback = new ITripSyncCallback() {
        @Override
        public void onDeletedTrip() {
            // The callback is global on the service, so it removes itself to handle only this one
            // delete. The UI is told only while an activity is attached.
            if (tripSrvc != null) {
                tripSrvc.removeGlobalTripSyncCallback(this);
                if (containingActivity != null) {
                    ((ICallback) containingActivity.getUiFragment()).onTripDeleted();
                }
                removeProgressDialog();
            }
        }

        @Override
        public void onErrorSyncTrip(EngageWebResponse aEngageWebResponse) {
            // The error is passed to the UI, while an activity is attached, and the dialog is
            // closed whether or not the service is still bound.
            if (tripSrvc != null) {
                tripSrvc.removeGlobalTripSyncCallback(this);
            }
            if (containingActivity != null) {
                ((ICallback)containingActivity.getUiFragment()).onError(aEngageWebResponse);
            }
            removeProgressDialog();
        }

        @Override
        public void onPostedTrip(EngageWebResponse aEngageWebResponse) {
            // Ignore, only interested in delete event.
        }

        @Override
        public void onFinishedSync(boolean allDone) {
            // Also ignore
        }
    };

    /*
    *  Cache trip data
    */
    public void fetchTripList(boolean flushCache) {
        // With flushCache the list is always queried again. Otherwise a cached list is handed to
        // the UI at once, within this call.
        if (flushCache) {
            trips = null;
        }
        if (trips != null) {
            ((ITripListQueryCallback) containingActivity.getUiFragment()).onGotTripList(trips);
        }
        else {
            // The result comes back through tripListCallback.onGotTripList.
            tripListManager.getTripList();
        }
    }

    public void fetchTripMetadata(String tripId) {
        tripMeta = null; // Releases reference to existing tripMeta to save some memory!
        // getCachedTripMeta returns null until onGotTripMeta stores the new result.
        tripListManager.getTripMetaData(tripId);
    }

    public TripMeta getCachedTripMeta() {
        return tripMeta;
    }

    public void fetchTripRuns(String tripId, int size) {
        // getCachedRuns returns null until onGotAllRuns arrives. The size is sent as text, for
        // example 20 as "20".
        runs = null;
        tripListManager.getAllRuns(tripId, String.valueOf(size));
    }

    public List<Run> getCachedRuns() {
        return runs;
    }

    public void deleteTrip(final String tripid) {

        Log.d(TAG, "Delete trip: " + tripid);

        // show() throws BadTokenException when the activity's window is gone; it is logged, and no
        // dialog appears.
        try{
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.delete_trip_dialog_title)
        .setMessage(R.string.delete_trip_dialog_desc)
        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "OK");

                if (tripSrvc != null)
                {
                    // Registered before the delete starts so the completion callback cannot be
                    // missed.
                    tripSrvc.addGlobalTripSyncCallback(tripDeletedCallback);

                    tripSrvc.getTripSyncManager().deleteTrip(tripid);

                    // Shown through the child fragment manager, so the dialog belongs to this
                    // retained fragment.
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    progressDialog = ProgressDialogFragment.newInstance("Please Wait", "Deleting Trip...", false);
                    progressDialog.show(ft, "trip_delete_dialog");
                }
            }
        })
        .setNegativeButton(R.string.dialog_cancel, null)
        .show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "Caught BadTokenException, possibly parent activity has died:");
            e.printStackTrace();
        }
    }

    private void removeProgressDialog() {
        // Can be called when no dialog is showing; both delete outcomes call it. A dialog removed
        // with this fragment, when the screen was left, is not dismissed again.
        if (progressDialog != null) {
            if (progressDialog.isAdded()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }


    /*
     * Connection to the Local Service
     */
    private ServiceConnection tripServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast to EngageSdkService.LocalBinder, which assumes the service runs
            // in this process.
            tripSrvc = (EngageTripService)((EngageSdkService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "Trip service disconnected");
            // With tripSrvc null, confirmed deletes do nothing.
            tripSrvc = null;
        }
    };

}
