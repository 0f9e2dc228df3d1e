package com.garlenex.fourSecure.haTab.scene

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorPickerView
import java.util.ArrayList

/**
 * Scene action editor whose layout is built from spinner blocks, a colour picker with nine
 * presets, and brightness and saturation controls.
 */
class EditActionFragment : CommandFragment() {

    private var mShowApplyScene = true
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View

    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mSceneSpinnerBlock: View
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mExtraAttributeSpinnerBlock: View

    private lateinit var mColorPickerBlock: View

    private lateinit var mBrightnessBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mHueBlock: View

    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mSaturationTextView: TextView
    private lateinit var mActualColorBlock: View
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mGroupTypeSpinnerBlock: View
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mExtraAttruibuteText: TextView

    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList<Device>()
    private val mSpinnerBlocks = ArrayList<View>()
    private lateinit var mTaiseiaFanBlock: View

    private lateinit var mTaiseiaFanAutoBtn: RadioButton

    /**
     * All three mode trackers start at -1, below any zero-based index.
     */
    private var mTaiseiaCurMode = -1
    private var mThermoCurMode = -1
    private var mThermo15CurMode = -1

    /**
     * Zero as ARGB is transparent black; it stays that until a preset or the picker sets a colour.
     */
    private var mLastColor: Int = 0

    /**
     * Holds red, green and blue in that order, each 0 to 255.
     */
    private var mLastColorRGB = IntArray(3)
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
     * Read once when the fragment is constructed, so a later change to the global format is not
     * picked up here; only an exact "F" counts as Fahrenheit.
     */
    private val mIsTemperatureF: Boolean = GlobalInfo.sTempertureFormat.equals("F")
    private var mCurrentShownGroupList = ArrayList<Group>()

    // Marks the tapped preset button and applies its colour to the preview
    private val presetColorBtnListener =
        View.OnClickListener { view ->
            when (view.id) {
                R.id.color_preset_1 -> {
                    updatePresetColorChecked(mPresetColor1)
                    // Throws if a preset is tapped before currentColorDrawable has been assigned.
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
                    // Only presets 8 and 9 refresh mLastColorRGB; the other presets leave it
                    // holding its previous value. For example, #fcecdc gives 252, 236, 220.
                    mLastColorRGB[0] = Color.red(mLastColor)
                    mLastColorRGB[1] = Color.green(mLastColor)
                    mLastColorRGB[2] = Color.blue(mLastColor)
                }

                R.id.color_preset_9 -> {
                    updatePresetColorChecked(mPresetColor9)
                    currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                    mLastColor = Color.parseColor("#f1a253")
                    // #f1a253 gives 241, 162, 83.
                    mLastColorRGB[0] = Color.red(mLastColor)
                    mLastColorRGB[1] = Color.green(mLastColor)
                    mLastColorRGB[2] = Color.blue(mLastColor)
                }
            }
        }


    /**
     * Null until assigned; the preset listener dereferences it with !!.
     */
    private var currentColorDrawable: GradientDrawable? = null
    private lateinit var mLastPoint: Point

    companion object {
        /**
         * GROUP values are one less than their suffix (GROUP2 is 1, GROUP6 is 5), and there is no
         * GROUP1.
         */
        private val GROUP6 = 5
        private val GROUP5 = 4
        private val GROUP4 = 3
        private val GROUP3 = 2
        private val GROUP2 = 1


        /**
         * AREA values equal their suffix, running 1 to 5.
         */
        private val AREA1 = 1
        private val AREA2 = 2
        private val AREA3 = 3
        private val AREA4 = 4
        private val AREA5 = 5

    }
}
