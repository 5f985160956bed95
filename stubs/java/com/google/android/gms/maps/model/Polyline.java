// Stand-in for the Google Maps v2 Polyline: a record kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the Maps Polyline, this one has no setters or remove(), so its points, colour and width
 * stay fixed once made.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap.addPolyline; the options are copied. */
    public Polyline(PolylineOptions o) {
        points = Collections.unmodifiableList(new ArrayList<LatLng>(o.points));
        color = o.color;
        width = o.width;
    }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    public float getWidth() { return width; }
}
