/*
 * Serializable holder of a device ID, a number and a scene.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class WssSelect(var mDeviceID:String = "", var mNo:Int = 0, var mScene:String? = "") : Serializable{

}
