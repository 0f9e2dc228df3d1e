/*
 * Feeds a list of devices into a RecyclerView while handing view creation, binding and view-type
 * choice to a DeviceListAdapterDelegate built in init from the polling command fragment and this
 * adapter. The adapter itself only keeps the list and looks up the device at each position.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.Device

import java.util.ArrayList

class DeviceListAdapter(
    private var mDevices: ArrayList<Device>,
    private val mHasFavorites: Boolean,
    private val mHasDetail: Boolean,
    isAllDevicesRow: Boolean,
    commandFragment: PollingCommandFragment
) : RecyclerView.Adapter<DeviceListRowViewHolder>() {

    private val mDelegate: DeviceListAdapterDelegate

    init {
        mDelegate = DeviceListAdapterDelegate(commandFragment, this)
        mDelegate.isAllDevicesRow = isAllDevicesRow
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListRowViewHolder {
        val holder =  mDelegate.onCreateViewHolder(parent)
        // The detail flag is applied once per created holder, not on each bind, so every row
        // shares the same value.
        holder.setHasDetail(mHasDetail)
        return holder
    }

    override fun onBindViewHolder(holder: DeviceListRowViewHolder, position: Int) {
        val device = mDevices[position]
        mDelegate.onBindViewHolder(holder, device)
    }

    override fun getItemViewType(position: Int): Int {
        val device = mDevices[position]
        return mDelegate.getItemViewType(device)
    }

    override fun getItemCount(): Int {
        return mDevices.size
    }

    /**
     * Only swaps the list reference, so callers must notify the adapter afterwards (for example
     * with notifyDataSetChanged), or the RecyclerView keeps showing rows and counts from the old
     * list.
     */
    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }
}
