/*
 * Immutable, Serializable set of five string values, all non-null.
 */
package com.garlenex.fourSecure.wifiSetup

import java.io.Serializable

data class QRCodeGenerateData (val ssid:String,  val auth:String, val password: String, val hidden:String, val mac:String) : Serializable {
}
