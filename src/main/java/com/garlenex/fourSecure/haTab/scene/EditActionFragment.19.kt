package com.garlenex.fourSecure.haTab.scene

import android.content.res.Resources
import android.widget.SeekBar
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import java.util.ArrayList

class EditActionFragment : CommandFragment() {
    companion object {
        /**
         * These indices are only meaningful within one device kind's action list. Different kinds
         * reuse the same numbers, so values such as 0 repeat across kinds.
         */
        val ACTION_TOGGLE_INDEX = 0
        val ACTION_SHUTTER_ON_INDEX = 0
        var ACTION_SHUTTER_OFF_INDEX = 1
            private set
        var ACTION_SWITCH_ON_INDEX = 0
            private set
        var ACTION_SWITCH_ON_FOR_INDEX = 1
            private set
        var ACTION_SWITCH_ON_UNTIL_INDEX = 2
            private set
        var ACTION_SWITCH_OFF_INDEX = 3
            private set
        val ACTION_HUE_TOGGLE_INDEX = 0
        var ACTION_HUE_SWITCH_ON_INDEX= 0
            private set
        var ACTION_HUE_SWITCH_ON_FOR_INDEX = 1
            private set
        var ACTION_HUE_SWITCH_ON_UNTIL_INDEX = 2
            private set
        var ACTION_HUE_SWITCH_OFF_INDEX = 3
            private set
        var ACTION_HUE_CONTROL_INDEX = 4
            private set
        var ACTION_WHITES_CONTROL_INDEX = 5
            private set
        var ACTION_PRESET_CONTROL_INDEX = 6
            private set
        val UPIC_APPLIANCE1_INDEX = 0
        var UPIC_APPLIANCE2_INDEX = 1
            private set
        var UPIC_APPLIANCE3_INDEX = 2
            private set
        var UPIC_APPLIANCE4_INDEX = 3
            private set
        var UPIC_APPLIANCE5_INDEX = 4
            private set
        val UPIC_APPLIANCE_BUTTON1_INDEX = 5
        val ACTION_DOOR_LOCK_INDEX = 0
        var ACTION_DOOR_UNLOCK_INDEX = 1
            private set
        val ACTION_TAISEIA_ON_INDEX = 0
        var ACTION_TAISEIA_OFF_INDEX = 1
            private set
        var ACTION_THERMO_ON_INDEX = 0
            private set
        val ACTION_THERMO_OFF_INDEX = 1
        val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 0
        var ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 1
            private set
        /**
         * This holds a string resource id, not a list index.
         */
        val ACTION_DISARM = R.string.action_disarm
        var THERMOSTAT_INTERVAL_F = 2
            private set
        var THERMOSTAT_LOWER_BOUND_F_HEAT = 42
            private set
        var THERMOSTAT_LOWER_BOUND_F_COOL = 53
            private set
        var RADIATOR_INTERVAL_F = 1
            private set
        var RADIATOR_LOWER_BOUND_F = 44
            private set
        /**
         * Action type keys, compared as plain strings.
         */
        val DEVICE_ACTION = "device"
        val GROUP_ACTION = "group"
        val MODE_CHANGE = "mode_change"
        val ALARM = "alarm"
        val APPLY_SCENE = "apply_scene"
        val REQUEST_VIDEO = "request_video"
        val REQUEST_VIDEO_ALL = "request_video_all"
        val REQUEST_IMAGE = "request_image"
        val REQUEST_IMAGE_ALL = "request_image_all"
        val REQUEST_IMAGE_NO_FLASH = "request_image_no_flash"
        val REQUEST_IMAGE_ALL_NO_FLASH = "request_image_all_no_flash"
        val DOOR_LOCK_RULE = "door_lock_rule"
        val EXTERNAL_OUTPUT = "external_output"

        fun newInstance(): EditActionFragment {
            return EditActionFragment()
        }
    }

    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()

    private fun setupThermo15Data() {
        mThermo15CoolTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This assumes mCurrentShownDeviceList is in the same order as the spinner
                // entries. A position past the list's end throws.
                val device: Device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // Any tempFormat other than "F", including null, is shown as Celsius.
                if (device.tempFormat.equals("F")) {
                    mThermo15CoolTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_COOL)
                }
                else { //C
                    // The Celsius cooling label starts at 11, so progress 0 shows 11 and progress
                    // 10 shows 21.
                    mThermo15CoolTempText.text = (seekBar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        mThermo15HeatTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val device: Device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                if (device.tempFormat.equals("F")) {
                    // Radiators pass a different Fahrenheit lower bound (44) from other heating
                    // devices (42).
                    if (device.type == "device_type.radiator") {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, RADIATOR_LOWER_BOUND_F)
                    } else {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                    }
                }
                else {
                    if (device.type == "device_type.radiator") {
                        // Radiators step in half degrees from 5, so progress 3 shows "6.5". The
                        // Float string keeps a ".0" on whole values, so progress 0 shows "5.0".
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (5 + (seekBar.progress/2f)).toString(), resources)
                    } else {
                        // The Celsius heating label for non-radiator devices starts at 9, so
                        // progress 4 shows 13.
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (9 + seekBar.progress).toString(), resources)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun mapProgressLevelToSaturationValue(progressLevel: Int) : Int {
        val maxSaturationValue = 254
        // Scales a 0..10 progress level onto 0..254 and truncates. For example, 5 gives 127, 3
        // gives 76 (from 76.2) and 10 gives 254. Levels above 10 exceed 254.
        return (maxSaturationValue * (progressLevel/10f)).toInt()
    }
}
