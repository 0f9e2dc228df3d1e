/*
 * Lets the user compose one scene action on screen and hands it back to the calling activity as a
 * parameter string. onCreateView binds every control, fills the action-type, mode, scene, area and
 * period spinners, and wires the seekbar and mode-toggle listeners. Picking an action type, area,
 * group type, device or group then cascades through chained spinner listeners, each showing the
 * matching blocks, rebuilding the next spinner and restoring choices from mSceneAction when it
 * holds a saved action. Pressing save runs produceActionString, which reads spinner positions,
 * seekbar progress and the tracked mode fields, and delegates to actionSelectedByType for devices
 * and actionSelectedByGroupType for groups. A non-null result goes into the result Intent together
 * with the original SceneAction before the activity is finished. mSceneAction and mShowApplyScene
 * must be set before the view is created, because onCreateView reads both.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Point
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.findGroupIndex
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.helpers.toOneDigitSceneNumber
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * Every control is looked up once in onCreateView and kept in a lateinit field, so the helper
 * methods below may only run after the view exists. The spinner listeners they install read those
 * fields whenever the user changes a selection, long after the method that installed them has
 * returned.
 */
class EditActionFragment : CommandFragment() {

    /**
     * The action-type labels are resolved once, when the companion is first used, from
     * MyApplication.instance. The action-type spinner holds exactly these strings, so every test
     * of mActionTypeSpinner.selectedItem is a string equality against them. A stored SceneAction
     * is matched back to an entry only if its actionType equals one of these labels.
     */
    companion object {
        val DEVICE_ACTION = MyApplication.instance.getString(R.string.v2_ha_scene_device_action)
        val GROUP_ACTION = MyApplication.instance.getString(R.string.v2_ha_group_control)
        val MODE_CHANGE = MyApplication.instance.getString(R.string.v2_ha_scene_change_mode)
        val ALARM = MyApplication.instance.getString(R.string.v2_alarm)
        val APPLY_SCENE = MyApplication.instance.getString(R.string.v2_ha_apply_scene)


        /**
         * The six request entries are always appended to the action-type spinner. The three
         * single-camera ones need a device from the device spinner and put its zone in the string.
         * The three "all" ones carry only the area.
         */
        val REQUEST_VIDEO = MyApplication.instance.getString(R.string.v2_et_request_video)
        val REQUEST_VIDEO_ALL = MyApplication.instance.getString(R.string.v2_ha_action_request_video_all)
        val REQUEST_IMAGE = MyApplication.instance.getString(R.string.v2_et_request_image)
        val REQUEST_IMAGE_ALL = MyApplication.instance.getString(R.string.v2_ha_action_request_image_all)
        val REQUEST_IMAGE_NO_FLASH = MyApplication.instance.getString(R.string.v2_ha_action_request_image_nf)
        val REQUEST_IMAGE_ALL_NO_FLASH = MyApplication.instance.getString(R.string.v2_ha_action_request_image_all_nf)

        val DOOR_LOCK_RULE = MyApplication.instance.getString(R.string.v2_ha_action_to_lock)
        val EXTERNAL_OUTPUT = MyApplication.instance.getString(R.string.v2_ha_action_external_output)

        /**
         * ACTION_* values are positions in whatever adapter currently backs mActionSpinner, so one
         * number means different things per device type. Position 1 is "switch on" for switch-like
         * devices, "close" for shutters, "on" for thermostats, "unlock" for door locks and "off"
         * for Taiseia units. Several are vars, but no code here reassigns them. The restore code
         * and the string builders both depend on these fixed adapter orders.
         */
        val ACTION_DISARM = 0
        var ACTION_SHUTTER_OFF_INDEX = 1
        var ACTION_SWITCH_ON_INDEX = 1
        var ACTION_SWITCH_ON_FOR_INDEX = 2
        var ACTION_SWITCH_ON_UNTIL_INDEX = 3
        var ACTION_SWITCH_OFF_INDEX = 4
        val ACTION_TOGGLE_INDEX = 0
        val ACTION_SHUTTER_ON_INDEX = 0

        /**
         * UPIC_APPLIANCE*_INDEX are positions in a UPIC device's appliance list. Only the Secom
         * flavour reads them, to pick a button array for each fixed slot of the Secom name list
         * built in setActionSpinnerWithDeviceType: TV, AC, audio, box, fan.
         */
        val UPIC_APPLIANCE1_INDEX = 0
        var UPIC_APPLIANCE2_INDEX = 1
        var UPIC_APPLIANCE3_INDEX = 2
        var UPIC_APPLIANCE4_INDEX = 3
        var UPIC_APPLIANCE5_INDEX = 4

        val UPIC_APPLIANCE_BUTTON1_INDEX = 0

        /**
         * Door lock positions: 0 (lock) produces "&sw=on" and 1 (unlock) produces "&sw=off" in
         * actionSelectedByType.
         */
        val ACTION_DOOR_LOCK_INDEX = 0
        var ACTION_DOOR_UNLOCK_INDEX = 1

        /**
         * For the Taiseia and external-output pairs, ON is position 0 and OFF is position 1. The
         * thermostat pair just below has the reverse order: OFF is 0 and ON is 1.
         */
        val ACTION_TAISEIA_ON_INDEX = 0
        var ACTION_TAISEIA_OFF_INDEX = 1
        val ACTION_THERMO_OFF_INDEX = 0
        var ACTION_THERMO_ON_INDEX = 1
        val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 0
        var ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 1

        /**
         * Hue positions follow the eight-entry adapter used for both hue devices and hue groups.
         * The first five mirror the switch actions, then come 5 for the colour wheel, 6 for the
         * whites wheel and 7 for the preset buttons. The listeners and both string builders test
         * these same numbers.
         */
        val ACTION_HUE_TOGGLE_INDEX = 0
        var ACTION_HUE_SWITCH_ON_INDEX = 1
        var ACTION_HUE_SWITCH_ON_FOR_INDEX = 2
        var ACTION_HUE_SWITCH_ON_UNTIL_INDEX = 3
        var ACTION_HUE_SWITCH_OFF_INDEX = 4
        var ACTION_HUE_CONTROL_INDEX = 5
        var ACTION_WHITES_CONTROL_INDEX = 6
        var ACTION_PRESET_CONTROL_INDEX = 7

        //radiator
        var RADIATOR_INTERVAL_F = 45
        /**
         * In Fahrenheit a radiator seekbar of max RADIATOR_INTERVAL_F covers
         * RADIATOR_LOWER_BOUND_F up to RADIATOR_LOWER_BOUND_F + RADIATOR_INTERVAL_F. Progress 0
         * stands for 41 °F and progress 45 for 86 °F. The value handed to
         * mapRadiatorValuetoCelsius is (progress + 41) * 100.
         */
        var RADIATOR_LOWER_BOUND_F = 41

        //thermostat
        var THERMOSTAT_INTERVAL_F = 36
        /**
         * Fahrenheit thermostat seekbars get max THERMOSTAT_INTERVAL_F (36) and a lower bound that
         * differs per setpoint: the heat bar spans 49–85 °F and the cool bar 53–89 °F. Restoring
         * subtracts the same bound from converCtoF of the saved value.
         */
        var THERMOSTAT_LOWER_BOUND_F_HEAT = 49
        var THERMOSTAT_LOWER_BOUND_F_COOL = 53

        /**
         * Brightness and shutter level live on a seekbar whose progress is multiplied by this
         * base. Progress 7 becomes "sw=70" in the action string and "70%" in the label.
         */
        val SCENE_BRIGHTNESS_BASE = 10

        /**
         * Celsius thermostat bars use max 21 with these offsets, so heat covers 9–30 and cool
         * covers 11–32 degrees. The action string sends (progress + offset) * 100; for example,
         * heat progress 12 gives 2100. Restore reverses this as saved / 100 - offset, so a saved
         * cool value of 2300 becomes progress 12.
         */
        val THERMOSTAT_LOWER_BOUND_C_HEAT = 9
        val THERMOSTAT_LOWER_BOUND_C_COOL = 11

        /**
         * newInstance only constructs the fragment. The caller still has to set mSceneAction, and
         * mShowApplyScene if wanted, before the view is created, because onCreateView's init
         * methods read them.
         */
        fun newInstance(): EditActionFragment {
            return EditActionFragment()
        }
    }

    /**
     * Read only by initActionTypeSpinner during onCreateView. When true, the ALARM and APPLY_SCENE
     * entries follow the mode-change entry, so the flag has to be set before the fragment's view
     * is created.
     */
    var mShowApplyScene = false

    /**
     * Set by the device spinner's selection listener. The thermostat and UPIC branches of
     * setActionSpinnerWithDeviceType and actionSelectedByType dereference it with !!, so they rely
     * on a device having been selected first.
     */
    private var mDevice: Device? = null
    /**
     * These are empty until a list is shown.
     */
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()
    /**
     * setGroupSpinnerWithGroupsList replaces this with the list for the chosen group type. The
     * save handler and produceActionString index it with the group spinner's position, after
     * checking that the position is valid and within the list size.
     */
    private var mCurrentShownGroupList: ArrayList<Group> = ArrayList()
    private val mSpinnerBlocks = ArrayList<View>()

    private lateinit var mModeSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mCurrentSelected: TextView
    // Marks the tapped preset button and applies its colour to the preview
    private val presetColorBtnListener =
        View.OnClickListener { view ->
            when (view.id) {
                // Each preset case marks its button, paints the preview drawable and stores the
                // parsed colour in mLastColor. The action builders convert mLastColor to hue and
                // saturation; the drawable only affects what is displayed.
                R.id.color_preset_1 -> {
                    updatePresetColorChecked(mPresetColor1)
                    currentColorDrawable!!.setColor(Color.parseColor("#d900ff"))
                    mLastColor = Color.parseColor("#d900ff")
                }

                R.id.color_preset_2 -> {
                    updatePresetColorChecked(mPresetColor2)
                    currentColorDrawable!!.setColor(Color.parseColor("#ff0080"))
                    mLastColor = Color.parseColor("#ff0080")
                }

                R.id.color_preset_3 -> {
                    updatePresetColorChecked(mPresetColor3)
                    currentColorDrawable!!.setColor(Color.parseColor("#ff6a00"))
                    mLastColor = Color.parseColor("#ff6a00")
                }

                R.id.color_preset_4 -> {
                    updatePresetColorChecked(mPresetColor4)
                    currentColorDrawable!!.setColor(Color.parseColor("#fff700"))
                    mLastColor = Color.parseColor("#fff700")
                }

                R.id.color_preset_5 -> {
                    updatePresetColorChecked(mPresetColor5)
                    currentColorDrawable!!.setColor(Color.parseColor("#26ff00"))
                    mLastColor = Color.parseColor("#26ff00")
                }

                R.id.color_preset_6 -> {
                    updatePresetColorChecked(mPresetColor6)
                    currentColorDrawable!!.setColor(Color.parseColor("#0d00ff"))
                    mLastColor = Color.parseColor("#0d00ff")
                }

                R.id.color_preset_7 -> {
                    updatePresetColorChecked(mPresetColor7)
                    currentColorDrawable!!.setColor(Color.parseColor("#00f7ff"))
                    mLastColor = Color.parseColor("#00f7ff")
                }

                R.id.color_preset_8 -> {
                    updatePresetColorChecked(mPresetColor8)
                    currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
                    mLastColor = Color.parseColor("#fcecdc")
                    // Only the last two presets refresh mLastColorRGB. When mPresetColor8 or
                    // mPresetColor9 is selected, the hue action strings derive a colour
                    // temperature from these three channels instead of hue and saturation from
                    // mLastColor.
                    mLastColorRGB[0] = Color.red(mLastColor)
                    mLastColorRGB[1] = Color.green(mLastColor)
                    mLastColorRGB[2] = Color.blue(mLastColor)
                }

                R.id.color_preset_9 -> {
                    updatePresetColorChecked(mPresetColor9)
                    currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                    mLastColor = Color.parseColor("#f1a253")
                    mLastColorRGB[0] = Color.red(mLastColor)
                    mLastColorRGB[1] = Color.green(mLastColor)
                    mLastColorRGB[2] = Color.blue(mLastColor)
                }
            }
        }
    /**
     * Must be assigned before onCreateView, because the init methods read mEmptyAction,
     * mRawActionString and mActionResult to restore the saved choices. On save, the same object is
     * returned unchanged under ORIGINAL_SCENE_ACTION_EXTRA next to the new action string.
     */
    lateinit var mSceneAction: SceneAction

    /**
     * AREA values equal their suffix, running 1 to 5. GROUP values are one less than their suffix
     * (GROUP1 is 0, GROUP6 is 5). Only GROUP1 is a var.
     */
    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5
    private var GROUP1 = 0
    private val GROUP2 = 1
    private val GROUP3 = 2
    private val GROUP4 = 3
    private val GROUP5 = 4
    private val GROUP6 = 5

    /**
     * Captured once when the fragment is constructed. Several other methods read
     * GlobalInfo.sTempertureFormat at call time instead, so each branch follows whichever of the
     * two it reads.
     */
    private val mIsTemperatureF: Boolean = GlobalInfo.sTempertureFormat.equals("F")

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
    /**
     * -1 means no Taiseia mode chosen; 0 to 4 are cool, dry, fan, auto and heat, following the
     * toggle listeners in setupTaiseiaData. actionSelectedByType emits a Taiseia "on" string only
     * for 0 to 4.
     */
    private var mTaiseiaCurMode = -1
    private var mTaiseiaCPower = false
    /**
     * 0 is the auto fan button and 1 to 4 are the speed buttons. Integer.toString(…, 16) turns it
     * into a single hex digit appended to "0182000" in the Taiseia action string.
     */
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
    /**
     * -1 means no thermostat mode; 0 auto, 1 cool, 2 heat, 3 away. Both string builders choose the
     * tmst mode code and which setpoints to include from this value.
     */
    private var mThermoCurMode = -1
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermo15ModeBlock: View
    /**
     * Used only by the typeID "100" thermostat controls: 0 is cool and 1 is heat, matching
     * positions 0 and 1 of that device's action spinner.
     */
    private var mThermo15CurMode = -1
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
     * Last non-zero brightness progress. The zero-brightness dialog puts the seekbar back to this
     * value when the user confirms.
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
    private var mActualColor: View? = null
    /**
     * Filled only by the two white presets and the whites picker. Both string builders read it to
     * compute a colour temperature, so it can hold a value left over from an earlier pick.
     */
    private var mLastColorRGB = IntArray(3)
    /**
     * Taken from the light_color view's background in onCreateView. The colour-picker listeners
     * skip all updates while it is null.
     */
    private var currentColorDrawable: GradientDrawable? = null

    /**
     * 0 means no colour has been picked. Every hue branch sets it back to 0 when a colour, whites
     * or preset action is chosen, and the string builders then fall back to a 2700 K white or the
     * saved level.
     */
    private var mLastColor: Int = 0
    private var mLastPoint: Point? = null
    /**
     * false until the first hue switch-on or colour action is chosen, or a colour is picked. On
     * that first visit the hue listeners restore the saved brightness through
     * setExtraSpinnerWithSwitchOnPeriods; on later visits they reset the seekbar to progress 5,
     * i.e. 50%.
     */
    private var mFirstTouch = false

    // for the color picker
    private lateinit var mColorPickerBlock: View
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

    /**
     * Shown instead of mActionText for UPIC devices, whose action spinner lists appliances rather
     * than actions.
     */
    lateinit var mUPICText: TextView

    private var mGroup: Group? = null

    lateinit var mActionText: TextView


    private var mThermoPower = false

    /**
     * Binds every view, fills the spinners that do not depend on a device, wires the seekbar and
     * toggle listeners, then installs the save and cancel handlers. The spinner listeners armed
     * here do the rest once selections are made.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
            com.garlenex.fourSecure.R.layout.fragment_edit_action,
            container, false
        )

        rootView?.apply {

            mActionTypeSpinner = findViewById(com.garlenex.fourSecure.R.id.action_type_spinner)
            mAreaSpinner = findViewById(com.garlenex.fourSecure.R.id.area_spinner)
            mGroupTypeSpinner = findViewById(com.garlenex.fourSecure.R.id.group_type_spinner)
            mGroupSpinner = findViewById(com.garlenex.fourSecure.R.id.group_spinner)
            mDeviceSpinner = findViewById(com.garlenex.fourSecure.R.id.device_spinner)
            mActionSpinner = findViewById(com.garlenex.fourSecure.R.id.action_spinner)
            mModeSpinner = findViewById(com.garlenex.fourSecure.R.id.mode_spinner)
            mExtraAttributeSpinner = findViewById(com.garlenex.fourSecure.R.id.extra_spinner)
            mTimePicker = findViewById(com.garlenex.fourSecure.R.id.timePicker)
            mSceneSpinner = findViewById(com.garlenex.fourSecure.R.id.scene_spinner)
            mSceneSpinner = findViewById(com.garlenex.fourSecure.R.id.scene_spinner)
            mAlarmSpinner = findViewById(com.garlenex.fourSecure.R.id.alarm_spinner)
            mSaveButton = findViewById(com.garlenex.fourSecure.R.id.save_button)
            mCancelButton = findViewById(com.sonisafe.nt.R.id.cancel_button)

            mGroupTypeSpinnerBlock =
                findViewById(com.garlenex.fourSecure.R.id.group_type_spinner_block)
            mGroupSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.group_spinner_block)
            mDeviceSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.device_spinner_block)
            mActionSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.action_spinner_block)

            mExtraAttributeSpinnerBlock =
                findViewById(com.garlenex.fourSecure.R.id.extra_spinner_block)
            mHueBlock = findViewById(com.garlenex.fourSecure.R.id.hue_block)
            mSaturationBlock = findViewById(com.garlenex.fourSecure.R.id.saturation_block)
            mBrightnessBlock = findViewById(com.garlenex.fourSecure.R.id.brightness_block)
            mModeSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.mode_spinner_block)
            mAreaSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.area_spinner_block)
            mSceneSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.scene_spinner_block)
            mAlarmSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.alarm_spinner_block)

            mHueSeekbar = findViewById(com.garlenex.fourSecure.R.id.hue_seekBar)
            mSaturationSeekbar = findViewById(com.garlenex.fourSecure.R.id.saturation_seekBar)
            mSaturationTextView = findViewById(com.garlenex.fourSecure.R.id.saturation_value)
            mSaturationTextView.text = "0%"
            mBrightnessSeekbar = findViewById(com.garlenex.fourSecure.R.id.brightness_seekBar)
            mBrightnessTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_value)
            mBrightnessLabelTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_label)
            mBrightnessTextView.text = "10%"
            mColorPickerView = findViewById(com.garlenex.fourSecure.R.id.colorPickerView)
            mWhitesPickerView = findViewById(com.garlenex.fourSecure.R.id.whitesPickerView)
            mColorPresetBlock = findViewById(com.garlenex.fourSecure.R.id.preset_block)
            mColorPickerBlock = findViewById(com.garlenex.fourSecure.R.id.color_block)
            mWhitesPickerBlock = findViewById(com.garlenex.fourSecure.R.id.whites_block)
            mActualColorBlock = findViewById(com.garlenex.fourSecure.R.id.actualcolor_block)
            mActualColor = findViewById(com.garlenex.fourSecure.R.id.light_color)
            mBrightnessSeekbar = findViewById(com.garlenex.fourSecure.R.id.brightness_seekBar)
            mBrightnessTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_value)
            mBrightnessLabelTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_label)
            mBrightnessTextView.text = "50%"
            // Seeds the restore position from the layout's initial progress, so the
            // zero-brightness dialog has a value to return to even before the user has dragged the
            // bar.
            mBrightnessSeekLastPos = mBrightnessSeekbar.progress



            mTaiseiaModeBlock = findViewById(com.garlenex.fourSecure.R.id.taiseia_mode_block)
            mTaiseiaTempBlock = findViewById(com.garlenex.fourSecure.R.id.taiseia_setpoint_block)
            mTaiseiaFanBlock = findViewById(com.garlenex.fourSecure.R.id.taiseia_fan_block)
            mTaiseiaModeCool = findViewById(com.garlenex.fourSecure.R.id.cool)
            mTaiseiaModeDry = findViewById(com.garlenex.fourSecure.R.id.dry)
            mTaiseiaModeFan = findViewById(com.garlenex.fourSecure.R.id.fan)
            mTaiseiaModeAuto = findViewById(com.garlenex.fourSecure.R.id.auto)
            mTaiseiaModeHeat = findViewById(com.garlenex.fourSecure.R.id.heat)
            mTaiseiaTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.taiseia_setpoint_seekBar)
            mTaiseiaFanAutoBtn = findViewById(com.garlenex.fourSecure.R.id.fan_auto_btn)
            mTaiseiaFanOneBtn = findViewById(com.garlenex.fourSecure.R.id.fan_one_btn)
            mTaiseiaFanTwoBtn = findViewById(com.garlenex.fourSecure.R.id.fan_two_btn)
            mTaiseiaFanThreeBtn = findViewById(com.garlenex.fourSecure.R.id.fan_three_btn)
            mTaiseiaFanFourBtn = findViewById(com.garlenex.fourSecure.R.id.fan_four_btn)
            mTaiseiaTempText = findViewById(com.garlenex.fourSecure.R.id.taiseia_setpoint_value)

            mThermoModeBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_mode_block)
            mThermoCoolTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_cool_setpoint_block)
            mThermoHeatTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_heat_setpoint_block)
            mThermoModeAuto = findViewById(com.garlenex.fourSecure.R.id.thermo_auto)
            mThermoModeCool = findViewById(com.garlenex.fourSecure.R.id.thermo_cool)
            mThermoModeHeat = findViewById(com.garlenex.fourSecure.R.id.thermo_heat)
            mThermoModeAway = findViewById(com.garlenex.fourSecure.R.id.thermo_away)
            mThermoCoolTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_cool_setpoint_seekBar)
            mThermoHeatTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_heat_setpoint_seekBar)
            mThermoCoolTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_cool_setpoint_value)
            mThermoHeatTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_heat_setpoint_value)

            mThermo15ModeBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_15_mode_block)
            mThermo15CoolTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool_setpoint_block)
            mThermo15HeatTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat_setpoint_block)
            mThermo15ModeCool = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool)
            mThermo15ModeHeat = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat)
            mThermo15CoolTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool_setpoint_seekBar)
            mThermo15HeatTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat_setpoint_seekBar)
            mThermo15CoolTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool_setpoint_value)
            mThermo15HeatTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat_setpoint_value)


            mExtraAttruibuteText = findViewById(com.garlenex.fourSecure.R.id.extra_title)
            mUPICText = findViewById(com.garlenex.fourSecure.R.id.upic_title)
            mActionText = findViewById(com.garlenex.fourSecure.R.id.action_title)


            mSpinnerBlocks.apply {

                add(mGroupTypeSpinnerBlock)
                add(mGroupSpinnerBlock)
                add(mDeviceSpinnerBlock)
                add(mActionSpinnerBlock)
                add(mExtraAttributeSpinnerBlock)

                add(mHueBlock)
                add(mSaturationBlock)
                add(mBrightnessBlock)

                add(mModeSpinnerBlock)
                add(mSceneSpinnerBlock)
                add(mAreaSpinnerBlock)
                add(mAlarmSpinnerBlock)

                add(mTaiseiaModeBlock)
                add(mTaiseiaTempBlock)
                add(mTaiseiaFanBlock)
                add(mThermoModeBlock)
                add(mThermoCoolTempBlock)
                add(mThermoHeatTempBlock)
                add(mThermo15ModeBlock)
                add(mThermo15CoolTempBlock)
                add(mThermo15HeatTempBlock)
            }


            // The action type is initialised before the area spinner has an adapter.
            // setDeviceSpinnerWithDevicesList returns at once while no area is selected, and the
            // area spinner's own listener calls it again once an area is chosen.
            initActionTypeSpinner()
            initModeSpinner()
            initSceneSpinner()
            initAreaSpinner()
            // Besides filling the period spinner, this restores the brightness seekbar from the
            // saved hueBrightnessLevel. It runs before setupBrightnessSeekbar attaches its
            // listener, so this first restore never opens the zero-brightness dialog.
            setExtraSpinnerWithSwitchOnPeriods()
            mSaturationSeekbar?.let { mSeekBar -> setupSaturationSeekbar(mSeekBar) }
            mBrightnessSeekbar?.let { mSeekBar -> setupBrightnessSeekbar(mSeekBar) }
            setupTaiseiaData()
            setupThermoData()
            setupThermo15Data()
            // The safe cast yields null when light_color has no background. The colour listeners
            // then leave the preview and mLastColor untouched.
            currentColorDrawable = mActualColor?.background as GradientDrawable?

            initPresetColor(this@apply)
            // Saving always ends in produceActionString. The only exception is a thermostat set to
            // ON in auto or away mode whose cool setpoint is below its heat setpoint: that case
            // shows a warning and keeps the screen open.
            mSaveButton.setOnClickListener {

                // A fresh Intent on each click. It is filled and set as the result only when
                // produceActionString returns a string; a null action still finishes the activity,
                // without setting a result.
                var mIntent = Intent()
                when (mActionTypeSpinner.selectedItem) {
                    DEVICE_ACTION -> {
                        // In the device branch, a device position that is -1 or beyond the shown
                        // list does nothing at all, so the screen stays open. The group branch
                        // below instead falls through to produce and finish.
                        if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                            &&  mDeviceSpinner.selectedItemPosition != -1 ) {
                            val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]

                            // Device thermostats with typeID "100" skip the setpoint check. That
                            // variant edits a single setpoint on the separate Thermo15 controls,
                            // so there is no pair to compare.
                            if (device.type == "device_type.thermostat") {
                                if (device.typeID == "100") {
                                    produceActionString()?.let {
                                        mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                        mIntent.putExtra(
                                                SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                mSceneAction
                                        )
                                        requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                    }
                                    finishCurrentActivity()
                                } else {
                                    //If Action Spinner Selected is ON for Thermostat
                                    if (mActionSpinner.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                        //In modes 0 and 3 the cool setpoint must not be below the heat setpoint
                                        if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                            // The check compares raw progress values, whose
                                            // offsets differ. In Celsius, cool adds 11 and heat
                                            // adds 9, so equal progress already means cool is 2
                                            // degrees above heat (progress 5 and 5 give 16 and
                                            // 14); in Fahrenheit the gap is 4. Only a cool
                                            // progress strictly below the heat progress is
                                            // refused.
                                            if (mThermoCoolTempSeekbar.progress < mThermoHeatTempSeekbar.progress) {
                                                // Shows an untitled, dismissible warning and adds it
                                                // to mDialogs. The click then returns without
                                                // finishing, so the user can adjust the setpoints
                                                // and save again.
                                                val mMaterBuilder = AlertDialog.Builder(this@EditActionFragment.context)
                                                mMaterBuilder.setTitle("")
                                                mMaterBuilder.setMessage(com.garlenex.fourSecure.R.string.v2_mg_thermostat_heat_cool_apart)

                                                val dialog = mMaterBuilder.create()
                                                mDialogs.add(dialog)
                                                dialog.show()

                                                dialog.setCancelable(true)
                                                dialog.setCanceledOnTouchOutside(true)

                                            } else {
                                                produceActionString()?.let {
                                                    mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                                    mIntent.putExtra(
                                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                            mSceneAction
                                                    )
                                                    requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                                }
                                                finishCurrentActivity()
                                            }
                                        } else {
                                            produceActionString()?.let {
                                                mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                                mIntent.putExtra(
                                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                        mSceneAction
                                                )
                                                requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                            }
                                            finishCurrentActivity()
                                        }
                                    } else {
                                        produceActionString()?.let {
                                            mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                            mIntent.putExtra(
                                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                    mSceneAction
                                            )
                                            requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                        }
                                        finishCurrentActivity()
                                    }
                                }
                            } else {
                                produceActionString()?.let {
                                    mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                    mIntent.putExtra(
                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                            mSceneAction
                                    )
                                    requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                }
                                finishCurrentActivity()
                            }
                        }
                    }
                    // Group actions follow the same pattern as device actions, keyed on the
                    // selected group's mType instead of the device type.
                    GROUP_ACTION -> {
                        if (mCurrentShownGroupList.size > mGroupSpinner.selectedItemPosition
                            && mGroupSpinner.selectedItemPosition != -1) {
                            // This local mGroup shadows the field of the same name; only the local
                            // is read in this branch.
                            val mGroup = mCurrentShownGroupList[mGroupSpinner.selectedItemPosition]
                            // Group thermostats (mType "thermostat") get the same
                            // cool-not-below-heat check on mThermoCurMode 0 or 3. Every other
                            // group type is saved at once.
                            if (mGroup.mType == "thermostat") {
                                //If Action Spinner Selected is ON for Thermostat
                                if (mActionSpinner.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                    //In modes 0 and 3 the cool setpoint must not be below the heat setpoint
                                    if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                        if (mThermoCoolTempSeekbar.progress < mThermoHeatTempSeekbar.progress) {
                                            val mMaterBuilder = AlertDialog.Builder(this@EditActionFragment.context)
                                            mMaterBuilder.setTitle("")
                                            mMaterBuilder.setMessage(com.garlenex.fourSecure.R.string.v2_mg_thermostat_heat_cool_apart)

                                            val dialog = mMaterBuilder.create()
                                            mDialogs.add(dialog)
                                            dialog.show()

                                            dialog.setCancelable(true)
                                            dialog.setCanceledOnTouchOutside(true)

                                        } else {
                                            produceActionString()?.let {
                                                mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                                mIntent.putExtra(
                                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                        mSceneAction
                                                )
                                                requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                            }
                                            finishCurrentActivity()
                                        }
                                    } else {
                                        produceActionString()?.let {
                                            mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                            mIntent.putExtra(
                                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                    mSceneAction
                                            )
                                            requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                        }
                                        finishCurrentActivity()
                                    }
                                } else {
                                    produceActionString()?.let {
                                        mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                        mIntent.putExtra(
                                                SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                mSceneAction
                                        )
                                        requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                    }
                                    finishCurrentActivity()
                                }
                            } else {
                                produceActionString()?.let {
                                    mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                    mIntent.putExtra(
                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                            mSceneAction
                                    )
                                    requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                }
                                finishCurrentActivity()
                            }
                        } else {
                            // With no group selected, or an empty list, the handler still calls
                            // produceActionString. That returns null for GROUP_ACTION in this
                            // state, so the activity finishes without a result.
                            produceActionString()?.let {
                                mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                mIntent.putExtra(
                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                        mSceneAction
                                )
                                requireActivity().setResult(Activity.RESULT_OK, mIntent)
                            }
                            finishCurrentActivity()
                        }
                    }
                    else -> {
                        // All remaining action types (mode change, alarm, scene, camera requests)
                        // go straight to produceActionString. A null result, for example
                        // REQUEST_IMAGE with no device, closes the screen without a result.
                        produceActionString()?.let {
                            mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                            mIntent.putExtra(
                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                    mSceneAction
                            )
                            requireActivity().setResult(Activity.RESULT_OK, mIntent)
                        }
                        finishCurrentActivity()
                    }
                }
            }
            // Cancel finishes without calling setResult.
            mCancelButton.setOnClickListener {
                finishCurrentActivity()
            }
        }

        return rootView
    }

    /**
     * Builds the action-type list in a fixed order, installs the listener that switches the
     * visible blocks per type, and selects the saved action type. Everything else cascades from
     * that selection.
     */
    private fun initActionTypeSpinner() {
        val actionArray = ArrayList<String>()
        actionArray.add(DEVICE_ACTION)
        // The group and mode-change entries depend on the flavour instance, so the positions of
        // later entries shift between builds. Code here always identifies entries by label, never
        // by position.
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData()) actionArray.add(GROUP_ACTION)
        if (FlavorFactory.getFlavorInstance().isSupportModeChange) actionArray.add(MODE_CHANGE)

        // ALARM and APPLY_SCENE both depend on mShowApplyScene, and ALARM always comes before
        // APPLY_SCENE.
        if (mShowApplyScene) {
            actionArray.add(ALARM)
        }

        if (mShowApplyScene) {
            actionArray.add(APPLY_SCENE)
        }

        // run only groups the six request entries; they are added unconditionally.
        run {
            actionArray.add(REQUEST_VIDEO)
            actionArray.add(REQUEST_VIDEO_ALL)
            actionArray.add(REQUEST_IMAGE)
            actionArray.add(REQUEST_IMAGE_ALL)
            actionArray.add(REQUEST_IMAGE_NO_FLASH)
            actionArray.add(REQUEST_IMAGE_ALL_NO_FLASH)
        }

        val actions = actionArray.toTypedArray()

        val adapter = ArrayAdapter(context, R.layout.spinner_text, actions)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionTypeSpinner.adapter = adapter
        // The listener fires for the initial setSelection below as well as for user picks, so
        // restoring and editing share one path.
        mActionTypeSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                position: Int, id: Long
            ) {
                // Hides every option block, the time picker and both group blocks first. That way
                // switching types never leaves the previous type's controls on screen; each branch
                // below re-shows only what it needs.
                listOf(
                    mDeviceSpinnerBlock,
                    mActionSpinnerBlock,
                    mExtraAttributeSpinnerBlock,
                    mHueBlock, mSaturationBlock, mBrightnessBlock,
                    mModeSpinnerBlock, mSceneSpinnerBlock, mAreaSpinnerBlock, mAlarmSpinnerBlock, mTimePicker,
                    mTaiseiaModeBlock, mTaiseiaTempBlock, mTaiseiaFanBlock,
                    mThermoModeBlock, mThermoCoolTempBlock, mThermoHeatTempBlock,
                    mThermo15ModeBlock, mThermo15CoolTempBlock, mThermo15HeatTempBlock,
                    mGroupTypeSpinnerBlock, mGroupSpinnerBlock,
                ).forEach {
                    it.visibility = GONE
                }

                // The label itself selects the branch; actions not covered below, such as a
                // flavour-specific entry, leave everything hidden.
                val action = adapter.getItem(position).toString()

                if (action == DEVICE_ACTION) {
                    mAreaSpinnerBlock.visibility = VISIBLE
                    // Refreshes the device list for the current area. The action block is shown
                    // only when that list ended up non-empty; the device listener later fills it
                    // via setActionSpinnerWithDeviceType.
                    setDeviceSpinnerWithDevicesList()
                    mActionSpinnerBlock.visibility =
                        if (mCurrentShownDeviceList.isNotEmpty()) VISIBLE else GONE
                } else if (action == GROUP_ACTION) {
                    // Rebuilds the group-type spinner. The action block's visibility is decided
                    // from mCurrentShownGroupList as it stands at this moment; the group spinner's
                    // listener then calls setActionSpinnerWithGroupType, which shows the block.
                    initGroupTypeSpinner()
                    mGroupTypeSpinnerBlock.visibility = VISIBLE
                    mActionSpinnerBlock.visibility =
                        if (mCurrentShownGroupList.isNotEmpty()) VISIBLE else GONE
                } else if (action == ALARM) {
                    // ALARM reuses the device spinner with the alarm-capable filter. The alarm
                    // block shows only when the area has such a device, and the device listener
                    // fills it via setAlarmSpinner.
                    mAreaSpinnerBlock.visibility = VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    mAlarmSpinnerBlock.visibility =
                        if (mCurrentShownDeviceList.isNotEmpty()) VISIBLE else GONE
                } else if (action == MODE_CHANGE) {
                    // Mode change needs only an area and a mode; produceActionString turns them
                    // into "a=<area>&m=<mode position>".
                    mAreaSpinnerBlock.visibility = VISIBLE
                    mModeSpinnerBlock.visibility = VISIBLE
                } else if (action == APPLY_SCENE) {
                    // Applying a scene needs no area. The scene spinner is shown only when
                    // ScenesCenter has at least one scene; otherwise nothing can be picked and
                    // produceActionString returns null.
                    mSceneSpinnerBlock.visibility =
                        if (ScenesCenter.getInstace().scenes.isNotEmpty()) VISIBLE else GONE
                } else if (action == REQUEST_VIDEO || action == REQUEST_IMAGE || action == REQUEST_IMAGE_NO_FLASH) {
                    // Single-camera requests need a device, so the device list is rebuilt with the
                    // camera filter from setDeviceSpinnerWithDevicesList.
                    mAreaSpinnerBlock.visibility = VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (action == REQUEST_VIDEO_ALL || action == REQUEST_IMAGE_ALL || action == REQUEST_IMAGE_ALL_NO_FLASH) {
                    // The "all" requests address every camera in an area, so only the area spinner
                    // is shown.
                    mAreaSpinnerBlock.visibility = VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })

        // For a saved action, the stored actionType label is looked up among the current entries;
        // indexOf gives -1 when the label is not among them, and that value is passed to
        // setSelection unchanged. A new action starts at position 0, the device action.
        if (!mSceneAction.mEmptyAction) {
            val pos = actions.indexOf(mSceneAction.mActionResult.actionType)
            mActionTypeSpinner.setSelection(pos)
        } else {
            mActionTypeSpinner.setSelection(0)
        }
    }

    /**
     * Offers only the areas that have at least one device, labelled "<area> N" for N from 1 to 5,
     * and restores the saved area when its label is present.
     */
    private fun initAreaSpinner() {
        val areaList = ArrayList<String>()
        val areaArray = arrayOf(
            getString(R.string.v2_area) + " 1",
            getString(R.string.v2_area) + " 2",
            getString(R.string.v2_area) + " 3",
            getString(R.string.v2_area) + " 4",
            getString(R.string.v2_area) + " 5"
        )
        // idx runs over AREA1..AREA5 (1 to 5); idx - 1 indexes areaArray. filterByArea receives
        // the area number as a string.
        for (idx in AREA1..AREA5) {
            if (DevicesCenter.getInstace().devices.filterByArea("${idx}").isNotEmpty()) {
                areaList.add(areaArray[idx - 1])
            }
        }

        // With no devices in any area, the spinner gets no adapter, selectedItem stays null, and
        // setDeviceSpinnerWithDevicesList returns early every time.
        if (areaList.isNotEmpty()) {
            val adapter = ArrayAdapter(context, R.layout.spinner_text, areaList)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = adapter
            mAreaSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View?,
                    position: Int, id: Long
                ) {
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })

            // Get the last choose
            val pos = maxOf(0, areaList.indexOf(areaArray[mSceneAction.mActionResult.area.toAreaIndex()]))
            // The index that toAreaIndex returns for the saved area picks a label from areaArray,
            // and indexOf finds that label among the offered ones. maxOf turns a missing label
            // (-1) into the first entry. For example, if the label is "<area> 3" and only areas 1
            // and 3 have devices, the position is 1.
            mAreaSpinner.setSelection(pos)
        }
    }

    /**
     * Offers only the group types for which GroupsCenter has groups. It keeps a parallel list with
     * the mType of each type's first group, so a saved group can be matched to its type position.
     */
    private fun initGroupTypeSpinner() {
        val availableGroupType = ArrayList<String>()
        val availableGroupTypeKey = ArrayList<String>()

        val groupType = arrayOf(
            getString(R.string.v2_filter_switch),
            getString(R.string.v2_de_type_dimmer),
            getString(R.string.v2_de_type_hue),
            getString(R.string.v2_de_type_shutter),
            getString(R.string.v2_de_type_radiator),
            getString(R.string.v2_de_type_thermostat),
        )

        // GROUP1..GROUP6 spans 0 to 5, and the when cases use the same literals. Each case fetches
        // one list and contributes a label and key only if the list is non-empty, so label i and
        // key i always describe the same type.
        for (idx in GROUP1..GROUP6) {
            when (idx) {
                0 -> {
                    val switchList = GroupsCenter.getInstace().getSwitchList()
                    if (switchList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(switchList[0].mType)
                    }
                }

                1 -> {
                    val dimmerList = GroupsCenter.getInstace().getDimmerList()
                    if (dimmerList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(dimmerList[0].mType)
                    }
                }

                2 -> {
                    val hueList = GroupsCenter.getInstace().getHueList()
                    if (hueList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(hueList[0].mType)
                    }
                }

                3 -> {
                    val shutterList = GroupsCenter.getInstace().getShutterList()
                    if (shutterList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(shutterList[0].mType)
                    }
                }

                4 -> {
                    val radiatorList = GroupsCenter.getInstace().getRadiatorList()
                    if (radiatorList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(radiatorList[0].mType)
                    }
                }

                5 -> {
                    val thermostaList = GroupsCenter.getInstace().getThermostaList()
                    if (thermostaList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(thermostaList[0].mType)
                    }
                }
            }
        }

        // With no groups at all, no adapter or listener is installed, and the group spinner is
        // never filled.
        if (availableGroupType.isNotEmpty()) {
            val adapter = ArrayAdapter(context, R.layout.spinner_text, availableGroupType)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mGroupTypeSpinner.adapter = adapter
            mGroupTypeSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View?,
                    position: Int, id: Long
                ) {
                    setGroupSpinnerWithGroupsList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })

            // Get the last choose
            if (mSceneAction.mActionResult.mGroupID != "") {
                // Restores the type of the saved group by comparing its mType with the collected
                // keys. If the group is gone, or its type is not offered, the first type is
                // selected.
                val group =
                    GroupsCenter.getInstace().getGroupByID(mSceneAction.mActionResult.mGroupID)
                if (group != null) {
                    var groupTypePos = 0
                    val availableSize = availableGroupTypeKey.size
                    for (i in 0 until availableSize) {
                        if (group.mType.equals(availableGroupTypeKey[i])) {
                            groupTypePos = i
                            break
                        }
                    }
                    mGroupTypeSpinner.setSelection(groupTypePos)
                } else {
                    mGroupTypeSpinner.setSelection(0)
                }
            } else {
                mGroupTypeSpinner.setSelection(0)
            }
        }
    }

    /**
     * Positions are 0 disarm, 1 away, 2 home. produceActionString sends the position itself as m=,
     * and restore selects the saved mode number directly as a position.
     */
    private fun initModeSpinner() {
        val modeArray = arrayOf(
            getString(R.string.v2_security_mode_disarm),
            getString(R.string.v2_security_mode_away),
            getString(R.string.v2_security_mode_home)
        )

        val adapter = ArrayAdapter(context, R.layout.spinner_text, modeArray)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = adapter

        if (!mSceneAction.mEmptyAction) {
            // The saved mode value is used as a position without a range check.
            mModeSpinner.setSelection(mSceneAction.mActionResult.mode)
        } else {
            mModeSpinner.setSelection(0)
        }
    }

    /**
     * Lists scene names in ScenesCenter order and selects the saved scene when its number is
     * found, else the first scene.
     */
    private fun initSceneSpinner() {
        val scenes = ArrayList<String>()
        // Loop through all existing scenes and add their names to the 'scenes' list
        for (scene in ScenesCenter.getInstace().scenes) {
            scenes.add(scene.mName)
        }
        // With no scenes, the spinner gets no adapter and APPLY_SCENE cannot produce an action.
        if (!scenes.isEmpty()) {
            val scenesArray: Array<String> = scenes.toTypedArray()
            val adapter = ArrayAdapter(
                context,
                R.layout.spinner_text,
                scenesArray
            )
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mSceneSpinner.adapter = adapter

            // select currently selected scene or scene one by default
            if (mSceneAction.mEmptyAction || mSceneAction.mActionResult.sceneNo == "") {
                // A new action, or one without a scene number, starts on the first scene.
                mSceneSpinner.setSelection(0)
            } else {
                var found = false

                // Loop through scenes to find and set the selected scene
                for (scene in ScenesCenter.getInstace().scenes) {
                    // The saved number is widened with toFiveDigitSceneNumber before comparing it
                    // with scene.mNo. produceActionString narrows mNo again with
                    // toOneDigitSceneNumber when writing the trigger.
                    if (scene.mNo == mSceneAction.mActionResult.sceneNo.toFiveDigitSceneNumber()) {
                        found = true

                        // indexOf in ScenesCenter's list equals the spinner position because the
                        // names were added in that same order. Note that produceActionString looks
                        // the scene up by name, so when two scenes share a name the first of them
                        // is used.
                        mSceneSpinner.setSelection(ScenesCenter.getInstace().scenes.indexOf(scene))
                        break
                    }
                }
                if (!found) {
                    // scene not found, select first one
                    mSceneSpinner.setSelection(0)
                }
            }
        }
    }

    // fills the alarm spinner according to the device type
    private fun setAlarmSpinner(type: String) {
        // Fills the alarm spinner with the conditions the device type can raise and restores the
        // saved trigger code. produceActionString maps the chosen label back to that code.
        mAlarmSpinnerBlock.setVisibility(View.VISIBLE)
        // Types not listed below still get a visible alarm block, but the spinner keeps whatever
        // adapter it had before.
        when (type) {
            "device_type.temperature_sensor", "device_type.radiator", "device_type.thermostat", "device_type.taiseia_hvac" -> {
                var alarmSpinnerItems =
                    arrayOf(
                        getString(R.string.v2_cid_1158), getString(R.string.v2_cid_1159)
                    )

                // The Secom flavour swaps the first two labels for its own pair.
                // produceActionString maps both pairs to the same TSH and TSL codes, so positions
                // and codes stay aligned.
                val isRuleTriggerAlarm_Secom = FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()
                if (isRuleTriggerAlarm_Secom) {
                    alarmSpinnerItems =
                        arrayOf(
                            getString(R.string.v2_cid_1173),
                            getString(R.string.v2_cid_1174)
                        )
                }

                val adapter = ArrayAdapter(
                    context,
                    R.layout.spinner_text,
                    alarmSpinnerItems
                )
                adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = adapter
                var index = 0
                // Saved codes map to positions: TSL is 1 and TSH is 0. Any other code, including
                // an empty one, selects position 0.
                when (mSceneAction.mActionResult.alarm) {
                    "TSL" -> index = 1
                    "TSH" -> index = 0
                }
                mAlarmSpinner.setSelection(index)
            }

            "device_type.lmht", "device_type.room_sensor" -> {
                // Sensors of these types also offer two humidity-style entries at positions 2 and
                // 3. They map to HMH and HML when saved and back from them when restored.
                var alarmSpinnerItems =
                    arrayOf(
                        getString(R.string.v2_cid_1158),
                        getString(R.string.v2_cid_1159),
                        getString(R.string.v2_cid_1171),
                        getString(R.string.v2_cid_1172)
                    )
                val isRuleTriggerAlarm_Secom = FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()
                if (isRuleTriggerAlarm_Secom){
                    alarmSpinnerItems = arrayOf(
                        getString(R.string.v2_cid_1173),
                        getString(R.string.v2_cid_1174),
                        getString(R.string.v2_cid_1171),
                        getString(R.string.v2_cid_1172)
                    )
                }
                val adapter = ArrayAdapter(
                    context,
                    R.layout.spinner_text,
                    alarmSpinnerItems
                )
                adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = adapter
                var index = 0
                // TSL 1, TSH 0, HMH 2, HML 3; any other saved code falls back to position 0.
                when (mSceneAction.mActionResult.alarm) {
                    "TSL" -> index = 1
                    "TSH" -> index = 0
                    "HMH" -> index = 2
                    "HML" -> index = 3
                }

                mAlarmSpinner.setSelection(index)
            }

            "device_type.power_meter", "device_type.power_switch_meter", "device_type.dimmer_meter" ->
            {
                // Meter types have a single condition, which produceActionString turns into the
                // PCH trigger.
                val alarmSpinnerItems =
                        arrayOf(
                            getString(R.string.v2_cid_1170))
                val adapter = ArrayAdapter(
                    context,
                    R.layout.spinner_text,
                    alarmSpinnerItems
                )
                adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = adapter

                mAlarmSpinner.setSelection(0)
            }
        }
    }

    /**
     * Builds the period spinner and re-selects the saved period and brightness. It is called again
     * each time a "switch on for" action (or the first hue switch-on action) is chosen, so each
     * call resets both controls to the saved values.
     */
    private fun setExtraSpinnerWithSwitchOnPeriods() {

        // Labels are paired by index with the numbers in periods_numbs, so that array must be at
        // least as long as action_switch_on_periods. Both arrays are re-read on every iteration.
        val periods =
            arrayOfNulls<String>(resources.getStringArray(R.array.action_switch_on_periods).size)
        // build array of switch periods, format is "No. name" like "1 minute"
        for (i in periods.indices) {
            // Each label reads "<number> <unit>". The string builders assume exactly 20 entries in
            // this order: 0–10 send pd=":5" to ":100" and 11–19 send pd="2" to "30".
            val no = resources.getIntArray(R.array.periods_numbs)[i]
            val label = resources.getStringArray(R.array.action_switch_on_periods)[i]
            periods[i] = "$no $label"
        }

        val adapter = ArrayAdapter(
            context,
            R.layout.spinner_text,
            periods
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraAttributeSpinner.adapter = adapter
        // A new action starts on the first period and leaves the brightness seekbar unchanged.
        if (mSceneAction.mEmptyAction) {
            mExtraAttributeSpinner.setSelection(0)
        } else {
            val switchOn = mSceneAction.mActionResult.switchOnTime
            // getSwitchOnTimeIndex turns the stored pd value back into a position, e.g. ":30" into
            // 3; unknown values become 0.
            mExtraAttributeSpinner.setSelection(getSwitchOnTimeIndex(switchOn))
            // A blank or non-numeric hueBrightnessLevel yields null, and the brightness controls
            // are left unchanged.
            val sValue: Int? = mSceneAction.mActionResult.hueBrightnessLevel.toIntOrNull()
            if (sValue != null) {
                // Integer division truncates: a saved "75" becomes progress 7, which is written
                // back as 70 on save, while the label below still shows "75%" until the bar moves.
                val seekBarValue = sValue/10

                mBrightnessSeekbar.setProgress(seekBarValue)
                mBrightnessSeekLastPos = mBrightnessSeekbar.getProgress()
                mBrightnessTextView.text = "${mSceneAction.mActionResult.hueBrightnessLevel}" + "%"
            }
        } }


    /**
     * Shows the 24-hour time picker and, for a saved action, loads the stored "until" time. The
     * string builders later write the picker back with timeFix.
     */
    private fun setExtraSpinnerWithSwitchUntilPeriods() {
        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)

        if (mSceneAction.mActionResult != null) {
            if (!mSceneAction.mActionResult.switchOnUntilTime.equals("")) {
                val from = mSceneAction.mActionResult.switchOnUntilTime

                // switchOnUntilTime is expected as four digits "HHMM", as timeFix produces it:
                // "0730" gives hour 7 and minute 30. The first two characters are the hour and the
                // rest is the minute, and both must parse as integers.
                val time = from.substring(2)
                mTimePicker.setMinute(time.toInt())
                val hours = from.substring(0, 2)
                mTimePicker.setHour(hours.toInt())
            }
        }

        // The listener does nothing; the builders read hour and minute from the picker directly at
        // save time.
        mTimePicker.setOnTimeChangedListener { _, _, _ -> }
    }

    /**
     * Chooses the button list for the selected UPIC appliance and restores the saved button when
     * that appliance is the one stored in the action.
     */
    private fun setExtraSpinnerWithUPICButtons(type: ArrayList<Char?>, actionindex: Int) {
        val selectedItemPosition = mActionSpinner.selectedItemPosition
        val isSecomUPIC = FlavorFactory.getFlavorInstance().isSecomUPIC()
        var resID = R.array.action_upic_appliance_tv_setopbox_buttons
        // Secom builds pick the array purely from the appliance slot position, while other builds
        // use the appliance type character reported by the device.
        if (isSecomUPIC){
            resID = R.array.action_upic_appliance_tv_setopbox_buttons_secom
            if(selectedItemPosition == UPIC_APPLIANCE1_INDEX || selectedItemPosition == UPIC_APPLIANCE4_INDEX){
                resID = R.array.action_upic_appliance_tv_setopbox_buttons_secom
            }else if (selectedItemPosition == UPIC_APPLIANCE3_INDEX){
                resID = R.array.action_upic_appliance_audioplayer_buttons_secom
            }else if(selectedItemPosition == UPIC_APPLIANCE2_INDEX){
                resID = R.array.action_upic_appliance_ac_buttons_secom
            }else if(selectedItemPosition == UPIC_APPLIANCE5_INDEX){
                resID = R.array.action_upic_appliance_ac_fan_buttons_secom
            }
        }else{
            // type must have an entry for every position in the appliance spinner. Its characters
            // map 'A' and 'B' to the TV/set-top box buttons, 'C' to audio, 'D' to AC, 'E' to AC
            // fan, and anything else to the TV/set-top box list.
            val entry = type[selectedItemPosition] //get appliance type of current selected appliance

            when (entry) {
                'A', 'B' -> resID =
                    R.array.action_upic_appliance_tv_setopbox_buttons

                'C' -> resID =
                    R.array.action_upic_appliance_audioplayer_buttons

                'D' -> resID =
                    R.array.action_upic_appliance_ac_buttons

                'E' -> resID =
                    R.array.action_upic_appliance_ac_fan_buttons

                else -> resID =
                    R.array.action_upic_appliance_tv_setopbox_buttons
            }
        }

        // createFromResource loads the chosen string array. The chosen button's position, not its
        // text, ends up in the action string.
        val adapter: ArrayAdapter<*> = ArrayAdapter.createFromResource(
            context, resID, R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraAttributeSpinner.adapter = adapter
        if (mSceneAction.mEmptyAction) {
            mExtraAttributeSpinner.setSelection(0)
        } else {
            //this action has been assigned previously
            if (mActionSpinner.selectedItemPosition == actionindex) //which is the previously assigned action
                // actionindex is the appliance position stored in the saved action. The saved
                // button index is restored only when the same appliance is selected; any other
                // appliance starts at its first button.
                mExtraAttributeSpinner.setSelection(mSceneAction.mActionResult.upicApplianceButtonIndex)
            else mExtraAttributeSpinner.setSelection(0)
        }
    }

    /**
     * Replaces the action spinner's adapter and listener to suit the chosen group type, hides
     * controls that do not apply, then restores the saved action. Unknown group types return
     * before any restore.
     */
    private fun setActionSpinnerWithGroupType(groupType: String) {
        mActionSpinnerBlock.visibility = View.VISIBLE
        // Switch groups offer toggle, on, on for, on until and off. The extra period spinner is
        // shown only for "on for", and the time picker only for "on until".
        if ("switch" == groupType) {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            // Each selection change re-decides which of the extra spinner and the time picker are
            // visible. "On for" and "on until" also reload those controls from the saved action.
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mTimePicker.visibility = View.VISIBLE
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            mBrightnessBlock.visibility = View.GONE
            hideAllHueControls()
        } else if ("dimmer" == groupType) {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.VISIBLE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            hideAllHueControls()
        } else if ("shutter" == groupType) {
            // Shutter groups offer only open and close. Open shows the level seekbar, which is
            // sent as "sw=<progress * 10>".
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_ha_shutter_level)
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            // Position 0 (open) shows the level block and position 1 (close) hides it.
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            hideAllHueControls()
        } else if ("hue" == groupType) {
            // Hue groups offer the eight hue actions; the colour, whites and preset entries switch
            // between the three pickers. Unlike the other group types, no hideAllHueControls call
            // runs here when the adapter is installed.
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off), getString(R.string.v2_de_hue_color), getString(R.string.v2_de_hue_whites), getString(R.string.v2_de_hue_preset))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == ACTION_HUE_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.VISIBLE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_CONTROL_INDEX) {
                        // showAllHueControls resets the extra blocks and installs the colour
                        // listeners, then only the colour wheel is shown. The selector is redrawn
                        // transparent at the centre and mLastColor is cleared, so a save without a
                        // pick sends the default white.
                        showAllHueControls()
                        mColorPickerBlock.visibility = View.VISIBLE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE
                        mColorPickerView.selectCenter()
                        mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
                        mLastColor = 0
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_WHITES_CONTROL_INDEX) {
                        showAllHueControls()
                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.VISIBLE
                        mActualColorBlock.visibility = View.GONE
                        mWhitesPickerView.selectCenter()
                        mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
                        mLastColor = 0
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_PRESET_CONTROL_INDEX) {
                        showAllHueControls()
                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.VISIBLE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE
                        mLastColor = 0
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        } else if ("thermostat" == groupType) {
            // Thermostat groups offer off and on. Choosing on shows the mode toggles and re-checks
            // the toggle of the mode already held in mThermoCurMode.
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            val spinner_items = arrayOf(getString(R.string.v2_de_status_off), getString(R.string.v2_de_status_on))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The mode toggles are cleared and re-checked from mThermoCurMode rather than
                    // from the saved action, so switching off and on again keeps the last chosen
                    // mode.
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mThermoModeBlock.visibility = View.VISIBLE

                        mThermoModeAuto.isChecked = false
                        mThermoModeCool.isChecked = false
                        mThermoModeHeat.isChecked = false
                        mThermoModeAway.isChecked = false
                        when (mThermoCurMode) {
                            0 -> mThermoModeAuto.isChecked = true
                            1 -> mThermoModeCool.isChecked = true
                            2 -> mThermoModeHeat.isChecked = true
                            3 -> mThermoModeAway.isChecked = true
                            else -> {
                            }
                        }
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mThermoModeBlock.visibility = View.GONE
                        mThermoCoolTempBlock.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        // Choosing off hides the mode and setpoint blocks and forgets the mode, so
                        // a later "on" starts with no mode checked.
                        mThermoCurMode = -1
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // Seekbar ranges depend on the global unit: 36 steps in Fahrenheit, 21 in Celsius.
            // Both bars reset to progress 0 whenever a thermostat group is selected, and the
            // restore below then overrides them.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
            } else {
                mThermoCoolTempSeekbar.max = 21
                mThermoHeatTempSeekbar.max = 21
            }
            mThermoCoolTempSeekbar.progress = 0
            mThermoHeatTempSeekbar.progress = 0
            hideAllHueControls()
        } else if ("radiator" == groupType) {
            // Radiator groups offer off and on. Choosing on shows only the heat setpoint, and no
            // mode toggles are involved.
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            val spinner_items = arrayOf(getString(R.string.v2_de_status_off), getString(R.string.v2_de_status_on))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // In Fahrenheit the bar spans RADIATOR_INTERVAL_F whole degrees. In Celsius, max 50 in
            // half-degree steps from 5 covers 5 to 30 degrees.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
            } else {
                mThermoHeatTempSeekbar.max = 50
            }
            mThermoHeatTempSeekbar.progress = 0
            hideAllHueControls()
        } else {
            // No other group type has controls here, so the saved action is not applied.
            return
        }
        // Restore runs after the adapter is set, so the listener installed above fires for the
        // restored position and reveals the matching blocks.
        if (!mSceneAction.mEmptyAction) {
            val action = mSceneAction.mActionResult.action
            if ("shutter" == groupType) {
                // Shutter groups map a saved action equal to ACTION_SWITCH_ON_INDEX (1) to open
                // and anything else to close, so the stored action code and the two-entry spinner
                // use different numbering.
                var index = ACTION_SHUTTER_ON_INDEX
                if (action == ACTION_SWITCH_ON_INDEX) {
                    index = ACTION_SHUTTER_ON_INDEX
                } else {
                    index = ACTION_SHUTTER_OFF_INDEX
                }
                mActionSpinner.setSelection(index)
            } else if ("thermostat" == groupType) {
                // Without a "tmst=" part in the raw action string (case-insensitive), nothing is
                // selected here and the spinner stays at its default position.
                if (mSceneAction.mRawActionString.indexOf("tmst=", 0, ignoreCase = true) < 0) {
                } else {
                    // This branch reads mSceneAction.mThermoPower; the radiator branch below reads
                    // mActionResult.mThermoPower.
                    if (!mSceneAction.mThermoPower) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                        // Thermostat mode codes: "1" auto, "3" cool, "4" heat, "240" away
                        when(mSceneAction.mActionResult.mThermoMode) {
                            "1" -> {
                                // Saved mode codes become mThermoCurMode values: "1" auto is 0,
                                // "240" away is 3, "3" cool is 1 and "4" heat is 2. Any other code
                                // checks no toggle and shows no setpoint.
                                mThermoCurMode = 0
                                mThermoModeAuto.isChecked = true
                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    // converCtoF of the saved Celsius value minus the Fahrenheit
                                    // lower bound gives the progress. The cool bar subtracts 53
                                    // and the heat bar 49, the same offsets the builders add back.
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    // Saved Celsius values are hundredths: "2300" / 100 - 11 gives
                                    // cool progress 12, and "2100" / 100 - 9 gives heat progress
                                    // 12.
                                    mThermoCoolTempSeekbar.progress = (mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100) - THERMOSTAT_LOWER_BOUND_C_COOL
                                    mThermoHeatTempSeekbar.progress = (mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100) - THERMOSTAT_LOWER_BOUND_C_HEAT
                                }
                            }
                            "240" -> {
                                mThermoCurMode = 3
                                mThermoModeAway.isChecked = true
                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    // Away mode sets the Celsius maxima again before applying the
                                    // saved values.
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress = (mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100) - THERMOSTAT_LOWER_BOUND_C_COOL
                                    mThermoHeatTempSeekbar.progress = (mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100) - THERMOSTAT_LOWER_BOUND_C_HEAT
                                }
                            }
                            "3" -> {
                                // Cool-only mode shows and restores only the cool bar.
                                mThermoCurMode = 1
                                mThermoModeCool.isChecked = true
                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress = (mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100) - THERMOSTAT_LOWER_BOUND_C_COOL
                                }
                            }
                            "4" -> {
                                // Heat-only mode shows and restores only the heat bar.
                                mThermoCurMode = 2
                                mThermoModeHeat.isChecked = true
                                mThermoHeatTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.progress = (mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100) - THERMOSTAT_LOWER_BOUND_C_HEAT
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            } else if ("radiator" == groupType) {
                // Radiator groups restore only when the raw string holds a "tmst=" part. Power off
                // selects position 0 and power on selects 1 and shows the heat bar.
                if (mSceneAction.mRawActionString.indexOf("tmst=", 0, ignoreCase = true) < 0) {
                } else {
                    if (!mSceneAction.mActionResult.mThermoPower) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                        mThermoHeatTempBlock.visibility = View.VISIBLE
                        if (GlobalInfo.sTempertureFormat == "F") {
                            mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
                            // "[0-9]*" must match the whole saved heat value, so progress stays 0
                            // whenever that value contains a non-digit. An all-digit value is
                            // converted to Fahrenheit and shifted down by 41.
                            val pattern = Pattern.compile("[0-9]*")
                            val isNumber = pattern.matcher(mSceneAction.mActionResult.mThermoHeatTemp)
                            var progress = 0
                            if (isNumber.matches())
                                progress = ThermostatController.converCtoF(mSceneAction.mActionResult.mThermoHeatTemp) - RADIATOR_LOWER_BOUND_F
                            mThermoHeatTempSeekbar.progress = progress
                        } else {
                            mThermoHeatTempSeekbar.max = 50
                            // Celsius radiator values are hundredths in half-degree steps from
                            // 5.00: "2150" gives (2150 - 500) / 50 = 33, shown as 5 + 33 / 2 =
                            // 21.5.
                            mThermoHeatTempSeekbar.progress = ((mSceneAction.mActionResult.mThermoHeatTemp.toFloat() - 500) / 50).toInt()
                        }
                    }
                }
            } else {
                // Switch, dimmer and hue groups select the saved action directly, falling back to
                // position 0 when it exceeds the adapter size.
                val size = mActionSpinner.adapter.count
                mActionSpinner.setSelection(if (action >= size) 0 else action)
            }
        } else {
            mActionSpinner.setSelection(0)
        }
    }

    /**
     * Fills the action spinner and the related controls for the given device type,
     * then selects the action already stored in the scene action.
     */
    private fun setActionSpinnerWithDeviceType(deviceType: String) {
        // setVisibility(0) is View.VISIBLE. The Thermo15 blocks and both group blocks are hidden
        // for every device type, and the title is reset to the action label; only the UPIC branch
        // swaps it back.
        mActionSpinnerBlock.setVisibility(0)
        mThermo15ModeBlock.setVisibility(View.GONE)
        mThermo15CoolTempBlock.setVisibility(View.GONE)
        mThermo15HeatTempBlock.setVisibility(View.GONE)
        mGroupSpinnerBlock.setVisibility(View.GONE)
        mGroupTypeSpinnerBlock.setVisibility(View.GONE)
        mUPICText.setVisibility(View.GONE)
        mActionText.setVisibility(View.VISIBLE)
        // Switch-like devices share one action list. dio52_do is the exception: its four entries
        // come from the device's own strings and have no "until" entry, so positions 2 and 3 mean
        // "on for" and "off" there, unlike the ACTION_* constants.
        if (deviceType == "device_type.power_switch_sensor" || deviceType == "device_type.power_switch_meter" || deviceType == "device_type.dido50" || deviceType == "device_type.dio52_do" || deviceType == "device_type.vcm") {
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val ss: Array<String?>
            // ss is filled from mDevice's DIO52 labels, with an empty string when no device is
            // set. The third entry is the second entry followed by the "for" word.
            if (deviceType == "device_type.dio52_do") {
                ss = arrayOfNulls(4)
                ss[0] = getString(R.string.v2_ha_action_toggle)
                ss[1] = mDevice?.getDIO52Str1() ?: ""
                ss[2] = (mDevice?.getDIO52Str1() ?: "") + " " + getString(R.string.v2_for)
                ss[3] = mDevice?.getDIO52Str0() ?: ""
            } else {
                ss = arrayOf<String?>(
                    getString(R.string.v2_ha_action_toggle),
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_on_for),
                    getString(R.string.v2_ha_action_switch_on_until),
                    getString(R.string.v2_ha_action_switch_off)
                )
            }
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(getContext(), R.layout.spinner_text, ss)
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Non-dio52_do devices use the ACTION_* positions. The dio52_do branch below
                    // handles its own four fixed positions and never shows the time picker.
                    if (deviceType != "device_type.dio52_do") {
                        if (position == Companion.ACTION_TOGGLE_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_ON_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                            mExtraAttruibuteText.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_ON_UNTIL_INDEX) {
                            setExtraSpinnerWithSwitchUntilPeriods()
                            mTimePicker.setVisibility(View.VISIBLE)
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        }
                    } else if (position == 0) {
                        // dio52_do positions 0 (toggle), 1 (on) and 3 (off) need no extra
                        // controls.
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == 1) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == 2) {
                        // dio52_do position 2 is "on for" and shows the period spinner, the same
                        // as ACTION_SWITCH_ON_FOR_INDEX on other switches.
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                        mExtraAttruibuteText.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == 3) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            // Switch-like devices never use brightness or hue controls.
            mBrightnessBlock.setVisibility(View.GONE)
            hideAllHueControls()
        } else if (deviceType == "device_type.dimmer" || deviceType == "device_type.dimmer_meter") {
            // Dimmers use the five switch actions. The brightness block is visible for on, on for
            // and on until, and its progress becomes the sw value.
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_toggle),
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_on_for),
                    getString(R.string.v2_ha_action_switch_on_until),
                    getString(R.string.v2_ha_action_switch_off)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            // Same visibility pattern as the dimmer group listener: the time picker only for "on
            // until" and the period spinner only for "on for".
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                        mExtraAttruibuteText.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.VISIBLE)
                    } else if (position == Companion.ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.shutter") {
            // Device shutters show a level bar labelled as shutter level when open is chosen.
            // actionSelectedByType sends its progress times 10.
            mBrightnessLabelTextView.setVisibility(View.VISIBLE)
            mBrightnessLabelTextView.setText(getString(R.string.v2_ha_shutter_level))
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(),
                R.layout.spinner_text,
                arrayOf<String?>(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                    } else if (position == Companion.ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.window_covering") {
            // Window coverings offer open and close with no level bar. Open is sent as "&sw=on"
            // rather than a level.
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(),
                R.layout.spinner_text,
                arrayOf<String?>(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Choosing open leaves the brightness block as it is, while close hides it.
                    if (position == Companion.ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.thermostat") {
            // Thermostats split on typeID. "100" uses the separate Thermo15 cool/heat controls
            // with one setpoint, and every other typeID uses the off/on spinner with four mode
            // toggles.
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)

            // typeID "100" lists cool and heat as positions 0 and 1, so the listener compares them
            // with ACTION_THERMO_OFF_INDEX and ACTION_THERMO_ON_INDEX, whose values are 0 and 1.
            if (mDevice!!.getTypeID() == "100") {
                mThermoModeBlock.setVisibility(View.GONE)
                mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                mThermoModeBlock.setVisibility(View.GONE)
                mThermoCoolTempBlock.setVisibility(View.GONE)
                mThermoHeatTempBlock.setVisibility(View.GONE)
                mTimePicker.setVisibility(View.GONE)
                // Both Thermo15 toggles start unchecked; the listener checks the one matching the
                // chosen position.
                mThermo15ModeCool.setChecked(false)
                mThermo15ModeHeat.setChecked(false)
                val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                    getContext(), R.layout.spinner_text, arrayOf<String?>(
                        getString(R.string.v2_ha_thermostat_cool),
                        getString(R.string.v2_ha_thermostat_heat)
                    )
                )
                `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.setAdapter(`as`)
                mActionSpinner.setOnItemSelectedListener(object :
                    AdapterView.OnItemSelectedListener {
                    public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Position 0 is cool: the cool bar and its label are shown and
                        // mThermo15CurMode becomes 0. Position 1 is heat and sets 1.
                        // actionSelectedByType reads this value.
                        if (position == Companion.ACTION_THERMO_OFF_INDEX) {
                            mThermo15CoolTempBlock.setVisibility(View.VISIBLE)
                            mThermo15HeatTempBlock.setVisibility(View.GONE)
                            mThermo15CurMode = 0
                            mThermo15ModeCool.setChecked(true)
                            mThermo15ModeHeat.setChecked(false)
                            if (GlobalInfo.sTempertureFormat == "F") {
                                // The label is progress plus the unit's cool lower bound: progress
                                // 5 shows 58 in Fahrenheit or 16 in Celsius.
                                mThermo15CoolTempText.setText(
                                    (mThermo15CoolTempSeekbar.getProgress() + Companion.THERMOSTAT_LOWER_BOUND_F_COOL).toString() + getResources().getString(
                                        R.string.v2_degree_f
                                    )
                                )
                            } else {
                                mThermo15CoolTempText.setText(
                                    (mThermo15CoolTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + getResources().getString(
                                        R.string.v2_degree_c
                                    )
                                )
                            }
                        } else if (position == Companion.ACTION_THERMO_ON_INDEX) {
                            mThermo15CoolTempBlock.setVisibility(View.GONE)
                            mThermo15HeatTempBlock.setVisibility(View.VISIBLE)
                            mThermo15CurMode = 1
                            mThermo15ModeCool.setChecked(false)
                            mThermo15ModeHeat.setChecked(true)
                            if (GlobalInfo.sTempertureFormat == "F") {
                                mThermo15HeatTempText.setText(
                                    (mThermo15HeatTempSeekbar.getProgress() + Companion.THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + getResources().getString(
                                        R.string.v2_degree_f
                                    )
                                )
                            } else {
                                mThermo15HeatTempText.setText(
                                    (mThermo15HeatTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + getResources().getString(
                                        R.string.v2_degree_c
                                    )
                                )
                            }
                        }
                    }

                    public override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                })
                hideAllHueControls()
            } else {
                // Other thermostats use off (0) and on (1); on shows the mode toggles.
                val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                    getContext(), R.layout.spinner_text, arrayOf<String?>(
                        getString(R.string.v2_de_status_off),
                        getString(R.string.v2_de_status_on)
                    )
                )
                `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.setAdapter(`as`)
                mActionSpinner.setOnItemSelectedListener(object :
                    AdapterView.OnItemSelectedListener {
                    public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (position == Companion.ACTION_THERMO_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                            mThermoModeBlock.setVisibility(View.VISIBLE)
                            mThermoModeAuto.setChecked(false)
                            mThermoModeCool.setChecked(false)
                            mThermoModeHeat.setChecked(false)
                            mThermoModeAway.setChecked(false)
                            // When no mode is remembered, performClick on the auto toggle runs its
                            // own listener, which sets mThermoCurMode to 0 and shows both setpoint
                            // bars. Turning a thermostat on therefore always leaves a mode
                            // selected.
                            when (mThermoCurMode) {
                                0 -> mThermoModeAuto.setChecked(true)
                                1 -> mThermoModeCool.setChecked(true)
                                2 -> mThermoModeHeat.setChecked(true)
                                3 -> mThermoModeAway.setChecked(true)
                                else -> mThermoModeAuto.performClick()
                            }
                        } else if (position == Companion.ACTION_THERMO_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mThermoModeBlock.setVisibility(View.GONE)
                            mThermoCoolTempBlock.setVisibility(View.GONE)
                            mThermoHeatTempBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                            // Off forgets the mode, so the next "on" falls back to auto through
                            // performClick.
                            mThermoCurMode = -1
                        }
                    }

                    public override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                })

                // This branch uses mIsTemperatureF, captured at construction, where the group path
                // reads GlobalInfo directly. Both bars reset to 0 before the restore below.
                if (mIsTemperatureF) {
                    mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                    mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                } else {
                    mThermoCoolTempSeekbar.setMax(21)
                    mThermoHeatTempSeekbar.setMax(21)
                }
                mThermoCoolTempSeekbar.setProgress(0)
                mThermoHeatTempSeekbar.setProgress(0)
                hideAllHueControls()
            }
        } else if (deviceType == "device_type.radiator") {
            // Device radiators list switch-off before switch-on, so positions 0 and 1 line up with
            // ACTION_THERMO_OFF_INDEX and ACTION_THERMO_ON_INDEX.
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)

            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_switch_off),
                    getString(R.string.v2_ha_action_switch_on)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                    } else if (position == Companion.ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mThermoHeatTempBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })

            // Only the heat bar's range is set here; its progress is not reset, unlike the
            // thermostat branch.
            if (mIsTemperatureF) {
                mThermoHeatTempSeekbar.setMax(RADIATOR_INTERVAL_F)
            } else {
                mThermoHeatTempSeekbar.setMax(50)
            }
            hideAllHueControls()
        } else if (deviceType == "device_type.hue") {
            // Hue devices offer the eight hue actions. Brightness is shown by default and is
            // hidden again by toggle and off.
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.VISIBLE)
            mBrightnessLabelTextView.setVisibility(View.VISIBLE)

            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_toggle),
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_on_for),
                    getString(R.string.v2_ha_action_switch_on_until),
                    getString(R.string.v2_ha_action_switch_off),
                    getString(R.string.v2_de_hue_color),
                    getString(R.string.v2_de_hue_whites),
                    getString(R.string.v2_de_hue_preset)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_HUE_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        // The first switch-on-type selection restores the saved brightness and
                        // period through setExtraSpinnerWithSwitchOnPeriods and sets mFirstTouch.
                        // Later selections reset brightness to progress 5 (50%), so a restored
                        // value survives only until the user changes the action.
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                        mExtraAttruibuteText.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mTimePicker.setVisibility(View.VISIBLE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.setVisibility(View.VISIBLE)
                        mColorPresetBlock.setVisibility(View.GONE)
                        mWhitesPickerBlock.setVisibility(View.GONE)
                        mActualColorBlock.setVisibility(View.GONE)

                        // The same first-visit rule applies to the colour actions. A colour pick
                        // in initColorPicker also sets mFirstTouch, after which later action
                        // changes reset the brightness to 50%.
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        // The wheel selector is put at the centre with a transparent 40 dp circle,
                        // and mLastColor is cleared. The colour listener ignores centre positions,
                        // so the default white stays in effect until the user moves off-centre.
                        mColorPickerView.selectCenter()
                        mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
                        mLastColor = 0
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_WHITES_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.setVisibility(View.GONE)
                        mColorPresetBlock.setVisibility(View.GONE)
                        mWhitesPickerBlock.setVisibility(View.VISIBLE)
                        mActualColorBlock.setVisibility(View.GONE)

                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mWhitesPickerView.selectCenter()
                        mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
                        mLastColor = 0
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_PRESET_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.setVisibility(View.GONE)
                        mColorPresetBlock.setVisibility(View.VISIBLE)
                        mWhitesPickerBlock.setVisibility(View.GONE)
                        mActualColorBlock.setVisibility(View.GONE)

                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        // Presets start with no colour; a preset button click sets mLastColor. A
                        // save without a click sends the 2700 K white.
                        mLastColor = 0x0
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
        } else if (deviceType == "device_type.taiseia_hvac") {
            // Taiseia units offer on (0) and off (1). On shows the five mode toggles and re-checks
            // the remembered mode.
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)

            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_off)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_TAISEIA_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)

                        // Only the mode block is made visible here; the temperature and fan blocks
                        // appear once a mode toggle is clicked or a saved mode is restored.
                        mTaiseiaModeBlock.setVisibility(View.VISIBLE)
                        mTaiseiaModeCool.setChecked(false)
                        mTaiseiaModeDry.setChecked(false)
                        mTaiseiaModeFan.setChecked(false)
                        mTaiseiaModeAuto.setChecked(false)
                        mTaiseiaModeHeat.setChecked(false)
                        // The check follows mTaiseiaCurMode: 0 cool, 1 dry, 2 fan, 3 auto, 4 heat.
                        // With -1 no toggle is checked and the defaults below are applied, with no
                        // fan button checked yet.
                        when (mTaiseiaCurMode) {
                            0 -> mTaiseiaModeCool.setChecked(true)
                            1 -> mTaiseiaModeDry.setChecked(true)
                            2 -> mTaiseiaModeFan.setChecked(true)
                            3 -> mTaiseiaModeAuto.setChecked(true)
                            4 -> mTaiseiaModeHeat.setChecked(true)
                        }
                        // 判斷是否為初始狀態
                        if (mTaiseiaCurMode == -1) {
                            // 默認溫度 25 => 16 + 9
                            mTaiseiaTempSeekbar.setProgress(9)
                            // 默認風速為低
                            mTaiseiaFanSpeed = 1
                        }
                    } else if (position == Companion.ACTION_TAISEIA_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTaiseiaModeBlock.setVisibility(View.GONE)
                        mTaiseiaFanBlock.setVisibility(View.GONE)
                        mTaiseiaTempBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        // Off forgets the Taiseia mode, so the next "on" starts from the defaults
                        // again.
                        mTaiseiaCurMode = -1
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.upic") {
            // UPIC devices list appliances in the action spinner, and the extra spinner holds that
            // appliance's buttons. Each name is logged under the "homeapp.scene" tag.
            var UPICName = mDevice!!.getUPICName()
            for (s in UPICName) {
                LogUtils.e("homeapp.scene", "name = " + s)
            }
            val type = mDevice!!.getUPICType()
            val flavorInstance: FlavorBase = FlavorFactory.getFlavorInstance()
            // Outside Secom builds, blank appliance names become "<appliance label> N" with N
            // counting from 1. Secom builds replace the whole list with five fixed names, whose
            // order the UPIC_APPLIANCE*_INDEX constants follow.
            if (!flavorInstance.isSecomUPIC()) {
                for (i in UPICName.indices) {
                    if (UPICName.get(i) == "") {
                        UPICName.set(i, getString(R.string.v2_ha_upic_appliance) + " " + (i + 1))
                    }
                }
            } else {
                UPICName = arrayListOf(
                    getString(R.string.v2_de_upic_tv),
                    getString(R.string.v2_de_upic_ac),
                    getString(R.string.v2_de_upic_audio),
                    getString(R.string.v2_de_upic_box),
                    getString(R.string.v2_de_upic_fan)
                )
            }
            val `as` = ArrayAdapter(getContext(), R.layout.spinner_text, UPICName)
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            // The saved appliance position is captured here and handed to
            // setExtraSpinnerWithUPICButtons on every selection, so the saved button is restored
            // only on that appliance.
            val action: Int = mSceneAction.mActionResult.action
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Every appliance change rebuilds the button spinner for the newly selected
                    // appliance.
                    setExtraSpinnerWithUPICButtons(type, action)
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
            // The UPIC title replaces the action title, and the button spinner with its own title
            // stays visible for every appliance.
            mUPICText.setVisibility(View.VISIBLE)
            mActionText.setVisibility(View.GONE)
            mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
            mExtraAttruibuteText.setVisibility(View.VISIBLE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTimePicker.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
        } else if (deviceType == "device_type.door_lock") {
            // Door locks offer lock (0) and unlock (1), which actionSelectedByType turns into
            // "&sw=on" and "&sw=off".
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_to_lock),
                    getString(R.string.v2_ha_action_to_unlock)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_DOOR_LOCK_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_DOOR_UNLOCK_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else {
            // Other device types get no action spinner setup and no restore.
            return
        }
        // Restore runs after the adapter and listener are in place, so the listener fires for the
        // restored position and shows the right blocks.
        if (!mSceneAction.mEmptyAction) {
            val action: Int = mSceneAction.mActionResult.action
            // Switch-like and dimmer devices select the saved action position directly, with 0
            // when it is beyond the adapter. For dio52_do this is the device's own four-entry
            // order.
            if (deviceType == "device_type.power_switch_sensor" || deviceType == "device_type.power_switch_meter" || deviceType == "device_type.dimmer" || deviceType == "device_type.dimmer_meter" || deviceType == "device_type.dido50" || deviceType == "device_type.dio52_do" || deviceType == "device_type.vcm") {
                if (action >= mActionSpinner.getAdapter().getCount()) {
                    mActionSpinner.setSelection(0)
                } else {
                    mActionSpinner.setSelection(action)
                }
            } else if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                // As with shutter groups, a saved action equal to ACTION_SWITCH_ON_INDEX (1)
                // selects open, and every other value selects close.
                if (action == Companion.ACTION_SWITCH_ON_INDEX) mActionSpinner.setSelection(ACTION_SHUTTER_ON_INDEX)
                else mActionSpinner.setSelection(ACTION_SHUTTER_OFF_INDEX)
            } else if (deviceType == "device_type.door_lock") {
                if (action >= mActionSpinner.getAdapter().getCount()) {
                    mActionSpinner.setSelection(0)
                } else {
                    mActionSpinner.setSelection(action)
                }
            } else if (deviceType == "device_type.taiseia_hvac") {
                // Taiseia restore needs a "saanet=" part in the raw string (case-insensitive). A
                // power field of "00" selects off; otherwise on is selected and the mode field
                // "00" to "04" picks mTaiseiaCurMode 0 to 4.
                if (mSceneAction.mRawActionString.indexOf("saanet=", 0, true) >= 0) {
                    if (mSceneAction.mTaiseiaPower == "00") {
                        mActionSpinner.setSelection(ACTION_TAISEIA_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_TAISEIA_ON_INDEX)
                        when (mSceneAction.mTaiseiaMode) {
                            "00" -> {
                                mTaiseiaCurMode = 0
                                mTaiseiaModeCool.setChecked(true)
                                mTaiseiaTempBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.setChecked(true)
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    "03" -> mTaiseiaFanThreeBtn.setChecked(true)
                                    "04" -> mTaiseiaFanFourBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                                // The setpoint field is hexadecimal: "19" parses as 25, and 25 -
                                // 16 gives progress 9, matching the "progress + 16" written on
                                // save.
                                mTaiseiaTempSeekbar.setProgress(mSceneAction.mTaiseiaSetpoint.toInt(16) - 16)
                            }

                            "01" -> {
                                mTaiseiaCurMode = 1
                                mTaiseiaTempBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                // Dry mode hides the auto, three and four fan buttons, as the dry
                                // toggle's listener does, and only speeds 1 and 2 are restored.
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaModeDry.setChecked(true)
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaFanThreeBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaFanFourBtn.setVisibility(View.INVISIBLE)
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                                mTaiseiaTempSeekbar.setProgress(mSceneAction.mTaiseiaSetpoint.toInt(16) - 16)
                            }

                            "02" -> {
                                mTaiseiaCurMode = 2
                                // Fan mode has no temperature, so only the fan block is shown and
                                // no setpoint is restored.
                                mTaiseiaTempBlock.setVisibility(View.GONE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaModeFan.setChecked(true)
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    "03" -> mTaiseiaFanThreeBtn.setChecked(true)
                                    "04" -> mTaiseiaFanFourBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                            }

                            "03" -> {
                                mTaiseiaCurMode = 3
                                mTaiseiaTempBlock.setVisibility(View.GONE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                mTaiseiaModeAuto.setChecked(true)
                                // Auto mode hides speeds three and four and restores auto, one or
                                // two; any other value checks speed one.
                                mTaiseiaFanThreeBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaFanFourBtn.setVisibility(View.INVISIBLE)
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.setChecked(true)
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                            }

                            "04" -> {
                                mTaiseiaCurMode = 4
                                mTaiseiaTempBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                mTaiseiaModeHeat.setChecked(true)
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.setChecked(true)
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    "03" -> mTaiseiaFanThreeBtn.setChecked(true)
                                    "04" -> mTaiseiaFanFourBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                                mTaiseiaTempSeekbar.setProgress(mSceneAction.mTaiseiaSetpoint.toInt(16) - 16)
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.thermostat") {
                // Thermostat restore requires a "tmst=" part and a saved area and zone equal to
                // the selected device's. Picking a different thermostat therefore starts from the
                // default controls instead of inheriting another device's setpoints.
                if (mSceneAction.mRawActionString.indexOf("tmst=", 0, true) >= 0 && mSceneAction.mArea
                        .equals(mDevice!!.getArea()) && mSceneAction.mZone
                        .equals(mDevice!!.getZone())
                ) {
                    if (!mSceneAction.mThermoPower) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        // For typeID "100", mode "3" selects position 0 (cool) and mode "4"
                        // selects position 1 (heat), each restoring only its own Thermo15 bar. Any
                        // other mode selects nothing here.
                        if (mDevice!!.getTypeID() == "100") {
                            when (mSceneAction.mThermoMode) {
                                "3" -> {
                                    mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                                    mThermo15CurMode = 0
                                    // show cool temp seekbar
                                    mThermo15CoolTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermo15CoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        // The Fahrenheit progress is converCtoF of the saved value
                                        // minus 53; for heat, further below, it is minus 49.
                                        mThermo15CoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoCoolTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                    } else {
                                        mThermo15CoolTempSeekbar.setMax(21)
                                        // The Celsius cool progress is saved / 100 - 11, so "2300"
                                        // gives 12.
                                        mThermo15CoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.mThermoCoolTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_COOL
                                        )
                                    }
                                }

                                "4" -> {
                                    mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                                    mThermo15CurMode = 1
                                    // show heat temp seekbar
                                    mThermo15HeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermo15HeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermo15HeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoHeatTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                    } else {
                                        mThermo15HeatTempSeekbar.setMax(21)
                                        mThermo15HeatTempSeekbar.setProgress(
                                            (Integer.valueOf(
                                                mSceneAction.mThermoHeatTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_HEAT)
                                        )
                                    }
                                }
                            }
                        } else {
                            // Other thermostats with power on select on, then restore the mode
                            // toggle, the visible bars, their progress and their labels from the
                            // saved mode code.
                            mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                            when (mSceneAction.mThermoMode) {
                                "1" -> {
                                    mThermoCurMode = 0
                                    mThermoModeAuto.setChecked(true)
                                    mThermoCoolTempBlock.setVisibility(View.VISIBLE)
                                    mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        // In Fahrenheit the labels are written from converCtoF
                                        // directly. In Celsius they are recomputed from the
                                        // progress just set plus the offset.
                                        mThermoCoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoCoolTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoHeatTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                        mThermoCoolTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp)
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                        mThermoHeatTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp)
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoCoolTempSeekbar.setMax(21)
                                        mThermoHeatTempSeekbar.setMax(21)
                                        mThermoCoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.mThermoCoolTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_COOL
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            (Integer.valueOf(
                                                mSceneAction.mThermoHeatTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_HEAT)
                                        )
                                        // Each label is the progress plus its offset, so it always
                                        // agrees with the value the builder will send.
                                        mThermoCoolTempText.setText(
                                            (mThermoCoolTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + getResources().getString(
                                                R.string.v2_degree_c
                                            )
                                        )
                                        mThermoHeatTempText.setText(
                                            (mThermoHeatTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + getResources().getString(
                                                R.string.v2_degree_c
                                            )
                                        )
                                    }
                                }

                                "3" -> {
                                    mThermoCurMode = 1
                                    mThermoModeCool.setChecked(true)
                                    mThermoCoolTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoCoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoCoolTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                        mThermoCoolTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp)
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoCoolTempSeekbar.setMax(21)
                                        mThermoCoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.mThermoCoolTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_COOL
                                        )
                                        mThermoCoolTempText.setText((mThermoCoolTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                    }
                                }

                                "4" -> {
                                    mThermoCurMode = 2
                                    mThermoModeHeat.setChecked(true)
                                    mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoHeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoHeatTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                        mThermoHeatTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp)
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoHeatTempSeekbar.setMax(21)
                                        mThermoHeatTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.mThermoHeatTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_HEAT
                                        )
                                        mThermoHeatTempText.setText((mThermoHeatTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                    }
                                }

                                "240" -> {
                                    mThermoCurMode = 3
                                    mThermoModeAway.setChecked(true)
                                    mThermoCoolTempBlock.setVisibility(View.VISIBLE)
                                    mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoCoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoCoolTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.mThermoHeatTemp
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                        mThermoCoolTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp)
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                        mThermoHeatTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp)
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoCoolTempSeekbar.setMax(21)
                                        mThermoHeatTempSeekbar.setMax(21)
                                        mThermoCoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.mThermoCoolTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_COOL
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.mThermoHeatTemp
                                            ) / 100 - THERMOSTAT_LOWER_BOUND_C_HEAT
                                        )
                                        mThermoCoolTempText.setText((mThermoCoolTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                        mThermoHeatTempText.setText((mThermoHeatTempSeekbar.getProgress() + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.radiator") {
                // Radiator restore uses the same "tmst=" and area-and-zone match as thermostats,
                // then selects off or on and restores the heat bar.
                if (mSceneAction.mRawActionString.indexOf("tmst=", 0, true) >= 0 && mSceneAction.mArea
                        .equals(mDevice!!.getArea()) && mSceneAction.mZone
                        .equals(mDevice!!.getZone())
                ) {
                    if (!mSceneAction.mThermoPower) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                        mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                        if (mIsTemperatureF) {
                            mThermoHeatTempSeekbar.setMax(RADIATOR_INTERVAL_F)
                            mThermoHeatTempSeekbar.setProgress(
                                ThermostatController.converCtoF(
                                    mSceneAction.mThermoHeatTemp
                                ) - RADIATOR_LOWER_BOUND_F
                            )
                        } else {
                            mThermoHeatTempSeekbar.setMax(50)
                            // Celsius hundredths in half-degree steps from 5: "2150" gives
                            // progress 33.
                            mThermoHeatTempSeekbar.setProgress(((mSceneAction.mThermoHeatTemp.toFloat() - 500) / 50).toInt())
                        }
                    }
                }
            } else {
                // Remaining types (hue, UPIC) select the saved action position directly, or 0 when
                // it is beyond the adapter.
                val adapter: SpinnerAdapter = mActionSpinner.getAdapter()
                if (action >= adapter.getCount()) {
                    mActionSpinner.setSelection(0)
                } else {
                    mActionSpinner.setSelection(action)
                }
            }
        } else {
            mActionSpinner.setSelection(0)
        }
    }

    // Picks the group list matching the selected group type, hides the option blocks,
    // fills the group spinner and restores the saved selection.
    private fun setGroupSpinnerWithGroupsList() {
        // The group type is identified by comparing the selected label with the same six labels
        // initGroupTypeSpinner uses. A label that matches none leaves list empty, and the group
        // spinner stays hidden.
        var list = ArrayList<Group>()
        val selectedItem = mGroupTypeSpinner.selectedItem
        val ss = arrayOf(getString(R.string.v2_filter_switch), getString(R.string.v2_de_type_dimmer),
                getString(R.string.v2_de_type_hue), getString(R.string.v2_de_type_shutter),
                getString(R.string.v2_de_type_radiator), getString(R.string.v2_de_type_thermostat))
        if (selectedItem == ss[0]) {
            list = GroupsCenter.getInstace().getSwitchList()
        } else if (selectedItem == ss[1]) {
            list = GroupsCenter.getInstace().getDimmerList()
        } else if (selectedItem == ss[2]) {
            list = GroupsCenter.getInstace().getHueList()
        } else if (selectedItem == ss[3]) {
            list = GroupsCenter.getInstace().getShutterList()
        } else if (selectedItem == ss[4]) {
            list = GroupsCenter.getInstace().getRadiatorList()
        } else if (selectedItem == ss[5]) {
            list = GroupsCenter.getInstace().getThermostaList()
        }
        // The old list is cleared and the dependent blocks are hidden before the new list is
        // shown, so nothing from a previous group type stays visible.
        mCurrentShownGroupList.clear()
        for (view in listOf(mDeviceSpinnerBlock, mGroupSpinnerBlock, mActionSpinnerBlock,
                mExtraAttributeSpinnerBlock, mHueBlock, mSaturationBlock, mBrightnessBlock,
                mAlarmSpinnerBlock)) {
            view.visibility = View.GONE
        }
        if (!list.isEmpty()) {
            // The list from GroupsCenter itself becomes mCurrentShownGroupList. The spinner
            // position indexes it directly in the listener, the save handler and
            // produceActionString.
            mCurrentShownGroupList = list
            mGroupSpinnerBlock.visibility = View.VISIBLE
            val groupNames = mCurrentShownGroupList.toGroupNameList()
            // GroupListSpinnerAdapter receives both the names and the Group objects; the names
            // come from toGroupNameList in list order.
            val adapter = GroupListSpinnerAdapter(context, R.layout.group_list_row_action_spinner, groupNames)
            adapter.setDropDownViewResource(R.layout.group_list_row_action_spinner)
            adapter.setGroups(mCurrentShownGroupList)
            mGroupSpinner.adapter = adapter
            mGroupSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Each selection updates mGroup and rebuilds the action spinner for that
                    // group's mType.
                    mGroup = mCurrentShownGroupList[position]
                    LogUtils.d("climax.4secure",
                            "[EditActionFragment][setGroupSpinnerWithGroupsList] onItemSelected group = $mGroup")
                    setActionSpinnerWithGroupType(mGroup!!.mType)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            // A saved action selects the position that findGroupIndex returns for the stored group
            // ID; a new action starts at the first group.
            if (!mSceneAction.mEmptyAction) {
                mGroupSpinner.setSelection(mCurrentShownGroupList.findGroupIndex(
                        mSceneAction.mActionResult.mGroupID))
            } else {
                mGroupSpinner.setSelection(0)
            }
        }
    }

    private fun setDeviceSpinnerWithDevicesList() {
        // Returns at once while the area spinner has no String item, i.e. before initAreaSpinner
        // has set an adapter or when no area has devices. toAreaValue turns the label into the
        // area used for filtering.
        val selectedArea = (mAreaSpinner.selectedItem as? String ?: return).toAreaValue()
        // Which device types are offered depends on the action type. Action types with no case
        // here, including the "all" requests and mode change, get an empty list and no device
        // spinner.
        val fullDeviceList = when (mActionTypeSpinner.selectedItem) {
            DEVICE_ACTION -> {
                // Controllable devices only. dio52_do devices qualify only when getDIO52Mode()
                // returns "2".
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.power_switch_sensor" ||
                            it.type == "device_type.power_switch_meter" ||
                            it.type == "device_type.dimmer" ||
                            it.type == "device_type.dimmer_meter" ||
                            it.type == "device_type.shutter" ||
                            it.type == "device_type.window_covering" ||
                            it.type == "device_type.upic" ||
                            it.type == "device_type.hue" ||
                            it.type == "device_type.door_lock" ||
                            ("device_type.dido50" == it.type) ||
                            ("device_type.dio52_do" == it.type && it.getDIO52Mode() == "2") ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.thermostat" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.vcm"
                }
            }
            // Alarm actions list sensor and metering devices, whose types setAlarmSpinner knows
            // how to fill.
            ALARM -> {
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.thermostat" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.temperature_sensor" ||
                            it.type == "device_type.room_sensor" ||
                            it.type == "device_type.power_switch_meter" ||
                            it.type == "device_type.dimmer_meter" ||
                            it.type == "device_type.power_meter" ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.lmht"
                }
            }
            // Video requests list only ipcam and vdp devices.
            REQUEST_VIDEO -> {
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.ipcam" ||
                            it.type == "device_type.vdp"
                }
            }
            // Both image requests list the same camera types.
            REQUEST_IMAGE, REQUEST_IMAGE_NO_FLASH -> {
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.ir_camera" ||
                            it.type == "device_type.ir_camcoder" ||
                            it.type == "device_type.out_view"
                }
            }
            else -> {
                // An empty list keeps the device spinner hidden below.
                ArrayList<Device>()
            }
        }

        // hide relative view first
        mCurrentShownDeviceList.clear()
        // All dependent blocks are hidden first; they are shown again only through the device
        // spinner listener.
        mDeviceSpinnerBlock.visibility = View.GONE
        mGroupSpinnerBlock.visibility = View.GONE
        mActionSpinnerBlock.visibility = View.GONE
        mExtraAttributeSpinnerBlock.visibility = View.GONE
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mBrightnessBlock.visibility = View.GONE
        mAlarmSpinnerBlock.visibility = View.GONE

        // Devices are then narrowed to the selected area by comparing string forms, so an Int area
        // and a String area with the same digits match.
        if (fullDeviceList.isNotEmpty()) {
            // refresh device spinner
            mCurrentShownDeviceList = ArrayList(
                    fullDeviceList.filter { it.area.toString() == selectedArea.toString() }
            )
            // When the area has no matching device, the device spinner stays hidden and the
            // previous adapter is left in place.
            if (mCurrentShownDeviceList.isNotEmpty()) {
                mDeviceSpinnerBlock.visibility = View.VISIBLE
                // set zone in area value
                val area_list = mCurrentShownDeviceList.toAreaZoneDescriptionList()
                // create device list adapter
                val spinnerAdapter = DeviceListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, area_list)
                // DeviceListSpinnerAdapter receives both the "area zone" descriptions and the
                // devices, in the same order.
                spinnerAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                spinnerAdapter.setDevices(mCurrentShownDeviceList)
                mDeviceSpinner.adapter = spinnerAdapter
                mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // The listener sets mDevice and, depending on the action type, fills either
                    // the action spinner or the alarm spinner. For camera requests it only records
                    // the device.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // get select device zone
                        mDevice = mCurrentShownDeviceList[position]
                        LogUtils.d("acme.app", "[EditActionFragment][setDeviceSpinnerWithDevicesList] onItemSelected device = $mDevice")
                        // device action
                        if (mActionTypeSpinner.selectedItem == DEVICE_ACTION) {
                            // The action type is re-read at selection time, so the listener stays
                            // correct even after the user switches between device and alarm
                            // actions.
                            setActionSpinnerWithDeviceType(mDevice!!.type)
                        } else if (mActionTypeSpinner.selectedItem == ALARM) {
                            setAlarmSpinner(mDevice!!.type)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }

                if(!mSceneAction.mEmptyAction) {
                    val defaultArea = mSceneAction.mActionResult.area
                    // A saved action selects the position that findDeviceIndex returns for the
                    // stored area and zone; a new action starts at the first device.
                    mDeviceSpinner.setSelection( mCurrentShownDeviceList.findDeviceIndex(defaultArea, mSceneAction.mActionResult.zone) )
                }else{
                    mDeviceSpinner.setSelection(0)
                }
            }
        }
    }

    /**
     * Inverse of the period tables in the string builders: the pd value without its "&pd=" prefix
     * maps to its spinner position. For example, "10" gives 15, and position 15 writes "&pd=10"
     * again. Unknown values fall back to 0.
     */
    private fun getSwitchOnTimeIndex(time_sec: String):Int{
        return when(time_sec){
            "2" -> 11
            "3" -> 12
            "4" -> 13
            "5" -> 14
            "10" -> 15
            "15" -> 16
            "20" -> 17
            "25" -> 18
            "30" -> 19
            ":5" -> 0
            ":10" -> 1
            ":20" -> 2
            ":30" -> 3
            ":40" -> 4
            ":50" -> 5
            ":60" -> 6
            ":70" -> 7
            ":80" -> 8
            ":90" -> 9
            ":100" -> 10
            else -> 0
        }
    }

    /**
     * Compares the stored "until" value with each entry of internal_action_switch_until_periods
     * after removing colons, so "07:30" matches "0730". When nothing matches, the first position
     * is returned.
     */
    private fun toSwitchOnUntilTimeIndex(timeValue: String): Int {
        val timeArray = resources.getStringArray(R.array.internal_action_switch_until_periods)
        for(i in timeArray.indices){
            val time = timeArray[i]
            if( timeValue == time.replace(":","") ){
                return i
            }
        }

        return 0
    }

    /**
     * Builds the action string for the current screen state, or returns null when the selected
     * action needs a device, group or scene that is not available. Parameters are joined as
     * "key=value" pairs with '&', and separate commands with ';'.
     */
    private fun produceActionString(): String? {
        var action: String? = null
        if (mActionTypeSpinner.selectedItem == MODE_CHANGE) {
            // Mode change sends the area number and the mode position: area 2 with "away" gives
            // "a=2&m=1".
            action = "a=${getAreaFromSpinnerSelectedItem()}&m=${mModeSpinner.selectedItemPosition.toString()}"
        } else if (mActionTypeSpinner.selectedItem == REQUEST_VIDEO) {
            // A missing device makes the video request log an error and return null. The image
            // requests below return null silently in the same case.
            if (mCurrentShownDeviceList.size <= mDeviceSpinner.selectedItemPosition
                || mDeviceSpinner.selectedItemPosition == AdapterView.INVALID_POSITION
            ) {
                LogUtils.e("climax.4secure", "[EditActionFragment][produceActionString] REQUEST_VIDEO error")
            } else {
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                action = "a=${getAreaFromSpinnerSelectedItem()}&z=${device.zone}&req=vid"
            }
        } else if (mActionTypeSpinner.selectedItem == REQUEST_VIDEO_ALL) {
            // "All" requests carry only the area, e.g. "a=3&req=vid_all".
            action = "a=${getAreaFromSpinnerSelectedItem()}&req=vid_all"
        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                action =  "a=${getAreaFromSpinnerSelectedItem()}&z=${device.zone}&req=img"
            }
        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE_ALL) {
            action = "a=${getAreaFromSpinnerSelectedItem()}&req=img_all"
        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE_NO_FLASH) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                action =  "a=${getAreaFromSpinnerSelectedItem()}&z=${device.zone}&req=img_nf"
            }

        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE_ALL_NO_FLASH) {
            action = "a=${getAreaFromSpinnerSelectedItem()}&req=img_all_nf"
        } else if (mActionTypeSpinner.selectedItem == APPLY_SCENE) {
            // The scene is found by name, so the first scene with the selected name is used. The
            // area is fixed at 1, and the trigger is "USR" followed by toOneDigitSceneNumber of
            // the scene's number.
            val scene =
                ScenesCenter.getInstace().scenes.find { it.mName == mSceneSpinner.selectedItem }
            if (scene != null) {
                action = "a=1&trigger=USR${scene.mNo.toOneDigitSceneNumber()}"
            }
        } else if (mActionTypeSpinner.selectedItem == DEVICE_ACTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                    && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.selectedItemPosition)
                val area = getAreaFromSpinnerSelectedItem()
                val zone = device.zone
                // Brightness is the seekbar progress times 10 (progress 7 gives 70). It is used
                // only by the hue colour branches below.
                val brightness = 10 * mBrightnessSeekbar.getProgress()
                if (device.type == "device_type.hue") {
                    // Hue control actions send the brightness command before the selected action
                    if (mActionSpinner.selectedItemPosition == ACTION_HUE_CONTROL_INDEX ||
                            mActionSpinner.selectedItemPosition == ACTION_WHITES_CONTROL_INDEX ||
                            mActionSpinner.selectedItemPosition == ACTION_PRESET_CONTROL_INDEX) {
                        // Hue colour, whites and preset actions send two commands: first the
                        // brightness, then the colour. With no colour picked and an XML version
                        // other than 2, area 1, zone 3 and progress 7 give
                        // "a=1&z=3&sw=70;a=1&z=3&hue=ctemp,370".
                        action =
                            "a=$area&z=$zone&sw=$brightness;" +
                                    "a=$area&z=$zone" + actionSelectedByType(device.type);
                    } else {
                        action =
                            "a=$area&z=$zone" + actionSelectedByType(device.type);
                    }
                } else {
                    action = "a=$area&z=$zone" + actionSelectedByType(device.type);
                }
            }
        } else if (mActionTypeSpinner.selectedItem == GROUP_ACTION) {
            if (mCurrentShownGroupList.size > mGroupSpinner.selectedItemPosition
                    && mGroupSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                // Group strings address the group by "tag=<id>" in place of area and zone;
                // actionSelectedByGroupType supplies the rest.
                val group = mCurrentShownGroupList.get(mGroupSpinner.selectedItemPosition)
                val brightness = 10 * mBrightnessSeekbar.getProgress()
                if (group.mType == "hue") {
                    if (mActionSpinner.selectedItemPosition == ACTION_HUE_CONTROL_INDEX ||
                        mActionSpinner.selectedItemPosition == ACTION_WHITES_CONTROL_INDEX ||
                        mActionSpinner.selectedItemPosition == ACTION_PRESET_CONTROL_INDEX) {
                        // Hue groups get the same two-command form as hue devices, each command
                        // prefixed with the group tag.
                        action =
                            "tag=${group.mId}&sw=$brightness;" +
                                    "tag=${group.mId}" + actionSelectedByGroupType(group.mType);
                    } else
                        action = "tag=${group.mId}" + actionSelectedByGroupType(group.mType);

                } else {
                    action = "tag=${group.mId}" + actionSelectedByGroupType(group.mType);
                }
            }
        } else if (mActionTypeSpinner.selectedItem == ALARM) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                    && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                // Alarm actions use the selected device's zone and the condition code derived from
                // the alarm label.
                val area = getAreaFromSpinnerSelectedItem()
                val zone = mCurrentShownDeviceList.get(mDeviceSpinner.selectedItemPosition).zone

                // The chosen label maps back to a trigger code: 1170 is PCH, 1158 or 1173 is TSH,
                // 1159 or 1174 is TSL, 1171 is HMH, and anything else is HML. Example:
                // "a=1&z=4&trigger=TSL".
                action = "a=$area&z=$zone&trigger=${when (mAlarmSpinner.selectedItem) {
                    context!!.getString(R.string.v2_cid_1170) -> {
                        "PCH"
                    }
                    context!!.getString(R.string.v2_cid_1158),
                    context!!.getString(R.string.v2_cid_1173) -> {
                        "TSH"
                    }
                    context!!.getString(R.string.v2_cid_1159),
                    context!!.getString(R.string.v2_cid_1174) -> {
                        "TSL"
                    }
                    context!!.getString(R.string.v2_cid_1171) -> {
                        "HMH"
                    }
                    else -> {
                        "HML"
                    }
                }}"
            }
        }

        return action;
    }

    /**
     * Produces the part of a group action string that follows "tag=<id>". Types without a match
     * log an error and return an empty string, leaving just the tag.
     */
    private fun actionSelectedByGroupType(groupType: String): String {
        // switch type
        if (groupType == "switch") {
            // Switch groups use the shared ACTION_* positions. A period position outside 0–19
            // falls through to the final empty return.
            val index = mActionSpinner.selectedItemPosition
            if (index == EditActionFragment.ACTION_TOGGLE_INDEX) {
                return "&sw=toggle"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_INDEX) {
                return "&sw=on"
            } else if (index == EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX) {
                // Same 20-entry period table as the device builder; getSwitchOnTimeIndex reverses
                // it.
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
                // The until time is hour and minute, each padded to two digits: 7:05 gives
                // "&sw=on&ut=0705".
                return "&sw=on&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
            } else if (index == EditActionFragment.ACTION_SWITCH_OFF_INDEX) {
                return "&sw=off"
            }
        }
        // dimmer type
        else if (groupType == "dimmer") {
            // Dimmer levels are the brightness progress times 10. Every "on" variant repeats the
            // switch command with an added "hue=ctemp,370" as a second tag command; 370 equals the
            // mired value computed below for the 2700 K default.
            val dimmer = mBrightnessSeekbar.progress * SCENE_BRIGHTNESS_BASE

            val group = mCurrentShownGroupList[mGroupSpinner.selectedItemPosition]
            val index = mActionSpinner.selectedItemPosition
            if (index == EditActionFragment.ACTION_TOGGLE_INDEX) {
                // Example for tag 7 at progress 6: toggle gives
                // "tag=7&sw=toggle;tag=7&hue=ctemp,370", and on gives
                // "tag=7&sw=60;tag=7&sw=60&hue=ctemp,370".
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
                // Off sends a single command without the colour-temperature part.
                return "&sw=off"
            }
        }
        // Shutter type
        else if (groupType == "shutter") {
            val dimmer = mBrightnessSeekbar.progress * SCENE_BRIGHTNESS_BASE
            val index = mActionSpinner.selectedItemPosition
            // Shutter groups send the level as sw when opening (progress 4 gives "&sw=40") and
            // "off" when closing.
            if (index == EditActionFragment.ACTION_SHUTTER_ON_INDEX) {
                return "&sw=$dimmer"
            } else if (index == EditActionFragment.ACTION_SHUTTER_OFF_INDEX) {
                return "&sw=off"
            }
        }
        // Hue type
        else if (groupType == "hue") {
            // Hue groups use the switch positions 0–4 plus the three colour positions, sharing the
            // brightness value with the on variants.
            val dimmer = mBrightnessSeekbar.progress * SCENE_BRIGHTNESS_BASE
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
                // Colour and preset actions send either hue and saturation or a colour
                // temperature. mLastColor 0 counts as white.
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
                    // Hue and saturation are scaled from HSV to 0–254: 180 degrees at 0.5
                    // saturation gives h 127 and sat 127.
                    sat = (hsv[1] * 254).toInt()
                    h = (hsv[0] / 360f * 254).toInt()
                }
                // White presets or white send a color temperature instead of hue and saturation
                if (mPresetColor8.isSelected || mPresetColor9.isSelected || isWhite) {
                    // White presets 8 and 9 convert mLastColorRGB with UIHelper.testRGBtoTemp; the
                    // no-colour case uses 2700 K.
                    val colorTemperature = if (isWhite) {
                        2700.0
                    } else {
                        UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    }
                    // Temperature is sent in mireds, one million divided by kelvin and rounded:
                    // 2700 K gives 370.
                    val mired = Math.round(10.0.pow(6.0) / colorTemperature).toInt()
                    // XML version 2 separates fields with '.', and other versions with ','. This
                    // holds for every hue and tmst string here.
                    if (GlobalInfo.sXML_Version == 2) {
                        return "&hue=ctemp.$mired"
                    }
                    else {
                        return "&hue=ctemp,$mired"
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
                val mired = if (mLastColor == 0) {
                    // Pick the temperature user last set with
                    if (mSceneAction.mActionResult.hueSaturationLevel != "") {
                        // Whites with no pick reuse the saved hueSaturationLevel as the mired
                        // value when it is not blank, so re-saving an untouched whites action
                        // keeps its temperature.
                        mSceneAction.mActionResult.hueSaturationLevel.toInt()
                    } else {
                        // With no saved level, the 2700 K default gives 370.
                        Math.round(10.0.pow(6.0) / 2700.0).toInt()
                    }
                } else {
                    val colorTemperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    Math.round(10.0.pow(6.0) / colorTemperature).toInt()
                }
                if (GlobalInfo.sXML_Version == 2) {
                    return "&hue=ctemp.$mired"
                }
                else {
                    return "&hue=ctemp,$mired"
                }
            }
        }
        // Thermostat type
        else if (groupType == "thermostat") {
            val thermoCoolTemp: String
            val thermoHeatTemp: String
            var thermoAction = ""
            // The tmst list is mode, heat setpoint, cool setpoint and three "x" placeholders, in
            // that order. Off sends mode 0 with every field "x".
            if (GlobalInfo.sXML_Version == 2) {
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0.x.x.x.x.x"
                } else {
                    // The cool value is filled unless the mode is heat-only (2), and the heat
                    // value unless it is cool-only (1). In Celsius each is (progress + offset) *
                    // 100.
                    if (mThermoCurMode != 2) {
                        thermoCoolTemp = if (mIsTemperatureF) {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            ((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                        }
                    } else {
                        thermoCoolTemp = ""
                    }
                    if (mThermoCurMode != 1) {
                        thermoHeatTemp = if (mIsTemperatureF) {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            ((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                        }
                    } else {
                        thermoHeatTemp = ""
                    }
                    // Example in Celsius, auto mode, heat progress 12, cool progress 12:
                    // "&tmst=1.2100.2300.x.x.x". With no mode chosen (-1), thermoAction stays
                    // empty.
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
                // Same layout as the version 2 branch, separated by commas. Off gives
                // "&tmst=0,x,x,x,x,x".
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0,x,x,x,x,x"
                } else {
                    if (mThermoCurMode != 2) {
                        thermoCoolTemp = if (GlobalInfo.sTempertureFormat == "F") {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            ((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                        }
                    } else {
                        thermoCoolTemp = ""
                    }
                    if (mThermoCurMode != 1) {
                        thermoHeatTemp = if (GlobalInfo.sTempertureFormat == "F") {
                            ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            ((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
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
            // Radiator groups are heat-only: on sends mode 4 with one setpoint, and off sends mode
            // 0.
            val thermoHeatTemp: String
            val thermoAction: String
            if (GlobalInfo.sXML_Version == 2) {
                if (mActionSpinner.selectedItemPosition == EditActionFragment.ACTION_THERMO_OFF_INDEX) {
                    thermoAction = "&tmst=0.x.x.x.x.x"
                } else {
                    // Celsius radiator values are progress * 50 + 500, i.e. half-degree steps in
                    // hundredths: progress 33 gives 2150.
                    thermoHeatTemp = if (GlobalInfo.sTempertureFormat == "F") {
                        ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()
                    }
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

    /**
     * Produces the part of a device action string that follows "a=<area>&z=<zone>", based on the
     * device type and the current controls. Types without a branch log an error and return an
     * empty string.
     */
    private fun actionSelectedByType(type: String): String {
        // Switch-like devices send sw commands. dio52_do uses its own fixed order, and the others
        // use the ACTION_* positions.
        if (type == "device_type.power_switch_sensor" || type == "device_type.power_switch_meter" ||
            type == "device_type.dido50" || (type == "device_type.dio52_do") || (type == "device_type.vcm")
        ) {
            when (type) {
                "device_type.dio52_do" -> {
                    // fixed action order without the "until" entry
                    when (mActionSpinner.selectedItemPosition) {
                        // dio52_do positions: 0 toggle, 1 on, 2 on for a period, 3 off. There is
                        // no "until" entry, matching its four-item adapter.
                        0 -> return "&sw=toggle"
                        1 -> return "&sw=on"
                        2 -> {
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
                    // Other switch-like devices use the shared positions. A period position
                    // outside 0–19 yields "".
                    when (mActionSpinner.selectedItemPosition) {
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

                            // Hour and minute padded by timeFix, e.g. 18:00 gives
                            // "&sw=on&ut=1800".
                            return "&sw=on&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
                        }
                        ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                        else -> return ""
                    }
                }
            }
        } else if (type == "device_type.dimmer" || type == "device_type.dimmer_meter") {
            // Dimmers replace "on" with the level, progress times 10: "on for" at progress 5 and
            // period position 3 gives "&sw=50&pd=:30".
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
            // Device shutters send the level when opening and "off" when closing. Any other
            // position falls through to "".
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
            // Hue devices share the dimmer encoding for positions 0–4 and add three colour
            // positions.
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
                ACTION_HUE_CONTROL_INDEX, ACTION_PRESET_CONTROL_INDEX // Hue, Presets
                -> {
                    // Same conversion as the hue group branch. No colour counts as 2700 K white;
                    // otherwise HSV is scaled to 0–254.
                    var hue = 0
                    var saturation = 0
                    var isDefaultColor = false
                    if (mLastColor == 0)
                        isDefaultColor = true
                    else {
                        val hsvColor = FloatArray(3)
                        Color.colorToHSV(mLastColor, hsvColor)
                        hue = (hsvColor[0] / 360f * 254f).toInt()
                        saturation = (hsvColor[1] * 254f).toInt()
                    }

                    if (mPresetColor8.isSelected || mPresetColor9.isSelected || isDefaultColor) {
                        val temperature = if (isDefaultColor)
                            (2700).toDouble()
                        else
                            UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                        // 2700 K gives round(1000000 / 2700) = 370 mireds.
                        val mired = Math.round(10.0.pow(6.0) / temperature).toInt()
                        if (GlobalInfo.sXML_Version == 2) {
                            return "&hue=" + "ctemp" + "." + mired
                        }
                        return "&hue=" + "ctemp" + "," + mired
                    }
                    if (GlobalInfo.sXML_Version == 2) {
                        return "&hue=" + hue + "." + saturation
                    }
                    return "&hue=" + hue + "," + saturation
                }
                ACTION_WHITES_CONTROL_INDEX // Whites
                -> {
                    // Whites reuse the saved hueSaturationLevel as mireds when no colour was
                    // picked and that level is not blank. A picked colour is converted from
                    // mLastColorRGB.
                    val mired: Int
                    if (mLastColor == 0) {
                        if (mSceneAction.mActionResult.hueSaturationLevel != "") {
                            mired = Integer.valueOf(mSceneAction.mActionResult.hueSaturationLevel)
                        } else {
                            val temperature = (2700).toDouble()
                            mired = Math.round(10.0.pow(6.0) / temperature).toInt()
                        }
                    } else {
                        val temperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                        mired = Math.round(10.0.pow(6.0) / temperature).toInt()
                    }
                    if (GlobalInfo.sXML_Version == 2) {
                        return "&hue=" + "ctemp" + "." + mired
                    }
                    return "&hue=" + "ctemp" + "," + mired
                }
                else -> return ""
            }
        } else if (type == "device_type.upic") {
            // The UPIC code packs appliance and button into one number, (appliance + 1) * 16 +
            // (button + 1). The first appliance's third button gives 16 + 3 = 19, sent as
            // "&upic=19".
            val pos = (mActionSpinner.selectedItemPosition + 1) * 16 + (mExtraAttributeSpinner.selectedItemPosition + 1)

            return "&upic=" + pos.toString()
        } else if (type == "device_type.door_lock") {
            // Lock sends "on" and unlock sends "off"; any other position yields "".
            when (mActionSpinner.selectedItemPosition) {
                ACTION_DOOR_LOCK_INDEX -> return "&sw=on"
                ACTION_DOOR_UNLOCK_INDEX -> return "&sw=off"
            }
        } else if (type == "device_type.taiseia_hvac") {
            // Off is a fixed single field. On sends power, mode and fan fields and, for modes 0, 1
            // and 4, a temperature field.
            if (mActionSpinner.selectedItemPosition == ACTION_TAISEIA_OFF_INDEX) {
                return "&saanet=01800000"
            } else {
                var ti_fan = ""
                // The temperature is progress + 16 in lowercase hex: progress 9 gives "19".
                // Because the value is at least 16 it always has two digits.
                val temp = Integer.toString(mTaiseiaTempSeekbar.progress + 16, 16)
                val fan = Integer.toString(mTaiseiaFanSpeed, 16)
                // The fan speed is one hex digit after "0182000". Cool mode with speed 1 and
                // progress 9 gives "&saanet=01800001,01810000,01820001,01830019".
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
            // typeID "100" sends only the active setpoint: cool mode fills the cool field, and any
            // other mode fills the heat field. A mode of -1 matches no case and falls through to
            // "".
            if (mDevice!!.typeID == "100") { // Thermo 15
                if (GlobalInfo.sXML_Version == 2) {
                    var coolSetpoint = ""
                    var heatSetpoint = ""
                    if (mThermo15CurMode == 0) { // Cool mode / value
                        coolSetpoint = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                        else
                            ((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                    } else { // Heat mode / value
                        heatSetpoint = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                        else
                            ((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                    }

                    // Cool-only and heat-only use mode codes 3 and 4 with "x" in the unused
                    // setpoint.
                    when (mThermo15CurMode) {
                        0 -> return "&tmst=3.x.$coolSetpoint.x.x.x"// Cool_Only
                        1 -> return "&tmst=4.$heatSetpoint.x.x.x.x" // Heat_Only
                    }
                } else {
                    var coolSetpoint = ""
                    var heatSetpoint = ""
                    if (mThermo15CurMode == 0) { // Cool mode / value
                        coolSetpoint = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                        else
                            ((mThermo15CoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                    } else { // Heat mode / value
                        heatSetpoint = if (mIsTemperatureF)
                            (ThermostatController.mapRadiatorValuetoCelsius((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                        else
                            ((mThermo15HeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                    }

                    when (mThermo15CurMode) {
                        0 -> return "&tmst=3,x,$coolSetpoint,x,x,x"// Cool_Only
                        1 -> return "&tmst=4,$heatSetpoint,x,x,x,x" // Heat_Only
                    }
                }
            } else { // default
                // Other thermostats follow the group thermostat layout. Off sends mode 0, and on
                // sends the mode code for mThermoCurMode with the setpoints that mode uses.
                if (GlobalInfo.sXML_Version == 2) {
                    if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                        return "&tmst=0.x.x.x.x.x"
                    } else {
                        var coolSetpoint = ""
                        var heatSetpoint = ""
                        if (mThermoCurMode != 2) { // Cool mode / value
                            coolSetpoint = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                            else
                                ((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                        }
                        if (mThermoCurMode != 1) { // Heat mode / value
                            heatSetpoint = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                            else
                                ((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                        }

                        // Auto, cool, heat and away map to 1, 3, 4 and 240; a mode of -1 matches
                        // nothing and falls through to "".
                        when (mThermoCurMode) {
                            0 -> return "&tmst=1.$heatSetpoint.$coolSetpoint.x.x.x" // Auto
                            1 -> return "&tmst=3.x.$coolSetpoint.x.x.x"// Cool_Only
                            2 -> return "&tmst=4.$heatSetpoint.x.x.x.x" // Heat_Only
                            3 -> return "&tmst=240.$heatSetpoint.$coolSetpoint.x.x.x"
                        }
                    }
                } else {
                    if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                        return "&tmst=0,x,x,x,x,x"
                    } else {
                        var coolSetpoint = ""
                        var heatSetpoint = ""
                        if (mThermoCurMode != 2) { // Cool mode / value
                            coolSetpoint = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString()
                            else
                                ((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL) * 100).toString()
                        }
                        if (mThermoCurMode != 1) { // Heat mode / value
                            heatSetpoint = if (mIsTemperatureF)
                                (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString()
                            else
                                ((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT) * 100).toString()
                        }

                        when (mThermoCurMode) {
                            0 -> return "&tmst=1,$heatSetpoint,$coolSetpoint,x,x,x" // Auto
                            1 -> return "&tmst=3,x,$coolSetpoint,x,x,x"// Cool_Only
                            2 -> return "&tmst=4,$heatSetpoint,x,x,x,x" // Heat_Only
                            3 -> return "&tmst=240,$heatSetpoint,$coolSetpoint,x,x,x"
                        }
                    }
                }
            }
        } else if (type == "device_type.radiator") {
            // Radiators are heat-only: off sends mode 0, and on sends mode 4 with the setpoint
            // from the heat bar.
            val heatSetpoint: String
            if (GlobalInfo.sXML_Version == 2) {
                if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                    return "&tmst=0.x.x.x.x.x"
                } else {
                    heatSetpoint = if (mIsTemperatureF)
                        (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100)).toString()
                    else // half-degree steps starting at 5 degrees
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()

                    return "&tmst=4.$heatSetpoint.x.x.x.x" // Heat_Only
                }
            } else {
                if (mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX) {
                    return "&tmst=0,x,x,x,x,x"
                } else {
                    heatSetpoint = if (mIsTemperatureF)
                        (ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100)).toString()
                    else // half-degree steps starting at 5 degrees
                        (mThermoHeatTempSeekbar.progress * 50 + 500).toString()

                    return "&tmst=4,$heatSetpoint,x,x,x,x" // Heat_Only
                }
            }
        } else {
            LogUtils.e("examplevendor.app", "[EditActionFragment][actionSelectedByType] unsupported type = $type")
        }

        // Reached by unsupported types and by branches whose position matched no case, leaving the
        // action as just area and zone.
        return ""
    }

    /**
     * Pads to two digits for the HHMM time: 7 gives "07" and 12 stays "12".
     */
    private fun timeFix(c: Int): String {
        return if (c >= 10) c.toString() else ("0" + c.toString())
    }
    /**
     * Maps the area label back to its number. Any label that matches no area, including a null
     * selection, falls back to area 1.
     */
    private fun getAreaFromSpinnerSelectedItem(): String {
        val selected = mAreaSpinner.selectedItem
        return when (selected) {
            getString(R.string.v2_area) + " 1" -> AREA1.toString()
            getString(R.string.v2_area) + " 2" -> AREA2.toString()
            getString(R.string.v2_area) + " 3" -> AREA3.toString()
            getString(R.string.v2_area) + " 4" -> AREA4.toString()
            getString(R.string.v2_area) + " 5" -> AREA5.toString()
            else -> AREA1.toString()
        }
    }

    /**
     * Resets the blocks that the colour actions replace: hue, saturation, extra spinner,
     * brightness and time picker are hidden. Callers then show the picker they need and the
     * brightness block.
     */
    private fun showAllHueControls() {
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mExtraAttributeSpinnerBlock.visibility = View.GONE
        mBrightnessBlock.visibility = View.GONE
        mTimePicker.visibility = View.GONE

        // initColorPicker installs fresh listeners on both wheels each time a colour action is
        // chosen.
        initColorPicker()

        mSceneAction.mEmptyAction

    }

    /**
     * Hides every colour-related block; the non-colour branches call it so no picker stays
     * visible.
     */
    private fun hideAllHueControls() {
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mColorPickerBlock.visibility = View.GONE
        mColorPresetBlock.visibility = View.GONE
        mWhitesPickerBlock.visibility = View.GONE
        mActualColorBlock.visibility = View.GONE
    }

    /**
     * Installs the listeners that copy a picked colour into the preview, the selector and
     * mLastColor. The whites wheel also stores its RGB channels for the colour-temperature
     * conversion.
     */
    private fun initColorPicker() {
        mColorPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val midPoint = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)

            // Events whose selected point is the exact centre are ignored, so the centre position
            // chosen through selectCenter leaves mLastColor at the 0 the hue listeners just set.
            if (currentColorDrawable != null && mColorPickerView.getSelectedPoint() != midPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")))
                mLastPoint = mColorPickerView.getSelectedPoint()
                mLastColor = mColorPickerView.color
            }
        })

        mWhitesPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val midPoint = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)

            if (currentColorDrawable != null && mWhitesPickerView.getSelectedPoint() != midPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")))
                mLastPoint = mWhitesPickerView.getSelectedPoint()
                mLastColor = mWhitesPickerView.color
                // Only the whites wheel updates mLastColorRGB, which the whites branches convert
                // to mireds.
                mLastColorRGB = mWhitesPickerView.getColorRGB()
            }
        })
    }

    /**
     * Builds a round selector 40 dp across with a 2 dp outline, scaled by screen density: at
     * density 2 that is 80 px with a 4 px stroke. A fill and stroke of 0 give a fully transparent
     * circle.
     */
    private fun reDrawColorPickerSelector(fillcolor: Int, strokecolor: Int): GradientDrawable {
        val STROKE_WIDTH: Float = 2 * resources.displayMetrics.density
        val CRICLE_SIZE: Float = 40 * resources.displayMetrics.density
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(fillcolor)
        drawable.setSize(CRICLE_SIZE.toInt(), CRICLE_SIZE.toInt())
        drawable.setStroke(STROKE_WIDTH.toInt(), strokecolor)
        return drawable
    }

    /**
     * Binds the nine preset buttons and routes all of them to presetColorBtnListener, which tells
     * them apart by view id.
     */
    private fun initPresetColor(view: View) {
        mPresetColor1 = view.findViewById(R.id.color_preset_1)
        mPresetColor2 = view.findViewById(R.id.color_preset_2)
        mPresetColor3 = view.findViewById(R.id.color_preset_3)
        mPresetColor4 = view.findViewById(R.id.color_preset_4)
        mPresetColor5 = view.findViewById(R.id.color_preset_5)
        mPresetColor6 = view.findViewById(R.id.color_preset_6)
        mPresetColor7 = view.findViewById(R.id.color_preset_7)
        mPresetColor8 = view.findViewById(R.id.color_preset_8)
        mPresetColor9 = view.findViewById(R.id.color_preset_9)
        mPresetColor1.setOnClickListener(presetColorBtnListener)
        mPresetColor2.setOnClickListener(presetColorBtnListener)
        mPresetColor3.setOnClickListener(presetColorBtnListener)
        mPresetColor4.setOnClickListener(presetColorBtnListener)
        mPresetColor5.setOnClickListener(presetColorBtnListener)
        mPresetColor6.setOnClickListener(presetColorBtnListener)
        mPresetColor7.setOnClickListener(presetColorBtnListener)
        mPresetColor8.setOnClickListener(presetColorBtnListener)
        mPresetColor9.setOnClickListener(presetColorBtnListener)

    }

    /**
     * Clears the selected state of all nine buttons, then selects the one passed in, so at most
     * one is selected. mPresetColor8.isSelected and mPresetColor9.isSelected are what switch the
     * hue builders to colour temperature.
     */
    private fun updatePresetColorChecked(view: View?) {
        mPresetColor1.isSelected = false
        mPresetColor2.isSelected = false
        mPresetColor3.isSelected = false
        mPresetColor4.isSelected = false
        mPresetColor5.isSelected = false
        mPresetColor6.isSelected = false
        mPresetColor7.isSelected = false
        mPresetColor8.isSelected = false
        mPresetColor9.isSelected = false
        when (view) {
            mPresetColor1 -> {
                mPresetColor1.isSelected = true
            }
            mPresetColor2 -> {
                mPresetColor2.isSelected = true
            }
            mPresetColor3 -> {
                mPresetColor3.isSelected = true
            }
            mPresetColor4 -> {
                mPresetColor4.isSelected = true
            }
            mPresetColor5 -> {
                mPresetColor5.isSelected = true
            }
            mPresetColor6 -> {
                mPresetColor6.isSelected = true
            }
            mPresetColor7 -> {
                mPresetColor7.isSelected = true
            }
            mPresetColor8 -> {
                mPresetColor8.isSelected = true
            }
            mPresetColor9 -> {
                mPresetColor9.isSelected = true
            }
        }
    }
    //Hue
    private val MHUE_MIN = 0
    /**
     * The hue seekbar range 0–1535 stands for device hue values 0–254.
     */
    private val MHUE_MAX = 1535

    //map hue value range 0-254 to progress in between MHUE_MIN and MHUE_MAX
    private fun mapHueValueToProgress(value: Int): Int {
        // Integer scaling with a cap: 127 * 1535 / 254 gives 767.
        var progress = value * (MHUE_MAX - MHUE_MIN) / 254
        if (progress > MHUE_MAX) {
            progress = MHUE_MAX
        }
        return progress
    }

    //map hue progress to value decimal
    private fun mapProgressToHueValue(progress: Int): Int {
        // Reverse scaling truncates: 767 * 254 / 1535 gives 126, so a round trip can lose one
        // step.
        var value = progress * 254 / (MHUE_MAX - MHUE_MIN)
        if (value > 254) {
            value = 254
        }
        return value
    }

    /**
     * Paints the hue bar's track as a horizontal gradient of HueDetailFragment.MGRADIENT_COLORS,
     * evenly spaced, across the bar's current width. It needs the bar to be laid out, because a
     * width of 0 collapses the gradient.
     */
    private fun drawHueSeekbar() {
        //draw color seek bar background
        val gradient = LinearGradient(
                0f,
                0f,
                mHueSeekbar.width.toFloat(),
                0f,
                HueDetailFragment.MGRADIENT_COLORS, null,
                Shader.TileMode.CLAMP
        )

        //Draw progress color seek bar
        val progressDrawable: ShapeDrawable

        progressDrawable = ShapeDrawable(RectShape())
        progressDrawable.paint.shader = gradient

        val dip =  3f
        // Insets the track by 3 dp at the top and bottom, converted to pixels for the current
        // density.
        val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                resources.displayMetrics
        )
        val inset = InsetDrawable(progressDrawable, 0, px.toInt(), 0, px.toInt())
        mHueSeekbar.progressDrawable = inset
    }

    /**
     * Draws the gradient track and sets the range to MHUE_MAX, so progress matches
     * mapHueValueToProgress.
     */
    private fun setupHueSeekbar(seekBar: SeekBar) {
        //change hue seekbar display style
        drawHueSeekbar()
        seekBar.max = MHUE_MAX
    }

    //Saturation
    private fun setupSaturationSeekbar(seekbar: SeekBar) {
        // Only updates the label; the saturation progress is not read by any string builder here.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Calculate target value (0-100)
                var progressLevel = progress

                // Each step is 10%: progress 3 shows "30%".
                mSaturationTextView.text = "${ progressLevel *10}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

    }

    /**
     * Converts 0–254 to a 0–10 level, rounding half up: 200 gives 78 percent, and the units digit
     * 8 rounds 7 up to 8.
     */
    private fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        var level = (saturationValue / 254F * 100).toInt()
        var tenExp = level % 10
        var realLevel = level / 10

        if(tenExp >= 5)
        {
            realLevel +=1
        }

        return  realLevel
    }

    /**
     * Keeps the label in step with the bar and refuses level 0. The listener ignores fromUser, so
     * a programmatic setProgress(0) also disables the bar and opens the dialog.
     */
    private fun setupBrightnessSeekbar(seekbar: SeekBar) {
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Calculate target value (0-100)
                var progressLevel = progress

                var value: Int?
                // Brightness level 0 is not allowed: lock the seekbar and warn the user
                if (progressLevel == 0)
                {
                    // The bar is disabled until the dialog's OK handler restores
                    // mBrightnessSeekLastPos and re-enables it.
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                // The label is progress times 10, the same value the builders send.
                value = progressLevel * SCENE_BRIGHTNESS_BASE
                mBrightnessTextView.text = "$value%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only non-zero releases are remembered, so the dialog always goes back to the
                // last accepted level.
                if(seekBar.progress != 0){
                    mBrightnessSeekLastPos = seekBar.progress
                }
            }
        })
    }

    /**
     * Explains that the level cannot be zero and, on OK, moves the bar back to its last non-zero
     * value and re-enables it.
     */
    private fun showInvalidRequesDialog() {
         val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.v2_mg_dim_leve_cannot_be_zero)
        builder.setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener {
             override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                 mBrightnessSeekbar.progress = mBrightnessSeekLastPos
                 mBrightnessSeekbar.isEnabled = true
            }
        })

        val alertDialog = builder.create()
        // The dialog cannot be dismissed by back or outside touch, so OK is the only way out, and
        // it re-enables the seekbar. It is registered in mDialogs before being shown.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    // Wires the Taiseia mode, fan speed and temperature controls and keeps
    // the selected mode and the allowed fan speeds in step with each other.
    private fun setupTaiseiaData() {
        // mode onclick process

        mTaiseiaModeCool.setOnClickListener(object: View.OnClickListener{
            // Each mode toggle unchecks the previously active one through mTaiseiaCurMode, so only
            // one mode stays checked. Cool shows temperature and fan with all five fan buttons
            // visible and enabled.
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> {}
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> mTaiseiaModeAuto.isChecked = false
                    4 -> mTaiseiaModeHeat.isChecked = false
                }
                mTaiseiaCurMode = 0
                mTaiseiaModeCool.isChecked = true
                mTaiseiaTempBlock.visibility = View.VISIBLE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.visibility = View.VISIBLE
                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE
                mTaiseiaFanThreeBtn.visibility = View.VISIBLE
                mTaiseiaFanFourBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = true
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true

            }
        })
        // Dry allows only speeds 1 and 2. Auto, three and four are hidden, and a stored speed
        // outside 1–2 is clamped into that range with the matching button checked.
        mTaiseiaModeDry.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> {}
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> mTaiseiaModeAuto.isChecked = false
                    4 -> mTaiseiaModeHeat.isChecked = false
                }

                mTaiseiaCurMode = 1
                mTaiseiaModeDry.isChecked = true
                mTaiseiaTempBlock.visibility = View.VISIBLE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                mTaiseiaFanFourBtn.visibility = View.INVISIBLE

                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = false
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true

                // Clamping keeps mTaiseiaFanSpeed valid for dry mode: auto (0) becomes 1, and 3 or
                // 4 becomes 2.
                if(mTaiseiaFanSpeed < 1) {
                    mTaiseiaFanSpeed = 1
                    mTaiseiaFanOneBtn.isChecked = true
                }
                if(mTaiseiaFanSpeed > 2) {
                    mTaiseiaFanSpeed = 2
                    mTaiseiaFanTwoBtn.isChecked = true
                }
            }
        })
        // Fan mode has no temperature. All speed buttons except auto are shown, and auto (0) is
        // raised to speed 1.
        mTaiseiaModeFan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> {}
                    3 -> mTaiseiaModeAuto.isChecked = false
                    4 -> mTaiseiaModeHeat.isChecked = false
                }

                mTaiseiaCurMode = 2
                mTaiseiaModeFan.isChecked = true
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE


                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE
                mTaiseiaFanThreeBtn.visibility = View.VISIBLE
                mTaiseiaFanFourBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = false
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true

                if(mTaiseiaFanSpeed < 1) {
                    mTaiseiaFanSpeed = 1
                    mTaiseiaFanOneBtn.isChecked = true
                }
            }
        })
        // Auto mode has no temperature and allows auto, 1 and 2. Three and four are hidden and
        // disabled, and a higher speed is lowered to 2.
        mTaiseiaModeAuto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> {}
                    4 -> mTaiseiaModeHeat.isChecked = false
                }

                mTaiseiaCurMode = 3
                mTaiseiaModeAuto.isChecked = true
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                mTaiseiaFanFourBtn.visibility = View.INVISIBLE
                mTaiseiaFanAutoBtn.visibility = View.VISIBLE
                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = true
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = false
                mTaiseiaFanFourBtn.isEnabled = false

                if(mTaiseiaFanSpeed > 2) {
                    mTaiseiaFanSpeed = 2
                    mTaiseiaFanTwoBtn.isChecked = true
                }
            }
        })
        // Heat shows temperature and all five fan buttons; the stored fan speed is kept as it is.
        mTaiseiaModeHeat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {

                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> mTaiseiaModeAuto.isChecked = false
                }
                mTaiseiaCurMode = 4
                mTaiseiaModeHeat.isChecked = true
                mTaiseiaTempBlock.visibility = View.VISIBLE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.visibility = View.VISIBLE
                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE
                mTaiseiaFanThreeBtn.visibility = View.VISIBLE
                mTaiseiaFanFourBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = true
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true
            }
        })
        // Each fan button writes its speed only when the click leaves it checked, so a click that
        // unchecks it leaves mTaiseiaFanSpeed unchanged.
        mTaiseiaFanAutoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanAutoBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x00
                }
            }
        })
        mTaiseiaFanOneBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanOneBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x01
                }
            }
        })
        mTaiseiaFanTwoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanTwoBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x02
                }
            }
        })
        mTaiseiaFanThreeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanThreeBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x03
                }
            }
        })
        mTaiseiaFanFourBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanFourBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x04
                }
            }
        })

        // The label shows progress + 16 degrees, formatted for the selected device's unit by
        // UIHelper.getDegreeWithCurrentMeasurementUnit. It indexes the device list with the
        // current device position.
        mTaiseiaTempSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar : SeekBar, progress : Int, fromUser : Boolean) {
                val selectedDevice = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // seek bar progress 0 stands for 16 degrees
                val degree = (seekBar.progress + 16).toString()

                mTaiseiaTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(selectedDevice, degree , resources)
            }

            override fun onStartTrackingTouch(seekBar : SeekBar?) {}
            override fun onStopTrackingTouch(seekBar : SeekBar) {}
        })
    }

    /**
     * Wires the four thermostat mode toggles as a mutually exclusive set and keeps the setpoint
     * labels up to date. actionSelectedByType and actionSelectedByGroupType read the resulting
     * mThermoCurMode and progress values.
     */
    private fun setupThermoData(){
        // Auto shows both bars, sets their ranges for the global unit and refreshes both labels
        // from the current progress.
        mThermoModeAuto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    1 -> mThermoModeCool.isChecked = false
                    2 -> mThermoModeHeat.isChecked = false
                    3 -> mThermoModeAway.isChecked = false
                }
                mThermoCurMode = 0
                mThermoModeAuto.isChecked = true
                mThermoCoolTempBlock.visibility  = View.VISIBLE
                mThermoHeatTempBlock.visibility  = View.VISIBLE

                // Fahrenheit labels are progress plus 53 for cool and 49 for heat; Celsius labels
                // are progress plus 11 for cool and 9 for heat.
                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoHeatTempSeekbar.max = 21

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + resources.getString(R.string.v2_degree_c)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + resources.getString(R.string.v2_degree_c)
                }
            }
        })




        // Cool-only shows just the cool bar and hides the heat bar, so the builders leave the heat
        // field out.
        mThermoModeCool.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0 ->mThermoModeAuto.isChecked = false
                    2 ->mThermoModeHeat.isChecked = false
                    3 ->mThermoModeAway.isChecked = false
                }
                mThermoCurMode = 1
                mThermoModeCool.isChecked = true

                mThermoCoolTempBlock.visibility = View.VISIBLE
                mThermoHeatTempBlock.visibility = View.GONE

                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + resources.getString(R.string.v2_degree_c)
                }
            }
        })

        // Heat-only shows just the heat bar and hides the cool bar, so the builders leave the cool
        // field out.
        mThermoModeHeat.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0->mThermoModeAuto.isChecked = false
                    1->mThermoModeCool.isChecked = false
                    3->mThermoModeAway.isChecked = false
                }
                mThermoCurMode = 2
                mThermoModeHeat.isChecked = true

                mThermoHeatTempBlock.visibility = View.VISIBLE
                mThermoCoolTempBlock.visibility = View.GONE

                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoHeatTempSeekbar.max = 21
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + resources.getString(R.string.v2_degree_c)
                }
            }
        })

        // Away shows both bars, like auto, but records mode 3, which is sent as code 240.
        mThermoModeAway.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0->mThermoModeAuto.isChecked = false
                    1->mThermoModeCool.isChecked = false
                    2->mThermoModeHeat.isChecked = false
                }
                mThermoCurMode = 3
                mThermoModeAway.isChecked = true


                mThermoCoolTempBlock.visibility = View.VISIBLE
                mThermoHeatTempBlock.visibility = View.VISIBLE

                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoHeatTempSeekbar.max = 21

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + resources.getString(R.string.v2_degree_c)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + resources.getString(R.string.v2_degree_c)
                }

            }
        })

        // The cool bar's label adds the cool lower bound. In Fahrenheit that offset is passed to
        // UIHelper.getDegreeWithFahrenheit together with the raw progress.
        mThermoCoolTempSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_COOL)
                }else{
                    mThermoCoolTempText.text = (seekBar.progress + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + resources.getString(R.string.v2_degree_c)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // The heat bar is shared by thermostats and radiators, so its label uses the radiator
        // scale when the selected device or group type is a radiator, and the thermostat scale
        // otherwise.
        mThermoHeatTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if(mActionTypeSpinner.selectedItem == DEVICE_ACTION){
                    val selectedDevice = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                    // Device radiators in Celsius show 5 + progress / 2 through
                    // UIHelper.getDegreeWithCurrentMeasurementUnit, e.g. progress 33 gives 21.5.
                    // In Fahrenheit the radiator bound 41 is passed.
                    if(selectedDevice.type == "device_type.radiator"){
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            // Radiators step by half a degree starting at 5
                            mThermoHeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(selectedDevice, (5 + (seekBar.progress.toFloat()/2)).toString(), resources)
                        }

                    }else{
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                        }else{
                            mThermoHeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(selectedDevice, (seekBar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT).toString(), resources)
                        }
                    }

                }else{
                    // For groups, the radiator case is detected by comparing the group-type label
                    // with the radiator label.
                    if(mGroupTypeSpinner.selectedItem == getString(R.string.v2_de_type_radiator)){
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            mThermoHeatTempText.text = (5 + (seekBar.progress.toFloat()/2)).toString() + resources.getString(R.string.v2_degree_c)
                        }
                    }else{
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                        }else{
                            mThermoHeatTempText.text = (seekBar.progress + THERMOSTAT_LOWER_BOUND_C_HEAT).toString() + resources.getString(R.string.v2_degree_c)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * The Thermo15 labels follow the selected device's own tempFormat rather than the global unit,
     * and index the device list with the current device position.
     */
    private fun setupThermo15Data() {
        mThermo15CoolTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val device: Device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // A device reporting "F" adds the Fahrenheit cool bound; any other format adds the
                // Celsius bound 11.
                if (device.tempFormat.equals("F")) {
                    mThermo15CoolTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_COOL)
                }
                else { //C
                    mThermo15CoolTempText.text = (seekBar.progress + THERMOSTAT_LOWER_BOUND_C_COOL).toString() + resources.getString(R.string.v2_degree_c)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        mThermo15HeatTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The heat label uses the radiator scale when the selected device is a radiator,
                // and otherwise adds the thermostat heat bound.
                val device: Device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                if (device.tempFormat.equals("F")) {
                    if (device.type == "device_type.radiator") {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, RADIATOR_LOWER_BOUND_F)
                    } else {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                    }
                }
                else {
                    if (device.type == "device_type.radiator") {
                        // Celsius radiators show 5 + progress / 2 and other devices show 9 +
                        // progress, the same as THERMOSTAT_LOWER_BOUND_C_HEAT plus progress.
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (5 + (seekBar.progress/2f)).toString(), resources)
                    } else {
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

    /**
     * Inverse of mapSaturationValueToProgressLevel: level 8 gives 254 * 0.8 = 203.2, truncated to
     * 203. A round trip starting from 200 therefore ends at 203.
     */
    private fun mapProgressLevelToSaturationValue(progressLevel: Int) : Int {
        val maxSaturationValue = 254
        return (maxSaturationValue * (progressLevel/10f)).toInt()
    }
}
