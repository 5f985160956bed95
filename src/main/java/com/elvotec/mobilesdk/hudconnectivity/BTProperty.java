/*
 * Maps the service's static linkState onto BluetoothAdapter constants. CONNECTED and CONNECTING
 * map directly, and DISCONNECTED, like any other state, gives STATE_DISCONNECTED. linkState is
 * static and volatile, so any thread can read it without a reference to the service.
 */
package com.elvotec.mobilesdk.hudconnectivity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * The HUD link's state in BluetoothAdapter's connection-state codes (STATE_CONNECTED is 2), as
 * the senders that drop their messages while no HUD is connected compare it. It is the state of
 * the running HUDConnectivityService; the context is not needed to read it.
 */
public class BTProperty {

    public static int getBTConnectionState(Context context) {
        switch (HUDConnectivityService.linkState) {
            case CONNECTED:
                return BluetoothAdapter.STATE_CONNECTED;
            case CONNECTING:
                return BluetoothAdapter.STATE_CONNECTING;
            default:
                return BluetoothAdapter.STATE_DISCONNECTED;
        }
    }
}
