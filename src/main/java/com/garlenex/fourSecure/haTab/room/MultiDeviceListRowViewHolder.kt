/*
 * Holds one row of the multi-select device list. It looks up the name text, the area-type text and
 * the checkbox once, when the holder is created, so binding can set them without searching the
 * view again.
 */
package com.garlenex.fourSecure.haTab.room

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.garlenex.fourSecure.R

class MultiDeviceListRowViewHolder(var mRootView: View) : RecyclerView.ViewHolder(mRootView) {
    var mNameTextView: TextView
    var mAreaTypeTextView: TextView
    var mCheckBox: CheckBox
    init {
        mNameTextView = mRootView.findViewById(R.id.name_text_view)
        mAreaTypeTextView = mRootView.findViewById(R.id.area_type_text_view)
        mCheckBox = mRootView.findViewById(R.id.checkbox)
    }
}
