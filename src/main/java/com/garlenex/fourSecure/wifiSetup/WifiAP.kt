package com.garlenex.fourSecure.wifiSetup

import java.io.Serializable

/**
 * WifiAccessPoint
 */
data class  WifiAP(var ssid : String? = "",
                   var authMode : String? = "",
                   var encryptType : String? = "",
                   var signalLevel : String? = "",
                   var wifipassword : String? = "",
                   var isSelected : Boolean = false
) : Serializable
