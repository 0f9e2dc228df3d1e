/*
 * Caches the child views of one healthcare device row so they can be filled without repeated
 * lookups. Every field is found once, when the holder is built, from the view passed in. The
 * holder only keeps references and sets no values itself.
 */
package com.garlenex.fourSecure.healthcareTab

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

class HCDeviceListRowViewHolder (mRootView: View) : RecyclerView.ViewHolder(mRootView) {

    /**
     * Refers to the same view handed to the base class as itemView.
     */
    var mRootView: View = mRootView;

    //////// view ////////
    var mUpperBlock: View = mRootView.findViewById(R.id.upper_component);
    /**
     * The BP, BG and BRPD blocks group the fields below them. Each id must exist in the inflated
     * row, because a null lookup result assigned to these non-null types throws while the holder
     * is being constructed.
     */
    var mBPBlock: View = mRootView.findViewById(R.id.bp_block);
    var mBGBlock: View = mRootView.findViewById(R.id.bg_block);
    var mBRPDBlock: View = mRootView.findViewById(R.id.brpd_block);
    var mInrowSeparator: View = mRootView.findViewById(R.id.in_row_separator);
    var mUserBlock: View = mRootView.findViewById(R.id.hc_user_block);
    var mIcon: ImageView = mRootView.findViewById(R.id.icon_image_view);
    var mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view);
    var mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view);
    var mBpDate1TextView: TextView = mRootView.findViewById(R.id.bp_date1);
    var mBpDate2TextView: TextView = mRootView.findViewById(R.id.bp_date2);
    var mBPSysTextView: TextView = mRootView.findViewById(R.id.bp_sys_text);
    var mBpDiaTextView: TextView = mRootView.findViewById(R.id.bp_dia_text);
    var mBpPulseTextView: TextView = mRootView.findViewById(R.id.bp_pulse_text);

    /**
     * Date, glucose value and unit fields inside the BG block.
     */
    var mBgDate1TextView: TextView = mRootView.findViewById(R.id.bg_date1);
    var mBgDate2TextView: TextView = mRootView.findViewById(R.id.bg_date2);
    var mBgGlucoseTextView: TextView = mRootView.findViewById(R.id.bg_value);
    var mBgUnitTextView: TextView = mRootView.findViewById(R.id.bg_unit);

    var mBRPDNameTextView: TextView = mRootView.findViewById(R.id.brpd_name_text);
    var mBRPDAreaTextView: TextView = mRootView.findViewById(R.id.brpd_area_text);

    /**
     * Icons are looked up like the text fields; nothing here sets their image or visibility.
     */
    var mBRPDConnectIcon: ImageView = mRootView.findViewById(R.id.br_connect_icon);
    var mLowBatteryImage: ImageView = mRootView.findViewById(R.id.status_low_battery_image_view);

}
