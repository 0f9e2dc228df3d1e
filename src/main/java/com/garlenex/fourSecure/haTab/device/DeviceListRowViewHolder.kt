/*
 * Holds the views of one row in a device list, looked up once by id from the row's root layout so
 * that binding code can reach them without repeated findViewById calls. The lower part of the row
 * can show one of several alternative control layouts. The holder keeps these in a pool, and
 * showDynamicControlType hides the whole pool before it reveals the one view that matches an
 * integer code from the companion object. Whether the favorite checkbox is shown is decided once,
 * at construction, from the current app type. setHasDetail is meant to be called on each bind, and
 * it switches the row's clickability and the detail marker.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.AppType

/**
 * Every field is resolved from mRootView in its property initializer, so the inflated row layout
 * must contain each of the ids referenced below.
 */
class DeviceListRowViewHolder(var mRootView: View) : RecyclerView.ViewHolder(mRootView) {

    var mIcon: ImageView = mRootView.findViewById(R.id.icon_image_view)
    var mDimmerIconBase: ImageView = mRootView.findViewById(R.id.dimmer_icon_base_image_view)
    var mStatusFaultWrapper: View = mRootView.findViewById(R.id.status_fault_wrapper)
    var mDetailMarker: View = mRootView.findViewById(R.id.more_marker)
    var mDetailMarkerforDBT: View = mRootView.findViewById(R.id.more_marker_dbt)

    var mIconFault: ImageView = mRootView.findViewById(R.id.status_supervision_fault_image_view)
    var mIconByPass: ImageView = mRootView.findViewById(R.id.status_bypass_fault_image_view)
    var mIconLowBattery: ImageView = mRootView.findViewById(R.id.status_low_battery_image_view)

    var mFavoriteIcon: CheckBox = mRootView.findViewById(R.id.favorite_checkbox)
    var mSpaceHolder: View = mRootView.findViewById(R.id.spaceholder)

    var mDescriptionTextView: TextView = mRootView.findViewById(R.id.description_text_view)

    var mRSTextview: TextView = mRootView.findViewById(R.id.humidity_text_view)
    var mTSextview: TextView = mRootView.findViewById(R.id.temperature_text_view)
    var mRSTSView: View = mRootView.findViewById(R.id.rsts_component)
    var mRSPart: View = mRootView.findViewById(R.id.rs_part)
    var mRightPart: View = mRootView.findViewById(R.id.right_part)
    var mRSTSSeparator: View = mRootView.findViewById(R.id.tsrs_separator)
    var mSeekbar: View = mRootView.findViewById(R.id.seekBar)

    var mIconHueColor: View = mRootView.findViewById(R.id.hue_status_block)
    var mIconHueShapeColor: ImageView = mRootView.findViewById(R.id.shape_hue_status)

    var mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view)
    var mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view)

    var mToggle: SwitchCompat = mRootView.findViewById(R.id.toggle)
    var mSwitchStatusTextView: TextView = mRootView.findViewById(R.id.switch_status_text_view)

    var mImagebutton: ImageView = mRootView.findViewById(R.id.imagebutton)
    var mDynamicControl: View = mRootView.findViewById(R.id.lower_component)
    var mUpperComponent: View = mRootView.findViewById(R.id.upper_component)
    var mInrowSeparator: View = mRootView.findViewById(R.id.in_row_separator)

    var mDynamicControlStatusTextView: View = mRootView.findViewById(R.id.dynamic_control_text_only)
    var mDynamicControlShutterButtons: View = mRootView.findViewById(R.id.dynamic_control_window_covering_buttons)
    var mDynamicControlWssButtons: View = mRootView.findViewById(R.id.dynamic_control_wss_buttons)
    var mDynamicControlSeekbar: View = mRootView.findViewById(R.id.dynamic_control_dim_level_slider)
    var mDynamicControlThermostat: View = mRootView.findViewById(R.id.dynamic_control_thermostat)
    var mDynamicControlStatusImageView: View = mRootView.findViewById(R.id.dynamic_control_image_only)
    var mDynamicControlAQS: View = mRootView.findViewById(R.id.dynamic_control_aqs)
    var mDynamicControlLux: View = mRootView.findViewById(R.id.dynamic_control_lux)
    var mDynamicControlTaiseia: View = mRootView.findViewById(R.id.dynamic_control_taiseia)
    var mDynamicControlWCS: View = mRootView.findViewById(R.id.dynamic_control_wcs)
    var mDynamicControldbt: View = mRootView.findViewById(R.id.dynamic_control_dbt_textview)
    var mDynamicControldbt_btn: View = mRootView.findViewById(R.id.dynamic_control_dbt_buttons)

    /**
     * Collects the mutually exclusive lower controls, so that showDynamicControlType can reset all
     * of them in one loop instead of naming each view.
     */
    private val mDynamicControlViewPool = ArrayList<View>()


    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every view field
     * above is already assigned when it is added to the pool here.
     */
    init {
        // populate view pool
        mDynamicControlViewPool.add(mDynamicControlStatusTextView)
        mDynamicControlViewPool.add(mDynamicControlShutterButtons)
        mDynamicControlViewPool.add(mDynamicControlWssButtons)
        mDynamicControlViewPool.add(mDynamicControlSeekbar)
        mDynamicControlViewPool.add(mDynamicControlThermostat)
        mDynamicControlViewPool.add(mDynamicControlStatusImageView)
        mDynamicControlViewPool.add(mDynamicControlAQS)
        mDynamicControlViewPool.add(mDynamicControlLux)
        mDynamicControlViewPool.add(mDynamicControlTaiseia)
        mDynamicControlViewPool.add(mDynamicControlWCS)
        mDynamicControlViewPool.add(mDynamicControldbt)

        // The favorite checkbox is shown only when AppType.current equals _4Control. This is read
        // once per holder, so a later change to AppType.current does not affect holders that
        // already exist.
        setHasFavorite(AppType.current == AppType._4Control)
    }

    /**
     * After construction exactly one of the checkbox and the spaceholder is visible, and the
     * spaceholder takes the checkbox's place when favorites are off.
     */
    private fun setHasFavorite(hasFavorite: Boolean) {
        if (!hasFavorite) {
            mFavoriteIcon.visibility = View.GONE
            mSpaceHolder.visibility = View.VISIBLE
        } else {
            mFavoriteIcon.visibility = View.VISIBLE
            mSpaceHolder.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the marker's space, so rows with and without detail keep
     * the same layout. On Android, setOnClickListener makes a view clickable again. Call this
     * after any click listener is attached, or the false here is undone.
     */
    fun setHasDetail(hasDetail: Boolean) {
        if (!hasDetail) {
            mRootView.setClickable(false)
            mDetailMarker.visibility = View.INVISIBLE
        } else {
            mRootView.setClickable(true)
            mDetailMarker.visibility = View.VISIBLE
        }
    }

    /**
     * RecyclerView reuses holders, so a previous bind may have left another control visible.
     * Hiding the whole pool first guarantees that at most one control shows. For example, code 3
     * makes only the dim level slider visible. A code outside 0 to 10, such as 11, matches no
     * branch and leaves every pooled control hidden.
     */
    fun showDynamicControlType(controlType: Int) {
        for (view in mDynamicControlViewPool) {
            view.visibility = View.GONE
        }
        if (controlType == DYNAMIC_CONTROL_TYPE_TEXT_VIEW) {
            mDynamicControlStatusTextView.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS) {
            mDynamicControlShutterButtons.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_WSS_BUTTONS) {
            mDynamicControlWssButtons.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_SEEKBAR) {
            mDynamicControlSeekbar.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_THERMOSTAT) {
            mDynamicControlThermostat.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_IMAGE) {
            mDynamicControlStatusImageView.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_AQS) {
            mDynamicControlAQS.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_LUX) {
            mDynamicControlLux.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_TAISEIA) {
            mDynamicControlTaiseia.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_SWITCH) {
            mDynamicControlWCS.visibility = View.VISIBLE
        } else if (controlType == DYNAMIC_CONTROL_TYPE_DBT) {
            mDynamicControldbt.visibility = View.VISIBLE
        }
    }

    /**
     * Integer codes 0 to 10 passed to showDynamicControlType, each of which selects exactly one
     * pooled view. Their setters are private, so code outside the companion can read them but not
     * change them.
     */
    companion object {
        val DYNAMIC_CONTROL_TYPE_TEXT_VIEW = 0
        var DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS = 1
            private set
        var DYNAMIC_CONTROL_TYPE_WSS_BUTTONS = 2
            private set
        var DYNAMIC_CONTROL_TYPE_SEEKBAR = 3
            private set
        var DYNAMIC_CONTROL_TYPE_THERMOSTAT = 4
            private set
        var DYNAMIC_CONTROL_TYPE_IMAGE = 5
            private set
        var DYNAMIC_CONTROL_TYPE_AQS = 6
            private set
        var DYNAMIC_CONTROL_TYPE_LUX = 7
            private set
        var DYNAMIC_CONTROL_TYPE_TAISEIA = 8
            private set
        var DYNAMIC_CONTROL_TYPE_SWITCH = 9
            private set
        var DYNAMIC_CONTROL_TYPE_DBT = 10
            private set
    }
}
