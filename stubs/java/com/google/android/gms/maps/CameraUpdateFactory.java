/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): served only in AndroidX-era
 * versions, which do not fit android.support 28. Plain, written from the app's caller
 * (eventTab/EventDetailMapFragment): no tiles, the markers drawn on a plain grid around the camera
 * position, with their titles and positions as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
