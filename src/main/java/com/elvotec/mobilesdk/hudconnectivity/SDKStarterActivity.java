package com.elvotec.mobilesdk.hudconnectivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Binds HUDConnectivityService on create, then asks it to stop and unbinds on destroy.
 */
public class SDKStarterActivity extends Activity {
    private static final String TAG = "SDKStarterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // Perform initial bind
        doBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }       

    // Whether a binding to the service is in place.
    boolean mBound = false;

    // Reference to the bound service
    HUDConnectivityService mHUDConnectivityService;


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. The service runs in our own process,
            // so its IBinder can be cast to a concrete class and accessed directly.
            mHUDConnectivityService = ((HUDConnectivityService.LocalBinder)service).getService();
            mBound = true;
        }

        // mBound stays true here, so doUnbindService still calls unbindService.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mHUDConnectivityService = null;

        }
    };

    void doBindService() {
        // Establish a connection with the service using an explicit class name.
        bindService(new Intent(this, HUDConnectivityService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request, not in the callback, so onDestroy unbinds even if the
        // service never connected.
        mBound = true;
    }

    /**
     * Asks the service to stop itself and unbinds from it.
     */
    void doUnbindService() {
        //Try to make the service terminate itself
        if (mHUDConnectivityService != null) {
            // The service ends only once it is both stopped and unbound, so both steps are taken.
            mHUDConnectivityService.stopSelf();
        }

        // Detach our existing connection.
        if (mBound) {
            unbindService(mConnection);
            // Reset so a repeated call does not unbind twice, which unbindService rejects.
            mBound = false;
        }
    }
}
