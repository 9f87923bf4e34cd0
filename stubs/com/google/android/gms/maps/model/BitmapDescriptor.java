// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services (Maps):
// remembers which drawable resource a marker icon was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Not in the real API: the drawable resource the icon was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
