package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Point
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

class GroupDetailFragment : PollingCommandFragment() {
    internal lateinit var mGroup: Group

    lateinit var mHueSeek: SeekBar
    // preset color
    internal lateinit var mPresetColor8: Button
    internal lateinit var mPresetColor9: Button

    // color picker
    lateinit var mActualColorBlock: View
    lateinit var mColorPickerBlock: View
    lateinit var mColorPresetBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView
    var mLastColor: Int = 0  // record last selected color from color picker
    private lateinit var mLastPoint: Point
    internal var mLastColorRGB = IntArray(3)

    private lateinit var mApplyBtn: ImageView

    private lateinit var mTagDB: TagGroupsDatabaseHandler
    internal var mTagData: TagGroup? = null
    var mColorTextview: TextView? = null
    internal var mWhitesTextview: TextView? = null
    var mPresetTextview: TextView? = null
    internal var mCurrentSelected: TextView? = null

    private var mFirstTouch: Boolean = false
    private var currentColorDrawable: GradientDrawable? = null

    private fun updateColorPicker() {
        // Switching tab recentres the picker and clears mLastColor to 0. A save before the next
        // pick therefore falls back to the 2700 K default.
        if (mCurrentSelected == mColorTextview) {
            mColorPickerBlock!!.visibility = View.VISIBLE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            mColorPickerView.selectCenter()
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
        // selectCenter() in updateColorPicker() fires this listener with the selector at the
        // centre. That event is skipped so a reset does not count as a pick, but saveHueData()
        // still runs for every event.
        mColorPickerView.setColorListener(ColorListener { envelope ->
            val centerPoint = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)
            if (currentColorDrawable != null && mColorPickerView.getSelectedPoint() != centerPoint) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.getColor())
                mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.getColor(), Color.parseColor("#eeeeee")))
                mLastPoint = mColorPickerView.getSelectedPoint()
                mLastColor = mColorPickerView.getColor()
                // A colour of 0 is treated as "nothing picked", so the apply button stays dimmed.
                if(mLastColor != 0) {
                    mApplyBtn.setAlpha(1.0f)
                    mApplyBtn.setEnabled(true)
                }
            }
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
     * Builds a 40dp oval selector with a 2dp stroke. The stroke width is truncated to whole
     * pixels.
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
     * Writes the group's light state to the tag row. Colour temperature is stored in mireds (10^6
     * / Kelvin) with hue set to the "ctemp" marker, and colour is stored as hue/sat scaled to
     * 0..MAXATTR_HUE. mTagData must be set by initTagData() first.
     */
    private fun saveHueData() {
        var hue: Int
        var sat: Int

        // Whites and the last two presets are colour temperatures, not colours. mLastColor == 0
        // means nothing has been picked yet, so the default of 2700 K gives round(1e6 / 2700) =
        // 370 mireds.
        if(mCurrentSelected == mWhitesTextview || mPresetColor8.isSelected() || mPresetColor9.isSelected()) {
            var temp = 2700.0
            if (mLastColor != 0)
                // Only the whites listener fills mLastColorRGB, so this reads the last white
                // picked.
                temp = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
            hue = Math.round(Math.pow(10.0, 6.0) / temp).toInt()
            // sat carries the mired value; hue is stored only as the "ctemp" marker.
            sat = hue
            mTagData!!.setHue_hue("ctemp")
            mTagData!!.setHue_sat(sat.toString())
        } else {
            // With no colour picked yet, the same 2700 K default is stored as in the whites
            // branch.
            if(mLastColor == 0) {
                val temp = 2700.0
                hue = Math.round(Math.pow(10.0, 6.0) / temp).toInt()
                sat = hue
                mTagData!!.setHue_hue("ctemp")
                mTagData!!.setHue_sat(sat.toString())
            } else {
                val hsv = FloatArray(3)
                android.graphics.Color.colorToHSV(mLastColor, hsv)
                // HSV hue 0..360 and saturation 0..1 are scaled to 0..254. For example, hue 180
                // gives 127, and saturation 0.5 gives 127.
                hue = (hsv[0] / 360.0f * MAXATTR_HUE).toInt()
                sat = (hsv[1] * MAXATTR_HUE).toInt()
                var color = mLastColor
                mTagData!!.setHue_hue(hue.toString())
                mTagData!!.setHue_sat(sat.toString())
                mTagData!!.setHue_color(color.toString())
            }
        }

        mTagDB.updateTag(mTagData!!)
    }



    /**
     * Reads mHueSeek.width, so it must run after layout. A width of 0 collapses the gradient.
     */
    private fun drawHueSeekbar() {
        val shader = LinearGradient(0f, 0f, mHueSeek.width.toFloat(), 0f, HueDetailFragment.MGRADIENT_COLORS, null, Shader.TileMode.CLAMP)
        val shape = RectShape()
        val shapeDrawable = ShapeDrawable(shape)
        val paint = shapeDrawable.paint
        paint.shader = shader

        // A 3dp inset at the top and bottom makes the track thinner than the seekbar.
        val inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, this.resources.displayMetrics)
        val progressDrawable = InsetDrawable(shapeDrawable, 0, inset.toInt(), 0, inset.toInt())
        mHueSeek.progressDrawable = progressDrawable
    }

    private fun setupHueSeekbar(seekBar: SeekBar) {
        // Using Hue scale to draw Hue seekbar
        drawHueSeekbar()
        // Progress runs from 0 to 1535, which is 1536 steps.
        seekBar.max = MAX_HUE - MIN_HUE
    }

    private fun mapProgressToHueValue(progress: Int): Int {
        // map SeekBar progress to lamp Hue value(0-MAXATTR_HUE)
        var hue = MAXATTR_HUE * progress / (MAX_HUE - MIN_HUE)
        hue = if (hue > MAXATTR_HUE) MAXATTR_HUE else hue
        return hue
    }

    private fun initTagData() {
        val mac = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        val id = mGroup.mId
        mTagData = mTagDB.getTag(mac, userID, id)
        // A row is created and stored on first use, so the later updateTag() calls always have a
        // row to update.
        if (mTagData == null) {
            mTagData = TagGroup(mac, userID, mGroup.mId)
            mTagDB.addTag(mTagData!!)
        }
    }

    companion object {
        private val MIN_HUE = 0
        private val MAX_HUE = 1535
        private val MAXATTR_HUE = 254
    }
}
