/*
 * Builds and fills device_list_row_brpd rows for a BindingFragment's list of Device objects. The
 * icon, the name or zone and the area type come from the Device through UIHelper, and the sid is
 * shown as is. Tapping either the row or its radio button passes that sid to the fragment's Bind.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class bindDeviceListAdapterDelegate(private val mFragment: BindingFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): bindDeviceListRowViewHolder {
        val v = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.device_list_row_brpd, parent, false)
        return bindDeviceListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: bindDeviceListRowViewHolder, device: Device) {
        val resID = UIHelper.mapTypeToDeviceIconResourceID(device)
        holder.mImage.setImageResource(resID)

        setDeviceName(holder, device)

        // Both listeners send the same sid, so tapping the row and tapping the radio button do the
        // same thing. They are set again on each bind because holders are reused.
        holder.mRoot.setOnClickListener { mFragment.Bind(device.sid) }
        holder.mRadioButton.setOnClickListener { mFragment.Bind(device.sid) }
    }

    private fun setDeviceName(holder: bindDeviceListRowViewHolder, device: Device) {
        val displayName = UIHelper.getDeviceNameOrZone(device)
        holder.mNameTextView.text = displayName
        val type = UIHelper.getAreaTypeString(device)
        holder.mTypeTextView.text = type
        holder.mIdTextView.text = device.sid
    }

}
