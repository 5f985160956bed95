/*
 * Hosts either the music library or the now-playing screen in a single child container and
 * switches between them from a menu item, the back key, or a chosen song. Before each switch the
 * current child's state is merged into one shared Bundle, which seeds the next library fragment
 * and is copied out in onSaveInstanceState. The media player service is bound in onStart and
 * unbound in onStop or onCleanup; once it is fully connected, the now-playing view is refreshed
 * and playback commands from that screen go to its player. Database build notices go to the
 * visible child when it implements IDbBuildListener.
 */
package com.elvotec.engage.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvotec.connect.music.MusicCursorGenerator;
import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;
import com.elvotec.engage.EngageFragment;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageMediaPlayerService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.mobilesdk.mediaplayer.MusicUIUpdateListener;
import com.elvotec.mobilesdk.mediaplayer.ReconMusicPlayer;

/**
 * Top view for the user's music.
 * Controls the music view and the media player service.
 */
public class MusicMainFragment extends EngageFragment implements MusicLibraryFragment.SongSelectedListener, NowPlayingFragment.NowPlayingListener, IDbBuildListener {

    // Flag to toggle between Music List and Now Playing views
    private static enum ViewState {
        LIBRARY,
        NOW_PLAYING
    }

    // Stores the state from parent and child Fragments
    private Bundle savedFragmentStates = new Bundle();

    // View used to toggle between Library and Now Playing Views.
    private ViewState state;

    // Menu item that toggle between views
    private MenuItem switchViewButton;

    // Media Player Service
    private MyServiceConnection<EngageMediaPlayerService> mediaPlayerServiceConnection;
    /**
     * Set when binding is requested, so unbindServices unbinds once and skips repeated calls.
     */
    private boolean serviceIsBound = false;

    // Receiver for the dashboard MediaPlayer.
    private MusicUIUpdateListener mediaPlayerReceiver;

    public static MusicMainFragment newInstance(Bundle savedInstanceState) {
        MusicMainFragment f = new MusicMainFragment();
        f.setArguments(savedInstanceState);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        bindServices();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindServices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved instance state takes priority over arguments; arguments that lack a stored view
        // state, or no arguments at all, start on the library.
        if (savedInstanceState != null) {
            savedFragmentStates = savedInstanceState;
            state = (ViewState) savedFragmentStates.getSerializable("musicPageState");
        } else if (getArguments() != null) {
            savedFragmentStates = getArguments();
            ViewState savedViewState = (ViewState) savedFragmentStates.getSerializable("musicPageState");
            state = savedViewState == null ? ViewState.LIBRARY : savedViewState;
        } else {
            state = ViewState.LIBRARY;
        }

        // Create connection objects
        mediaPlayerServiceConnection = new MyServiceConnection<EngageMediaPlayerService>() {
            @Override
            public void onServiceFullyConnected() {
                // start listening to now playing updates only once the service is fully connected
                updateNowPlayingView();
                // Registers this fragment with the service only after the connection completes,
                // since getService is needed for the call.
                mediaPlayerServiceConnection.getService().attachListener(MusicMainFragment.this);
            }
        };
        // Refreshes the now-playing screen and the menu icon whenever the player reports a UI
        // change; it listens only while the now-playing view exists.
        mediaPlayerReceiver = new MusicUIUpdateListener() {
            @Override
            public void onMusicUIUpdate(boolean playing) {
                updateNowPlayingView();
                updateMenuView();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving first brings the current child's state into the shared bundle before it is copied
        // out.
        saveFragmentStates();
        outState.putAll(savedFragmentStates);
    }

    /**
     * Saves the current state of Music and Now Playing Fragments for later retrieval.
     */
    public void saveFragmentStates() {
        savedFragmentStates.putSerializable("musicPageState", state);
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Only EngageFragment children contribute state; their keys (for example the library's
        // page stacks and tab position) overwrite the same keys already in the shared bundle.
        if (fragment instanceof EngageFragment) {
            savedFragmentStates.putAll(((EngageFragment) fragment).getSavedInstanceState());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music, container, false);
        // Inflate either MusicLibraryFragment or Now Playing depending on saved state
        updateFragmentView();
        setHasOptionsMenu(true);
        return v;
    }

    private void updateFragmentView() {
        // Saving before the replace means a library that was drilled into (say, into an artist's
        // albums on the first tab) is rebuilt from the same page stacks and tab when the user
        // switches back.
        saveFragmentStates();
        Fragment fragment;
        if (state == ViewState.LIBRARY) {
            fragment = MusicLibraryFragment.newInstance(savedFragmentStates);
        } else {
            fragment = new NowPlayingFragment();
        }
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onBackPressed() {
        // A child that is not an EngageFragment has back handled by switching views; an
        // EngageFragment child decides, so back on a library tab's first page returns false to the
        // caller.
        boolean handled = true;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof EngageFragment) {
            handled = ((EngageFragment) fragment).onBackPressed();
        } else {
            switchViews();
        }
        return handled;
    }

    private void switchViews() {
        state = state == ViewState.LIBRARY ? ViewState.NOW_PLAYING : ViewState.LIBRARY;
        updateFragmentView();
        updateMenuView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.music_menu, menu);
        switchViewButton = menu.findItem(R.id.switch_view);
        updateMenuView();
    }

    private void updateMenuView() {
        // Titles change on every version, but icons change only from Honeycomb on.
        boolean honeycombAndHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        // Needs switchViewButton, which only onCreateOptionsMenu sets.
        if (state == ViewState.LIBRARY) {
            switchViewButton.setTitle(R.string.music_menu_now_playing);
            if (honeycombAndHigher) {
                updateAlbumArt();
            }
        } else {
            switchViewButton.setTitle(R.string.music_menu_library);
            if (honeycombAndHigher) {
                switchViewButton.setIcon(R.drawable.ic_music_library);
            }
        }
    }

    private void updateAlbumArt() {
        // Update music button to album art (only in Honeycomb and higher)
        if (mediaPlayerServiceConnection.getService() == null || getMPlayer().getCurrentAlbumArt() == null) {
            switchViewButton.setIcon(R.drawable.ic_album_art);
        } else {
            switchViewButton.setIcon(new BitmapDrawable(getResources(), getMPlayer().getCurrentAlbumArt()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.switch_view:
                switchViews();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Does nothing unless the now-playing screen is the current child.
     */
    public void updateNowPlayingView() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof NowPlayingFragment) {
            ((NowPlayingFragment) fragment).updateUI(getMPlayer());
        }
    }

    /**
     * Callers need the service connected, since getService is used without a null check.
     */
    public ReconMusicPlayer getMPlayer() {
        return mediaPlayerServiceConnection.getService().getMPlayer();
    }

    @Override
    public void onSongSelected(String selId, MusicListType listType, String listId) {
        // Load the Media DB with the selected song
        Cursor cursor = MusicCursorGenerator.getNewSongListSelectionCursor(getActivity(), selId, listType, listId);
        mediaPlayerServiceConnection.getService().getMediaManager().loadSongWithCursor(cursor);
        getMPlayer().playSong();

        switchViews();
    }

    /* **************************** */
    /* NowPlayingListener INTERFACE */
    /* **************************** */
    @Override
    public void togglePause() {
        getMPlayer().togglePause();
    }

    @Override
    public void nextSong() {
        getMPlayer().nextSong();
    }

    @Override
    public void previousSong() {
        getMPlayer().previousSong();
    }

    @Override
    public void toggleShuffle() {
        // Passes the negation of the current shuffle flag, so each call flips it.
        boolean shuffle = !getMPlayer().isShuffle();
        getMPlayer().toggleShuffle(shuffle);
    }

    @Override
    public void toggleLoop() {
        boolean loop = !getMPlayer().isLoop();
        getMPlayer().toggleLoop(loop);
    }

    @Override
    public void seekTo(int progress) {
        getMPlayer().seekTo(progress);
    }

    @Override
    public void onNowPlayingViewCreated() {
        // When the service is already connected the screen is filled right away; otherwise
        // onServiceFullyConnected fills it later.
        mediaPlayerReceiver.startListening(getActivity());
        if (mediaPlayerServiceConnection.getService() != null) {
            updateNowPlayingView();
        }
    }

    @Override
    public void onNowPlayingViewDestroyed() {
        mediaPlayerReceiver.stopListening(getActivity());
    }

    @Override
    public void onCleanup() {
        // Saves child state before unbinding, so getSavedInstanceState returns current data
        // afterwards.
        saveFragmentStates();
        unbindServices();
    }

    /**
     * Handles binding and unbinding with EngageMediaPlayerService
     */
    private void bindServices() {
        serviceIsBound = true;
        getActivity().bindService(new Intent(getActivity(), EngageMediaPlayerService.class),
                mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindServices() {
        // Unbinds once bound, whether or not the connection has completed.
        if (serviceIsBound) {
            getActivity().unbindService(mediaPlayerServiceConnection);
            serviceIsBound = false;
        }
    }

    @Override
    public Bundle getSavedInstanceState() {
        // Returns the shared bundle itself, holding whatever the last save stored.
        return savedFragmentStates;
    }


    @Override
    public void onDbBuildStarted() {
        // Forwards the notice only when the current child implements IDbBuildListener; otherwise
        // it is dropped.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof IDbBuildListener) {
            ((IDbBuildListener) fragment).onDbBuildStarted();
        }
    }

    @Override
    public void onDbBuildComplete() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof IDbBuildListener) {
            ((IDbBuildListener) fragment).onDbBuildComplete();
        }
    }
}
