package com.elvotec.engage.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.elvotec.engage.friends.BuddyGcmIntentService;

/**
 *    This is a wrapper BroadcastReceiver for GCM events. It ensures the device is
 * kept awake long enough for a service to be launched (i.e. for the service to become 
 * "woken"), and passes the GCM Intent data off to a subclass of {@link GcmIntentService}.
 */
public final class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Types of GCM Messages
	 */
	public enum GCM_MESSAGE_TYPE
	{
		UNKNOWN(0),
		BUDDY(100),
		BUDDY_TRIP(200), // This type isn't currently supported
		HUD(300), // This type isn't currently supported
		MEDIA(400)
		; // This type isn't currently supported
	
		private int codeStart;
		
		/**
		 * Each type owns a block of 100 codes starting at codeStart. getType relies on every start
		 * being a multiple of 100 when it rounds a code down.
		 */
		GCM_MESSAGE_TYPE( int codeStart ) {
			if( codeStart % 100 != 0 ) {
				throw new IllegalArgumentException( "Code series must be a muliple of 100" );
			}
			this.codeStart = codeStart;
		}
		
		/**
		 * @param code GCM message code 
		 * @return the type whose code series contains {@code code}, or UNKNOWN if none does
		 */
		public static GCM_MESSAGE_TYPE getType( int code ) 
		{
			// Parse code
			int codeStart = (code/100) * 100;
			
			// Match up code start to type series
			for( GCM_MESSAGE_TYPE type: GCM_MESSAGE_TYPE.values() ) {
				// Integer division truncates toward zero. So 237 gives 200 (BUDDY_TRIP), and any
				// code from 0 to 99 gives 0, which matches UNKNOWN here without the warning below.
				// A code like -150 gives -100, matches nothing and falls through to UNKNOWN.
				if( type.codeStart == codeStart ) {
					return type;
				}
			}

			Log.w( TAG, "Unknown code: " + code );
			return GCM_MESSAGE_TYPE.UNKNOWN;
		}
	}

	// Debug/Log tag
	private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Non-final and package-private, so it can be reassigned. If it is null, BUDDY messages are
	 * logged as having no registered service and go no further.
	 */
	static Class<? extends GcmIntentService> buddyNotificationIntentService = BuddyGcmIntentService.class;
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d( TAG, "Google Cloud Message Received" );
		
		// Check for Google Cloud Message "code"
		Bundle extras = intent.getExtras();
		if( extras.containsKey( "code" ) ) {
			
			// Pick a GCM intent service from code
			Class<? extends GcmIntentService> clz = null;
			// The code arrives as a string extra. A non-numeric value makes parseInt throw
			// NumberFormatException.
			int code = Integer.parseInt( intent.getExtras().getString( "code" ) );
			switch( GCM_MESSAGE_TYPE.getType( code ) ) {
				case BUDDY:
					clz = buddyNotificationIntentService;
					break;
				case HUD:				
				case BUDDY_TRIP:
				case MEDIA:
					Log.w( TAG, "Ignoring non-implemented Google Cloud Message with code: " + code );
					break;
				case UNKNOWN:
				default:
					Log.e( TAG, "Unknown Google Cloud Message Type" );
					break;
			}
			
			// Hand the message off to the chosen service
			if( clz != null ) {
				ComponentName comp = new ComponentName( context, clz );
				Log.d( TAG, "Starting wakeful service: " + comp.toString() );
				// The intent is retargeted at the chosen service so all its extras travel with it.
				// startWakefulService holds a wake lock until the service passes this same intent
				// to completeWakefulIntent.
				startWakefulService( context, (intent.setComponent( comp )) );
			} else {
				Log.w( TAG, "No notification intent service registered, ignoring GCM" );
			}
			
		} else {
			Log.e( TAG, "Received Google Cloud Message without a code. Bundle keys: "+extras.keySet() );
		}
		
		// Complete broadcast
		setResultCode( Activity.RESULT_OK );
	}
	
}
