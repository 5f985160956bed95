/*
 * TripService calls this listener, through its global callback list, for each step of a trip sync
 * and for each trip deletion.
 */
package com.elvotec.mobilesdk.tripviewer;

import com.elvotec.mobilesdk.engageweb.EngageWebResponse;

/**
 * Progress of TripService's trip sync and trip deletion, on the main thread.
 */
public interface ITripSyncCallback {
    /** A trip from the HUD was posted to the web. */
    void onPostedTrip(EngageWebResponse response);

    /** The sync ended; false when the HUD could not be asked or a trip could not be posted. */
    void onFinishedSync(boolean success);

    /** Posting or deleting a trip failed with this web response. */
    void onErrorSyncTrip(EngageWebResponse response);

    /**
     * Called only when the DELETE answered HTTP 200; any other code goes to onErrorSyncTrip.
     */
    void onDeletedTrip();
}
