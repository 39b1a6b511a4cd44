/*
 * Stand-in for Play services' GoogleMap (no registry here serves it, and no map renderer runs
 * here): it keeps the camera and the markers and tells the listeners as the real map does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private boolean myLocationEnabled;

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        shown();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once here, unlike the real map, which animates over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; the real map draws the my-location layer.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        // Never called here; the real map calls it while a draggable marker is dragged.
        markerDragListener = listener;
    }

    /** Tells the camera listener where the camera is, as the real map does once it is laid out. */
    void shown() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void tapNearestMarker() {
        Marker nearest = null;
        double best = Double.MAX_VALUE;
        for (Marker marker : markers) {
            double dLat = marker.getPosition().latitude - camera.target.latitude;
            double dLng = marker.getPosition().longitude - camera.target.longitude;
            double distance = dLat * dLat + dLng * dLng;
            if (marker.isVisible() && distance < best) {
                best = distance;
                nearest = marker;
            }
        }
        if (nearest != null && markerClickListener != null) {
            // Return value ignored; the real map runs its default on false.
            markerClickListener.onMarkerClick(nearest);
        }
    }
}
