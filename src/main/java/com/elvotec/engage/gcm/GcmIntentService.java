package com.elvotec.engage.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * 	Intent service for handling Google Cloud Messages. Note that, unlike its service 
 * super-class, using this service will not mark the device as "awake", if the device 
 * is currently sleeping. The {@link GcmBroadcastReceiver} ensures the device is "woken" 
 * properly by this service (i.e. it need not be acquired by this service instance).
 * 
 * Subclasses of this service are started by the {@link GcmBroadcastReceiver}.
 */
public abstract class GcmIntentService extends IntentService 
{
	private static final String TAG = GcmIntentService.class.getSimpleName();

	public GcmIntentService() {
		// The name given to IntentService names its worker thread. Every subclass passes this same
		// name.
		super( TAG );
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time. When extras are empty, no
	 * hook is called, but the wake lock is still released below.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType( intent );

		if ( !extras.isEmpty() ) 
		{
			if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ) {
				Log.e( TAG, "GCM Send Error: " + extras.toString() );
				messageSendError( extras );
			} 
			else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) ) {
				Log.d( TAG, "GCM Deleted Messages: " + extras.toString() );
				messageDeleted( extras );
			} 
			else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) ) {
				Log.d( TAG, "GCM Regular Message Received: " + extras.toString() );
				messageReceived( extras );
			} 
			else {
				// The wake lock is released before the throw skips the call below.
				GcmBroadcastReceiver.completeWakefulIntent( intent );
				throw new IllegalArgumentException( "Unknown GCM type: " + messageType );
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent( intent );
	}
	
	/**
	 * Subclass hooks, called on the worker thread with the message extras. At most one is called
	 * per intent.
	 */
	public abstract void messageSendError( Bundle b );
	public abstract void messageReceived( Bundle b );
	public abstract void messageDeleted( Bundle b );
}
