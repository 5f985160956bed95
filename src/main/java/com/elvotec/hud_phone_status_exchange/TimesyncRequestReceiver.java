package com.elvotec.hud_phone_status_exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;

import java.util.TimeZone;

/*
 * Receive Timesync request from HUD and send timesync response (current time + UTC offset) to HUD
 */
public class TimesyncRequestReceiver extends BroadcastReceiver {

	private static final String TAG = TimesyncRequestReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
    	// Other actions delivered to this receiver are ignored.
    	if (intent.getAction().equals(TimesyncRequestMessage.INTENT)){
        		Log.d(TAG, "Received request from HUD for timezone");
            	sendTimesyncResponse(context);
        }
    }

    /** Send Timesync response message. */
    private void sendTimesyncResponse(Context context) {

    	TimeZone tz = TimeZone.getDefault();
    	// The offset in force now, daylight saving included; e.g. UTC-7 in Vancouver's summer is
    	// -25,200,000 ms.
    	int utcOffset = tz.getOffset(System.currentTimeMillis()); //retrieve UTC offset in millis

        long currentTime = System.currentTimeMillis(); //get current UTC time in millis

        // Wrap this message in a TimesyncResponseMessage object
        TimesyncResponseMessage timeMsg = new TimesyncResponseMessage(currentTime, utcOffset);

    	Intent i = new Intent("com.elvotec.mobilesdk.hudconnectivity.channel.object");

		HUDConnectivityMessage cMsg = new HUDConnectivityMessage();
		cMsg.setSender(TimesyncRequestReceiver.class.getCanonicalName());
		// The response filter is a literal here, unlike the request, which uses a message class
		// constant.
		cMsg.setIntentFilter("com.elvotec.hud_phone_status_exchange.tohud.tz_response");

		String xml = timeMsg.serialize();
    		cMsg.setData(xml.getBytes());
        i.putExtra(HUDConnectivityMessage.TAG, cMsg.toByteArray());
    	context.sendBroadcast(i);
    }
}
