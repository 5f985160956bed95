package com.elvotec.mobilesdk.mediaplayer;

import static com.elvotec.connect.messages.MusicMessage.PlayerState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.elvotec.connect.music.MusicCursorGenerator;
import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.testing.FakeMediaStore;
import com.elvotec.testing.TestWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    /** The service as the app subclasses it, on the HUD service of the SDK. */
    public static class PlayerService extends MediaPlayerService {
        public PlayerService() {
            super(HUDConnectivityService.class);
        }
    }

    private Context context;
    private MediaPlayerService service;
    private ShadowMediaPlayer mediaPlayer;
    private final List<Boolean> updates = new ArrayList<Boolean>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        // Every song lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        service = Robolectric.setupService(PlayerService.class);
        new MusicUIUpdateListener() {
            @Override
            public void onMusicUIUpdate(boolean playing) {
                updates.add(playing);
            }
        }.startListening(context);
    }

    private ReconMusicPlayer play(String songId, MusicListType listType, String listId) {
        service.getMediaManager().loadSongWithCursor(
                MusicCursorGenerator.getNewSongListSelectionCursor(context, songId, listType, listId));
        service.getMediaManager().getMPlayer().playSong();
        idle();
        return service.getMediaManager().getMPlayer();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String song(ReconMusicPlayer player) {
        return player.getCurrentSong().title;
    }

    private List<DBManager.DBState> build() throws Exception {
        final List<DBManager.DBState> states = new ArrayList<DBManager.DBState>();
        service.setDbMgr(new IDBManager() {
            @Override public void onMusicDBProgress(DBManager.DBState s) { states.add(s); }
            @Override public void onErrorBuildingDB(DBManager.DBState s) { states.add(s); }
            @Override public void onBuildMusicDB(DBManager.DBState s) { states.add(s); }
        });
        service.getDbMgr().buildMusicDB();
        TestWeb.await(() -> states.size() == 2);
        return states;
    }

    @Test
    public void databaseBuildReportsBuildingThenReadyOrNoStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Arrays.asList(DBManager.DBState.BUILDING, DBManager.DBState.READY), build());
        assertEquals(DBManager.DBState.READY, service.getDbMgr().getMusicDBBuilderState());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Arrays.asList(DBManager.DBState.BUILDING, DBManager.DBState.NOSTORAGE), build());
    }

    @Test
    public void chosenSongsListBecomesTheQueueAndPlays() {
        ReconMusicPlayer player = play("100", MusicListType.PLAYLIST_SONGS, "1");
        assertEquals(PLAYING, player.getPlayerState());
        assertEquals("Song B", song(player));
        assertEquals(DataSource.toDataSource(context, Uri.parse("content://media/external/audio/media/100")),
                mediaPlayer.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        assertEquals(Arrays.asList(true), updates);

        // The playlist's first song follows its last
        player.nextSong();
        assertEquals("Song C", song(player));
    }

    @Test
    public void controlsChangeThePlayerAndReachTheListener() {
        ReconMusicPlayer player = play("101", MusicListType.SONGS, "-1");
        player.togglePause();
        assertEquals(PAUSED, player.getPlayerState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        player.togglePause();
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        player.seekTo(400);
        idle();
        assertEquals(400, player.getCurrentPosition());
        assertEquals(1000, player.getDuration());
        assertEquals(Arrays.asList(true, false, true, true), updates);

        player.nextSong();
        assertEquals("Song B", song(player));
        player.previousSong();
        player.previousSong();
        assertEquals("Song C", song(player));

        // Shuffled, the queue plays every other song once before coming back
        player.toggleShuffle(true);
        assertEquals("Song C", song(player));
        player.nextSong();
        String first = song(player);
        player.nextSong();
        assertEquals(new HashSet<String>(Arrays.asList("Song A", "Song B")), new HashSet<String>(Arrays.asList(first, song(player))));
        player.nextSong();
        assertEquals("Song C", song(player));
        player.toggleShuffle(false);
        player.nextSong();
        assertEquals("Song A", song(player));
    }

    @Test
    public void afterTheLastSongThePlayerStopsUnlessLooping() {
        ReconMusicPlayer player = play("200", MusicListType.SONGS, "-1");
        player.toggleLoop(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Song A", song(player));
        assertEquals(PLAYING, player.getPlayerState());

        player.previousSong();
        player.toggleLoop(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(STOPPED, player.getPlayerState());
        assertEquals("Song C", song(player));
        assertNotEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
    }
}
