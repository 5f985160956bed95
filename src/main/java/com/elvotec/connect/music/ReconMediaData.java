package com.elvotec.connect.music;

import android.database.Cursor;

/**
 * An item of a music list, known by its MediaStore id.
 */
public class ReconMediaData {

    private final String id;

    public ReconMediaData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** A song, read from a row of a song list cursor (columns as MusicCursorGenerator.SONG_COLUMNS). */
    public static class ReconSong extends ReconMediaData {
        public final String title;
        public final String artist;
        public final String album;
        public final long albumId;

        public ReconSong(Cursor cursor) {
            super(cursor.getString(0));
            title = cursor.getString(1);
            artist = cursor.getString(2);
            album = cursor.getString(3);
            albumId = cursor.getLong(4);
        }
    }
}
