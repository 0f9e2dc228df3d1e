/*
 * Holds the settings of one scene action as a mutable value that can be serialized with Java
 * serialization; any field not set keeps an empty string, false, or a default taken from
 * EditActionFragment constants.
 */
package com.garlenex.fourSecure.haTab.scene

import java.io.Serializable

/**
 * As a data class, equality, hashCode and copy use every constructor property. Every field is var,
 * so changing one after the object is stored in a hash-based collection changes its hashCode.
 */
data class ActionResult(
    var area: String = "",
    var zone: String = "",
    var actionString: String = "",
    var actionType: String = EditActionFragment.DEVICE_ACTION,
    var action: Int = EditActionFragment.ACTION_TOGGLE_INDEX,
    var deviceType: String = "",
    var switchOnUntilTime: String = "",
    var switchOnTime: String = "",
    var upicApplianceButtonIndex: Int = EditActionFragment.UPIC_APPLIANCE_BUTTON1_INDEX,
    var hueBrightnessLevel: String = "",
    var hueHueLevel: String = "",
    var hueSaturationLevel: String = "",
    var mode: Int = EditActionFragment.ACTION_DISARM,
    var sceneNo: String = "",
    var alarm: String = "",
    var mTaiseiaPower : String = "",
    var mTaiseiaMode : String = "",
    var mTaiseiaSetpoint : String = "",
    var mTaiseiaFanspeed : String = "",

    var mThermoPower : Boolean = false,
    var mThermoMode : String = "",
    var mThermoCoolTemp : String = "",
    var mThermoHeatTemp : String = "",
    var mThermoSchedule : String = "",
    var mThermoFanMode : String = "",
    var mThermoOffset : String = "",
    var mGroupID : String = ""
) : Serializable
