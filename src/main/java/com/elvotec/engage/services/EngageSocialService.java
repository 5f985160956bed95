package com.elvotec.engage.services;

import com.elvotec.mobilesdk.social.SocialService;

/**
 * Engage's implementation of the SocialService sdk class: binds it to Engage's HUD connectivity
 * and trip services.
 */
public class EngageSocialService extends SocialService {

    public EngageSocialService() {
        super(EngageHudConnectivityService.class, EngageTripService.class);
    }
}
