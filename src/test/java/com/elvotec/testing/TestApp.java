package com.elvotec.testing;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Starts the app's services the way the system does when a screen binds them. */
public final class TestApp {

    private static final List<ServiceController<? extends Service>> created = new ArrayList<>();

    private TestApp() { }

    /** Creates each service, so that the app's bindService calls connect to it. */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... serviceClasses) {
        for (Class<? extends Service> serviceClass : serviceClasses) {
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();
            created.add(controller);
            Service service = controller.get();
            TestTrips.bindable(serviceClass, service.onBind(new Intent(service, serviceClass)));
        }
    }

    /** Destroys the services made by bindable, as the system does when the app ends. */
    public static void destroyServices() {
        for (ServiceController<? extends Service> controller : created) {
            controller.destroy();
        }
        created.clear();
    }
}
