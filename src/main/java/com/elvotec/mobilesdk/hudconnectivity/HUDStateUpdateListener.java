/*
 * Subclasses implement onHUDStateUpdate, then call startListening to register for the state action
 * and stopListening to unregister. onReceive turns the enum name in the extra back into HUD_STATE
 * before passing it on.
 */
package com.elvotec.mobilesdk.hudconnectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the HUD connection state that HUDConnectivityService broadcasts on every change.
 */
public abstract class HUDStateUpdateListener extends BroadcastReceiver {

    public static final String ACTION_HUD_STATE = "com.elvotec.mobilesdk.hudconnectivity.HUD_STATE";
    public static final String EXTRA_HUD_STATE = "hud_state";

    public enum HUD_STATE { DISCONNECTED, CONNECTING, CONNECTED }

    public abstract void onHUDStateUpdate(HUD_STATE state);

    @Override
    public void onReceive(Context context, Intent intent) {
        // valueOf accepts only the three enum names. A missing extra or any other text throws.
        onHUDStateUpdate(HUD_STATE.valueOf(intent.getStringExtra(EXTRA_HUD_STATE)));
    }

    public void startListening(Context context) {
        context.registerReceiver(this, new IntentFilter(ACTION_HUD_STATE));
    }

    public void stopListening(Context context) {
        // Use the same context as startListening. Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        context.unregisterReceiver(this);
    }
}
