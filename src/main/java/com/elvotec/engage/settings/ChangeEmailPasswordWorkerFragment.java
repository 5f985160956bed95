/*
 * Runs email and password changes against AuthenticationManager in a retained fragment with no
 * view, and forwards each outcome to the attached activity through ICallback. An email change
 * takes two steps: changeEmail logs in with the stored email and the given password, then onLogin
 * sets the new email on the shared UserInfo and publishes it, and onUserPrefChanged reports
 * success. A password change is a single changePassword call, answered by onChangedPassword. A
 * connection error puts back the saved old email if one was saved, then passes the error message
 * on.
 */
package com.elvotec.engage.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.elvotec.engage.Constants;
import com.elvotec.engage.Profile;
import com.elvotec.engage.gcm.GcmManager;
import com.elvotec.mobilesdk.engageweb.AuthResponse;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.IAuthenticationManagerCallback;
import com.elvotec.mobilesdk.engageweb.UserInfo;

/**
 * In charge of sitting out screen rotates as well as being the middle man
 * between AuthenticationManager callbacks and the "callback" for this fragment
 * which is typically the SettingsChangeEmail or SettingsChangePassword activity.
 */
public class ChangeEmailPasswordWorkerFragment extends Fragment implements IAuthenticationManagerCallback {
    private static final String TAG = ChangeEmailPasswordWorkerFragment.class.getSimpleName();

    private ICallback callback;
    private String oldEmail = null;
    private String newEmail = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its pending request fields across configuration changes such as
        // rotation, so a response that arrives after the activity is recreated still finds this
        // object.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement ICallback, or this cast throws ClassCastException. The
        // field is reassigned on every attach so that results reach the current activity instance.
        callback = (ICallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared while no activity is attached. The handlers that report results check for null,
        // so a result arriving in that gap is still logged and saved, but no screen is told.
        callback = null;
    }

    public void changeEmail(String newEmail, String password) {
        // Kept so that onAuthConnectionError can restore it on the shared UserInfo if the publish
        // fails after onLogin has already switched the email.
        oldEmail = AuthenticationManager.getUserInfo().getEmail();
        this.newEmail = newEmail;

        // verify password first by logging in with password and old email

        AuthenticationManager.loginToEngage(getActivity(), this, Constants.ENGAGE_CLIENT_ID,
                Constants.ENGAGE_CLIENT_SECRET, oldEmail, password, GcmManager.getRegistrationId());
    }


    /**
     * A single call; its result comes back in onChangedPassword or onAuthConnectionError.
     */
    public void changePassword(String oldPassword, String newPassword) {
        AuthenticationManager.changePassword(getActivity(), this, oldPassword, newPassword);

    }

    @Override
    public void onAccountCreated(AuthResponse ar) {}

    @Override
    public void onLogin(AuthResponse ar) {
        Log.i(TAG, "Verified password for an email change");

        UserInfo ui = AuthenticationManager.getUserInfo();
        // Saves the profile as the login returned it, before the email is changed.
        Profile.saveLoginInfo(ui);

        // password successfully verified. now changing to new email address
        ui.setEmail(newEmail);

        // Publishes the shared UserInfo, which now carries newEmail, with this fragment as the
        // listener for the outcome.
        AuthenticationManager.publishChangedUserInfo(getActivity(), this);
    }

    @Override
    public void onFacebookLogin(AuthResponse ar) {}

    @Override
    public void onChangedPassword(AuthResponse ar) {
        Log.i(TAG, "Password changed");
        Profile.saveLoginInfo(AuthenticationManager.getUserInfo());

        if (callback != null)
            callback.onPasswordChanged();

    }

    @Override
    public void onAuthConnectionError(AuthResponse ar) {
        Log.i(TAG, "Error changing email or password: " + ar.getErrorMsg());
        // This handler also serves password-change failures. Only changeEmail sets oldEmail, so
        // the restore below runs only after an email attempt. Example: old a@x, new b@y, publish
        // fails: the UserInfo email goes back to a@x, is saved, and oldEmail is cleared.
        newEmail = null;

        if (oldEmail != null) {
            AuthenticationManager.getUserInfo().setEmail(oldEmail);
            Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
            oldEmail = null;
        }

        if (callback != null)
            callback.onError(ar.getErrorMsg());
    }

    @Override
    public void onLoginThirdParty(String accessToken) {}

    @Override
    public void onUserPrefChanged(AuthResponse ar) {
        Log.i(TAG, "Email changed");
        // Persists the UserInfo that onLogin already switched to the new email.
        Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
        newEmail = null;

        if (callback != null)
            callback.onEmailChanged();
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface ICallback {
        void onEmailChanged();
        void onPasswordChanged();
        void onError(String message);
    }

}
