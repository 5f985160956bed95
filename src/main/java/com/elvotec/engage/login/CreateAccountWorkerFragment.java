/*
 * A UI-less fragment, kept across configuration changes, that sends account requests to
 * AuthenticationManager and passes outcomes to the host's ICallback. callback is set in onAttach
 * and cleared in onDetach, so an outcome that arrives while no activity is attached is dropped.
 * Only account creation, password change and connection errors are passed on; the other auth
 * events do nothing.
 */
package com.elvotec.engage.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elvotec.engage.Constants;
import com.elvotec.engage.Profile;
import com.elvotec.engage.gcm.GcmManager;
import com.elvotec.mobilesdk.engageweb.AuthResponse;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.IAuthenticationManagerCallback;

public class CreateAccountWorkerFragment extends Fragment {

	public static interface ICallback {
		void onAccountCreated();
		void onPasswordChanged();
		void onFailure(String message);
	}

	private static final String TAG = CreateAccountWorkerFragment.class.getSimpleName();
	
	private ICallback callback;

    private IAuthenticationManagerCallback authCallback = new IAuthenticationManagerCallback() {
        
        @Override
        public void onLogin(AuthResponse ar) {
        }
        
        @Override
        public void onAuthConnectionError(AuthResponse ar) {
        	if( callback != null ) {
        		callback.onFailure(ar.getErrorMsg());
        	}
        }

		@Override
		public void onAccountCreated(AuthResponse ar) {
            // Login info is saved before the null check, so it is kept even when no activity is
            // attached.
            Profile.saveLoginInfo( AuthenticationManager.getUserInfo() );
    		if( callback != null ) {
    			callback.onAccountCreated();
    		}
		}

		@Override
		public void onChangedPassword(AuthResponse ar) {
    		if( callback != null ) {
    			callback.onPasswordChanged();
    		}
		}

		@Override
		public void onFacebookLogin(AuthResponse ar) {

		}
		
		@Override
		public void onLoginThirdParty(String accessToken) {
			
		}

		@Override
		public void onUserPrefChanged(AuthResponse ar) {
			
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ICallback, or this cast throws ClassCastException.
		callback = (ICallback)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the auth callback it owns, alive while the activity is
        // recreated.
        setRetainInstance(true);
    }
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	public void createAccount( String firstName, String lastName, String email, String pwd ) 
	{
		// Sends the current GCM registration id, which is null when registration was skipped or
		// failed.
		AuthenticationManager.createEngageAccount(getActivity(), authCallback, 
				Constants.ENGAGE_CLIENT_ID, Constants.ENGAGE_CLIENT_SECRET, 
				firstName, lastName, email, pwd, GcmManager.getRegistrationId() );
	}
	
    public void changePassword( String oldPass, String newPass) 
	{
		AuthenticationManager.changePassword(getActivity(), authCallback, oldPass, newPass);
	}
}
