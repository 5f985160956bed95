package com.elvotec.engage.services;

import com.elvotec.mobilesdk.location.LocationService;

/**
 * Engage's implementation of the LocationService sdk class: binds it to Engage's HUD connectivity
 * service.
 */
public class EngageLocationService extends LocationService {

    public EngageLocationService() {
        super(EngageHudConnectivityService.class);
    }
}
