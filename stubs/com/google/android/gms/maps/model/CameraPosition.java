/* Stand-in for Play services' CameraPosition (no registry here serves it): target and zoom. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Only target and zoom, unlike Play services' CameraPosition, which also carries tilt and
     * bearing.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
