// Stand-in for the Google Maps v2 Marker: a record kept by the stand-in GoogleMap. Equality is identity.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Implemented by the stand-in GoogleMap so remove() can take the marker off it. */
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    /**
     * Title and snippet are fixed here, while the library's Marker also has setTitle and
     * setSnippet.
     */
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private boolean visible;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; the options are copied. */
    public Marker(Owner owner, MarkerOptions o) {
        this.owner = owner;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        visible = o.visible;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public BitmapDescriptor getIcon() { return icon; }

    public float getAnchorU() { return anchorU; }

    public float getAnchorV() { return anchorV; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void showInfoWindow() { infoWindowShown = true; }

    public void hideInfoWindow() { infoWindowShown = false; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        if (owner != null) owner.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + "}";
    }
}
