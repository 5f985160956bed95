package com.elvotec.engage.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvotec.connect.messages.MusicMessage;
import com.elvotec.engage.Engage;
import com.elvotec.engage.EngageNotificationManager;
import com.elvotec.engage.musicplayer.IDbBuildListener;
import com.elvotec.mobilesdk.mediaplayer.DBManager;
import com.elvotec.mobilesdk.mediaplayer.IDBManager;
import com.elvotec.mobilesdk.mediaplayer.MediaPlayerService;
import com.elvotec.mobilesdk.mediaplayer.MusicUIUpdateListener;
import com.elvotec.mobilesdk.mediaplayer.ReconMusicPlayer;

/**
 * Engage's implementation of the MediaPlayerService sdk class.
 * 
 * Binds it to Engage's HUD connectivity service and runs it in the foreground with the HUD
 * notification while music is playing.
 */
public class EngageMediaPlayerService extends MediaPlayerService {

    private static String TAG = EngageMediaPlayerService.class.getSimpleName();
    /**
     * Static, and reset to null when an instance is destroyed, which makes the first UI update of
     * each instance start or stop the foreground.
     */
    private static MusicMessage.PlayerState previousState;
    private IDbBuildListener dbListener;

    public EngageMediaPlayerService() {
        super(EngageHudConnectivityService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // The DB callbacks are registered before the state listener starts, so build progress is
        // not missed.
        setDbMgr(onDBBuilt);
        mediaStateChangeListener.startListening(getApplicationContext());
    }

    @Override
    public void bindDependentServices(final Handler.Callback allServicesConnected) {
        // Build the music db upon successful binding.
        super.bindDependentServices(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // The music DB is built once the dependent services are bound, before the caller
                // is told they are connected.
                getDbMgr().buildMusicDB();
                allServicesConnected.handleMessage(msg);
                return false;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        // Does not call super, so all start handling is here. Foreground is entered only when
        // playback reaches PLAYING, not on start.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        mediaStateChangeListener.stopListening(getApplicationContext());
        // Drops the foreground and the notification flag even if the service is destroyed
        // mid-playback.
        stopForeground();
        // The next instance starts over, so its first PLAYING update enters the foreground.
        previousState = null;
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /** Service foreground notification */
    public void startForeground() {
        Engage.getNotificationManager().setMusicServiceForeground(true);
        startForeground(EngageNotificationManager.HUD_NOTIFICATION_ID, Engage.getNotificationManager().getHudNotification());
        Log.d(TAG, "Start foreground");

    }

    public void stopForeground() {
        stopForeground(true);
        Engage.getNotificationManager().setMusicServiceForeground(false);
        Log.d(TAG, "Stop foreground");
    }

    public ReconMusicPlayer getMPlayer() {
        return getMediaManager().getMPlayer();
    }

    /**
     * Attaches to this service a listener that will be called whenever the database build state
     * changes. Also, check if db is in build state already.
     */
    public void attachListener(IDbBuildListener listener) {
        dbListener = listener;
        // A listener attached mid-build missed the BUILDING event, so it is replayed. A finished
        // build is not replayed.
        if (getDbMgr().getMusicDBBuilderState() == DBManager.DBState.BUILDING) {
            listener.onDbBuildStarted();
        }
    }

    /**
     * Notifies the listener of a build start or completion depending on state.
     */
    private void updateListener(DBManager.DBState state) {
        // Only the latest attached listener is kept; events before any attach are dropped.
        if (dbListener != null) {
            Log.d(TAG, "StateChanged: " + state.toString());
            switch (state) {
            case BUILDING:
                dbListener.onDbBuildStarted();
                break;
            case READY:
                dbListener.onDbBuildComplete();
                break;
            // No storage or an error ends the build as well, so a listener waiting for completion is
            // released. Other states are not forwarded.
            case NOSTORAGE:
            case ERROR:
                dbListener.onDbBuildComplete();
                break;
            }
        }
    }

    private IDBManager onDBBuilt = new IDBManager() {

        @Override
        public void onMusicDBProgress(DBManager.DBState dbState) {
            updateListener(dbState);
        }

        @Override
        public void onErrorBuildingDB(DBManager.DBState dbState) {
            updateListener(dbState);
        }

        @Override
        public void onBuildMusicDB(DBManager.DBState dbState) {
            updateListener(dbState);
        }
    };

    private MusicUIUpdateListener mediaStateChangeListener = new MusicUIUpdateListener() {

        @Override
        public void onMusicUIUpdate(boolean update) {
            MusicMessage.PlayerState newState = getMPlayer().getPlayerState();

            // Only state changes toggle the foreground; repeated updates in the same state do
            // nothing. Any state other than PLAYING, such as paused, leaves the foreground.
            if (newState != previousState) {
                if (newState == MusicMessage.PlayerState.PLAYING) {
                    startForeground();
                } else {
                    stopForeground();
                }
            }
            previousState = newState;
        }
    };
}
