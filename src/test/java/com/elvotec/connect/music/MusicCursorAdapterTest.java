/*
 * Checks that one MusicCursorAdapter, re-pointed at each list type in turn, yields the expected
 * media ids from the fake media store, and that its rows show the configured columns. The ids
 * helper reloads the adapter's cursor for a type and list id, then joins the getMedia ids with
 * spaces, so each assertion compares a whole list in order.
 */
package com.elvotec.connect.music;

import static com.elvotec.connect.music.MusicDBFrontEnd.MusicListType.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;
import com.elvotec.testing.FakeMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicCursorAdapterTest {

    private static String ids(MusicCursorAdapter adapter, MusicListType type, String listId) {
        adapter.updateCursor(type, listId);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.append(i == 0 ? "" : " ").append(adapter.getMedia(i).getId());
        }
        return ids.toString();
    }

    @Test
    public void eachListTypeGivesItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Installed before the adapter is built, so every list below reads the same fake data.
        FakeMediaStore.install();
        // -1 goes with every list that covers the whole library; the scoped lists take an artist,
        // album or playlist id.
        MusicCursorAdapter adapter = new MusicCursorAdapter(context, ARTISTS, "-1", android.R.layout.simple_list_item_2,
                new int[]{android.R.id.text1, android.R.id.text2}, "");
        assertEquals("1 2", ids(adapter, ARTISTS, "-1"));
        assertEquals("10", ids(adapter, ARTIST_ALBUMS, "1"));
        assertEquals("10 20", ids(adapter, ALL_ALBUMS, "-1"));
        // Album songs in track order; the ringtone is no music
        assertEquals("101 100", ids(adapter, ALBUM_SONGS, "10"));
        assertEquals("200", ids(adapter, ARTIST_SONGS, "2"));
        assertEquals("101 100 200", ids(adapter, SONGS, "-1"));
        assertEquals("1", ids(adapter, PLAYLISTS, "-1"));
        // A playlist gives its songs' ids, in play order
        assertEquals("200 100", ids(adapter, PLAYLIST_SONGS, "1"));

        // The adapter still holds playlist 1's songs, so position 1 is song 100, and its row shows
        // that song's two text columns.
        View row = adapter.getView(1, null, new FrameLayout(context));
        assertEquals("Song B", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Alpha", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
