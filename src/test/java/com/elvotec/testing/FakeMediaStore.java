/*
 * Backs MediaStore queries in tests with a read-only SQLite database. install registers the
 * provider under the media authority, and onCreate builds an in-memory database from SCHEMA. query
 * maps the URI's path to a table, or, for a playlist's members, to a view filtered by playlist id.
 */
package com.elvotec.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's MediaStore audio tables (media, artists, albums, playlists and their members) in an
 * in-memory database: two artists, an album each, three songs and a ringtone, one playlist.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Run in order by onCreate; the members view joins each playlist entry with its song's title,
     * artist and album, so a members query returns them without a second lookup.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)",
        "INSERT INTO artists VALUES (1, 'Alpha'), (2, 'Beta')",
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, artist_id INTEGER)",
        "INSERT INTO albums VALUES (10, 'A1', 'Alpha', 1), (20, 'B1', 'Beta', 2)",
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                + " artist_id INTEGER, track INTEGER, is_music INTEGER)",
        "INSERT INTO audio VALUES (100, 'Song B', 'Alpha', 'A1', 10, 1, 2, 1), (101, 'Song A', 'Alpha', 'A1', 10, 1, 1, 1),"
                + " (200, 'Song C', 'Beta', 'B1', 20, 2, 1, 1), (300, 'Ringtone', 'Beta', 'B1', 20, 2, 0, 0)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)",
        "INSERT INTO playlists VALUES (1, 'Mix')",
        "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
        "INSERT INTO playlist_map VALUES (1, 1, 200, 1), (2, 1, 100, 2)",
        "CREATE VIEW members AS SELECT m.*, title, artist, album, album_id FROM playlist_map m JOIN audio a ON a._id = m.audio_id",
    };

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which is rebuilt whenever the provider is
        // created.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    /** content://media/external/audio/{media|artists|albums|playlists}, or playlists/ID/members. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 3) {
            // playlists/1/members has five segments; segment 3, "1", becomes playlist_id=1, which
            // is joined to any caller selection with AND.
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id=" + path.get(3));
            return db.query("members", projection, selection, args, null, null, order);
        }
        return db.query(path.get(2).equals("media") ? "audio" : path.get(2), projection, selection, args, null, null, order);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
