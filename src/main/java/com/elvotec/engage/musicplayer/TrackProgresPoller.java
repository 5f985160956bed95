/*
 * Samples a player's position and duration every samplePeriod milliseconds (1000) on a Handler and
 * hands them to the subclass through onProgressUpdate. setMPlayer must run before startListening
 * because each tick reads the player.
 */
package com.elvotec.engage.musicplayer;

import android.os.Handler;

import com.elvotec.mobilesdk.mediaplayer.ReconMusicPlayer;

public abstract class TrackProgresPoller {

    private Handler mHandler;
    private ReconMusicPlayer mPlayer;
    private boolean isListening;
    private int samplePeriod;

    public TrackProgresPoller(){
        mHandler = new Handler();
        isListening = false;
        samplePeriod = 1000;
    }

    public void setMPlayer(ReconMusicPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    private final Runnable mRunnable = new Runnable(){
        @Override
        public void run() {
            if (isListening){
                // Rescheduling happens before the callback and only while the flag is set, so
                // stopListening ends the chain at the next tick.
                mHandler.postDelayed(mRunnable, samplePeriod);
                onProgressUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration());
            }
        }
    };

    public abstract void onProgressUpdate(int currentPosition, int totalDuration);

    public void startListening() {
        mHandler.post(mRunnable);
        isListening=true;
    }

    public void stopListening() {
        isListening=false;
    }

    public boolean isListening() {
        return isListening;
    }

}
