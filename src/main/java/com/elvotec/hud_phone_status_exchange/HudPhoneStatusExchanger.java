package com.elvotec.hud_phone_status_exchange;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.elvotec.mobilesdk.hudconnectivity.BTProperty;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;

/**
 * Simple interface class for exchanging status messages between the HUD device
 * and the associated phone.
 *
 */
public class HudPhoneStatusExchanger {

    public static final String TAG = HudPhoneStatusExchanger.class.getSimpleName();

    /** Send GPS status to the phone.*/
    public static void sendGpsStatusToPhone(Context context, int gpsStatus){
        // Each sender fills just one field; the null fields are left out of the XML, so each
        // message carries a single element.
        HudStateMessage message = new HudStateMessage(null, null, gpsStatus);
        sendHUDStateChangeMessage(context, message);
    }

    /** Send interval for location posting.*/
    public static void sendLocationPostIntervalToPhone(Context context, int locationPostInterval){
        HudStateMessage message = new HudStateMessage(null, locationPostInterval, null);
        sendHUDStateChangeMessage(context, message);
    }

    /** Send battery percentage to the phone.*/
    public static void sendBatteryStatusToPhone(Context context, int batteryPercent){
        HudStateMessage message = new HudStateMessage(batteryPercent, null, null);
        sendHUDStateChangeMessage(context, message);
    }

    /** Send a HudStateMessage instance to the phone. */
    private static void sendHUDStateChangeMessage(Context context, HudStateMessage message){

        // Check BT connection state
        int btConnectionState = BTProperty.getBTConnectionState(context);
        // Messages are dropped, not queued, while Bluetooth is not connected, and the caller gets
        // no signal that nothing was sent.
        if (btConnectionState != BluetoothAdapter.STATE_CONNECTED)  return;


        // Wrap this message in a HUDConnectivityMessage object
        Intent i = new Intent("com.elvotec.mobilesdk.hudconnectivity.channel.object");

        HUDConnectivityMessage cMsg = new HUDConnectivityMessage();
        cMsg.setSender(HudPhoneStatusExchanger.class.getCanonicalName());
        // Same constant as the intent attribute written into the XML root.
        cMsg.setIntentFilter(HudStateMessage.INTENT);

        String xml = message.serialize();
        // getBytes uses the platform default charset, which on Android is UTF-8.
        cMsg.setData(xml.getBytes());

        i.putExtra(HUDConnectivityMessage.TAG, cMsg.toByteArray());
        context.sendBroadcast(i);

    }

}
