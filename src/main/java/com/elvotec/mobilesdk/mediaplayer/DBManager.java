/*
 * Checks whether the device's music can be read and reports the outcome. buildMusicDB sets
 * BUILDING and reports it at once. A background task then checks the storage state and runs a
 * one-column MediaStore query. onPostExecute stores the outcome in state and picks which callback
 * to call. The state field is the only shared state, and getMusicDBBuilderState reads BUILDING
 * until the task ends.
 */
package com.elvotec.mobilesdk.mediaplayer;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvotec.mobilesdk.ConcurrentAsyncTask;

/**
 * The state of the music database. The music lists read the device's MediaStore directly
 * (MusicCursorGenerator), so a build only checks, off the main thread, that the external storage
 * is there and that the MediaStore answers; the callbacks come on the main thread.
 */
public class DBManager {

    public enum DBState { NOT_BUILT, BUILDING, READY, NOSTORAGE, ERROR }

    private final Context context;
    private final IDBManager callbacks;
    private DBState state = DBState.NOT_BUILT;

    DBManager(Context context, IDBManager callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public DBState getMusicDBBuilderState() {
        return state;
    }

    public void buildMusicDB() {
        state = DBState.BUILDING;
        callbacks.onMusicDBProgress(state);
        new ConcurrentAsyncTask<Void, Void, DBState>() {
            @Override
            protected DBState doInBackground(Void... params) {
                String storage = Environment.getExternalStorageState();
                // A read-only mount still counts as present, since the build only reads. Any other
                // storage state gives NOSTORAGE without querying.
                if (!Environment.MEDIA_MOUNTED.equals(storage) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage)) {
                    return DBState.NOSTORAGE;
                }
                // Only the _ID column is asked for, because the query is a probe and its rows are
                // never read.
                Cursor songs = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID}, null, null, null);
                // A null cursor means the provider could not be queried, the only case reported as
                // ERROR.
                if (songs == null) {
                    return DBState.ERROR;
                }
                songs.close();
                return DBState.READY;
            }

            @Override
            protected void onPostExecute(DBState result) {
                // state is set before the callback, so a callback that calls
                // getMusicDBBuilderState sees the final result. NOSTORAGE goes to onBuildMusicDB,
                // not to the error callback.
                state = result;
                if (result == DBState.ERROR) {
                    callbacks.onErrorBuildingDB(result);
                } else {
                    callbacks.onBuildMusicDB(result);
                }
            }
        }.concurrentExecute();
    }
}
