// Stand-in for the Google Play services client interface; only its listener types are used.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * The connect and disconnect methods of the library interface are absent here.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
