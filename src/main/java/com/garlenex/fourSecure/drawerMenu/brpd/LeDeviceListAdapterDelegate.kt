/*
 * Turns each scanned BluetoothDevice into a ble_device_list_item row for the BRPDFragment's list.
 * Tapping a row first stops the fragment's scan and then asks the fragment to bond with that
 * device.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.BluetoothDevice
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R

class LeDeviceListAdapterDelegate(private val mFragment: BRPDFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): LeDeviceListRowViewHolder {
        val v = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.ble_device_list_item, parent, false)
        return LeDeviceListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: LeDeviceListRowViewHolder, device: BluetoothDevice) {
        holder.mNameTextView.text = device.name
        holder.mMacTextView.text = device.address

        // The listener captures this row's device, so a recycled holder gets a fresh listener on
        // each bind.
        holder.mRoot.setOnClickListener {
            mFragment.stopScan()
            mFragment.bond(device)
        }

    }
}
