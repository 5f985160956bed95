/*
 * Has one method per kind of result. TripListManager delivers each list or object fully parsed,
 * and every failure of any query goes to the single onError.
 */
package com.elvotec.mobilesdk.tripviewer;

import com.elvotec.mobilesdk.engageweb.EngageWebResponse;

import java.util.List;

/**
 * Results of TripListManager's queries, on the main thread. onError gets the web response of a
 * query that failed or could not be parsed.
 */
public interface ITripListQueryCallback {
    void onGotUserBest(UserBest userBest);

    void onGotTripList(List<Trip> tripList);

    void onGotTripMeta(TripMeta tripMeta);

    void onGotRun(Run run);

    void onGotAllRuns(List<Run> runs);

    /**
     * Gets the response whatever its HTTP code, so a response with code 200 here means the body
     * could not be parsed.
     */
    void onError(EngageWebResponse engageWebResponse);
}
