package com.elvotec.mobilesdk.mediaplayer;

/**
 * Callbacks of a music database build, on the main thread.
 */
public interface IDBManager {
    /** The build has moved on to dbState (BUILDING when it starts). */
    void onMusicDBProgress(DBManager.DBState dbState);

    /** The build could not read the music (ERROR). */
    void onErrorBuildingDB(DBManager.DBState dbState);

    /** The build has ended: READY, or NOSTORAGE when there is no storage to read. */
    void onBuildMusicDB(DBManager.DBState dbState);
}
