// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (Maps): keeps its
// markers and camera; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);

    GoogleMap() {
    }

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public synchronized void clear() {
        markers.clear();
    }

    public synchronized void moveCamera(CameraUpdate update) {
        if (update != null && update.position != null) cameraPosition = update.position;
    }

    public synchronized CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Not in the real API: the markers on the map, in the order they were added. */
    public synchronized List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }
}
