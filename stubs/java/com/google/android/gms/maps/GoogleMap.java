/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): served only in AndroidX-era
 * versions, which do not fit android.support 28. Plain, written from the app's caller
 * (eventTab/EventDetailMapFragment): no tiles, the markers drawn on a plain grid around the camera
 * position, with their titles and positions as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

/** The map of a SupportMapFragment: keeps its markers and camera in the fragment's view. */
public final class GoogleMap {

    private final MapView mView;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void addMarker(MarkerOptions options) {
        mView.addMarker(options);
    }

    public void moveCamera(CameraUpdate update) {
        mView.setCamera(update);
    }

    /** No animation here: the camera is where the update puts it at once. */
    public void animateCamera(CameraUpdate update) {
        mView.setCamera(update);
    }
}
