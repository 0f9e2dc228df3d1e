/*
 * Opens the shutter overlay for a group row, records the row's position and shows the group's
 * stored level as a percentage.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Group

internal class ShutterBlockClickListener(private val adapter: GroupListFragment.ListAdapter, private val position: Int, private val group: Group) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.fragment.mPosition = position
        // A stored shutter value of 7 shows as 70%; a null tag throws.
        adapter.fragment.mShutterControlMask?.findViewById<TextView>(R.id.tv_shutter_level)?.text = (adapter.fragment.getTagData(group)!!.shutter.toInt() * 10).toString() + "%"
        adapter.fragment.mShutterControlMask?.visibility = View.VISIBLE
    }
}
