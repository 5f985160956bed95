/*
 * Broadcasts HUD connectivity messages as Android intents on one of three channel actions. A
 * single process-wide instance keeps the Context it was first created with. push picks the action
 * string for the requested channel, attaches the message's byte form under
 * HUDConnectivityMessage.TAG, and sends the broadcast.
 */
package com.elvotec.hudservice.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;

public class HUDConnectivityHelper {
    public static enum Channel {
        COMMAND_CHANNEL,
        OBJECT_CHANNEL,
        FILE_CHANNEL;
    }

    private static final String INTENT_COMMAND = "com.elvotec.mobilesdk.hudconnectivity.channel.command";
    private static final String INTENT_OBJECT = "com.elvotec.mobilesdk.hudconnectivity.channel.object";
    private static final String INTENT_FILE = "com.elvotec.mobilesdk.hudconnectivity.channel.file";

    private static final String TAG = "HUDConnectivityHelper";

    private Context mContext;

    private static HUDConnectivityHelper instance;

    private HUDConnectivityHelper(Context context) {
        mContext = context;
    }

    public static HUDConnectivityHelper getInstance (Context context) {
        // The instance is created on the first call only, so Context arguments passed on later
        // calls are ignored.
        if (null == instance) {
            instance = new HUDConnectivityHelper(context);
        }
        return instance;
    }

    public void push(HUDConnectivityMessage cMsg, Channel channel) {
        Intent intent = null;
        // Switching on a null channel throws NullPointerException. Every enum value maps to an
        // action, so intent is non-null after this switch.
        switch (channel) {
            case COMMAND_CHANNEL :
                intent = new Intent(INTENT_COMMAND);
                break;
            case OBJECT_CHANNEL :
                intent = new Intent(INTENT_OBJECT);
                break;
            case FILE_CHANNEL :
                intent = new Intent(INTENT_FILE);
                break;
        }

        // A null message is dropped without sending or logging anything.
        if (intent != null && cMsg != null) {
            intent.putExtra(HUDConnectivityMessage.TAG, cMsg.toByteArray());
            mContext.sendBroadcast(intent);
            Log.d(TAG, "sent out the message " + cMsg.toString() + " to " + channel.name());
        }
    }

}
