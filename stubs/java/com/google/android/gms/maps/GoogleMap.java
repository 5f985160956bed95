// Stand-in for the Google Maps v2 GoogleMap. Nothing is rendered: the map keeps its markers,
// polylines, map type, padding and camera so tests can read them back, and clickMarker(Marker)
// plays a marker tap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        /** True when the tap was handled; false lets the map center on the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void removeMarker(Marker marker) {
            markers.remove(marker);
        }
    };
    private int mapType;
    private CameraPosition camera;
    private int[] padding = new int[4];
    private OnMarkerClickListener onMarkerClickListener;

    /** A map set up from options (null for defaults: normal type, camera at 0,0 zoom 2). */
    public GoogleMap(GoogleMapOptions options) {
        // The library's GoogleMap has no public constructor; its maps come from a map view or
        // fragment.
        if (options == null) options = new GoogleMapOptions();
        mapType = options.getMapType();
        camera = options.getCamera() != null ? options.getCamera() : new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker without a position is accepted here, while the library's addMarker rejects one.
        Marker m = new Marker(owner, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    public void moveCamera(CameraUpdate update) { camera = update.applyTo(camera); }

    /** Applied at once: there is no animation. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return camera; }

    // ---- test hooks ----

    /** The markers on the map, in the order added. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<Marker>(markers)); }

    public List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<Polyline>(polylines)); }

    /** {left, top, right, bottom} as last given to setPadding. */
    public int[] getPadding() { return padding.clone(); }

    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }

    /**
     * Plays a tap on marker: calls the OnMarkerClickListener, and if there is none or it returns
     * false, centers the camera on the marker and shows its info window. Returns the listener's result.
     */
    public boolean clickMarker(Marker marker) {
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
        return handled;
    }
}
