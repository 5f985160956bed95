/*
 * Shows the current track of a music player and forwards its controls to the parent fragment,
 * which must implement NowPlayingListener. Button taps and seek-bar releases become listener
 * calls. The parent pushes player state back through updateUI, which refreshes the labels, album
 * art and toggle states, and starts a once-per-second poller that drives the seek bar. The parent
 * is told when the view is created and destroyed, and updateUI relies on the views bound in
 * onCreateView.
 */
package com.elvotec.engage.musicplayer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvotec.connect.music.ReconMediaData;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.mediaplayer.ReconMusicPlayer;

@SuppressWarnings("unused")
public class NowPlayingFragment extends Fragment {

    private TextView songTitle;
    private TextView artistTitle;
    private TextView albumTitle;
    private SeekbarView seekbarView;
    private ImageView shuffleButton;
    private ImageView albumArt;
    private ImageView loopButton;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView previousButton;

    public NowPlayingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are kept in fields because updateUI and the poller update them after this method
        // returns.
        final View v = inflater.inflate(R.layout.fragment_music_now_playing, container, false);
        songTitle = (TextView) v.findViewById(R.id.song);
        artistTitle = (TextView) v.findViewById(R.id.artist);
        albumTitle = (TextView) v.findViewById(R.id.album);
        seekbarView = (SeekbarView) v.findViewById(R.id.seekbar_layout);
        seekbarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Redraws the bar and both time labels while the thumb is dragged; the player
                // seeks only on release.
                seekbarView.updateUi(progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((NowPlayingListener) getParentFragment()).seekTo(seekBar.getProgress());
            }
        });
        shuffleButton = (ImageView) v.findViewById(R.id.shuffle_button);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlayingListener) getParentFragment()).toggleShuffle();
            }
        });
        albumArt = (ImageView) v.findViewById(R.id.album_art);
        loopButton = (ImageView) v.findViewById(R.id.loop_button);
        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlayingListener) getParentFragment()).toggleLoop();
            }
        });
        playButton = (ImageView) v.findViewById(R.id.play_pause_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlayingListener) getParentFragment()).togglePause();
            }
        });
        nextButton = (ImageView) v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlayingListener) getParentFragment()).nextSong();
            }
        });
        previousButton = (ImageView) v.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlayingListener) getParentFragment()).previousSong();
            }
        });
        ((NowPlayingListener)getParentFragment()).onNowPlayingViewCreated();
        // The parent is notified just above only after every view field is set, since updateUI
        // dereferences them.
        return v;
    }

    @Override
    public void onDestroyView() {
        ((NowPlayingListener)getParentFragment()).onNowPlayingViewDestroyed();
        // Clears the poller's flag, so its next scheduled run skips the callback and does not
        // reschedule.
        seekBarListener.stopListening();
        super.onDestroyView();
    }

    /**
     * The parent fragment must implement this, because each call in this class casts
     * getParentFragment() to it and a parent of another type fails the cast.
     */
    public interface NowPlayingListener {
        void nextSong();
        void previousSong();
        void togglePause();
        void toggleShuffle();
        void toggleLoop();
        void seekTo(int seek);
        void onNowPlayingViewCreated();
        void onNowPlayingViewDestroyed();
    }

    public void updateUI(ReconMusicPlayer mPlayer) {
        switch (mPlayer.getPlayerState()) {
            case PAUSED:
                playButton.setSelected(false);
                break;
            case PLAYING:
                playButton.setSelected(true);
                break;
            case STOPPED:
                // A stopped player hides the controls and returns before the poller or the song
                // info is touched.
                setUiVisibility(View.INVISIBLE);
                return;
            case NOT_INIT:
                // Leave the UI untouched until the player is initialised.
                return;
            // Any other state leaves the play button as it is but still refreshes everything
            // below.
            default:
                break;
        }
        // The poller is started only once. For example, two PLAYING updates in a row set the
        // player and start polling only on the first.
        if (!seekBarListener.isListening()) {
            seekBarListener.setMPlayer(mPlayer);
            seekBarListener.startListening();
        }
        updateSongInfo(mPlayer.getCurrentSong());
        updateAlbumArt(mPlayer.getCurrentAlbumArt());
        shuffleButton.setSelected(mPlayer.isShuffle());
        loopButton.setSelected(mPlayer.isLoop());
        setUiVisibility(View.VISIBLE);
    }

    /**
     * Created with the fragment, so its Handler posts to the thread that constructs the fragment;
     * each tick copies the player's position and duration into the seek bar.
     */
    TrackProgresPoller seekBarListener = new TrackProgresPoller() {
        @Override
        public void onProgressUpdate(int currentPosition, int totalDuration) {
            seekbarView.updateUi(currentPosition, totalDuration);
        }
    };

    private void updateSongInfo(ReconMediaData.ReconSong song) {
        // A null song leaves the previous title, artist and album text in place.
        if (song != null) {
            songTitle.setText(song.title);
            artistTitle.setText(song.artist);
            albumTitle.setText(song.album);
        }
    }

    private void updateAlbumArt(Bitmap art) {
        if (art != null) {
            albumArt.setImageBitmap(art);
        } else {
            // Without art the default drawable is shown, so a track with no art does not keep the
            // previous track's image.
            albumArt.setImageResource(R.drawable.ic_album_art);
        }
    }

    /**
     * Album art is not in this list, so it stays visible while a stopped player hides the rest.
     */
    private void setUiVisibility(int visibility) {
        songTitle.setVisibility(visibility);
        artistTitle.setVisibility(visibility);
        albumTitle.setVisibility(visibility);

        previousButton.setVisibility(visibility);
        playButton.setVisibility(visibility);
        nextButton.setVisibility(visibility);

        shuffleButton.setVisibility(visibility);
        loopButton.setVisibility(visibility);

        seekbarView.setVisibility(visibility);
    }
}
