/*
 * Supplies the localized names of the condition types a rule can use. The names are resolved from
 * string resources once, on first access to the object. The conditions getter builds a new list on
 * each call, with security mode first, only when the current flavor supports mode changes. The
 * list therefore has three or four entries, always ending with temperature, lux and time period.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

import java.util.ArrayList

object Conditions {

    val MODE = MyApplication.instance.getString(R.string.v2_security_mode)
    val TEMPERATURE_RANGE = MyApplication.instance.getString(R.string.v2_temperature_range)
    val LUX_LEVEL_RANGE = MyApplication.instance.getString(R.string.v2_lux_level_range)
    val TIME_PERIOD = MyApplication.instance.getString(R.string.v2_ha_rule_condition_time_period)

    val conditions: ArrayList<String>
        get() {
            val list = ArrayList<String>()

            val flavorBase = FlavorFactory.getFlavorInstance()
            if (flavorBase.isSupportModeChange) {
                list.add(MODE)
            }

            list.add(TEMPERATURE_RANGE)

            list.add(LUX_LEVEL_RANGE)

            list.add(TIME_PERIOD)

            return list
        }
}
