/*
 * Does background work for the host activity. It asks a TripListManager for the user's trips and
 * reduces them to a trip count and a count of distinct places. It also downloads and caches the
 * user's profile picture. Results go back through ICallback, which the hosting activity must
 * implement. The callback is set on each attach and cleared on detach, and setRetainInstance keeps
 * the manager and cached bitmap across activity recreation.
 */
package com.elvotec.engage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.tripviewer.ITripListQueryCallback;
import com.elvotec.mobilesdk.tripviewer.Run;
import com.elvotec.mobilesdk.tripviewer.Trip;
import com.elvotec.mobilesdk.tripviewer.TripListManager;
import com.elvotec.mobilesdk.tripviewer.TripMeta;
import com.elvotec.mobilesdk.tripviewer.UserBest;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrawerWorkerFragment extends Fragment implements ITripListQueryCallback {

    private static final String TAG = DrawerWorkerFragment.class.getSimpleName();

    public interface ICallback {
        void onActivityStatsReceived(int trips, int locations);

        void onGotUserImage(Bitmap bmp);
    }

    private ICallback callback;
    private TripListManager tripListManager = new TripListManager(this);
    private Bitmap userImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps userImage cached and the TripListManager alive when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement ICallback.
        this.callback = (ICallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that results arriving while detached are dropped; onGotTripList and
        // onPostExecute both check for null.
        this.callback = null;
    }

    public void fetchActivityStats() {
        // The stats are not returned here; they arrive through onGotTripList, because the manager
        // was created with this fragment as its callback.
        tripListManager.getTripList();
    }

    public void fetchUserImage(final UserInfo userInfo) {
        // A cached image is delivered at once, so the picture is downloaded at most once per
        // successful fetch for this retained instance.
        if (userImage != null) {
            callback.onGotUserImage(userImage);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    String url = userInfo.getPicture();
                    Log.d(TAG, "Fetching user image from: " + url);
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(url).openStream()) {
                        Bitmap initialBitmap = BitmapFactory.decodeStream(in);
                        bitmap = Utils.createProfilePic(initialBitmap, getActivity());
                    } catch (Exception e) {
                        Log.e(TAG, "Error fetching user image: " + e.getMessage());
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // On failure the cache stays empty and no callback fires, so a later call
                    // retries the download.
                    if (bitmap != null) {
                        userImage = bitmap;
                        if (callback != null) {
                            callback.onGotUserImage(userImage);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onGotUserBest(UserBest userBest) {
    }

    @Override
    public void onGotTripList(List<Trip> tripList) {
        if (callback != null) {
            // Counts distinct places, using the resort name when it is non-empty and the city
            // otherwise. For example, trips at resort "A", resort "A" and city "B" give 3 trips
            // and 2 locations.
            Set<String> locations = new HashSet<>();
            for (Trip t : tripList) {
                if (!TextUtils.isEmpty(t.trip_resort)) {
                    locations.add(t.trip_resort);
                } else {
                    locations.add(t.trip_city);
                }
            }
            callback.onActivityStatsReceived(tripList.size(), locations.size());
        }
    }

    @Override
    public void onGotTripMeta(TripMeta tripMeta) {

    }

    @Override
    public void onGotRun(Run run) {

    }

    @Override
    public void onGotAllRuns(List<Run> runs) {

    }

    /**
     * Errors and the other query results are ignored, so on failure the host gets no stats
     * callback.
     */
    @Override
    public void onError(EngageWebResponse engageWebResponse) {

    }

}
