package com.garlenex.fourSecure.haTab.scene

import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.SceneAction
import com.skydoves.colorpickerpreference.ColorPickerView

class EditActionFragment : CommandFragment() {

    companion object {
        /**
         * These strings are resolved once, when the companion is first initialized, so
         * MyApplication.instance must already exist then. They are not refreshed if the app
         * language changes later.
         */
        private val DEVICE_ACTION = MyApplication.instance.getString(R.string.v2_ha_scene_device_action)
        private val GROUP_ACTION = MyApplication.instance.getString(R.string.v2_ha_group_control)
        private val MODE_CHANGE = MyApplication.instance.getString(R.string.v2_ha_scene_change_mode)
        private val ALARM = MyApplication.instance.getString(R.string.v2_alarm)
        private val APPLY_SCENE = MyApplication.instance.getString(R.string.v2_ha_apply_scene)


        private val REQUEST_VIDEO = MyApplication.instance.getString(R.string.v2_et_request_video)
        private val REQUEST_VIDEO_ALL = MyApplication.instance.getString(R.string.v2_ha_action_request_video_all)
        private val REQUEST_IMAGE = MyApplication.instance.getString(R.string.v2_et_request_image)
        private val REQUEST_IMAGE_ALL = MyApplication.instance.getString(R.string.v2_ha_action_request_image_all)
        private val REQUEST_IMAGE_NO_FLASH = MyApplication.instance.getString(R.string.v2_ha_action_request_image_nf)
        private val REQUEST_IMAGE_ALL_NO_FLASH = MyApplication.instance.getString(R.string.v2_ha_action_request_image_all_nf)

        private val DOOR_LOCK_RULE = MyApplication.instance.getString(R.string.v2_ha_action_to_lock)
        private val EXTERNAL_OUTPUT = MyApplication.instance.getString(R.string.v2_ha_action_external_output)

        private val ACTION_DISARM = 0
        /**
         * Declared var inside the companion, so a reassignment changes the value for every
         * instance of this fragment, not just one. Several indices here share a value (0 or 1), so
         * an index means something only against its own list.
         */
        private var ACTION_SHUTTER_OFF_INDEX = 1
        private var ACTION_SWITCH_ON_INDEX = 1
        private var ACTION_SWITCH_ON_FOR_INDEX = 2
        private var ACTION_SWITCH_ON_UNTIL_INDEX = 3
        private var ACTION_SWITCH_OFF_INDEX = 4
        private val ACTION_TOGGLE_INDEX = 0
        private val ACTION_SHUTTER_ON_INDEX = 0

        private val UPIC_APPLIANCE1_INDEX = 0
        private var UPIC_APPLIANCE2_INDEX = 1
        private var UPIC_APPLIANCE3_INDEX = 2
        private var UPIC_APPLIANCE4_INDEX = 3
        private var UPIC_APPLIANCE5_INDEX = 4

        private val UPIC_APPLIANCE_BUTTON1_INDEX = 0

        private val ACTION_DOOR_LOCK_INDEX = 0
        private var ACTION_DOOR_UNLOCK_INDEX = 1

        private val ACTION_TAISEIA_ON_INDEX = 0
        private var ACTION_TAISEIA_OFF_INDEX = 1
        private val ACTION_THERMO_OFF_INDEX = 0
        private var ACTION_THERMO_ON_INDEX = 1
        private val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 0
        private var ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 1

        private val ACTION_HUE_TOGGLE_INDEX = 0
        private var ACTION_HUE_SWITCH_ON_INDEX = 1
        private var ACTION_HUE_SWITCH_ON_FOR_INDEX = 2
        private var ACTION_HUE_SWITCH_ON_UNTIL_INDEX = 3
        private var ACTION_HUE_SWITCH_OFF_INDEX = 4
        private var ACTION_HUE_CONTROL_INDEX = 5
        private var ACTION_WHITES_CONTROL_INDEX = 6
        private var ACTION_PRESET_CONTROL_INDEX = 7

        //radiator
        private var RADIATOR_INTERVAL_F = 45
        /**
         * RADIATOR_INTERVAL_F and RADIATOR_LOWER_BOUND_F are Fahrenheit values. They are vars in
         * the companion, so they are shared by all instances of this fragment.
         */
        private var RADIATOR_LOWER_BOUND_F = 41

        //thermostat
        private var THERMOSTAT_INTERVAL_F = 36
        /**
         * Heat and cool share THERMOSTAT_INTERVAL_F but have different lower bounds, 49 and 53, so
         * the heat and cool values are not interchangeable.
         */
        private var THERMOSTAT_LOWER_BOUND_F_HEAT = 49
        private var THERMOSTAT_LOWER_BOUND_F_COOL = 53
    }

    private var mShowApplyScene = false

    private var mDevice: Device? = null
    /**
     * This is null until a list is shown, so readers must handle null.
     */
    private var mCurrentShownDeviceList: ArrayList<Device>? = null
    private var mCurrentShownGroupList: ArrayList<Group>? = null
    /**
     * This list belongs to each instance and starts empty.
     */
    private val mSpinnerBlocks = ArrayList<View>()

    /**
     * Every lateinit view below must be assigned before its first read, or that read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mModeSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mCurrentSelected: TextView
    private lateinit var presetColorBtnListener: View.OnClickListener
    /**
     * This is public and lateinit, so it must be assigned before any read, or the read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSceneAction: SceneAction

    /**
     * Every area and group value here is 0. Only GROUP1 is a var.
     */
    private val AREA1 = 0
    private val AREA2 = 0
    private val AREA3 = 0
    private val AREA4 = 0
    private val AREA5 = 0
    private var GROUP1 = 0
    private val GROUP2 = 0
    private val GROUP3 = 0
    private val GROUP4 = 0
    private val GROUP5 = 0
    private val GROUP6 = 0

    /**
     * This is a val fixed at false, so any check on it always takes the false branch.
     */
    private val mIsTemperatureF: Boolean = false

    //Edit Action UI
    private lateinit var mTimePicker: TimePicker
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mSceneSpinner: Spinner
    private lateinit var mExtraAttruibuteText: TextView

    private lateinit var mActionSpinnerBlock: View
    private lateinit var mTaiseiaModeBlock: View
    private var mTaiseiaCurMode = 0
    private var mTaiseiaCPower = false
    private var mTaiseiaFanSpeed = 0
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaTempText: TextView
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mThermoModeBlock: View
    private var mThermoCurMode = 0
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermo15ModeBlock: View
    private var mThermo15CurMode = 0
    private lateinit var mThermo15ModeCool: ToggleButton
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoHeatTempText: TextView
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoCoolTempText: TextView
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15HeatTempText: TextView
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15CoolTempText: TextView
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mGroupTypeSpinnerBlock: View
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mSceneSpinnerBlock: View

    private lateinit var mExtraAttributeSpinnerBlock: View

    // for the brightness block
    private lateinit var mBrightnessLabelTextView: TextView
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mBrightnessBlock: View
    /**
     * This starts at 0 for each new fragment instance.
     */
    private var mBrightnessSeekLastPos = 0

    // for the saturation
    private lateinit var mSaturationTextView: TextView
    private lateinit var mSaturationSeekbar: SeekBar
    private lateinit var mSaturationBlock: View

    // for the hue
    private lateinit var mHueBlock: View
    private lateinit var mHueSeekbar: SeekBar

    // for the actual group color (shows current color);
    private lateinit var mActualColorBlock: View
    private lateinit var mActualColor: View
    private var mLastColorRGB: IntArray? = null
    private var currentColorDrawable: GradientDrawable? = null

    private var mLastColor: Int = 0
    private var mLastPoint: Point? = null
    private var mFirstTouch = false

    // for the color picker
    private var mColorPickerBlock: View? = null
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mWhitesPickerView: ColorPickerView

    // for the preset colors
    private lateinit var mColorPresetBlock: View
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    lateinit var mUPICText: TextView

    private var mGroup: Group? = null

    lateinit var mActionText: TextView


    private var mThermoPower = false
}
