/*
 * Shows home-automation devices from the DevicesCenter singleton in a RecyclerView, filtered by
 * four TextViews that act as radio buttons. onCreateView builds the adapter, wires the buttons,
 * installs a devices listener and asks for a data update. Each successful update reruns the
 * empty-list check and reapplies the current filter. The integer mCurrentSelected is the state
 * shared by the button handlers and setCurrentDeviceListSubset. onResume registers the listener
 * for "DEVICE_STATUS" websocket pushes and requests fresh data, and onPause removes that
 * registration.
 */
package com.garlenex.fourSecure.haTab.device

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class HADeviceFragment : PollingCommandFragment() {
    private lateinit var mRadioButtonAll: TextView
    private lateinit var mRadioButtonSwitch: TextView
    private lateinit var mRadioButtonLock: TextView
    private lateinit var mRadioButtonHVAC: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: DeviceListAdapter
    private lateinit var mListEmptyView: View
    /**
     * Filter index: 0 all HA devices, 1 switches, 2 locks, 3 HVAC, 4 others. A value outside 0 to
     * 4 leaves the adapter's list unchanged, though it is still notified.
     */
    private var mCurrentSelected = 0;

    companion object {
        fun newInstance(): HADeviceFragment {
            return HADeviceFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val devices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
        // The adapter starts with the same HA-predicate list that filter 0 shows, so the first
        // frame matches the preselected All button.
        mAdapter = DeviceListAdapter(devices, AppType.current === AppType._4Control, true, false, this)
        val root = inflater.inflate(R.layout.fragment_device, container, false)
        mListEmptyView = root.findViewById(R.id.list_empty)//show when device list empty
        setupRadioButtons(root)
        mRecyclerView = root.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        // Must be assigned before the request below, which unwraps it with !!, and before onResume
        // passes it on. Only a successful update changes the screen; failures leave the current
        // list in place.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                setCurrentDeviceListSubset()
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }
        // Has empty callbacks, so the group request in onResume has a listener to report to, but
        // its result changes nothing in this fragment.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {}

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        return root
    }

    private fun setupRadioButtons(parent: View) {
        mRadioButtonAll = parent.findViewById(R.id.radio_all)
        mRadioButtonSwitch = parent.findViewById(R.id.radio_switch)
        mRadioButtonLock = parent.findViewById(R.id.radio_lock)
        mRadioButtonHVAC = parent.findViewById(R.id.radio_hvac)
        val instance = FlavorFactory.getFlavorInstance()
        // When the flavor hides the lock button, nothing shown here sets filter 2.
        if (instance.isHideLockinAutomation()){
            mRadioButtonLock.visibility = View.GONE
        }
        // Each handler stores its index, reapplies the filter and scrolls to the top, so the new
        // list opens at its first row.
        mRadioButtonAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mCurrentSelected = 0
                setCurrentDeviceListSubset()
                (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })
        mRadioButtonSwitch.setOnClickListener ( object : View.OnClickListener{
            override fun onClick(view: View?) {
                mCurrentSelected = 1
                setCurrentDeviceListSubset()
                (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })
        mRadioButtonLock.setOnClickListener ( object : View.OnClickListener{
            override fun onClick(view: View?) {
                mCurrentSelected = 2
                setCurrentDeviceListSubset()
                (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })
        
        mRadioButtonHVAC.setOnClickListener ( object : View.OnClickListener{
            override fun onClick(view: View?) {
                mCurrentSelected = 3
                setCurrentDeviceListSubset()
                (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })
        // Creation always starts on All, whatever filter the fragment had before its view was
        // rebuilt.
        mCurrentSelected = 0
        mRadioButtonAll.isSelected = true
    }

    /**
     * Fetches a fresh list from DevicesCenter on every call, so a filter reapplied after an update
     * shows the new data. For example, with mCurrentSelected at 2 the adapter gets hA_Locks and
     * only the lock button is selected.
     */
    private fun setCurrentDeviceListSubset() {
        val devices: ArrayList<Device>
        when (mCurrentSelected) {
            0 -> {
                devices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
                mAdapter.setDevices(devices)
                mRadioButtonAll.isSelected = true
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = false
            }
            1 -> {
                devices = DevicesCenter.getInstace().hA_Switches
                mAdapter.setDevices(devices)
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = true
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = false
            }
            2 -> {
                devices = DevicesCenter.getInstace().hA_Locks
                mAdapter.setDevices(devices)
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = true
                mRadioButtonHVAC.isSelected = false
            }
            3 -> {
                devices = DevicesCenter.getInstace().hA_HVACs
                mAdapter.setDevices(devices)
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = true
            }
            // Reached only by setting mCurrentSelected to 4.
            4 -> {
                // Others have no button of their own, so none is selected
                devices = DevicesCenter.getInstace().hA_Others
                mAdapter.setDevices(devices)
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = false
            }
        }
        // Runs once after any branch, as a full rebind rather than a per-item change.
        mAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the current list first, so it is not blank while the update below is pending.
        mAdapter.notifyDataSetChanged()
        // Registered under the "DEVICE_STATUS" key and this class name. onPause removes it with
        // the same pair, so the two must stay in step.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
        if (mDevicesCenterListener != null) DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        val instance = FlavorFactory.getFlavorInstance()
        // Group data is requested only for flavors that ask for it.
        if (instance.doGetTagGroupData()){
            if (mGroupsCenterListener != null) {
                GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops websocket pushes from reaching this fragment's views while it is paused.
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    private fun checkEmptyList() {
        val center = DevicesCenter.getInstace()
        // Tests the center's whole devices list, not the HA subset or the current filter. A filter
        // that matches nothing still shows the empty RecyclerView instead of the empty view.
        if (center.devices.size > 0) {
            mRecyclerView.visibility = View.VISIBLE
            mListEmptyView.visibility = View.GONE
        } else {
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
        }
    }
}
