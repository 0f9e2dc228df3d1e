/*
 * Caches the views of one device_list_row_brpd row: the icon, name, area type, device id and radio
 * button. Each lookup runs once per holder. A cast throws if the layout lacks the id or holds a
 * different view type.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.garlenex.fourSecure.R

class bindDeviceListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mImage: ImageView = mRoot.findViewById<View>(R.id.icon_image_view) as ImageView
    var mNameTextView: TextView = mRoot.findViewById<View>(R.id.name_text_view) as TextView
    var mTypeTextView: TextView = mRoot.findViewById<View>(R.id.area_type_text_view) as TextView
    var mIdTextView: TextView = mRoot.findViewById<View>(R.id.device_id_text_view) as TextView
    var mRadioButton: RadioButton = mRoot.findViewById<View>(R.id.radio_button) as RadioButton
}
