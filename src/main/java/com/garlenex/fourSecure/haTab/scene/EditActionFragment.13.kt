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
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.SceneAction
import kotlin.math.pow
import kotlin.properties.Delegates

// Builds the action command string for a selected group type (switch, dimmer, shutter, hue,
// thermostat, radiator) from the current spinner, seekbar and time picker values.
class EditActionFragment : CommandFragment() {

    private lateinit var mActionSpinner: Spinner
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    /**
     * 0 means no custom colour was chosen. The hue and whites branches test for it.
     */
    private var mLastColor: Int = 0
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button
    lateinit var mSceneAction: SceneAction
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mTimePicker: TimePicker
    private lateinit var mLastColorRGB: IntArray
    private var mThermoCurMode: Int = 0
    /**
     * Reading this before it is assigned throws IllegalStateException.
     */
    private var mIsTemperatureF: Boolean by Delegates.notNull()
    private lateinit var mCurrentShownGroupList: ArrayList<Group>

    companion object {
        // Delegates.notNull throws IllegalStateException if read before assignment. Every index
        // used below must be set first, and being in the companion object, the values are shared
        // by all instances.
        private var ACTION_SHUTTER_ON_INDEX: Int by Delegates.notNull()
        private var ACTION_THERMO_OFF_INDEX: Int by Delegates.notNull()
        private var ACTION_TOGGLE_INDEX: Int by Delegates.notNull()
        private var ACTION_SHUTTER_OFF_INDEX: Int by Delegates.notNull()
        private var ACTION_SWITCH_ON_INDEX: Int by Delegates.notNull()
        private var ACTION_SWITCH_ON_FOR_INDEX: Int by Delegates.notNull()
        private var ACTION_SWITCH_ON_UNTIL_INDEX: Int by Delegates.notNull()
        private var ACTION_SWITCH_OFF_INDEX: Int by Delegates.notNull()
        private var ACTION_HUE_CONTROL_INDEX: Int by Delegates.notNull()
        private var ACTION_WHITES_CONTROL_INDEX: Int by Delegates.notNull()
        private var ACTION_PRESET_CONTROL_INDEX: Int by Delegates.notNull()
        private var RADIATOR_LOWER_BOUND_F: Int by Delegates.notNull()
        private var THERMOSTAT_LOWER_BOUND_F_HEAT: Int by Delegates.notNull()
        private var THERMOSTAT_LOWER_BOUND_F_COOL: Int by Delegates.notNull()
    }

    /**
     * Returns the query fragment for the selected action of groupType. An empty string means
     * nothing matched: an unsupported type, an index that no branch handles, or an out-of-range
     * extra spinner position.
     */
    private fun actionSelectedByGroupType(groupType: String): String {
        // switch type
        if (groupType == "switch") {
            val index = mActionSpinner.selectedItemPosition
            if (index == EditActionFragment.ACTION_TOGGLE_INDEX) {
                return "&sw=toggle"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_INDEX) {
                return "&sw=on"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX) {
                // Each position must match the order of the extra attribute spinner entries.
                // Positions 0-10 send a ":"-prefixed value and 11-19 send a plain number. Any
                // other position falls through to return "".
                when (mExtraAttributeSpinner.selectedItemPosition) {
                    0 -> return "&sw=on&pd=:5"
                    1 -> return "&sw=on&pd=:10"
                    2 -> return "&sw=on&pd=:20"
                    3 -> return "&sw=on&pd=:30"
                    4 -> return "&sw=on&pd=:40"
                    5 -> return "&sw=on&pd=:50"
                    6 -> return "&sw=on&pd=:60"
                    7 -> return "&sw=on&pd=:70"
                    8 -> return "&sw=on&pd=:80"
                    9 -> return "&sw=on&pd=:90"
                    10 -> return "&sw=on&pd=:100"
                    11 -> return "&sw=on&pd=2"
                    12 -> return "&sw=on&pd=3"
                    13 -> return "&sw=on&pd=4"
                    14 -> return "&sw=on&pd=5"
                    15 -> return "&sw=on&pd=10"
                    16 -> return "&sw=on&pd=15"
                    17 -> return "&sw=on&pd=20"
                    18 -> return "&sw=on&pd=25"
                    19 -> return "&sw=on&pd=30"
                }
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX) {
                resources.getStringArray(R.array.internal_action_switch_until_periods)
                // Hour and minute are joined with no separator.
                return "&sw=on&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
            } else if (index == EditActionFragment.ACTION_SWITCH_OFF_INDEX) {
                return "&sw=off"
            }
        }
        // dimmer type
        else if (groupType == "dimmer") {
            // Seekbar progress is scaled by 10: progress 7 sends 70.
            val dimmer = mBrightnessSeekbar.progress * 10

            // The group list must stay index-aligned with the group spinner, or the wrong id is
            // tagged or the lookup throws.
            val group = mCurrentShownGroupList[mGroupSpinner.selectedItemPosition]
            val index = mActionSpinner.selectedItemPosition
            if (index == EditActionFragment.ACTION_TOGGLE_INDEX) {
                // Dimmer commands carry a second copy of the action after ";tag=<group id>", plus
                // a fixed ctemp of 370.
                return "&sw=toggle;tag=" + group.mId + "&hue=ctemp,370"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_INDEX) {
                return "&sw=$dimmer;tag=${group.mId}&sw=$dimmer&hue=ctemp,370"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX) {
                when (mExtraAttributeSpinner.selectedItemPosition) {
                    0 -> return "&sw=$dimmer&pd=:5;tag=${group.mId}&sw=$dimmer&pd=:5&hue=ctemp,370"
                    1 -> return "&sw=$dimmer&pd=:10;tag=${group.mId}&sw=$dimmer&pd=:10&hue=ctemp,370"
                    2 -> return "&sw=$dimmer&pd=:20;tag=${group.mId}&sw=$dimmer&pd=:20&hue=ctemp,370"
                    3 -> return "&sw=$dimmer&pd=:30;tag=${group.mId}&sw=$dimmer&pd=:30&hue=ctemp,370"
                    4 -> return "&sw=$dimmer&pd=:40;tag=${group.mId}&sw=$dimmer&pd=:40&hue=ctemp,370"
                    5 -> return "&sw=$dimmer&pd=:50;tag=${group.mId}&sw=$dimmer&pd=:50&hue=ctemp,370"
                    6 -> return "&sw=$dimmer&pd=:60;tag=${group.mId}&sw=$dimmer&pd=:60&hue=ctemp,370"
                    7 -> return "&sw=$dimmer&pd=:70;tag=${group.mId}&sw=$dimmer&pd=:70&hue=ctemp,370"
                    8 -> return "&sw=$dimmer&pd=:80;tag=${group.mId}&sw=$dimmer&pd=:80&hue=ctemp,370"
                    9 -> return "&sw=$dimmer&pd=:90;tag=${group.mId}&sw=$dimmer&pd=:90&hue=ctemp,370"
                    10 -> return "&sw=$dimmer&pd=:100;tag=${group.mId}&sw=$dimmer&pd=:100&hue=ctemp,370"
                    11 -> return "&sw=$dimmer&pd=2;tag=${group.mId}&sw=$dimmer&pd=2&hue=ctemp,370"
                    12 -> return "&sw=$dimmer&pd=3;tag=${group.mId}&sw=$dimmer&pd=3&hue=ctemp,370"
                    13 -> return "&sw=$dimmer&pd=4;tag=${group.mId}&sw=$dimmer&pd=4&hue=ctemp,370"
                    14 -> return "&sw=$dimmer&pd=5;tag=${group.mId}&sw=$dimmer&pd=5&hue=ctemp,370"
                    15 -> return "&sw=$dimmer&pd=10;tag=${group.mId}&sw=$dimmer&pd=10&hue=ctemp,370"
                    16 -> return "&sw=$dimmer&pd=15;tag=${group.mId}&sw=$dimmer&pd=15&hue=ctemp,370"
                    17 -> return "&sw=$dimmer&pd=20;tag=${group.mId}&sw=$dimmer&pd=20&hue=ctemp,370"
                    18 -> return "&sw=$dimmer&pd=25;tag=${group.mId}&sw=$dimmer&pd=25&hue=ctemp,370"
                    19 -> return "&sw=$dimmer&pd=30;tag=${group.mId}&sw=$dimmer&pd=30&hue=ctemp,370"
                }
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX) {
                resources.getStringArray(R.array.internal_action_switch_until_periods)
                val param = timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
                return "&sw=$dimmer&ut=$param;tag=${group.mId}&sw=$dimmer&ut=$param&hue=ctemp,370"
            } else if (index == EditActionFragment.ACTION_SWITCH_OFF_INDEX) {
                // Off has no tagged part, unlike the other dimmer actions.
                return "&sw=off"
            }
        }
        // Shutter type
        else if (groupType == "shutter") {
            val dimmer = mBrightnessSeekbar.progress * 10
            val index = mActionSpinner.selectedItemPosition
            // Shutters handle only on and off. Other action indices return "".
            if (index == EditActionFragment.ACTION_SHUTTER_ON_INDEX) {
                return "&sw=$dimmer"
            } else if (index == EditActionFragment.ACTION_SHUTTER_OFF_INDEX) {
                return "&sw=off"
            }
        }
        // Hue type
        else if (groupType == "hue") {
            val dimmer = mBrightnessSeekbar.progress * 10
            val index = mActionSpinner.selectedItemPosition
            if (index == EditActionFragment.ACTION_TOGGLE_INDEX) {
                return "&sw=toggle"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_INDEX) {
                return "&sw=$dimmer"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX) {
                when (mExtraAttributeSpinner.selectedItemPosition) {
                    0 -> return "&sw=$dimmer&pd=:5"
                    1 -> return "&sw=$dimmer&pd=:10"
                    2 -> return "&sw=$dimmer&pd=:20"
                    3 -> return "&sw=$dimmer&pd=:30"
                    4 -> return "&sw=$dimmer&pd=:40"
                    5 -> return "&sw=$dimmer&pd=:50"
                    6 -> return "&sw=$dimmer&pd=:60"
                    7 -> return "&sw=$dimmer&pd=:70"
                    8 -> return "&sw=$dimmer&pd=:80"
                    9 -> return "&sw=$dimmer&pd=:90"
                    10 -> return "&sw=$dimmer&pd=:100"
                    11 -> return "&sw=$dimmer&pd=2"
                    12 -> return "&sw=$dimmer&pd=3"
                    13 -> return "&sw=$dimmer&pd=4"
                    14 -> return "&sw=$dimmer&pd=5"
                    15 -> return "&sw=$dimmer&pd=10"
                    16 -> return "&sw=$dimmer&pd=15"
                    17 -> return "&sw=$dimmer&pd=20"
                    18 -> return "&sw=$dimmer&pd=25"
                    19 -> return "&sw=$dimmer&pd=30"
                }
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX) {
                resources.getStringArray(R.array.internal_action_switch_until_periods)
                val param = timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
                return "&sw=$dimmer&ut=$param"
            } else if (index == EditActionFragment.ACTION_SWITCH_OFF_INDEX) {
                return "&sw=off"
            } else if (index == EditActionFragment.ACTION_HUE_CONTROL_INDEX || index == EditActionFragment.ACTION_PRESET_CONTROL_INDEX) {
                var isWhite = false
                var sat = 0
                var h = 0
                // No custom color picked: treat it as white
                if (mLastColor == 0) {
                    isWhite = true
                    h = 0
                    sat = 0
                } else {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(mLastColor, hsv)
                    // Saturation 0..1 and hue 0..360 degrees are both scaled to 0..254 and
                    // truncated. For example, hue 180 with saturation 0.5 gives 127,127.
                    sat = (hsv[1] * 254).toInt()
                    h = (hsv[0] / 360f * 254).toInt()
                }
                // White presets or white send a color temperature instead of hue and saturation
                if (mPresetColor8.isSelected || mPresetColor9.isSelected || isWhite) {
                    // White is sent at 2700 K.
                    val tmpTemp = if (isWhite) {
                        2700.0
                    } else {
                        // mLastColorRGB must hold at least three entries whenever mLastColor is
                        // non-zero, or this throws.
                        UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    }
                    // Mired value from kelvin: 1,000,000 / 2700 K = 370.37, rounded to 370. This
                    // is the same 370 hard-coded in the dimmer strings.
                    val tmpcmr = Math.round(10.0.pow(6.0) / tmpTemp).toInt()
                    // Version 2 separates the values with "." and all other versions use ",".
                    // Every hue and thermostat string below follows the same rule.
                    if (GlobalInfo.sXML_Version == 2) {
                        return "&hue=ctemp.$tmpcmr"
                    }
                    else {
                        return "&hue=ctemp,$tmpcmr"
                    }
                }
                else {
                    if (GlobalInfo.sXML_Version == 2) {
                        return "&hue=$h.$sat"
                    }
                    else {
                        return "&hue=$h,$sat"
                    }
                }
            } else if (index == EditActionFragment.ACTION_WHITES_CONTROL_INDEX) {
                // No custom color picked: use the saved level or the 2700 K default
                val tmpcmr = if (mLastColor == 0) {
                    // Pick the temperature user last set with
                    if (mSceneAction.mActionResult.hueSaturationLevel != "") {
                        // The stored level is sent as the mired value as-is. toInt() throws if it
                        // is not a plain integer.
                        mSceneAction.mActionResult.hueSaturationLevel.toInt()
                    } else {
                        Math.round(10.0.pow(6.0) / 2700.0).toInt()
                    }
                } else {
                    val tmpTemp = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    Math.round(10.0.pow(6.0) / tmpTemp).toInt()
                }
                if (GlobalInfo.sXML_Version == 2) {
                    return "&hue=ctemp.$tmpcmr"
                }
                else {
                    return "&hue=ctemp,$tmpcmr"
                }
            }
        }
        // Thermostat type
        else if (groupType == "thermostat") {
            val thermoCoolTemp: String
            val thermoHeatTemp: String
            var thermoAction = ""
            if (GlobalInfo.sXML_Version == 2) {
                // Off sends mode 0 with every other field as a placeholder.
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0.x.x.x.x.x"
                } else {
                    if (mThermoCurMode != 2) {
                        thermoCoolTemp = if (mIsTemperatureF) {
                            // Version 2 decides Fahrenheit with mIsTemperatureF, while the other
                            // branch checks sTempertureFormat. Both must agree for the same
                            // setpoint to come out.
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                        }
                    } else {
                        thermoCoolTemp = ""
                    }
                    if (mThermoCurMode != 1) {
                        thermoHeatTemp = if (mIsTemperatureF) {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                        }
                    } else {
                        thermoHeatTemp = ""
                    }
                    // Fields are mode code, heat, cool, then placeholders, six in all. Mode 1
                    // fills only cool and mode 2 only heat. A mode outside 0..3 leaves
                    // thermoAction empty.
                    when (mThermoCurMode) {
                        0 -> thermoAction =
                            "&tmst=1." + thermoHeatTemp + "." + thermoCoolTemp + ".x.x.x"
                        1 -> thermoAction =
                            "&tmst=3.x." + thermoCoolTemp + ".x.x.x"
                        2 -> thermoAction =
                            "&tmst=4." + thermoHeatTemp + ".x.x.x.x"
                        3 -> thermoAction =
                            "&tmst=240." + thermoHeatTemp + "." + thermoCoolTemp + ".x.x.x"
                    }
                }
            }
            else {
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0,x,x,x,x,x"
                } else {
                    if (mThermoCurMode != 2) {
                        thermoCoolTemp = if (GlobalInfo.sTempertureFormat == "F") {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                        }
                    } else {
                        thermoCoolTemp = ""
                    }
                    if (mThermoCurMode != 1) {
                        thermoHeatTemp = if (GlobalInfo.sTempertureFormat == "F") {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                        }
                    } else {
                        thermoHeatTemp = ""
                    }
                    when (mThermoCurMode) {
                        0 -> thermoAction =
                            "&tmst=1," + thermoHeatTemp + "," + thermoCoolTemp + ",x,x,x"
                        1 -> thermoAction =
                            "&tmst=3,x," + thermoCoolTemp + ",x,x,x"
                        2 -> thermoAction =
                            "&tmst=4," + thermoHeatTemp + ",x,x,x,x"
                        3 -> thermoAction =
                            "&tmst=240," + thermoHeatTemp + "," + thermoCoolTemp + ",x,x,x"
                    }
                }
            }
            return thermoAction
        }
        // Radiator type
        else if (groupType == "radiator") {
            val thermoHeatTemp: String
            val thermoAction: String
            if (GlobalInfo.sXML_Version == 2) {
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0.x.x.x.x.x"
                } else {
                    thermoHeatTemp = if (GlobalInfo.sTempertureFormat == "F") {
                        // In Fahrenheit the seekbar is offset by RADIATOR_LOWER_BOUND_F and scaled
                        // by 100 before conversion.
                        ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()
                    }
                    // Radiators always use mode 4 with only the heat field set.
                    thermoAction = "&tmst=4." + thermoHeatTemp + ".x.x.x.x"
                }
            }
            else {
                // Radiator is OFF or ON
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0,x,x,x,x,x"
                } else {
                    thermoHeatTemp = if (GlobalInfo.sTempertureFormat == "F") {
                        ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()
                    }
                    thermoAction = "&tmst=4," + thermoHeatTemp + ",x,x,x,x"
                }
            }
            return thermoAction
        } else
            LogUtils.e("climax.4secure", "[EditActionFragment][actionSelectedByType] unsupported type = $groupType")
        return ""
    }

}
