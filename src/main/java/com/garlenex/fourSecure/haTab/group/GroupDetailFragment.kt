package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorPickerView

class GroupDetailFragment : PollingCommandFragment() {
    private var mFirstTouch: Boolean = false
    private var mThermoHeatBlock: View? = null
    private var mThermoCoolBlock: View? = null
    private var mBrightnessBlock: View? = null
    private var mBrightnessSeekLastPos: Int = 0
    private var mWhitesPickerBlock: View? = null
    private var mColorPickerBlock: View? = null
    private var mSaturationBlock: View? = null
    private var mHueBrightBlock: View? = null
    private var mColorPresetBlock: View? = null
    private var mHueBlock: View? = null
    private var mGlobalControlBlock: View? = null
    private var mAdapter: ListAdapter? = null
    private var mTagDB: TagGroupsDatabaseHandler? = null
    private var mRecyclerView: RecyclerView? = null
    private var mListEmptyView: TextView? = null
    private var mDeleteDeviceImageView: View? = null
    private var mAddDeviceImageView: View? = null

    internal lateinit var mGroup: Group

    internal var mCurrentSelected: TextView? = null
    internal lateinit var mHeatSeek: SeekBar
    internal lateinit var mCoolSeek: SeekBar
    internal lateinit var mLevelSeek: SeekBar
    internal lateinit var mHueBrightSeek: SeekBar
    private var mSaturationSeek: SeekBar? = null
    internal lateinit var mBrightnessSeek: SeekBar

    internal var mTagData: TagGroup? = null
    /**
     * Read once when the fragment is constructed, so a later change to the global format is not
     * seen by this instance.
     */
    internal val mIsTemperatureF = GlobalInfo.STempertureFormat == "F"


    /**
     * Holds red, green and blue at indices 0, 1 and 2, each 0 to 255.
     */
    internal var mLastColorRGB = IntArray(3)

    private var mPresetTextview: TextView? = null
    private var mSaturationTextView: TextView? = null
    private var mColorTextview: TextView? = null
    internal var mWhitesTextview: TextView? = null

    private var mHueSeek: SeekBar? = null


    private var mHueBrightnessLastPos: Int = 0
    private var mLastColor: Int = 0
    private var currentColorDrawable: GradientDrawable? = null
    private var mWhitesPickerView: ColorPickerView? = null
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mApplyBtn: ImageView

    private lateinit var mBrightnessTextView: TextView
    private lateinit var mHeatTextView: TextView
    private lateinit var mCoolTextView: TextView
    private lateinit var mRadiatorTextView: TextView
    private lateinit var mHueBrightTextView: TextView
    private lateinit var mLevelTextView: TextView
    private var mActualColor: ImageView? = null
    private lateinit var mLastPoint: Point
    internal var mThermoCurMode: Int = 0
    internal lateinit var mRadiatorSeek: SeekBar
    private var mActualColorBlock: View? = null
    private var mLevelBlock: View? = null

    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    internal lateinit var mPresetColor8: Button
    internal lateinit var mPresetColor9: Button

    private var mRadiatorBlock: View? = null
    private var mSelectBarBlock: View? = null

    private var mThermoModeBlock: View? = null
    private var mThermoModeAuto: ToggleButton? = null
    private var mThermoModeCool: ToggleButton? = null
    private var mThermoModeHeat: ToggleButton? = null
    private var mThermoModeAway: ToggleButton? = null

    /**
     * Selects the preset by view id, marks that button as checked, and paints its color into the
     * current-color drawable.
     */
    private val presetColorBtnListener = View.OnClickListener { v ->
        val i: Int = v.id
        if (i == R.id.color_preset_1) {
            updatePresetColorChecked(mPresetColor1)
            // Throws if a preset is clicked before currentColorDrawable has been assigned.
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
            // Only presets 8 and 9 refresh mLastColorRGB; the other presets leave it holding its
            // previous values. For example, "#fcecdc" stores 252, 236, 220.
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

        // Color.parseColor returns an opaque ARGB value, so mLastColor is never 0 after a preset
        // matches. It stays 0 only if no preset has been chosen yet and the id matched none, in
        // which case the apply button keeps its current state.
        if (mLastColor != 0) {
            mApplyBtn.alpha = 1.0f
            mApplyBtn.isEnabled = true
        }
        // Runs on every click, including when the id matched no preset.
        saveHueData()
    }


    companion object {
        //Thermo Mode
        val THERMOSTAT_MODE_AUTO = 0x00
        /**
         * Only the companion can reassign COOL, HEAT and AWAY, while AUTO is fixed. The four modes
         * take the values 0 to 3.
         */
        var THERMOSTAT_MODE_COOL = 0x01
            private set
        var THERMOSTAT_MODE_HEAT = 0x02
            private set
        var THERMOSTAT_MODE_AWAY = 0x03
            private set


        /**
         * mGroup is set only here. Reading it on an instance built any other way throws
         * UninitializedPropertyAccessException.
         */
        fun newInstance(group: Group): GroupDetailFragment {
            val fragment = GroupDetailFragment()
            fragment.mGroup = group
            return fragment
        }
    }

}
