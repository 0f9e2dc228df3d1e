/*
 * Shows the detail screen for one device, found in DevicesCenter by the ID passed in the fragment
 * arguments. It fills in the device name and area type, and shows either a rooming image or the
 * name of the device's room. Below that it embeds a control fragment chosen by device type. While
 * the screen is resumed, a daemon Timer re-reads the device and refreshes the views on the UI
 * thread through a task that holds only a weak reference to the fragment. Tapping the rooming
 * views opens room dialogs; removal sends a REST delete command, and on success the fragment
 * requests a device data refresh and then updates its views.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.RoomManager
import com.garlenex.fourSecure.models.RoomsCenter

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

class DeviceDetailFragment : PollingCommandFragment() {
    /**
     * Starts empty and is set by newInstance. onCreateView then overwrites it from the arguments
     * when they hold an ID, so a fragment rebuilt by the system still finds its device.
     */
    private var mDeviceID = ""
    private lateinit var mDeviceNameTV: TextView
    private lateinit var mAreaTypeTV: TextView
    private lateinit var mWrapperView: View
    private lateinit var mRoomingImageView: ImageView
    private lateinit var mRoomedView: View
    private lateinit var mRoomNameTV: TextView
    /**
     * Cached lookup result; it is null while DevicesCenter has no device with mDeviceID, and every
     * view update is skipped in that case.
     */
    private var mDevice: Device? = null
    private var mChoice = 0
    /**
     * Exists only between onResume and onPause. A cancelled java.util.Timer cannot schedule again,
     * so onPause nulls it and the next resume creates a fresh one.
     */
    private var mTimer: Timer? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mChoice = 0
        // The device must be looked up before createFragment, which switches on its type. If the
        // lookup fails, no control fragment is added.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        mWrapperView = inflater.inflate(R.layout.fragment_device_detail, container, false)
        mDeviceNameTV = mWrapperView.findViewById(R.id.name_text_view)
        mAreaTypeTV = mWrapperView.findViewById(R.id.area_type_text_view)
        mRoomingImageView = mWrapperView.findViewById(R.id.rooming_image_view)
        mRoomedView = mWrapperView.findViewById(R.id.room_added_view)
        mRoomNameTV = mWrapperView.findViewById(R.id.room_name_text_view)
        setupRoomingButton()
        
        //control device fragment
        val fragment: Fragment? = createFragment()
        // A null fragment means an unknown device type or no device, and the control area is then
        // left empty.
        if (fragment != null) {
            val fragmentManager = requireFragmentManager()
            val primaryFragment = fragmentManager.findFragmentById(R.id.control_view)
            // The fragment is added only when control_view is empty, so a control fragment already
            // present in the manager is not added a second time.
            if (primaryFragment == null) {
                fragmentManager.beginTransaction()
                    .add(R.id.control_view, fragment)
                    .commit()
            }
        }
    
        val roomsCenter = RoomsCenter.getInstace()
        // All callbacks are empty; the request only refreshes RoomsCenter, whose room list the
        // rooming click handler checks before opening any dialog.
        roomsCenter.requestDataUpdate(null, this, object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {}
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }, false)
        return mWrapperView
    }
    
    public override fun onResume() {
        super.onResume()
        doUpdateRoomingDataPeriodically()
    }
    
    override fun onPause() {
        super.onPause()
        // Stops the periodic refresh while the screen is not visible; scheduled runs stop with it.
        mTimer?.cancel()
        mTimer = null
    }
    
    private fun doUpdateRoomingDataPeriodically() {
        if (mTimer == null) {
            // The argument true makes the timer thread a daemon.
            mTimer = Timer(true)
        }
        // A delay of 0 makes the first refresh run at once; later runs follow every
        // PERIOD_IN_MILLISECS.
        mTimer?.schedule(ValidateTokenTimerTask(this), 0, PERIOD_IN_MILLISECS.toLong())
    }
    
    /**
     * Called from the timer task and after a successful room removal. It re-reads the device so
     * that changes in DevicesCenter show up; if the device is gone, the views keep their last
     * content.
     */
    fun updateViews() {
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        if (mDevice != null) {
            updateRoomingButton()
            updateDeviceBasics()
        }
    }
    
    private fun updateRoomingButton() {
        if (mDevice != null) {
            LogUtils.d("climax.4secure", "check room name = " + mDevice!!.getRoomName())
            // The room name alone picks the state: with a room name such as "Kitchen", the image
            // is hidden and the room view shows "Kitchen"; with null, the image shows and the room
            // view is hidden.
            if (mDevice!!.getRoomName() != null) {
                mRoomingImageView.visibility = View.GONE
                mRoomedView.visibility = View.VISIBLE /* add room name */
                mRoomNameTV.text = mDevice!!.getRoomName()
            } else {
                mRoomingImageView.visibility = View.VISIBLE
                mRoomedView.visibility = View.GONE
            }
        }
    }
    
    private fun updateDeviceBasics() {
        if (mDevice != null) {
            val deviceName = UIHelper.getDeviceNameOrZone(mDevice!!)
            mDeviceNameTV.text = deviceName
            val areaTypeString = UIHelper.getAreaTypeString(mDevice!!)
            mAreaTypeTV.text = areaTypeString
        }
    }
    
    private fun setupRoomingButton() {
        val listener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                val rc: RoomsCenter = RoomsCenter.getInstace()
                // With no rooms known yet, a tap is ignored, because none of the dialogs would
                // have a room to offer.
                if (rc.rooms.size == 0) return  //do nothing
                
                // The choice depends on roomID, not on the room name that sets the button's look.
                // A null device also takes the else branch; both of its actions check for null
                // themselves.
                if (mDevice != null && mDevice!!.roomID == null) {
                    showChangeRoomDialog()
                } else {
                    showRemoveOrChangeRoomDialog()
                }
            }
        }
        mRoomingImageView.setOnClickListener(listener)
        mRoomedView.setOnClickListener(listener)
    }
    
    private fun showChangeRoomDialog() {
        if (mDevice != null) {
            val manager: RoomManager = RoomManager(
                this,
                mDevice!!
            )
            // On success only the rooming button is refreshed; a failure leaves the screen
            // unchanged.
            manager.showChangeRoomDialog(object : DataCenter.OnDataCenterUpdatedListener {
                override fun onDataUpdatedSuccessful() {
                    mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                    updateRoomingButton()
                }
                
                override fun onDataUpdatedFailed() {}
                override fun onDataUpdatedSuccessfulForControl() {}
            })
        }
    }
    
    private fun showRemoveOrChangeRoomDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(getContext())
        // The order of the items sets the meaning of which: index 0 removes the device from its
        // room, and any other index reopens the assignment dialog.
        builder.setItems(arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_ha_room_remove_device), UIHelper.getResString(
                R.string.v2_ha_room_de_reassign)), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == 0) {
                    doDeleteFromRoom()
                } else {
                    showChangeRoomDialog()
                }
            }
        })
        
        val dialog: AlertDialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is recorded in mDialogs, a list inherited from the command base class.
        mDialogs.add(dialog)
        dialog.show()
    }
    
    private fun doDeleteFromRoom() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(getContext())
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val jsonObject: JSONObject = JSONObject()
                if (mDevice != null) {
                    try {
                        // A JSONException is only logged and the command is still sent with the
                        // fields put so far. With a null device, an empty JSON body is sent.
                        jsonObject.put("room_id", mDevice!!.roomID)
                        jsonObject.put("device_id", mDevice!!.getSid())
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
                // The request carries GlobalInfo.sToken. Both listeners get this fragment and true
                // for their progress-dialog flag, and the error listener also gets the command
                // name.
                sendRESTCommand(
                    HomePortalCommands.ROOM_ROOM_DEVICES_DELETE, GlobalInfo.sToken,
                    jsonObject,
                    ROOM_ROOM_DEVICES_DELETEResponseListener(
                        this@DeviceDetailFragment, true),
                    ROOM_ROOM_DEVICES_DELETEErrorListener(
                        this@DeviceDetailFragment, true,
                        HomePortalCommands.ROOM_ROOM_DEVICES_DELETE
                    ),
                    true, null
                )
            }
        })
        
        val dialog: AlertDialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }
    
    private fun createFragment(): Fragment? {
        if (mDevice != null) {
            // Several type strings share one control fragment; for example "device_type.dimmer"
            // and "device_type.power_meter" both map to PowerSwitchMeterDetailFragment.
            // "device_type.wss" is built by the flavor factory, and any other type returns null.
            when (mDevice!!.type) {
                "device_type.aqs", "device_type.co2_detector" -> return AQSDetailFragment.newInstance(mDeviceID)
                "device_type.upic" -> return UPICDetailFragment.newInstance(mDeviceID)
                "device_type.shutter" -> return ShutterDetailFragment.newInstance(mDeviceID)
                "device_type.hue" -> return HueDetailFragment.newInstance(mDeviceID)
                "device_type.power_switch_meter", "device_type.power_meter", "device_type.dimmer_meter", "device_type.dimmer" -> return PowerSwitchMeterDetailFragment.newInstance(
                    mDeviceID
                )
                
                "device_type.scs", "device_type.switch" -> return SCSDetailFragment.newInstance(mDeviceID)
                "device_type.thermostat" -> return ThermostatDetailFragment.newInstance(mDeviceID)
                "device_type.taiseia_hvac" -> return TaiseiaDetailFragment.newInstance(mDeviceID)
                "device_type.radiator" -> return RadiatorDetailFragment.newInstance(mDeviceID)
                "device_type.wss" -> return FlavorFactory.getFlavorInstance().getWSSDetailFragment(mDeviceID)
                else -> return null
            }
        }
        return null
    }
    
    /**
     * run executes on the timer thread, so it posts the view update to the UI thread. The weak
     * reference lets the fragment be collected while tasks are pending, and the isAdded check
     * skips updates once the fragment is detached.
     */
    private class ValidateTokenTimerTask(fragment: DeviceDetailFragment) : TimerTask() {
        private val mThisWeakRef: WeakReference<DeviceDetailFragment>
        val runnable: Runnable = object : Runnable {
            override fun run() {
                val fragment: DeviceDetailFragment? = mThisWeakRef.get()
                if (fragment != null && fragment.isAdded) fragment.updateViews()
            }
        }
        
        init {
            mThisWeakRef = WeakReference(fragment)
        }
        
        override fun run() {
            UIHelper.runOnUIThread(runnable)
        }
    }
    
    /**
     * Only a response that passes checkCommandResponseAndShowServerErrorToast leads to a
     * DevicesCenter refresh; UpdateListener redraws the views once that refresh succeeds.
     */
    private class ROOM_ROOM_DEVICES_DELETEResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(jsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isSuccessful: Boolean = CommandFragment.checkCommandResponseAndShowServerErrorToast(jsonObject)
            if (isSuccessful) {
                // The cast relies on doDeleteFromRoom always passing this fragment as the owner of
                // the command.
                val deviceDetailFragment: DeviceDetailFragment = referencedFragment as DeviceDetailFragment
                val dc: DevicesCenter = DevicesCenter.getInstace()
                val listener: DataCenter.OnDataCenterUpdatedListener =
                    UpdateListener(referencedFragment)
                
                dc.requestDataUpdate(null, deviceDetailFragment, listener, false)
            }
        }
        
        /**
         * Holds the fragment weakly, so a slow data refresh does not keep a closed screen in
         * memory; a failed refresh changes nothing.
         */
        private class UpdateListener(fragment: DeviceDetailFragment) : DataCenter.OnDataCenterUpdatedListener {
            private val mWeakReference: WeakReference<DeviceDetailFragment>
            
            init {
                mWeakReference = WeakReference(fragment)
            }
            
            override fun onDataUpdatedSuccessful() {
                val fragment: DeviceDetailFragment? = mWeakReference.get()
                if (fragment != null && fragment.isAdded()) fragment.updateViews()
            }
            
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
    }
    
    internal class ROOM_ROOM_DEVICES_DELETEErrorListener(
        outerclass: CommandFragment, mShowProgressDialog: Boolean,
        commandName: String
    ) :
        VolleyErrorListener(outerclass, mShowProgressDialog, commandName) {
        /**
         * To handle different specific error at each command.
         *
         * @param error              The error of the http request.
         * @param referencedFragment The fragment which is owner of the command. The fragment which created the command.
         */
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
            /* handle error here if you want to handle error specific to this command */
            if (error.toString() == "com.android.volley.TimeoutError") {
                // Reached only when the error's string form equals the Volley timeout class name;
                // other errors get no dialog here.
                val builder: AlertDialog.Builder = AlertDialog.Builder(referencedFragment.getContext())
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        /* do nothing, just dismiss */
                    }
                })
                builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        /* do nothing, just dismiss */
                    }
                })
                val dialog: AlertDialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // Recorded in the owning fragment's mDialogs, like the dialogs that fragment opens
                // itself.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }
    
    companion object {
        private const val ARG_DEVICE_ID = "deviceID"
        /**
         * The ID is kept in the field and in the arguments, and is used to look the device up in
         * DevicesCenter.
         */
        fun newInstance(deviceID: String): DeviceDetailFragment {
            val fragment = DeviceDetailFragment()
            // The field is set for immediate use and the arguments keep a copy, because the system
            // rebuilds fragments through the no-argument constructor, which leaves the field
            // empty.
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return fragment
        }
    }
}
