/*
 * Keeps EngageSocialService bound while the fragment is started and runs logout on behalf of the
 * host activity. onStart binds and onStop unbinds, and the serviceIsBound flag stops a second
 * unbind. The host is held as ICallback only while attached. logout() needs a live service
 * connection. On success it clears the Facebook session, saved login and cached friends before
 * reporting back; on failure it only reports.
 */
package com.elvotec.engage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;

public class LogoutWorkerFragment  extends Fragment{
    private static final String TAG = LogoutWorkerFragment.class.getSimpleName();

    public interface ICallback{
        void onLoggingOut();
        void onLogoutComplete();
        void onLogoutFailure();
    }
    private boolean serviceIsBound = false;
    private MyServiceConnection<EngageSocialService> socialConnection = new MyServiceConnection<EngageSocialService>();

    private ICallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its service connection alive while the
        // activity is recreated on configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ICallback, or this cast throws ClassCastException.
        callback = (ICallback)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a logout result arriving between activities is not sent to a destroyed
        // host; the result handler checks for null.
        callback = null;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");
        bindServices();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
        unbindServices();
    }


    private void bindServices() {
        serviceIsBound = true;

        getActivity().bindService(new Intent(getActivity(), EngageSocialService.class),
                socialConnection,
                Context.BIND_AUTO_CREATE);
    }
    private void unbindServices() {
        if (serviceIsBound) {
            getActivity().unbindService(socialConnection);
            serviceIsBound = false;
        }
    }

    /** Log out of auth server and Facebook, and clear the saved login and cached friends */
    public void logout() {
        // If the service is not yet connected, the call only logs a warning and no callback fires.
        if (!socialConnection.serviceConnected()){
            Log.w(TAG, "Auth or Social service not connected");
        }
        else{
            callback.onLoggingOut();

            AuthenticationManager.logout(getActivity(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message resultMessage) {
                    switch (resultMessage.what) {
                        case AuthenticationManager.LOGOUT_SUCCESS: {
                            // success: log out of Facebook
                            socialConnection.getService().getFacebookManager().logout();
                            Profile.saveLoginInfo(null);
                            EngageFriendService.clearCachedFriends();

                            if(callback != null) {
                                // Unbinding here resets serviceIsBound, so the later unbind in
                                // onStop is skipped.
                                unbindServices();
                                callback.onLogoutComplete();
                            }
                            break;
                        }
                        case AuthenticationManager.LOGOUT_FAILURE: {
                            if(callback != null)  callback.onLogoutFailure();
                            break;
                        }
                        default:
                            // Any result code other than success or failure is treated as a
                            // programming error.
                            throw new IllegalStateException("Unknown logout response condition");
                    }

                    return false;
                }
            });
        }
    }
}
