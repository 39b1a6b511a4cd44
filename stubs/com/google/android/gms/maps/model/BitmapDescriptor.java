/* Stand-in for Play services' BitmapDescriptor (no registry here serves it): a marker's image. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
