package com.garlenex.fourSecure.haTab.scene

import android.content.DialogInterface
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.Shape
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment

// This file shows part of the EditActionFragment class: the preset colour
// selection, the hue, saturation and brightness seekbars, and the brightness
// warning dialog. The members below are declared in other parts and used here:
//   private lateinit var mBrightnessSeekbar: SeekBar
//   private lateinit var mBrightnessTextView: TextView
//   private lateinit var mSaturationTextView: TextView
class EditActionFragment : CommandFragment() {

    //preset color group control
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    //color
    private lateinit var mHueSeekbar: SeekBar

    /**
     * Clears every preset first, so at most one is selected. A null view or any other view leaves
     * none selected.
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
    private val MHUE_MAX = 1535

    //map hue value range 0-254 to progress in between MHUE_MIN and MHUE_MAX
    private fun mapHueValueToProgress(value: Int): Int {
        // Integer division truncates, so 127 maps to 127 * 1535 / 254 = 767. Values above 254
        // clamp to 1535; negative values are not clamped.
        var progress = value * (MHUE_MAX - MHUE_MIN) / 254
        if (progress > MHUE_MAX) {
            progress = MHUE_MAX
        }
        return progress
    }

    //map hue progress to value decimal
    private fun mapProgressToHueValue(progress: Int): Int {
        // Truncation makes the round trip lossy: progress 767 gives 767 * 254 / 1535 = 126, not
        // 127.
        var value = progress * 254 / (MHUE_MAX - MHUE_MIN)
        if (value > 254) {
            value = 254
        }
        return value
    }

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
        val p: Shape = RectShape()

        progressDrawable = ShapeDrawable(p)
        progressDrawable.paint.shader = gradient

        val dip =  3f
        val r = resources
        val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.displayMetrics
        )
        // Insets the track 3dp top and bottom so it is thinner than the bar. At density 2.0 that
        // is 6px on each side.
        val inset = InsetDrawable(progressDrawable, 0, px.toInt(), 0, px.toInt())
        mHueSeekbar.progressDrawable = inset
    }

    private fun setupHueSeekbar(seekBar: SeekBar) {
        //change hue seekbar display style
        drawHueSeekbar()
        // The max matches MHUE_MAX, so progress covers the mapped hue range.
        seekBar.max = MHUE_MAX
    }

    //Saturation
    private fun setupSaturationSeekbar(seekbar: SeekBar) {
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Calculate target value (0-100)
                var progressLevel = progress

                // Progress is a level from 0 to 10, so each step shows as 10%.
                mSaturationTextView.text = "${ progressLevel *10}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

    }

    private fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        // Converts 0-254 to a percentage, then rounds half up to a level from 0 to 10. For
        // example, 140 gives 55%, which becomes level 6.
        var level = (saturationValue / 254F * 100).toInt()
        var tenExp = level % 10
        var realLevel = level / 10

        if(tenExp >= 5)
        {
            realLevel +=1
        }

        return  realLevel
    }

    private var mBrightnessSeekLastPos:Int = 0
    private fun setupBrightnessSeekbar(seekbar: SeekBar) {
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Calculate target value (0-100)
                var progressLevel = progress

                var value: Int?
                // Brightness level 0 is not allowed: lock the seekbar and warn the user
                if (progressLevel == 0)
                {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                value = progressLevel * 10
                mBrightnessTextView.text = "$value%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only a non-zero release position is kept, so the dialog never restores 0 unless
                // no release has been recorded yet.
                if(seekBar.progress != 0){
                    mBrightnessSeekLastPos = seekBar.progress
                }
            }
        })
    }

    private fun showInvalidRequesDialog() {
         val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.v2_mg_dim_leve_cannot_be_zero)
        builder.setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener {
             override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                 // Moves the bar back to the last accepted level before unlocking it.
                 mBrightnessSeekbar.progress = mBrightnessSeekLastPos
                 mBrightnessSeekbar.isEnabled = true
            }
        })

        val alertDialog = builder.create()
        // The dialog cannot be dismissed by back or an outside touch, because OK is the only path
        // that re-enables the seekbar.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(alertDialog)
        alertDialog.show()
    }
}
