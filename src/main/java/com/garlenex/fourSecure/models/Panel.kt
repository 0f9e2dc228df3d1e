/*
 * Models the panel state that PanelCenter fills from replies: an area count, one status record per
 * area and a GSM string, along with mode name constants.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.GlobalInfo

class Panel {

    /**
     * Replaced by the length of the reply's data array.
     */
    var mNumberOfAreas = 2
    var mAreaModes = ArrayList<PanelStatus>()
    var mPanelGSM = "0"

    companion object {
        val DISARM = "disarm"
        val ARM = "arm"
        val HOME = "home"
        val HOME_A = "home_1"
        val HOME_B = "home_2"
        val HOME_C = "home_3"
        val HOME_AB = "home_1_2"
        val HOME_AC = "home_1_3"
        val HOME_BC = "home_2_3"

        fun isZXPanel(): Boolean {
            return GlobalInfo.sFMVersion.startsWith("ZX")
        }
    }

    data class PanelStatus(var mArea: String, var mMode: String, var mBurglar: Boolean)
}
