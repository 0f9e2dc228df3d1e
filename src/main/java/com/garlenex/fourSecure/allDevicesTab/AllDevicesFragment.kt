/*
 * Shows an area-filtered list of devices under three tabs: all, fault, and DC open, whose labels
 * carry device counts. onCreateView builds the views, wires the tab clicks and selects the all
 * tab, and installs a data listener. onResume requests fresh data and registers that listener for
 * "DEVICE_STATUS" websocket events; onPause unregisters it. Every update runs through updateAllUI,
 * which recounts the tabs and rebuilds the list. mPredicate is shared by every query, so an area
 * change through onAreaChanged narrows the counts and the list together.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.homeTab.ModeChangeFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.util.ArrayList

class AllDevicesFragment : PollingCommandFragment(), ModeChangeFragment.AreaChangedListener {

    private var mRecyclerView: RecyclerView? = null
    private var mListEmptyView: View? = null
    private var mAdapter: DeviceListAdapter? = null

    private var mAllTextview: TextView? = null
    private var mFaultTextview: TextView? = null
    private var mDCTextview: TextView? = null
    /**
     * Holds the active tab; updateList compares it by reference against the three text views, and
     * while it is null no branch matches and the list is left as it is.
     */
    private var mCurrentSelected: TextView? = null
    private var mFilterBlock: View? = null

    /**
     * Read only in onCreateView, so setShowFilter has to be called before the view is created to
     * hide the filter block.
     */
    private var mShowFilter = true

    /**
     * Read in onCreateOptionsMenu to decide whether the add item is shown.
     */
    var mIsShowAddButtonOnToolbar = true

    /**
     * Passed to every DevicesCenter query in this class, so the area choice limits the tab counts
     * as well as the list.
     */
    private var mPredicate: DevicesCenter.Predicate<Device>
            = DevicesCenter.AllDevicesPredicate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val flavorInstance: FlavorBase = FlavorFactory.getFlavorInstance()
        // On Android, onCreateOptionsMenu runs only after setHasOptionsMenu(true), so flavors
        // without device adding get no toolbar items from this fragment.
        if (flavorInstance.isEnableAddDevice()){
            setHasOptionsMenu(true)
        }

        val rootView = inflater.inflate(R.layout.fragment_sensor, container,false)

        mAllTextview = rootView.findViewById(R.id.all_text_view)
        mFaultTextview = rootView.findViewById(R.id.fault_text_view)
        mDCTextview = rootView.findViewById(R.id.dc_text_view)
        mFilterBlock = rootView.findViewById(R.id.filter_block)

        val allTitle: String = resources.getString(R.string.v2_all) + " : "
        val faultTitle: String = resources.getString(R.string.v2_hd_fault) + " : "
        // Unlike the other two labels, this one gets no " : " suffix here; countDCDevices adds it
        // when the counts are filled in.
        val dcTitle: String = resources.getString(R.string.v2_de_status_dc_open)


        mAllTextview?.text = allTitle
        mFaultTextview?.text = faultTitle
        mDCTextview?.text = dcTitle

        if (!mShowFilter) {
            mFilterBlock!!.visibility = View.GONE
        }

        // This starting list is replaced almost at once, because performClick below runs
        // updateList.
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)

        mAdapter = DeviceListAdapter(devices, false,
                false, true, this)

        mListEmptyView = rootView.findViewById(R.id.list_empty)
        mRecyclerView = rootView.findViewById(R.id.recycler_view)

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // Each tab handler selects only its own label, records it as current, scrolls to the top
        // and then rebuilds, so a new filter always shows from its first row.
        mAllTextview!!.setOnClickListener {
            mAllTextview!!.setSelected(true)
            mFaultTextview!!.setSelected(false)
            mDCTextview!!.setSelected(false)
            mCurrentSelected = mAllTextview

            (mRecyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0,0)
            updateList()
        }

        mFaultTextview!!.setOnClickListener {
            mAllTextview!!.setSelected(false)
            mFaultTextview!!.setSelected(true)
            mDCTextview!!.setSelected(false)
            mCurrentSelected = mFaultTextview

            (mRecyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0,0)

            updateList()
        }

        mDCTextview!!.setOnClickListener {
            mAllTextview!!.setSelected(false)
            mFaultTextview!!.setSelected(false)
            mDCTextview!!.setSelected(true)
            mCurrentSelected = mDCTextview

            (mRecyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0,0)

            updateList()
        }

        // Runs the all-tab handler, so the fragment opens on all devices with the empty view set;
        // the counts are only added after the first successful data update.
        mAllTextview!!.performClick()

        // Only successful updates refresh the screen; failures and control results are ignored. It
        // must be assigned before onResume, because requestDataUpdate dereferences it with !!.
        mDevicesCenterListener = object :DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessful() {
                updateAllUI()
            }

            override fun onDataUpdatedSuccessfulForControl() {}
        }

        return rootView
    }


    override fun onResume() {
        super.onResume()
        requestDataUpdate()

        // The key is the class name, and onPause removes with the same key, so registration and
        // removal always pair up.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS",
                javaClass.toString(), mDevicesCenterListener)

    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS",
                javaClass.toString())
    }

    fun showAddButtonOnToolbar(isShow:Boolean){
        mIsShowAddButtonOnToolbar = isShow
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The findItem results are used without null checks, so the menu must already hold both
        // the remove and add items when this runs.
        val removeItem = menu!!.findItem(R.id.remove_button)
        removeItem.setIcon(R.drawable.icon_exclude_device)

        val flavorInstance: FlavorBase = FlavorFactory.getFlavorInstance()
        removeItem.setVisible(flavorInstance.isEnableExcludeDevice())

        val addItem = menu.findItem(R.id.add_button)
        addItem.setIcon(R.drawable.icon_add_group)

        addItem.setVisible(mIsShowAddButtonOnToolbar)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Each item opens DeviceListActivity in its own mode: exclusion for remove, learning
            // for add. The method still returns the result of super.
            R.id.remove_button ->
                startNewActivity(false,
                        DeviceListActivity.newIntent(requireContext(), DeviceListFragment.PanelMode.EXCLUSION_MODE))
            R.id.add_button ->
                startNewActivity(false,
                        DeviceListActivity.newIntent(requireContext(), DeviceListFragment.PanelMode.LEARNING_MODE))
        }
        return super.onOptionsItemSelected(item)
    }

    fun setShowFilter(showFilter: Boolean) {
        mShowFilter = showFilter
    }

    private fun checkEmptyList() {
        // Toggles between the list and the empty view based on the adapter's row count after
        // setDevices.
        when (mAdapter!!.itemCount > 0) {
            true -> {
                mRecyclerView!!.visibility = View.VISIBLE
                mListEmptyView!!.visibility = View.GONE
            }
            false -> {
                mRecyclerView!!.visibility = View.GONE
                mListEmptyView!!.visibility = View.VISIBLE
            }
        }
    }

    private fun updateTypeTabs() {
        countAllDevices()
        countDCDevices()
        countFaultDevices()
    }

    private fun countAllDevices() {
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)
        // The isAdded guard matters because updates can arrive from the websocket after the
        // fragment is detached, and resources would throw an IllegalStateException then.
        if (isAdded) {
            val title: String = resources.getString(R.string.v2_all) + " : "
            mAllTextview!!.text = title + devices.size
        }
    }

    private fun countFaultDevices() {
        val devices = DevicesCenter.getInstace().getDevices( mPredicate)
        val filtedDevices = Helper.filterList(devices, DevicesCenter.FaultDevicesPredicate)
        if (isAdded){
            val title: String = resources.getString(R.string.v2_hd_fault) + " : "
            mFaultTextview!!.text = title + filtedDevices.size
        }
    }

    /**
     * Counts in two steps, matching the DC branch of updateList so the label equals the rows
     * shown. With 5 devices passing DCPredicate, 2 of them with statusOpen
     * "device_status.dc_open", the label ends in ": 2".
     */
    private fun countDCDevices() {
        val devices = DevicesCenter.getInstace().getDevices( mPredicate)
        val filtedDevices = Helper.filterList(devices, DevicesCenter.DCPredicate)
        if (isAdded){
            val title: String = resources.getString(R.string.v2_de_status_dc_open) + " : "
            var count = 0
            for (device in filtedDevices) {
                if (device.statusOpen == "device_status.dc_open")
                    count++
            }

            mDCTextview!!.text = title + count
        }
    }

    /**
     * Rebuilds the adapter data for whichever tab is current, always applying mPredicate first.
     */
    private fun updateList() {

        val dstList = ArrayList<Device>()
        if (mCurrentSelected == mAllTextview) {
            val devices = DevicesCenter.getInstace().getDevices( mPredicate)
            mAdapter!!.setDevices(devices)
            checkEmptyList()
        } else if (mCurrentSelected == mFaultTextview) {
            val devices = DevicesCenter.getInstace().getDevices( mPredicate)
            val filtedDevices = Helper.filterList(devices, DevicesCenter.FaultDevicesPredicate)

            // bypassed devices are listed after the others
            val backList = mutableListOf<Device>()
            for (device in filtedDevices) {
                if (device.isBypassed() || device.isTempBypassed()){
                    backList.add(device)
                }else{
                    dstList.add(device)
                }
            }

            dstList.addAll(backList)

            mAdapter!!.setDevices(dstList)
            checkEmptyList()
        } else if (mCurrentSelected == mDCTextview) {
            val devices = DevicesCenter.getInstace().getDevices(mPredicate)
            val filtedDevices = Helper.filterList(devices, DevicesCenter.DCPredicate)

            // Keeps only DC devices that are currently open before moving bypassed ones to the
            // end, as in the fault branch.
            val openList = mutableListOf<Device>()
            for (device in filtedDevices) {
                if (device.statusOpen == "device_status.dc_open"){
                    openList.add(device)
                }
            }

            val backList = mutableListOf<Device>()
            for (device in openList){
                if (device.isBypassed() || device.isTempBypassed()){
                    backList.add(device)
                }else{
                    dstList.add(device)
                }
            }

            dstList.addAll(backList)

            mAdapter!!.setDevices(dstList)
            checkEmptyList()
        }

        // Runs even when no tab matched, so the adapter is refreshed with whatever it already
        // holds.
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Synchronized so that calls on this instance run one at a time. The null check skips updates
     * that arrive before onCreateView has built the adapter.
     */
    @Synchronized
    private fun updateAllUI() {
        if (mAdapter != null) {
            updateTypeTabs()
            updateList()
        }
    }

    companion object {
        /**
         * Returns a bare instance; call setShowFilter and showAddButtonOnToolbar before its view
         * is created for them to take effect.
         */
        fun newInstance(): AllDevicesFragment {
            return AllDevicesFragment()
        }
    }

    /**
     * Maps areas 1 to 5 to their predicates; any other value, such as 0, logs an error and falls
     * back to all devices. It does not refresh the screen by itself.
     */
    fun setArea(area: Int) {
        mPredicate = when (area) {
            1 -> DevicesCenter.Area1Predicate
            2 -> DevicesCenter.Area2Predicate
            3 -> DevicesCenter.Area3Predicate
            4 -> DevicesCenter.Area4Predicate
            5 -> DevicesCenter.Area5Predicate
            else -> {
                LogUtils.e("climax.4secure", "[AllDevicesFragment][onAreaChanged] "
                        + "unsupported area = " + area)
                DevicesCenter.AllDevicesPredicate
            }
        }
    }

    /**
     * Passes this fragment and the data listener; the !! throws if this is called before
     * onCreateView has assigned the listener.
     */
    fun requestDataUpdate() {
        DevicesCenter.getInstace().requestDataUpdate(null,
                this, mDevicesCenterListener!!, false)
    }

    /**
     * Swaps the predicate first, so that the recount and the rebuild use the new area.
     */
    override fun onAreaChanged(area: Int) {
        setArea(area)
        updateAllUI()
    }
}
