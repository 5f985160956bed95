/*
 * Exercises the music screen inside the main activity against a fake media store and shadow media
 * players that report every song as 65000 ms long. open starts the main activity offline or
 * online, selects the music item when online, and waits until the library's open tab lists rows.
 * shown, list and rows then read whichever child fragment, library or now playing, currently fills
 * the container. tap, click and back act on that view and idle the main looper after each action,
 * so posted UI updates land before the assertions.
 */
package com.elvotec.engage.musicplayer;

import static com.elvotec.connect.messages.MusicMessage.PlayerState.PAUSED;
import static com.elvotec.connect.messages.MusicMessage.PlayerState.PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.mediaplayer.ReconMusicPlayer;
import com.elvotec.testing.FakeMediaStore;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Installed before the main activity starts, so the music database is built from the fake
        // library the tests drill into.
        FakeMediaStore.install();
        // Every song lasts 1:05
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    /** MainActivity on its Music player item, once the music database is built. */
    private void open(boolean offline) throws Exception {
        main = TestApp.startMain(offline);
        if (!offline) {
            // Offline, the main activity already shows music; online, drawer index 2 is the music
            // item.
            drawerItem(2).performClick();
        }
        idle();
        // The music database is ready only after the screen is idle, so the test waits until the
        // first tab shows rows.
        TestWeb.await(() -> !rows().isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View drawerItem(int index) {
        return ((ViewGroup) main.findViewById(R.id.item_container)).getChildAt(index);
    }

    private MusicMainFragment music() {
        return (MusicMainFragment) main.getUiFragment();
    }

    /** The library or now playing, as shown. */
    private View shown() {
        Fragment child = music().getChildFragmentManager().findFragmentById(R.id.fragment_container);
        return child.getView();
    }

    private String text(int id) {
        return ((TextView) shown().findViewById(id)).getText().toString();
    }

    private ListView list() {
        ViewPager pager = (ViewPager) shown().findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // instantiateItem hands back the fragment the adapter already holds for the current page,
        // so this reads the visible tab's list.
        return ((ListFragment) adapter.instantiateItem(pager, pager.getCurrentItem())).getListView();
    }

    /** The titles of the open tab's rows. */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter's getView with no recycled view, and only its
            // title text is kept.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private void tap(String row) {
        int position = rows().indexOf(row);
        // performItemClick fires the list's item click listener with the row's position and id, as
        // a tap would.
        list().performItemClick(null, position, list().getItemIdAtPosition(position));
        idle();
    }

    private void click(int id) {
        shown().findViewById(id).performClick();
        idle();
    }

    private void back() {
        main.onBackPressed();
        idle();
    }

    private void switchView(String expectedTitle) {
        // The menu item's title names the view it switches to, so it is checked before the click.
        assertEquals(expectedTitle, shadowOf(main).getOptionsMenu().findItem(R.id.switch_view).getTitle());
        assertTrue(shadowOf(main).clickMenuItem(R.id.switch_view));
        idle();
    }

    @Test
    public void offlineLibraryDrillsDownPlaysASongAndNowPlayingDrivesThePlayer() throws Exception {
        AuthenticationManager.setUserInfo(null);
        open(true);
        // The page indicator's first child holds one text view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) shown().findViewById(R.id.page_indicator)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Artists", "Albums", "Songs", "Playlists"), titles);
        assertEquals(Arrays.asList("Alpha", "Beta"), rows());
        tap("Alpha");
        assertEquals(Arrays.asList("A1"), rows());
        tap("A1");
        assertEquals(Arrays.asList("Song A", "Song B"), rows());
        // Back inside the library goes up one level, from an album's songs to the artist's albums.
        back();
        assertEquals(Arrays.asList("A1"), rows());
        tap("A1");

        // A2 tap on A1 reopened the song list before a song is played.
        tap("Song B");
        ReconMusicPlayer player = music().getMPlayer();
        assertEquals(PLAYING, player.getPlayerState());
        assertEquals(Arrays.asList("Song B", "Alpha", "A1"), Arrays.asList(text(R.id.song), text(R.id.artist), text(R.id.album)));
        assertTrue(shown().findViewById(R.id.play_pause_button).isSelected());

        // The album has two songs, so next from Song B wraps to Song A, and previous returns to
        // Song B.
        click(R.id.next_button);
        assertEquals("Song A", text(R.id.song));
        click(R.id.previous_button);
        assertEquals("Song B", text(R.id.song));
        click(R.id.shuffle_button);
        click(R.id.loop_button);
        assertTrue(player.isShuffle() && player.isLoop());
        assertTrue(shown().findViewById(R.id.shuffle_button).isSelected() && shown().findViewById(R.id.loop_button).isSelected());
        click(R.id.play_pause_button);
        assertEquals(PAUSED, player.getPlayerState());
        assertFalse(shown().findViewById(R.id.play_pause_button).isSelected());

        // Dragging the bar seeks once it is let go; the poller then follows the playing song.
        SeekBar bar = (SeekBar) shown().findViewById(R.id.seekbar);
        assertEquals(65000, bar.getMax());
        // 30000 of 65000 ms gives 0:30 played and 35000 ms, shown as 0:35, remaining.
        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals(Arrays.asList("0:30", "0:35"), Arrays.asList(text(R.id.time_played), text(R.id.time_remaining)));
        click(R.id.play_pause_button);
        // Playing for two seconds of looper time, then pausing and idling one more second, moves
        // the position past 32000 and gives the poller time to set the bar to the player's exact
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.play_pause_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() >= 32000);
        assertEquals(player.getCurrentPosition(), bar.getProgress());

        // The menu item and Back go to the library, as it was left; the menu item comes back.
        switchView("Library");
        // The library comes back on the album's song list where it was left.
        assertEquals(Arrays.asList("Song A", "Song B"), rows());
        switchView("Now playing");
        assertEquals("Song B", text(R.id.song));
        back();
        assertEquals(Arrays.asList("Song A", "Song B"), rows());
    }

    @Test
    public void onlineTheMusicItemReturnsToNowPlayingAndBackFromTheTopLeavesTheApp() throws Exception {
        TestWeb.server();
        TestWeb.login(RuntimeEnvironment.getApplication(), "Ann");
        // No friend tracking: the Friends screen shown first runs no friend service.
        AuthenticationManager.getUserInfo().setBuddyTrackingEnabled(false);
        open(false);
        tap("Alpha");
        tap("A1");
        tap("Song A");
        // Drawer item 3 leaves music; choosing item 2 again shows now playing rather than the top
        // of the library.
        drawerItem(3).performClick();
        idle();
        drawerItem(2).performClick();
        idle();
        assertEquals("Song A", text(R.id.song));
        back();
        // Back from now playing shows the album's songs; two more presses climb to the artists
        // list, and one from the top finishes the main activity.
        assertEquals(Arrays.asList("Song A", "Song B"), rows());
        back();
        back();
        assertEquals(Arrays.asList("Alpha", "Beta"), rows());
        back();
        assertTrue(main.isFinishing());
    }
}
