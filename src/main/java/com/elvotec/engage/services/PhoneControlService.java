package com.elvotec.engage.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's phone control service. Its callers only stop it (at logout), so it does no work of its
 * own here.
 */
public class PhoneControlService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
