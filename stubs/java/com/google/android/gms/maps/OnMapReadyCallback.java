/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): served only in AndroidX-era
 * versions, which do not fit android.support 28. Plain, written from the app's caller
 * (eventTab/EventDetailMapFragment): no tiles, the markers drawn on a plain grid around the camera
 * position, with their titles and positions as text.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
