/*
 * Mutable data record holding one device's settings, with every field kept as a string.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB

data class TaiseiaSetting(
    var panelMac : String,
    var name: String,
    var deviceid: String,
    var mode:String,
    var setpoint:String,
    var fanspeed:String
) {
    /**
     * Takes no setpoint or fanspeed, so they become "25" and "1".
     */
    constructor(
        panelMac: String,
        name: String,
        deviceid: String,
        mode:String) : this(
        panelMac, name, deviceid,mode,"25","1") {}
}
