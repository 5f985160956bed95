package com.elvotec.mobilesdk.hudconnectivity;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The link to the HUD. API skeleton: the behaviour is filled in by the HUD link work.
 */
public class HUDConnectivityService extends Service {

    public enum Channel { OBJECT_CHANNEL, COMMAND_CHANNEL, FILE_CHANNEL }

    public enum DeviceType { ANDROID }

    public class LocalBinder extends Binder {
        public HUDConnectivityService getService() {
            return HUDConnectivityService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void connect(DeviceType deviceType, String macAddress, int channelCount) {
    }

    public void push(HUDConnectivityMessage message, Channel channel) {
    }

    public void requestToDisconnect() {
    }

    public HUDStateUpdateListener.HUD_STATE getConnectionState() {
        return HUDStateUpdateListener.HUD_STATE.DISCONNECTED;
    }
}
