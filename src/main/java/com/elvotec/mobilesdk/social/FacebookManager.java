/*
 * Links the Facebook SDK session to the social service. login opens a session from a token string,
 * logout closes and clears the session, and share posts one stat to the web backend and answers
 * through the service's share acknowledgement. init must run before login, because login uses the
 * button and the status callback that init stores. After a successful login, and after any logout,
 * the current phone state is pushed to the HUD if it is connected.
 */
package com.elvotec.mobilesdk.social;

import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.elvotec.mobilesdk.PhoneStateListener;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.EngageWebClientRequest;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.IEngageWebClientCallback;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;
import com.elvotec.mobilesdk.social.facebook.FacebookLoginCallback;
import com.elvotec.mobilesdk.social.facebook.FacebookUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

	//Constants
	private static final String TAG = FacebookManager.class.getSimpleName();
	public static final String FB_ESSENTIAL_PERMISSIONS = "email";
	/**
	 * init applies these to the login button, so logins started from the button ask for these read
	 * permissions.
	 */
	public static final String[] FB_READ_PERMISSIONS = {FB_ESSENTIAL_PERMISSIONS, "user_about_me", "user_friends", "user_birthday", "user_location", "user_photos"};
	public static final String[] FB_PUBLISH_PERMISSIONS = {"publish_actions"};
	private static final String URL_FACEBOOK_SHARE = "/trips/share.json";

	//Member vars
	private LoginButton facebookLoginButton;
	/**
	 * login and the callback inside it use the callback both to report events and to hand session
	 * tracking back to the button.
	 */
	private FacebookLoginCallback facebookLoginButtonCallback;

	private SocialService socialService;

	/* package */FacebookManager(SocialService socialSrvc) {
		socialService = socialSrvc;
	}

	/**
	 * Must be called before login, which uses both stored references.
	 */
	public void init(LoginButton fbLoginButton, FacebookLoginCallback statusCallback) {
		facebookLoginButton = fbLoginButton;
		facebookLoginButtonCallback = statusCallback;

		facebookLoginButton.setReadPermissions(FB_READ_PERMISSIONS);
	}

	/**
	 * Replaces any active session with one opened from fbToken. onLoginAttempt is reported first,
	 * then onLoginComplete or onLoginFailure from the session callback.
	 */
	public void login(String fbToken) {

		// Notify listeners that the login attempt is in progress
		facebookLoginButtonCallback.onLoginAttempt();

		// First clear any active session
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}

		// Prevent the login button from managing the session state
		facebookLoginButton.setSessionStatusCallback(null);

		//create an access token from the passed-in string
		AccessToken token = AccessToken.createFromExistingAccessToken(fbToken,
				null,
				null,
				null,
				null);

		//create a new session, register callback and have it open with given token
		Session s = new Session(socialService.getApplicationContext());
		// The new session is made active before it opens, so later getActiveSession calls, such as
		// the one in logout, find it.
		Session.setActiveSession(s);
		// Opens with the token built above, whose other arguments were passed as null, so no
		// expiry or permissions are attached to it.
		s.open(token, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState sessionState, Exception e) {
				// OPENED completes the login. A failed open gives the button back its session and
				// reports the failure; other states are ignored.
				if(sessionState == SessionState.CLOSED_LOGIN_FAILED) {
					// The callback is handed back to the button on failure as well, so the button
					// tracks the session again after a rejected token.
					facebookLoginButton.setSessionStatusCallback(facebookLoginButtonCallback);
					facebookLoginButtonCallback.onLoginFailure(e != null ? e.getMessage() : "Facebook login failed");
				}
				if(sessionState == SessionState.OPENED) {
					// Register the login button with this session such that it knows how to listen/control its state
					facebookLoginButton.setSessionStatusCallback(facebookLoginButtonCallback);

					facebookLoginButtonCallback.onLoginComplete(session.getAccessToken());

					//if we are connected, propagate state immediately
					if(socialService.hudSrvc.getConnectionState() == HUDStateUpdateListener.HUD_STATE.CONNECTED) {
						// Sends the phone state with the new login right away instead of waiting.
						PhoneStateListener.sendCurrentPhoneState(socialService);
					} // End - If

				} // End - Facebook active session State Opened callback
			}
		});
	}

	/**
	 * Clears the Facebook login whether or not a session is open, and leaves no active session.
	 */
	public void logout() {
			Log.d(TAG, "Clearing Facebook SDK login session");

			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				session.closeAndClearTokenInformation();
				Session.setActiveSession(null);
			} else {
				// With no opened session, a fresh session is set as active only so that
				// closeAndClearTokenInformation can clear any cached token; the active slot is
				// then emptied again.
				Session newSession = new Session(socialService.getApplicationContext());
				Session.setActiveSession(newSession);
				newSession.closeAndClearTokenInformation();
				Session.setActiveSession(null);
			}

		//if we are connected, propagate state immediately
		if(socialService.hudSrvc.getConnectionState() == HUDStateUpdateListener.HUD_STATE.CONNECTED) {
			PhoneStateListener.sendCurrentPhoneState(socialService);
		} // End - If
	}

	/**
	 * Shares exactly one stat. The first non-null field, in the order distance, altitude, speed,
	 * vertical, air, activity, sets share_type and the stat type. For example, stats with both
	 * allTimeDistance and allTimeMaxSpeed set send only total_distance. The result comes later
	 * through sendShareAckMessage.
	 */
	public void share(final SocialStatsMessage.SocialStats stats, Location location) {
		// When no user is logged in, nothing is sent and no acknowledgement is sent.
		if(!(AuthenticationManager.isLoggedIn())) {
			Log.w(TAG, "Cannot send facebook share, user is not logged in (user info null)");
			return;
		}

		//craft payload
		Map<String, String> payload = new HashMap<String, String>();
		FacebookUtils.STAT_TYPE type;
		// Numeric stats are pairs of a value and a timestamp; String.valueOf turns the value, of
		// whatever type, into text.
		Pair<?, Long> statValue = null;
		Pair<String, Long> activityValue = null;

		if(stats.allTimeDistance != null) {
			statValue = stats.allTimeDistance;
			payload.put("share_type", "total_distance");
			type = FacebookUtils.STAT_TYPE.MAX_DIST;
		}
		else if(stats.allTimeMaxAltitude != null) {
			statValue = stats.allTimeMaxAltitude;
			payload.put("share_type", "max_altitude");
			type = FacebookUtils.STAT_TYPE.MAX_ALT;
		}
		else if(stats.allTimeMaxSpeed != null) {
			statValue = stats.allTimeMaxSpeed;
			payload.put("share_type", "max_speed");
			type = FacebookUtils.STAT_TYPE.MAX_SPEED;
		}
		else if((stats.allTimeVertical != null)) {
			statValue = stats.allTimeVertical;
			payload.put("share_type", "total_vert");
			type = FacebookUtils.STAT_TYPE.MAX_VERT;
		}
		else if((stats.allTimeAir != null)) {
			statValue = stats.allTimeAir;
			payload.put("share_type", "max_air_time");
			type = FacebookUtils.STAT_TYPE.MAX_AIR;
		}
		else if(stats.sportsActivity != null) {
			activityValue = stats.sportsActivity;
			payload.put("share_type", "trip");
			type = FacebookUtils.STAT_TYPE.ACTIVITY;
		}
		else {
			// Reached when every field above is null. The exception goes to the caller instead of
			// becoming a failure acknowledgement.
			throw new UnsupportedOperationException("Unrecognized stat type: " + stats.toString());
		}

		if(statValue != null) {
			payload.put("value", String.valueOf(statValue.first));
			payload.put("timestamp", String.valueOf(statValue.second));
		}
		else if(activityValue != null) {
			payload.put("activity_type", activityValue.first);
			payload.put("timestamp", String.valueOf(activityValue.second));
		}
		// Location is optional; without it the latitude and longitude keys are left out.
		if(location != null) {
			payload.put("location_lat", String.valueOf(location.getLatitude()));
			payload.put("location_long", String.valueOf(location.getLongitude()));
		}
		payload.put("user_interaction", "0");
		payload.put("selected_networks", "facebook");

		// The callback captures this copy and uses it to store the returned post under the right
		// stat type.
		final FacebookUtils.STAT_TYPE finalType = type;
		EngageWebClient client = new EngageWebClient(new IEngageWebClientCallback() {
			@Override
			public void onConnectionFinished(EngageWebResponse response) {
				//handle timeout
				if(response.mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
					Log.w(TAG, "Timeout sending facebook share.");
					socialService.sendShareAckMessage(false, "Facebook connection timeout");
				}
				//handle error
				else if(response.mResponseCode != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, String.format("Error sending facebook share. Received HTTP %d with content: %s", response.mResponseCode, response.mResponseString));
					try {
						JSONObject jsonObj = new JSONObject(response.mResponseString);
						String error;
						// Uses "error" if it is present, otherwise "error_description". If neither
						// is present, or the body is not JSON, the catch reports the code and the
						// raw body, e.g. "Error 500: <body>".
						if(jsonObj.has("error"))         error = jsonObj.getString("error");
						else                                      error = jsonObj.getString("error_description");
						socialService.sendShareAckMessage(false, error);
					} catch (JSONException e) {
						socialService.sendShareAckMessage(false, String.format("Error %d: %s", response.mResponseCode, response.mResponseString));
					}
					//Notify
					Log.e(TAG, "Could not complete facebook share: " + response.mResponseString);
				}
				//success
				else {
					try {
						//unpack response
						JSONObject jsonObj = new JSONObject(response.mResponseString);
						// Old like data for this stat type is cleared before the new fb_id and
						// share_msg are saved.
						FacebookUtils.clearPrevLikes(socialService, finalType); //if we have a new stat, clear old like data from this stat type
						FacebookUtils.saveSocialStatMeta(socialService, new FacebookUtils.SocialStatMeta(finalType, jsonObj.getString("fb_id"), jsonObj.getString("share_msg"), 0L));
						//Notify
						socialService.sendShareAckMessage(true, jsonObj.getString("share_msg"));
						Log.d(TAG, "Facebook share was successful");
					} catch (JSONException e) {
						// A 200 reply that is not JSON, or lacks fb_id or share_msg, is reported
						// as a failed share.
						String errMsg = "Could not parse Facebook share JSON response: " + response.mResponseString;
						Log.e(TAG, errMsg);
						socialService.sendShareAckMessage(false, errMsg);
					}
				}
		}});


		Log.d(TAG, "Sending facebook share: " + payload.toString());
		// Authenticated with the logged-in user's access token; the callback above runs when the
		// connection finishes.
		client.sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.POST, URL_FACEBOOK_SHARE, AuthenticationManager.getUserInfo().getAccessToken(), payload);
}

} // End - FacebookManager class
