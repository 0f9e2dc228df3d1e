package com.garlenex.fourSecure.haTab.group

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.skydoves.colorpickerpreference.ColorPickerView

/**
 * Every lateinit property here must be assigned before its first read, because Kotlin throws
 * UninitializedPropertyAccessException instead of returning a default.
 */
class GroupDetailFragment : PollingCommandFragment() {

    private lateinit var mColorTextview: TextView
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mPresetTextview: TextView
    /**
     * Internal rather than private, so other code in the same module can read or replace this view
     * as well as the fragment.
     */
    internal lateinit var mWhitesTextview: TextView
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mHueBrightTextView: TextView
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mHeatTextView: TextView
    private lateinit var mCoolTextView: TextView
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    internal lateinit var mPresetColor8: Button
    internal lateinit var mPresetColor9: Button
    internal lateinit var mBrightnessSeek: SeekBar
    internal lateinit var mCoolSeek: SeekBar
    internal lateinit var mHeatSeek: SeekBar
    internal lateinit var mHueBrightSeek: SeekBar
    private lateinit var mThermoCoolBlock: View
    private lateinit var mThermoHeatBlock: View
    private lateinit var mApplyBtn: ImageView
    /**
     * Unlike the lateinit fields, this starts as null and may stay null, so every read must handle
     * the null case.
     */
    private var currentColorDrawable: GradientDrawable? = null

    private lateinit var mWhitesPickerView: ColorPickerView
    private lateinit var mLevelTextView: TextView
    internal lateinit var mLevelSeek: SeekBar
    private lateinit var mRadiatorTextView: TextView
    internal lateinit var mRadiatorSeek: SeekBar

    private lateinit var mAdapter: ListAdapter

    /**
     * Internal and lateinit, so code in the same module may assign it before the fragment does.
     */
    internal lateinit var mTagData: TagGroup
    private lateinit var mTagDB: TagGroupsDatabaseHandler

}
