package com.elvotec.connect.music;

/**
 * Front end of the music database. The lists themselves come from MusicCursorGenerator; only the
 * list types are used here.
 */
public class MusicDBFrontEnd {

    /** The lists of the library. The ones named after a parent take that parent's id as list id. */
    public enum MusicListType {
        ARTISTS,
        ARTIST_ALBUMS,
        ARTIST_SONGS,
        ALL_ALBUMS,
        ALBUM_SONGS,
        SONGS,
        PLAYLISTS,
        PLAYLIST_SONGS
    }
}
