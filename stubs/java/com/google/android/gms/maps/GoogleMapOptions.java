// Stand-in for the Google Maps v2 GoogleMapOptions builder.
package com.google.android.gms.maps;

import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMapOptions {
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private CameraPosition camera;

    public GoogleMapOptions mapType(int mapType) { this.mapType = mapType; return this; }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; return this; }

    public GoogleMapOptions compassEnabled(boolean enabled) { compassEnabled = enabled; return this; }

    public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }

    public int getMapType() { return mapType; }

    public boolean getZoomControlsEnabled() { return zoomControlsEnabled; }

    public boolean getCompassEnabled() { return compassEnabled; }

    /** Null when no camera was set. */
    public CameraPosition getCamera() { return camera; }

    /** For SupportMapFragment's arguments. */
    Bundle toBundle() {
        // The library passes its options as a Parcelable, while this stub flattens them into plain
        // bundle keys.
        Bundle b = new Bundle();
        b.putInt("mapType", mapType);
        b.putBoolean("zoomControls", zoomControlsEnabled);
        b.putBoolean("compass", compassEnabled);
        if (camera != null) putCamera(b, camera);
        return b;
    }

    static GoogleMapOptions fromBundle(Bundle b) {
        GoogleMapOptions o = new GoogleMapOptions();
        if (b != null) {
            o.mapType = b.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
            o.zoomControlsEnabled = b.getBoolean("zoomControls", true);
            o.compassEnabled = b.getBoolean("compass", true);
            o.camera = getCamera(b);
        }
        return o;
    }

    static void putCamera(Bundle b, CameraPosition c) {
        b.putDouble("camera.lat", c.target.latitude);
        b.putDouble("camera.lng", c.target.longitude);
        b.putFloat("camera.zoom", c.zoom);
        b.putFloat("camera.tilt", c.tilt);
        b.putFloat("camera.bearing", c.bearing);
    }

    static CameraPosition getCamera(Bundle b) {
        if (b == null || !b.containsKey("camera.lat")) return null;
        return new CameraPosition(new LatLng(b.getDouble("camera.lat"), b.getDouble("camera.lng")),
                b.getFloat("camera.zoom"), b.getFloat("camera.tilt"), b.getFloat("camera.bearing"));
    }
}
