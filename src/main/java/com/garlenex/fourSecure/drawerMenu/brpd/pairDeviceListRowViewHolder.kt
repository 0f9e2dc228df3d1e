/*
 * Holds the row view of a paired device and looks up its name and MAC text views once, when the
 * holder is created.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garlenex.fourSecure.R

class pairDeviceListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mNameTextView: TextView = mRoot.findViewById<View>(R.id.ble_name) as TextView
    var mMacTextView: TextView = mRoot.findViewById<View>(R.id.ble_mac) as TextView

}
