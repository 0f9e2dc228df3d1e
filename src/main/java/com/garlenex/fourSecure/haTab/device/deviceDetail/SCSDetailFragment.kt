/*
 * Shows which target a device is bound to and lets the user choose a new target from a spinner.
 * onResume asks GroupsCenter for fresh data, and that listener reloads the device and rebuilds the
 * spinner from the DevicesCenter and GroupsCenter lists. A selection posts SET_DEVICES_POST with
 * the chosen tag. On success, putDevice sends PANEL_DEVICE_PUT, whose success refreshes
 * DevicesCenter, and the devices listener then redraws the bound target. That last redraw reads
 * mIndexGroup or mIndexDevice, which the selection handler writes, so a selection must come before
 * it.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter

import org.json.JSONException
import org.json.JSONObject

class SCSDetailFragment : PollingCommandFragment() {

    private lateinit var mSettingBlock: View
    private lateinit var mNameBlock: View
    private lateinit var mSpinner: Spinner
    private lateinit var mNotAssigned: TextView
    private lateinit var mIcon: ImageView
    private lateinit var mNameTV: TextView
    private lateinit var mAreaTypeTV: TextView
    private lateinit var mTitleView: TextView

    /**
     * Fetched again from DevicesCenter on each listener success, and doDeviceControlRequest takes
     * the area and zone for its request from it.
     */
    internal var mDeviceSCS: Device? = null

    /**
     * Written by newInstance, but onCreateView prefers the copy kept in the arguments bundle,
     * because arguments survive fragment recreation.
     */
    var mDeviceID = ""

    /**
     * Looked up once in onCreateView and used only to choose between WCS mode and shutter mode.
     */
    private var mDevice: Device? = null
    private var mIsWCSdevice: Boolean = false

    /**
     * Index into haGroups, set when a group row is selected and read by the devices listener after
     * the PUT succeeds.
     */
    private var mIndexGroup = 0
    /**
     * Index into haDevice, set when a device row is selected and read by the devices listener
     * after the PUT succeeds.
     */
    private var mIndexDevice = 0

    private var mGroup: Group? = null

    /**
     * Both lists are refilled by setDeviceSpinner, and their order decides which list index each
     * spinner position maps to.
     */
    private var haGroups = ArrayList<Group>()
    private val haDevice = ArrayList<Device>()

    companion object {
        private const val ARG_DEVICE_ID = "deviceID"
        fun newInstance(deviceID: String): SCSDetailFragment {
            // The id goes into both the field and the arguments bundle, so it is available even
            // before onCreateView reads the arguments.
            return SCSDetailFragment().also { it.mDeviceID = deviceID; it.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) } }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_scs_detail, container, false)

        mSettingBlock = view.findViewById(R.id.scs_setting_block)
        mSpinner = view.findViewById(R.id.scs_spinner)
        mNotAssigned = view.findViewById(R.id.not_assigned_textview)
        mIcon = view.findViewById(R.id.icon_image_view)
        mNameBlock = view.findViewById(R.id.name_area_zone_component)
        mNameTV = view.findViewById(R.id.name_text_view)
        mAreaTypeTV = view.findViewById(R.id.area_type_text_view)
        mTitleView = view.findViewById(R.id.scs_setting_title)

        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Only the type string "device_type.switch" turns on WCS mode, which changes the title and
        // lists switch, dimmer, hue and vcm targets instead of shutters.
        if (mDevice!!.type.toString() == "device_type.switch") {
            mTitleView.setText(R.string.v2_de_remote_switch_setting)
            mIsWCSdevice = true
        }

        // The listener is stored in an inherited field, and onResume hands it to GroupsCenter, so
        // the spinner is built only after a successful group refresh.
        mGroupsCenterListener = object: DataCenter.OnDataCenterUpdatedListener
        {
            override fun onDataUpdatedSuccessful()
            {
                mDeviceSCS = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                LogUtils.d("climax.4secure", "[SCSDetailFragment] SCS Bind_Device_Tag = " + mDeviceSCS!!.getmBindDeviceTag())

                // Tapping the setting block opens the bind target spinner
                mSettingBlock.setOnClickListener { mSpinner.performClick() }

                // Each refresh rebuilds the spinner from the current stored bind tag, so returning
                // to the screen shows the latest target.
                setDeviceSpinner(mDeviceSCS!!.getmBindDeviceTag())
            }
            override fun onDataUpdatedFailed() {}

            override fun onDataUpdatedSuccessfulForControl() {}
        }

        // The listener is stored in an inherited field and runs only after
        // PutDeviceResponseListener refreshes DevicesCenter, so it reflects a change the user just
        // made.
        mDevicesCenterListener = object: DataCenter.OnDataCenterUpdatedListener
        {
            override fun onDataUpdatedSuccessful()
            {
                mDeviceSCS = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                val bindTagSCS : String = mDeviceSCS!!.getmBindDeviceTag()

                var isDeviceBinded : Boolean = false
                // A tag containing "ZB:" or "RF:" is treated as a device sid, and any other
                // non-empty tag is treated as a group id.
                isDeviceBinded = if(bindTagSCS.contains("ZB:") || bindTagSCS.contains("RF:")) true else false
                LogUtils.d("climax.4secure", "[Success!]New SCS Bind_Device_Tag = " + bindTagSCS)

                // An empty tag means nothing is bound, so only the "not assigned" text is shown.
                if(bindTagSCS != "")
                {
                    mNotAssigned.visibility = View.GONE
                    mIcon.visibility = View.VISIBLE
                    mNameBlock.visibility = View.VISIBLE
                    mAreaTypeTV.visibility = View.VISIBLE

                    if(isDeviceBinded)
                    {
                        // The name, type and icon come from the index saved at selection time, not
                        // from a lookup of the new tag.
                        mNameTV.text = UIHelper.getDeviceNameOrZone(haDevice[mIndexDevice])
                        mAreaTypeTV.text = UIHelper.getAreaTypeString(haDevice[mIndexDevice])
                        mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[mIndexDevice]))
                    }
                    else if(!isDeviceBinded)
                    {
                        mNameTV.text = haGroups[mIndexGroup].mName
                        // Groups have no area type, so that line is hidden for group targets.
                        mAreaTypeTV.visibility = View.GONE
                        mIcon.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(haGroups[mIndexGroup]))
                    }
                }
                else
                {
                    mNotAssigned.visibility = View.VISIBLE
                    mIcon.visibility = View.GONE
                    mNameBlock.visibility = View.GONE
                    mAreaTypeTV.visibility = View.GONE
                }
            }
            override fun onDataUpdatedFailed() {}

            override fun onDataUpdatedSuccessfulForControl() {}
        }

        return view
    }

    internal fun setDeviceSpinner(mBindTag: String)
    {
        // Both lists are cleared first so that repeated group refreshes do not add entries twice.
        haDevice.clear()
        haGroups.clear()
        if(mIsWCSdevice)
        {
            // Devices are matched on their exact type strings, so a device with any other type
            // never appears as a target.
            haDevice.addAll(DevicesCenter.getInstace().devices.filter { it.type == "device_type.power_switch_sensor" || it.type == "device_type.power_switch_meter" || it.type == "device_type.dimmer" || it.type == "device_type.dimmer_meter" || it.type == "device_type.hue" || it.type == "device_type.vcm" })
            haGroups.addAll(GroupsCenter.getInstace().getSwitchList())
            haGroups.addAll(GroupsCenter.getInstace().getDimmerList())
            haGroups.addAll(GroupsCenter.getInstace().getHueList())
        }
        else
        {
            haDevice.addAll(DevicesCenter.getInstace().devices.filter { it.type == "device_type.shutter"})
            haGroups.addAll(GroupsCenter.getInstace().getShutterList())
        }

        // When both lists are empty, the spinner gets no new adapter and no selection listener on
        // this call.
        if(!haDevice.isEmpty() || !haGroups.isEmpty())
        {
            val groups = haGroups.toGroupNameList()
            val nameList = haDevice.toAreaZoneDescriptionList()
            var isDeviceBinded : Boolean = false

            // Uses the same tag split as the devices listener: a marker means a device sid,
            // anything else means a group id.
            isDeviceBinded = if(mBindTag.contains("ZB:") || mBindTag.contains("RF:")) true else false

            if(mBindTag != "")
            {
                if(isDeviceBinded)
                {
                    // Scans every device entry for a sid equal to the tag. If none matches, the
                    // views keep whatever state they had before.
                    for(deviceIndex in nameList.indices)
                    {
                        if(haDevice[deviceIndex].sid == mBindTag)
                        {
                            mNameTV.text = UIHelper.getDeviceNameOrZone(haDevice[deviceIndex])
                            mAreaTypeTV.text = UIHelper.getAreaTypeString(haDevice[deviceIndex])
                            mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[deviceIndex]))
                            // The views switch to the assigned state only when a name was actually
                            // written.
                            if(mNameTV.text != "")
                            {
                                mNotAssigned.visibility = View.GONE
                                mIcon.visibility = View.VISIBLE
                                mNameBlock.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                else
                {
                    // Scans the groups for an mId equal to the tag, filling the name and group
                    // icon in the same way the device branch does.
                    for(groupIndex in groups.indices)
                    {
                        if(haGroups[groupIndex].mId == mBindTag)
                        {
                            mNameTV.text = haGroups[groupIndex].mName
                            mAreaTypeTV.visibility = View.GONE
                            mIcon.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(haGroups[groupIndex]))
                            if(mNameTV.text != "")
                            {
                                mNotAssigned.visibility = View.GONE
                                mIcon.visibility = View.VISIBLE
                                mNameBlock.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }

            // Device descriptions go after the group names in one list, and the adapter also
            // receives the raw device and group lists.
            groups.addAll(nameList)

            val adapter = SCSListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, groups)

            adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
            adapter.setDevices(haDevice)
            adapter.setGroups(haGroups)

            mSpinner.adapter = adapter

            mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {

                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 sends no request, so the first selection a Spinner reports after
                    // its adapter is set does not trigger a command.
                    if (position == 0) {

                    } else {
                        // Groups start at position 2, followed by the devices
                        val index = position - 2
                        // Position 1 posts an empty tag, which clears the binding.
                        if (position == 1) {
                            // It is not binded at this moment.
                            doDeviceControlRequest("")

                        } else if (position < haGroups.size + 2) {
                            mIndexGroup = index
                            doDeviceControlRequest(haGroups[mIndexGroup].mId)

                        } else {
                            // Device rows come after the groups. For example, with 3 groups,
                            // position 6 gives index 4 and device 4 - 3 = 1.
                            mIndexDevice = index - haGroups.size
                            doDeviceControlRequest(haDevice[mIndexDevice]!!.sid)

                        }
                    }
                }
            }
        }
    }

    private fun doDeviceControlRequest(binddevicetag: String) {
        // The request names the device by area, zone and sid and carries the new tag. An empty tag
        // unbinds the device.
        val info = JSONObject()
        try {
            info.put("area", mDeviceSCS!!.area)
            info.put("zone", mDeviceSCS!!.zone)
            info.put("device_sid", mDeviceID)
            info.put("bind_device_tag", binddevicetag)
        } catch (e: JSONException) {
            // A JSON failure is only logged, and the request below is still sent with whatever
            // fields were put.
            LogUtils.d("climax.4secure", e.message!!)
        }

        // Only a successful response leads on to putDevice, and errors go to the listener that
        // shows the timeout dialog.
        this.sendRESTCommand(HomePortalCommands.SET_DEVICES_POST, GlobalInfo.sToken, info,
                PANEL_DEVICE_SETResponseListener(this@SCSDetailFragment, true),
                PANEL_DEVICE_SETErrorListener(this@SCSDetailFragment, true, HomePortalCommands.SET_DEVICES_POST), false, null)
    }

    override fun onResume() {
        super.onResume()

        // The listener is created in onCreateView, which runs before onResume, so every resume
        // starts a group refresh that rebuilds the spinner.
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    private fun putDevice()
    {
        // The PUT is sent with an empty JSON body. Its role here is to come before the
        // DevicesCenter refresh, which starts only after it succeeds.
        val info = JSONObject()

        this.sendRESTCommand(HomePortalCommands.PANEL_DEVICE_PUT, GlobalInfo.sToken, info,
                PutDeviceResponseListener(this, true),
                PutDeviceErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_PUT),
                true,
                null)
    }

    private class PANEL_DEVICE_SETResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Called with the fragment that sent the command, which is cast back so that putDevice can
         * be chained.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as SCSDetailFragment
            // Continues only when checkCommandResponseAndShowServerErrorToast returns true, so the
            // PUT and the refresh are skipped otherwise.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                fragment.putDevice()
            }
        }
    }

    internal class PANEL_DEVICE_SETErrorListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, commandName: String): VolleyErrorListener(outerclass, mShowProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Matches the error by its toString text, so only a Volley TimeoutError gets a dialog
            // from this method.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                builder.setOnCancelListener { dialogInterface -> dialogInterface.dismiss() }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // The dialog is added to the fragment's inherited mDialogs list before it is
                // shown, so the fragment keeps a reference to it.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    private class PutDeviceResponseListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * This is the last step of the chain: a good PUT response refreshes DevicesCenter, and the
         * devices listener then redraws the bound target.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as SCSDetailFragment
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // The listener is set in onCreateView, and the null check keeps the refresh from
                // running without it.
                if (fragment.mDevicesCenterListener != null) {
                    DevicesCenter.getInstace().requestDataUpdate(null, fragment, fragment.mDevicesCenterListener!!, false)
                }
            }
        }
    }

    internal class PutDeviceErrorListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, commandName: String): VolleyErrorListener(outerclass, mShowProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Uses the same timeout-only dialog handling as PANEL_DEVICE_SETErrorListener, with
            // the dialog also tracked in mDialogs.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                builder.setOnCancelListener { dialogInterface -> dialogInterface.dismiss() }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }
}
