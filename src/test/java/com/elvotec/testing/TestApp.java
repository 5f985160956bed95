package com.elvotec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
            bindable(serviceClass);
        }
    }

    /** Creates the service, so that the app's bindService calls connect to it, and returns it. */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        created.add(controller);
        T service = controller.get();
        bindable(serviceClass, service.onBind(new Intent(service, serviceClass)));
        return service;
    }

    /** Lets the app's bindService calls for this service class get this binder. */
    private static void bindable(Class<?> serviceClass, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), binder);
    }

    /** Destroys the services made by bindable, as the system does when the app ends. */
    public static void destroyServices() {
        for (ServiceController<? extends Service> controller : created) {
            controller.destroy();
        }
        created.clear();
    }
}
