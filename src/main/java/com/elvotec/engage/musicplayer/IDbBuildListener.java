package com.elvotec.engage.musicplayer;

/**
 * Interface to be used by fragments so MusicMainFragment can inform them if a database
 * build is currently in progress.
 */
public interface IDbBuildListener {
    /** Called when database build has started. */
    void onDbBuildStarted();

    /** Called when database build has completed. */
    void onDbBuildComplete();
}
