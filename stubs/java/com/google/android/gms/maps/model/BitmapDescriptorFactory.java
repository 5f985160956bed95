// Stand-in for the Google Maps v2 BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

/**
 * Only fromResource is here; defaultMarker and the other factories are absent.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
