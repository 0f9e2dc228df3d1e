package com.garlenex.fourSecure.haTab.group

import android.graphics.drawable.GradientDrawable
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

class GroupDetailFragment : PollingCommandFragment() {

    lateinit var mGroup: Group
    private lateinit var mRecyclerView : RecyclerView
    private var mAdapter: ListAdapter? = null
    private lateinit var mListEmptyView: TextView

    // last seek positions, restored when a zero dim level request is rejected
    private var mHueBrightnessLastPos = 0
    private var mBrightnessSeekLastPos = 0

    private fun addDevice() {
        startNewActivity(false, GroupAddDeviceActivity.newIntent(context, mGroup))
    }

    private fun deleteDevice() {
        startNewActivity(false, GroupDeleteDeviceActivity.newIntent(context, mGroup))
    }

    override fun onDestroy() {
        super.onDestroy()

        // Deletes every plain file in the app's external Pictures folder, not only files this
        // screen created; subfolders are left alone.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val temps = storageDir.listFiles()
        LogUtils.d("climax.4secure", "temp photo files in ${storageDir.absolutePath} count = ${temps.size}")

            for (_temp in temps) {
                if (!_temp.isDirectory) {
                    _temp.delete()
                    LogUtils.d("climax.4secure", "clean temp photo file ${_temp.absolutePath}")
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // The adapter must be created before the first resume, or this throws.
        mAdapter!!.notifyDataSetChanged()
        // Data is refreshed only when a devices listener has been set.
        this.mDevicesCenterListener?.let { DevicesCenter.getInstace().requestDataUpdate(null, this /* CommandFragment */, it, false) }
    }

    /**
     * Shows the empty-list text instead of the list when the group has no devices.
     */
    private fun checkEmptyList() {
        val deviceCenter = DevicesCenter.getInstace()
        val devices = deviceCenter.getDevicesByGroupID(mGroup.mId)
        if (devices.size > 0) {
            mRecyclerView.visibility = RecyclerView.VISIBLE
            mListEmptyView.visibility = TextView.GONE
        } else {
            mRecyclerView.visibility = RecyclerView.GONE
            mListEmptyView.visibility = TextView.VISIBLE
        }
    }

    private fun showInvalidRequesDialog() {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.v2_mg_dim_leve_cannot_be_zero)
        // Puts the seek bar back to its last accepted position for hue or dimmer groups; other
        // group types need nothing.
        builder.setPositiveButton(R.string.v2_ok) { dialog, which -> run {
            when(mGroup.mType)
            {
                "hue"->{ mHueBrightSeek.progress = mHueBrightnessLastPos; mHueBrightSeek.isEnabled = true}
                "dimmer"->{mBrightnessSeek.progress = mBrightnessSeekLastPos; mBrightnessSeek.isEnabled = true}
                else->{}
            }
        }

        }
        val dialog = builder.create()
        // OK is the only way to close the dialog, so the seek bar is always restored and
        // re-enabled.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Kept in mDialogs so the fragment holds every dialog it opens.
        this.mDialogs.add(dialog)
        dialog.show()
    }

    private inner class ListRowViewHolder constructor(var mRoot: View) : RecyclerView.ViewHolder(mRoot){

        var mNameTextView: TextView = mRoot.findViewById(R.id.name_text_view)
        var mAreaTypeTextView: TextView = mRoot.findViewById(R.id.area_type_text_view)
        var mIcon: ImageView = mRoot.findViewById(R.id.icon_image_view)
        var mDimmerIconBase : ImageView = mRoot.findViewById(R.id.dimmer_icon_base_image_view)
        var mIconHueColor : ImageView = mRoot.findViewById(R.id.shape_hue_status)
    }


    private inner class ListAdapter(type: String, devices: ArrayList<Device>, commandFragment : CommandFragment): RecyclerView.Adapter<ListRowViewHolder>() {
        private var mType: String = type
        private var mDevices: ArrayList<Device> = devices

        private fun updateToolbarTitle(titleResID : Int) {
            (activity as AppCompatActivity).supportActionBar?.setTitle(titleResID)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val v = LayoutInflater.from(this@GroupDetailFragment.activity)
                    .inflate(
                            R.layout.device_list_row
                            , parent, false)
            return ListRowViewHolder(v)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val currentDevice = mDevices[position]
            val roomName = UIHelper.getDeviceNameOrZone(currentDevice)
            holder.mNameTextView.text = roomName
            val areaTypeString = UIHelper.getAreaTypeString(currentDevice)
            holder.mAreaTypeTextView.text = areaTypeString
            // Two DIO52 types get fixed icons; every other type uses the shared type-to-icon
            // mapping.
            val iconResource = when (currentDevice.type) {
                "device_type.dio52_di" -> R.drawable.device_dio_52_di_m_2
                "device_type.dio52_do" -> R.drawable.device_dio_52_do_m_2
                else -> UIHelper.mapTypeToDeviceIconResourceID(currentDevice)
            }
            holder.mIcon.setImageResource(iconResource)
            // Holders are recycled, so alpha is reset on every bind; the dimmer base image stays
            // hidden.
            holder.mIcon.alpha = 1f
            holder.mDimmerIconBase.alpha = 0f
            when(mType)
            {
                "hue"->{
                    // Assumes the row's hue status background is a GradientDrawable, otherwise the
                    // cast throws. The colour is reset to the default each bind.
                    val hueColor = holder.mIconHueColor.background as GradientDrawable
                    hueColor.setColor(ContextCompat.getColor(this@GroupDetailFragment.context,R.color.hue_default_corlor))
                }
                "dimmer"->{
                    if(currentDevice.type == "device_type.hue")
                    {
                        holder.mDimmerIconBase.setImageResource(R.drawable.device_hue)
                        val hueColor = holder.mIconHueColor.background as GradientDrawable
                        hueColor.setColor(ContextCompat.getColor(this@GroupDetailFragment.context,R.color.hue_default_corlor))
                    }
                }
                "shutter"->
                {
                    // Dim level maps to the shutter icon in steps of 20: 0 gives shutter_5, 1–20
                    // shutter_4, down to 81–100 shutter_0. For example 50 gives shutter_2. A level
                    // outside 0..100 keeps the icon set above.
                    val statusDimLevel = currentDevice.getStatusDimLevel()
                    if( statusDimLevel == 0)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_5)
                    else if(  1 <= statusDimLevel && 20 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_4)
                    else if( 21 <= statusDimLevel && 40 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_3)
                    else if( 41 <= statusDimLevel && 60 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_2)
                    else if( 61 <= statusDimLevel && 80 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_1)
                    else if( 81 <= statusDimLevel && 100 >= statusDimLevel)
                        holder.mIcon.setImageResource(R.drawable.device_shutter_0)
                }
            }
        }

        override fun getItemCount(): Int = mDevices.size

        /**
         * Only swaps the list; the caller must notify the adapter to redraw.
         */
        fun setDevices(devices: ArrayList<Device>) {
            mDevices = devices
        }
    }

    private class AUTH_MOBILE_TOKENResponseListener(fragment: GroupDetailFragment) : Response.Listener<NetworkResponse> {

        /**
         * A weak reference keeps a pending request from holding the fragment; the isAdded check
         * skips callbacks after it has been detached.
         */
        private val mFragmentWeakReference = WeakReference<GroupDetailFragment>(fragment)

        override fun onResponse(response: NetworkResponse) {
            val json = String(response.data)
            LogUtils.d("climax.4secure", json)

            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.clearCommandSentDialog()
            }
        }
    }

    private class AUTH_MOBILE_TOKENErrorListener(fragment: GroupDetailFragment) : Response.ErrorListener {

        private val mFragmentWeakReference = WeakReference<GroupDetailFragment>(fragment)

        override fun onErrorResponse(error: VolleyError) {

            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.clearCommandSentDialog()
                VolleyClient.handleVolleyClientError(HomePortalCommands.ROOM_IMAGE, error)
            }

        }
    }

    companion object {

        /**
         * Mode values 0–3 are fixed; only AUTO is a val, the others can be reassigned inside this
         * companion object.
         */
        val THERMOSTAT_MODE_AUTO = 0
        var THERMOSTAT_MODE_COOL = 1
            private set
        var THERMOSTAT_MODE_HEAT = 2
            private set
        var THERMOSTAT_MODE_AWAY = 3
            private set

        /**
         * mGroup is assigned only here; any other way of creating the fragment leaves the lateinit
         * unset and the first read throws.
         */
        fun newInstance(group: Group): GroupDetailFragment {
            val groupDetailFragment = GroupDetailFragment()
            groupDetailFragment.mGroup = group
            return groupDetailFragment
        }
    }
}
