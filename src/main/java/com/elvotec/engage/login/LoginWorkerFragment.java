/*
 * A retained fragment with no UI that carries out login so the work survives recreation of the
 * host activity. When attached, it binds EngageSocialService through the application context. Once
 * that service is fully connected, it hands the host's Facebook button and the Facebook callback
 * to the service's Facebook manager. Email and password login and Facebook login both go through
 * AuthenticationManager with loginCallback, which decides whether to also log into Facebook, ask
 * for an Engage password, complete, or fail. Each outcome reaches the host through ICallback,
 * which is null while detached, so results arriving then are dropped.
 */
package com.elvotec.engage.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elvotec.engage.Constants;
import com.elvotec.engage.Profile;
import com.elvotec.engage.gcm.GcmManager;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.mobilesdk.engageweb.AuthResponse;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.IAuthenticationManagerCallback;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.social.facebook.FacebookLoginCallback;

import java.net.HttpURLConnection;

public class LoginWorkerFragment extends Fragment {
	private static final String TAG = LoginWorkerFragment.class.getSimpleName();
	
	// Callback to host activity
	private ICallback callback;
	// True once bindServices has run; unbindServices releases the binding
	private boolean serviceBound;
	
	// Social service connection
	private MyServiceConnection<EngageSocialService> socialConnection = new MyServiceConnection<EngageSocialService>() {
		@Override
		public void onServiceFullyConnected() {
			initFacebookManager();
		}
	};
	
	// Facebook callback defined and instantiated, but not initiated until social service is bound
	private FacebookLoginCallback facebookLoginCallback;
	/**
	 * Casts the host to ICallback, so the activity must implement it, and builds a new Facebook
	 * callback bound to that activity. The host calls this on every onCreate, so after recreation
	 * both the callback and the Facebook callback refer to the new activity.
	 */
	public void initFacebookLoginCallback(Activity activity) {
		callback = (ICallback) activity;
		facebookLoginCallback = new FacebookLoginCallback(activity) {
			@Override
			public void onLoginAttempt() {
				// Log event to Google Analytics
	    		EasyTracker.getInstance(getActivity()).send(MapBuilder
	        		    .createEvent(Constants.GA_EVENT_CATEGORY.LOGIN.toString(), 
	        		    			 "Facebook Login",
	        		              	 null, 
	        		              	 null)
	        		    .build());
			};
			@Override
			public void onLoginComplete(String newFacebookAccessToken) {
				// If Engage is not yet logged in, the Facebook token is exchanged for an Engage
				// login whose result arrives in loginCallback.onFacebookLogin. If Engage is
				// already logged in, the stored user info is saved and reported as complete.
				if (!AuthenticationManager.isLoggedIn()) {
		    		Log.d(TAG, "All FB permissions granted, logging in with Engage...");
		    		AuthenticationManager.loginToEngageWithFacebook(getActivity(), loginCallback, newFacebookAccessToken, 
		    				Constants.ENGAGE_CLIENT_ID, Constants.ENGAGE_CLIENT_SECRET, GcmManager.getRegistrationId());
		    		
		    		// Mark as logging in
    				if (callback != null) {
    					callback.onLoggingIn();
    				}
    			} else {
    				Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
    				
    				// Mark as complete
    				if (callback != null) {
    					callback.onLoginComplete(AuthenticationManager.getUserInfo());
    				}
    			}
			}
			@Override
			public void onLoginFailure(String message) {
				if (callback != null) {
					callback.onLoginFailure(message);
				}
			}
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The service is bound only once an activity is available, since getActivity() supplies
		// the application context used for the bind.
		bindServices();
	}
	
	private void initFacebookManager() {
		Log.i(TAG, "init facebook manager");
		// Depends on callback being set by initFacebookLoginCallback before the service finishes
		// connecting.
		socialConnection.getService().getFacebookManager()
			.init(callback.getFacebookButton(), facebookLoginCallback);
	}
	
	// Handles Engage authentication results and forwards them to the host activity
	private IAuthenticationManagerCallback loginCallback = new IAuthenticationManagerCallback() {
    	
    	@Override
        public void onAccountCreated(AuthResponse response) {}
    	
        @Override
        public void onLogin(AuthResponse response) {
        	// With no social service bound, no Facebook login can follow, so the Engage login
        	// completes on its own.
        	if (!socialConnection.serviceConnected()) {
        		Log.w(TAG, "Social service not connected - onLogin()");
        		Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
        		if (callback != null) {
        			callback.onLoginComplete(AuthenticationManager.getUserInfo());
        		}
        	} else {
        		// Check if Facebook login is required
	        	String fbAccessToken = AuthenticationManager.getUserInfo().getFacebookAccessToken();
	        	// A Facebook login is needed only when Engage returned a Facebook token and there
	        	// is no active Facebook session, or the active one is closed. In every other case
	        	// the Engage login completes immediately.
	        	if (fbAccessToken != null && 
	        			(Session.getActiveSession() == null || Session.getActiveSession().isClosed())) {
	        		Log.d(TAG, "Manual Facebook login with EngageWeb-provided access token");
	        		// The login continues in the Facebook manager, while onLoggingIn keeps the
	        		// host's progress dialog up.
	        		socialConnection.getService().getFacebookManager().login(fbAccessToken);
	        		
	        		// Mark as logging in
	        		if (callback != null) {
	        			callback.onLoggingIn();
	        		}
	        	} else {
	        		// Mark as complete
	        		Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
    				if (callback != null) {
    					callback.onLoginComplete(AuthenticationManager.getUserInfo());
    				}
	        	}
        	}
        }
        
        @Override
        public void onFacebookLogin(AuthResponse response) {
        	Log.d(TAG, "logged in with facebook");
        	
        	// HTTP 201 Created marks a new account made from the Facebook login, so the host is
        	// asked for an Engage password. Any other code is treated as an account that is
        	// already connected.
        	if (response.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
        		Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
        		// Show "reconnect with" page
        		if (callback != null) {
        			callback.onEngagePasswordRequired(AuthenticationManager.getUserInfo());
        		}
        	} else {
        		Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
        		// Already connected
        		if (callback != null) {
        			callback.onLoginComplete(AuthenticationManager.getUserInfo());
        		}
        	}
        }
        
        @Override
        public void onChangedPassword(AuthResponse response) {}
        @Override
        public void onLoginThirdParty(String s) {}
        @Override
        public void onUserPrefChanged(AuthResponse response) {}
        @Override
        public void onAuthConnectionError(AuthResponse response) {
        	// Report to log
        	Log.w(TAG, String.format("Login Error: HTTP %d: %s", response.getResponseCode(), response.getErrorMsg()));
        	// Log event to Google Analytics, while an activity is attached to give the tracker
        	if (getActivity() != null) {
        		EasyTracker.getInstance(getActivity()).send(MapBuilder
        			    .createEvent(Constants.GA_EVENT_CATEGORY.LOGIN.toString(), 
        			    			 "Login Error",
        			              	 String.format("HTTP %d: %s", response.getResponseCode(), response.getErrorMsg()), 
        			              	 null)
        			    .build());
        	}
        	
			// Ensure Facebook session is closed
        	if (socialConnection.serviceConnected()) {
        		socialConnection.getService().getFacebookManager().logout();
        	}
			// Report failure to host activity
			if (callback != null) {
				callback.onLoginFailure(response.getErrorMsg());
			}
        }
    };
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the callback stops results from reaching a detached activity. The next host
		// sets it again through initFacebookLoginCallback.
		callback = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained across configuration changes, a pending authentication
		// result still lands in this instance and then reaches the new host.
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With a retained instance, onDestroy runs only when the fragment is really discarded, not
		// on rotation, so the service stays bound across recreation.
		unbindServices();
	}
	
	// Bind and unbind services
	private void bindServices() {
		Log.d(TAG, "Binding Services");
		// The flag is set before bindService is called, regardless of whether the bind succeeds.
		serviceBound = true;
		getActivity().getApplicationContext().bindService(
				new Intent(getActivity().getApplicationContext(), EngageSocialService.class), 
				socialConnection, 
				Context.BIND_AUTO_CREATE);
	}
	private void unbindServices() {
		// Unbinds once bound, connected or not, using the same application context the bind used.
		if (serviceBound) {
			getActivity().getApplicationContext().unbindService(socialConnection);
		}
	}
	
	public Session.StatusCallback getFacebookSessionCallback() {
		// The Facebook login callback also serves as the Session.StatusCallback. It is null until
		// initFacebookLoginCallback has run.
		return facebookLoginCallback;
	}
	
	public void login(String email, String password) {
		// Empty input is rejected with IllegalArgumentException before any callback is notified or
		// any request is made.
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("Email and password must be non-empty");
		}
		
		// Login to engage (and Facebook if successful)
	    if (callback != null) {
	    	// The host shows its progress dialog before the request starts, so a result cannot
	    	// arrive before the dialog exists.
	    	callback.onLoggingIn();
	    }
		AuthenticationManager.loginToEngage(
				getActivity(),
				loginCallback, 
				Constants.ENGAGE_CLIENT_ID, 
				Constants.ENGAGE_CLIENT_SECRET, 
				email, 
				password, 
				GcmManager.getRegistrationId());
		
		// Log event to Google Analytics
		EasyTracker.getInstance(getActivity()).send(MapBuilder
	    		    .createEvent(Constants.GA_EVENT_CATEGORY.LOGIN.toString(), 
	    		    			 "Engage Login",
	    		              	 null, 
	    		              	 null)
	    		    .build());
	}
	
	public interface ICallback {
		LoginButton getFacebookButton();
		void onLoggingIn();
		void onEngagePasswordRequired(UserInfo userInfo);
		void onLoginComplete(UserInfo userInfo);
		void onLoginFailure(String message);
	}
}
