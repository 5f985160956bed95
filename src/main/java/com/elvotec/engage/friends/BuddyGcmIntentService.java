/*
 * Handles push messages for the friends feature: send errors and server-side deletions are only
 * logged, while each received message has its "alert" string handed to the app's notification
 * manager as a friend notification.
 */
package com.elvotec.engage.friends;

import android.os.Bundle;
import android.util.Log;

import com.elvotec.engage.Engage;
import com.elvotec.engage.gcm.GcmIntentService;

import java.util.Arrays;

/**
 * Google Cloud Messaging Service
 * Posts a friend notification for each received message.
 */
public class BuddyGcmIntentService extends GcmIntentService {

	private static final String TAG = GcmIntentService.class.getSimpleName();
	
	@Override
	public void messageSendError(Bundle data) {		
		Log.e(TAG, "Message send error: " + data.toString());
	}	
	
	@Override
	public void messageDeleted(Bundle data) {
		Log.w(TAG, "Message deleted from server: " + data.toString());		
	}
	
	@Override
	public void messageReceived(Bundle data) {
		// Logs only the key names of the payload, not their values.
		Log.v(TAG, "Buddy GCM received with keys: " + Arrays.toString(data.keySet().toArray()));
		Engage.getNotificationManager().postFriendNotification(data.getString("alert"));
	}
	
}
