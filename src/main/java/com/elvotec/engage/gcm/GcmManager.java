package com.elvotec.engage.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * GcmManager provides static utils for registering the Engage app (device) with
 * Google Cloud Messaging (GCM) servers.
 * 
 */
public class GcmManager 
{
	private static final String TAG = GcmManager.class.getSimpleName();
	
	/**
	 * Number of times to try registering device with GCM servers
	 */
	public static final int NUM_REGISTRATION_ATTEMPTS = 3;
	
	/**
	 * GCM Registration ID - needed to send messages to apps using this Cloud Connect account, will 
	 * be shared with Recon server.
	 */
	private static String registrationId = null;
	
	/**
	 * Preferences related to the GCM configuration
	 */
	private enum PREFERENCE 
	{
		REGISTRATION_ID,
		APP_VERSION
	}

	/**
	 * Null until registerDevice has obtained an ID, and reset to null when Google Play Services is
	 * unavailable. The field is static and is not saved, so registerDevice must run again in each
	 * process to restore it from preferences.
	 */
	public static String getRegistrationId() {
		return registrationId;
	}
	
	/**
	 * Register device for Google Cloud Messaging (GCM). This will generate a Google registration ID that 
	 * is associated with the Recon WearIn project info and the current app's package name. Any messages 
	 * sent to the ID will only be received by apps built with the same package name. When you send a 
	 * message from your server, the message will be sent to all devices imprinted with a given registration 
	 * ID so you can send messages to some or all devices running your app. Refer to {@link GcmIntentService} 
	 * to intercept GCM Intents once this device is registered. 
	 * @param context Parent activity
	 */
	public static void registerDevice( Context context )
	{
		// Check to ensure that we have the Google Play Services service
		if ( GooglePlayServicesUtil.isGooglePlayServicesAvailable( context ) != ConnectionResult.SUCCESS ) 
		{
			Log.w( TAG, "No Google Play Services, skipping Google Cloud Messaging device registration" );
			
			// Clear the GCM registration ID, since this app will not be receiving
			// GCM messages after uninstalling the Google Services (should it occur).
			registrationId = null;
		}
		else
		{
			// Get any previously stored GCM registration ID
			String _registrationId = getStoredRegistrationId( context );
			
			// Check to see if a re-registration is required..
			if( _registrationId == null ) {
				// Makes up to NUM_REGISTRATION_ATTEMPTS (3) register calls back to back, with no
				// delay between them. If all fail, registrationId ends up null.
				// GoogleCloudMessaging.register blocks on network I/O, so registerDevice must not
				// run on the main thread.
				int numAttempts = 0;
				do {
					_registrationId = registerDeviceWithGcmServers( context );
					numAttempts++;
				} while( numAttempts < NUM_REGISTRATION_ATTEMPTS && _registrationId == null );
			}
			
			registrationId = _registrationId;
		}
	}
	
	/**
	 * Get the stored GCM registration ID, if it exists. Null is returned if none exists, or if stored data is invalid.
	 * @return Current stored registration ID. Null a registration hasn't been performed yet, or if there's an error
	 * with the current stored registation ID.
	 */
	private static String getStoredRegistrationId( Context context )
	{
		// Check for previously registered GCM ID
		final SharedPreferences prefs 
			= context.getSharedPreferences( GcmManager.class.getName(), Context.MODE_PRIVATE );
		// The empty-string default means no ID has been stored. This preferences file, named after
		// this class, is the same one registerDeviceWithGcmServers writes to.
		String registrationId = prefs.getString( PREFERENCE.REGISTRATION_ID.toString(), "" );
		
		// Sanity check
		String _registrationId = null;
		if ( registrationId.length() == 0 ) {
			Log.v( TAG, "No previous GCM registration ID" );
		} else {
			// GCM registration ID exists, but may have been created by a previous version of the app..
			int registeredVersion = prefs.getInt( PREFERENCE.APP_VERSION.toString(), -1 );
			int currentVersion = getAppVersion( context );
			// A missing version reads as -1, which is not a valid versionCode. Any ID stored under
			// a different version code is ignored, which forces a fresh registration.
			if ( registeredVersion != currentVersion ) {
				Log.v( TAG, "Stored GCM registration ID is out of date due to app update" );
			} 
			// Sanity checks out, return it
			else {
				Log.v( TAG, "Using stored GCM registration ID: " + registrationId );
				_registrationId = registrationId;
			}
		}
		
		return _registrationId;
	}
	
	/** @return Application's version code from the {@code PackageManager}. */
	private static int getAppVersion(Context context) 
	{
		try 
		{
			// Looking up this app's own package is expected to succeed. A failure is rethrown
			// unchecked, so callers see no checked exception.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// this should never happen
			throw new RuntimeException(e.getMessage());
		}
		
	}
	
	/**
	 * Register device with Recon WearIn Google project
	 * @return GCM registration ID; otherwise, null if failure occurs. See the 
	 * reason for failure in the local logs.
	 */
	private static String registerDeviceWithGcmServers( Context context )
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String newRegistrationId = null;
		try {
			// Project ID received from Google Developer Console (look-up Google Cloud Messaging)
			String projectID = "YOUR_GCM_SENDER_ID";
			newRegistrationId = gcm.register(projectID);
			
			// Bind auto-generated ID to this app
			final SharedPreferences prefs
					= context.getSharedPreferences( GcmManager.class.getName(), Context.MODE_PRIVATE );
			
			// Save registration ID to local store for later use
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// The ID and the app version are written together in one synchronous commit. This lets
			// getStoredRegistrationId tell whether the stored ID belongs to the running version.
			prefsEditor.putString( PREFERENCE.REGISTRATION_ID.toString(), newRegistrationId );
			prefsEditor.putInt( PREFERENCE.APP_VERSION.toString(), getAppVersion( context ) );
			prefsEditor.commit();
			
		} catch (IOException ex) {
			// Only IOException is caught. In that case nothing is stored and null is returned, so
			// the caller may try again.
			Log.e( TAG, "GCM Registration failed: " + ex.getMessage() );
		}
		
		return newRegistrationId;
	}
}
