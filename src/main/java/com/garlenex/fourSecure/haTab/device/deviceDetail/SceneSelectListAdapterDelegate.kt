/*
 * Binds scene rows for a RecyclerView adapter and assigns the tapped scene to one button of a
 * device. Binding fills the name and sets a click listener. A tap sends DEVICE_WSS_SET with a
 * button value derived from the scene number. On success it sends PANEL_DEVICE_PUT, and then hands
 * that value to SceneSelectFragment. lastPosCheck is shared state: it stays -1 until a row is
 * tapped, and setLastSetting marks the device's current scene only while it is -1. Timeouts on
 * either request show a dialog.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.scene.SceneSelectFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.WssSelect

import org.json.JSONException
import org.json.JSONObject

class SceneSelectListAdapterDelegate(private val mFragment: CommandFragment, private val mDeviceData: WssSelect, private val mAdapter: RecyclerView.Adapter<*>) {
    /**
     * Adapter position of the row last tapped, or -1 if none; kept here rather than in holders so
     * the check survives view recycling.
     */
    private var lastPosCheck = -1

    fun onCreateViewHolder(parent: ViewGroup): SceneSelectListRowViewHolder {

        val inflater = LayoutInflater.from(mFragment.context)
        val rowView = inflater.inflate(R.layout.scene_select_list_row, parent, false)
        return SceneSelectListRowViewHolder(rowView)
    }

    fun onBindViewHolder(holder: SceneSelectListRowViewHolder, scene: Scene) {

        // A blank name reads as "not assigned" at position 0 and as a generic scene label
        // elsewhere.
        holder.mNameTextView.text = if (scene.mName != "") scene.mName else if (holder.adapterPosition == 0) mFragment.getString(R.string.v2_de_wss_not_assigned) else mFragment.getString(R.string.v2_ha_scene_name)
        holder.mRoot.setOnClickListener {
            // Tapping the named scene that is already assigned sends nothing. Unnamed scenes cannot
            // be told apart by name, so tapping one always sends.
            if (scene.mName != mDeviceData.mScene || scene.mName == "") {
                doUpdateWss(scene.mNo)
                // The position is stored before the full refresh so that rebinding checks only the
                // tapped row; this happens without waiting for the server reply.
                lastPosCheck = holder.adapterPosition
                mAdapter.notifyDataSetChanged()
            }
        }

        // Reset on every bind, because a recycled holder would otherwise keep another row's check
        // state.
        holder.mRadioButton.isChecked = lastPosCheck == holder.adapterPosition
    }

    fun setLastSetting(holder: SceneSelectListRowViewHolder, scene: Scene){
        if(scene.mName == mDeviceData.mScene){
            // After any tap this unchecks the assigned scene's row, so only the tapped row shows
            // checked.
            holder.mRadioButton.isChecked = if (lastPosCheck == -1) true else false
        }
    }

    fun getLastCheck(): Int = lastPosCheck

    fun uncheckRadioButton(holder: SceneSelectListRowViewHolder) {
        holder.mRadioButton.isChecked = false
    }

    private fun doUpdateWss(sceneNumber: String?) {

        val dc = DevicesCenter.getInstace()
        val device = dc.getDeviceBySID(mDeviceData.mDeviceID)

        val data = JSONObject()
        // The button value is the scene number minus 9900
        val sresp_button = Integer.parseInt(sceneNumber) - 9900
        val sresp_button_STR = sresp_button.toString()

        try {
            data.put("area", device!!.area)
            data.put("zone", device.zone)
            data.put("device_sid", device.sid)

            // mNo selects which of the four button keys gets the value; any other number adds no
            // button key, but the request is still sent.
            when (mDeviceData.mNo) {
                1 -> data.put("sresp_button_1", sresp_button_STR)
                2 -> data.put("sresp_button_2", sresp_button_STR)
                3 -> data.put("sresp_button_3", sresp_button_STR)
                4 -> data.put("sresp_button_4", sresp_button_STR)
            }

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        mFragment.sendRESTCommand(HomePortalCommands.DEVICE_WSS_SET, GlobalInfo.sToken, data, object : VolleyResponseListener(mFragment, true) {
            override fun onResponseExecute(reponseResponse: JSONObject, referencedFragment: CommandFragment) {

                // Only a response that passes this check moves on to the second request, carrying
                // the same button string.
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(reponseResponse)) {
                    putDevice(sresp_button_STR)
                }
            }
        }, object : VolleyErrorListener(mFragment, true, HomePortalCommands.DEVICE_WSS_SET){
            override fun onErrorExecute(error: VolleyError, refFragment: CommandFragment) {

                val exception = error.toString()

                // Matches the error's text exactly, so only timeouts get a dialog from this
                // override.
                if (exception == ("com.android.volley.TimeoutError")) {
                    val builder = AlertDialog.Builder(refFragment.context)
                    builder.setMessage(R.string.v2_mg_action_timeout)
                    builder.setPositiveButton(R.string.v2_ok) { dialog, which -> }
                    builder.setOnCancelListener { }
                    val alertDailog = builder.create()
                    alertDailog.setCancelable(true)
                    alertDailog.setCanceledOnTouchOutside(true)
                    // Registered with the fragment so it can track its open dialogs.
                    refFragment.mDialogs.add(alertDailog)
                    alertDailog.show()
                }
            }
        }, true, null)

    }

    private fun putDevice(sceneNo: String) {

        // Sent with an empty body.
        val data = JSONObject()
        mFragment.sendRESTCommand(HomePortalCommands.PANEL_DEVICE_PUT, GlobalInfo.sToken, data, object : VolleyResponseListener(mFragment, true) {
        override fun onResponseExecute(reponseResponse: JSONObject, referencedFragment: CommandFragment) {
            // On success the fragment is finished with the derived button value, not the original
            // scene number.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(reponseResponse)) {

                (mFragment as SceneSelectFragment).finishActivity(sceneNo)
            }
        }
    }, object : VolleyErrorListener(mFragment, true, HomePortalCommands.PANEL_DEVICE_PUT){
            override fun onErrorExecute(error: VolleyError, refFragment: CommandFragment) {
                val exception = error.toString()

                // Same timeout handling as the DEVICE_WSS_SET request.
                if (exception == ("com.android.volley.TimeoutError")) {
                    val builder = AlertDialog.Builder(refFragment.context)
                    builder.setMessage(R.string.v2_mg_action_timeout)
                    builder.setPositiveButton(R.string.v2_ok) { dialog, which -> }
                    builder.setOnCancelListener { }
                    val alertDailog = builder.create()
                    alertDailog.setCancelable(true)
                    alertDailog.setCanceledOnTouchOutside(true)
                    refFragment.mDialogs.add(alertDailog)
                    alertDailog.show()
                }
            }
        }, true, null)
    }
}
