/*
 * Keeps the signed-in user in one static UserInfo field and wraps each account request to the web
 * API: registration, password login, stored-token login, oauth2-code login, Facebook login,
 * profile updates, password changes and logout. Most public request methods replace a null
 * callback with a no-op one, check connectivity, build a parameter map and hand it to an
 * EngageWebClient together with a private response handler. When a response arrives, the handler
 * first filters 408 and 503 through handleConnectionError. It then turns other failure codes into
 * an error AuthResponse, and on success usually parses the body into a new UserInfo through
 * setUserInfo before notifying the caller. The profile, password and logout calls read the access
 * token from the stored UserInfo, so they depend on an earlier successful login.
 */
package com.elvotec.mobilesdk.engageweb;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvotec.mobilesdk.EngageCrashManagerListener;
import com.elvotec.mobilesdk.utils.InternetUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class that manages authentication functionalities 
 * including new account creation, logging in and out, and
 * maintaining user info.
 * The most important methods exposed are,
 * 
 * createEngageAccount( .. , IAuthenticationManagerCallback, String, ...), that creates
 * new accounts through selected email address,
 * 
 * loginToEngage( * , IAuthenticationManagerCallback, String, ...), that is used for
 * logging in with email and password or with a stored access token,
 * 
 * loginToEngageThirdParty( * , IAuthenticationManagerCallback, ...), that exchanges
 * an oauth2 authorization code for an access token,
 * 
 * publishChangedUserInfo(* , IAuthenticationManagerCallback), that publishes
 * changed user info to web,
 *
 */

public class AuthenticationManager 
{
    
    /**
     * Private so the class cannot be instantiated from outside; all of its state and behaviour is
     * static.
     */
    private AuthenticationManager() { }
    
    /**
     * Shared login state for the whole process, where null means logged out. It is reassigned only
     * inside setUserInfo, which keeps the crash-report user id in step. isLoggedIn, getUserInfo,
     * the token-based requests and the stored-token login handler all read it.
     */
    private static UserInfo mUserInfo = null;
    
    private static final String TAG = AuthenticationManager.class.getSimpleName();
    
   	/**
   	 * Error text put in the AuthResponse when a success response body cannot be parsed as the JSON
   	 * UserInfo expects.
   	 */
   	public static final String JSON_PARSE_ERROR_STRING = "Error parsing server response";
    
    /**
     * Get UserInfo class
     * @return UserInfo class if user is logged in. Null if not.
     */
    public static UserInfo getUserInfo( ) { return mUserInfo; }
    
    /**
     * Checks whether user is logged in. Works for both native and oauth2 logins.
     * 
     * @return True if user is logged in. False if not.
     */
    public static boolean isLoggedIn( ) { return ( mUserInfo != null ); }
    
    /**
     * Sets the current user info and updates the user id reported with crashes.
     * @param userInfo UserInfo, or null to clear it
     */
    public static void setUserInfo( UserInfo userInfo ) {
        mUserInfo = userInfo;
        // Keeps the user id attached to saved crash reports matched to the login state, so passing
        // null on logout also clears that id.
        EngageCrashManagerListener.userId = (userInfo == null) ? null : userInfo.getUserId();
    }
    
    /**
     * Values written to Message.what for the logout callback, which uses a Handler.Callback rather
     * than IAuthenticationManagerCallback.
     */
    public static final int LOGOUT_SUCCESS = 0;
    public static final int LOGOUT_FAILURE = 1;
    
    /**
     * Used in place of a null caller callback, so the response handlers can call cb methods
     * without null checks; each of its methods does nothing.
     */
    private static IAuthenticationManagerCallback nopCallback = new IAuthenticationManagerCallback() {
                                                                                                                      @Override public void onLoginThirdParty( String accessToken ) { }
                                                                                                                      @Override public void onLogin( AuthResponse response ) { }
									                                                                                  @Override public void onFacebookLogin( AuthResponse response ) { }
									                                                                                  @Override public void onUserPrefChanged( AuthResponse response ) { }
									                                                                                  @Override public void onChangedPassword( AuthResponse ar ) { }
									                                                                                  @Override public void onAuthConnectionError( AuthResponse ar ) { }
									                                                                                  @Override public void onAccountCreated( AuthResponse response ) { }
                                                                                                                    };


    
    /**
     * Attempt to create an Engage account
     */
    public static void createEngageAccount
    (
        Context context,
        IAuthenticationManagerCallback authHandler,
        String apiID, 
        String apiKey, 
        String firstname, 
        String lastname, 
        String email, 
        String password, 
        String gcmRegistrationId
    ) 
    {
        Log.d( TAG, "CREATE ACCOUNT REQUEST" );
        
        // A null handler becomes nopCallback. The request still runs, and a successful reply still
        // logs the user in, but the caller hears nothing.
        IAuthenticationManagerCallback cb = (authHandler != null) ? authHandler : nopCallback;

        // When offline, no request is sent and the callback gets onAuthConnectionError with
        // response code -1 instead.
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        Map<String,String> map = new HashMap<String,String>( );
	        // The name fields use bracketed keys, while email, password and the client pair use
	        // flat keys. All of them go into the map passed to sendReq.
	        map.put( "data[User][first_name]", firstname );
	        map.put( "data[User][last_name]", lastname );
	        map.put( "email", email );
	        map.put( "password", password );
	        map.put( "client_id", apiID );
	        map.put( "client_secret", apiKey );
	
	        // The two device fields are added as a pair, and only when a GCM registration id is
	        // given; with null, neither key is in the map.
	        if ( gcmRegistrationId != null )
	        {
		        map.put( "device_token", gcmRegistrationId );
		        map.put( "device_type", "android" );
	        }
	        
	        
	        // On a 200 reply, OnAccountCreated stores the returned user through setUserInfo, so a
	        // successful registration also leaves the user logged in.
	        EngageWebClient ewc = new EngageWebClient( new OnAccountCreated( cb ) );
	        ewc.sendReq( EngageWebClientRequest.HTTP_METHOD.POST, URL_REGISTER, true, map );
        }
        else
        {
        	handleRequestWithNoInternet( cb );
        }
    }
    
    
    /**
     * Creates an account without first and last name.
     */
    @Deprecated
    public static void createEngageAccount
    (
        Context context,
        IAuthenticationManagerCallback authHandler,
        String apiID, 
        String apiKey, 
        String email, 
        String password, 
        String gcmRegistrationId
    )
    {
    	Log.d( TAG, "CREATE ACCOUNT REQUEST" );

        // Same null-callback rule as the full overload.
        IAuthenticationManagerCallback cb = ( authHandler != null ) ? authHandler : nopCallback;
    	
    	if ( InternetUtils.isInternetConnected( context ) )
    	{
	    	Map<String,String> map = new HashMap<String,String>( );
	        // Same request as the full overload but without the two name fields, and the reply
	        // goes to the same OnAccountCreated handler.
	        map.put( "email", email );
	        map.put( "password", password );
	        map.put( "client_id", apiID );
	        map.put( "client_secret", apiKey );

	        if ( gcmRegistrationId != null )
	        {
		        map.put( "device_token", gcmRegistrationId );
		        map.put( "device_type", "android" );
	        }
	        
	        EngageWebClient ewc = new EngageWebClient( new OnAccountCreated( cb ) );
	        ewc.sendReq( EngageWebClientRequest.HTTP_METHOD.POST, URL_REGISTER, true, map );
	    }
    	else
    	{
    		handleRequestWithNoInternet( cb );
    	}
    }

    
    /**
     * Attempt to login to engage with email and password
     */
    public static void loginToEngage
    (
        Context context,
        IAuthenticationManagerCallback authHandler,
        String clientId,
        String clientSecret,
        String email,
        String password,
        String gcmRegistrationId
        
    )
    {
        Log.d( TAG, "LOGIN REQUEST" );
        
        // A null handler is swapped for nopCallback, as in the other request methods.
        IAuthenticationManagerCallback cb = ( authHandler != null ) ? authHandler : nopCallback;
        
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        Map<String, String> map = new HashMap<String, String>( );
	        // Credentials plus the API client pair, posted to URL_LOGIN; device fields follow the
	        // same null rule as registration.
	        map.put( "email", email );
	        map.put( "password", password );
	        map.put( "client_id", clientId );
	        map.put( "client_secret", clientSecret );
	
	        if ( gcmRegistrationId != null )
	        {
		        map.put( "device_token", gcmRegistrationId );
		        map.put( "device_type", "android" );
	        }
	        
	        // OnLoginToEngage reports failed logins with the server's generic 'error' string
	        // rather than per-field messages.
	        EngageWebClient ewc = new EngageWebClient( new OnLoginToEngage( cb ) );
	        ewc.sendReq( EngageWebClientRequest.HTTP_METHOD.POST, URL_LOGIN, true, map );
    	}
        else
        {
            handleRequestWithNoInternet( cb );
        }
    }


    /**
     * Attempt to login using access token using previously given login credential from either
     * loginToEngage, loginToEngageThirdParty or loginToEngageWithFacebook.
     * @param context Context
     * @param authHandler IAuthenticationManagerCallback handler for authentication response
     * @param accessToken Stored access token
     * @param accessTokenType Stored access token type
     * @param accessTokenExpiry Stored access token expiry
     * @param refreshToken Stored refresh token
     */ 
    public static void loginToEngage
    (
        final Context context,
        final IAuthenticationManagerCallback authHandler,
        final String accessToken, 
        final String accessTokenType,
        final long accessTokenExpiry,
        final String refreshToken 
    )
    {
    	Log.d( TAG, "LOGIN ACCESS TOKEN" );
    	
    	// The same null-callback rule applies, though the parameters are declared final for the
    	// anonymous handler below.
    	IAuthenticationManagerCallback cb = ( authHandler != null ) ? authHandler : nopCallback;

    	if ( InternetUtils.isInternetConnected( context ) )
    	{
	        // A final copy of cb that the anonymous callback can capture.
	        final IAuthenticationManagerCallback callback = cb;
	        EngageWebClient ewc = new EngageWebClient( new IEngageWebClientCallback( ) { 
	                @Override
	                public void onConnectionFinished( EngageWebResponse response ) {
	                    // 408 and 503 are reported first. Any other non-200 code gets the fixed
	                    // text 'Failed login refresh.', because unlike the password login the
	                    // server body is not parsed for a message.
	                    AuthResponse connErrorResponse = handleConnectionError( response );
	                    if ( connErrorResponse != null ) {
	                        callback.onAuthConnectionError( connErrorResponse );
	                    }
	                    else if ( response.mResponseCode != HttpURLConnection.HTTP_OK ) {
	                        callback.onAuthConnectionError( new AuthResponse( false, false, "Failed login refresh.", response.mResponseCode ) );
	                    } else {
	                        try { 
	                            // Unlike the other handlers, UserInfo is built with false as its
	                            // second argument. The token, type, expiry and refresh token
	                            // passed in are then set on it, so later calls that read
	                            // mUserInfo.getAccessToken use the same token.
	                            setUserInfo( new UserInfo( new JSONObject( response.mResponseString ), false ) );
	                            mUserInfo.setAccessToken( accessToken );
	                            mUserInfo.setAccessTokenType( accessTokenType );
	                            mUserInfo.setAccessTokenExpires( accessTokenExpiry );
	                            mUserInfo.setRefreshToken( refreshToken );
	                            // The success code is fixed at 200, since only that code reaches
	                            // this branch.
	                            callback.onLogin( new AuthResponse( true, true, null, HttpURLConnection.HTTP_OK ) );
	                        }
	                        catch ( JSONException e ) {
	                            // The parse failure is logged and saved through
	                            // ExceptionHandler.saveException before the caller is told;
	                            // mUserInfo is left as it was.
	                            Log.e( TAG, "JSONException: " + e.getMessage( ) );
	                            ExceptionHandler.saveException( e, new EngageCrashManagerListener( false ) );
	                            callback.onAuthConnectionError( new AuthResponse( false, false, JSON_PARSE_ERROR_STRING, response.mResponseCode ) );
	                        }
	                    }
	                }
	            } );
	        
	        // An authenticated GET with the stored token and no parameters; the reply body is the
	        // profile parsed above.
	        ewc.sendReqWithAuth( EngageWebClientRequest.HTTP_METHOD.GET, URL_LOGIN_ACCESS_TOKEN, accessToken, null );
    	}
    	else
    	{    
    		handleRequestWithNoInternet( cb );
    	}
    }
    

    /**
     * Token endpoint for the oauth2 authorization-code exchange done by loginToEngageThirdParty.
     */
    private final static String URL_OAUTH_ACCESS_TOKEN = "/oauth2/access_token";
    /**
     * Get url to Oauth2 authentication dialog.
     * @param clientId Api ID
     * @return Oauth2 main log-in url
     */
    public static String getOauth2Url( String clientId, String clientSecret, String redirectUri ) throws UnsupportedEncodingException
    {
        // Fixes scope to 'users' and response type to 'code', which yields the authorization code
        // that loginToEngageThirdParty later exchanges.
        return getOauth2Url( clientId, clientSecret, redirectUri, "users", "code" );
    }
    
    
    /**
     * 
     * Get url to Oauth2 authentication dialog.
     * @param responseType "code", "token", "code&token"
     * @param scope "users" only, now.
     * @return Oauth2 main log-in url
     */
    private static String getOauth2Url( String clientId, String clientSecret, String redirectUri, String scope, String responseType ) throws UnsupportedEncodingException
    {
        return String.format( "https://%s/oauth2/?response_type=%s&client_id=%s&client_secret=%s&scope=%s&redirect_uri=%s",
                               EngageWebClient.getApiServerUrl( ),
                               URLEncoder.encode( responseType, "UTF-8" ),
                               URLEncoder.encode( clientId, "UTF-8" ),
                               URLEncoder.encode( clientSecret, "UTF-8" ),
                               URLEncoder.encode( scope, "UTF-8" ),
                               URLEncoder.encode( redirectUri, "UTF-8" ) );
    }
    
    
    /**
     * Exchanges an oauth2 authorization code for an access token and logs in.
     * @param context Context
     * @param authHandler IAuthenticationManagerCallback handler for authentication response
     * @param clientId Engage API client id
     * @param clientSecret Engage API client secret
     * @param redirectUri Redirect uri used when requesting the code
     * @param authorizationCode Authorization code returned by the oauth2 dialog
     */
    public static void loginToEngageThirdParty( Context context, IAuthenticationManagerCallback authHandler, String clientId, String clientSecret, String redirectUri, String authorizationCode )
    {
        Log.d( TAG, "LOGIN REQUEST THIRD PARTY" );
        
        IAuthenticationManagerCallback cb = (authHandler != null) ? authHandler : nopCallback;
        
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        // Standard oauth2 authorization_code grant fields. The redirect_uri has to match the
	        // one given to getOauth2Url when the code was requested.
	        Map<String,String> map = new HashMap<String, String>( );
	        map.put( "client_id", clientId );
	        map.put( "client_secret", clientSecret );
	        map.put( "redirect_uri", redirectUri );
	        map.put( "grant_type", "authorization_code" );
	        map.put( "code", authorizationCode );
	        
	        // On success, OnLoginToEngageThirdParty stores the user and passes only the access
	        // token string to onLoginThirdParty, not an AuthResponse.
	        EngageWebClient ewc = new EngageWebClient( new OnLoginToEngageThirdParty( cb ) );
	        ewc.sendReq( EngageWebClientRequest.HTTP_METHOD.POST, URL_OAUTH_ACCESS_TOKEN, true, map );
        }
        else
        {
            handleRequestWithNoInternet( cb );
        }
    }

    
    /**
     * Endpoint that takes a Facebook user token in place of Engage credentials.
     */
    private static final String URL_LOGIN_FACEBOOK = "/facebook_connect.json";

    
    /**
     * Attempt to login to engage with Facebook
     * @param context Context 
     * @param authHandler IAuthenticationManagerCallback handler for authentication response
     * @param userToken Facebook-given user token
     * @param clientId Engage API client id
     * @param clientSecret Engage API client secret
     * @param gcmRegistrationId GCM registration id, or null
     */
    public static void loginToEngageWithFacebook
    (
        Context context,
        IAuthenticationManagerCallback authHandler,
        String userToken,
        String clientId,
        String clientSecret,
        String gcmRegistrationId
    )
    {
        Log.d( TAG, "LOGIN WITH FACEBOOK REQUEST" );
        
        IAuthenticationManagerCallback cb = ( authHandler != null ) ? authHandler : nopCallback;
        
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        Map<String, String> map = new HashMap<String, String>( );
	        // The Facebook token replaces email and password, while the client pair and the
	        // optional device fields match the password login.
	        map.put( "facebook_access_token", userToken );
	        map.put( "client_id", clientId );
	        map.put( "client_secret", clientSecret );
	
	        if ( gcmRegistrationId != null )
	        {
		        map.put( "device_token", gcmRegistrationId );
		        map.put( "device_type", "android" );
	        }
	        
	        // OnLoginToEngageWithFacebook treats both 200 and 201 as success.
	        EngageWebClient ewc = new EngageWebClient( new OnLoginToEngageWithFacebook( cb ) );
	        ewc.sendReq( EngageWebClientRequest.HTTP_METHOD.POST, URL_LOGIN_FACEBOOK, true, map );
	        
        }
        else
        {
        	handleRequestWithNoInternet( cb );
        }
    }
    

    /**
     * Same path as URL_LOGIN_ACCESS_TOKEN. The stored-token login reads the profile from it with
     * GET, while this call writes changes to it with PUT.
     */
    private final static String URL_EDIT_USER_INFO = "/me.json";

    /**
     * Gathers current UserInfo and posts to the web. Requires logged-in state.
     * @param context
     * @param authHandler
     */
    public static void publishChangedUserInfo( Context context, IAuthenticationManagerCallback authHandler )
    {
        Log.d( TAG, "POST CHANGED USER INFO" );
        
        // A null handler is swapped for nopCallback before anything else.
        IAuthenticationManagerCallback cb = ( authHandler != null ) ? authHandler : nopCallback;
        
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        try 
	        {
	        	Map<String, String> map = new HashMap<String, String>( );
	            // mUserInfo must already be set by a login. The whole profile from getWebPutJSON
	            // is sent as one JSON string under the single map key 'json'.
	            map.put( "json", mUserInfo.getWebPutJSON( ).toString( ) );
	            EngageWebClient ewc = new EngageWebClient( new OnPublishChangedUserInfo( cb ) );
	            ewc.sendReqWithAuth( EngageWebClientRequest.HTTP_METHOD.PUT, URL_EDIT_USER_INFO, mUserInfo.getAccessToken( ), map );
	        } 
	        catch ( JSONException e ) 
	        {
	            // A JSON build failure is rethrown unchecked to the caller instead of being
	            // reported through the callback.
	            throw new RuntimeException( e );
	        }
        }
        else
        {
        	handleRequestWithNoInternet( cb );
        }
    }
    

    private static final String URL_CHANGE_PASSWORD = "/me/change_password.json";
    
    /**
     * Changes the logged-in user's password with an authenticated PUT, taking the token from
     * mUserInfo; results arrive on onChangedPassword or onAuthConnectionError.
     */
    public static void changePassword( Context context, IAuthenticationManagerCallback authHandler, String oldPassword, String newPassword )
    {
        Log.d( TAG, "POST CHANGE PASSWORD" );
        
        IAuthenticationManagerCallback cb = ( authHandler != null ) ? authHandler : nopCallback;
        
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        try 
	        {
	        	Map<String, String> map = new HashMap<String, String>( );
	        	// Builds an object whose 'User' member holds old_password, new_password and
	        	// confirm_password. The confirmation is filled from newPassword, so callers supply
	        	// the new password only once.
	        	JSONObject json = new JSONObject( );
	        	JSONObject user = new JSONObject( );
	        	user.put( "old_password", oldPassword );
	        	user.put( "new_password", newPassword );
	        	user.put( "confirm_password", newPassword );
	        	json.put( "User", user );
	            map.put( "json", json.toString( ) );
	            EngageWebClient ewc = new EngageWebClient( new OnChangePassword( cb ) );
	            ewc.sendReqWithAuth( EngageWebClientRequest.HTTP_METHOD.PUT, URL_CHANGE_PASSWORD, mUserInfo.getAccessToken( ), map );
	        } 
	        catch ( JSONException e ) 
	        {
	            // As in publishChangedUserInfo, a JSON failure becomes an unchecked exception
	            // thrown to the caller.
	            throw new RuntimeException( e );
	        }
        }
        else
        {
        	handleRequestWithNoInternet( cb );
        }
    }
    
    /**
     * Relative endpoint paths handed to EngageWebClient requests.
     */
    private static final String URL_LOGOUT = "/logout.json";
    private static final String URL_LOGIN = "/login.json";
    private static final String URL_LOGIN_ACCESS_TOKEN = "/me.json";
    private static final String URL_REGISTER = "/register.json";
    

    /**
     * Logout from the web, and remove the current user info.
     * @param context Context
     * @param callback Callback of logout-result messages. Message.what will be one of LOGOUT_SUCCESS/LOGOUT_FAILURE
     */
    public static void logout( final Context context, final Handler.Callback callback )
    {
        Log.d( TAG, "LOGOUT" );
        
        // One Message serves whichever branch runs. Only its what field is set, and it is passed
        // straight to callback.handleMessage rather than posted through a Handler.
        final Message msg = new Message( );
        
        if ( InternetUtils.isInternetConnected( context ) )
        {
	        EngageWebClient ewc = new EngageWebClient( new IEngageWebClientCallback( ) {
	                @Override
	                public void onConnectionFinished( EngageWebResponse response ) {
	                	// A 401 counts as success too: the server has rejected the token, so the
	                	// local user is cleared either way.
	                	if ( response.mResponseCode == HttpURLConnection.HTTP_OK || response.mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED )
	                	{
	                		msg.what = LOGOUT_SUCCESS;
	                		AuthenticationManager.setUserInfo( null );
	                	}
	                	else
	                	{
	                		msg.what = LOGOUT_FAILURE;
	                	}
	                	
	                	callback.handleMessage( msg );
	                }
	            } );
	        
	        // The token comes from mUserInfo, so logout requires a logged-in user.
	        ewc.sendReqWithAuth( EngageWebClientRequest.HTTP_METHOD.GET, URL_LOGOUT, mUserInfo.getAccessToken( ), null );
        }
        else
        {
	    	// An offline logout reports failure and keeps mUserInfo, so the user stays logged in
	    	// locally.
	    	msg.what = LOGOUT_FAILURE;
	    	callback.handleMessage( msg );
        }
    }
    
    
    /**
     * Base for the per-request response handlers. It holds the caller's callback, which the
     * request methods have already replaced with nopCallback when it was null.
     */
    private static abstract class AuthMgrWebClientCallback implements IEngageWebClientCallback
    {
        IAuthenticationManagerCallback cb;
        
        public AuthMgrWebClientCallback( IAuthenticationManagerCallback cb ) {
            this.cb = cb;
        }
    }
    

    /**
     * Handles the registration reply. A non-200 code reports the messages listed under 'email' and
     * 'password' in the server's error object; a 200 body becomes the logged-in user.
     */
    private static class OnAccountCreated extends AuthMgrWebClientCallback
    {
        public OnAccountCreated( IAuthenticationManagerCallback cb ) {
            super( cb );
        }
        
        @Override
        public void onConnectionFinished( EngageWebResponse response ) {
            AuthResponse connErrorResponse = handleConnectionError( response );
            if ( connErrorResponse != null ) {
                cb.onAuthConnectionError( connErrorResponse );
            }
            else if ( response.mResponseCode != HttpURLConnection.HTTP_OK ) {
                // Only the email and password field errors are collected. If the error value is
                // not an object of arrays, handleKeyedApiError falls back to the generic message.
                cb.onAuthConnectionError( handleKeyedApiError( response, "email", "password" ) );
            } 
            else {
                try {
                    setUserInfo( new UserInfo( new JSONObject( response.mResponseString ), true ) );
                    cb.onAccountCreated( new AuthResponse( true, true, null, HttpURLConnection.HTTP_OK ) );
                } catch ( JSONException e ) {
                    Log.e( TAG, "JSONException: " + e.getMessage( ) );
                    // The parse failure is saved through ExceptionHandler.saveException before the
                    // caller is told, and mUserInfo is not changed.
                    ExceptionHandler.saveException( e, new EngageCrashManagerListener( false ) );
                    cb.onAuthConnectionError( new AuthResponse( false, false, JSON_PARSE_ERROR_STRING, response.mResponseCode) );
                }
            }
        }
    }


    /**
     * Handles the password-login reply: any non-200 code other than 408 or 503 reports the
     * server's 'error' string, and a 200 body becomes the logged-in user.
     */
    private static class OnLoginToEngage extends AuthMgrWebClientCallback
    {
        public OnLoginToEngage( IAuthenticationManagerCallback cb ) {
            super( cb );
        }
        
        @Override
        public void onConnectionFinished( EngageWebResponse response ) {
            AuthResponse connErrorResponse = handleConnectionError( response );
            if ( connErrorResponse != null ) {
                cb.onAuthConnectionError( connErrorResponse );
            }
            else if ( response.mResponseCode != HttpURLConnection.HTTP_OK ) {
                cb.onAuthConnectionError( handleGenericApiError( response ) );
            } 
            else {
                try {
                    setUserInfo( new UserInfo( new JSONObject( response.mResponseString ), true ) );
                    cb.onLogin( new AuthResponse( true, true, null, HttpURLConnection.HTTP_OK ) );
                } catch ( JSONException e ) {
                    Log.e( TAG, "JSONException: " + e.getMessage( ) );
                    ExceptionHandler.saveException( e, new EngageCrashManagerListener( false ) );
                    cb.onAuthConnectionError( new AuthResponse( false, false, JSON_PARSE_ERROR_STRING, response.mResponseCode) );
                }
            }
        }
    }
    
    
    /**
     * Handles the oauth2 token reply, with the same error rules as the password login.
     */
    private static class OnLoginToEngageThirdParty extends AuthMgrWebClientCallback
    {
        public OnLoginToEngageThirdParty( IAuthenticationManagerCallback cb ) {
            super( cb );
        }
        
        @Override
        public void onConnectionFinished( EngageWebResponse response ) {
            AuthResponse connErrorResponse = handleConnectionError( response );
            if ( connErrorResponse != null ) {
                cb.onAuthConnectionError( connErrorResponse );
            }
            else if ( response.mResponseCode != HttpURLConnection.HTTP_OK ) {
                cb.onAuthConnectionError( handleGenericApiError( response ) );
            } 
            else {
                try {
                    setUserInfo( new UserInfo( new JSONObject( response.mResponseString ), true ) );
                    // The token is read back from the UserInfo just stored, so the caller gets
                    // whatever value UserInfo parsed from the reply.
                    cb.onLoginThirdParty( mUserInfo.getAccessToken( ) );
                } catch ( JSONException e ) {
                    Log.e( TAG, "JSONException: " + e.getMessage( ) );
                    ExceptionHandler.saveException( e, new EngageCrashManagerListener( false ) );
                    cb.onAuthConnectionError( new AuthResponse( false, false, JSON_PARSE_ERROR_STRING, response.mResponseCode) );
                }
            }        }
    }
    

    /**
     * Handles the Facebook login reply, where 201 as well as 200 counts as success.
     */
    private static class OnLoginToEngageWithFacebook extends AuthMgrWebClientCallback
    {
        public OnLoginToEngageWithFacebook( IAuthenticationManagerCallback cb ) {
            super( cb );
        }
        
        @Override
        public void onConnectionFinished( EngageWebResponse response ) {
            AuthResponse connErrorResponse = handleConnectionError( response );
            if ( connErrorResponse != null ) {
                cb.onAuthConnectionError( connErrorResponse );
            }
            else
            { 
                // Both success codes lead to the same path, and the actual code is put in the
                // AuthResponse so the caller can tell them apart.
                if ( ( response.mResponseCode != HttpURLConnection.HTTP_OK) && ( response.mResponseCode != HttpURLConnection.HTTP_CREATED ) ) {
                    cb.onAuthConnectionError( handleGenericApiError( response ) );
                } 
                else {
                    try {
                        setUserInfo( new UserInfo( new JSONObject( response.mResponseString ), true ) );
                        cb.onFacebookLogin( new AuthResponse( true, true, null, response.mResponseCode ) );
                    } catch ( JSONException e ) {
                        Log.e( TAG, "JSONException: " + e.getMessage( ) );
                        ExceptionHandler.saveException( e, new EngageCrashManagerListener( false ) );
                        cb.onAuthConnectionError( new AuthResponse( false, false, JSON_PARSE_ERROR_STRING, response.mResponseCode) );
                    }
                }
            }
        }
    }
    

    /**
     * Handles the profile update reply. On success mUserInfo is not replaced, because the local
     * copy already holds the values that were sent.
     */
    private static class OnPublishChangedUserInfo extends AuthMgrWebClientCallback {
        
        public OnPublishChangedUserInfo( IAuthenticationManagerCallback cb ) {
            super( cb );
        }
        
        @Override
        public void onConnectionFinished( EngageWebResponse response ) {
            AuthResponse connErrorResponse = handleConnectionError( response );
            if ( connErrorResponse != null )
                cb.onAuthConnectionError( connErrorResponse );
            else if ( response.mResponseCode != HttpURLConnection.HTTP_OK )
                cb.onAuthConnectionError( handleGenericApiError( response ) );
            else
                cb.onUserPrefChanged( new AuthResponse( true, true, null, HttpURLConnection.HTTP_OK ) );
        }
    }

        
    /**
     * Handles the password-change reply, reporting field errors under 'new_password' and
     * 'confirm_password'.
     */
    private static class OnChangePassword extends AuthMgrWebClientCallback {
        
        public OnChangePassword( IAuthenticationManagerCallback cb ) {
            super( cb );
        }
        
        @Override
        public void onConnectionFinished( EngageWebResponse response ) {
            AuthResponse connErrorResponse = handleConnectionError( response );
            if ( connErrorResponse != null ) {
                cb.onAuthConnectionError( connErrorResponse );
            } 
            else if ( response.mResponseCode != HttpURLConnection.HTTP_OK ) {
                cb.onAuthConnectionError( handleKeyedApiError( response, "new_password", "confirm_password" ) );
            } 
            else {
                try {
                    // The reply body replaces the stored user, so a UserInfo reference taken
                    // before the change is no longer the one getUserInfo returns.
                    setUserInfo( new UserInfo( new JSONObject( response.mResponseString ), true ) );
                    cb.onChangedPassword( new AuthResponse( true, true, null, HttpURLConnection.HTTP_OK ) );
                } catch ( JSONException e ) {
                    Log.e( TAG, "JSONException: " + e.getMessage( ) );
                    ExceptionHandler.saveException( e, new EngageCrashManagerListener( false ) );
                    cb.onAuthConnectionError( new AuthResponse( false, false, JSON_PARSE_ERROR_STRING, response.mResponseCode) );
                }
            }
        }
    }
    
    /**
     * Maps 408 and 503 to fixed messages and returns null for every other code, which tells the
     * caller to go on with its own status checks. A 200 never matches here.
     */
    private static AuthResponse handleConnectionError( EngageWebResponse response ) {
        AuthResponse errorResponse = null;
        switch ( response.mResponseCode ) {
        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            Log.w( TAG, "HTTP 408, timeout connection error" );
            errorResponse = new AuthResponse( false, false, "Connection timeout, try again later.", response.mResponseCode);
            break;
        case HttpURLConnection.HTTP_UNAVAILABLE:
            Log.w( TAG, "HTTP 503, unknown connection error" );
            errorResponse = new AuthResponse( false, false, "Unknown error, check log.", response.mResponseCode );
            break;
        }
        return errorResponse;
    }


    /**
     * Takes the string under 'error' in the JSON body. If the body is not JSON or lacks that key,
     * the message is built from the code instead; for example, a 500 with an HTML body gives
     * 'Unknown error (500).'
     */
    private static AuthResponse handleGenericApiError( EngageWebResponse response ) {
        String error;
        try {
            error = new JSONObject( response.mResponseString ).getString( "error" );
        } catch (JSONException e) {
            Log.w( TAG, String.format( "No 'error' key in %d login response. Response: '%s'",
                    response.mResponseCode, response.mResponseString ) );
            error = String.format( Locale.US, "Unknown error (%d).", response.mResponseCode );
        }
        return new AuthResponse( false, false, error, response.mResponseCode);
    }


    /**
     * Expects 'error' to be an object whose members are arrays of messages keyed by field.
     * Messages from the given keys are joined by line breaks in key order. For example, email
     * ['taken'] and password ['too short', 'no digit'] give three lines: taken, too short, no
     * digit. Absent keys add nothing, so if none match the message is empty.
     */
    private static AuthResponse handleKeyedApiError( EngageWebResponse response, String... keys ) {
        StringBuilder builder = new StringBuilder( );
        try {
            JSONObject errorJSON = new JSONObject( response.mResponseString ).
                getJSONObject( "error"  );
            for ( String key : keys ) {
                if (errorJSON.has( key )) {
                    JSONArray err = errorJSON.getJSONArray( key );
                    for ( int i=0; i<err.length( ); ++i )
                        builder.append( err.getString( i )+"\n" );
                }
            }
            // strip the trailing newline, if any message was collected
            int lastNewline = builder.lastIndexOf( "\n" );
            // lastIndexOf returns -1 when no message was collected, so an empty builder is left
            // unchanged.
            if ( lastNewline >= 0 )
                builder.replace( lastNewline, builder.length( ), "" );
        } catch (JSONException e) { 
            Log.w( TAG, "Error parsing JSON for error keys: "+Arrays.toString( keys )+
                        ", json: "+response.mResponseString );
            // Any parse failure, including an 'error' value that is a plain string, falls back to
            // the generic single-message handling.
            return handleGenericApiError( response );
        }
        return new AuthResponse( false, false, builder.toString( ), response.mResponseCode);
    }


	private static void handleRequestWithNoInternet( IAuthenticationManagerCallback iam )
	{
		// Response code -1 marks a request that was never sent, so it cannot be confused with any
		// HTTP status.
		AuthResponse ar = new AuthResponse( false, false, "Your action could not be performed since there is no internet connection.", -1 );
		iam.onAuthConnectionError( ar );
	}
}
