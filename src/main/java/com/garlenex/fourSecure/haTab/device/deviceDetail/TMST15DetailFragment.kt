/*
 * Shows which switch group or device a device, found by its SID, is bound to, and lets the user
 * rebind it from a spinner. onResume asks GroupsCenter for an update, and its success listener
 * reloads the device record and fills the spinner with groups from getSwitchList first, then
 * devices of the power switch meter, power switch sensor and vcm types, marking the current
 * binding. A selection posts SET_DEVICES_POST with the chosen group ID or device SID. On success
 * putDevice sends PANEL_DEVICE_PUT, whose success requests a DevicesCenter update through
 * mDevicesCenterListener and finishes the activity. The spinner position is kept in mIndexGroup or
 * mIndexDevice, which the devices listener reads later to draw the new binding.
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
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter

import org.json.JSONException
import org.json.JSONObject

class   TMST15DetailFragment : PollingCommandFragment() {
    /**
     * Group entries of the spinner, refilled by setDeviceSpinner; they take spinner positions 1 to
     * haGroups.size.
     */
    private var haGroups:ArrayList<Group> = ArrayList()
    /**
     * Device entries, placed after the groups: spinner position i holds haDevice[i - 1 -
     * haGroups.size].
     */
    private val haDevice:ArrayList<Device> = ArrayList()

    private lateinit var mSettingBlock:View
    private lateinit var mNotAssigned:TextView
    private lateinit var mIcon: ImageView
    private lateinit var mNameBlock: View     // <View android:id="@+id/name_area_zone_component"
    private lateinit var mNameTV: TextView    // <View android:id="@+id/name_text_view"
    private lateinit var mAreaTypeTV: TextView  // <View android:id="@+id/area_type_text_view"
    private lateinit var mSpinner: Spinner
    /**
     * The record of the device this screen is for, looked up by mDeviceID in both listeners; its
     * area and zone go into the binding request.
     */
    var mDeviceBinding: Device? = null
    var mDeviceID:String = ""

    private var mGroup: Group? = null
    private var mDevice: Device? = null

    /**
     * Index into haGroups of the last group picked; it stays 0 until a pick and is read by
     * mDevicesCenterListener.
     */
    private var mIndexGroup:Int = 0
    /**
     * Index into haDevice of the last device picked; it stays 0 until a pick and is read by
     * mDevicesCenterListener.
     */
    private var mIndexDevice:Int = 0

    companion object {
        private const val ARG_DEVICE_ID = "deviceID"
        /**
         * Stores the SID both in the field and in the arguments; onCreateView prefers the
         * argument, which survives fragment recreation while the field resets to an empty string.
         */
        fun newInstance(deviceID:String): TMST15DetailFragment {
            val fragment = TMST15DetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        val view = inflater.inflate(R.layout.fragment_thermostat_binding, container, false)
        mSettingBlock = view.findViewById(R.id.remote_binding_block)
        mSpinner = view.findViewById(R.id.remote_binding_spinner)
        mNotAssigned = view.findViewById(R.id.remote_binding_textview)
        mIcon  = view.findViewById(R.id.icon_image_view)
        mNameBlock = view.findViewById(R.id.name_area_zone_component)
        mNameTV = view.findViewById(R.id.name_text_view)
        mAreaTypeTV = view.findViewById(R.id.area_type_text_view)
        // Runs after the groups update started in onResume: reloads the device record, which the
        // !! requires to be found, makes a tap anywhere on the setting block open the spinner, and
        // rebuilds the spinner around the current bind tag.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessful() {
                mDeviceBinding = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                LogUtils.d("climax.4secure", "[TMST15DetailFragment] Bind_Device_Tag = ${mDeviceBinding!!.getmBindDeviceTag()}")
                mSettingBlock.setOnClickListener { mSpinner.performClick() }
                setDeviceSpinner(mDeviceBinding!!.getmBindDeviceTag())
            }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        // Runs after the device update requested by PutDeviceResponseListener and redraws the
        // binding from the device's new bind tag; an empty tag shows the not-assigned text and
        // hides the icon, name and area type.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessful() {
                mDeviceBinding = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                val newBindDeviceTag = mDeviceBinding!!.getmBindDeviceTag()
                LogUtils.d("climax.4secure", "[Success!]New Bind_Device_Tag = $newBindDeviceTag")
                if (newBindDeviceTag != "") {
                    mNotAssigned.visibility = View.GONE
                    mIcon.visibility = View.VISIBLE
                    mNameBlock.visibility = View.VISIBLE
                    mAreaTypeTV.visibility = View.VISIBLE
                    // A tag containing "ZB:" or "RF:" is shown from haDevice at mIndexDevice; any
                    // other tag from haGroups at mIndexGroup, both set by the last spinner selection.
                    if (newBindDeviceTag.contains("ZB:") || newBindDeviceTag.contains("RF:")) {
                        mNameTV.text = UIHelper.getDeviceNameOrZone(haDevice[mIndexDevice])
                        mAreaTypeTV.text = UIHelper.getAreaTypeString(haDevice[mIndexDevice])
                        mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[mIndexDevice]))
                    } else {
                        mNameTV.text = haGroups[mIndexGroup].mName
                        mAreaTypeTV.visibility = View.GONE
                        mIcon.setImageResource(R.drawable.group_switch)
                    }
                } else {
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

    /**
     * Rebuilds haGroups and haDevice, marks the binding named by module_device_sid, and installs
     * an adapter whose items are group names followed by device descriptions. With no groups and
     * no devices it returns before any adapter or selection listener is set, so the spinner keeps
     * what it had.
     */
    fun setDeviceSpinner(module_device_sid:String){
        haGroups.clear()
        haDevice.clear()
        haGroups.addAll(GroupsCenter.getInstace().getSwitchList())
        haDevice.addAll(DevicesCenter.getInstace().devices.filter { it.type == "device_type.power_switch_meter" })
        // Meters are added before sensors and vcm devices, so that order also fixes their spinner
        // positions.
        haDevice.addAll(DevicesCenter.getInstace().devices.filter { it.type == "device_type.power_switch_sensor"||it.type == "device_type.vcm" })
        if(haDevice.isEmpty() && haGroups.isEmpty())
            return

        val groupNames = haGroups.toGroupNameList()
        var areaZoneDescriptions = haDevice.toAreaZoneDescriptionList()

        // An empty tag changes no view here, leaving the not-assigned state as the layout or an
        // earlier call set it; a tag containing ZB: or RF: is matched against device SIDs, any
        // other against group IDs.
        if(module_device_sid != ""){
            if(module_device_sid.contains("ZB:") || module_device_sid.contains("RF:")) {
                for (index in 0 until areaZoneDescriptions.size) {
                    if (haDevice[index].sid == module_device_sid) {
                        mNameTV.text = UIHelper.getDeviceNameOrZone(haDevice[index])
                        mAreaTypeTV.text = UIHelper.getAreaTypeString(haDevice[index])
                        mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[index]))
                        // The binding is shown only when the matched entry gives a non-empty name;
                        // a tag that matches nothing leaves the views unchanged.
                        if (mNameTV.text != "") {
                            mNotAssigned.visibility = View.GONE
                            mIcon.visibility = View.VISIBLE
                            mNameBlock.visibility = View.VISIBLE
                        }
                    }
                }
            }else{
                for (index in 0 until groupNames.size) {
                    if (haGroups[index].mId == module_device_sid) {
                        mNameTV.text = haGroups[index].mName
                        mAreaTypeTV.visibility = View.GONE
                        mIcon.setImageResource(R.drawable.group_switch)
                        if (mNameTV.text != "") {
                            mNotAssigned.visibility = View.GONE
                            mIcon.visibility = View.VISIBLE
                            mNameBlock.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        // Appending device descriptions after the group names gives the combined order that
        // onItemSelected decodes.
        groupNames.addAll(areaZoneDescriptions)
        val adapter = TMST15ListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, groupNames)
        adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
        adapter.setDevices(haDevice)
        adapter.setGroups(haGroups)
        mSpinner.adapter = adapter


        mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Position 0 sends nothing, so the selection a Spinner reports at position 0 when
                // its adapter is set posts no request.
                if (i == 0) {
                    return
                }

                // Example with 2 groups and 3 devices: position 1 gives mIndexGroup 0, position 2
                // gives 1, and position 3 fails 2 < 2, so mIndexDevice = 3 - 1 - 2 = 0.
                if(i - 1<haGroups.size) {
                    mIndexGroup = i-1
                    doDeviceControlRequest(haGroups[mIndexGroup].mId)
                } else {
                    mIndexDevice = i - 1 - haGroups.size
                    doDeviceControlRequest(haDevice[mIndexDevice].sid)
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Asks the server to bind this device, given by mDeviceID with its area and zone, to the given
     * group ID or device SID. A JSONException is only logged, and the request still goes out with
     * the fields put so far; its success response starts putDevice.
     */
    private fun doDeviceControlRequest(macOrGroupID: String) {
        val requestBody = JSONObject()
        try {
            requestBody.put("area", mDeviceBinding!!.area)
            requestBody.put("zone", mDeviceBinding!!.zone)
            requestBody.put("device_sid", mDeviceID)
            requestBody.put("bind_device_tag", macOrGroupID)
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }
        sendRESTCommand(HomePortalCommands.SET_DEVICES_POST,
                GlobalInfo.sToken, requestBody,
                PANEL_DEVICE_SETResponseListener(this, true),
                PANEL_DEVICE_SETErrorListener(this, true, HomePortalCommands.SET_DEVICES_POST), false, null)
    }

    /**
     * Each resume requests a fresh groups update whose listener rebuilds the spinner; the listener
     * is created in onCreateView, which runs before onResume.
     */
    override fun onResume() {
        super.onResume()
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    /**
     * Second step after a successful binding request: sends PANEL_DEVICE_PUT with an empty JSON
     * body.
     */
    private fun putDevice() {
        val requestBody = JSONObject()
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_PUT,
                GlobalInfo.sToken, requestBody,
                PutDeviceResponseListener(this, true),
                PutDeviceErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_PUT), true, null)
    }

    private class PutDeviceResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as TMST15DetailFragment
            // Only a response that passes the server check refreshes devices and finishes the
            // activity; finishCurrentActivity is called right after the update is requested, not
            // from the listener's callback.
            if(CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)){
                if (fragment.mDevicesCenterListener != null){
                    DevicesCenter.getInstace().requestDataUpdate(null,
                            fragment, fragment.mDevicesCenterListener!!,false)
                }
                fragment.finishCurrentActivity()
            }
        }
    }

    private class PANEL_DEVICE_SETResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as TMST15DetailFragment
            // putDevice is called only here, so PANEL_DEVICE_PUT is always sent after
            // SET_DEVICES_POST has succeeded.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                fragment.putDevice()
        }
    }

    internal class PANEL_DEVICE_SETErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            // Matches only a TimeoutError with no message, since Throwable.toString appends ":
            // message" when one is set; this override handles no other error. The dialog is kept
            // in mDialogs and closes on OK, cancel or an outside touch.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                builder.setOnCancelListener { dialog -> dialog.dismiss() }

                val alertDialog = builder.create()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(alertDialog)
                alertDialog.show()
            }
        }
    }

    internal class PutDeviceErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            // Same timeout-only handling as PANEL_DEVICE_SETErrorListener, here for the
            // PANEL_DEVICE_PUT step.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                builder.setOnCancelListener { dialog -> dialog.dismiss() }

                val alertDialog = builder.create()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(alertDialog)
                alertDialog.show()
            }
        }
    }
}
