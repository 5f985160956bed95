package com.elvotec.mobilesdk.tripviewer;

/**
 * The user's all-time bests, as ITripListQueryCallback.onGotUserBest hands them on. Nothing in the
 * app reads one and no query of TripListManager fetches one, so it holds nothing yet.
 */
public class UserBest {
}
