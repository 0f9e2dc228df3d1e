/*
 * Supplies the localized trigger labels offered when building a rule, and the ordered list of them
 * that the current flavor allows. The labels are read from string resources through the
 * application instance once, when the object is first used, and stay fixed after that. getTriggers
 * always rebuilds a new list from these fields. Two flavor checks decide whether the mode-change
 * group at the front and the button trigger at the end are included.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

object Triggers {

    /**
     * Each field is a display string, not an internal code, so any matching against these values
     * depends on the current resource text.
     */
    val MODE_CHANGE: String
    val MODE_CHANGE_EXIT: String
    val MODE_CHANGE_ENTRY : String
    val DC_OPEN: String
    val DC_CLOSE: String
    val DC_OPEN_For_Awhile: String
    val DC_CLOSE_For_Awhile : String
    val MOTION : String
    val NO_MOTION : String
    val SCENE_BUTTON : String
    val TRIGGER_ALARM : String
    val SCHEDULE : String
    val TEMP_ABOVE : String
    val TEMP_BELOW : String
    val HUMIDITY_ABOVE : String
    val HUMIDITY_BELOW : String
    val POWER_CONSUMPTION : String
    val AIR_QUALITY_INDEX : String
    val AIR_QUALITY_CO2 : String
    val LUX_ABOVE : String
    val LUX_BELOW : String
    val DIDO_OPEN : String
    val DIDO_CLOSE : String
    val DIO52_DI_OPEN : String
    val DIO52_DI_CLOSE : String
    val VDP_BUTTON_PRESSED : String

    /**
     * Runs once, on first access of Triggers, so MyApplication.instance must already exist by
     * then.
     */
    init {

        MODE_CHANGE = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_mode_change)
        MODE_CHANGE_EXIT = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_mode_change_exit)
        MODE_CHANGE_ENTRY = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_mode_change_entry)
        DC_OPEN = MyApplication.instance.getString(R.string.v2_de_status_dc_open)
        DC_CLOSE = MyApplication.instance.getString(R.string.v2_de_status_dc_close)
        DC_OPEN_For_Awhile = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_dc_open_awhile)
        DC_CLOSE_For_Awhile = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_dc_closed_awhile)
        MOTION = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_motion)
        NO_MOTION = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_no_motion)
        SCENE_BUTTON = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_scene_button_pressed)
        TRIGGER_ALARM = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_alarm)
        SCHEDULE = MyApplication.instance.getString(R.string.v2_schedule)

        TEMP_ABOVE = MyApplication.instance.getString(R.string.v2_temperature_above)
        TEMP_BELOW = MyApplication.instance.getString(R.string.v2_temperature_below)
        HUMIDITY_ABOVE = MyApplication.instance.getString(R.string.v2_humidity_above)
        HUMIDITY_BELOW = MyApplication.instance.getString(R.string.v2_humidity_below)
        POWER_CONSUMPTION = MyApplication.instance.getString(R.string.v2_power_consumption_above)
        AIR_QUALITY_INDEX = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_aqs_aqi)
        AIR_QUALITY_CO2 = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_aqs_co2)
        LUX_ABOVE = MyApplication.instance.getString(R.string.v2_lux_above)
        LUX_BELOW = MyApplication.instance.getString(R.string.v2_lux_below)
        DIDO_OPEN = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_di_open)
        DIDO_CLOSE = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_di_closed)
        // Built from two resources joined by a space: the DIO52 DI type label followed by its
        // status-1 label, with the status-0 label used for the close variant below.
        DIO52_DI_OPEN = "${MyApplication.instance.getString(R.string.v2_de_type_dio52_di)} ${MyApplication.instance.getString(R.string.v2_de_dio52_status_1)}"
        DIO52_DI_CLOSE = "${MyApplication.instance.getString(R.string.v2_de_type_dio52_di)} ${MyApplication.instance.getString(R.string.v2_de_dio52_status_0)}"
        VDP_BUTTON_PRESSED = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_vdp_button_pressed)
    }

    /**
     * Returns a new ArrayList on every call, so callers may change it freely. It has 22 entries at
     * minimum and 26 when the flavor supports both optional groups (3 + 22 + 1).
     */
    fun getTriggers() : ArrayList<String> {
        var triggers = ArrayList<String>()
        val flavorInstance = FlavorFactory.getFlavorInstance()
        // When present, the three mode-change labels always come first, so list positions shift by
        // three between flavors.
        if(flavorInstance.isSupportModeChange()) {
            triggers.add(MODE_CHANGE)
            triggers.add(MODE_CHANGE_EXIT)
            triggers.add(MODE_CHANGE_ENTRY)
        }
        // These 22 entries are added for every flavor, in this fixed order.
        triggers.add(DC_OPEN)
        triggers.add(DC_CLOSE)
        triggers.add(DC_OPEN_For_Awhile)
        triggers.add(DC_CLOSE_For_Awhile)
        triggers.add(MOTION)
        triggers.add(NO_MOTION)
        triggers.add(SCENE_BUTTON)
        triggers.add(TRIGGER_ALARM)
        triggers.add(SCHEDULE)
        triggers.add(TEMP_ABOVE)
        triggers.add(TEMP_BELOW)
        triggers.add(HUMIDITY_ABOVE)
        triggers.add(HUMIDITY_BELOW)
        triggers.add(POWER_CONSUMPTION)
        triggers.add(AIR_QUALITY_INDEX)
        triggers.add(AIR_QUALITY_CO2)
        triggers.add(LUX_ABOVE)
        triggers.add(LUX_BELOW)
        triggers.add(DIDO_OPEN)
        triggers.add(DIDO_CLOSE)
        triggers.add(DIO52_DI_OPEN)
        triggers.add(DIO52_DI_CLOSE)
        // The button-pressed trigger can only ever be the last entry.
        if(FlavorFactory.getFlavorInstance().isSupportVDPTrigger()) {
            triggers.add(VDP_BUTTON_PRESSED)
        }
        return triggers
    }
}
