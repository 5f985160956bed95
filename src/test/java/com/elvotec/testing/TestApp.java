/*
 * Builds the app's services through Robolectric and registers each service's binder with the
 * shadow application, so that bindService calls from MainActivity and its screens connect to a
 * live service. Every created controller goes into one static list that is shared across the tests
 * of the JVM. startMainController checks that list so it skips services a test has already made,
 * and destroyServices tears them all down and empties it. The order per test is: make any custom
 * services bindable, start MainActivity, run the test, then call destroyServices.
 * awaitBackgroundTasks drains AsyncTask work and the main looper, so callbacks arrive before
 * assertions or teardown.
 */
package com.elvotec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageMediaPlayerService;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Starts the app's services the way the system does when a screen binds them. */
public final class TestApp {

    /**
     * Holds the controllers of every service created since the last destroyServices; it is static,
     * so it lives across tests until that call clears it.
     */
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
        // create() runs onCreate on the new service; onBind is then called directly below, so no
        // system bind happens in between.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        created.add(controller);
        T service = controller.get();
        // The intent names the service class, matching the intent the private overload registers
        // for bindService.
        bindable(serviceClass, service.onBind(new Intent(service, serviceClass)));
        return service;
    }

    /** Lets the app's bindService calls for this service class get this binder. */
    private static void bindable(Class<?> serviceClass, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application hands this binder to a bindService call whose intent matches the
        // one for serviceClass.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), binder);
    }

    /**
     * Starts MainActivity as the launcher does, first making bindable the services it and its
     * screens bind (the friend service only online with tracking on, as MainActivity starts it);
     * a service a test already made bindable is kept.
     */
    public static MainActivity startMain(boolean offline) {
        return startMainController(offline).get();
    }

    /** As startMain, handing back the controller that drives the activity's lifecycle. */
    public static ActivityController<MainActivity> startMainController(boolean offline) {
        // Copied into a mutable list because the friend service may be added and already created
        // services removed.
        List<Class<? extends Service>> needed = new ArrayList<>(Arrays.asList(EngageHudConnectivityService.class,
                EngageMediaPlayerService.class, EngageSocialService.class, EngageTripService.class));
        // When online, getUserInfo() is dereferenced, so a test must log in before starting
        // MainActivity online.
        if (!offline && AuthenticationManager.getUserInfo().isBuddyTrackingEnabled()) {
            needed.add(EngageFriendService.class);
        }
        // The first friend data that a test waits for is this start's, not an earlier test's.
        EngageFriendService.clearCachedFriends();
        // Services created earlier, by a test or an earlier start, keep their binder; matching is
        // by exact runtime class, and each match removes one entry, so only the classes still
        // missing are built below.
        for (ServiceController<? extends Service> controller : created) {
            needed.remove(controller.get().getClass());
        }
        for (Class<? extends Service> serviceClass : needed) {
            bindable(serviceClass);
        }
        Application app = RuntimeEnvironment.getApplication();
        // setup() drives the activity through create, start, postCreate, resume and visible; the
        // offline_mode extra carries the same flag used above to choose the services.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("offline_mode", offline)).setup();
    }

    /** Waits until no AsyncTask runs or waits in the pool, then delivers their results on the main looper. */
    public static void awaitBackgroundTasks() {
        // The cast relies on the platform AsyncTask pool being a ThreadPoolExecutor, which gives
        // the active count and queue checked below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // TestWeb.await idles the main looper between polls, so tasks that post back to the
            // main thread can finish.
            TestWeb.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        } catch (Exception e) {
            // A checked exception from the wait, such as an interrupted sleep, becomes an
            // AssertionError; a timeout is already an AssertionError and passes straight through.
            throw new AssertionError(e);
        }
        // One more idle delivers the results that the last tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the services made by bindable, as the system does when the app ends. */
    public static void destroyServices() {
        // Web answers still on their way reach their services now, not a later test.
        awaitBackgroundTasks();
        for (ServiceController<? extends Service> controller : created) {
            controller.destroy();
        }
        // Emptying the list lets the next startMain build fresh services instead of skipping them.
        created.clear();
    }
}
