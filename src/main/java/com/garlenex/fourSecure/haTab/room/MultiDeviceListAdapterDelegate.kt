/*
 * Builds and fills the rows of the multi-select device list for MultiDeviceListAdapter.
 * onCreateViewHolder inflates the row layout and wraps it in a row holder. onBindViewHolder first
 * resets the text colors, then writes the device's name or zone and its area type. Both methods
 * need the command fragment to be attached, because they use its activity and its context.
 */
package com.garlenex.fourSecure.haTab.room

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

internal class MultiDeviceListAdapterDelegate(private val mCommandFragment: CommandFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): MultiDeviceListRowViewHolder {
        val layoutInflater = LayoutInflater.from(mCommandFragment.activity)
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = layoutInflater.inflate(R.layout.device_list_row_multi, parent, false)
        return MultiDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: MultiDeviceListRowViewHolder, device: Device) {
        // Runs first, so a recycled row starts from the general text color whatever it showed
        // before.
        resetViewHolder(holder)
        setDeviceName(holder, device)
        if (device.mDebugString != "") {
        }
    }

    private fun resetViewHolder(holder: MultiDeviceListRowViewHolder) {
        // context!! throws if a row is bound while the fragment is detached from its activity.
        holder.mNameTextView.setTextColor(ContextCompat.getColor(mCommandFragment.context!!, R.color.generalTextColor))
        holder.mAreaTypeTextView.setTextColor(ContextCompat.getColor(mCommandFragment.context!!, R.color.generalTextColor))
    }

    private fun setDeviceName(holder: MultiDeviceListRowViewHolder, device: Device) {
        val deviceNameOrZone = UIHelper.getDeviceNameOrZone(device)
        holder.mNameTextView.text = deviceNameOrZone
        val areaTypeString = UIHelper.getAreaTypeString(device)
        holder.mAreaTypeTextView.text = areaTypeString
    }


}
