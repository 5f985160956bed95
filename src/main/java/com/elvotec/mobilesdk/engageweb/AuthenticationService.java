/*
 * Android service that handles Engage account creation, login, password change, user-info
 * publishing and logout by forwarding each call to the static AuthenticationManager. Instance
 * methods pass the service itself along with the caller's IAuthenticationManagerCallback, through
 * which results are reported. Static members reach AuthenticationManager's shared state directly,
 * so login status, user info and the OAuth2 URL are available without a running service instance.
 * The service holds no state of its own.
 */
package com.elvotec.mobilesdk.engageweb;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.elvotec.mobilesdk.EngageSdkService;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AuthenticationService extends EngageSdkService {
    public static final int LOGOUT_SUCCESS = 0;
    public static final int LOGOUT_FAILURE = 1;
    private static final String TAG = AuthenticationService.class.getSimpleName();

    public AuthenticationService() {
    }

    @Override
    public List<ServiceDependency> getDependentServices() {
        // Returns null rather than an empty list to declare no dependent services.
        return null;
    }

    public static boolean isLoggedIn() {
        return AuthenticationManager.isLoggedIn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if it is killed; the intent is
        // ignored, so starting the service triggers no work.
        return START_STICKY;
    }

    public void createEngageAccount(IAuthenticationManagerCallback caller,
                                    final String clientId, final String clientSecret, final String firstName, final String lastName,
                                    final String email, final String passwd, final String gcmRegistrationId) {

        AuthenticationManager.createEngageAccount(this, caller, clientId, clientSecret, firstName,
                lastName, email, passwd, gcmRegistrationId);
    }

	public void loginToEngage(IAuthenticationManagerCallback caller,
							  final String clientId, final String clientSecret, final String username,
							  final String passwd, final String gcmRegistrationId) {
		AuthenticationManager.loginToEngage(this, caller, clientId, clientSecret, username,
				passwd, gcmRegistrationId);
	}

	/**
	 * Overload that logs in with tokens already obtained elsewhere, so no client credentials or
	 * password are passed.
	 */
	public void loginToEngage(IAuthenticationManagerCallback caller,
							  String accessToken, String accessTokenType, long accessTokenExpiry, String refreshToken) {
		AuthenticationManager.loginToEngage(this, caller, accessToken, accessTokenType, accessTokenExpiry,refreshToken);
	}

	/**
	 * Static so a caller can build the authorization URL before binding to the service; may throw
	 * UnsupportedEncodingException.
	 */
	public static String getOauth2Url(String clientId, String clientSecret, String redirectUri) throws UnsupportedEncodingException {
		return AuthenticationManager.getOauth2Url(clientId, clientSecret,redirectUri);
	}

    public void loginToEngageThirdParty(IAuthenticationManagerCallback caller, String clientId, String clientSecret, String uri, String code) {
        AuthenticationManager.loginToEngageThirdParty(this, caller, clientId, clientSecret, uri, code);
    }

    public void publishChangedUserInfo(IAuthenticationManagerCallback caller) {
        AuthenticationManager.publishChangedUserInfo(this, caller);
    }

	public void changePassword(IAuthenticationManagerCallback caller,
			final String oldPassword, final String newPassword) {
		AuthenticationManager.changePassword(this, caller, oldPassword,
				newPassword);
	}

    public static UserInfo getUserInfo() {
        return AuthenticationManager.getUserInfo();
    }

    public static void setUserInfo(UserInfo aUserInfo) {
        AuthenticationManager.setUserInfo(aUserInfo);
    }


	public void logout()
	{
        Log.d(TAG, "LOGOUT");
		// The callback marks every response as handled and discards it, so this overload reports
		// no result.
		AuthenticationManager.logout(this, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return true;
			}
		});
		// User info is cleared right after the logout request is passed on, whatever result the
		// manager later reports.
		setUserInfo(null);
	}

    /**
     * This overload passes the caller's callback to receive the result and does not clear the user
     * info itself.
     */
    public void logout(Handler.Callback responseCallback) {
       AuthenticationManager.logout(this, responseCallback);
    }

}
