package com.elvotec.mobilesdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's services: binds locally, and binds the services it depends on, telling the
 * caller once all of them are connected.
 */
public abstract class EngageSdkService extends Service {

    /**
     * A signature permission that the app holds: its receivers of the app's own broadcasts
     * register with it, so other apps cannot send to them.
     */
    public static final String PERMISSION_PRIVATE = "com.elvotec.mobilesdk.permission.PRIVATE";

    /**
     * A service this one needs, the connection that receives it, and whether it is connected now.
     */
    public static class ServiceDependency {
        final Class<? extends Service> serviceClass;
        final ServiceConnection connection;
        final boolean connected;

        public ServiceDependency(Class<? extends Service> serviceClass, ServiceConnection connection, boolean connected) {
            this.serviceClass = serviceClass;
            this.connection = connection;
            this.connected = connected;
        }
    }

    public class LocalBinder extends Binder {
        public EngageSdkService getService() {
            return EngageSdkService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<ServiceConnection> boundConnections = new ArrayList<ServiceConnection>();

    /**
     * @return The services this one binds, or null for none.
     */
    protected abstract List<ServiceDependency> getDependentServices();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Binds each dependency that is not yet connected; allServicesConnected is called once all
     * of them are.
     */
    public void bindDependentServices(final Handler.Callback allServicesConnected) {
        List<ServiceDependency> pending = new ArrayList<ServiceDependency>();
        List<ServiceDependency> dependencies = getDependentServices();
        if (dependencies != null) {
            for (ServiceDependency dependency : dependencies) {
                if (!dependency.connected) {
                    pending.add(dependency);
                }
            }
        }
        if (pending.isEmpty()) {
            allServicesConnected.handleMessage(Message.obtain());
            return;
        }
        final int[] remaining = { pending.size() };
        for (final ServiceDependency dependency : pending) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    dependency.connection.onServiceConnected(name, service);
                    if (--remaining[0] == 0) {
                        allServicesConnected.handleMessage(Message.obtain());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    dependency.connection.onServiceDisconnected(name);
                }
            };
            if (bindService(new Intent(this, dependency.serviceClass), connection, BIND_AUTO_CREATE)) {
                boundConnections.add(connection);
            }
        }
    }

    public void unbindDependentServices() {
        for (ServiceConnection connection : boundConnections) {
            unbindService(connection);
        }
        boundConnections.clear();
    }
}
