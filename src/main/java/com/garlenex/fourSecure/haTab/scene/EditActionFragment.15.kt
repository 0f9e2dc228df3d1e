package com.garlenex.fourSecure.haTab.scene

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TimePicker
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.SceneAction
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

class EditActionFragment : CommandFragment() {

    // All the UI elements
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mActualColorBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerView: ColorPickerView
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mPresetColor1 : Button
    private lateinit var mPresetColor2 : Button
    private lateinit var mPresetColor3 : Button
    private lateinit var mPresetColor4 : Button
    private lateinit var mPresetColor5 : Button
    private lateinit var mPresetColor6 : Button
    private lateinit var mPresetColor7 : Button
    private lateinit var mPresetColor8 : Button
    private lateinit var mPresetColor9 : Button
    private lateinit var mTimePicker: TimePicker
    
    lateinit var mSceneAction: SceneAction
    private var mFirstTouch: Boolean = false
    private var mLastPoint: Point? = null
    private var mLastColor: Int = 0
    private lateinit var mLastColorRGB: IntArray
    private var currentColorDrawable: GradientDrawable? = null

    private fun timeFix(c: Int): String {
        // Pads to two digits: 7 gives "07", 12 stays "12".
        return if (c >= 10) c.toString() else ("0" + c.toString())
    }
    /**
     * Matches the localized label "<area> N". Any other value, including no selection, falls back
     * to AREA1.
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

    private fun showAllHueControls() {
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mExtraAttributeSpinnerBlock.visibility = View.GONE
        mBrightnessBlock.visibility = View.GONE
        mTimePicker.visibility = View.GONE

        initColorPicker()

        mSceneAction.mEmptyAction

    }

    /**
     * Hides only the colour blocks. The area spinner, brightness and time picker keep their
     * current visibility.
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
     * Both pickers write to the same preview drawable and the same last point and colour, so
     * whichever picker was touched last decides the stored values.
     */
    private fun initColorPicker() {
        mColorPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val midPoint = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)

            // A pick exactly at the view's centre is ignored, so the preview, the selector and the
            // saved point and colour only change for off-centre picks. Nothing runs until
            // currentColorDrawable has been set.
            if (currentColorDrawable != null && mColorPickerView.getSelectedPoint() != midPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                // The selector becomes a circle filled with the picked colour and outlined in
                // light grey, so it shows the current choice.
                mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")) as Drawable)
                mLastPoint = mColorPickerView.getSelectedPoint()
                mLastColor = mColorPickerView.color
            }
        })

        mWhitesPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val midPoint = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)

            if (currentColorDrawable != null && mWhitesPickerView.getSelectedPoint() != midPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")) as Drawable)
                mLastPoint = mWhitesPickerView.getSelectedPoint()
                mLastColor = mWhitesPickerView.color
                // Only the whites picker records RGB components. mLastColorRGB is lateinit, so
                // reading it before a whites pick throws UninitializedPropertyAccessException.
                mLastColorRGB = mWhitesPickerView.getColorRGB()
            }
        })
    }

    private fun reDrawColorPickerSelector(fillcolor: Int, strokecolor: Int): GradientDrawable {
        // Sizes are in dp and converted to pixels. At density 2.0 this gives an 80 px circle with
        // a 4 px stroke; toInt() drops any fraction.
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
     * All nine presets share one listener, which has to tell the buttons apart by the clicked
     * view.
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
}
