package com.elvotec.engage;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elvotec.engage.gcm.GcmManager;

/**
 * On startup it stores itself and a single EngageNotificationManager in static fields, initializes
 * Profile, and starts push registration. The statics let other code reach the notification manager
 * and hide the keyboard without holding a Context. They are set only in onCreate, so callers must
 * run after the application is created.
 */
public class Engage extends Application {

	private static String TAG = Engage.class.getSimpleName();
    private static Engage context;
    private static EngageNotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
        Log.v(TAG, "onCreate()");

        // Stored for hideKeyboard, which has no Context of its own.
        context = this;
        notificationManager = new EngageNotificationManager(this);
        Profile.init(this);

        // Registers with GCM once per start, off the main thread: registerDevice blocks on the
        // network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GcmManager.registerDevice(Engage.this);
            }
        }).start();
	}

    public static EngageNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public static void hideKeyboard(View currentFocus) {
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // currentFocus must be non-null, since its window token is read directly.
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

}
