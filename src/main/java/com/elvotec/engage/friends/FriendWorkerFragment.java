/*
 * Sends accept, reject and unfriend requests through FriendManager on behalf of MainActivity and
 * routes their results to MainActivity's UI fragment. It retains its instance across activity
 * recreation, so a request started before a configuration change can still report back. Results
 * arriving while no activity is attached are dropped. On success it asks the friend service to
 * fetch fresh data, and on either error form it notifies the UI fragment.
 */
package com.elvotec.engage.friends;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.elvotec.engage.MainActivity;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.friends.FriendManager;
import com.elvotec.mobilesdk.friends.FriendService;
import com.elvotec.mobilesdk.friends.User;

public class FriendWorkerFragment extends Fragment implements FriendManager.OnUserRelationshipUpdated {
    
    private final static String TAG = FriendWorkerFragment.class.getSimpleName();
    
    /**
     * Contract that the fragment returned by MainActivity.getUiFragment must implement; the casts
     * in the result callbacks fail otherwise.
     */
    interface ICallback {
        public void onErrorUpdatingFriendship();
        public FriendService getFriendService();
    }
    // Useful reference to MainActivity instance variable
    private MainActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance lets pending FriendManager requests keep this same listener
        // across activity recreation.
        setRetainInstance(true);
        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires this fragment to be attached only to MainActivity.
        mActivity = (MainActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so result callbacks arriving between detach and reattach are ignored rather than
        // reaching a destroyed activity.
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }
    
    /**
     * Assumes that the user has been sent a friendship request
     * @param user
     */
    public void acceptFriendship(User user) {
        // This fragment is passed as the result listener, so outcomes return through the onError
        // and onUserRelationshipUpdated methods below.
        FriendManager.acceptFriendship(getActivity(), this, user);
    }
    
    /**
     * Assumes that the user has been sent a friendship request
     * @param user
     */
    public void rejectFriendship(User user) {
        FriendManager.rejectFriendship(getActivity(), this, user);
    }
    
    /**
     * Assumes that the user is your friend
     * @param user
     */
    public void unfriend(User user) {
        FriendManager.unfriend(getActivity(), this, user);
    }

    // * * * * * * * * * * * * * * * * * * * * * * * *
    // FriendManager.OnUserRelationshipUpdated
    // * * * * * * * * * * * * * * * * * * * * * * * *
    
    @Override
    public void onError(String error) {
        if (mActivity != null) {
            ICallback callback = (ICallback)mActivity.getUiFragment();
            callback.onErrorUpdatingFriendship();
        }
    }

    @Override
    public void onError(EngageWebResponse err) {
        if (mActivity != null) {
            ICallback callback = (ICallback)mActivity.getUiFragment();
            callback.onErrorUpdatingFriendship();
        }
    }

    @Override
    public void onUserRelationshipUpdated(FriendManager.USER_ACTION action) {
        if (mActivity != null) {
            ICallback callback = (ICallback)mActivity.getUiFragment();
            FriendService friendService = callback.getFriendService();
            // With no friend service available, the refresh is skipped for this update.
            if (friendService != null) {
                Log.v(TAG, "User relationship updated, fetching latest friend data");
                friendService.triggerFetchFriends();
            }
        }
    }
}
