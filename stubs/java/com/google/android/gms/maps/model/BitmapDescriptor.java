// Stand-in for the Google Maps v2 BitmapDescriptor: remembers the drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Not in the library's class, whose contents are opaque.
     */
    public int getResourceId() { return resourceId; }
}
