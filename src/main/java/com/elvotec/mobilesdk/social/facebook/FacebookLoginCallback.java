/*
 * Drives a Facebook session through login until it holds the email read permission and every
 * publish permission listed in FacebookManager, then hands the access token to a subclass. The
 * session calls call() on each state change. OPENED requests whichever permission is still
 * missing, email first and then publish. OPENED_TOKEN_UPDATED completes if email was granted, and
 * otherwise closes the session and reports failure. OPENING maps to onLoginAttempt and
 * CLOSED_LOGIN_FAILED to onLoginFailure.
 */
package com.elvotec.mobilesdk.social.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.elvotec.mobilesdk.social.FacebookManager;

import java.util.Arrays;

public abstract class FacebookLoginCallback implements Session.StatusCallback {

	private static final String TAG = FacebookLoginCallback.class.getSimpleName();
	/**
	 * Activity passed to every permission request this callback makes.
	 */
	private final Activity activity;

	/**
	 * Requests email only, and does nothing unless the session is non-null and open.
	 */
	private void requestEssentialPermissions(Session session) {
		if (session != null && session.isOpened()) {
			Log.d(TAG, "Requesting FB essential read permissions...");
			Session.NewPermissionsRequest newPermsRequest = new Session.NewPermissionsRequest(activity, "email");
			
			session.requestNewReadPermissions(newPermsRequest);
		}
	}

	private void requestPublishPermissions(Session session) {
		if (session != null && session.isOpened()) {
			Log.d(TAG, "Requesting FB publish permissions...");
			Session.NewPermissionsRequest newPermsRequest = new Session.NewPermissionsRequest(activity, FacebookManager.FB_PUBLISH_PERMISSIONS);
			session.requestNewPublishPermissions(newPermsRequest);
		}
	}

	public FacebookLoginCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void call(Session session, SessionState state, Exception exception) {
		Log.v(TAG, "Facebook callback, state: " + state);
		Log.i(TAG, "PERMISSIONS: " + session.getPermissions().toString());
		// Email is the only read permission the switch checks; completing from OPENED also needs
		// every publish permission.
		boolean hasEssentialRead = session.getPermissions().contains("email");
		boolean hasAllRead =	session.getPermissions().containsAll(Arrays.asList(FacebookManager.FB_READ_PERMISSIONS));
		boolean hasAllPub = session.getPermissions().containsAll(Arrays.asList(FacebookManager.FB_PUBLISH_PERMISSIONS));
		
		switch (state) {
		case OPENED:
			Log.i(TAG, "PERMISSIONS: " + session.getPermissions().toString());
			
			// Email is requested before publish, so a session lacking both gets only the email
			// request here.
			if (hasEssentialRead && hasAllPub) {
				Log.d(TAG, "All FB permissions granted, login complete.");
				onLoginComplete(session.getAccessToken());
			} else if (!hasEssentialRead) {
				requestEssentialPermissions(session);
			} else if (!hasAllPub) {
				requestPublishPermissions(session);
			}
			break;
		case OPENED_TOKEN_UPDATED:
			Log.i(TAG, "PERMISSIONS: " + session.getPermissions().toString());
			// After a permission update only email is checked, so completion here does not depend
			// on the publish permissions.
			if (hasEssentialRead) {
				onLoginComplete(session.getAccessToken());				
			} else {
				//email permission was not granted
				session.closeAndClearTokenInformation();
				String msg = "Email address permission is required for Facebook login";
				onLoginFailure(msg);
			}
			break;
		case OPENING:
			Log.d(TAG, "Facebook login attempt");
			onLoginAttempt();
			break;
		case CLOSED_LOGIN_FAILED:
			Log.w(TAG, "Facebook login failure :" + exception);
			session.closeAndClearTokenInformation();
			// Falls back to a fixed message when no exception was supplied.
			onLoginFailure(exception != null ? exception.getMessage() : "Facebook login failed");
			break;
		default:
			break;
		}
	}
	
	public abstract void onLoginComplete(String accessToken);
	public abstract void onLoginFailure(String msg);
	public abstract void onLoginAttempt();
}
