/*
 * Exercises EngageMediaPlayerService against FakeMediaStore's songs and Robolectric's
 * ShadowMediaPlayer. A song picked from a list makes that list the queue, and pause, seek, next,
 * previous, shuffle and loop change both the player's state and the underlying media player. The
 * play helper loads a selection cursor into the service's media manager, starts playback and runs
 * the main looper. Control calls whose effect is checked are followed by idle() in the same way.
 * MusicUIUpdateListener calls are collected in updates, and notification() reads the foreground
 * notification's text.
 */
package com.elvotec.mobilesdk.mediaplayer;

import static com.elvotec.connect.messages.MusicMessage.PlayerState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.elvotec.connect.music.MusicCursorGenerator;
import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;
import com.elvotec.engage.EngageNotificationManager;
import com.elvotec.engage.musicplayer.IDbBuildListener;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageMediaPlayerService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.testing.FakeMediaStore;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private Context context;
    private EngageMediaPlayerService service;
    private ShadowMediaPlayer mediaPlayer;
    /**
     * One entry per onMusicUIUpdate, true while playing; the list is fresh for each test because
     * JUnit builds a new instance for every test method.
     */
    private final List<Boolean> updates = new ArrayList<Boolean>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        // Every song lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service may create a player at any point; this field always ends up holding the
        // shadow of the most recently created one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        TestApp.bindable(EngageHudConnectivityService.class);
        service = TestApp.bindable(EngageMediaPlayerService.class);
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

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    private static String song(ReconMusicPlayer player) {
        return player.getCurrentSong().title;
    }

    /** The service's HUD notification: its text while in the foreground, null once it left it. */
    private String notification() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(EngageNotificationManager.HUD_NOTIFICATION_ID);
        // Returns null whenever the service has left the foreground, even if the shadow manager
        // still holds the notification, so a paused player reads as null.
        return shadowOf(service).isForegroundStopped() || n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void databaseBuildReportsStartThenCompleteToTheServicesListener() throws Exception {
        final List<String> events = new ArrayList<String>();
        final IDbBuildListener listener = new IDbBuildListener() {
            @Override public void onDbBuildStarted() { events.add("started"); }
            @Override public void onDbBuildComplete() { events.add("complete"); }
        };
        // Storage is mounted so that the first build can read the media store and end in READY.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As MusicMainFragment joins it: binding builds the database, the listener comes once connected.
        context.bindService(new Intent(context, EngageMediaPlayerService.class), new MyServiceConnection<EngageMediaPlayerService>() {
            @Override public void onServiceFullyConnected() { getService().attachListener(listener); }
        }, Context.BIND_AUTO_CREATE);
        // Waits for exactly the first build's pair of events; events keeps growing across builds,
        // so the second build is awaited at size 4.
        TestWeb.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("started", "complete"), events);
        assertEquals(DBManager.DBState.READY, service.getDbMgr().getMusicDBBuilderState());

        // Without storage the build ends too
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Binding the dependent services again starts another build, this time with storage
        // removed; its events become entries 2 and 3.
        service.bindDependentServices(msg -> false);
        TestWeb.await(() -> events.size() == 4);
        assertEquals("complete", events.get(3));
        assertEquals(DBManager.DBState.NOSTORAGE, service.getDbMgr().getMusicDBBuilderState());
    }

    @Test
    public void chosenSongsListBecomesTheQueueAndPlays() {
        // Playlist 1 holds 200 (play_order 1) and then 100 (play_order 2), so the queue is Song C,
        // Song B, and song 100, Song B, is the last one.
        ReconMusicPlayer player = play("100", MusicListType.PLAYLIST_SONGS, "1");
        assertEquals(PLAYING, player.getPlayerState());
        assertEquals("Song B", song(player));
        // The media player was given the content URI of song 100 in the media store.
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
        // In the all-songs list the queue runs Song A, Song B, Song C, as the next and previous
        // steps below show; the ringtone, with is_music 0, is not among them.
        ReconMusicPlayer player = play("101", MusicListType.SONGS, "-1");
        player.togglePause();
        idle();
        assertEquals(PAUSED, player.getPlayerState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        // While paused, the service leaves the foreground, so notification() reads null.
        assertEquals(null, notification());
        player.togglePause();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        assertEquals("Music is playing", notification());
        player.seekTo(400);
        idle();
        assertEquals(400, player.getCurrentPosition());
        assertEquals(1000, player.getDuration());
        // Play, pause, resume and seek each refreshed the UI, giving true, false, true, true.
        assertEquals(Arrays.asList(true, false, true, true), updates);

        player.nextSong();
        assertEquals("Song B", song(player));
        player.previousSong();
        // Song B goes back to Song A, then the first song wraps back round to Song C, the last.
        player.previousSong();
        assertEquals("Song C", song(player));

        // Shuffled, the queue plays every other song once before coming back
        player.toggleShuffle(true);
        assertEquals("Song C", song(player));
        player.nextSong();
        String first = song(player);
        player.nextSong();
        // The order of A and B is random, so only the set of the two songs is checked.
        assertEquals(new HashSet<String>(Arrays.asList("Song A", "Song B")), new HashSet<String>(Arrays.asList(first, song(player))));
        player.nextSong();
        assertEquals("Song C", song(player));
        player.toggleShuffle(false);
        // Back in list order, the song after Song C, the last, is Song A.
        player.nextSong();
        assertEquals("Song A", song(player));
    }

    @Test
    public void afterTheLastSongThePlayerStopsUnlessLooping() {
        // Song 200 is Song C, the last in the list; every song lasts 1000 ms, so idling that long
        // ends it.
        ReconMusicPlayer player = play("200", MusicListType.SONGS, "-1");
        player.toggleLoop(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With looping on, playback wrapped to the first song and kept playing.
        assertEquals("Song A", song(player));
        assertEquals(PLAYING, player.getPlayerState());

        // Back to Song C, the last; with looping off, the end of that song stops the player and
        // leaves Song C current.
        player.previousSong();
        player.toggleLoop(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(STOPPED, player.getPlayerState());
        assertEquals("Song C", song(player));
        assertNotEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
    }
}
