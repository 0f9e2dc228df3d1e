package com.garlenex.fourSecure.haTab.group

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment

/**
 * Tracks a three-way tab bar (color, whites, preset) and a row of nine preset buttons, keeping at
 * most one of each group selected.
 */
class GroupDetailFragment : PollingCommandFragment() {
    private var mColorTextview: TextView? = null
    private var mPresetTextview: TextView? = null
    internal var mWhitesTextview: TextView? = null
    /**
     * The tab last chosen in the selector bar. It stays null until one of the three tabs is
     * clicked.
     */
    internal var mCurrentSelected: TextView? = null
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
     * Must run before updatePresetColorChecked, because touching a lateinit button earlier throws.
     * A missing id or a view that is not a Button makes the cast throw here.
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

        // All nine buttons share one listener, so it must tell them apart by the clicked view.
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

        // A null view, or one that is not among the nine, leaves every preset unselected.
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
     * All three text views must be assigned first, or the !! calls throw.
     */
    private fun initSelectorBar() {
        mColorTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mColorTextview!!.isSelected = true
                mWhitesTextview!!.isSelected = false
                mPresetTextview!!.isSelected = false
                // Set before updateColorPicker so it sees the newly chosen tab.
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
}
