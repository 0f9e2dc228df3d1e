/*
 * Holds one panel-user-device binding row with its low-battery flag.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

data class BRPDBindData (var panelMac: String, var user_id: String, var mac: String, var name: String, var device_id: String, var lowB: Int)
