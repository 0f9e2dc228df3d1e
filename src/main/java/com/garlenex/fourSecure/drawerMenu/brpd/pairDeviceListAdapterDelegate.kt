/*
 * Shows saved BRPDBindData entries as ble_device_list_item rows with their name and MAC. Tapping a
 * row opens UnpairActivity for that MAC.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData

class pairDeviceListAdapterDelegate(private val mFragment: BRPDFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): pairDeviceListRowViewHolder {
        val v = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.ble_device_list_item, parent, false)
        return pairDeviceListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: pairDeviceListRowViewHolder, device: BRPDBindData) {
        holder.mNameTextView.text = device.name
        holder.mMacTextView.text = device.mac

        holder.mRoot.setOnClickListener {
            // The intent uses the same EXTRA_DEVICE_MAC key that UnpairActivity reads to find the
            // bind record and to create its fragment.
            val intent = Intent(mFragment.getContext(), UnpairActivity::class.java)
            intent.putExtra(UnpairActivity.EXTRA_DEVICE_MAC, device.mac)
            mFragment.startActivity(intent)
        }
    }
}
