package com.elvotec.connect.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;

import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;

/**
 * Queries the device's MediaStore for the music lists. Every list's first column is the item's
 * media id (a song's id also in playlists), its second the item's name and, where the list has
 * one, its third the artist.
 */
public class MusicCursorGenerator {

    private static final String[] SONG_COLUMNS = {Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID};
    // A CursorAdapter needs the _id column, which is the membership's own id in a playlist.
    private static final String[] MEMBER_COLUMNS = {Playlists.Members.AUDIO_ID, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID, Playlists.Members._ID};
    private static final String[] ALBUM_COLUMNS = {Albums._ID, Albums.ALBUM, Albums.ARTIST};

    static Cursor getListCursor(Context context, MusicListType listType, String listId) {
        ContentResolver resolver = context.getContentResolver();
        String[] byParent = {listId};
        switch (listType) {
        case ARTISTS:
            return resolver.query(Artists.EXTERNAL_CONTENT_URI, new String[]{Artists._ID, Artists.ARTIST}, null, null, Artists.ARTIST);
        case ARTIST_ALBUMS:
            return resolver.query(Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, Albums.ARTIST_ID + "=?", byParent, Albums.ALBUM);
        case ALL_ALBUMS:
            return resolver.query(Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, null, null, Albums.ALBUM);
        case ARTIST_SONGS:
            return querySongs(resolver, Media.ARTIST_ID + "=?", byParent, Media.TITLE);
        case ALBUM_SONGS:
            return querySongs(resolver, Media.ALBUM_ID + "=?", byParent, Media.TRACK);
        case PLAYLISTS:
            return resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID, Playlists.NAME}, null, null, Playlists.NAME);
        case PLAYLIST_SONGS:
            return resolver.query(Playlists.Members.getContentUri("external", Long.parseLong(listId)), MEMBER_COLUMNS, null, null, Playlists.Members.PLAY_ORDER);
        default: // SONGS
            return querySongs(resolver, null, null, Media.TITLE);
        }
    }

    private static Cursor querySongs(ContentResolver resolver, String parent, String[] parentId, String order) {
        String selection = Media.IS_MUSIC + "!=0" + (parent == null ? "" : " AND " + parent);
        return resolver.query(Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, selection, parentId, order);
    }

    /**
     * The song list of the given type and id, positioned on the song selId (after the last row if
     * it is not in the list).
     */
    public static Cursor getNewSongListSelectionCursor(Context context, String selId, MusicListType listType, String listId) {
        Cursor cursor = getListCursor(context, listType, listId);
        while (cursor.moveToNext()) {
            if (selId.equals(cursor.getString(0))) {
                break;
            }
        }
        return cursor;
    }
}
