/*
 * Holds the settings of one scene action as mutable fields with defaults, mostly strings, and
 * supports Java serialization.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.haTab.scene.ActionResult
import java.io.Serializable

/**
 * Every field has a default, so SceneAction() builds a blank action. Equality and hashCode cover
 * all fields, and because they are var, changing any one alters hashCode. Serializing also
 * requires ActionResult to be Serializable.
 */
data class SceneAction(
    var mEmptyAction: Boolean = false,
    var mArea: String = "",
    var mName: String = "",
    var mType: String = "",
    var mZone: String = "",
    var mHTTPRequest: String = "",
    var mActionResult: ActionResult = ActionResult(),
    var mRawActionString: String = "",
    var mHueValue: String = "",
    var mSaturationValue: String = "",
    var mTaiseiaPower: String = "",
    var mTaiseiaMode: String = "",
    var mTaiseiaSetpoint: String = "",
    var mTaiseiaFanspeed: String = "",
    var mThermoPower: Boolean = false,
    var mThermoMode: String = "",
    var mThermoCoolTemp: String = "",
    var mThermoHeatTemp: String = "",
    var mThermoSchedule: String = "",
    var mThermoFanMode: String = "",
    var mThermoOffset: String = "",
    var mGroupID: String = ""
): Serializable
