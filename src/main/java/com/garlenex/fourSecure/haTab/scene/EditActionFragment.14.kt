package com.garlenex.fourSecure.haTab.scene

import android.graphics.Color
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TimePicker
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.SceneAction
import kotlin.math.pow

class EditActionFragment : CommandFragment() {
    private var mDevice: Device? = null
    /**
     * Read by the Whites branch when no color is picked, so it must be set before
     * actionSelectedByType runs.
     */
    lateinit var mSceneAction: SceneAction

    private lateinit var mActionSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mTimePicker: TimePicker
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private var mThermo15CurMode = 0 // Cool: 0, Heat: 1
    private var mThermoCurMode = 0 // Auto: 0, Cool: 1, Heat: 2
    private var mTaiseiaCurMode = 0
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private var mTaiseiaFanSpeed = 0

    /**
     * Zero means no color has been picked, and the hue branches treat it as "use the default".
     */
    private var mLastColor = 0
    /**
     * Red, green and blue channels are used to derive a color temperature.
     */
    private var mLastColorRGB = IntArray(3)
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    private val mIsTemperatureF = false

    /**
     * Builds the query fragment for the chosen scene action from the device type and the current
     * widget positions. It returns "" for an unknown type or an unmatched position. Every widget
     * it reads is lateinit and must be bound before the call.
     */
    private fun actionSelectedByType(type: String): String {
        if (type == "device_type.power_switch_sensor" || type == "device_type.power_switch_meter" ||
            type == "device_type.dido50" || (type == "device_type.dio52_do") || (type == "device_type.vcm")
        ) {
            // Type dio52_do uses literal positions because its spinner has no "until" entry. Off
            // therefore sits at 3, not at ACTION_SWITCH_OFF_INDEX.
            when (type) {
                "device_type.dio52_do" -> {
                    // fixed action order without the "until" entry
                    when (mActionSpinner.selectedItemPosition) {
                        0 -> return "&sw=toggle"
                        1 -> return "&sw=on"
                        2 -> {
                            // The order must match the extra-attribute spinner entries. Positions
                            // 0..10 send ":"-prefixed values, and 11..19 send plain values.
                            return when (mExtraAttributeSpinner.selectedItemPosition) {
                                0 -> "&sw=on&pd=:5"
                                1 -> "&sw=on&pd=:10"
                                2 -> "&sw=on&pd=:20"
                                3 -> "&sw=on&pd=:30"
                                4 -> "&sw=on&pd=:40"
                                5 -> "&sw=on&pd=:50"
                                6 -> "&sw=on&pd=:60"
                                7 -> "&sw=on&pd=:70"
                                8 -> "&sw=on&pd=:80"
                                9 -> "&sw=on&pd=:90"
                                10 -> "&sw=on&pd=:100"
                                11 -> "&sw=on&pd=2"
                                12 -> "&sw=on&pd=3"
                                13 -> "&sw=on&pd=4"
                                14 -> "&sw=on&pd=5"
                                15 -> "&sw=on&pd=10"
                                16 -> "&sw=on&pd=15"
                                17 -> "&sw=on&pd=20"
                                18 -> "&sw=on&pd=25"
                                19 -> "&sw=on&pd=30"
                                else -> ""
                            }
                        }
                        3 -> return "&sw=off"
                        else -> return ""
                    }
                }
                else -> {
                    when (mActionSpinner.selectedItemPosition) {
                        // These indices must stay in step with the generic switch action spinner
                        // order.
                        ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                        ACTION_SWITCH_ON_INDEX -> return "&sw=on"
                        ACTION_SWITCH_ON_FOR_INDEX -> {
                            return when (mExtraAttributeSpinner.selectedItemPosition) {
                                0 -> "&sw=on&pd=:5"
                                1 -> "&sw=on&pd=:10"
                                2 -> "&sw=on&pd=:20"
                                3 -> "&sw=on&pd=:30"
                                4 -> "&sw=on&pd=:40"
                                5 -> "&sw=on&pd=:50"
                                6 -> "&sw=on&pd=:60"
                                7 -> "&sw=on&pd=:70"
                                8 -> "&sw=on&pd=:80"
                                9 -> "&sw=on&pd=:90"
                                10 -> "&sw=on&pd=:100"
                                11 -> "&sw=on&pd=2"
                                12 -> "&sw=on&pd=3"
                                13 -> "&sw=on&pd=4"
                                14 -> "&sw=on&pd=5"
                                15 -> "&sw=on&pd=10"
                                16 -> "&sw=on&pd=15"
                                17 -> "&sw=on&pd=20"
                                18 -> "&sw=on&pd=25"
                                19 -> "&sw=on&pd=30"
                                else -> ""
                            }
                        }
                        ACTION_SWITCH_ON_UNTIL_INDEX -> {
                            // array of internal periods
                            val periods = resources.getStringArray(R.array.internal_action_switch_until_periods)

                            // Hour and minute from the picker are concatenated, hour first.
                            return "&sw=on&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
                        }
                        ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                        else -> return ""
                    }
                }
            }
        } else if (type == "device_type.dimmer" || type == "device_type.dimmer_meter") {
            // The seekbar runs in steps of SCENE_BRIGHTNESS_BASE. For example, progress 5 sends
            // "&sw=50".
            val value = mBrightnessSeekbar.progress * SCENE_BRIGHTNESS_BASE

            when (mActionSpinner.selectedItemPosition) {
                ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                ACTION_SWITCH_ON_INDEX -> return "&sw=$value"
                ACTION_SWITCH_ON_FOR_INDEX -> when (mExtraAttributeSpinner.selectedItemPosition) {
                    0 -> return "&sw=$value&pd=:5"
                    1 -> return "&sw=$value&pd=:10"
                    2 -> return "&sw=$value&pd=:20"
                    3 -> return "&sw=$value&pd=:30"
                    4 -> return "&sw=$value&pd=:40"
                    5 -> return "&sw=$value&pd=:50"
                    6 -> return "&sw=$value&pd=:60"
                    7 -> return "&sw=$value&pd=:70"
                    8 -> return "&sw=$value&pd=:80"
                    9 -> return "&sw=$value&pd=:90"
                    10 -> return "&sw=$value&pd=:100"
                    11 -> return "&sw=$value&pd=2"
                    12 -> return "&sw=$value&pd=3"
                    13 -> return "&sw=$value&pd=4"
                    14 -> return "&sw=$value&pd=5"
                    15 -> return "&sw=$value&pd=10"
                    16 -> return "&sw=$value&pd=15"
                    17 -> return "&sw=$value&pd=20"
                    18 -> return "&sw=$value&pd=25"
                    19 -> return "&sw=$value&pd=30"
                    else -> return ""
                }
                ACTION_SWITCH_ON_UNTIL_INDEX -> {
                    // array of internal periods
                    val periods = resources.getStringArray(R.array.internal_action_switch_until_periods)

                    return "&sw=" + value + "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
                }
                ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.shutter") {
            // Shutters have no toggle or timed actions. Any position other than on/off falls
            // through to the final "".
            val value = mBrightnessSeekbar.progress * SCENE_BRIGHTNESS_BASE

            when (mActionSpinner.selectedItemPosition) {
                ACTION_SHUTTER_ON_INDEX -> return "&sw=$value"
                ACTION_SHUTTER_OFF_INDEX -> return "&sw=off"
            }
        } else if (type == "device_type.window_covering") {
            // Window coverings send plain on/off with no level.
            when (mActionSpinner.selectedItemPosition) {
                ACTION_SHUTTER_ON_INDEX -> return "&sw=on"
                ACTION_SHUTTER_OFF_INDEX -> return "&sw=off"
            }
        } else if (type == "device_type.hue") {
            val value = mBrightnessSeekbar.progress * SCENE_BRIGHTNESS_BASE

            when (mActionSpinner.selectedItemPosition) {
                ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                ACTION_SWITCH_ON_INDEX -> return "&sw=$value"
                ACTION_SWITCH_ON_FOR_INDEX -> when (mExtraAttributeSpinner.selectedItemPosition) {
                    0 -> return "&sw=$value&pd=:5"
                    1 -> return "&sw=$value&pd=:10"
                    2 -> return "&sw=$value&pd=:20"
                    3 -> return "&sw=$value&pd=:30"
                    4 -> return "&sw=$value&pd=:40"
                    5 -> return "&sw=$value&pd=:50"
                    6 -> return "&sw=$value&pd=:60"
                    7 -> return "&sw=$value&pd=:70"
                    8 -> return "&sw=$value&pd=:80"
                    9 -> return "&sw=$value&pd=:90"
                    10 -> return "&sw=$value&pd=:100"
                    11 -> return "&sw=$value&pd=2"
                    12 -> return "&sw=$value&pd=3"
                    13 -> return "&sw=$value&pd=4"
                    14 -> return "&sw=$value&pd=5"
                    15 -> return "&sw=$value&pd=10"
                    16 -> return "&sw=$value&pd=15"
                    17 -> return "&sw=$value&pd=20"
                    18 -> return "&sw=$value&pd=25"
                    19 -> return "&sw=$value&pd=30"
                    else -> return ""
                }
                ACTION_SWITCH_ON_UNTIL_INDEX -> {
                    // array of internal periods
                    val periods = resources.getStringArray(R.array.internal_action_switch_until_periods)

                    return "&sw=" + value + "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
                }
                ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                // Hue and Presets share one encoding, and only the preset selection changes what
                // is sent.
                ACTION_HUE_CONTROL_INDEX, ACTION_PRESET_CONTROL_INDEX // Hue, Presets
                -> {
                    var r = 0
                    var g = 0
                    var isDefaultColor = false
                    // A color value of 0 means no color has been picked, so the default color
                    // temperature is sent instead of hue/saturation.
                    if (mLastColor == 0)
                        isDefaultColor = true
                    else {
                        val hsvColor = FloatArray(3)
                        Color.colorToHSV(mLastColor, hsvColor)
                        // Hue 0..360 and saturation 0..1 are both scaled to 0..254 and truncated.
                        // For example, hue 180 and saturation 0.5 give "127" and "127".
                        r = (hsvColor[0] / 360f * 254f).toInt()
                        g = (hsvColor[1] * 254f).toInt()
                    }

                    // Presets 8 and 9, or no picked color, are sent as a color temperature rather
                    // than as hue/saturation.
                    if (mPresetColor8.isSelected || mPresetColor9.isSelected || isDefaultColor) {
                        val temperature = if (isDefaultColor)
                            (2700).toDouble()
                        else
                            (UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])).toDouble()
                        // Converts kelvin to mireds (1,000,000 / K, rounded). For example, the
                        // 2700 K default gives round(370.37) = 370.
                        val c = Math.round(10.0.pow(6.0) / temperature).toInt()
                        // SXML version 2 separates fields with '.', and every other version uses
                        // ','. The same split repeats in the thermostat and radiator branches.
                        if (GlobalInfo.SXML_Version == 2) {
                            return "&hue=" + "ctemp" + "." + c
                        }
                        return "&hue=" + "ctemp" + "," + c
                    }
                    if (GlobalInfo.SXML_Version == 2) {
                        return "&hue=" + r + "." + g
                    }
                    return "&hue=" + r + "," + g
                }
                // Whites always send a color temperature and never hue/saturation.
                ACTION_WHITES_CONTROL_INDEX // Whites
                -> {
                    val c: Int
                    if (mLastColor == 0) {
                        // With no picked color, the stored level is reused as is. Integer.valueOf
                        // throws NumberFormatException if the stored value is not a plain integer.
                        if (mSceneAction.mActionResult.hueSaturationLevel != "") {
                            c = Integer.valueOf(mSceneAction.mActionResult.hueSaturationLevel)
                        } else {
                            val temperature = (2700).toDouble()
                            c = Math.round(10.0.pow(6.0) / temperature).toInt()
                        }
                    } else {
                        val temperature = (UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])).toDouble()
                        c = Math.round(10.0.pow(6.0) / temperature).toInt()
                    }
                    if (GlobalInfo.SXML_Version == 2) {
                        return "&hue=" + "ctemp" + "." + c
                    }
                    return "&hue=" + "ctemp" + "," + c
                }
                else -> return ""
            }
        } else if (type == "device_type.upic") {
            // Each action gets a block of 16 codes, with the extra attribute in the low part. For
            // example, action 0 with extra 2 gives (0+1)*16 + (2+1) = 19. Codes stay distinct only
            // while the extra position is at most 14.
            val pos = (mActionSpinner.selectedItemPosition + 1) * 16 + (mExtraAttributeSpinner.selectedItemPosition + 1)

            return "&upic=" + pos.toString()
        } else if (type == "device_type.door_lock") {
            // Positions other than lock/unlock fall through to the final "".
            when (mActionSpinner.selectedItemPosition) {
                ACTION_DOOR_LOCK_INDEX -> return "&sw=on"
                ACTION_DOOR_UNLOCK_INDEX -> return "&sw=off"
            }
        } else if (type == "device_type.taiseia_hvac") {
            // Any position other than off sends power on, the mode, the fan speed, and, for some
            // modes, the temperature.
            if (mActionSpinner.selectedItemPosition == ACTION_TAISEIA_OFF_INDEX) {
                return "&saanet=01800000"
            } else {
                var ti_fan = ""
                // The temperature is progress + 16, written in hex without padding. For example,
                // progress 9 gives 25, which is "19". The fan speed gets a literal "0" in front,
                // so it fills two digits only while it is below 16.
                val temp = Integer.toString(mTaiseiaTempSeekbar.progress + 16, 16)
                val fan = Integer.toString(mTaiseiaFanSpeed, 16)
                ti_fan = "018200" + "0" + fan
                // power on, mode and fan speed; modes 0, 1 and 4 also carry the temperature
                when (mTaiseiaCurMode) {
                    0 -> return "&saanet=01800001,01810000,$ti_fan,018300$temp"
                    1 -> return "&saanet=01800001,01810001,$ti_fan,018300$temp"
                    2 -> return "&saanet=01800001,01810002,$ti_fan"
                    3 -> return "&saanet=01800001,01810003,$ti_fan"
                    4 -> return "&saanet=01800001,01810004,$ti_fan,018300$temp"
                }
            }
        } else if (type == "device_type.thermostat") {
            // Throws if mDevice was never set. Type "100" offers only cool or heat here, so it has
            // no off check on the action spinner.
            if (mDevice!!.typeID == "100") { // Thermo 15
                if (GlobalInfo.SXML_Version == 2) {
                    var c1 = ""
                    var cs = ""
                    // Only the active mode's setpoint is filled, and the other slot stays "x". The
                    // value is (progress + lower bound) * 100. For example, cool progress 14 gives
                    // (14 + 11) * 100 = "2500".
                    if (mThermo15CurMode == 0) { // Cool mode / value
                        c1 = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                        else
                            ((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                    } else { // Heat mode / value
                        cs = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                        else
                            ((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                    }

                    when (mThermo15CurMode) {
                        0 -> return "&tmst=3.x.$c1.x.x.x"// Cool_Only
                        1 -> return "&tmst=4.$cs.x.x.x.x" // Heat_Only
                    }
                } else {
                    var c1 = ""
                    var cs = ""
                    if (mThermo15CurMode == 0) { // Cool mode / value
                        c1 = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                        else
                            ((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                    } else { // Heat mode / value
                        cs = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                        else
                            ((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                    }

                    when (mThermo15CurMode) {
                        0 -> return "&tmst=3,x,$c1,x,x,x"// Cool_Only
                        1 -> return "&tmst=4,$cs,x,x,x,x" // Heat_Only
                    }
                }
            } else { // default
                if (GlobalInfo.SXML_Version == 2) {
                    if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                        return "&tmst=0.x.x.x.x.x"
                    } else {
                        var c1 = ""
                        var hs = ""
                        // Mode 0 (Auto) and mode 3 fill both setpoints. Mode 1 fills only cool,
                        // and mode 2 fills only heat.
                        if (mThermoCurMode != 2) { // Cool mode / value
                            c1 = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                            else
                                ((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                        }
                        if (mThermoCurMode != 1) { // Heat mode / value
                            hs = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                            else
                                ((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                        }

                        when (mThermoCurMode) {
                            0 -> return "&tmst=1.$hs.$c1.x.x.x" // Auto
                            1 -> return "&tmst=3.x.$c1.x.x.x"// Cool_Only
                            2 -> return "&tmst=4.$hs.x.x.x.x" // Heat_Only
                            // Mode 3 sends code 240 with both setpoints.
                            3 -> return "&tmst=240.$hs.$c1.x.x.x"
                        }
                    }
                } else {
                    if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                        return "&tmst=0,x,x,x,x,x"
                    } else {
                        var c1 = ""
                        var hs = ""
                        if (mThermoCurMode != 2) { // Cool mode / value
                            c1 = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                            else
                                ((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                        }
                        if (mThermoCurMode != 1) { // Heat mode / value
                            hs = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                            else
                                ((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                        }

                        when (mThermoCurMode) {
                            0 -> return "&tmst=1,$hs,$c1,x,x,x" // Auto
                            1 -> return "&tmst=3,x,$c1,x,x,x"// Cool_Only
                            2 -> return "&tmst=4,$hs,x,x,x,x" // Heat_Only
                            3 -> return "&tmst=240,$hs,$c1,x,x,x"
                        }
                    }
                }
            }
        } else if (type == "device_type.radiator") {
            // Radiators are heat only, so the setpoint always goes in the heat slot.
            val c1: String
            if (GlobalInfo.SXML_Version == 2) {
                if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                    return "&tmst=0.x.x.x.x.x"
                } else {
                    // For example, progress 31 gives 31 * 50 + 500 = "2050".
                    c1 = if (mIsTemperatureF)
                        (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100)).toString()
                    else // half-degree steps starting at 5 degrees
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()

                    return "&tmst=4.$c1.x.x.x.x" // Heat_Only
                }
            } else {
                if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                    return "&tmst=0,x,x,x,x,x"
                } else {
                    c1 = if (mIsTemperatureF)
                        (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100)).toString()
                    else // half-degree steps starting at 5 degrees
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()

                    return "&tmst=4,$c1,x,x,x,x" // Heat_Only
                }
            }
        } else {
            // Unknown types are logged and produce "".
            LogUtils.e("examplevendor.app", "[EditActionFragment][actionSelectedByType] unsupported type = $type")
        }

        // Reached when a branch matched no position.
        return ""
    }

    companion object {
        /**
         * Brightness and position levels are sent as seekbar progress times this value.
         */
        private val SCENE_BRIGHTNESS_BASE = 10

        private val ACTION_TOGGLE_INDEX = 0
        private var ACTION_SWITCH_ON_INDEX = 1
        private var ACTION_SWITCH_ON_FOR_INDEX = 2
        private var ACTION_SWITCH_ON_UNTIL_INDEX = 3
        private var ACTION_SWITCH_OFF_INDEX = 4

        private val ACTION_SHUTTER_ON_INDEX = 0
        private var ACTION_SHUTTER_OFF_INDEX = 1

        /**
         * These must match the Hue device's action spinner entries, where 7..9 follow the five
         * switch actions.
         */
        private var ACTION_HUE_CONTROL_INDEX = 7
        private var ACTION_WHITES_CONTROL_INDEX = 8
        private var ACTION_PRESET_CONTROL_INDEX = 9

        /**
         * Thermostats and radiators share this off position.
         */
        private val ACTION_THERMO_OFF_INDEX = 5

        private val ACTION_DOOR_LOCK_INDEX = 0
        private var ACTION_DOOR_UNLOCK_INDEX = 1

        private var ACTION_TAISEIA_OFF_INDEX = 5

        /**
         * Fahrenheit lower bounds are added to progress before conversion to Celsius.
         */
        private var RADIATOR_LOWER_BOUND_F = 41
        private var THERMOSTAT_LOWER_BOUND_F_HEAT = 41
        private var THERMOSTAT_LOWER_BOUND_F_COOL = 50

        /**
         * Celsius setpoint = progress + this bound. For example, heat progress 0 is 9 degrees,
         * sent as 900.
         */
        private val THERMOSTAT_LOWER_BOUND_C_HEAT = 9
        private val THERMOSTAT_LOWER_BOUND_C_COOL = 11
    }
}
