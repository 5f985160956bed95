package com.elvotec.engage.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.elvotec.mobilesdk.EngageSdkService;

/**
 * Connection to one of the app's EngageSdkServices: once bound, it has the service bind the
 * services it depends on, then calls onServiceFullyConnected().
 */
public class MyServiceConnection<T extends EngageSdkService> implements ServiceConnection {

    private T service;

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = (T) ((EngageSdkService.LocalBinder) binder).getService();
        service.bindDependentServices(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                onServiceFullyConnected();
                return true;
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * Called once the service and all it depends on are connected.
     */
    public void onServiceFullyConnected() {
    }

    public T getService() {
        return service;
    }

    public boolean serviceConnected() {
        return service != null;
    }
}
