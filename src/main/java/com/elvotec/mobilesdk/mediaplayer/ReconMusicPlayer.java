/*
 * Keeps two lists: queue in list order, and playOrder, which index steps through. Every public
 * action changes the state or the order, then sends the broadcast through notifyUI. playSong
 * resets and synchronously prepares the MediaPlayer for the song at index, and the completion
 * listener decides whether to go on. Album art is loaded with each song and kept in albumArt until
 * the next song.
 */
package com.elvotec.mobilesdk.mediaplayer;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elvotec.connect.messages.MusicMessage.PlayerState;
import com.elvotec.connect.music.ReconMediaData.ReconSong;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a queue of the device's songs through one android.media.MediaPlayer and broadcasts every
 * change for MusicUIUpdateListener. Next and previous go round the queue; when a song ends the next
 * one plays, and after the last one the queue starts again only with loop on, otherwise the player
 * stops. Shuffle plays the queue in a random order that starts with the current song.
 */
public class ReconMusicPlayer {

    private static final String TAG = ReconMusicPlayer.class.getSimpleName();
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    // The songs in list order, and in the order they play
    private List<ReconSong> queue = new ArrayList<ReconSong>();
    /**
     * Starts as the same empty list as queue. orderQueue always replaces it with a copy, so
     * reordering never changes queue itself.
     */
    private List<ReconSong> playOrder = queue;
    /**
     * A position in playOrder, not in queue. skip keeps it in range while the list isn't empty.
     */
    private int index;
    /**
     * Stays NOT_INIT until the first playSong, so isActive is false and the position and duration
     * read 0.
     */
    private PlayerState state = PlayerState.NOT_INIT;
    private boolean shuffle;
    private boolean loop;
    private Bitmap albumArt;

    ReconMusicPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Example: with 3 songs and index 2, index + 1 is 3, which isn't less than 3.
                // Without loop the player stops; with loop, nextSong wraps index to 0.
                if (index + 1 < playOrder.size() || loop) {
                    nextSong();
                } else {
                    setState(PlayerState.STOPPED);
                }
            }
        });
    }

    /** Makes songs the play queue, with the one at position as the current song. */
    void setQueue(List<ReconSong> songs, int position) {
        queue = songs;
        // The chosen song is passed as an object, so orderQueue can find it again after shuffling.
        orderQueue(songs.get(position));
    }

    private void orderQueue(ReconSong current) {
        // Without shuffle, playOrder is a copy of queue in the same order.
        playOrder = new ArrayList<ReconSong>(queue);
        if (shuffle) {
            // remove and indexOf match by equals. If the list holds equal songs, the first equal
            // entry is the one moved or found, which may be an earlier copy than the one chosen.
            playOrder.remove(current);
            Collections.shuffle(playOrder);
            // Putting the current song first makes index 0, so the shuffled order starts from the
            // song now selected.
            playOrder.add(0, current);
        }
        index = playOrder.indexOf(current);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public ReconSong getCurrentSong() {
        // Returns null only when the queue is empty. playSong then has no song to read.
        return playOrder.isEmpty() ? null : playOrder.get(index);
    }

    public Bitmap getCurrentAlbumArt() {
        return albumArt;
    }

    /** Plays the current song from its start. */
    public void playSong() {
        ReconSong song = getCurrentSong();
        // The art is loaded before the MediaPlayer is set up, so albumArt changes even when this
        // song then fails to play.
        albumArt = loadAlbumArt(song.albumId);
        try {
            // reset returns the MediaPlayer to its idle state, which setDataSource needs whatever
            // state the player was in.
            mediaPlayer.reset();
            // The song id string is parsed as the MediaStore row id. A non-numeric id throws
            // NumberFormatException, which the IOException catch doesn't handle.
            mediaPlayer.setDataSource(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(song.getId())));
            // prepare blocks until the media is ready, so the calling thread waits for it.
            mediaPlayer.prepare();
            mediaPlayer.start();
            setState(PlayerState.PLAYING);
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + song.title, e);
            setState(PlayerState.STOPPED);
        }
    }

    public void togglePause() {
        // Only PLAYING and PAUSED change. In NOT_INIT or STOPPED the call does nothing and sends
        // no broadcast.
        if (state == PlayerState.PLAYING) {
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);
        } else if (state == PlayerState.PAUSED) {
            mediaPlayer.start();
            setState(PlayerState.PLAYING);
        }
    }

    public void nextSong() {
        skip(1);
    }

    public void previousSong() {
        skip(-1);
    }

    private void skip(int step) {
        if (!playOrder.isEmpty()) {
            // Adding the size keeps the sum non-negative before %. With 4 songs, index 0 and step
            // -1 give (0 - 1 + 4) % 4 = 3, the last song; index 3 and step 1 give 0.
            index = (index + step + playOrder.size()) % playOrder.size();
            playSong();
        }
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void toggleShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        if (!playOrder.isEmpty()) {
            // The order is rebuilt around the current song, so switching shuffle keeps the same
            // song selected. With shuffle on, that song moves to index 0.
            orderQueue(getCurrentSong());
        }
        // The broadcast carries only whether the player is playing, so listeners must call
        // isShuffle to see the new flag.
        notifyUI();
    }

    public boolean isLoop() {
        return loop;
    }

    public void toggleLoop(boolean loop) {
        this.loop = loop;
        notifyUI();
    }

    /** @param msec position in the current song, in milliseconds */
    public void seekTo(int msec) {
        // Seeking in NOT_INIT or STOPPED is ignored and sends no broadcast.
        if (isActive()) {
            mediaPlayer.seekTo(msec);
            notifyUI();
        }
    }

    public int getCurrentPosition() {
        return isActive() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isActive() ? mediaPlayer.getDuration() : 0;
    }

    void release() {
        mediaPlayer.release();
    }

    // Only a started or paused MediaPlayer has a position and duration
    private boolean isActive() {
        return state == PlayerState.PLAYING || state == PlayerState.PAUSED;
    }

    private void setState(PlayerState newState) {
        state = newState;
        notifyUI();
    }

    private void notifyUI() {
        // Every broadcast has the same action. Listeners tell changes apart only through the
        // playing extra and the getters.
        context.sendBroadcast(new Intent(MusicUIUpdateListener.ACTION_MUSIC_UI_UPDATE)
                .putExtra(MusicUIUpdateListener.EXTRA_PLAYING, state == PlayerState.PLAYING));
    }

    private Bitmap loadAlbumArt(long albumId) {
        try {
            // Album art is looked up by appending the album id to ALBUM_ART_URI.
            InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
            try {
                // decodeStream returns null for data it cannot decode, so albumArt can be null
                // even without an exception.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The album has no art
            return null;
        }
    }
}
