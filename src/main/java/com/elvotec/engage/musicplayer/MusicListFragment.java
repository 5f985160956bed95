/*
 * Shows one music list page whose list type and id arrive as fragment arguments: onCreate rebuilds
 * a MediaView from them and builds a cursor adapter, loading its cursor only when the arguments
 * say the database is built. A row click forwards the row's id, together with this page's list
 * type and id, to the parent fragment, which must implement ViewListener; placeholder rows are not
 * forwarded.
 */
package com.elvotec.engage.musicplayer;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvotec.connect.music.MusicCursorAdapter;
import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;
import com.elvotec.engage.R;

/**
 * Default view used to display a list of the user's music.
 */
public class MusicListFragment extends ListFragment {

    private MusicCursorAdapter adapter;

    // Listener used to communicate with parent frame.
    public interface ViewListener {
        void onItemSelected(String selId, MusicListType listType, String listId);
    }

    // Cursor attribute
    private MediaView mediaView;

    /**
     * Copies the MediaView's fields into the arguments rather than keeping the object, so later
     * changes to it (MusicPageManager.nextPage overwrites listId on its shared entries) do not
     * reach a fragment already created.
     */
    public static MusicListFragment newInstance(MediaView mediaView, boolean isDbBuilt) {
        MusicListFragment f = new MusicListFragment();

        // Set arguments
        Bundle args = new Bundle();
        args.putSerializable("listType", mediaView.listType);
        args.putString("listId", mediaView.listId);
        args.putBoolean("db_built", isDbBuilt);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init fields
        mediaView = new MediaView(getArguments().getString("listId"), (MusicListType) getArguments().getSerializable("listType"));
        // An empty search text is passed, so the adapter starts unfiltered.
        String searchText = "";
        adapter = new MusicCursorAdapter(getActivity(), mediaView.listType, mediaView.listId, R.layout.music_list_item, new int[]{R.id.title, R.id.info}, searchText);
        // While the database is still building, the adapter stays unloaded; the library pager
        // recreates every page after the build and passes true, which loads it then.
        if (getArguments().getBoolean("db_built")) {
            updateAdapter();
        }
    }

    /**
     * Reloads the adapter's cursor for this page's list type and id.
     */
    public void updateAdapter() {
        adapter.updateCursor(mediaView.listType, mediaView.listId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_music_list, container, false);
        setListAdapter(adapter);
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row's media id becomes the selection handed to the parent.
        String selId = adapter.getMedia(position).getId();

        // Abort selection if value is Empty
        if (!isEmptyList(selId)) {
            // The parent must implement ViewListener, or this cast throws ClassCastException.
            ViewListener listener = (ViewListener) getParentFragment();
            listener.onItemSelected(selId, mediaView.listType, mediaView.listId);
        }
    }

    /**
     * Uses contains, so an id with "no_media" anywhere counts as a placeholder in any list, while
     * "No songs" counts only on a playlist's song list.
     */
    private boolean isEmptyList(String itemID) {
        String NO_MEDIA = "no_media";
        String playlistNoSongsId = "No songs";

        boolean emptyPlaylist = mediaView.listType.equals(MusicListType.PLAYLIST_SONGS) && itemID.contains(playlistNoSongsId);
        return itemID.contains(NO_MEDIA) || emptyPlaylist;
    }
}
