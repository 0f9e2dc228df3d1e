/*
 * Holds one panel's geofence settings as a mutable record, mirroring one row of the geofencing
 * table.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB

data class GeoFencingData(var userId: String, var mac: String, var panelName: String,
                          var lat: Float, var long: Float, var radius: Float,
                          var isEnable: Int, var method: Int, var isInGeofencingClient: Int) {
}
