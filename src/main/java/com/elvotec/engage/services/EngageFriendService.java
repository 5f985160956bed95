/*
 * Runs the SDK friend service in the foreground for as long as it lives, and records that state in
 * the app's notification manager.
 */
package com.elvotec.engage.services;

import android.content.Intent;
import android.util.Log;

import com.elvotec.engage.Engage;
import com.elvotec.engage.EngageNotificationManager;
import com.elvotec.mobilesdk.friends.FriendService;

/**
 * Engage's implementation of the FriendService sdk class.
 * 
 * Binds it to Engage's HUD connectivity service and runs it in the foreground with the HUD
 * notification.
 */

public class EngageFriendService extends FriendService {

    public EngageFriendService() {
        // The connectivity service class is handed to the SDK base class.
        super(EngageHudConnectivityService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(EngageFriendService.class.getSimpleName(), "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(EngageFriendService.class.getSimpleName(), "onStartCommand()");
        Engage.getNotificationManager().setFriendServiceForeground(true);
        // Uses the same HUD notification ID as the media player service, so both services post the
        // one HUD notification.
        startForeground(EngageNotificationManager.HUD_NOTIFICATION_ID, Engage.getNotificationManager().getHudNotification());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the notification before the flag is cleared, undoing onStartCommand in reverse
        // order.
        stopForeground(true);
        Engage.getNotificationManager().setFriendServiceForeground(false);
        Log.d(EngageFriendService.class.getSimpleName(), "onDestroy()");
        super.onDestroy();
    }
}
