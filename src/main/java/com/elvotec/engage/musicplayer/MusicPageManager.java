package com.elvotec.engage.musicplayer;

import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Single Responsibility is to keep track of MusicFragment's state (eg. Artist Albums, Artist Songs)
 */
public class MusicPageManager implements Serializable {

    /**
     * Order matches the pager tabs, and nextPage maps a tab position through values(). NUM_TYPES
     * is not a tab and has neither a hierarchy nor a stack.
     */
    public enum TabType {
        ARTISTS,
        ALBUMS,
        SONGS,
        PLAYLISTS,
        NUM_TYPES;
    }

    /**
     * The drill-down levels for each tab. The index of a level equals the stack depth at which it
     * is pushed.
     */
    private Map<TabType, MediaView[]> viewHierarchy = new EnumMap<TabType, MediaView[]>(MusicPageManager.TabType.class);
    /**
     * One stack per tab, in TabType order. The bottom entry is the root level.
     */
    private List<Stack<MediaView>> mediaViewStacks;

    public MusicPageManager() {
        initViewHierarchy();

        Stack<MediaView> artistStack = new Stack<MediaView>();
        artistStack.push(viewHierarchy.get(TabType.ARTISTS)[0]);

        Stack<MediaView> albumStack = new Stack<MediaView>();
        albumStack.push(viewHierarchy.get(TabType.ALBUMS)[0]);

        Stack<MediaView> songStack = new Stack<MediaView>();
        songStack.push(viewHierarchy.get(TabType.SONGS)[0]);

        Stack<MediaView> playlistStack = new Stack<MediaView>();
        playlistStack.push(viewHierarchy.get(TabType.PLAYLISTS)[0]);

        mediaViewStacks = new ArrayList<Stack<MediaView>>();
        mediaViewStacks.add(artistStack);
        mediaViewStacks.add(albumStack);
        mediaViewStacks.add(songStack);
        mediaViewStacks.add(playlistStack);
    }

    /**
     * Initializes MusicFragment View hierarchy.
     */
    public void initViewHierarchy() {
        // Root levels use id "-1". Deeper levels receive their id in nextPage.
        viewHierarchy.put(TabType.ARTISTS, new MediaView[] {
                new MediaView("-1", MusicListType.ARTISTS),
                new MediaView(null, MusicListType.ARTIST_ALBUMS),
                new MediaView(null, MusicListType.ALBUM_SONGS)
        });
        viewHierarchy.put(TabType.ALBUMS, new MediaView[] {
                new MediaView("-1", MusicListType.ALL_ALBUMS),
                new MediaView(null, MusicListType.ALBUM_SONGS)
        });
        viewHierarchy.put(TabType.SONGS, new MediaView[] {
                new MediaView("-1", MusicListType.SONGS)
        });
        viewHierarchy.put(TabType.PLAYLISTS, new MediaView[] {
                new MediaView("-1", MusicListType.PLAYLISTS),
                new MediaView(null, MusicListType.PLAYLIST_SONGS)
        });
    }

    /**
     * Gets the current page
     * @param position Current page (eg. tab position)
     * @return MediaView with info that will populate current music page
     */
    public MediaView getMediaView(int position) {
        // Position must be a tab index from 0 to 3.
        return mediaViewStacks.get(position).peek();
    }

    /**
     * Moves the view to the next page.
     * @param position Current Page
     * @param listId Id used to populate next page
     */
    public void nextPage(int position, String listId) {
        Stack<MediaView> viewStack = mediaViewStacks.get(position);
        MediaView[] hierarchy = viewHierarchy.get(TabType.values()[position]);
        // Example: the Artists stack holds only its root (size 1), so the next level is
        // hierarchy[1], ARTIST_ALBUMS, with the tapped artist's id.
        int nextIndex = viewStack.size();
        MediaView next = hierarchy[nextIndex];
        // The hierarchy's own object is updated and pushed, so leaving and re-entering a level
        // overwrites its id.
        next.listId = listId;
        viewStack.push(next);
    }

    /**
     * Moves the view to the previous page.
     * @param position Current Page
     * @return Returns True if moved to a previous page, False if already on first page.
     */
    public boolean prevPage(int position) {
        boolean popped = true;
        Stack<MediaView> viewStack = mediaViewStacks.get(position);

        // The root entry is never popped, so getMediaView always has a top.
        if (viewStack.size() > 1) {
            viewStack.pop();
        } else {
            popped = false;
        }
        return popped;
    }
}
