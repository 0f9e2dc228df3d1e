/*
 * Shows the latest medicals from the MedicalsCenter singleton in a list, and swaps in an
 * empty-state view when there are none. onCreateView builds the list, sets a data-update listener
 * that refreshes the list and empty state, starts polling, and registers a broadcast receiver for
 * Bluetooth LE GATT actions. Each matching broadcast only redraws the rows. onResume asks for a
 * fresh update through the same listener. onDestroyView unregisters the receiver registered in
 * onCreateView, so the two calls must stay paired.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.MedicalsCenter

class HealthCareFragment : PollingCommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: HCDeviceListAdapter
    private lateinit var mListEmptyView: View

    /**
     * Calls notifyDataSetChanged for every matching broadcast before the action is checked, so the
     * rows redraw whatever the action is.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            mRecyclerView.adapter?.notifyDataSetChanged()
            when (action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                }
                "com.example.bluetooth.le.ACTION_LOW_BATTERY" -> {
                }
                "com.example.bluetooth.le.ACTION_NORMAL_BATTERY" -> {
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_healthcare, container, false)
        mListEmptyView = view.findViewById<View>(R.id.list_empty)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        // The adapter is given the center's lastMedicals and this fragment, and later refreshes
        // redraw from that list.
        mAdapter = HCDeviceListAdapter(MedicalsCenter.getInstace().lastMedicals, this)
        mRecyclerView!!.adapter = mAdapter
        // On success the empty state is re-checked and the rows are refreshed. On failure only the
        // empty state is re-checked, so the rows shown stay as they were. Control updates are
        // ignored.
        mMedicalsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {
                checkEmptyList()
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }

        startPollingMedicalsCenterPeriodically(null)
        val context = requireActivity()
        // The receiver touches mRecyclerView, so it is registered only once the view exists and is
        // removed in onDestroyView.
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())

        return view
    }

    /**
     * Lists the same six actions the receiver switches on; an action added to one place must be
     * added to the other to be received.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_LOW_BATTERY")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NORMAL_BATTERY")
        return intentFilter
    }

    /**
     * Both getters read lateinit views, so calling them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    fun getRecycleView(): RecyclerView {
        return mRecyclerView
    }

    fun getListEmptyView(): View {
        return mListEmptyView
    }

    override fun onResume() {
        super.onResume()
        // onCreateView runs before onResume, so on a normal lifecycle the listener is set and
        // every resume requests an update.
        if (mMedicalsCenterListener != null) {
            MedicalsCenter.getInstace().requestDataUpdate(null, this, mMedicalsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        requireActivity().unregisterReceiver(mGattUpdateReceiver)
        super.onDestroyView()
    }

    /**
     * Shows exactly one of the two views. For example, a size of 0 hides the list and shows the
     * empty view, and a size of 3 does the reverse.
     */
    private fun checkEmptyList() {
        if (MedicalsCenter.getInstace().lastMedicals.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }

    companion object {

        fun newInstance(): HealthCareFragment {
            return HealthCareFragment()
        }
    }
}
