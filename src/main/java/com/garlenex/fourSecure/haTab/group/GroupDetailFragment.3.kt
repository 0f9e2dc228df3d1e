package com.garlenex.fourSecure.haTab.group

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorPickerView

/**
 * Detail screen for one group. The group's type picks which control block is shown. Every slider
 * or mode change is written into mTagData and saved at once through mTagDB.updateTag, so the
 * stored tag always follows the controls.
 */
class GroupDetailFragment : PollingCommandFragment() {

    /**
     * Set only by newInstance. onCreateView reads it straight away, so the fragment must be
     * created through newInstance.
     */
    internal lateinit var mGroup: Group
    private lateinit var mTagDB: TagGroupsDatabaseHandler
    private var mAdapter: ListAdapter? = null


    private lateinit var mAddDeviceImageView: View
    private lateinit var mDeleteDeviceImageView: View
    private lateinit var mApplyBtn: ImageView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mListEmptyView: TextView

    private lateinit var mGlobalControlBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mHueBrightBlock: View //Hue brightness
    private lateinit var mLevelBlock: View
    private lateinit var mRadiatorBlock: View
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoCoolBlock: View
    private lateinit var mThermoHeatBlock: View

    private lateinit var mBrightnessTextView: TextView
    private lateinit var mHueBrightTextView: TextView
    private lateinit var mLevelTextView: TextView
    private lateinit var mRadiatorTextView: TextView
    private lateinit var mCoolTextView: TextView
    private lateinit var mHeatTextView: TextView

    private lateinit var mSelectBarBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View

    internal var mColorTextview: TextView? = null
    internal var mWhitesTextview: TextView? = null
    private var mPresetTextview: TextView? = null
    internal var mCurrentSelected: TextView? = null

    internal lateinit var mColorPickerView: ColorPickerView
    internal lateinit var mWhitesPickerView: ColorPickerView
    private var mActualColor: ImageView? = null
    internal lateinit var mBrightnessSeek: SeekBar
    /**
     * Last non-zero brightness position, updated when the user lets go of the bar and when the
     * group loads.
     */
    private var mBrightnessSeekLastPos: Int = 0
    private lateinit var mHueBrightSeek: SeekBar
    private var mHueBrightnessLastPos: Int = 0
    private lateinit var mLevelSeek: SeekBar
    internal lateinit var mRadiatorSeek: SeekBar
    internal lateinit var mCoolSeek: SeekBar
    internal lateinit var mHeatSeek: SeekBar

    /**
     * One of the THERMOSTAT_MODE_* values. It starts as AUTO before the stored mode is loaded.
     */
    internal var mThermoCurMode: Int = 0

    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton

    internal var mTagData: TagGroup? = null
    private var currentColorDrawable: GradientDrawable? = null

    /**
     * Read once when the fragment is built. A later change to GlobalInfo.sTempertureFormat does
     * not affect this instance, so the seek bar ranges and labels stay in the unit chosen here.
     */
    internal val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_group_detail, container, false)
        val context = context
        mTagDB = TagGroupsDatabaseHandler(context)

        mListEmptyView = view.findViewById<View>(R.id.list_empty) as TextView
        mAddDeviceImageView = view.findViewById(R.id.add_image_view)
        mAddDeviceImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addDevice()
            }
        })
        mDeleteDeviceImageView = view.findViewById(R.id.delete_image_view)
        mDeleteDeviceImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                deleteDevice()
            }
        })

        mGlobalControlBlock = view.findViewById(R.id.group_control);

        mBrightnessBlock = view.findViewById(R.id.brightness_block)
        mHueBrightBlock = view.findViewById(R.id.hue_bright_block)
        mHueBlock = view.findViewById(R.id.hue_block)
        mLevelBlock = view.findViewById(R.id.level_block)
        mRadiatorBlock = view.findViewById(R.id.radiator_heat_setpoint_block)
        mThermoModeBlock = view.findViewById(R.id.thermo_mode_block)
        mThermoCoolBlock = view.findViewById(R.id.thermo_cool_setpoint_block)
        mThermoHeatBlock = view.findViewById(R.id.thermo_heat_setpoint_block)

        mBrightnessSeek = view.findViewById(R.id.brightness_seekBar)
        mColorPickerView = view.findViewById<ColorPickerView>(R.id.colorPickerView)
        mWhitesPickerView = view.findViewById<ColorPickerView>(R.id.whitesPickerView)
        mColorTextview = view.findViewById(R.id.color_text_view)
        mWhitesTextview = view.findViewById(R.id.whites_text_view)
        mPresetTextview = view.findViewById(R.id.preset_text_view)
        mColorPresetBlock = view.findViewById(R.id.preset_block)
        mColorPickerBlock = view.findViewById(R.id.color_block)
        mWhitesPickerBlock = view.findViewById(R.id.whites_block)
        mActualColorBlock = view.findViewById(R.id.actualcolor_block)
        mSelectBarBlock = view.findViewById(R.id.selector_block)
        mActualColor = view.findViewById(R.id.light_color)

        mBrightnessSeek = view.findViewById(R.id.brightness_seekBar)
        // These listeners also fire when progress is set in code. They use the text views found
        // further down and dereference mTagData with !!. Progress must therefore not be set on any
        // bar until those views are assigned and initTagData has run.
        mBrightnessSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Zero is treated as invalid. The bar is disabled and a dialog is shown, but the
                // code falls through, so 0 is still shown and saved below.
                if (progress == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                // Progress is in steps of 10 percent; progress 7 shows "70%". The tag stores the
                // step (7), not the percent.
                val pvalue = progress * 10
                mBrightnessTextView.text = pvalue.toString() + "%"
                mTagData!!.setDimmer(progress.toString())

                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Only a non-zero position is kept, so this holds the last valid brightness.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress != 0) {
                    mBrightnessSeekLastPos = seekBar.progress
                }

            }
        })

        mHueBrightSeek = view.findViewById(R.id.hue_bright_seekBar)
        mHueBrightSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                if (progress == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                val pvalue = progress * 10
                mHueBrightTextView.text = pvalue.toString() + "%"
                mTagData!!.setHue_bright(progress.toString())
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress != 0) {
                    mHueBrightnessLastPos = seekBar.progress
                }

            }
        })

        mLevelSeek = view.findViewById(R.id.level_seekBar)

        //Display Actual color of the light.
        currentColorDrawable = mActualColor?.background as GradientDrawable?

        //================Color Selection===================
        mColorTextview!!.isSelected = true
        mCurrentSelected = mColorTextview
        initPresetColor(view)
        initColorPicker()
        initSelectorBar()

        //================Level===================
        mLevelSeek = view.findViewById(R.id.level_seekBar)
        mLevelSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                val value = progress * 10
                mLevelTextView.text = value.toString() + "%"
                mTagData!!.setShutter(progress.toString())
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        //================Radiator===================
        mRadiatorSeek = view.findViewById(R.id.radoator_heat_setpoint_seekBar)
        if (mIsTemperatureF) {
            mRadiatorSeek.max = EditActionFragment.RADIATOR_INTERVAL_F
        } else {
            // Celsius radiator works in half degrees: progress 0..50 maps to 5.0..30.0 °C through
            // progress / 2 + 5. For example, progress 31 shows 20.5 °C. The raw progress is what
            // gets stored.
            mRadiatorSeek.max = 50
        }
        mRadiatorSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mIsTemperatureF) {
                    // Fahrenheit uses whole degrees counted from the radiator lower bound.
                    val value = EditActionFragment.RADIATOR_LOWER_BOUND_F + progress
                    mRadiatorTextView.text = value.toString() + resources.getString(R.string.v2_degree_f)
                } else {
                    mRadiatorTextView.text = (progress.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c)
                }
                mTagData!!.setRadiator(progress.toString())
                mTagDB.updateTag(mTagData!!)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })


        //================ThermoCool===================
        mCoolSeek = view.findViewById(R.id.thermo_cool_setpoint_seekBar)
        if (mIsTemperatureF) {
            mCoolSeek.max = EditActionFragment.THERMOSTAT_INTERVAL_F
        } else {
            // Celsius cool range is progress 0..21 plus 11, which gives 11..32 °C in whole
            // degrees. The stored value is the raw progress, not degrees.
            mCoolSeek.max = 21
        }
        mCoolSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
                // In auto and away, heat progress may not exceed cool progress, so lowering cool
                // drags heat down with it. In Celsius the offsets differ (cool 11, heat 9), so
                // equal progress still puts cool 2 °C above heat. For example, progress 10 shows
                // cool 21 °C and heat 19 °C. Setting mHeatSeek here fires its listener, but the
                // check there is false because i equals cool, so the two bars do not loop.
                if ((mThermoCurMode == THERMOSTAT_MODE_AUTO || mThermoCurMode == THERMOSTAT_MODE_AWAY) && i < mHeatSeek.progress) {
                    mHeatSeek.progress = i
                }

                val value: Int
                if (mIsTemperatureF) {
                    value = EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL + i
                } else {
                    value = 11 + i
                }

                mCoolTextView.text = if (mIsTemperatureF) value.toString() + resources.getString(R.string.v2_degree_f) else value.toString() + resources.getString(R.string.v2_degree_c)
                // Away keeps its own pair of setpoints. Auto, cool and heat all share
                // thermostat_cool and thermostat_heat.
                if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    mTagData!!.thermostat_cool_away = i.toString()
                } else {
                    mTagData!!.thermostat_cool = i.toString()
                }
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        //================ThermoHeat===================
        mHeatSeek = view.findViewById(R.id.thermo_heat_setpoint_seekBar)
        if (mIsTemperatureF) {
            mHeatSeek.max = EditActionFragment.THERMOSTAT_INTERVAL_F
        } else {
            // Celsius heat range is progress 0..21 plus 9, which gives 9..30 °C.
            mHeatSeek.max = 21
        }
        mHeatSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
                // The mirror of the cool rule: raising heat above cool pushes cool up to the same
                // progress.
                if ((mThermoCurMode == THERMOSTAT_MODE_AUTO || mThermoCurMode == THERMOSTAT_MODE_AWAY) && i > mCoolSeek.progress) {
                    mCoolSeek.progress = i
                }

                val value: Int
                if (mIsTemperatureF) {
                    value = EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT + i
                } else {
                    value = 9 + i
                }

                mHeatTextView.text = if (mIsTemperatureF) value.toString() + resources.getString(R.string.v2_degree_f) else value.toString() + resources.getString(R.string.v2_degree_c)
                if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    mTagData!!.thermostat_heat_away = i.toString()
                } else {
                    mTagData!!.thermostat_heat = i.toString()
                }
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        //================ThermoMode===================
        mThermoModeAuto = view.findViewById(R.id.thermo_auto)
        mThermoModeCool = view.findViewById(R.id.thermo_cool)
        mThermoModeHeat = view.findViewById(R.id.thermo_heat)
        mThermoModeAway = view.findViewById(R.id.thermo_away)
        mThermoModeAuto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only the previously active toggle is cleared. The others are assumed to be
                // unchecked already.
                if (mThermoCurMode == THERMOSTAT_MODE_COOL) {
                    mThermoModeCool.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_HEAT) {
                    mThermoModeHeat.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    mThermoModeAway.isChecked = false
                }
                mThermoCurMode = THERMOSTAT_MODE_AUTO
                // Stored mode codes are the strings "0".."3", in the same order as the
                // THERMOSTAT_MODE_* constants, and they are parsed back in the thermostat branch
                // below.
                mTagData!!.setThermostat_mode(0.toString())

                // Clicking a ToggleButton flips its own state, so clicking the active mode again
                // would uncheck it. Forcing it on makes the four toggles act as a single choice.
                mThermoModeAuto.isChecked = true
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE

                // These assignments fire the listeners, and mThermoCurMode is already AUTO, so the
                // values are written back to the non-away fields. In auto the listeners keep heat
                // at or below cool: if the stored heat is higher, cool is raised to match.
                mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool)
                mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat)
                //Cool Limit should be higher than Heat Limit
                if (mCoolSeek.progress < mHeatSeek.progress) {
                    mHeatSeek.progress = mCoolSeek.progress
                    mTagData!!.thermostat_heat = mHeatSeek.progress.toString()
                }
                if (mIsTemperatureF) {
                    mCoolTextView.text = (mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                    mHeatTextView.text = (mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                } else {
                    mCoolTextView.text = (mCoolSeek.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                    mHeatTextView.text = (mHeatSeek.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                }

                mTagDB.updateTag(mTagData!!)
            }
        })

        mThermoModeCool.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mThermoCurMode == THERMOSTAT_MODE_AUTO) {
                    mThermoModeAuto.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_HEAT) {
                    mThermoModeHeat.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    mThermoModeAway.isChecked = false
                }
                mThermoCurMode = THERMOSTAT_MODE_COOL
                mTagData!!.setThermostat_mode(1.toString())

                mThermoModeCool.isChecked = true
                mThermoCoolBlock.visibility = View.VISIBLE
                // The heat block is hidden in cool mode, but both bars are still loaded so the
                // other setpoint is kept if the mode changes back.
                mThermoHeatBlock.visibility = View.GONE

                mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool)
                mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat)
                if (mIsTemperatureF) {
                    mCoolTextView.text = (mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                } else {
                    mCoolTextView.text = (mCoolSeek.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                }
                mTagDB.updateTag(mTagData!!)
            }
        })

        mThermoModeHeat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mThermoCurMode == THERMOSTAT_MODE_AUTO) {
                    mThermoModeAuto.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_COOL) {
                    mThermoModeCool.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    mThermoModeAway.isChecked = false

                }
                mThermoCurMode = THERMOSTAT_MODE_HEAT
                mTagData!!.setThermostat_mode(2.toString())

                mThermoModeHeat.isChecked = true
                mThermoCoolBlock.visibility = View.GONE
                mThermoHeatBlock.visibility = View.VISIBLE

                mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool)
                mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat)
                if (mIsTemperatureF) {

                    mHeatTextView.text = (mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                } else {
                    mHeatTextView.text = (mHeatSeek.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                }
                mTagDB.updateTag(mTagData!!)
            }
        })

        mThermoModeAway.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mThermoCurMode == THERMOSTAT_MODE_AUTO) {
                    mThermoModeAuto.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_COOL) {
                    mThermoModeCool.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_HEAT) {
                    mThermoModeHeat.isChecked = false
                }
                // The mode must change before the bars are loaded from the away fields. If it
                // changed after, the listeners would write the away values into thermostat_cool
                // and thermostat_heat.
                mThermoCurMode = THERMOSTAT_MODE_AWAY
                mTagData!!.setThermostat_mode(3.toString())

                mThermoModeAway.isChecked = true
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE

                mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool_away)
                mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat_away)
                //Cool Limit should be higher than Heat Limit
                if (mCoolSeek.progress < mHeatSeek.progress) {
                    mHeatSeek.progress = mCoolSeek.progress
                    mTagData!!.thermostat_heat_away = mHeatSeek.progress.toString()
                }
                if (mIsTemperatureF) {
                    mCoolTextView.text = (mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                    mHeatTextView.text = (mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)

                } else {
                    mCoolTextView.text = (mCoolSeek.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                    mHeatTextView.text = (mHeatSeek.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                }
                mTagDB.updateTag(mTagData!!)
            }
        })
        mBrightnessTextView = view.findViewById(R.id.brightness_value)
        mHueBrightTextView = view.findViewById(R.id.hue_bright_value)
        mLevelTextView = view.findViewById(R.id.level_value)
        mRadiatorTextView = view.findViewById(R.id.radiator_heat_setpoint_value)
        mCoolTextView = view.findViewById(R.id.thermo_cool_setpoint_value)
        mHeatTextView = view.findViewById(R.id.thermo_heat_setpoint_value)

        mApplyBtn = view.findViewById(R.id.group_apply_image_view)
        // Hue groups show the apply button dimmed to half opacity and cannot press it.
        if (mGroup.getMType() == "hue") {
            mApplyBtn.alpha = 0.5f
            mApplyBtn.isEnabled = false
        }
        mApplyBtn.setOnClickListener(ApplyClickListener(this))
        // Must run before the per-type block below. That block sets seek bar progress, which fires
        // the listeners that dereference mTagData with !!.
        initTagData()
        // Hide every block first, then show only the ones for this group type. A type not listed
        // below leaves all control blocks hidden.
        mGlobalControlBlock.visibility = View.GONE;
        mBrightnessBlock.visibility = View.GONE
        mHueBrightBlock.visibility = View.GONE
        mSelectBarBlock.visibility = View.GONE
        mHueBlock.visibility = View.GONE
        mLevelBlock.visibility = View.GONE
        mRadiatorBlock.visibility = View.GONE
        mThermoModeBlock.visibility = View.GONE
        mThermoCoolBlock.visibility = View.GONE
        mThermoHeatBlock.visibility = View.GONE

        when (mGroup.getMType()) {
            "hue" -> {
                mSelectBarBlock.visibility = View.VISIBLE;
                mGlobalControlBlock.visibility = View.VISIBLE;
                mHueBrightBlock.visibility = View.VISIBLE
                mHueBlock.visibility = View.VISIBLE
                // Integer.parseInt throws NumberFormatException if the stored value is empty or
                // not a whole number.
                mHueBrightSeek.progress = Integer.parseInt(mTagData!!.hue_bright)
                mHueBrightTextView.text = (mHueBrightSeek.progress * 10).toString() + "%"
                mHueBrightnessLastPos = mHueBrightSeek.progress


            }
            "shutter" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mLevelBlock.visibility = View.VISIBLE
                mLevelSeek.progress = Integer.parseInt(mTagData!!.shutter)
            }
            "dimmer" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mBrightnessBlock.visibility = View.VISIBLE
                mBrightnessSeek.progress = Integer.parseInt(mTagData!!.dimmer)
                mBrightnessSeekLastPos = mBrightnessSeek.progress
            }
            "thermostat" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mThermoModeBlock.visibility = View.VISIBLE
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE
                // For a mode string other than "0".."3" no branch runs. mThermoCurMode keeps its
                // current value, no toggle is checked, and the bars keep their current positions.
                when (mTagData!!.thermostat_mode) {
                    "0" -> {
                        // The mode is set before the progress assignments so that the listeners
                        // they fire write to the matching fields.
                        mThermoCurMode = THERMOSTAT_MODE_AUTO;
                        mThermoModeAuto.isChecked = true;
                        mThermoModeCool.isChecked = false;
                        mThermoModeHeat.isChecked = false;
                        mThermoModeAway.isChecked = false;
                        mThermoCoolBlock.visibility = View.VISIBLE;
                        mThermoHeatBlock.visibility = View.VISIBLE;
                        mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool)
                        mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat)
                    }
                    "1" -> {
                        mThermoCurMode = THERMOSTAT_MODE_COOL;
                        mThermoModeAuto.isChecked = false;
                        mThermoModeCool.isChecked = true;
                        mThermoModeHeat.isChecked = false;
                        mThermoModeAway.isChecked = false;
                        mThermoCoolBlock.visibility = View.VISIBLE;
                        mThermoHeatBlock.visibility = View.GONE;
                        mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool)
                        mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat)
                    }
                    "2" -> {
                        mThermoCurMode = THERMOSTAT_MODE_HEAT;
                        mThermoModeAuto.isChecked = false;
                        mThermoModeCool.isChecked = false;
                        mThermoModeHeat.isChecked = true;
                        mThermoModeAway.isChecked = false;
                        mThermoCoolBlock.visibility = View.GONE;
                        mThermoHeatBlock.visibility = View.VISIBLE;
                        mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool)
                        mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat)
                    }
                    "3" -> {
                        mThermoCurMode = THERMOSTAT_MODE_AWAY;

                        mThermoModeAuto.isChecked = false;
                        mThermoModeCool.isChecked = false;
                        mThermoModeHeat.isChecked = false;
                        mThermoModeAway.isChecked = true;

                        mThermoCoolBlock.visibility = View.VISIBLE;
                        mThermoHeatBlock.visibility = View.VISIBLE;
                        mCoolSeek.progress = Integer.parseInt(mTagData!!.thermostat_cool_away)
                        mHeatSeek.progress = Integer.parseInt(mTagData!!.thermostat_heat_away)
                    }
                }
                // Labels are written here because a listener does not run when progress is set to
                // the value the bar already has.
                if (mIsTemperatureF) {
                    val coolPos = mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL
                    val heatPos = mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT
                    mCoolTextView.text = (coolPos.toString() + resources.getString(R.string.v2_degree_f))
                    mHeatTextView.text = (heatPos.toString() + resources.getString(R.string.v2_degree_f))

                } else {
                    mCoolTextView.text = ((11 + mCoolSeek.progress).toString() + resources.getString(R.string.v2_degree_c))
                    mHeatTextView.text = ((9 + mHeatSeek.progress).toString() + resources.getString(R.string.v2_degree_c))
                }

            }
            "radiator" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mRadiatorBlock.visibility = View.VISIBLE
                mRadiatorSeek.progress = Integer.parseInt(mTagData!!.radiator)
                if (mIsTemperatureF) {
                    val value = EditActionFragment.RADIATOR_LOWER_BOUND_F + mRadiatorSeek.progress
                    mRadiatorTextView.text = (value.toString() + resources.getString(R.string.v2_degree_f))
                } else {
                    mRadiatorTextView.text = ((mRadiatorSeek.progress.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c))
                }
            }
        }

        // On every device update the list is reloaded for this group. The callback dereferences
        // mAdapter with !!, and mAdapter is assigned further down.
        setMDevicesCenterListener(object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                val list = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.getMId())
                mAdapter!!.setDevices(list)
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        })
        //=======================================================
        val groupType = mGroup.getMType()

        val deviceList = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.getMId())
        mAdapter = ListAdapter(groupType, deviceList, this)
        mRecyclerView = view.findViewById(com.sonisafe.nt.R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        return view
    }

    /**
     * Mode values match the stored codes "0".."3" and the order of the thermostat branches in
     * onCreateView.
     */
    companion object {

        val THERMOSTAT_MODE_AUTO = 0
        val THERMOSTAT_MODE_COOL = 1
        val THERMOSTAT_MODE_HEAT = 2
        val THERMOSTAT_MODE_AWAY = 3

        /**
         * The group is passed by setting the field directly; it is not placed in the fragment
         * arguments.
         */
        fun newInstance(group: Group): GroupDetailFragment {
            val fragment = GroupDetailFragment()
            fragment.mGroup = group
            return fragment
        }
    }

}
