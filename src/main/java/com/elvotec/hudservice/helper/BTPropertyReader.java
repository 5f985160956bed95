package com.elvotec.hudservice.helper;

import android.content.Context;

import com.elvotec.mobilesdk.hudconnectivity.BTProperty;

/**
 * The Bluetooth connection state for the helpers of this package and ReconWebApiClient, in
 * BluetoothAdapter's codes (2 is connected). In this app it is the state of the HUD link.
 */
public class BTPropertyReader {

    public static int getBTConnectionState(Context context) {
        return BTProperty.getBTConnectionState(context);
    }
}
