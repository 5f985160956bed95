/*
 * Owns the one ReconMusicPlayer made with the service context and turns a song cursor into that
 * player's play queue.
 */
package com.elvotec.mobilesdk.mediaplayer;

import android.content.Context;
import android.database.Cursor;

import com.elvotec.connect.music.ReconMediaData.ReconSong;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the service's player and loads song lists into it.
 */
public class MediaManager {

    private final ReconMusicPlayer mPlayer;

    MediaManager(Context context) {
        mPlayer = new ReconMusicPlayer(context);
    }

    public ReconMusicPlayer getMPlayer() {
        return mPlayer;
    }

    /**
     * Makes the cursor's songs (a song list of MusicCursorGenerator) the play queue, starting at
     * the cursor's current row, and closes the cursor.
     */
    public void loadSongWithCursor(Cursor cursor) {
        // Read before the loop, which moves the cursor to its end. Each row adds one song in row
        // order, so this row number is also the chosen song's index in songs.
        int position = cursor.getPosition();
        List<ReconSong> songs = new ArrayList<ReconSong>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            songs.add(new ReconSong(cursor));
        }
        // The cursor is closed here, so the caller must not use it after this call.
        cursor.close();
        mPlayer.setQueue(songs, position);
    }
}
