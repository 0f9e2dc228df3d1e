/*
 * Shows the detail screen for one device, found by its SID: its name, its area type and its room
 * assignment, with a TMST15DetailFragment placed in the control view. onCreateView binds the
 * views, gives both room views one click listener, and asks RoomsCenter to refresh, redrawing when
 * that succeeds. While the fragment is resumed, a Timer runs updateViews on the UI thread at a
 * fixed period, and onPause cancels it. Tapping a room view either picks a room or removes the
 * device from its room. Removal posts a REST command, and a good response triggers a DevicesCenter
 * refresh and then a redraw.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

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

class ThermostatBindingFragment : PollingCommandFragment() {
	private lateinit var mWrapperView: View
	private lateinit var mDeviceNameTV: TextView
	private lateinit var mAreaTypeTV: TextView
	/**
	 * SID of the shown device. newInstance sets it, onCreateView re-reads it from the arguments,
	 * and every DevicesCenter lookup here uses it.
	 */
	private var mDeviceID = ""
	/**
	 * Cached device, reloaded by updateViews and after a room change. While it is null, all view
	 * updates are skipped.
	 */
	private var mDevice: Device? = null
	/**
	 * Non-null only between onResume and onPause, so no polling task outlives the visible
	 * fragment.
	 */
	private var mTimer: Timer? = null
	private var mChoice: Int = 0
	private lateinit var mRoomingImageView: ImageView
	private lateinit var mRoomedView: View
	private lateinit var mRoomNameTV: TextView

	/**
	 * Holds the fragment weakly so the timer thread does not keep it alive, and forwards each tick
	 * to the UI thread.
	 */
	private class ValidateTokenTimerTask(fragment: ThermostatBindingFragment) : TimerTask() {

		private val mThisWeakRef: WeakReference<ThermostatBindingFragment> = WeakReference(fragment)

		val runnable = Runnable {
			val fragment = mThisWeakRef.get()!!
			// The timer can fire after the fragment has been detached, so views are touched only
			// while it is added.
			if (fragment.isAdded)
				fragment.updateViews()
		}

		override fun run() {
			// TimerTask.run executes on the Timer's background thread, but views may only be
			// changed on the UI thread.
			UIHelper.runOnUIThread(runnable)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		// Arguments take precedence because the framework restores them when it recreates the
		// fragment, but it does not restore fields.
		mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
		mChoice = 0
		mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
		mWrapperView = inflater.inflate(R.layout.fragment_device_detail, container, false)

		mDeviceNameTV = mWrapperView.findViewById(R.id.name_text_view) as TextView
		mAreaTypeTV = mWrapperView.findViewById(R.id.area_type_text_view) as TextView
		mRoomingImageView = mWrapperView.findViewById(R.id.rooming_image_view) as ImageView
		mRoomedView = mWrapperView.findViewById(R.id.room_added_view) as View
		mRoomNameTV = mWrapperView.findViewById(R.id.room_name_text_view) as TextView
		setupRoomingButton()

		val controlFragment = createFragment()
		if (controlFragment != null) {
			val fm = requireFragmentManager()
			// Adds the control fragment only if the container is still empty, so recreating this
			// view does not stack a second copy.
			if (fm.findFragmentById(R.id.control_view) == null) {
				fm.beginTransaction().add(R.id.control_view, controlFragment).commit()
			}
		}

		// Refresh the room data, then redraw the views once it has arrived
		RoomsCenter.getInstace().requestDataUpdate(null, this, object : DataCenter.OnDataCenterUpdatedListener {
			override fun onDataUpdatedSuccessful() {
				updateViews()
			}

			override fun onDataUpdatedFailed() {
			}

			override fun onDataUpdatedSuccessfulForControl() {
			}
		}, false)

		return mWrapperView
	}

	override fun onResume() {
		super.onResume()
		doUpdateRoomingDataPeriodically()
	}

	override fun onPause() {
		super.onPause()
		if (mTimer != null) {
			mTimer!!.cancel()
			// Cleared so that the next onResume builds a new Timer, because a cancelled Timer
			// refuses new tasks.
			mTimer = null
		}
	}

	private fun doUpdateRoomingDataPeriodically() {
		if (mTimer == null) {
			// A daemon thread, so the timer does not keep the process alive.
			mTimer = Timer(true)
		}
		// The first run is immediate (delay 0), then it repeats every PERIOD_IN_MILLISECS until
		// the timer is cancelled.
		mTimer!!.schedule(ValidateTokenTimerTask(this), 0, PERIOD_IN_MILLISECS.toLong())
	}

	/**
	 * Re-reads the device so the latest cached name and room are shown. It does nothing when no
	 * device matches the SID.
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
			LogUtils.d("climax.4secure", "check room name = " + mDevice!!.roomName)
			// A non-null room name means the device has a room: the add icon is hidden and the
			// room label is shown, otherwise the reverse.
			if (mDevice!!.roomName != null) {
				mRoomingImageView.visibility = View.GONE
				mRoomedView.visibility = View.VISIBLE
				mRoomNameTV.text = mDevice!!.roomName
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
			val sensorTypeString = UIHelper.getAreaTypeString(mDevice!!)
			mAreaTypeTV.text = sensorTypeString
		}
	}

	private fun setupRoomingButton() {

		val listener = View.OnClickListener {
			// With no rooms defined, a tap does nothing.
			if (RoomsCenter.getInstace().rooms.size == 0) {
				return@OnClickListener
			} else {
				// A device with no room ID goes straight to room selection. A device that already
				// has a room, or a null mDevice, gets the remove-or-change menu.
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
			// On success the device is reloaded so that the new room appears on the button.
			val roomManage = RoomManager(this, mDevice!!)
			roomManage.showChangeRoomDialog(object: DataCenter.OnDataCenterUpdatedListener {
				override fun onDataUpdatedSuccessful() {
					mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
					updateRoomingButton()
				}

				override fun onDataUpdatedFailed() {
				}

				override fun onDataUpdatedSuccessfulForControl() {

				}
			})
		}
	}

	private fun showRemoveOrChangeRoomDialog() {
		val builder = AlertDialog.Builder(context!!)
		// Item 0 confirms removal from the room. Item 1 opens the same room picker that unassigned
		// devices get.
		builder.setItems(arrayOf(UIHelper.getResString(R.string.v2_ha_room_remove_device), UIHelper.getResString(R.string.v2_ha_room_de_reassign))) { _, which ->
			if (which == 0) {
				doDeleteFromRoom()
			} else {
				showChangeRoomDialog()
			}
		}
		val dialog = builder.create()
		dialog.setCancelable(true)
		dialog.setCanceledOnTouchOutside(true)
		// Added to mDialogs, the same list that the timeout dialog below is added to.
		mDialogs.add(dialog)
		dialog.show()
	}

	private fun doDeleteFromRoom() {

		val builder = AlertDialog.Builder(context!!)
		builder.setMessage(R.string.v2_mg_confirm_delete)
		builder.setPositiveButton(R.string.v2_ok) { dialog, which ->

			val postPayload = JSONObject()
			if (mDevice != null){
				try {
					postPayload.put("room_id", mDevice!!.roomID)
					postPayload.put("device_id", mDevice!!.sid)
				} catch (e: JSONException) {
					Helper.logExecptionStackTrace(e)
				}
			}
			sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_DELETE,
					GlobalInfo.sToken,
					postPayload,
					ROOM_ROOM_DEVICES_DELETEResponseListener(this@ThermostatBindingFragment, true),
					ROOM_ROOM_DEVICES_DELETEErrorListener(this@ThermostatBindingFragment, true, HomePortalCommands.ROOM_ROOM_DEVICES_DELETE),
					true,
					null)
		}

		val dialog = builder.create()
		dialog.setCancelable(true)
		dialog.setCanceledOnTouchOutside(true)
		mDialogs.add(dialog)
		dialog.show()
	}

	private fun createFragment(): Fragment? {
		return TMST15DetailFragment.newInstance(mDeviceID)
	}


	private class ROOM_ROOM_DEVICES_DELETEResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean)
		: VolleyResponseListener(outerclass, mShowProgressDialog) {

		override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

			// Only a response that passes checkCommandResponseAndShowServerErrorToast leads to a
			// DevicesCenter refresh, and then to a redraw through UpdateListener.
			if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
				// This cast holds because the only place this private listener is created is
				// doDeleteFromRoom, which passes this fragment.
				val roomingFragment = referencedFragment as ThermostatBindingFragment
				DevicesCenter.getInstace().requestDataUpdate(
						null,
						roomingFragment,
						UpdateListener(roomingFragment),
						false)
			}
		}

		/**
		 * Holds the fragment weakly so a pending refresh does not keep a closed screen alive. It
		 * redraws only if the fragment is still added.
		 */
		private class UpdateListener(fragment: ThermostatBindingFragment)
			: DataCenter.OnDataCenterUpdatedListener {

			private val mWeakReference: WeakReference<ThermostatBindingFragment>

			init {
				mWeakReference = WeakReference(fragment)
			}

			override fun onDataUpdatedSuccessful() {
				val fragment = mWeakReference.get()
				if (fragment != null && fragment.isAdded) {
					fragment.updateViews()
				}

			}

			override fun onDataUpdatedFailed() { }
			override fun onDataUpdatedSuccessfulForControl() { }
		}
	}

	internal class ROOM_ROOM_DEVICES_DELETEErrorListener(outerclass: CommandFragment,
	                                                     mShowProgressDialog: Boolean,
	                                                     mCommandName: String)
		: VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

		override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

			// Only a timeout gets a dialog, matched by comparing toString() with the class name.
			// Any other error is left alone here.
			if (volleyError.toString() == "com.android.volley.TimeoutError") {

				val builder = AlertDialog.Builder(referencedFragment.context!!)
				builder.setMessage(R.string.v2_mg_action_timeout)
				builder.setPositiveButton(R.string.v2_ok) { _, _ ->
				}
				builder.setOnCancelListener {  }
				val dialog = builder.create()
				dialog.setCancelable(true)
				dialog.setCanceledOnTouchOutside(true)
				referencedFragment.mDialogs.add(dialog)
				dialog.show()
			}
		}
	}

	companion object {
		private const val ARG_DEVICE_ID = "deviceID"
		fun newInstance(deviceID: String): ThermostatBindingFragment {
			val fragment = ThermostatBindingFragment()
			// The ID is set both on the field and in the arguments. The field is ready at once,
			// and the arguments survive recreation.
			fragment.mDeviceID = deviceID
			fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
			return fragment
		}
	}

}
