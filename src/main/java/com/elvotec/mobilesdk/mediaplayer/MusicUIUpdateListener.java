/*
 * Base broadcast receiver for the player's update broadcast. Subclasses implement onMusicUIUpdate,
 * and startListening and stopListening register and unregister this instance with a context.
 */
package com.elvotec.mobilesdk.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the update that ReconMusicPlayer broadcasts on every change of the player.
 */
public abstract class MusicUIUpdateListener extends BroadcastReceiver {

    public static final String ACTION_MUSIC_UI_UPDATE = "com.elvotec.mobilesdk.mediaplayer.MUSIC_UI_UPDATE";
    public static final String EXTRA_PLAYING = "playing";

    /** @param playing whether the player is playing now */
    public abstract void onMusicUIUpdate(boolean playing);

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra reads as not playing.
        onMusicUIUpdate(intent.getBooleanExtra(EXTRA_PLAYING, false));
    }

    public void startListening(Context context) {
        context.registerReceiver(this, new IntentFilter(ACTION_MUSIC_UI_UPDATE));
    }

    public void stopListening(Context context) {
        // Must get the context used in startListening, because unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }
}
