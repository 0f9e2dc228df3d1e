/*
 * Shows one device group and lets the user set that group's saved control values and browse its
 * member devices. onCreateView reads the Group from the arguments and opens the tag database. It
 * attaches listeners, then loads or creates the group's TagGroup record, and finally shows and
 * restores only the control blocks that match the group type. Every slider, toggle, preset and
 * picker writes its new value into mTagData and saves the whole record through updateTag at once.
 * The device list is built from DevicesCenter and refreshed through mDevicesCenterListener, which
 * onResume registers with a data request. The apply button hands the fragment itself to
 * GroupDetailSendClickListener.
 */
package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Point
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * mDevicesCenterListener, mDialogs, startNewActivity and clearCommandSentDialog are used here but
 * not declared in this class, so they come from its base types. The fragment also passes itself to
 * DevicesCenter as the requesting command fragment.
 */
class GroupDetailFragment : PollingCommandFragment() {

    /**
     * Read from the arguments that newInstance sets, first thing in onCreateView, so the fragment
     * must be created through newInstance.
     */
    internal lateinit var mGroup: Group
    /**
     * Opened in onCreateView with the fragment's context. Every control listener saves the whole
     * mTagData record through updateTag, so edits persist immediately and there is no separate
     * save step.
     */
    private lateinit var mTagDB: TagGroupsDatabaseHandler
    /**
     * Created at the end of onCreateView. onResume and the data listener dereference it with !!,
     * relying on onCreateView having run first.
     */
    private var mAdapter: ListAdapter? = null


    /**
     * Tapping these opens GroupAddDeviceActivity or GroupDeleteDeviceActivity through addDevice
     * and deleteDevice.
     */
    private lateinit var mAddDeviceImageView: View
    private lateinit var mDeleteDeviceImageView: View
    private lateinit var mApplyBtn: ImageView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mListEmptyView: TextView

    /**
     * onCreateView hides all of these blocks and then shows only those that match mGroup.mType.
     * mThermoCoolBlock and mThermoHeatBlock are shown or hidden again whenever the thermostat mode
     * changes.
     */
    private lateinit var mGlobalControlBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mHueBrightBlock: View //Hue brightness
    private lateinit var mLevelBlock: View
    private lateinit var mRadiatorBlock: View
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoCoolBlock: View
    private lateinit var mThermoHeatBlock: View

    /**
     * Value labels for the sliders. The slider listeners write to them, and setting a progress
     * fires its listener. Any code that sets a progress must therefore run after these are bound
     * in onCreateView.
     */
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mHueBrightTextView: TextView
    private lateinit var mLevelTextView: TextView
    private lateinit var mRadiatorTextView: TextView
    private lateinit var mCoolTextView: TextView
    private lateinit var mHeatTextView: TextView

    /**
     * Hue colour panels. The selector bar switches between the colour wheel, the whites wheel and
     * the preset grid, and every switch hides mActualColorBlock.
     */
    private lateinit var mSelectBarBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View

    /**
     * Tabs of the selector bar. mCurrentSelected points at the active tab and is compared by
     * identity in updateColorPicker and saveHueData, so it should hold one of these three views.
     */
    internal var mColorTextview: TextView? = null
    internal var mWhitesTextview: TextView? = null
    private var mPresetTextview: TextView? = null
    internal var mCurrentSelected: TextView? = null

    internal lateinit var mColorPickerView: ColorPickerView
    internal lateinit var mWhitesPickerView: ColorPickerView
    private var mActualColor: ImageView? = null
    internal lateinit var mBrightnessSeek: SeekBar
    /**
     * Last non-zero brightness position, seeded when the page loads and updated when a drag ends
     * away from zero. The zero-level dialog moves the slider back here. Example: release at 6,
     * then drag to 0 and release; the dialog restores 6.
     */
    private var mBrightnessSeekLastPos: Int = 0
    internal lateinit var mHueBrightSeek: SeekBar
    private var mHueBrightnessLastPos: Int = 0
    internal lateinit var mLevelSeek: SeekBar
    internal lateinit var mRadiatorSeek: SeekBar
    internal lateinit var mCoolSeek: SeekBar
    internal lateinit var mHeatSeek: SeekBar

    /**
     * Holds one of the THERMOSTAT_MODE_ constants. The cool and heat listeners read it to decide
     * whether to clamp against each other and whether to write the away pair or the normal pair of
     * set points.
     */
    internal var mThermoCurMode: Int = 0

    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton

    /**
     * Saved control state for this group, loaded or created in initTagData. Values are stored as
     * strings of slider positions, not of displayed units. For example, a brightness shown as 70%
     * is saved as "7".
     */
    internal var mTagData: TagGroup? = null
    /**
     * Background of the light_color view, tinted to preview the chosen colour. The picker
     * listeners skip their colour updates while it is null, which happens when that view or its
     * background is absent.
     */
    private var currentColorDrawable: GradientDrawable? = null

    /**
     * Read once, when the fragment object is built. It chooses the Fahrenheit spans from
     * EditActionFragment or the fixed Celsius spans for the radiator, cool and heat sliders.
     */
    internal val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
    private var mFirstTouch: Boolean = false
    private var mSaturationBlock: View? = null
    private var mSaturationSeek: SeekBar? = null

    /**
     * Red, green and blue of the last whites-wheel pick or of preset 8 or 9. saveHueData converts
     * only these channels into a colour temperature, so picks on the colour wheel do not change
     * them.
     */
    internal var mLastColorRGB = IntArray(3)
    private var mSaturationTextView: TextView? = null
    lateinit var mHueSeek: SeekBar
    /**
     * Last chosen ARGB colour, where 0 means nothing is picked. Each tab switch resets it to 0,
     * and the apply button is brightened only after it becomes non-zero.
     */
    private var mLastColor: Int = 0
    private lateinit var mLastPoint: Point

    /**
     * The nine preset buttons share presetColorBtnListener. While preset 8 or 9 is selected,
     * saveHueData stores a colour temperature instead of hue and saturation.
     */
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    internal lateinit var mPresetColor8: Button
    internal lateinit var mPresetColor9: Button

    /**
     * Matches the clicked view id to a preset, marks only that preset as selected, tints the
     * preview and records mLastColor. Only presets 8 and 9 also fill mLastColorRGB, because
     * saveHueData turns those two into a temperature from the RGB channels rather than from
     * mLastColor.
     */
    private val presetColorBtnListener = View.OnClickListener { v ->
        val i: Int = v.id
        if (i == R.id.color_preset_1) {
            updatePresetColorChecked(mPresetColor1)
            currentColorDrawable!!.setColor(Color.parseColor("#d900ff"))
            mLastColor = Color.parseColor("#d900ff")
        } else if (i == R.id.color_preset_2) {
            updatePresetColorChecked(mPresetColor2)
            currentColorDrawable!!.setColor(Color.parseColor("#ff0080"))
            mLastColor = Color.parseColor("#ff0080")
        } else if (i == R.id.color_preset_3) {
            updatePresetColorChecked(mPresetColor3)
            currentColorDrawable!!.setColor(Color.parseColor("#ff6a00"))
            mLastColor = Color.parseColor("#ff6a00")
        } else if (i == R.id.color_preset_4) {
            updatePresetColorChecked(mPresetColor4)
            currentColorDrawable!!.setColor(Color.parseColor("#fff700"))
            mLastColor = Color.parseColor("#fff700")
        } else if (i == R.id.color_preset_5) {
            updatePresetColorChecked(mPresetColor5)
            currentColorDrawable!!.setColor(Color.parseColor("#26ff00"))
            mLastColor = Color.parseColor("#26ff00")
        } else if (i == R.id.color_preset_6) {
            updatePresetColorChecked(mPresetColor6)
            currentColorDrawable!!.setColor(Color.parseColor("#0d00ff"))
            mLastColor = Color.parseColor("#0d00ff")
        } else if (i == R.id.color_preset_7) {
            updatePresetColorChecked(mPresetColor7)
            currentColorDrawable!!.setColor(Color.parseColor("#00f7ff"))
            mLastColor = Color.parseColor("#00f7ff")
        } else if (i == R.id.color_preset_8) {
            updatePresetColorChecked(mPresetColor8)
            currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
            mLastColor = Color.parseColor("#fcecdc")
            mLastColorRGB[0] = Color.red(mLastColor)
            mLastColorRGB[1] = Color.green(mLastColor)
            mLastColorRGB[2] = Color.blue(mLastColor)
        } else if (i == R.id.color_preset_9) {
            updatePresetColorChecked(mPresetColor9)
            currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
            mLastColor = Color.parseColor("#f1a253")
            mLastColorRGB[0] = Color.red(mLastColor)
            mLastColorRGB[1] = Color.green(mLastColor)
            mLastColorRGB[2] = Color.blue(mLastColor)
        }

        // Every preset colour here is fully opaque, so a recognised click leaves mLastColor
        // non-zero and turns the apply button fully on. A click on an unknown id keeps the
        // previous colour.
        if (mLastColor != 0) {
            mApplyBtn.alpha = 1.0f
            mApplyBtn.isEnabled = true
        }
        // Saves at once. The selection state of presets 8 and 9, set just above, decides which
        // form saveHueData writes.
        saveHueData()
    }

    /**
     * The order of steps matters. The arguments and tag database come first, then all listeners
     * are attached and the value labels bound. After that initTagData loads the record, and only
     * then are slider positions restored, because each progress assignment fires its listener,
     * which writes to the labels and to mTagData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment was not created through newInstance, because arguments is
        // asserted non-null and the value is cast to Group.
        mGroup = arguments!!.getSerializable(ARG_GROUP) as Group

        val view = inflater.inflate(R.layout.fragment_group_detail, container, false)
        val context = context
        // A new handler is created each time the view is built, using the fragment's current
        // context.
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
        // Every change fires this listener, including programmatic ones. The slider shows its
        // position times ten as a percentage, so position 7 reads 70% and is stored as "7" in
        // dimmer.
        mBrightnessSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Zero is refused: the bar is disabled and a modal dialog offers to restore the
                // last non-zero level. The zero is still written below and stays saved until that
                // restore writes the old value back.
                if (progress == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                val pvalue = progress * 10
                mBrightnessTextView.text = pvalue.toString() + "%"
                mTagData!!.setDimmer(progress.toString())

                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Only a release at a non-zero position moves the restore point, so dragging to zero
            // keeps the earlier value.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress != 0) {
                    mBrightnessSeekLastPos = seekBar.progress
                }

            }
        })

        mHueBrightSeek = view.findViewById(R.id.hue_bright_seekBar)
        // Same zero rule as the dimmer slider, applied to the hue brightness stored in hue_bright
        // and to its own restore point.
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
        // The colour tab starts out selected. mCurrentSelected must be set before any picker
        // callback can reach saveHueData, which compares against it.
        mCurrentSelected = mColorTextview
        // Must run before initColorPicker. The picker callbacks call saveHueData, which reads the
        // selection of presets 8 and 9 from these lateinit buttons.
        initPresetColor(view)
        initColorPicker()
        // Attaches the tab click handlers; until a tab is clicked, the panels keep the visibility
        // they have in the layout.
        initSelectorBar()

        //================Level===================
        mLevelSeek = view.findViewById(R.id.level_seekBar)
        // Shutter level: the label shows the position times ten as a percentage, and shutter
        // stores the raw position. Unlike the brightness sliders, this one has no zero check.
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
        // Fahrenheit uses the span defined in EditActionFragment. Celsius uses 50 half-degree
        // steps.
        if (mIsTemperatureF) {
            mRadiatorSeek.max = EditActionFragment.RADIATOR_INTERVAL_F
        } else {
            mRadiatorSeek.max = 50
        }
        mRadiatorSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mIsTemperatureF) {
                    val value = EditActionFragment.RADIATOR_LOWER_BOUND_F + progress
                    mRadiatorTextView.text = value.toString() + resources.getString(R.string.v2_degree_f)
                } else {
                    // Each Celsius step is half a degree above 5. Position 0 shows 5.0, position
                    // 50 shows 30.0, and position 33 shows 16.5 + 5 = 21.5.
                    mRadiatorTextView.text = (progress.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c)
                }
                // Stores the slider position, not the temperature, so the shown value is
                // recomputed from the position on load.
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
            mCoolSeek.max = 21
        }
        mCoolSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
                // In auto and away the cool position may not drop below the heat position; a lower
                // cool position drags heat down to match. Setting mHeatSeek fires the heat
                // listener, but at equal positions its own clamp does not trigger, so the two
                // listeners do not loop.
                if ((mThermoCurMode == THERMOSTAT_MODE_AUTO || mThermoCurMode == THERMOSTAT_MODE_AWAY) && i < mHeatSeek.progress) {
                    mHeatSeek.progress = i
                }

                val value: Int
                if (mIsTemperatureF) {
                    value = EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL + i
                } else {
                    // Celsius cool shows 11 plus the position, 11 to 32 with max 21. Heat shows 9
                    // plus its position, so equal positions still leave cool two degrees higher:
                    // both at 5 give 16 and 14.
                    value = 11 + i
                }

                mCoolTextView.text = if (mIsTemperatureF) value.toString() + resources.getString(R.string.v2_degree_f) else value.toString() + resources.getString(R.string.v2_degree_c)
                // Away keeps its own pair of set points. mThermoCurMode must therefore be set
                // before any programmatic progress change, or the value lands in the wrong field.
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
            mHeatSeek.max = 21
        }
        mHeatSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
                // Mirror of the cool clamp: in auto and away, raising heat above cool pushes cool
                // up to the same position.
                if ((mThermoCurMode == THERMOSTAT_MODE_AUTO || mThermoCurMode == THERMOSTAT_MODE_AWAY) && i > mCoolSeek.progress) {
                    mCoolSeek.progress = i
                }

                val value: Int
                if (mIsTemperatureF) {
                    value = EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT + i
                } else {
                    // Celsius heat shows 9 plus the position, 9 to 30 with max 21.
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
        // The four toggles are kept as a radio group by hand. Each click unchecks only the button
        // of the current mode, checks itself and updates mThermoCurMode, so mThermoCurMode must
        // always match the checked toggle.
        mThermoModeCool = view.findViewById(R.id.thermo_cool)
        mThermoModeHeat = view.findViewById(R.id.thermo_heat)
        mThermoModeAway = view.findViewById(R.id.thermo_away)
        mThermoModeAuto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mThermoCurMode == THERMOSTAT_MODE_COOL) {
                    mThermoModeCool.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_HEAT) {
                    mThermoModeHeat.isChecked = false
                } else if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    mThermoModeAway.isChecked = false
                }
                // The mode is switched before the slider positions are loaded. The cool and heat
                // listeners fired by those assignments then clamp and store under auto rules, into
                // the normal pair.
                mThermoCurMode = THERMOSTAT_MODE_AUTO
                // Stored as "0". The strings "0" to "3" match the THERMOSTAT_MODE_ constants and
                // are read back by the when block further down.
                mTagData!!.setThermostat_mode(0.toString())

                mThermoModeAuto.isChecked = true
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE

                // Parses the stored positions. A value that is not an integer string makes
                // parseInt throw NumberFormatException.
                val coolValue = Integer.parseInt(mTagData!!.thermostat_cool)
                val heatValue = Integer.parseInt(mTagData!!.thermostat_heat)
                mCoolSeek.progress = coolValue
                mHeatSeek.progress = heatValue
                //Cool Limit should be higher than Heat Limit
                if (mCoolSeek.progress < mHeatSeek.progress) {
                    // Cool is assigned first, so its listener compared against the old heat
                    // position; this check applies the rule to the freshly loaded heat. Example:
                    // stored cool 4 and heat 9 end as heat 4, saved as "4".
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

                // Saves the record again, including any values the listeners wrote while the
                // positions were loading.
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
                // Cool mode shows only the cool block. The heat slider is still set from the
                // stored value but stays hidden.
                mThermoHeatBlock.visibility = View.GONE

                // Cool mode has no clamp, so both stored positions are shown as they are.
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
                // Heat mode shows only the heat block. The cool slider is still loaded from the
                // stored cool value, and only the heat label is refreshed.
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
                mThermoCurMode = THERMOSTAT_MODE_AWAY
                // Stored as "3". Away loads the separate away pair, so the normal cool and heat
                // values stay untouched.
                mTagData!!.setThermostat_mode(3.toString())

                mThermoModeAway.isChecked = true
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE

                val coolAwayValue = Integer.parseInt(mTagData!!.thermostat_cool_away)
                val heatAwayValue = Integer.parseInt(mTagData!!.thermostat_heat_away)
                mCoolSeek.progress = coolAwayValue
                mHeatSeek.progress = heatAwayValue
                //Cool Limit should be higher than Heat Limit
                if (mCoolSeek.progress < mHeatSeek.progress) {
                    // Same reapplied clamp as in auto mode, but the corrected heat position is
                    // written to thermostat_heat_away.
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
        // Bound after the listeners are set up and before initTagData and the progress restore
        // below, which both depend on these labels existing.
        mBrightnessTextView = view.findViewById(R.id.brightness_value)
        mHueBrightTextView = view.findViewById(R.id.hue_bright_value)
        mLevelTextView = view.findViewById(R.id.level_value)
        mRadiatorTextView = view.findViewById(R.id.radiator_heat_setpoint_value)
        mCoolTextView = view.findViewById(R.id.thermo_cool_setpoint_value)
        mHeatTextView = view.findViewById(R.id.thermo_heat_setpoint_value)

        mApplyBtn = view.findViewById(R.id.group_apply_image_view)
        // Hue groups start with the apply button dimmed and disabled. A colour pick or preset
        // click turns it back on.
        if (mGroup.mType == "hue") {
            mApplyBtn.alpha = 0.5f
            mApplyBtn.isEnabled = false
        }
        // The send listener is given the fragment itself.
        mApplyBtn.setOnClickListener(GroupDetailSendClickListener(this))
        // Must come before the when block, which dereferences mTagData with !!, and before any
        // progress assignment fires a listener.
        initTagData()
        // Resets every control block, then reveals only those for the group type. A type outside
        // the five handled below leaves only the device list.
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

        when (mGroup.mType) {
            "hue" -> {
                mSelectBarBlock.visibility = View.VISIBLE;
                mGlobalControlBlock.visibility = View.VISIBLE;
                mHueBrightBlock.visibility = View.VISIBLE
                mHueBlock.visibility = View.VISIBLE
                // Setting the position fires the hue brightness listener, which saves the same
                // value again. A stored "0" would open the zero-level dialog as soon as the page
                // opens.
                mHueBrightSeek.progress = Integer.parseInt(mTagData!!.hue_bright)
                mHueBrightTextView.text = (mHueBrightSeek.progress * 10).toString() + "%"
                // Seeds the restore point used by the zero-level dialog.
                mHueBrightnessLastPos = mHueBrightSeek.progress


            }
            "shutter" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mLevelBlock.visibility = View.VISIBLE
                // Shutter position restored; the listener saves it again unchanged.
                mLevelSeek.progress = Integer.parseInt(mTagData!!.shutter)
                mLevelTextView.text = (mLevelSeek.progress * 10).toString() + "%"
            }
            "dimmer" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mBrightnessBlock.visibility = View.VISIBLE
                mBrightnessSeek.progress = Integer.parseInt(mTagData!!.dimmer)
                mBrightnessTextView.text = (mBrightnessSeek.progress * 10).toString() + "%"
                // Seeds the dimmer restore point. A stored "0" would open the zero-level dialog on
                // load, just as for hue.
                mBrightnessSeekLastPos = mBrightnessSeek.progress
            }
            "thermostat" -> {
                mGlobalControlBlock.visibility = View.VISIBLE;
                mThermoModeBlock.visibility = View.VISIBLE
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE
                // The stored mode picks which toggle is checked, which set-point blocks show and
                // which pair of values loads. A mode string other than "0" to "3" leaves
                // mThermoCurMode as it was, 0 on first creation, with no toggle checked.
                when (mTagData!!.thermostat_mode) {
                    "0" -> {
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
                // Labels are recomputed from the final slider positions, after any clamping the
                // listeners did while loading.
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
                // Radiator position restored and saved again by its listener; the label uses the
                // same formulas as the listener.
                mRadiatorSeek.progress = Integer.parseInt(mTagData!!.radiator)
                if (mIsTemperatureF) {
                    val value = EditActionFragment.RADIATOR_LOWER_BOUND_F + mRadiatorSeek.progress
                    mRadiatorTextView.text = (value.toString() + resources.getString(R.string.v2_degree_f))
                } else {
                    mRadiatorTextView.text = ((mRadiatorSeek.progress.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c))
                }
            }
        }

        // Runs after DevicesCenter finishes a refresh. It toggles the empty view, queries the
        // group's devices again, swaps them into the adapter and redraws the list. Failures and
        // control updates are ignored.
        mDevicesCenterListener = (object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                val list = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
                mAdapter!!.setDevices(list)
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        })
        //=======================================================
        val groupType = mGroup.mType

        // The first list comes from DevicesCenter's current data. The empty-view toggle runs only
        // after the first successful refresh, so until then both views keep their layout
        // visibility.
        val deviceList = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
        mAdapter = ListAdapter(groupType, deviceList, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        return view
    }

    /**
     * Looks up the nine preset buttons and attaches the shared preset listener to each one.
     */
    private fun initPresetColor(rootView: View) {
        mPresetColor1 = rootView.findViewById<View>(R.id.color_preset_1) as Button
        mPresetColor2 = rootView.findViewById<View>(R.id.color_preset_2) as Button
        mPresetColor3 = rootView.findViewById<View>(R.id.color_preset_3) as Button
        mPresetColor4 = rootView.findViewById<View>(R.id.color_preset_4) as Button
        mPresetColor5 = rootView.findViewById<View>(R.id.color_preset_5) as Button
        mPresetColor6 = rootView.findViewById<View>(R.id.color_preset_6) as Button
        mPresetColor7 = rootView.findViewById<View>(R.id.color_preset_7) as Button
        mPresetColor8 = rootView.findViewById<View>(R.id.color_preset_8) as Button
        mPresetColor9 = rootView.findViewById<View>(R.id.color_preset_9) as Button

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

    // Clears every preset button and selects only the one that was clicked
    private fun updatePresetColorChecked(clickedView: View?) {
        mPresetColor1.isSelected = false
        mPresetColor2.isSelected = false
        mPresetColor3.isSelected = false
        mPresetColor4.isSelected = false
        mPresetColor5.isSelected = false
        mPresetColor6.isSelected = false
        mPresetColor7.isSelected = false
        mPresetColor8.isSelected = false
        mPresetColor9.isSelected = false

        if (clickedView == mPresetColor1) {
            mPresetColor1.isSelected = true
        } else if (clickedView == mPresetColor2) {
            mPresetColor2.isSelected = true
        } else if (clickedView == mPresetColor3) {
            mPresetColor3.isSelected = true
        } else if (clickedView == mPresetColor4) {
            mPresetColor4.isSelected = true
        } else if (clickedView == mPresetColor5) {
            mPresetColor5.isSelected = true
        } else if (clickedView == mPresetColor6) {
            mPresetColor6.isSelected = true
        } else if (clickedView == mPresetColor7) {
            mPresetColor7.isSelected = true
        } else if (clickedView == mPresetColor8) {
            mPresetColor8.isSelected = true
        } else if (clickedView == mPresetColor9) {
            mPresetColor9.isSelected = true
        }
    }

    /**
     * Each tab click selects that tab, deselects the other two, stores it in mCurrentSelected and
     * calls updateColorPicker to show the matching panel.
     */
    private fun initSelectorBar() {
        mColorTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mColorTextview!!.isSelected = true
                mWhitesTextview!!.isSelected = false
                mPresetTextview!!.isSelected = false
                mCurrentSelected = mColorTextview
                updateColorPicker()
            }
        })

        mWhitesTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mColorTextview!!.isSelected = false
                mWhitesTextview!!.isSelected = true
                mPresetTextview!!.isSelected = false
                mCurrentSelected = mWhitesTextview
                updateColorPicker()
            }
        })

        mPresetTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mColorTextview!!.isSelected = false
                mWhitesTextview!!.isSelected = false
                mPresetTextview!!.isSelected = true
                mCurrentSelected = mPresetTextview
                updateColorPicker()
            }
        })

    }

    /**
     * Every switch drops the previous pick: mLastColor becomes 0 and the apply button is dimmed to
     * half opacity, with its enabled state unchanged. The wheels are recentred with a selector
     * whose fill and stroke are 0, which is fully transparent ARGB.
     */
    private fun updateColorPicker() {
        if (mCurrentSelected == mColorTextview) {
            mColorPickerBlock!!.visibility = View.VISIBLE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            mColorPickerView.selectCenter()
            // Only the colour tab clears the preset selection. Switching to whites or presets
            // keeps any selected preset, and saveHueData still reads that selection.
            updatePresetColorChecked(null)
            mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
            mLastColor = 0
            mApplyBtn.setAlpha(0.5f)
        } else if (mCurrentSelected == mWhitesTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.VISIBLE
            mActualColorBlock.visibility = View.GONE
            mWhitesPickerView.selectCenter()
            mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
            mLastColor = 0
            mApplyBtn.setAlpha(0.5f)
        } else if (mCurrentSelected == mPresetTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.VISIBLE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            mLastColor = 0
            mApplyBtn.setAlpha(0.5f)
        }
    }


    // initialize color picker handler
    private fun initColorPicker() {
        // A selection at the exact centre of the wheel counts as no pick, which matches where
        // updateColorPicker parks the selector. Any other point tints the preview, redraws the
        // selector in the picked colour with a fixed outline colour, and records the point and
        // mLastColor.
        mColorPickerView.setColorListener(ColorListener { envelope ->
            val centerPoint = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)
            if (currentColorDrawable != null && mColorPickerView.getSelectedPoint() != centerPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.getColor())
                mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.getColor(), Color.parseColor("#eeeeee")))
                mLastPoint = mColorPickerView.getSelectedPoint()
                mLastColor = mColorPickerView.getColor()
                if(mLastColor != 0) {
                    mApplyBtn.setAlpha(1.0f)
                    mApplyBtn.setEnabled(true)
                }
            }
            // Runs on every callback, including centre ones. On the colour tab with mLastColor at
            // 0 it stores the default temperature.
            saveHueData()
        })

        mWhitesPickerView.setColorListener(ColorListener { envelope ->
            val centerPoint = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)
            if (currentColorDrawable != null && mWhitesPickerView.getSelectedPoint() != centerPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.getColor())
                mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.getColor(), Color.parseColor("#eeeeee")))
                mLastPoint = mWhitesPickerView.getSelectedPoint()
                mLastColor = mWhitesPickerView.getColor()
                // Only the whites wheel fills mLastColorRGB, which saveHueData turns into a
                // temperature.
                mLastColorRGB = mWhitesPickerView.getColorRGB()

                if(mLastColor != 0) {
                    mApplyBtn.setAlpha(1.0f)
                    mApplyBtn.setEnabled(true)
                }
            }
            saveHueData()
        })
    }


    /**
     * Builds a fresh oval selector 40 dp across with a 2 dp outline. At density 2.0 that is 80 px
     * with a 4 px stroke. The value named cornerRadius is used as the width and height.
     */
    private fun reDrawColorPickerSelector(fillcolor: Int, strokecolor: Int): GradientDrawable {
        val strokeWidth = (2 * resources.displayMetrics.density).toInt()
        val cornerRadius = 40 * resources.displayMetrics.density
        val selector = GradientDrawable()
        selector.shape = GradientDrawable.OVAL
        selector.setColor(fillcolor)
        selector.setSize(cornerRadius.toInt(), cornerRadius.toInt())
        selector.setStroke(strokeWidth, strokecolor)
        return selector
    }


    /**
     * Writes the hue settings into mTagData in one of two forms. In temperature form, hue_hue
     * holds the marker "ctemp" and hue_sat holds one million divided by the temperature, rounded.
     * In colour form, hue and saturation come from HSV scaled to 0-254, and the ARGB integer goes
     * to hue_color.
     */
    private fun saveHueData() {
        var hue: Int
        var sat: Int

        // Temperature form is used for the whites tab, or when preset 8 or 9 is selected,
        // whichever tab is active.
        if(mCurrentSelected == mWhitesTextview || mPresetColor8.isSelected() || mPresetColor9.isSelected()) {
            var temp = 2700.0
            if (mLastColor != 0)
                // With no colour picked, the temperature stays 2700, giving round(1000000 / 2700)
                // = 370. Otherwise it comes from UIHelper.testRGBtoTemp on mLastColorRGB, not from
                // mLastColor.
                temp = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
            hue = Math.round(Math.pow(10.0, 6.0) / temp).toInt()
            // hue and sat hold the same number; only sat is stored.
            sat = hue
            mTagData!!.setHue_hue("ctemp")
            mTagData!!.setHue_sat(sat.toString())
        } else {
            // The colour tab with nothing picked falls back to the same default temperature form,
            // so hue_sat becomes "370".
            if(mLastColor == 0) {
                val temp = 2700.0
                hue = Math.round(Math.pow(10.0, 6.0) / temp).toInt()
                sat = hue
                mTagData!!.setHue_hue("ctemp")
                mTagData!!.setHue_sat(sat.toString())
            } else {
                val hsv = FloatArray(3)
                android.graphics.Color.colorToHSV(mLastColor, hsv)
                // Example: pure red (hue 0°, saturation 1) gives hue 0 and sat 254. Hue 180° gives
                // 180 / 360 × 254 = 127.
                hue = (hsv[0] / 360.0f * MAXATTR_HUE).toInt()
                sat = (hsv[1] * MAXATTR_HUE).toInt()
                var color = mLastColor
                mTagData!!.setHue_hue(hue.toString())
                mTagData!!.setHue_sat(sat.toString())
                // hue_color is written only in colour form. The temperature form leaves the
                // earlier stored colour in place.
                mTagData!!.setHue_color(color.toString())
            }
        }

        // Saves on every call, so each picker move writes to the database.
        mTagDB.updateTag(mTagData!!)
    }



    /**
     * Paints mHueSeek's track with a horizontal gradient from HueDetailFragment.MGRADIENT_COLORS,
     * clamped at the ends and inset 3 dp at top and bottom. It reads mHueSeek.width, so the bar
     * must already be laid out; at width 0 the gradient has no span.
     */
    private fun drawHueSeekbar() {
        val shader = LinearGradient(0f, 0f, mHueSeek.width.toFloat(), 0f, HueDetailFragment.MGRADIENT_COLORS, null, Shader.TileMode.CLAMP)
        val shape = RectShape()
        val shapeDrawable = ShapeDrawable(shape)
        val paint = shapeDrawable.paint
        paint.shader = shader

        val inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, this.resources.displayMetrics)
        val progressDrawable = InsetDrawable(shapeDrawable, 0, inset.toInt(), 0, inset.toInt())
        mHueSeek.progressDrawable = progressDrawable
    }

    private fun setupHueSeekbar(seekBar: SeekBar) {
        // Using Hue scale to draw Hue seekbar
        drawHueSeekbar()
        // Range 0 to 1535, giving 1536 positions.
        seekBar.max = MAX_HUE - MIN_HUE
    }

    private fun mapProgressToHueValue(progress: Int): Int {
        // map SeekBar progress to lamp Hue value(0-MAXATTR_HUE)
        var hue = MAXATTR_HUE * progress / (MAX_HUE - MIN_HUE)
        // Integer scaling from 0..1535 to 0..254: position 768 gives 254 × 768 / 1535 = 127, and
        // 1535 gives 254. The cap keeps any larger position at 254.
        hue = if (hue > MAXATTR_HUE) MAXATTR_HUE else hue
        return hue
    }

    /**
     * The record key is the MAC id and user id from GlobalInfo plus the group id, so each
     * combination keeps its own settings. A missing record is created with TagGroup's defaults and
     * inserted before use.
     */
    private fun initTagData() {
        val mac = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        val id = mGroup.mId
        mTagData = mTagDB.getTag(mac, userID, id)
        if (mTagData == null) {
            mTagData = TagGroup(mac, userID, mGroup.mId)
            mTagDB.addTag(mTagData!!)
        }
    }


    private fun addDevice() {
        // When the user returns, onResume requests fresh data, and the data listener reloads the
        // list.
        startNewActivity(false, GroupAddDeviceActivity.newIntent(context, mGroup))
    }

    private fun deleteDevice() {
        // Same return path as addDevice: the list refreshes through onResume.
        startNewActivity(false, GroupDeleteDeviceActivity.newIntent(context, mGroup))
    }

    /**
     * Deletes every plain file directly under the app's external Pictures directory and leaves
     * subdirectories. It returns early when getExternalFilesDir or listFiles gives null.
     */
    override fun onDestroy() {
        super.onDestroy()

        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return
        val temps = storageDir.listFiles() ?: return
        LogUtils.d("climax.4secure", "temp photo files in ${storageDir.absolutePath} count = ${temps.size}")

            for (_temp in temps) {
                if (!_temp.isDirectory) {
                    _temp.delete()
                    LogUtils.d("climax.4secure", "clean temp photo file ${_temp.absolutePath}")
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Redraws with the current list, then asks DevicesCenter for fresh data. The fragment is
        // passed as the requesting command fragment, along with the listener from onCreateView.
        mAdapter!!.notifyDataSetChanged()
        this.mDevicesCenterListener?.let { DevicesCenter.getInstace().requestDataUpdate(null, this /* CommandFragment */, it, false) }
    }

    /**
     * Queries DevicesCenter again rather than reading the adapter. It shows the list when the
     * group has at least one device and the empty message otherwise.
     */
    private fun checkEmptyList() {
        val deviceCenter = DevicesCenter.getInstace()
        val devices = deviceCenter.getDevicesByGroupID(mGroup.mId)
        if (devices.size > 0) {
            mRecyclerView.visibility = RecyclerView.VISIBLE
            mListEmptyView.visibility = TextView.GONE
        } else {
            mRecyclerView.visibility = RecyclerView.GONE
            mListEmptyView.visibility = TextView.VISIBLE
        }
    }

    /**
     * A modal dialog that back and outside touches cannot dismiss, so OK is the only way out. OK
     * moves the hue or dimmer slider back to its last non-zero position and enables it; for other
     * group types it does nothing.
     */
    private fun showInvalidRequesDialog() {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.v2_mg_dim_leve_cannot_be_zero)
        // Setting the progress fires that slider's listener again, which saves the restored value
        // over the zero.
        builder.setPositiveButton(R.string.v2_ok) { dialog, which -> run {
            when(mGroup.mType)
            {
                "hue"->{ mHueBrightSeek.progress = mHueBrightnessLastPos; mHueBrightSeek.isEnabled = true}
                "dimmer"->{mBrightnessSeek.progress = mBrightnessSeekLastPos; mBrightnessSeek.isEnabled = true}
                else->{}
            }
        }

        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Tracked in mDialogs before it is shown.
        this.mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Holds the views of one device_list_row. mDimmerIconBase and mIconHueColor are styled only
     * for hue and dimmer groups.
     */
    private inner class ListRowViewHolder constructor(var mRoot: View) : RecyclerView.ViewHolder(mRoot){

        var mNameTextView: TextView = mRoot.findViewById(R.id.name_text_view)
        var mAreaTypeTextView: TextView = mRoot.findViewById(R.id.area_type_text_view)
        var mIcon: ImageView = mRoot.findViewById(R.id.icon_image_view)
        var mDimmerIconBase : ImageView = mRoot.findViewById(R.id.dimmer_icon_base_image_view)
        var mIconHueColor : ImageView = mRoot.findViewById(R.id.shape_hue_status)
    }


    /**
     * Device rows for the group. mType is the group type, fixed when the adapter is created, and
     * picks the per-type icon styling.
     */
    private inner class ListAdapter(type: String, devices: ArrayList<Device>, commandFragment : CommandFragment): RecyclerView.Adapter<ListRowViewHolder>() {
        private var mType: String = type
        private var mDevices: ArrayList<Device> = devices

        /**
         * Sets the hosting activity's action bar title. The cast requires an AppCompatActivity
         * host.
         */
        private fun updateToolbarTitle(titleResID : Int) {
            (activity as AppCompatActivity).supportActionBar?.setTitle(titleResID)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val v = LayoutInflater.from(this@GroupDetailFragment.activity)
                    .inflate(
                            R.layout.device_list_row
                            , parent, false)
            return ListRowViewHolder(v)
        }

        /**
         * Icon alpha and base alpha are reset on every bind because holders are reused across
         * rows.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val currentDevice = mDevices[position]
            val deviceName = UIHelper.getDeviceNameOrZone(currentDevice)
            holder.mNameTextView.text = deviceName
            val areaTypeString = UIHelper.getAreaTypeString(currentDevice)
            holder.mAreaTypeTextView.text = areaTypeString
            val iconResource = when (currentDevice.type) {
                "device_type.dio52_di" -> R.drawable.device_dio_52_di_m_2
                "device_type.dio52_do" -> R.drawable.device_dio_52_do_m_2
                else -> UIHelper.mapTypeToDeviceIconResourceID(currentDevice)
            }
            holder.mIcon.setImageResource(iconResource)
            holder.mIcon.alpha = 1f
            holder.mDimmerIconBase.alpha = 0f
            when(mType)
            {
                "hue"->{
                    // Assumes the shape_hue_status background is a GradientDrawable and tints it
                    // with the default hue colour.
                    val hueColor = holder.mIconHueColor.background as GradientDrawable
                    hueColor.setColor(ContextCompat.getColor(this@GroupDetailFragment.context,R.color.hue_default_corlor))
                }
                "dimmer"->{
                    // In a dimmer group, only devices of type device_type.hue get the hue base
                    // image and tint.
                    if(currentDevice.type == "device_type.hue")
                    {
                        holder.mDimmerIconBase.setImageResource(R.drawable.device_hue)
                        val hueColor = holder.mIconHueColor.background as GradientDrawable
                        hueColor.setColor(ContextCompat.getColor(this@GroupDetailFragment.context,R.color.hue_default_corlor))
                    }
                }
                "shutter"->
                {
                    // Picks the icon by dim level in steps of 20: 0 uses shutter_5, 1-20
                    // shutter_4, and so on down to 81-100 shutter_0. For example, 45 picks
                    // shutter_2. A level outside 0-100 keeps the icon set above.
                    val statusDimLevel = currentDevice.getStatusDimLevel().toInt()
                    if( statusDimLevel == 0)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_5)
                    else if(  1 <= statusDimLevel && 20 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_4)
                    else if( 21 <= statusDimLevel && 40 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_3)
                    else if( 41 <= statusDimLevel && 60 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_2)
                    else if( 61 <= statusDimLevel && 80 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_1)
                    else if( 81 <= statusDimLevel && 100 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_0)
                }
            }
        }

        override fun getItemCount(): Int = mDevices.size

        /**
         * Replaces only the list reference. Callers must call notifyDataSetChanged afterwards, as
         * the data listener does.
         */
        fun setDevices(devices: ArrayList<Device>) {
            mDevices = devices
        }
    }

    /**
     * Holds the fragment weakly so a pending Volley request does not keep a destroyed fragment in
     * memory. It acts only while the fragment is still added. The body is logged as decoded by
     * Kotlin's String(ByteArray), which uses UTF-8.
     */
    private class ROOM_IMAGEResponseListener(fragment: GroupDetailFragment) : Response.Listener<NetworkResponse> {

        private val mFragmentWeakReference = WeakReference<GroupDetailFragment>(fragment)

        override fun onResponse(response: NetworkResponse) {
            val json = String(response.data)
            LogUtils.d("climax.4secure", json)

            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.clearCommandSentDialog()
            }
        }
    }

    /**
     * Same weak-reference and isAdded check as the response listener. The error is passed on to
     * VolleyClient tagged with the ROOM_IMAGE command.
     */
    private class ROOM_IMAGEErrorListener(fragment: GroupDetailFragment) : Response.ErrorListener {

        private val mFragmentWeakReference = WeakReference<GroupDetailFragment>(fragment)

        override fun onErrorResponse(error: VolleyError) {

            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.clearCommandSentDialog()
                VolleyClient.handleVolleyClientError(HomePortalCommands.ROOM_IMAGE, error)
            }

        }
    }

    companion object {

        /**
         * Mode codes that match the strings "0" to "3" stored in thermostat_mode.
         */
        val THERMOSTAT_MODE_AUTO = 0
        val THERMOSTAT_MODE_COOL = 1
        val THERMOSTAT_MODE_HEAT = 2
        val THERMOSTAT_MODE_AWAY = 3
        private const val ARG_GROUP = "group"

        /**
         * The group is placed in the fragment arguments, which the system keeps when it builds the
         * fragment again.
         */
        fun newInstance(group: Group): GroupDetailFragment {
            val fragment = GroupDetailFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_GROUP, group) }
            return fragment
        }
        /**
         * MIN_HUE and MAX_HUE set the hue slider span of 0 to 1535. MAXATTR_HUE is the 254 ceiling
         * for the hue and saturation values computed in saveHueData and mapProgressToHueValue.
         */
        private val MIN_HUE = 0
        private val MAX_HUE = 1535
        private val MAXATTR_HUE = 254
    }
}
