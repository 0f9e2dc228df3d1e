/*
 * Shows a list of devices, each with a checkbox, and keeps track of which rows are ticked.
 * MultiDeviceListAdapterDelegate builds each row and fills in its texts, then this adapter sets
 * the row's checkbox. A tap flips that position in two stores kept in step: mCheckedIds, which the
 * checkbox display reads, and mSelectList, which selectItems reads to return the ticked devices in
 * list order.
 */
package com.garlenex.fourSecure.haTab.room

import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.ViewGroup
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device

class MultiDeviceListAdapter(private var mDevices: ArrayList<Device>, commandFragment: CommandFragment) : RecyclerView.Adapter<MultiDeviceListRowViewHolder>() {
    private val mDelegate: MultiDeviceListAdapterDelegate
    /**
     * Indexed by list position and prefilled with false in init, so checkCheckBox can set an index
     * without growing the list.
     */
    var mSelectList = ArrayList<Boolean>(0)
    /**
     * Holds only ticked positions; a missing key reads as false.
     */
    var mCheckedIds = SparseBooleanArray()


    init {
        val sz = mDevices.size
        for (i in 0..sz){
            mSelectList.add(false)
        }
        mDelegate = MultiDeviceListAdapterDelegate(commandFragment, this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiDeviceListRowViewHolder {
        return mDelegate.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: MultiDeviceListRowViewHolder, position: Int) {
        val device = mDevices[position]
        mDelegate.onBindViewHolder(holder, device)
        // Set on every bind because a recycled holder still shows the previous row's tick.
        holder.mCheckBox.isChecked = mCheckedIds[position]
        // The position is captured at bind time, and this listener replaces the one a recycled
        // checkbox had before.
        holder.mCheckBox.setOnClickListener { v -> checkCheckBox(position, !mCheckedIds[position]) }
    }

    override fun getItemCount(): Int {
        return mDevices.size
    }

    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }

    val selectItems: ArrayList<Device>
        get() {
            val selectedList = ArrayList<Device>(0)
            var i = 0
            // Walks positions 0 through size-1 in order and returns an empty list when there are
            // no devices. Example: three devices with only position 1 ticked give a one-item list.
            val sz = mDevices.size -1
            if (sz<0) return selectedList
            while(true) {
                if (mSelectList[i]) selectedList.add(mDevices[i])
                if (i==sz) break
                ++i
            }

            return selectedList
        }

    private fun checkCheckBox(pos: Int, value: Boolean) {

        if (value) {
            mCheckedIds.put(pos, true)
            mSelectList[pos]=true
        } else {
            mCheckedIds.delete(pos)
            mSelectList[pos]=false
        }
        // Rebinds every row, so each checkbox is redrawn from mCheckedIds.
        notifyDataSetChanged()
    }
}
