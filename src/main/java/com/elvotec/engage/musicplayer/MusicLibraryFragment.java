package com.elvotec.engage.musicplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;
import com.elvotec.engage.EngageFragment;
import com.elvotec.engage.R;
import com.viewpagerindicator.TabPageIndicator;

/**
 * View that manages each of the music list fragments.
 */
public class MusicLibraryFragment extends EngageFragment implements MusicListFragment.ViewListener, IDbBuildListener {

    // Adapter that keeps each tab's view state
    private MusicPagerAdapter pagerAdapter;

    // Interface that this fragment can use to communicate with parent Music Fragment
    public interface SongSelectedListener {
        void onSongSelected(String selId, MusicListType listType, String listId);
    }

    // View Pager that display various music lists (eg. artist, album, songs, etc.)
    private ViewPager pager;

    // Controller that manages next page and read-only access to back pages
    private MusicPageManager pageManager;

    // Flag used to track if content should be populated.
    private boolean isDBbuilt = true;

    public static MusicLibraryFragment newInstance(Bundle savedInstanceState) {
        MusicLibraryFragment f = new MusicLibraryFragment();
        f.setArguments(savedInstanceState);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_library, container, false);
        // Init fields
        pageManager = (MusicPageManager) getArguments().getSerializable("page_manager");
        // A missing saved manager means a fresh start, with every tab on its top-level list.
        if (pageManager == null) {
            pageManager = new MusicPageManager();
        }
        // The pages are nested inside this fragment, so they use the child fragment manager.
        pagerAdapter = new MusicPagerAdapter(getChildFragmentManager());
        // Inflate view pager
        pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        TabPageIndicator indicator = (TabPageIndicator) v.findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);
        // getInt returns 0 when the key is absent, so a fresh start opens the first tab (Artists).
        pager.setCurrentItem(getArguments().getInt("music_tab_position"));
        return v;
    }

    @Override
    public void onDbBuildStarted() {
        // Each page created while this is false skips loading its cursor.
        isDBbuilt = false;
        // A rebuild invalidates drilled-down pages, so every tab is reset to its root list.
        pageManager = new MusicPageManager();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDbBuildComplete() {
        // Pages are refreshed only if a build start was seen. A lone completion changes nothing.
        if (!isDBbuilt) {
            isDBbuilt = true;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(String selId, MusicListType listType, String listId) {
        // The current tab's top page decides whether the tapped item plays a song or opens a
        // deeper list.
        int position = pager.getCurrentItem();
        // If we find a song, start the Media Player and switch to NowPlayingFragment with selected song
        if (isSongList(pageManager.getMediaView(position).listType)) {
            ((SongSelectedListener) getParentFragment()).onSongSelected(selId, listType, listId);
        } else {
            // Move to next page
            pageManager.nextPage(position, selId);
            // The last level of every tab is a song list, so nextPage never runs past the end of a
            // hierarchy.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private boolean isSongList(MusicListType type) {
        return (type == MusicListType.PLAYLIST_SONGS || type == MusicListType.ALBUM_SONGS || type == MusicListType.ARTIST_SONGS || type == MusicListType.SONGS);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        int position = pager.getCurrentItem();
        // Returns false on a tab's root page, so the parent can handle the back press.
        if (pageManager.prevPage(position)) {
            pagerAdapter.notifyDataSetChanged();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCleanup() {
        // Do nothing
    }

    @Override
    public Bundle getSavedInstanceState() {
        Bundle bundle = new Bundle();
        // The page stacks are serialized so each tab's drill-down survives fragment recreation.
        // Before its view is created there are none, and the saved ones are kept.
        if (pageManager != null) {
            bundle.putSerializable("page_manager", pageManager);
        }
        if (pager != null) {
            bundle.putInt("music_tab_position", pager.getCurrentItem());
        }
        return bundle;
    }

    // ---------------------------------------------------------------
    // Inner Classes
    // ---------------------------------------------------------------

    // Adapter for view pager
    class MusicPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Positions index both these titles and MusicPageManager.TabType, so the two orders must
         * match.
         */
        private final String[] CONTENT = new String[]{"Artists", "Albums", "Songs", "Playlists"};

        public MusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page from the top of that tab's stack and the current build
            // flag.
            return MusicListFragment.newInstance(pageManager.getMediaView(position), isDBbuilt);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position % CONTENT.length];
        }

        @Override
        public int getCount() {
            // One page per tab title
            return CONTENT.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, which picks up new
            // stack tops and the build flag.
            return POSITION_NONE;
        }
    }
}
