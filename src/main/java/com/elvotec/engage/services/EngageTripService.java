package com.elvotec.engage.services;

import com.elvotec.mobilesdk.tripviewer.TripService;

/**
 * Engage's implementation of the TripService sdk class: binds it to Engage's HUD connectivity
 * service.
 */
public class EngageTripService extends TripService {

    public EngageTripService() {
        super(EngageHudConnectivityService.class);
    }
}
