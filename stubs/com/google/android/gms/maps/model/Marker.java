// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services (Maps).
package com.google.android.gms.maps.model;

/** A marker as added to the stand-in GoogleMap: the options it was added with. */
public final class Marker {

    /**
     * There are no setters and no remove() here, unlike the real Marker.
     */
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isFlat() {
        return options.isFlat();
    }

    /** Not in the real API: the icon the marker was added with, or null for the default one. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
