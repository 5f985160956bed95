package com.elvotec.engage.services;

import android.util.Log;

import com.elvotec.engage.Engage;
import com.elvotec.engage.EngageNotificationManager;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;

/**
 * Engage's implementation of the HUDConnectivityService sdk class.
 *
 * Runs it in the foreground with the HUD notification while the HUD is connected.
 */
public class EngageHudConnectivityService extends HUDConnectivityService {

    private static String TAG = EngageHudConnectivityService.class.getSimpleName();

    @Override
    protected void onConnectionStateChanged(HUDStateUpdateListener.HUD_STATE state) {
        if (state == HUDStateUpdateListener.HUD_STATE.CONNECTED) {
            Engage.getNotificationManager().setHUDServiceForeground(true);
            startForeground(EngageNotificationManager.HUD_NOTIFICATION_ID, Engage.getNotificationManager().getHudNotification());
            Log.d(TAG, "Start foreground");
        } else {
            // Same order as the other services: the notification is dropped, then re-posted if
            // music or friend tracking still holds it.
            stopForeground(true);
            Engage.getNotificationManager().setHUDServiceForeground(false);
        }
    }
}
