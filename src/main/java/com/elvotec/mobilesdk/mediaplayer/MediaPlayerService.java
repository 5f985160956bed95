/*
 * Base class of the Android service that owns the music player and, once a caller supplies
 * callbacks, the music database state. onCreate makes the MediaManager, so getMediaManager returns
 * null before it runs. getDbMgr returns null until setDbMgr is called. The HUD connection only
 * stores or clears hudService. getDependentServices reports the HUD service class, its connection
 * and whether it is connected now. onDestroy releases the player before unbinding.
 */
package com.elvotec.mobilesdk.mediaplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;

import java.util.Collections;
import java.util.List;

/**
 * Plays the device's music: holds the music database state (setDbMgr) and the player
 * (getMediaManager). It depends on the HUD service given to its constructor; that service is only
 * bound and kept, since no caller shows anything the player exchanges with the HUD.
 */
public abstract class MediaPlayerService extends EngageSdkService {

    private final Class<? extends HUDConnectivityService> hudServiceClass;
    private HUDConnectivityService hudService;
    private DBManager dbMgr;
    private MediaManager mediaManager;

    private final ServiceConnection hudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            hudService = ((HUDConnectivityService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            hudService = null;
        }
    };

    public MediaPlayerService(Class<? extends HUDConnectivityService> hudServiceClass) {
        this.hudServiceClass = hudServiceClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaManager = new MediaManager(this);
    }

    @Override
    public void onDestroy() {
        // A released MediaPlayer can't be used again, so nothing may call the player after
        // onDestroy.
        mediaManager.getMPlayer().release();
        unbindDependentServices();
        super.onDestroy();
    }

    @Override
    protected List<ServiceDependency> getDependentServices() {
        // The third argument is computed on each call, so it reflects whether the HUD service is
        // connected at that moment.
        return Collections.singletonList(new ServiceDependency(hudServiceClass, hudConnection, hudService != null));
    }

    /** Sets up the music database, whose build reports to callbacks. */
    public void setDbMgr(IDBManager callbacks) {
        // Each call replaces the DBManager, so the new one starts at NOT_BUILT and the earlier
        // one's state is no longer reachable.
        dbMgr = new DBManager(this, callbacks);
    }

    public DBManager getDbMgr() {
        return dbMgr;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }
}
