// Stand-in for the Google Maps v2 CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only newLatLng and newLatLngBounds are here; zoomTo, newLatLngZoom and newCameraPosition are
 * absent.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the target, keeping zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate("newLatLng " + latLng, new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c) {
                return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
            }
        });
    }

    /**
     * Targets the center of the bounds, with tilt and bearing 0. There is no rendered view to fit,
     * so the zoom is kept and the padding is not used.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds + " padding " + padding, new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c) {
                return new CameraPosition(bounds.getCenter(), c.zoom, 0, 0);
            }
        });
    }
}
